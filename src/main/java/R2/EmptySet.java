package R2;

import java.util.Collections;
import java.util.Set;

public abstract class EmptySet {
    public static final Set EMPTY = Collections.emptySet();
}
