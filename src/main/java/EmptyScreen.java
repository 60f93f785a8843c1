/**
 * Final ProxyWidget subclass that adds no members or behaviour of its own.
 */
public final class EmptyScreen extends ProxyWidget
{
}
