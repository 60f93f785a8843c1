import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;

/** Test helper: sets up MicroEmulator's headless device (screen, images, memory record stores) once. */
final class Device {
    static Common emulator;

    static synchronized Common start(String... args) throws Exception {
        if (emulator == null) {
            Headless headless = new Headless();
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            emulator = (Common) field.get(headless);
            List params = new ArrayList();
            params.add("--rms");
            params.add("memory");
            for (int i = 0; i < args.length; i++) {
                params.add(args[i]);
            }
            emulator.initParams(params, new DeviceEntry("Default device",
                    null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        }
        return emulator;
    }

    private Device() {
    }
}
