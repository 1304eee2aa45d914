import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
    @Test
    public void theStartShowsTheFullScreenCanvasAndRunsTheGameScreen() {
        GameHost.start("GameMidlet");
        Displayable shown = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        assertTrue(shown instanceof Engine);
        assertEquals(240, shown.getWidth());
        assertEquals(320, shown.getHeight());
        assertTrue(Engine.screen instanceof GameScreen);
    }
}
