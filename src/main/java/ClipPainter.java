/*
 * Fills a solid rectangle through a MIDP Graphics after shifting it by the sprite's anchor and
 * clamping it to the sprite's clip rectangle.
 */
import javax.microedition.lcdui.Graphics;

public final class ClipPainter extends Sprite {
   /**
    * Must be assigned before paint is called.
    */
   public Graphics graphics;

   public ClipPainter(int[] bounds) {
      super(bounds);
   }

   public final void paint(short x, short y, short width, short height, int red, int green, int blue) {
      this.graphics.setColor(red, green, blue);
      x = (short)(x + super.anchorX);
      y = (short)(y + super.anchorY);
      // With clipX 0 and clipWidth 128, x 120 and width 20 give right 140, clamped to 128, so the
      // fill is 8 wide.
      int left = x;
      int top = y;
      int maxRight = super.clipX + super.clipWidth;
      int right = x + width;
      int maxBottom = super.clipY + super.clipHeight;
      int bottom = y + height;
      if (super.clipX > x) {
         left = super.clipX;
      }

      if (super.clipY > y) {
         top = super.clipY;
      }

      if (maxRight < right) {
         right = maxRight;
      }

      if (maxBottom < bottom) {
         bottom = maxBottom;
      }

      // The clip is set to the same clamped area, so later drawing on this Graphics stays inside
      // it.
      this.graphics.setClip((short)left, (short)top, (short)(right - left), (short)(bottom - top));
      this.graphics.fillRect((short)left, (short)top, (short)(right - left), (short)(bottom - top));
   }
}
