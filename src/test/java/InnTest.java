/*
 * Rest items, the inn, the reviver, save slots, auto-save and quit-and-resume for a new game, run
 * in name order. Each test goes on from the previous one's position, gold and members. Most input
 * goes through GameHost.keys, which ticks 12 after each key so menus settle. Saves are checked
 * with GameBase.loadSlot, which yields a fresh SaveData from a slot.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        GameHost.startOnField(20);
        party = GameBase.party;
        GameHost.fixRandom(Integer.MAX_VALUE);  // no encounters
    }

    /** The item list's Bedroll (item 4, slot 12), chosen twice from the field. */
    static void useBedroll() {
        // The back key opens the menu, state 8; the keys after it reach the Bedroll and confirm it
        // twice.
        GameHost.keys("B", 12);
        assertEquals(8, Engine.screen.curState);
        GameHost.keys("FFDDDDDDFF", 12);
    }

    @Test
    public void a_aRestItemOnTheWorldMapHealsThenSavesToTheSlotPicked() {
        party.members[0].hp = 1;
        useBedroll();
        GameHost.tick(60);
        // The Bedroll raises the leader from 1 to 31 HP and leaves a count of 1 in slot 12.
        assertEquals(31, party.members[0].hp);
        assertEquals(1, party.inventory[12][1]);
        GameHost.keys("DFUF", 12);                  // slot 2, yes
        // The menu's second slot is loadSlot(1).
        assertEquals(31, GameBase.loadSlot(1).members[0].hp);
        GameHost.keys("BB", 12);
        // Slot 0 was never written, so its leader's maxHp reads 0.
        assertEquals(0, GameBase.loadSlot(0).members[0].maxHp);
        // After backing out, the cursor is still on the Bedroll's slot 12.
        assertEquals(12, GameHost.field("choice"));
        GameHost.tick(40);
    }

    @Test
    public void b_theInnRefusesWithoutGoldThenPaysRestoresAndAsksBeforeOverwriting() {
        GameHost.walk("RRR");
        GameHost.walk("ULLLL");
        GameHost.walk("L");                         // facing the innkeeper
        // 10 gold is too little: the stay is refused and gold stays 10.
        party.gold = 10;
        party.members[0].hp = 3;
        party.members[2].spellUses[0] = 0;
        GameHost.keys("F", 12);
        GameHost.press(-5);                         // stay
        assertEquals(10, GameHost.field("coinCount"));
        assertEquals(10, party.gold);
        GameHost.tick(12);
        party.gold = 500;
        GameHost.keys("FF", 12);                    // stay, yes
        // 500 becomes 480, a fee of 20; the stay also sets the leader to 35 HP and the third
        // member's first spell to 4 uses.
        assertEquals(480, party.gold);
        assertEquals(35, party.members[0].hp);
        assertEquals(4, party.members[2].spellUses[0]);
        GameHost.tick(50);
        GameHost.keys("DF", 12);                    // slot 2, used: the overwrite line
        // The overwrite question for a used slot shows three menu lines.
        assertEquals(3, GameBase.menuLines.size());
        GameHost.keys("UF", 12);
        assertEquals(480, GameBase.loadSlot(1).gold);
        GameHost.keys("BB", 12);
        assertEquals(2, Engine.screen.curState);
        GameHost.tick(40);
    }

    @Test
    public void c_theReviverHasNobodyToReviveThenRaisesAFallenMemberForItsFee() {
        GameHost.walk("R");
        GameHost.press(-2);                         // facing the reviver
        // With nobody fallen, coinCount reads 20; after the second member falls (statusBits 1, hp
        // 0) it reads 21.
        GameHost.keys("F", 12);
        assertEquals(20, GameHost.field("coinCount"));
        GameHost.keys("B", 12);
        GameHost.tick(40);
        PartyMember bo = party.members[1];
        bo.statusBits = 1;
        bo.hp = 0;
        GameHost.keys("F", 12);
        assertEquals(21, GameHost.field("coinCount"));
        GameHost.keys("FF", 12);
        GameHost.tick(20);
        // Revived at 1 HP with status cleared, for 100 gold: 480 becomes 380.
        assertEquals(1, bo.hp);
        assertEquals(0, bo.statusBits);
        assertEquals(380, party.gold);
        GameHost.keys("B", 12);
        GameHost.tick(40);
    }

    @Test
    public void d_aRestItemOffTheWorldMapIsRefused() {
        useBedroll();
        // The refusal plays the same sound, (1, 2), as MenuTest's refusals, and the Bedroll count
        // stays 1.
        assertTrue(GameBase.isSoundPlaying(1, 2));
        assertEquals(1, party.inventory[12][1]);
        while (Engine.screen.curState == 8) {
            GameHost.keys("B", 12);
        }
    }

    @Test
    public void e_withAutoSaveEveryMapChangeSavesToSlot3() {
        // Auto-save is options[5]. It is on only for the walk out of town, which changes the map,
        // and off again before the slot 3 check.
        GameBase.options[5] = 1;
        GameHost.walk("RRRDD");
        GameBase.options[5] = 0;
        SaveData s = GameBase.loadSlot(3);
        assertEquals(0, s.mapId);
        assertEquals(5, s.position[0]);
        assertEquals(97, s.position[1]);
    }

    @Test
    public void f_quitSavesToSlot3EndsTheGameAndTheNextStartResumesThere() {
        party.gold = 123;
        // gold 123 marks this save, so the resume below can be told apart from the auto-save.
        GameHost.keys("BUF", 12);                   // the menu's last entry, Quit
        GameHost.press(-1);                         // yes
        GameHost.engine.keyPressed(-5);
        GameHost.engine.keyReleased(-5);
        // Step returns 1 within 5 ticks once the quit is confirmed.
        assertEquals(1, GameHost.stepUntilEnd(5));
        // A fresh GameScreen over the party from slot 3 stands for a new start; it resumes at (5,
        // 97) on map 0 with 123 gold and the revived member still at 1 HP.
        GameBase.party = GameBase.loadSlot(3);  // as GameBase's start does
        Engine.screen = new GameScreen();
        GameHost.tickUntil(2, 300);
        assertEquals(0, GameBase.party.mapId);
        assertEquals(5, GameBase.party.position[0]);
        assertEquals(97, GameBase.party.position[1]);
        assertEquals(123, GameBase.party.gold);
        assertEquals(1, GameBase.party.members[1].hp);
    }
}
