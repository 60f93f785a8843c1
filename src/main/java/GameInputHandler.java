/**
 * Default input callbacks: repeats are ignored and every drop is refused.
 */
public class GameInputHandler {

	public void onRepeat(int timeDelta, int keyCode) {
	}

	public boolean canDrop(Widget sender, int x, int y) {
		return false;
	}

}
