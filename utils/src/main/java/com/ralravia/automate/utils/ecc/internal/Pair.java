package com.ralravia.automate.utils.ecc.internal;

/**
 * A key with its value, for example a field name and the value a where clause compares it with.
 */
public class Pair<K, V> {
    /**
     * Final fields, so the pair is never re-pointed; null keys and values are stored as given.
     */
    private final K key;
    private final V value;

    public Pair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }
}
