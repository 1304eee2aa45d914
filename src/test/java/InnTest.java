import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Resting and saving of a new game: a rest item, the inn and the reviver in town, auto-save, quit and resume. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InnTest {
    static SaveData party;

    @BeforeClass
    public static void newGame() {
        GameHost.startGame();
        for (int i = 0; i < 300 && Engine.screen.curState != 2; i++) {
            GameHost.tick(1);
        }
        GameHost.tick(20);
        party = GameBase.party;
        GameBase.random = new Random() {
            public int nextInt() {
                return Integer.MAX_VALUE;       // no encounters
            }
        };
    }

    /** Steps: U D L R; then waits for any map change to settle. */
    static void walk(String s) {
        for (int i = 0; i < s.length(); i++) {
            GameHost.press(-1 - "UDLR".indexOf(s.charAt(i)));
            GameHost.tick(8);
        }
        GameHost.tick(60);
    }

    /** Presses keys: U D L R, F fire, B back; ticks after each. */
    static void keys(String s) {
        for (int i = 0; i < s.length(); i++) {
            GameHost.press(s.charAt(i) == 'B' ? -7 : -1 - "UDLRF".indexOf(s.charAt(i)));
            GameHost.tick(12);
        }
    }

    static Object field(String name) {
        try {
            java.lang.reflect.Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(Engine.screen);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The item list's Bedroll (item 4, slot 12), chosen twice from the field. */
    static void useBedroll() {
        keys("B");
        assertEquals(8, Engine.screen.curState);
        keys("FFDDDDDDFF");
    }

    @Test
    public void a_aRestItemOnTheWorldMapHealsThenSavesToTheSlotPicked() {
        party.members[0].hp = 1;
        useBedroll();
        GameHost.tick(60);
        assertEquals(31, party.members[0].hp);
        assertEquals(1, party.inventory[12][1]);
        keys("DFUF");                               // slot 2, yes
        assertEquals(31, GameBase.createMember(1).members[0].hp);
        keys("BB");
        assertEquals(0, GameBase.createMember(0).members[0].maxHp);
        assertEquals(12, field("choice"));
        GameHost.tick(40);
    }

    @Test
    public void b_theInnRefusesWithoutGoldThenPaysRestoresAndAsksBeforeOverwriting() {
        walk("RRR");
        walk("ULLLL");
        walk("L");                                  // facing the innkeeper
        party.gold = 10;
        party.members[0].hp = 3;
        party.members[2].spellUses[0] = 0;
        keys("F");
        GameHost.press(-5);                         // stay
        assertEquals(10, field("coinCount"));
        assertEquals(10, party.gold);
        GameHost.tick(12);
        party.gold = 500;
        keys("FF");                                 // stay, yes
        assertEquals(480, party.gold);
        assertEquals(35, party.members[0].hp);
        assertEquals(4, party.members[2].spellUses[0]);
        GameHost.tick(50);
        keys("DF");                                 // slot 2, used: the overwrite line
        assertEquals(3, GameBase.menuLines.size());
        keys("UF");
        assertEquals(480, GameBase.createMember(1).gold);
        keys("BB");
        assertEquals(2, Engine.screen.curState);
        GameHost.tick(40);
    }

    @Test
    public void c_theReviverHasNobodyToReviveThenRaisesAFallenMemberForItsFee() {
        walk("R");
        GameHost.press(-2);                         // facing the reviver
        keys("F");
        assertEquals(20, field("coinCount"));
        keys("B");
        GameHost.tick(40);
        PartyMember bo = party.members[1];
        bo.statusBits = 1;
        bo.hp = 0;
        keys("F");
        assertEquals(21, field("coinCount"));
        keys("FF");
        GameHost.tick(20);
        assertEquals(1, bo.hp);
        assertEquals(0, bo.statusBits);
        assertEquals(380, party.gold);
        keys("B");
        GameHost.tick(40);
    }

    @Test
    public void d_aRestItemOffTheWorldMapIsRefused() {
        useBedroll();
        assertTrue(GameBase.isSoundPlaying(1, 2));
        assertEquals(1, party.inventory[12][1]);
        while (Engine.screen.curState == 8) {
            keys("B");
        }
    }

    @Test
    public void e_withAutoSaveEveryMapChangeSavesToSlot3() {
        GameBase.options[5] = 1;
        walk("RRRDD");
        GameBase.options[5] = 0;
        SaveData s = GameBase.createMember(3);
        assertEquals(0, s.mapId);
        assertEquals(5, s.position[0]);
        assertEquals(97, s.position[1]);
    }

    @Test
    public void f_quitSavesToSlot3EndsTheGameAndTheNextStartResumesThere() {
        party.gold = 123;
        keys("BUF");                                // the menu's last entry, Quit
        GameHost.press(-1);                         // yes
        GameHost.engine.keyPressed(-5);
        GameHost.engine.keyReleased(-5);
        int r = 0;
        for (int i = 0; i < 5 && r != 1; i++) {
            r = Engine.step();
        }
        assertEquals(1, r);
        GameBase.party = GameBase.createMember(3);  // as GameBase's start does
        Engine.screen = new GameScreen();
        for (int i = 0; i < 300 && Engine.screen.curState != 2; i++) {
            GameHost.tick(1);
        }
        assertEquals(0, GameBase.party.mapId);
        assertEquals(5, GameBase.party.position[0]);
        assertEquals(97, GameBase.party.position[1]);
        assertEquals(123, GameBase.party.gold);
        assertEquals(1, GameBase.party.members[1].hp);
    }
}
