/**
 * Runs the map screen as a small interpreter. runStateMachine executes the operation held in
 * menuState each frame. processInput runs whenever the previous operation has finished: it either
 * steps the loaded script record or falls back to world checks such as story flags, actor
 * dialogues, trigger cells, status timers, area transitions and keys. Script records are byte
 * arrays read through dataBytes and bufferPos; jump operations rewrite bufferPos, and
 * pushValueByOpcode feeds a value stack from the shared save state in useSaveData. Walking is the
 * multi-frame operation 2: it picks a target cell, consults the entity arrays for blocking or
 * reactions, then raises facing by moveSpeed until it reaches 16 and commits the cell into
 * cursorPos.
 */
public final class GameScreen extends GameBase {
  private static short[][] tileTable;
  private int blinkCounter;
  private int mapWidth;
  private int mapHeight;
  private int[] cachedCellIds;
  private byte[][] activeTiles;
  /**
   * Player cell as x, y and facing direction 0 to 3. It can be re-pointed at useSaveData.position
   * or useSaveData.savePos, after which writes through it change that saved array directly.
   */
  private int[] cursorPos;
  private static Sprite barSprites;
  /**
   * Sub-cell progress of the current step. Operation 2 raises it by moveSpeed each frame until it
   * reaches 16, then resets it to 0.
   */
  private int facing;
  /**
   * Target cell of the step in progress; reset to cursorPos when a step is refused.
   */
  private int cursorX = 37;
  private int cursorY = 53;
  private int borderSize;
  private int tileSize;
  private int cursorX2;
  private int cursorY2;
  private int viewX;
  private int viewY;
  private int gridOffset;
  private boolean introDone = false;
  private boolean actionLocked = false;
  /**
   * Area-transition mode. Modes 5, 6 and 7 run a bar transition each frame; afterwards 6 returns
   * to 4, while 5 and 7 go to 0. Only mode 0 copies cursorPos into the saved position on every
   * idle frame.
   */
  private int frameDelay = 4;
  private int modeTimer;
  private int entityCount;
  /**
   * Per-entity arrays share the slot index i, from 0 to entityCount - 1; a slot whose entityActive
   * value is 0 is ignored by the walk checks.
   */
  private int[] entityActive;
  private int[] actorTileX;
  private int[] actorTileY;
  private int[] actorStates;
  private int[] actorDefaults;
  private int[] cardHits;
  private int[] actorSprites;
  private int[] actorFrames;
  private int[] cardFlags;
  private int[] cardCounts;
  private int[] entityStep;
  private int[] actorPalettes;
  /**
   * Cell an entity is moving to, checked before its current tile (actorTileX/Y) and its home cell
   * when the player steps.
   */
  private int[] entityNextX;
  private int[] entityNextY;
  private int[] entityHomeX;
  private int[] entityHomeY;
  private int[] entityCounter;
  private int[] actorScales;
  private int[] entityLives;
  /**
   * Per-entity divisor used in the walk checks; values 0 and 1 make the entity block any step onto
   * its tile.
   */
  private int[] entityInterval;
  private int frameDelay2 = 4;
  /**
   * Trigger cells, paired index by index with cellLevels, whose value selects the record in
   * activeTiles to run when a finished step lands on that cell.
   */
  private int[] blockX;
  private int[] blockY;
  private byte[] cellLevels;
  private static int flagMode;
  private int fillColor;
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
  private boolean cachedLevelFlag;
  private boolean closedFlag;
  /**
   * Entity slot whose dialogue is in progress, or -1. selectionState records whether its script
   * has been started (0) or has finished (1).
   */
  private int lastTrack = -1;
  private int selectionState = 0;
  private int randomSeed;
  /**
   * flagX marks an interaction press that is still being resolved; flagY, anchorPending and
   * mobPending let each kind of target in front of the player fire at most once per press.
   */
  private boolean flagX;
  private boolean flagY;
  private boolean anchorPending;
  private boolean mobPending;
  private int moveFrames = 0;
  private int moveStep = 0;
  private int playerCellX;
  private int playerCellY;
  private int moveSpeed = 4;
  /**
   * Direction read by the last step operation; collectItem is skipped after a step in direction 2.
   */
  private int facing2 = 0;
  private static boolean soundEnabled;
  private int waitCounter;
  private static int lastAction;
  /**
   * Script record being executed, read sequentially from bufferPos.
   */
  private byte[] dataBytes;
  private int bufferPos;
  private byte[][] frameData;
  private int currentDirection = -1;
  private static Menu menu;
  private int frameDelay3 = 4;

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
                     if (useSaveData.step == 1 && !this.isDoorTile(nextX, nextY)) {
                        useSaveData.step = 0;
                     }

                     // In mode 0 with step mode 2, entering tile values 5 to 9, or tile 57 once
                     // flags[43] is set, restores the saved position and re-points cursorPos at
                     // useSaveData.position.
                     if (useSaveData.mode == 0 && useSaveData.step == 2 && (5 <= this.getTile(nextX, nextY) && this.getTile(nextX, nextY) <= 9 || useSaveData.flags[43] && this.getTile(nextX, nextY) == 57)) {
                        useSaveData.position[0] = useSaveData.savedPosition[0];
                        useSaveData.position[1] = useSaveData.savedPosition[1];
                        useSaveData.position[2] = useSaveData.savedPosition[2];
                        this.cursorPos = useSaveData.position;
                        useSaveData.step = 0;
                        tickCooldown();
                     }

                     // Speeds 4, 8 and 16 all divide 16 evenly, giving 4, 2 or 1 frames per cell.
                     // cheatFlags[1] in a non-zero mode overrides either setting with 8.
                     this.moveSpeed = 4;
                     if (useSaveData.step == 3) {
                        this.moveSpeed = 16;
                     }

                     if (useSaveData.step == 2) {
                        this.moveSpeed = 8;
                     }

                     if (cheatFlags[1] == 1 && useSaveData.mode != 0) {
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
                     if (this.canMoveTo(nextX, nextY)) {
                        canMove = true;
                        // The first entity that blocks or reacts ends the scan through break;
                        // entityCounter rises by 2 at most once per entity for this step.
                        for (int i = 0; i < this.entityCount; ++i) {
                           if (this.entityActive[i] == 0) {
                              continue;
                           }

                           boolean counted = false;
                           if (nextX == this.entityNextX[i] && nextY == this.entityNextY[i]) {
                              this.entityCounter[i] += 2;
                              counted = true;
                              // An entity leaving for this cell is passed over when its remaining
                              // frames, (16 - actorScales) / entityInterval, do not exceed the
                              // player's, (16 - facing) / moveSpeed. For example, scale 8 at
                              // interval 4 gives 2 against 4 at speed 4, so the entity is skipped.
                              if (this.entityInterval[i] != 0 && (16 - this.actorScales[i]) / this.entityInterval[i] <= (16 - this.facing) / this.moveSpeed) {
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
                        this.facing = 0;
                        this.moveFrames = 0;
                        done = true;
                        if (this.isDoorTile(this.cursorPos[0], this.cursorPos[1])) {
                           ensureDifficulty();
                        }
                        break;
                     }

                     // Outside mode 0, tile value 13 is switched to 14 and redrawn the moment a
                     // step onto it begins.
                     if (useSaveData.mode != 0 && this.getTile(this.cursorX, this.cursorY) == 13) {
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
                     this.facing += this.moveSpeed;
                     if (16 <= this.facing) {
                        if (soundEnabled) {
                           // Lever state changes only while soundEnabled is set. Arriving on tile
                           // 13 or 14 sets it to 1 and records the cell. A tile 13 or 14 at row y
                           // - 1, wrapping to the last row, sets it back to 0.
                           if ((this.getTile(this.cursorX, this.cursorY) == 13 || this.getTile(this.cursorX, this.cursorY) == 14) && useSaveData.leverState == 0) {
                              useSaveData.leverState = 1;
                              this.markDirty();
                              this.cursorPos[0] = this.cursorX;
                              this.cursorPos[1] = this.cursorY;
                           }

                           int tile;
                           if ((tile = this.cursorY - 1) < 0) {
                              tile = this.mapHeight - 1;
                           }

                           if ((this.getTile(this.cursorX, tile) == 13 || this.getTile(this.cursorX, tile) == 14) && useSaveData.leverState == 1) {
                              useSaveData.leverState = 0;
                              this.markDirty();
                           }
                        }

                        if (this.facing2 != 2) {
                           this.collectItem();
                        }

                        // The step count is capped at 999999999 so it cannot overflow.
                        ++useSaveData.steps;
                        if (useSaveData.steps > 999999999) {
                           useSaveData.steps = 999999999;
                        }

                        // The short casts truncate to 16 bits before storing into the int array.
                        this.cursorPos[0] = (short)this.cursorX;
                        this.cursorPos[1] = (short)this.cursorY;
                        this.facing = 0;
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
                        useSaveData.currentTile = (short)this.getTile(this.cursorPos[0], this.cursorPos[1]);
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
                  this.loadA = this.confirmSelection();
                  break;
               case 24:
                  this.loadA = this.handleMenuChoice();
                  break;
               case 25:
                  // closedFlag is later turned into message 5 by processInput.
                  startEffect(14);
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
         if ((this.currentDirection < 0 || this.currentDirection > 3) && this.cleared && !this.isInputBlocked() && (!useSaveData.flags[27] || useSaveData.members[0].level >= 6)) {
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
      } else if (useSaveData.flags[40] && !useSaveData.flags[25]) {
         this.setRecord(this.activeTiles[9]);
      } else if (useSaveData.flags[42] && !useSaveData.flags[22]) {
         useSaveData.flags[22] = true;
         this.setRecord(this.activeTiles[5]);
      } else {
         if (useSaveData.flags[41] && !useSaveData.flags[39]) {
            switch(useSaveData.mode) {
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

            useSaveData.flags[39] = true;
         } else {
            if (useSaveData.flags[44] && !useSaveData.flags[26]) {
               GameUtil.preloadResource(66);
               this.setRecord(this.activeTiles[34]);
               return;
            }

            // After this runs, member 0 is at least level 6, so the check does not fire again.
            if (useSaveData.flags[27] && useSaveData.members[0].level < 6) {
               // Raise every member's level by 6 and reassign their sprite slots.
               for(int i = 0; i < 4; ++i) {
                  useSaveData.members[i].level += 6;
               }

               PartyMember[] members = useSaveData.members;
               // Each member takes sprite slots i and i + 4, loaded from frames 4 * level to 4 *
               // level + 3. For example, level 7 uses frames 28 and 29, then 30 and 31.
               GameUtil.openArchive("ch", saveKey);
               for (int i = 0; i < members.length; ++i) {
                  System.gc();
                  short level = members[i].level;
                  members[i].spriteA = i;
                  members[i].spriteB = i + 4;
                  drawSprite(members[i].spriteA, 0 + (level << 2), 1 + (level << 2));
                  drawSprite(members[i].spriteB, 2 + (level << 2), 3 + (level << 2));
               }

               GameUtil.closeArchive();
               this.setMessage(6);
            } else if (this.cachedLevelFlag) {
               // Values leave the history stack in reverse order of pushing: the seed comes off
               // first, then frameData[4][4], [4][3] and [4][2].
               this.randomSeed = popHistory();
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
                     this.actorStates[this.lastTrack] = this.actorDefaults[this.lastTrack];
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
                     // hands control out through stopAll 12. Exceptions from this check are
                     // ignored.
                     if (useSaveData.flags[34] && !useSaveData.flags[35] && useSaveData.mode == 0 && useSaveData.position[0] == 153 && useSaveData.position[1] == 147) {
                        this.gridOffset = -2;
                        stopAll = 12;
                        this.menuState = 0;
                        return;
                     }
                  } catch (Exception ignored) {
                  }

                  for(int i = 0; i < this.blockX.length; ++i) {
                     // Trigger cells are skipped in step mode 3.
                     if (this.cursorPos[0] == this.blockX[i] && this.cursorPos[1] == this.blockY[i] && useSaveData.step != 3) {
                        this.setRecord(this.activeTiles[this.cellLevels[i]]);
                        return;
                     }
                  }

                  boolean statusChanged = false;
                  if (useSaveData.step == 0) {
                     // In step mode 0, members with status bit 4 lose one timer point per step,
                     // but the timer never drops below 1.
                     for(int i = 0; i < useSaveData.members.length; ++i) {
                        if ((useSaveData.members[i].status & 4) != 0) {
                           useSaveData.members[i].timer--;
                           if (useSaveData.members[i].timer <= 0) {
                              useSaveData.members[i].timer = 1;
                           }

                           this.fillColor = 2;
                           statusChanged = true;
                        }
                     }
                  }

                  // A warp tile also ticks every positive timer down, stopping at 1.
                  if (this.checkWarpTile()) {
                     for(int i = 0; i < useSaveData.members.length; ++i) {
                        if (0 < useSaveData.members[i].timer) {
                           useSaveData.members[i].timer--;
                           if (useSaveData.members[i].timer <= 0) {
                              useSaveData.members[i].timer = 1;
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
                     stopAll = 3;
                     this.menuState = 0;
                     return;
                  }
               }

               // In mode 0, holding key mask 1 sets stopAll 14 on every frame.
               if (useSaveData.mode == 0 && GameUtil.isKeyDown(1L)) {
                  stopAll = 14;
                  return;
               }

               // While a transition runs (modes 5 to 7), nothing else is processed; runTransition
               // receives frameDelay and modeTimer + 1.
               if (this.frameDelay >= 5) {
                  setDialogState(-2, -2);
                  if (barSprites.runTransition(this.frameDelay, this.modeTimer + 1)) {
                     this.modeTimer = 0;
                     setDialogState(-1, 154);
                     if (this.frameDelay == 6) {
                        playSound(0, lastAction);
                        useSaveData.step = 0;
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
                  useSaveData.position[0] = this.cursorPos[0];
                  useSaveData.position[1] = this.cursorPos[1];
               }

               if (GameUtil.isKeyPressed(16416L)) {
                  // In step mode 3, pressing action on tile 0 or on tiles 10 to 14 leaves through
                  // mode 6: the cell is copied into position and cursorPos is re-pointed at it.
                  // Any other tile starts mode 7 instead.
                  if (useSaveData.step == 3) {
                     byte tile;
                     if ((tile = this.getTile(this.cursorPos[0], this.cursorPos[1])) != 0 && (10 > tile || tile > 14)) {
                        this.frameDelay = 7;
                     } else {
                        useSaveData.position[0] = this.cursorPos[0];
                        useSaveData.position[1] = this.cursorPos[1];
                        useSaveData.position[2] = this.cursorPos[2];
                        this.cursorPos = useSaveData.position;
                        this.frameDelay = 6;
                     }

                     this.modeTimer = 0;
                     return;
                  }

                  // On an exit tile, the player switches to savePos facing 0, enters step mode 3
                  // and runs transition mode 5.
                  if (isExitTile(useSaveData.position[0], useSaveData.position[1])) {
                     this.cursorPos = useSaveData.savePos;
                     this.cursorPos[2] = 0;
                     useSaveData.step = 3;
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

               // The remaining keys open the menu through stopAll 7 or messages 0 to 3, but only
               // when input is not blocked.
               if (!this.isInputBlocked()) {
                  if (GameUtil.isKeyPressed(532480L)) {
                     stopAll = 7;
                     return;
                  }

                  if (GameUtil.isKeyDown(131076L)) {
                     this.setMessage(0);
                     return;
                  }

                  if (GameUtil.isKeyDown(262400L)) {
                     this.setMessage(1);
                     return;
                  }

                  if (GameUtil.isKeyDown(32784L)) {
                     this.setMessage(3);
                     return;
                  }

                  if (GameUtil.isKeyDown(65600L)) {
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
            int id2 = this.readUnsignedByte();
            // Selector 1 reads two index bytes: row, then column.
            this.push(useSaveData.table[target][id2]);
            break;
         }
         case 2: {
            int id = this.readUnsignedByte();
            this.push(useSaveData.values[id]);
            break;
         }
         case 3:
            this.push(useSaveData.currentTile);
            break;
         case 4:
            this.push(useSaveData.gold);
            break;
         case 5:
            this.push(useSaveData.coins);
            break;
         case 6:
            this.push(useSaveData.steps);
            break;
         case 7: {
            int target = this.readUnsignedByte();
            this.push(useSaveData.position[target]);
            break;
         }
         case 8:
            this.push(useSaveData.mode);
            break;
         case 9: {
            int target = this.readUnsignedByte();
            this.push(useSaveData.counts[target]);
            break;
         }
         case 10:
            this.push(this.cursorPos[2]);
            break;
         case 11: {
            int target = this.readUnsignedByte();
            this.push(useSaveData.savedPosition[target]);
            break;
         }
         case 12: {
            int target = this.readUnsignedByte();
            this.push(useSaveData.savePos[target]);
            break;
         }
         case 13:
            this.push(useSaveData.step);
            break;
         case 14: {
            int target = this.readUnsignedByte();
            // Booleans are pushed as 1 or 0.
            this.push(useSaveData.flags[target] ? 1 : 0);
            break;
         }
         case 15: {
            int target = this.readUnsignedByte();
            this.push(useSaveData.switches[target] ? 1 : 0);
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

}
