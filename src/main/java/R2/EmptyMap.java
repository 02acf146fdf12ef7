package R2;

import java.util.Collections;
import java.util.Map;

public abstract class EmptyMap {
    public static final Map EMPTY = Collections.emptyMap();
}
