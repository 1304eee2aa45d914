import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.app.Headless;

/**
 * Test host: the emulator's headless device (240x320, RMS in memory) with a MIDlet that joins
 * Engine and GameScreen exactly as GameMidlet does, but leaves the ticks to the test.
 */
public class GameHost extends MIDlet {
    static Engine engine;

    /** Starts the headless emulator with MIDlet class midlet; once per test JVM. */
    static void start(String midlet) {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "240", "320", midlet});
    }

    /** A new game joined as GameMidlet joins it, with the ticks left to the test. */
    static void startGame() {
        start("GameHost");
    }

    protected void startApp() {
        engine = new Engine();
        Display.getDisplay(this).setCurrent(engine);
        Engine.screen = new GameScreen();
    }

    /** Runs n ticks. */
    static void tick(int n) {
        for (int i = 0; i < n; i++) {
            Engine.step();
        }
    }

    /** Presses and releases key code between two ticks, then runs one tick. */
    static void press(int code) {
        engine.keyPressed(code);
        engine.keyReleased(code);
        tick(1);
    }

    /** Taps (x, y), then runs one tick. */
    static void tap(int x, int y) {
        engine.pointerPressed(x, y);
        engine.pointerReleased(x, y);
        tick(1);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
