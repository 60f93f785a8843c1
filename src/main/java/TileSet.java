/**
 * Source of tile geometry and drawing, keyed by cell index.
 */
public abstract class TileSet
{
    public abstract short tileCode(int i);
    public abstract short tileFlags(int i);

    public abstract void drawTile(int i, Sprite sprite, short x, short y, short width, short height, boolean flag, boolean flag1);
}
