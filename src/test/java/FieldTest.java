import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A new game on the world map: the party starts at (2, 96) on the north coast, sea to the north. */
public class FieldTest {
    @Test
    public void aNewGameWalksOnTheWorldMapAndWrapsAtItsEdge() {
        GameHost.startGame();
        GameHost.tick(20);
        assertEquals(2, Engine.screen.curState);
        assertAt(2, 96);
        walk(-1);
        assertAt(2, 96);
        walk(-3);
        assertAt(1, 96);
        walk(-3);
        walk(-3);
        assertAt(255, 96);
    }

    /** One step: the key's tick, the rest of the step and the step's after-effects. */
    private static void walk(int key) {
        GameHost.press(key);
        GameHost.tick(8);
    }

    private static void assertAt(int x, int y) {
        assertEquals(x, GameBase.party.position[0]);
        assertEquals(y, GameBase.party.position[1]);
    }
}
