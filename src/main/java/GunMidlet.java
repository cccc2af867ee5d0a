import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet: shows the one GameCanvas and starts its thread on the first start.
 */
public final class GunMidlet extends MIDlet {
    private GameCanvas canvas;

    protected final void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.startThread();
        }
    }

    protected final void pauseApp() {
    }

    /**
     * GameCanvas calls this once its run loop has ended.
     */
    protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        notifyDestroyed();
    }
}
