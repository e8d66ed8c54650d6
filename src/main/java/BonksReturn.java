/*
 * On first start, stores this MIDlet in a static field and starts a BonksCanvas; the static
 * helpers use that stored instance to exit or open URLs.
 */
import javax.microedition.midlet.MIDlet;

public class BonksReturn extends MIDlet {
    private static BonksReturn instance = null;
    private static BonksCanvas canvas = null;

    public final void startApp() {
        // startApp runs again on resume after a pause, so this guard keeps a second canvas from
        // being created.
        if (instance == null) {
            instance = this;
            canvas = new BonksCanvas(this);
            canvas.start();
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
    }

    public static final void exitApp() {
        instance.notifyDestroyed();
    }

    public static final boolean openUrl(String url) {
        try {
            instance.platformRequest(url);
        } catch (Exception e) {
            // Any exception from platformRequest is reported as false.
            return false;
        }
        return true;
    }
}
