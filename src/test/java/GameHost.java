import java.util.Random;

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

    /** A new game, ticked until the field shows (300 ticks at most), then n ticks more. */
    static void startOnField(int n) {
        startGame();
        tickUntil(2, 300);
        tick(n);
    }

    /** Ticks until Engine.screen.curState is state, max ticks at most. */
    static void tickUntil(int state, int max) {
        for (int i = 0; i < max && Engine.screen.curState != state; i++) {
            tick(1);
        }
    }

    /** Ticks until Engine.step() returns 1 (the game is over), max ticks at most; returns the last result. */
    static int stepUntilEnd(int max) {
        int r = 0;
        for (int i = 0; i < max && r != 1; i++) {
            r = Engine.step();
        }
        return r;
    }

    /** Ticks until the field shows its menu label again (a load or a dialogue is over), then n ticks more. */
    static void settle(int n) {
        for (int i = 0; i < 300 && GameBase.rightSoftKey != 154; i++) {
            tick(1);
        }
        tick(n);
    }

    /** Makes the game's random numbers n: GameBase.random's nextInt() returns n from now on. */
    static void fixRandom(final int n) {
        GameBase.random = new Random() {
            public int nextInt() {
                return n;
            }
        };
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

    /** Presses keys given as letters, U D L R, F fire, B back (-7), ticking n after each. */
    static void keys(String s, int n) {
        for (int i = 0; i < s.length(); i++) {
            press(-1 - "UDLRF-B".indexOf(s.charAt(i)));
            tick(n);
        }
    }

    /** Steps: U D L R, each the key's tick, the rest of the step and the step's after-effects. */
    static void steps(String s) {
        keys(s, 8);
    }

    /** Steps: U D L R; then waits for any map change to settle. */
    static void walk(String s) {
        steps(s);
        tick(60);
    }

    /** The value of GameScreen's private field name on Engine.screen. */
    static Object field(String name) {
        try {
            java.lang.reflect.Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(Engine.screen);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The colour (0xRRGGBB) of pixel (x, y) of the last frame drawn. */
    static int pixel(int x, int y) {
        int[] p = new int[1];
        Engine.backgroundImage.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0] & 0xffffff;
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
