/**
Reference-counted cache of resources; every id keeps its slot in its low 15 bits
*/
public final class TileCache{

	// cache entries, indexed by the low 15 bits of an id
	public TaskSlot[] slots = null;
	// per slot: reference count (bits 0-15) and language (bits 16-23)
	public int[] slotStates = null;
	// library the resources are created from
	public LevelTable library = null;
	// when set, resources are loaded at once instead of being queued
	public boolean locked;

	/**
	* Create the cache with 96 slots
	*/
	public TileCache(){
		this.library = new LevelTable(new NullTerminatedString().concat(
			PlayField.toByteString("gamelib").bytes));
		this.slots = new TaskSlot[96];
		this.slotStates = new int[96];
		return;
	}

	/**
	* Add a reference to an id and to everything it depends on.
	* @param i Key identifying cache slot
	*/
	public final void addRef(int i){

		final int slot = PlayField.extractBits(i, 0x00007FFF, 0);
		final int state = slotStates[slot];
		final short language = SettingsAccess.getLanguage();

		// check whether the language has changed
		final boolean languageChanged = refCountAt(i) > 0
			&& PlayField.setBits(PlayField.setBits(0, language, 0x00FF0000, 16), 0, 0xFF000000, 24)
				!= (state & ~0xFFFF);

		final int stack[] = new int[10];
		final int size = this.expandIds(i, stack, language);

		// Dependencies are referenced before the slot's own count rises. This recurses, so a
		// dependency cycle in expandIds would never end.
		for(int n = 0; n < size; n++) this.addRef(stack[n]);

		// When the language changed, one reference is dropped from each dependency of the old
		// language. The new language has already been referenced above, so the count stays balanced.
		if(languageChanged){
			// release the dependencies expanded for the old language
			int oldCount = this.expandIds(i, stack, (short)PlayField.extractBits(
				state, 0x00FF0000, 16));
			for(int n=0; n < oldCount;n++) this.release(stack[n]);
		}
		// This adds one to the count in bits 0-15 and stores the current language. The add
		// stays inside bits 0-15, so it wraps there and does not carry into the language.
		final int newState = (
			PlayField.setBits(PlayField.setBits(PlayField.addBits(state, 1,
				0xFFFF, 0), language, 0x00FF0000, 16), 0,
					0xFF000000, 24));
		this.slotStates[slot] = newState;

	return;
	}

	/**
	* Drop a reference to an id and to everything it depends on;
	* the entry is cleared once nothing refers to it any more.
	*/

	public final void release(final int i){

	  	int state = this.slotStates[PlayField.extractBits(i, 0x00007FFF, 0)];
	  	// The language stored at the time of the reference is used. This makes eviction expand the
	  	// same dependencies that refresh added.
	  	final short language = (short)PlayField.extractBits(state, 0x00FF0000, 16);
		state = PlayField.addBits(state, -1, 0xFFFF, 0);

		// The entry is freed only when the slot count reaches zero and the entry's own count in
		// bits 0-13 is also zero.
		if(PlayField.extractBits(state, 0x0000FFFF, 0) == 0){
			final int slot = PlayField.extractBits(i, 0x00007FFF, 0);
			final TaskSlot object = this.slots[slot];
			if(object != null && object.task != null)
				if(PlayField.extractBits(object.refState, 0x3FFF, 0) == 0){
				  	object.clearTask();
					this.slots[slot] = null;
				}
		}

		final int stack[] = new int[10];
		final int size = this.expandIds(i, stack, language);

		for(int n = 0; n < size; n++) this.release(stack[n]);

		// The decremented count is stored after the dependencies are released. A recursive release of
		// the same slot in between would be overwritten.
		this.slotStates[PlayField.extractBits(i, 0x00007FFF, 0)] = state;

		return;
	}

	/**
	* Pick the type for the current player (choosing one at random if
	* none is set yet) and return the id belonging to it.
	*/
	private int pickFrame(){

		final ModelFrame conf = PlayField.registry.current.gameState.frame;

		final ViewState record = PlayField.registry.current.gameState.viewState;
		// new type, overwrite previous one
		if(record.data != -1)
			record.lastType = record.data;
		final byte lastType = record.lastType;

		if(conf.mode != 0 && lastType == -1){
			boolean isLocal;
			int i;

			isLocal = PlayField.registry.current.gameState.frame.mode == 1;
			final byte playerCount = PlayField.registry.current.gameState.frame.playerCount;
			// This branch is taken when the player count is even and the mode is 1. The random
			// pick then ranges over 0 to count/2-1. Otherwise it ranges over 0 to count/2.
			if(playerCount / 2 * 2
				== playerCount &&
				isLocal){
				final int max = playerCount / 2 - 1;
				i = max == 0 ? 0 : 0 + PlayField.nextRandom(false) % ((max - 0) + 1);
			}else{
				final int max = playerCount / 2;
				i = max == 0 ? 0 : 0 + PlayField.nextRandom(false) % ((max - 0) + 1);
			}
			// The pick is doubled to an even type. Outside mode 1, any nonzero pick is lowered by
			// one to the odd type below it. For example, a pick of 2 gives type 4, or type 3
			// outside mode 1.
			final byte evenType = (byte)(i * 2);
			PlayField.registry.current.gameState.viewState.lastType =
				(byte)(evenType - (evenType != 0 && !isLocal ? 1 : 0));
		}else
			if(conf.mode == 0)
				record.lastType = conf.frameType;

		// Any type outside 0-7 leaves the id at 96.
		int frame = 96;
		switch(PlayField.registry.current.gameState.viewState.lastType){
			case 0: frame = 1671219; break;
			case 1: frame = 1703988; break;
			case 2: frame = 1736757; break;
			case 3: frame = 1769526; break;
			case 4: frame = 1802295; break;
			case 5: frame = 1835064; break;
			case 6: frame = 1867833; break;
			case 7: frame = 1900602; break;
			default: break;
		}
		return frame;
	}

	/**
	* Expand an id into the ids it depends on
	* @param id id to expand
	* @param keys array of at least 10 entries receiving the ids
	* @param language language (not used for the expansion)
	* @return number of ids written
	*/
	public final int expandIds(final int id, final int[] keys, final short language){

		int i = 0;

		// A result can never exceed 10 ids, because callers pass arrays of 10. The most any case
		// writes is 10, in case 2523213.
		switch(id){
			case -2144141219:
			case -2143977378:
			case -2143813537:
				keys[i++] = -2144305060;
				break;
			case 65538:
				keys[i++] = 1998909;
				keys[i++] = -2143977378;
				keys[i++] = 1605681;
				break;
			case 131076:
				keys[i++] = 2687058;
				// falls through
			case 98307:
			case 163845:
			case 196614:
			case 229383:
			case 294921:
			case 2424906:
				keys[i++] = 1998909;
				keys[i++] = -2143977378;
				break;
			case 262152:
				keys[i++] = 2752596;
				keys[i++] = 1998909;
				keys[i++] = -2143977378;
				keys[i++] = 65538;
				break;
			case 360459:
			case 2752596:
				keys[i++] = 1998909;
				break;
			case 425997:
			case 458766:
			case 491535:
				keys[i++] = 524304;
				break;
			case 589842:
			case 622611:
			case 655380:
			case 688149:
			case 720918:
			case 753687:
			case 786456:
			case 819225:
			case 1966140:
				keys[i++] = 1638450;
				break;
			case 884763:
				keys[i++] = 1343529;
				keys[i++] = 1409067;
				break;
			case 917532:
				keys[i++] = 1343529;
				keys[i++] = 1409067;
				break;
			case 950301:
				keys[i++] = 1474605;
				break;
			case 983070:
				keys[i++] = 1409067;
				keys[i++] = 1310760;
				break;
			case 1081377:
				keys[i++] = 1441836;
				break;
			case 1146915:
				keys[i++] = 1474605;
				break;
			case 1179684:
				keys[i++] = 1409067;
				keys[i++] = 1310760;
				break;
			case 1245222:
				keys[i++] = 1409067;
				keys[i++] = 1474605;
				break;
			case 1277991:
				keys[i++] = 1409067;
				break;
			case 1605681:
				keys[i++] = this.pickFrame();
				keys[i++] = 2162754;
				break;
			case 1638450:
				keys[i++] = PlayField.registry.current.gameState.viewState.type == 1 ?
					this.pickFrame() : 1933371;
				break;
			case 1998909:
				keys[i++] = 2981979;
				keys[i++] = -2144305060;
				break;
			case 2031678:
			case 2064447:
			case 2097216:
			case 2129985:
			case 2293830:
			case 2326599:
			case 2457675:
			case 2490444:
			case 2588751:
			case 2621520:
			case 2850903:
			case 2883672:
			case 2916441:
			case 2949210:
				keys[i++] = 1998909;
				keys[i++] = -2144141219;
				keys[i++] = 360459;
				break;
			case 2195523:
			case 2228292:
				keys[i++] = 2162754;
				// falls through
			case 2162754:
				keys[i++] = 1998909;
				keys[i++] = -2143977378;
				keys[i++] = this.pickFrame();
				break;
			case 2359368:
				keys[i++] = 2687058;
				// falls through
			case 2261061:
			case 2392137:
				keys[i++] = 1998909;
				keys[i++] = -2144141219;
				keys[i++] = 360459;
				keys[i++] = 2785365;
				break;
			case 2523213:
				keys[i++] = 1998909;
				keys[i++] = -2143977378;
				keys[i++] = 1572912;
				keys[i++] = 2195523;
				keys[i++] = 2228292;
				keys[i++] = 2162754;
				keys[i++] = 1605681;
				keys[i++] = 2555982;
				keys[i++] = 65538;
				keys[i++] = 1376298;
				break;
			case 2654289:
				keys[i++] = 2752596;
				keys[i++] = 1998909;
				keys[i++] = -2144141219;
				keys[i++] = 360459;
				break;
			case 2687058:
				keys[i++] = 2981979;
				break;
			case 2719827:
				keys[i++] = 1998909;
				keys[i++] = -2143813537;
				break;
			case 2785365:
				keys[i++] = 360459;
				break;
			case 2981979:
				keys[i++] = 557073;
				break;
			default: break;
		}

		return i;
	}

	/**
	* Request an id together with everything it depends on, creating and
	* loading its resource if needed, and add a reference to its entry.
	*/
	public final TaskSlot load(final int idx, short
			language, final int flags){

		final int[] stack = new int[10];
		final int size = this.expandIds(idx, stack, language);
		final TaskSlot object = this.slotAt(idx);
		int dupe;

		ObjectReader model = null;

		if((dupe = object != null ?
			(object.task != null ? 0x00000001 : 0x00000000) : 0x00000000) == 0x00000000){
			final LevelTable game = this.library;
			// Bits 15-29 of the id give the resource number. Bits 0-14 give the slot.
			final int id = PlayField.extractBits(idx,
				0x3FFF8000, 15);
			// ids with the top bit set are shifted by an offset depending on the language
			int offset = 0;
			if((idx & 0x80000000) != 0) offset =
				PlayField.registry.current.gameState.languages
					.indexOf(language);
			model = new ObjectReader();
			model.context = game;
			model.kind = (short)(id + offset);
			model.depth = size;
			// allocate sub models
			model.children = new ObjectReader[model.depth];
		}else
			model = object.task;

		int animated = 0;
		// Each dependency gets its own load and its own reference, even when the entry is reused.
		for(int i = 0; i < size; i++){
			final TaskSlot kid =
				this.load(stack[i], language, flags);
			// register subtask
			if(dupe == 0x00000000)
				model.children[i] = kid.task;
			if((kid.refState & 0x00004000) != 0)
				animated++;
		}

		if(!model.isLoaded()){
			// only resources in status 0 or 6 get loaded
			final boolean play = (model.state == 0x00000006) || model.state == 0x00000000;
			if(play){
				// While collectOnLoad is set, a garbage collection is run before each load starts.
				if(PlayField.collectOnLoad)
					Runtime.getRuntime().gc();
				model.state = 1;
				// Status 1 marks the resource as started, so a second request does not queue it
				// again.
				if(!this.locked)
					PlayField.registry.items.addElement(model);
				else
					model.load();
			}
		}
		TaskSlot slot;
		// create meta-object
		if(dupe == 0x00000000){
			final int i = PlayField.extractBits(idx, 0x00007FFF, 0);
			final TaskSlot cached = (this.slots[i] ==
				null ? this.slots[i] = new TaskSlot() : this.slots[i]);
			slot = cached;
			// assign meta-object reference
			slot.task = model;
			slot.id = idx;
			slot.refState = PlayField.setBits(slot.refState,
				language, 0x00FF0000, 16);
			// Ids with the top bit set mark their entry with bit 14. A parent is also marked when
			// any of its dependencies has bit 14.
			if((idx & 0x80000000) == 0x80000000) slot.refState |=
				0x00004000;
		}else slot = object;
		// increase reference counter
		slot.refState = PlayField.addBits(slot.refState, 0x00000001,
			0x00003FFF, 0);
		if(animated > 0) slot.refState |= 0x00004000;

		return slot;
	}

	/**
	* Entry stored in the slot of an id, or null.
	*/
	public final TaskSlot slotAt(final int i){
		// An id whose low 15 bits are 96 or more throws, because the cache has only 96 slots.
		return ((this.slots[PlayField.extractBits(i, 0x00007FFF, 0)])) == null ?
			null : this.slots[PlayField.extractBits(i, 0x00007FFF, 0)];
	}

	/**
	* Reference count stored in the slot of an id.
	*/

	public final int refCountAt(final int i){
		return PlayField.extractBits(this.slotStates[PlayField.extractBits
			(i, 0x00007FFF, 0)], 0x0000FFFF, 0);
	}
}
