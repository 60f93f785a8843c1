import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * With Browser-Launch-Enabled=1 the more-games link goes to platformRequest and the game quits.
 * Force-Locale auto-en gives English where the phone's language is none the game has.
 */
public class LinkTest {

    @BeforeClass
    public static void start() throws Exception {
        // "xx" names no language the game has, so Force-Locale's auto-en choice applies.
        System.setProperty("microedition.locale", "xx");
        Device.jad = "src/test/resources/links.jad";
        Device.startGame();
    }

    @Test
    public void moreGamesLinkLeavesTheGame() throws Exception {
        assertTrue(Device.waitForScreen(6, 10000));
        // English is reported as locale 5.
        assertEquals(5, PlayField.getLocale());
        Device.press(MenuTest.LEFT_SOFT);
        assertTrue(Device.waitForScreen(8, 20000));
        // The more-games item opens its confirmation, screen 25.
        MenuTest.open(-24, 25);
        tetrispop game = PlayField.game;
        Device.press(MenuTest.LEFT_SOFT);       // yes: -26
        assertEquals("http://example.com/more-games", game.platformUrl);
        assertTrue(game.quitting);
        // Once the game quits, the emulator no longer holds this MIDlet as current.
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
    }
}
