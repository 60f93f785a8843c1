public final class SpriteFrames extends TileSet {
    // Each frame takes eight entries: source x, y, width, height, offset x, y, and two more values
    public final void drawTile(int tile, Sprite target, short x, short y, short width, short height, boolean repeatX, boolean repeatY) {
        // For tile 3 the entries start at index 24.
        int base = tile * 8;
        short left = ((short)(x + frames[base + 4]));
        short top = ((short)(y + frames[base + 5]));
        if(!repeatX && !repeatY) {
            target.drawClipped(this.sheet, left, top, frames[base + 0], frames[base + 1], frames[base + 2], frames[base + 3]);
            return;
        }
        
        // Flagged tiles are repeated over width and height, with entries 6 and 7 as the period and the
        // offset taken from x and y.
        target.drawTiled(this.sheet, frames[base + 6], frames[base + 7], ((short)(left - x)), ((short)(top - y)), frames[base + 0], frames[base + 1], frames[base + 2], frames[base + 3], x, y, width, height);
    }

    public final short tileWidth(int tile) {
        return this.frames[tile * 8 + 6];
    }

    public final short tileHeight(int tile) {
        return this.frames[tile * 8 + 7];
    }

    public short[] frames;
    public DataBlock sheet;
}
