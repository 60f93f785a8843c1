/**
 * One screen of the game. CommandHandler builds it from an id, the resource record of its layout
 * and up to six parameters (text ids and command codes), stacks it in a LinkedQueue
 * (parentScreen links to the screen below) and OrderQueue shows it: the screen then sits in the
 * root panel, ticks in the controller's tickers until its layout is loaded, and turns the confirm
 * and back keys into command codes. The play screen also keeps its round and the parts the round
 * draws with.
 */
public class GameScreen extends Panel {
    public int screenId;
    public int resourceId;
    public int[] params;
    public GameScreen parentScreen;
    public TaskSlot pendingTask;    // layout record while it loads
    public TaskSlot layout;         // layout record once loaded
    public TaskSlot textSlot;       // text record of textId and titleId, held while open
    public Widget content;          // root widget of the layout
    public ListMenu menu;           // selectable list of the layout; its items' kinds are commands
    public byte subState;
    public boolean pendingExit;
    public boolean restartRequested;
    public byte lastAction;
    public ScreenExtra extra;
    public TargetBinding pointerLink;
    public int duration;            // a timed screen confirms itself after this many ms
    public int elapsed;
    public int confirmCommand;      // 0: none
    public int backCommand;         // 0: none
    public int textId = -1;
    public int titleId = -1;

    // the play screen's parts
    public PlayField playField;
    public FrameUpdater renderer;
    public SpriteManager sprites;
    public SlotManager timers;
    public ObjectReader texts;
    public ChildList children;
    public TextItem comboLabel;
    public FrameLayout comboPanel;
    public Widget comboFrame;
    public GameHud timerHud;
    public StatusBar dialog;
    public Widget focusTarget;
    public Panel focusDrawable;
    public int phase;
    public boolean inputEnabled = true;
    public GameHud goal;            // the mode's goal (the timer is timerHud)
    public LevelTransition transition;
    public int heldKey;             // left or right held down, repeated every 60 ms after 200 ms
    public int heldTime;

    public GameScreen(int id) {
        // A screen with no layout record and no texts: resource 0 and ids of -1 make open load
        // nothing.
        this(id, 0, new int[0]);
    }

    /**
     * A screen whose layout carries its own choices (a menu); text is the id of its title.
     */
    public GameScreen(int id, int resource, int text) {
        this(id, resource, new int[] {text});
        titleId = text;
        // -44 leaves the screen; at the bottom of the stack back does nothing.
        backCommand = -44;
    }

    /**
     * With style 5 the screen is a timed one: first is its time in ms, after which it goes on as
     * if confirmed. Otherwise first is the id of its text.
     */
    public GameScreen(int id, int resource, int first, int style) {
        this(id, resource, new int[] {first, style});
        if (style == 5) {
            duration = first;
        } else {
            textId = first;
        }
        // Confirming a message, or a timed screen running out, leaves it with -44.
        confirmCommand = -44;
    }

    /**
     * A question: confirm sends confirm, back sends back.
     */
    public GameScreen(int id, int resource, int confirm, int back, int text, int title) {
        this(id, resource, new int[] {confirm, back, text, title});
        confirmCommand = confirm;
        backCommand = back;
        textId = text;
        titleId = title;
    }

    /**
     * A message with an optional confirm command (0 for none), an option code, a back command
     * and the texts of the two soft keys.
     */
    public GameScreen(int id, int resource, int text, int confirm, int option, int back, int left, int right) {
        this(id, resource, new int[] {text, confirm, option, back, left, right});
        textId = text;
        confirmCommand = confirm;
        backCommand = back;
    }

    private GameScreen(int id, int resource, int[] values) {
        screenId = id;
        resourceId = resource;
        params = values;
    }

    /**
     * Puts the screen into the root panel, gives it the focus and starts loading its layout.
     */
    public final void open() {
        GameController controller = PlayField.registry.current;
        setBounds((short) 0, (short) 0, controller.width, controller.height);
        setOwner(controller);
        controller.tickers.addChild(this);
        controller.setActiveSprite(this);
        elapsed = 0;
        pendingExit = false;
        // A layout is not requested again if it is still loading or was kept from an earlier open,
        // as a covered round keeps it.
        if (resourceId != 0 && layout == null && pendingTask == null) {
            pendingTask = PlayField.loadResource(resourceId);
        }
        if (textSlot == null && (textId >= 0 || titleId >= 0)) {
            // Title and body both come from this one text record, the same one loadText is given
            // below.
            textSlot = PlayField.loadResource(-2143977378);
        }
    }

    /**
     * Takes the screen out of the root panel and releases its layout.
     */
    public final void close() {
        GameController controller = PlayField.registry.current;
        controller.tickers.removeChild(this);
        // The focus goes back to the controller only when it lies in this screen, so a screen
        // closing below another leaves the focus alone.
        if (isDescendantOf(controller.activeWidget)) {
            controller.setActiveSprite(controller);
        }
        // This check comes before any release, so the covered round keeps its content, menu and
        // records for when it comes back.
        if (playField != null && controller.gameState.screens.tail.parentScreen == this) {
            return;     // a round stays loaded under the screen that covers it (pause, -16)
        }
        if (playField != null) {
            // the round is let go of, at its end or when it is left for the menu
            playField.release();
            if (timerHud != null) {
                timerHud.release();
                goal.release();
            }
        }
        if (content != null) {
            content.setOwner(null);
            content = null;
        }
        // The reel is set up only for screen 8 with a menu, and it is disposed under the same
        // condition.
        if (screenId == 8 && menu != null) {
            controller.gameState.reels.dispose();
        }
        menu = null;
        setOwner(null);
        // A layout still loading is released as well, so closing during the load holds nothing.
        if (pendingTask != null) {
            PlayField.releaseResource(pendingTask);
            pendingTask = null;
        }
        if (layout != null) {
            PlayField.releaseResource(layout);
            layout = null;
        }
        if (textSlot != null) {
            PlayField.releaseResource(textSlot);
            textSlot = null;
        }
    }

    /**
     * Ends an interruption (a pause): a deferred exit is dropped, the screen takes the focus
     * back and is drawn again whole.
     */
    public final void dismiss() {
        pendingExit = false;
        if (owner != null) {
            GameController controller = PlayField.registry.current;
            controller.setActiveSprite(menu != null ? menu : this);
            refresh();
        }
    }

    /**
     * Sends a command code to the command handler.
     */
    public final boolean handleKey(int code) {
        return PlayField.registry.current.gameState.commands.handleAction(code);
    }

    /**
     * Once the layout is loaded its root becomes the content: text and title go into its first
     * text items, and its first selectable list takes the focus. A timed screen counts down.
     */
    public void onIntEvent(int time, int delta) {
        // The content is built once, since pendingTask is cleared here. The layout, and the text
        // record when open asked for one, must both report isTaskRunning first.
        if (pendingTask != null && pendingTask.isTaskRunning() && (textSlot == null || textSlot.isTaskRunning())) {
            layout = pendingTask;
            pendingTask = null;
            texts = layout.task;
            content = (Widget) layout.task.getObject(0);
            content.setOwner(this);
            TextItem title = findText(content, null);
            TextItem body = title != null ? findText(content, title) : null;
            // With a single text item, that item takes the body text and no title is set.
            if (body == null) {
                body = title;
                title = null;
            }
            if (titleId >= 0 && title != null) {
                title.setText(PlayField.loadText(titleId, -2143977378));
            }
            if (textId >= 0 && body != null) {
                body.setText(PlayField.loadText(textId, -2143977378));
            }
            if (screenId == 11) {
                handleKey(-51);
            }
            menu = findMenu(content);
            if (menu != null) {
                if (screenId == 11) {
                    // Choice -1 only counts the courses and shows those of phases already reached.
                    chooseCourse(-1);
                }
                if (menu.selected < 0) {
                    menu.scrollBy(1);
                }
                PlayField.registry.current.setActiveSprite(menu);
                if (screenId == 8) {
                    // The main menu's items stand on a reel that spins to the selected one.
                    SpinController reel = PlayField.registry.current.gameState.reels;
                    reel.init(screenId, (Panel) content, menu);
                    reel.spinTo(menu.selected);
                }
            }
            refresh();
        }
        // This runs only once the content exists, since playRound reads the layout record through
        // texts.
        if (screenId == 31 && content != null) {
            playRound(delta);
        }
        // Time counts only after the layout is loaded. duration is zeroed before confirm, so the
        // screen confirms itself only once.
        if (duration > 0 && layout != null) {
            elapsed += delta;
            if (elapsed >= duration) {
                duration = 0;
                confirm();
            }
        }
    }

    /**
     * Confirm (key 5) sends the selected menu item's command or the confirm command; back
     * (key 6) sends the back command.
     */
    public boolean handleEventFallback(Widget source, int command, int key) {
        SpinController reel = PlayField.registry.current.gameState.reels;
        if (command == -127 && menu != null && source.owner == menu.viewport) {
            // A menu item lit or unlit takes the selected or the normal font (record 91).
            PlayField.registry.current.gameState.dispatcher.dispatchEvent((SwitchNode) source);
        }
        if (command == -127 && key == 1 && screenId == 8 && menu != null && reel.pool != null) {
            reel.spinTo(menu.selected);
        }
        // Presses (-119) and releases (-121) go to playKey while a round is played. Back (6) falls
        // through, so backCommand -16 covers the round.
        if (playField != null && subState == 3 && (command == -119 || command == -121) && key != 6) {
            playKey(key, command == -119);
            return true;
        }
        if (transition != null && transition.state == 2 && command == -119 && (key == 5 || key == 6)) {
            // Before the course is over (subState under 6), lastAction keeps the round's outcome;
            // afterwards confirm gives 6 and back gives 7.
            lastAction = (byte) (subState < 6 ? lastAction : key == 5 ? 6 : 7);
            transition.endWithCode(0);
            return true;
        }
        if (command == -119 && inputEnabled) {
            if (key == 5) {
                confirm();
                return true;
            }
            if (key == 6 && backCommand != 0) {
                // The screen at the bottom of the stack has nothing to go back to.
                if (backCommand != -44 || parentScreen != null) {
                    answer(backCommand);
                }
                return true;
            }
        }
        return super.handleEventFallback(source, command, key);
    }

    public final void confirm() {
        // menu.selected indexes supportedLocales directly, so the list's items must follow that
        // array's order.
        if ((screenId == 7 || screenId == 17) && menu != null) {
            // A language screen: the chosen language is kept, and its texts are used from now on.
            short language = PlayField.supportedLocales[menu.selected];
            PlayField.registry.current.gameState.settings.setLanguage(language);
            SettingsAccess.setChosenLanguage(language);
            handleKey(-44);
        } else if (menu != null && menu.selected >= 0 && menu.selected < menu.count) {
            if (screenId == 11) {
                chooseCourse(menu.selected);
            }
            handleKey(menu.getSwitchItem(menu.selected).kind);
        } else if (confirmCommand != 0) {
            answer(confirmCommand);
        }
    }

    /**
     * Sends the answer of a question or message; a screen still on top of the stack afterwards
     * has done its part and leaves it (-44), so the screen below comes back.
     */
    private void answer(int code) {
        handleKey(code);
        LinkedQueue stack = PlayField.registry.current.gameState.screens;
        if (PlayField.screenOf(stack) == this) {
            handleKey(-44);
        }
    }

    /**
     * The play screen's normal view comes back: the combo box is hidden and the play field
     * holds the focus again.
     */
    public final void restore() {
        if (comboFrame != null) {
            comboFrame.setVisible(false);
        }
        if (focusTarget != null) {
            PlayField.registry.current.setActiveSprite(focusTarget);
        }
        refresh();
    }

    /**
     * A transition over the play screen has ended: its phase is reset and the play view comes
     * back.
     */
    public final void result() {
        phase = 0;
        restore();
    }

    public final void setInput(boolean enabled) {
        inputEnabled = enabled;
    }

    public final void changeState(byte state) {
        subState = state;
        refresh();
    }

    /**
     * Screen 11 lists the courses, the cells (phase, mode) of BoardState's grid that its layout
     * record holds: object 2 + phase * 4 + mode is the ids of the course's rounds (null: no
     * such cell), object 1 the total the progress percentage divides by. The courses of the
     * phases before the stage are shown; choice -1 only shows them, otherwise the chosen one is
     * set up, played in StateFlags' play type (type 0 keeps the progress).
     */
    private void chooseCourse(int choice) {
        GameController controller = PlayField.registry.current;
        BoardState progress = controller.gameState.progress;
        progress.total = ((Integer) texts.getObject(1)).intValue();
        int item = 0;
        // There are 32 cells, with phase = cell / 4 and mode = cell % 4. So cell 9 is phase 2,
        // mode 1, with its rounds in object 11.
        for (int cell = 0; cell < 32; cell++) {
            short[] rounds = (short[]) texts.getObject(2 + cell);
            // history[phase] is reset at the phase's mode 0 and then counts that phase's courses.
            progress.history[cell / 4] = cell % 4 == 0 ? 0 : progress.history[cell / 4];
            if (rounds != null) {
                progress.history[cell / 4]++;
                // Menu items count only existing courses, so item n is the n-th non-null cell.
                menu.getSwitchItem(item).setVisible(cell / 4 < progress.stage);
                // item is compared before it is incremented, so choice 0 picks the first course.
                if (item++ == choice) {
                    progress.phase = (byte) (cell / 4);
                    progress.mode = (byte) (cell % 4);
                    progress.init(controller.gameState.stateFlags.mode, rounds.length);
                    for (int index = 0; index < rounds.length; index++) {
                        progress.cellIds[index] = rounds[index];
                    }
                }
            }
        }
    }

    /**
     * The play screen (31) plays the rounds of the course: subState 0 while a round loads, 3
     * while it is played, 5 while its result shows; LevelTransition then settles the outcome (1
     * the next round, 6 or 7 the course is over).
     */
    private void playRound(int delta) {
        GameController controller = PlayField.registry.current;
        BoardState progress = controller.gameState.progress;
        if (playField == null || subState == 1) {
            if (playField != null) {
                // The course's next round is played on a new play screen (its layout as loaded).
                handleKey(-51);
                handleKey(-54);
                return;
            }
            int id = progress.cellIds[progress.cursor];
            // Ids from 8 up are shifted by one: id 7 loads 7, and id 8 loads 9.
            playField = new PlayField(id < 8 ? id : id + 1);
            playField.loadLevelData();
            // Back now sends -16, which close answers by keeping the round loaded under the
            // covering screen.
            backCommand = -16;
            subState = 0;
            return;
        }
        PlayField field = playField;
        // Setup runs on the first tick the level record is loaded; setting subState to 3 at its
        // end keeps it from running again.
        if (subState == 0 && field.isLoaded()) {
            ObjectReader level = field.levelData.task;
            field.goalCount = ((Integer) level.getObject(32)).intValue();
            // prepare counts the lines left from the goal
            field.setupMode();
            field.prepare();
            field.loadLevel(progress.phase);
            Panel root = (Panel) content;
            Panel board = (Panel) root.childAt(1);
            renderer = new FrameUpdater(field.board);
            // Board children 0-8 become the renderer's slots. Slot 7 then owns the sprite panels,
            // and slot 6 moves under root child 2.
            for (int index = 0; index < 9; index++) {
                renderer.slots[index] = (Panel) board.childAt(index);
            }
            sprites = new SpriteManager(4);
            sprites.frames = texts;
            for (int index = 0; index < 4; index++) {
                // Objects 91-94 are the four panels and 95-98 are their overlays.
                sprites.panels[index] = (Panel) texts.getObject(91 + index);
                sprites.panels[index].setOwner(renderer.slots[7]);
                sprites.overlays[index] = (Panel) texts.getObject(95 + index);
            }
            timers = controller.gameState.timers;
            for (int index = 4; index < 11; index++) {
                ImageFrame slot = new ImageFrame();
                slot.sprite = new RangeList(0);
                // Slot 4 lasts 1500 ms, slot 9 lasts 11000 ms and the others 600 ms.
                slot.duration = index == 4 ? 1500 : index == 9 ? 11000 : 600;
                timers.slots[index] = slot;
            }
            // Layer 13 is the full-row flash, whose end is handled below.
            sprites.registerSlot((byte) 13, 200, 40);
            // the mode's own timer slots: layer, duration and size, from its level record
            short[] slots = (short[]) level.getObject(39);
            // The record holds triples, so its length must be a multiple of 3.
            for (int index = 0; index < slots.length; index += 3) {
                sprites.registerSlot((byte) slots[index], slots[index + 1], slots[index + 2]);
            }
            field.attach(this);
            field.loadEffectSprite();
            renderer.slots[6].setOwner((Panel) root.childAt(2));
            if (field.comboTimer != null) {
                field.comboTimer.load();
                field.comboTimer.setDuration(((Integer) level.getObject(33)).intValue());
                field.comboTimer.digitSprite.setOwner(board);
                field.comboTimer.restart();
            }
            dialog = new StatusBar();
            dialog.button = (SwitchNode) root.childAt(3);
            dialog.setText(field.getTitle());
            dialog.setLevel(15);
            comboFrame = root.childAt(4);
            comboPanel = new FrameLayout((Panel) comboFrame, (SpriteFrames) texts.getObject(83));
            comboLabel = (TextItem) ((Panel) ((Panel) comboFrame).childAt(0)).childAt(0);
            children = new ChildList();
            focusTarget = this;
            focusDrawable = root;
            timerHud = new GameHud(2);
            goal = new GameHud(0);
            GameHud[] huds = {timerHud, goal};
            for (int index = 0; index < 2; index++) {
                huds[index].game = field;
                huds[index].loadScreen();
                huds[index].loadControls();
                huds[index].initLayout(this);
            }
            // The combo box is hidden and the focus is given before play starts.
            restore();
            field.changeState((byte) 2);
            subState = 3;
        }
        if (subState >= 6 && transition.state == 0) {
            // The course is over: its rank (BoardState.evaluate, text 30 + rank) and the progress
            // show until confirm plays again or back goes to the menu.
            NullTerminatedString line = new NullTerminatedString(PlayField.loadText(30 + progress.evaluate(), -2143977378));
            // For example, percent 75 gives the rank text followed by 75%.
            dialog.setText(line.append(new NullTerminatedString(progress.percent).append(PlayField.toByteString("%").bytes).bytes));
            transition.begin(false);
        }
        if (subState != 3) {
            return;
        }
        field.update(delta);
        // Once a key has been held 200 ms, each repeat takes 60 ms off heldTime, so the next
        // repeat comes 60 ms later.
        if (heldKey != 0 && (heldTime += delta) >= 200) {
            heldTime -= 60;
            playKey(heldKey, true);
        }
        GameTimer combo = field.comboTimer;
        if (combo != null) {
            combo.advance(delta);
            // The combo timer is stopped once, on the tick its time runs out.
            if (combo.timeUp && !combo.stopped) {
                combo.stop();
            }
        }
        if (timers.isIdle((byte) 4)) {
            timers.detachSlot((byte) 4);
            comboFrame.setVisible(false);
        }
        if (timers.isIdle((byte) 10)) {
            timers.detachSlot((byte) 10);
        }
        if (field.mode != 7 && timers.isIdle((byte) 13)) {
            // The flash of the full rows is over (in mode 7 the garbage step ends it).
            timers.detachSlot((byte) 13);
            sprites.clearLayer((byte) 13);
        }
        if (timers.isIdle((byte) 32)) {
            // mode 12's bottom row has popped
            timers.detachSlot((byte) 32);
        }
        short[] slots = (short[]) field.levelData.task.getObject(39);
        for (int index = 0; index < slots.length; index += 3) {
            // the mode's own timers end their animation
            if (timers.isIdle((byte) slots[index])) {
                timers.detachSlot((byte) slots[index]);
                sprites.clearLayer((byte) slots[index]);
            }
        }
        timerHud.updateTimer(field.elapsed);
        goal.timerLabel.setText(new NullTerminatedString(field.getPendingScore()));
        if (phase == 4) {
            // The round is over: its outcome shows until a key settles it.
            boolean won = field.isOver();
            if (won) {
                // The score is 3 - rank, so rank 0 scores 3; a lost round keeps its old score.
                progress.scores[progress.cursor] = 3 - field.rank;
            }
            lastAction = (byte) (won ? 2 : 3);
            dialog.setText(PlayField.loadText(won ? 24 + field.rank : 5, -2143977378));
            transition = new LevelTransition(this, dialog, dialog, 4);
            // The dialog's button stands as root, dialog and scene of the transition.
            transition.root = transition.dialog = transition.scene = dialog.button;
            transition.begin(false);
            // subState 5 stops the per-tick play until the transition settles the outcome.
            subState = 5;
        }
    }

    /**
     * Keys while a round is played: left and right (and 4, 6) move, up (and 2, 3) rotate, 1
     * rotates back, down (and 8) soft drop, fire (and 5) hard drop, 0 and * hold.
     */
    private void playKey(int key, boolean down) {
        PlayField field = playField;
        if (key == 3 || key == 4 || key == 11 || key == 13) {
            // Only the move keys repeat; a press keeps the running time and a release resets it.
            heldKey = down ? key : 0;
            heldTime = down ? heldTime : 0;
        }
        // Soft drop follows both presses and releases, ahead of the canAct check, so a release
        // always ends it.
        if (key == 2 || key == 15) {
            field.setSoftState(down);
        }
        // Only presses act below, and only when the field allows it.
        if (!down || !field.canAct()) {
            return;
        }
        if (key == 3 || key == 4 || key == 11 || key == 13) {
            field.handleInput(key == 3 || key == 11 ? 0 : 1);
        } else if (key == 1 || key == 9 || key == 10 || key == 8) {
            field.handleInput(key == 8 ? 3 : 2);
        } else if (key == 5 || key == 12) {
            // The piece is dropped first, and hardDropped is set before the drop is finished.
            field.dropToBottom(field.currentPiece);
            field.hardDropped = true;
            field.finishHardDrop(true);
        } else if (key == 7 || key == 17) {
            field.activateHold();
        }
    }

    /**
     * Random value from min through max, both included, taken from the large form of nextRandom.
     */
    public static short randomRange(short min, short max) {
        // The result stays in range only when nextRandom(false) is not negative; for example, min
        // 1 and max 6 give 1 + r % 6.
        return (short) (min + PlayField.nextRandom(false) % (max - min + 1));
    }

    /**
     * The first cell of a piece's list; a released piece (its list gone) has none.
     */
    public static Instruction firstNode(ListHead list) {
        return list == null ? null : list.head;
    }

    /**
     * Depth-first search for the first text item other than skip; skip lets a second pass find the
     * body after the title.
     */
    private static TextItem findText(Widget widget, TextItem skip) {
        if (widget instanceof TextItem && widget != skip) {
            return (TextItem) widget;
        }
        // List boxes are not searched, so text inside a list never becomes title or body.
        if (widget instanceof Panel && !(widget instanceof ListBox)) {
            for (Widget child = ((Panel) widget).firstChild; child != null; child = child.nextSibling) {
                TextItem found = findText(child, skip);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Depth-first search for the first list menu, which also looks inside list boxes.
     */
    private static ListMenu findMenu(Widget widget) {
        if (widget instanceof ListMenu) {
            return (ListMenu) widget;
        }
        if (widget instanceof Panel) {
            for (Widget child = ((Panel) widget).firstChild; child != null; child = child.nextSibling) {
                ListMenu found = findMenu(child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
