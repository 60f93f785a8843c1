/**
 * Picks the frame type of the play screen's backdrop: mode 0 uses frameType, any other mode picks
 * a type at random out of playerCount (see TileCache.pickFrame).
 */
public final class ModelFrame {
    /**
     * 0 takes frameType as it is; any other value makes the pick random.
     */
    public byte mode;
    public byte frameType;
    public byte playerCount;
}
