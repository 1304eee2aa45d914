import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start the host calls: makes the full-screen Engine canvas current, creates the
 * GameScreen and runs the tick loop (one tick = 66 ms) until the screen reports 1.
 */
public final class GameMidlet extends MIDlet implements Runnable {
    private Thread loop;

    protected void startApp() {
        if (loop == null) {
            Display.getDisplay(this).setCurrent(new Engine());
            Engine.screen = new GameScreen();
            loop = new Thread(this);
            loop.start();
        }
    }

    public void run() {
        try {
            while (true) {
                long start = System.currentTimeMillis();
                if (Engine.step() == 1) {
                    break;
                }
                long wait = 66 - (System.currentTimeMillis() - start);
                if (wait > 0) {
                    Thread.sleep(wait);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        notifyDestroyed();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
