/**
 * A layer of a transition overlay.
 */
public final class Layer {
}
