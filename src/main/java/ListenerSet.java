/**
 * Holds up to four audio clip listeners; removeListener, under the object's lock, clears the first
 * slot holding the same reference.
 */
public final class ListenerSet
{

	public final void removeListener( AudioClip listener)
	{
		synchronized (this) {
			for(int i = 0; i < 4; i++)
				if( this.listeners[i] == listener )
				{
					this.listeners[i] = null;
					return;
				}
		}
	}


	public AudioClip listeners[];
	public int count;
	public int slots[];

	public ListenerSet()
	{
		this.listeners = new AudioClip[4];
		this.slots = new int[4];
	}
}
