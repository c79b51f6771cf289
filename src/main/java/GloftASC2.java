import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the one GameCanvas, makes it current and runs its frame loop on a thread.
 */
public final class GloftASC2 extends MIDlet {

    static GloftASC2 instance;

    // The lcdui Display; the promotion service gets it at boot.
    static javax.microedition.lcdui.Display display;

    private GameCanvas canvas;

    public GloftASC2() {
        instance = this;
    }

    protected void startApp() {
        display = javax.microedition.lcdui.Display.getDisplay(this);
        // A later startApp after a pause shows the same canvas again; only the first one starts
        // the loop.
        if (canvas == null) {
            canvas = new GameCanvas();
            display.setCurrent(canvas);
            new Thread(canvas).start();
        } else {
            display.setCurrent(canvas);
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
