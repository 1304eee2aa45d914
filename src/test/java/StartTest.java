/*
 * Starts the game MIDlet in the emulator and, by bounded polling, checks that the display comes to
 * show the 240×320 Engine canvas holding a GameScreen, and that the screen's state then reaches 2
 * with no key pressed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
    @Test
    public void theStartShowsTheFullScreenCanvasAndItsLoopReachesTheField() throws InterruptedException {
        GameHost.start("GameMidlet");
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        // At most 100 waits of 50 ms, about 5 s, so a start that never shows a canvas fails the
        // assertions below instead of hanging.
        for (int i = 0; i < 100 && display.getCurrent() == null; i++) {
            Thread.sleep(50); // the emulator shows the MIDlet's canvas on its own thread
        }
        Displayable shown = display.getCurrent();
        assertTrue(shown instanceof Engine);
        assertEquals(240, shown.getWidth());
        assertEquals(320, shown.getHeight());
        assertTrue(Engine.screen instanceof GameScreen);
        for (int i = 0; i < 400 && Engine.screen.curState != 2; i++) {
            Thread.sleep(50); // the MIDlet's own loop ticks every 66 ms
        }
        assertEquals(2, Engine.screen.curState);
    }
}
