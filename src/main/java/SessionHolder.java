public final class SessionHolder {
    /**
     * The play session and board state this holder refers to.
     */
    public PlayField game;            // session attached to the holder
    public BoardState window;         // board state the holder was created for

    public SessionHolder(BoardState board) {
        this.window = board;
    }
}
