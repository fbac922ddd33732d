/*
 * Unchecked Error subclass that carries only a message and adds no fields or behaviour.
 */
package common;

public final class AppError extends Error {
    public AppError(String message) {
        super(message);
    }
}
