/**
 * Paints a panel's frame from a SpriteFrames set as a grid of up to nine cells. The top row is a
 * corner, a stretched edge and a corner. When the set has more than three cells, stretched sides
 * and a bottom row follow, and then a centre drawn from cell 8 or filled with fillColor. Positions
 * come from the owner's offset, and sizes from the width and height returned by PlayField.rect.
 * setFrame must run before paint, because it sets both frame and cellCount.
 */
public final class FrameLayout extends Widget {
	
	public final void paint( Sprite graphics ) {
		
		SpriteFrames sprite = frame;
		
		short x0 = owner.offsetX;
		short y0 = owner.offsetY;
		
		short width2 = PlayField.rect( owner.x, owner.y, owner.width, owner.height )[ 2 ];
		short height2 = PlayField.rect( owner.x, owner.y, owner.width, owner.height )[ 3 ];
		
		short w1 = sprite.tileWidth( 0 );
		short w3 = sprite.tileWidth( 2 );
		
		sprite.drawTile( 0, graphics, x0, y0, ( short )0, ( short )0, false, false );
		// Cell 1 fills the gap between the corners, width2 - w1 - w3 wide, and takes its height
		// from entry 3 of cell 1's eight-entry record in frames (index 11).
		sprite.drawTile( 1, graphics, ( short )( x0 + w1 ), y0, ( short )( ( width2 - w1 ) - w3 ), sprite.frames[ 11 ], true, false );
		sprite.drawTile( 2, graphics, ( short )( ( x0 + width2 ) - w3 ), y0, ( short )0, ( short )0, false, false );
		
		// Sides and bottom row need a second cell; the centre needs a third cell or a fillColor
		// override.
		if( cellCount > 3 ) {
			
			short h1 = sprite.tileHeight( 0 );
			short h3 = sprite.tileHeight( 2 );

			short h4 = sprite.tileHeight( 5 );
			short w4 = sprite.tileWidth( 5 );
			
			short h6 = sprite.tileHeight( 7 );
			short w6 = sprite.tileWidth( 7 );
			
			sprite.drawTile( 3, graphics, x0, ( short )( y0 + h1 ), sprite.frames[ 0x1A ], ( short )( ( height2 - h1 ) - h4 ), false, true );
			sprite.drawTile( 4, graphics, ( short )( ( x0 + width2 ) - sprite.tileWidth( 4 ) ), ( short )( y0 + h3 ), sprite.frames[ 0x22 ], ( short )( ( height2 - h3 ) - h6 ), false, true );
			sprite.drawTile( 5, graphics, x0, ( short )( ( y0 + height2 ) - h4 ), ( short )0, ( short )0, false, false );
			sprite.drawTile( 6, graphics, ( short )( x0 + w4 ), ( short )( ( y0 + height2 ) - sprite.tileHeight( 6 ) ), ( short )( ( width2 - w4 ) - w6 ), sprite.frames[ 0x33 ], true, false );
			sprite.drawTile( 7, graphics, ( short )( ( x0 + width2 ) - w6 ), ( short )( ( y0 + height2 ) - h6 ), ( short )0, ( short )0, false, false );
			
			if( cellCount > 8 || fillColor != null ) {
				
				// Inner area left between the border tiles.
				short left = sprite.tileWidth( 3 );
				short x = ( short )( x0 + left );
				short top = sprite.tileHeight( 1 );
				short y = ( short )( y0 + top );
				// Example: width2 100 with side cells 4 wide leaves an inner width of 92.
				width2 = ( short )( ( width2 - left ) - sprite.tileWidth( 4 ) );
				height2 = ( short )( ( height2 - top ) - sprite.tileHeight( 6 ) );

				if( fillColor != null ) {
					
					// fillColor supplies three values used to fill the interior in place of tile 8.
					graphics.paint( x, y, width2, height2, fillColor[ 0 ], fillColor[ 1 ], fillColor[ 2 ] );
					return;
				}
				
				sprite.drawTile( 8, graphics, x, y, width2, height2, true, true );
			}
		}
	}
	
	public FrameLayout( Panel owner, SpriteFrames sprite ) {
		
		setOwner( owner );
		setFrame( sprite );
		fillColor = null;
    }
	
	public final void setFrame( SpriteFrames sprite ) {
		
		frame = sprite;
		// Each cell takes eight entries of frames, so a 72-entry array gives 9 cells.
		cellCount = sprite.frames.length >> 3;
	}
	
	public SpriteFrames frame;
	public short fillColor[];
	public int cellCount;
}
