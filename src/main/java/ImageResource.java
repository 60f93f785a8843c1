import javax.microedition.lcdui.Image;

public class ImageResource
  extends DataBlock
{
public ImageResource()
{
}

  public Image image;
  
  public static int writeBytes
  (
    ObjectReader reader,
    int length,
    byte[] dest,
    int idx
  )
  {
    reader.stream.read(dest, idx, length);
    return idx + length;
  }
  
  public final void buildImage
  (
    byte[] png,
    byte[] palette
  )
  {
    int paletteLength = palette.length - 4;
    png[33] = 0;
    png[34] = 0;
    png[35] = ((byte)(paletteLength >>> 8));
    png[36] = ((byte)(paletteLength & 0xFF));
    PlayField.writeChars("\u504C\u5445", png, 37);
    System.arraycopy(palette, 0, png, 41, palette.length);
    Image newImage = Image.createImage(png, 0, png.length);
    this.width = ((short)newImage.getWidth());
    this.height = ((short)newImage.getHeight());
    this.image = newImage;
  }
  
  public void decode
  (
    byte[] data
  )
  {
  }
  
  public final void loadFrom
  (
    DataBlock source,
    byte[] palette
  )
  {
    buildImage(source.payload, palette);
    this.payload = null;
  }
  
  public void readFrom
  (
    ObjectReader reader
  )
  {
    int dataLength = reader.stream.readInt();
    short colorCount = reader.readShort();
    short alphaLength = reader.readShort();
    boolean keepData = reader.stream.readByte() != 0;
    int headerLength = 33;
    int padding = colorCount * 3;
    if (colorCount > 0)
    {
      padding += 12;
      headerLength += padding;
    }
    if (alphaLength > 0)
    {
      headerLength += alphaLength + 12;
      dataLength -= alphaLength + 4;
    }
    byte[] buffer = new byte[headerLength + (4 + dataLength - 21 + 10 + 4)];
    int offset = PlayField.writeChars("\u8950\u4E47\u0D0A\u1A0A\u0000\r\u4948\u4452", buffer, 0);
    offset = writeBytes(reader, 17, buffer, offset);
    offset += padding;
    if (alphaLength > 0)
    {
      buffer[(offset++)] = 0;
      buffer[(offset++)] = 0;
      buffer[(offset++)] = ((byte)(alphaLength >>> 8));
      buffer[(offset++)] = ((byte)(alphaLength & 0xFF));
      offset = PlayField.writeChars("\u7452\u4E53", buffer, offset);
      offset = writeBytes(reader, alphaLength + 4, buffer, offset);
    }
    offset = writeBytes(reader, 4, buffer, offset);
    offset = PlayField.writeChars("\u4944\u4154", buffer, offset);
    offset = writeBytes(reader, dataLength - 21, buffer, offset);
    PlayField.writeChars("\u0000\u0000\u4945\u4E44\uAE42", buffer, offset);
    byte[] palette = (byte[])
      reader.readObject((byte)3, false, false);
    
    buildImage(buffer, palette);
    this.payload = ((keepData ? buffer : (byte[])null));
  }
}
