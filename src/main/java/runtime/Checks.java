/*
 * Throws NullPointerException naming the parameter when a required argument is null.
 */
package runtime;

public abstract class Checks {
    public static void checkNotNull(String name, Object value) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }
}
