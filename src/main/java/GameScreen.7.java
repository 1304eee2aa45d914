/*
 * Runs a party-management screen one tick at a time and draws it. updateState takes the current
 * state number and returns the one to use next. States 0–2 run a buy-or-cancel dialog that can
 * restore the party. States 3–9 pick, show and save party slots. States 10–11 list members whose
 * flag bit 0 is set and reset them one at a time for gold. paintScreen draws only when phase
 * equals battleState, and redraws sprites when the static dirtyFlag says something changed. Both
 * methods share a message scheme: coinCount picks the header icon, and nextMessageId replaces it
 * once messageTimer runs out.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameBase {
    private int mode;

    private int counter;

    private int phase;

    /**
     * Used as the first index into slotCards and as the column into costs in state 11; paintScreen
     * shows item details only while it is below 2.
     */
    private int animFrame;

    /**
     * paintScreen draws nothing unless phase equals this value.
     */
    private int battleState;

    /**
     * Message currently shown in the header, drawn as icon 60 + coinCount; paths that show a
     * short-lived message write it here directly.
     */
    private int coinCount;

    /**
     * Message that replaces coinCount once messageTimer has counted down to zero.
     */
    private int nextMessageId;

    /**
     * Ticks left before a short-lived message in coinCount gives way to nextMessageId.
     */
    private int messageTimer;

    /**
     * Indices of party members whose flag bit 0 is set, as built by getActiveSlots; null when
     * there are none.
     */
    private int[] availableSlots;


    private int blinkCounter;

    private Panel battleBoard;

    private BattleMenuScreen menuView;

    private static Menu battleDialog;

    private static Menu cardMenu;

    private static Menu bottomMenu;

    /**
     * Set whenever the sprite area or dialog content changes; paintScreen redraws on it and clears
     * it after drawing.
     */
    public static boolean dirtyFlag;

    private static short[][] frameTable;

    private TextBox textBox;

    private TextBox infoBox;

    private int rowCount = 4;

    private int rowOffset;

    private int selection = 0;

    private boolean playAmbient;

    private int ownedCount;

    private boolean active;

    private int scrollOffset = 0;

    private int[] objectStartY;
    private int[] xPositions;
    private int[] entityActive;
    private int[] actorTileY;
    private int[] actorStates;
    private int[] entityBaseFrame;
    private int[] actorKinds;
    private byte[] activeBuffer;
    private boolean paused;
    /**
     * Per-member direction passed to the sprite draw and frame calls, one entry for each of the
     * four members.
     */
    private int[] directionStates = new int[4];

    private boolean dirty2;

    /**
     * While nonzero, updateState skips all state handling and only counts it down, so input is
     * ignored for that many ticks after an action.
     */
    private int waitTicks = 0;

    private int colIndex;


    /**
     * Screen x,y anchor for each of the four members' sprites; state 0 rewrites these same values
     * each time it runs.
     */
    private int[][] slotPositions = new int[][]{{155, 140}, {195, 100}, {195, 140}, {195, 180}};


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
        // paintScreen turns into usage icons.
        int mask = party.members[owner].getMask();

        // Check if owner can use this card type
        if ((cardData[cardId][9] & mask) == 0) {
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
            if (party.members[owner].slots[slotPos][j] == cardId) {
                this.waitTicks = 10;
                coinCount = 15;
                nextMessageId = 9;
                this.messageTimer = 10;
                return false;
            }
        }

        // Find empty slot in group
        for (int emptySlot = 0; emptySlot < 3; emptySlot++) {
            if (party.members[owner].slots[slotPos][emptySlot] == 0) {
                // A free entry holds 0; the cost comes from field 10 of the card's row.
                party.members[owner].slots[slotPos][emptySlot] = (byte) cardId;
                party.gold -= cardData[cardId][10];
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
     * Stores soundId under key "c" through GameUtil, builds infoBox, then flushes; state 12 later
     * drops infoBox again.
     */
    private void initMenu() {
        GameUtil.putValue("c", soundId);
        infoBox = GameBase.createMenu(70, 14, 15, 0);
        GameUtil.flush();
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
        if (playAmbient) {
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
                    stageReady = true;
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
                        battleDialog.lines = new byte[][]{GameUtil.loadBytes(90), GameUtil.loadBytes(91)};
                    } else {
                        setSoftKeys(149, 150);
                        playTrack(10);
                        availableSlots = getActiveSlots();
                        nextState = 10;
                        if (availableSlots != null) {
                            nextMessageId = 21;
                        } else {
                            nextMessageId = 20;
                        }
                        battleDialog.lines = new byte[][]{GameUtil.loadBytes(38), GameUtil.loadBytes(39)};
                    }
                    // Resets choice, scroll, key and closing fields so a previous visit's
                    // selection does not carry over.
                    battleDialog.setBounds(0, 48, 80, 90);
                    battleDialog.choice = 0;
                    battleDialog.scrollPos = 0;
                    battleDialog.reset();
                    battleDialog.visible = true;
                    battleDialog.lastKey = -1;
                    battleDialog.closing = false;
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
                            if (battleDialog.choice == 0) {

                                // The price is costs[param][index]; it is only checked here, and
                                // gold is taken later in state 2 or state 11.
                                if (party.gold >= costs[param][index]) {
                                    counter = 0;

                                    if (index == 0) {
                                        playSfx(1, 1);
                                        nextMessageId = 17;
                                        battleDialog.lines[0] = GameUtil.loadBytes(38);
                                        battleDialog.lines[1] = GameUtil.loadBytes(39);
                                        setSoftKeys(149, 150);
                                        // Returns at once, so this tick skips the state-12 check
                                        // and the message countdown; coinCount keeps its old value
                                        // until the next call.
                                        return 2;
                                    } else {
                                        setSoftKeys(-1, -1);
                                        nextMessageId = 22;
                                        BattleMenuScreen.actionTimer = 0;
                                        // Zeroes the shared action timer so state 11's delay is
                                        // measured from this moment.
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
                            // The -1 test comes first, so slotFlags is never indexed with -1; only
                            // a selected member whose flag equals 1 makes cancel leave the screen.
                            if (GameBase.selectedMember == -1 || GameBase.slotFlags[selectedMember] != 1) {
                                nextMessageId = 16;
                                dirtyFlag = true;
                                nextState = 1;
                                setSoftKeys(149, 150);
                                battleDialog.lines[0] = GameUtil.loadBytes(90);
                                battleDialog.lines[1] = GameUtil.loadBytes(91);
                            } else {
                                nextState = 12;
                                resetGame();
                            }
                            break;
                        case -1:
                            break;
                        default:
                            playSfx(1, 1);
                            if (battleDialog.choice == 0) {

                                // Same price as in state 1, checked again because gold may have
                                // changed since then.
                                if (party.gold >= costs[param][index]) {
                                    dirtyFlag = true;
                                    stopAll(0);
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
                                battleDialog.lines[0] = GameUtil.loadBytes(90);
                                battleDialog.lines[1] = GameUtil.loadBytes(91);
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
                    layoutButtons(buttonLayout);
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
                    addLine(GameUtil.translate(new StringBuffer().append(getString(85)).append(" ").append(1 + selectedSlot).toString()), false);
                    addLine(GameUtil.loadBytes(86), true);
                    // The overwrite line is offered only when the stored party's first member has
                    // a nonzero maxLevel.
                    if (slotOwners[selectedSlot].members[0].maxLevel != 0) {
                        addLine(GameUtil.loadBytes(87), true);
                    }
                    showMenu();
                    setCursor(0);
                    // Starts on entry 1, since entry 0 is the one that saves.
                    cursor = statMenu.choice = 1;
                    nextState = 6;
                    break;

                case 6:
                    switch (statMenu.pollChoice()) {
                        case -2:
                            playSfx(1, 8);
                            nextState = 3;
                            break;

                        case -1:
                            break;

                        default:
                            cursor = statMenu.choice;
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
                    slotOwners = new Party[3];
                    for (int i = 0; i < slotOwners.length; i++) {
                        // Fills all three slot entries from createMember before the wait in state
                        // 9.
                        slotOwners[i] = createMember(i);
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

                        // While a key is held the cursor is forced to slotFlags[selectedMember]
                        // for a member in 0–3; otherwise selectedMember follows the cursor.
                        if (GameUtil.keyState != 0) {
                            if (selectedMember >= 0 && selectedMember < 4) {
                                cursorIndex = slotFlags[selectedMember];
                            }
                        } else {
                            selectedMember = cursorIndex;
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
                    // timer.hasElapsed accepts it.
                    BattleMenuScreen.actionTimer++;


                    if (timer.hasElapsed(1, BattleMenuScreen.actionTimer)) {
                        int slot = availableSlots[cursorIndex];

                        // Only a member with bit 0 still set is changed: all its flags are cleared
                        // and its level is set to 1.
                        if ((party.members[slot].flags & 0x1) != 0) {
                            party.members[slot].flags = 0;
                            party.members[slot].level = 1;
                            // This charge is indexed by colIndex and animFrame, not by the param
                            // and index used for the gold check in state 1.
                            party.gold -= costs[this.colIndex][this.animFrame];
                            res = 1;
                        }

                        // If nothing was changed, the state stays 11 and the timer check repeats
                        // on the next tick.
                        if (res != 0) {
                            availableSlots = getActiveSlots();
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

        // Runs on every call while the state is 12, clearing the slots and releasing infoBox.
        if (nextState == 12) {
            resetSlots(0);
            infoBox = null;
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
            if ((party.members[j].flags & 0x1) == 0) {
                // Boost all stats
                for (int statIdx = 0; statIdx < 8; statIdx++) {
                    party.members[j].stats[statIdx] += statBoost;
                    // e.g. a stat of 95 with maximum 100 becomes 105 and is clamped to 100.
                    if (party.members[j].stats[statIdx] > party.members[j].maxStats[statIdx]) {
                        party.members[j].stats[statIdx] = party.members[j].maxStats[statIdx];
                    }
                }

                // Boost level
                party.members[j].level += levelBoost;
                if (party.members[j].level > party.members[j].maxLevel) {
                    party.members[j].level = party.members[j].maxLevel;
                }
            }
        }
    }

    /**
     * Two passes over the four members, first counting bit-0 flags and then filling an array of
     * exactly that size; e.g. bits on members 1 and 3 give {1, 3}.
     */
    private static int[] getActiveSlots() {
        int count = 0;
        int i = 0;
        while (true) {
            if (i >= 4) {
                break;
            } else if ((party.members[i].flags & 0x1) != 0) {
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
            if ((party.members[i2].flags & 0x1) != 0) {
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
    private void paintScreen(Graphics graphics) {
        int n = 0;
        // No drawing happens while phase and battleState differ, so the phase checks inside the
        // cases always pass.
        if (phase != battleState) {
            return;
        }


        // A pending full refresh redraws the whole frame once before the phase-specific drawing.
        if (refreshNeeded) {
            drawFrame(graphics);
            refreshNeeded = false;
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

                    // Item detail is drawn only for the first two rows of slotCards.
                    if (animFrame < 2) {
                        drawItemDetail(graphics, slotCards[animFrame][colIndex][cardMenu.choice]);
                    }

                    // Count at the right edge beside icon 88, price beside icon 89; the card id
                    // comes from slotCards[animFrame][colIndex][cardMenu.choice].
                    drawText(graphics, new StringBuffer().append("").append(ownedCount).toString(), 235, 108, 10);
                    drawText(graphics, new StringBuffer().append("").append(cardPrice(slotCards[animFrame][colIndex][cardMenu.choice])).toString(), 235, 138, 10);
                    // The picture index is 350 plus twice the card id; state 7 and 8 use 579 as
                    // the base instead.
                    drawSlotCard(graphics, 350 + 2 * slotCards[animFrame][colIndex][cardMenu.choice]);
                }
                break;

            case 3:
                if (battleState == phase) {
                    drawPanel(graphics, 0, 81, 161, 192);
                    drawIcon(graphics, 88, 165, 93, 6);
                    drawText(graphics, new StringBuffer().append("").append(ownedCount).toString(), 235, 108, 10);

                    drawIcon(graphics, 89, 165, 123, 6);
                    drawText(graphics, new StringBuffer().append("").append(cardPrice(slotCards[animFrame][colIndex][cardMenu.choice])).toString(), 235, 138, 10);

                    drawSlotCard(graphics, 350 + 2 * slotCards[animFrame][colIndex][cardMenu.choice]);

                    // This phase redraws everything on each call, so it clears dirtyFlag without
                    // testing it.
                    dirtyFlag = false;
                    drawCostPanel(graphics, true, slotCards[animFrame][colIndex][cardMenu.choice]);
                    drawMenus(graphics);
                    drawPanel(graphics, 0, 48, 240, 34);
                    // Draw player sprites


                    for (int unit = 0; unit < 4; unit++) {
                        sprites[party.members[unit].spriteIndex].draw(graphics, directionStates[unit], scrollOffset, slotPositions[unit][0], slotPositions[unit][1], true);
                    }

                    if (animFrame < 2) {
                        drawItemDetail(graphics, slotCards[animFrame][colIndex][cardMenu.choice]);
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
                    drawSlotCard(graphics, 350 + 2 * (party.inventory[bottomMenu.choice][0]));
                }
                break;

            case 5:
                if (battleState == phase) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 81, 240, 192);

                    drawSideBackground(graphics);

                    drawIcon(graphics, 88, 165, 93, 6);
                    drawText(graphics, new StringBuffer().append("").append(party.inventory[bottomMenu.choice][1]).toString(), 235, 108, 10);

                    drawIcon(graphics, 89, 165, 123, 6);
                    drawText(graphics, new StringBuffer().append("").append(cardPrice(party.inventory[bottomMenu.choice][0])).toString(), 235, 138, 10);

                    drawSlotCard(graphics, 350 + 2 * (party.inventory[bottomMenu.choice][0]));

                    dirtyFlag = false;

                    drawMenus(graphics);
                    drawCostPanel(graphics, false, party.inventory[bottomMenu.choice][0]);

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
                        if ((cardData[slotCards[animFrame][colIndex][cardMenu.choice]][9] & (1 << j)) != 0) {
                            drawIcon(graphics, j + 26, 200, 84 + (n++) * 15, 17);
                        }
                        if ((cardData[slotCards[animFrame][colIndex][cardMenu.choice]][9] & (256 << j)) != 0) {
                            drawIcon(graphics, j + 26 + 6, 200, 84 + (n++) * 15, 17);
                        }
                    }


                    drawSlotCard(graphics, 579 + 2 * slotCards[animFrame][colIndex][cardMenu.choice]);

                    // Draw cursor
                    cursorSprite.drawAt(graphics, 0, slotPositions[cursorSlot][0] - 12, slotPositions[cursorSlot][1] + 5);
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
            int offset = 20 - sprites[party.members[unit].spriteIndex].frameWidth(frame) / 2;
            sprites[party.members[unit].spriteIndex].draw(graphics, directionStates[unit], scrollOffset, offset + slotPositions[unit][0], slotPositions[unit][1] - 15, true);
        }
    }

}
