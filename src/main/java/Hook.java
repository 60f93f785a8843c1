/**
 * Hook a transition overlay keeps.
 */
public final class Hook {
}
