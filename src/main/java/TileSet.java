/**
 * Abstract tile source: per-tile width and height, and drawing a tile onto a Sprite.
 */
public abstract class TileSet
{
    public abstract short tileWidth(int tile);
    public abstract short tileHeight(int tile);

    public abstract void drawTile(int tile, Sprite sprite, short x, short y, short width, short height, boolean repeatX, boolean repeatY);
}
