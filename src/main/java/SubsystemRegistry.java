/**
 * Holder of the game's shared subsystems; GameController's constructor builds every one of them.
 */
public final class SubsystemRegistry {
    public SpeedTable languages;
    public SoundState sound;
    public SettingsAccess settings;
    public TileCache store;
    public ViewAdapter viewAdapter;
    public SettingsSaver saver;
    public IntStack startupSteps;
    public BoardState progress;
    public StateFlags stateFlags;
    public SessionHolder session;
    public KeyMapper keyMapper;
    public ActionDispatcher dispatcher;
    public PendingReset pendingReset;
    /**
     * The screen on top lives in this queue's shown field; request closes the old screen before
     * opening the new one, and asking again for the shown screen does nothing.
     */
    public OrderQueue orders;
    public LinkedQueue screens;
    public ViewState viewState;
    public ControlSettings commands;
    public SlotManager timers;
    public SpinController reels;
    public SpriteBlinker blinker;
    public EffectConfig[] effects;
    /**
     * While a button shows, the overlay sits in the current controller's tickers and takes itself
     * out once its time runs out.
     */
    public Overlay overlay;
    public TimedEffect timedEffect;
    public ProductConfig product;
    public ModelFrame frame;
}
