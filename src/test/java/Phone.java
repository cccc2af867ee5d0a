import javax.microedition.lcdui.Display;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GunMidlet once in this JVM under MicroEmulator and drives its GameCanvas with the
 * handset's key codes.
 */
final class Phone {
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;

    static GameCanvas canvas;

    static GameCanvas start() throws InterruptedException {
        if (canvas == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--device", "gun/device.xml", "GunMidlet"});
            for (int i = 0; i < 200 && canvas == null; i++) {
                Thread.sleep(50);
                canvas = (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
            }
        }
        return canvas;
    }

    static void press(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    /** Waits up to seconds for the screen state, failing the test otherwise. */
    static void waitFor(int state, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 20 && canvas.screenState != state; i++) {
            Thread.sleep(50);
        }
        org.junit.Assert.assertEquals(state, canvas.screenState);
    }

    static void ticks(int count) throws InterruptedException {
        Thread.sleep(count * 100L + 50);
    }
}
