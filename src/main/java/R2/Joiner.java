package R2;

import java.util.function.Function;

public abstract class Joiner {
    /**
     * Joins the items with the separator between them. A null prefix, postfix or transform means
     * none; defaultsMask marks the arguments the caller left at their defaults.
     */
    public static String join(Iterable items, CharSequence separator, CharSequence prefix, CharSequence postfix, Function transform, int defaultsMask) {
        StringBuilder builder = new StringBuilder();
        if (prefix != null) builder.append(prefix);
        boolean first = true;
        for (Object item : items) {
            if (!first) builder.append(separator);
            first = false;
            builder.append(transform != null ? transform.apply(item) : item);
        }
        if (postfix != null) builder.append(postfix);
        return builder.toString();
    }
}
