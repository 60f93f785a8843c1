/**
 * Animates a strip of symbols taken from a ListMenu's active switches. init moves the symbol
 * sprites onto holders read from a resource. spinTo then runs the strip past the chosen symbol,
 * brings it back while slowing, and starts a reel motion. The controller, the strip and each reel
 * motion are children of the registry's tickers, so every tick onIntEvent advances phase (-1 idle,
 * 0 overshoot, 1 return, 2 waiting on the reel). stopAt and isStopped instead run the strip to one
 * of its ends.
 */
public final class SpinController extends Actor {
	

	/**
	 * Example: stopAt(1) sets rate 1.5 and records 1, so isStopped waits for position >=
	 * spinLength. stopAt(-1) runs backward at -1.5 and records -1, so isStopped waits for position
	 * <= 0.
	 */
	public final void stopAt( int value ) {
		
		reset( value, true );
		// dispose does not clear the recorded value, and it decides the starting end in the next
		// init.
		stops[ slotIndex( type ) ] = value;
		phase = -1;
	}
	public SpinController() {
		
		lastSymbol = -1;
		fresh = true;
		lastPos = -1;
		type  = 0;
		direction  = 1;
		phase = -1;
		stops = new int[ 3 ];
		for( int i = 0; i < stops.length; ++i ) {
			
			stops[ i ] = -1;
		}
	}

	/**
	 * Spins the strip to the symbol of the menu item at index: it runs past the symbol by
	 * slowdown, comes back slowly (phases 0 and 1), then starts the reel (phase 2).
	 */
	public final void spinTo( int index ) {
		
		stopIndex = itemSymbol[ index ];
		// Example: offset 10, symbolHeight 20, stopIndex 3 and slowdown 15 put target at 70 and,
		// when moving forward, homePos at 85.
		int target = offset + stopIndex * symbolHeight;
		direction = target >= strip.position ? 1 : -1;
		homePos = target + slowdown * direction;
		reset( 0, false );
		// The rate magnitude is 65536 / speed in 16.16, so a larger speed moves more slowly: speed
		// 4 gives 0x4000, a quarter unit per unit of delta.
		strip.setRate( ( direction << 16 ) / speed );
		phase = 0;
	}

	public final boolean isStopped() {

		return( ( stops[ slotIndex( type ) ] == -1 )
		? strip.position <= 0
		: strip.position >= spinLength ); 
	}
	
	private void spawnReel( int part, int index ) {
		
		int     count;
		ObjectReader objectReader = pool.task;
		objectReader.cursor = part == 0 ? type == 11 ? 56 : 65 : 70;
		
		Panel frameOwner = null;
		// With a positive count, the frame sets are read in order and the three widgets come from
		// fixed records 67 to 69. With a zero count they follow the count, and frames keeps the
		// sets loaded by an earlier call.
		if( ( count = ( ( Integer )objectReader.getObject( -1 ) ).intValue() ) > 0 ) {
			
			frames = new SpriteFrames[ count ];
			
			for( int n = 0; n < count; ++n ) {
				
				frames[ n ] = ( SpriteFrames )objectReader.getObject( -1 );
			}
			
			frameCount    = count;
			reelMotion[ index ]   = ( ChildList )objectReader.getObject( 67 );
			panels[ index ]     = ( Panel )objectReader.getObject( 68 );
			frameOwner = ( Panel )objectReader.getObject( 69 );
		} else {
			
			reelMotion[ index ]   = ( ChildList )objectReader.getObject( -1 );
			panels[ index ]     = ( Panel )objectReader.getObject( -1 );
			frameOwner = ( Panel )objectReader.getObject( -1 );
		}
		
		frameOwner.setOwner( root );
		panels[ index ].setOwner( root );
		reelLayout[ index ]    = new FrameLayout( frameOwner, frames[ 0 ] );
		PlayField.registry.current.tickers.addChild( reelMotion[ index ] );
		reelMotion[ index ].position  = 0;
		// The reel motion starts at 0 and is then held by wrap, so it stays still until startReel.
		reelMotion[ index ].onIntEvent( 0, 0 );
		reelMotion[ index ].wrap      = true;
		reelLamps[ index ]    = ( SpriteActor )reelSet.childAt( 1 );
		reelLamps[ index ].setOwner( panels[ index ] );
		Widget lamp = reelLamps[ index ];
		lamp.owner.addChild( lamp );
		lamp.refresh();
	}
	
	public final void onIntEvent( int value, int elapsed ) {
		
		if( phase == -1 ) {
			
			// A pause set by startReel(0) counts down here. When it runs out, reel 0 restarts,
			// which sets the pause to 3000 again, so the restart repeats while idle until reset
			// clears it.
			if( pauseTicks > 0 ) {
				
				pauseTicks -= elapsed;
				
				if( pauseTicks <= 0 ) { 
					
					startReel( 0 ); 
				}
			}
			return;
		}
		
		// A jump of more than one symbol height since the last tick, for example 25 with
		// symbolHeight 20, puts the strip straight at homePos.
		if( ( strip.position - lastPos ) * direction > symbolHeight ) {
			
			strip.onIntEvent( homePos, 0 );
			strip.position = homePos;
		}
		
		if( type == 11 ) {
			
			// Symbol nearest to the current strip position.
			int index = ( strip.position + symbolHeight/2 - offset ) / symbolHeight;
			// Example: offset 10, symbolHeight 20 and position 45 give (45 + 10 - 10) / 20 = 2.
			// The index is capped at lastIndex, and it is forced to stopIndex when negative, while
			// returning, or past the stop in the direction of travel.
			if( index > lastIndex ) {
				
				index = lastIndex;
			} else if( index < 0 || phase == 1 || ( ( ( index - stopIndex ) * direction ) > 0 ) ) {
				
				index = stopIndex;
			}
			int symbol = symbols[ index ].cellIndex;
			if( symbol != lastSymbol ) {
				
				// No 102 event is sent until the first spin has finished, which is when fresh is
				// cleared.
				if( !fresh ) {
					
					reelSet.dispatchEvent( reelSet, 102, symbol );
				}
				lastSymbol = symbol;
			}
		}
		
		int remaining = ( homePos - strip.position ) * direction;
		// Reaching the overshoot point reverses direction and pulls homePos back by slowdown onto
		// the target itself.
		if( phase == 0 && remaining <= 0 ) {
			
			direction = -direction;
			homePos  += slowdown * direction;
			int newRate = ( direction << 16 ) / speed;

			strip.setRate( newRate );
			phase = 1;
		}
		else if( phase == 1 ) {
			
			if( remaining > 0 ) {
				
				int currentSpeed = speed;

				// Within the last slowdown units the step moves from speed toward startSpeed:
				// slowdown 40, speed 4, startSpeed 12 and remaining 10 give 4 + 30 * 8 / 40 = 10,
				// so the rate is 6553.
				if( remaining < slowdown ) {
					
					int extra = ( ( ( slowdown - remaining ) * ( startSpeed - speed ) ) / slowdown );
					currentSpeed += extra;
				}
				int newRate = ( direction << 16 ) / currentSpeed;

				strip.setRate( newRate );
			} else {
				
				// On arrival the strip is set exactly on the target, notified and then held.
				strip.position = homePos;
				strip.onIntEvent( homePos, 0 );
				strip.wrap = true;
				if( reelCount > 0 ) {
					
					int reel = 0;
					// A selected switch of kind 14 sends the result to the second reel, which init
					// creates only for type 16.
					if( reelSet.getSwitchItem( reelSet.selected ).kind == 14 ) {
						
						reel = 1;
					}
					if( bonus ) {
						
						( ( SpriteActor )panels[ reel ].childAt( 1 ) ).selectCell( symbolCells[ stopIndex ] - 1 );
					}
					int symbol = symbols[ stopIndex ].cellIndex;
					reelLamps[ reel ].selectCell( symbol );
					if( frameCount > 1 ) {
						
						reelLayout[ 0 ].setFrame( frames[ symbol ] );
					}
					startReel( reel );
					phase = 2;
				}
			}
		}
		else if( phase == 2 ) {
			
			// startReel puts the reel at 100, so this waits until it has moved past 150.
			if( reelMotion[ currentReel ].position > 0x96 ) {
				
				if( fresh ) {
					
					reelSet.dispatchEvent( reelSet, 102, lastSymbol );
					fresh = false;
				}
				setLamps( true );
				phase = -1;
			}
		}
		lastPos = strip.position;
	}
	public final void reset( int value, boolean fast ) {
		
		if( fast ) {
			
			// Example: value 2 with fast gives (2 << 16) * 3 / 2 = 0x30000, a rate of 3.
			strip.setRate( ( value << 16 ) * 3 / 2 );
		} else {
			
			strip.setRate( ( value << 16 ) );
		}
		strip.wrap = false;
		for( int i = 0; i < reelCount; i++ ) {
			
			reelMotion[ i ].position  = 0;
			reelMotion[ i ].onIntEvent( 0, 0 );
			reelMotion[ i ].wrap      = true;
		}
		setLamps( false );
		pauseTicks = 0;
	}
	private void startReel( int index ) {


		reelMotion[ index ].wrap = false;
		reelMotion[ index ].position = 0x64;
		reelMotion[ index ].onIntEvent( 100, 0 );
		if( index == 0 ) {
			
			pauseTicks = 3000;
		}
		currentReel = index;
	}
	private void setLamps( boolean visible ) {
		
		reelSet.upArrow.setVisible( visible );
		reelSet.downArrow.setVisible( visible );
		reelSet.setVisible( visible );
		if( visible ) {
			
			reelSet.dispatchEvent( reelSet, 100, 0 );
			// With two reels, the arrows go to (12, 79) and (12, 120) for reel 0, and otherwise to
			// (2, 57) and (2, 120).
			if( reelCount > 1 ) {
				
				short upX = 2;
				short downY = 120;
				short upY = 57;
				short downX = 2;
				if( currentReel == 0 ) {
					
					upX = 12;
					upY = 79;
					downX = 12;
				}
				reelSet.upArrow.setPosition( upX, upY );
				reelSet.downArrow.setPosition( downX, downY );
			}
		} else {
			
			reelSet.dispatchEvent( reelSet, 101, 0 );
		}
	}
	private static int slotIndex( int type ) {
		
		return type == 11 ? 0 : type == 16 ? 1 : 2;
	}
	

	public final void init( int type, Panel parent, ListMenu reels ) {
		
		pool = PlayField.loadResource( 2785365 );
		reelSet = reels;
		this.type = type;
		int symbolCount = 0;
		int itemCount = reels.count;
		// itemSymbol maps item index to symbol index; only active items get a symbol.
		itemSymbol = new int[ itemCount ];
		symbolCells = new int[ itemCount ];
		// Inactive items take the index of the next active item in walk order. Example: for type
		// 11 with items 0 to 3 set active, inactive, active, active, the walk 3, 2, 1, 0 gives
		// itemSymbol [2, 2, 1, 0] and symbolCount 3.
		for( int i = 0; i < itemCount; i++ ) {
			
			int n = i;
			// These types walk the items in reverse order.
			if( type == 11 || type == 16 ) {
				
				n = itemCount - i - 1;
			}
			itemSymbol[ n ] = symbolCount;
			if( reels.getSwitchItem( n ).active ) {
				
				byte kindCode = reels.getSwitchItem( n ).kind;
				// symbolCells gets 1 for kind 0, 3 for kind 18 and 5 for any other kind, and is
				// indexed by symbol.
				if( kindCode == 0 ) {
					
					symbolCells[ symbolCount ] = 1;
				} else if( kindCode == 18 ) {
					
					symbolCells[ symbolCount ] = 3;
				} else {
					
					symbolCells[ symbolCount ] = 5;
				}
				++symbolCount;
			}
		}
		ObjectReader objectReader = pool.task;
		root = ( Panel )objectReader.getObject( 74 );
		root.setOwner( parent );
		Widget item = root;
		Panel panel = item.owner;

		if( panel.lastChild != panel.firstChild ) {
			
			panel.removeChild( item );
			panel.appendChild( item );
		}
		item.refresh();
		objectReader.cursor = type == 11 || type == 16 ? 0 : type == 8 ? 37 : -1;
		// These eight reads must stay in this order; after them, the cursor marks where the
		// per-symbol holder records begin.
		offset = ( ( Integer )objectReader.getObject( -1 ) ).intValue();
		symbolHeight = ( ( Integer )objectReader.getObject( -1 ) ).intValue();
		int length = ( ( Integer )objectReader.getObject( -1 ) ).intValue();
		slowdown = ( ( Integer )objectReader.getObject( -1 ) ).intValue();
		speed = ( ( Integer )objectReader.getObject( -1 ) ).intValue();
		startSpeed = ( ( Integer )objectReader.getObject( -1 ) ).intValue();
		strip = ( ChildList )objectReader.getObject( -1 );
		bonus = ( ( Boolean )objectReader.getObject( -1 ) ).booleanValue();
		symbols = new SpriteActor[ symbolCount ];
		int symbolsCursor = objectReader.cursor;
		for( int i = 0; i < itemCount; i++ ) {
			
			SwitchNode sw = reels.getSwitchItem( i );
			if( sw.active ) {
				
				int index = itemSymbol[ i ];
				Panel holder = ( Panel )objectReader.getObject( symbolsCursor + index );
				holder.setOwner( root );
				symbols[ index ] = ( SpriteActor )sw.childAt( 1 );
				symbols[ index ].setOwner( holder );
				Widget symbol = symbols[ index ];
				// The symbol sprite moves from its switch into the holder; dispose puts it back.
				symbol.owner.addChild( symbol );
				symbol.refresh();
				( ( SpriteActor )holder.childAt( 1 ) ).selectCell( symbolCells[ index ] );
			}
		}
		if( type == 16 ) {
			
			reelCount = 2;
		} else {
			
			reelCount = 1;
		}
		reelMotion = new ChildList[ reelCount ];
		panels = new Panel[ reelCount ];
		reelLayout = new FrameLayout[ reelCount ];
		reelLamps = new SpriteActor[ reelCount ];
		if( type == 16 ) {
			
			spawnReel( 0, 0 );
			spawnReel( 1, 1 );
			frameCount = 1;
			Panel reelsOwner = reels.owner;
			if( reelsOwner.lastChild != reelsOwner.firstChild ) {
				
				reelsOwner.removeChild( reels );
				reelsOwner.appendChild( reels );
			}
			reels.refresh();
		} else {
			
			spawnReel( 0, 0 );
		}
		// Example: offset 10, symbolHeight 20, 4 symbols and length 30 give spinLength 10 + 60 +
		// 30 = 100.
		spinLength = offset + ( ( ( symbolCount - 1 ) * symbolHeight ) + length );
		lastIndex = symbolCount - 1;
		int defaultPos = stops[ slotIndex( type ) ] == -1 ? 0 : spinLength;
		PlayField.registry.current.tickers.addChild( strip );
		strip.position = defaultPos;
		strip.onIntEvent( defaultPos, 0 );
		strip.wrap = true;
		lastPos = defaultPos;
		reels.clipped = false;
		setLamps( false );
		PlayField.registry.current.tickers.addChild( this );
	}
	
	public final void dispose() {
		
		// Returns at once if init never ran or if dispose already did.
		if( pool == null ) { 
			
			return; 
		}
		
		int count = reelSet.count;
		
		for( int i = 0; i < count; i++ ) {
			
			SwitchNode sw = reelSet.getSwitchItem( i );
			if( sw.active ) {
				
				// Relies on the same switches being active as at init, because itemSymbol was
				// built from them.
				symbols[ itemSymbol[ i ] ].setOwner( sw );
			}
		}
		
		root.setOwner( null );
		root = null;
		PlayField.registry.current.tickers.removeChild( strip );
		strip = null;
		for( int i = 0; i < reelCount; ++i ) {
			
			if( reelMotion[ i ] != null ) {
				
				PlayField.registry.current.tickers.removeChild( reelMotion[ i ] );
				reelMotion[ i ] = null;
			}
			if( reelLayout[ i ] != null ) {
				
				FrameLayout layout = reelLayout[ i ];
				layout.setOwner( null );
				layout.fillColor = null;
				reelLayout[ i ] = null;
			}
			if( reelLamps[ i ] != null ) {
				
				reelLamps[ i ].setOwner( reelSet );
			}
		}
		itemSymbol = null;
		frames = null;
		symbolCells = null;
		symbols = null;
		reelMotion = null;
		panels = null;
		reelLayout = null;
		reelLamps = null;
		stopIndex = -1;
		lastSymbol = -1;
		fresh = true;
		phase = -1;
		PlayField.releaseResource( pool );
		pool = null;
		PlayField.registry.current.tickers.removeChild( this );
	}
	
	public int[]        itemSymbol;
	public int[]        symbolCells;
	public TaskSlot     pool;
	public SpriteFrames[] frames;
	public int        type;
	public int        frameCount;
	public Panel        root;
	public SpriteActor[]  symbols;
	public Panel[]        panels;
	public FrameLayout[]  reelLayout;
	public SpriteActor[]  reelLamps;
	public ChildList strip;
	public ChildList[]  reelMotion;
	public int        reelCount;
	public int        phase;
	public int        homePos;
	public int        spinLength;
	public int        lastPos;
	public int        lastIndex = -1;
	public int        lastSymbol;
	public int        offset;
	public int        symbolHeight;
	public boolean       bonus;
	public int        slowdown;
	public int        startSpeed;
	public int        speed;
	public int        direction;
	public int        stopIndex = -1;
	public int[]        stops;
	public boolean       fresh;
	public int        currentReel;
	public int        pauseTicks;
	public ListMenu     reelSet;
}
