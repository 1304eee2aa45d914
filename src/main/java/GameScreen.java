/*
 * Runs the per-tick behaviour of the map's non-player entities, which are kept as parallel arrays
 * indexed by entity number up to entityCount. updateGame moves each entity through a small state
 * machine (idle, wandering step, pushed step) and then advances its animation timers. tryMove and
 * chooseRandomDirection start a one-tile step, and updateGame commits the step once its progress
 * counter passes 15. performMove drives a scripted step across several calls, reading its operands
 * from the event script and overriding the entity's speed and animation rate until the step ends.
 * The remaining methods switch entities on and off, look them up by tile, react to events and
 * derive a status code per party member.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameBase {
    private Panel battleBoard;
    private BattleMenuScreen menuView;
    /**
     * One code per party member, written by updateDirectionStates as 42, 32, 41 or 30.
     */
    private int[] directionStates = new int[4];
    private static short[][] tileTable;
    private int blinkCounter;
    private int mapWidth;
    private int mapHeight;
    private boolean inputLatch;
    private byte[] mapBuffer = new byte[65536];
    private byte[][] mapBufferCache;
    private int[] cachedCellIds;
    private int[] cachedCellMeta;
    private byte[] cachedCellLevels;
    private int cachedMapWidth;
    private int cachedMapHeight;
    private byte[] tileBuffer = new byte[7920];
    private byte[] activeBuffer;
    private byte[][] activeTiles;
    private int[] cursorPos;
    private static Sprite objectSprites;
    private static Sprite effectSprites;
    private static Sprite barSprites;
    private int facing;
    private int viewX = 37;
    private int viewY = 53;
    private int actionY;
    private Sprite activeDialog;
    private int introPhase;
    private int introTimer;
    private int sceneTimer;
    private long sceneStartTime;
    private int eventX;
    private int eventY;
    private int effectX;
    private int effectY;
    private boolean drawEnabled = false;
    private int targetX = 0;
    private int targetY = 0;
    private int fillColor;
    private int wipeAmount;
    private boolean fadeActive = false;
    private boolean fadeOut = false;
    private int loadStep;
    private int encounterChance = 4;
    private int walkDelay;
    private int waitTicks;
    private static short[][] overlayTable;
    private boolean scrollLocked = false;
    private int scrollX = 0;
    private int scrollY = 0;
    private int scrollStep;
    private byte[] cellLevels;
    private boolean entitiesLoaded;
    /**
     * Number of valid slots in every per-entity array below; all entity loops use it as their
     * bound.
     */
    private int entityCount;
    private int[] actorKinds;
    /**
     * Entity state: 0 inactive, 100 just settled, 110 idle, 200 wandering or scripted step in
     * progress, 300 pushed step requested, 310 pushed step in progress.
     */
    private int[] entityActive;
    /**
     * Committed tile of each entity; it changes only when a step completes, so a moving entity
     * still occupies its starting tile here.
     */
    private int[] actorTileX;
    private int[] actorTileY;
    private int[] actorOffsetX;
    private int[] actorOffsetY;
    /**
     * Facing set by updateFacing from the step delta: 0 for +y, 1 for -x, 2 for -y, 3 for +x.
     */
    private int[] actorStates;
    private int[] actorFlags;
    private int[] cardHits;
    /**
     * Index into GameBase.npcSprites; values 19 and 27 get extra handling in updateGame.
     */
    private int[] actorSprites;
    private int[] actorFrames;
    /**
     * Animation rate code: 1 to 4 advance the frame every 20, 10, 3 or 2 ticks, 5 every tick,
     * anything else never.
     */
    private int[] cardFlags;
    /**
     * When nonzero, the entity keeps animating even while standing still.
     */
    private int[] cardCounts;
    private int[] entityStep;
    /**
     * Frame counter advanced by the animation timers; sprite 27 resets it after each turn.
     */
    private int[] actorPalettes;
    /**
     * Tile x the current step started from; dirtyCols holds the matching y.
     */
    private int[] dirtyRows;
    private int[] dirtyCols;
    /**
     * Destination tile of the current step, copied into actorTileX/actorTileY when the step
     * completes.
     */
    private int[] entityHomeX;
    private int[] entityHomeY;
    /**
     * Per-step delta in x; actorHeights holds the delta in y.
     */
    private int[] actorWidths;
    private int[] actorHeights;
    /**
     * Countdown decremented while idle or stepping; handleEntityEvent reacts only when it is at
     * least 6 or 8.
     */
    private int[] entityCounter;
    private boolean[] entityVisible;
    /**
     * Step progress; a step completes on the tick it exceeds 15.
     */
    private int[] actorScales;
    /**
     * Step speed used for wandering, and also the key that picks randomDelay's range; 0 means the
     * entity never wanders by itself.
     */
    private int[] entityLives;
    private int[] entityInterval;
    /**
     * Time in System.currentTimeMillis units before which an idle entity will not start another
     * wander.
     */
    private long[] objectExpire;
    /**
     * Rotation position for the turning search in updateGame, shared by all sprite-27 entities; 4
     * means start over.
     */
    private int turnIndex = 4;
    /**
     * performMove saves the entity's entityLives here and its cardFlags in colCount, and restores
     * both when the scripted step ends.
     */
    private int advanceState;
    private int colCount;
    private static byte[] header;
    private static byte[] palette;
    private static byte[] levelData;
    private static short[] spawnIds;
    private static short[] spawnFlags;
    private static short[][] tileGroups = {{100, 107}, {96, 110, 111, 112}, {136, 141}, {198, 201, 202}, {200, 196},
            {203, 207, 210}};
    private int[] availableSlots;
    private int[] slotCounts;
    private byte[] barShades;
    private int lockCount;
    private static int layoutX;
    private static int layoutY;
    private static int layoutWidth;
    private static int layoutHeight;
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;
    private static byte[] sharedBytes;
    private Sprite background;
    private boolean backgroundLoaded;
    private int animFrame;
    private int colIndex;
    private int nextMessageId;
    private int messageTimer;
    private int quantity;
    private int ownedCount;
    private int scrollOffset;
    private int taskParam;
    private int menuCursor;
    private int menuTop;
    private int menuCount;
    private int selectedItem;
    private int selectedTarget;
    private int subState;
    private int menuState;
    /**
     * Progress of performMove: 0 reads operands, 1 starts the step, 2 waits for it to end.
     */
    private int phase;
    private boolean waitingInput;
    private boolean dialogOpen;
    private int movingMob;
    private int movingDir;
    private boolean mapChanged;
    private boolean eventRunning;
    private boolean cutsceneActive;
    private boolean cachedLevelFlag;
    private boolean closedFlag;
    private int lastTrack = -1;
    private int talkTimer = 0;
    private int talkTarget;
    private boolean talkPending;
    private boolean shopOpen;
    private boolean pauseRequested;
    private boolean saveRequested;
    private int lastKey = -4;
    private int heldKey = -1;
    private int[] eventStack = new int[100];
    private int stackTop = 0;
    private int stackBase = 0;
    private int scriptPos;
    private int scriptEnd;
    /**
     * Speed of pushed steps; it is used as a divisor in handleEntityEvent, so it must stay
     * nonzero.
     */
    private int moveSpeed = 4;
    private int moveStep = 0;
    private static boolean soundEnabled;
    private int encounterSteps;
    private int encounterRate = 5;
    private String messageText;
    private int messageLength;
    private String[][] messagePages;
    private int windowX;
    private int windowY;
    private int windowWidth;
    private int windowHeight;
    private int lineCount;
    private int pageIndex;
    private int charIndex;
    private int textSpeed;
    private int textTimer;
    private boolean textDone;
    private int choiceIndex;
    private int choiceCount;
    private int choiceResult;
    private int frameCounter = 0;
    private Sprite portrait;
    private int portraitX;
    private int portraitY;
    private int[] choiceValues;
    private int[][] menuPositions = {{155, 140}, {195, 100}, {195, 140}, {195, 180}};
    private int menuIndex = 0;
    public static boolean suspended;
    private byte[] stepPattern = {5, 9, 6, 1, 9, 7, 5, 1, 9, 6, 5, 1, 7, 8, 6, 4};
    private int patternIndex;
    private int patternTimer;
    private static int lastRandom;
    public static int currentTrack;
    private static byte[] colorBytes = new byte[3];
    private byte[] dataBytes;
    private int bufferPos;
    private byte[][] frameData;
    private int loadedIndex = -1;
    private static Image frameImage;
    private static Image cursorImage;
    private static Image[] arrowImages = new Image[2];
    private static TextBox mainText;
    private static TextBox subText;
    private static TextBox infoText;
    private static int[] stepSizes = {2, 4, 8, 12, 16};
    private int viewCol = 0;
    private int viewRow = 0;
    private int stepIndex = 0;
    private int frameDelay = 4;
    private int stepMul = 1;
    private int stepDiv = 1;
    private int offsetX;
    private int offsetY;
    private int tileCountX;
    private int tileCountY;
    private int maxViewX;
    private int maxViewY;
    private byte scrollDirection;
    private int anchorX;
    private int anchorY;
    private int focusX;
    private int focusY;
    private int shakeX;
    private int shakeY;
    private int shakeTimer;
    private int flashTimer;
    private int flashColor;
    private int zoom;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int drawX;
    private static int drawY;
    private static int drawWidth;
    static boolean bufferDirty;
    static Image bufferImage = null;
    static Graphics bufferGraphics = null;
    private static int bufferWidth;
    private static int bufferHeight;
    private static boolean bufferLocked = false;
    private static boolean bufferReady = false;
    private static int bufferX;
    private static int bufferY;
    private boolean drawFlag1 = false;
    private boolean drawFlag2 = false;

    /**
     * Skips the whole tick while certain menu states, an active state or phase, or either flag is
     * on, so entities freeze during menus and scripted scenes.
     */
    private void updateGame() {
        if (menuState == 8 || menuState == 9 || menuState == 10 || menuState == 34) {
            return;
        }
        if (isStateActive()) {
            return;
        }
        if (cachedLevelFlag || closedFlag || isPhaseActive()) {
            return;
        }
        // One timestamp is shared by every entity this tick, so all expiry checks and new delays
        // use the same clock value.
        long now = System.currentTimeMillis();
        for (int i = 0; i < entityCount; i++) {
            switch (entityActive[i]) {
                // A just-settled entity waits one tick in state 100 before it may wander again.
                case 100:
                    entityActive[i] = 110;
                    break;
                case 110:
                    if (0 < entityCounter[i]) {
                        entityCounter[i]--;
                    }
                    if (entityLives[i] != 0) {
                        // Wanders only when it has a nonzero speed and its rest period is over; if
                        // tryMove fails it sets state 100, and because objectExpire is unchanged
                        // the entity retries on a later tick.
                        if (now >= objectExpire[i] && tryMove(i, chooseRandomDirection(i), entityLives[i])) {
                            entityActive[i] = 200;
                            break;
                        }
                    }
                    break;
                case 200:
                    if (0 < entityCounter[i]) {
                        entityCounter[i]--;
                    }
                    updateFacing(i);
                    // With speed 4, tryMove has already set progress to 4, so the next ticks give
                    // 8, 12 and 16, and the step completes on the third tick here.
                    actorScales[i] += entityInterval[i];
                    if (15 < actorScales[i]) {
                        actorScales[i] = 0;
                        entityInterval[i] = 0;
                        actorTileX[i] = entityHomeX[i];
                        actorTileY[i] = entityHomeY[i];
                        // The new rest period depends on entityLives through randomDelay; speeds
                        // other than 1 or 4 get no delay.
                        objectExpire[i] = now + randomDelay(i);
                        entityActive[i] = 100;
                        break;
                    }
                    break;
                case 300:
                    // A pushed step makes one attempt at moveSpeed; on failure tryMove has already
                    // set state 100.
                    if (tryMove(i, chooseRandomDirection(i), moveSpeed)) {
                        entityActive[i] = 310;
                        break;
                    }
                    break;
                // Same completion as state 200, except that the countdown does not tick during a
                // pushed step.
                case 310:
                    updateFacing(i);
                    actorScales[i] += entityInterval[i];
                    if (15 < actorScales[i]) {
                        actorScales[i] = 0;
                        entityInterval[i] = 0;
                        actorTileX[i] = entityHomeX[i];
                        actorTileY[i] = entityHomeY[i];
                        objectExpire[i] = now + randomDelay(i);
                        entityActive[i] = 100;
                        break;
                    }
                    break;
            }
        }

        for (int i = 0; i < entityCount; i++) {
            // Skips entities that are inactive, or that neither animate at rest nor are partway
            // through a step.
            if (entityActive[i] == 0 || cardCounts[i] == 0 && actorScales[i] == 0) {
                continue;
            }
            switch (actorSprites[i]) {
                case 19:
                    // The sound plays on the tick after a frame advance, because the advance
                    // resets entityStep to 0; it stays silent before the first frame.
                    if (entityStep[i] == 0) {
                        if (0 < actorPalettes[i]) {
                            GameUtil.playSound(66);
                        }
                    }
                    break;
                case 27:
                    // The sprite object is shared, so setting its direction affects every entity
                    // that uses sprite 27.
                    Sprite s = GameBase.npcSprites[actorSprites[i]];
                    int region = GameBase.world.mapId;
                    if (region == 18) {
                        int n6 = s.getLength(0);
                        // A turn happens once the frame counter reaches the length of the sprite's
                        // direction-0 sequence.
                        if (n6 <= actorPalettes[i]) {
                            // Turn towards the next direction whose event flag is set, or face forward (4)
                            int nextFrame = 4;
                            // Alternates between a flag-selected direction and 4: from 4 it
                            // searches for the next direction whose event flag is set, and from
                            // any other direction it goes back to 4.
                            if (actorFrames[i] == 4) {
                                search: {
                                    // Starting from turnIndex 4, the first try only moves the
                                    // index to 1; the order of checks is then flag 45 (frame 1),
                                    // 46 (frame 0), 47 (frame 3), 48 (frame 2), and the index
                                    // keeps its place for the next search after a hit.
                                    for (int tries = 0; tries < 5; tries++) {
                                        switch (turnIndex) {
                                            case 0:
                                                turnIndex = 3;
                                                if (GameBase.world.eventFlags[46]) {
                                                    nextFrame = 0;
                                                    break search;
                                                }
                                                break;
                                            case 1:
                                                turnIndex = 0;
                                                if (GameBase.world.eventFlags[45]) {
                                                    nextFrame = 1;
                                                    break search;
                                                }
                                                break;
                                            case 2:
                                                turnIndex = 1;
                                                if (GameBase.world.eventFlags[48]) {
                                                    nextFrame = 2;
                                                    break search;
                                                }
                                                break;
                                            case 3:
                                                turnIndex = 2;
                                                if (GameBase.world.eventFlags[47]) {
                                                    nextFrame = 3;
                                                    break search;
                                                }
                                                break;
                                            case 4:
                                                turnIndex = 1;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    // Reached only when no flag matched in five tries; the frame
                                    // stays 4 and the next search starts over.
                                    turnIndex = 4;
                                }
                            }
                            actorFrames[i] = nextFrame;
                            s.direction = actorFrames[i];
                            actorPalettes[i] = 0;
                        }
                    }
                    break;
            }

            // Pushed steps animate on every tick whatever the rate code is.
            if (entityActive[i] == 300 || entityActive[i] == 310) {
                actorPalettes[i]++;
                continue;
            }
            switch (cardFlags[i]) {
                case 1:
                    entityStep[i]++;
                    if (entityStep[i] >= 20) {
                        entityStep[i] = 0;
                        actorPalettes[i]++;
                    }
                    break;
                case 2:
                    entityStep[i]++;
                    if (entityStep[i] >= 10) {
                        entityStep[i] = 0;
                        actorPalettes[i]++;
                    }
                    break;
                case 3:
                    entityStep[i]++;
                    if (entityStep[i] >= 3) {
                        entityStep[i] = 0;
                        actorPalettes[i]++;
                    }
                    break;
                case 4:
                    entityStep[i]++;
                    if (entityStep[i] >= 2) {
                        entityStep[i] = 0;
                        actorPalettes[i]++;
                    }
                    break;
                case 5:
                    actorPalettes[i]++;
                    break;
                default:
                    continue;
            }
        }
    }

    /**
     * Acts on the first entity of the given kind only; if that one is already active, nothing
     * changes.
     */
    private void spawnEntity(int mobType) {
        for (int i = 0; i < entityCount; i++) {
            if (actorKinds[i] != mobType) {
                continue;
            }

            if (entityActive[i] == 0) {
                entityActive[i] = 100;
                return;
            }
            return;
        }
    }

    /**
     * Deactivates only the first entity of the given kind, then redraws its tile and the tile
     * above it.
     */
    private void removeEntity(int mobType) {
        for (int i = 0; i < entityCount; i++) {
            if (actorKinds[i] == mobType) {
                entityActive[i] = 0;
                refreshTile(actorTileX[i], actorTileY[i]);
                refreshTile(actorTileX[i], actorTileY[i] - 1);
                return;
            }
        }
    }

    /**
     * Returns false while the scripted step is still running and true once it is over or could not
     * start; the caller is expected to call it again until it returns true.
     */
    private boolean performMove() {
        switch (phase) {
            case 0:
                movingMob = readUnsignedByte();
                movingDir = readUnsignedByte();
                advanceState = entityLives[movingMob];
                colCount = cardFlags[movingMob];
                // A scripted step runs at speed 4 and animation rate 3 (speed 2 for sprite 19)
                // whatever the entity's own settings are.
                entityLives[movingMob] = 4;
                cardFlags[movingMob] = 3;
                if (actorSprites[movingMob] == 19) {
                    entityLives[movingMob] = 2;
                }
                // Falls through into case 1 so the step starts on the same call that reads the
                // operands.
                phase++;

            case 1: {
                int mob = this.movingMob;
                int dir = this.movingDir;
                boolean started;
                // An inactive entity is treated as started, so phase 2 then waits for its state to
                // become 100 or 110.
                if (entityActive[mob] == 0) {
                    started = true;
                } else if (entityActive[mob] != 110) {
                    started = false;
                } else {
                    switch (dir) {
                        case 0:
                            actorWidths[mob] = 0;
                            actorHeights[mob] = 1;
                            break;
                        case 1:
                            actorWidths[mob] = -1;
                            actorHeights[mob] = 0;
                            break;
                        case 2:
                            actorWidths[mob] = 0;
                            actorHeights[mob] = -1;
                            break;
                        case 3:
                            actorWidths[mob] = 1;
                            actorHeights[mob] = 0;
                            break;
                    }
                    dirtyRows[mob] = actorTileX[mob];
                    dirtyCols[mob] = actorTileY[mob];
                    entityHomeX[mob] = actorTileX[mob] + actorWidths[mob];
                    entityHomeY[mob] = actorTileY[mob] + actorHeights[mob];
                    // Unlike tryMove, a scripted step skips canMoveTo and wraps across map edges:
                    // x = -1 becomes mapWidth - 1, and x = mapWidth becomes 0.
                    if (entityHomeX[mob] < 0) {
                        entityHomeX[mob] = mapWidth - 1;
                    }
                    if (mapWidth <= entityHomeX[mob]) {
                        entityHomeX[mob] = 0;
                    }
                    if (entityHomeY[mob] < 0) {
                        entityHomeY[mob] = mapHeight - 1;
                    }
                    if (mapHeight <= entityHomeY[mob]) {
                        entityHomeY[mob] = 0;
                    }
                    // Speed is clamped to at least 1 so that progress always grows and the step
                    // can complete.
                    int preSpeed = entityLives[mob];
                    if (preSpeed <= 0) {
                        preSpeed = 1;
                    }
                    entityInterval[mob] = preSpeed;
                    actorScales[mob] += entityInterval[mob];
                    entityActive[mob] = 200;
                    started = true;
                }
                if (!started) {
                    entityLives[this.movingMob] = advanceState;
                    cardFlags[this.movingMob] = colCount;
                    return true;
                }
                phase = 2;
                break;
            }

            case 2:
                // Waits until updateGame has completed the step and returned the entity to rest,
                // then restores its saved speed and animation rate.
                if (entityActive[this.movingMob] == 100 || entityActive[this.movingMob] == 110) {
                    entityLives[this.movingMob] = advanceState;
                    cardFlags[this.movingMob] = colCount;
                    return true;
                }
                break;

            default:
                break;
        }
        return false;
    }

    /**
     * Returns a rest time in milliseconds by speed: randomInt(4000) for speed 1, randomInt(500)
     * for speed 4, and 0 otherwise.
     */
    private int randomDelay(int type) {
        int delay = 0;
        switch (entityLives[type]) {
            case 1:
                delay = randomInt(4000);
                break;
            case 4:
                delay = randomInt(500);
                break;
        }
        return delay;
    }

    /**
     * Picks a random direction up to 10 times and keeps the first one canMoveTo allows; if all 10
     * are blocked it returns the last pick, which tryMove will then reject.
     */
    private int chooseRandomDirection(int idx) {
        int dir = 2;
        for (int n2 = 0; n2 < 10; n2++) {
            int tx = actorTileX[idx];
            int ty = actorTileY[idx];
            dir = randomInt(4);
            // The direction codes match tryMove: 0 is y+1, 1 is x-1, 2 is y-1, 3 is x+1.
            if (dir == 2) --ty;
            if (dir == 0) ++ty;
            if (dir == 1) --tx;
            if (dir == 3) ++tx;
            if (canMoveTo(tx, ty, idx)) break;
        }
        return dir;
    }

    /**
     * Starts a step but does not change the state on success; the caller sets 200 or 310. On any
     * rejection it sets state 100 and returns false.
     */
    private boolean tryMove(int idx, int dir, int speed) {
        switch (dir) {
            case 0:
                actorWidths[idx] = 0;
                actorHeights[idx] = 1;
                break;
            case 1:
                actorWidths[idx] = -1;
                actorHeights[idx] = 0;
                break;
            case 2:
                actorWidths[idx] = 0;
                actorHeights[idx] = -1;
                break;
            case 3:
                actorWidths[idx] = 1;
                actorHeights[idx] = 0;
                break;
        }
        // The start tile is kept so the tile the entity leaves can be found while the step is in
        // progress.
        dirtyRows[idx] = actorTileX[idx];
        dirtyCols[idx] = actorTileY[idx];
        entityHomeX[idx] = actorTileX[idx] + actorWidths[idx];
        entityHomeY[idx] = actorTileY[idx] + actorHeights[idx];
        if (!canMoveTo(entityHomeX[idx], entityHomeY[idx], idx)) {
            entityActive[idx] = 100;
            return false;
        }
        // Off-map destinations are rejected; the destination is wrapped into range, but the step
        // is never taken.
        if (entityHomeX[idx] < 0) {
            entityHomeX[idx] = mapWidth - 1;
            entityActive[idx] = 100;
            return false;
        }
        if (mapWidth <= entityHomeX[idx]) {
            entityHomeX[idx] = 0;
            entityActive[idx] = 100;
            return false;
        }
        if (entityHomeY[idx] < 0) {
            entityHomeY[idx] = mapHeight - 1;
            entityActive[idx] = 100;
            return false;
        }
        if (mapHeight <= entityHomeY[idx]) {
            entityHomeY[idx] = 0;
            entityActive[idx] = 100;
            return false;
        }
        // The first increment happens here, so progress is already at speed before updateGame's
        // first step tick.
        entityInterval[idx] = speed;
        actorScales[idx] += entityInterval[idx];
        return true;
    }

    private void updateFacing(int idx) {
        if (actorWidths[idx] == 1) actorStates[idx] = 3;
        if (actorWidths[idx] == -1) actorStates[idx] = 1;
        if (actorHeights[idx] == 1) actorStates[idx] = 0;
        if (actorHeights[idx] == -1) actorStates[idx] = 2;
    }

    /**
     * Returns the first active entity whose committed tile matches, or -1; a moving entity is
     * found at its starting tile until it arrives.
     */
    private int findEntityAt(int x, int y) {
        for (int i = 0; i < entityCount; i++) {
            if (x != actorTileX[i] || y != actorTileY[i]) {
                continue;
            }
            if (entityActive[i] != 0) {
                return i;
            }
        }
        return -1;
    }

    private void handleEntityEvent(int idx, int type) {
        int a;
        if (entityActive[idx] == 0) return;
        int n;
        switch (type) {
            case 1:
                // Records this entity in lastTrack only when its entry in activeTiles exists and
                // is non-empty; inactive entities were filtered out above.
                if (activeTiles[cardHits[idx]] != null) {
                    if (activeTiles[cardHits[idx]].length <= 0) return;
                    lastTrack = idx;
                    return;
                }
                break;

            case 2:
                // The countdown must be at least 6 when moveSpeed is above 4, otherwise at least
                // 8, before a push has any effect.
                if (4 < moveSpeed) {
                    a = 6;
                } else {
                    a = 8;
                }
                if (entityCounter[idx] < a) break;
                // A resting entity is asked to take a pushed step, which updateGame attempts on
                // its next tick.
                if (entityActive[idx] == 110 || entityActive[idx] == 100) {
                    entityActive[idx] = 300;
                    break;
                }
                if (entityActive[idx] == 200) {
                    // Is the entity's target tile on or next to the cursor?
                    if (entityHomeX[idx] == cursorPos[0] && entityHomeY[idx] == cursorPos[1]) {
                        n = 1;
                    } else if (entityHomeX[idx] + 1 == cursorPos[0] && entityHomeY[idx] == cursorPos[1]) {
                        n = 1;
                    } else if (entityHomeX[idx] - 1 == cursorPos[0] && entityHomeY[idx] == cursorPos[1]) {
                        n = 1;
                    } else if (entityHomeX[idx] == cursorPos[0] && entityHomeY[idx] + 1 == cursorPos[1]) {
                        n = 1;
                    } else if (entityHomeX[idx] == cursorPos[0] && entityHomeY[idx] - 1 == cursorPos[1]) {
                        n = 1;
                    } else n = 0;

                    if (n != 0) {
                        break;
                    }
                    // Speed changes only where current progress divides evenly: with moveSpeed 8
                    // and progress 8 the interval becomes 8 and the step ends at 16; with progress
                    // 4 only the fallback of 4 applies.
                    if (actorScales[idx] % moveSpeed == 0) {
                        entityInterval[idx] = moveSpeed;
                    } else {
                        if (actorScales[idx] % 4 != 0) break;
                        entityInterval[idx] = 4;
                    }
                    break;
                }
                break;
        }
    }

    /**
     * For each of the four party members, status bit 2 gives 42 and takes precedence over bit 1,
     * which gives 32; otherwise the code is 30, or 41 when the member's mask shares a bit with the
     * given mask.
     */
    private void updateDirectionStates(int mask) {
        for (int n2 = 0; n2 < 4; ++n2) {
            if ((GameBase.world.party[n2].status & 2) != 0) {
                directionStates[n2] = 42;
            } else if ((GameBase.world.party[n2].status & 1) != 0) {
                directionStates[n2] = 32;
            } else {
                directionStates[n2] = 30;
            }
            if (directionStates[n2] == 30 && (mask & GameBase.world.party[n2].getMask()) != 0) {
                directionStates[n2] = 41;
            }
        }
    }

}
