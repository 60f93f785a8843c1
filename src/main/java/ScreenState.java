/**
 * Builds screen state with flags equal to the 255 mask, a new ListenerSet and a single Sound cell
 * made with 0. It registers itself as the owner of PlayField's registry.
 */
public final class ScreenState
{

    public ScreenState()
    {
        cells = null;
        mask = 255;
        slots = new ListenerSet();
        flags = (short)(mask << 0);
        PlayField.registry.owner = this;
        Sound newCells[] = new Sound[1];
        for(int j = 0; j < newCells.length; j++)
            newCells[j] = new Sound(0);

        cells = newCells;
    }

    public short flags;
    public boolean dirty;
    public Sound cells[];
    public short mask;
    public ListenerSet slots;

}
