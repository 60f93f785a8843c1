/**
 * Root panel of the game: keeps the key-to-slot tables, the startup step stack and the shared
 * subsystem registry, and sits in the current controller's tickers while startup runs.
 */
public final class GameController extends Panel {
    /**
     * Children here get tick events; initialize creates it empty, the constructor adds this
     * controller and startup step 8 removes it again.
     */
    public ChildList tickers;
    /**
     * Widget that key press and release events are sent to; it starts as this controller and
     * setActiveSprite replaces it.
     */
    public Widget activeWidget;
    public boolean paused;
    /**
     * keyToSlot maps a key code to a slot, where 0 means the key is its own slot; slotToKey holds
     * the key now held in each slot, 0 when the slot is free. Both have 26 entries, so key codes
     * and slots must be below 26.
     */
    public short[] keyToSlot; public short[] slotToKey;
    public byte phase;
    public boolean autoRepeat;
    /**
     * Width and height saved by setPaused(true), at index 0 and 1.
     */
    public short[] pauseSize;
    public TaskCommand screen;
    public boolean exiting;
    /**
     * dropCountdown is set to Integer.MAX_VALUE on each new key press, and lastKey holds the
     * latest pressed key, or 0 after its release or a remap.
     */
    public byte gameMode; public int dropCountdown; public SubsystemRegistry gameState; public int lastKey;

    /**
     * Runs first on both constructor paths: it creates the key tables and tickers and registers
     * this as the registry's current controller, which the constructor then reads to join the
     * tickers.
     */
    private void initialize() {
        keyToSlot = new short[26];
        slotToKey = new short[26];
        lastKey = 0;
        autoRepeat = true;
        phase = 0;
        pauseSize = new short[2];
        tickers = new ChildList();
        // Registers this instance as the current controller before anything else reads
        // PlayField.registry.current.
        PlayField.registry.current = this;
        activeWidget = this;
        // The panel bounds come from the first four entries of the painter's rects, in setBounds
        // argument order.
        short[] r = PlayField.painter.rects;
        setBounds(r[0], r[1], r[2], r[3]);
        // Keys 22, 23 and 25 share slot 6 and keys 20 and 24 share slot 5, so two keys of one
        // group cannot hold their slot at once.
        mapKey(22, 6);
        mapKey(23, 6);
        mapKey(20, 5);
        mapKey(24, 5);
        mapKey(25, 6);
    }

    /**
     * Shutdown path: returns early while the timed effect is active; otherwise it saves settings,
     * sends -115 to the screen at most once because of the exiting flag, and quits.
     */
    public final void shutdown() {
        if (gameState.timedEffect.active)
            return;
        // saveState only writes when gameMode is not 1, and it runs before the -115 event and
        // before quit.
        saveState();
        GameController controller = PlayField.registry.current;
        if (!controller.exiting) {
            if (controller.screen != null)
                controller.screen.dispatchEvent(controller.screen, -115, -1);
            controller.exiting = true;
        }
        tetrispop app = PlayField.game;
        app.quit();
    }

    // Runs the startup step at the top of the startup step stack, moving on once it is done.
    public final void onIntEvent(int type, int data) {
        // In mode 1 there is no subsystem registry, so startup events are ignored.
        if (gameMode != 1) {
            IntStack stack = gameState.startupSteps;
            GameController gameController = PlayField.registry.current;
            // The stack comes from IntStack with 2 on top, then 4, 5, 6, 7 and 8. The top is
            // peeked, not popped; since each later if-block rereads the top, several steps can
            // finish within one event.
            int action = stack.items[stack.top];
            if (action == 2) {
                ViewAdapter viewAdapter = gameController.gameState.viewAdapter;
                // dirty records that this step already asked for its resource; pop clears it, so
                // each loading step requests its resource once and then only polls on later
                // events.
                if (!stack.dirty) {
                    viewAdapter.view = PlayField.loadResource(0);
                    stack.dirty = true;
                }
                TaskSlot taskSlot = viewAdapter.view;
                // While the slot is null or its task is not running, step 2 stays on top and is
                // retried on the next event.
                if (taskSlot != null && taskSlot.isTaskRunning()) {
                    viewAdapter.updateSelection(true);
                    stack.pop();
                }
            } else if (action == 4) {
                SettingsSaver settingsSaver = gameController.gameState.saver;
                // Loads both stores first so their versions can be compared; the store with the
                // higher version keeps its entries, takes the other store's name and ends up as
                // writeStore, so the next save overwrites the older record.
                settingsSaver.writeStore.syncStore(0);
                settingsSaver.readStore.syncStore(0);
                if (settingsSaver.readStore.version > settingsSaver.writeStore.version) {
                    settingsSaver.readStore.storeName.assign(settingsSaver.writeStore.storeName);
                    settingsSaver.writeStore = null;
                    settingsSaver.writeStore = settingsSaver.readStore;
                    settingsSaver.readStore = null;
                } else {
                    settingsSaver.writeStore.storeName.assign(settingsSaver.readStore.storeName);
                    settingsSaver.readStore = null;
                }
                // Applies records 0, 1 and 2 of the kept store in that order; when a record's flag
                // is false nothing is read from it and the targets keep their current values.
                for (int i = 0; i < 3; i++)
                    switch (i) {
                        case 0:
                            boolean flag;
                            RmsEntryStore rmsEntryStore4 = settingsSaver.writeStore;
                            GameController current = PlayField.registry.current;
                            SettingsAccess settingsAccess = current.gameState.settings;
                            ByteStream optionsRecord = rmsEntryStore4.getEntry(0);
                            // Record 0 is 9 bytes: a sound byte, then the language and chosen
                            // language as ints, each cut to a short.
                            if (optionsRecord.flag) {
                                // Every stored boolean is one byte, and only the value 1 reads as
                                // true.
                                if (optionsRecord.readByte() == 1)
                                    flag = true;
                                else
                                    flag = false;
                                int language = optionsRecord.readInt();
                                int chosenLanguage = optionsRecord.readInt();
                                PlayField.registry.current.gameState.sound.setEnabled(flag);
                                settingsAccess.setLanguage((short) language);
                                SettingsAccess.setChosenLanguage((short) chosenLanguage);
                            }
                            break;
                        case 1:
                            RmsEntryStore rmsEntryStore1 = settingsSaver.writeStore;
                            GameController gC1 = PlayField.registry.current;
                            BoardState boardState = gC1.gameState.progress;
                            ByteStream boardRecord = rmsEntryStore1.getEntry(1);
                            // Record 1 is read strictly in stream order, 174 bytes in all: an
                            // 18-byte header of three ints and six one-byte fields, 28 bytes for
                            // 14 flag and score pairs, and 128 bytes for 32 entries of byte, short
                            // and flag. Reordering any read shifts every later field.
                            if (boardRecord.flag) {
                                boardState.cellMask = boardRecord.readInt();
                                boardState.seenMask = boardRecord.readInt();
                                boardState.stage = boardRecord.readByte();
                                if (boardRecord.readByte() == 1)
                                    flag = true;
                                else
                                    flag = false;
                                boardState.ready = flag;
                                boardState.percent = boardRecord.readByte();
                                boardState.sum = boardRecord.readInt();
                                if (boardRecord.readByte() == 1)
                                    flag = true;
                                else
                                    flag = false;
                                boardState.finished = flag;
                                if (boardRecord.readByte() == 1)
                                    flag = true;
                                else
                                    flag = false;
                                boardState.full = flag;
                                if (boardRecord.readByte() == 1)
                                    flag = true;
                                else
                                    flag = false;
                                boardState.done = flag;
                                int i1 = 0;
                                // wasSet and bestScores must hold at least 14 entries.
                                while (i1 < 14) {
                                    boolean[] wasSet = boardState.wasSet;
                                    if (boardRecord.readByte() == 1)
                                        flag = true;
                                    else
                                        flag = false;
                                    wasSet[i1] = flag;
                                    boardState.bestScores[i1] = boardRecord.readByte();
                                    i1++;
                                }
                                int i2 = 0;
                                // bestValues, maxScores and cellFlags must hold at least 32
                                // entries; each entry takes 4 bytes.
                                while (i2 < 32) {
                                    boardState.bestValues[i2] = boardRecord.readByte();
                                    boardState.maxScores[i2] = boardRecord.readShort();
                                    boolean[] cellFlags = boardState.cellFlags;
                                    if (boardRecord.readByte() == 1)
                                        flag = true;
                                    else
                                        flag = false;
                                    cellFlags[i2] = flag;
                                    i2++;
                                }
                            }
                            break;
                        case 2:
                            RmsEntryStore rmsEntryStore3 = settingsSaver.writeStore;
                            GameController gC3 = PlayField.registry.current;
                            StateFlags stateFlags = gC3.gameState.stateFlags;
                            ByteStream flagsRecord = rmsEntryStore3.getEntry(2);
                            // Record 2 is 10 bytes: rate, speed and count bytes, the mask int, the
                            // mode byte, then the rightDone and enabled flags.
                            if (flagsRecord.flag) {
                                stateFlags.rate = flagsRecord.readByte();
                                stateFlags.speed = flagsRecord.readByte();
                                stateFlags.count = flagsRecord.readByte();
                                stateFlags.mask = flagsRecord.readInt();
                                stateFlags.mode = flagsRecord.readByte();
                                if (flagsRecord.readByte() == 1)
                                    flag = true;
                                else
                                    flag = false;
                                stateFlags.rightDone = flag;
                                if (flagsRecord.readByte() == 1)
                                    flag = true;
                                else
                                    flag = false;
                                stateFlags.enabled = flag;
                            }
                            break;
                    }
                // The pop happens after all three records are applied, so step 4 completes in one
                // event.
                stack.pop();
            }
            if (stack.items[stack.top] == 5) {
                short language;
                SpeedTable languages = gameController.gameState.languages;
                SettingsAccess settingsAccess = gameController.gameState.settings;
                // A stored language of 2 means no choice was made yet, so PlayField.getLocale
                // decides; languages 1 and 2 are never applied.
                language = languages.chosenLanguage != 2 ? languages.chosenLanguage : PlayField.getLocale();
                if (language != 2 && language != 1) {
                    // setLanguage is skipped when the language already matches; for example
                    // chosenLanguage 2 with getLocale returning 0 resolves to 0, which is set only
                    // if the current language is not 0.
                    if (language != SettingsAccess.getLanguage())
                        settingsAccess.setLanguage(language);
                }
                stack.pop();
            }
            if (stack.items[stack.top] == 6) {
                ProductConfig productConfig = gameController.gameState.product;
                // Same request-once-then-poll pattern as step 2, here loading the product settings
                // resource.
                if (!stack.dirty) {
                    productConfig.settings = PlayField.loadResource(327690);
                    stack.dirty = true;
                }
                TaskSlot taskSlot = productConfig.settings;
                if (taskSlot != null && taskSlot.isTaskRunning()) {
                    // loadMode runs only once the settings task is running, and the pop lets step
                    // 7 run in this same event.
                    productConfig.loadMode();
                    stack.pop();
                }
            }
            if (stack.items[stack.top] == 7) {
                // Step 7 sends action -55 to the control settings and completes immediately.
                gameController.gameState.commands.handleAction(-55);
                stack.pop();
            }
            // Step 8 is the last one: the controller leaves the tickers and the stack is released,
            // so this method stops being reached through the stack.
            if (stack.items[stack.top] == 8) {
                PlayField.registry.current.tickers.removeChild(this);
                gameState.startupSteps = null;
            }
            return;
        }
    }

    /**
     * Mode 1 only runs initialize, leaving gameState null; every other mode also records the start
     * time, builds the subsystems and joins the tickers.
     */
    public GameController(int mode) {
        gameMode = (byte) mode;
        if (mode != 1)
            initialize();
        else {
            initialize();
            return;
        }
        // The millisecond clock is cut to an int, so startTime keeps only its low 32 bits and can
        // be negative.
        PlayField.registry.startTime = (int) System.currentTimeMillis();
        gameState = new SubsystemRegistry();
        SubsystemRegistry state = gameState;
        state.languages = new SpeedTable();
        state.sound = new SoundState();
        state.settings = new SettingsAccess();
        state.store = new TileCache();
        state.viewAdapter = new ViewAdapter();
        state.saver = new SettingsSaver();
        state.startupSteps = new IntStack();
        state.progress = new BoardState();
        state.stateFlags = new StateFlags();
        // SessionHolder receives the progress object, so progress must be built before it.
        state.session = new SessionHolder(state.progress);
        state.keyMapper = new KeyMapper();
        state.dispatcher = new ActionDispatcher();
        state.pendingReset = new PendingReset();
        state.orders = new OrderQueue();
        state.screens = new LinkedQueue();
        state.viewState = new ViewState();
        state.commands = new ControlSettings();
        state.timers = new SlotManager();
        state.reels = new SpinController();
        state.blinker = new SpriteBlinker();
        // The command handler is wired to the order queue and the screen queue only after both
        // exist.
        CommandHandler handler = state.commands;
        handler.listener = state.orders;
        handler.stage = state.screens;
        // Each EffectConfig is stored at the index given by its slot field, so the first argument
        // of set must stay unique and below 18.
        state.effects = new EffectConfig[18];
        state.overlay = new Overlay();
        // In every call here set's third argument equals its array length, e.g. 4 for {15, 14, 15,
        // 16}. Thirteen configs are set up, with first set arguments 0 and 6 to 17.
        EffectConfig effectConfig = new EffectConfig(4);
        effectConfig.set(0, new int[]{15, 14, 15, 16}, 4, 2);
        state.effects[effectConfig.slot] = effectConfig;
        EffectConfig effectConfig1 = new EffectConfig(5);
        effectConfig1.set(7, new int[]{15, 14, 16, 7}, 4, 3);
        state.effects[effectConfig1.slot] = effectConfig1;
        EffectConfig effectConfig2 = new EffectConfig(1);
        effectConfig2.set(6, new int[]{15, 14, 16, 8}, 4, 0);
        state.effects[effectConfig2.slot] = effectConfig2;
        EffectConfig effectConfig3 = new EffectConfig(3);
        effectConfig3.set(8, new int[]{15, 14, 16, 16}, 4, 0);
        state.effects[effectConfig3.slot] = effectConfig3;
        EffectConfig effectConfig4 = new EffectConfig(2);
        effectConfig4.set(9, new int[]{15, 14, 15, 11}, 4, 1);
        state.effects[effectConfig4.slot] = effectConfig4;
        EffectConfig effectConfig5 = new EffectConfig(2);
        effectConfig5.set(10, new int[]{15, 14, 15, 12}, 4, 1);
        state.effects[effectConfig5.slot] = effectConfig5;
        EffectConfig effectConfig6 = new EffectConfig(2);
        effectConfig6.set(11, new int[]{15, 14, 15, 13}, 4, 1);
        state.effects[effectConfig6.slot] = effectConfig6;
        EffectConfig effectConfig7 = new EffectConfig(2);
        effectConfig7.set(12, new int[]{15, 14, 15, 14}, 4, 1);
        state.effects[effectConfig7.slot] = effectConfig7;
        EffectConfig effectConfig8 = new EffectConfig(2);
        effectConfig8.set(13, new int[]{15, 14, 16, 9}, 4, 0);
        state.effects[effectConfig8.slot] = effectConfig8;
        EffectConfig effectConfig9 = new EffectConfig(0);
        effectConfig9.set(14, new int[]{12, 10, 15, 10, 12}, 5, 0);
        state.effects[effectConfig9.slot] = effectConfig9;
        EffectConfig effectConfig10 = new EffectConfig(0);
        effectConfig10.set(15, new int[]{16, 13, 14, 12, 10, 14}, 6, 0);
        state.effects[effectConfig10.slot] = effectConfig10;
        EffectConfig effectConfig11 = new EffectConfig(0);
        effectConfig11.set(16, new int[]{10, 10, 9, 15}, 4, 0);
        state.effects[effectConfig11.slot] = effectConfig11;
        EffectConfig effectConfig12 = new EffectConfig(0);
        effectConfig12.set(17, new int[]{15, 11, 14, 14}, 4, 0);
        state.effects[effectConfig12.slot] = effectConfig12;
        // shutdown reads timedEffect and returns early while it is active.
        state.timedEffect = new TimedEffect();
        state.product = new ProductConfig();
        state.frame = new ModelFrame();
        // Joins the tickers so startup events reach onIntEvent.
        PlayField.registry.current.tickers.addChild(this);
    }

    /**
     * Mode 0 handles events itself: -109 runs shutdown and returns true, and any other type
     * returns false without reaching Panel's handling. Other modes pass everything to Panel.
     */
    public final boolean handleEvent(Widget eventSource, int type, int data) {
        if (this.gameMode != 0)
            return super.handleEvent(eventSource, type, data);
        boolean flag = false;
        if (type == -109) {
            shutdown();
            flag = true;
        }
        return flag;
    }

    public final boolean launchBrowser(NullTerminatedString url, boolean enabled) {
        // The url parameter names an application property; its value, not the name, becomes the
        // URL.
        NullTerminatedString copy = PlayField.getAppProperty(url);
        tetrispop tetrisGame = PlayField.game;
        String urlText = PlayField.asString(copy, 0, PlayField.cstrLength(copy.bytes));
        boolean result = false;
        copy = PlayField.getAppProperty(PlayField.toByteString("Browser-Launch-Enabled"));
        String stringEnabled = PlayField.asString(copy, 0, PlayField.cstrLength(copy.bytes));
        // Proceeds only when Browser-Launch-Enabled reads exactly "1" and the URL value is not
        // null; otherwise it returns false with nothing changed.
        if (stringEnabled != null && stringEnabled.equals("1") && urlText != null) {
            try {
                // The request flag and URL are stored on the game before quit so they are set when
                // quit runs; result becomes true only if quit returns without throwing.
                tetrisGame.canRequestPlatform = true;
                tetrisGame.platformUrl = urlText;
                tetrisGame.quit();
                result = true;
            } catch (Throwable throwable) {
            }
        }
        return result;
    }

    /**
     * sprite is replaced by its asWidget result before use, and the old widget is captured before
     * activeWidget changes.
     */
    public final void setActiveSprite(Widget sprite) {
        sprite = sprite.asWidget();
        Widget previous = activeWidget;
        activeWidget = sprite;
        Widget walker = sprite;
        int depth = 0;
        do {
            depth++;
        } while ((walker = walker.owner) != null);
        // Each depth counts the widget itself plus its owners, and moveFocus gets the new depth
        // minus the old; e.g. a new widget with two owners (3) and an old root widget (1) give 2.
        int delta = depth;
        walker = previous;
        depth = 0;
        do {
            depth++;
        } while ((walker = walker.owner) != null);
        PlayField.moveFocus(previous, sprite, delta - depth);
    }

    public final void setPaused(boolean val) {
        if (paused == val) {
            return;
        }
        paused = val;
        // Pausing releases every held key through handleKey first, so the target receives -121 for
        // each before the pause; free slots hold 0 and handleKey returns at once for them.
        if (val) {
            for (int i = 0; i < 26; i++) {
                handleKey(slotToKey[i], true);
            }
            short[] saved = pauseSize;
            short[] size = PlayField.pair(width, height);
            saved[0] = size[0];
            saved[1] = size[1];
            // Outside mode 1, pausing also pauses and hides the sound and sends -45; resuming only
            // sends -46 and presses no keys again.
            if (gameMode != 1) {
                SoundState scene = PlayField.registry.current.gameState.sound;
                scene.pause();
                scene.visible = false;
                gameState.commands.handleAction(-45);
            }
        } else if (gameMode != 1) {
            gameState.commands.handleAction(-46);
        }
    }

    /**
     * Slot 0 acts as no mapping, because resolveSlot then returns the key itself.
     */
    public final void mapKey(int key, int slot) {
        PlayField.fill(slotToKey, 0, 26);
        lastKey = 0;
        keyToSlot[key] = (short) slot;
    }

    /**
     * Here release=true means release: it clears the slot and sends -121. Otherwise it records the
     * key in its slot and sends -120, then -119 if the target did not change. The slot is looked
     * up by the internal key, so externalKey must be below 26.
     */
    public final boolean handleKey(int externalKey, boolean release) {
        if (externalKey == 0) {
            return false;
        }
        // For example key 22 resolves to slot 6, while an unmapped key 3 resolves to slot 3.
        int resolved = resolveSlot(externalKey);
        short internalSlot = (short) resolved;
        short key = slotToKey[internalSlot];
        Widget target = activeWidget;
        if (release) {
            // A release only counts for the key that holds the slot; if another key holds it and
            // autoRepeat is on, that holder is released instead.
            if (key == externalKey) {
                slotToKey[internalSlot] = 0;
                if (lastKey == externalKey) {
                    lastKey = 0;
                }
                target.dispatchEvent(target, -121, resolved);
            } else if (autoRepeat) {
                handleKey(key, true);
            }
            return true;
        }
        // A free slot is claimed by this key; -119 follows only if the -120 handler left
        // activeWidget unchanged.
        if (key == 0) {
            slotToKey[internalSlot] = (short) externalKey;
            lastKey = externalKey;
            dropCountdown = Integer.MAX_VALUE;
            target.dispatchEvent(target, -120, resolved);
            if (activeWidget == target) {
                target.dispatchEvent(target, -119, resolved);
            }
            return true;
        }
        // A press on a held slot is absorbed when the holder resolves to the same slot, except
        // slot 0; e.g. with 22 holding slot 6, pressing 23 returns true with no event.
        if (internalSlot != 0 && resolveSlot(key) == resolved) {
            return true;
        }
        // Otherwise the holder is released, and only when autoRepeat is off is this press replayed
        // to claim the freed slot.
        handleKey(key, true);
        if (!autoRepeat) {
            handleKey(externalKey, false);
        }
        return true;
    }

    public final int resolveSlot(int key) {
        if (keyToSlot[key] != 0) {
            key = keyToSlot[key];
        }
        return key;
    }

    public final void saveState() {
        if (gameMode != 1) {
            // Writes records 0, 1 and 2 and then syncs writeStore with 1, where startup step 4
            // loads it with 0; after step 4 writeStore is the store with the higher version.
            SettingsSaver settingsSaver = gameState.saver;
            for (int i = 0; i < 3; i++)
                settingsSaver.saveSettings(i);
            gameState.saver.writeStore.syncStore(1);
        }
    }

    /**
     * Leaves the game from the quit screen: sends -109, which handleEvent turns into update.
     */
    public final void closeScreen() {
        // handleEvent answers -109 with shutdown only in mode 0.
        dispatchEvent(this, -109, -1);
    }
}
