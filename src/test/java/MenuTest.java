import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The field menu of a new game, opened from the field with the back key. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static PartyMember ari, bo, cai, dee;

    @BeforeClass
    public static void newGame() {
        GameHost.startOnField(0);
        PartyMember[] m = GameBase.party.members;
        ari = m[0];
        bo = m[1];
        cai = m[2];
        dee = m[3];
    }

    /** Presses keys: U D R up down right, F confirm, B back; then ticks through any animation. */
    static void keys(String s) {
        GameHost.keys(s, 0);
        GameHost.tick(20);
    }

    static void open() {
        for (int i = 0; i < 100 && Engine.screen.curState == 2; i++) {
            keys("B");
        }
        assertEquals(8, Engine.screen.curState);
    }

    static void close() {
        while (Engine.screen.curState == 8) {
            keys("B");
        }
        assertEquals(2, Engine.screen.curState);
    }

    static void assertRefused() {
        assertTrue(GameBase.isSoundPlaying(1, 2));
        GameBase.stopSound(1);
    }

    @Test
    public void a_theBackKeyOpensTheMenuAndClosesIt() {
        open();
        close();
    }

    @Test
    public void b_aPotionHealsTheChosenMember() {
        open();
        keys("FFFFF");
        close();
        assertEquals(35, ari.hp);
        assertEquals(4, GameBase.party.inventory[0][1]);
    }

    @Test
    public void c_aHealSpellSpendsACharge() {
        ari.hp = 10;
        open();
        keys("DFDDFFFF");
        close();
        assertTrue(ari.hp >= 22);
        assertEquals(3, cai.spellUses[0]);
    }

    @Test
    public void d_equippingPutsTheOldWeaponBack() {
        open();
        keys("DDFFFFF");
        close();
        assertEquals(11 - 7, ari.weaponId);
        assertTrue(GameBase.findInventorySlot(11) < 0);
        assertEquals(1, GameBase.party.inventory[GameBase.findInventorySlot(8)][1]);
    }

    @Test
    public void e_twoMembersSwapPlaces() {
        open();
        keys("DDDDFFDF");
        close();
        assertSame(bo, GameBase.party.members[0]);
        assertSame(ari, GameBase.party.members[1]);
    }

    @Test
    public void f_whatWouldDoNothingIsRefused() {
        open();
        keys("FFDDDDDFF");
        assertRefused(); // an empty slot
        keys("BBFFFF");
        assertRefused(); // a potion on a member with full HP (Bo, first now)
        bo.statusBits = 1;
        bo.hp = 0;
        keys("F");
        assertRefused(); // on a dead member
        keys("BBBDFF");
        assertRefused(); // magic for a dead member
        cai.spellUses[0] = 0;
        keys("DDFFF");
        assertRefused(); // no charges
        keys("BBDFFF");
        assertRefused(); // Fire, for battles only
        keys("DDDDF");
        assertRefused(); // Return (level 5) on the world map
        keys("BBBUFRRFFF");
        assertRefused(); // the Lamp in the wrong place
        close();
        assertEquals(0, bo.hp);
        assertEquals(4, GameBase.party.inventory[0][1]);
        assertEquals(2, dee.spellUses[0]);
        assertTrue(!GameBase.party.flags[40]);
    }

    @Test
    public void g_anOptionIsSwitchedOnAndOff() {
        open();
        keys("DDDDDFDDDF");
        assertEquals(1, GameBase.options[5]);
        keys("F");
        assertEquals(0, GameBase.options[5]);
        close();
    }

    /** Steps n times in direction d (U D L R), aboard or on foot. */
    static void steps(char d, int n) {
        for (int i = 0; i < n; i++) {
            GameHost.steps("" + d);
        }
    }

    @Test
    public void h_theHornOnTheIslandCallsTheFlyingCraft() {
        GameHost.fixRandom(Integer.MAX_VALUE); // no encounters
        SaveData party = GameBase.party;
        party.flags[16] = true;           // the ship, as the harbour master gives it
        GameHost.steps("RRU");
        assertEquals(2, party.travelMode);
        steps('L', 40);                        // (4, 95) west round the edge to (220, 95)
        steps('D', 135);                       // south to the island: the ship lands
        assertEquals(0, party.travelMode);
        assertEquals(220, party.position[0]);
        assertEquals(230, party.position[1]);
        open();
        keys("FRRFDRFF"); // the Horn
        assertEquals(2, Engine.screen.curState);
        assertTrue(party.flags[44]);
        keys("FF");
        assertTrue(party.flags[26]); // set by world record 34 after its message
        steps('U', 135);                       // aboard again, north and east back to the coast
        steps('R', 40);
        GameHost.steps("DLDD");                // ashore at (4, 96), on to the craft at (3, 98)
        GameHost.press(-5);
        GameHost.tick(10);
        assertEquals(3, party.travelMode);
        GameHost.steps("RR");
        assertEquals(5, party.airshipPos[0]);
    }
}
