/*
 * Lifecycle wrapper around one GameScreen: the constructor builds it, startApp shows and starts it
 * on first launch, pauseApp pauses it before reporting the pause, destroyApp stops it, and exit
 * destroys it and then reports destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {

    public GameMIDlet() {
        canvas = new GameScreen(this);
    }

    public void startApp() {
        Displayable displayable;
        // A null current screen marks the first launch; later calls show whatever screen was
        // current again and resume the canvas.
        if ((displayable = Display.getDisplay(this).getCurrent()) == null) {
            Display.getDisplay(this).setCurrent(canvas);
            canvas.start();
        } else {
            Display.getDisplay(this).setCurrent(displayable);
            if (canvas != null)
                canvas.resume();
        }
    }

    public void pauseApp() {
        if (canvas != null)
            canvas.pause();
        notifyPaused();
    }

    public void destroyApp(boolean flag) {
        if (canvas != null)
            canvas.stop();
    }

    public final void exit() {
        destroyApp(false);
        notifyDestroyed();
    }

    public GameScreen canvas = null;
}
