/*
 * Static helpers that turn a null into an exception with a fixed message, plus a null-tolerant
 * equality test.
 */
package checks;

import kotlin.UninitializedPropertyAccessException;

/** The null checks that MainActivity makes on its late-initialised views, results and parameters. */
public final class NullChecks {
    private NullChecks() {}

    /**
     * Always throws; the message names the property that was read before it was set.
     */
    public static void throwUninitialized(String propertyName) {
        throw new UninitializedPropertyAccessException(
                "lateinit property " + propertyName + " has not been initialized");
    }

    public static void checkResultNotNull(Object value, String expression) {
        if (value == null) throw new NullPointerException(expression + " must not be null");
    }

    public static void checkParameterNotNull(Object value, String paramName) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + paramName);
        }
    }

    public static boolean areEqual(Object first, Object second) {
        // Two nulls are equal, and a null is never equal to a non-null; otherwise first.equals
        // decides, so areEqual("a", "a") is true.
        return first == null ? second == null : first.equals(second);
    }
}
