/*
 * Lets list rows read each URL's cache state and saved position without holding the cache itself.
 */
package com.mivorio.dev455392.app1067059;

import com.mivorio.dev455392.app1067059.CacheItem.CacheState;

/**
 * What a list needs from the audio cache to draw its rows: the state and the saved play position
 * of each URL. AudioCacheService implements it.
 */
public interface CacheSource {
	int getProgress(String url);
	CacheState getState(String url);
}
