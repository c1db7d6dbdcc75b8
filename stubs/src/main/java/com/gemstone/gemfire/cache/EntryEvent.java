// Stands in for GemFire's com.gemstone.gemfire.cache.EntryEvent: the event of one region entry, with its old value.
package com.gemstone.gemfire.cache;

public interface EntryEvent<K, V> {

	V getOldValue();
}
