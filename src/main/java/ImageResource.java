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
    int avSource,
    byte[] dest,
    int idx
  )
  {
    reader.stream.read(dest, idx, avSource);
    return idx + avSource;
  }
  
  public final void buildImage
  (
    byte[] acPrev,
    byte[] buffer2
  )
  {
    int altWriteLen = buffer2.length - 4;
    acPrev[33] = 0;
    acPrev[34] = 0;
    acPrev[35] = ((byte)(altWriteLen >>> 8));
    acPrev[36] = ((byte)(altWriteLen & 0xFF));
    PlayField.writeChars("\u504C\u5445", acPrev, 37);
    System.arraycopy(buffer2, 0, acPrev, 41, buffer2.length);
    Image newImage = Image.createImage(acPrev, 0, acPrev.length);
    this.kind = ((short)newImage.getWidth());
    this.size = ((short)newImage.getHeight());
    this.image = newImage;
  }
  
  public void decode
  (
    byte[] exoMe
  )
  {
  }
  
  public final void loadFrom
  (
    DataBlock ehSource,
    byte[] hParams
  )
  {
    buildImage(ehSource.payload, hParams);
    this.payload = null;
  }
  
  public void readFrom
  (
    ObjectReader reader
  )
  {
    int decLen = reader.stream.readInt();
    short altSubKind = ((short)reader.readShort());
    short altPaletteSize = ((short)reader.readShort());
    boolean altHasPalette = reader.stream.readByte() != 0;
    int cbAlpha = 33;
    int padding = altSubKind * 3;
    if (altSubKind > 0)
    {
      padding += 12;
      cbAlpha += padding;
    }
    if (altPaletteSize > 0)
    {
      cbAlpha += altPaletteSize + 12;
      decLen -= altPaletteSize + 4;
    }
    byte[] buffer = new byte[cbAlpha + (4 + decLen - 21 + 10 + 4)];
    int offset = PlayField.writeChars("\u8950\u4E47\u0D0A\u1A0A\u0000\r\u4948\u4452", buffer, 0);
    offset = writeBytes(reader, 17, buffer, offset);
    offset += padding;
    if (altPaletteSize > 0)
    {
      buffer[(offset++)] = 0;
      buffer[(offset++)] = 0;
      buffer[(offset++)] = ((byte)(altPaletteSize >>> 8));
      buffer[(offset++)] = ((byte)(altPaletteSize & 0xFF));
      offset = PlayField.writeChars("\u7452\u4E53", buffer, offset);
      offset = writeBytes(reader, altPaletteSize + 4, buffer, offset);
    }
    offset = writeBytes(reader, 4, buffer, offset);
    offset = PlayField.writeChars("\u4944\u4154", buffer, offset);
    offset = writeBytes(reader, decLen - 21, buffer, offset);
    PlayField.writeChars("\u0000\u0000\u4945\u4E44\uAE42", buffer, offset);
    byte[] eaPaletteGrayscaleOnly = (byte[])
      reader.readObject((byte)3, false, false);
    
    buildImage(buffer, eaPaletteGrayscaleOnly);
    this.payload = ((altHasPalette ? buffer : (byte[])null));
  }
}
