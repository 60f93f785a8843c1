/**
 * A panel acting as a switch. It reads its target, three flags and two byte codes from a stream,
 * and reports changes to its active, lit and flash states through dispatchEvent (-126, -127,
 * -125). setLit and setFlash do nothing on an inactive switch, and each state event fires only on
 * an actual change.
 */
public final class SwitchNode extends Panel {
	
	public final void readFrom( ObjectReader reader ) {
		
		super.readFrom( reader );
		target    = ( Widget )reader.readObject( ( byte )-57, true, false );
		active    = reader.stream.readByte() != 0;
		selected  = reader.stream.readByte() != 0;
		pending   = reader.stream.readByte() != 0;
		state     = ( byte )reader.stream.readByte();
		kind      = ( byte )reader.stream.readByte();
	}
	
	public final Widget getSelf() {
		
		// An inactive switch, or one without a target, stands for itself.
		if( !active || target == null ) { 
			
			return this; 
		}
		return target;
	}
	
	public final boolean handleEventFallback( Widget widget, int event, int arg ) {
		
		// Events -121 to -119 with arg 5 set the flash; -121 clears it, the other two set it.
		if( event >= -121 && event <= -119 && arg == 5 ) {
			
			setFlash( event != -121 );
			
			return true;
		}
		return( super.handleEventFallback( widget, event, arg ) );
	}
	
	public final void setLit( boolean lit, boolean flash, boolean text ) {
		
		if( !active ) { 
			
			return; 
		}
		
		if( lit != selected ) {
			
			selected = lit;
			dispatchEvent( this, -127, lit ? 1 : 0 );
		}
		// The -124 event fires on every lit call with flash set, even when the switch is already
		// lit.
		if( lit && flash ) {
			
			dispatchEvent( this, -124, text ? 1 : 0 );
		}
	}
	
	public final void setActiveState( boolean active ) {
		
		if( active == this.active ) { return; }
		
		if( !active ) {

			// pending and the lit state are cleared while active is still true, because setLit
			// ignores an inactive switch; this flash clear sends arg 2, not 0.
			if( pending ) {
				
				pending = false;
				dispatchEvent( this, -125, 2 );
			}
			setLit( false, false, true );
		}
		
		this.active = active;
		dispatchEvent( this, -126, active ? 1 : 0 );
		
		if( !this.active ) { 

			if( isDescendantOf( PlayField.registry.current.activeWidget ) ) {
				
				PlayField.registry.current.setActiveSprite( this );
			}
		}
	}
	
	public final void setFlash( boolean flash ) {
		
		if( !active || flash == pending ) { 
			
			return; 
		}
		
		pending = flash;
		dispatchEvent( this, -125, flash ? 1 : 0 );
	}
	
	public byte state = -1;
	
	public boolean active;
	public boolean selected;
	public boolean pending;
	public Widget target;
	public byte   kind;
}
