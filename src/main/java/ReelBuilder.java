/**
 * Builds a stack of row panels under a given panel, each holding up to three text items and an
 * optional lamp sprite, and can register the rows as a list box's items. loadAssets must run
 * first, because build and setEffect read stream, and the lamps use frame. Text slots are
 * addressed as item * 3 + field. release detaches every row, lamp and text item and drops the
 * arrays.
 */
public final class ReelBuilder
{
	public final void loadAssets() { 
		
		stream = pool.task;
		frame = ( SpriteFrames )stream.getObject( 0x11 );
	}

	/**
	 * Loops up to count, so count must still match the arrays made by the last build.
	 */
	public final void release() { if( parts == null ) return;
		
		for( int i = 0; i < count; ++i ) {
			
			for( byte j = 0; j < 3; ++j ) {
				
				int k = i * 3 + j;
				
				if( parts[ k ] != null ) {
					
					parts[ k ].setOwner( null );
					parts[ k ] = null;
				}
			}
			if( lamps[ i ] != null ) {
				
				lamps[ i ].setOwner( null );
				lamps[ i ] = null;
			}
			
			if( rows[ i ] != null ) {
				
				rows[ i ].setOwner( null );
				rows[ i ] = null;
			}
		}
		
		lamps = null;
		rows = null;
		parts = null;
	}
	
	public final void build( Panel panel, short count, byte mode, byte labelFontId, byte textFontId, ListBox listMenu ) {
		
		this.count = count;
		rows = new Panel[ count ];
		parts = new TextItem[ count * 3 ];
		
		lamps = new SpriteActor[ count ];
		
		int i = 0;
		
		while( i < rows.length ) {
			
			rows[ i ] = null;
			++i;
		}

		int j = 0;
		
		while( j < parts.length ) {
			
			parts[ j ] = null;
			++j;
		}
		
		int k = 0;
		
		while( k < lamps.length ) {
			
			lamps[ k ] = null;
			++k;
		}
		
		Sound		labelFont    = ( Sound )stream.getObject( labelFontId );
		Sound		textFont    = ( Sound )stream.getObject( textFontId );
		Sound		valueFont    = ( Sound )stream.getObject( 0 );
		int       width     = panel.width - 11;
		int       height    = 14;
		int       x         = 0;
		int       itemY     = 0;
		int       flags     = 0;
		int       y         = 11;
		short     itemWidth = ( short )width;
		short     lampX     = ( short )width;
		int       lampY     = 0;
		
		// Mode 0 rows are 11 high, with value flags 2 and no lamp. Mode 1 rows are 38 high, with a
		// wrapped text block, no value text and the lamp at y 13. Any other mode uses 14-high
		// rows, with the lamp at x = width - 11.
		if( mode == 0 ) {
			
			height = 11;
			itemY = 0;
			flags = 2;
		}
		
		if( mode == 1 ) {
			
			height    = 38;
			x         = 5;
			itemY     = 1;
			y         = 13;
			itemWidth = 100;
			lampX     = ( short )( ( panel.width - 11 ) - 5 );
			lampY     = 13;
		}
		
		int itemX = x;

		if( listMenu != null ) {
			
			// Resize the menu's item array, keeping the existing entries.
			listMenu.capacity = count;
			Widget[] items;
			
			items = new Widget[ listMenu.capacity ];
			
			int a = listMenu.capacity;
			int b = listMenu.count;
			
			// capacity already equals the new count, so this keeps min(new count, old count)
			// entries; the row loop below then overwrites each of them.
			int copied = a < b ? a : b;
			
			for( int n = 0; n < copied; n++ ) {
				
				items[ n ] = listMenu.items[ n ];
			}

			listMenu.items = items;
			listMenu.count = count;
		}
		
		for( int n = 0; n < this.count; ++n ) {
			
			Panel row = new Panel( panel );
			rows[ n ] = row;
			// Rows are stacked with no gap: row n starts at y = height * n, for example 76 for row
			// 2 in mode 1.
			row.setBounds( ( short )0, ( short )( height * n ), ( short )( panel.width ), ( short )height );
			row.clipped = true;

			if( listMenu != null ) {
				
				listMenu.items[ n ] = row;
			}
			if( mode == 1 ) {
				
				short[] marquee = ( short[] )stream.getObject( 0x12 );
				// This item is not stored in parts, so release never detaches it by itself.
				TextItem tilt = new TextItem( row, 1 );
				tilt.setCoords( marquee );
				tilt.setBounds( ( short )2, ( short )0, ( short )120, ( short )13 );
			}
			TextItem label = new TextItem( row, labelFont, new NullTerminatedString(), ( short )itemX, ( short )itemY, ( short )( panel.width ), ( short )11, ( byte )0, 0 );
			parts[ n * 3 + 0 ] = label;
			
			if( mode != 0 ) {
				
				SpriteActor lamp = new SpriteActor( 2 );
				lamps[ n ] = lamp;
				lamp.resetTileMap( frame );
				lamp.setOwner( row );
				lamp.setPosition( ( short )lampX, ( short )lampY );
			}

			if( mode == 1 ) {
				
				TextItem textItem = new TextItem( row, textFont, new NullTerminatedString(), ( short )x, ( short )y, ( short )itemWidth, ( short )22, ( byte )0, 0 );
				parts[ n * 3 + 1 ] = textItem;
				// Wrapping is switched on only when the new item is not already wrapping; the text
				// is then reflowed and refreshed.
				if( true != textItem.wrap ) {
					
					textItem.wrap = true;
					if( textItem.wrap ) {
						
						textItem.reflowText();
					}
					textItem.refresh();
				}
			}
			if( mode != 1 ) {
				
				TextItem valueText = new TextItem( row, valueFont, new NullTerminatedString(), ( short )0, ( short )itemY, ( short )( panel.width ), ( short )11, ( byte )flags, 0 );
				parts[ n * 3 + 2 ] = valueText;
			}
		}
		if( listMenu != null ) {
			
			// Called once the items array holds every new row.
			listMenu.adjustViewport();
		}
	}
	
	public final void setEffect( int item, int type ) {
		
		NullTerminatedString effectText = ( NullTerminatedString )stream.getObject( 3 + type );
		parts[ item * 3 + 0 ].setText( effectText );
	}
	
	public final void setPart( int item, byte field, NullTerminatedString text ) {
		
		// field 1 exists only in mode 1 and field 2 only in the other modes; the missing slot is
		// null.
		parts[ item * 3 + field ].setText( text );
	}

	public ObjectReader     stream;
	public TaskSlot     pool;
	
	public short         count;
	
	public Panel[]          rows = null;
	public SpriteActor[] lamps;
	public TextItem[]        parts = null;
	
	public SpriteFrames    frame;
}
