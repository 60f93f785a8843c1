/**
 * Base class whose command and integer-event hooks do nothing until a subclass overrides them.
 */
public class Actor
{
    public void onCommand
    (
        int command,
        boolean started,
        Scroller scroller
    )
    {
    } 

    public void onIntEvent
    (
        int time,
        int delta
    )
    {
    } 
}
