import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test helper: MicroEmulator's headless device (screen, images, memory record stores), set up
 * once; the MIDlet runs on the system class loader, so tests see its statics.
 */
final class Device {
    static Common emulator;
    static boolean started;
    static String jad;      // app properties (a JAD file), set before start

    static synchronized Common start() throws Exception {
        if (emulator == null) {
            Headless headless = new Headless();
            // Headless keeps its Common in a private field, which is read here so the tests drive
            // the very instance it built.
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            emulator = (Common) field.get(headless);
            List params = new ArrayList();
            // Record stores live in memory, so every JVM starts with no saved settings, as a new
            // player would.
            params.add("--rms");
            params.add("memory");
            params.add("--usesystemclassloader");
            // jad counts only before the first start; the emulator is built once per JVM.
            if (jad != null) {
                params.add("--propertiesjad");
                params.add(jad);
            }
            // The name of the MIDlet class to run.
            params.add("tetrispop");
            emulator.initParams(params, new DeviceEntry("Default device",
                    null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        }
        return emulator;
    }

    /** Starts the MIDlet once, as the emulator starts it. */
    static synchronized void startGame() throws Exception {
        // Later calls in the same JVM do not restart the game, so all test classes share one
        // running game and its state.
        if (!started) {
            start().initMIDlet(true);
            started = true;
        }
    }

    /** The screen on top, once the controller runs. */
    static GameScreen shown() {
        // Null until the registry and the controller exist, so the waiting loops can poll from the
        // very start.
        GameController controller = PlayField.registry == null ? null : PlayField.registry.current;
        return controller == null || controller.gameState == null ? null : controller.gameState.orders.shown;
    }

    /** The shown screen's menu, which is found just after its layout (up to 5 s). */
    static ListMenu menu() throws InterruptedException {
        // Polls every 50 ms, 100 times at most. After that the menu can still be null.
        for (int waited = 0; shown().menu == null && waited < 5000; waited += 50) {
            Thread.sleep(50);
        }
        return shown().menu;
    }

    /** Waits up to ms for the screen with this id to be shown. */
    static boolean waitForScreen(int id, int ms) throws InterruptedException {
        for (int waited = 0; waited < ms; waited += 50) {
            GameScreen screen = shown();
            // A screen with no content has not been laid out yet and does not count as shown.
            if (screen != null && screen.screenId == id && screen.content != null) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** A key pressed and released on the game's canvas. */
    static void press(int keyCode) throws InterruptedException {
        PlayField.canvas.keyPressed(keyCode);
        // The 100 ms after each edge lets the game loop see the press and the release as separate
        // events.
        Thread.sleep(100);
        PlayField.canvas.keyReleased(keyCode);
        Thread.sleep(100);
    }

    private Device() {
    }
}
