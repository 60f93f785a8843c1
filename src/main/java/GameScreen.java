/**
 * One screen of the game. CommandHandler builds it from an id, the resource record of its layout
 * and up to six parameters (text ids and command codes), stacks it in a LinkedQueue
 * (parentScreen links to the screen below) and OrderQueue shows it: the screen then sits in the
 * root panel, ticks in the controller's board until its layout is loaded, and turns the confirm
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
    public GameHud results;
    public StatusBar dialog;
    public Widget items;
    public Sprite focusDrawable;
    public int phase;
    public boolean inputEnabled = true;

    public GameScreen(int id) {
        this(id, 0, new int[0]);
    }

    /**
     * A screen whose layout carries its own choices (a menu); text is the id of its title.
     */
    public GameScreen(int id, int resource, int text) {
        this(id, resource, new int[] {text});
        titleId = text;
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
        controller.board.addChild(this);
        controller.setActiveSprite(this);
        elapsed = 0;
        pendingExit = false;
        if (resourceId != 0 && layout == null && pendingTask == null) {
            pendingTask = PlayField.loadResource(resourceId);
        }
        if (textSlot == null && (textId >= 0 || titleId >= 0)) {
            textSlot = PlayField.loadResource(-2143977378);
        }
    }

    /**
     * Takes the screen out of the root panel and releases its layout.
     */
    public final void close() {
        GameController controller = PlayField.registry.current;
        controller.board.removeChild(this);
        if (isDescendantOf(controller.spriteList)) {
            controller.setActiveSprite(controller);
        }
        if (content != null) {
            content.setOwner(null);
            content = null;
        }
        menu = null;
        setOwner(null);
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
            controller.setActiveSprite(menu != null ? (Widget) menu : this);
            refresh();
        }
    }

    /**
     * Sends a command code to the command handler; the code is kept as the last action.
     */
    public final boolean handleKey(int code) {
        lastAction = (byte) code;
        return ((GameController) PlayField.registry.current).gameState.animator.handleAction(code);
    }

    /**
     * Once the layout is loaded its root becomes the content: text and title go into its first
     * text items, and its first selectable list takes the focus. A timed screen counts down.
     */
    public void onIntEvent(int time, int delta) {
        if (pendingTask != null && pendingTask.isTaskRunning() && (textSlot == null || textSlot.isTaskRunning())) {
            layout = pendingTask;
            pendingTask = null;
            texts = layout.task;
            content = (Widget) layout.task.getObject(0);
            content.setOwner(this);
            TextItem title = findText(content, null);
            TextItem body = title != null ? findText(content, title) : null;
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
            menu = findMenu(content);
            if (menu != null) {
                if (menu.selected < 0) {
                    menu.scrollBy(1);
                }
                PlayField.registry.current.setActiveSprite(menu);
            }
            refresh();
        }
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
        if (menu != null && menu.selected >= 0 && menu.selected < menu.count) {
            handleKey(menu.getItem2(menu.selected).kind);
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
        LinkedQueue stack = ((GameController) PlayField.registry.current).gameState.script;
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
        if (items != null) {
            PlayField.registry.current.setActiveSprite(items);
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

    private static TextItem findText(Widget widget, TextItem skip) {
        if (widget instanceof TextItem && widget != skip) {
            return (TextItem) widget;
        }
        if (widget instanceof Panel && !(widget instanceof ListMenu2)) {
            for (Widget child = ((Panel) widget).firstChild; child != null; child = child.parent) {
                TextItem found = findText(child, skip);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static ListMenu findMenu(Widget widget) {
        if (widget instanceof ListMenu) {
            return (ListMenu) widget;
        }
        if (widget instanceof Panel) {
            for (Widget child = ((Panel) widget).firstChild; child != null; child = child.parent) {
                ListMenu found = findMenu(child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
