/*
 * Schedules sprite animations on numbered layers. registerSlot gives each layer a RangeList in
 * shapes, found through listIndex, and a timed frame in the current game's slot manager. The queue
 * methods take a Scroller, either from a rotating pool or from the actor itself, attach it to an
 * actor with a parameter array, and place it in the layer's first empty child with a from and to
 * range. clearLayer and clearSlot detach and remove those entries. It also lays out trail panels
 * and chooses the sheet for the shared sprite frames.
 */
import java.util.Vector;

public final class SpriteManager {
    /**
     * Layer ids must lie in 0 to 40 to index listIndex, and at most ten layers can be registered
     * at once. All 50 pooled scrollers are created up front.
     */
    public SpriteManager(int count) {
        this.trailParams = null;
        this.panels = null;
        this.overlays = null;
        this.count = count;
        this.capacity = 50;
        this.shapes = new RangeList [10];
        int i;
        for(i = 0; i < 10; ++i) {
            this.shapes[i] = null;
        }
        
        this.listIndex = new int [0x29];
        for(i = 0; i < 0x29; ++i) {
            this.listIndex[i] = -1;
        }
        
        this.scrollers = new Scroller [this.capacity];
        for(i = 0; i < this.capacity; ++i) {
            this.scrollers[i] = new Scroller(1);
        }
        
        // Only the arrays are made here; their panels must be filled in before clearAll,
        // hideOverlays or layoutTrail use them.
        this.panels = new Panel [this.count];
        this.overlays = new Panel [4];
    }

    /**
     * Hides every panel, resets usedPanels so layoutTrail reuses panels from the first, and clears
     * layer 33, where trail scrollers are queued.
     */
    public final void clearAll() {
        this.usedPanels = 0;
        int i;
        for(i = 0; i < this.count; ++i) {
            this.panels[i].setVisible(false);
        }
        
        this.clearLayer((byte)33);
    }

    public final void hideOverlays() {
        int i;
        for(i = 0; i < 4; ++i) {
            this.overlays[i].setVisible(false);
        }
    }

    /**
     * Returns the first free scroller at or after cursor, going on from the start after the last.
     * cursor moves on by one each call, not to the slot found. If none is free the one at cursor
     * is handed out.
     */
    private Scroller nextSlot() {
        int i;
        // nextSlot treats a scroller with a null listener as free. Example: capacity 50, cursor
        // 48, slots 48 and 49 busy and slot 0 free: i stops at 50, which maps to slot 0.
        for(i = this.cursor; i < this.cursor + this.capacity && this.scrollers[i % this.capacity].listener != null; ++i) {
        }
        
        ++this.cursor;
        if(this.cursor == this.capacity) {
            this.cursor = 0;
        }
        
        return this.scrollers[i % this.capacity];
    }
    private void addChild(Scroller slot, byte layer, int from, int to) {
        // The layer must be registered first, since listIndex holds -1 otherwise. The slot goes
        // into the first null child, and its range is stored at ranges[2i] and ranges[2i+1]. If no
        // child is null, setElementAt at the vector's size throws.
        RangeList list = this.shapes[this.listIndex[layer]];
        Vector children = list.children;
        int i;
        for(i = 0; i < children.size() && children.elementAt(i) != null; ++i) {
        }
        
        children.setElementAt(slot, i);
        list.ranges[i * 2] = ((short)from);
        list.ranges[i * 2 + 1] = ((short)to);
    }

    private static void initSlot(Scroller slot, Actor actor, short[] params, int mode) {
        slot.attachListener(actor, mode);
        slot.params = params;
    }
    /**
     * True while any of layers 11, 33, 34 or 35 is running in the slot manager.
     */
    public final boolean hasActiveMenu() {
        SlotManager slotManager = PlayField.registry.current.gameState.timers;
        if(!slotManager.isRunning((byte)11) && !slotManager.isRunning((byte)33) && !slotManager.isRunning((byte)34) && !slotManager.isRunning((byte)35)) {
            return false;
        }
        
        return true;
    }
    /**
     * Points the frame set at object 83 to the sheet at object 84 plus palette, so palette 0 uses
     * object 84.
     */
    public final void setPalette(byte palette) {
        ((SpriteFrames)this.frames.getObject(83)).sheet = (DataBlock)this.frames.getObject(84 + palette);
    }
    /**
     * Does nothing for an unregistered layer. Otherwise it empties the list, clears the layer's
     * timer slot, and frees both the shapes entry and the listIndex mapping.
     */
    public final void clearSlot(byte layer) {
        int index = this.listIndex[layer];
        if(index >= 0) {
            if(this.shapes[index] != null) {
                this.clearList(this.shapes[index]);
                PlayField.registry.current.gameState.timers.clearSlot(layer);
                this.shapes[index] = null;
                this.listIndex[layer] = -1;
                --this.shapeCount;
            }
        }
    }
    /**
     * Uses the actor's own control block instead of a pooled scroller, with mode 102.
     */
    public final void queueSprite(byte layer, SpriteActor actor, short[] params, int from, int to) {
        Scroller slot = actor.controlBlock;
        initSlot(slot, actor, params, 102);
        this.addChild(slot, layer, from, to);
    }
    /**
     * Same as queueSprite, but with the actor's status block and mode 7.
     */
    public final void queueSpriteAlt(byte layer, SpriteActor actor, short[] params, int from, int to) {
        Scroller slot = actor.statusBlock;
        initSlot(slot, actor, params, 7);
        this.addChild(slot, layer, from, to);
    }
    /**
     * Only a piece whose code is 5 can report selected; any other code gives false.
     */
    public final boolean isSelected(Instruction instr) {
        boolean selected = false;
        MoveController block = instr.piece;
        if(block.getCode() == 5) {
            selected = block.busy;
        }
        
        return selected;
    }
    /**
     * For each set segment that passes the direction test, places the next unused panel at the
     * segment's column and gives it two pooled scrollers on layer 33, one with topParams and one
     * with bottomParams. The count of such segments must not exceed the panels left after
     * usedPanels.
     */
    public final void layoutTrail(MoveController trail, int span, short[] topParams, short[] bottomParams) {
        ObjectReader reader = this.frames;
        byte palette = GameScreen.firstNode(trail.segments).getValue();
        // Value 29 uses palette 2; any other value is used as the palette offset directly.
        if(palette == 29) {
            palette = 2;
        }
        
        ((SpriteFrames)reader.getObject(83)).sheet = (DataBlock)reader.getObject(84 + palette);
        for(Instruction node = GameScreen.firstNode(trail.segments); node != null; node = node.next) {
            if(node.isSet() && trail.isBlockedDir(node.index, 0, -1)) {
                // Cells are six units wide, offset three; for column 2, x is 15.
                int x = node.column * 6 + 3;
                Panel panel = this.panels[this.usedPanels];
                // Rows are offset by 20, and a result below 20 gets a panel span tall ending at
                // the cell. Example: node row 25 gives row 5, and with span 30 the top is 5*6+3-30
                // = 3. Other rows only move the panel to y 99.
                int row = node.row - 20;
                if(row < 20) {
                    panel.setBounds(((short)x), ((short)(row * 6 + 3 - span)), (short)6, ((short)span));
                    // The middle child starts at y 12 with height span minus 18, and the third
                    // child sits in the last six units, so a span below 18 gives the middle child
                    // a negative height.
                    panel.childAt(0).setBounds((short)0, (short)12, (short)6, (short)(span - 18));
                    panel.childAt(2).setPosition((short)0, (short)(span - 6));
                }
                else {
                    panel.setPosition(((short)x), (short)99);
                }
                
                panel.setVisible(true);
                Scroller head = this.nextSlot();
                head.setAbsolute(false);
                initSlot(head, panel, topParams, 1);
                this.addChild(head, (byte)33, 0, 300);
                Scroller tail = this.nextSlot();
                initSlot(tail, panel, bottomParams, 2);
                this.addChild(tail, (byte)33, 0, 300);
                ++this.usedPanels;
            }
        }
    }
    /**
     * Values 14 to 20 and 7 to 13 fold onto 0 to 6, so value 16 selects trailParams[2]. The first
     * segment's value chooses one parameter set for all segments.
     */
    public final void layoutShapes(MoveController trail) {
        Instruction node = GameScreen.firstNode(trail.segments);
        int shapeIndex = node.getValue();
        if(shapeIndex >= 14 && shapeIndex <= 20) {
            shapeIndex -= 14;
        }
        else if(shapeIndex >= 7 && shapeIndex <= 13) {
            shapeIndex -= 7;
        }
        
        for(; node != null; node = node.next) {
            this.queueActor((byte)34, node.sprite, this.trailParams[shapeIndex], 102, 0, 150);
        }
    }
    public final void queueInstr(byte layer, Instruction instr, short[] params, int from, int to) {
        this.queueSpriteAlt(layer, instr.sprite, params, from, to);
    }
    /**
     * Picks a delay step from column and from whether the value matches owner; from is 81 times the
     * step, so step 3 gives 243. A highlight always uses altParams.
     */
    public final void queueInstruction(Instruction instr, byte owner, boolean highlighted, short[] plainParams, short[] params, short[] altParams) {
        int step = 0;
        byte value = instr.getValue();
        int column = instr.column;
        // For the owner's value, columns 0 to 3 give step 3, columns 4 to 6 step 2, and columns 7
        // and 8 step 1; other columns keep step 0 with plainParams. For any other value, column 0
        // gives plainParams at step 0, columns 1 and 2 step 1, columns 3 to 5 step 2, and the rest
        // step 3. Example: another value in column 4 gives step 2, so from is 162.
        if(value == owner) {
            if(column >= 0 && column <= 3) {
                step = 3;
            }
            else if(column >= 4 && column <= 6) {
                step = 2;
            }
            else if(column != 7 && column != 8) {
                params = plainParams;
            }
            else {
                step = 1;
            }
        }
        else if(column == 0) {
            params = plainParams;
        }
        else if(column != 1 && column != 2) {
            if(column >= 3 && column <= 5) {
                step = 2;
            }
            else {
                step = 3;
            }
        }
        else {
            step = 1;
        }
        
        int from = 81 * step;
        // The highlight is checked after the step is chosen, so it swaps the parameters but keeps
        // the delay.
        if(highlighted) {
            params = altParams;
        }
        
        this.queueInstr((byte)11, instr, params, from, 650);
    }
    /**
     * Queues two pooled scrollers on layer 33 for the updater's slots 0 and 8, both with the same
     * parameters; only the first is set non-absolute.
     */
    public final void queueFrame(short[] params, FrameUpdater updater) {
        Scroller first = this.nextSlot();
        first.setAbsolute(false);
        initSlot(first, updater.slots[0], params, 1);
        this.addChild(first, (byte)33, 0, 300);
        Scroller second = this.nextSlot();
        initSlot(second, updater.slots[8], params, 1);
        this.addChild(second, (byte)33, 0, 300);
    }
    public final void queueActor(byte layer, Actor actor, short[] params, int mode, int from, int to) {
        Scroller slot = this.nextSlot();
        initSlot(slot, actor, params, mode);
        this.addChild(slot, layer, from, to);
    }
    /**
     * Takes the first empty index in shapes; with all ten in use, i reaches 10 and the store
     * throws. The layer's timer slot gets a new frame holding the list and the duration.
     */
    public final void registerSlot(byte layer, int duration, int size) {
        int i;
        for(i = 0; i < 10 && this.shapes[i] != null; ++i) {
        }
        
        ++this.shapeCount;
        this.shapes[i] = new RangeList(size);
        SlotManager slotManager = PlayField.registry.current.gameState.timers;
        RangeList list = this.shapes[i];
        ImageFrame frame = new ImageFrame();
        frame.sprite = list;
        frame.duration = duration;
        slotManager.slots[layer] = frame;
        this.listIndex[layer] = i;
    }	
    public final void clearLayer(byte layer) {
        // For every layer except 11, 13, 35 and 27, each scroller up to the first null child is
        // set absolute and has its actor and parameters detached before the list is emptied.
        if(layer != 11 && layer != 13 && layer != 35 && layer != 27) {
            RangeList list = this.shapes[this.listIndex[layer]];
            int size = list.getChildCount();
            int i = 0;
            while(i < size) {
                Scroller slot = (Scroller)list.children.elementAt(i);
                if(slot == null) {
                    break;
                }
                
                slot.setAbsolute(true);
                slot.attachListener(null, 0);
                slot.params = null;
                ++i;
            }
        }
        
        // Layers 11 and 13 are filled through queueInstr with actors' own status blocks rather
        // than pooled scrollers; for the four skipped layers the list is only emptied.
        this.clearList(this.shapes[this.listIndex[layer]]);
    }
    /**
     * Emits and queues, on layer 13, each non-null instruction among the row's ten slots, using
     * the resource's first parameter array, then releases the resource.
     */
    public final void showInstructions(int row, Board board) {
        TaskSlot slot = PlayField.loadResource(1409067);
        short[] params = (short[])slot.task.getObject(0);
        TileSet tilemap = PlayField.loadTiles((byte)34);
        int i = 0;
        while(i < 10) {
            Instruction instr = board.rows[row].slots[i];
            if(instr != null) {
                instr.emit((byte)34, tilemap);
                this.queueInstr((byte)13, instr, params, 0, 200);
            }
            
            ++i;
        }
        
        PlayField.releaseResource(slot);
    }

    public final void clearList(RangeList list) {
        int size = list.getChildCount();
        int i = 0;
        while(i < size) {
            list.removeChild((Actor)list.children.elementAt(i));
            ++i;
        }
    }

    public Panel[] panels;
    public int count;
    public ObjectReader frames;
    // Layer id to index in shapes, or -1
    public int[] listIndex = null;
    public RangeList[] shapes = null;
    public int usedPanels;
    public int shapeCount;
    public short[][] trailParams;
    /**
     * Where nextSlot starts its next search, kept between 0 and capacity - 1.
     */
    public int cursor;
    public Panel[] overlays;
    public int capacity;
    public Scroller[] scrollers = null;
    public short[][] auxParams = null;
}
