/*
 * Turns KeyValue pairs into an insertion-ordered map; a repeated key keeps its first position but
 * takes the last value given.
 */
package collections;

import java.util.LinkedHashMap;
import java.util.Map;

import tuples.KeyValue;

/**
 * Builds maps from pairs, keeping the pairs' order.
 */
public abstract class PairMaps {
    public static Map toMap(KeyValue[] pairs) {
        Map map = new LinkedHashMap(pairs.length * 2);
        for (KeyValue pair : pairs) {
            map.put(pair.key, pair.value);
        }
        return map;
    }

    public static Map of(KeyValue... pairs) {
        return toMap(pairs);
    }
}
