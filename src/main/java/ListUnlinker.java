/**
 * Splices a node out of a list linked by next and other; a node without other was the head.
 */
public final class ListUnlinker
{
	public final void unlink( MoveController node )
	{
		if( node != null )
		{
			MoveController other = node.other;
			MoveController next = node.next;
			if( next != null )
				next.other = other;
			if( other != null )
				other.next = next;
			else
				head = next;
		}
	}
	
	public MoveController head;
}
