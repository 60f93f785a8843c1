/**
 * Keeps three of the five names passed to the constructor, as player, progress and config, each in
 * a new NullTerminatedString, along with a data block handler.
 */
public final class SaveSlots {
    public SaveSlots(NullTerminatedString playerName, NullTerminatedString second, NullTerminatedString progressName, NullTerminatedString fourth, NullTerminatedString configName, DataBlock handler) {
        this.player = new NullTerminatedString(playerName);
        /*unused*/ new NullTerminatedString(second);
        this.config = new NullTerminatedString(configName);
        /*unused*/ new NullTerminatedString(fourth);
        this.progress = new NullTerminatedString(progressName);
        this.handler = handler;
    }

    public NullTerminatedString player;
    public NullTerminatedString config;
    public NullTerminatedString progress;
    public DataBlock handler;
}
