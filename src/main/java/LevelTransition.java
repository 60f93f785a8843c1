/**
 * Actor that runs a transition overlay for a GameScreen in modes 0 to 6; any other value takes the
 * default paths. The constructor's kind sets mode, phase and duration, and loadViews reads root,
 * dialog and frames from animTask. begin shows the overlay, registers it as a ticker and sets
 * focus for the mode. onEvent counts the duration down, and endWithCode hides the overlay.
 * settleOutcome then moves the owner screen on according to its lastAction and the return code.
 * state goes 0, then 1 inside begin, 2 once shown, 3 while ending, and back to 0.
 */
public final class LevelTransition extends Actor
{
    public final void begin(boolean flag)
    {
        Widget widget = root;
        Panel parent = widget.owner;
        // Root is moved only when the parent has more than one child; re-adding it puts it last
        // among its siblings.
        if(parent.lastChild != parent.firstChild)
        {
            parent.removeChild(widget);
            parent.appendChild(widget);
        }
        widget.refresh();
        dialog.setVisible(true);
        PlayField.registry.current.setActiveSprite(PlayField.registry.current);
        // A zero duration (every kind but 0) leaves countdown at 0, so tick never ends the
        // transition; endWithCode must be called from outside.
        countdown = duration;
        PlayField.registry.current.tickers.addChild(this);
        state = 1;
        switch(mode)
        {
        case 0: // '\0'
            PlayField.registry.current.setActiveSprite(owner.focusTarget);
            scene.setVisible(true);
            if(!noBlocks)
            {
                BoardState progress = PlayField.registry.current.gameState.progress;
                // Blocks are built only when noBlocks is false and the current progress entry is
                // not yet marked.
                if(!progress.marked[progress.cursor])
                {
                    SpriteManager sprites = owner.sprites;
                    // the number of falling blocks depends on the rank
                    int count;
                    switch(owner.playField.rank)
                    {
                    case 0: // '\0'
                        count = 9;
                        break;

                    case 1: // '\001'
                        count = 6;
                        break;

                    case 2: // '\002'
                        count = 3;
                        break;

                    default:
                        count = 0;
                        break;
                    }
                    // Slot 12 is cleared first if the board still holds it, then re-registered
                    // with length 350 for count actors.
                    if(board.hasSlot((byte)12))
                        sprites.clearSlot((byte)12);
                    sprites.registerSlot((byte)12, 350, count);
                    TaskSlot slot = PlayField.loadResource(1376298);
                    ObjectReader reader = slot.task;
                    short[] tileData = (short[])reader.getObject(0);
                    blocks = new SpriteActor[count];
                    int offset = 0;
                    for(int k = 0; k < count; k++)
                    {
                        // Each block gets a random position from randomRange(9, 87) by
                        // randomRange(9, 51) and a random variant that picks tile set object 3 +
                        // variant.
                        short x = GameScreen.randomRange((short)9, (short)87);
                        short y = GameScreen.randomRange((short)9, (short)51);
                        short variant = GameScreen.randomRange((short)0, (short)6);
                        SpriteActor block = new SpriteActor(2);
                        // Start times step by 275. With rank 0, the nine blocks start at 0, 275,
                        // up to 2200; offset ends at 2475, and the slot duration becomes 2475 +
                        // 350 = 2825.
                        int start = offset;
                        offset += 275;
                        sprites.queueActor((byte)12, block, tileData, 7, start, 350);
                        TileSet tiles = (TileSet)reader.getObject(3 + variant);
                        block.setOwner(scene);
                        scene.addChild(block);
                        block.resetTileMap(tiles);
                        block.setPosition(x, y);
                        block.selectCell(7);
                        blocks[k] = block;
                    }
                    board.slots[12].duration = offset + 350;
                    board.placeSlot((byte)12, (byte)1);
                    PlayField.releaseResource(slot);
                }
            }
            state = 2;
            return;

        case 1: // '\001'
            PlayField.registry.current.setActiveSprite(popup);
            popup.reset();
            scene.setVisible(true);
            // Slot 3 is placed only when progress reports an improvement; pauseLayers detaches it
            // again once it is idle.
            if(PlayField.registry.current.gameState.progress.improved)
                board.placeSlot((byte)3, (byte)1);
            state = 2;
            return;

        case 2: // '\002'
            state = 2;
            return;

        case 3: // '\003'
            PlayField.registry.current.setActiveSprite(menu);
            menu.select(0, true, false, true);
            scene.setVisible(true);
            state = 2;
            return;

        case 4: // '\004'
            PlayField.registry.current.setActiveSprite(owner.focusTarget);
            scene.setVisible(true);
            state = 2;
            return;

        case 5: // '\005'
            PlayField.registry.current.setActiveSprite(owner.focusTarget);
            scene.setVisible(true);
            state = 2;
            return;

        case 6: // '\006'
            PlayField.registry.current.setActiveSprite(popup);
            scene.setVisible(true);
            state = 2;
            return;

        default:
            PlayField.registry.current.setActiveSprite(owner.focusTarget);
            scene.setVisible(true);
            state = 2;
            return;
        }
    }

    private void setup(GameScreen screen, StatusBar source, StatusBar target)
    {
        owner = screen;
        sourceScreen = source;
        targetScreen = target;
        phase = -1;
        board = PlayField.registry.current.gameState.timers;
        state = 0;
        returnCode = 0;
    }

    /**
     * In mode 0, each event first detaches slot 12 and clears its layer if the slot is active,
     * then falls through to tick like every other mode.
     */
    public void onEvent(int value, int elapsed)
    {
        switch(mode)
        {
        case 0: // '\0'
            if(board.isActive((byte)12))
            {
                board.detachSlot((byte)12);
                owner.sprites.clearLayer((byte)12);
            }
            // fall through

        default:
            tick(elapsed);
            break;
        }
    }

    /**
     * Counts down only in state 2 while time is left. Example: mode 0's 6000 ms run with 100 ms
     * events ends with code 0 on the 60th event.
     */
    private void tick(int elapsed)
    {
        if(state == 2 && countdown > 0)
        {
            countdown -= elapsed;
            if(countdown <= 0)
                endWithCode(0);
        }
    }

    public final void detach()
    {
        if(dialog != null)
        {
            dialog.setVisible(false);
            pauseLayers();
            PlayField.registry.current.tickers.removeChild(this);
        }
    }

    /**
     * Unlinks the frame layout and root and releases animTask, leaving animTask null for any later
     * loadViews.
     */
    public final void clearView()
    {
        if(sprite != null)
        {
            FrameLayout animator = sprite;
            animator.setOwner(null);
            animator.frame = null;
            sprite = null;
        }
        if(root != null)
            root.setOwner(null);
        if(animTask != null)
        {
            PlayField.releaseResource(animTask);
            animTask = null;
        }
        PlayField.registry.current.tickers.removeChild(this);
    }

    /**
     * phase picks the dialog: object 1 for phase 0, object 2 for phase 1, and object 0, the same
     * object as root, for kind 2, whose phase stays -1.
     */
    public final void loadViews()
    {
        ObjectReader reader = animTask.task;
        root = (Panel)reader.getObject(0);
        dialog = (Panel)reader.getObject(1 + phase);
        SpriteFrames frame = (SpriteFrames)reader.getObject(3);
        sprite = new FrameLayout(dialog, frame);
    }

    /**
     * Hides the scene in every mode except 2. Mode 0 also frees its blocks, and mode 1 detaches
     * slot 3 when that slot is idle.
     */
    private final void pauseLayers()
    {
        switch(mode)
        {
        case 0: // '\0'
            clearBlocks();
            scene.setVisible(false);
            break;

        case 1: // '\001'
            scene.setVisible(false);
            if(board.isIdle((byte)3))
                board.detachSlot((byte)3);
            break;

        case 3: // '\003'
            scene.setVisible(false);
            break;

        case 2: // '\002'
            break;

        case 4: // '\004'
        case 5: // '\005'
            scene.setVisible(false);
            break;

        case 6: // '\006'
        default:
            scene.setVisible(false);
            break;
        }
    }

    private final void settleOutcome()
    {
        dialog.setVisible(false);
        PlayField.registry.current.tickers.removeChild(this);
        state = 0;
        PlayField.registry.current.setActiveSprite(owner.focusTarget);
        GameScreen ownerScreen = owner;
        int code = returnCode;
        // lastAction is read and reset to 0 before result(), so the branches below use the value
        // that ended the transition.
        byte lastAction = ownerScreen.lastAction;
        ownerScreen.lastAction = 0;
        ownerScreen.result();
        PlayField.registry.current.gameState.saver.saveSettings(2);
        // Actions 4 and 5 both show text at level 15 with input on and subState 3; only action 4
        // also sets the play field to state 2.
        if(lastAction == 4)
        {
            ownerScreen.dialog.setText(PlayField.loadText(4, -2143977378));
            ownerScreen.dialog.setLevel(15);
            ownerScreen.setInput(true);
            ownerScreen.subState = 3;
            ownerScreen.playField.changeState((byte)2);
        } else
        if(lastAction == 5)
        {
            ownerScreen.dialog.setText(PlayField.loadText(4, -2143977378));
            ownerScreen.dialog.setLevel(15);
            ownerScreen.setInput(true);
            ownerScreen.subState = 3;
        } else
        if(lastAction == 2 || lastAction == 3)
        {
            // The rank is recorded only when the play field is over or the mode is 1; otherwise
            // the owner goes back to state 1.
            if(ownerScreen.playField.isOver() || PlayField.registry.current.gameState.stateFlags.mode == 1)
            {
                BoardState progress = PlayField.registry.current.gameState.progress;
                progress.recordChoice(ownerScreen.playField.rank);
                // Once the cursor reaches count, the run is finished and saved before the owner
                // moves on; modes other than 0, 1 and 2 add no further step.
                if(progress.cursor >= progress.count)
                {
                    progress.finish();
                    PlayField.registry.current.saveState();
                    byte modeType = PlayField.registry.current.gameState.stateFlags.mode;
                    if(modeType == 0)
                    {
                        if(progress.stage == 7)
                            ownerScreen.handleKey(23);
                        else
                            ownerScreen.changeState((byte)6);
                    } else
                    if(modeType == 1)
                        ownerScreen.changeState((byte)7);
                    else
                    if(modeType == 2)
                        ownerScreen.changeState((byte)7);
                } else
                {
                    ownerScreen.subState = 1;
                }
            } else
            {
                ownerScreen.changeState((byte)1);
            }
        } else
        if(lastAction == 6 || lastAction == 7)
        {
            // Return code 3 keeps the owner in subState 1. Any other code sends key -53 for action
            // 7 or 27 for action 6, the same numbers CommandHandler.handleGameCommand handles.
            if(code == 3)
            {
                ownerScreen.subState = 1;
            } else
            {
                int key;
                if(lastAction == 7)
                    key = -53;
                else
                    key = 27;
                ownerScreen.handleKey(key);
            }
        } else
        if(code == 3)
        {
            PlayField.registry.current.gameState.progress.done = true;
            ownerScreen.subState = 1;
        } else
        {
            ownerScreen.handleKey(-53);
        }
        ownerScreen.refresh();
    }

    /**
     * tick always passes 0, so codes such as 3 come from other callers. State 3 lasts only until
     * settleOutcome sets it to 0.
     */
    public final void endWithCode(int code)
    {
        pauseLayers();
        PlayField.registry.current.setActiveSprite(PlayField.registry.current);
        returnCode = code;
        state = 3;
        switch(mode)
        {
        default:
            settleOutcome();
            break;

        case 6: // '\006'
            remains.finish();
            settleOutcome();
            break;
        }
    }

    private boolean isAnimating()
    {
        boolean flag = false;
        if(animTask != null && animTask.isTaskRunning())
            flag = true;
        return flag;
    }

    /**
     * Mode 2 needs only the animation task loaded; every other mode also needs timer loaded.
     */
    public final boolean canAdvance()
    {
        boolean flag = false;
        switch(mode)
        {
        case 0: // '\0'
        case 1: // '\001'
        case 3: // '\003'
        case 4: // '\004'
        case 5: // '\005'
        case 6: // '\006'
        default:
            if(timer != null && timer.isTaskRunning() && isAnimating())
                flag = true;
            break;

        case 2: // '\002'
            flag = isAnimating();
            break;
        }
        return flag;
    }

    /**
     * Frees the blocks, and clears slot 12 whenever the owner has sprites, even if no blocks were
     * made.
     */
    public final void clearBlocks()
    {
        if(blocks != null)
        {
            int count = 0;
            switch(owner.playField.rank)
            {
            default:
                break;

            case 0: // '\0'
                count = 9;
                break;

            case 1: // '\001'
                count = 6;
                break;

            case 2: // '\002'
                count = 3;
                break;
            }
            // Frees as many blocks as begin made for the same rank; if the rank changed in
            // between, the wrong number of entries is visited.
            for(int k = 0; k < count; k++)
                if(blocks[k] != null)
                {
                    blocks[k].setOwner(null);
                    blocks[k] = null;
                }

            blocks = null;
        }
        if(owner.sprites != null)
            owner.sprites.clearSlot((byte)12);
    }

    /**
     * Only kind 0 gets a nonzero duration (6000 ms). Kinds 1, 4 and 6 use phase 1, kind 2 keeps
     * phase -1, and all other kinds use phase 0.
     */
    public LevelTransition(GameScreen screen, StatusBar source, StatusBar target, int kind)
    {
        mode = (byte)kind;
        switch(kind)
        {
        case 2: // '\002'
            setup(screen, source, target);
            break;

        case 4: // '\004'
        case 6: // '\006'
        case 1: // '\001'
            setup(screen, source, target);
            phase = 1;
            duration = 0;
            break;

        case 0: // '\0'
            setup(screen, source, target);
            blocks = null;
            phase = 0;
            duration = 6000;
            break;

        default:
            setup(screen, source, target);
            phase = 0;
            duration = 0;
            break;
        }
    }

    public SlotManager board;
    public FrameLayout sprite;
    public boolean noBlocks;
    public BoardState remains;
    public Hook hook;
    public GameScreen owner;
    public Panel root;
    public ListMenu menu;
    public byte mode;
    /**
     * Sized by rank in begin; stays null outside mode 0 and after clearBlocks.
     */
    public SpriteActor[] blocks;
    public TaskSlot timer;
    public int phase;
    public Layer layer;
    public Popup popup;
    public int state;
    public Layer backLayer;
    public StatusBar sourceScreen;
    public Panel dialog;
    public StatusBar targetScreen;
    public int returnCode;
    public TaskSlot animTask;
    public Panel scene;
    public int duration;
    public int countdown;
}
