/*
 * Runs the game as a MIDlet: the first startApp creates GameWorld and makes it current, and later
 * startApp and pauseApp calls pass on to its showNotify and hideNotify.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: creates the game canvas once and shows it. */
public final class GloftWWGU extends MIDlet {
    static GloftWWGU instance;
    private GameWorld canvas;

    public GloftWWGU() {
        instance = this;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameWorld();
            Display.getDisplay(this).setCurrent(canvas);
        } else {
            canvas.showNotify();
        }
    }

    protected void pauseApp() {
        canvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * Goes through instance, so it needs the constructor to have run.
     */
    static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
