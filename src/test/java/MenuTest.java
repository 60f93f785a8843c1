import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menus as a new player uses them, on a phone that names no language (microedition.locale
 * unset), so the language screen comes first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Device.press hands these key codes straight to the canvas's keyPressed and keyReleased.
     */
    static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, BACK = -7;

    @BeforeClass
    public static void start() throws Exception {
        // This only matters if this class starts the MIDlet: Device.startGame does nothing once
        // the game runs.
        System.clearProperty("microedition.locale");
        Device.startGame();
    }

    static GameController controller() {
        // Read again on every call, so the state objects come from whichever controller is
        // current.
        return PlayField.registry.current;
    }

    /** Moves the selection of the shown menu to the item sending this command. */
    static void select(int command) throws InterruptedException {
        // Device.menu waits up to 5 s for the shown screen's menu to exist.
        ListMenu menu = Device.menu();
        int index = 0;
        // The shown menu must hold an item sending this command; the search goes by item kind, not
        // by position.
        while (menu.getSwitchItem(index).kind != command) {
            index++;
        }
        // One press per step, about 200 ms each: for example, selected 0 and target 2 gives two
        // DOWN presses.
        while (menu.selected != index) {
            Device.press(menu.selected < index ? DOWN : UP);
        }
    }

    static TextItem item(GameScreen screen, int index) {
        // The cast holds only for items whose first child is a TextItem.
        return (TextItem) screen.menu.getSwitchItem(index).childAt(0);
    }

    static void open(int command, int screen) throws InterruptedException {
        select(command);
        Device.press(FIRE);
        assertTrue("screen " + screen, Device.waitForScreen(screen, 5000));
    }

    /** Leaves the round shown for the menu: back (-16), then yes. */
    static void leaveRound() throws InterruptedException {
        // BACK in a round shows screen 28, where LEFT_SOFT answers yes and brings back the main
        // menu.
        Device.press(BACK);
        assertTrue(Device.waitForScreen(28, 5000));
        Device.press(LEFT_SOFT);
        assertTrue(Device.waitForScreen(8, 5000));
    }

    @Test
    public void j03LanguageChosenFirstThenItsTexts() throws Exception {
        // The game may need up to 10 s to start and show the language screen 7.
        assertTrue(Device.waitForScreen(7, 10000));
        // Read before the choice, so the last assertion can show that the same text reloads in the
        // new language.
        NullTerminatedString english = PlayField.loadText(16, -2143977378);
        // Selection starts on the first item, so two DOWN presses reach the third, which is stored
        // as language 6.
        Device.press(DOWN);
        Device.press(DOWN);                     // Deutsch, English, Espanol
        Device.press(FIRE);
        assertEquals(6, SettingsAccess.getLanguage());
        assertEquals(6, controller().gameState.languages.chosenLanguage);
        assertTrue("the sound prompt comes next", Device.waitForScreen(6, 5000));
        assertFalse(english.contentEquals(PlayField.loadText(16, -2143977378)));
    }

    @Test
    public void j04SoundOffAtThePromptThenMainMenu() throws Exception {
        Device.press(BACK);                     // no: sound off (-35)
        assertFalse(SettingsAccess.isSoundOn());
        // Up to 20 s, as for the other waits on the screen after the sound prompt.
        assertTrue(Device.waitForScreen(8, 20000));
    }

    @Test
    public void j05MainMenuMovesConfirmsAndIgnoresBack() throws Exception {
        // Relies on j04 leaving the main menu shown.
        GameScreen menu = Device.shown();
        SpinController reel = controller().gameState.reels;
        assertSame(menu.menu, reel.reelSet);
        Device.press(BACK);                     // the slip: back on the main menu does nothing
        assertSame(menu, Device.shown());
        Device.press(DOWN);
        assertEquals(1, menu.menu.selected);
        ObjectReader fonts = PlayField.loadResource(2981979).task;   // record 91: normal, selected
        assertSame("the selected item looks selected", fonts.getObject(1), item(menu, 1).font);
        assertSame(fonts.getObject(0), item(menu, 0).font);
        // Gives the reel time to finish its spin before its rest position is checked.
        Thread.sleep(1500);
        assertEquals(-1, reel.phase);           // the reel has spun to the item and rests
        // At rest the strip sits at offset plus stopIndex rows of symbolHeight: offset 4,
        // stopIndex 1, symbolHeight 20 gives position 24.
        assertEquals(reel.offset + reel.stopIndex * reel.symbolHeight, reel.strip.position);
        assertTrue(menu.menu.visible);
        open(-13, 10);                          // help
        Device.press(BACK);
        assertTrue(Device.waitForScreen(8, 5000));
        // After help closes, the reel is bound to the same main menu list again.
        assertSame(menu.menu, reel.reelSet);
    }

    @Test
    public void j06OptionsSetTheStateObjects() throws Exception {
        open(-14, 9);
        StateFlags flags = controller().gameState.stateFlags;
        // Each command is sent on the options screen, which stays shown, so all three changes can
        // be read one after another.
        select(-34);
        Device.press(FIRE);
        assertTrue(SettingsAccess.isSoundOn());
        select(7);
        Device.press(FIRE);
        assertEquals(1, flags.mode);
        select(9);
        Device.press(FIRE);
        assertFalse(flags.enabled);
        assertEquals(9, Device.shown().screenId);
        Device.press(BACK);
        assertTrue(Device.waitForScreen(8, 5000));
    }

    @Test
    public void j10TipFirstThenTheTipsScreen() throws Exception {
        open(-13, 10);
        // The first time, command 24 shows screen 13 and sets progress.full; FIRE then goes on to
        // screen 20, whose parent is the main menu.
        open(24, 13);
        assertTrue(controller().gameState.progress.full);
        Device.press(FIRE);
        assertTrue(Device.waitForScreen(20, 5000));
        assertEquals(8, Device.shown().parentScreen.screenId);
        Device.press(BACK);
        assertTrue(Device.waitForScreen(8, 5000));
        open(-13, 10);
        // With progress.full set, the same command goes straight to screen 20; the two BACKs leave
        // 20 and then help.
        open(24, 20);                           // the tip is shown once only
        Device.press(BACK);
        Device.press(BACK);
        assertTrue(Device.waitForScreen(8, 5000));
    }

    @Test
    public void j12BackToTheMenuFromAGame() throws Exception {
        PlayField left = PlayTest.round(0);
        ModesTest.drop(left);
        ModesTest.drop(left);
        // Collects the sprites of every filled cell in rows 20 to 39, so the next round's layers
        // can be searched for them.
        java.util.Set cells = new java.util.HashSet();
        for (int row = 20; row < 40; row++) {
            for (int column = 0; column < 10; column++) {
                if (left.board.rows[row].slots[column] != null) {
                    cells.add(left.board.rows[row].slots[column].sprite);
                }
            }
        }
        assertFalse(cells.isEmpty());
        leaveRound();
        assertNull(Device.shown().parentScreen);
        PlayTest.round(0);
        GameScreen round = Device.shown();
        // Each of the nine layer slots of the new round's renderer is walked through its sibling
        // list.
        for (int index = 0; index < 9; index++) {
            for (Widget child = round.renderer.slots[index].firstChild; child != null; child = child.nextSibling) {
                assertFalse("layer " + index + " holds the old round's cell", cells.contains(child));
            }
        }
        leaveRound();
    }

    @Test
    public void j14ResetProgressAfterConfirming() throws Exception {
        // Set directly to a non-zero value so that the reset's effect can be seen; j10 left
        // progress.full true.
        controller().gameState.stateFlags.mode = 2;
        open(-14, 9);
        open(-29, 30);
        Device.press(BACK);                     // no: nothing is reset
        assertTrue(Device.waitForScreen(9, 5000));
        assertEquals(2, controller().gameState.stateFlags.mode);
        open(-29, 30);
        Device.press(LEFT_SOFT);
        assertTrue(Device.waitForScreen(9, 5000));
        assertEquals(0, controller().gameState.stateFlags.mode);
        assertTrue(controller().gameState.stateFlags.enabled);
        assertFalse(controller().gameState.progress.full);
        Device.press(BACK);
        assertTrue(Device.waitForScreen(8, 5000));
    }

    @Test
    public void j15WithoutBrowserLaunchTheBuyLinkStaysInTheGame() throws Exception {
        // This class sets no properties file, so the yes answer finds canRequestPlatform false and
        // the game goes on.
        open(-23, 25);
        Device.press(LEFT_SOFT);                // yes: -25, but the app property is not set
        assertTrue(Device.waitForScreen(8, 5000));
        assertFalse(PlayField.game.canRequestPlatform);
        assertFalse(PlayField.game.quitting);
    }

    @Test
    public void j18OtherScreensOpenAndCloseBack() throws Exception {
        // Each path lists pairs of command and expected screen: {-13, 10, 26, 19} opens help (10),
        // then 19, and takes two BACKs home.
        int[][] paths = {{-12, 16}, {-13, 10, 26, 19}, {-13, 10, 21, 21}, {-13, 10, -20, 24}, {-13, 10, -19, 23},
                         {-24, 25}};
        for (int i = 0; i < paths.length; i++) {
            for (int k = 0; k < paths[i].length; k += 2) {
                open(paths[i][k], paths[i][k + 1]);
            }
            for (int k = 0; k < paths[i].length; k += 2) {
                Device.press(BACK);
            }
            assertTrue(Device.waitForScreen(8, 5000));
        }
        // The third path is the one showing screen 21.
        assertTrue("screen 21 marks the controls as shown", controller().gameState.stateFlags.rightDone);
    }

    /** The language from the options, after a round was left: the next screens' titles follow at once. */
    @Test
    public void k03LanguageFromTheOptionsShowsAtOnce() throws Exception {
        PlayTest.round(0);
        leaveRound();
        open(-14, 9);
        // The second child of the options screen's content panel holds its title text.
        NullTerminatedString before = ((TextItem) ((Panel) Device.shown().content).childAt(1)).text;
        open(-6, 17);
        while (Device.menu().selected != 0) {
            Device.press(UP);                   // Deutsch
        }
        Device.press(FIRE);
        assertTrue(Device.waitForScreen(9, 5000));
        // Waits for the rebuilt screen's menu, so its content is laid out before the title is
        // read.
        Device.menu();
        assertEquals(4, SettingsAccess.getLanguage());
        assertFalse(before.contentEquals(((TextItem) ((Panel) Device.shown().content).childAt(1)).text));
        Device.press(BACK);
        assertTrue(Device.waitForScreen(8, 5000));
    }

    @Test
    public void z13QuitAsksThenEndsTheGame() throws Exception {
        open(-15, 27);
        Device.press(BACK);                     // no: the game goes on
        assertTrue(Device.waitForScreen(8, 5000));
        tetrispop game = PlayField.game;
        open(-15, 27);
        // Last under name order: once the MIDlet ends, later tests would have no game to drive.
        Device.press(LEFT_SOFT);                // yes: -43 saves and ends the MIDlet
        assertTrue(game.quitting);
        assertNotSame(game, org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
