package com.syrorio.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that has a specified capacity and thereafter
 * removes the eldest entries when new ones come in. This
 * is used for caching values without fear of the cache
 * growing too large.
 *
 * Entries are kept in insertion (FIFO) order.
 */

public class FixedSizeMap extends LinkedHashMap {

    // -----------------------------------------------------------------
    // Mutable Data
    // -----------------------------------------------------------------
    
    private int max_capacity;
    
    // -----------------------------------------------------------------
    // Constructors
    // -----------------------------------------------------------------
    
    /**
     * Creates the map, and takes the initial capacity value
     * in case the map is big, it will optimise the space by setting
     * parameters as it creates the map before the first put comes along
     *
     * @param initial_capacity initial capacity before any optimisations, set 16 to ignore this
     * @param max_capacity maximum capacity beyond which the oldest entry is removed
     */
    
    public FixedSizeMap(int initial_capacity,int max_capacity) {
        // accessOrder false keeps insertion order. Eviction drops the oldest put, not the least
        // recently read, and re-putting an existing key does not move it.
        super(initial_capacity,0.75f,false);
        this.max_capacity=max_capacity;
    }
    
    // -----------------------------------------------------------------
    // Methods
    // -----------------------------------------------------------------

    /**
     * When the limit on the number of entries is reached,
     * this method is used to delete the eldest entry from the mapping
     *
     * @param eldest the eldest to delete
     * @return true to delete, false to keep it
     */
    
    protected boolean removeEldestEntry(Map.Entry eldest) {
        // Called after each put, so size is at most one over the limit. With max_capacity 3, the
        // fourth put gives size 4, and removing the eldest returns it to 3. A limit of 0 leaves
        // the map empty after every put.
        if (size()>max_capacity) return true;
        return false;
    }

}
