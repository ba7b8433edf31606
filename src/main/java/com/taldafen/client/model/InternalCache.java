/*
 * Size-limited map that evicts random keys in bulk rather than one at a time, starting only once
 * the size passes capacity plus 15%.
 */
package com.taldafen.client.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class InternalCache<K, V> {

	private final int removeStartElements;
	private final int maxElements;
	private static final float MARGIN = 0.15F;
	private Map<K, V> cache;

	public InternalCache(int size) {
		this.maxElements = size;
		removeStartElements = (int) (size+(MARGIN*size));
		this.cache = new HashMap<K, V>();
	}

	public void add(K key, V val) {
		cache.put(key, val);
		// Example with size 100: the threshold is 115 and the excess is 15. The 116th key removes
		// 16 random keys, because the count is checked after each removal, which leaves 100. The
		// key just added may be among those removed.
		if (cache.size() > removeStartElements) {
			int excess = removeStartElements - maxElements;

			List<K> randomKeys = new LinkedList<K>();
			randomKeys.addAll(cache.keySet());
			Collections.shuffle(randomKeys);
			int count = 0;
			for (K randomKey : randomKeys) {
				cache.remove(randomKey);
				if (count++ >= excess) {
					break;
				}
			}
		}
	}

	public V get(K key) {
		return cache.get(key);
	}

	public int getElements(){
		return cache.size();
	}
	
	public int getCapacity(){
		return maxElements;
	}
	
	public int getCapacityEmptier(){
		return removeStartElements;
	}
	
	public void clear(){
		cache.clear();
	}

}
