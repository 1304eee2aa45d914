/*
 * Runs a small stack-based script interpreter, checks tile movement and collisions, opens dialog
 * boxes and changes level, and draws the scrolling tile map from a ring-buffered tile cache. The
 * script handlers read their operands inline with readUnsignedByte, readByte and readShort.
 * Multi-frame handlers step through the shared phase field and return false while they still need
 * frames, then true once finished. entityFlags with stackTop is the operand stack that handlers
 * pass values on. The static lastScroll, scroll2 and wrap fields hold the tile cache window
 * between renderMap calls, and markDirty, refreshTile and dirty decide whether a frame is redrawn
 * fully or scrolled.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameBase {
    private static short[][] tileTable;
    private int blinkCounter;
    private int mapWidth;
    private int mapHeight;
    /**
     * Player cell as used here: index 0 is x, index 1 is y, index 2 is the facing direction read
     * by isBlockedAhead and written by loadFacing and loadLevel.
     */
    private int[] cursorPos;

    private static Sprite objectSprites;
    private static Sprite effectSprites;
    private int facing;
    /**
     * A fixed occupied cell, starting at (37, 53), that canMoveTo never accepts as a destination.
     */
    private int cursorX_1 = 37;
    private int cursorY_1 = 53;
    private int cursorX2;
    private int cursorY2;

    private int viewX;
    private boolean moveStarted = false;

    private int actionX = 0;
    private int actionY = 0;

    private int barHeight;
    private boolean introDone = false;
    private boolean actionLocked = false;
    private int frameDelay = 4;
    private int counter;
    private boolean needsRedraw = false;
    private int scrollX = 0;
    private int scrollY = 0;

    private int entityCount;
    private int[] entityActive;

    private int[] actorTileX;
    private int[] actorTileY;

    private int[] actorSprites;

    private int[] entityHomeX;
    private int[] entityHomeY;
    private int[] blockX;
    private int[] blockY;

    private int loadStep;
    /**
     * When this is 1, isBlockedAhead treats tile 80 in front of the player as blocking.
     */
    private static int flagMode;

    private boolean paused;
    private int phase;
    private boolean cleared;
    private boolean cachedLevelFlag;

    private boolean closedFlag;
    private boolean anchorPending;
    /**
     * Index of the top element of the operand stack kept in entityFlags; -1 means the stack is
     * empty.
     */
    private int stackTop = -1;
    /**
     * Doubles as the 100-slot operand stack for the script handlers (push and simplify).
     */
    private int[] entityFlags = new int[100];
    /**
     * Frames left in the current step animation; renderMap counts it down and offsets the view
     * while it is above zero.
     */
    private int moveFrames = 0;
    private int moveStep = 0;
    private int playerCellX;

    private int playerCellY;
    private int facing2 = 0;
    private static boolean soundEnabled;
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
     * Tile sheets indexed by party.imageIndex; drawPointer cuts 16x16 tiles from them, 16 tiles
     * per row.
     */
    private static Image[] bgImages = new Image[2];
    private static Menu audio;
    private int frameDelay3 = 4;
    /**
     * Map tile column and row at the top-left of the cached 16x21-tile buffer; scrollX2 and
     * scrollY2 give where that tile sits inside the ring buffer.
     */
    private static int lastScrollX;

    private static int lastScrollY;
    private static int scrollX2;
    private static int scrollY2;
    private static int mapTilesW;
    private static int mapHeightSaved;
    /**
     * While false, the next renderMap always does a full buffer redraw; renderMap sets it true
     * after every frame.
     */
    static boolean dirty;
    private static boolean wrapX = false;
    private static boolean wrapY = false;

    /**
     * Pixel position of the screen's top-left corner in map space, recomputed on every renderMap
     * call.
     */
    private static int viewX2;
    private static int viewY2;

    /**
     * Pops the right operand (the top of the stack) first and then the left one, so order matters
     * for 1 and 3 and for the comparisons. Example: push 7, push 3, op 1 gives 7 - 3 = 4 and op 3
     * gives 2. Comparisons 6 to 9 put the top value on the left, so op 8 with the same stack tests
     * 3 > 7 and pushes 0. A zero divisor in op 3 throws ArithmeticException. An unknown op still
     * consumes both operands and pushes nothing.
     */
    private boolean executeArithmetic() {
        int op = this.readUnsignedByte();
        int right = this.simplify();
        int left = this.simplify();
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
        int value = this.simplify();
        int column;
        int index;
        switch (this.readUnsignedByte()) {
            case 1:
                index = this.readUnsignedByte();
                column = this.readUnsignedByte();
                GameBase.party.grid[index][column] = (short) value;
                break;
            case 2:
                index = this.readUnsignedByte();
                GameBase.party.values[index] = (short) value;
                break;
            case 3:
                GameBase.party.mode = (byte) value;
                break;
            case 4:
                GameBase.party.timer = value;
                break;
            case 5:
                GameBase.party.coins = value;
                break;
            case 6:
                GameBase.party.health = value;
                break;
            case 7:
                index = this.readUnsignedByte();
                GameBase.party.vars[index] = value;
                break;
            case 8:
                GameBase.party.mapId = (short) value;
                break;
            case 9:
                index = this.readUnsignedByte();
                GameBase.party.counters[index] = value;
                break;
            case 10:
                this.cursorPos[2] = (short) value;
                break;
            case 11:
                index = this.readUnsignedByte();
                GameBase.party.regs[index] = value;
                break;
            case 12:
                index = this.readUnsignedByte();
                GameBase.party.pos[index] = value;
                break;
            case 13:
                GameBase.party.difficulty = (short) value;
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
     * the top index is already past 99.
     */
    private boolean push(int value) {
        if (99 < this.stackTop) return false;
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
    private int simplify() {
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
     * A cell must pass isPassable and must not be the player cell, the fixed cell (cursorX_1,
     * cursorY_1) or the current or home cell of any active entity. Tiles 13 and 14 and any cell
     * listed in blockX/blockY also block. skipIndex keeps an entity from blocking its own move,
     * and a value outside the entity range skips none.
     */
    private boolean canMoveTo(int x, int y, int skipIndex) {
        if (!this.isPassable(x, y)) return false;
        if (this.cursorPos[0] == x && this.cursorPos[1] == y) return false;
        if (this.cursorX_1 == x && this.cursorY_1 == y) return false;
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
     * Each of maps 0, 10 and 18 has one tile id that always passes. At difficulty 1 or below, a
     * tile passes when its id is below blinkCounter, or otherwise when isTriggerAt accepts the
     * cell. At difficulty 3 and above every cell passes. At difficulty 2 only tiles 5 to 9 and 61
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

        if (GameBase.party.difficulty <= 1) {
            if (this.getTile(x, y) < this.blinkCounter) return true;
            return isTriggerAt(x, y);
        } else if (GameBase.party.difficulty != 2) return true;
        return 61 <= this.getTile(x, y) && this.getTile(x, y) <= 65 ||
                5 <= this.getTile(x, y) && this.getTile(x, y) <= 9 ||
                GameBase.party.flags[43] && this.getTile(x, y) == 57;
    }

    /**
     * In phase 0 it reads the target cell, starts the move, sets stopAll to 3 and returns false.
     * Every later call in phase 1 returns true, and nothing here sets phase back to 0.
     */
    private boolean beginMove() {
        switch (this.phase) {
            case 0:
                this.actionX = this.readUnsignedByte();
                this.actionY = this.readUnsignedByte();
                this.moveStarted = true;
                this.counter = 0;
                stopAll = 3;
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
                // Stage 0 clears party.lastEntity. Going to a different stage while
                // cachedLevelFlag is false first pushes four history entries (map id, x, y, image
                // index), so a return can read them back in reverse order.
                if (stageId == 0) {
                    GameBase.party.lastEntity = -1;
                } else if (!this.cachedLevelFlag && GameBase.party.mapId != stageId) {
                    pushHistory(GameBase.party.mapId);
                    pushHistory((short) this.cursorPos[0]);
                    pushHistory((short) this.cursorPos[1]);
                    pushHistory(GameBase.party.imageIndex);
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
                this.setupStage();
                // Maps 0, 17 and 62 wrap horizontally, and only 0 and 62 also wrap vertically.
                this.setWrapping(GameBase.party.mapId == 0 || GameBase.party.mapId == 17 || GameBase.party.mapId == 62,
                        GameBase.party.mapId == 0 || GameBase.party.mapId == 62);
                saveProgress();
                this.loadStep = 1;
                this.cachedLevelFlag = false;
                this.closedFlag = false;
                this.cleared = false;
                return true;
        }
    }

    /**
     * Saves only when options[5] is 1. Any exception is swallowed and reported as false, so a
     * failed save never stops the level load.
     */
    private static boolean saveProgress() {
        try {
            if (GameBase.options[5] == 1) GameBase.loadState(GameBase.party, 3);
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
                    GameBase.setLayer(1);
                    GameBase.drawWindow(0, 146, 279, 53, 40, 16416L, 16416L, 0);
                    this.textId = this.readShort();
                    // The second bank holds the same kind of strings 766 ids further on.
                    if (secondBank) this.textId += 766;

                    this.currentText = GameBase.getString(this.textId);
                    byte[] bytes = GameUtil.encode(this.currentText);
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
                            int wordWidth = GameUtil.measureWidth(bytes, wordStart, pos - 1);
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
                this.layoutButtons(imageIndex);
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
     * Matches the given cell against the cell stored in party.pos[0] and party.pos[1].
     */
    private static boolean isExitTile(int x, int y) {
        if (!isSpecialFlagSet()) return false;
        return x == GameBase.party.pos[0] && y == GameBase.party.pos[1];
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
            // While frameDelay is below 5, difficulty 3 blocks everything ahead. Otherwise the
            // result depends on isExitTile for party.vars[0] and party.vars[1], not on the cell
            // ahead.
            if (GameBase.party.difficulty == 3) return true;
            return isExitTile(GameBase.party.vars[0], GameBase.party.vars[1]);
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
        if (dirty && !this.needsRedraw) {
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
        dirty = true;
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
            int screenX = 112 - ((this.cursorPos[0] << 4) - (this.facing * this.scrollX << 4) / 16);
            int screenY = 160 - ((this.cursorPos[1] << 4) - (this.facing * this.scrollY << 4) / 16);
            screenX += 2448;
            screenY += 2352;
            if (screenX < 0) screenX += this.mapWidth << 4;

            if (this.mapWidth << 4 <= screenX) screenX -= this.mapWidth << 4;

            if (screenY < 0) screenY += this.mapHeight << 4;

            if (this.mapHeight << 4 <= screenY) screenY -= this.mapHeight << 4;

            // The tile id picks a 16x16 cell from a sheet 16 tiles wide, so tile 37 comes from
            // column 5, row 2. Anchor 20 is TOP | LEFT.
            graphics.drawRegion(bgImages[GameBase.party.imageIndex], this.getTile(tileX, tileY) % 16 << 4,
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
     * Raises difficulty 0 to 1; isPassable treats both alike, since both are at or below 1.
     */
    private static void ensureDifficulty() {
        if (GameBase.party.difficulty == 0) GameBase.party.difficulty = 1;
    }
}
