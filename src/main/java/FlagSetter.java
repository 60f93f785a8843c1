/**
 * Clears the marked entry at the current board state's cursor when built; updateFlag sets that
 * entry again only for kinds 6 through 12.
 */
public final class FlagSetter
{
	public FlagSetter( int type, byte code )
	{
		kind = code;
		progress = PlayField.registry.current.gameState.progress;
		progress.marked[ progress.cursor ] = false;
		count = ( timer = 0 );
	}
	
	public final void updateFlag()
	{
		if( kind == 6 || kind == 7 || kind == 8 || kind == 9 || kind == 10 || kind == 11 || kind == 12 )
		{
			progress.marked[ progress.cursor ] = true;
		}
	}
	
	public int    count;
	public int    timer;
	public byte   kind;
	public BoardState progress;
}
