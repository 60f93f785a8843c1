/*
 * Keeps a list of child actors and a position that each tick advances by the tick's delta, scaled
 * by a 16.16 fixed-point rate, and then passes that position and delta to every child. Removing a
 * child only blanks its slot and marks the list dirty. compact fills the holes at the end of each
 * tick, so indices stay valid while children are being notified.
 */
import java.util.Vector;

public class ChildList extends Actor
{
	public ChildList()
	{
		fraction  = 0;
		children  = new Vector( 0, 32 );
		rate      = 1 << 16;
	}
	
	/**
	 * Each hole takes the last element, so order is not kept: [A, null, C, D] becomes [A, D, C].
	 */
	public void compact() { if( !dirty ) { return; }
		Vector ch = children;
		while( true ) {
			int i = ch.indexOf( null );
			if( i == -1 ) { break; }
			ch.setElementAt( ( Actor )ch.elementAt( ch.size() - 1 ), i );
			ch.removeElementAt( ch.size() - 1 );
		}
		dirty = false;
	}
	
	public final void setRate( int fp ) { rate = ( fp + ( 1 << 0 ) - 1 ) >> 0; }
	public final int getRate()          { return rate << 0; }
	
	public final void onIntEvent( int time, int delta ) {
		
		// A held list or a zero rate neither moves nor notifies children, but holes are still
		// compacted.
		if( !wrap && rate != 0 ) {
			
			// Scale the step by the 16.16 rate and carry the remainder.
			if( rate != ( 1 << 16 ) ) {
				// Example: rate 0x8000 and delta 3 scale to 0x18000, which adds 1 and carries
				// 0x8000; another delta 3 then adds 2.
				delta        = ( int )( ( ( ( long )delta << 16 ) * ( long )rate ) >> 16 );
				int sum     = delta + fraction;
				delta        = ( sum >> 16 );
				fraction  = sum - ( delta << 16 );
			}
			
			position += delta;
			
			dispatch( position, delta );
		}
		
		compact();
	}
	
	public void load( ObjectReader reader ) {
		position = reader.stream.readInt();
		wrap     = reader.stream.readByte() != 0;
		rate     = reader.stream.readInt();
		
		Vector ch = children;
		int n = reader.stream.readInt();
		ch.removeAllElements();
		ch.ensureCapacity( n );
		for( int i = 0; i < n; ++i ) {
			Actor a = ( Actor )reader.readObject( ( byte )-1, true, false );
			ch.addElement( a );
		}
		dirty = false;
	}
	
	public void addChild( Actor a ) { if( contains( a ) ) { return; }
		children.addElement( a );
	}
	
	public void removeChild( Actor a ) {
		int i = children.indexOf( a );
		if( i < 0 ) {
			return;
		}
		children.setElementAt( null, i );
		dirty = true;
	}
	
	public final boolean contains( Actor a )    { int i = children.indexOf( a ); return( i >= 0 ); }
	public final int getChildCount()                { return children.size(); }
	
	public void dispatch( int pos, int delta ) {
		// Children appended during this pass lie at or past count and get delta 0; blanked slots
		// are skipped.
		int     count     = getChildCount();
		Vector  sub     = children;
		int     subIdx  = 0;
		while( subIdx < sub.size() ) {
			Actor c = ( Actor )sub.elementAt( subIdx );
			if( c != null ) {
				if( subIdx >= count ) { delta = 0; }
				c.onIntEvent( pos, delta );
			}
			++subIdx;
		}
	}
	
	/** Whether the position is held instead of advancing. */
	public boolean wrap      = false;
	/** The current position. */
	public int  position;
	/** The current rate of progress. */
	public int  rate;
	/** Progress fraction. */
	public int  fraction;
	/** Whether children have been removed. */
	public boolean dirty;
	/** The ChildList's child actors. */
	public Vector children;
}
