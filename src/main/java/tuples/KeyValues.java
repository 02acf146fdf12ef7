/*
 * Static factory for KeyValue pairs, shorter than calling the constructor.
 */
package tuples;

public abstract class KeyValues {
    public static KeyValue of(Object key, Object value) {
        return new KeyValue(key, value);
    }
}
