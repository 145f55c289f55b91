/*
 * Callback that receives the link whose cache entry changed, together with its new state.
 */
package com.mivorio.dev455392.app1067059;

import com.mivorio.dev455392.app1067059.CacheItem.CacheState;

/**
 * Told by an AudioCacheMap each time an entry's state changes.
 */
public interface StatusListener {
	void onStatusChanged(String link, CacheState status);
}
