/*
 * Thin static wrappers over String.startsWith and String.regionMatches.
 */
package text;

/** String matching used by the URL routing and the file chooser. */
public final class TextMatching {
    private TextMatching() {}

    public static boolean startsWith(String text, String prefix) {
        // Case-sensitive, and an empty prefix always matches.
        return text.startsWith(prefix);
    }

    /** Whether a's region at thisOffset matches b's region at otherOffset, length characters long. */
    public static boolean regionMatches(int thisOffset, int otherOffset, int length, String a, String b,
                                        boolean ignoreCase) {
        return a.regionMatches(ignoreCase, thisOffset, b, otherOffset, length);
    }
}
