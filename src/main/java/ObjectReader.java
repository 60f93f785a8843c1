/**
 * Decodes typed objects from a level stream into two tables: values, filled with top-level objects
 * by load, and pending, holding every inline object in the order it was read. readObject either
 * builds a new object from a tag, returns null, or resolves a back-reference, first through the
 * values of the readers in children and then through pending. Type-specific readers it calls read
 * their own fields through this reader's readShort and stream. load runs in steps tracked by
 * state, and afterwards getObject hands out values by index or in sequence.
 */
public final class ObjectReader
{
public ObjectReader()
{
}
  /**
   * Number of top-level values read so far, which is also the next index of values to fill.
   */
  public int pos;
  public int count;
  public Input stream;
  public Object[] values;
  /**
   * Index into the context's levels table, used to pick the position that load seeks to.
   */
  public short kind;
  /**
   * Length of values; readers that reference this one subtract it to step past this table.
   */
  public int size;
  public LevelTable context;
  public Object[] pending;
  /**
   * Next free slot in pending.
   */
  public int index;
  public ObjectReader[] children;
  /**
   * Load progress: 1 means seek and read a header byte, 3 means read the counts, 4 means read the
   * values, and 6 means done. A nonzero header byte sets 2, which skips both reading steps.
   */
  public byte state = 0;
  /**
   * Number of leading entries of children that back-references search.
   */
  public int depth;
  /**
   * Next values index handed out by getObject(-1); load resets it to 0.
   */
  public int cursor;
  
  // Variable-length value: the low bit of a byte flags that another byte follows.
  public final short readShort()
  {
    byte first = this.stream.readByte();
    // For example, the bytes 0x05 and 0x04 give 2 from the first byte plus 2 << 7 from the second,
    // which is 258. A single byte 0x08 gives 4.
    int value = first >> 1;
    if ((first & 0x1) != 0) {
      byte second = this.stream.readByte();
      // Shifting by 6 and then masking off the low 7 bits drops the second byte's flag and puts
      // its other seven bits at positions 7 to 13.
      value = (second << 6) & ~0x7F | value & 0x7F;
      if ((second & 0x1) != 0) {
        // The third byte fills bits 14 upward in the same way, and the short cast keeps only the
        // low 16 bits.
        value = (this.stream.readByte() << 13) & ~0x3FFF | value & 0x3FFF;
      }
    }
    return ((short)value);
  }
  
  public final short[] readShorts(int length)
  {
    short[] shorts = new short[length];
    for (int index = 0; index < length; index++) {
      shorts[index] = readShort();
    }
    return shorts;
  }
  
  public final void load()
  {
    LevelTable table = this.context;
    table.load();
    Input levelStream = table.loader;
    // Only a reader in state 1 seeks; any other state reads from wherever the shared loader stream
    // already stands.
    if (this.state == 1) {
      levelStream.seek(table.levels[this.kind]);
    }
    this.stream = levelStream;
    if (this.state == 1) {
      this.state = ((byte)(this.stream.readByte() != 0 ? 2 : 3));
    }
    int cachedCount = 0;
    if (this.state == 3)
    {
      // The variation entries are read only to move past them; their values are discarded.
      int variationCount = this.stream.readInt();
      for (int index = 0; index < variationCount; index++) {
        readShort();
      }
      // cachedCount is set only in this step, and the loop below runs to it.
      this.size = (cachedCount = this.stream.readInt());
      this.values = new Object[cachedCount];
      this.count = this.stream.readInt();
      this.pending = new Object[this.count];
      this.index = (this.pos = 0);
      this.state = 4;
    }
    if (this.state == 4)
    {
      while (this.pos < cachedCount)
      {
        // Top-level objects carry their own tag byte in the stream.
        this.values[this.pos] = this.readObject((byte)0, true, true);
        this.pos++;
      }
      this.cursor = 0;
      // Once every value has been read, the pending table is released, while values is kept.
      this.pending = null;
      this.state = 6;
    }
    // The stream is held only while loading.
    this.stream = null;
    if (PlayField.collectOnLoad) {
      Runtime.getRuntime().gc();
    }
  }
  
  public final Object readObject(byte typeTag, boolean hasInlineTag, boolean consumeUnused)
  {
    // A ref of 0 starts an inline object, 1 stands for null, and anything larger is a
    // back-reference offset by 2.
    short ref = this.readShort();
    byte tag;
    if (ref == 0)
    {
      tag = typeTag;
      // When hasInlineTag is set, the tag is read from the stream and typeTag is ignored.
      if (hasInlineTag) {
        tag = this.stream.readByte();
      }
      // The slot is reserved before the body is read, so objects nested inside take later slots.
      // Slot numbers therefore follow the order in which objects start.
      int slot = this.index;
      this.index = (slot + 1);
      Object[] pendingSlots = this.pending;
      Object result;
      switch (tag)
      {
      case -3: 
        result = new Short(this.readShort());
        break;
      case -2: 
        result = new Byte(this.stream.readByte());
        break;
      case 1: 
      {
        SpriteActor item = new SpriteActor(0);
        result = item;
        // The branch depends on the kind field as the constructor leaves it.
        if (item.kind != 0) {
          item.readTileMap(this);
        } else {
          item.readSprite(this);
        }
        break;
      }
      case 2: 
      {
        ImageResource item = new ImageResource();
        result = item;
        item.readFrom(this);
        break;
      }
      case 3: 
      {
        // A count of 3-byte entries plus 4 extra bytes, all read raw; a count of 2 reads 10 bytes.
        int byteCount = this.readShort() * 3 + 4;
        result = new byte[byteCount];
        this.stream.read((byte[])result, 0, byteCount);
        break;
      }
      case 4: 
      {
        TextItem item = new TextItem(1);
        result = item;
        if (item.kind != 0) {
          item.writeFields(this);
        } else {
          item.readFields(this);
        }
        break;
      }
      case 5: 
      {
        Panel item = new Panel();
        result = item;
        item.readFrom(this);
        break;
      }
      case 6: 
        result = this.readShorts(this.readShort());
        break;
      case 7: 
      {
        TextItem item = new TextItem(0);
        result = item;
        if (item.kind != 0) {
          item.writeFields(this);
        } else {
          item.readFields(this);
        }
        break;
      }
      case 8: 
      {
        ListMenu item = new ListMenu();
        result = item;
        item.readFrom(this);
        break;
      }
      case 9: 
      {
        SwitchNode item = new SwitchNode();
        result = item;
        item.readFrom(this);
        break;
      }
      case 10: 
      {
        SpriteActor item = new SpriteActor(2);
        result = item;
        if (item.kind != 0) {
          item.readTileMap(this);
        } else {
          item.readSprite(this);
        }
        break;
      }
      case 11: 
      {
        ListBox item = new ListBox();
        result = item;
        item.readFrom(this);
        break;
      }
      case 12: 
      {
        NullTerminatedString item = new NullTerminatedString();
        result = item;
        short length = this.readShort();
        item.bytes = null;
        byte[] data = new byte[length];
        this.stream.read(data, 0, length);
        item.bytes = data;
        break;
      }
      case 13: 
      {
        RangeList item = new RangeList();
        result = item;
        item.load(this);
        break;
      }
      case 14: 
      {
        Scroller item = new Scroller(1);
        result = item;
        if (item.mode != 0) {
          item.readState(this);
          item.params = ((short[])this.readObject((byte)6, false, false));
        } else {
          item.readState(this);
        }
        break;
      }
      case 15: 
        result = new Integer(this.stream.readInt());
        break;
      case 16: 
      {
        ChildList item = new ChildList();
        result = item;
        item.load(this);
        break;
      }
      case 17: 
        // The count is multiplied by 8, so a count of 2 reads 16 shorts.
        result = this.readShorts(this.readShort() << 3);
        break;
      case 18: 
      {
        Sound item = new Sound(1);
        result = item;
        if (item.type != 3) {
          item.loadAudio(this);
        } else {
          item.loadFont(this);
        }
        break;
      }
      case 19: 
      {
        CharMetrics item = new CharMetrics();
        result = item;
        item.charMap = ((short[])this.readObject((byte)17, false, false));
        // The index table is only sized from the stream, so its entries stay zero.
        item.indexTable = new short[this.stream.readInt()];
        item.buffer[0] = this.stream.readByte();
        item.buffer[1] = this.stream.readByte();
        break;
      }
      case 20: 
      {
        short[] point = new short[3];
        result = point;
        PlayField.readHeader(this, point);
        break;
      }
      case 21: 
      {
        SpriteFrames item = new SpriteFrames();
        result = item;
        item.frames = ((short[])this.readObject((byte)17, false, false));
        // hasInlineTag is true here, so the tag comes from the stream and -19 is never used.
        item.sheet = ((DataBlock)this.readObject((byte)-19, true, false));
        break;
      }
      case 22: 
      {
        SaveableData item = new SaveableData();
        result = item;
        item.readFrom(this);
        break;
      }
      case 23: 
      {
        Sound item = new Sound(3);
        result = item;
        if (item.type != 3) {
          item.loadAudio(this);
        } else {
          item.loadFont(this);
        }
        break;
      }
      case 24: 
        result = new Boolean(this.stream.readByte() != 0);
        break;
      default: 
        // An unknown tag reads nothing further and records null.
        result = null;
      }
      // The slot is filled only after the body is read, so it reads as null until then.
      pendingSlots[slot] = result;
      return result;
    }
    if (ref == 1) {
      return null;
    }
    // For example, with children of sizes 5 and 3, ref 9 becomes 7, then 2, and returns the second
    // child's values[2]. Ref 12 becomes 10, then 5, then 2, and returns pending[2].
    ref = (short)(ref - 2);
    int childCount = this.depth;
    for (int childIndex = 0; childIndex < childCount; childIndex++)
    {
      ObjectReader child = this.children[childIndex];
      if (child != null) {
        if (ref < child.size) {
          return child.values[ref];
        }
        ref -= child.size;
      }
    }
    // An index past every table gives null.
    return ref < this.count ? this.pending[ref] : null;
  }
  
  public final boolean isLoaded()
  {
    return this.state == 6;
  }
  
  public final Object getObject(int index)
  {
    // -1 reads the values in sequence from cursor.
    if (index == -1) {
      index = this.cursor++;
    }
    return this.values[index];
  }
}
