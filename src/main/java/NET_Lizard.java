import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It builds the canvas once; all start-up work runs later on the canvas's own thread.
 */
public class NET_Lizard extends MIDlet {
    // midlet and instance are two names for the same object
    static NET_Lizard instance;
    static NET_Lizard midlet;
    static GameCanvas canvas;
    final Random random = new Random();
    private static boolean quitting;

    public NET_Lizard() {
        instance = this;
        midlet = this;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
            // show() makes the canvas current and then starts the game thread
            canvas.show();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {
        // the same as leaving the screen: sounds stop and the next key press resumes
        if (canvas != null) {
            canvas.hideNotify();
        }
    }

    protected void destroyApp(boolean unconditional) {
        // onHide saves if allowed and ends the game loop, whose teardown then calls quit()
        if (canvas != null) {
            canvas.onHide();
        }
    }

    /**
     * Ends the MIDlet. Called on the game thread, at the end of run() or when start-up asks to exit,
     * so it must not wait for that thread. A second call does nothing.
     */
    static void quit() {
        if (quitting) {
            return;
        }
        quitting = true;
        if (canvas != null) {
            canvas.destroyed = true;
        }
        midlet.notifyDestroyed();
    }
}
