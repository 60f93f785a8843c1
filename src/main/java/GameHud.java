/**
 * Builds and drives the in-game heads-up screen for one of three layouts chosen by variant. The
 * expected order is loadScreen to fetch the screen resource and set loader, loadControls to pull
 * the panel, title and two buttons from it, then initLayout once game is set, which adds the
 * variant's labels and ends in loadResources, which fetches the title text and attaches panel to
 * the screen. updateTimer refreshes the timer label afterwards, and release detaches everything
 * and frees screenRef.
 */
public final class GameHud {
    public int screenId; // resource ID of the screen to load
    public TaskSlot screenRef; // loaded screen resource
    public ObjectReader loader; // reader for the screen's objects
    public Panel panel; // root panel of the screen
    public FrameLayout buttonA; // first button
    public FrameLayout buttonB; // second button
    public int resId; // index of the title text resource
    public NullTerminatedString text; // title text for display
    public TextItem titleLabel; // label displaying the title
    public Panel bar1;
    public Panel bar2;
    public TextItem label1;
    public TextItem countLabel;
    public PlayField game; // current session
    public TextItem timerLabel; // label displaying the score or remaining time
    public byte variant;
    public int timeLimit;

    // constructor: selects the screen layout based on the variant
    public GameHud(int variant) {
        this.variant = (byte) variant;
        // Variant 0 and the default case choose different screen resources; variant 1 sets neither
        // screenId nor timeLimit here.
        switch (variant) {
            case 0:
                screenId = 2228292;
                break;
            case 1:
                break;
            default:
                timeLimit = 1000;
                screenId = 2195523;
                break;
        }
    }

    // update layout
    public final void initLayout(GameScreen screen) {
        switch (this.variant) {
            case 0:
                byte mode = game.mode;
                // Title text index: mode 11 gives 11, mode 5 gives 12, and any other mode gives
                // 10; for mode 5 this line yields 10 and the check below replaces it with 12.
                int textId = mode != 11 ? 10 : 11;
                if (mode == 5)
                {
                    textId = 12;
                }
                resId = textId;
                timerLabel = (TextItem) loader.getObject(6);
                // Only in drop state are both bars grown to height 44 and the two extra labels
                // parented to bar1; hideControls undoes this with height 30, but only while
                // isDropState still holds.
                if (game.isDropState()) {
                    bar1 = null;
                    bar1 = (Panel) loader.getObject(7);
                    bar1.setSize(bar1.width, (short) 44);
                    this.bar2 = null;
                    this.bar2 = (Panel) loader.getObject(2);
                    this.bar2.setSize(this.bar2.width, (short) 44);
                    this.label1 = null;
                    this.label1 = (TextItem) loader.getObject(9);
                    this.label1.setOwner(this.bar1);
                    this.countLabel = null;
                    this.countLabel = (TextItem) loader.getObject(10);
                    // Mode 5 shows the goal count; every other mode passes -1 to the string.
                    countLabel.setText(new NullTerminatedString(game.mode != 5 ? -1 : game.goal));
                    countLabel.setOwner(this.bar1);
                }
                this.timerLabel.setText(new NullTerminatedString(game.getPendingScore()));
                // loadResources reads resId, so in every branch it runs after resId is settled.
                loadResources(screen);
                return;

            case 1:
                loadResources(screen);
                return;

            default:
                timeLimit = 1000;
                resId = 7;
                this.timerLabel = (TextItem) this.loader.getObject(6);
                loadResources(screen);
                return;
        }
    }

    // creates UI elements
    public final void loadControls() {
        panel = (Panel) loader.getObject(0);
        titleLabel = (TextItem) loader.getObject(1);
        buttonA = new FrameLayout((Panel) loader.getObject(2), (SpriteFrames) loader.getObject(3));
        buttonB = new FrameLayout((Panel) loader.getObject(4), (SpriteFrames) loader.getObject(5));
    }

    // releases references to the UI elements
    public final void release() {
        // Only variant 0 can have resized bars and attached labels, so only it calls hideControls
        // before detaching.
        if (variant == 0) {
            hideControls();
        }
        if (panel != null) {
            panel.setOwner(null);
        }
        titleLabel = null;
        if (buttonA != null) {
            FrameLayout button = buttonA;
            button.setOwner(null);
            button.fillColor = null;
            buttonA = null;
        }
        if (buttonB != null) {
            FrameLayout button = buttonB;
            button.setOwner(null);
            button.fillColor = null;
            buttonB = null;
        }
        if (screenRef != null) {
            PlayField.releaseResource(screenRef);
            screenRef = null;
        }
    }

    private void loadResources(GameScreen screen) {
        // The title strings live in a separate resource: it is loaded, entry resId is taken, and
        // the slot is released before the text is shown.
        TaskSlot slot = PlayField.loadResource(-2143977378);
        text = (NullTerminatedString) slot.task.getObject(resId);
        PlayField.releaseResource(slot);
        panel.setOwner(screen.focusDrawable);
        titleLabel.setText(text);
    }

    public final void loadScreen() {
        screenRef = PlayField.loadResource(screenId);
        this.loader = screenRef.task;
    }

    // shrinks the bars and detaches the labels added by initLayout
    public final void hideControls() {
        // game may still be null when release runs before a session was assigned.
        if (game != null) {
            if (game.isDropState()) {
                bar1.setSize(bar1.width, (short) 30);
                bar2.setSize(bar2.width, (short) 30);
                label1.setOwner(null);
                countLabel.setOwner(null);
            }
        }
    }

    public final void updateTimer(int timeMs) {
        // Counts down to timeLimit and clamps at zero. 125000 ms left shows as 02:05.
        int time = this.game.timeLimit - timeMs;
        if (time < 0) {
            time = 0;
        }
        TextItem label = this.timerLabel;
        // Integer division truncates: 59999 ms left gives 0 minutes and 59 seconds, shown as
        // 00:59.
        int minutes = time / 60000;
        int seconds = (time - (minutes * 60000)) / 1000;
        NullTerminatedString str = new NullTerminatedString();
        // Single digits get a leading 0 so both fields keep two characters; 100 or more minutes
        // print three digits.
        if (minutes < 10) {
            str.append(new NullTerminatedString(0).bytes);
        }
        str.append(new NullTerminatedString(minutes).bytes);
        str.append(PlayField.toByteString(":").bytes);
        if (seconds < 10) {
            str.append(new NullTerminatedString(0).bytes);
        }
        str.append(new NullTerminatedString(seconds).bytes);
        label.setText(str);
    }
}
