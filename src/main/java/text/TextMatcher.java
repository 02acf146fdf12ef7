/*
 * Case-insensitive substring search that tries each start offset; an empty part always matches,
 * even in empty text.
 */
package text;

public abstract class TextMatcher {
    public static boolean containsIgnoreCase(String text, String part) {
        for (int i = 0; i + part.length() <= text.length(); i++) {
            if (text.regionMatches(true, i, part, 0, part.length())) return true;
        }
        return false;
    }
}
