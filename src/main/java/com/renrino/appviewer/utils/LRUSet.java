package com.renrino.appviewer.utils;

import java.util.LinkedHashMap;
import java.util.Map;

//LRU Set
public class LRUSet<T> extends LinkedHashMap<T,String> {
	
	private static final long serialVersionUID = 1L;
	private int maxSetSize;
	
	//create an LRU set holding at most maxSize entries
	public LRUSet(int maxSize)
	{
		// The third argument true gives access order, so a get moves an entry to the newest
		// position and eviction drops the least recently used.
		super(100, 0.75f, true);
		maxSetSize = maxSize;
	}

	@Override
    protected boolean removeEldestEntry(Map.Entry<T,String> eldest)
    {
        // After each insert, at most one eldest entry is removed once the size exceeds maxSetSize.
        return size() > maxSetSize;
    }
}
