/*
 * Plays one new game through four stages in name order, each test starting where the previous one
 * left the party, so a failed stage can break the ones after it. The helpers drive the canvas
 * directly: hold sends a real press and release around a run of ticks, and assertInTownAt reads
 * the party's map and cell. Assertions check state numbers, sound (0, n), soft-key labels and
 * flags after scripted input.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Music, soft keys and settings, then the sailor in town (flag 34), the pier to the shrine cell
 * (153, 147) with the story, and the final battle beside it with the ending. No encounters.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
    /**
     * Runs once; all four tests share this game and its fixed random value.
     */
    @BeforeClass
    public static void newGame() {
        GameHost.startGame();
        GameHost.settle(30);
        GameHost.fixRandom(198);
    }

    /** Holds the key for n ticks, then lets the step end. */
    static void hold(int action, int n) {
        // Goes through getKeyCode so the key is whatever this canvas maps to the game action; the
        // release after n ticks is what makes it a hold rather than a tap.
        int code = GameHost.engine.getKeyCode(action);
        GameHost.engine.keyPressed(code);
        GameHost.tick(n);
        GameHost.engine.keyReleased(code);
        GameHost.tick(8);
    }

    /** In town, the cell the party stands on. */
    static void assertInTownAt(int x, int y) {
        assertEquals(1, GameBase.party.mapId);
        assertEquals(x, GameBase.party.stagePos[0]);
        assertEquals(y, GameBase.party.stagePos[1]);
    }

    @Test
    public void a_theSoftKeysActAsLabelledInTheFieldAndTheMenuAndTheMapMusicComesBack() {
        assertTrue(GameBase.isSoundPlaying(0, 2));
        assertEquals(154, GameBase.rightSoftKey);
        GameHost.press(-7);
        GameHost.tick(20);
        // The right soft key (-7) opens state 8, the menu, and sound (0, 11) replaces the field's
        // (0, 2).
        assertEquals(8, Engine.screen.curState);
        assertTrue(GameBase.isSoundPlaying(0, 11));
        assertEquals(149, GameBase.leftSoftKey);
        // In the menu, the left soft key (-6) turns the right label into 150; one -7 keeps state
        // 8, the next returns to the field.
        GameHost.press(-6);
        GameHost.tick(5);
        assertEquals(150, GameBase.rightSoftKey);
        GameHost.press(-7);
        GameHost.tick(20);
        assertEquals(8, Engine.screen.curState);
        GameHost.press(-7);
        GameHost.settle(30);
        assertEquals(2, Engine.screen.curState);
        assertTrue(GameBase.isSoundPlaying(0, 2));
        GameHost.press(Canvas.KEY_STAR); // '*' stands for the right soft key: "Menu"
        GameHost.tick(20);
        assertEquals(8, Engine.screen.curState);
        GameHost.press(-7);
        GameHost.settle(30);
        // Travel mode 2 switches the map sound to (0, 8); the mode is reset to 0 so the later
        // tests walk on foot.
        GameBase.party.travelMode = 2;
        GameHost.tick(10);
        assertTrue(GameBase.isSoundPlaying(0, 8));
        GameBase.party.travelMode = 0;
    }

    @Test
    public void b_fastWalkInTownAndInstantTextWithTheSailor() {
        GameBase.options[5] = 1;
        GameHost.steps("RRR");
        GameHost.settle(30);
        assertInTownAt(7, 10);
        assertTrue(GameBase.isSoundPlaying(0, 4));
        assertEquals(1, GameBase.loadSlot(3).mapId);
        // An 8-tick hold moves two cells at normal speed, 10 to 8, and four with option 1 set, 8
        // to 4.
        hold(Canvas.UP, 8);
        assertInTownAt(7, 8);
        GameBase.options[1] = 1;
        hold(Canvas.UP, 8);
        assertInTownAt(7, 4);
        GameBase.options[1] = 0;
        GameHost.steps("DDDLLLU");
        assertInTownAt(4, 7);

        // Without option 0, the sailor needs three confirm presses before flag 34 is set.
        GameHost.press(-5);
        GameHost.tick(15);
        GameHost.press(-5);
        GameHost.tick(15);
        assertFalse(GameBase.party.flags[34]);
        GameHost.press(-5);
        GameHost.settle(30);
        assertTrue(GameBase.party.flags[34]);
        GameBase.party.flags[34] = false;
        // With option 0 set, the same talk sets the flag after two presses; clearing it first
        // makes the second run a fresh check.
        GameBase.options[0] = 1;
        GameHost.press(-5);
        GameHost.tick(15);
        GameHost.press(-5);
        GameHost.settle(30);
        assertTrue(GameBase.party.flags[34]);
    }

    @Test
    public void c_thePierLeadsToTheStoryOnTheShrineCellWhichTheSkipKeyEndsAndWhichPlaysOnce() {
        GameHost.steps("RRRDDDD");
        GameHost.settle(30);
        GameHost.steps("L");
        GameHost.settle(30);
        assertEquals(0, GameBase.party.mapId);
        assertEquals(152, GameBase.party.position[0]);
        GameHost.steps("R");
        GameHost.tick(10);
        assertEquals(11, Engine.screen.curState);
        assertTrue(GameBase.isSoundPlaying(0, 1));
        assertEquals(152, GameBase.rightSoftKey);
        // The skip key (-7) ends the story at once and leaves flag 35 set.
        GameHost.press(-7);
        GameHost.settle(30);
        assertEquals(2, Engine.screen.curState);
        assertTrue(GameBase.party.flags[35]);
        // Stepping from 152 onto 153 again keeps state 2, so the story does not replay.
        GameBase.party.position[0] = 152;
        GameHost.steps("R");
        assertEquals(2, Engine.screen.curState);
        assertEquals(153, GameBase.party.position[0]);
    }

    @Test
    public void d_winningTheFinalBattleShowsTheEndingAndATapEndsTheGame() {
        GameHost.steps("R");
        GameHost.tick(15);
        GameHost.press(-5);
        GameHost.tickUntil(5, 100);
        assertEquals(21, Panel.boardType);
        // With attack 999 for all four members, two confirm presses are enough to end the battle.
        for (int i = 0; i < 4; i++) {
            GameBase.party.members[i].attack = 999;
        }
        GameHost.press(-5);
        GameHost.press(-5);
        GameHost.tick(15);
        assertEquals(11, Engine.screen.curState);
        assertTrue(GameBase.isSoundPlaying(0, 17));
        GameHost.press(-7);
        GameHost.tickUntil(19, 100);
        GameHost.tick(20);
        assertEquals(19, Engine.screen.curState);
        // The centre of the 240×320 screen; stepUntilEnd must then report 1 within 40.
        GameHost.tap(120, 160);
        assertEquals(1, GameHost.stepUntilEnd(40));
    }
}
