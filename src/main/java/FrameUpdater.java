/**
 * Attaches the sprite of each segment of a MoveController to one of nine slot panels chosen by
 * rotation, or detaches them again. relayout places the same sprites on a grid with a 6-unit step.
 */
public final class FrameUpdater
{
	public FrameUpdater( Board board )
	{
		this.board = board;
		slots = new Panel[ 9 ];
	}
	
	public static void resetTile( MoveController move ) { 
		
		move.rotationIndex = -1;
		Instruction instr = GameScreen.firstNode( move.segments );
		
		while( instr != null ) {
			
			instr.sprite.setOwner( null );
			instr = instr.next;
		}
	}
	
	public final void setTile( MoveController move, byte rotation ) {
		
		move.rotationIndex = rotation;
		
		Instruction instr = GameScreen.firstNode( move.segments );
		
		while( instr != null ) {
			
			// rotation must be 0 to 8, the size of slots.
			instr.sprite.setOwner( slots[ rotation ] );
			instr = instr.next;
		}
	}
	
	public final void relayout( MoveController move ) {
		
		Instruction instr = GameScreen.firstNode( move.segments );
		
		while( instr != null ) {
			
			// Example: offsetX 1, offsetY 0 and code 3 give x = 18 - 3 = 15 and y = 12 + 3 = 15.
			int x = ( instr.offsetX + 2 ) * 6;
			
			if( move.getCode() == 0 || move.getCode() == 3 ) {
				
				x += -3;
			}
			
			int y = ( instr.offsetY + 2 ) * 6;
			int yoffs = 0;
			
			if( move.getCode() != 0 ) { 
				
				yoffs = 3;
			}

			y += yoffs;
			
			instr.sprite.setPosition( ( short )x, ( short )y );
			instr = instr.next;
		}
	}
	
	public Panel[] slots = null;
	
	public Board board;
}
