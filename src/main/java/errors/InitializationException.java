/*
 * An unchecked wrapper, so checked failures can leave methods that cannot declare them.
 */
package errors;

/** Thrown when AppInitializer cannot discover or create a component. */
public final class InitializationException extends RuntimeException {
    public InitializationException(Throwable cause) {
        super(cause);
    }
}
