/*
 * Turns arrays into collections: asList drops nulls and keeps order, while setOf keeps nulls but
 * collapses duplicates to their first position.
 */
package collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class ArrayUtils {
    /**
     * Returns the non-null elements in their order.
     */
    public static List asList(Object[] elements) {
        List list = new ArrayList(elements.length);
        for (Object element : elements) {
            if (element != null) list.add(element);
        }
        return list;
    }

    /**
     * Example: [a, b, a] gives {a, b}.
     */
    public static Set setOf(Object[] elements) {
        return new LinkedHashSet(Arrays.asList(elements));
    }
}
