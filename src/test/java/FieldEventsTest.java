/*
 * Field events of a new game, run in name order: each test starts where the last one left the
 * party, in the town, in the dungeon or on the world map. Movement goes through GameHost.walk, and
 * a talk presses fire and confirms pages for a fixed 300 ticks. Private GameScreen state (actor
 * positions, dialogue mode, tiles) is read through reflection. The results are checked against map
 * ids, positions, text ids, flags, inventory and gold in the shared SaveData.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Field events of a new game: the town (stage 1) east of the start, its people and chests, the dungeon (stage 28). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldEventsTest {
    /**
     * The same object as GameBase.party, so reads see every change the game makes.
     */
    static SaveData party;

    @BeforeClass
    public static void newGame() {
        GameHost.startOnField(20);
        party = GameBase.party;
        GameHost.fixRandom(Integer.MAX_VALUE);  // no encounters; the wanderer heads east
    }

    /** Presses fire and confirms each page; returns the text id of every page shown. */
    static String talk() {
        // Text ids joined with a trailing space, e.g. "200 200 " for two pages of text 200.
        String pages = "";
        GameHost.press(-5);
        // Always 300 ticks, even after the last page, so the dialogue is over before the next
        // walk.
        for (int i = 0; i < 300; i++) {
            // Mode 3 is the state in which a page waits for confirmation; each such page is
            // recorded once, since the press moves past it.
            if (GameHost.field("dialogMode").equals(3)) {
                pages += GameHost.field("textId") + " ";
                GameHost.press(-5);
            }
            GameHost.tick(1);
        }
        return pages;
    }

    static int tile(int x, int y) throws Exception {
        // getTile is private and returns a Byte, hence the reflective call and the unboxing.
        java.lang.reflect.Method m = GameScreen.class.getDeclaredMethod("getTile", int.class, int.class);
        m.setAccessible(true);
        return ((Byte) m.invoke(Engine.screen, x, y)).intValue();
    }

    /**
     * Checks the map id from the party and x, y from the given cell: stagePos inside a stage,
     * position on the world map.
     */
    static void assertAt(int map, int x, int y, int[] cell) {
        assertEquals(map, party.mapId);
        assertEquals(x, cell[0]);
        assertEquals(y, cell[1]);
    }

    @Test
    public void a_theTownEntranceOpensTheTownAndItsDoorTheIndoorLayer() {
        GameHost.walk("RRR");
        assertEquals(2, Engine.screen.curState);
        assertAt(1, 7, 10, party.stagePos);
        // The door lies two steps up from (3, 7); stepping onto it sets layer 1, and one step down
        // goes back to 0.
        GameHost.walk("UUULLLL");
        assertAt(1, 3, 7, party.stagePos);
        GameHost.walk("UU");
        assertEquals(1, party.layer);
        GameHost.walk("D");
        assertEquals(0, party.layer);
    }

    @Test
    public void b_aVillagerTalksAPageAtATimeAndTheWandererMoves() {
        GameHost.walk("DL");
        // One villager speaks text 200 twice, one page per fire press.
        assertEquals("200 200 ", talk());
        // Actor 1, the wanderer, has moved east of column 10.
        assertTrue(((int[]) GameHost.field("actorTileX"))[1] > 10);
    }

    @Test
    public void c_aLineChangesOnceTheGuardHasSpokenWhoStepsAsideAndBack() {
        // The first speaker at (12, 7) says 202.
        GameHost.walk("RRRRRRRRRU");
        assertAt(1, 12, 7, party.stagePos);
        assertEquals("202 ", talk());
        // The second speaker sets flags[60] with text 204 and moves actor 3 to x 5.
        GameHost.walk("LLLLLLLD");
        assertFalse(party.flags[60]);
        // x is fetched before the talk and read after it, so the check relies on that array being
        // updated in place.
        int[] x = (int[]) GameHost.field("actorTileX");
        assertEquals("204 ", talk());
        assertTrue(party.flags[60]);
        assertEquals(5, x[3]);
        GameHost.walk("RRRRRRRU");
        // Back at the first speaker, the line is now 203 instead of 202.
        assertEquals("203 ", talk());
    }

    @Test
    public void d_theCatHidesAndComesBack() {
        GameHost.walk("LLLDD");
        assertAt(1, 9, 8, party.stagePos);
        // The cat reacts to the fire press and then hides: within 30 ticks entity 4 turns
        // inactive, and it is active again 30 ticks later.
        GameHost.press(-5);
        GameHost.tick(60);
        GameHost.press(-5);
        int[] active = (int[]) GameHost.field("entityActive");
        for (int i = 0; i < 30 && active[4] != 0; i++) {
            GameHost.tick(1);
        }
        assertEquals(0, active[4]);
        GameHost.tick(30);
        assertTrue(active[4] != 0);
    }

    @Test
    public void e_chestsGiveTheirItemOrGoldOnceAndOpenTheirPartners() throws Exception {
        GameHost.walk("ULLLLLLUUU");
        assertAt(1, 3, 4, party.stagePos);
        GameHost.walk("U");
        // Slot 0 holds the potions, and the first chest adds one to its count.
        int potions = party.inventory[0][1], gold = party.gold;
        assertEquals("54 ", talk());
        assertEquals(potions + 1, party.inventory[0][1]);
        // The opened chest's tile at (3, 3) becomes 46.
        assertEquals(46, tile(3, 3));
        // A second talk gives text 55 and no further potion.
        assertEquals("55 ", talk());
        assertEquals(potions + 1, party.inventory[0][1]);
        GameHost.walk("RU");
        // The next chest gives 50 gold with text 58.
        assertEquals("58 ", talk());
        assertEquals(gold + 50, party.gold);
    }

    @Test
    public void f_aFullInventoryLeavesAChestShutAndAPartnerOpensWithIt() throws Exception {
        GameHost.walk("LDDDRRRRRRRRUUU");
        assertAt(1, 11, 4, party.stagePos);
        GameHost.walk("LU");
        short[][] inv = party.inventory;
        // Every empty slot gets id 10 with its count left as it was, so no slot is free.
        for (int i = 0; i < inv.length; i++) {
            if (inv[i][0] == 0) {
                inv[i][0] = 10;
            }
        }
        // With no free slot the chest shows 59 and itemFlags[100] stays clear.
        assertEquals("59 ", talk());
        assertFalse(party.itemFlags[100]);
        // Freeing the last slot lets the same chest open: text 54, itemFlags[107] set, tile (12,
        // 3) at 46.
        inv[inv.length - 1][0] = inv[inv.length - 1][1] = 0;
        assertEquals("54 ", talk());
        assertTrue(party.itemFlags[107]);
        assertEquals(46, tile(12, 3));
    }

    @Test
    public void g_theSageRaisesEveryClassBySix() {
        GameHost.walk("RDDDLLLDDDRRRR");
        assertAt(1, 12, 10, party.stagePos);
        GameHost.walk("U");
        // Two pages, 206 and 207, after which every member's classId is 6 or more.
        assertEquals("206 207 ", talk());
        for (int i = 0; i < 4; i++) {
            assertTrue(party.members[i].classId >= 6);
        }
    }

    @Test
    public void h_theExitLeadsBesideTheEntranceAndTheDungeonFloorHurtsAndFlashes() {
        GameHost.walk("LLLLLD");
        // The exit puts the party on the world map at (5, 97), and three steps east enter stage 28
        // at (2, 1).
        assertAt(0, 5, 97, party.position);
        GameHost.walk("RRR");
        assertAt(28, 2, 1, party.stagePos);
        PartyMember[] m = party.members;
        // Leader at 1 HP, second member at 10, third's HP kept for comparison.
        m[0].hp = 1;
        m[1].hp = 10;
        int hp = m[2].hp;
        // One step down onto the floor; within 20 ticks the pixel at (119, 161) reads 0xffff00 in
        // exactly one tick.
        GameHost.press(-2);
        int flash = 0;                                  // the leader drawn in its tint 2 for a tick
        for (int i = 0; i < 20; i++) {
            GameHost.tick(1);
            flash += GameHost.pixel(119, 161) == 0xffff00 ? 1 : 0;
        }
        assertEquals(1, flash);
        GameHost.tick(40);
        // After the floor's effect the leader stays at 1, the second member drops from 10 to 8 and
        // the third loses 1.
        assertEquals(1, m[0].hp);
        assertEquals(8, m[1].hp);
        assertEquals(hp - 1, m[2].hp);
        assertTrue(GameBase.isSoundPlaying(1, 6));
    }

    @Test
    public void i_theGuideTakesThePartyFromTheTownToTheDungeon() {
        GameHost.walk("UL");
        GameHost.walk("LLLUU");
        GameHost.walk("UUUUUUUUUR");
        assertAt(1, 8, 1, party.stagePos);
        // Text 220, after which the party stands in stage 28 at (2, 1) with the field showing.
        assertEquals("220 ", talk());
        assertEquals(2, Engine.screen.curState);
        assertAt(28, 2, 1, party.stagePos);
    }

    @Test
    public void j_theGuardsBattleEndsOnTheFieldAndHisScriptGoesOn() {
        GameHost.walk("RRRRRDD");
        assertAt(28, 7, 3, party.stagePos);
        for (int i = 0; i < 4; i++) {
            // 999 HP for each member so that the battle is won.
            party.members[i].hp = party.members[i].maxHp = 999;
        }
        int gold = party.gold;
        String states = "", pages = "";
        GameHost.press(-5);
        // Fire is pressed every tick until text 210 has been seen, 600 ticks at most; states
        // records each change of curState once.
        for (int i = 0; i < 600 && !pages.endsWith("210 "); i++) {
            if (GameHost.field("dialogMode").equals(3)) {
                pages += GameHost.field("textId") + " ";
            }
            GameHost.press(-5);
            int s = Engine.screen.curState;
            if (!states.endsWith(" " + s)) {
                states += " " + s;
            }
        }
        assertEquals("209 210 ", pages);                   // the flash between them waits for the wipe
        assertEquals(0xffffff, GameHost.field("fillColor"));
        assertEquals(" 2 3 4 51 5 24 6 2", states);     // 3 passes through 50 in its own tick
        assertEquals(gold + 110, party.gold);               // formation 8: an Ogre and a Wolf
        assertAt(28, 7, 3, party.stagePos);
    }
}
