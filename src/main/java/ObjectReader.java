public final class ObjectReader
{
public ObjectReader()
{
}
  public int pos;
  public int count;
  public Input stream;
  public Object[] values;
  public short kind;
  public int size;
  public LevelTable context;
  public Object[] pending;
  public int index;
  public ObjectReader[] children;
  public byte state = 0;
  public int depth;
  public int cursor;
  
  // Variable-length value: the low bit of a byte flags that another byte follows.
  public final short readShort()
  {
    byte bFirst = this.stream.readByte();
    int diVarint = bFirst >> 1;
    if ((bFirst & 0x1) != 0) {
      byte bSecond = this.stream.readByte();
      diVarint = (bSecond << 6) & ~0x7F | diVarint & 0x7F;
      if ((bSecond & 0x1) != 0) {
        diVarint = (this.stream.readByte() << 13) & ~0x3FFF | diVarint & 0x3FFF;
      }
    }
    return ((short)diVarint);
  }
  
  public final short[] readShorts(int dwCount)
  {
    short[] shorts = new short[dwCount];
    for (int index = 0; index < dwCount; index++) {
      shorts[index] = readShort();
    }
    return shorts;
  }
  
  public final void load()
  {
    LevelTable pvContext = this.context;
    pvContext.load();
    Input levelStream = pvContext.loader;
    if (this.state == 1) {
      levelStream.seek(pvContext.levels[this.kind]);
    }
    this.stream = levelStream;
    if (this.state == 1) {
      this.state = ((byte)(this.stream.readByte() != 0 ? 2 : 3));
    }
    int cachedCount = 0;
    if (this.state == 3)
    {
      int variationCount = this.stream.readInt();
      for (int index = 0; index < variationCount; index++) {
        readShort();
      }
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
        this.values[this.pos] = this.readObject((byte)0, true, true);
        this.pos++;
      }
      this.cursor = 0;
      this.pending = null;
      this.state = 6;
    }
    this.stream = null;
    if (PlayField.startupFlag) {
      Runtime.getRuntime().gc();
    }
  }
  
  public final Object readObject(byte typeTag, boolean hasInlineTag, boolean consumeUnused)
  {
    short vIndex = this.readShort();
    byte tag;
    if (vIndex == 0)
    {
      tag = typeTag;
      if (hasInlineTag) {
        tag = this.stream.readByte();
      }
      int ebLocal = this.index;
      this.index = (ebLocal + 1);
      Object[] pendingSlots = this.pending;
      Object avObj;
      switch (tag)
      {
      case -3: 
        avObj = new Short(this.readShort());
        break;
      case -2: 
        avObj = new Byte(this.stream.readByte());
        break;
      case 1: 
      {
        SpriteActor vsResult = new SpriteActor(0);
        avObj = vsResult;
        if (vsResult.kind != 0) {
          vsResult.readTileMap(this);
        } else {
          vsResult.readSprite(this);
        }
        break;
      }
      case 2: 
      {
        ImageResource vsResult = new ImageResource();
        avObj = vsResult;
        vsResult.readFrom(this);
        break;
      }
      case 3: 
      {
        int byteCount = this.readShort() * 3 + 4;
        Input readStream = this.stream;
        avObj = new byte[byteCount];
        readStream.read((byte[])avObj, 0, byteCount);
        break;
      }
      case 4: 
      {
        TextItem vsResult = new TextItem(1);
        avObj = vsResult;
        if (vsResult.kind != 0) {
          vsResult.writeFields(this);
        } else {
          vsResult.readFields(this);
        }
        break;
      }
      case 5: 
      {
        Panel vsResult = new Panel();
        avObj = vsResult;
        vsResult.readFrom(this);
        break;
      }
      case 6: 
        avObj = this.readShorts(this.readShort());
        break;
      case 7: 
      {
        TextItem vsResult = new TextItem(0);
        avObj = vsResult;
        if (vsResult.kind != 0) {
          vsResult.writeFields(this);
        } else {
          vsResult.readFields(this);
        }
        break;
      }
      case 8: 
      {
        ListMenu vsResult = new ListMenu();
        avObj = vsResult;
        vsResult.readFrom(this);
        break;
      }
      case 9: 
      {
        SwitchNode vsResult = new SwitchNode();
        avObj = vsResult;
        vsResult.readFrom(this);
        break;
      }
      case 10: 
      {
        SpriteActor vsResult = new SpriteActor(2);
        avObj = vsResult;
        if (vsResult.kind != 0) {
          vsResult.readTileMap(this);
        } else {
          vsResult.readSprite(this);
        }
        break;
      }
      case 11: 
      {
        ListMenu2 vsResult = new ListMenu2();
        avObj = vsResult;
        vsResult.readFrom(this);
        break;
      }
      case 12: 
      {
        NullTerminatedString vsResult = new NullTerminatedString();
        avObj = vsResult;
        short wLength = this.readShort();
        vsResult.bytes = null;
        Input readStream = this.stream;
        byte[] ebBuffer = new byte[wLength];
        readStream.read(ebBuffer, 0, wLength);
        vsResult.bytes = ebBuffer;
        break;
      }
      case 13: 
      {
        RangeList vsResult = new RangeList();
        avObj = vsResult;
        vsResult.load(this);
        break;
      }
      case 14: 
      {
        Scroller vsResult = new Scroller(1);
        avObj = vsResult;
        if (vsResult.mode != 0) {
          vsResult.readState(this);
          vsResult.params = ((short[])this.readObject((byte)6, false, false));
        } else {
          vsResult.readState(this);
        }
        break;
      }
      case 15: 
        avObj = new Integer(this.stream.readInt());
        break;
      case 16: 
      {
        ChildList vsResult = new ChildList();
        avObj = vsResult;
        vsResult.load(this);
        break;
      }
      case 17: 
        avObj = this.readShorts(this.readShort() << 3);
        break;
      case 18: 
      {
        Sound vsResult = new Sound(1);
        avObj = vsResult;
        if (vsResult.type != 3) {
          vsResult.loadAudio(this);
        } else {
          vsResult.loadFont(this);
        }
        break;
      }
      case 19: 
      {
        CharMetrics vsResult = new CharMetrics();
        avObj = vsResult;
        vsResult.charMap = ((short[])this.readObject((byte)17, false, false));
        vsResult.widthTable = new short[this.stream.readInt()];
        vsResult.buffer[0] = this.stream.readByte();
        vsResult.buffer[1] = this.stream.readByte();
        break;
      }
      case 20: 
      {
        short[] point = new short[3];
        avObj = point;
        PlayField.readHeader(this, point);
        break;
      }
      case 21: 
      {
        SpriteFrames vsResult = new SpriteFrames();
        avObj = vsResult;
        vsResult.frames = ((short[])this.readObject((byte)17, false, false));
        vsResult.sheet = ((DataBlock)this.readObject((byte)-19, true, false));
        break;
      }
      case 22: 
      {
        SaveableData vsResult = new SaveableData();
        avObj = vsResult;
        vsResult.readFrom(this);
        break;
      }
      case 23: 
      {
        Sound vsResult = new Sound(3);
        avObj = vsResult;
        if (vsResult.type != 3) {
          vsResult.loadAudio(this);
        } else {
          vsResult.loadFont(this);
        }
        break;
      }
      case 24: 
        avObj = new Boolean(this.stream.readByte() != 0);
        break;
      default: 
        avObj = null;
      }
      pendingSlots[ebLocal] = avObj;
      return avObj;
    }
    if (vIndex == 1) {
      return null;
    }
    vIndex = (short)(vIndex - 2);
    int ddCount = this.depth;
    for (int dwTableIndex = 0; dwTableIndex < ddCount; dwTableIndex++)
    {
      ObjectReader pvTable = this.children[dwTableIndex];
      if (pvTable != null) {
        if (vIndex < pvTable.size) {
          return pvTable.values[vIndex];
        }
        vIndex -= pvTable.size;
      }
    }
    return vIndex < this.count ? this.pending[vIndex] : null;
  }
  
  public final boolean isLoaded()
  {
    return this.state == 6;
  }
  
  public final Object getObject(int index)
  {
    if (index == -1) {
      index = this.cursor++;
    }
    return this.values[index];
  }
}
