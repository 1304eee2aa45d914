/*
 * Runs one game screen as a tick-driven state machine. Each call to updateState dispatches on the
 * inherited currentState, does that state's work and picks nextState, with some states falling
 * through into the next on the same tick. drawFrame paints the 240x320 frame using party positions
 * that layoutSlots sets for the current phase. layoutButtons builds the touch items for each menu.
 * A byte-record reader (setRecord, readRecordType, readByte, readShort) walks dataBytes through
 * bufferPos, and tryUnlock feeds it a three-byte message after changing discovery flags in
 * GameBase.save.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameBase
{
    private Panel battleBoard;
    private BattleMenuScreen menuView;
    /**
     * One value per party slot, passed to drawActor for each of the four actors drawn in
     * drawFrame.
     */
    private int[] directionStates = new int[4];
    private static short[][] tileTable;
    private int blinkCounter;
    private boolean initialized;
    private int[] cachedCellIds;
    private int[] cachedCellMeta;
    private int[] xPositions;
    private int partyRowY = 53;
    private int idleTicks;
    private Sprite background;
    private int moveAccumulator;
    private int storyTextId;
    private int textHeight;
    private long lastTickTime;
    private int viewX, viewY, viewWidth, viewHeight;    // 居中显示区域
    private boolean moveStarted = false;
    private int actionX = 0;
    private int selectedId = 0;
    private int gridOffset;
    private int mode;
    private int counter;
    private boolean flagPending = false;
    private int scrollY = 0;
    private int cardCount;
    private byte[] actorIds;
    private boolean overlayVisible;
    private int entityCount;
    private int[] actorTileY;
    private int[] actorTileX;
    private int[] actorStates;
    private int[] cardHits;
    private int[] cardFlags;
    private int[] cardCounts;
    private int[] cardExtras;
    private int frameDelay2 = 4;
    private int activeActor;
    private int panelTopY;
    /**
     * cardTypes, cardRanks, cardSuits, entryX and entryY are parallel tables that share one card
     * index; cardTypes holds the map that indexOfCard compares with save.currentMap.
     */
    private static byte[] cardTypes;
    private static byte[] cardRanks;
    private static byte[] cardSuits;
    private static short[] entryX;
    private static short[] entryY;
    /**
     * Each row lists card indices that tryUnlock marks discovered together once any one of them is
     * taken.
     */
    private static short[][] groups = {{100, 107}, {96, 110, 111, 112}, {136, 141}, {198, 201, 202}, {200, 196},
            {203, 207, 210}};
    private int fadeStep;
    private static int stepCounter;
    private Sprite introSprite;
    private boolean eventActive;
    private int advanceState;
    private int cardState;
    private int phase;
    private boolean dirty2;
    private boolean closedFlag;
    private boolean loadB;
    private boolean loadA;
    private int choice;
    private int animFrame;
    private Sprite activeDialog;
    private int[] availableSlots;
    /**
     * Starts with the same values layoutSlots writes for phases 1 and 6, and is indexed by party
     * slot (0..3).
     */
    private int[][] slotPositions = {{155,140},{195,100},{195,140},{195,180}};
    private int scrollOffset = 0;
    private int lockCount;
    private static int lastAction;
    /**
     * Static three-byte buffer that tryUnlock refills and hands to setRecord, which keeps the
     * array itself. Writing it again therefore changes the record already being read, and every
     * instance shares it.
     */
    private static byte[] messageBuf = new byte[3];
    private byte[] dataBytes;
    private int bufferPos;
    private byte[][] frameData;
    /**
     * -1 means the current record did not come from frameData; setMessage stores the frameData
     * index here.
     */
    private int currentDirection = -1;
    private static SharedState sharedState;
    private static int fadeColor;

    private void drawFrame(Graphics graphics)
    {
        // Clears the whole 240x320 screen before any panel is drawn.
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0xffffff);
        GameBase.fillPanel(graphics, 0, 150, 10, 150);
        // Phases 1 and 6 use the dialog layout, which has only a button box in the bottom-right
        // corner; every other phase gets the footer panel and the top frame box.
        if (phase != 1 && phase != 6)
        {
            GameBase.fillPanelColor(graphics, 0, 272, 240, 48, 658100);
            GameBase.drawFrameBox(graphics, 0, 48, 240, 34);
            GameBase.drawFooterBar(graphics);
        }
        else
        {
            GameBase.drawButtonBox(graphics, 192, 272, 48, 48);
        }

        drawSideBackground(graphics);
        if (phase == 1 || phase == 6)
            activeDialog.draw(graphics, animFrame, 90, 125);
        int i = 0;
        // Draws each of the four party members at slotPositions, so layoutSlots must already match
        // the current phase or the actors appear at the other layout's positions.
        while (i < 4)
        {
            GameBase.partySprites[GameBase.save.party[i].spriteId].drawActor(graphics, directionStates[i], scrollOffset, slotPositions[i][0], slotPositions[i][1], true);
            i++;
        }

        // animFrame 0..5 picks icon 98..103; any other value draws no icon.
        switch (animFrame)
        {
            case 0:
                GameBase.drawIconFrame(graphics, 98, 40, 36, 3);
                break;
            case 1:
                GameBase.drawIconFrame(graphics, 99, 40, 36, 3);
                break;
            case 2:
                GameBase.drawIconFrame(graphics, 100, 40, 36, 3);
                break;
            case 3:
                GameBase.drawIconFrame(graphics, 101, 40, 36, 3);
                break;
            case 4:
                GameBase.drawIconFrame(graphics, 102, 40, 36, 3);
                break;
            case 5:
                GameBase.drawIconFrame(graphics, 103, 40, 36, 3);
                break;
        }

        // The coin bar is drawn only in the dialog phases, with its arguments chosen by the same
        // animFrame.
        if (phase == 1 || phase == 6)
        {
            switch (animFrame)
            {
                case 0:
                    drawCoinBar(graphics, 0, 108, 200, 200, 200);
                    break;
                case 1:
                    drawCoinBar(graphics, 0, 108, 220, 220, 100);
                    break;
                case 2:
                    drawCoinBar(graphics, 1, 108, 200, 100, 10);
                    break;
                case 3:
                    drawCoinBar(graphics, 1, 108, 200, 150, 250);
                    break;
                case 4:
                    drawCoinBar(graphics, 1, 108, 220, 220, 250);
                    break;
                case 5:
                    drawCoinBar(graphics, 3, 108, 220, 220, 250);
                    break;
            }

            graphics.setColor(GameBase.makeColor(255, 255, 255));
        }

        drawHeader(graphics);
    }

    private void layoutSlots()
    {
        switch (phase)
        {
            case 1:
            case 6:
                slotPositions[0][0] = 155;
                slotPositions[0][1] = 140;
                slotPositions[1][0] = 195;
                slotPositions[1][1] = 100;
                slotPositions[2][0] = 195;
                slotPositions[2][1] = 140;
                slotPositions[3][0] = 195;
                slotPositions[3][1] = 180;
                break;
            default:
                for (int i = 0; i < 4; i++)
                {
                    // Multiplication runs before division, so the x values are 23, 79, 136 and 193
                    // (for i=1: 227/4 = 56, then 5+56+18 = 79). All four sit on one row at y=53.
                    slotPositions[i][0] = 5 + i * 227 / 4 + 18;
                    slotPositions[i][1] = 53;
                }
        }
    }

    public final int updateState()
    {
        // While a transition is counting down nothing else runs, not even refreshHud.
        // enterSubScreen fires on the tick the counter reads 1, before the decrement, so it runs
        // once per transition.
        if (GameBase.transitionDelay > 0)
        {
            if (GameBase.transitionDelay == 1)
                enterSubScreen();
            GameBase.transitionDelay--;
            return -1;
        }

        switch (currentState)
        {
            case 5:
            case 8:
            case 21:
                break;
            default:
                // Sounds are not updated in states 5, 8 and 21. The flag passed is true only in
                // state 2 with mode other than 1, or in state 16.
                GameBase.updateSounds(currentState == 2 && mode != 1 || currentState == 16);
                break;
        }
        // Left and right keys are handled only in these states. In state 2 the screen must be
        // closed with no lock, no blocking card state and neither phase 2 nor 3.
        if (currentState == 8 || currentState == 11 || currentState == 16 || currentState == 5 && battleBoard.isDone() || currentState == 2 && closedFlag && lockCount == 0 && cardState != 6 && (cardState != 9 || choice != 9) && !isPhase(3) && !isPhase(2))
        {
            if (GameUtil.isPressed(2048L))
                GameBase.handleLeftKey();
            if (GameUtil.isPressed(1024L))
                GameBase.handleRightKey();
        }

        switch (currentState)
        {
            // Reset entry point: the chain runs 25 (createImages), then 23 (runLoadStep until it
            // returns true), then 1.
            case 0:
                GameUtil.resetInput();
                GameBase.setAudioCues(-1, -1);
                GameBase.subStep = 0;
                lastAction = -1;
                initialized = false;
                nextState = 25;
                break;
            case 1:
                GameBase.setAudioCues(-1, 154);
                markDirty();
                if (menuView != null)
                    menuView.releaseMenus();
                menuView = null;
                // Returning to play picks mode 0 when closedFlag is set and mode 2 otherwise;
                // layoutButtons treats mode 1 differently from both.
                mode = closedFlag ? 0 : 2;
                System.gc();
                GameUtil.clearCache();
                nextState = 2;
                break;
            case 2:
                // The cooldown ticks only when input is enabled and no lock, blocking card state
                // (6, 8, 9) or phase 2/3 is active. The four update calls below run every tick in
                // this order.
                if ((GameBase.inputEnabled) && (lockCount == 0) && (cardState != 6) && (cardState != 8) && (cardState != 9) && (!isPhase(3)) && (!isPhase(2)))
                    tickCooldown();

                updateEntities();
                runStateMachine();
                stepState();
                updateTransition();
                break;
            case 3:
                GameBase.resetTimer(0);
                counter = 200;
                resetState();
                // A pushable ahead switches to the intro countdown (counter 100) in place of going
                // straight to board setup (counter 200).
                if (isPushableAhead())
                {
                    advanceState = 0;
                    counter = 100;
                }
                // No break: case 50 runs on this same tick with the counter just set.
                nextState = 50;
                // 继续执行 case 50
            case 50:
                switch (counter)
                {
                    case 100:
                        // The countdown repeats each tick until runIntroCountdown returns true;
                        // then the intro sprite is released and the next tick takes the setup
                        // branch.
                        if (runIntroCountdown())
                        {
                            counter = 200;
                            introSprite = null;
                        }
                        break;
                    case 200:
                        // gridOffset starts at -2 so that state 4 waits: it checks -2, -1 ... 5
                        // and taps the board on the eighth tick.
                        gridOffset = -2;
                        if (selectedId == 0x7b)
                            Panel.boardType = 21;
                        else
                            Panel.boardType = 15;
                        nextState = 4;
                        GameBase.setAudioCues(-1, -1);
                        break;
                }

                break;
            case 4:
                if (gridOffset >= 5)
                {
                    // moveStarted chooses between the stored actionX/selectedId pair and a terrain
                    // type with a random tile. The flag is then cleared so the next board starts
                    // with the random pair.
                    if (moveStarted)
                        battleBoard.onTap(actionX, selectedId);
                    else
                        battleBoard.onTap(getTerrainType(), pickRandomTile());

                    moveStarted = false;
                    nextState = 51;
                    GameUtil.resetInput();
                }

                gridOffset++;
                break;
            case 5:
            {
                int j;
                // update result 1 goes to state 24 with subStep 0, and 2 ends the screen through
                // state 17; any other value keeps the board running.
                if ((j = battleBoard.update()) == 1)
                {
                    GameBase.resetTimer(0);
                    nextState = 24;
                    GameBase.subStep = 0;
                    GameUtil.resetInput();
                    break;
                }

                if (j == 2)
                    nextState = 17;
                break;
            }
            case 6:
                GameUtil.clearCache();
                nextState = 2;
                resetState();
                eventActive = false;
                markDirty();
                System.gc();
                break;
            case 7:
                GameBase.setAudioCues(-2, -2);
                nextState = 21;
                break;
            case 8:
                switch (menuView.update())
                {
                    case 1:
                        tickCooldown();
                        nextState = 1;
                        // Returning from the menu clears the audio cues when any of these four
                        // flag pairs has the first flag set and the second unset.
                        if (GameBase.save.flags[40] && GameBase.save.flags[25] == false || GameBase.save.flags[42] && GameBase.save.flags[22] == false || GameBase.save.flags[41] && GameBase.save.flags[39] == false ||
                            GameBase.save.flags[44] && GameBase.save.flags[26] == false)
                            GameBase.setAudioCues(-1, -1);
                        break;
                    case 2:
                        tickCooldown();
                        loadB = true;
                        nextState = 1;
                        break;
                    case 3:
                        tickCooldown();
                        loadA = true;
                        nextState = 1;
                        break;
                    case 4:
                        nextState = 17;
                        break;
                    // Results 5, 6 and 7 map to applyMode(1..3) with beginStep(0..2) before
                    // returning to play.
                    case 5:
                        applyMode(1);
                        beginStep(0);
                        nextState = 1;
                        break;
                    case 6:
                        applyMode(2);
                        beginStep(1);
                        nextState = 1;
                        break;
                    case 7:
                        applyMode(3);
                        beginStep(2);
                        nextState = 1;
                        break;
                    default:
                        break;
                }
                break;
            case 11:
            {
                if (selectedId == 0x7b)
                {
                    // The entry is added only once, guarded by hasEntry, and the timer is reset
                    // only when it is first added.
                    if (!GameBase.hasEntry(0, 17))
                    {
                        GameBase.resetTimer(0);
                        GameBase.addEntry(0, 17);
                    }
                } else if (!GameBase.hasEntry(0, 1))
                {
                    GameBase.resetTimer(0);
                    GameBase.addEntry(0, 1);
                }
                long l = System.currentTimeMillis();
                // The absolute time difference advances the scroll by at most one step per call,
                // once more than 80 ms have passed, even if the clock moves backward.
                if ((l - lastTickTime > 0L ? l - lastTickTime : -(l - lastTickTime)) > 80L)
                {
                    moveAccumulator++;
                    lastTickTime = l;
                }
                // Scrolling ends once the text height plus the view height, less 20, has been
                // scrolled. Pressing the 532480 mask skips straight to state 13 instead.
                int k = textHeight + viewHeight - 20;
                if (GameUtil.isPressed(532480L))
                    nextState = 13;
                if (moveAccumulator >= k)
                {
                    gridOffset = 0;
                    moveAccumulator = 0;
                    GameBase.setAudioCues(-1, -1);
                    nextState = 31;
                }
                // gridOffset counts down to 0 here, marking the screen dirty on each step.
                if (gridOffset > 0)
                {
                    gridOffset--;
                    GameBase.dirtyFlag = true;
                }
                break;
            }
            case 12:
                // Loads the background sprite and centres it, then falls through into case 30 on
                // the same tick.
                GameUtil.loadImage("c", GameBase.assetPath);

                background = GameBase.createSprite(68, 10, 11);

                GameUtil.flushCache();
                centerPanel();
                resetState();
                GameBase.resetTimer(0);
                nextState = 30;
                // 继续执行 case 30
            case 30:
                // gridOffset was set to -2 by state 24, so this branch runs on the eighth tick. It
                // then chooses story text 348 and a flipped background for selectedId 0x7b, or
                // text 347 unflipped otherwise.
                if (gridOffset >= 5)
                {
                    GameBase.save.flags[35] = true;
                    moveAccumulator = 0;
                    GameUtil.setMode(2);
                    if (selectedId == 0x7b)
                    {
                        storyTextId = 348;
                        background.flip = 1;
                    } else
                    {
                        storyTextId = 347;
                        background.flip = 0;
                    }
                    background.setFrame(0, 0, 0, 0);
                    // textHeight is the tile width times the scaled value for the story text at
                    // width 240; state 11 uses it as its scroll limit.
                    textHeight = GameBase.tileWidth() * GameUtil.scaleValue(storyTextId, 240);
                    GameBase.setAudioCues(-1, 152);
                    fadeColor = 0;
                    nextState = 11;
                }

                gridOffset++;
                break;
            case 13:
                GameUtil.setState(2);

                background = null;

                GameBase.setAudioCues(-1, -1);
                GameBase.resetTimer(0);
                // For 0x7b the overlay sequence starts in state 22 with moveAccumulator at 26,
                // which state 18 counts down. Any other id records entry 3 and returns to play.
                if (selectedId == 0x7b)
                {
                    moveAccumulator = 26;
                    nextState = 22;
                } else
                {
                    GameBase.addEntry(0, 3);
                    nextState = 1;
                }
                break;
            case 14:
                resetState();
                GameBase.resetTimer(0);
                GameBase.setAudioCues(-1, -1);
                nextState = 15;
                GameBase.subStep = 0;
                resetScroll();
                System.gc();
                break;
            case 15:
                // States 14, 15 and 16 set up and run a scrolling view. Only the 532480 mask
                // leaves it, with lastAction = 3.
                drawBufferSlices();
                GameBase.setAudioCues(223, 150);
                nextState = 16;
                GameBase.subStep++;
                break;
            case 16:
                if (GameUtil.isPressed(532480L))
                {
                    lastAction = 3;
                    tickCooldown();
                    nextState = 1;
                    GameBase.setAudioCues(-1, -1);
                    break;
                }
                updateScroll();
                break;
            case 17:
                // The only state that returns 1. It sets both currentState and nextState to 0, so
                // a later call starts again from the reset state.
                GameBase.audioPlayer.stopPlayback();
                nextState = 0;
                currentState = 0;
                GameBase.setAudioCues(-1, -1);
                GameUtil.setState(12);
                GameUtil.setState(3);
                GameUtil.setState(4);
                return 1;
            case 18:
                // Counts the overlay frame down from 26; once it passes below 0 the screen waits
                // in state 19 for the 4096 mask, matching the full-screen item that layoutButtons
                // adds for menu 19.
                moveAccumulator--;
                GameBase.overlayBar.setFrame(moveAccumulator, 10, -1, 0);
                if (moveAccumulator < 0)
                {
                    nextState = 19;
                    GameBase.setAudioCues(153, -1);
                }
                break;
            case 19:
                if (GameUtil.isPressed(4096L))
                {
                    moveAccumulator = 0;
                    nextState = 20;
                    GameBase.setAudioCues(-1, -1);
                }
                break;
            case 20:
                // Counts back up from 0 and, past 26, releases the overlay bar and leaves through
                // state 17.
                moveAccumulator++;
                GameBase.overlayBar.setFrame(moveAccumulator, 10, -1, 0);
                if (26 < moveAccumulator)
                {
                    GameBase.playEffect(null, 3);
                    System.gc();
                    selectedId = 0;
                    nextState = 17;
                    GameBase.overlayBar = null;
                    GameBase.setBgm(26);
                }
                break;
            case 21:
                resetState();
                GameBase.resetTimer(0);
                // The menu is opened and updated once here, so state 8 starts with a ready
                // menuView.
                menuView = new BattleMenuScreen();
                menuView.open();
                menuView.update();
                System.gc();
                nextState = 8;
                GameBase.applySave(GameBase.save);
                GameBase.setAudioCues(149, 150);
                break;
            case 22:
                releaseMenus();

                GameUtil.loadImage("c", GameBase.assetPath);

                GameBase.overlayBar = GameBase.createSprite(26, 8, 9);

                GameUtil.flushCache();
                GameBase.overlayBar.setFrame(255, 1, -1, 0);
                nextState = 18;
                break;
            case 23:
                if (runLoadStep())
                {
                    nextState = 1;
                    GameUtil.waitNext();
                }
                break;
            case 24:
                switch (GameBase.subStep)
                {
                    case 0:
                        // Each subStep runs on its own tick because subStep is incremented after
                        // the switch. Step 1 jumps to state 12 for selectedId 0x7b; step 2 enters
                        // phase 2 and moves to state 6.
                        battleBoard.reset();
                        break;
                    case 1:
                        if (selectedId == 0x7b)
                        {
                            GameBase.resetTimer(0);
                            gridOffset = -2;
                            nextState = 12;
                            GameUtil.waitNext();
                        } else
                        {
                            tickCooldown();
                        }
                        break;
                    case 2:
                        markDirty();
                        enterPhase(2);
                        updateTransition();
                        nextState = 6;
                        GameUtil.waitNext();
                        break;
                }

                GameBase.subStep++;
                break;
            case 25:
                createImages();
                nextState = 23;
                break;
            case 31:
                moveAccumulator++;
                if (moveAccumulator <= 40)
                {
                    // The sign of the step follows selectedId: -7 for 0x7b, 7 otherwise.
                    int step = selectedId == 0x7b ? -7 : 7;
                    background.setFrame(moveAccumulator, step, 1, 0);
                    // 灰度淡出：同一亮度写入 R、G、B
                    int level = Curve.valueAt(0, moveAccumulator, step, 1) & 0xff;
                    fadeColor = level;
                    fadeColor = level | (level << 8 | fadeColor << 16);
                } else
                {
                    nextState = 13;
                }
                break;
            case 51:
                // Waits until the board reports finished, then clears cues and mode and hands over
                // to state 5.
                if (battleBoard.isFinished())
                {
                    GameBase.setAudioCues(-2, -2);
                    mode = 0;
                    GameUtil.waitNext();
                    System.gc();
                    nextState = 5;
                }
                break;
        }

        refreshHud();
        GameBase.flushPending();
        return -1;
    }

    private void layoutButtons(int menuArg)
    {
        // Every layout starts from hudMode 0 after pending work is flushed. Branches with no match
        // leave no new items.
        GameBase.flushPending();
        GameBase.hudMode = 0;
        switch (menuArg)
        {
            case 2:
                // mode 1 lays out the card or choice buttons, and every other mode gets the
                // seven-item pad layout in the else branch.
                if (mode == 1)
                {
                    if (cardState == 8)
                    {
                        // With cardState 8 the phase picks the layout. The list size passed to
                        // startMenuLayout must equal the number of items added.
                        switch (phase)
                        {
                            case 1:
                            case 6:
                                GameBase.startMenuLayout(1);
                                GameBase.addMenuItem(0, 196, 276, 40, 40, 532480L, 532480L, 0);
                                return;
                            case 2:
                            case 4:
                            case 7:
                                GameBase.startMenuLayout(2);
                                GameBase.addMenuItem(0, 196, 276, 40, 40, 532480L, 532480L, 0);
                                GameBase.addMenuItem(1, 156, 276, 40, 40, 532480L, 532480L, 1);
                                return;
                            case 3:
                            case 5:
                                GameBase.startMenuLayout(5);
                                GameBase.addMenuItem(0, 196, 276, 40, 40, 532480L, 532480L, 0);
                                GameBase.addMenuItem(1, 5, 96, 40, 40, 32784L, 32784L, 0);
                                GameBase.addMenuItem(2, 116, 96, 40, 40, 65600L, 65600L, 0);
                                GameBase.addMenuItem(3, 40, 155, 80, 40, 20512L, 20512L, 0);
                                GameBase.addMenuItem(4, 156, 276, 40, 40, 532480L, 532480L, 1);
                                return;
                            case 8:
                                GameBase.startMenuLayout(6);
                                GameBase.addMenuItem(0, 196, 276, 40, 40, 532480L, 532480L, 0);
                                // Four tabs across the top at x = 7, 64, 121, 178, each 56 wide,
                                // followed by a sixth item at index 5.
                                int i = 0;
                                while (i < 4)
                                {
                                    GameBase.addMenuItem(i + 1, 7 + i * 57, 52, 56, 25, 20512L, 20512L, i);
                                    i++;
                                }
                                GameBase.addMenuItem(5, 156, 276, 40, 40, 532480L, 532480L, 1);
                                return;
                        }

                        GameBase.hudMode = 0;
                        GameBase.hudState = 0;
                    } else
                    {
                        switch (choice)
                        {
                            case 1:
                                GameBase.startMenuLayout(1);
                                GameBase.addMenuItem(0, 196, 276, 40, 40, 532480L, 532480L, 0);
                                break;
                            case 2:
                                GameBase.startMenuLayout(2);
                                GameBase.addMenuItem(0, 196, 276, 40, 40, 532480L, 532480L, 0);
                                GameBase.addMenuItem(1, 156, 276, 40, 40, 532480L, 532480L, 1);
                                break;
                            case 3:
                            case 4:
                            case 5:
                            case 7:
                                GameBase.startMenuLayout(1);
                                GameBase.addMenuItem(0, 196, 276, 40, 40, 532480L, 532480L, 0);
                                break;
                            case 10:
                                if (availableSlots != null)
                                {
                                    // One item per available slot, 15 pixels above that party
                                    // member, plus a final item. The size is therefore length + 1,
                                    // e.g. 3 slots give 4 items with the last at index 3.
                                    GameBase.startMenuLayout(availableSlots.length + 1);
                                    for (int i = 0; i < availableSlots.length; i++)
                                    {
                                        int slot = availableSlots[i];
                                        GameBase.addMenuItem(i, slotPositions[slot][0], slotPositions[slot][1] - 15, 40, 40, 20512L, 20512L, i);
                                    }
                                    GameBase.addMenuItem(availableSlots.length, 196, 276, 40, 40, 532480L, 532480L, 0);
                                } else
                                {
                                    GameBase.startMenuLayout(1);
                                    GameBase.addMenuItem(0, 196, 276, 40, 40, 532480L, 532480L, 0);
                                }
                                break;
                            default:
                                GameBase.hudMode = 0;
                                GameBase.hudState = 0;
                                break;
                        }
                    }
                } else
                {
                    GameBase.startMenuLayout(7);
                    GameBase.addMenuItem(0, 57, 235, 57, 57, 131076L, 131076L, 0);
                    GameBase.addMenuItem(1, 57, 291, 57, 57, 262400L, 262400L, 0);
                    GameBase.addMenuItem(2, 29, 263, 57, 57, 32784L, 32784L, 0);
                    GameBase.addMenuItem(3, 85, 263, 57, 57, 65600L, 65600L, 0);
                    GameBase.addMenuItem(4, 146, 279, 53, 40, 16416L, 16416L, 0);
                    GameBase.addMenuItem(5, 199, 279, 40, 40, 8192L, 8192L, 0);
                    GameBase.addMenuItem(6, 199, 1, 40, 40, 1L, 1L, 0);
                }
                break;
            case 11:
                GameBase.startMenuLayout(1);
                GameBase.addMenuItem(0, 174, 274, 60, 40, 532480L, 532480L, 0);
                break;
            case 16:
                GameBase.startMenuLayout(7);
                GameBase.addMenuItem(0, 57, 235, 57, 57, 131076L, 131076L, 0);
                GameBase.addMenuItem(1, 57, 291, 57, 57, 262400L, 262400L, 0);
                GameBase.addMenuItem(2, 29, 263, 57, 57, 32784L, 32784L, 0);
                GameBase.addMenuItem(3, 85, 263, 57, 57, 65600L, 65600L, 0);
                // These two masks are single high bits, 1L << 56 and 1L << 57.
                GameBase.addMenuItem(4, 199, 1, 40, 40, 72057594037927936L, 72057594037927936L, 0);
                GameBase.addMenuItem(5, 1, 1, 40, 40, 144115188075855872L, 144115188075855872L, 0);
                GameBase.addMenuItem(6, 199, 279, 40, 40, 532480L, 532480L, 0);
                break;
            case 19:
                GameBase.startMenuLayout(1);
                // A single item covering the whole 240x320 screen.
                GameBase.addMenuItem(0, 0, 0, 240, 320, 4096L, 4096L, 0);
                break;
        }
    }

    private void centerPanel()
    {
        // Without a background the view rectangle keeps its previous values.
        if (background == null)
            return;
        viewWidth = background.width(0);
        viewHeight = background.height(0);
        // Clamped to a 240x280 area and centred in it. For example, a 200x300 image gives width
        // 200, height 280, viewX 20 and viewY 0.
        if (viewWidth > 240)
            viewWidth = 240;
        if (viewHeight > 280)
            viewHeight = 280;
        viewX = (240 - viewWidth) / 2;
        viewY = (280 - viewHeight) / 2;
    }

    private static int indexOfCard(int arrayLen, int row)
    {
        int groupLen = 0;
        // Linear search over the card tables: it returns the first index on the current map whose
        // rank and suit equal arrayLen and row, or -1 if there is none.
        while (groupLen < cardTypes.length)
        {
            if (GameBase.save.currentMap == cardTypes[groupLen] && arrayLen == cardRanks[groupLen] && row == cardSuits[groupLen])
                return groupLen;
            groupLen++;
        }
        return -1;
    }

    private boolean tryUnlock(int cardIndex)
    {
        int groupLen;
        int nextByte;
        boolean bl = false;
        // An already discovered card only shows message 8, and the method returns false.
        if (GameBase.save.discovered[cardIndex])
            setMessage(8);
        else
        {
            // The card's discovery flags and labels change only if tryTake succeeds.
            if ((bl = GameBase.tryTake(entryX[cardIndex], entryY[cardIndex])))
            {
                int group = -1;
                groupLen = 0;
                // The search stops after the first group containing cardIndex. If no group
                // contains it, the loop runs past the last group and group stays -1.
                do
                {
                    if (groupLen >= groups.length)
                        break;
                    for (int i = 0; i < groups[groupLen].length; i++)
                    {
                        if (groups[groupLen][i] == cardIndex)
                        {
                            group = groupLen;
                            break;
                        }
                    }
                    groupLen++;
                } while (group == -1);
                if (group == -1)
                {
                    GameBase.save.discovered[cardIndex] = true;
                    addLabel(cardRanks[cardIndex], cardSuits[cardIndex], 46);
                    markCard(cardRanks[cardIndex], cardSuits[cardIndex]);
                } else
                {
                    // Every card in the group becomes discovered, but only those on the current
                    // map get a label and a mark.
                    for (int i = 0; i < groups[group].length; i++)
                    {
                        int j = groups[group][i];
                        GameBase.save.discovered[j] = true;
                        if (GameBase.save.currentMap == cardTypes[j])
                        {
                            addLabel(cardRanks[j], cardSuits[j], 46);
                            markCard(cardRanks[j], cardSuits[j]);
                        }
                    }
                }
            }
            int msgIdEncoded;
            if (bl)
            {
                // Picks the message id: 54 for a key item, or 561 + entryX - 89 for a boss item
                // (e.g. entryX 100 gives 572, and that one also sets flags[8]).
                if (GameBase.isKeyItem(entryX[cardIndex]))
                {
                    GameUtil.playSound(6, 349 + entryX[cardIndex] * 2);
                    msgIdEncoded = 54;
                } else if (GameBase.isBossItem(entryX[cardIndex]))
                {
                    GameBase.addEntry(0, 0);
                    msgIdEncoded = 561 + entryX[cardIndex] - 89;
                    if (entryX[cardIndex] == 100)
                        GameBase.save.flags[8] = true;
                } else
                {
                    // entryY of -1 or -2 gives message 56 or 57. Any other entryY is shown as a
                    // decimal number before message 58.
                    if (entryY[cardIndex] == -1)
                        msgIdEncoded = 56;
                    else if (entryY[cardIndex] == -2)
                        msgIdEncoded = 57;
                    else
                    {
                        msgIdEncoded = entryY[cardIndex];
                        GameUtil.showText(3, new StringBuffer().append("").append(msgIdEncoded).toString());
                        msgIdEncoded = 58;
                    }

                }
            } else
            {
                msgIdEncoded = 59;
            }
            groupLen = 10;
            // Encodes the record as type 10 followed by the big-endian id. For example, 561
            // becomes bytes 10, 2, 49, and readShort rebuilds 2*256+49.
            messageBuf[0] = (byte)groupLen;
            nextByte = msgIdEncoded >> 8;
            messageBuf[1] = (byte)nextByte;
            groupLen = msgIdEncoded;
            messageBuf[2] = (byte)groupLen;
            setRecord(messageBuf);
        }
        return bl;
    }

    private boolean hasRecord()
    {
        boolean bl = false;
        if (dataBytes != null)
        {
            bl = true;
        }
        return bl;
    }

    private boolean readRecordType()
    {
        // At the end of the record, or on a zero byte, cardState becomes 0 without advancing. A
        // real type is read as a signed byte and restarts phase at 0.
        if (dataBytes.length - 1 < bufferPos)
        {
            cardState = 0;
            return false;
        }
        if (dataBytes[bufferPos] == 0)
        {
            cardState = 0;
            return false;
        }
        cardState = dataBytes[bufferPos++];
        phase = 0;
        return true;
    }

    private byte readByte()
    {
        // Reads past the end return 0 and leave bufferPos unchanged.
        if (dataBytes.length - 1 < bufferPos)
            return 0;
        else return dataBytes[bufferPos++];
    }

    private int readUnsignedByte()
    {
        if (dataBytes.length - 1 < bufferPos)
            return 0;
        else return dataBytes[bufferPos++] & 0xff;
    }

    private int readShort()
    {
        // Needs two bytes left, otherwise it returns 0 without moving. It reads big-endian, so
        // bytes 0x02 and 0x31 give 561.
        if (dataBytes.length - 1 < bufferPos + 1)
            return 0;
        else
        {
            int bl = dataBytes[bufferPos++] & 0xff;
            bl <<= 8;
            int bl1 = dataBytes[bufferPos++] & 0xff;
            bl |= bl1;
            return bl;
        }
    }

    private void setRecord(byte[] record)
    {
        // Keeps the array itself, reads the record type at once, and clears currentDirection.
        // Callers that need an index set it afterwards.
        dataBytes = record;
        bufferPos = 0;
        readRecordType();
        dirty2 = false;
        currentDirection = -1;
    }

    private void setMessage(int index)
    {
        setRecord(frameData[index]);
        // Set after setRecord because setRecord clears it. Messages 4 and 5 also clear the audio
        // cues.
        currentDirection = index;
        if (currentDirection == 4 || currentDirection == 5)
        {
            GameBase.setAudioCues(-1, -1);
        }
    }

    private static int randomInt(int bound)
    {
        // The unsigned shift clears the sign bit, so the result falls in 0..bound-1; a bound of 0
        // throws ArithmeticException.
        return (GameBase.random.nextInt() >>> 1) % bound;
    }

    // 按 Y 坐标插入排序，负 id 使用 xPositions[1]
    private void sortByWeight()
    {
        int j = 1;
        while (j < actorIds.length)
        {
            byte byte0 = actorIds[j];
            int i = byte0 >= 0 ? actorTileY[byte0] : xPositions[1];
            int k = j;
            byte byte1;
            // The comparison uses <=, so among actors with equal keys the one placed later ends up
            // in front of the earlier ones.
            while ((k > 0 && i <= ((byte1 = actorIds[k - 1]) >= 0 ? actorTileY[byte1] : xPositions[1])))
            {
                actorIds[k] = byte1;
                k--;
            }
            actorIds[k] = byte0;
            j++;
        }
    }

    private static boolean pushHistory(short integerToTry)
    {
        // Past 35 entries the whole array shifts left one place, dropping the oldest, before the
        // new value goes at index historyCount. Index 35 is then written, so history needs at
        // least 36 slots.
        if (34 < GameBase.save.historyCount)
        {
            for (int i = 0; i < GameBase.save.history.length - 1; i++)
            {
                GameBase.save.history[i] = GameBase.save.history[i + 1];
            }
            GameBase.save.historyCount--;
        }
        GameBase.save.historyCount++;
        GameBase.save.history[GameBase.save.historyCount] = integerToTry;
        return true;
    }

    private static int popHistory()
    {
        // An empty history (count below 0) returns 0, the same value as a stored 0. Otherwise it
        // returns the top entry and decrements the count.
        if (GameBase.save.historyCount < 0)
            return 0;
        else return GameBase.save.history[GameBase.save.historyCount--];
    }
}
