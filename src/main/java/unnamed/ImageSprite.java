/*
 * Makes an Image by rebuilding a PNG in memory. parse writes the signature and IHDR, copies the
 * chunks from the reader, and leaves a gap at byte 33 for the PLTE chunk, which createImage fills
 * from a separately read palette. restore decodes another painter's kept buffer with its own
 * palette, and setData changes that palette later.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageSprite extends Painter {
   public Image image;
   public Painter source;
   public byte variant;

   private void loadFrom(Painter painter, byte[] chunk) {
      this.createImage(painter.data, chunk);
      this.data = null;
   }

   /**
    * The palette chunk carries its data plus 4 CRC bytes, so the PLTE length field is chunk.length
    * - 4. That field goes big-endian into bytes 33-36, the chunk type into 37-40, and the data
    * from 41. This writes into the buffer in place, so a shared buffer loses the palette it held
    * before.
    */
   private void createImage(byte[] buffer, byte[] chunk) {
      int size = chunk.length - 4;
      buffer[33] = 0;
      buffer[34] = 0;
      buffer[35] = (byte)(size >>> 8);
      buffer[36] = (byte)(size & 255);
      GameObject.writeString("PLTE", buffer, 37);
      System.arraycopy(chunk, 0, buffer, 41, chunk.length);
      Image created = Image.createImage(buffer, 0, buffer.length);
      this.width = (short)created.getWidth();
      this.height = (short)created.getHeight();
      this.image = created;
   }

   public final void parse(ObjectReader reader) {
      int length = reader.readInt();
      short paletteSize = reader.readShortValue();
      short alphaSize = reader.readShortValue();
      boolean keepData = reader.readBoolean();
      // 33 bytes cover the 8-byte signature and the 25-byte IHDR chunk; a palette adds three bytes
      // per entry plus 12 for its length, type and CRC.
      int headerSize = 33;
      int paletteBytes = paletteSize * 3;
      if (paletteSize > 0) {
         paletteBytes += 12;
         headerSize = 33 + paletteBytes;
      }

      if (alphaSize > 0) {
         headerSize += alphaSize + 12;
         length -= alphaSize + 4;
      }

      byte[] buffer = new byte[headerSize + (4 + length - 21 + 10 + 4)];
      int offset = GameObject.readInto(reader, 17, buffer, GameObject.writeString("\u0089PNG\r\n\u001a\n\0\0\0\rIHDR", buffer, 0)) + paletteBytes;
      if (alphaSize > 0) {
         buffer[offset++] = 0;
         buffer[offset++] = 0;
         buffer[offset++] = (byte)(alphaSize >>> 8);
         buffer[offset++] = (byte)(alphaSize & 255);
         offset = GameObject.readInto(reader, alphaSize + 4, buffer, GameObject.writeString("tRNS", buffer, offset));
      }

      offset = GameObject.readInto(reader, 4, buffer, offset);
      offset = GameObject.readInto(reader, length - 21, buffer, GameObject.writeString("IDAT", buffer, offset));
      GameObject.writeString("\0\0IEND\u00aeB`\u0082", buffer, offset);
      this.createImage(buffer, (byte[])reader.readValue((short)7, false, false));
      // With keepData off the buffer is not kept, so this sprite can serve restore only if
      // keepData was set.
      if (!keepData) {
         buffer = null;
      }

      this.data = buffer;
   }

   public final void restore(ObjectReader reader) {
      Painter painter = (Painter)reader.readValue((short)-21, true, false);
      this.width = painter.width;
      this.height = painter.height;
      byte[] chunk = (byte[])reader.readValue((short)7, false, false);
      this.loadFrom(painter, chunk);
      this.source = painter;
   }

   /**
    * Works only on a sprite made by restore, since it reuses source's buffer.
    */
   public final void setData(byte[] chunk) {
      if (this.variant != 0) {
         this.loadFrom(this.source, chunk);
      }
   }

   public final Image getImage() {
      return this.image;
   }

   public ImageSprite(int variant) {
      super(2);
      this.variant = (byte)variant;
   }
}
