/*
 * Builds a headless MicroEmulator context once, with a no-UI display, J2SE input, display and
 * fonts, and resources from the test class path. It then starts a resizable 240x320 default device
 * through Common, so that Image and Graphics work in tests. level clears the alternate layout,
 * draw offset and screen effect before loading a map at that screen size, and rgb reads one pixel
 * back.
 */
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.Image;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Sets up MicroEmulator's J2SE device once, headless and 240x320, so that Image and Graphics
 * work in tests, and loads levels with the game's globals reset.
 */
final class Device {

    private static boolean ready;

    /**
     * Synchronized with the ready flag, so tests on several threads set the device up once; later
     * calls return at once.
     */
    static synchronized void init() {
        if (ready) {
            return;
        }
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent component = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return component;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            // Resources resolve against the test class path, the same place the game's own loads
            // read from.
            public InputStream getResourceAsStream(String name) {
                return Device.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        List<String> params = new ArrayList<String>();
        params.add("--resizableDevice");
        params.add("240");
        params.add("320");
        // The params ask for a resizable device sized 240x320, matching the images the tests
        // create.
        new Common(context).initParams(params,
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        // Set only after initParams returns, so a setup that throws is tried again on the next
        // call.
        ready = true;
    }

    /**
     * Loads map m for the 240x320 screen, with the alternate layout, draw offset and screen
     * effect off.
     */
    static void level(int map) throws Exception {
        init();
        // These statics outlive a test; clearing them before the load keeps one test's settings
        // out of the next.
        GameWorld.altLayout = false;
        GameWorld.drawOffsetEnabled = false;
        Effect.mode = 0;
        GameWorld.loadLevel(map, 240, 320);
    }

    /** Returns the pixel at x, y as 0xRRGGBB. */
    static int rgb(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        // Masking drops the alpha byte, leaving a value to compare with the colour tables.
        return pixel[0] & 0xFFFFFF;
    }
}
