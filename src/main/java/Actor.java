public class Actor
{
    public void onCommand
    (
        int amBus,
        boolean aoRepeat,
        Scroller abScroll
    )
    {
    } 

    public void onIntEvent
    (
        int edwCommand,
        int dvEvent
    )
    {
    } 
}
