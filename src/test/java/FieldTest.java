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
        GameHost.steps("U");
        assertAt(2, 96);
        GameHost.steps("L");
        assertAt(1, 96);
        GameHost.steps("LL");
        assertAt(255, 96);
    }

    private static void assertAt(int x, int y) {
        assertEquals(x, GameBase.party.position[0]);
        assertEquals(y, GameBase.party.position[1]);
    }
}
