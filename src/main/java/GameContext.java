/*
 * Holds the shared game, current controller, start time and a growable item vector.
 */
import java.util.Vector;

public final class GameContext {
    public ScreenState owner;
    public int startTime;
    public tetrispop game;
    public GameController current;
    public Vector items = new Vector(0, 32);
}
