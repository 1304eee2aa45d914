import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The world-map view and the vehicles, one game in order: ship at (4, 95) by the coast, flying craft
 * at (3, 98), the river at x 15-16, the meadow (tiles 10/11) south of the mountains; no encounters.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VehicleTest {
    @BeforeClass
    public static void newGame() {
        GameHost.startGame();
        GameHost.tick(40);
        GameBase.random = new Random() {
            public int nextInt() {
                return 198;
            }
        };
    }

    @Test
    public void aMapViewOpensZoomsWithinFiveLevelsScrollsAndClosesBackToPlay() {
        GameHost.press('0');
        GameHost.tick(3);
        assertEquals(16, Engine.screen.curState);
        assertEquals(0x0001, buttons());
        for (int i = 0; i < 5; i++) {
            GameHost.tap(199, 1);
            GameHost.tick(2);
        }
        assertEquals(0x0100, buttons());
        for (int i = 0; i < 3; i++) {
            GameHost.tap(1, 1);
            GameHost.tick(2);
        }
        int before = pixel(52, 150);
        GameHost.press(-4);
        GameHost.tick(2);
        assertNotEquals(before, pixel(52, 150));
        for (int i = 0; i < 2; i++) {
            GameHost.tap(1, 1);
            GameHost.tick(2);
        }
        assertEquals(0x0001, buttons());
        GameHost.press(-7);
        GameHost.tick(3);
        assertEquals(2, Engine.screen.curState);
        assertAt(2, 96, 0);
    }

    @Test
    public void bShipIsBoardedFromTheCoastSailsAndLeavesThePartyOnAnotherCoast() {
        GameBase.party.eventFlags[16] = true;
        walk(-4, 2);
        walk(-1, 1);
        assertEquals(2, GameBase.party.travelMode);
        walk(-4, 3);
        assertEquals(7, GameBase.party.altSpawnA[0]);
        walk(-2, 1);
        assertAt(7, 96, 0);
        assertEquals(7, GameBase.party.altSpawnA[0]);
        assertEquals(95, GameBase.party.altSpawnA[1]);
    }

    @Test
    public void cRiverCraftOnRiverTilesOnceFlag43IsSet() {
        GameBase.party.eventFlags[43] = true;
        walk(-3, 2);
        settle();
        walk(-2, 1);
        settle();
        assertAt(5, 97, 0);
        walk(-2, 1);
        walk(-4, 10);
        assertAt(15, 98, 1);
        walk(-4, 1);
        assertAt(16, 98, 1);
        walk(-4, 1);
        assertAt(17, 98, 0);
    }

    @Test
    public void dFlyingCraftFliesOverAnythingAndLandsOnlyOnTheMeadow() {
        GameBase.party.eventFlags[26] = true;
        walk(-3, 14);
        GameHost.press(-5);
        GameHost.press(-4);
        GameHost.tick(10);
        assertAt(3, 98, 3);
        walk(-4, 8);
        walk(-2, 2);
        GameHost.press(-5);
        GameHost.tick(10);
        assertAt(11, 100, 3);
        walk(-2, 6);
        GameHost.press(-5);
        GameHost.tick(10);
        assertAt(11, 106, 0);
        assertEquals(106, GameBase.party.altSpawnB[1]);
        walk(-2, 1);
        assertAt(11, 107, 0);
    }

    /** n steps: each the key's tick, the rest of the step and its after-effects. */
    private static void walk(int key, int n) {
        for (int i = 0; i < n; i++) {
            GameHost.press(key);
            GameHost.tick(8);
        }
    }

    /** Ticks until a map change has finished and play resumes (the menu soft key is back). */
    private static void settle() {
        GameHost.tick(10);
        for (int i = 0; i < 300 && GameBase.rightSoftKey != 154; i++) {
            GameHost.tick(1);
        }
        GameHost.tick(2);
    }

    private static void assertAt(int x, int y, int travelMode) {
        assertEquals(x, GameBase.party.position[0]);
        assertEquals(y, GameBase.party.position[1]);
        assertEquals(travelMode, GameBase.party.travelMode);
    }

    private static int pixel(int x, int y) {
        int[] p = new int[1];
        Engine.backgroundImage.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0] & 0xffffff;
    }

    /** The map view's zoom buttons drawn: 0x0100 the one at (1, 1), 0x0001 the one at (199, 1). */
    private static int buttons() {
        return (pixel(3, 3) == 0x606060 ? 0x0100 : 0) | (pixel(201, 3) == 0x606060 ? 0x0001 : 0);
    }
}
