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
import java.util.Vector;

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
    private byte[][] activeTiles;
    private static Sprite objectSprites;
    private static Sprite effectSprites;
    private static Sprite barSprites;
    private Sprite activeDialog;
    private int introPhase;
    private long sceneStartTime;
    private boolean fadeActive = false;
    private boolean fadeOut = false;
    private int walkDelay;
    private static short[][] overlayTable;
    private boolean scrollLocked = false;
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
    /**
     * Facing set by updateFacing from the step delta: 0 for +y, 1 for -x, 2 for -y, 3 for +x.
     */
    private int[] actorStates;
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
    /**
     * Step progress; a step completes on the tick it exceeds 15.
     */
    private int[] actorScales;
    /**
     * Step speed used for wandering, and also the key that picks randomDelay's range; 0 means the
     * entity never wanders by itself.
     */
    private int[] entityLives;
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
    private int[] slotCounts;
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
    private int menuCursor;
    private int menuTop;
    private int menuCount;
    private int selectedItem;
    private int selectedTarget;
    private int subState;
    private boolean waitingInput;
    private boolean dialogOpen;
    private int movingMob;
    private int movingDir;
    private boolean mapChanged;
    private boolean eventRunning;
    private boolean cutsceneActive;
    private boolean cachedLevelFlag;
    private boolean closedFlag;
    private int talkTimer = 0;
    private int talkTarget;
    private boolean talkPending;
    private boolean shopOpen;
    private boolean pauseRequested;
    private boolean saveRequested;
    private int heldKey = -1;
    private int scriptPos;
    private int scriptEnd;
    /**
     * Speed of pushed steps; it is used as a divisor in handleEntityEvent, so it must stay
     * nonzero.
     */
    private int moveSpeed = 4;
	/**
	 * Set false whenever the tileset is rebuilt, and true only when that build also drew a second
	 * background image (modes above 1).
	 */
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
    private int menuIndex = 0;
    public static boolean suspended;
    private int patternIndex;
    private int patternTimer;
    private static int lastRandom;
    public static int currentTrack;
    private static byte[] colorBytes = new byte[3];
    private int loadedIndex = -1;
    private static Image frameImage;
    private static Image cursorImage;
    private static Image[] arrowImages = new Image[2];
    private int stepDiv = 1;
    private byte scrollDirection;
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
    private static int bufferWidth;
    private static int bufferHeight;
    private static boolean bufferLocked = false;
    private static boolean bufferReady = false;
    private static int bufferX;
    private static int bufferY;
    private boolean drawFlag1 = false;
    private boolean drawFlag2 = false;

  /**
   * Player cell as x, y and facing direction 0 to 3. It can be re-pointed at party.position
   * or party.airshipPos, after which writes through it change that saved array directly.
   */
  private int[] cursorPos;
  /**
   * Sub-cell progress of the current step. Operation 2 raises it by moveSpeed each frame until it
   * reaches 16, then resets it to 0.
   */
  private int stepProgress;
  /**
   * Target cell of the step in progress; reset to cursorPos when a step is refused.
   */
  private int cursorX = 37;
  private int cursorY = 53;
  private int gridOffset;
  private boolean actionLocked = false;
  /**
   * Area-transition mode. Modes 5, 6 and 7 run a bar transition each frame; afterwards 6 returns
   * to 4, while 5 and 7 go to 0. Only mode 0 copies cursorPos into the saved position on every
   * idle frame.
   */
  private int frameDelay = 4;
  private int modeTimer;
  /**
   * Per-entity divisor used in the walk checks; values 0 and 1 make the entity block any step onto
   * its tile.
   */
  private int[] entityInterval;
  /**
   * Trigger cells, paired index by index with cellLevels, whose value selects the record in
   * activeTiles to run when a finished step lands on that cell.
   */
  private int[] blockX;
  private int[] blockY;
  private byte[] cellLevels;
  /**
   * Operation run by runStateMachine; 0 is idle and lets processInput choose the next action.
   */
  private int menuState;
  /**
   * Sub-step of a multi-frame operation; case fall-through in operations 1 and 2 runs phase 0 and
   * phase 1 in the same frame.
   */
  private int phase;
  /**
   * Set when the current operation has finished, so the next pass calls processInput first.
   */
  private boolean loadA;
  /**
   * Set by immediate operations so the loop runs the next one in the same frame.
   */
  private boolean loadB;
  private boolean cleared;
  private boolean cursorMoved;
  private boolean firstMove;
  /**
   * Entity slot whose dialogue is in progress, or -1. selectionState records whether its script
   * has been started (0) or has finished (1).
   */
  private int lastTrack = -1;
  private int selectionState = 0;
  /**
   * flagX marks an interaction press that is still being resolved; flagY, anchorPending and
   * mobPending let each kind of target in front of the player fire at most once per press.
   */
  private boolean flagX;
  private boolean flagY;
  private boolean anchorPending;
  private boolean mobPending;
  private int moveStep = 0;
  private int playerCellX;
  private int playerCellY;
  /**
   * Direction read by the last step operation; collectItem is skipped after a step in direction 2.
   */
  private int facing2 = 0;
  private int waitCounter;
  private static int lastAction;
  /**
   * Script record being executed, read sequentially from bufferPos.
   */
  private byte[] dataBytes;
  private int bufferPos;
  private byte[][] frameData;

    private boolean moveStarted = false;

    private int actionX = 0;
    private int counter;
    private boolean needsRedraw = false;
    private int scrollX = 0;
    private int scrollY = 0;
    /**
     * When this is 1, isBlockedAhead treats tile 80 in front of the player as blocking.
     */
    private static int flagMode;
    /**
     * Index of the top element of the operand stack kept in entityFlags; -1 means the stack is
     * empty.
     */
    private int stackTop = -1;
    /**
     * Doubles as the 100-slot operand stack for the script handlers (push and pop).
     */
    private int[] entityFlags = new int[100];
    /**
     * Frames left in the current step animation; renderMap counts it down and offsets the view
     * while it is above zero.
     */
    private int moveFrames = 0;
    /**
     * Mirrors the showMessage phase (1 grow, 2 type, 3 wait, 4 shrink); 5 means no box is showing.
     */
    private int dialogMode = 5;
    private String currentText;

    private int textId;

    private String[][] dialogLines;

    private int dialogHeight;
    private int charIndex;
    private int charSpeed;

    private int dialogPage;
    private int dialogLineCount;

    /**
     * Tile sheets indexed by party.layer; drawPointer cuts 16x16 tiles from them, 16 tiles
     * per row.
     */
    private static Image[] bgImages = new Image[2];
    /**
     * Map tile column and row at the top-left of the cached 16x21-tile buffer; scrollX2 and
     * scrollY2 give where that tile sits inside the ring buffer.
     */
    private static int lastScrollX;

    private static int lastScrollY;
    private static int scrollX2;
    private static int scrollY2;
    /**
     * While false, the next renderMap always does a full buffer redraw; renderMap sets it true
     * after every frame.
     */
    static boolean tilesBuffered;
    private static boolean wrapX = false;
    private static boolean wrapY = false;

    /**
     * Pixel position of the screen's top-left corner in map space, recomputed on every renderMap
     * call.
     */
    private static int viewX2;
    private static int viewY2;

	/**
	 * FX_SECT is the x centre for effect animations; FX_HEIGHT * 2 is the bottom edge the
	 * transition bars are drawn from, and FX_WIDTH is the bar width and the right wrap limit.
	 */
	private static final int FX_SECT = 120;
	private static final int FX_HEIGHT = 160;
	private static final int FX_WIDTH = 240;

	/**
	 * mode is MODE_SCRIPT while a map script or the closing-bar transition runs, and MODE_MOVE
	 * otherwise.
	 */
	private static final int MODE_MOVE = 0;
	private static final int MODE_SCRIPT = 2;
	private int barHeight;
	private boolean introDone = false;

	private int mode;

	private int cardCount;
	private Sprite hintSprite;

	private boolean active;
	private boolean paused;
	private int showHint = 4;
	private static byte[] cardRanks;
	private static byte[] cardSuits;
	private static short[] entryX;
	private static short[] entryY;
	/**
	 * Drives runScriptStep: 0 is idle, and runLoadStep sets it to 1 so the map's first script
	 * starts.
	 */
	private int loadStep;
	private static byte[] cellTypes;
	private int introTimer;

	/**
	 * Kind of transition in progress; 0, 1 and 8 count as idle for isPhaseActive and enterPhase,
	 * and updateTransition resets it to 0 when a kind finishes.
	 */
	private int phase2;
	private int phaseStep;
	private int sceneTimer;
	private int eventX;
	private int eventY;
	private int effectX;
	private int effectY;
	private int targetX;
	private int targetY;
	/**
	 * Holds either an RGB value from runCueOneStep or a sprite variant code from checkWarpTile,
	 * which updateTransition case 8 toggles.
	 */
	private int fillColor;
	private int wipeAmount;
	private int actorOffsetY;
	private boolean doneFlag;

	private static Image backupImageA;
	private static Image backupImageB;
	private int spacing = 4;

	/**
	 * Becomes true once stage 0 has been decoded, and stays true; every later stage 0 load then
	 * restores the cached fields below instead of reading the archive again.
	 */
	private boolean dirty2;
	/**
	 * Stage 0 tiles are decoded into this 65536-byte buffer while loadStage points activeBuffer at
	 * it. Later loads of other stages leave its contents alone.
	 */
	private byte[] mapBuffer = new byte[0x10000];
	/**
	 * This field and the cached fields that follow keep stage 0's dimensions and record arrays, so
	 * a return to stage 0 can restore them without decoding.
	 */
	private byte[][] mapBufferCache;
	private int[] cachedCellIds;
	private int[] cachedCellMeta;
	private byte[] cachedCellLevels;
	private int cachedMapWidth;
	private int cachedMapHeight;
	/**
	 * decodeStage points activeBuffer at this 7920-byte buffer, so every stage except 0 shares
	 * it.
	 */
	private byte[] tileBuffer = new byte[7920];
	private int viewX;
	private int viewY;
	private int viewWidth;
	private int viewHeight;
	private int[] xPositions;
	private int[] objectStartY;
	private int[] entityBaseFrame;
	private boolean[] actorLocked;
	private static int variantA;
	private static int variantB;
	/**
	 * globalCounter and lastVariantA/B hold the mode and variants used by the last tileset build,
	 * which lets loadStage skip an identical rebuild.
	 */
	private static int globalCounter;
	private static int lastVariantA;
	private static int lastVariantB;
	private int overrideTerrainValue;
   // scroll directions still open: 1 left, 2 right, 4 up, 8 down
	private byte directionMask;
	private int mapPixelW;
	private int mapPixelH;

	private int[] tempValues;
	private int[] savedValues;
	/**
	 * After sortByWeight this is the draw order; a negative entry marks where the hero or overlay is
	 * painted, so actors listed before it end up beneath the hero.
	 */
	private byte[] actorIds;
	private int choice;
	private int colIndex;
	/**
	 * Message id on show; update replaces it with nextMessageId once messageTimer reaches 0.
	 */
	private int coinCount;
	/**
	 * While above 0, update skips its state handlers, counts down instead, and blanks and disables
	 * both soft keys.
	 */
	private int waitTicks = 0;
	private int quantity;
	private int ownedCount;
	private int scrollOffset = 0;
	private static Menu battleDialog;
	private static Menu audio;
	private static Menu bottomMenu;

    /**
     * Used as the first index into shopStock and as the column into costs in state 11; paintShopScreen
     * shows item details only while it is below 2.
     */
    private int animFrame;

    /**
     * paintShopScreen draws nothing unless phase equals this value.
     */
    private int battleState;

    /**
     * Message that replaces coinCount once messageTimer has counted down to zero.
     */
    private int nextMessageId;

    /**
     * Ticks left before a short-lived message in coinCount gives way to nextMessageId.
     */
    private int messageTimer;

    /**
     * Indices of party members whose flag bit 0 is set, as built by getFallenSlots; null when
     * there are none.
     */
    private int[] availableSlots;

    /**
     * Set whenever the sprite area or dialog content changes; paintShopScreen redraws on it and clears
     * it after drawing.
     */
    public static boolean dirtyFlag;

    private static short[][] frameTable;

    private int rowCount = 4;

    private int rowOffset;

    private int selection = 0;

    /**
     * Screen x,y anchor for each of the four members' sprites; state 0 rewrites these same values
     * each time it runs.
     */
    private int[][] slotPositions = new int[][]{{155, 140}, {195, 100}, {195, 140}, {195, 180}};

	private int frameTimer;
	private boolean locked;
	private int borderSize;
	private int[] pathX;
	private int[] pathY;
	private int[] npcX;
	private int[] npcY;
	private int[] npcDir;
	private int[] npcKind;
	private int[] npcFrame;
	/**
	 * Brightness multipliers in tenths, one per column of the 16-pixel coin bar.
	 */
	private byte[] barShades = {5, 9, 6, 1, 9, 7, 5, 1, 9, 6, 5, 1, 7, 8, 6, 4};
	private int pageSize = 4;

    private int idleTicks;
    private int moveAccumulator;
    private int storyTextId;
    private int textHeight;
    private long lastTickTime;
    private int selectedId = 0;
    private boolean flagPending = false;
    private boolean overlayVisible;
    private int[] cardExtras;
    private int activeActor;
    private int panelTopY;
    /**
     * cardTypes, cardRanks, cardSuits, entryX and entryY are parallel tables that share one card
     * index; cardTypes holds the map that indexOfCard compares with save.currentMap.
     */
    private static byte[] cardTypes;
    /**
     * Each row lists card indices that tryUnlock marks discovered together once any one of them is
     * taken.
     */
    private static short[][] groups = {{100, 107}, {96, 110, 111, 112}, {136, 141}, {198, 201, 202}, {200, 196},
            {203, 207, 210}};
    private int fadeStep;
    private static int stepCounter;
    private boolean recordFlag;
    private int lockCount;
    /**
     * Static three-byte buffer that tryUnlock refills and hands to setRecord, which keeps the
     * array itself. Writing it again therefore changes the record already being read, and every
     * instance shares it.
     */
    private static byte[] messageBuf = new byte[3];
    /**
     * -1 means the current record did not come from frameData; setMessage stores the frameData
     * index here.
     */
    private int currentDirection = -1;
    private static int fadeColor;

   private int                taskParam;
   private int                lastPaintedState;

   public static int          cursorHold;

   private boolean            inputLatch = false;

   /**
    * Encounter threshold compared with randomInt(100) in shouldEncounter. It grows by one per
    * failed roll up to 15, and drops to -2 minus randomInt(4) after an encounter, so starting at
    * -4 delays the first chance.
    */
   private int                encounterChance = -4;

   private static int         areaTerrain;

   private static int         areaEncounterTable;

   private static int         areaMode;

   private int                lockCount2;

   private int                loadStep1;

   /**
    * Inclusive rectangles as {x1, y1, x2, y2}; getTerrainType reports class 3 instead of 2 when
    * the cursor lies inside one.
    */
   private static short[][]   tileLayout;

   /**
    * Column-major tile map: cell (x, y) is at x * mapHeight + y, so mapHeight must be set to match
    * the buffer before getTile or setTile is used.
    */
   private byte[]             activeBuffer;

   private int                maxViewX;
   private int                maxViewY;

   private boolean           inEncounter = false;

   private int               viewCol = 0;
   private int               viewRow = 0;
   private int               scrollStep = 0;
   // map zoom levels, in quarter pixels per tile
   private static int        scrollDelays[] = new int[] { 2, 4, 8, 12, 16 };
   /**
    * Current zoom in quarter pixels per tile, taken from scrollDelays[scrollStep] by computeScale;
    * every tile-to-pixel conversion multiplies by it and shifts right by 2.
    */
   private int               frameDelay3 = 4;
   /**
    * Map tiles per back-buffer cell. It is above 1 only when zoom is below 4, for example zoom 2
    * gives 2, so redrawRegion multiplies cell indices by it to get tile indices.
    */
   private int               stepMul = 1;
   /**
    * Pixels per back-buffer cell, never below 1. Zoom 8, 12 and 16 give 2, 3 and 4.
    */
   private int               cellSize = 1;
   /**
    * Map-pixel position of the screen's top-left corner at the current zoom; it may be negative
    * when the view extends past the map's left or top.
    */
   private int               offsetX;
   private int               offsetY;
   /**
    * Tile at the screen's left edge, derived from offsetX. Java division truncates toward zero, so
    * negative offsets round up.
    */
   private int               viewTileX;
   private int               viewTileY;
   /**
    * Tiles needed to span the 240 by 320 screen plus one, i.e. ceil(960 / zoom) + 1 across; at
    * zoom 4 that is 241.
    */
   private int               viewTilesWide;
   private int               viewTilesHigh;
   /**
    * Back-buffer size in cells (buffer pixels / cellSize); strip redraws and wrap-around index
    * modulo these.
    */
   private int               tileCountX;
   private int               tileCountY;
   /**
    * Map cell shown at the logical top-left of the back buffer; offsetX / cellSize right after a
    * full redraw.
    */
   private int               anchorX;
   private int               anchorY;
   /**
    * Physical buffer cell holding anchorX/anchorY. Moves together with the anchor on partial
    * scrolls and wraps within tileCountX/tileCountY, so old cells need not be copied.
    */
   private int               focusX;
   private int               focusY;
   /**
    * True only when the back buffer matches the current zoom and position. When false, the next
    * updateScroll call repaints the whole buffer instead of strips.
    */
   private boolean           drawEnabled = false;

    private static int mapTilesW;
    private static int mapHeightSaved;
    static Image bufferImage = null;
    static Graphics bufferGraphics = null;
    /**
     * Map size used for wrapping and for the in-map test in drawTile; setWrapping sets it.
     */
    private static int wrapWidth;
    private static int wrapHeight;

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
                    int region = GameBase.party.mapId;
                    if (region == 18) {
                        int sequenceLength = s.getLength(0);
                        // A turn happens once the frame counter reaches the length of the sprite's
                        // direction-0 sequence.
                        if (sequenceLength <= actorPalettes[i]) {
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
                                                if (GameBase.party.flags[46]) {
                                                    nextFrame = 0;
                                                    break search;
                                                }
                                                break;
                                            case 1:
                                                turnIndex = 0;
                                                if (GameBase.party.flags[45]) {
                                                    nextFrame = 1;
                                                    break search;
                                                }
                                                break;
                                            case 2:
                                                turnIndex = 1;
                                                if (GameBase.party.flags[48]) {
                                                    nextFrame = 2;
                                                    break search;
                                                }
                                                break;
                                            case 3:
                                                turnIndex = 2;
                                                if (GameBase.party.flags[47]) {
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
                            s.variant = actorFrames[i];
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
    private void activateMob(int mobType) { spawnEntity(mobType); }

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
    private void deactivateMob(int mobType) { removeEntity(mobType); }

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
                // An inactive entity cannot start, so the step ends at once like any entity that
                // is not at rest.
                if (entityActive[mob] == 0) {
                    started = false;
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
        for (int tries = 0; tries < 10; tries++) {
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
        int minCounter;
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
                    minCounter = 6;
                } else {
                    minCounter = 8;
                }
                if (entityCounter[idx] < minCounter) break;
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
            if ((GameBase.party.members[n2].statusBits & 2) != 0) {
                directionStates[n2] = 42;
            } else if ((GameBase.party.members[n2].statusBits & 1) != 0) {
                directionStates[n2] = 32;
            } else {
                directionStates[n2] = 30;
            }
            if (directionStates[n2] == 30 && (mask & GameBase.party.members[n2].classMask()) != 0) {
                directionStates[n2] = 41;
            }
        }
    }
    private void updateSlotStates(int mask) { updateDirectionStates(mask); }

/*
 * Runs the map screen as a small interpreter. runStateMachine executes the operation held in
 * menuState each frame. processInput runs whenever the previous operation has finished: it either
 * steps the loaded script record or falls back to world checks such as story flags, actor
 * dialogues, trigger cells, status timers, area transitions and keys. Script records are byte
 * arrays read through dataBytes and bufferPos; jump operations rewrite bufferPos, and
 * pushValueByOpcode feeds a value stack from the shared save state in party. Walking is the
 * multi-frame operation 2: it picks a target cell, consults the entity arrays for blocking or
 * reactions, then raises stepProgress by moveSpeed until it reaches 16 and commits the cell into
 * cursorPos.
 */

  /**
   * Keeps running operations while each one sets loadB; does nothing while isStateActive reports
   * true.
   */
  private void runStateMachine() {
      if (this.isStateActive()) {
         return;
      } else {
         do {
            // Cleared on every pass, and only the immediate operations set it again. A multi-frame
            // operation, or one that throws before setting it, therefore ends the loop for this
            // frame.
            this.loadB = false;
            // processInput runs only after the previous operation completed, so it never replaces
            // an operation midway.
            if (this.loadA) {
               this.processInput();
            }

            try {
               // Preset so that an exception thrown inside any case still counts as finished, and
               // the next pass asks processInput for new work.
               this.loadA = true;
               switch(this.menuState) {
               case 0:
                  this.loadA = true;
                  break;
               case 1:
                  switch(this.phase) {
                  case 0:
                     // Wait: the frame count is read once and clamped to at least 1. For example,
                     // 2 finishes on the third call, after two decrements.
                     this.waitCounter = this.readShort();
                     if (this.waitCounter <= 0) {
                        this.waitCounter = 1;
                     }

                     this.phase = 1;
                  // Falls through from phase 0, so the first decrement happens in the same frame
                  // as the read.
                  case 1:
                     if (this.waitCounter <= 0) {
                        this.loadA = true;
                        break;
                     }

                     --this.waitCounter;
                  // Reached by fall-through after a decrement, which marks the wait as unfinished.
                  default:
                     this.loadA = false;
                     break;
                  }
                  break;
               case 2: {
                  boolean done = false;
                  switch(this.phase) {
                  case 0: {
                     // Direction byte 0 moves y + 1, 1 moves x - 1, 2 moves y - 1 and 3 moves x +
                     // 1, each wrapping at the map edge. Any other value leaves cursorX, cursorY
                     // and cursorPos[2] as they were.
                     int direction = this.readByte();
                     if (direction == 0) {
                        this.cursorY = this.cursorPos[1] + 1;
                        if (this.mapHeight <= this.cursorY) {
                           this.cursorY = 0;
                        }

                        this.cursorPos[2] = 0;
                        this.facing2 = 0;
                     } else if (direction == 1) {
                        this.cursorX = this.cursorPos[0] - 1;
                        if (this.cursorX < 0) {
                           this.cursorX = this.mapWidth - 1;
                        }

                        this.cursorPos[2] = 1;
                        this.facing2 = 1;
                     } else if (direction == 2) {
                        this.cursorY = this.cursorPos[1] - 1;
                        if (this.cursorY < 0) {
                           this.cursorY = this.mapHeight - 1;
                        }

                        this.cursorPos[2] = 2;
                        this.facing2 = 2;
                     } else if (direction == 3) {
                        this.cursorX = this.cursorPos[0] + 1;
                        if (this.mapWidth <= this.cursorX) {
                           this.cursorX = 0;
                        }

                        this.cursorPos[2] = 3;
                        this.facing2 = 3;
                     }

                     int nextX = this.cursorX;
                     int nextY = this.cursorY;
                     // Step mode 1 ends as soon as the target is not a door tile.
                     if (party.travelMode == 1 && !this.isDoorTile(nextX, nextY)) {
                        party.travelMode = 0;
                     }

                     // In mode 0 with step mode 2, entering tile values 5 to 9, or tile 57 once
                     // flags[43] is set, restores the saved position and re-points cursorPos at
                     // party.position.
                     if (party.mapId == 0 && party.travelMode == 2 && (5 <= this.getTile(nextX, nextY) && this.getTile(nextX, nextY) <= 9 || party.flags[43] && this.getTile(nextX, nextY) == 57)) {
                        party.position[0] = party.shipPos[0];
                        party.position[1] = party.shipPos[1];
                        party.position[2] = party.shipPos[2];
                        this.cursorPos = party.position;
                        party.travelMode = 0;
                        tickCooldown();
                     }

                     // Speeds 4, 8 and 16 all divide 16 evenly, giving 4, 2 or 1 frames per cell.
                     // GameBase.options[1] in a non-zero mode overrides either setting with 8.
                     this.moveSpeed = 4;
                     if (party.travelMode == 3) {
                        this.moveSpeed = 16;
                     }

                     if (party.travelMode == 2) {
                        this.moveSpeed = 8;
                     }

                     if (GameBase.options[1] == 1 && party.mapId != 0) {
                        this.moveSpeed = 8;
                     }

                     // moveStep works out equal to moveSpeed, and moveFrames is the frame count;
                     // for example, 16 / 8 = 2.
                     this.moveStep = (this.moveSpeed << 4) / 16;
                     this.moveFrames = 16 / this.moveSpeed;
                     this.playerCellX = this.cursorPos[0];
                     this.playerCellY = this.cursorPos[1];

                     // Entities on the target cell may block the step or react to it.
                     boolean canMove;
                     if (this.isPassable(nextX, nextY)) {
                        canMove = true;
                        // The first entity that blocks or reacts ends the scan through break;
                        // entityCounter rises by 2 at most once per entity for this step.
                        for (int i = 0; i < this.entityCount; ++i) {
                           if (this.entityActive[i] == 0) {
                              continue;
                           }

                           boolean counted = false;
                           if (nextX == this.dirtyRows[i] && nextY == this.dirtyCols[i]) {
                              this.entityCounter[i] += 2;
                              counted = true;
                              // An entity leaving for this cell is passed over when its remaining
                              // frames, (16 - actorScales) / entityInterval, do not exceed the
                              // player's, (16 - stepProgress) / moveSpeed. For example, scale 8 at
                              // interval 4 gives 2 against 4 at speed 4, so the entity is skipped.
                              if (this.entityInterval[i] != 0 && (16 - this.actorScales[i]) / this.entityInterval[i] <= (16 - this.stepProgress) / this.moveSpeed) {
                                 continue;
                              }
                           }

                           if (nextX == this.actorTileX[i] && nextY == this.actorTileY[i]) {
                              if (!counted) {
                                 this.entityCounter[i] += 2;
                                 counted = true;
                              }

                              // An entity with no lives left always blocks, without raising an
                              // event.
                              if (this.entityLives[i] <= 0) {
                                 canMove = false;
                                 break;
                              }

                              // Interval 0 is tested first because the next check divides by it.
                              // Since moveSpeed is at least 4, this branch always blocks.
                              if (this.entityInterval[i] == 0) {
                                 this.handleEntityEvent(i, 2);
                                 if (this.moveSpeed > this.entityInterval[i]) {
                                    canMove = false;
                                 }
                                 break;
                              }

                              // True only for interval 1, since 16 / 1 = 16. Interval 2 gives 8,
                              // so larger intervals fall through to the home check without
                              // blocking here.
                              if (15 < 16 / this.entityInterval[i]) {
                                 this.handleEntityEvent(i, 2);
                                 if (this.moveSpeed > this.entityInterval[i]) {
                                    canMove = false;
                                 }
                                 break;
                              }
                           }

                           // Stepping onto an entity's home cell always raises event 2 and blocks.
                           if (nextX == this.entityHomeX[i] && nextY == this.entityHomeY[i]) {
                              if (!counted) {
                                 this.entityCounter[i] += 2;
                              }

                              this.handleEntityEvent(i, 2);
                              canMove = false;
                              break;
                           }
                        }
                     } else {
                        canMove = false;
                     }

                     // A refused step still completes the operation, leaving the player on the
                     // start cell with progress reset.
                     if (!canMove) {
                        this.cursorY = this.cursorPos[1];
                        this.cursorX = this.cursorPos[0];
                        this.stepProgress = 0;
                        this.moveFrames = 0;
                        done = true;
                        if (this.isDoorTile(this.cursorPos[0], this.cursorPos[1])) {
                           ensureDifficulty();
                        }
                        break;
                     }

                     // Outside mode 0, tile value 13 is switched to 14 and redrawn the moment a
                     // step onto it begins.
                     if (party.mapId != 0 && this.getTile(this.cursorX, this.cursorY) == 13) {
                        this.setTile(this.cursorX, this.cursorY, 14);
                        this.refreshTile(this.cursorX, this.cursorY);
                        if (soundEnabled) {
                           playSound(1, 3);
                        }
                     }

                     // Falls through so the first progress increment happens in the same frame.
                     this.phase = 1;
                  }
                  case 1:
                     // At speed 4, progress goes 4, 8, 12, 16, so the cell is committed on the
                     // fourth call.
                     this.stepProgress += this.moveSpeed;
                     if (16 <= this.stepProgress) {
                        if (soundEnabled) {
                           // Lever state changes only while soundEnabled is set. Arriving on tile
                           // 13 or 14 sets it to 1 and records the cell. A tile 13 or 14 at row y
                           // - 1, wrapping to the last row, sets it back to 0.
                           if ((this.getTile(this.cursorX, this.cursorY) == 13 || this.getTile(this.cursorX, this.cursorY) == 14) && party.layer == 0) {
                              party.layer = 1;
                              this.markDirty();
                              this.cursorPos[0] = this.cursorX;
                              this.cursorPos[1] = this.cursorY;
                           }

                           int rowAbove;
                           if ((rowAbove = this.cursorY - 1) < 0) {
                              rowAbove = this.mapHeight - 1;
                           }

                           if ((this.getTile(this.cursorX, rowAbove) == 13 || this.getTile(this.cursorX, rowAbove) == 14) && party.layer == 1) {
                              party.layer = 0;
                              this.markDirty();
                           }
                        }

                        if (this.facing2 != 2) {
                           this.collectItem();
                        }

                        // The step count is capped at 999999999 so it cannot overflow.
                        ++party.steps;
                        if (party.steps > 999999999) {
                           party.steps = 999999999;
                        }

                        // The short casts truncate to 16 bits before storing into the int array.
                        this.cursorPos[0] = (short)this.cursorX;
                        this.cursorPos[1] = (short)this.cursorY;
                        this.stepProgress = 0;
                        // cursorMoved and firstMove hand the finished step to processInput, which
                        // runs the cell triggers on its next call.
                        this.cursorMoved = true;
                        this.firstMove = true;
                        done = true;
                        if (this.isDoorTile(this.cursorPos[0], this.cursorPos[1])) {
                           ensureDifficulty();
                        }

                        if (isTriggerAt(this.cursorPos[0], this.cursorPos[1])) {
                           this.syncPlayerPosition();
                        }

                        // currentTile is the value that pushValueByOpcode selector 3 gives to
                        // scripts.
                        party.currentTile = (short)this.getTile(this.cursorPos[0], this.cursorPos[1]);
                     }
                     break;
                  default:
                     break;
                  }
                  // loadA stays false mid-step, so the loop stops and the step continues next
                  // frame.
                  this.loadA = done;
                  break;
               }
               case 4:
                  this.loadA = this.loadFacing();
                  break;
               case 6:
                  this.loadA = this.loadLevel();
                  break;
               case 7:
                  this.loadA = this.beginMove();
                  break;
               case 8:
                  this.loadA = this.update();
                  break;
               case 9:
                  this.loadA = this.updateIntro();
                  break;
               case 10:
                  this.loadA = this.showMessage(false);
                  break;
               // Cases 11 to 21 complete at once and set loadB, so a run of them executes within
               // one frame.
               case 11:
                  this.loadA = this.pushValueByOpcode();
                  this.loadB = true;
                  break;
               case 12:
                  this.loadA = this.executeStore();
                  this.loadB = true;
                  break;
               case 13:
                  this.loadA = this.executeArithmetic();
                  this.loadB = true;
                  break;
               case 14:
                  this.loadA = this.readOptionalOffset();
                  this.loadB = true;
                  break;
               case 15:
                  this.loadA = this.readDataOffset();
                  this.loadB = true;
                  break;
               case 16:
                  this.loadA = this.seekDataEnd();
                  this.loadB = true;
                  break;
               case 18:
                  // activateMob and deactivateMob return nothing, so loadA keeps its preset value
                  // of true.
                  this.activateMob(this.readUnsignedByte());
                  this.loadB = true;
                  break;
               case 19:
                  this.deactivateMob(this.readUnsignedByte());
                  this.loadB = true;
                  break;
               case 20:
                  this.loadA = this.setPlayerPosition();
                  this.loadB = true;
                  break;
               case 21:
                  this.loadA = this.setCursorPosition();
                  this.loadB = true;
                  break;
               case 22:
                  this.loadA = this.performMove();
                  break;
               case 23:
                  this.loadA = this.setScriptMusic();
                  break;
               case 24:
                  this.loadA = this.playScriptSound();
                  break;
               case 25:
                  // closedFlag is later turned into message 5 by processInput.
                  playSoundEffect(14);
                  this.closedFlag = true;
                  this.loadA = true;
                  break;
               case 26:
                  this.loadA = this.runCueFourStep();
                  break;
               case 27:
                  this.loadA = this.runCueFiveStep();
                  break;
               case 28:
                  this.loadA = this.runCueSixStep();
                  break;
               case 29:
                  this.loadA = this.runCueOneStep();
                  break;
               case 30:
                  this.loadA = this.runSpawnBurst();
                  break;
               case 31:
                  this.loadA = this.playTone();
                  break;
               case 34:
                  this.loadA = this.showMessage(true);
                  break;
               default:
                  // Unknown operations reset to idle.
                  this.menuState = 0;
                  this.loadA = true;
                  break;
               }
            } catch (Exception ignored) {
            }
         } while(this.loadB);

      }
   }

  /**
   * Chooses what runs next. It either continues the loaded script record or, with none loaded,
   * works through world checks in priority order, returning after the first one that starts
   * something. Falling through all of them sets menuState to 0.
   */
  private void processInput() {
      // When a record is loaded and readRecordType returns true, the call ends there; otherwise
      // the record is dropped by clearing dataBytes.
      if (this.hasRecord()) {
         if (this.readRecordType()) {
            return;
         }

         // On record end, with the last direction outside 0 to 3 and input free, a pending
         // actionLocked is consumed; if none is pending, the dialog state is set to (-1, 154).
         if ((this.currentDirection < 0 || this.currentDirection > 3) && this.cleared && !this.isPhaseActive() && (!party.flags[27] || party.members[0].classId >= 6)) {
            if (this.actionLocked) {
               this.actionLocked = false;
            } else {
               setDialogState(-1, 154);
            }
         }

         this.dataBytes = null;
      }

      // Until cleared is set, only runScriptStep runs.
      if (!this.cleared) {
         this.runScriptStep();
      } else if (party.flags[40] && !party.flags[25]) {
         this.setRecord(this.activeTiles[9]);
      } else if (party.flags[42] && !party.flags[22]) {
         party.flags[22] = true;
         this.setRecord(this.activeTiles[5]);
      } else {
         if (party.flags[41] && !party.flags[39]) {
            switch(party.mapId) {
            case 9:
               // In mode 9, record 26 runs only inside x 36 to 50 and y 4 to 18; elsewhere message
               // 7 and mob 13 are used instead.
               if (35 < this.cursorPos[0] && this.cursorPos[0] < 51 && 3 < this.cursorPos[1] && this.cursorPos[1] < 19) {
                  this.setRecord(this.activeTiles[26]);
                  break;
               }

               this.setMessage(7);
               this.activateMob(13);
               break;
            default:
               this.setMessage(7);
            }

            party.flags[39] = true;
         } else {
            if (party.flags[44] && !party.flags[26]) {
               Engine.loadGroup(66);
               this.setRecord(this.activeTiles[34]);
               return;
            }

            // After this runs, member 0 is at least level 6, so the check does not fire again.
            if (party.flags[27] && party.members[0].classId < 6) {
               // Raise every member's level by 6 and reassign their sprite slots.
               for(int i = 0; i < 4; ++i) {
                  party.members[i].classId += 6;
               }

               PartyMember[] members = party.members;
               // Each member takes sprite slots i and i + 4, loaded from frames 4 * level to 4 *
               // level + 3. For example, level 7 uses frames 28 and 29, then 30 and 31.
               Engine.openArchive("ch", charaArchive);
               for (int i = 0; i < members.length; ++i) {
                  System.gc();
                  short level = members[i].classId;
                  members[i].auxSpriteIndex = i;
                  members[i].spriteIndex = i + 4;
                  loadSprite(members[i].auxSpriteIndex, 0 + (level << 2), 1 + (level << 2));
                  loadSprite(members[i].spriteIndex, 2 + (level << 2), 3 + (level << 2));
               }

               GameUtil.closeArchive();
               this.setMessage(6);
            } else if (this.cachedLevelFlag) {
               // Values leave the history stack in reverse order of pushing: the seed comes off
               // first, then frameData[4][4], [4][3] and [4][2].
               this.overrideTerrainValue = popHistory();
               this.frameData[4][4] = (byte)popHistory();
               this.frameData[4][3] = (byte)popHistory();
               this.frameData[4][2] = (byte)popHistory();
               this.setMessage(4);
            } else if (this.closedFlag) {
               this.setMessage(5);
            } else if (this.lastTrack >= 0) {
               // A dialogue with entity lastTrack spans two calls. State 0 turns the actor and
               // starts its record from cardHits; state 1 runs after that record finishes and
               // clears the selection.
               switch(this.selectionState) {
               case 0:
                  // Turn the actor to face the player before its script runs.
                  switch(this.cursorPos[2]) {
                  // Player direction 0 maps to actor state 2, 1 to 3, 2 to 0 and 3 to 1.
                  case 0:
                     this.actorStates[this.lastTrack] = 2;
                     break;
                  case 1:
                     this.actorStates[this.lastTrack] = 3;
                     break;
                  case 2:
                     this.actorStates[this.lastTrack] = 0;
                     break;
                  case 3:
                     this.actorStates[this.lastTrack] = 1;
                     break;
                  default:
                     break;
                  }

                  setDialogState(-1, -1);
                  this.setRecord(this.activeTiles[this.cardHits[this.lastTrack]]);
                  this.selectionState = 1;
                  return;
               case 1:
                  // An actor with no lives left is returned to its default state.
                  if (this.entityLives[this.lastTrack] <= 0) {
                     this.actorStates[this.lastTrack] = this.entityBaseFrame[this.lastTrack];
                  }

                  this.lastTrack = -1;
                  this.selectionState = 0;
                  break;
               default:
                  break;
               }
            } else {
               // Cell triggers run once per completed step and are consumed by clearing
               // cursorMoved.
               if (this.cursorMoved) {
                  if (this.firstMove) {
                     this.firstMove = false;
                     // firstMove is cleared before this check, so tile 21 in flag mode 3 fires
                     // only once per step, even though the return skips clearing cursorMoved.
                     if (flagMode == 3 && this.getTile(this.cursorPos[0], this.cursorPos[1]) == 21) {
                        playSound(1, 12);
                        this.enterPhase(6);
                        return;
                     }
                  }

                  this.cursorMoved = false;

                  try {
                     // The exact saved position (153, 147) in mode 0, between flags 34 and 35,
                     // hands control out through pendingState 12. Exceptions from this check are
                     // ignored.
                     if (party.flags[34] && !party.flags[35] && party.mapId == 0 && party.position[0] == 153 && party.position[1] == 147) {
                        this.gridOffset = -2;
                        pendingState = 12;
                        this.menuState = 0;
                        return;
                     }
                  } catch (Exception ignored) {
                  }

                  for(int i = 0; i < this.blockX.length; ++i) {
                     // Trigger cells are skipped in step mode 3.
                     if (this.cursorPos[0] == this.blockX[i] && this.cursorPos[1] == this.blockY[i] && party.travelMode != 3) {
                        this.setRecord(this.activeTiles[this.cellLevels[i]]);
                        return;
                     }
                  }

                  boolean statusChanged = false;
                  if (party.travelMode == 0) {
                     // In step mode 0, members with status bit 4 lose one timer point per step,
                     // but the timer never drops below 1.
                     for(int i = 0; i < party.members.length; ++i) {
                        if ((party.members[i].statusBits & 4) != 0) {
                           party.members[i].hp--;
                           if (party.members[i].hp <= 0) {
                              party.members[i].hp = 1;
                           }

                           this.fillColor = 2;
                           statusChanged = true;
                        }
                     }
                  }

                  // A warp tile also ticks every positive timer down, stopping at 1.
                  if (this.checkWarpTile()) {
                     for(int i = 0; i < party.members.length; ++i) {
                        if (0 < party.members[i].hp) {
                           party.members[i].hp--;
                           if (party.members[i].hp <= 0) {
                              party.members[i].hp = 1;
                           }
                        }
                     }

                     statusChanged = true;
                  }

                  // Any timer change plays sound 6 and enters phase 8; the encounter check still
                  // runs afterwards.
                  if (statusChanged) {
                     playSound(1, 6);
                     this.enterPhase(8);
                  }

                  if (this.shouldEncounter()) {
                     setDialogState(-1, -1);
                     pendingState = 3;
                     this.menuState = 0;
                     return;
                  }
               }

               // In mode 0, holding key mask 1 sets pendingState 14 on every frame.
               if (party.mapId == 0 && Engine.isHeld(1L)) {
                  pendingState = 14;
                  return;
               }

               // While a transition runs (modes 5 to 7), nothing else is processed; reachedFrame
               // receives frameDelay and modeTimer + 1.
               if (this.frameDelay >= 5) {
                  setDialogState(-2, -2);
                  if (barSprites.reachedFrame(this.frameDelay, this.modeTimer + 1)) {
                     this.modeTimer = 0;
                     setDialogState(-1, 154);
                     if (this.frameDelay == 6) {
                        playSound(0, lastAction);
                        party.travelMode = 0;
                        this.frameDelay = 4;
                        return;
                     }

                     if (this.frameDelay == 5 || this.frameDelay == 7) {
                        this.frameDelay = 0;
                     }
                  }

                  return;
               }

               // Mode 0 keeps the saved position in step with the player on each idle frame.
               if (this.frameDelay == 0) {
                  party.position[0] = this.cursorPos[0];
                  party.position[1] = this.cursorPos[1];
               }

               if (GameUtil.isKeyPressed(16416L)) {
                  // In step mode 3, pressing action on tile 0 or on tiles 10 to 14 leaves through
                  // mode 6: the cell is copied into position and cursorPos is re-pointed at it.
                  // Any other tile starts mode 7 instead.
                  if (party.travelMode == 3) {
                     byte tile;
                     if ((tile = this.getTile(this.cursorPos[0], this.cursorPos[1])) != 0 && (10 > tile || tile > 14)) {
                        this.frameDelay = 7;
                     } else {
                        party.position[0] = this.cursorPos[0];
                        party.position[1] = this.cursorPos[1];
                        party.position[2] = this.cursorPos[2];
                        this.cursorPos = party.position;
                        this.frameDelay = 6;
                     }

                     this.modeTimer = 0;
                     return;
                  }

                  // On an exit tile, the player switches to savePos facing 0, enters step mode 3
                  // and runs transition mode 5.
                  if (isExitTile(party.position[0], party.position[1])) {
                     this.cursorPos = party.airshipPos;
                     this.cursorPos[2] = 0;
                     party.travelMode = 3;
                     this.frameDelay = 5;
                     this.modeTimer = 0;
                     tickCooldown();
                     return;
                  }
               }

               // A press arms the entity, card and tile 80 checks; while flagX is still set, a
               // later press does not re-arm them.
               if (!this.flagX && GameUtil.isKeyPressed(16416L)) {
                  this.flagX = true;
                  this.flagY = true;
                  this.anchorPending = true;
                  this.mobPending = true;
               }

               if (this.flagX) {
                  // Cell in front of the player, wrapped around the map edges.
                  int nextX = this.cursorPos[0];
                  int nextY = this.cursorPos[1];
                  if (this.cursorPos[2] == 0) {
                     ++nextY;
                  }

                  if (this.cursorPos[2] == 2) {
                     --nextY;
                  }

                  if (this.cursorPos[2] == 1) {
                     --nextX;
                  }

                  if (this.cursorPos[2] == 3) {
                     ++nextX;
                  }

                  // On a 64-wide map, x 63 facing 3 gives 64, which wraps to 0.
                  if (this.mapWidth - 1 < nextX) {
                     nextX -= this.mapWidth;
                  } else if (nextX < 0) {
                     nextX += this.mapWidth;
                  }

                  if (this.mapHeight - 1 < nextY) {
                     nextY -= this.mapHeight;
                  } else if (nextY < 0) {
                     nextY += this.mapHeight;
                  }

                  int entity;
                  // The checks run in order: entity, card, then tile 80 in flag mode 1. Each fires
                  // once per press and returns, and flagX is cleared only on a frame where none
                  // fires.
                  if (this.flagY && (entity = this.findEntityAt(nextX, nextY)) != -1) {
                     this.handleEntityEvent(entity, 1);
                     this.flagY = false;
                     this.mobPending = false;
                     return;
                  }

                  int card;
                  if (this.anchorPending && (card = indexOfCard(nextX, nextY)) != -1) {
                     this.tryUnlock(card);
                     this.anchorPending = false;
                     return;
                  }

                  if (this.mobPending && this.getTile(nextX, nextY) == 80 && flagMode == 1) {
                     this.setMessage(9);
                     this.mobPending = false;
                     return;
                  }

                  this.flagX = false;
               }

               if (GameUtil.isKeyPressed(1024L)) {
                  return;
               }

               // The remaining keys open the menu through pendingState 7 or messages 0 to 3, but only
               // when input is not blocked.
               if (!this.isInputBlocked()) {
                  if (GameUtil.isKeyPressed(532480L)) {
                     pendingState = 7;
                     return;
                  }

                  if (Engine.isHeld(131076L)) {
                     this.setMessage(0);
                     return;
                  }

                  if (Engine.isHeld(262400L)) {
                     this.setMessage(1);
                     return;
                  }

                  if (Engine.isHeld(32784L)) {
                     this.setMessage(3);
                     return;
                  }

                  if (Engine.isHeld(65600L)) {
                     this.setMessage(2);
                     return;
                  }
               }

               // Nothing started this frame, so the screen stays idle.
               this.menuState = 0;
            }
         }
      }

   }

   /**
    * Unconditional jump: the next 16-bit value becomes the read position.
    */
   private boolean readDataOffset() {
      this.bufferPos = this.readShort();
      return true;
   }

   /**
    * Conditional jump. The target is read before popping, so when the popped value is 0, execution
    * continues just after the operand.
    */
   private boolean readOptionalOffset() {
      int offset = this.readShort();
      if (this.pop() != 0) {
         this.bufferPos = offset;
      }

      return true;
   }

   /**
    * Moves the read position to the end of the record, so no bytes remain to be read.
    */
   private boolean seekDataEnd() {
      this.bufferPos = this.dataBytes.length;
      return true;
   }

   /**
    * Pushes one value. A first byte of 1 means an inline literal; any other first byte is followed
    * by a selector byte that chooses a save-state source, and some sources read index bytes of
    * their own.
    */
   private boolean pushValueByOpcode() {
      if (this.readUnsignedByte() == 1) {
         // Inline big-endian 16-bit literal; 0 when the data runs out.
         short value;
         // If fewer than two bytes remain, bufferPos is not advanced. For example, bytes 0x01 0x2C
         // give 300, and 0xFF 0xFF give -1 after the short cast.
         if (this.dataBytes.length - 1 < this.bufferPos + 1) {
            value = 0;
         } else {
            int high = this.dataBytes[this.bufferPos++] & 255;
            value = (short)((this.dataBytes[this.bufferPos++] & 255) + (high << 8));
         }

         this.push(value);
         return true;
      } else {
         // Unknown selectors push nothing but still report success.
         switch(this.readUnsignedByte()) {
         case 1: {
            int target = this.readUnsignedByte();
            int column = this.readUnsignedByte();
            // Selector 1 reads two index bytes: row, then column.
            this.push(party.inventory[target][column]);
            break;
         }
         case 2: {
            int id = this.readUnsignedByte();
            this.push(party.itemIds[id]);
            break;
         }
         case 3:
            this.push(party.currentTile);
            break;
         case 4:
            this.push(party.gold);
            break;
         case 5:
            this.push(party.coins);
            break;
         case 6:
            this.push(party.steps);
            break;
         case 7: {
            int target = this.readUnsignedByte();
            this.push(party.position[target]);
            break;
         }
         case 8:
            this.push(party.mapId);
            break;
         case 9: {
            int target = this.readUnsignedByte();
            this.push(party.stagePos[target]);
            break;
         }
         case 10:
            this.push(this.cursorPos[2]);
            break;
         case 11: {
            int target = this.readUnsignedByte();
            this.push(party.shipPos[target]);
            break;
         }
         case 12: {
            int target = this.readUnsignedByte();
            this.push(party.airshipPos[target]);
            break;
         }
         case 13:
            this.push(party.travelMode);
            break;
         case 14: {
            int target = this.readUnsignedByte();
            // Booleans are pushed as 1 or 0.
            this.push(party.flags[target] ? 1 : 0);
            break;
         }
         case 15: {
            int target = this.readUnsignedByte();
            this.push(party.switches[target] ? 1 : 0);
            break;
         }
         case 16:
            // Java evaluates arguments left to right, so the first byte is x and the second is y.
            this.push(this.getTile(this.readUnsignedByte(), this.readUnsignedByte()));
            break;
         default:
            break;
         }

         return true;
      }
   }

/*
 * Runs a small stack-based script interpreter, checks tile movement and collisions, opens dialog
 * boxes and changes level, and draws the scrolling tile map from a ring-buffered tile cache. The
 * script handlers read their operands inline with readUnsignedByte, readByte and readShort.
 * Multi-frame handlers step through the shared phase field and return false while they still need
 * frames, then true once finished. entityFlags with stackTop is the operand stack that handlers
 * pass values on. The static lastScroll, scroll2 and wrap fields hold the tile cache window
 * between renderMap calls, and markDirty, refreshTile and tilesBuffered decide whether a frame is redrawn
 * fully or scrolled.
 */

    /**
     * Pops the right operand (the top of the stack) first and then the left one, so order matters
     * for 1 and 3 and for the comparisons. Example: push 7, push 3, op 1 gives 7 - 3 = 4 and op 3
     * gives 2. Comparisons 6 to 9 put the top value on the left, so op 8 with the same stack tests
     * 3 > 7 and pushes 0. A zero divisor in op 3 throws ArithmeticException. An unknown op still
     * consumes both operands and pushes nothing.
     */
    private boolean executeArithmetic() {
        int op = this.readUnsignedByte();
        int right = this.pop();
        int left = this.pop();
        switch (op) {
            case 0:
                this.push(right + left);
                return true;
            case 1:
                this.push(left - right);
                return true;
            case 2:
                this.push(right * left);
                return true;
            case 3:
                this.push(left / right);
                return true;
            case 4:
                if (right == left) this.push(1);
                else this.push(0);
                return true;
            case 5:
                if (right != left) this.push(1);
                else this.push(0);
                return true;
            case 6:
                if (right >= left) this.push(1);
                else this.push(0);
                return true;
            case 7:
                if (right <= left) this.push(1);
                else this.push(0);
                return true;
            case 8:
                if (right > left) this.push(1);
                else this.push(0);
                return true;
            case 9:
                if (right < left) this.push(1);
                else this.push(0);
        }

        return true;
    }

    /**
     * The value is popped before the target selector byte is read, and any index bytes follow the
     * selector. Narrowing casts truncate, so a value of 70000 stored through case 8 becomes a
     * different short. An unknown selector drops the value and reads no more operands.
     */
    private boolean executeStore() {
        int value = this.pop();
        int column;
        int index;
        switch (this.readUnsignedByte()) {
            case 1:
                index = this.readUnsignedByte();
                column = this.readUnsignedByte();
                GameBase.party.inventory[index][column] = (short) value;
                break;
            case 2:
                index = this.readUnsignedByte();
                GameBase.party.itemIds[index] = (short) value;
                break;
            case 3:
                GameBase.party.currentTile = (byte) value;
                break;
            case 4:
                GameBase.party.gold = value;
                break;
            case 5:
                GameBase.party.coins = value;
                break;
            case 6:
                GameBase.party.steps = value;
                break;
            case 7:
                index = this.readUnsignedByte();
                GameBase.party.position[index] = value;
                break;
            case 8:
                GameBase.party.mapId = (short) value;
                break;
            case 9:
                index = this.readUnsignedByte();
                GameBase.party.stagePos[index] = value;
                break;
            case 10:
                this.cursorPos[2] = (short) value;
                break;
            case 11:
                index = this.readUnsignedByte();
                GameBase.party.shipPos[index] = value;
                break;
            case 12:
                index = this.readUnsignedByte();
                GameBase.party.airshipPos[index] = value;
                break;
            case 13:
                GameBase.party.travelMode = (short) value;
                break;
            case 14:
                index = this.readUnsignedByte();
                GameBase.party.flags[index] = value != 0;
                // Writing any of flags 45 to 48 also sets actionLocked, whatever value was
                // written.
                if (index >= 45 && index <= 48) this.actionLocked = true;
                break;
            case 15:
                index = this.readUnsignedByte();
                GameBase.party.switches[index] = value != 0;
                break;
            case 16:
                int x = this.readUnsignedByte();
                int y = this.readUnsignedByte();
                // Case 16 edits the map and then repaints that one cell in the tile cache so the
                // change shows without a full redraw.
                this.setTile(x, y, (byte) value);
                this.refreshTile(x, y);
        }

        return true;
    }

    /**
     * Stores the value at the new stackTop. It returns false and leaves the stack unchanged when
     * the stack already holds 100 values (the top index is 99).
     */
    private boolean push(int value) {
        if (99 <= this.stackTop) return false;
        else {
            ++this.stackTop;
            this.entityFlags[this.stackTop] = value;
            return true;
        }
    }

    /**
     * Pops the top value. An empty stack yields 0 and stackTop stays at -1, so a script that pops
     * too many values reads zeros and never throws.
     */
    private int pop() {
        return this.stackTop < 0 ? 0 : this.entityFlags[this.stackTop--];
    }

    /**
     * Outside map 0, turns tile 14 under the player into tile 13, repaints it in the cache and
     * plays a sound when sound is on; any other tile is left alone.
     */
    private void collectItem() {
        if (GameBase.party.mapId != 0) {
            if (this.getTile(this.playerCellX, this.playerCellY) == 14) {
                this.setTile(this.playerCellX, this.playerCellY, 13);
                this.refreshTile(this.playerCellX, this.playerCellY);
                if (soundEnabled) GameBase.playSound(1, 3);
            }
        }
    }

    /**
     * A cell must pass isPassable and must not be the player cell, the step target (cursorX,
     * cursorY) or the current or home cell of any active entity. Tiles 13 and 14 and any cell
     * listed in blockX/blockY also block. skipIndex keeps an entity from blocking its own move,
     * and a value outside the entity range skips none.
     */
    private boolean canMoveTo(int x, int y, int skipIndex) {
        if (!this.isPassable(x, y)) return false;
        if (this.cursorPos[0] == x && this.cursorPos[1] == y) return false;
        if (this.cursorX == x && this.cursorY == y) return false;
        for (int i = 0; i < this.entityCount; ++i) {
            if (this.entityActive[i] != 0 && i != skipIndex) {
                if (x == this.actorTileX[i] && y == this.actorTileY[i]) return false;
                if (x == this.entityHomeX[i] && y == this.entityHomeY[i]) return false;
            }
        }

        if (this.getTile(x, y) == 13) return false;
        if (this.getTile(x, y) == 14) return false;
        else {
            for (int i = 0; i < this.blockX.length; ++i)
                if (x == this.blockX[i] && y == this.blockY[i]) return false;

            return true;
        }
    }

    /**
     * Each of maps 0, 10 and 18 has one tile id that always passes. At travel mode 1 or below, a
     * tile passes when its id is below blinkCounter, or otherwise when isTriggerAt accepts the
     * cell. At travel mode 3 and above every cell passes. At travel mode 2 only tiles 5 to 9 and 61
     * to 65 pass, plus tile 57 once flag 43 is set.
     */
    private boolean isPassable(int x, int y) {
        switch (GameBase.party.mapId) {
            case 0:
                if (this.getTile(x, y) == 103) return true;
                break;
            case 10:
                if (this.getTile(x, y) == 60) return true;
                break;
            case 18:
                if (this.getTile(x, y) == 42) return true;
        }

        if (GameBase.party.travelMode <= 1) {
            if (this.getTile(x, y) < this.blinkCounter) return true;
            return isTriggerAt(x, y);
        } else if (GameBase.party.travelMode != 2) return true;
        return 61 <= this.getTile(x, y) && this.getTile(x, y) <= 65 ||
                5 <= this.getTile(x, y) && this.getTile(x, y) <= 9 ||
                GameBase.party.flags[43] && this.getTile(x, y) == 57;
    }

    /**
     * In phase 0 it reads the target cell, starts the move, sets pendingState to 3 and returns false.
     * Every later call in phase 1 returns true, and nothing here sets phase back to 0.
     */
    private boolean beginMove() {
        switch (this.phase) {
            case 0:
                this.actionX = this.readUnsignedByte();
                this.selectedId = this.readUnsignedByte();
                this.moveStarted = true;
                this.counter = 0;
                pendingState = 3;
                this.phase = 1;
                return false;
            case 1:
                return true;
            default:
                return false;
        }
    }

    /**
     * The signed direction byte goes both to cursorPos[2] for facing checks and to facing2, which
     * renderMap uses to pick the scroll axis.
     */
    private boolean loadFacing() {
        byte dir = this.readByte();
        this.cursorPos[2] = dir;
        this.facing2 = dir;

        return true;
    }

    /**
     * A zero or negative byte is raised to 1, so the pause is always at least 66 units; a byte of
     * 3 pauses 198.
     */
    private boolean playTone() {
        byte ticks;
        if ((ticks = this.readByte()) <= 0) ticks = 1;
        GameUtil.pause(ticks * 66);

        return true;
    }

    /**
     * Phase 0 waits until isPhaseActive is false, starts the transition and moves to phase 1.
     * Phase 1 falls through to the default and returns false until the transition ends. Phase 2
     * reads the stage id, start x, start y and direction, in that order, and loads the stage.
     */
    private boolean loadLevel() {
        int startY;
        switch (this.phase) {
            case 0:
                if (!this.isPhaseActive()) {
                    GameBase.setFlag(1);
                    GameBase.setFlag(0);
                    GameBase.playSound(1, 59);
                    this.enterPhase(3);
                    GameBase.setCamera(-1, -1);
                    this.phase = 1;
                }

                return false;
            case 1:
                if (!this.isPhaseActive()) this.phase = 2;
            default:
                return false;
            case 2:
                byte stageId = this.readByte();
                int startX = this.readUnsignedByte();
                startY = this.readUnsignedByte();
                int direction = this.readUnsignedByte();
                // Stage 0 clears party.historyCount. Going to a different stage while
                // cachedLevelFlag is false first pushes four history entries (map id, x, y, image
                // index), so a return can read them back in reverse order.
                if (stageId == 0) {
                    GameBase.party.historyCount = -1;
                } else if (!this.cachedLevelFlag && GameBase.party.mapId != stageId) {
                    pushHistory(GameBase.party.mapId);
                    pushHistory((short) this.cursorPos[0]);
                    pushHistory((short) this.cursorPos[1]);
                    pushHistory(GameBase.party.layer);
                }

                this.loadStage(stageId, false);
                // A start of (0, 0) on stage 0 keeps the current cell. Otherwise the start is
                // taken modulo the new map size, so x = 70 on a 64-wide map lands on 6.
                if (stageId != 0 || startX != 0 || startY != 0) {
                    int wrappedX = startX % this.mapWidth;
                    int wrappedY = startY % this.mapHeight;
                    this.cursorPos[0] = (short) wrappedX;
                    this.cursorPos[1] = (short) wrappedY;
                }

                this.cursorPos[2] = direction;
                this.facing2 = direction;
                this.placePlayer();
                // Maps 0, 17 and 62 wrap horizontally, and only 0 and 62 also wrap vertically.
                this.setWrapping(GameBase.party.mapId == 0 || GameBase.party.mapId == 17 || GameBase.party.mapId == 62,
                        GameBase.party.mapId == 0 || GameBase.party.mapId == 62);
                saveProgress();
                this.loadStep = 1;
                this.cachedLevelFlag = false;
                this.closedFlag = false;
                this.cleared = false;
                this.lastTrack = -1;
                this.selectionState = 0;
                return true;
        }
    }

    /**
     * Saves only when options[5] is 1. Any exception is swallowed and reported as false, so a
     * failed save never stops the level load.
     */
    private static boolean saveProgress() {
        try {
            if (GameBase.options[5] == 1) GameBase.saveParty(GameBase.party, 3);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Phase 0 opens the window and splits the text into pages. Phase 1 grows the box by 11 per
     * frame up to 70. Phase 2 types characters, phase 3 waits for a key before the next page, and
     * phase 4 shrinks the box to 16 or less, then lays out buttons and returns true.
     */
    private boolean showMessage(boolean secondBank) {
        switch (this.phase) {
            case 0:
                if (!this.isPhaseActive()) {
                    GameBase.setCamera(153, -1);
                    GameBase.setButtonCount(1);
                    GameBase.addButton(0, 146, 279, 53, 40, 16416L, 16416L, 0);
                    this.textId = this.readShort();
                    // The second bank holds the same kind of strings 766 ids further on.
                    if (secondBank) this.textId += 766;

                    this.currentText = GameBase.getString(this.textId);
                    byte[] bytes = Engine.toBytes(this.currentText);
                    Vector vec = new Vector();
                    int lineIndex = 0;
                    int lineStart = 0;
                    int wordStart = 0;
                    int lineWidth = 0;
                    String text = this.currentText;

                    // The loop runs to pos == len so the end of the text acts as a final line
                    // break. %n or %N ends a line and %c or %C ends a page. Each break or space
                    // closes the word that started at wordStart, and the word's width is measured
                    // from the encoded bytes.
                    for (int pos = 0, len = text.length(); pos <= len; ++pos) {
                        boolean space = false;
                        boolean lineSep = false;
                        boolean pageSep = false;
                        if (pos == len || text.startsWith("%n", pos) || text.startsWith("%N", pos)) {
                            lineSep = true;
                        } else if (text.startsWith("%c", pos) || text.startsWith("%C", pos)) {
                            pageSep = true;
                        } else if (text.charAt(pos) == ' ') {
                            space = true;
                        }
                        if (space || lineSep || pageSep) {
                            int wordWidth = Engine.textWidth(bytes, wordStart, pos - 1);
                            // wrap before the word when it no longer fits in the 230 px text area
                            if (lineWidth + wordWidth > 230) {
                                lineIndex = appendLine(vec, lineIndex, text.substring(lineStart, wordStart));
                                lineStart = wordStart;
                                wordStart = pos;
                                lineWidth = wordWidth;
                            } else {
                                wordStart = pos;
                                lineWidth += wordWidth;
                            }

                            if (lineSep || pageSep) {
                                lineIndex = appendLine(vec, lineIndex, text.substring(lineStart, pos));
                                // Advancing pos once here and once more in the loop skips both
                                // characters of the two-character marker. The next line starts
                                // after it.
                                ++pos;
                                lineStart = pos + 1;
                                wordStart = pos + 1;
                                lineWidth = 0;
                                // A page break restarts the line index so the following lines fill
                                // a fresh page.
                                if (pageSep) lineIndex = 0;
                            }
                        }
                    }

                    String[][] dialog = new String[vec.size()][];

                    for (int idx = 0; idx < dialog.length; ++idx) {
                        dialog[idx] = (String[]) vec.elementAt(idx);
                    }

                    this.dialogLines = dialog;
                    this.phase = 1;
                    this.dialogMode = 1;
                    this.dialogPage = 0;
                }

                return false;
            case 1:
                // Starting from 0, the height goes 11, 22 and on up to 77 over seven frames, and
                // the next call clamps it to 70.
                if (this.dialogHeight < 70) {
                    this.dialogHeight += 11;
                    return false;
                }

                this.dialogHeight = 70;
                this.charIndex = 0;
                if (GameBase.options[0] == 1) this.charSpeed = 20;
                else this.charSpeed = 2;

                this.dialogLineCount = 0;
                this.phase = 2;
                this.dialogMode = 2;
                return false;
            case 2:
                this.charIndex += this.charSpeed;
                // Instant text (options[0] == 1) or a held key jumps to the end of the last line.
                // The check below then moves dialogLineCount to 4 and finishes the page in the
                // same frame. Each page is read as exactly four lines.
                if (GameBase.options[0] == 1 || GameUtil.isHeld(20512L)) {
                    this.dialogLineCount = 3;
                    this.charIndex = this.dialogLines[this.dialogPage][this.dialogLineCount].length();
                }

                // Once a line is fully shown, typing moves to the next line. After the fourth line
                // the page waits for input in phase 3.
                if (this.charIndex >= this.dialogLines[this.dialogPage][this.dialogLineCount].length()) {
                    this.charIndex = 0;
                    ++this.dialogLineCount;
                    if (this.dialogLineCount >= 4) {
                        this.phase = 3;
                        this.dialogMode = 3;
                    }
                }

                return false;
            case 3:
                if (GameUtil.isHeld(20512L)) {
                    ++this.dialogPage;
                    // After the last page the box closes. Otherwise phase 1 runs again, and it
                    // only re-clamps the height because the box is already at 70.
                    if (this.dialogPage >= this.dialogLines.length) {
                        this.phase = 4;
                        this.dialogMode = 4;
                    } else {
                        this.phase = 1;
                        this.dialogMode = 1;
                    }
                }

                return false;
            case 4:
                if (this.dialogHeight > 16) {
                    this.dialogHeight -= 11;
                    return false;
                }

                this.phase = 5;
                this.dialogMode = 5;
                this.layoutButtons(curState);
                GameBase.setCamera(-2, -2);
                return true;
            default:
                return false;
        }
    }

    /**
     * Java evaluates arguments left to right, so the first byte read is x and the second is y.
     */
    private boolean setPlayerPosition() {
        GameBase.movePlayer(this.readUnsignedByte(), this.readUnsignedByte());

        return true;
    }

    private boolean setCursorPosition() {
        GameBase.moveCursor(this.readUnsignedByte(), this.readUnsignedByte());
        return true;
    }

    /**
     * True only on map 0 once flag 26 is set. isExitTile depends on it.
     */
    private static boolean isSpecialFlagSet() {
        if (GameBase.party.mapId == 0 && GameBase.party.flags[26]) return true;
        return false;
    }

    /**
     * Matches the given cell against the cell stored in party.airshipPos[0] and party.airshipPos[1].
     */
    private static boolean isExitTile(int x, int y) {
        if (!isSpecialFlagSet()) return false;
        return x == GameBase.party.airshipPos[0] && y == GameBase.party.airshipPos[1];
    }

    /**
     * Direction 0 steps down (y + 1), 2 up, 1 left and 3 right. The step wraps once around the map
     * edges, so x = 0 facing 1 gives mapWidth - 1.
     */
    private boolean isBlockedAhead() {
        int x = this.cursorPos[0];
        int y = this.cursorPos[1];
        if (this.cursorPos[2] == 0) ++y;

        if (this.cursorPos[2] == 2) --y;

        if (this.cursorPos[2] == 1) --x;

        if (this.cursorPos[2] == 3) ++x;

        if (this.mapWidth - 1 < x) x -= this.mapWidth;
        else if (x < 0) x += this.mapWidth;

        if (this.mapHeight - 1 < y) y -= this.mapHeight;
        else if (y < 0) y += this.mapHeight;

        int entityIndex;
        // An entity blocks unless its sprite is 28. A card in the cell blocks, and so does tile 80
        // while flagMode is 1. Checks run in this order and the first match wins.
        if ((entityIndex = this.findEntityAt(x, y)) != -1 && this.actorSprites[entityIndex] != 28) return true;
        else if (indexOfCard(x, y) != -1) return true;
        else if (this.getTile(x, y) == 80 && flagMode == 1) return true;
        else if (this.frameDelay < 5) {
            // While frameDelay is below 5, travel mode 3 blocks everything ahead. Otherwise the
            // result depends on isExitTile for party.position[0] and party.position[1], not on the cell
            // ahead.
            if (GameBase.party.travelMode == 3) return true;
            return isExitTile(GameBase.party.position[0], GameBase.party.position[1]);
        } else return false;
    }

    /**
     * Centres the 240x320 view on the player, shifted during a step animation, then brings the
     * 16x21-tile ring buffer (256x336 px) up to date. It draws only newly exposed columns or rows,
     * or the whole buffer, and copies the visible area to the screen.
     */
    private void renderMap(Graphics graphics) {
        int offset = 0;
        this.scrollY = 0;
        this.scrollX = 0;
        int cellX = this.cursorPos[0];
        int cellY = this.cursorPos[1];
        int delta;
        int tiles;
        if (this.moveFrames > 0) {
            --this.moveFrames;
            switch (this.facing2) {
                case 0:
                    this.scrollY = -1;
                    break;
                case 1:
                    this.scrollX = 1;
                    break;
                case 2:
                    this.scrollY = 1;
                    break;
                case 3:
                    this.scrollX = -1;
            }

            // The offset is the pixels moved so far in this step. With moveStep 4 there are 4
            // frames, so after the first decrement (moveFrames 3) the offset is 4 and the view
            // starts from playerCellX/playerCellY.
            int steps = 16 / this.moveStep;
            offset = this.moveStep * (steps - this.moveFrames);
            cellX = this.playerCellX;
            cellY = this.playerCellY;
        }

        viewX2 = (cellX << 4) - offset * this.scrollX;
        viewY2 = (cellY << 4) - offset * this.scrollY;
        // The player cell's top-left sits at screen pixel (112, 160).
        viewX2 -= 112;
        viewY2 -= 160;
        if (wrapX) {
            int span = mapTilesW << 4;
            while (viewX2 < 0) viewX2 += span;

            while (viewX2 >= span) viewX2 -= span;
        }

        if (wrapY) {
            int span = mapHeightSaved << 4;
            while (viewY2 < 0) viewY2 += span;

            while (viewY2 >= span) viewY2 -= span;
        }

        // scroll the tile buffer incrementally unless too far moved or a full redraw is requested
        boolean fullRedraw = false;
        if (tilesBuffered && !this.needsRedraw) {
            // delta is how far the view's left edge lies from the cached left column, in pixels. A
            // negative delta of -5 exposes one column on the left, (5 + 15) / 16 = 1. A delta of
            // 20 exposes (20 - 1) / 16 = 1 column on the right, drawn at lastScrollX + 16 - 1. A
            // shift of 16 or more columns, or 21 or more rows, redraws everything.
            if ((delta = viewX2 - (lastScrollX << 4)) < 0) {
                if ((tiles = (-delta + 15) / 16) >= 16) fullRedraw = true;
                else {
                    lastScrollX -= tiles;
                    scrollX2 -= tiles;
                    // The ring offset stays within 0 to 15 columns (0 to 20 rows for Y), so buffer
                    // cells are reused in place.
                    if (scrollX2 < 0) scrollX2 += 16;

                    if (wrapX && lastScrollX < 0) lastScrollX += mapTilesW;

                    this.drawTiled(lastScrollX, lastScrollY, tiles, 21);
                }
            } else if (delta > 16) {
                if ((tiles = (delta - 1) / 16) >= 16) fullRedraw = true;
                else {
                    lastScrollX += tiles;
                    scrollX2 += tiles;
                    if (scrollX2 >= 16) scrollX2 -= 16;

                    if (wrapX && lastScrollX >= mapTilesW) lastScrollX -= mapTilesW;

                    this.drawTiled(lastScrollX + 16 - tiles, lastScrollY, tiles, 21);
                }
            }

            if (!fullRedraw)
                if ((delta = viewY2 - (lastScrollY << 4)) < 0) {
                    if ((tiles = (-delta + 15) / 16) >= 21) fullRedraw = true;
                    else {
                        lastScrollY -= tiles;
                        scrollY2 -= tiles;
                        if (scrollY2 < 0) scrollY2 += 21;

                        if (wrapY && lastScrollY < 0) lastScrollY += mapHeightSaved;

                        this.drawTiled(lastScrollX, lastScrollY, 16, tiles);
                    }
                } else if (delta > 16) {
                    if ((tiles = (delta - 1) / 16) >= 21) fullRedraw = true;
                    else {
                        lastScrollY += tiles;
                        scrollY2 += tiles;
                        if (scrollY2 >= 21) scrollY2 -= 21;

                        if (wrapY && lastScrollY >= mapHeightSaved) lastScrollY -= mapHeightSaved;

                        this.drawTiled(lastScrollX, lastScrollY + 21 - tiles, 16, tiles);
                    }
                }
        } else fullRedraw = true;

        if (fullRedraw) {
            // Java division truncates toward zero, so a negative view position is moved down one
            // more tile.
            lastScrollX = viewX2 / 16;
            if (viewX2 < 0) --lastScrollX;

            if (wrapX) {
                while (lastScrollX < 0) lastScrollX += mapTilesW;

                while (lastScrollX >= mapTilesW) lastScrollX -= mapTilesW;
            }

            lastScrollY = viewY2 / 16;
            if (viewY2 < 0) --lastScrollY;

            if (wrapY && lastScrollY < 0) {
                while (lastScrollY < 0) lastScrollY += mapHeightSaved;

                while (lastScrollY >= mapHeightSaved) lastScrollY -= mapHeightSaved;
            }

            scrollX2 = 0;
            scrollY2 = 0;
            this.drawTiled(lastScrollX, lastScrollY, 16, 21);
        }

        this.needsRedraw = false;
        tilesBuffered = true;
        int bufX = scrollX2 << 4;
        int bufY = scrollY2 << 4;
        // srcX is where the view's left edge falls inside the ring buffer in pixels: the ring
        // offset plus the view's distance from the cached left column, folded back once past the
        // 256 px buffer width (336 px for Y).
        int srcX = (scrollX2 - lastScrollX << 4) + viewX2;
        int srcY = (scrollY2 - lastScrollY << 4) + viewY2;
        if (srcX > 256) srcX -= 256;

        if (srcY > 336) srcY -= 336;

        // the ring buffer may wrap, so the screen is copied in up to four pieces
        boolean singleX = !(srcX >= bufX && srcX > 16);
        boolean singleY = !(srcY >= bufY && srcY > 16);

        if (singleX) {
            if (singleY) {
                drawBuffer(0, 0, 240, 320, 0 - srcX, 0 - srcY, graphics);
            } else {
                int splitY = 336 - srcY;
                drawBuffer(0, 0, 240, splitY, 0 - srcX, 0 - srcY, graphics);
                drawBuffer(0, splitY, 240, 320 - splitY, 0 - srcX, splitY, graphics);
            }
        } else if (singleY) {
            // splitX is the screen width that fits before the buffer's right edge; the rest of the
            // screen is copied from the buffer's left side.
            int splitX = 256 - srcX;
            drawBuffer(0, 0, splitX, 320, 0 - srcX, 0 - srcY, graphics);
            drawBuffer(splitX, 0, 240 - splitX, 320, splitX, 0 - srcY, graphics);
        } else {
            int splitX = 256 - srcX;
            int splitY = 336 - srcY;
            drawBuffer(0, 0, splitX, splitY, 0 - srcX, 0 - srcY, graphics);
            drawBuffer(splitX, 0, 240 - splitX, splitY, splitX, 0 - srcY, graphics);
            drawBuffer(0, splitY, splitX, 320 - splitY, 0 - srcX, splitY, graphics);
            drawBuffer(splitX, splitY, 240 - splitX, 320 - splitY, splitX, splitY, graphics);
        }

        setClip(0, 0, 240, 320, graphics);
    }

    /**
     * Forces the next renderMap to redraw the whole buffer and makes refreshTile skip single-tile
     * repaints until then.
     */
    private void markDirty() {
        this.needsRedraw = true;
    }

    /**
     * Only tiles inside the cached 16x21 window are repainted; others will be drawn when scrolled
     * into view.
     */
    private void refreshTile(int x, int y) {
        if (this.needsRedraw) return;
        if (x < lastScrollX || x >= lastScrollX + 16) return;
        if (y < lastScrollY || y >= lastScrollY + 21) return;
        this.drawTiled(x, y, 1, 1);
    }
    private void markCard(int x, int y) { refreshTile(x, y); }

    private void drawPointer(Graphics graphics) {
        // on map 0 the tile at (153, 147) is redrawn on top when the player is near it
        if (GameBase.party.mapId == 0 && GameBase.party.flags[34]
                && 153 >= this.cursorPos[0] - 8 && this.cursorPos[0] + 8 >= 153
                && 147 >= this.cursorPos[1] - 8 && this.cursorPos[1] + 8 >= 147) {
            int tileX = 153;
            int tileY = 147;
            if (this.mapWidth <= 153) tileX = 153 - this.mapWidth;

            if (tileX < 0) tileX += this.mapWidth;

            if (this.mapHeight <= 147) tileY = 147 - this.mapHeight;

            if (tileY < 0) tileY += this.mapHeight;

            // 2448 and 2352 are 153 * 16 and 147 * 16, so the result is the tile's pixel position
            // minus the player's, plus the 112/160 screen offset. It is then folded into the map's
            // pixel size so that the wrapping maps still place it near the player.
            int screenX = 112 - ((this.cursorPos[0] << 4) - (this.stepProgress * this.scrollX << 4) / 16);
            int screenY = 160 - ((this.cursorPos[1] << 4) - (this.stepProgress * this.scrollY << 4) / 16);
            screenX += 2448;
            screenY += 2352;
            if (screenX < 0) screenX += this.mapWidth << 4;

            if (this.mapWidth << 4 <= screenX) screenX -= this.mapWidth << 4;

            if (screenY < 0) screenY += this.mapHeight << 4;

            if (this.mapHeight << 4 <= screenY) screenY -= this.mapHeight << 4;

            // The tile id picks a 16x16 cell from a sheet 16 tiles wide, so tile 37 comes from
            // column 5, row 2. Anchor 20 is TOP | LEFT.
            graphics.drawRegion(bgImages[GameBase.party.layer], this.getTile(tileX, tileY) % 16 << 4,
                    this.getTile(tileX, tileY) / 16 << 4, 16, 16, 0,
                    screenX, screenY, 20);
        }
    }

    /**
     * Tiles 55 to 60 count only on map 0.
     */
    private boolean isDoorTile(int x, int y) {
        return GameBase.party.mapId == 0 && 55 <= this.getTile(x, y) && this.getTile(x, y) <= 60;
    }

    /**
     * Raises travel mode 0 to 1; isPassable treats both alike, since both are at or below 1.
     */
    private static void ensureDifficulty() {
        if (GameBase.party.travelMode == 0) GameBase.party.travelMode = 1;
    }

/*
 * Drives the field-map screen: it draws the leader and follower sprites, runs short scripted cues
 * on a shared transition state machine, and loads map resources over several frames. Sprites are
 * placed by converting tile coordinates to pixels relative to cursorPos, and then wrapped across
 * the map edges. Each cue calls enterPhase to claim phase2, then polls isPhaseActive while
 * updateTransition advances phase2/phaseStep once per frame and drawTransition paints the current
 * step. runLoadStep must be called until it returns true before anything here relies on the
 * tables, sprites or images it sets up.
 */

	/**
	 * Draws nothing unless mapId is 0 and flags[16] is set. Subtracting cursorPos * 16 from 112
	 * puts the cursor tile at x 112, and the scroll term adds stepProgress * scrollX pixels. The caller
	 * also relies on cardCount holding the frame that was chosen, even when the sprite is skipped.
	 */
	private void drawShip(Graphics g) {
		if (party.mapId != 0 || !party.flags[16])
			return;

		int px = 112 - (cursorPos[0] << 4);
		int py = FX_HEIGHT - (cursorPos[1] << 4);
		int frame = Engine.frameCount;
		int sprite = party.shipPos[2];

		// Outside travel mode 2 the sprite slides with the scroll and stays on frame 0; in mode 2
		// it animates, and a nonzero stepProgress moves it to the sprite set 4 higher.
		if (party.travelMode != 2) {
			px += (stepProgress * scrollX << 4) / 16;
			py += (stepProgress * scrollY << 4) / 16;
			frame = 0;
		} else {
			if (stepProgress != 0)
				sprite += 4;
		}

		px += (party.shipPos[0] << 4);
		// Wraps positions that are off screen by one map width, for example mapWidth 64 (1024 px)
		// turns px 1100 into 76.
		if (FX_WIDTH < px) {
			px -= mapWidth << 4;
		} else if (px < -16) {
			px += mapWidth << 4;
		}

		py += (party.shipPos[1] << 4);
		if (320 < py) {
			py -= mapHeight << 4;
		} else if (py < -16) {
			py += mapHeight << 4;
		}

		if ( !(
				party.shipPos[0] == 0x99 &&
				party.shipPos[1] == 0x93 &&
				stepProgress == 0
				) ) {
				effectSprites.drawAnim(g, sprite, frame, px, py - 6);
			}

		cardCount = frame;
	}

	/**
	 * Returns true only on map 0 with flags[16] set, with the player on (x, y), and with
	 * party.currentTile in 5..9 or 55..59 inclusive; for example 57 passes and 10 fails.
	 */
	private static boolean isTriggerAt(int x, int y) {
		if (party.mapId != 0)
			return false;

		if (!party.flags[16])
			return false;

		if (party.shipPos[0] != x || party.shipPos[1] != y)
			return false;

		if( 5 <= party.currentTile && party.currentTile <= 9 || 55 <= party.currentTile && party.currentTile <= 59 )
			return true;

		return false;
	}

	/**
	 * In travel mode 0 it links cursorPos to party.shipPos and switches to travel mode 2; in any
	 * other mode it copies the three cursor values (x, y, direction) into party.position.
	 */
	private void syncPlayerPosition() {
		if (party.travelMode == 0) {
			cursorPos = party.shipPos;
			party.travelMode = 2;
			tickCooldown();
		} else {
			party.position[0] = cursorPos[0];
			party.position[1] = cursorPos[1];
			party.position[2] = cursorPos[2];
		}
	}

	/**
	 * Uses the same projection as drawShip but for party.airshipPos, and skips the scroll
	 * offset in travel mode 3. When frameDelay is 0, the sprite set comes from party.airshipPos[2];
	 * otherwise it comes from frameDelay. modeTimer rises on every call with no wrap.
	 */
	private void drawAirship(Graphics g) {
		if (!isSpecialFlagSet())
			return;

		int px = 112 - (cursorPos[0] << 4);
		int py = FX_HEIGHT - (cursorPos[1] << 4);
		if ( party.travelMode != 3 ) {
			px += (stepProgress * scrollX << 4) / 16;
			py += (stepProgress * scrollY << 4) / 16;
		}

		px += (party.airshipPos[0] << 4);
		if (FX_WIDTH < px) {
			px -= (mapWidth << 4);
		} else if (px < -16) {
			px += (mapWidth << 4);
		}

		py += (party.airshipPos[1] << 4);
		if (320 < py) {
			py -= (mapHeight << 4);
		} else if (py < -16) {
			py += (mapHeight << 4);
		}

		if( frameDelay == 0 ) {
			barSprites.drawAnim(g, party.airshipPos[2], modeTimer, px, py);
		} else {
			barSprites.drawAnim(g, frameDelay, modeTimer, px, py);
		}

		modeTimer++;
	}

	/**
	 * Tile 4 under the cursor sets fillColor to 1 on maps 28..33 or to 4 on maps 39..43;
	 * updateTransition case 8 later turns this into the leader's sprite variant.
	 */
	private boolean checkWarpTile() {
		if (28 <= party.mapId && party.mapId <= 33
				&& 4 == getTile(cursorPos[0], cursorPos[1])) {
			fillColor = 1;
			return true;
		}
		if (39 <= party.mapId && party.mapId <= 43
				&& 4 == getTile(cursorPos[0], cursorPos[1])) {
			fillColor = 4;
			return true;
		}
		return false;
	}

	/**
	 * Only in menuState 7 with selectedId between 119 and 122. It steps one tile along cursorPos[2]
	 * (0 down, 2 up, 1 left, 3 right); any other direction value tests the current tile. The
	 * result is true when an entity stands there with actor sprite 27.
	 */
	private boolean isPushableAhead() {
		if (menuState == 7
				&& (selectedId == 122 || selectedId == 121
				|| selectedId == 120 || selectedId == 119)) {
			int x = cursorPos[0];
			int y = cursorPos[1];
			// step one tile in the facing direction
			if (cursorPos[2] == 0)
				++y;
			if (cursorPos[2] == 2)
				--y;
			if (cursorPos[2] == 1) {
				--x;
			}
			if (cursorPos[2] == 3) {
				++x;
			}
			int entityIndex;
			boolean isPushable = false;
			if (((entityIndex = findEntityAt(x, y)) != -1)
					&& actorSprites[entityIndex] == 27) {
				isPushable = true;
			}
			return isPushable;
		}
		return false;
	}

	/**
	 * The first call loads sprite 26 and sets paused; each later call increments introTimer. It
	 * returns true from the seventh later call onward, when introTimer reaches 7, until load step
	 * 6 resets introPhase.
	 */
	private boolean runIntroCountdown() {
		boolean done = false;

		switch (introPhase) {
		case 0:
			hintSprite = GameBase.getSprite(26);

			introTimer = 0;
			paused = true;
			introPhase = 1;
			break;
		case 1:
			introTimer++;
			if (6 < introTimer) {
				done = true;
			}
			break;
		}

		return done;
	}

	/**
	 * Drawn only while paused, with hintSprite loaded and actor 0 active with sprite 27. The
	 * variant depends on the map and is put back to -1 afterwards, because hintSprite is a shared
	 * sprite object. The frame follows introTimer and holds at 4.
	 */
	private void drawHintMarker(Graphics g) {
		if (entityActive.length == 0)
			return;

		if (!paused)
			return;

		if (hintSprite != null && entityActive[0] != 0
				&& actorSprites[0] == 27) {
			switch (party.mapId) {
			case 5:
				hintSprite.variant = 2;
				break;
			case 10:
				hintSprite.variant = 3;
				break;
			case 33:
				hintSprite.variant = 1;
				break;
			case 63:
				hintSprite.variant = 0;
				break;
			default:
				hintSprite.variant = -1;
				break;
			}

			// The scroll term is subtracted here, the opposite of drawShip, and the extra
			// 8 px shifts the marker inside the tile.
			int px = 112 - (cursorPos[0] << 4)
					- (stepProgress * scrollX << 4) / 16 + 8;
			int py = FX_HEIGHT - (cursorPos[1] << 4)
					- (stepProgress * scrollY << 4) / 16 + 8;

			if (introTimer < 4) {
				hintSprite.drawFrame(g, 3, introTimer, px
						+ (actorTileX[0] << 4), py + (actorTileY[0] << 4));
			} else {
				hintSprite.drawFrame(g, 3, 4, px + (actorTileX[0] << 4),
						py + (actorTileY[0] << 4));
			}
			hintSprite.variant = -1;
		}
	}

	/**
	 * Retries enterPhase(4) on every call until it is accepted, plays sound 14 once, and then
	 * returns true on the single call where the transition has ended; later calls return false
	 * until phase is reset.
	 */
	private boolean runCueFourStep() {
		boolean done = false;

		switch (phase) {
		case 0:
			if (enterPhase(4)) {
				GameBase.playSoundEffect(14);
				phase = 1;
			}
			break;
		case 1:
			if (!isPhaseActive()) {
				phase = 2;
				done = true;
			}
			break;
		}

		return done;
	}

	/**
	 * Same pattern as runCueFourStep, using transition 5.
	 */
	private boolean runCueFiveStep() {
		boolean done = false;

		switch (phase) {
		case 0:
			if (enterPhase(5)) {
				GameBase.playSoundEffect(14);
				phase = 1;
			}
			break;
		case 1:
			if (!isPhaseActive()) {
				phase = 2;
				done = true;
			}
			break;
		}

		return done;
	}

	/**
	 * The four script bytes are read only once enterPhase(7) accepts, so refused retries do not
	 * consume them. They give the sound, the animation index, and a target tile. For example,
	 * target (12, 7) with the cursor at (10, 10) gives effectX 120 + 32 = 152 and effectY 168 - 48
	 * = 120.
	 */
	private boolean runSpawnBurst() {
		boolean done = false;

		switch (phase) {
		case 0:
			if (enterPhase(7)) {
				eventX = readUnsignedByte();
				eventY = readUnsignedByte();
				targetX = readUnsignedByte();
				targetY = readUnsignedByte();

				// (0, 0) and (255, 255) are fixed screen positions rather than tile positions.
				if (targetX == 0 && targetY == 0) {
					effectX = FX_SECT;
					effectY = 168;
				} else if (targetX == 255 && targetY == 255) {
					effectX = 136;
					effectY = 136;
				} else {
					effectX = FX_SECT + ((targetX - cursorPos[0]) << 4);
					effectY = 168 + ((targetY - cursorPos[1]) << 4);
				}

				if (party.travelMode == 3) {
					effectY -= 40;
				}

				GameBase.playSoundEffect(eventX);

				phase = 1;
			}
			break;
		case 1:
			if (!isPhaseActive()) {
				phase = 2;
				done = true;
			}
			break;
		}

		return done;
	}

	/**
	 * Same pattern with transition 6 (runDelayPhase) and no sound.
	 */
	private boolean runCueSixStep() {
		boolean done = false;

		switch (phase) {
		case 0:
			if (enterPhase(6)) {
				phase = 1;
			}
			break;
		case 1:
			if (!isPhaseActive()) {
				phase = 2;
				done = true;
			}
			break;
		}

		return done;
	}

	/**
	 * The three colour bytes are read only once enterPhase(1) accepts, so refused retries do not
	 * consume them.
	 */
	private boolean runCueOneStep() {
		boolean done = false;

		switch (phase) {
		case 0:
			if (enterPhase(1)) {
				fillColor = GameBase.rgb(readUnsignedByte(),
						readUnsignedByte(), readUnsignedByte());
				phase = 1;
			}
			break;
		case 1:
			if (!isPhaseActive()) {
				phase = 2;
				done = true;
			}
			break;
		}

		return done;
	}

	/**
	 * From idle 0 any target is accepted; from 1 only 1, 2 or 3; from 8 only 8, 2 or 3. While
	 * kinds 2..7 are running, every request is refused, and phaseStep restarts at 0 only when a
	 * request is accepted.
	 */
	private boolean enterPhase(int target) {
		boolean success = false;

		switch (phase2) {
		case 0:
			phase2 = target;
			phaseStep = 0;
			success = true;
			break;
		case 1:
			if (target == 1 || target == 3
					|| target == 2) {
				phase2 = target;
				phaseStep = 0;
				success = true;
			}
			break;
		case 8:
			if (target == 8 || target == 3
					|| target == 2) {
				phase2 = target;
				phaseStep = 0;
				success = true;
			}
			break;
		}

		return success;
	}

	/**
	 * Kinds 1 and 8 report inactive even though updateTransition keeps stepping them until they
	 * return to 0.
	 */
	private boolean isPhaseActive() {
		if (phase2 == 0 || phase2 == 1
				|| phase2 == 8) {
			return false;
		}
		return true;
	}
	private boolean isInputBlocked() { return isPhaseActive(); }

	private boolean isPhase(int target) {
		if (phase2 == target) {
			return true;
		}
		return false;
	}

	/**
	 * Advances one step per call; steps 0 and 1 of each kind are set-up frames. In kind 2 the wipe
	 * shrinks by 8 per frame, so from 160 it goes negative on the 21st decrement, is clamped to 0,
	 * and finishes. Music 154 starts only when hasRecord is false.
	 */
	private void updateTransition() {
		boolean done = false;

		switch (phase2) {
		case 1:
			switch (phaseStep) {
			case 0:
				phaseStep = 1;
				break;
			case 1:
				phaseStep = 2;
				break;
			case 2:
				done = true;
				break;
			}
			break;
		case 2:
			switch (phaseStep) {
			case 0:
				GameBase.changeMusic(-1, -1);

				wipeAmount = 160;
				phaseStep = 1;
				break;
			case 1:
				phaseStep = 2;
				break;
			case 2:
				wipeAmount += -8;
				if (wipeAmount < 0) {
					wipeAmount = 0;
					if (!hasRecord()) {
						GameBase.changeMusic(-1, 154);
					}
					done = true;
				}
				break;
			}
			break;
		case 3:
			switch (phaseStep) {
			case 0:
				wipeAmount = 160;

				barHeight = 0;

				phaseStep = 1;
				break;
			case 1:
				phaseStep = 2;
				break;
			case 2:
				// 23 frames of 7 give 161, which is the first value over 160; the bars then cover
				// the screen and script mode begins.
				barHeight += 7;
				if (160 < barHeight) {
					mode = MODE_SCRIPT;
					done = true;
				}
				break;
			}
			break;
		case 4:
			switch (phaseStep) {
			case 0:
				GameBase.changeMusic(-1, -1);
				sceneTimer = 0;
				phaseStep = 1;
				break;
			case 1:
				phaseStep = 2;
				break;
			case 2:
				// active is cleared partway through the animation (after frame 10 here, 23 in kind
				// 5), while the animation itself keeps playing until reachedFrame accepts it.
				if (10 < sceneTimer) {
					active = false;
				}
				if (GameBase.animPlayer.reachedFrame(0, sceneTimer)) {
					done = true;
				} else {
					sceneTimer++;
				}
				break;
			}
			break;
		case 5:
			switch (phaseStep) {
			case 0:
				GameBase.changeMusic(-1, -1);
				sceneTimer = 0;
				phaseStep = 1;
				break;
			case 1:
				phaseStep = 2;
				break;
			case 2:
				if (23 < sceneTimer) {
					active = false;
				}
				if (GameBase.animPlayer.reachedFrame(1, sceneTimer)) {
					done = true;
				} else {
					sceneTimer++;
				}
				break;
			}
			break;
		case 6:
			done = runDelayPhase();
			break;
		case 7:
			switch (phaseStep) {
			case 0:
				sceneTimer = 0;
				phaseStep = 1;
				break;
			case 1:
				phaseStep = 2;
				break;
			case 2:
				++sceneTimer;
				// eventY is the animation index read by runSpawnBurst.
				if (GameBase.animPlayer.reachedFrame(eventY, sceneTimer)) {
					done = true;
				}
				break;
			}
			break;
		case 8:
			switch (phaseStep) {
			case 0:
				phaseStep = 1;
				// Toggles variant 1 and 2 and turns 4 into 3; the next step clears every party
				// sprite variant again.
				if (fillColor == 1) {
					fillColor = 2;
				} else if (fillColor == 2) {
					fillColor = 1;
				} else if (fillColor == 4) {
					fillColor = 3;
				}

				GameBase.sprites[party.members[0].spriteIndex].variant = fillColor;
				break;
			case 1:
				clearSpriteStates();
				phaseStep = 2;
				break;
			case 2:
				done = true;
				break;
			}
			break;
		case 0:
			return;
		}

		if (done) {
			phase2 = 0;
		}
	}

	/**
	 * Paints only the steps that have valid values. Kinds 2 and 3 draw black bands of equal height
	 * from the top and bottom edges, so a shrinking wipeAmount opens the view and a growing
	 * barHeight closes it.
	 */
	private void drawTransition(Graphics g) {
		switch (phase2) {
		case 2:
			switch (phaseStep) {
			case 0:
			case 1:
			case 2:
				g.setColor(GameBase.rgb(0, 0, 0));
				g.fillRect(0, 0, FX_WIDTH, wipeAmount);
				g.fillRect(0, FX_HEIGHT * 2 - wipeAmount, FX_WIDTH,
						wipeAmount);
				break;
			}
			break;
		case 3:
			switch (phaseStep) {
			case 0:
			case 1:
			case 2:
				g.setColor(0);
				g.fillRect(0, 0, FX_WIDTH, barHeight);
				g.fillRect(0, FX_HEIGHT * 2 - barHeight, FX_WIDTH,
						barHeight);
				break;
			}
			break;
		case 4:
			switch (phaseStep) {
			case 2:
				GameBase.animPlayer.drawAnim(g, 0, sceneTimer, FX_SECT, 168);
				break;
			}
			break;
		case 5:
			switch (phaseStep) {
			case 2:
				GameBase.animPlayer.drawAnim(g, 1, sceneTimer, FX_SECT, 168);
				break;
			}
			break;
		case 7:
			switch (phaseStep) {
			case 2:
				GameBase.animPlayer.drawAnim(g, eventY, sceneTimer, effectX, effectY);
				break;
			}
			break;
		}
	}

	/**
	 * actorOffsetY rises 4, 8, 12, 16, 20; at 20 it clears active. The final step blocks the
	 * calling thread for one second and ignores an interruption.
	 */
	private boolean runDelayPhase() {
		boolean done = false;

		switch (phaseStep) {
		case 0:
			actorOffsetY = 4;

			phaseStep = 1;
			break;
		case 1:
			actorOffsetY += 4;
			if (16 < actorOffsetY) {
				phaseStep = 2;
				active = false;
			}
			break;
		case 2:
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
			}
			done = true;
			break;
		default:
			break;
		}

		return done;
	}

	/**
	 * Drops the references and sprite slots filled in load step 0, including party slots 4..7.
	 */
	private static void releaseSprites() {
		objectSprites = null;
		effectSprites = null;
		barSprites = null;

		GameBase.iconSprite = null;
		GameBase.buttonSprite = null;

		GameBase.releaseSprite(65);
		GameBase.releaseSprite(66);
		GameBase.releaseSprite(67);
		GameBase.releaseSprite(29);
		GameBase.releaseSprite(28);
		GameBase.leaderSprite = null;

		for (int i = 0; i < 4; i++) {
			GameBase.releaseSprite(i + 4);
		}
	}

	/**
	 * backupImageB is the same Image object as bgImages[0], so drawing into one shows in the
	 * other.
	 */
	private static void createImages() {
		backupImageA = Image.createImage(256, 112);
		bgImages[0] = Image.createImage(256, 112);

		bgImages[1] = Image.createImage(256, 96);

		backupImageB = bgImages[0];

		globalCounter = -1;
	}

	/**
	 * GameBase.subStep rises on every call, so work happens only at counts 0, 3, 6, 9 and 12. The
	 * method returns true at count 15, the sixteenth call.
	 */
	private boolean runLoadStep() {
		boolean done = false;

		switch (GameBase.subStep) {
		case 0:
			selectedId = 0;
			GameUtil.openArchive("c", GameBase.assetPath);

			objectSprites = GameBase.loadSprite(65, 22, 23);

			effectSprites = GameBase.loadSprite(66, 24, 25);

			barSprites = GameBase.loadSprite(67, 26, 27);

			GameBase.iconSprite = GameBase.loadSprite(29, 16, 17);

			GameBase.buttonSprite = GameBase.loadSprite(28, 2, 3);

			GameBase.cursorSprite = GameBase.loadSprite(23, 4, 5);
			GameBase.statusIcons = GameBase.loadSprite(24, 6, 7);
			GameBase.flagSprite = GameBase.loadSprite(25, 12, 13);

			Engine.closeArchive();
			Engine.openArchive("ch", GameBase.charaArchive);

			for (int i = 0; i < 4; ++i) {
				System.gc();

				short spriteType = party.members[i].classId;
				party.members[i].spriteIndex = i + 4;

				// Each character type uses four frames of the archive, for example spriteType 2
				// loads entries 10 and 11 into slot 4 + i.
				GameBase.loadSprite(party.members[i].spriteIndex, 2 + (spriteType << 2),
						3 + (spriteType << 2));
			}

			GameBase.leaderSprite = GameBase.sprites[party.members[0].spriteIndex];

			GameUtil.closeArchive();

			for (int i = 0; i < GameBase.counters.length; i++) {
				GameBase.counters[i] = 0;
			}
			break;
		case 3:
			battleBoard = new Panel();
			break;
		case 6:
			hintSprite = null;

			introPhase = 0;
			lastTrack = -1;
			selectionState = 0;
			flagX = false;
			flagY = false;
			anchorPending = false;
			mobPending = false;
			paused = false;
			cachedLevelFlag = false;
			closedFlag = false;

			frameDelay = 0;
			if( party.travelMode != 3 ) {
				frameDelay = 4;
			}

			GameUtil.clearCache();

			menuState = 0;
			phase = 0;
			loadA = true;
			loadB = false;

			dataBytes = null;
			bufferPos = 0;
			activeTiles = null;

			GameUtil.openArchive("cp", GameBase.tableArchive);

			byte[] data = GameUtil.readEntry(26);

			// Each table begins with a short row count followed by fixed-size rows: 2 bytes for
			// entry 26, 4 for 27, 7 for 28 (three bytes and two shorts), and 1 for 29.
			int rows = GameUtil.readShort(data, 0);
			int pos = 2;

			tileTable = new short[rows][2];

			for (int i = 0; i < rows; i++) {
				for (int j = 0; j < 2; j++) {
					// The tile tables are masked to 0..255, while the bytes read from entry 28 and
					// 29 keep their sign.
					tileTable[i][j] = (short) (data[pos] & 255);
					pos++;
				}
			}

			data = GameUtil.readEntry(27);

			rows = GameUtil.readShort(data, 0);
			pos = 2;

			tileLayout = new short[rows][4];

			for (int i = 0; i < rows; i++) {
				for (int j = 0; j < 4; j++) {
					tileLayout[i][j] = (short) (data[pos] & 255);
					pos++;
				}
			}

			data = GameUtil.readEntry(28);

			rows = GameUtil.readShort(data, 0);
			pos = 2;

			cardTypes = new byte[rows];
			cardRanks = new byte[rows];
			cardSuits = new byte[rows];
			entryX = new short[rows];
			entryY = new short[rows];

			for (int i = 0; i < rows; i++) {
				cardTypes[i] = data[pos++];
				cardRanks[i] = data[pos++];
				cardSuits[i] = data[pos++];

				entryX[i] = (short) GameUtil
						.readShort(data, pos);
				entryY[i] = (short) GameUtil.readShort(
						data, pos + 2);
				pos += 4;
			}

			data = GameUtil.readEntry(29);

			rows = GameUtil.readShort(data, 0);
			pos = 2;

			cellTypes = new byte[rows];

			for (int i = 0; i < rows; i++) {
				cellTypes[i] = data[pos++];
			}

			GameUtil.closeArchive();
			GameUtil.openArchive("m", GameBase.mapResource);

			Engine.openEntry(68);
			frameData = readByteArrays();

			GameUtil.closeArchive();

			GameBase.random.setSeed(System.currentTimeMillis());
			break;
		case 9:
			loadStage(party.mapId, true);
			break;
		case 12:
			GameUtil.unloadEntry(12);
			GameUtil.unloadEntry(3);
			GameUtil.unloadEntry(4);

			placePlayer();
			// The first flag is true on maps 0, 17 and 62, and the second only on 0 and 62.
			setWrapping(
					party.mapId == 0 || party.mapId == 17
					|| party.mapId == 62, party.mapId == 0
					|| party.mapId == 62);

			GameBase.setState(0);

			cleared = false;

			introDone = false;
			// Starts runScriptStep on the map's first script.
			loadStep = 1;

			createBuffer();

			doneFlag = true;
			break;
		case 15:
			done = true;
			GameBase.leaderSprite = null;
			break;
		}

		GameBase.subStep++;

		return done;
	}

	/**
	 * Assumes exactly four party members, each with a main sprite slot and an auxiliary sprite
	 * slot.
	 */
	private static void clearSpriteStates() {
		GameBase.sprites[party.members[0].spriteIndex].variant = -1;
		GameBase.sprites[party.members[1].spriteIndex].variant = -1;
		GameBase.sprites[party.members[2].spriteIndex].variant = -1;
		GameBase.sprites[party.members[3].spriteIndex].variant = -1;

		GameBase.sprites[party.members[0].auxSpriteIndex].variant = -1;
		GameBase.sprites[party.members[1].auxSpriteIndex].variant = -1;
		GameBase.sprites[party.members[2].auxSpriteIndex].variant = -1;
		GameBase.sprites[party.members[3].auxSpriteIndex].variant = -1;
	}

	/**
	 * Step 1 runs activeTiles[0] as the script, and step 2 waits one call. Step 3 returns to
	 * movement: on the first pass it only marks the intro done, and afterwards it starts wipe
	 * transition 2 with message 58 and waits in step 4 until the wipe ends.
	 */
	private void runScriptStep() {
		switch (loadStep) {
		case 0:
			return;

		case 1:
			mode = MODE_SCRIPT;
			setRecord(activeTiles[0]);

			loadStep = 2;
			return;

		case 2:
			loadStep = 3;
			return;

		case 3:
			mode = MODE_MOVE;

			if (!introDone) {
				loadStep = 0;

				introDone = true;
				cleared = true;
			} else {
				enterPhase(2);

				loadStep = 4;
				GameBase.playSound(1, 58);
			}
			return;

		case 4:
			if (!isPhaseActive()) {
				loadStep = 0;
				cleared = true;
			}
			break;
		}
	}

/*
 * Builds a stage's tile map and actor tables from a map archive and paints the screen for
 * whichever state is current. loadStage decides which resource groups stay loaded. For stage 0 it
 * either decodes the map or reuses the copy cached from an earlier decode; every other stage goes
 * through decodeStage. It then rebuilds the background tile images only when the tileset mode
 * or a variant has changed since the last build. placePlayer reads cursorPos and the actor arrays
 * that loading sets, so it has to follow a load. paintScreen switches on curState; the states that
 * don't return early fall through to paint2.
 */

	/**
	 * Writes the terrain flag for the cursor cell into the save, copies the cursor into the player
	 * and cursor fields, adjusts spawn state, rebuilds the drawing order, rolls encounterChance
	 * and marks the screen active.
	 */
	private void placePlayer() {
		int terrain;
		if (cachedLevelFlag) {
			terrain = this.overrideTerrainValue;
		} else {
			int x = cursorPos[0];
			int y = cursorPos[1];
			// Decision order: with soundEnabled and tile 13 or 14 the result is 1. Modes 0 and 1
			// give 0, as do mode 6 on tile 31 and mode 4 on tile 63. Otherwise it is 0 below tile
			// 14 and 1 from 14 up. Example: mode 2, tile 20, soundEnabled false gives 1.
			terrain = soundEnabled && (getTile(cursorPos[0], cursorPos[1]) == 13 || getTile(cursorPos[0], cursorPos[1]) == 14) ? 1
					: flagMode == 0 ? 0
					: flagMode == 1 ? 0
					: flagMode == 6 && getTile(x, y) == 31 ? 0
					: flagMode == 4 && getTile(x, y) == 63 ? 0 : getTile(x, y) < 14 ? 0 : 1;
		}
		GameBase.party.layer = (short) terrain;
		cursorX = playerCellX = cursorPos[0];
		cursorY = playerCellY = cursorPos[1];
		// Only on stages other than 0 does a tile 13 under the cursor turn into 14.
		if (GameBase.party.mapId != 0 && getTile(cursorPos[0], cursorPos[1]) == 13) {
			setTile(cursorPos[0], cursorPos[1], 14);
		}
		if (GameBase.party.mapId != 0) {
			GameBase.party.travelMode = 0;
		} else if (isDoorTile(cursorPos[0], cursorPos[1])) {
			ensureDifficulty();
		}
		// One slot longer than the actor count; with three actors this starts as {-1, 0, 1, 2}
		// before sortByWeight reorders it.
		actorIds = new byte[entityActive.length + 1];
		for (int i = 0; i < actorIds.length; i++) {
			actorIds[i] = (byte) (i - 1);
		}
		sortByWeight();
		encounterChance = -2 - randomInt(4);
		active = true;
	}

	/**
	 * checkTile is consulted only for stages other than 0.
	 */
	private void loadStage(int stage, boolean checkTile) {
		// Only group stage/10 + 5 stays loaded and groups 5 to 11 are unloaded otherwise. Example:
		// stage 23 keeps group 7; a stage of 70 or above keeps none.
		for (int group = 0; group <= 6; group++) {
			if (stage / 10 == group) {
				Engine.loadGroup(group + 5);
			} else {
				Engine.unloadGroup(group + 5);
			}
		}

		GameBase.party.mapId = (short) stage;
		// NPC sprites are dropped before freeMemory runs, and every stage load starts with none.
		GameBase.npcSprites = null;
		GameBase.freeMemory();

		// Stage 0 picks its spawn from party.travelMode: 2 gives shipPos, 3 gives airshipPos, anything
		// else homeSpawn.
		if (stage == 0) {
			if (GameBase.party.travelMode == 2) {
				cursorPos = GameBase.party.shipPos;
			} else if (GameBase.party.travelMode == 3) {
				cursorPos = GameBase.party.airshipPos;
			} else {
				cursorPos = GameBase.party.position;
			}

			// 55, raised to 61 when flags[43] is set; other stages use 32.
			blinkCounter = 55;
			if (GameBase.party.flags[43]) {
				blinkCounter += 6;
			}

			// Stage 0 has no header bytes, so the tileset mode and variants fall back to zero and
			// every actor array is made zero length.
			variantA = areaTerrain = variantB = flagMode = 0;
			entityCount = 0;
			entityActive = new int[entityCount];
			actorKinds = new int[entityCount];
			cardHits = new int[entityCount];
			actorTileX = new int[entityCount];
			actorTileY = new int[entityCount];
			xPositions = new int[entityCount];
			objectStartY = new int[entityCount];
			actorStates = new int[entityCount];
			entityBaseFrame = new int[entityCount];
			actorSprites = new int[entityCount];
			cardFlags = new int[entityCount];
			cardCounts = new int[entityCount];
			entityStep = new int[entityCount];
			actorPalettes = new int[entityCount];
			actorFrames = new int[entityCount];
			entityLives = new int[entityCount];
			entityInterval = new int[entityCount];
			actorScales = new int[entityCount];
			objectExpire = new long[entityCount];
			actorWidths = new int[entityCount];
			actorHeights = new int[entityCount];
			dirtyRows = new int[entityCount];
			dirtyCols = new int[entityCount];
			entityHomeX = new int[entityCount];
			entityHomeY = new int[entityCount];
			entityCounter = new int[entityCount];
			actorLocked = new boolean[entityCount];
			activeBuffer = mapBuffer;
			activeTiles = mapBufferCache;
			// The current record arrays are nulled and collected before the cached ones take their
			// place.
			if (dirty2) {
				mapWidth = cachedMapWidth;
				mapHeight = cachedMapHeight;
				blockX = null;
				blockY = null;
				cellLevels = null;
				System.gc();
				blockX = cachedCellIds;
				blockY = cachedCellMeta;
				cellLevels = cachedCellLevels;
				// The tile at (153, 147) is set to 103 on every stage 0 load while flags[34]
				// holds, on both the cached and the decoded path.
				if (GameBase.party.flags[34]) {
					setTile(153, 147, 103);
				}
			} else {
				// Entry 0 holds stage 0. Its five leading bytes are read and discarded, whereas
				// other stages use theirs as header values.
				Engine.openArchive("m", GameBase.mapResource);
				Engine.openEntry(0);
				Engine.readUnsignedByte();
				Engine.readUnsignedByte();
				Engine.readUnsignedByte();
				Engine.readUnsignedByte();
				Engine.readUnsignedByte();
				// mapHeight ends up as the column count of the last row read.
				int rows = Engine.readSize();
				mapWidth = rows;
				for (int row = 0; row < rows; row++) {
					int cols = Engine.readSize();
					mapHeight = cols;
					for (int col = 0; col < cols; col++) {
						// values of 128 and above start a run: low 7 bits are the tile, the next byte the length
						short value;
						// Example: bytes 133 then 3 write tile 5 into three consecutive columns.
						// The inner loop advances col itself, so the outer loop resumes after the
						// run.
						if ((value = Engine.readUnsignedByte()) >= 128) {
							int tile = value & 0x7f;
							int run = Engine.readUnsignedByte();
							setTile(row, col, tile);
							while (run > 1) {
								run--;
								col++;
								setTile(row, col, tile);
							}
						} else {
							setTile(row, col, value);
						}
					}
				}

				int rowCount = Engine.readCount();
				blockX = new int[rowCount];
				blockY = new int[rowCount];
				cellLevels = new byte[rowCount];
				for (int i = 0; i < rowCount; i++) {
					blockX[i] = Engine.readUnsignedByte();
					blockY[i] = Engine.readUnsignedByte();
					cellLevels[i] = (byte) (Engine.readUnsignedByte() + 1);
				}

				// One count is read and discarded before the list of byte blocks.
				Engine.readCount();
				int blockCount = Engine.readSize();
				activeTiles = new byte[blockCount][0];
				for (int i = 0; i < blockCount; i++) {
					int length = Engine.readSize();
					activeTiles[i] = Engine.readBytes(length);
				}

				Engine.close();
				// The decoded data is stored in the cache fields; activeBuffer still refers to
				// mapBuffer at this point.
				mapBuffer = activeBuffer;
				cachedMapWidth = mapWidth;
				cachedMapHeight = mapHeight;
				cachedCellIds = blockX;
				cachedCellMeta = blockY;
				cachedCellLevels = cellLevels;
				mapBufferCache = activeTiles;
				dirty2 = true;
				if (GameBase.party.flags[34]) {
					setTile(153, 147, 103);
				}
			}
		} else {
			// Every stage other than 0 spawns at stagePos.
			cursorPos = GameBase.party.stagePos;
			blinkCounter = 32;
			decodeStage(stage);
			// soundEnabled still reflects the previous tileset build here, because any rebuild
			// runs further down.
			if (soundEnabled && checkTile && getTile(cursorPos[0], cursorPos[1]) == 13) {
				setTile(cursorPos[0], cursorPos[1], 14);
			}
		}

		// Mode 0 swaps in backupImageA as the first background and parks the current one in
		// backupImageB. Other modes save the current image as backupImageA only when the last
		// build was mode 0, then use backupImageB.
		if (flagMode == 0) {
			backupImageB = bgImages[0];
			bgImages[0] = backupImageA;
		} else {
			if (globalCounter == 0) {
				backupImageA = bgImages[0];
			}

			bgImages[0] = backupImageB;
		}

		// Entries 2*flagMode and 2*flagMode+1 hold a tileset's header and data; for mode 3 that is
		// entries 6 and 7.
		if (flagMode != globalCounter || variantA != lastVariantA || variantB != lastVariantB) {
			soundEnabled = false;
			Engine.openArchive("ts", GameBase.tilesetResource);
			Engine.openEntry(0 + 2 * flagMode);
			Sprite tileset;
			(tileset = new Sprite()).readHeader();
			Engine.openEntry(1 + 2 * flagMode);
			tileset.readData();
			Engine.close();
			System.gc();
			tileset.variant = variantA;
			// Each image is created once at the size of tileset frame 0 and redrawn in place
			// afterwards.
			if (bgImages[0] == null) {
				bgImages[0] = Image.createImage(tileset.getWidth(0), tileset.getHeight(0));
			}

			tileset.draw(bgImages[0].getGraphics(), 0, 0, 0, 0);
			if (flagMode > 1) {
				tileset.variant = variantB;
				if (bgImages[1] == null) {
					bgImages[1] = Image.createImage(tileset.getWidth(0), tileset.getHeight(0));
				}

				tileset.draw(bgImages[1].getGraphics(), 0, 0, 0, 0);
				soundEnabled = true;
			}

			globalCounter = flagMode;
			lastVariantA = variantA;
			lastVariantB = variantB;
			System.gc();
		}
	}

	/**
	 * Decodes a non-zero stage into tileBuffer. It reads the header values, run-length tile rows
	 * with padding and per-cell records, then actor records and extra byte blocks, and finally
	 * loads an NPC sprite for each actor kind used.
	 */
	private void decodeStage(int stage) {
		activeBuffer = tileBuffer;
		activeTiles = null;
		Engine.openArchive("m", GameBase.mapResource);
		Engine.openEntry(stage);
		flagMode = Engine.readUnsignedByte();
		variantA = Engine.readUnsignedByte();
		variantB = Engine.readUnsignedByte();
		areaTerrain = Engine.readUnsignedByte();
		areaEncounterTable = Engine.readSignedByte();
		int lastCols = 0;
		int rows = Engine.readSize();
		// Stages 62 and 17 get no 24 extra rows of width, and only stage 62 skips the 24 extra
		// columns. Example: 20 rows of 30 columns become 44 by 54 on most stages, 20 by 54 on
		// stage 17 and 20 by 30 on stage 62.
		if (stage != 62 && stage != 17) {
			mapWidth = rows + 24;
		} else {
			mapWidth = rows;
		}

		for (int row = 0; row < rows; row++) {
			lastCols = Engine.readSize();
			if (stage == 62) {
				mapHeight = lastCols;
			} else {
				mapHeight = lastCols + 24;
			}

			// The clear has to wait for the first row's column count, because only then is the
			// padded height known. Cells left at zero are later given the stage's default tile.
			if (row == 0) {
				for (int x = 0; x < mapWidth; x++) {
					for (int y = 0; y < mapHeight; y++) {
						setTile(x, y, 0);
					}
				}
			}

			for (int col = 0; col < lastCols; col++) {
				// values of 128 and above start a run: low 7 bits are the tile, the next byte the length
				short value;
				if ((value = Engine.readUnsignedByte()) >= 128) {
					int tile = value & 0x7f;
					int run = Engine.readUnsignedByte();
					setTile(row, col, tile);
					while (run > 1) {
						run--;
						col++;
						setTile(row, col, tile);
					}
				} else {
					setTile(row, col, value);
				}
			}
		}

		if (stage != 62 && stage != 17) {
			for (int row = rows; row < rows + 24; row++) {
				mapHeight = lastCols + 24;
			}
		}

		// empty cells take the stage's default tile
		for (int x = 0; x < mapWidth; x++) {
			for (int y = 0; y < mapHeight; y++) {
				if (getTile(x, y) == 0) {
					setTile(x, y, cellTypes[stage]);
				}
			}
		}

		int rowCount = Engine.readCount();
		// Holds the highest stored level, which already includes the plus one. With levels up to 4
		// and an actor byte of 2, cardHits becomes 2 + 4 + 1 = 7.
		byte maxLevel = 0;
		blockX = new int[rowCount];
		blockY = new int[rowCount];
		cellLevels = new byte[rowCount];
		for (int i = 0; i < rowCount; i++) {
			blockX[i] = Engine.readUnsignedByte();
			blockY[i] = Engine.readUnsignedByte();
			cellLevels[i] = (byte) (Engine.readUnsignedByte() + 1);
			if (maxLevel < cellLevels[i]) {
				maxLevel = cellLevels[i];
			}
		}

		int count = Engine.readCount();
		entityCount = count;
		actorKinds = new int[count];
		entityActive = new int[count];
		actorTileX = new int[count];
		actorTileY = new int[count];
		xPositions = new int[count];
		objectStartY = new int[count];
		cardHits = new int[count];
		actorStates = new int[count];
		entityBaseFrame = new int[count];
		actorSprites = new int[count];
		actorFrames = new int[count];
		entityLives = new int[count];
		entityInterval = new int[count];
		entityStep = new int[count];
		actorLocked = new boolean[count];
		actorStates = new int[count];
		entityBaseFrame = new int[count];
		cardFlags = new int[count];
		cardCounts = new int[count];
		entityStep = new int[count];
		actorPalettes = new int[count];
		actorWidths = new int[count];
		actorHeights = new int[count];
		dirtyRows = new int[count];
		dirtyCols = new int[count];
		entityHomeX = new int[count];
		entityHomeY = new int[count];
		entityCounter = new int[count];
		actorScales = new int[count];
		objectExpire = new long[count];

		// Each actor record is eight bytes: x, y, hit offset, state, a signed sprite kind where -1
		// means none, frame, lives and a locked flag. Home and dirty positions start at the read
		// tile.
		for (int n = 0; n < count; n++) {
			actorKinds[n] = n;
			entityActive[n] = 100;
			dirtyRows[n] = actorTileX[n] = Engine.readUnsignedByte();
			dirtyCols[n] = actorTileY[n] = Engine.readUnsignedByte();
			xPositions[n] = actorTileX[n];
			objectStartY[n] = actorTileY[n];
			cardHits[n] = Engine.readUnsignedByte() + maxLevel + 1;
			entityBaseFrame[n] = actorStates[n] = Engine.readUnsignedByte();
			actorSprites[n] = Engine.readSignedByte();
			actorFrames[n] = Engine.readUnsignedByte();
			entityLives[n] = Engine.readUnsignedByte();
			actorLocked[n] = Engine.readUnsignedByte() != 0;
			// Kind 9 is forced to 2 lives whatever the record holds.
			switch (actorSprites[n]) {
			case 9:
				entityLives[n] = 2;
				break;
			default:
				break;
			}

			// The default is 3, and most listed kinds change it only when they have zero lives.
			// Kind 4 with 0 lives gets 2, while kind 4 with 1 life keeps 3. Kind 27 gets 5 only on
			// stage 18.
			cardFlags[n] = 3;
			switch (actorSprites[n]) {
			case 1:
			case 2:
			case 3:
			case 12:
			case 16:
			case 17:
			case 26:
				if (entityLives[n] == 0) {
					cardFlags[n] = 1;
				}
				break;
			case 4:
			case 6:
			case 11:
			case 13:
				if (entityLives[n] == 0) {
					cardFlags[n] = 2;
				}
				break;
			case 9:
			case 28:
				cardFlags[n] = 5;
				break;
			case 20:
				cardFlags[n] = 2;
				break;
			case 21:
			case 23:
			case 25:
				cardFlags[n] = 1;
				break;
			case 24:
				cardFlags[n] = 3;
				break;
			case 27:
				if (stage == 18) {
					cardFlags[n] = 5;
				}
				break;
			default:
				break;
			}

			// The first group of kinds gets a count of 1 only at zero lives; the second group
			// always gets 1.
			cardCounts[n] = 0;
			switch (actorSprites[n]) {
			case 1:
			case 4:
			case 6:
			case 11:
			case 12:
			case 13:
			case 16:
			case 17:
			case 21:
			case 23:
			case 26:
				if (entityLives[n] == 0) {
					cardCounts[n] = 1;
				}
				break;
			case 9:
			case 10:
			case 15:
			case 18:
			case 20:
			case 24:
			case 25:
			case 27:
			case 28:
				cardCounts[n] = 1;
				break;
			default:
				break;
			}

			// cardFlags picks the range of entityStep: 1 uses randomInt(20), 2 uses randomInt(10),
			// anything else randomInt(5).
			actorPalettes[n] = randomInt(1);
			switch (cardFlags[n]) {
			case 1:
				entityStep[n] = randomInt(20);
				break;
			case 2:
				entityStep[n] = randomInt(10);
				break;
			default:
				entityStep[n] = randomInt(5);
				break;
			}
		}

		// Stage 6 needs at least two actors and stage 53 at least three, since these copies index
		// them directly.
		switch (stage) {
		case 6:
			actorPalettes[0] = actorPalettes[1];
			entityStep[0] = entityStep[1];
			break;
		case 53:
			actorPalettes[0] = actorPalettes[1];
			entityStep[1] = entityStep[2];
			break;
		default:
			break;
		}

		// Runs before close because it reads the rest of the open entry.
		activeTiles = readByteArrays();
		Engine.close();

		// currentStage was already set by loadStage. Every index whose stage matches and whose
		// item flag is set puts tile 46 at that index's stored row and column.
		for (int i = 0; i < cardTypes.length; i++) {
			if (cardTypes[i] == GameBase.party.mapId && GameBase.party.itemFlags[i]) {
				setTile(cardRanks[i], cardSuits[i], 46);
			}
		}

		GameBase.npcSprites = null;
		GameBase.freeMemory();

		Engine.openArchive("np", GameBase.npcResource);

		// There are 29 slots indexed by kind, so each kind is loaded once however many actors use
		// it. Kind 5 uses id 35 and entries 10 and 11.
		GameBase.npcSprites = new Sprite[29];
		for (int i = 0; i < actorSprites.length; i++) {
			int kind;
			if ((kind = actorSprites[i]) != -1 && GameBase.npcSprites[kind] == null) {
				GameBase.npcSprites[kind] = GameBase.loadSprite(kind + 30, 0 + (kind << 1), 1 + (kind << 1));
			}
		}

		Engine.close();
	}

	/**
	 * Reads a count followed by length-prefixed byte arrays. If reading fails, it returns
	 * arrayCount empty arrays, which is zero arrays when the count itself could not be read.
	 */
	private static byte[][] readByteArrays() {
		short arrayCount = 0;

		try {
			byte[][] arrays = new byte[arrayCount = Engine.readLength()][];

			for (int i = 0; i < arrayCount; ++i) {
				int arrayLength = Engine.readLength();
				arrays[i] = Engine.readBytes(arrayLength);
			}

			return arrays;
		} catch (Exception e) {
			return new byte[arrayCount][0];
		}
	}

	/**
	 * Most states draw on the 240 by 320 screen and return; state 2 outside its fade and state 50
	 * fall through to paint2.
	 */
	public final void paintScreen(Graphics g) {
		switch (curState) {
		case 0:
			g.setColor(0);
			g.setClip(0, 0, 240, 320);
			g.fillRect(0, 0, 240, 320);
			return;
		case 1:
			g.setColor(0);
			g.setClip(0, 0, 240, 320);
			g.fillRect(0, 0, 240, 320);
			return;
		case 2:
			// In menu state 6, phase 2 onward draws fade step phase - 2 in place of the screen.
			if (menuState == 6 && phase >= 2) {
				GameBase.fadeStep = phase - 2;
				GameBase.drawFade(g);
				return;
			}
			break;
		case 4:
			g.setColor(0);
			drawGrid(g);
			return;
		case 5:
			battleBoard.paint(g);
			return;
		case 6:
			paint2(g);
			return;
		case 7:
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			return;
		case 8:
			// The menu is drawn only while pendingState equals the current state.
			if (pendingState == curState) {
				menuView.paint(g);
			}
			return;
		case 11: {
			drawOverlay(g);
			// Text scrolls upward by moveAccumulator inside a clip inset 10 pixels top and bottom.
			// Whole lines above the clip are skipped. Example: viewY 0, height 200, moveAccumulator
			// 250, line height 15 gives textY -61, then 4 skipped lines and textY -1.
			g.setClip(viewX, viewY + 10, viewWidth, viewHeight - 20);
			int skippedLines = 0;
			int textY;
			if ((textY = viewY + viewHeight - 10 - moveAccumulator - 1) < viewY + 10) {
				skippedLines = (viewY + 10 - textY) / GameBase.lineHeight();
				textY += skippedLines * GameBase.lineHeight();
			}

			Engine.drawTextBox(g, storyTextId, viewX, textY, viewWidth, viewHeight - 20 + 2 * GameBase.lineHeight(), skippedLines, 1);

			g.setClip(0, 0, 240, 320);
			GameBase.drawFrame(g, false);
			GameBase.drawString(g, 152, 204, 294, 3);
			// Draws gridOffset pixel rows at the top of every 5-pixel band; 64 bands cover all 320
			// rows.
			if (gridOffset > 0) {
				for (int band = 0; band < 64; band++) {
					for (int line = 0; line < gridOffset; line++) {
						g.drawLine(0, band * 5 + line, 240, band * 5 + line);
					}
				}
			}
			return;
		}
		case 12:
		case 30:
			g.setColor(16777215);
			drawGrid(g);
			return;
		case 13:
			g.setColor(0);
			g.setClip(0, 0, 240, 320);
			g.fillRect(0, 0, 240, 320);
			return;
		case 14:
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			return;
		case 15:
			return;
		case 16: {
			if (!drawEnabled) {
				return;
			}

			int pixelX = focusX * cellSize;
			int pixelY = focusY * cellSize;
			// The view origin is the focus offset from the anchor in pixels plus offsetX/Y,
			// wrapped once by the map size.
			int startX = (focusX - anchorX) * cellSize + offsetX;
			int startY = (focusY - anchorY) * cellSize + offsetY;
			if (startX > mapPixelW) {
				startX -= mapPixelW;
			}

			if (startY > mapPixelH) {
				startY -= mapPixelH;
			}

			// the map wraps around; draw it in up to four pieces
			boolean singleX = !(startX >= pixelX && startX > mapPixelW - 240);
			boolean singleY = !(startY >= pixelY && startY > mapPixelH - 320);
			if (singleX) {
				if (singleY) {
					drawClippedImage(0, 0, 240, 320, 0 - startX, 0 - startY, g);
				} else {
					int splitY = mapPixelH - startY;
					drawClippedImage(0, 0, 240, splitY, 0 - startX, 0 - startY, g);
					drawClippedImage(0, splitY, 240, 320 - splitY, 0 - startX, splitY, g);
				}
			} else if (singleY) {
				int splitX = mapPixelW - startX;
				drawClippedImage(0, 0, splitX, 320, 0 - startX, 0 - startY, g);
				drawClippedImage(splitX, 0, 240 - splitX, 320, splitX, 0 - startY, g);
			} else {
				int splitX = mapPixelW - startX;
				int splitY = mapPixelH - startY;
				drawClippedImage(0, 0, splitX, splitY, 0 - startX, 0 - startY, g);
				drawClippedImage(splitX, 0, 240 - splitX, splitY, splitX, 0 - startY, g);
				drawClippedImage(0, splitY, splitX, 320 - splitY, 0 - startX, splitY, g);
				drawClippedImage(splitX, splitY, 240 - splitX, 320 - splitY, splitX, splitY, g);
			}

			g.setClip(0, 0, 240, 320);
			paintMarkers(g);
			// Bits 4, 8, 1 and 2 of directionMask each show one arrow button, using its
			// highlighted frame when selectedButton matches.
			if ((directionMask & 4) != 0) {
				GameBase.buttonSprite.drawAt(g, GameBase.touchedButton == 0 ? 4 : 0, 57, 235);
			}

			if ((directionMask & 8) != 0) {
				GameBase.buttonSprite.drawAt(g, GameBase.touchedButton == 1 ? 5 : 1, 57, 291);
			}

			if ((directionMask & 1) != 0) {
				GameBase.buttonSprite.drawAt(g, GameBase.touchedButton == 2 ? 6 : 2, 29, 263);
			}

			if ((directionMask & 2) != 0) {
				GameBase.buttonSprite.drawAt(g, GameBase.touchedButton == 3 ? 7 : 3, 85, 263);
			}

			// The step buttons appear only when a larger or smaller entry of scrollDelays remains.
			if (scrollStep < scrollDelays.length - 1) {
				GameBase.buttonSprite.drawAt(g, GameBase.touchedButton == 4 ? 9 : 8, 199, 1);
				GameBase.iconSprite.draw(g, 9, 219, 21, 0);
			}

			if (scrollStep > 0) {
				GameBase.buttonSprite.drawAt(g, GameBase.touchedButton == 5 ? 9 : 8, 1, 1);
				GameBase.iconSprite.draw(g, 10, 21, 21, 0);
			}

			GameBase.buttonSprite.drawAt(g, GameBase.touchedButton == 6 ? 9 : 8, 199, 279);
			GameBase.iconSprite.draw(g, 8, 219, 299, 0);
			return;
		}
		case 18:
		case 19:
		case 20:
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			GameBase.titleFont.drawCentered(g, Engine.texts[GameBase.textIds[6]], 120, 160);
			// Blinks on for 8 of every 16 frames.
			if (curState == 19 && Engine.frameCount % 16 < 8) {
				Engine.selectFont(0);
				GameBase.drawString(g, 333, 120, 266, 3);
				Engine.selectFont(0);
			}
			return;
		case 21:
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			return;
		case 22:
			g.setColor(0);
			g.setClip(0, 0, 240, 320);
			g.fillRect(0, 0, 240, 320);
			return;
		case 23:
		case 24:
			GameBase.drawFade(g);
			return;
		case 31:
			drawOverlay(g);
			return;
		case 50:
			break;
		case 51:
			GameBase.drawFade(g);
			return;
		default:
			return;
		}
		paint2(g);
	}

/*
 * Draws the map screen and runs a tick-driven state machine for buying, selling and placing items
 * bought with the game's money. paint2 picks its output by mode: 0 draws the map with actors,
 * hero, dialog panel and touch buttons, 1 hands off to menu painting, 2 clears to black. update
 * copies battleState into phase one tick late and then runs the handler for that phase. coinCount
 * holds the message on show and takes nextMessageId once messageTimer runs out. waitTicks freezes
 * input and soft keys, and resetGame ends the flow by returning to map mode. updateIntro is a
 * simpler flow that loops over updateState until it returns 12.
 */
	
	/**
	 * Paints one frame; during a screen change it only draws black letterbox bars, and only when
	 * the target screen is 10.
	 */
	private  void paint2(Graphics g)
	{		
		if(curState!=pendingState)
		{
			if(pendingState==10)
			{
				g.setColor(0);
				g.fillRect(0,0,240,barHeight);
				g.fillRect(0,320-barHeight,240,barHeight);
			}
			return;
		}
		// mode 0 is the full map view, 1 returns early after menu painting so no buttons are
		// drawn, and 2 clears the screen to black.
		switch(mode)
		{
			case 0:
				renderMap(g);
				g.setClip(0, 0, 240, 320);
				// Only when phase2 and phaseStep are both 1 is the screen flooded with fillColor
				// before sprites, so sprites still show on top of it.
				switch(phase2)
				{
					case 1: 
						switch(phaseStep)
						{
							case 1:
								g.setColor(fillColor);
								g.fillRect(0, 0, 240, 320);
								break;
							default:
						}
						break;
					default:
				}
				drawShip(g);
				drawPointer(g);
				drawAirship(g);
				sortByWeight();
				for(int i=0; i < actorIds.length; i++)
				{
					if(-1 < actorIds[i])
					{
						boolean drawActorImage;
						int animationFrame;
						// Screen origin that puts tile cursorPos at pixel (112,160): with
						// cursorPos[0]=10 and stepProgress 0, sX=112-160=-48, and an actor on tile 10 is
						// drawn at -48+160=112; stepProgress*scroll adds a sub-tile shift.
						int sX =112-( (cursorPos[0]*16 - stepProgress * scrollX * 16/16) );
				        int sY =160-( (cursorPos[1]*16 - stepProgress * scrollY * 16/16) );
	
				        byte actorId = actorIds[i];
						animationFrame = 0;
	
						// Visible tile window with one tile of margin: cursorPos[0]=10 gives
						// minTileX=(160-112)/16-1=2 and maxTileX=(160+128)/16+1=19.
						int minTileX = (cursorPos[0]*16 - 112) / 16 - 1;
						int maxTileX = (cursorPos[0]*16 + 128) / 16 + 1;
						int minTileY = (cursorPos[1]*16 - 160) / 16 - 1;
						int maxTileY = (cursorPos[1]*16 + 160) / 16 + 1;
	
						// skip actors that are inactive, off screen or on the other layer
						if(entityActive[actorId] == 0 || actorSprites[actorId] < 0
								|| actorTileX[actorId] < minTileX || maxTileX < actorTileX[actorId]
								|| actorTileY[actorId] < minTileY || maxTileY < actorTileY[actorId]
								|| GameBase.party.layer == 1 && !actorLocked[actorId] || GameBase.party.layer == 0 && actorLocked[actorId])
							drawActorImage = false;
						else
							drawActorImage = true;
						if(drawActorImage)
						{
							// Sprite 14 shows its state only once quests[36] is set and frame 4
							// otherwise; sprite 19 shows frame 2 for state 1 and 0 otherwise;
							// other sprites map states 0 to 3 directly, and any other state stays
							// 0.
							switch(actorSprites[actorId])
							{
								case 14:
									if(GameBase.party.flags[36])
										animationFrame = actorStates[actorId];
									else
										animationFrame = 4;
									break;
								case 19:
									switch(actorStates[actorId])
									{
										case 1:
											animationFrame = 2;
											break;
										default:
											animationFrame = 0;
									}
									break;
								default:
									switch(actorStates[actorId])
									{
										case 0: 
											animationFrame = 0;
											break;
										case 1: 
											animationFrame = 1;
											break;
										case 2: 
											animationFrame = 2;
											break;
										case 3: 
											animationFrame = 3;
											break;
										default:
									}
							}
							// Adding sizeX/16 shifts the actor by width*scale pixels, for example
							// width 2 and scale 1 give 32/16=2 pixels to the right.
							int sizeX = actorWidths[actorId] * actorScales[actorId] * 16;
							int sizeY= actorHeights[actorId] * actorScales[actorId] * 16;
							// The sprite set is shared by all actors, so the forced frame is set
							// just for this draw and put back to -1 right after.
							GameBase.npcSprites[actorSprites[actorId]].variant  = actorFrames[actorId];
							GameBase.npcSprites[actorSprites[actorId]].drawAnim(g, animationFrame,
									actorPalettes[actorId],
									sX + actorTileX[actorId] * 16 + (sizeX / 16),
									sY + actorTileY[actorId] * 16 + (sizeY / 16) - 6);
							GameBase.npcSprites[actorSprites[actorId]].variant  = -1;
						}
					}
					else
					{
						// Hero slot: a state overlay takes priority, then the phase-6 hero clipped
						// to one tile, then the normal hero, which appears only when active and
						// travelMode is below 2.
						if(isStateActive())
							paintOverlay(g);
						else
						if(isPhase(6))
						{
							
							int fr;
							g.setClip(112, 160, 16, 16);
							// Integer scaling of stepProgress, for example stepProgress 8 gives (8*2)/16=1.
							fr = (stepProgress*2)/16;
							GameBase.sprites[GameBase.party.members[0].spriteIndex].drawAnim(g,cursorPos[2],fr,112,160+actorOffsetY);
                            g.setClip(0, 0, 240, 320);

						}
						else
						if( active && GameBase.party.travelMode<2 )
						{
							// When both the player's tile and the cursor tile fall in these
							// tile-id ranges on map type 0, the clip keeps only rows 154 to 165 of
							// the sprite drawn at 154, hiding the rest.
							if(
									GameBase.party.mapId == 0 &&
									(getTile(GameBase.party.position[0],GameBase.party.position[1]) >= 15 && getTile(GameBase.party.position[0],GameBase.party.position[1]) <= 20) 
									&& 
									(getTile(cursorX,cursorY) >= 15 && getTile(cursorX,cursorY) <= 23)
							)
								g.setClip(112, 160-6, 16, 12);
							// travelMode 1 draws objectSprites, with its column shifted by 4 whenever
							// stepProgress is nonzero, and its frame fixed at 1 while isPhaseActive
							// holds; otherwise it follows the global frame counter.
							if(GameBase.party.travelMode==1)
							{
								int x1 = cursorPos[2];
								if(stepProgress!=0)
									x1+=4;
								if(isPhaseActive())
									objectSprites.drawAnim(g, x1, 1, 112, 160-6);
								else 
									objectSprites.drawAnim(g, x1, Engine.frameCount, 112, 160-6);
							}
							else
							{
								int fr;
								fr = (stepProgress*2)/16;
								GameBase.sprites[GameBase.party.members[0].spriteIndex].drawAnim(g,cursorPos[2],fr,112,160-6);
							}
							g.setClip(0, 0, 240, 320);
						}
						g.setClip(0, 0, 240, 320);
					}
				}
				// Modes 1 and 4 draw an empty panel centred on y=35, mode 2 draws full lines plus
				// a partly revealed last line, and mode 3 draws four full lines; 5 and other
				// values draw nothing.
				switch(dialogMode)
				{
					case 1:
						GameBase.drawPanel(g, 0, 35-dialogHeight/2, 240, dialogHeight);
						break;
					case 2:
						GameBase.drawPanel(g, 0, 0, 240, 70);
						// dialogLines[dialogPage] needs at least dialogLineCount+1 entries and
						// charIndex must not exceed the last line's length, or the substring below
						// throws.
						if(dialogLineCount>0)
						for(int i = 0; i < dialogLineCount; i++)
						{	
							GameBase.drawString(g, dialogLines[dialogPage][i], 5, 5+i*15+7, Graphics.LEFT|Graphics.VCENTER);
						}
						// the last line is revealed up to the current character
						GameBase.drawString(g, dialogLines[dialogPage][dialogLineCount].substring(0, charIndex), 5, 5+dialogLineCount*15+7, Graphics.LEFT|Graphics.VCENTER);
						break;
					case 3:
						GameBase.drawPanel(g, 0, 0, 240, 70);
						for(int i = 0; i < 4; i++)
						{
							GameBase.drawString(g, dialogLines[dialogPage][i], 5, 5+i*15+7, Graphics.LEFT|Graphics.VCENTER);
						}
						break;
					case 4:
						GameBase.drawPanel(g, 0, 35-dialogHeight/2, 240, dialogHeight);
						break;
					default:
				}
				
				drawTransition(g);
				drawHintMarker(g);
				
				g.setClip(0, 0, 240, 320);
				g.setColor(0);
				
				// Touch controls: four direction buttons in a cross around (57,263), each swapping
				// its frame 0 to 3 for the pressed frame 4 to 7 while touched.
				if(GameBase.rightSoftKey == 154)
				{
					GameBase.buttonSprite.drawFrameAt(g, (GameBase.touchedButton == 0)? 4:0, 57, 235, 0);
					GameBase.buttonSprite.drawFrameAt(g, (GameBase.touchedButton == 1)? 5:1, 57, 291, 0);
					GameBase.buttonSprite.drawFrameAt(g, (GameBase.touchedButton == 2)? 6:2, 29, 263, 0);
					GameBase.buttonSprite.drawFrameAt(g, (GameBase.touchedButton == 3)? 7:3, 85, 263, 0);
					// This extra button and its label appear only when isBlockedAhead reports
					// true.
					if(isBlockedAhead())
					{
						GameBase.buttonSprite.drawFrameAt(g, (GameBase.touchedButton == 4)? 10: 11,146,279,0);
						GameBase.drawText(g, 335,172,299,Graphics.HCENTER|Graphics.VCENTER);
					}
					GameBase.buttonSprite.drawFrameAt(g, (GameBase.touchedButton == 5)? 9: 8,199,279,0);
					GameBase.drawText(g, 154,219,299,Graphics.HCENTER|Graphics.VCENTER);
					if(GameBase.party.mapId == 0)
					{
						GameBase.buttonSprite.drawFrameAt(g, (GameBase.touchedButton == 6)? 9: 8,199,1,0);
						GameBase.drawText(g, 309,219,21,Graphics.HCENTER|Graphics.VCENTER);
					}
				}
				if(GameBase.leftSoftKey == 153) 
				{
					GameBase.buttonSprite.drawFrameAt(g, (GameBase.touchedButton == 0)? 10: 11,146,279,0);
					GameBase.drawText(g, 153,172,299,Graphics.HCENTER|Graphics.VCENTER);
				}
				break;
			// Returns at once so none of the map-mode buttons are drawn over the menu.
			case 1:	
	            if(menuState == 8)
	            	paintShopScreen(g);
	            else paintState(g, choice);
				return;
			case 2:
				g.setColor(0);
				g.fillRect(0,0,240,320);
				break;
			default:
		}
	}
	
	/**
	 * Fills the screen with fadeColor, anchors the background image to the bottom-right corner of
	 * the view rectangle, then covers the top and bottom 10 pixels of the view in fadeColor.
	 */
	private  void drawOverlay(Graphics g)
	{
		g.setColor(fadeColor);
		g.setClip(0, 0, 240, 320);
		g.fillRect(0, 0, 240, 320);
		background.drawAt(g, 0, viewX+viewWidth - background.frameWidth(0), viewY+viewHeight - background.frameHeight(0));
		g.fillRect(viewX, viewY, viewWidth, 10);
		g.fillRect(viewX, viewY + viewHeight - 10, viewWidth, 10);
	}
	
	private  void drawGrid(Graphics g)
	{
		for(int i = 0; i <= 64; i++)
		{
			g.drawLine(0, i*5+gridOffset, 240, i*5+gridOffset);
		}
	}
	
	/**
	 * Ends the flow: stops channel 0, puts battleState back to 0 so the next entry starts at phase
	 * 0 again, and switches to map mode with screen target 2.
	 */
	private void resetGame()
	{
		GameBase.stopSound(0);
		battleState = 0;
		cursorPos[2] = 0;
		facing2 = 0;
		mode = 0;
		needsRedraw = true;
		pendingState = 2;
		enterPhase(2);
		GameBase.setSoftKeys(-1, 154);
		layoutButtons(curState);
		
		System.gc();
	}
	
	/**
	 * Runs one tick and returns true when the flow closed this tick; every path that calls
	 * resetGame sets the flag.
	 */
	private  boolean update()
	{
		boolean flag = false;
		{
			// Cycles 0 to 99 once per call.
			scrollOffset++;
			if(scrollOffset>=100)
				scrollOffset=0;
			// Menus are created lazily on the first call.
			if(battleDialog == null)
				initMenus();
			// A state chosen during a tick only becomes the phase on the next call, so
			// applyMenuState and the button layout run once per change and before that state's
			// handler.
			if(battleState != phase)
			{
				dirtyFlag = true;
				
				phase = battleState;
				applyMenuState();
				layoutButtons(curState);
			}
			
			// Once doneFlag is set, and outside phase 0, sound 7 on channel 0 is restarted on
			// every tenth frame if it has stopped.
			if(doneFlag && phase != 0)
			{
				if(Engine.frameCount%10==0)
					if(!GameBase.isSoundPlaying(0,7))
							GameBase.playSound(0,7);
			}
			
			switch(phase)
			{
				// On release the touched button is cleared; buttons 1 to 4 set the orientation
				// from their codes, and with no button touched, touch input goes to the audio
				// menu.
				case 8:
					if(GameBase.menuCount > 0)
					{
						if(MainCanvas.pointerHeld==0)
						{
							GameBase.touchedButton = -1;
						}
						else 
						if(GameBase.touchedButton>0 && GameBase.touchedButton<=4)
						{
							GameBase.orientation = GameBase.buttonCodes[GameBase.touchedButton];
						}
						if(GameBase.touchedButton == -1)
						{
                            audio.handleInput();
						}
					}
					break;
				default:		
			}
			
			if(waitTicks==0)
				switch(phase)
				{
					case 0: 
						GameBase.stopSound(0);
						GameBase.setSoftKeys(149,-1);
						// Both bytes must be read in this order; animFrame above 2 except 5 opens
						// the placement states at 6 with message 16, and the rest open the list at
						// state 1.
						animFrame = readByte();
                        colIndex = readByte();
						messageTimer = 0;
						coinCount = 0;
						nextMessageId = 0;
						initMenu();
						mode = 1;
						GameBase.repaintFlag = true;
						updateDirectionStates(0);
						facing2 = 0;
		                if(animFrame>2 && animFrame!=5)
					    {
		                	nextMessageId=16;
					        battleState=6;
					    }
		                else 
		                {
							battleState = 1;
							if(animFrame == 5 && GameBase.party.flags[10])
								colIndex = 1;
		                }
		                setupMenus();
		                break;
					case 1:
						// -2 closes the flow and -1 only asks for a redraw when the menu changed;
						// index 0 goes to buying (state 2), 1 to selling (state 4), and any other
						// index closes the flow.
						int selected = battleDialog.handleInput();
						switch(selected)
						{
							case -2:
								GameBase.playSound(1,8);
								flag = true;
								resetGame();
								break;
							case -1:
								if(battleDialog.moved)
									dirtyFlag = true;
								break;
							default:
								GameBase.playSound(1,1);
								if( selected == 0 )
								{
									// The item id minus 48 indexes armorTable for list 1 and
									// minus 7 indexes weaponTable for list 0, so ids below those
									// offsets would give a negative index.
									if(animFrame == 1)
										updateDirectionStates(GameBase.armorTable[GameBase.shopItems[animFrame][colIndex][audio.cursor]-48][0]);
									else
										if(animFrame == 0)
											updateDirectionStates(GameBase.weaponTable[GameBase.shopItems[animFrame][colIndex][audio.cursor]-7][2]);
									battleState = 2;
									nextMessageId = 2;
								}
								else
								if( selected == 1)
								{
									nextMessageId = 6;
									battleState = 4;
								}
								else
								{
									flag = true;
									resetGame();
								}
						}
						break;
					case 2:
						// Input is ignored while a timed message is still showing.
						if(messageTimer <= 0)
						{
							int slot;
							
							// The owned count is recomputed every tick and is 0 when the item has
							// no inventory slot.
							if((slot = GameBase.findInventorySlot(GameBase.shopItems[animFrame][colIndex][audio.cursor])) == -1)
								ownedCount = 0;
							else
								ownedCount = GameBase.party.inventory[slot][1];
							
							int selection;
							switch(selection = audio.handleInput())
							{
							case -2:
								GameBase.playSound(1,8);
								// A touched button whose code is 1 closes the whole flow;
								// otherwise the player goes back to state 1 and message 1 shows at
								// once.
								if(GameBase.touchedButton != -1 && GameBase.buttonCodes[GameBase.touchedButton] == 1)
								{
									flag = true;
									resetGame();
								}
								else
								{
									GameBase.setSoftKeys(149,150);
									nextMessageId = 1;
									updateDirectionStates(0);
									battleState = 1;
								}
								
								break;
							case -1:
								if(audio.moved)
								{
									dirtyFlag = true;
									if(animFrame == 1)
										updateDirectionStates(GameBase.armorTable[GameBase.shopItems[animFrame][colIndex][audio.cursor]-48][0]);
									else
										if(animFrame == 0)
											updateDirectionStates(GameBase.weaponTable[GameBase.shopItems[animFrame][colIndex][audio.cursor]-7][2]);
									if((slot = GameBase.findInventorySlot(GameBase.shopItems[animFrame][colIndex][audio.cursor])) == -1)
										ownedCount = 0;
									else
										ownedCount = GameBase.party.inventory[slot][1];
								}
								break;
							default:
								dirtyFlag = true;
								if(animFrame == 1)
									updateDirectionStates(GameBase.armorTable[GameBase.shopItems[animFrame][colIndex][selection]-48][0]);
								else
									if(animFrame == 0)
										updateDirectionStates(GameBase.weaponTable[GameBase.shopItems[animFrame][colIndex][selection]-7][2]);
								// A purchase is refused when held plus stored stock is exactly 99
								// (message 3) or the unit price exceeds money (message 4); both
								// freeze input for 20 ticks before message 2 returns.
								if((ownedCount + GameBase.storedCount(GameBase.shopItems[animFrame][colIndex][audio.cursor])) == 99)
								{
									GameBase.playSound(1,2);
									waitTicks=20;
									coinCount = 3;
									nextMessageId=2;
									messageTimer=20;
								}
								else
								if(GameBase.itemTable[GameBase.shopItems[animFrame][colIndex][audio.cursor]][0] > GameBase.party.gold)
								{
							        GameBase.playSound(1,2);
							        waitTicks=20;
							        coinCount = 4;
							        nextMessageId=2;
							        messageTimer=20;
								}
								else
								{
									GameBase.playSound(1,1);
									quantity = 1;
									nextMessageId = 5;
									battleState = 3;
								}		
									                	
								
								break;
								
							}
		
						}
						break;
					case 3:
						coinCount = 5;
						if(MainCanvas.isKeyDown(532480L))
						{
							GameBase.playSound(1,8);
							if(GameBase.touchedButton != -1 && GameBase.buttonCodes[GameBase.touchedButton] == 1)
							{
								flag = true;
								resetGame();
								break;
							}
							else
							{
								battleState = 2;
								nextMessageId = 2;
							}		
						}
						else
						if(MainCanvas.isKeyDown(20512L))
						{
				        	GameBase.playSound(1,0xA);
				        	// Items below id 89 are added and then paid for; the rest are paid,
				        	// added, set quests[10] and switch colIndex to 1, so the next list
				        	// shown is different.
				        	if(GameBase.shopItems[animFrame][colIndex][audio.cursor] < 89)
				        	{
				        		GameBase.addItem(GameBase.shopItems[animFrame][colIndex][audio.cursor], quantity);  
				        		GameBase.party.gold -= quantity * GameBase.itemTable[GameBase.shopItems[animFrame][colIndex][audio.cursor]][0];
				        	}
				        	else
				        	{
				        		GameBase.party.gold -= quantity * GameBase.itemTable[GameBase.shopItems[animFrame][colIndex][audio.cursor]][0];
				        		GameBase.addItem(GameBase.shopItems[animFrame][colIndex][audio.cursor], quantity);
				        		GameBase.party.flags[10] = true;
				        		colIndex = 1;
				        	}
							waitTicks=20;
							coinCount = 8;
							nextMessageId=1;
							messageTimer=20;
							battleState = 2;
						}	
						else
						{
							// The quantity steps by 10 or by 1, but stays fixed when animFrame is
							// 5 and quests[10] is not yet set.
							int tempCount = quantity;
				        	if(!(animFrame==5 && !GameBase.party.flags[10]))
				        	{
								if(MainCanvas.isKeyDown(262400L))
									quantity -=10;
								else
								if(MainCanvas.isKeyDown(131076L))
									quantity +=10;
								else
								if(MainCanvas.isKeyDown(65600L))
									quantity ++;
								else
								if(MainCanvas.isKeyDown(32784L))
									quantity --;
				        	}
				        	// Clamped to at least 1, then to the 99 stock cap, then to what money
				        	// buys: owned 90 plus stored 5 cuts 10 to 4, then price 30 with money
				        	// 100 gives 5*30>100, so 100/30=3.
				        	if(quantity <=0)
				        		quantity = 1;
				        	
				        	// total stock is capped at 99 and the price at the available money
				        	if(quantity + ownedCount + GameBase.storedCount(GameBase.shopItems[animFrame][colIndex][audio.cursor]) > 99)
				        		quantity = 99 - (ownedCount + GameBase.storedCount(GameBase.shopItems[animFrame][colIndex][audio.cursor]));
				        	if(((quantity + 1)*GameBase.itemTable[GameBase.shopItems[animFrame][colIndex][audio.cursor]][0] > GameBase.party.gold))
				        		quantity = GameBase.party.gold/GameBase.itemTable[GameBase.shopItems[animFrame][colIndex][audio.cursor]][0];
							
				        	if(tempCount != quantity)
				        		GameBase.playSound(1,0);
						}
						// The upgrade display refreshes every tick of the quantity step, whichever
						// key was pressed.
						updateUpgrades(true);break;
					case 4:
						// Sell list: choosing a slot whose count is 0 only plays the refusal
						// sound; otherwise the quantity chooser opens at 1.
						if(messageTimer<=0)
							switch(bottomMenu.handleInput())
							{
								case -2:
									GameBase.playSound(1,8);
									if(GameBase.touchedButton != -1 && GameBase.buttonCodes[GameBase.touchedButton] == 1)
									{												
										flag = true;
										resetGame();
									}
									else
									{
										nextMessageId = 1;
										battleState = 1;	
									}
									break;
								case -1:
									break;
								default:
									if(GameBase.party.inventory[bottomMenu.cursor][1] == 0)
									{
										GameBase.playSound(1,2);
									}
									else
									{
										GameBase.playSound(1,1);
										quantity = 1;
										nextMessageId = 7;
										battleState = 5;
									}
							}
						break;
					case 5:
						// Kept to play the tick sound only when the quantity actually changes.
						int tempCount = quantity;
						coinCount = 7;
						if(MainCanvas.isKeyDown(532480L))
						{
							GameBase.playSound(1,8);
							if(GameBase.touchedButton != -1 && GameBase.buttonCodes[GameBase.touchedButton] == 1)
							{												
								flag = true;
								resetGame();
								break;
							}
							else
							{
								nextMessageId = 6;
								battleState = 4;
							}
								
						}
						else
						if(MainCanvas.isKeyDown(20512L))
						{
				        	GameBase.playSound(1,0xA);
							waitTicks=20;
							coinCount = 8;
							nextMessageId=6;
							messageTimer=20;
							// items sell for half their price
				        	GameBase.party.gold += quantity * (GameBase.itemTable[GameBase.party.inventory[bottomMenu.cursor][0]][0]/2);
			        	
				        	GameBase.removeItem(GameBase.party.inventory[bottomMenu.cursor][0],quantity);
							// Money is capped at 999999; with a price of 25 each unit sells for
							// 25/2=12.
							if(GameBase.party.gold>999999)
								GameBase.party.gold=999999;
							battleState = 4;
						}
						else
						{
							if(MainCanvas.isKeyDown(262400L))
								quantity -=10;
							else
							if(MainCanvas.isKeyDown(131076L))
								quantity +=10;
							else
							if(MainCanvas.isKeyDown(65600L))
								quantity ++;
							else
							if(MainCanvas.isKeyDown(32784L))
								quantity --;
							if(quantity <=0)
								quantity = 1;
							// The sale quantity cannot exceed the count held in the selected slot.
							if(quantity > GameBase.party.inventory[bottomMenu.cursor][1])
								quantity = GameBase.party.inventory[bottomMenu.cursor][1];
							if(tempCount != quantity)
									GameBase.playSound(1,0);
						}
						updateUpgrades(false);
						break;
					// The preview is cleared each tick; index 0 moves on to placing with a preview
					// from column 9 of the first listed item, and 1 closes the flow.
					case 6:
						updateDirectionStates(0);
						switch(battleDialog.handleInput())
						{
							case -2:
								GameBase.playSound(1,8);
								flag = true;
								resetGame();
								break;
							case -1:
								if(battleDialog.moved)
									dirtyFlag = true;
								break;
							default:
								GameBase.playSound(1,1);
								if(battleDialog.cursor == 0)
								{
									nextMessageId = 19;
									updateDirectionStates(GameBase.skillDefs[GameBase.shopItems[animFrame][colIndex][0]][9]);
									battleState = 7;
								}
								else
								if(battleDialog.cursor == 1)
								{
									flag = true;
									resetGame();
								}
						}
						break;
					// A one-tick step so the phase change to 8 triggers a fresh menu setup.
					case 7:
						battleState = 8;
						break;
					case 8:
						// Confirming tries to place the selected item with the current
						// orientation, and the two step keys turn the orientation round through 0
						// to 3.
						coinCount = 11;
						if(MainCanvas.isKeyDown(532480L))
						{
							GameBase.playSound(1,8);
							if(GameBase.touchedButton != -1 && GameBase.buttonCodes[GameBase.touchedButton] == 1)
							{												
								flag = true;
								resetGame();
							}
							else
							{
								updateDirectionStates(GameBase.skillDefs[GameBase.shopItems[animFrame][colIndex][audio.cursor]][9]);
								nextMessageId = 9;
								battleState = 6;
							}
							
						}	
						else
						if(MainCanvas.isKeyDown(20512L))
					    {
					    	// tryPlaceCard runs only when checkCost passes, and only when both
					    	// succeed is the success sound played.
					    	if(checkCost(audio.cursor) && tryPlaceCard(GameBase.shopItems[animFrame][colIndex][audio.cursor], GameBase.orientation))
					        {
				        		GameBase.playSound(1,0xA);
					        }
					    	else GameBase.playSound(1,2);
					    }
						else
						if(MainCanvas.isKeyDown(32784L))
						{
							GameBase.playSound(1,0);
							GameBase.orientation--;
							if(GameBase.orientation < 0)
								GameBase.orientation = 3;
						}
						else
						if(MainCanvas.isKeyDown(65600L))
						{
							GameBase.playSound(1,0);
							GameBase.orientation++;
							if(GameBase.orientation > 3)
								GameBase.orientation = 0;
						}						
						// The preview follows the menu selection whenever the audio menu reports a
						// change.
						if(audio.moved)
						{
							dirtyFlag = true;
							updateDirectionStates(GameBase.skillDefs[GameBase.shopItems[animFrame][colIndex][audio.cursor]][9]);
						}
						break;
				}
			else
				waitTicks--;
		}
		// After the flow closes, sound lastAction is played on channel 0.
		if(flag)
			GameBase.playSound(0,lastAction);
		
		// When the timer has run out the pending message takes over; otherwise the timer counts
		// down one tick.
		if(messageTimer<=0)
			coinCount = nextMessageId;
		else
			messageTimer--;
		
		// During a freeze both soft keys are blanked and disabled; afterwards phases 0, 1 and 6
		// get the 149/91 labels and the rest 149/150.
		if(waitTicks>0)
		{
			GameBase.setSoftKeys(-2,-2);
			GameBase.disableKey(GameBase.softKey(0));
			GameBase.disableKey(GameBase.softKey(1));
		}
		else
		{
			GameBase.enableKey(GameBase.softKey(0));
			GameBase.enableKey(GameBase.softKey(1));
			if(phase == 0 || phase == 1  || phase == 6)
				GameBase.setSoftKeys(149,91);
			else
				GameBase.setSoftKeys(149,150);
		}
		return flag;
	}
	
	/**
	 * Marks a redraw and previews column 9 of the item, then compares column 10 with money; when
	 * money is short it freezes input for 10 ticks, shows message 10 and then 9, and returns
	 * false. Otherwise it queues message 11, and money is not deducted here.
	 */
	private boolean checkCost(int selectedOption)
	{
		dirtyFlag = true;
		
		updateDirectionStates(GameBase.skillDefs[GameBase.shopItems[animFrame][colIndex][selectedOption]][9]);
		if(GameBase.skillDefs[GameBase.shopItems[animFrame][colIndex][selectedOption]][10] > GameBase.party.gold)
		{
			waitTicks=10;
	        coinCount = 10;
	        nextMessageId=9;
	        messageTimer=10;
	        return false;
		}
		else
			nextMessageId = 11;
		return true;
	}
	/**
	 * Sets phase directly rather than through battleState; phase 0 reads the same two bytes as
	 * update, and phase 1 passes choice to updateState each tick, returning true and dropping
	 * activeDialog once it reaches 12.
	 */
	private  boolean updateIntro()
	{
		boolean done = false;
		{		
			switch(phase)
			{
				case 0:
					 choice = 0;
					 animFrame = readByte();
					 colIndex = readByte();
					 dirtyFlag = true;
				     phase = 1;
				     messageTimer = 0;
					 coinCount = 0;
					 nextMessageId = 0;
					 initMenu();
					break;
				case 1:	
					int oldChoice = choice;
					choice = updateState(choice, animFrame, colIndex);
					// Buttons are laid out again only when the choice actually changes.
					if(choice != oldChoice)
						layoutButtons(curState);
					if(choice == 12)
					{
						activeDialog = null;
						done = true;
					}
					break;
			}
			
		}
		return done;
	}

/*
 * Runs a party-management screen one tick at a time and draws it. updateState takes the current
 * state number and returns the one to use next. States 0–2 run a buy-or-cancel dialog that can
 * restore the party. States 3–9 pick, show and save party slots. States 10–11 list members whose
 * flag bit 0 is set and reset them one at a time for gold. paintShopScreen draws only when phase
 * equals battleState, and redraws sprites when the static dirtyFlag says something changed. Both
 * methods share a message scheme: coinCount picks the header icon, and nextMessageId replaces it
 * once messageTimer runs out.
 */

    /**
     * Puts cardId into the first free entry of its group in the owner's slots and charges its
     * price. Every outcome shows a short-lived result message (12 placed, 13 group full, 14 not
     * allowed, 15 already placed). It also blocks input for 10 ticks before message 9 returns.
     */
    private boolean tryPlaceCard(int cardId, int owner) {
        // Maps card ids in blocks of four to groups 0–7, repeating every 32 ids; e.g. cardId 9
        // gives (8 % 32) / 4 = 2, and cardId 41 gives the same group.
        int slotPos = (cardId - 1) % 32 / 4;
        // The member's mask is tested against field 9 of the card's row, the same bit field
        // paintShopScreen turns into usage icons.
        int mask = party.members[owner].getMask();

        // Check if owner can use this card type
        if ((skillDefs[cardId][9] & mask) == 0) {
            this.waitTicks = 10;
            coinCount = 14;
            nextMessageId = 9;
            this.messageTimer = 10;
            return false;
        }

        // Check if card already placed in this group
        for (int j = 0; j < 3; j++) {
            // The duplicate check runs before the free-slot search so the same card cannot fill
            // two entries of one group.
            if (party.members[owner].spellLevels[slotPos][j] == cardId) {
                this.waitTicks = 10;
                coinCount = 15;
                nextMessageId = 9;
                this.messageTimer = 10;
                return false;
            }
        }

        // Find empty slot in group
        for (int emptySlot = 0; emptySlot < 3; emptySlot++) {
            if (party.members[owner].spellLevels[slotPos][emptySlot] == 0) {
                // A free entry holds 0; the cost comes from field 10 of the card's row.
                party.members[owner].spellLevels[slotPos][emptySlot] = (byte) cardId;
                party.gold -= skillDefs[cardId][10];
                this.waitTicks = 10;
                coinCount = 12;
                nextMessageId = 9;
                this.messageTimer = 10;
                return true;
            }
        }

        // No empty slot
        this.waitTicks = 10;
        // Reached only when all three entries of the group hold other cards.
        coinCount = 13;
        nextMessageId = 9;
        this.messageTimer = 10;
        return false;
    }

    /**
     * Opens archive "c", builds activeDialog from it, then closes it; state 12 later
     * drops activeDialog again.
     */
    private void initMenu() {
        Engine.openArchive("c", assetPath);
        activeDialog = GameBase.loadSprite(70, 14, 15);
        Engine.closeArchive();
    }

    /**
     * Handles one tick: nextState is the current state, index picks the dialog flavour (0 for
     * restore, otherwise the bit-0 list), and param with index selects the price in costs. The
     * returned value is the state for the next tick. Every path except the early return in state 1
     * ends with the state-12 cleanup and the message countdown.
     */
    private int updateState(int nextState, int index, int param) {
        // Plays effect 7 every tenth frame in the dialog and list states, unless flag 7 or 19 of
        // group 0 is already set.
        if (doneFlag) {
            if (nextState == 1 || nextState == 2 || nextState == 10 || nextState == 11) {
                if (GameUtil.frameCount % 10 == 0 && !hasFlag(0, 7) && !hasFlag(0, 19)) {
                    playSfx(0, 7);
                }
            }
        }

        // Any handler that sets waitTicks = 10 makes the next ten calls fall to the else branch,
        // which only counts down.
        if (this.waitTicks == 0) {
            switch (nextState) {
                case 0:
                    // Setup state: clears slots, refreshes slot states and builds the shared menus
                    // once, since battleDialog is static and stays built.
                    resetSlots(0);
                    mode = 1;
                    repaintFlag = true;
                    updateSlotStates(0);

                    selection = 0;
                    if (battleDialog == null) {
                        initMenus();
                    }

                    // index 0 opens the restore dialog in state 1; any other index goes to the
                    // list in state 10, picking message 21 or 20 by whether any member has bit 0
                    // set.
                    if (index == 0) {
                        setSoftKeys(149, 150);
                        nextState = 1;
                        this.messageTimer = 0;
                        nextMessageId = 16;
                        battleDialog.labels = new byte[][]{Engine.getTextBytes(90), Engine.getTextBytes(91)};
                    } else {
                        setSoftKeys(149, 150);
                        setBgm(10);
                        availableSlots = getFallenSlots();
                        nextState = 10;
                        if (availableSlots != null) {
                            nextMessageId = 21;
                        } else {
                            nextMessageId = 20;
                        }
                        battleDialog.labels = new byte[][]{Engine.getTextBytes(38), Engine.getTextBytes(39)};
                    }
                    // Resets cursor, scroll, mark and moved fields so a previous visit's
                    // selection does not carry over.
                    battleDialog.setBounds(0, 48, 80, 90);
                    battleDialog.cursor = 0;
                    battleDialog.scrollIndex = 0;
                    battleDialog.layout();
                    battleDialog.visible = true;
                    battleDialog.marked = -1;
                    battleDialog.moved = false;
                    this.waitTicks = 10;
                    // Puts every sprite anchor back to its starting spot, matching the field
                    // initializer.
                    slotPositions[0][0] = 155;
                    slotPositions[0][1] = 140;
                    slotPositions[1][0] = 195;
                    slotPositions[1][1] = 100;
                    slotPositions[2][0] = 195;
                    slotPositions[2][1] = 140;
                    slotPositions[3][0] = 195;
                    slotPositions[3][1] = 180;
                    break;

                case 1:
                    // pollChoice returns -2 for cancel, -1 while nothing is chosen, and anything
                    // else once an entry is confirmed.
                    switch (battleDialog.pollChoice()) {
                        case -2:
                            playSfx(1, 8);
                            nextState = 12;
                            resetGame();
                            break;
                        case -1:
                            break;
                        default:
                            if (battleDialog.cursor == 0) {

                                // The price is costs[param][index]; it is only checked here, and
                                // gold is taken later in state 2 or state 11.
                                if (party.gold >= costs[param][index]) {
                                    counter = 0;

                                    if (index == 0) {
                                        playSfx(1, 1);
                                        nextMessageId = 17;
                                        battleDialog.labels[0] = Engine.getTextBytes(38);
                                        battleDialog.labels[1] = Engine.getTextBytes(39);
                                        setSoftKeys(149, 150);
                                        // Returns at once, so this tick skips the state-12 check
                                        // and the message countdown; coinCount keeps its old value
                                        // until the next call.
                                        return 2;
                                    } else {
                                        setSoftKeys(-1, -1);
                                        nextMessageId = 22;
                                        BattleMenuScreen.animFrame = 0;
                                        // Zeroes the shared action timer so state 11's delay is
                                        // measured from this moment; state 11 plays animation 1
                                        // of set 0.
                                        animPlayer = loadAnim(0);
                                        nextState = 11;
                                    }
                                } else {
                                    playSfx(1, 2);
                                    // Shows message 10 for ten ticks; after that the tail code
                                    // restores the prompt chosen here (16 or 17).
                                    coinCount = 10;
                                    this.messageTimer = 10;
                                    if (index == 0) {
                                        nextMessageId = 16;
                                    } else {
                                        nextMessageId = 17;
                                    }
                                }

                            } else {
                                playSfx(1, 1);
                                nextState = 12;
                                resetGame();
                            }
                            break;
                    }
                    break;

                case 2:
                    switch (battleDialog.pollChoice()) {
                        case -2:
                            playSfx(1, 8);
                            // The -1 test comes first, so buttonCodes is never indexed with -1; only
                            // a selected member whose flag equals 1 makes cancel leave the screen.
                            if (GameBase.touchedButton == -1 || GameBase.buttonCodes[touchedButton] != 1) {
                                nextMessageId = 16;
                                dirtyFlag = true;
                                nextState = 1;
                                setSoftKeys(149, 150);
                                battleDialog.labels[0] = Engine.getTextBytes(90);
                                battleDialog.labels[1] = Engine.getTextBytes(91);
                            } else {
                                nextState = 12;
                                resetGame();
                            }
                            break;
                        case -1:
                            break;
                        default:
                            playSfx(1, 1);
                            if (battleDialog.cursor == 0) {

                                // Same price as in state 1, checked again because gold may have
                                // changed since then.
                                if (party.gold >= costs[param][index]) {
                                    dirtyFlag = true;
                                    stopSound(0);
                                    nextMessageId = 18;
                                    party.gold -= costs[param][index];
                                    // Level 0 means +1000 level and +10 to every stat, each
                                    // clamped to its maximum, applied to every member without flag
                                    // bit 0.
                                    regenUnits(0);
                                    setSoftKeys(-1, -1);
                                    // Goes to state 8, which rebuilds the slot list and waits
                                    // before showing the slot menu.
                                    nextState = 8;
                                } else {
                                    coinCount = 10;
                                    this.messageTimer = 10;
                                    nextMessageId = 16;
                                }

                            } else {
                                setSoftKeys(149, -1);
                                nextMessageId = 16;
                                battleDialog.labels[0] = Engine.getTextBytes(90);
                                battleDialog.labels[1] = Engine.getTextBytes(91);
                                dirtyFlag = true;
                                nextState = 1;
                            }
                            break;
                    }
                    break;

                case 3:
                    setSoftKeys(149, 150);
                    // Restores the cursor to the slot picked last time, so returning from states 6
                    // or 7 keeps the position.
                    cursor = selectedSlot;
                    resetMenu();
                    showHeader = false;
                    showFooter = false;
                    for (int i = 0; i < 3; i++) {
                        addPartyEntry(slotOwners[i], i + 1, i != 0);
                    }
                    addTitle(GameUtil.loadBytes(83));
                    addLine(GameUtil.loadBytes(84), false);
                    showMenu();
                    setCursor(cursor);
                    nextState = 4;
                    layoutButtons(curState);
                    break;

                case 4:
                    switch (pollMenu()) {
                        case -2:
                            playSfx(1, 8);
                            // Cancel drops the slot list; state 8 is the only shown place that
                            // builds it again.
                            slotOwners = null;
                            nextState = 12;
                            resetGame();
                            break;

                        case -1:
                            // -1 means the player is still browsing, so only the cursor is
                            // tracked.
                            cursor = pollCursor();
                            break;

                        default:
                            selectedSlot = cursor;
                            playSfx(1, 1);
                            nextState = 5;
                            break;
                    }
                    break;

                case 5:
                    prepareParty(party);
                    resetMenu();
                    showHeader = true;
                    showFooter = false;
                    addPartyEntry(party, -1, false);
                    addTitle(GameUtil.loadBytes(83));
                    addLine(Engine.toBytes(new StringBuffer().append(getText(85)).append(" ").append(1 + selectedSlot).toString()), false);
                    addLine(GameUtil.loadBytes(86), true);
                    // The overwrite line is offered only when the stored party's first member has
                    // a nonzero maxHp.
                    if (slotOwners[selectedSlot].members[0].maxHp != 0) {
                        addLine(GameUtil.loadBytes(87), true);
                    }
                    showMenu();
                    setCursor(0);
                    // Starts on entry 1, since entry 0 is the one that saves.
                    cursor = targetMenu.cursor = 1;
                    nextState = 6;
                    break;

                case 6:
                    switch (targetMenu.pollChoice()) {
                        case -2:
                            playSfx(1, 8);
                            nextState = 3;
                            break;

                        case -1:
                            break;

                        default:
                            cursor = targetMenu.cursor;
                            if (cursor == 0) {
                                playSfx(1, 1);
                                // Saves the current party into the chosen slot and shares the same
                                // object in slotOwners, so the slot menu shows it when state 3
                                // rebuilds.
                                saveParty(party, selectedSlot);
                                slotOwners[selectedSlot] = party;
                                nextState = 7;
                                dirtyFlag = true;
                                setSoftKeys(-1, 150);
                            } else {
                                playSfx(1, 8);
                                nextState = 3;
                            }
                            break;
                    }
                    break;

                case 7:
                    // Waits for the confirm key mask before going back to the slot menu.
                    if (GameUtil.keyPressed(532480L)) {
                        playSfx(1, 1);
                        nextState = 3;
                    }
                    break;

                case 8:
                    setSoftKeys(-1, -1);
                    counter = 0;
                    selectedSlot = selectedOwner;
                    slotOwners = new SaveData[3];
                    for (int i = 0; i < slotOwners.length; i++) {
                        // Fills all three slot entries from loadSlot before the wait in state
                        // 9.
                        slotOwners[i] = loadSlot(i);
                    }
                    playSfx(0, 19);
                    nextState = 9;
                    // falls through to count the waiting ticks

                case 9:
                    // counter starts at 0 in state 8, which falls through and counts its own tick,
                    // so the menu appears after 42 processed ticks; ticks spent in waitTicks do
                    // not count.
                    counter++;
                    if (counter > 41) {
                        nextState = 3;
                    }
                    break;

                case 10:
                    if (availableSlots != null) {
                        nextMessageId = 21;

                        if (GameUtil.keyPressed(532480L)) {
                            playSfx(1, 8);
                            nextState = 12;
                            resetGame();
                        } else if (GameUtil.keyPressed(20512L)) {
                            playSfx(1, 1);
                            nextMessageId = 17;
                            dirtyFlag = true;
                            nextState = 1;
                        } else if (GameUtil.keyPressed(131076L)) {
                            playSfx(1, 0);
                            // Up and down wrap around; e.g. with three entries, going up from 0
                            // lands on 2.
                            if (cursorIndex > 0) {
                                cursorIndex--;
                            } else {
                                cursorIndex = availableSlots.length - 1;
                            }
                        } else if (GameUtil.keyPressed(262400L)) {
                            playSfx(1, 0);
                            if (cursorIndex < availableSlots.length - 1) {
                                cursorIndex++;
                            } else {
                                cursorIndex = 0;
                            }
                        } else if (GameUtil.keyPressed(65600L)) {
                            playSfx(1, 0);
                            cursorIndex = 0;
                        } else if (GameUtil.keyPressed(32784L)) {
                            playSfx(1, 0);
                            cursorIndex = availableSlots.length - 1;
                        }

                        // While a key is held the cursor is forced to buttonCodes[touchedButton]
                        // for a member in 0–3; otherwise touchedButton follows the cursor.
                        if (Engine.pointerHeld != 0) {
                            if (touchedButton >= 0 && touchedButton < 4) {
                                cursorIndex = buttonCodes[touchedButton];
                            }
                        } else {
                            touchedButton = cursorIndex;
                        }
                    } else {
                        // With nobody flagged, only the exit key does anything.
                        nextMessageId = 20;

                        if (GameUtil.keyPressed(532480L)) {
                            playSfx(1, 1);
                            nextState = 12;
                            resetGame();
                        }
                    }
                    break;

                case 11:
                    int res = 0;
                    dirtyFlag = true;
                    // The counter grows once per processed tick, and the reset happens only once
                    // animPlayer.reachedFrame accepts it.
                    BattleMenuScreen.animFrame++;

                    if (animPlayer.reachedFrame(1, BattleMenuScreen.animFrame)) {
                        int slot = availableSlots[cursorIndex];

                        // Only a member with bit 0 still set is changed: all its flags are cleared
                        // and its level is set to 1.
                        if ((party.members[slot].statusBits & 0x1) != 0) {
                            party.members[slot].statusBits = 0;
                            party.members[slot].hp = 1;
                            // Both callers pass colIndex and animFrame as param and index, so this
                            // is the price checked in state 1.
                            party.gold -= costs[this.colIndex][this.animFrame];
                            res = 1;
                        }

                        // If nothing was changed, the state stays 11 and the timer check repeats
                        // on the next tick.
                        if (res != 0) {
                            availableSlots = getFallenSlots();
                            // Clamps the cursor after the list shrinks; e.g. {1, 3} with cursor 1
                            // on member 3 becomes {1}, so the cursor moves to 0.
                            if (availableSlots != null && cursorIndex >= availableSlots.length) {
                                cursorIndex = availableSlots.length - 1;
                            }
                            updateSlotStates(0);
                            dirtyFlag = true;
                            nextState = 10;
                            // The left soft key is hidden once no member is left to reset.
                            if (availableSlots == null) {
                                GameBase.setSoftKeys(-1, 150);
                            } else {
                                GameBase.setSoftKeys(149, 150);
                            }
                        }
                    }
                    break;
            }
        } else {
            this.waitTicks--;
        }

        // Runs on every call while the state is 12, clearing the slots and releasing activeDialog.
        if (nextState == 12) {
            resetSlots(0);
            activeDialog = null;
        }

        // Message countdown: after messageTimer = 10, coinCount keeps its short-lived value for
        // ten calls, and the eleventh call copies nextMessageId into it.
        if (this.messageTimer <= 0) {
            coinCount = nextMessageId;
        } else {
            this.messageTimer--;
        }

        return nextState;
    }

    /**
     * Raises the level and all eight stats of every member whose flag bit 0 is clear, clamping
     * each to its own maximum.
     */
    private static void regenUnits(int upgradeLevel) {
        int levelBoost = 1000;
        int statBoost = 10;

        // Levels 1 and 2 add only 30 or 60 levels; level 3 adds 999 levels and 10 to stats; 0 and
        // any other value keep 1000 and 10.
        if (upgradeLevel == 1) {
            levelBoost = 30;
            statBoost = 0;
        } else if (upgradeLevel == 2) {
            levelBoost = 60;
            statBoost = 0;
        } else if (upgradeLevel == 3) {
            levelBoost = 999;
        }

        for (int j = 0; j < 4; j++) {
            // Members with bit 0 set are skipped; they are the ones states 10 and 11 handle.
            if ((party.members[j].statusBits & 0x1) == 0) {
                // Boost all stats
                for (int statIdx = 0; statIdx < 8; statIdx++) {
                    party.members[j].spellUses[statIdx] += statBoost;
                    // e.g. a stat of 95 with maximum 100 becomes 105 and is clamped to 100.
                    if (party.members[j].spellUses[statIdx] > party.members[j].maxSpellUses[statIdx]) {
                        party.members[j].spellUses[statIdx] = party.members[j].maxSpellUses[statIdx];
                    }
                }

                // Boost level
                party.members[j].hp += levelBoost;
                if (party.members[j].hp > party.members[j].maxHp) {
                    party.members[j].hp = party.members[j].maxHp;
                }
            }
        }
    }

    /**
     * Two passes over the four members, first counting bit-0 flags and then filling an array of
     * exactly that size; e.g. bits on members 1 and 3 give {1, 3}.
     */
    private static int[] getFallenSlots() {
        int count = 0;
        int i = 0;
        while (true) {
            if (i >= 4) {
                break;
            } else if ((party.members[i].statusBits & 0x1) != 0) {
                count++;
            }
            i++;
        }
        // Returns null rather than an empty array, and callers test for null.
        if (count == 0) {
            return null;
        }

        int[] result = new int[count];
        int pos = 0;
        for (int i2 = 0; i2 < 4; i2++) {
            if ((party.members[i2].statusBits & 0x1) != 0) {
                result[pos] = i2;
                pos++;
            }
        }
        return result;
    }

    /**
     * Draws the layout for the current phase, then always redraws the top strip with the icon for
     * coinCount. Sprite and panel redraws depend on dirtyFlag, which updateState sets.
     */
    private void paintShopScreen(Graphics graphics) {
        int iconRow = 0;
        // No drawing happens while phase and battleState differ, so the phase checks inside the
        // cases always pass.
        if (phase != battleState) {
            return;
        }

        // A pending full refresh redraws the whole frame once before the phase-specific drawing.
        if (repaintFlag) {
            drawFrame(graphics);
            repaintFlag = false;
        }

        switch (phase) {
            case 0:
                drawFrame(graphics);
                break;

            case 1:
                if (battleState == phase) {
                    // The sprite area is cleared and the four sprites redrawn only when dirtyFlag
                    // is set; the menus are drawn on every call.
                    if (dirtyFlag) {
                        graphics.setColor(0);
                        // This black rectangle spans x 139–234 and y 100–219, which covers every
                        // default anchor in slotPositions.
                        graphics.fillRect(139, 100, 96, 120);

                        for (int unit = 0; unit < 4; unit++) {
                            sprites[party.members[unit].spriteIndex].draw(graphics, directionStates[unit], scrollOffset, slotPositions[unit][0], slotPositions[unit][1], true);
                        }

                        dirtyFlag = false;
                    }

                    drawMenus(graphics);
                }
                break;

            case 2:
                if (battleState == phase) {
                    drawPanel(graphics, 160, 81, 80, 192);
                    drawHeader(graphics);

                    drawIcon(graphics, 88, 165, 93, 6);
                    drawIcon(graphics, 89, 165, 123, 6);

                    drawMenus(graphics);

                    // Draw player sprites
                    drawPanel(graphics, 0, 48, 240, 34);
                    for (int unit = 0; unit < 4; unit++) {
                        sprites[party.members[unit].spriteIndex].draw(graphics, directionStates[unit], scrollOffset, slotPositions[unit][0], slotPositions[unit][1], true);
                    }

                    // Item detail is drawn only for the first two rows of shopStock.
                    if (animFrame < 2) {
                        drawComparisons(graphics, shopItems[animFrame][colIndex][audio.cursor]);
                    }

                    // Count at the right edge beside icon 88, price beside icon 89; the card id
                    // comes from shopStock[animFrame][colIndex][audio.cursor].
                    drawText(graphics, new StringBuffer().append("").append(ownedCount).toString(), 235, 108, 10);
                    drawText(graphics, new StringBuffer().append("").append(itemPrice(shopItems[animFrame][colIndex][audio.cursor])).toString(), 235, 138, 10);
                    // The picture index is 350 plus twice the card id; state 7 and 8 use 579 as
                    // the base instead.
                    drawFooter(graphics, 350 + 2 * shopItems[animFrame][colIndex][audio.cursor]);
                }
                break;

            case 3:
                if (battleState == phase) {
                    drawPanel(graphics, 0, 81, 161, 192);
                    drawIcon(graphics, 88, 165, 93, 6);
                    drawText(graphics, new StringBuffer().append("").append(ownedCount).toString(), 235, 108, 10);

                    drawIcon(graphics, 89, 165, 123, 6);
                    drawText(graphics, new StringBuffer().append("").append(itemPrice(shopItems[animFrame][colIndex][audio.cursor])).toString(), 235, 138, 10);

                    drawFooter(graphics, 350 + 2 * shopItems[animFrame][colIndex][audio.cursor]);

                    // This phase redraws everything on each call, so it clears dirtyFlag without
                    // testing it.
                    dirtyFlag = false;
                    drawCostPanel(graphics, true, shopItems[animFrame][colIndex][audio.cursor]);
                    drawMenus(graphics);
                    drawPanel(graphics, 0, 48, 240, 34);
                    // Draw player sprites

                    for (int unit = 0; unit < 4; unit++) {
                        sprites[party.members[unit].spriteIndex].draw(graphics, directionStates[unit], scrollOffset, slotPositions[unit][0], slotPositions[unit][1], true);
                    }

                    if (animFrame < 2) {
                        drawComparisons(graphics, shopItems[animFrame][colIndex][audio.cursor]);
                    }
                }
                break;

            case 4:
                if (battleState == phase) {
                    if (dirtyFlag) {
                        drawHeader(graphics);

                        dirtyFlag = false;
                    }

                    drawMenus(graphics);
                    // Inventory rows hold the card id in entry 0 and the count in entry 1.
                    drawFooter(graphics, 350 + 2 * (party.inventory[bottomMenu.cursor][0]));
                }
                break;

            case 5:
                if (battleState == phase) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 81, 240, 192);

                    drawSideBackground(graphics);

                    drawIcon(graphics, 88, 165, 93, 6);
                    drawText(graphics, new StringBuffer().append("").append(party.inventory[bottomMenu.cursor][1]).toString(), 235, 108, 10);

                    drawIcon(graphics, 89, 165, 123, 6);
                    drawText(graphics, new StringBuffer().append("").append(itemPrice(party.inventory[bottomMenu.cursor][0])).toString(), 235, 138, 10);

                    drawFooter(graphics, 350 + 2 * (party.inventory[bottomMenu.cursor][0]));

                    dirtyFlag = false;

                    drawMenus(graphics);
                    drawCostPanel(graphics, false, party.inventory[bottomMenu.cursor][0]);

                }
                break;

            case 6:
                if (battleState == phase) {
                    if (dirtyFlag) {
                        graphics.setColor(0);
                        graphics.fillRect(139, 100, 96, 120);
                        for (int unit = 0; unit < 4; unit++) {
                            sprites[party.members[unit].spriteIndex].draw(graphics, directionStates[unit], scrollOffset, slotPositions[unit][0], slotPositions[unit][1], true);
                        }

                        dirtyFlag = false;
                    }

                    drawMenus(graphics);
                }
                break;

            case 7:
            case 8:
                if (battleState == phase) {
                    if (dirtyFlag) {
                        // The right panel is blanked only on the first frame after a change; the
                        // rest is redrawn on every call.
                        fillBox(graphics, 160, 81, 80, 192);
                        dirtyFlag = false;
                    }

                    drawMenus(graphics);

                    drawPanel(graphics, 0, 48, 240, 34);
                    drawHeader(graphics);

                    // Draw players
                    for (int unit = 0; unit < 4; unit++) {
                        sprites[party.members[unit].spriteIndex].draw(graphics, directionStates[unit], scrollOffset, slotPositions[unit][0], slotPositions[unit][1], true);
                    }

                    drawPanel(graphics, 160, 81, 80, 192);

                    // Draw an icon for each usage flag set on the card
                    for (int j = 0; j < 6; j++) {
                        // Bits 0–5 of field 9 give icons 26–31 and bits 8–13 give icons 32–37,
                        // stacked 15 px apart from y 84; e.g. 0x0101 draws icon 26 at y 84 and
                        // icon 32 at y 99.
                        if ((skillDefs[shopItems[animFrame][colIndex][audio.cursor]][9] & (1 << j)) != 0) {
                            drawIcon(graphics, j + 26, 200, 84 + (iconRow++) * 15, 17);
                        }
                        if ((skillDefs[shopItems[animFrame][colIndex][audio.cursor]][9] & (256 << j)) != 0) {
                            drawIcon(graphics, j + 26 + 6, 200, 84 + (iconRow++) * 15, 17);
                        }
                    }

                    drawFooter(graphics, 579 + 2 * shopItems[animFrame][colIndex][audio.cursor]);

                    // Draw cursor
                    cursorSprite.drawAt(graphics, 0, slotPositions[orientation][0] - 12, slotPositions[orientation][1] + 5);
                }
                break;

            default:
                break;
        }

        // The 240×25 top strip is always repainted, so a message change shows on the next paint
        // without a dirty flag.
        fillBox(graphics, 0, 0, 240, 25);
        drawIcon(graphics, 60 + coinCount, 5, 12, 6);
    }

    /**
     * Draws each member's sprite 15 px above its anchor, centred in a 40-px-wide cell starting at
     * the anchor x.
     */
    private void paintUnitLabels(Graphics graphics) {
        for (int unit = 0; unit < 4; unit++) {
            int frame = sprites[party.members[unit].spriteIndex].frameOf(directionStates[unit], scrollOffset, true);
            // Centring: a frame 24 px wide gives 20 - 12 = 8, so it is drawn at the anchor x + 8.
            int offset = 20 - sprites[party.members[unit].spriteIndex].cellWidth(frame) / 2;
            sprites[party.members[unit].spriteIndex].draw(graphics, directionStates[unit], scrollOffset, offset + slotPositions[unit][0], slotPositions[unit][1] - 15, true);
        }
    }

/*
 * Draws and drives a shop-style screen on a 240x320 MIDP canvas, using four party slots, a coin
 * bar, a scrolling map view and three shared menus. paintState is the per-frame entry point: it
 * repaints the whole background once when fullRedraw is set, then draws the layer for the current
 * state ID and finally a corner panel or softkey bar. applyMenuState moves the three menus between
 * the category list, the stock list and the inventory list as battleState changes. updateUpgrades
 * and drawCostPanel handle buying or selling a quantity. initMenus must run before any of these,
 * because they all use the static menus it creates.
 */

	private void paintState(Graphics g, int stateID) {
		// The background is drawn only when fullRedraw is set, not on every frame. The layers
		// drawn after this block are painted over it on each call.
		if (repaintFlag) {
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			g.setColor(0xffffff);
			if (animFrame == 0)
				switch (stateID) {
				case 3:
				case 5:
					break;
				case 7:
					drawStatusScreen(g, true);
					break;
				default:
					drawFullScreen(g);
				}
			else
				drawCompactScreen(g);
			repaintFlag = false;
		}

		// scrollOffset wraps at 100 and also acts as the animation tick for slot sprites.
		scrollOffset++;
		if (scrollOffset >= 100)
			scrollOffset = 0;
		switch (stateID) {
		case 1:
			
			if(dirtyFlag){
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				g.setColor(0xffffff);
				if (animFrame == 0) {
					drawFullScreen(g);
				} else {
					drawCompactScreen(g);
				}
				dirtyFlag = false;
			}
			// Slot cursors appear only on the compact layout, where animFrame is nonzero. The
			// 96x120 rectangle is cleared first so the previous cursor does not remain.
			if (animFrame != 0) {
				g.setColor(0);
				g.fillRect(139, 85, 96, 120);
				paintUnitLabels(g);
				// the cursor blinks on every other frame
				if (scrollOffset % 2 == 0) {
					
					// Offsetting the cursor by (-12, -10) from the slot anchor places it beside
					// the unit. For slot 0 at {155,140}, the cursor is drawn at (143,130).
					cursorSprite.drawAt(g, 0, slotPositions[availableSlots[cursorIndex]][0] - 12, slotPositions[availableSlots[cursorIndex]][1] - 10);
				}
			}
			battleDialog.paint(g);

			drawPanel(g, 0, 0, 240, 25);
			drawText(g, 60 + coinCount, 5, 12, 6);

			break;
		case 2:
			battleDialog.paint(g);

			drawPanel(g, 0, 0, 240, 25);
			drawText(g, 60 + coinCount, 5, 12, 6);
			break;
		case 4:
			drawStatusScreen(g, true);
			drawStatusDetails(g);

			break;
		case 6:
			drawStatusScreen(g, false);
			drawStatusDetails(g);
			break;
		case 7:
			
			if(dirtyFlag){
				drawStatusScreen(g, true);
				dirtyFlag = false;
			}
			drawPanel(g, 0, 0, 160, textAreaHeight);
			Engine.drawTextBox(g, Engine.toBytes(getText(85) + " " + (selectedSlot + 1) + "\n"
					+ getText(92)), 0, 0, 160, textAreaHeight, 0, 3);
			drawPanel(g, 160, 40, 80, 0 + textAreaHeight - 40);
			break;
		case 8:
		case 9:
			
			// The map states repaint everything on every frame, because the view may have scrolled
			// since the last one.
			g.setColor(0);
			g.setClip(0, 0, 240, 320);
			g.fillRect(0, 0, 240, 320);
			renderMap(g);
			drawShip(g);
			drawPointer(g);
			drawAirship(g);
			// black out the shrinking border around the map
			g.fillRect(0, 0, 240, borderSize<<2);
			g.fillRect(0, 320 - (borderSize<<2), 240, borderSize<<2);
			g.fillRect(0, borderSize<<2, borderSize<<2, 320 - (borderSize<<3));
			g.fillRect(240 - (borderSize<<2), borderSize<<2, borderSize<<2, 320 - (borderSize<<3));
			// When an overlay state is active, it covers the map and the header is skipped. The
			// colour is reset to white before the early return.
			if (isStateActive()) {
				paintOverlay(g);
				g.setColor(rgb(0xff, 0xff, 0xff));
				return;
			}
			g.setClip(borderSize<<2, borderSize<<2, 240 - (borderSize<<3), 320 - (borderSize<<2));
			drawPanel(g, 0, 0, 240, 25);
			drawText(g, 60 + coinCount, 5, 12, 6);
			g.setClip(0, 0, 240, 320);
			break;
		case 10:
			 
			if(animFrame == 1 ){
				if(dirtyFlag){
					g.setColor(0);
					g.fillRect(0, 0, 240, 320);
					g.setColor(0xffffff);
					drawCompactScreen(g);
					dirtyFlag = false;
				}
			}
			drawHeader(g);
			g.setColor(0);
			g.fillRect(139, 85, 96, 120);
			
			drawPartyPanel(g, false);
			paintUnitLabels(g);
			// The cursor needs layoutSlots to have produced availableSlots, so it is skipped while
			// that array is still null.
			if (availableSlots != null)
			cursorSprite.drawAt(g, 0, slotPositions[availableSlots[cursorIndex]][0] - 12, slotPositions[availableSlots[cursorIndex]][1] - 10);
			drawPanel(g, 0, 0, 240, 25);
			drawText(g, 60 + coinCount, 5, 12, 6);
			break;
		case 11:
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			int slot = availableSlots[cursorIndex];
			// Centres the chosen unit horizontally. For a frame 48 pixels wide, basex is
			// (240-48)/2 = 96.
			int basex = (240 - sprites[party.members[slot].spriteIndex].frameWidth(directionStates[slot]))/2;
			sprites[party.members[slot].spriteIndex].drawAnim(g, directionStates[slot], scrollOffset, basex, 80);
			animPlayer.drawAnim(g, 1, BattleMenuScreen.animFrame, basex+12,  104);
			break;
		}
		// The bottom-right element is drawn in every case except one: mode nonzero, menuState 9 or
		// 0, and choice 9, 6, 11 or 3. When choice is 2, the softkey bar replaces the corner
		// panel.
		if (mode == 0 || menuState != 9 && menuState != 0
				|| choice != 9 && choice != 6 && choice != 11 && choice != 3) {
			if(choice != 2)
				drawCornerPanel(g, 192, 272, 48, 48);
			else
				drawSoftkeyBar(g);
		}
	}

	
	
	/**
	 * Rebuilds the category menu's entries for the current animFrame. Frames 0 to 2 and 5 offer
	 * three entries in a 130-pixel-tall box. Other frames offer two entries in a 90-pixel-tall
	 * box. Selection and scroll are reset to the top, so any earlier cursor position is lost.
	 */
	private void setupMenus() {
		byte[][] options;
		if (animFrame <= 2 || animFrame == 5) {
			options = new byte[][] { GameUtil.getTextBytes(96), GameUtil.getTextBytes(97),
					GameUtil.getTextBytes(91) };
		}
		else{
			options = new byte[][] { GameUtil.getTextBytes(96), GameUtil.getTextBytes(91) };
		}
		if (animFrame <= 2 || animFrame == 5) {
			battleDialog.setBounds(0, 48, 80, 130);

		}
		else{
			battleDialog.setBounds(0, 48, 80, 90);
		}
		battleDialog.labels = options;
		battleDialog.cursor = 0;
		battleDialog.scrollIndex = 0;
		battleDialog.refresh();
	}

	private void drawFullScreen(Graphics g) {
		// While an overlay is active, only the background image and the overlay are drawn. Anchor
		// 20 is TOP|LEFT.
		if (isStateActive()) {
			g.drawImage(GameUtil.backgroundImage, 0, 0, 20);
			g.setClip(0, 0, 240, 320);
			paintOverlay(g);
			g.setColor(rgb(0xff, 0xff, 0xff));
			return;
		}
		
		drawFrameBox(g, 0, 150, 10, 150);
		drawFrameBox(g, 160, 10, 120, 40);
		drawPanel(g, 0, 272, 240, 48);
		drawPanel(g, 0, 217, 161, 55);
		drawPanel(g, 160, 217, 80, 55);
		drawString(g, party.gold + " " + getText(0x2c), 235, 36, 10);
		drawText(g, 93, 40, 36, 3);
		drawText(g, 94, 5, 284, 6);
		drawText(g, costs[colIndex][animFrame] + " " + getText(0x2c), 156,
				244, 10);
		drawCoinBar(g, 1, 93, 250, 150, 100);
		// All four party members are drawn 15 pixels above their slot anchors, animated by
		// scrollOffset.
		for (int i = 0; i < 4; i++) {
			sprites[party.members[i].spriteIndex]
					.drawAnimated(
							g,
							directionStates[i],
							scrollOffset, slotPositions[i][0],
							slotPositions[i][1] - 15, true);
		}

		// The dialog frame index is animFrame shifted by 6.
		activeDialog.drawFrame(g, animFrame + 6, 90, 110);

		g.setColor(rgb(0xff, 0xff, 0xff));
	}

	/**
	 * Compact layout used when animFrame is nonzero. It swaps the gold frame for a top header
	 * panel and adds unit labels.
	 */
	private void drawCompactScreen(Graphics g) {
		drawFrameBox( g, 0, 150, 10, 150);
		drawPanel(g, 0, 272, 240, 48);
		drawPanel(g, 0, 217, 161, 55);
		drawPanel(g, 160, 217, 80, 55);

		

		drawPanel(g, 0, 0, 240, 25);
		drawText(g, 60 + coinCount, 5, 12, 6);
		drawText(g, 95, 40, 36, 3);
		drawText(g, costs[colIndex][animFrame] + " " + getText(0x2c), 156,
				244, 10);
		activeDialog.drawFrame(g, animFrame + 6, 90, 110);
		paintUnitLabels(g);
	}

	/**
	 * Draws the 16-column bar at x 123 to 138, starting at startY. Types 0 and 1 draw the shaded
	 * body and base, type 0 adds a dash pattern, and type 3 draws a different striped body. Each
	 * column's colour is the component divided by 10, times that column's shade. For r=250 and
	 * shade 9, red is 225.
	 */
	private void drawCoinBar(Graphics g, int type, int startY, int r, int gNew, int b) {
		if (type < 2)
			for (int i = 0; i < 16; i++) {
				g.setColor(rgb(r / 10 * barShades[i], gNew / 10
						* barShades[i], b / 10 * barShades[i]));
				g.drawLine(123 + i, startY, 123 + i, startY + 87);

				// The 2-pixel lip under each column uses fifteenths of (shade-1). For r=250 and
				// shade 9, red is 250/15*8 = 128, and a shade of 1 gives black.
				g.setColor(rgb(r / 15 * (barShades[i] - 1),
						gNew / 15 * (barShades[i] - 1), b / 15
								* (barShades[i] - 1)));
				g.drawLine(123 + i, startY + 87, 123 + i, startY + 87 + 2);
			}
		if (type == 0) {
			g.setColor(rgb(0, 0, 0));
			// Seven rows, 8 pixels apart, of four 4-pixel dashes with alternate dashes 4 pixels
			// lower give a staggered pattern.
			for (int i = 0; i < 7; i++) {
				g.setColor(rgb(0, 0, 0));
				g.drawLine(123, 2 + startY + (i << 3), 126, 2 + startY
						+ (i << 3));
				g.drawLine(127, 2 + startY + 4 + (i << 3), 130, 2 + startY + 4
						+ (i << 3));
				g.drawLine(131, 2 + startY + (i << 3), 134, 2 + startY
						+ (i << 3));
				g.drawLine(135, 2 + startY + 4 + (i << 3), 138, 2 + startY + 4
						+ (i << 3));
			}
		}

		if (type < 2) {
			g.setColor(rgb(r / 10 * 7, gNew / 10 * 7, b / 10 * 7));
			g.drawRect(124, startY + 87 + 4, 13, 4);

			g.setColor(rgb(r / 10 * 4, gNew / 10 * 4, b / 10 * 4));
			g.drawRect(125, startY + 87 + 5, 11, 2);

			g.setColor(rgb(r / 10 * 8, gNew / 10 * 8, b / 10 * 8));
			g.drawLine(126, startY + 87 + 6, 135, startY + 87 + 6);

			g.setColor(rgb(r / 10 * 5, gNew / 10 * 5, b / 10 * 5));
			g.drawLine(124, startY + 87 + 4, 137, startY + 87 + 4);

			g.fillRect(125, startY + 87 + 6, 1, 1);
			g.fillRect(136, startY + 87 + 6, 1, 1);
			g.fillRect(124, startY + 87 + 8, 1, 1);
			g.fillRect(137, startY + 87 + 8, 1, 1);

			g.setColor(rgb(r / 15 * 3, gNew / 15 * 3, b / 15 * 3));
			g.drawLine(123, startY + 87 + 3, 138, startY + 87 + 3);
			g.drawLine(124, startY + 87 + 9, 137, startY + 87 + 9);
			g.drawLine(123, startY + 87 + 5, 123, startY + 87 + 7);
			g.drawLine(138, startY + 87 + 5, 138, startY + 87 + 7);
		}

		if (type == 3) {
			g.setColor(rgb(250, 100, 75));
			g.fillRect(123, startY, 17, 87);

			g.setColor(rgb(220, 220, 75));
			// 43 two-pixel steps cover the 87-pixel body. i%2 shifts each stripe one pixel on
			// alternate steps.
			for (int i = 0; i < 43; i++) {
				g.drawLine(124 + i % 2, startY + (i << 1), 124 + i % 2, startY
						+ (i << 1) + 2);
				g.drawLine(129 + i % 2, startY + (i << 1), 129 + i % 2, startY
						+ (i << 1) + 2);
				g.drawLine(132 + i % 2, startY + (i << 1), 132 + i % 2, startY
						+ (i << 1) + 2);
				g.drawLine(138 + i % 2, startY + (i << 1), 138 + i % 2, startY
						+ (i << 1) + 2);
			}

			g.setColor(rgb(175, 175, 35));
			g.drawLine(123, startY + 87, 139, startY + 87);
			for (int i = 0; i < 9; i++) {
				g.setColor(rgb(175, 175, 35));
				g.drawLine(123 + (i << 1), startY + 87 + 2, 123 + (i << 1),
						startY + 87 + 7);
				if (i < 8)
					g.drawLine(123 + (i << 1) + 1, startY + 87 + 2,
							123 + (i << 1) + 1, startY + 87 + 3);

				g.setColor(rgb(200, 100, 75));
				g.drawLine(123 + (i << 1), startY + 87 + 2, 123 + (i << 1),
						startY + 87 + 3);
			}
		}
	}

	

	private void drawSideBackground(Graphics g) {
		// Phases 1 and 6 show the category menu instead, as drawMenus does, so no side panels are
		// drawn there.
		if (phase != 1 && phase != 6)
			switch (animFrame) {
			case 3:
			case 4:
				drawPanel(g, 0, 81, 161, 192);
				drawPanel(g, 160, 81, 80, 192);
				break;

			default:
				
				drawPanel(g, 0, 81, 161, 192);
				drawPanel(g, 160, 81, 80, 192);
				break;
			}
	}

	/**
	 * Marks each party member who can use the item selected by tab: frame 25 if it would lower
	 * their stat, frame 24 if it would raise it, "=" if it leaves it unchanged. Members whose
	 * class mask shares no bit with the item's mask get no mark.
	 */
	private void drawComparisons(Graphics g, int tab) {
		int[] stats = new int[2];
		// Tabs 8 to 47 are weapons with index tab-7. Any other tab is armour with index tab-48.
		if (tab > 7 && tab < 48) {
			for (int i = 0; i < 4; i++) {
				if ((weaponTable[tab - 7][2] & party.members[i].classMask()) == 0)
					continue;
				stats[0] = weaponStatWith(i, (byte) (tab - 7));
				stats[1] = weaponBonusWith(i, (byte) (tab - 7));
				if (stats[0] < weaponStat(i)) {
					iconSprite.drawAt(g, 25, slotPositions[i][0] - 8,
							slotPositions[i][1] + 12);
				} else if (stats[0] > weaponStat(i)) {
					iconSprite.drawAt(g, 24, slotPositions[i][0] - 8,
							slotPositions[i][1] + 12);
				} else {
					drawString(g, "=", slotPositions[i][0] - 8,
							slotPositions[i][1] + 12, 6);
				}
			}
		} else {
			for (int i = 0; i < 4; i++) {
				if ((armorTable[tab - 48][0] & party.members[i].classMask()) == 0)
					continue;
				// The armour tab range picks the equipment category passed to armorStatWith. For
				// example, tab 70 gives armour index 22 in category 1.
				if (tab >= 49 && tab <= 64) {
					stats[0] = armorStatWith(i, 3, (byte) (tab - 48));
					stats[1] = armorBonusWith(i, 3, (byte) (tab - 48));
				} else if (tab >= 65 && tab <= 73) {
					stats[0] = armorStatWith(i, 1, (byte) (tab - 48));
					stats[1] = armorBonusWith(i, 1, (byte) (tab - 48));
				} else if (tab >= 74 && tab <= 80) {
					stats[0] = armorStatWith(i, 2, (byte) (tab - 48));
					stats[1] = armorBonusWith(i, 2, (byte) (tab - 48));
				} else if (tab >= 81 && tab <= 88) {
					stats[0] = armorStatWith(i, 4, (byte) (tab - 48));
					stats[1] = armorBonusWith(i, 4, (byte) (tab - 48));
				}
				if (stats[0] < armorStat(i)) {
					iconSprite.drawAt(g, 25, slotPositions[i][0] - 8,
							slotPositions[i][1] + 12);
				} else if (stats[0] > armorStat(i)) {
					iconSprite.drawAt(g, 24, slotPositions[i][0] - 8,
							slotPositions[i][1] + 12);
				} else {
					drawString(g, "=", slotPositions[i][0] - 8,
							slotPositions[i][1] + 12, 6);
				}
			}
		}
		g.setColor(rgb(0xff, 0xff, 0xff));
	}

	
	/**
	 * Sets which quantity keys are live. Both masks are disabled first, then enabled again only
	 * when allowed. buying selects the stock list (audio) over selling from the
	 * inventory (bottomMenu).
	 */
	private void updateUpgrades(boolean buying) {
		disableKeys(keyMask(32784L,
				32784L));
		disableKeys(keyMask(65600L,
				65600L));
		// The first mask is live only above quantity 1, so the quantity never drops below 1.
		if (quantity > 1) {
			enableKeys(keyMask(32784L, 32784L));
		}
		
		boolean canAdd;
		if(buying){
			// Buying one more unit needs the stock kept under 99, counting units owned and held,
			// and the gold to cover the new total. At price 30 with 100 gold, quantity 3 cannot
			// grow, because 4*30 = 120 is more than 100.
			canAdd = (quantity + ownedCount + storedCount(shopItems[animFrame][colIndex][audio.cursor]) < 99)
			&& (quantity + 1) * itemTable[shopItems[animFrame][colIndex][audio.cursor]][0] <= party.gold;
		}
		else{
			// Selling one more unit needs quantity below the count held in the selected inventory
			// slot.
			canAdd = quantity < party.inventory[bottomMenu.cursor][1];
		}
		
		if (canAdd) {
			enableKeys(keyMask(65600L,
					65600L));
		}
	}
	

	private void drawCostPanel(Graphics g, boolean buy, int slot) {
		fillBox(g, 0, 81, 161, 192);
		// Item names are text entries at 349 plus twice the item id.
		drawText(g, 349 + (slot << 1), 80, 93, 3);

		drawString(g, "" + quantity, 80, 120, 3);

		if (buy) {
			drawText(g, (quantity * itemTable[slot][0]) + " "
					+ getText(0x2c), 80, 148, 3);
		} else {
			// The sell price is half the price per unit, using integer division. A price of 25
			// sells for 12 each, so 3 units give 36.
			drawText(g, (quantity * (itemTable[slot][0] / 2))
					+ " " + getText(0x2c), 80, 148, 3);
		}
		drawText(g, buy ? 96 : 97, 80, 175, 3);
	}

	
	/**
	 * Creates the three static menus. battleDialog is the category list, sized by animFrame the
	 * same way setupMenus sizes it. audio is the stock list with values. bottomMenu is the
	 * two-column inventory grid.
	 */
	private void initMenus() {
		battleDialog = new Menu();
		battleDialog.columns = 1;
		battleDialog.visible = true;
		int height;
		if (animFrame <= 2 || animFrame == 5) {
			height = 130;
		}
		else{
			height = 90;
		}
		battleDialog.init(0, 48, 80, height, true, null);
		audio = new Menu();
		audio.columns = 1;
		audio.showValues = true;
		audio.wrap = false;
		bottomMenu = new Menu();
		bottomMenu.init(0, 81, 240, 192, true, null);
		bottomMenu.visible = false;
		bottomMenu.columns = 2;
		bottomMenu.wrap = false;
	}

	private void drawMenus(Graphics g) {
		if (phase == 1 || phase == 6) {
			battleDialog.paint(g);
		} else {
			audio.paint(g);

			bottomMenu.paint(g);
		}
	}
	
	/**
	 * Applies battleState to the menus: which menu is active or visible, what it lists, and which
	 * category stays marked. It ends by setting fullRedraw so the next paintState repaints the
	 * background.
	 */
	private void applyMenuState() {
		if (battleState == 0) {
			setSoftkeys(149, -1);
		} else {
			setSoftkeys(149, 150);
		}
		
		switch (battleState) {
		case 0:
		case 1:

			// Going back to category selection unmarks the category and resets the stock and
			// inventory cursors.
			battleDialog.marked = -1;
			battleDialog.active = true;

			audio.init(0, 81, 161, 192, true, null);
			bottomMenu.visible = false;
			bottomMenu.cursor = 0;
			audio.cursor = 0;
			layoutSlots();
			break;
		case 2:
			
			audio.visible = true;
			battleDialog.active = false;
			battleDialog.marked = battleDialog.cursor;
			byte[][] options;
			// Element 5 of a stock row holds the number of entries, and elements 0 onward hold
			// item ids. Each entry pairs a name with its price as the value.
			byte[][] optionCosts = new byte[(options = new byte[shopItems[animFrame][colIndex][5]][]).length][];
			for (int a = 0; a < options.length; a++) {
				options[a] = GameUtil.getTextBytes(349
						+ (shopItems[animFrame][colIndex][a] << 1));
				optionCosts[a] = Engine.toBytes(String.valueOf((int) itemTable[shopItems[animFrame][colIndex][a]][0]));
			}
			audio.values = optionCosts;
			audio.scrollIndex = 0;
			audio.resize(0, 81, 161, 192);
			audio.showValues = true;
			audio.labels = options;
			audio.rebuild(false);
			audio.active = true;
			layoutSlots();
			break;
		case 3:
			audio.visible = false;
			updateUpgrades(true);
			break;
		case 4:
			
			bottomMenu.visible = true;
			byte[][] itemNames;
			byte[][] itemQuantities =
					new byte[(itemNames = new byte[party.inventory.length][]).length][];
			int[] itemColors = new int[itemNames.length];
			// Empty inventory slots keep blank entries rather than being removed, so menu indices
			// stay equal to inventory indices. Selling relies on this when it reads
			// party.inventory[bottomMenu.cursor].
			for (int a = 0; a < itemNames.length; a++) {
				itemColors[a] = -1;
				if ((party.inventory[a][1] != 0)) {
					// '\u00ff' marks an item without a colour; its entry stays -1
					if (itemTable[party.inventory[a][0]][2] != '\u00ff')
						itemColors[a] = itemTable[party.inventory[a][0]][2];
					itemNames[a] = GameUtil.getTextBytes(349 + (party.inventory[a][0] << 1));
					itemQuantities[a] = GameUtil.toBytes(String.valueOf(party.inventory[a][1]));
				} else {
					itemNames[a] = GameUtil.toBytes("");
					itemQuantities[a] = GameUtil.toBytes("");
				}
			}
			bottomMenu.labels = itemNames;
			bottomMenu.values = itemQuantities;
			bottomMenu.icons = itemColors;
			bottomMenu.scrollIndex = 0;
			audio.init(0, 81, 161, 192, true, null);
			bottomMenu.rebuild(false);
			battleDialog.active = false;
			battleDialog.marked = battleDialog.cursor;
			bottomMenu.active = true;
			layoutSlots();
			break;
		case 5:
			bottomMenu.visible = false;
			updateUpgrades(false);
			break;
		case 6:
			battleDialog.marked = -1;
			battleDialog.active = true;

			audio.init(0, 81, 161, 192, true, null);
			bottomMenu.visible = false;
			layoutSlots();
			break;
		case 7:
			
			battleDialog.active = false;
			battleDialog.marked = battleDialog.cursor;
			audio.active = true;
			audio.marked = -1;
			short weaponCount;
			// Weapon names start at text 0x242. Each value is text 41 followed by ((id-1)%32/4+1),
			// then skillDefs[id][10]. For id 13 that number is 12/4+1 = 4.
			options = new byte[weaponCount = shopItems[animFrame][colIndex][5]][];
			optionCosts = new byte[weaponCount][];
			for (int a = 0; a < weaponCount; a++) {
				options[a] = GameUtil.getTextBytes(0x242
						+ (shopItems[animFrame][colIndex][a] << 1));
				optionCosts[a] = GameUtil.toBytes(getText(41)
						+ ((shopItems[animFrame][colIndex][a] - 1) % 32 / 4 + 1)
						+ "   "
						+ java.lang.Integer.toString(skillDefs[shopItems[animFrame][colIndex][a]][10]));
			}
			audio.labels = options;
			audio.values = optionCosts;
			audio.scrollIndex = 0;
			audio.resize(0, 81, 161, 192);
			audio.showValues = true;
			audio.labels = options;
			audio.rebuild(false);
			layoutSlots();
			// listOffset is reset here so a new weapon list starts unscrolled.
			listOffset = 0;
			break;
		}
		repaintFlag = true;

	}
	

	/**
	 * Gold frame and amount, as in the full layout, drawn for states that show only the header.
	 */
	private static void drawHeader(Graphics g) {
		drawFrameBox(g, 160, 10, 120, 40);
		drawString(g, party.gold + " " + getText(0x2c), 235, 36, 10);
	}

	/**
	 * Fills the footer area, draws text box index there, then the softkey bar.
	 */
	private static void drawFooter(Graphics g, int index) {
		fillBox(g, 0, 272, 152, 48, 658100);
		GameUtil.drawTextBox(g, index, 5, 272, 142, 48, 0, 6);
		drawSoftkeyBar(g);
	}

/*
 * Runs one game screen as a tick-driven state machine. Each call to runFrame dispatches on the
 * inherited curState, does that state's work and picks pendingState, with some states falling
 * through into the next on the same tick. drawFrame paints the 240x320 frame using party positions
 * that layoutSlots sets for the current phase. layoutButtons builds the touch items for each menu.
 * A byte-record reader (setRecord, readRecordType, readByte, readShort) walks dataBytes through
 * bufferPos, and tryUnlock feeds it a three-byte message after changing discovery flags in
 * GameBase.party.
 */

    private void drawFrame(Graphics graphics)
    {
        // Clears the whole 240x320 screen before any panel is drawn.
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0xffffff);
        GameBase.drawPanelBorder(graphics, 0, 150, 10, 150);
        // Phases 1 and 6 use the dialog layout, which has only a button box in the bottom-right
        // corner; every other phase gets the footer panel and the top frame box.
        if (phase != 1 && phase != 6)
        {
            GameBase.fillBox(graphics, 0, 272, 240, 48, 658100);
            GameBase.drawPanel(graphics, 0, 48, 240, 34);
            GameBase.drawSoftkeyBar(graphics);
        }
        else
        {
            GameBase.drawCornerPanel(graphics, 192, 272, 48, 48);
        }

        drawSideBackground(graphics);
        if (phase == 1 || phase == 6)
            activeDialog.draw(graphics, animFrame, 90, 125);
        int i = 0;
        // Draws each of the four party members at slotPositions, so layoutSlots must already match
        // the current phase or the actors appear at the other layout's positions.
        while (i < 4)
        {
            GameBase.sprites[GameBase.party.members[i].spriteIndex].drawAnim(graphics, directionStates[i], scrollOffset, slotPositions[i][0], slotPositions[i][1]);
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

            graphics.setColor(GameBase.rgb(255, 255, 255));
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

    public final int runFrame()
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

        switch (curState)
        {
            case 5:
            case 8:
            case 21:
                break;
            default:
                // Sounds are not updated in states 5, 8 and 21. The flag passed is true only in
                // state 2 with mode other than 1, or in state 16.
                GameBase.updateInput(curState == 2 && mode != 1 || curState == 16);
                break;
        }
        // Left and right keys are handled only in these states. In state 2 the screen must be
        // closed with no lock, no blocking card state and neither phase 2 nor 3.
        if (curState == 8 || curState == 11 || curState == 16 || curState == 5 && battleBoard.isDone() || curState == 2 && cleared && lockCount == 0 && menuState != 6 && (menuState != 9 || choice != 9) && !isPhase(3) && !isPhase(2))
        {
            if (GameUtil.isPressed(2048L))
                GameBase.handleLeftKey();
            if (GameUtil.isPressed(1024L))
                GameBase.handleRightKey();
        }

        switch (curState)
        {
            // Reset entry point: the chain runs 25 (createImages), then 23 (runLoadStep until it
            // returns true), then 1.
            case 0:
                GameUtil.resetInput();
                GameBase.setAudioCues(-1, -1);
                GameBase.subStep = 0;
                lastAction = -1;
                dirty2 = false;
                pendingState = 25;
                break;
            case 1:
                GameBase.setAudioCues(-1, 154);
                markDirty();
                if (menuView != null)
                    menuView.releaseMenus();
                menuView = null;
                // Returning to play picks mode 0 when cleared is set and mode 2 otherwise;
                // layoutButtons treats mode 1 differently from both.
                mode = cleared ? 0 : 2;
                System.gc();
                GameUtil.clearCache();
                pendingState = 2;
                break;
            case 2:
                // The cooldown ticks only when input is enabled and no lock, blocking card state
                // (6, 8, 9) or phase 2/3 is active. The four update calls below run every tick in
                // this order.
                if ((GameBase.inputEnabled) && (lockCount == 0) && (menuState != 6) && (menuState != 8) && (menuState != 9) && (!isPhase(3)) && (!isPhase(2)))
                    tickCooldown();

                updateGame();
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
                    introPhase = 0;
                    counter = 100;
                }
                // No break: case 50 runs on this same tick with the counter just set.
                pendingState = 50;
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
                            hintSprite = null;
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
                        pendingState = 4;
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
                        battleBoard.onTap(getTerrainType(), pickFormation());

                    moveStarted = false;
                    pendingState = 51;
                    GameUtil.resetInput();
                }

                gridOffset++;
                break;
            case 5:
            {
                int j;
                // update result 1 goes to state 24 with subStep 0, and 2 ends the screen through
                // state 17; any other value keeps the board running.
                if ((j = battleBoard.runFrame()) == 1)
                {
                    GameBase.resetTimer(0);
                    pendingState = 24;
                    GameBase.subStep = 0;
                    GameUtil.resetInput();
                    break;
                }

                if (j == 2)
                    pendingState = 17;
                break;
            }
            case 6:
                GameUtil.clearCache();
                pendingState = 2;
                resetState();
                paused = false;
                markDirty();
                System.gc();
                break;
            case 7:
                GameBase.setAudioCues(-2, -2);
                pendingState = 21;
                break;
            case 8:
                switch (menuView.runFrame())
                {
                    case 1:
                        tickCooldown();
                        pendingState = 1;
                        // Returning from the menu clears the audio cues when any of these four
                        // flag pairs has the first flag set and the second unset.
                        if (GameBase.party.flags[40] && GameBase.party.flags[25] == false || GameBase.party.flags[42] && GameBase.party.flags[22] == false || GameBase.party.flags[41] && GameBase.party.flags[39] == false ||
                            GameBase.party.flags[44] && GameBase.party.flags[26] == false)
                            GameBase.setAudioCues(-1, -1);
                        break;
                    case 2:
                        tickCooldown();
                        cachedLevelFlag = true;
                        pendingState = 1;
                        break;
                    case 3:
                        tickCooldown();
                        closedFlag = true;
                        pendingState = 1;
                        break;
                    case 4:
                        pendingState = 17;
                        break;
                    // Results 5, 6 and 7 map to regenUnits(1..3) with beginStep(0..2) before
                    // returning to play.
                    case 5:
                        regenUnits(1);
                        beginStep(0);
                        pendingState = 1;
                        break;
                    case 6:
                        regenUnits(2);
                        beginStep(1);
                        pendingState = 1;
                        break;
                    case 7:
                        regenUnits(3);
                        beginStep(2);
                        pendingState = 1;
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
                    pendingState = 13;
                if (moveAccumulator >= k)
                {
                    gridOffset = 0;
                    moveAccumulator = 0;
                    GameBase.setAudioCues(-1, -1);
                    pendingState = 31;
                }
                // gridOffset counts down to 0 here, marking the screen dirty on each step.
                if (gridOffset > 0)
                {
                    gridOffset--;
                    GameBase.repaintFlag = true;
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
                pendingState = 30;
                // 继续执行 case 30
            case 30:
                // gridOffset was set to -2 by state 24, so this branch runs on the eighth tick. It
                // then chooses story text 348 and a flipped background for selectedId 0x7b, or
                // text 347 unflipped otherwise.
                if (gridOffset >= 5)
                {
                    GameBase.party.flags[35] = true;
                    moveAccumulator = 0;
                    Engine.loadGroup(2);
                    if (selectedId == 0x7b)
                    {
                        storyTextId = 348;
                        background.flip = 1;
                    } else
                    {
                        storyTextId = 347;
                        background.flip = 0;
                    }
                    background.setFade(0, 0, 0, 0);
                    // textHeight is the tile width times the scaled value for the story text at
                    // width 240; state 11 uses it as its scroll limit.
                    textHeight = GameBase.lineHeight() * Engine.countLines(storyTextId, 240);
                    GameBase.setAudioCues(-1, 152);
                    fadeColor = 0;
                    pendingState = 11;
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
                    pendingState = 22;
                } else
                {
                    GameBase.addEntry(0, 3);
                    pendingState = 1;
                }
                break;
            case 14:
                resetState();
                GameBase.resetTimer(0);
                GameBase.setAudioCues(-1, -1);
                pendingState = 15;
                GameBase.subStep = 0;
                resetScroll();
                System.gc();
                break;
            case 15:
                // States 14, 15 and 16 set up and run a scrolling view. Only the 532480 mask
                // leaves it, with lastAction = 3.
                drawBufferSlices();
                GameBase.setAudioCues(223, 150);
                pendingState = 16;
                GameBase.subStep++;
                break;
            case 16:
                if (GameUtil.isPressed(532480L))
                {
                    lastAction = 3;
                    tickCooldown();
                    pendingState = 1;
                    GameBase.setAudioCues(-1, -1);
                    break;
                }
                updateScroll();
                break;
            case 17:
                // The only state that returns 1. It sets both curState and pendingState to 0, so
                // a later call starts again from the reset state.
                GameBase.audioPlayer.stopPlayback();
                pendingState = 0;
                curState = 0;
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
                GameBase.overlayBar.setFade(moveAccumulator, 10, -1, 0);
                if (moveAccumulator < 0)
                {
                    pendingState = 19;
                    GameBase.setAudioCues(153, -1);
                }
                break;
            case 19:
                if (GameUtil.isPressed(4096L))
                {
                    moveAccumulator = 0;
                    pendingState = 20;
                    GameBase.setAudioCues(-1, -1);
                }
                break;
            case 20:
                // Counts back up from 0 and, past 26, releases the overlay bar and leaves through
                // state 17.
                moveAccumulator++;
                GameBase.overlayBar.setFade(moveAccumulator, 10, -1, 0);
                if (26 < moveAccumulator)
                {
                    GameBase.playEffect(null, 3);
                    System.gc();
                    selectedId = 0;
                    pendingState = 17;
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
                menuView.initState();
                menuView.runFrame();
                System.gc();
                pendingState = 8;
                GameBase.prepareParty(GameBase.party);
                GameBase.setAudioCues(149, 150);
                break;
            case 22:
                releaseSprites();

                GameUtil.loadImage("c", GameBase.assetPath);

                GameBase.overlayBar = GameBase.createSprite(26, 8, 9);

                GameUtil.flushCache();
                GameBase.overlayBar.setFade(255, 1, -1, 0);
                pendingState = 18;
                break;
            case 23:
                if (runLoadStep())
                {
                    pendingState = 1;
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
                            pendingState = 12;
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
                        pendingState = 6;
                        GameUtil.waitNext();
                        break;
                }

                GameBase.subStep++;
                break;
            case 25:
                createImages();
                pendingState = 23;
                break;
            case 31:
                moveAccumulator++;
                if (moveAccumulator <= 40)
                {
                    // The sign of the step follows selectedId: -7 for 0x7b, 7 otherwise.
                    int step = selectedId == 0x7b ? -7 : 7;
                    background.setFade(moveAccumulator, step, 1, 0);
                    // 灰度淡出：同一亮度写入 R、G、B
                    int level = Curve.valueAt(0, moveAccumulator, step, 1) & 0xff;
                    fadeColor = level;
                    fadeColor = level | (level << 8 | fadeColor << 16);
                } else
                {
                    pendingState = 13;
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
                    pendingState = 5;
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
        GameBase.menuCount = 0;
        switch (menuArg)
        {
            case 2:
                // mode 1 lays out the card or choice buttons, and every other mode gets the
                // seven-item pad layout in the else branch.
                if (mode == 1)
                {
                    if (menuState == 8)
                    {
                        // With menuState 8 the phase picks the layout. The list size passed to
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

                        GameBase.menuCount = 0;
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
                                GameBase.menuCount = 0;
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
        viewWidth = background.frameWidth(0);
        viewHeight = background.frameHeight(0);
        // Clamped to a 240x280 area and centred in it. For example, a 200x300 image gives width
        // 200, height 280, viewX 20 and viewY 0.
        if (viewWidth > 240)
            viewWidth = 240;
        if (viewHeight > 280)
            viewHeight = 280;
        viewX = (240 - viewWidth) / 2;
        viewY = (280 - viewHeight) / 2;
    }

    private static int indexOfCard(int x, int y)
    {
        int groupLen = 0;
        // Linear search over the card tables: it returns the first index on the current map whose
        // rank and suit equal x and y, or -1 if there is none.
        while (groupLen < cardTypes.length)
        {
            if (GameBase.party.mapId == cardTypes[groupLen] && x == cardRanks[groupLen] && y == cardSuits[groupLen])
                return groupLen;
            groupLen++;
        }
        return -1;
    }

    private boolean tryUnlock(int cardIndex)
    {
        int groupLen;
        int nextByte;
        boolean taken = false;
        // An already discovered card only shows message 8, and the method returns false.
        if (GameBase.party.itemFlags[cardIndex])
            setMessage(8);
        else
        {
            // The card's discovery flags and labels change only if tryTake succeeds.
            if ((taken = GameBase.tryTake(entryX[cardIndex], entryY[cardIndex])))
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
                    GameBase.party.itemFlags[cardIndex] = true;
                    setTile(cardRanks[cardIndex], cardSuits[cardIndex], 46);
                    markCard(cardRanks[cardIndex], cardSuits[cardIndex]);
                } else
                {
                    // Every card in the group becomes discovered, but only those on the current
                    // map get a label and a mark.
                    for (int i = 0; i < groups[group].length; i++)
                    {
                        int j = groups[group][i];
                        GameBase.party.itemFlags[j] = true;
                        if (GameBase.party.mapId == cardTypes[j])
                        {
                            setTile(cardRanks[j], cardSuits[j], 46);
                            markCard(cardRanks[j], cardSuits[j]);
                        }
                    }
                }
            }
            int msgIdEncoded;
            if (taken)
            {
                // Picks the message id: 54 for a key item, or 561 + entryX - 89 for a boss item
                // (e.g. entryX 100 gives 572, and that one also sets flags[8]).
                if (GameBase.isKeyItem(entryX[cardIndex]))
                {
                    Engine.showText(6, 349 + entryX[cardIndex] * 2);
                    msgIdEncoded = 54;
                } else if (GameBase.isBossItem(entryX[cardIndex]))
                {
                    GameBase.addEntry(0, 0);
                    msgIdEncoded = 561 + entryX[cardIndex] - 89;
                    if (entryX[cardIndex] == 100)
                        GameBase.party.flags[8] = true;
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
        return taken;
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
        // At the end of the record, or on a zero byte, menuState becomes 0 without advancing. A
        // real type is read as a signed byte and restarts phase at 0.
        if (dataBytes.length - 1 < bufferPos)
        {
            menuState = 0;
            return false;
        }
        if (dataBytes[bufferPos] == 0)
        {
            menuState = 0;
            return false;
        }
        menuState = dataBytes[bufferPos++];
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
        recordFlag = false;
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

    // 按 Y 坐标插入排序，负 id 使用 cursorPos[1]
    private void sortByWeight()
    {
        int j = 1;
        while (j < actorIds.length)
        {
            byte byte0 = actorIds[j];
            int i = byte0 >= 0 ? actorTileY[byte0] : cursorPos[1];
            int k = j;
            byte byte1;
            // The comparison uses <=, so among actors with equal keys the one placed later ends up
            // in front of the earlier ones.
            while ((k > 0 && i <= ((byte1 = actorIds[k - 1]) >= 0 ? actorTileY[byte1] : cursorPos[1])))
            {
                actorIds[k] = byte1;
                k--;
            }
            actorIds[k] = byte0;
            j++;
        }
    }

    private static boolean pushHistory(short value)
    {
        // Past 35 entries the whole array shifts left one place, dropping the oldest, before the
        // new value goes at index historyCount. Index 35 is then written, so history needs at
        // least 36 slots.
        if (34 < GameBase.party.historyCount)
        {
            for (int i = 0; i < GameBase.party.history.length - 1; i++)
            {
                GameBase.party.history[i] = GameBase.party.history[i + 1];
            }
            GameBase.party.historyCount--;
        }
        GameBase.party.historyCount++;
        GameBase.party.history[GameBase.party.historyCount] = value;
        return true;
    }

    private static int popHistory()
    {
        // An empty history (count below 0) returns 0, the same value as a stored 0. Otherwise it
        // returns the top entry and decrements the count.
        if (GameBase.party.historyCount < 0)
            return 0;
        else return GameBase.party.history[GameBase.party.historyCount--];
    }

/*
 * Runs an overworld screen with four jobs. It rolls random encounters and terrain classes from the
 * tile under cursorPos. It drives a multi-step button sequence through lockCount, and draws
 * phase-dependent overlays. It shows a zoomable, scrollable map held in a wrap-around back buffer.
 * For the map, resetScroll or recalcViewport centre the view, and drawBufferSlices fills the
 * buffer in slices. updateScroll then alternates between reading one input and redrawing only the
 * strips that scrolled in, and paintMarkers draws points, crosshair and edge arrows on top.
 * scrollStep is the shared state behind all map geometry: computeScale derives the zoom, tiles per
 * cell and cell size from it.
 */
/*
 * Most state it reads (world, random, areaFormations, iconSet, back buffer, frame counter) is static in
 * GameBase and GameUtil, so several screens may see the same values.
 */

   /**
    * Returns an areaFormations entry (0..255) for the area under the cursor, or -1 when the area table
    * is -1. Each area owns eight consecutive entries, and one is chosen at random.
    */
   private int                pickFormation() {
      int area;
      if (GameBase.party.mapId == 0) {
         if (this.getTile(this.cursorPos[0], this.cursorPos[1]) >= 55 && this.getTile(this.cursorPos[0], this.cursorPos[1]) <= 60) {
            // Unsigned shift clears the sign bit so the remainder is 0 or 1, choosing area 64 or
            // 65.
            area = GameBase.random.nextInt() >>> 1;
            area %= 2;
            area += 64;
         } else if (this.getTile(this.cursorPos[0], this.cursorPos[1]) >= 61 && this.getTile(this.cursorPos[0], this.cursorPos[1]) <= 65) {
            area = 66;
         } else {
            // Areas are 32-by-32 tile blocks, eight per block row. For example, cursor (70, 40)
            // gives 69/32 = 2 plus (40/32) * 8 = 8, so area 10.
            area = this.cursorPos[0] - 1;
            area /= 32;
            area += this.cursorPos[1] / 32 << 3;
         }
      } else {
         area = areaEncounterTable;
      }

      if (area == -1) {
         return -1;
      } else {
         // Area 10 maps to entries 80..87; the low three random bits pick one.
         area = area << 3;
         area += GameBase.random.nextInt() >>> 1 & 7;
         return GameBase.areaFormations[area] & 255;
      }
   }

   /**
    * Classifies the cursor tile into terrain classes 0..6 by tile code range. Worlds other than
    * kind 0 use the single stored areaTerrain.
    */
   private int                getTerrainType() {
      byte type = this.getTile(this.cursorPos[0], this.cursorPos[1]);
      int rt;
      if (GameBase.party.mapId == 0) {

         if (type >= 15 && type <= 23) {
            rt = 1;
         } else if (type >= 24 && type <= 28) {
            rt = 4;
         } else if (type >= 29 && type <= 33) {
            rt = 5;
         } else if (type == 49) {
            rt = 5;
         } else if (type >= 55 && type <= 60) {
            rt = 2;

            // The first rectangle that contains the cursor wins; with no match the class stays 2.
            for(int j = 0; j < tileLayout.length; ++j) {
               if (tileLayout[j][0] <= this.cursorPos[0] && tileLayout[j][2] >= this.cursorPos[0] && tileLayout[j][1] <= this.cursorPos[1] && tileLayout[j][3] >= this.cursorPos[1]) {
                  rt = 3;
                  break;
               }
            }
         } else if (type >= 61 && type <= 65) {
            rt = 6;
         } else {
            rt = 0;
         }
      } else {
         rt = areaTerrain;
      }

      return rt;
   }

   /**
    * Relayouts buttons on a state change unless the current state is 5 or 8, which are handled by
    * battleBoard and menuView after super.onStateChange. It also clears the cursor when state 12 is
    * about to be entered.
    */
   public final void onStateChange() {
      if(this.curState != 5 && this.curState != 8 && this.curState != this.pendingState) {
         this.layoutButtons(this.pendingState);
      }

      if(this.curState != this.pendingState && this.pendingState == 12) {
         GameBase.setCursor(-1, -1);
      }

      super.onStateChange();
      if(this.curState == 5) {
         this.battleBoard.onStateChange();
      } else if(this.curState == 8) {
         this.menuView.onStateChange();
      }

   }

   /**
    * While cursorHold is positive, each call only counts it down. After that, every tenth frame it
    * re-sends a command on slot 0, unless that command or command 0 is blocked.
    */
   private static void tickCooldown() {
      if(cursorHold > 0) {
         --cursorHold;
      } else if(GameUtil.frameCount % 10 == 0) {
         int action;
         if(GameBase.party.mapId == 0) {
            if(GameBase.party.travelMode == 3) {
               action = 12;
            } else if(GameBase.party.travelMode == 2) {
               action = 8;
            } else {
               action = lastAction;
            }
         } else {
            action = lastAction;
         }

         if(action != -1 && !GameBase.isBlocked(0, action) && !GameBase.isBlocked(0, 0)) {
            GameBase.stopSound(0);
            GameBase.sendCommand(0, action);
         }
      }

   }

   /**
    * Decides whether this step starts an encounter. Early exits for tile 38, cell (153, 147),
    * phase 3 or a warp tile leave encounterChance untouched, so those steps neither raise nor
    * reset the odds.
    */
   private boolean            shouldEncounter() {
      boolean encounter = false;
      if (GameBase.party.mapId == 0) {
         if (38 == this.getTile(this.cursorPos[0], this.cursorPos[1])) {
            return false;
         }

         if (this.cursorPos[0] == 153 && this.cursorPos[1] == 147) {
            return false;
         }

         if (GameBase.party.travelMode == 3) {
            return false;
         }

         // Phase 2 caps the threshold at 1, keeping encounters rare there however long the player
         // has walked.
         if (GameBase.party.travelMode == 2 && 1 < this.encounterChance) {
            this.encounterChance = 1;
         }
      }

      if (this.checkWarpTile()) {
         return false;
      }

      // Only the -1 result matters here (an area with no table means no encounter); the roll below
      // is drawn separately.
      int roll = this.pickFormation();
      if (roll == -1) {
         return false;
      }

       // Example: with encounterChance 5, a roll of 3 triggers and resets the threshold to between
       // -5 and -2. A roll of 7 fails and raises it to 6.
       roll = randomInt(100);
      if (roll < this.encounterChance) {
         encounter = true;
         this.encounterChance = -2;
         this.encounterChance -= randomInt(4);
      } else {
         ++this.encounterChance;
         if (15 < this.encounterChance) {
            this.encounterChance = 15;
         }
      }
       return encounter;
   }

   /**
    * Packs strings into rows of four columns stored in lines and returns the next column. Slot 0
    * appends a new row of four empty strings; other slots fill the last row. Passing 0, 1, 2, 3
    * fills one row, and the return wraps back to 0.
    */
   private static int         appendLine(Vector lines, int slot, String text) {
      String[] row;
      if (slot == 0) {
         row = new String[4];

         for (int i = 0; i < row.length; ++i) {
            row[i] = "";
         }

         lines.addElement(row);
      } else {
         // A nonzero slot needs at least one row already in lines; on an empty Vector elementAt
         // throws.
         row = (String[])lines.elementAt(lines.size() - 1);
      }

      row[slot++] = text.trim();
      if (slot == 4) {
         slot = 0;
      }

      return slot;
   }

   private boolean            isStateActive() {
      if(this.lockCount != 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Starts the lockCount sequence at step 1; taskParam later selects the icon that paintOverlay
    * draws in phase 0.
    */
   private void               beginStep(int taskParam) {
      this.lockCount = 1;
      this.taskParam = taskParam;
   }

   /**
    * Advances the sequence by one step per call, so clearing the cursor, requesting a redraw and
    * resetting the choice land on separate calls. lockCount 0 means idle.
    */
   private void               stepState() {
      switch(this.lockCount) {
      case 0:
      default:
         break;
      case 1:
         GameBase.setCursor(-1, -1);
         this.lockCount = 2;
         break;
      case 2:
         this.needsRedraw = true;
         this.lockCount = 3;
         break;
      // Resets the selection to 8 and the animation counters, then lays out buttons for the new
      // state before polling starts.
      case 3:
         this.choice = 8;
         this.doneFlag = false;
         this.animFrame = 0;
         this.colIndex = 0;
         this.mode = 1;
         this.coinCount = 16;
         this.borderSize = 0;
         this.lockCount = 4;
         this.layoutButtons(this.curState);
         break;
      // Polls updateState every call and relayouts only when the choice changes. Reaching 12 sets
      // doneFlag and returns lockCount to 0, ending the sequence.
      case 4:
         int nextChoice;
         if((nextChoice = this.updateState(this.choice, this.animFrame, this.colIndex)) != this.choice) {
            this.choice = nextChoice;
            this.layoutButtons(this.curState);
         }

         if(this.choice == 12) {
            this.doneFlag = true;
            this.mode = 0;
            this.lockCount = 0;
         }
      }

   }

   /**
    * Draws one overlay chosen by world phase. Phase 0 draws nothing for taskParam values other
    * than 0, 1 and 2.
    */
   private void               paintOverlay(Graphics graphics) {
      switch(GameBase.party.travelMode) {
      case 0:
         switch(this.taskParam) {
         case 0:
            GameBase.iconSprite.drawAt(graphics, 17, 120, 160);
            break;
         case 1:
            GameBase.iconSprite.drawAt(graphics, 18, 120, 160);
            break;
         case 2:
            GameBase.iconSprite.drawAt(graphics, 19, 120, 160);
         }
         break;
      case 1:
         objectSprites.drawAnim(graphics, this.cursorPos[2], 0, 112, 154);
         break;
      case 2:
         // Skipped when the stored cell is (153, 147) while stepProgress is 0, the same cell that
         // shouldEncounter also exempts.
         boolean skip = GameBase.party.shipPos[0] == 153 && GameBase.party.shipPos[1] == 147 && this.stepProgress == 0;
         if(skip) {
            break;
         }

         effectSprites.drawAnim(graphics, this.cursorPos[2], this.cardCount, 112, 154);
         break;
      case 3:
         barSprites.drawAnim(graphics, GameBase.party.airshipPos[2], 0, 112, 106);
      }

   }

   /**
    * Returns false while a phase is running so the caller can retry. Otherwise the byte is always
    * consumed, but it becomes lastAction and the result only when loadStep is nonzero.
    */
   private boolean            setScriptMusic() {
      if(this.isPhaseActive()) {
         return false;
      } else {
         // Stored as lastAction so that tickCooldown keeps re-sending it.
         int selection = this.readUnsignedByte();
         if(this.loadStep != 0) {
            lastAction = selection;
            GameBase.setBgm(selection);
            return true;
         } else {
            return true;
         }
      }
   }

   /**
    * Consumes one byte once no phase is running: 60 maps to command 0 on slot 0, and any other
    * value is sent on slot 1.
    */
   private boolean            playScriptSound() {
      if(this.isPhaseActive()) {
         return false;
      } else {
         int selection;
         if((selection = this.readUnsignedByte()) == 60) {
            GameBase.sendCommand(0, 0);
         } else {
            GameBase.sendCommand(1, selection);
         }

         return true;
      }
   }

   /**
    * Same layout as getTile; for example, with mapHeight 100, cell (3, 5) is index 305.
    */
   private void               setTile(int x, int y, int value) {
      this.activeBuffer[x * this.mapHeight + y] = (byte)value;
   }

   /**
    * Returns the signed byte, so stored values above 127 read back negative; the range checks
    * elsewhere only use small codes.
    */
   private byte               getTile(int x, int y) {
      return this.activeBuffer[x * this.mapHeight + y];
   }

   public final void onHide() {
      this.menuView.onHide();
   }

   /**
    * Returns to the closest zoom and recentres. Clearing drawEnabled makes the next updateScroll
    * repaint the whole buffer.
    */
   private void resetScroll() {
      this.scrollStep = 0;
      this.directionMask = 0;
      this.recalcViewport();
      this.drawEnabled = false;
   }

   /**
    * Fills the entire back buffer for the current view in five passes. Pass 0 sets geometry and
    * resets the anchor, passes 1 to 3 draw quarter-width column bands, pass 4 draws the remainder,
    * and pass 5 marks the buffer valid.
    */
   private void drawBufferSlices() {
      boolean done = false;
      for (int i = 0; !done; ++i) {
         // x is computed before pass 0 moves anchorX, but it is only used from pass 1, by which
         // time the anchor is set.
         int step = i - 1;
         int x = this.anchorX + step * (this.tileCountX / 4);

         if(i == 0) {
            this.refreshViewport();
            this.anchorX = this.offsetX / this.cellSize;
            this.anchorY = this.offsetY / this.cellSize;
            this.focusX = this.focusY = 0;
         } else if(i < 4) {
            this.redrawRegion(x, this.anchorY, this.tileCountX / 4, this.tileCountY);
         } else if(i == 4) {
            // The last band absorbs the rounding. For example, tileCountX 242 gives bands of 60 at
            // offsets 0, 60 and 120, then 62 from offset 180.
            this.redrawRegion(x, this.anchorY, this.tileCountX - this.tileCountX / 4 * 3, this.tileCountY);
         } else {
            this.drawEnabled = true;
            done = true;
         }
      }
   }

   /**
    * Centres the view on the stored cell in phase 2, else on the player. Each axis is clamped so
    * the view stays within three tiles beyond either map edge; if the view covers the whole map
    * plus margins, it centres on the map middle.
    */
   private void recalcViewport() {
      this.computeScale();
      int targetCol;
      int targetRow;
      switch(GameBase.party.travelMode) {
      case 2:
         targetCol = GameBase.party.shipPos[0];
         targetRow = GameBase.party.shipPos[1];
         break;
      default:
         targetCol = GameBase.party.position[0];
         targetRow = GameBase.party.position[1];
      }

      // Same as computeScale, repeated here because the centring below needs the size before
      // computeScale's results are used.
      this.viewTilesWide = 1 + (240 * 4 + this.frameDelay3 - 1) / this.frameDelay3;
      this.viewTilesHigh = 1 + (320 * 4 + this.frameDelay3 - 1) / this.frameDelay3;
      // Example: at zoom 4 the view is 241 tiles wide, so a 300-wide map (needing 306 to fit)
      // takes the clamping branch.
      if(this.viewTilesWide >= this.mapWidth + 6) {
         this.viewCol = this.mapWidth / 2;
      } else {
         this.viewCol = targetCol;
         this.computeViewOrigin();
         int shiftX = 0;
         // Example: zoom 4, target column 10 gives offsetX -110 and viewTileX -110, so shiftX is
         // 107 and viewCol becomes 117. That puts the left edge exactly at -3.
         if(this.viewTileX < -3) {
            shiftX = -3 - this.viewTileX;
         } else if(this.viewTileX + this.viewTilesWide > this.mapWidth + 3) {
            shiftX = this.mapWidth + 3 - (this.viewTileX + this.viewTilesWide);
         }

         this.viewCol += shiftX;
      }

      if(this.viewTilesHigh >= this.mapHeight + 6) {
         this.viewRow = this.mapHeight / 2;
      } else {
         this.viewRow = targetRow;
         this.computeViewOrigin();
         int shiftY = 0;
         if(this.viewTileY < -3) {
            shiftY = -3 - this.viewTileY;
         } else if(this.viewTileY + this.viewTilesHigh > this.mapHeight + 3) {
            shiftY = this.mapHeight + 3 - (this.viewTileY + this.viewTilesHigh);
         }

         this.viewRow += shiftY;
      }

      // Recomputed because viewCol/viewRow may have shifted; the edge flags must describe the
      // final origin.
      this.computeViewOrigin();
      this.computeEdgeFlags();
   }

   private void refreshViewport() {
      this.computeScale();
      this.computeViewOrigin();
      this.computeEdgeFlags();
   }

   /**
    * Derives all zoom-dependent geometry from scrollStep. It must run before computeViewOrigin,
    * which uses frameDelay3.
    */
   private void computeScale() {
      this.frameDelay3 = scrollDelays[this.scrollStep];
      this.stepMul = 1;
      this.cellSize = 1;
      // Zoom 2 packs two tiles per pixel (stepMul 2, cellSize 1); zoom 4 is one tile per pixel.
      if(this.frameDelay3 <= 4) {
         this.stepMul = 4 / this.frameDelay3;
      } else {
         this.cellSize = this.frameDelay3 >> 2;
      }

      this.viewTilesWide = 1 + (240 * 4 + this.frameDelay3 - 1) / this.frameDelay3;
      this.viewTilesHigh = 1 + (320 * 4 + this.frameDelay3 - 1) / this.frameDelay3;
      this.mapPixelW = GameUtil.backBuffer.getWidth();
      this.mapPixelH = GameUtil.backBuffer.getHeight();
      this.tileCountX = this.mapPixelW / this.cellSize;
      this.tileCountY = this.mapPixelH / this.cellSize;
      // Farthest cell offset the screen can sit at inside the buffer. Example: a 256-pixel buffer
      // at cellSize 3 gives 85 cells, minus ceil(240/3) = 80, so 5.
      this.maxViewX = this.tileCountX - (240 + this.cellSize - 1) / this.cellSize;
      this.maxViewY = this.tileCountY - (320 + this.cellSize - 1) / this.cellSize;
      this.mapPixelW = this.tileCountX * this.cellSize;
      this.mapPixelH = this.tileCountY * this.cellSize;
   }

   /**
    * Converts the centre tile to pixels and subtracts half the screen. Example: viewCol 50 at zoom
    * 8 gives 100 - 120 = -20 pixels and viewTileX -80 / 8 = -10.
    */
   private void computeViewOrigin() {
      this.offsetX = (this.viewCol * this.frameDelay3 >> 2) - 240 / 2;
      this.offsetY = (this.viewRow * this.frameDelay3 >> 2) - 320 / 2;
      this.viewTileX = (this.offsetX << 2) / this.frameDelay3;
      this.viewTileY = (this.offsetY << 2) / this.frameDelay3;
   }

   /**
    * Sets a bit for each direction where the view edge has not yet reached the three-tile margin;
    * updateScroll only moves in set directions and paintMarkers draws matching arrows.
    */
   private void computeEdgeFlags() {
      this.directionMask = 0;
      if(this.viewTileX > -3) {
         this.directionMask = (byte)(this.directionMask | 1);
      }

      if(this.viewTileX + this.viewTilesWide < this.mapWidth + 3) {
         this.directionMask = (byte)(this.directionMask | 2);
      }

      if(this.viewTileY > -3) {
         this.directionMask = (byte)(this.directionMask | 4);
      }

      if(this.viewTileY + this.viewTilesHigh < this.mapHeight + 3) {
         this.directionMask = (byte)(this.directionMask | 8);
      }

   }

   /**
    * Works in two calls. When unlatched and the buffer is valid it reads one input and latches;
    * the next call brings the buffer up to date and unlatches. With no input the latch is released
    * at once.
    */
   private void updateScroll() {
      if(!this.inputLatch && this.drawEnabled) {
         this.inputLatch = true;
         // Zooming out to a larger scrollDelays entry invalidates the buffer but keeps
         // viewCol/viewRow, so the view stays centred on the same tile.
         if(GameUtil.isPressed(72057594037927936L)) {
            if(this.scrollStep < scrollDelays.length - 1) {
               this.drawEnabled = false;
               ++this.scrollStep;
            }
         } else if(GameUtil.isPressed(144115188075855872L)) {
            // Going below 0 is clamped and recentred without invalidating the buffer. Stepping
            // from 1 to 0 both invalidates and recentres.
            --this.scrollStep;
            if(this.scrollStep >= 0) {
               this.drawEnabled = false;
            }

            if(this.scrollStep <= 0) {
               this.scrollStep = 0;
               this.recalcViewport();
            }
         } else if(GameUtil.isHeld(262400L)) {
            if((this.directionMask & 8) != 0) {
               this.viewRow += this.stepMul * 6;
            }
         } else if(GameUtil.isHeld(131076L)) {
            if((this.directionMask & 4) != 0) {
               this.viewRow -= this.stepMul * 6;
            }
         } else if(GameUtil.isHeld(32784L)) {
            if((this.directionMask & 1) != 0) {
               this.viewCol -= this.stepMul * 6;
            }
         } else if(GameUtil.isHeld(65600L)) {
            if((this.directionMask & 2) != 0) {
               this.viewCol += this.stepMul * 6;
            }
         } else {
            // No recognised input, so the latch opens immediately and the next call reads input
            // again.
            this.inputLatch = false;
         }

         if(!this.drawEnabled) {
            GameBase.setCursor(-1, -1);
         }

      } else {
         // Refreshes offsets for any new zoom or position before comparing them with the buffered
         // anchor.
         this.refreshViewport();

         // redraw only the strips that scrolled into view, or everything if the jump is too large
         boolean redrawFull = !this.drawEnabled;
         if (!redrawFull) {
            // Pixel distance from the buffer's logical left edge to the screen's left edge;
            // negative means the view has moved left past the buffer.
            int deltaX = this.offsetX - this.anchorX * this.cellSize;

            if (deltaX < 0) {
               // Rounds up to whole cells. For example, deltaX -12 at cellSize 2 gives 6 cells,
               // which become the new left columns.
               int tilesMoved = (-deltaX + this.cellSize - 1) / this.cellSize;
               if (tilesMoved >= this.tileCountX) {
                  redrawFull = true;
               } else {
                  this.anchorX -= tilesMoved;
                  this.focusX  -= tilesMoved;
                  if (this.focusX < 0) this.focusX += this.tileCountX;

                  this.redrawRegion(
                          this.anchorX,
                          this.anchorY,
                          tilesMoved,
                          this.tileCountY
                  );
               }
            } else if (deltaX > this.tileCountX * this.cellSize - 240) {
               // Past the right limit the overshoot beyond maxViewX is rounded up to cells. For
               // example, 130 cells of 2 pixels give a threshold of 20 and maxViewX 10, so deltaX
               // 27 moves 4 cells, and the 4 new columns are drawn at the right edge.
               int extraPixels = deltaX - this.maxViewX * this.cellSize;
               int tilesMoved = (extraPixels + (this.cellSize - 1)) / this.cellSize;
               if (tilesMoved >= this.tileCountX) {
                  redrawFull = true;
               } else {
                  this.anchorX += tilesMoved;
                  this.focusX  += tilesMoved;
                  if (this.focusX >= this.tileCountX) this.focusX -= this.tileCountX;

                  this.redrawRegion(
                          this.anchorX + this.tileCountX - tilesMoved,
                          this.anchorY,
                          tilesMoved,
                          this.tileCountY
                  );
               }
            }
         }

         // Skipped once a full redraw is chosen. Otherwise it uses anchorX as already moved above,
         // so new rows span the updated columns.
         if (!redrawFull) {
            int deltaY = this.offsetY - this.anchorY * this.cellSize;
            if (deltaY < 0) {
               int tilesMoved = (-deltaY + this.cellSize - 1) / this.cellSize;
               if (tilesMoved >= this.tileCountY) {
                  redrawFull = true;
               } else {
                  this.anchorY -= tilesMoved;
                  this.focusY  -= tilesMoved;
                  if (this.focusY < 0) this.focusY += this.tileCountY;

                  this.redrawRegion(
                          this.anchorX,
                          this.anchorY,
                          this.tileCountX,
                          tilesMoved
                  );
               }
            } else if (deltaY > this.tileCountY * this.cellSize - 320) {
               int extraPixels = deltaY - this.maxViewY * this.cellSize;
               int tilesMoved = (extraPixels + (this.cellSize - 1)) / this.cellSize;
               if (tilesMoved >= this.tileCountY) {
                  redrawFull = true;
               } else {
                  this.anchorY += tilesMoved;
                  this.focusY  += tilesMoved;
                  if (this.focusY >= this.tileCountY) this.focusY -= this.tileCountY;

                  this.redrawRegion(
                          this.anchorX,
                          this.anchorY + this.tileCountY - tilesMoved,
                          this.tileCountX,
                          tilesMoved
                  );
               }
            }
         }

         // Taken when the buffer was invalid or a jump is at least one full buffer. The buffer is
         // repainted from scratch with the anchor at physical cell 0.
         if (redrawFull) {
            this.anchorX = this.offsetX / this.cellSize;
            this.anchorY = this.offsetY / this.cellSize;

            this.focusX = this.focusY = 0;

            this.redrawRegion(
                    this.anchorX,
                    this.anchorY,
                    this.tileCountX,
                    this.tileCountY
            );
         }

           // Marks the buffer current and reopens input, so the next call reads keys again.
           this.drawEnabled = true;
           this.inputLatch  = false;

           GameBase.setCursor(223, 150);

      }
   }

   /**
    * Draws the map overlay. tileTable points are drawn as two-colour squares (the first nine in
    * one scheme), then a blinking crosshair, flagged markers and the edge arrows.
    */
   private void paintMarkers(Graphics graphics) {
      graphics.setClip(0, 0, 240, 320);
      // Marker grows with zoom: a 1-pixel border around a cellSize-wide fill.
      int markerSize = this.cellSize + 2;

      int color1;
      int color2;
      int markerX;
      int markerY;
      for (int i = 0; i < tileTable.length; ++i) {
         markerX = (tileTable[i][0] * this.frameDelay3 >> 2) - this.offsetX;
         markerY = (tileTable[i][1] * this.frameDelay3 >> 2) - this.offsetY;
         if (i < 9) {
            color1 = 0xFFFFFF;
            color2 = 0xFF00FF;
         } else {
            color1 = 0;
            color2 = 0xFFFF00;
         }

         graphics.setColor(color1);
         graphics.fillRect(markerX - 1, markerY - 1, markerSize, markerSize);
         graphics.setColor(color2);
         graphics.fillRect(markerX, markerY, markerSize - 2, markerSize - 2);
      }

      graphics.setClip(0, 0, 240, 320);
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(0xFFFFFF);

      // Frames 0 to 2 of each 6-frame cycle draw black, the rest white, giving the blink.
      if (GameUtil.frameCount % 6 < 3) {
         graphics.setColor(0);
      }

      int targetCol;
      int targetRow;
      switch (GameBase.party.travelMode) {
         case 2:
            targetCol = GameBase.party.shipPos[0];
            targetRow = GameBase.party.shipPos[1];
            break;
         default:
            targetCol = GameBase.party.position[0];
            targetRow = GameBase.party.position[1];
            break;
      }

      // crosshair at the player position
      int playerX = (targetCol - this.viewTileX) * this.frameDelay3 >> 2;
      int playerY = (targetRow - this.viewTileY) * this.frameDelay3 >> 2;
      graphics.fillRect(playerX - 1, playerY - 3, 1, 3);
      graphics.fillRect(playerX - 1, playerY + 1, 1, 3);
      graphics.fillRect(playerX + 1, playerY - 3, 1, 3);
      graphics.fillRect(playerX + 1, playerY + 1, 1, 3);
      graphics.fillRect(playerX - 3, playerY - 1, 3, 1);
      graphics.fillRect(playerX + 1, playerY - 1, 3, 1);
      graphics.fillRect(playerX - 3, playerY + 1, 3, 1);
      graphics.fillRect(playerX + 1, playerY + 1, 3, 1);

      // Drawn only while world flag 16 is set; the enemy marker below likewise needs flag 26.
      int npcCol = GameBase.party.shipPos[0];
      int npcRow = GameBase.party.shipPos[1];
      int npcX = (npcCol - this.viewTileX) * this.frameDelay3 >> 2;
      int npcY = (npcRow - this.viewTileY) * this.frameDelay3 >> 2;
      if (GameBase.party.flags[16]) {
         graphics.setColor(0xFFFFFF);
         if (GameUtil.frameCount % 6 < 3) {
            graphics.setColor(0xFF0000);
         }
         graphics.fillRect(npcX - 1, npcY - 1, 3, 3);
      }

      int enemyCol = GameBase.party.airshipPos[0];
      int enemyRow = GameBase.party.airshipPos[1];
      int enemyX = (enemyCol - this.viewTileX) * this.frameDelay3 >> 2;
      int enemyY = (enemyRow - this.viewTileY) * this.frameDelay3 >> 2;
      if (GameBase.party.flags[26]) {
         graphics.setColor(0xFFFFFF);
         if (GameUtil.frameCount % 6 < 3) {
            graphics.setColor(0xFF);
         }
         graphics.fillRect(enemyX - 1, enemyY - 1, 3, 3);
      }

      // Triangle wave over 10 frames: 0, 1, 2, 3, 4, 4, 3, 2, 1, 0, used to slide the arrows in
      // and out by a few pixels.
      int slide = GameUtil.frameCount % 10 > 4 ? 9 - GameUtil.frameCount % 10 : GameUtil.frameCount % 10;
      // Arrows appear only for directions the view can still scroll, as set by computeEdgeFlags.
      if (this.directionMask != 0) {
         if ((this.directionMask & 2) != 0) {
            GameBase.iconSprite.drawAt(graphics, 23, 0 - slide + 240 - 5 - GameBase.iconSprite.cellWidth(16), 160);
         }

         if ((this.directionMask & 1) != 0) {
            GameBase.iconSprite.drawAt(graphics, 22, slide + 5, 160);
         }

         if ((this.directionMask & 4) != 0) {
            GameBase.iconSprite.drawAt(graphics, 16, 120, slide + 5);
         }

         if ((this.directionMask & 8) != 0) {
            GameBase.iconSprite.drawAt(graphics, 15, 120, 0 - slide + 320 - 5 - GameBase.iconSprite.cellWidth(15));
         }
      }

      graphics.setClip(0, 0, 240, 320);
   }

   /**
    * Copies part of the back buffer to the screen through a clip rectangle; anchor 20 is
    * Graphics.TOP | Graphics.LEFT. A height of zero or less draws nothing.
    */
   private static void        drawClippedImage(int x, int y, int width, int height, int imageX, int imageY, Graphics graphics) {
      if(height <= 0) {
         return;
      }

      graphics.setClip(x, y, width, height);
      graphics.drawImage(GameUtil.backBuffer, imageX, imageY, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Fills a rectangle, splitting it at 240 pixels across and 320 down into up to four fillRect
    * calls.
    */
   private static void        fillWrapped(Graphics graphics, int x, int y, int width, int height) {
      if(width <= 240) {
         if(height <= 320) {
            graphics.fillRect(x, y, width, height);
         } else {
            graphics.fillRect(x, y, width, 320);
            graphics.fillRect(x, y + 320, width, height - 320);
         }
      } else if(height <= 320) {
         graphics.fillRect(x, y, 240, height);
         graphics.fillRect(x + 240, y, width - 240, height);
      } else {
         graphics.fillRect(x, y, 240, 320);
         graphics.fillRect(x + 240, y, width - 240, 320);
         graphics.fillRect(x, y + 320, 240, height - 320);
         graphics.fillRect(x + 240, y + 320, width - 240, height - 320);
      }

   }

   // the back buffer wraps around; focusX/focusY mark where anchorX/anchorY sit in it
   private void               redrawRegion(int startX, int startY, int countX, int countY) {
      // Clears, then redraws, a block of map cells given in logical buffer coordinates. Callers
      // pass start cells at or after anchorX/anchorY, so the modulo operands below stay
      // non-negative.
      Graphics offscreen = GameUtil.offscreen;
      int endX = startX + countX;
      int endY = startY + countY;
      if(startX < endX && startY < endY) {

         // Logical to physical: shift by focus minus anchor and wrap. For example, tileCountX 100,
         // anchor 40, focus 90 and start 45 give (45 + 50) % 100 = 95.
         int srcX = (startX + (this.focusX - this.anchorX)) % this.tileCountX * this.cellSize;
         int srcY = (startY + (this.focusY - this.anchorY)) % this.tileCountY * this.cellSize;
         offscreen.setClip(0, 0, this.mapPixelW, this.mapPixelH);
         int srcEndX = srcX + countX * this.cellSize;
         int srcEndY = srcY + countY * this.cellSize;
         // The region is first filled with colour 0x0000FF. It is split at the buffer's right and
         // bottom edges, so a block crossing the wrap point becomes up to four fills.
         offscreen.setColor(255);
         if (srcEndX <= this.mapPixelW) {
            if (srcEndY <= this.mapPixelH) {
               fillWrapped(offscreen, srcX, srcY, srcEndX - srcX, srcEndY - srcY);
            } else {
               fillWrapped(offscreen, srcX, srcY, srcEndX - srcX, this.mapPixelH - srcY);
               fillWrapped(offscreen, srcX, 0, srcEndX - srcX, srcEndY - this.mapPixelH);
            }
         } else if (srcEndY <= this.mapPixelH) {
            fillWrapped(offscreen, srcX, srcY, this.mapPixelW - srcX, srcEndY - srcY);
            fillWrapped(offscreen, 0, srcY, srcEndX - this.mapPixelW, srcEndY - srcY);
         } else {
            fillWrapped(offscreen, srcX, srcY, this.mapPixelW - srcX, this.mapPixelH - srcY);
            fillWrapped(offscreen, 0, srcY, srcEndX - this.mapPixelW, this.mapPixelH - srcY);
            fillWrapped(offscreen, srcX, 0, this.mapPixelW - srcX, srcEndY - this.mapPixelH);
            fillWrapped(offscreen, 0, 0, srcEndX - this.mapPixelW, srcEndY - this.mapPixelH);
         }

         // Single-column and single-row strips use one loop; the general case nests columns and
         // rows. Every destination wraps at the buffer edge, and tile coordinates are cell indices
         // times stepMul.
         if(countX == 1) {
            int destY = srcY;

            for(int row = startY; row < endY; ++row) {
               if(destY >= this.mapPixelH) {
                  destY -= this.mapPixelH;
               }

               this.drawTile2(offscreen, startX * this.stepMul, row * this.stepMul, srcX, destY);
               destY += this.cellSize;
            }
         } else if(countY == 1) {
            int destX = srcX;

            for(int col = startX; col < endX; ++col) {
               if(destX >= this.mapPixelW) {
                  destX -= this.mapPixelW;
               }

               this.drawTile2(offscreen, col * this.stepMul, startY * this.stepMul, destX, srcY);
               destX += this.cellSize;
            }
         } else {
            int destX = srcX;

            for(int col = startX; col < endX; ++col) {
               if(destX >= this.mapPixelW) {
                  destX -= this.mapPixelW;
               }

               int destY = srcY;

               for(int row = startY; row < endY; ++row) {
                  if(destY >= this.mapPixelH) {
                     destY -= this.mapPixelH;
                  }

                  this.drawTile2(offscreen, col * this.stepMul, row * this.stepMul, destX, destY);
                  destY += this.cellSize;
               }

               destX += this.cellSize;
            }

         }
      }
   }

/*
 * Draws a tile map in two ways: as flat coloured squares per cell, or as 16-pixel tileset tiles
 * drawn into a shared 256×336 offscreen buffer. That buffer works as a ring of 16 columns by 21
 * rows. createBuffer must run before drawTiled, which draws a rectangle of map cells into their
 * scrolled slots in the ring. drawBuffer then copies clipped parts of the buffer to the screen.
 * setWrapping copies the map size into static bounds so tile coordinates can wrap, and drawTile
 * shows a fixed outside tile beyond those bounds.
 */

    private void drawParticle(Graphics graphics, int x, int y, int sx, int sy) {
        // Cells outside the map draw nothing; otherwise the colour depends only on the range that
        // holds the tile value.
        if(x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
            byte particle;
            if((particle = getTile(x, y)) <= 14)
                graphics.setColor(4172095);
            else if(15 <= particle && particle <= 23)
                graphics.setColor(2125360);
            else if(24 <= particle && particle <= 28)
                graphics.setColor(10469311);
            else if(29 <= particle && particle <= 33)
                graphics.setColor(16762722);
            else if(34 <= particle && particle <= 54)
                graphics.setColor(15790320);
            else if(55 <= particle && particle <= 60)
                graphics.setColor(4376575);
            else if(66 <= particle && particle <= 74)
                graphics.setColor(13074239);
            else if(75 <= particle)
                graphics.setColor(15790320);
            else {
                // Tiles 61..65 are only drawn where a neighbour lies outside that range
                boolean outline = false;
                int dt = stepMul;
                // Neighbours beyond the map edge do not count, so a cell bordered only by the edge
                // and by other 61..65 tiles is skipped.
                if((x + dt) < mapWidth && (getTile(x + dt, y) < 61 || 65 < (getTile(x + dt, y)))) {
                    outline = true;
                }
                if(!outline && x - dt >= 0 && (getTile(x - dt, y) < 61 || 65 < (getTile(x - dt, y)))) {
                    outline = true;
                }
                if(!outline && y + dt < mapHeight && (getTile(x, y + dt) < 61 || 65 < (getTile(x, y + dt)))) {
                    outline = true;
                }
                if(!outline && y - dt >= 0 && (getTile(x, y - dt) < 61 || 65 < (getTile(x, y - dt)))) {
                    outline = true;
                }
                if(!outline) {
                    return;
                }
                graphics.setColor(5939455);
            }

            graphics.fillRect(sx, sy, cellSize, cellSize);
        }

    }
    private void drawTile2(Graphics graphics, int x, int y, int sx, int sy) { drawParticle(graphics, x, y, sx, sy); }

    static void createBuffer() {
        if(bufferImage == null) {
            // Created only once; 256×336 holds 16×21 tiles of 16 pixels.
            bufferImage = Image.createImage(256, 336);
            bufferGraphics = bufferImage.getGraphics();
        }
    }

    private void setWrapping(boolean wrapXFlag, boolean wrapYFlag) {
        wrapWidth = mapTilesW = mapWidth;
        wrapHeight = mapHeightSaved = mapHeight;
        tilesBuffered = false;
        wrapX = wrapXFlag;
        wrapY = wrapYFlag;
    }

    private void drawTiled(int x, int y, int dx, int dy) {
        int endX = x + dx;
        int endY = y + dy;
        if(x < endX && y < endY) {
            bufferGraphics.setClip(0, 0, 256, 336);
            // The modulo runs before the shift, turning slot 0..15 into a pixel offset; for
            // example x=18 with no scroll difference gives (18%16)<<4 = 32.
            int startScreenX = (x + (scrollX2 - lastScrollX)) % 16 << 4;
            int startScreenY = (y + (scrollY2 - lastScrollY)) % 21 << 4;
            // With wrapping, start and stop shift by the same multiple of wrapWidth; for example
            // wrapWidth 20, x 38 and dx 4 give startX 18 and stopX 22.
            int offsetX = wrapX ? x - x % wrapWidth : 0;
            int stopX = endX - offsetX;
            int startX = x - offsetX;
            int offsetY = wrapY ? y - y % wrapHeight : 0;
            int stopY = endY - offsetY;
            int startY = y - offsetY;
            // Keeps the unwrapped row stop so that each column in the grid case starts again from
            // it, since the inner loop lowers its own copy.
            int initialStopY = stopY;
            int py;
            int px;
            int tx;
            // Draws a single column; in this branch the loop variable counts rows.
            if(dx == 1) {
                py = startScreenY;

                for(tx = startY; tx < stopY; ++tx) {
                    // Crossing the map edge restarts at row 0 and lowers the stop by the same
                    // amount, so dy rows are still drawn; with wrapHeight 20, startY 18 and stopY
                    // 22 draw rows 18, 19, 0 and 1.
                    if(wrapY && tx == wrapHeight) {
                        tx = 0;
                        stopY -= wrapHeight;
                    }

                    // One subtraction is enough for the ring because py starts below 336 and grows
                    // by 16.
                    if(py >= 336) {
                        py -= 336;
                    }

                    this.drawTile(bufferGraphics, startX, tx, startScreenX, py);
                    py += 16;
                }
            } else if(dy == 1) {
                px = startScreenX;

                for(tx = startX; tx < stopX; ++tx) {
                    if(wrapX && tx == wrapWidth) {
                        tx = 0;
                        stopX -= wrapWidth;
                    }

                    if(px >= 256) {
                        px -= 256;
                    }

                    this.drawTile(bufferGraphics, tx, startY, px, startScreenY);
                    px += 16;
                }
            } else {
                px = startScreenX;

                for(tx = startX; tx < stopX; ++tx) {
                    if(wrapX && tx == wrapWidth) {
                        tx = 0;
                        stopX -= wrapWidth;
                    }

                    if(px >= 256) {
                        px -= 256;
                    }

                    py = startScreenY;
                    int rowStop = initialStopY;

                    for(int ty = startY; ty < rowStop; ++ty) {
                        if(wrapY && ty == wrapHeight) {
                            ty = 0;
                            rowStop -= wrapHeight;
                        }

                        if(py >= 336) {
                            py -= 336;
                        }

                        this.drawTile(bufferGraphics, tx, ty, px, py);
                        py += 16;
                    }

                    px += 16;
                }
            }
        }
    }

    private static void drawBuffer(int cx, int cy, int cw, int ch, int x, int y, Graphics c) {
        // A zero or negative height draws nothing.
        if(ch <= 0) return;
        setClip(cx, cy, cw, ch, c);
        // The whole buffer is drawn at x, y, and the clip limits which part of it shows.
        c.drawImage(bufferImage, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private static void setClip(int cx, int cy, int cw, int ch, Graphics c) {
        c.setClip(cx, cy, cw, ch);
    }

    private void drawTile(Graphics graphics, int x, int y, int sx, int sy) {
        byte tile;
        // Coordinates outside the wrap bounds show the current level's outside tile instead of
        // reading the map.
        if(x >= 0 && x < wrapWidth && y >= 0 && y < wrapHeight)
            tile = getTile(x, y);
        else
            tile = cellTypes[GameBase.party.mapId];
        // The tileset is 16 tiles wide, so tile 37 sits at column 5, row 2, which is a pixel
        // offset of 80, 32.
        int dy = tile / 16 << 4;
        int dx = tile % 16 << 4;
        graphics.setClip(sx, sy, 16, 16);
        // The whole tileset is drawn shifted by that offset under a 16×16 clip, so only the one
        // tile shows at sx, sy.
        graphics.drawImage(bgImages[GameBase.party.layer], sx - dx, sy - dy, Graphics.TOP | Graphics.LEFT);
    }
}
