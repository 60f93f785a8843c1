/**
 * Passes position and press state to the SpriteActor at object 0 of the view's task; a press sets
 * its owner, and a release clears it.
 */
public final class ViewAdapter {


	public TaskSlot view;

	public final void forwardPosition(short x, short y)
	{
		SpriteActor actor = (SpriteActor) this.view.task.getObject(0);
		actor.setPosition(x, y);
	}

	public final void updateSelection( boolean press )
	{
		SpriteActor actor = (SpriteActor) this.view.task.getObject(0);

		if( press )
			actor.setOwner(PlayField.registry.current);
		else
			actor.setOwner( (Panel) null );
	}

}
