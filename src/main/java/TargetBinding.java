/**
 * Link of a screen to the pointer target it was opened for.
 */
public final class TargetBinding {
}
