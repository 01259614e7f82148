/*
 * Stand-in for the promotion portal (an ad service) that the game's menu links to. It is not
 * rebuilt: it is always available, shows a plain page, and select or back returns to the menu.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class FeatureGate {
    private static String caption = "";

    public static void init(MIDlet midlet, Canvas canvas, int width, int height) {
    }

    public static boolean isAvailable() {
        return true;
    }

    public static void show(String loadingText, int language) {
        caption = loadingText == null ? "" : loadingText;
    }

    /** Select (25) or back (26) leaves the page; any other code stays. */
    public static boolean handleKey(int code) {
        return code == 25 || code == 26;
    }

    public static void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        g.setColor(0xffffff);
        g.setFont(Font.getDefaultFont());
        g.drawString(caption, 64, 56, Graphics.HCENTER | Graphics.TOP);
    }
}
