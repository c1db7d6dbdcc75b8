// Stands in for GemFire's com.gemstone.gemfire.cache.Region (a distributed cache region, not served by Maven Central):
// an in-memory map whose cache listeners hear of each entry destroyed by remove().
package com.gemstone.gemfire.cache;

import java.util.concurrent.ConcurrentHashMap;

public class Region<K, V> extends ConcurrentHashMap<K, V> {

	private static final long serialVersionUID = 1L;

	private CacheListener<K, V>[] cacheListeners;

	public void setCacheListeners(CacheListener<K, V>[] cacheListeners) {
		this.cacheListeners = cacheListeners;
	}

	@Override
	public V remove(Object key) {
		final V old = super.remove(key);
		if (old != null && cacheListeners != null) {
			EntryEvent<K, V> event = new EntryEvent<K, V>() {
				public V getOldValue() {
					return old;
				}
			};
			for (CacheListener<K, V> listener : cacheListeners)
				listener.afterDestroy(event);
		}
		return old;
	}
}
