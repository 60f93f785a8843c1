/*
 * Saves settings and progress through SettingsSaver into the record stores "a1" and "a2" and
 * checks how a new start reads them back. The first test goes through the real quit action and a
 * new MIDlet start. The others build stores directly with write and replay the reading start-up
 * step with restart. The store with the newer version is read first, the next save goes to the
 * other store, and an entry that is missing or fails its check leaves the matching in-memory state
 * as it was.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Settings and progress in the record stores "a1"/"a2", and how a restart reads them back. */
public class SaveTest {

    @BeforeClass
    public static void start() throws Exception {
        // Stops at the sound prompt (screen 6): the first test answers it with -6.
        System.setProperty("microedition.locale", "en-US");
        Device.startGame();
        assertTrue(Device.waitForScreen(6, 10000));
    }

    static SubsystemRegistry state() {
        return PlayField.registry.current.gameState;
    }

    @Test
    public void optionsAndProgressComeBackAfterQuitAndRestart() throws Exception {
        Device.press(-6);                                   // sound on
        synchronized (PlayField.lock) {
            state().commands.handleAction(6);               // control mode 2
            state().commands.handleAction(9);               // option flag off
            state().progress.stage = 3;                       // progress, as a round leaves it
            state().progress.bestScores[5] = 42;
            state().commands.handleAction(-43);             // the quit screen's yes: save and quit
        }
        tetrispop quitted = PlayField.game;
        // A new MIDlet instance is created and started. assertNotSame proves the values below come
        // from the stores, not from the old game object.
        Device.start().initMIDlet(true);                    // started again
        assertNotSame(quitted, PlayField.game);
        assertTrue(Device.waitForScreen(6, 10000));
        assertTrue(state().sound.enabled);
        assertEquals(2, state().stateFlags.mode);
        assertFalse(state().stateFlags.enabled);
        assertEquals(3, state().progress.stage);
        assertEquals(42, state().progress.bestScores[5]);
    }

    @Test
    public void theNewerStoreWinsAndTheNextSaveGoesOverTheOlder() throws Exception {
        // a2 has the higher version, so its sound and stage (2) win. The next save then goes to
        // the older a1, and the save after stage 4 makes a1 the newer store.
        write("a1", 5, false, 1);
        write("a2", 7, true, 2);
        restart();
        assertTrue(state().sound.enabled);
        assertEquals(2, state().progress.stage);
        RmsEntryStore next = state().saver.writeStore;
        assertEquals("a1", PlayField.asString(next.storeName, 0, PlayField.cstrLength(next.storeName.bytes)));
        state().progress.stage = 4;
        PlayField.registry.current.saveState();             // "a1", version 8
        restart();
        assertEquals(4, state().progress.stage);
    }

    @Test
    public void aDamagedStoreOrAMissingEntryLeavesItsPartAlone() throws Exception {
        write("a1", 3, true, -1);                            // no progress entry
        write("a2", 4, false, 2);
        RecordStore store = RecordStore.openRecordStore("a2", false);
        // Record IDs only grow in a record store, so the next ID minus one is the record added
        // last.
        int id = store.getNextRecordID() - 1;
        byte[] record = store.getRecord(id);
        record[record.length - 1] ^= 1;                     // the CRC no longer matches
        store.setRecord(id, record, 0, record.length);
        store.closeRecordStore();
        // Stage 9 is set after both stores are written. a1 has no progress entry and a2's entry
        // fails its check, so 9 survives the restart.
        state().progress.stage = 9;
        restart();
        assertTrue("from a1", state().sound.enabled);
        assertEquals("untouched", 9, state().progress.stage);
    }

    /** Writes a store of this version: entry 0 (sound), and entry 1 (stage) unless stage < 0. */
    static void write(String name, int version, boolean sound, int stage) {
        synchronized (PlayField.lock) {
            SettingsSaver saver = new SettingsSaver();
            saver.writeStore.storeName = new NullTerminatedString(PlayField.toByteString(name));
            // Set one below the wanted version; the save is expected to count it up to version.
            saver.writeStore.version = version - 1;
            state().sound.enabled = sound;
            saver.saveSettings(0);
            if (stage >= 0) {
                state().progress.stage = (byte) stage;
                saver.saveSettings(1);
            }
            saver.writeStore.syncStore(1);
            // Flipping sound after the write means a later sound assertion can only pass if the
            // value was read from a store.
            state().sound.enabled = !sound;
        }
    }

    /** Start-up step 4 as a new start runs it, on fresh stores. */
    static void restart() {
        IntStack steps = new IntStack();
        steps.items[0] = 8;
        steps.items[1] = 4;
        // top is the index of the last item, so step 4 is on top with 8 below it. onIntEvent runs
        // with a fresh SettingsSaver, so nothing is kept from an earlier read.
        steps.top = 1;
        synchronized (PlayField.lock) {
            state().saver = new SettingsSaver();
            state().startupSteps = steps;
            PlayField.registry.current.onIntEvent(0, 0);
        }
    }
}
