package runtime;

/**
 * Shared by one prompt's callbacks, so that only the first of them answers.
 */
public final class AuthState {
    public boolean completed;
}
