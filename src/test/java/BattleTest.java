/*
 * Battles on the world map, run in name order so that each test starts from the party, position
 * and step count the one before left. The party starts on the field with every random number 0.
 * meetMonsters steps down and up in turn until state 5, a battle, shows. backToTheField waits for
 * state 2 again.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Battles on the world map; the game's random numbers are 0 (a run succeeds, every fourth step meets a Rat). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    /**
     * Steps taken so far, kept across tests; its parity picks the direction, so the party paces
     * between two tiles.
     */
    static int walks;

    @BeforeClass
    public static void newGame() {
        GameHost.startOnField(0);
        GameHost.fixRandom(0);
    }

    /** Walks (down and up in turn) until a battle shows. */
    static void meetMonsters() {
        int key = GameHost.engine.getKeyCode(walks++ % 2 == 0 ? Canvas.DOWN : Canvas.UP);
        GameHost.engine.keyPressed(key);
        // Holds the key down until state 5 shows or 200 ticks pass; the assert after the release
        // fails if no battle came.
        GameHost.tickUntil(5, 200);
        GameHost.engine.keyReleased(key);
        GameHost.tick(1);
        assertEquals(5, Engine.screen.curState);
    }

    static void backToTheField() {
        GameHost.tickUntil(2, 20);
        assertEquals(2, Engine.screen.curState);
    }

    @Test
    public void a_aWonBattleGivesExperienceWithALevelUpAndGold() {
        PartyMember ari = GameBase.party.members[0];
        int level = ari.level, gold = GameBase.party.gold, maxHp = ari.maxHp;
        // One short of the next threshold, so the win crosses it: from levelExp[level - 1] - 1 the
        // expected levelExp[level - 1] + 4 means 5 experience gained.
        ari.expTotal = GameBase.levelExp[level - 1] - 1;
        meetMonsters();
        GameHost.tap(170, 290);
        GameHost.tap(170, 290);
        backToTheField();
        assertEquals(GameBase.levelExp[level - 1] + 4, ari.expTotal);
        assertEquals(level + 1, ari.level);
        assertEquals(maxHp + 10, ari.maxHp);
        assertEquals(gold + 8, GameBase.party.gold);
    }

    @Test
    public void b_aRunReturnsToTheFieldAndAFailedRunCanLoseTheGame() {
        int gold = GameBase.party.gold;
        meetMonsters();
        // Key code -8 is not among the letters GameHost.keys maps; with random 0 the run succeeds,
        // and gold stays unchanged.
        GameHost.press(-8);
        backToTheField();
        assertEquals(gold, GameBase.party.gold);

        meetMonsters();
        PartyMember[] m = GameBase.party.members;
        // Leader at 1 HP and the others with statusBits 1. Random 2 makes the next run fail, after
        // which the leader has statusBits 1 as well; the fire press then ends the game (step
        // returns 1).
        m[0].hp = 1;
        for (int i = 1; i < 4; i++) {
            m[i].statusBits = 1;
        }
        GameHost.fixRandom(2);
        GameHost.press(-8);
        assertEquals(1, m[0].statusBits);
        GameHost.press(-5);
        assertEquals(1, Engine.step());
    }
}
