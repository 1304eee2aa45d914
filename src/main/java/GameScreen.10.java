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
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Most state it reads (world, random, tileTypes, iconSet, back buffer, frame counter) is static in
 * GameBase and GameUtil, so several screens may see the same values.
 */
public final class GameScreen extends GameBase {
   private int                colIndex;
   private int                choice;
   private int                animFrame;
   private int                taskParam;
   private int                lastPaintedState;

   private BattleMenuScreen   menuView;
   private Panel              battleBoard;

   private boolean            doneFlag;

   public static int          cursorHold;

   private static Menu        audio;

   private boolean            anchorPending;

   private int                lockCount;

   private boolean            inputLatch = false;

   /**
    * Encounter threshold compared with randomInt(100) in shouldEncounter. It grows by one per
    * failed roll up to 15, and drops to -2 minus randomInt(4) after an encounter, so starting at
    * -4 delays the first chance.
    */
   private int                encounterChance = -4;

   private static int         flagMode;

   private static int         areaTerrain;

   private static int         areaEncounterTable;

   private static int         globalCounter;

   private static int         areaMode;

   private int                coinCount;

   private static int         lastAction;

   private int                lockCount2;

   private boolean            moveStarted;

   private int                cardCount;

   private int                loadStep;

   private int[]              cachedCellMeta;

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
   private int                mapPixelW;
   private int                mapPixelH;
   /**
    * Elements 0 and 1 are the tile column and row that the terrain and encounter checks read;
    * element 2 is used as a sprite frame in paintOverlay.
    */
   private int[]              cursorPos;

   private int[]              actorPalettes;

   private int[]              dirtyCols;
   private int[]              dirtyRows;

   private int                mode;

   private int                mapHeight;

   private int[]              entityStep;

   private boolean            needsRedraw = false;

   private static Sprite      barSprites;
   private static Sprite      objectSprites;

   private boolean[]          actorLocked;
   private int                mapWidth;

   private int                facing;
   private int                borderSize;

   private static int         panLimitX;

   private static short[][]   tileTable;

   private static Sprite     effectSprites;

   private boolean           inEncounter = false;

   private int               viewCol = 0;
   private int               viewRow = 0;
   private int               scrollStep = 0;
   // map zoom levels, in quarter pixels per tile
   private static int        scrollDelays[] = new int[] { 2, 4, 8, 12, 16 };
   private int               frameDelay2 = 4;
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
   // scroll directions still open: 1 left, 2 right, 4 up, 8 down
   private byte              directionMask;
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

   /**
    * Returns a tileTypes entry (0..255) for the area under the cursor, or -1 when the area table
    * is -1. Each area owns eight consecutive entries, and one is chosen at random.
    */
   private int                pickRandomTile() {
      int area;
      if (GameBase.world.kind == 0) {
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
         return GameBase.tileTypes[area] & 255;
      }
   }

   /**
    * Classifies the cursor tile into terrain classes 0..6 by tile code range. Worlds other than
    * kind 0 use the single stored areaTerrain.
    */
   private int                getTerrainType() {
      byte type = this.getTile(this.cursorPos[0], this.cursorPos[1]);
      int rt;
      if (GameBase.world.kind == 0) {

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
    * battleBoard and menuView after super.update2. It also clears the cursor when state 12 is
    * about to be entered.
    */
   public final void update2() {
      if(this.currentState != 5 && this.currentState != 8 && this.currentState != this.stopAll) {
         this.layoutButtons(this.stopAll);
      }

      if(this.currentState != this.stopAll && this.stopAll == 12) {
         GameBase.setCursor(-1, -1);
      }

      super.update2();
      if(this.currentState == 5) {
         this.battleBoard.onStateChange();
      } else if(this.currentState == 8) {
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
         if(GameBase.world.kind == 0) {
            if(GameBase.world.phase == 3) {
               action = 12;
            } else if(GameBase.world.phase == 2) {
               action = 8;
            } else {
               action = lastAction;
            }
         } else {
            action = lastAction;
         }

         if(action != -1 && !GameBase.isBlocked(0, action) && !GameBase.isBlocked(0, 0)) {
            GameBase.resetSlot(0);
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
      if (GameBase.world.kind == 0) {
         if (38 == this.getTile(this.cursorPos[0], this.cursorPos[1])) {
            return false;
         }

         if (this.cursorPos[0] == 153 && this.cursorPos[1] == 147) {
            return false;
         }

         if (GameBase.world.phase == 3) {
            return false;
         }

         // Phase 2 caps the threshold at 1, keeping encounters rare there however long the player
         // has walked.
         if (GameBase.world.phase == 2 && 1 < this.encounterChance) {
            this.encounterChance = 1;
         }
      }

      if (this.checkWarpTile()) {
         return false;
      }

      // Only the -1 result matters here (an area with no table means no encounter); the roll below
      // is drawn separately.
      int roll = this.pickRandomTile();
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
         this.layoutButtons(this.currentState);
         break;
      // Polls updateState every call and relayouts only when the choice changes. Reaching 12 sets
      // doneFlag and returns lockCount to 0, ending the sequence.
      case 4:
         int nextChoice;
         if((nextChoice = this.updateState(this.choice, this.animFrame, this.colIndex)) != this.choice) {
            this.choice = nextChoice;
            this.layoutButtons(this.currentState);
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
      switch(GameBase.world.phase) {
      case 0:
         switch(this.taskParam) {
         case 0:
            GameBase.iconSet.drawFrame(graphics, 17, 120, 160);
            break;
         case 1:
            GameBase.iconSet.drawFrame(graphics, 18, 120, 160);
            break;
         case 2:
            GameBase.iconSet.drawFrame(graphics, 19, 120, 160);
         }
         break;
      case 1:
         objectSprites.draw(graphics, this.cursorPos[2], 0, 112, 154);
         break;
      case 2:
         // Skipped when the stored cell is (153, 147) while facing is 0, the same cell that
         // shouldEncounter also exempts.
         boolean flag = GameBase.world.lastCell[0] == 153 && GameBase.world.lastCell[1] == 147 && this.facing == 0;
         if(flag) {
            break;
         }

         effectSprites.draw(graphics, this.cursorPos[2], this.cardCount, 112, 154);
         break;
      case 3:
         barSprites.draw(graphics, GameBase.world.enemyPos[2], 0, 112, 106);
      }

   }

   /**
    * Returns false while a phase is running so the caller can retry. Otherwise the byte is always
    * consumed, but it becomes lastAction and the result only when loadStep is nonzero.
    */
   private boolean            confirmSelection() {
      if(this.isPhaseActive()) {
         return false;
      } else {
         // Stored as lastAction so that tickCooldown keeps re-sending it.
         int selection = this.readUnsignedByte();
         if(this.loadStep != 0) {
            lastAction = selection;
            GameBase.setResult(selection);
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
   private boolean            handleMenuChoice() {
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

   public final void enterSubScreen() {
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
      switch(GameBase.world.phase) {
      case 2:
         targetCol = GameBase.world.lastCell[0];
         targetRow = GameBase.world.lastCell[1];
         break;
      default:
         targetCol = GameBase.world.playerPos[0];
         targetRow = GameBase.world.playerPos[1];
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
      switch (GameBase.world.phase) {
         case 2:
            targetCol = GameBase.world.lastCell[0];
            targetRow = GameBase.world.lastCell[1];
            break;
         default:
            targetCol = GameBase.world.playerPos[0];
            targetRow = GameBase.world.playerPos[1];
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
      int npcCol = GameBase.world.lastCell[0];
      int npcRow = GameBase.world.lastCell[1];
      int npcX = (npcCol - this.viewTileX) * this.frameDelay3 >> 2;
      int npcY = (npcRow - this.viewTileY) * this.frameDelay3 >> 2;
      if (GameBase.world.flags[16]) {
         graphics.setColor(0xFFFFFF);
         if (GameUtil.frameCount % 6 < 3) {
            graphics.setColor(0xFF0000);
         }
         graphics.fillRect(npcX - 1, npcY - 1, 3, 3);
      }

      int enemyCol = GameBase.world.enemyPos[0];
      int enemyRow = GameBase.world.enemyPos[1];
      int enemyX = (enemyCol - this.viewTileX) * this.frameDelay3 >> 2;
      int enemyY = (enemyRow - this.viewTileY) * this.frameDelay3 >> 2;
      if (GameBase.world.flags[26]) {
         graphics.setColor(0xFFFFFF);
         if (GameUtil.frameCount % 6 < 3) {
            graphics.setColor(0xFF);
         }
         graphics.fillRect(enemyX - 1, enemyY - 1, 3, 3);
      }

      // Triangle wave over 10 frames: 0, 1, 2, 3, 4, 4, 3, 2, 1, 0, used to slide the arrows in
      // and out by a few pixels.
      int blink = GameUtil.frameCount % 10 > 4 ? 9 - GameUtil.frameCount % 10 : GameUtil.frameCount % 10;
      // Arrows appear only for directions the view can still scroll, as set by computeEdgeFlags.
      if (this.directionMask != 0) {
         if ((this.directionMask & 2) != 0) {
            GameBase.iconSet.drawFrame(graphics, 23, 0 - blink + 240 - 5 - GameBase.iconSet.frameSize(16), 160, 0, false);
         }

         if ((this.directionMask & 1) != 0) {
            GameBase.iconSet.drawFrame(graphics, 22, blink + 5, 160, 0, false);
         }

         if ((this.directionMask & 4) != 0) {
            GameBase.iconSet.drawFrame(graphics, 16, 120, blink + 5, 0, false);
         }

         if ((this.directionMask & 8) != 0) {
            GameBase.iconSet.drawFrame(graphics, 15, 120, 0 - blink + 320 - 5 - GameBase.iconSet.frameSize(15), 0, false);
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
      graphics.drawImage(GameUtil.backBuffer, imageX, imageY, 20);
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

}
