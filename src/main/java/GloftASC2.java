/*
 * Starts the game as a MIDlet: the first startApp builds the GameCanvas, shows it and runs it on a
 * new thread; later calls resume it, pauseApp hides it, and destroyApp stops the music first.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the one GameCanvas, makes it current and runs its frame loop on a thread.
 */
public final class GloftASC2 extends MIDlet {

    /**
     * Set in the constructor, before startApp can run.
     */
    static GloftASC2 instance;

    // The lcdui Display; the promotion service gets it at boot.
    static Display display;

    private GameCanvas canvas;

    public GloftASC2() {
        instance = this;
    }

    protected void startApp() {
        display = Display.getDisplay(this);
        // Only the first startApp starts the loop; a later one, after a pause, resumes the canvas
        // that is still current.
        if (canvas == null) {
            canvas = new GameCanvas();
            display.setCurrent(canvas);
            new Thread(canvas).start();
        } else {
            canvas.resumeGame();
        }
    }

    protected void pauseApp() {
        canvas.hideNotify();
    }

    public void destroyApp(boolean unconditional) {
        GameCanvas.stopMusic();
        notifyDestroyed();
    }
}
