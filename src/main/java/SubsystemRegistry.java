/**
 * Holder of the game's shared subsystems; GameController's constructor builds every one of them.
 */
public final class SubsystemRegistry {
    public SpeedTable languages;
    public SoundState scene;
    public SettingsAccess palette;
    public TileCache store;
    public ViewAdapter world;
    public SettingsSaver physics;
    public IntStack clock;
    public BoardState window;
    public StateFlags layer;
    public SessionHolder source;
    public KeyMapper renderer;
    public ActionDispatcher camera;
    public PendingReset timer;
    public OrderQueue orders;
    public LinkedQueue script;
    public ViewState notifier;
    public ControlSettings animator;
    public SlotManager group;
    public SpinController counter;
    public SpriteBlinker stash;
    public EffectConfig[] cells;
    public Overlay overlay;
    public TimedEffect cursor;
    public ProductConfig audio;
    public ModelFrame frame;
}
