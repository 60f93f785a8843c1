/**
 * Extends CommandHandler for settings and progress screens. handleMenuCommand maps commands 6, 7
 * and 8 to flag mode 2, 1 and 0, maps 9 and 10 to disabling and enabling, and passes any other
 * command to the superclass. createCard builds screens for ids 19 and 23 to 26, reading and
 * updating the current game state's progress flags. For other ids it falls back to the superclass.
 */
public final class ControlSettings extends CommandHandler {

	public final boolean handleGameCommand( int id )
	{
		return super.handleGameCommand( id );
	}

	public final boolean handleMenuCommand( int cmd )
	{
		boolean handled = true;
		StateFlags flags = PlayField.registry.current.gameState.stateFlags;

		switch(cmd)
		{
		case 6:
			flags.mode = 2;
			break;

		case 7:
			flags.mode = 1;
			break;

		case 8:
			flags.mode = 0;
			break;

		case 9:
			flags.enabled = false;
			break;

		case 10:
			flags.enabled = true;
			break;

		default:
			handled = super.handleMenuCommand(cmd);
			break;
		}

		return handled;
	}

	public final GameScreen createCard( int id )
	{
		GameScreen card = null;
		GameScreen override = null;
		BoardState progress;

		switch(id)
		{
		case 19:
			progress = PlayField.registry.current.gameState.progress;
			if( progress.ready )
			{
				// progress.level 8 (level 7) uses 9. Otherwise the value is 11 + level - 1, so
				// progress.level 3 gives 12. The pending flag is consumed.
				byte level = (byte) (progress.level - 1);
				card = new GameScreen(15, 2588751, level == 7 ? 9 : 11 + level - 1, 14);
				card.confirmCommand = 27;	// then the courses
				progress.ready = false;
			}
			else
				card = new GameScreen(11, 2359368, 0);
			// Both cards for id 19 use back command -53.
			card.backCommand = -53;
			break;


		case 23:
			override = new GameScreen(14, 2588751, 10, 14);
			override.confirmCommand = -53;
			break;

		case 24:
			progress = PlayField.registry.current.gameState.progress;
			// Fourteen filled entries set the flag at once, so the one-time screen 13 card is
			// skipped.
			if( !progress.full && progress.countFilled() == 14 )
				progress.full = true;
			if( !progress.full )
			{
				card = new GameScreen(13, 2457675, 16, 24, 12, -44, 7, 9);
				progress.full = true;
			}
			else
			{
				// If the stage is on screen 13, it is advanced to 8 before the next card is shown.
				if( PlayField.screenOf( this.stage ).screenId == 13 )
					PlayField.advanceTo( 8, this.stage );
				card = new GameScreen(20, 2850903, 18);
			}
			break;

		case 25:
			progress = PlayField.registry.current.gameState.progress;
			if( !progress.done && progress.countFilled() == 14 )
				progress.done = true;

			if( !progress.done )
			{
				card = new GameScreen(13, 2457675, 16, 25, 12, -44, 7, 9);
				progress.done = true;
			}
			else
			{
				if( PlayField.screenOf( this.stage ).screenId == 13 )
					PlayField.advanceTo( 8, this.stage );
				card = new GameScreen(8);
				card.pointerLink = new TargetBinding();
			}
			break;

		case 26:
			card = new GameScreen(19, 2654289, 6);
			break;

		default:
			break;
		}

		// The id 23 card replaces anything built, and a null card falls back to super.createCard.
		if( override != null )
			card = override;
		else if( card == null )
			card = super.createCard(id);
		return card;
	}

	public final boolean handleAction(int cmd) {
		return super.handleAction(cmd);
	}
}
