// Stands in for GemFire's com.gemstone.gemfire.cache.RegionEvent: the event of a whole region (named by listeners only).
package com.gemstone.gemfire.cache;

public interface RegionEvent<K, V> {
}
