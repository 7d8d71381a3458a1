package com.ss.view;

/**
 * Maps an adapter item to the key that follows it across data changes. The item may be null.
 */
public interface ItemIdMapper {
    Object getId(Object item);
}
