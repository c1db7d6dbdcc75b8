// Stands in for GemFire's com.gemstone.gemfire.cache.CacheListener: told by a Region when one of its entries is destroyed.
package com.gemstone.gemfire.cache;

public interface CacheListener<K, V> {

	void afterDestroy(EntryEvent<K, V> event);
}
