package com.taldafen.client.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class InternalCache<V, K> {

	private final int removeStartElements;
	private final int maxElements;
	private static final float MARGIN = 0.15F;
	private Map<V, K> cache;

	public InternalCache(int size) {
		this.maxElements = size;
		removeStartElements = (int) ((float)size+(MARGIN*(float)size));
		this.cache = new HashMap<V, K>();
	}

	public void add(V key, K val) {
		cache.put(key, val);
		if (cache.size() > removeStartElements) {
			int oldSize = removeStartElements - maxElements;

			List<V> randomKeys = new LinkedList<V>();
			randomKeys.addAll(cache.keySet());
			Collections.shuffle(randomKeys);
			int count = 0;
			for (V randomKey : randomKeys) {
				cache.remove(randomKey);
				if (count++ >= oldSize) {
					break;
				}
			}
		}
	}

	public K get(V key) {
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
