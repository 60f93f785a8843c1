/**
 * Measures characters for a bitmap font: resolve gives the width of one character drawn with
 * the font's frames.
 */
public abstract class Resolver {
   /**
    * Each subclass measures one byte-coded character; whole strings are measured elsewhere.
    */
   public abstract int resolve(SpriteFrames glyphs, byte character, boolean excludeSpacing, boolean primary, boolean secondary);
}
