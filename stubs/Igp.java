/*
 * init only keeps the screen size, which paint uses to fill the screen black and centre the
 * caption in white; pointer handlers do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the in-game promotion ("more games") service, which is an ad service and is not
 * rebuilt here. It reports itself available, opens no network connection, and shows a plain
 * screen with the text it was opened with until the player goes back.
 */
final class Igp {

    private static int width;

    private static int height;

    private static String text = "";

    static void init(GloftASC2 midlet, Display display, int screenWidth, int screenHeight) {
        width = screenWidth;
        height = screenHeight;
    }

    static boolean isReady() {
        return true;
    }

    static boolean isAvailable() {
        return true;
    }

    // There is no link to follow.
    static boolean isLinkAvailable() {
        return false;
    }

    static void open(String caption, int language) {
        text = caption;
    }

    static void open() {
        text = "";
    }

    static void paint(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(0xffffff);
        g.drawString(text, width / 2, height / 2, Graphics.TOP | Graphics.HCENTER);
    }

    // Select (25) or the right soft key (26) leaves the screen.
    static boolean handleKey(int action) {
        return action == 25 || action == 26;
    }

    static void pointerPressed(int x, int y) {
    }

    static void pointerReleased(int x, int y) {
    }

    static void pointerDragged(int x, int y) {
    }
}
