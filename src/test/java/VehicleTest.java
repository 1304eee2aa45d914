/*
 * Drives one game through the map view and then the ship, river craft and flying craft, each test
 * continuing from the previous one's position and travel mode. Flags are set directly to unlock
 * each vehicle, and assertAt checks world position and travel mode after scripted steps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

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
        GameHost.fixRandom(198);
    }

    @Test
    public void aMapViewOpensZoomsWithinFiveLevelsScrollsAndClosesBackToPlay() {
        // Key '0' opens state 16, the map view, with only the button at (199, 1) drawn.
        GameHost.press('0');
        GameHost.tick(3);
        assertEquals(16, Engine.screen.curState);
        assertEquals(0x0001, buttons());
        // Five taps there reach the far end, where only the button at (1, 1) is left; three taps
        // back, then two more after scrolling, return to the start.
        for (int i = 0; i < 5; i++) {
            GameHost.tap(199, 1);
            GameHost.tick(2);
        }
        assertEquals(0x0100, buttons());
        for (int i = 0; i < 3; i++) {
            GameHost.tap(1, 1);
            GameHost.tick(2);
        }
        int before = GameHost.pixel(52, 150);
        // Key -4 scrolls the view, so the pixel at (52, 150) changes.
        GameHost.press(-4);
        GameHost.tick(2);
        assertNotEquals(before, GameHost.pixel(52, 150));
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
        // Flag 16 enables the ship; from (2, 96), RR then U steps onto it and sets travel mode 2.
        GameBase.party.flags[16] = true;
        GameHost.steps("RR");
        GameHost.steps("U");
        assertEquals(2, GameBase.party.travelMode);
        GameHost.steps("RRR");
        assertEquals(7, GameBase.party.shipPos[0]);
        // Stepping down onto land leaves the party on foot at (7, 96) and the ship where it
        // stopped.
        GameHost.steps("D");
        assertAt(7, 96, 0);
        assertEquals(7, GameBase.party.shipPos[0]);
        assertEquals(95, GameBase.party.shipPos[1]);
    }

    @Test
    public void cRiverCraftOnRiverTilesOnceFlag43IsSet() {
        GameBase.party.flags[43] = true;
        GameHost.steps("LL");
        GameHost.tick(10);
        GameHost.settle(2);
        GameHost.steps("D");
        GameHost.tick(10);
        GameHost.settle(2);
        assertAt(5, 97, 0);
        GameHost.steps("D");
        GameHost.steps("RRRRRRRRRR");
        assertAt(15, 98, 1);
        // Mode 1 holds on both river columns and drops back to 0 on the step east of them.
        GameHost.steps("R");
        assertAt(16, 98, 1);
        GameHost.steps("R");
        assertAt(17, 98, 0);
    }

    @Test
    public void dFlyingCraftFliesOverAnythingAndLandsOnlyOnTheMeadow() {
        GameBase.party.flags[26] = true;
        GameHost.steps("LLLLLLLLLLLLLL");
        // Confirm then -4 at (3, 98) board the flying craft, mode 3.
        GameHost.press(-5);
        GameHost.press(-4);
        GameHost.tick(10);
        assertAt(3, 98, 3);
        GameHost.steps("RRRRRRRR");
        GameHost.steps("DD");
        // Confirm at (11, 100) keeps mode 3, as that cell is not meadow.
        GameHost.press(-5);
        GameHost.tick(10);
        assertAt(11, 100, 3);
        GameHost.steps("DDDDDD");
        // At (11, 106) the craft lands; the party then walks on and the craft stays at y 106.
        GameHost.press(-5);
        GameHost.tick(10);
        assertAt(11, 106, 0);
        assertEquals(106, GameBase.party.airshipPos[1]);
        GameHost.steps("D");
        assertAt(11, 107, 0);
    }

    private static void assertAt(int x, int y, int travelMode) {
        assertEquals(x, GameBase.party.position[0]);
        assertEquals(y, GameBase.party.position[1]);
        assertEquals(travelMode, GameBase.party.travelMode);
    }

    /** The map view's zoom buttons drawn: 0x0100 the one at (1, 1), 0x0001 the one at (199, 1). */
    private static int buttons() {
        // Each button's area is tested at one inner pixel for the grey 0x606060.
        return (GameHost.pixel(3, 3) == 0x606060 ? 0x0100 : 0) | (GameHost.pixel(201, 3) == 0x606060 ? 0x0001 : 0);
    }
}
