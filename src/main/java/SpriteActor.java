/**
 * Widget that draws either a whole sprite or one cell of a tile map, chosen by kind: 0 draws the
 * sprite, other kinds the selected cell. readFrom loads its data from an ObjectReader in a fixed
 * order, and selectCell keeps the widget size matched to the chosen tile. Kind 1 attaches two
 * scrollers; onCommand treats command 102 as a tile style to load and command 7 as a cell index to
 * select or, when not animating, to report back.
 */
public final class SpriteActor extends Widget {
  public int cellIndex;
  public boolean mirrorV;
  public Scroller controlBlock;
  public boolean mirrorH;
  public TileSet tileMap;
  public DataBlock sprite;
  public byte kind;
  public int[] buffer;
  public Scroller statusBlock;
  public byte style;

  /**
   * Replaces map and style only when the given map is a different object or none is set yet, so
   * passing the current map again skips refresh and leaves style unchanged.
   */
  public final void setTileMapStyle(byte style, TileSet tileMap) {
    if (this.tileMap != tileMap || this.tileMap == null) {
      this.style = style;
      this.tileMap = tileMap;
      refresh();
    }
  }

  private void itemAction(int command, boolean animate, Scroller scroller) {
    if (command == 7) {
      if (animate) {
        int[] buffer = this.buffer;
        for (int i = 0; i < 1; i++) {
          buffer[i] = scroller.values[i];
          // the second half of the values holds an offset
          if (scroller.relative != 0) {
            // Example: value 3 with offset 2 selects cell 5 before selectCell wraps it.
            buffer[i] += scroller.values[4 + i];
          }
        }
        selectCell(buffer[0]);
      } else {
        int r[] = new int[1];
        // Without animation the current cell index is written into the scroller's second half
        // instead.
        r[0] = cellIndex;
        for (int i = 0; i < 1; i++) {
          scroller.values[4 + i] = r[i];
        }
      }
    } else {
      super.onCommand(command, animate, scroller);
    }
  }

  public final void resetTileMap(TileSet tileMap) {
    this.tileMap = tileMap;
    selectCell(cellIndex);
  }

  public final void selectCell(int cellIndex) {
    TileSet tileMap = this.tileMap;
    if (tileMap != null) {
      // The cell count is frames.length >> 3, e.g. 40 frames give 5 cells, so index 7 selects 2;
      // fewer than 8 frames make the divisor zero and % throws ArithmeticException.
      int index = cellIndex % (((SpriteFrames) tileMap).frames.length >> 3);
      this.cellIndex = index;
      short width = tileMap.tileWidth(index);
      short height = tileMap.tileHeight(index);
      // Either flag keeps the widget's own width or height instead of the tile's.
      if (mirrorH) {
        width = this.width;
      }
      if (mirrorV) {
        height = this.height;
      }
      setSize(width, height);
    }
  }

  public final void readTileMap(ObjectReader r) {
    sprite = null;
    readSprite(r);
    tileMap = (TileSet) r.readObject((byte) -56, true, false);
    cellIndex = r.stream.readInt();
    selectCell(cellIndex);
  }

  public final void readSprite(ObjectReader r) {
    super.readFrom(r);
    sprite = (DataBlock) r.readObject((byte) -19, true, false);
    byte flags = r.stream.readByte();
    // Bit 0 sets mirrorH, bit 1 mirrorV.
    mirrorH = (flags & (1 << 0)) != 0;
    mirrorV = (flags & (1 << 1)) != 0;
  }

  public SpriteActor(int classKind) {
    this.kind = (byte) classKind;
    switch (classKind) {
      case 1:
        buffer = new int[1];
        style = -1;
        statusBlock = new Scroller(1);
        statusBlock.attachListener(this, 7);
        controlBlock = new Scroller(1);
        controlBlock.attachListener(this, 102);
        setSize((short) 6, (short) 6);
        break;
      case 2:
        buffer = new int[1];
        break;
    }
  }

  @Override
  public final void paint(Sprite canvas) {
    // kind 0 draws the plain sprite, every other kind a cell of the tile map
    if (this.kind != 0) {
      if (tileMap == null) {
        return;
      }
      tileMap.drawTile(cellIndex, canvas, x, y, width, height, mirrorH, mirrorV);
      return;
    }
    DataBlock sprite = this.sprite;
    if (sprite == null) {
      return;
    }
    if (!mirrorH && !mirrorV) {
      canvas.drawClipped(sprite, x, y, (short) 0, (short) 0, width, height);
      return;
    }
    canvas.drawTiled(sprite, sprite.width, sprite.height, (short) 0, (short) 0, (short) 0, (short) 0,
        sprite.width, sprite.height, x, y, width, height);
  }

  @Override
  public final void readFrom(ObjectReader r) {
    if (this.kind != 0) {
      readTileMap(r);
      return;
    }
    readSprite(r);
  }

  @Override
  public final void onCommand(int command, boolean animate, Scroller scroller) {
    switch (this.kind) {
      case 2:
        itemAction(command, animate, scroller);
        break;
      case 0:
        super.onCommand(command, animate, scroller);
        break;
      default:
        // Command 102 only acts when animating: the scroller value is a style whose tiles are
        // loaded and swapped in.
        if (command == 102) {
          if (animate) {
            byte style = (byte) scroller.getValue();
            TileSet tileMap = PlayField.loadTiles(style);
            setTileMapStyle(style, tileMap);
          }
        } else {
          itemAction(command, animate, scroller);
        }
        break;
    }
  }
}
