import javax.microedition.lcdui.Graphics;

public final class BattleMenuScreen extends GameBase {
    private static int blinkTimer;
    private static int swapOffsetX;
    private static int swapOffsetY;
    private static int swapPhase;
    private static int currentMember;
    private static int[] memberPose;
    private static short[][] equipCandidates;
    public static int animFrame;
    private static int itemSkill;
    private static int itemClassMask;
    private static byte[] badgeSwitches;
    private static int listHeight;
    private static int rowHeight;
    private static int firstVisibleRow;
    private static int visibleRows;
    private static int targetRow;
    private static Menu spellModeMenu;
    private static Menu spellMenu;
    private static Menu spellRowMenu;
    private static Menu confirmMenu;
    private static Menu mainMenu;
    private static Menu headerMenu;
    private static Menu itemListMenu;
    private static Menu keyItemMenu;
    private static Menu equipHeaderMenu;
    private static Menu equipSlotMenu;
    private static Menu equipListMenu;
    private static String[] statText;
    private static String[] previewText;
    private static int[] previewColor;
    private static int targetState;
    private static int afterAnimState;
    private static int animId;
    private static int animDir;
    private static int animWait;
    private static boolean redrawAll;
    private static int spriteHeight;

    static {
        blinkTimer = 0;
        memberPose = new int[4];
        badgeSwitches = new byte[]{46, 45, 48, 47};
        firstVisibleRow = 0;
        visibleRows = 4;
        targetRow = 0;
        statText = new String[4];
        previewText = new String[4];
        previewColor = new int[4];
        spriteHeight = 0;
    }

    public final void initState() {
        curState = -1;
        pendingState = 0;
        GameBase.repaintFlag = true;
        createMainMenu();
        setupButtons(0);
        onHide();
    }

    public final void releaseMenus() {
        spellModeMenu = null;
        spellMenu = null;
        spellRowMenu = null;
        confirmMenu = null;
        mainMenu = null;
        headerMenu = null;
        itemListMenu = null;
        keyItemMenu = null;
        equipHeaderMenu = null;
        equipSlotMenu = null;
        equipListMenu = null;
        for (int i = 0; i < 4; i++) {
            statText[i] = null;
            previewText[i] = null;
        }
    }

    private static void updatePoses(boolean markChanges) {
        for (int n = 0; n < 4; n++) {
            int previous = memberPose[n];
            if ((GameBase.party.members[n].statusBits & 4) != 0) {
                memberPose[n] = 31;
            } else if ((GameBase.party.members[n].statusBits & 2) != 0) {
                memberPose[n] = 42;
            } else if ((GameBase.party.members[n].statusBits & 1) != 0) {
                memberPose[n] = 32;
            } else if (GameBase.party.members[n].hp <= GameBase.party.members[n].maxHp / 10) {
                memberPose[n] = 31;
            } else {
                memberPose[n] = 30;
            }
            if (previous != memberPose[n] && markChanges) {
                redrawAll = true;
            }
        }
    }

    private static boolean canUseSkill(final int skill, final int target) {
        boolean usable = false;
        switch (GameBase.skillDefs[skill][4]) {
            case 0: {
                usable = true;
                break;
            }
            case 7:
            case 15: {
                if (GameBase.skillDefs[skill][1] == '\u0010') {
                    if (GameBase.party.members[target].hp != GameBase.party.members[target].maxHp && (GameBase.party.members[target].statusBits & 0x3) == 0x0) {
                        usable = true;
                    }
                    break;
                }
                for (int i = 0; i < 4; i++) {
                    if (GameBase.party.members[i].hp != GameBase.party.members[i].maxHp && (GameBase.party.members[i].statusBits & 0x3) == 0x0) {
                        usable = true;
                    }
                }
                break;
            }
            case 8: {
                if ((GameBase.party.members[target].statusBits & GameBase.skillDefs[skill][2]) != 0x0) {
                    usable = true;
                }
                break;
            }
            default:
                break;
        }
        return usable;
    }

    private static void applySkill(final int skill, final int target) {
        switch (GameBase.skillDefs[skill][4]) {
            case 7: {
                final int amount = GameBase.skillDefs[skill][2] + (GameBase.random.nextInt() >>> 1) % GameBase.skillDefs[skill][2];
                if (GameBase.skillDefs[skill][1] == '\u0010') {
                    if ((GameBase.party.members[target].statusBits & 0x3) == 0x0) {
                        GameBase.party.members[target].hp += amount;
                        if (GameBase.party.members[target].hp >= GameBase.party.members[target].maxHp) {
                            GameBase.party.members[target].hp = GameBase.party.members[target].maxHp;
                            return;
                        }
                    }
                    break;
                }
                for (int i = 0; i < 4; ++i) {
                    if ((GameBase.party.members[i].statusBits & 0x3) == 0x0) {
                        GameBase.party.members[i].hp += amount;
                        if (GameBase.party.members[i].hp >= GameBase.party.members[i].maxHp) {
                            GameBase.party.members[i].hp = GameBase.party.members[i].maxHp;
                        }
                    }
                }
                break;
            }
            case 8: {
                final int keepMask = 255 - GameBase.skillDefs[skill][2];
                GameBase.party.members[target].statusBits &= keepMask;
                if (skill == 18) {
                    GameBase.party.members[target].hp = 1;
                }
                if (skill == 29) {
                    GameBase.party.members[target].hp = GameBase.party.members[target].maxHp;
                }
                break;
            }
            case 15: {
                if ((GameBase.party.members[target].statusBits & 0x3) == 0x0) {
                    GameBase.party.members[target].hp = GameBase.party.members[target].maxHp;
                    GameBase.party.members[target].statusBits &= 0x3;
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    // Puts the current item of the slot back into the inventory and takes itemId out of it.
    private static void equipItem(final int member, final int slot, final short itemId) {
        boolean found = false;
        switch (slot) {
            case 0: {
                if (GameBase.party.members[member].weaponId == 0) {
                    found = true;
                }
                for (int idx = 0; idx < GameBase.party.inventory.length; ++idx) {
                    if (GameBase.party.inventory[idx][0] == GameBase.party.members[member].weaponId + 7) {
                        GameBase.party.inventory[idx][1]++;
                        found = true;
                    }
                    if (GameBase.party.inventory[idx][0] == itemId) {
                        GameBase.party.inventory[idx][1]--;
                        if (GameBase.party.inventory[idx][1] == 0) {
                            GameBase.party.inventory[idx][0] = 0;
                        }
                    }
                }
                if (!found) {
                    for (int idx = 0; idx < GameBase.party.inventory.length; ++idx) {
                        if (GameBase.party.inventory[idx][1] == 0) {
                            GameBase.party.inventory[idx][1]++;
                            GameBase.party.inventory[idx][0] = (short) (GameBase.party.members[member].weaponId + 7);
                            break;
                        }
                    }
                }
                GameBase.party.members[member].weaponId = (byte) (itemId - 7);
                return;
            }
            case 1: {
                if (GameBase.party.members[member].shieldId == 0) {
                    found = true;
                }
                for (int idx = 0; idx < GameBase.party.inventory.length; ++idx) {
                    if (GameBase.party.inventory[idx][0] == GameBase.party.members[member].shieldId + 48) {
                        GameBase.party.inventory[idx][1]++;
                        found = true;
                    }
                    if (GameBase.party.inventory[idx][0] == itemId) {
                        GameBase.party.inventory[idx][1]--;
                        if (GameBase.party.inventory[idx][1] == 0) {
                            GameBase.party.inventory[idx][0] = 0;
                        }
                    }
                }
                if (!found) {
                    for (int idx = 0; idx < GameBase.party.inventory.length; ++idx) {
                        if (GameBase.party.inventory[idx][1] == 0) {
                            GameBase.party.inventory[idx][1]++;
                            GameBase.party.inventory[idx][0] = (short) (GameBase.party.members[member].shieldId + 48);
                            break;
                        }
                    }
                }
                GameBase.party.members[member].shieldId = (byte) (itemId - 48);
                return;
            }
            case 2: {
                if (GameBase.party.members[member].helmId == 0) {
                    found = true;
                }
                for (int idx = 0; idx < GameBase.party.inventory.length; ++idx) {
                    if (GameBase.party.inventory[idx][0] == GameBase.party.members[member].helmId + 48) {
                        GameBase.party.inventory[idx][1]++;
                        found = true;
                    }
                    if (GameBase.party.inventory[idx][0] == itemId) {
                        GameBase.party.inventory[idx][1]--;
                        if (GameBase.party.inventory[idx][1] == 0) {
                            GameBase.party.inventory[idx][0] = 0;
                        }
                    }
                }
                if (!found) {
                    for (int idx = 0; idx < GameBase.party.inventory.length; ++idx) {
                        if (GameBase.party.inventory[idx][1] == 0) {
                            GameBase.party.inventory[idx][1]++;
                            GameBase.party.inventory[idx][0] = (short) (GameBase.party.members[member].helmId + 48);
                            break;
                        }
                    }
                }
                GameBase.party.members[member].helmId = (byte) (itemId - 48);
                return;
            }
            case 3: {
                if (GameBase.party.members[member].armorId == 0) {
                    found = true;
                }
                for (int idx = 0; idx < GameBase.party.inventory.length; ++idx) {
                    if (GameBase.party.inventory[idx][0] == GameBase.party.members[member].armorId + 48) {
                        GameBase.party.inventory[idx][1]++;
                        found = true;
                    }
                    if (GameBase.party.inventory[idx][0] == itemId) {
                        GameBase.party.inventory[idx][1]--;
                        if (GameBase.party.inventory[idx][1] == 0) {
                            GameBase.party.inventory[idx][0] = 0;
                        }
                    }
                }
                if (!found) {
                    for (int idx = 0; idx < GameBase.party.inventory.length; ++idx) {
                        if (GameBase.party.inventory[idx][1] == 0) {
                            GameBase.party.inventory[idx][1]++;
                            GameBase.party.inventory[idx][0] = (short) (GameBase.party.members[member].armorId + 48);
                            break;
                        }
                    }
                }
                GameBase.party.members[member].armorId = (byte) (itemId - 48);
                return;
            }
            case 4: {
                if (GameBase.party.members[member].accessoryId == 0) {
                    found = true;
                }
                for (int idx = 0; idx < GameBase.party.inventory.length; ++idx) {
                    if (GameBase.party.inventory[idx][0] == GameBase.party.members[member].accessoryId + 48) {
                        GameBase.party.inventory[idx][1]++;
                        found = true;
                    }
                    if (GameBase.party.inventory[idx][0] == itemId) {
                        GameBase.party.inventory[idx][1]--;
                        if (GameBase.party.inventory[idx][1] == 0) {
                            GameBase.party.inventory[idx][0] = 0;
                        }
                    }
                }
                if (!found) {
                    for (int idx = 0; idx < GameBase.party.inventory.length; ++idx) {
                        if (GameBase.party.inventory[idx][1] == 0) {
                            GameBase.party.inventory[idx][1]++;
                            GameBase.party.inventory[idx][0] = (short) (GameBase.party.members[member].accessoryId + 48);
                            break;
                        }
                    }
                }
                GameBase.party.members[member].accessoryId = (byte) (itemId - 48);
                break;
            }
            default:
                break;
        }
    }

    private static void autoEquip(final int member) {
        final int[] compare = new int[2];
        short[][] candidates;
        if ((candidates = findEquipCandidates(member, 0)) != null) {
            for (int i = 0; i < candidates.length; ++i) {
                if (GameBase.weaponStat(member) < GameBase.weaponStatWith(member, (byte) (candidates[i][0] - 7))) {
                    equipItem(member, 0, candidates[i][0]);
                }
            }
        }
        if ((GameBase.party.members[member].classId == 8 || GameBase.party.members[member].classId == 2) && GameBase.party.members[member].level << 1 >= GameBase.weaponStat(member)) {
            equipItem(member, 0, (short) 128);
            clearSlot(0, member);
        }
        for (int slot = 1; slot <= 4; ++slot) {
            short[][] slotCandidates;
            if ((slotCandidates = findEquipCandidates(member, slot)) != null) {
                for (int k = 0; k < slotCandidates.length; ++k) {
                    compare[0] = GameBase.armorStat(member);
                    compare[1] = GameBase.armorStatWith(member, slot, (byte) (slotCandidates[k][0] - 48));
                    if (compare[0] < compare[1]) {
                        equipItem(member, slot, slotCandidates[k][0]);
                    } else if (compare[0] == compare[1] && GameBase.evadeOf(member) < GameBase.armorBonusWith(member, slot, (byte) (slotCandidates[k][0] - 48))) {
                        equipItem(member, slot, slotCandidates[k][0]);
                    }
                }
            }
        }
        if ((GameBase.party.members[member].classId == 8 || GameBase.party.members[member].classId == 2) && GameBase.party.members[member].level >= GameBase.armorStat(member)) {
            equipItem(member, 1, (short) 128);
            clearSlot(1, member);
            equipItem(member, 2, (short) 128);
            clearSlot(2, member);
            equipItem(member, 3, (short) 128);
            clearSlot(3, member);
            equipItem(member, 4, (short) 128);
            clearSlot(4, member);
        }
    }

    private static void clearSlot(final int slot, final int member) {
        switch (slot) {
            case 0: {
                GameBase.party.members[member].weaponId = 0;
                return;
            }
            case 1: {
                GameBase.party.members[member].shieldId = 0;
                return;
            }
            case 2: {
                GameBase.party.members[member].helmId = 0;
                return;
            }
            case 3: {
                GameBase.party.members[member].armorId = 0;
                return;
            }
            case 4: {
                GameBase.party.members[member].accessoryId = 0;
                break;
            }
            default:
                break;
        }
    }

    private static short[][] findEquipCandidates(final int member, final int slot) {
        int count = 0;
        final int[] found = new int[40];
        int lowId = 0;
        int highId = 0;
        switch (slot) {
            case 0: {
                lowId = 8;
                highId = 47;
                break;
            }
            case 1: {
                lowId = 65;
                highId = 73;
                break;
            }
            case 2: {
                lowId = 74;
                highId = 80;
                break;
            }
            case 3: {
                lowId = 49;
                highId = 64;
                break;
            }
            case 4: {
                lowId = 81;
                highId = 88;
                break;
            }
            default:
                break;
        }
        for (int i = 0; i < GameBase.party.inventory.length; ++i) {
            if (GameBase.party.inventory[i][0] >= lowId && GameBase.party.inventory[i][0] <= highId) {
                if (slot == 0) {
                    if ((GameBase.weaponTable[GameBase.party.inventory[i][0] - 7][2] & GameBase.party.members[member].classMask()) != 0x0) {
                        found[count] = i;
                        ++count;
                    }
                } else if ((GameBase.armorTable[GameBase.party.inventory[i][0] - 48][0] & GameBase.party.members[member].classMask()) != 0x0) {
                    found[count] = i;
                    ++count;
                }
            }
        }
        if (count == 0) {
            return null;
        }
        final short[][] result = new short[count][2];
        for (int j = 0; j < result.length; ++j) {
            result[j] = GameBase.party.inventory[found[j]];
        }
        return result;
    }

    public final void onHide() {
        super.onHide();
        spellModeMenu = null;
        spellMenu = null;
        spellRowMenu = null;
        confirmMenu = null;
        if (mainMenu != null) {
            final int cursor = mainMenu.cursor;
            mainMenu = null;
            createMainMenu();
            mainMenu.cursor = cursor;
        }
        headerMenu = null;
        itemListMenu = null;
        keyItemMenu = null;
        equipHeaderMenu = null;
        equipSlotMenu = null;
        equipListMenu = null;
    }

    public final int runFrame() {
        if (GameBase.menuMusicOn && Engine.frameCount % 10 == 0 && !GameBase.isSoundPlaying(0, 11)) {
            GameBase.playSound(0, 11);
        }
        if (GameBase.layoutDirty) {
            redrawAll = true;
        }
        GameBase.updateInput(false);
        switch (this.curState) {
            case 5:
            case 10:
            case 16:
            case 22:
                if (GameBase.menuCount > 0) {
                    if (Engine.pointerHeld == 0) {
                        GameBase.touchedButton = selectionBuf[0];
                        break;
                    }
                    if (GameBase.touchedButton >= 0 && GameBase.touchedButton <= 3) {
                        selectionBuf[0] = GameBase.buttonCodes[GameBase.touchedButton];
                    }
                }
                break;
            case 6:
                GameBase.touchOptionRow();
                break;
            default:
                break;
        }
        if (++blinkTimer >= 100) {
            blinkTimer = 0;
        }
        updatePoses(true);
        switch (this.curState) {
            case 0: {
                int pick;
                if ((pick = mainMenu.pick()) == -2) {
                    GameBase.stopSound(1);
                    GameBase.playSound(1, 8);
                    pendingState = 9;
                    break;
                }
                if (pick != -1) {
                    GameBase.playSound(1, 1);
                    selectMainEntry(pick);
                }
                break;
            }
            case 1:
                switch (itemListMenu.pick()) {
                    case -2:
                        GameBase.stopSound(1);
                        GameBase.playSound(1, 8);
                        if (GameBase.dragSlot != -1) {
                            GameBase.dragSlot = -1;
                            itemListMenu.marked = -1;
                            break;
                        }
                        pendingState = 12;
                        GameBase.repaintFlag = true;
                        break;
                    case -1:
                        break;
                    default:
                        GameBase.playSound(1, 1);
                        if (GameBase.dragSlot != -1) {
                            final short itemId = GameBase.party.inventory[GameBase.dragSlot][0];
                            if (GameBase.dragSlot == itemListMenu.cursor) {
                                if (itemId > 0 && itemId <= 6) {
                                    if (itemId == 1) {
                                        itemSkill = 91;
                                    } else if (itemId == 2) {
                                        itemSkill = 92;
                                    } else if (itemId == 3) {
                                        itemSkill = 93;
                                    } else {
                                        GameBase.repaintFlag = true;
                                        if (GameBase.party.travelMode != 0 && GameBase.party.travelMode != 2) {
                                            GameBase.playSound(1, 2);
                                            break;
                                        }
                                        if (GameBase.party.mapId != 0) {
                                            GameBase.playSound(1, 2);
                                            break;
                                        }
                                        if (itemId == 4) {
                                            GameBase.useItem(4, 1);
                                            GameBase.playSound(1, 1);
                                            return 5;
                                        }
                                        if (itemId == 5) {
                                            GameBase.useItem(5, 1);
                                            GameBase.playSound(1, 1);
                                            return 6;
                                        }
                                        if (itemId == 6) {
                                            GameBase.useItem(6, 1);
                                            GameBase.playSound(1, 1);
                                            return 7;
                                        }
                                    }
                                    pendingState = 22;
                                } else if (itemId != 0) {
                                    pendingState = 13;
                                } else {
                                    GameBase.playSound(1, 2);
                                }
                            } else {
                                final short[] entry = GameBase.party.inventory[itemListMenu.cursor];
                                GameBase.party.inventory[itemListMenu.cursor] = GameBase.party.inventory[GameBase.dragSlot];
                                GameBase.party.inventory[GameBase.dragSlot] = entry;
                                final byte[] label = itemListMenu.labels[itemListMenu.cursor];
                                itemListMenu.labels[itemListMenu.cursor] = itemListMenu.labels[GameBase.dragSlot];
                                itemListMenu.labels[GameBase.dragSlot] = label;
                                final byte[] value = itemListMenu.values[itemListMenu.cursor];
                                itemListMenu.values[itemListMenu.cursor] = itemListMenu.values[GameBase.dragSlot];
                                itemListMenu.values[GameBase.dragSlot] = value;
                                final int icon = itemListMenu.icons[itemListMenu.cursor];
                                itemListMenu.icons[itemListMenu.cursor] = itemListMenu.icons[GameBase.dragSlot];
                                itemListMenu.icons[GameBase.dragSlot] = icon;
                                itemListMenu.marked = -1;
                                GameBase.dragSlot = -1;
                            }
                            GameBase.repaintFlag = true;
                            break;
                        }
                        GameBase.dragSlot = itemListMenu.cursor;
                        itemListMenu.marked = GameBase.dragSlot;
                        break;
                }
                break;
            case 2:
                if (Engine.keyHeld(2L)) {
                    GameBase.playSound(1, 0);
                    if (--currentMember < 0) {
                        currentMember = 3;
                    }
                    while ((GameBase.party.members[currentMember].statusBits & 3) != 0) {
                        if (--currentMember < 0) {
                            currentMember = 3;
                        }
                    }
                    fillSpellMenu(this.curState);
                    layoutSpellMenus(this.curState);
                    GameBase.repaintFlag = true;
                    break;
                }
                if (Engine.keyHeld(8L)) {
                    GameBase.playSound(1, 0);
                    if (++currentMember > 3) {
                        currentMember = 0;
                    }
                    while ((GameBase.party.members[currentMember].statusBits & 3) != 0) {
                        if (++currentMember > 3) {
                            currentMember = 0;
                        }
                    }
                    fillSpellMenu(this.curState);
                    layoutSpellMenus(this.curState);
                    GameBase.repaintFlag = true;
                    break;
                }
                switch (spellMenu.pick()) {
                    case -2:
                        if (GameBase.options[2] == 0) {
                            spellMenu.setSelection(0);
                        }
                        GameBase.stopSound(1);
                        GameBase.playSound(1, 8);
                        pendingState = 14;
                        break;
                    case -1:
                        break;
                    default: {
                        final int row = spellMenu.selectedRow();
                        GameBase.selectedItem = GameBase.party.members[currentMember].spellLevels[row][spellMenu.selectedCol()];
                        if (spellModeMenu.cursor == 0) {
                            if (GameBase.skillDefs[GameBase.selectedItem][0] != '\u0002' && GameBase.party.members[currentMember].spellUses[row] != 0 && GameBase.selectedItem != 0
                                    && (GameBase.party.mapId != 0 || GameBase.selectedItem != 22 && GameBase.selectedItem != 51)) {
                                GameBase.playSound(1, 1);
                                if (GameBase.selectedItem == 22) {
                                    GameBase.party.members[currentMember].spellUses[row]--;
                                    return 3;
                                }
                                if (GameBase.selectedItem == 51) {
                                    GameBase.party.members[currentMember].spellUses[row]--;
                                    return 2;
                                }
                                pendingState = 16;
                                break;
                            }
                            GameBase.stopSound(1);
                            GameBase.playSound(1, 2);
                            break;
                        }
                        if (GameBase.selectedItem != 0) {
                            GameBase.playSound(1, 1);
                            pendingState = 15;
                            break;
                        }
                        GameBase.stopSound(1);
                        GameBase.playSound(1, 2);
                        break;
                    }
                }
                break;
            case 3:
                if (Engine.keyHeld(2L)) {
                    GameBase.playSound(1, 0);
                    if (--currentMember < 0) {
                        currentMember = 3;
                    }
                    refreshEquipMenus(this.curState);
                    GameBase.repaintFlag = true;
                    break;
                }
                if (Engine.keyHeld(8L)) {
                    GameBase.playSound(1, 0);
                    if (++currentMember > 3) {
                        currentMember = 0;
                    }
                    refreshEquipMenus(this.curState);
                    GameBase.repaintFlag = true;
                    break;
                }
                switch (equipHeaderMenu.pick()) {
                    case -2:
                        GameBase.stopSound(1);
                        GameBase.playSound(1, 8);
                        pendingState = 10;
                        GameBase.repaintFlag = true;
                        break;
                    case -1:
                        break;
                    default:
                        GameBase.playSound(1, 1);
                        if (equipHeaderMenu.cursor == 1) {
                            autoEquip(currentMember);
                            autoEquip(currentMember);
                            GameBase.repaintFlag = true;
                            refreshEquipMenus(this.curState);
                            break;
                        }
                        pendingState = 19;
                        break;
                }
                break;
            case 4:
                if (Engine.keyHeld(532480L)) {
                    GameBase.stopSound(1);
                    GameBase.playSound(1, 8);
                    GameBase.repaintFlag = true;
                    pendingState = 10;
                    break;
                }
                if (Engine.keyHeld(2L)) {
                    GameBase.playSound(1, 0);
                    if (--currentMember < 0) {
                        currentMember = 3;
                    }
                    GameBase.repaintFlag = true;
                    break;
                }
                if (Engine.keyHeld(8L)) {
                    GameBase.playSound(1, 0);
                    if (++currentMember > 3) {
                        currentMember = 0;
                    }
                    GameBase.repaintFlag = true;
                }
                break;
            case 5:
                if (Engine.keyHeld(532480L)) {
                    GameBase.stopSound(1);
                    GameBase.playSound(1, 8);
                    pendingState = 10;
                } else {
                    if (Engine.keyHeld(20512L)) {
                        if ((GameBase.party.members[selectionBuf[0]].statusBits & 3) == 0 && currentMember != selectionBuf[0]) {
                            GameBase.playSound(1, 1);
                            swapOffsetX = 0;
                            swapOffsetY = 0;
                            swapPhase = 0;
                            pendingState = 11;
                            break;
                        }
                        GameBase.stopSound(1);
                        GameBase.playSound(1, 2);
                        break;
                    }
                    if (Engine.keyHeld(131076L)) {
                        GameBase.playSound(1, 0);
                        if (selectionBuf[0] > 0) {
                            selectionBuf[0]--;
                        } else {
                            selectionBuf[0] = 3;
                        }
                    } else if (Engine.keyHeld(262400L)) {
                        GameBase.playSound(1, 0);
                        if (selectionBuf[0] < 3) {
                            selectionBuf[0]++;
                        } else {
                            selectionBuf[0] = 0;
                        }
                    }
                }
                targetRow = selectionBuf[0];
                clampScroll();
                break;
            case 6:
                if (Engine.keyHeld(532480L)) {
                    GameBase.playSound(1, 8);
                    GameBase.resetState();
                    pendingState = 0;
                    break;
                }
                GameBase.updateOptions();
                break;
            case 7:
                if (GameBase.shopMenu == null) {
                    GameBase.createShopMenu();
                }
                GameBase.openShop();
                pendingState = 27;
            case 27: {
                int pick;
                if ((pick = GameBase.shopMenu.pick()) >= 0) {
                    GameBase.playSound(1, 1);
                    GameBase.applyShopPick(pick);
                    pendingState = 28;
                }
                if (pick == -2) {
                    GameBase.playSound(1, 8);
                    pendingState = 0;
                }
                break;
            }
            case 8: {
                GameBase.resetMenu();
                GameBase.showHeader = true;
                GameBase.showFooter = false;
                GameBase.addPartyEntry(GameBase.party, -1, false);
                GameBase.addTitle(Engine.getTextBytes(104));
                GameBase.addLine(Engine.getTextBytes(105), false);
                GameBase.showMenu();
                GameBase.setBgm(0);
                GameBase.targetMenu.cursor = (GameBase.cursor = 1);
                pendingState = 25;
                break;
            }
            case 9:
                GameBase.stopSound(0);
                pendingState = 0;
                return 1;
            case 10:
                if (Engine.keyHeld(532480L)) {
                    GameBase.stopSound(1);
                    GameBase.playSound(1, 8);
                    pendingState = 0;
                } else {
                    if (Engine.keyHeld(20512L)) {
                        if ((GameBase.party.members[selectionBuf[0]].statusBits & 3) != 0 && targetState != 4 && targetState != 19) {
                            GameBase.stopSound(1);
                            GameBase.playSound(1, 2);
                            break;
                        }
                        GameBase.playSound(1, 1);
                        currentMember = selectionBuf[0];
                        pendingState = targetState;
                        switch (pendingState) {
                            case 2:
                                pendingState = 14;
                                break;
                            case 19:
                                pendingState = 3;
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    if (Engine.keyHeld(131076L)) {
                        GameBase.playSound(1, 0);
                        if (selectionBuf[0] > 0) {
                            selectionBuf[0]--;
                        } else {
                            selectionBuf[0] = 3;
                        }
                    } else if (Engine.keyHeld(262400L)) {
                        GameBase.playSound(1, 0);
                        if (selectionBuf[0] < 3) {
                            selectionBuf[0]++;
                        } else {
                            selectionBuf[0] = 0;
                        }
                    }
                }
                targetRow = selectionBuf[0];
                clampScroll();
                break;
            case 11:
                // Swap animation: slide out, move vertically, slide back, then exchange the members.
                if (visibleRows != 4 && swapPhase != 4) {
                    swapPhase = 3;
                    swapOffsetX = 0;
                    swapOffsetY = 0;
                }
                switch (swapPhase) {
                    case 0:
                        if ((swapOffsetX += 12) >= 12) {
                            swapOffsetX = 12;
                            swapPhase = 1;
                        }
                        break;
                    case 1:
                        if ((swapOffsetY += 12) >= Math.abs(selectionBuf[0] - currentMember) * rowHeight) {
                            swapOffsetY = Math.abs(selectionBuf[0] - currentMember) * rowHeight;
                            swapPhase = 2;
                        }
                        break;
                    case 2:
                        if ((swapOffsetX -= 12) <= 0) {
                            swapOffsetX = 0;
                            swapPhase = 3;
                        }
                        break;
                    case 3: {
                        swapPhase = 4;
                        final PartyMember partyMember = GameBase.party.members[selectionBuf[0]];
                        GameBase.party.members[selectionBuf[0]] = GameBase.party.members[currentMember];
                        GameBase.party.members[currentMember] = partyMember;
                        updatePoses(false);
                        repaintParty(Engine.offscreen);
                        break;
                    }
                    case 4:
                        pendingState = 10;
                        break;
                    default:
                        break;
                }
                break;
            case 12:
                handleItemHeader(headerMenu.pick());
                break;
            case 13:
                if (Engine.keyHeld(532480L)) {
                    GameBase.stopSound(1);
                    GameBase.playSound(1, 8);
                    pendingState = 1;
                }
                break;
            case 14:
                if (Engine.keyHeld(2L)) {
                    GameBase.playSound(1, 0);
                    if (--currentMember < 0) {
                        currentMember = 3;
                    }
                    while ((GameBase.party.members[currentMember].statusBits & 3) != 0) {
                        if (--currentMember < 0) {
                            currentMember = 3;
                        }
                    }
                    fillSpellMenu(this.curState);
                    layoutSpellMenus(this.curState);
                    GameBase.repaintFlag = true;
                    break;
                }
                if (Engine.keyHeld(8L)) {
                    GameBase.playSound(1, 0);
                    if (++currentMember > 3) {
                        currentMember = 0;
                    }
                    while ((GameBase.party.members[currentMember].statusBits & 3) != 0) {
                        if (++currentMember > 3) {
                            currentMember = 0;
                        }
                    }
                    fillSpellMenu(this.curState);
                    layoutSpellMenus(this.curState);
                    GameBase.repaintFlag = true;
                    break;
                }
                switch (spellModeMenu.pick()) {
                    case -2:
                        GameBase.stopSound(1);
                        GameBase.playSound(1, 8);
                        pendingState = 10;
                        GameBase.repaintFlag = true;
                        break;
                    case -1:
                        if (spellModeMenu.moved) {
                            spellModeMenu.applyChoice(selectionBuf);
                        }
                        break;
                    default:
                        spellModeMenu.applyChoice(selectionBuf);
                        GameBase.playSound(1, 1);
                        pendingState = 2;
                        break;
                }
                break;
            case 15:
                switch (confirmMenu.pick()) {
                    case -2:
                        break;
                    case -1:
                        if (confirmMenu.moved) {
                            confirmMenu.applyChoice(selectionBuf);
                        }
                        break;
                    default:
                        GameBase.playSound(1, 1);
                        if (confirmMenu.cursor == 0) {
                            GameBase.party.members[currentMember].spellLevels[spellMenu.selectedRow()][spellMenu.selectedCol()] = 0;
                        }
                        pendingState = 2;
                        break;
                }
                break;
            case 16:
                if (Engine.keyHeld(532480L)) {
                    GameBase.stopSound(1);
                    GameBase.playSound(1, 8);
                    pendingState = 2;
                } else if (Engine.keyHeld(20512L)) {
                    if (canUseSkill(GameBase.selectedItem, selectionBuf[0])) {
                        GameBase.party.members[currentMember].spellUses[spellMenu.selectedRow()]--;
                        paintBackground(Engine.offscreen);
                        pendingState = 26;
                        afterAnimState = 17;
                        animId = GameBase.skillDefs[GameBase.selectedItem][5];
                        animDir = -1;
                        animWait = 0;
                        if (GameBase.selectedItem == 21) {
                            animDir = 1;
                        }
                    } else {
                        GameBase.stopSound(1);
                        GameBase.playSound(1, 2);
                    }
                } else if (Engine.keyHeld(131076L)) {
                    GameBase.playSound(1, 0);
                    if (selectionBuf[0] > 0) {
                        selectionBuf[0]--;
                    } else {
                        selectionBuf[0] = 3;
                    }
                } else if (Engine.keyHeld(262400L)) {
                    GameBase.playSound(1, 0);
                    if (selectionBuf[0] < 3) {
                        selectionBuf[0]++;
                    } else {
                        selectionBuf[0] = 0;
                    }
                }
                targetRow = selectionBuf[0];
                clampScroll();
                break;
            case 17:
                animFrame++;
                if (GameBase.animPlayer.reachedFrame(GameBase.skillDefs[GameBase.selectedItem][6], animFrame)) {
                    pendingState = 18;
                }
                break;
            case 18:
                applySkill(GameBase.selectedItem, selectionBuf[0]);
                if (GameBase.party.members[currentMember].spellUses[spellMenu.selectedRow()] != 0) {
                    pendingState = 16;
                    break;
                }
                pendingState = 2;
                break;
            case 19:
                if (Engine.keyHeld(2L)) {
                    GameBase.playSound(1, 0);
                    if (--currentMember < 0) {
                        currentMember = 3;
                    }
                    while ((GameBase.party.members[currentMember].statusBits & 3) != 0) {
                        if (--currentMember < 0) {
                            currentMember = 3;
                        }
                    }
                    refreshEquipMenus(this.curState);
                    GameBase.repaintFlag = true;
                    break;
                }
                if (Engine.keyHeld(8L)) {
                    GameBase.playSound(1, 0);
                    if (++currentMember > 3) {
                        currentMember = 0;
                    }
                    while ((GameBase.party.members[currentMember].statusBits & 3) != 0) {
                        if (++currentMember > 3) {
                            currentMember = 0;
                        }
                    }
                    refreshEquipMenus(this.curState);
                    GameBase.repaintFlag = true;
                    break;
                }
                switch (equipSlotMenu.pick()) {
                    case -2:
                        equipSlotMenu.setSelection(0);
                        GameBase.stopSound(1);
                        GameBase.playSound(1, 8);
                        pendingState = 3;
                        break;
                    case -1:
                        if (equipHeaderMenu.cursor == 2 && equipSlotMenu.moved) {
                            updateStatText(this.curState);
                        }
                        break;
                    default:
                        if (equipHeaderMenu.cursor == 0) {
                            if ((equipCandidates = findEquipCandidates(currentMember, equipSlotMenu.cursor)) == null) {
                                GameBase.stopSound(1);
                                GameBase.playSound(1, 2);
                                break;
                            }
                            GameBase.playSound(1, 1);
                            pendingState = 20;
                            equipListMenu.cursor = 0;
                            break;
                        }
                        if (equipHeaderMenu.cursor == 2) {
                            boolean slotEmpty = false;
                            GameBase.repaintFlag = true;
                            switch (equipSlotMenu.cursor) {
                                case 0:
                                    if (GameBase.party.members[currentMember].weaponId == 0) {
                                        slotEmpty = true;
                                    }
                                    break;
                                case 1:
                                    if (GameBase.party.members[currentMember].shieldId == 0) {
                                        slotEmpty = true;
                                    }
                                    break;
                                case 2:
                                    if (GameBase.party.members[currentMember].helmId == 0) {
                                        slotEmpty = true;
                                    }
                                    break;
                                case 3:
                                    if (GameBase.party.members[currentMember].armorId == 0) {
                                        slotEmpty = true;
                                    }
                                    break;
                                case 4:
                                    if (GameBase.party.members[currentMember].accessoryId == 0) {
                                        slotEmpty = true;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            if (!slotEmpty) {
                                GameBase.playSound(1, 1);
                                equipItem(currentMember, equipSlotMenu.cursor, (short) 128);
                                clearSlot(equipSlotMenu.cursor, currentMember);
                                refreshEquipMenus(this.curState);
                            } else {
                                GameBase.playSound(1, 2);
                            }
                        }
                        break;
                }
                break;
            case 20:
                switch (equipListMenu.pick()) {
                    case -2:
                        GameBase.stopSound(1);
                        GameBase.playSound(1, 8);
                        pendingState = 19;
                        break;
                    case -1:
                        if (equipListMenu.moved) {
                            updateStatText(this.curState);
                        }
                        break;
                    default:
                        GameBase.playSound(1, 1);
                        equipItem(currentMember, equipSlotMenu.cursor, equipCandidates[equipListMenu.cursor][0]);
                        pendingState = 19;
                        break;
                }
                break;
            case 21:
                switch (keyItemMenu.pick()) {
                    case -2:
                        GameBase.stopSound(1);
                        GameBase.playSound(1, 8);
                        if (GameBase.dragSlot != -1) {
                            GameBase.dragSlot = -1;
                            keyItemMenu.marked = -1;
                            GameBase.repaintFlag = true;
                            break;
                        }
                        pendingState = 12;
                        break;
                    case -1:
                        GameBase.repaintFlag = true;
                        break;
                    default:
                        GameBase.playSound(1, 1);
                        if (GameBase.dragSlot != -1) {
                            if (GameBase.dragSlot == keyItemMenu.cursor) {
                                if (GameBase.party.itemIds[keyItemMenu.cursor] == 99) {
                                    if (GameBase.party.mapId == 3 && (GameBase.party.stagePos[0] == 19 && GameBase.party.stagePos[1] == 21
                                            || GameBase.party.stagePos[0] == 19 && GameBase.party.stagePos[1] == 19
                                            || GameBase.party.stagePos[0] == 18 && GameBase.party.stagePos[1] == 20
                                            || GameBase.party.stagePos[0] == 20 && GameBase.party.stagePos[1] == 20) && !GameBase.party.flags[40]) {
                                        GameBase.party.flags[40] = true;
                                        pendingState = 9;
                                    } else {
                                        GameBase.stopSound(1);
                                        GameBase.playSound(1, 2);
                                    }
                                } else if (GameBase.party.itemIds[keyItemMenu.cursor] == 104) {
                                    if (!GameBase.party.flags[41]) {
                                        pendingState = 9;
                                        GameBase.party.flags[41] = true;
                                    } else {
                                        GameBase.stopSound(1);
                                        GameBase.playSound(1, 2);
                                    }
                                } else if (GameBase.party.itemIds[keyItemMenu.cursor] == 90) {
                                    if (GameBase.party.mapId == 21 && GameBase.party.stagePos[0] == 21 && GameBase.party.stagePos[1] == 18
                                            && !GameBase.party.flags[42]) {
                                        GameBase.party.flags[42] = true;
                                        pendingState = 9;
                                    } else {
                                        GameBase.stopSound(1);
                                        GameBase.playSound(1, 2);
                                    }
                                } else if (GameBase.party.itemIds[keyItemMenu.cursor] == 100) {
                                    if (GameBase.party.mapId == 0 && GameBase.party.position[0] >= 214 && GameBase.party.position[0] <= 224
                                            && GameBase.party.position[1] >= 228 && GameBase.party.position[1] <= 235 && !GameBase.party.flags[44]) {
                                        GameBase.party.flags[44] = true;
                                        pendingState = 9;
                                    } else {
                                        GameBase.stopSound(1);
                                        GameBase.playSound(1, 2);
                                    }
                                } else {
                                    GameBase.stopSound(1);
                                    GameBase.playSound(1, 2);
                                }
                                GameBase.repaintFlag = true;
                                break;
                            }
                            final short itemId = GameBase.party.itemIds[keyItemMenu.cursor];
                            GameBase.party.itemIds[keyItemMenu.cursor] = GameBase.party.itemIds[keyItemMenu.marked];
                            GameBase.party.itemIds[keyItemMenu.marked] = itemId;
                            final byte[] label = keyItemMenu.labels[keyItemMenu.cursor];
                            keyItemMenu.labels[keyItemMenu.cursor] = keyItemMenu.labels[keyItemMenu.marked];
                            keyItemMenu.labels[keyItemMenu.marked] = label;
                            GameBase.repaintFlag = true;
                            keyItemMenu.marked = -1;
                            GameBase.dragSlot = -1;
                            break;
                        }
                        GameBase.dragSlot = keyItemMenu.cursor;
                        keyItemMenu.marked = GameBase.dragSlot;
                        break;
                }
                break;
            case 22:
                if (Engine.keyHeld(532480L)) {
                    GameBase.stopSound(1);
                    GameBase.playSound(1, 8);
                    pendingState = 1;
                } else if (Engine.keyHeld(20512L)) {
                    if (canUseSkill(itemSkill, selectionBuf[0])) {
                        pendingState = 26;
                        afterAnimState = 23;
                        animId = GameBase.skillDefs[itemSkill][5];
                        animDir = -1;
                        animWait = 0;
                        if (itemSkill == 93) {
                            animDir = 1;
                        }
                    } else {
                        GameBase.stopSound(1);
                        GameBase.playSound(1, 2);
                    }
                } else if (Engine.keyHeld(131076L)) {
                    GameBase.playSound(1, 0);
                    if (selectionBuf[0] > 0) {
                        selectionBuf[0]--;
                    } else {
                        selectionBuf[0] = 3;
                    }
                } else if (Engine.keyHeld(262400L)) {
                    GameBase.playSound(1, 0);
                    if (selectionBuf[0] < 3) {
                        selectionBuf[0]++;
                    } else {
                        selectionBuf[0] = 0;
                    }
                }
                targetRow = selectionBuf[0];
                clampScroll();
                break;
            case 23:
                animFrame++;
                if (GameBase.animPlayer.reachedFrame(GameBase.skillDefs[itemSkill][6], animFrame)) {
                    pendingState = 24;
                }
                break;
            case 24: {
                applySkill(itemSkill, selectionBuf[0]);
                GameBase.useItem(GameBase.party.inventory[GameBase.dragSlot][0], 1);
                if (GameBase.party.inventory[GameBase.dragSlot][1] != 0) {
                    pendingState = 22;
                    itemListMenu.values[GameBase.dragSlot] = Engine.encodeText(String.valueOf(GameBase.party.inventory[GameBase.dragSlot][1]));
                    break;
                }
                pendingState = 1;
                itemListMenu.labels[GameBase.dragSlot] = Engine.encodeText("");
                itemListMenu.values[GameBase.dragSlot] = Engine.encodeText("");
                break;
            }
            case 25:
                switch (GameBase.targetMenu.pick()) {
                    case -2:
                        GameBase.playSound(1, 8);
                        pendingState = 0;
                        break;
                    case -1:
                        if (GameBase.targetMenu.moved) {
                            GameBase.cursor = GameBase.targetMenu.cursor;
                        }
                        break;
                    default:
                        if ((GameBase.cursor = GameBase.targetMenu.cursor) == 0) {
                            this.curState = 40;
                            pendingState = 40;
                            GameBase.setTransition(-2, -2);
                            break;
                        }
                        GameBase.playSound(1, 8);
                        pendingState = 0;
                        break;
                }
                break;
            case 26:
                if (animWait == 0) {
                    GameBase.animPlayer = GameBase.loadAnim(animId);
                    GameBase.animPlayer.rewind();
                    GameBase.animPlayer.flip = animDir;
                }
                if (animWait > 1) {
                    animFrame = 0;
                    pendingState = afterAnimState;
                }
                animWait++;
                break;
            case 28:
                if (Engine.keyHeld(532480L)) {
                    GameBase.playSound(1, 8);
                    pendingState = 7;
                } else if (Engine.isHeld(262400L)) {
                    if (GameBase.scrollPos + GameBase.scrollSize > 175) {
                        GameBase.playSound(1, 0);
                        GameBase.scrollPos -= Engine.scrollDelta;
                    }
                } else if (Engine.isHeld(131076L) && GameBase.scrollPos < 0) {
                    GameBase.playSound(1, 0);
                    GameBase.scrollPos += Engine.scrollDelta;
                }
                GameBase.updateScene();
                break;
            case 40:
                GameBase.stopSound(0);
                GameBase.stopSound(1);
                Engine.stopMusic();
                GameBase.saveParty(GameBase.party, 3);
                return 4;
            default:
                break;
        }
        if (this.curState != pendingState && (pendingState != 10 || this.curState == 5 || this.curState == 11)) {
            GameBase.repaintFlag = true;
        }
        GameBase.endFrame();
        return 0;
    }

    private void handleItemHeader(int choice) {
        switch (choice) {
            case -2:
                GameBase.stopSound(1);
                GameBase.playSound(1, 8);
                GameBase.repaintFlag = true;
                pendingState = 0;
                return;
            case -1:
                if (headerMenu.moved) {
                    break;
                }
                return;
            default:
                headerMenu.applyChoice(selectionBuf);
                GameBase.playSound(1, 1);
                if (choice == 1) {
                    // Shell sort of the inventory by item id; empty slots are sorted last.
                    int gap = 1;
                    for (int i = 0; i < GameBase.party.inventory.length; i++) {
                        if (GameBase.party.inventory[i][1] == 0) {
                            GameBase.party.inventory[i][0] = 255;
                        }
                    }
                    for (; gap <= GameBase.party.inventory.length / 3; gap = gap * 3 + 1) {
                    }
                    for (; gap > 0; gap = (gap - 1) / 3) {
                        for (int i = gap; i < GameBase.party.inventory.length; i++) {
                            short[] entry = GameBase.party.inventory[i];
                            int j;
                            for (j = i; j > gap - 1 && GameBase.party.inventory[j - gap][0] >= entry[0]; j -= gap) {
                                GameBase.party.inventory[j] = GameBase.party.inventory[j - gap];
                            }
                            GameBase.party.inventory[j] = entry;
                        }
                    }
                    for (int i = 0; i < GameBase.party.inventory.length; i++) {
                        if (GameBase.party.inventory[i][0] == 255) {
                            GameBase.party.inventory[i][0] = 0;
                        }
                    }
                    refreshItemList();
                    break;
                }
                GameBase.dragSlot = -1;
                if (choice == 0) {
                    pendingState = 1;
                } else if (choice == 2) {
                    pendingState = 21;
                }
                headerMenu.marked = headerMenu.cursor;
                break;
        }
        GameBase.repaintFlag = true;
    }

    private void selectMainEntry(final int entry) {
        if (entry + 1 != 1 && entry + 1 != 8 && entry + 1 != 6 && entry + 1 != 7) {
            pendingState = 10;
            if ((targetState = entry + 1) == 3) {
                targetState = 19;
            }
            return;
        }
        pendingState = entry + 1;
        switch (pendingState) {
            case 1:
                pendingState = 12;
                break;
            case 6:
                GameBase.openOptions();
                return;
            default:
                break;
        }
    }

    public final void onStateChange() {
        if (this.curState != pendingState) {
            redrawAll = true;
            GameBase.setTransition(149, 150);
            switch (pendingState) {
                case 0:
                    resetLayout();
                    mainMenu.marked = -1;
                    mainMenu.active = true;
                    mainMenu.refresh();
                    if (this.curState == 6) {
                        GameBase.optionRow = 0;
                    }
                    break;
                case 1:
                    GameBase.dragSlot = -1;
                    if (headerMenu == null) {
                        createItemMenus();
                    } else {
                        refreshItemList();
                    }
                    itemListMenu.visible = true;
                    keyItemMenu.visible = false;
                    headerMenu.active = false;
                    headerMenu.marked = 0;
                    itemListMenu.marked = -1;
                    itemListMenu.cursor = 0;
                    itemListMenu.active = true;
                    itemListMenu.setBounds(0, 50, 240, 222);
                    itemListMenu.scrollIndex = 0;
                    itemListMenu.openSteps = 40;
                    itemListMenu.layout();
                    itemListMenu.refresh();
                    if (itemListMenu.scrollIndex < itemListMenu.count()) {
                        itemListMenu.setScrolling(false);
                    }
                    headerMenu.setBounds(0, 0, 180, 50);
                    headerMenu.layout();
                    headerMenu.relayout();
                    itemListMenu.setRows(5);
                    break;
                case 2:
                case 14:
                case 15:
                    if (spellModeMenu == null) {
                        (spellModeMenu = new Menu()).init(0, 0, 150, 50, true, null);
                        spellModeMenu.labels = new byte[][]{Engine.loadString(129), Engine.loadString(132)};
                    }
                    if (spellMenu == null) {
                        (spellMenu = new Menu()).init(0, 100, 240, 172, true, null);
                        spellMenu.rowTitles = new byte[8][];
                        spellMenu.labels = new byte[24][];
                        spellMenu.icons = new int[24];
                        spellMenu.disabled = new int[24];
                        spellMenu.wrap = false;
                    }
                    if (confirmMenu == null) {
                        (confirmMenu = new Menu()).init(190, 150, 50, 90, true, null);
                        confirmMenu.labels = new byte[][]{Engine.loadString(38), Engine.loadString(39)};
                    }
                    if (spellRowMenu == null) {
                        (spellRowMenu = new Menu()).init(0, 100, 240, 50, true, null);
                        spellRowMenu.rowTitles = new byte[1][];
                        spellRowMenu.labels = new byte[3][];
                        spellRowMenu.icons = new int[3];
                        spellRowMenu.disabled = new int[3];
                    }
                    spellMenu.active = false;
                    spellMenu.marked = -1;
                    spellModeMenu.active = false;
                    spellModeMenu.marked = -1;
                    if (pendingState == 2) {
                        spellMenu.active = true;
                        spellModeMenu.marked = spellModeMenu.cursor;
                    } else if (pendingState == 14) {
                        spellModeMenu.active = true;
                    } else if (pendingState == 15) {
                        GameBase.setTransition(149, -1);
                        spellModeMenu.marked = spellModeMenu.cursor;
                        spellRowMenu.marked = spellMenu.selectedCol();
                        confirmMenu.active = true;
                    }
                    fillSpellMenu(pendingState);
                    layoutSpellMenus(pendingState);
                    if (this.curState == 10 && pendingState == 14) {
                        spellModeMenu.setSelection(0);
                    }
                    if (pendingState != 15) {
                        spellMenu.setRows(1 + currentMember);
                    }
                    break;
                case 3:
                case 19:
                case 20:
                    if (equipHeaderMenu == null) {
                        (equipHeaderMenu = new Menu()).init(0, 0, 180, 50, true, null);
                        equipHeaderMenu.labels = new byte[][]{Engine.loadString(108), Engine.loadString(135), Engine.loadString(136)};
                    }
                    if (equipSlotMenu == null) {
                        (equipSlotMenu = new Menu()).init(85, 90, 150, 182, false, null);
                        equipSlotMenu.rowTitles = new byte[5][];
                        equipSlotMenu.labels = new byte[5][];
                        equipSlotMenu.icons = new int[5];
                        byte[][] rowTitles;
                        (rowTitles = equipSlotMenu.rowTitles)[0] = Engine.loadString(124);
                        rowTitles[1] = Engine.loadString(125);
                        rowTitles[2] = Engine.loadString(126);
                        rowTitles[3] = Engine.loadString(127);
                        rowTitles[4] = Engine.loadString(128);
                        equipSlotMenu.wrap = false;
                    }
                    if (equipListMenu == null) {
                        (equipListMenu = new Menu()).init(80, 50, 160, 222, true, null);
                        equipListMenu.wrap = false;
                    }
                    equipListMenu.active = false;
                    equipListMenu.marked = -1;
                    equipSlotMenu.active = false;
                    equipSlotMenu.marked = -1;
                    equipHeaderMenu.active = false;
                    equipHeaderMenu.marked = -1;
                    if (pendingState == 3) {
                        equipHeaderMenu.active = true;
                    } else if (pendingState == 19) {
                        equipSlotMenu.active = true;
                        equipHeaderMenu.marked = equipHeaderMenu.cursor;
                    } else if (pendingState == 20) {
                        equipListMenu.active = true;
                        equipListMenu.cursor = 0;
                        equipHeaderMenu.marked = equipHeaderMenu.cursor;
                        equipSlotMenu.marked = equipSlotMenu.cursor;
                    }
                    refreshEquipMenus(pendingState);
                    equipHeaderMenu.setBounds(0, 0, 180, 50);
                    equipHeaderMenu.columns = 3;
                    equipSlotMenu.setBounds(85, 90, 150, 182);
                    equipSlotMenu.slideDist = 30;
                    equipSlotMenu.scrollIndex = 0;
                    equipSlotMenu.columns = 1;
                    equipListMenu.setBounds(80, 50, 160, 222);
                    equipListMenu.columns = 1;
                    equipListMenu.scrollIndex = 0;
                    equipHeaderMenu.columns = 3;
                    equipHeaderMenu.scrollIndex = 0;
                    equipHeaderMenu.openSteps = 0;
                    equipHeaderMenu.layout();
                    equipHeaderMenu.relayout();
                    equipSlotMenu.scrollIndex = 0;
                    equipSlotMenu.openSteps = 40;
                    equipSlotMenu.layout();
                    equipListMenu.scrollIndex = 0;
                    equipListMenu.openSteps = 40;
                    equipListMenu.setScrolling(false);
                    if (this.curState == 10 && pendingState == 3) {
                        equipHeaderMenu.setSelection(0);
                    }
                    break;
                case 4:
                    GameBase.setTransition(-1, 150);
                    break;
                case 6:
                    GameBase.setTransition(-1, 150);
                    break;
                case 9:
                case 11:
                    GameBase.setTransition(-2, -2);
                    resetLayout();
                    break;
                case 10:
                    resetLayout();
                    break;
                case 12:
                    if (headerMenu == null) {
                        createItemMenus();
                    } else {
                        refreshItemList();
                    }
                    headerMenu.marked = -1;
                    headerMenu.active = true;
                    itemListMenu.active = false;
                    keyItemMenu.active = false;
                    itemListMenu.visible = true;
                    keyItemMenu.visible = false;
                    headerMenu.setBounds(0, 0, 180, 50);
                    headerMenu.cursor = 0;
                    headerMenu.layout();
                    headerMenu.relayout();
                    itemListMenu.setBounds(0, 50, 240, 222);
                    itemListMenu.scrollIndex = 0;
                    itemListMenu.openSteps = 40;
                    itemListMenu.layout();
                    if (itemListMenu.scrollIndex < itemListMenu.count()) {
                        itemListMenu.setScrolling(false);
                    }
                    break;
                case 13:
                    GameBase.setTransition(-1, 150);
                    break;
                case 17:
                case 23:
                case 26:
                    GameBase.setTransition(-2, -2);
                case 16:
                case 22:
                    resetLayout();
                    break;
                case 21:
                    itemListMenu.visible = false;
                    keyItemMenu.visible = true;
                    headerMenu.active = false;
                    keyItemMenu.active = true;
                    keyItemMenu.refresh();
                    break;
                case 28:
                    GameBase.setTransition(-1, 150);
                    break;
                default:
                    break;
            }
            if (this.curState == 0) {
                mainMenu.marked = mainMenu.cursor;
                mainMenu.active = false;
            }
            setupButtons(pendingState);
        }
        super.onStateChange();
    }

    private static void createItemMenus() {
        headerMenu = new Menu();
        byte[][] labels;
        (labels = new byte[3][])[0] = Engine.loadString(129);
        labels[1] = Engine.loadString(130);
        labels[2] = Engine.loadString(131);
        headerMenu.init(0, 0, 180, 50, true, labels);
        headerMenu.columns = 3;
        headerMenu.layout();
        headerMenu.relayout();
        (itemListMenu = new Menu()).init(0, 50, 240, 222, true, null);
        refreshItemList();
        itemListMenu.columns = 2;
        itemListMenu.layout();
        if (itemListMenu.scrollIndex < itemListMenu.count()) {
            itemListMenu.setScrolling(false);
        }
        (keyItemMenu = new Menu()).init(0, 50, 240, 222, true, null);
        final byte[][] keyLabels = new byte[20][];
        for (int i = 0; i < 20; ++i) {
            if (GameBase.party.itemIds[i] != 0) {
                keyLabels[i] = Engine.loadString(349 + 2 * GameBase.party.itemIds[i]);
            } else {
                keyLabels[i] = Engine.encodeText("");
            }
        }
        keyItemMenu.labels = keyLabels;
        keyItemMenu.columns = 2;
        keyItemMenu.layout();
        itemListMenu.wrap = false;
        keyItemMenu.wrap = false;
    }

    private static void refreshItemList() {
        final int length = GameBase.party.inventory.length;
        final int[] icons = new int[length];
        final byte[][] names = new byte[length][];
        final byte[][] counts = new byte[length][];
        for (int i = 0; i < length; ++i) {
            final char icon = GameBase.itemTable[GameBase.party.inventory[i][0]][2];
            if (icon != '\u00ff') {
                icons[i] = icon;
            } else {
                icons[i] = -1;
            }
            if (GameBase.party.inventory[i][1] != 0) {
                names[i] = Engine.loadString(349 + 2 * GameBase.party.inventory[i][0]);
                counts[i] = Engine.encodeText(String.valueOf(GameBase.party.inventory[i][1]));
            } else {
                names[i] = Engine.encodeText("");
                counts[i] = Engine.encodeText("");
            }
        }
        itemListMenu.labels = names;
        itemListMenu.icons = icons;
        itemListMenu.values = counts;
    }

    private void setupButtons(final int state) {
        GameBase.endFrame();
        switch (state) {
            case 0:
            case 1:
            case 12:
            case 13:
            case 21:
                GameBase.setButtonCount(1);
                GameBase.addButton(0, 196, 276, 40, 40, 532480L, 532480L, 0);
                return;
            case 2:
                GameBase.setButtonCount(3);
                GameBase.addButton(0, 196, 276, 40, 40, 532480L, 532480L, 0);
                GameBase.addButton(1, 5, 53, 40, 40, 2L, 2L, 0);
                GameBase.addButton(2, 195, 53, 40, 40, 8L, 8L, 0);
                return;
            case 3:
            case 14:
            case 19:
                GameBase.setButtonCount(3);
                GameBase.addButton(0, 196, 276, 40, 40, 532480L, 532480L, 0);
                GameBase.addButton(1, 5, 53, 40, 40, 2L, 2L, 0);
                GameBase.addButton(2, 195, 53, 40, 40, 8L, 8L, 0);
                return;
            case 4:
                GameBase.setButtonCount(3);
                GameBase.addButton(0, 196, 276, 40, 40, 532480L, 532480L, 0);
                GameBase.addButton(1, 5, 44, 40, 40, 2L, 2L, 0);
                GameBase.addButton(2, 195, 44, 40, 40, 8L, 8L, 0);
                return;
            case 5:
            case 10:
            case 16:
            case 22:
                GameBase.setButtonCount(5);
                GameBase.touchedButton = selectionBuf[0];
                for (int i = 0; i < 4; ++i) {
                    GameBase.addButton(i, 5, 5 + i * rowHeight, 158, 52, 20512L, 20512L, i);
                }
                GameBase.addButton(4, 196, 276, 40, 40, 532480L, 532480L, 0);
                return;
            case 6:
                GameBase.setupOptionButtons();
                return;
            case 20:
                GameBase.setButtonCount(1);
                GameBase.addButton(0, 196, 276, 40, 40, 532480L, 532480L, 0);
                return;
            case 27:
                GameBase.setButtonCount(1);
                GameBase.addButton(0, 196, 276, 40, 40, 532480L, 532480L, 0);
                return;
            case 28:
                GameBase.setButtonCount(3);
                GameBase.addButton(0, 100, 30, 40, 40, 131076L, 131076L, 0);
                GameBase.addButton(1, 100, 275, 40, 40, 262400L, 262400L, 0);
                GameBase.addButton(2, 196, 276, 40, 40, 532480L, 532480L, 0);
                GameBase.updateScene();
                return;
            default:
                GameBase.menuCount = 0;
                return;
        }
    }

    public final void paintScreen(final Graphics graphics) {
        if (redrawAll || GameBase.layoutDirty || GameBase.repaintFlag) {
            Engine.offscreen.setClip(0, 0, 240, 320);
            paintBackground(Engine.offscreen);
            redrawAll = false;
            GameBase.layoutDirty = false;
            GameBase.repaintFlag = false;
        }
        if (curState != 7 && curState != 27 && curState != 28 && curState != 6 && curState != 8 && curState != 9) {
            graphics.drawImage(Engine.backBuffer, 0, 0, 0);
        }
        switch (curState) {
            case 0:
                mainMenu.paint(graphics);
                return;
            case 1:
                paintItemScreen(graphics);
                Engine.drawImageRegion(graphics, 350 + 2 * GameBase.party.inventory[itemListMenu.cursor][0], 5, 272, 182, 48, 0, 6);
                return;
            case 2:
                spellModeMenu.paint(graphics);
                spellMenu.paint(graphics);
                Engine.drawImageRegion(graphics, 579 + 2 * GameBase.party.members[currentMember].spellLevels[spellMenu.selectedRow()][spellMenu.selectedCol()], 5, 272, 182, 48, 0, 6);
                paintStatusBlink(graphics, currentMember, 35, 75 - spriteHeight / 2);
                return;
            case 3:
                paintEquipPanel(graphics, false);
                paintStatusBlink(graphics, currentMember, 35, 61);
                return;
            case 4:
                paintStatusBlink(graphics, currentMember, 10, 10);
                return;
            case 5:
                mainMenu.paint(graphics);
                if (blinkTimer % 2 == 0) {
                    paintCursor(graphics, currentMember, 2, -2);
                }
                paintCursor(graphics, selectionBuf[0], 0, 0);
                paintScrollArrows(graphics, true);
                return;
            case 6:
                GameBase.drawOptions(graphics);
                return;
            case 10:
                mainMenu.paint(graphics);
                paintCursor(graphics, selectionBuf[0], 0, 0);
                paintScrollArrows(graphics, true);
                return;
            case 11:
                if (swapPhase != 4) {
                    if (GameBase.layoutDirty) {
                        paintPartyList(Engine.offscreen, 2);
                        GameBase.layoutDirty = false;
                    }
                    graphics.setClip(0, 0, 240, 320);
                    graphics.drawImage(Engine.backBuffer, 0, 0, 20);
                    for (int row = 0; row < 4; ++row) {
                        if (row >= firstVisibleRow && row < firstVisibleRow + visibleRows) {
                            int x = 15;
                            int y = 5 + (row - firstVisibleRow) * rowHeight + 13;
                            if (currentMember < selectionBuf[0]) {
                                if (currentMember == row) {
                                    x = 15 + swapOffsetX;
                                    y += swapOffsetY;
                                } else if (selectionBuf[0] == row) {
                                    x = 15 - swapOffsetX;
                                    y -= swapOffsetY;
                                }
                            } else if (currentMember > selectionBuf[0]) {
                                if (currentMember == row) {
                                    x = 15 + swapOffsetX;
                                    y -= swapOffsetY;
                                } else if (selectionBuf[0] == row) {
                                    x = 15 - swapOffsetX;
                                    y += swapOffsetY;
                                }
                            }
                            GameBase.sprites[GameBase.party.members[row].spriteIndex].drawFrame(graphics, memberPose[row], 0, x, y, true);
                        }
                    }
                }
                return;
            case 12:
                paintItemScreen(graphics);
                if (headerMenu.cursor == 1) {
                    Engine.drawImageRegion(graphics, 106, 5, 272, 182, 48, 0, 6);
                    return;
                }
                return;
            case 13:
                headerMenu.paint(graphics);
                for (int i = 0; i < 4; ++i) {
                    int x = 5 + ((i << 1) + 1) * 230 / 8;
                    graphics.setColor(16777215);
                    Engine.drawNameId(graphics, GameBase.party.members[i].nameId, x, 80, 17);
                    graphics.setColor(658100);
                    int offset = -(GameBase.sprites[GameBase.party.members[i].spriteIndex].cellWidth(0) >> 1) + GameBase.sprites[GameBase.party.members[i].spriteIndex].cellOffsetX(0);
                    if ((GameBase.party.members[i].equipMask() & itemClassMask) != 0) {
                        GameBase.sprites[GameBase.party.members[i].spriteIndex].drawFrame(graphics, 41, blinkTimer, x + offset, 97, true);
                    } else {
                        GameBase.sprites[GameBase.party.members[i].spriteIndex].drawAt(graphics, 0, x + offset, 97);
                    }
                }
                break;
            case 14:
                spellModeMenu.paint(graphics);
                paintStatusBlink(graphics, currentMember, 35, 75 - spriteHeight / 2);
                return;
            case 15:
                spellModeMenu.paint(graphics);
                spellRowMenu.paint(graphics);
                confirmMenu.paint(graphics);
                Engine.drawImageRegion(graphics, 579 + (GameBase.selectedItem << 1), 5, 272, 230, 48, 0, 6);
                paintStatusBlink(graphics, currentMember, 35, 75 - spriteHeight / 2);
                return;
            case 16:
                if (curState == pendingState) {
                    if (GameBase.skillDefs[GameBase.selectedItem][1] == '\u0010') {
                        paintCursor(graphics, selectionBuf[0], 0, 0);
                        return;
                    }
                    if (blinkTimer % 2 == 0) {
                        for (int i = 0; i < 4; ++i) {
                            paintCursor(graphics, i, -2, -2);
                        }
                        return;
                    }
                }
                return;
            case 17: {
                if (GameBase.selectedItem != 18 && GameBase.selectedItem != 29) {
                    paintSkillAnim(graphics, GameBase.selectedItem, animFrame - 1);
                    paintScrollArrows(graphics, false);
                    return;
                }
                final Sprite sprite = GameBase.sprites[GameBase.party.members[targetRow].spriteIndex];
                final char anim = GameBase.skillDefs[GameBase.selectedItem][6];
                final int x = (240 - sprite.frameWidth(memberPose[targetRow])) / 2 - 15;
                sprite.drawFrame(graphics, memberPose[targetRow], 0, x + 15, 98, true);
                GameBase.animPlayer.drawAnim(graphics, anim, animFrame - 1, x + 27, 129);
                return;
            }
            case 19: {
                paintEquipHeader(graphics, currentMember);
                paintArrows(graphics);
                paintEquipPanel(graphics, false);
                final PartyMember partyMember = GameBase.party.members[currentMember];
                int textId = -1;
                switch (equipSlotMenu.cursor) {
                    case 0:
                        if (partyMember.weaponId != -1) {
                            textId = 350 + 2 * (partyMember.weaponId - -7);
                        }
                        break;
                    case 1:
                        if (partyMember.shieldId != -1) {
                            textId = 350 + 2 * (partyMember.shieldId - -48);
                        }
                        break;
                    case 2:
                        if (partyMember.helmId != -1) {
                            textId = 350 + 2 * (partyMember.helmId - -48);
                        }
                        break;
                    case 3:
                        if (partyMember.armorId != -1) {
                            textId = 350 + 2 * (partyMember.armorId - -48);
                        }
                        break;
                    case 4:
                        if (partyMember.accessoryId != -1) {
                            textId = 350 + 2 * (partyMember.accessoryId - -48);
                        }
                        break;
                    default:
                        break;
                }
                if (textId != -1) {
                    GameBase.fillBox(graphics, 0, 272, 192, 48, 658100);
                    Engine.drawImageRegion(graphics, textId, 5, 272, 182, 48, 0, 6);
                }
                paintStatusBlink(graphics, currentMember, 35, 61);
                return;
            }
            case 20:
                clearScreen(graphics);
                paintEquipHeader(graphics, currentMember);
                paintEquipPanel(graphics, true);
                if (curState == 20) {
                    return;
                }
                paintStatusBlink(graphics, currentMember, 35, 61);
                return;
            case 22:
                if (GameBase.skillDefs[itemSkill][1] == '\u0010') {
                    paintCursor(graphics, selectionBuf[0], 0, 0);
                } else if (blinkTimer % 2 == 0) {
                    for (int i = 0; i < 4; ++i) {
                        paintCursor(graphics, i, -2, -2);
                    }
                }
                paintScrollArrows(graphics, true);
                break;
            case 23:
                paintSkillAnim(graphics, itemSkill, animFrame - 1);
                paintScrollArrows(graphics, false);
                return;
            case 25:
            case 40:
                GameBase.drawOverlayScreen(graphics);
                return;
            case 27:
                GameBase.drawShopScreen(graphics);
                return;
            case 28:
                GameBase.drawMessageBox(graphics);
                return;
            default:
                return;
        }
        GameBase.drawFrameScreen(graphics, 192, 272, 48, 48);
    }

    private static void clearScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
    }

    private void paintBackground(Graphics graphics) {
        switch (curState) {
            case 0:
                paintPartyList(graphics, -1);
                return;
            case 2:
                clearScreen(graphics);
                paintMemberHeader(graphics, currentMember);
                paintArrows(graphics);
                GameBase.fillBox(graphics, 0, 272, 192, 48, 658100);
                GameBase.drawFrameScreen(graphics, 192, 272, 48, 48);
                return;
            case 3:
                clearScreen(graphics);
                paintEquipHeader(graphics, currentMember);
                paintArrows(graphics);
                return;
            case 4:
                clearScreen(graphics);
                paintStatusDetail(graphics, currentMember);
                paintArrows(graphics);
                GameBase.drawFrameScreen(graphics, 192, 272, 48, 48);
                return;
            case 5:
                paintPartyList(graphics, -1);
                return;
            case 9:
                return;
            case 10:
                paintPartyList(graphics, -1);
                return;
            case 11:
                paintPartyList(graphics, 2);
                return;
            case 13: {
                clearScreen(graphics);
                short itemId = GameBase.party.inventory[GameBase.dragSlot][0];
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                if (itemId >= 7 && itemId < 48) {
                    itemClassMask = GameBase.weaponTable[itemId - 7][2];
                } else if (itemId >= 48) {
                    itemClassMask = GameBase.armorTable[itemId - 48][0];
                }
                GameBase.drawPanel(graphics, 180, 0, 60, 50);
                GameBase.fillBox(graphics, 0, 272, 192, 48, 658100);
                GameBase.drawIcon(graphics, 49, 210, 25, 3);
                Engine.drawImageRegion(graphics, 350 + (itemId << 1), 5, 272, 182, 48, 0, 6);
                GameBase.drawPanel(graphics, 0, 50, 240, 25);
                GameBase.drawPanel(graphics, 0, 75, 240, 55);
                GameBase.drawPanel(graphics, 0, 130, 240, 142);
                int slot = itemListMenu.cursor;
                char icon;
                if ((icon = GameBase.itemTable[GameBase.party.inventory[slot][0]][2]) != '\u00ff') {
                    GameBase.iconSprite.drawAt(graphics, icon, 15 - GameBase.iconSprite.cellWidth(icon) - 1, 58);
                }
                if (GameBase.party.inventory[slot][1] > 0) {
                    GameBase.drawIconAt(graphics, 349 + 2 * GameBase.party.inventory[slot][0], 15, 55);
                    GameBase.drawText(graphics, new StringBuffer().append("").append(GameBase.party.inventory[slot][1]).toString(), 115, 55, 24);
                }
                // One flag per character class; bits 6..11 of the index map to mask bits 8..13.
                for (int i = 0; i < 12; i++) {
                    int mask = 1 << i;
                    if (i >= 6) {
                        mask = 256 << i - 6;
                    }
                    int x = i % 3 * 240 / 3 + 40;
                    int y = 135 + i / 3 * 15;
                    if ((itemClassMask & mask) != 0) {
                        Engine.setFontColor(0);
                    } else {
                        Engine.setFontColor(1);
                    }
                    GameBase.drawIcon(graphics, i + 26, x, y, 17);
                }
                Engine.setFontColor(0);
                GameBase.drawPanelBorder(graphics, 0, 75, 240, 55);
                GameBase.drawFrameScreen(graphics, 192, 272, 48, 48);
                return;
            }
            case 14:
                clearScreen(graphics);
                paintMemberHeader(graphics, currentMember);
                paintArrows(graphics);
                spellMenu.paint(graphics);
                GameBase.drawFrameScreen(graphics, 192, 272, 48, 48);
                return;
            case 15:
                clearScreen(graphics);
                paintMemberHeader(graphics, currentMember);
                GameBase.drawPanel(graphics, 0, 150, 240, 122);
                GameBase.drawIconAt(graphics, 578 + 2 * GameBase.selectedItem, 20, 170);
                GameBase.drawIconAt(graphics, 133, 20, 190);
                GameBase.fillBox(graphics, 0, 272, 240, 48, 658100);
                return;
            case 16:
                clearScreen(graphics);
                paintSpellTargets(graphics, currentMember);
                paintScrollArrows(graphics, true);
                return;
            case 17:
                if (GameBase.selectedItem != 18 && GameBase.selectedItem != 29) {
                    break;
                }
                clearScreen(graphics);
                return;
            case 18:
                break;
            case 21:
                clearScreen(graphics);
                paintItemScreen(graphics);
                Engine.drawImageRegion(graphics, 350 + 2 * GameBase.party.itemIds[keyItemMenu.cursor], 5, 272, 182, 48, 0, 6);
                return;
            case 22:
                clearScreen(graphics);
                paintItemTargets(graphics);
                return;
            case 23:
            case 24:
                clearScreen(graphics);
                paintItemTargets(graphics);
                GameBase.drawPanel(graphics, 192, 272, 48, 48);
                return;
            case 25:
            case 40:
                clearScreen(graphics);
                GameBase.drawFade(graphics, false);
                return;
            case 26:
                GameBase.drawFrameScreen(graphics, 192, 272, 48, 48);
                return;
            default:
                return;
        }
        clearScreen(graphics);
        paintSpellTargets(graphics, currentMember);
        paintScrollArrows(graphics, false);
    }

    private static void paintStatusDetail(Graphics graphics, int index) {
        PartyMember partyMember = GameBase.party.members[index];
        GameBase.drawPanel(graphics, 0, 0, 240, 84);
        GameBase.drawPanel(graphics, 160, 0, 80, 24);
        GameBase.drawPanel(graphics, 0, 84, 78, 236);
        GameBase.drawPanel(graphics, 78, 84, 162, 236);
        GameBase.drawIcon(graphics, 109, 200, 12, 3);
        GameBase.sprites[partyMember.spriteIndex].drawFrame(graphics, memberPose[index], 0, 10, 10, true);
        Engine.drawNameId(graphics, partyMember.nameId, 44, 10, 20);
        GameBase.drawIconAt(graphics, 26 + partyMember.classId, 44, 23);
        GameBase.drawTextAt(graphics, new StringBuffer().append(GameBase.labelText(41)).append(partyMember.level).toString(), 44, 36);
        GameBase.drawIcon(graphics, 40, 5, 94, 20);
        GameBase.drawText(graphics, new StringBuffer().append(partyMember.hp).append("/").append(partyMember.maxHp).toString(), 63, 94, 24);
        GameBase.drawIconAt(graphics, 42, 5, 107);
        for (int i = 0; i < 8; i++) {
            GameBase.drawText(graphics, new StringBuffer().append(GameBase.labelText(41)).append(i + 1).append("...").toString(), 15,
                    120 + i * 13, 20);
            GameBase.drawText(graphics, new StringBuffer().append(partyMember.spellUses[i]).append("/").append(partyMember.maxSpellUses[i]).toString(), 63,
                    120 + i * 13, 24);
        }
        GameBase.drawIcon(graphics, 112, 44, 49, 20);
        GameBase.drawText(graphics, new StringBuffer().append("").append(partyMember.expTotal).toString(), 200, 49, 24);
        GameBase.drawIcon(graphics, 113, 44, 62, 20);
        if (partyMember.level < 50) {
            GameBase.drawText(graphics, new StringBuffer().append("").append(GameBase.levelExp[partyMember.level - 1] - partyMember.expTotal).toString(), 200, 62, 24);
        } else {
            GameBase.drawIcon(graphics, 116, 200, 62, 24);
        }
        GameBase.drawText(graphics, new StringBuffer().append(GameBase.labelText(114)).append("...").toString(), 88, 94, 20);
        GameBase.drawText(graphics, new StringBuffer().append(partyMember.attack).append("").toString(), 154, 94, 24);
        GameBase.drawTextAt(graphics, new StringBuffer().append(GameBase.labelText(115)).append("...").toString(), 88, 107);
        GameBase.drawText(graphics, new StringBuffer().append(partyMember.defense).append("").toString(), 154, 107, 24);
        GameBase.drawTextAt(graphics, new StringBuffer().append(GameBase.labelText(117)).append("...").toString(), 88, 120);
        GameBase.drawText(graphics, new StringBuffer().append(partyMember.agility).append("").toString(), 154, 120, 24);
        GameBase.drawTextAt(graphics, new StringBuffer().append(GameBase.labelText(118)).append("...").toString(), 88, 133);
        GameBase.drawText(graphics, new StringBuffer().append(partyMember.magic).append("").toString(), 154, 133, 24);
        GameBase.drawTextAt(graphics, new StringBuffer().append(GameBase.labelText(119)).append("...").toString(), 88, 146);
        GameBase.drawText(graphics, new StringBuffer().append(partyMember.luck).append("").toString(), 154, 146, 24);
        GameBase.drawText(graphics, new StringBuffer().append(GameBase.labelText(120)).append("...").toString(), 164, 94, 20);
        GameBase.drawText(graphics, new StringBuffer().append(GameBase.weaponStat(index)).append("").toString(), 230, 94, 24);
        GameBase.drawText(graphics, new StringBuffer().append(GameBase.labelText(121)).append("...").toString(), 164, 107, 20);
        GameBase.drawText(graphics, new StringBuffer().append(GameBase.weaponBonus(index)).append("").toString(), 230, 107, 24);
        GameBase.drawText(graphics, new StringBuffer().append(GameBase.labelText(122)).append("...").toString(), 164, 120, 20);
        GameBase.drawText(graphics, new StringBuffer().append(GameBase.armorStat(index)).append("").toString(), 230, 120, 24);
        GameBase.drawText(graphics, new StringBuffer().append(GameBase.labelText(123)).append("...").toString(), 164, 133, 20);
        GameBase.drawText(graphics, new StringBuffer().append(GameBase.evadeOf(index)).append("").toString(), 230, 133, 24);
        GameBase.drawIcon(graphics, 124, 88, 164, 20);
        GameBase.drawIcon(graphics, 125, 88, 177, 20);
        GameBase.drawIcon(graphics, 126, 88, 190, 20);
        GameBase.drawIcon(graphics, 127, 88, 203, 20);
        GameBase.drawIcon(graphics, 128, 88, 216, 20);
        GameBase.drawIcon(graphics, 349 + 2 * (partyMember.weaponId - -7), 128, 164, 20);
        GameBase.drawIcon(graphics, 349 + 2 * (partyMember.shieldId - -48), 128, 177, 20);
        GameBase.drawIcon(graphics, 349 + 2 * (partyMember.helmId - -48), 128, 190, 20);
        GameBase.drawIcon(graphics, 349 + 2 * (partyMember.armorId - -48), 128, 203, 20);
        GameBase.drawIcon(graphics, 349 + 2 * (partyMember.accessoryId - -48), 128, 216, 20);
        int[] icons;
        (icons = new int[5])[0] = GameBase.itemTable[partyMember.weaponId - -7][2];
        icons[1] = GameBase.itemTable[partyMember.shieldId - -48][2];
        icons[2] = GameBase.itemTable[partyMember.helmId - -48][2];
        icons[3] = GameBase.itemTable[partyMember.armorId - -48][2];
        icons[4] = GameBase.itemTable[partyMember.accessoryId - -48][2];
        for (int i = 0; i < 5; i++) {
            if (icons[i] != 255) {
                GameBase.iconSprite.drawAt(graphics, icons[i], 118, 164 + i * 13 + 2);
            }
        }
    }

    private static void paintStatusBlink(Graphics graphics, int index, int x, int y) {
        if ((GameBase.party.members[index].statusBits & 4) != 0) {
            GameBase.statusIcons.drawAt(graphics, 18 + blinkTimer % 10 / 5, x, y);
        }
    }

    private static void paintItemTargets(Graphics graphics) {
        GameBase.drawPanel(graphics, 0, 0, 169, listHeight);
        GameBase.drawPanel(graphics, 164, 0, 76, 30);
        GameBase.drawPanel(graphics, 164, 30, 76, 30);
        GameBase.drawPanel(graphics, 164, 60, 76, 212);
        GameBase.fillBox(graphics, 0, 272, 192, 48, 658100);
        Engine.drawImageRegion(graphics, 349 + 2 * GameBase.party.inventory[GameBase.dragSlot][0], 169, 0, 66, 30, 0, 3);
        Engine.drawImageRegion(graphics, 350 + 2 * GameBase.party.inventory[GameBase.dragSlot][0], 5, 272, 182, 48, 0, 6);
        GameBase.drawIcon(graphics, 134, 169, 45, 6);
        GameBase.drawText(graphics, new StringBuffer().append("").append(GameBase.party.inventory[GameBase.dragSlot][1]).toString(), 235, 45, 10);
        for (int i = 0; i < 4; i++) {
            paintMemberRow(graphics, i, -1);
        }
        paintScrollArrows(graphics, false);
    }

    private static void paintSpellTargets(Graphics graphics, int index) {
        GameBase.drawPanel(graphics, 0, 0, 169, listHeight);
        GameBase.drawPanel(graphics, 164, 0, 76, 30);
        GameBase.drawPanel(graphics, 164, 30, 76, 242);
        GameBase.fillBox(graphics, 0, 272, 192, 48, 658100);
        byte spell = GameBase.party.members[index].spellLevels[spellMenu.selectedRow()][spellMenu.selectedCol()];
        GameBase.drawIcon(graphics, 578 + (spell << 1), 202, 15, 3);
        Engine.drawImageRegion(graphics, 579 + (spell << 1), 5, 272, 182, 48, 0, 6);
        if (spell > 0 && spell < 33) {
            GameBase.iconSprite.drawAt(graphics, 13, 169, 12);
        }
        if (spell >= 33) {
            GameBase.iconSprite.drawAt(graphics, 14, 169, 12);
        }
        for (int i = 0; i < 4; i++) {
            paintMemberRow(graphics, i, -1);
        }
        GameBase.sprites[GameBase.party.members[index].spriteIndex].drawFrame(graphics, memberPose[index], 0, 165, 46, true);
        Engine.drawNameId(graphics, GameBase.party.members[index].nameId, 188, 46, 20);
        GameBase.drawText(graphics, new StringBuffer().append(GameBase.labelText(41)).append(GameBase.party.members[index].level).toString(), 188, 61, 20);
        GameBase.drawIcon(graphics, 42, 169, 80, 20);
        for (int i = 0; i < 8; i++) {
            GameBase.drawText(graphics, new StringBuffer().append(GameBase.labelText(41)).append(i + 1).append("... ").toString(), 179,
                    95 + i * 15, 20);
            GameBase.drawText(graphics,
                    new StringBuffer().append("").append(GameBase.party.members[index].spellUses[i]).append("/").append(GameBase.party.members[index].maxSpellUses[i])
                    .toString(), 220, 95 + i * 15, 24);
        }
        GameBase.drawFrameScreen(graphics, 192, 272, 48, 48);
    }

    private static void paintSkillAnim(Graphics graphics, int skill, int frame) {
        char anim = GameBase.skillDefs[skill][6];
        if (GameBase.skillDefs[skill][1] == '\b') {
            for (int row = 0; row < 4; row++) {
                if (row >= firstVisibleRow && row < firstVisibleRow + visibleRows) {
                    GameBase.animPlayer.drawAnim(graphics, anim, frame, 27, 49 + (row - firstVisibleRow) * rowHeight);
                }
            }
        } else {
            GameBase.animPlayer.drawAnim(graphics, anim, frame, 27, 49 + (targetRow - firstVisibleRow) * rowHeight);
        }
    }

    private static void paintArrows(Graphics graphics) {
        boolean shown = true;
        if (Engine.getLabel(28).length == 0) {
            shown = false;
        }
        if (shown && Engine.getLabel(29).length == 0) {
            shown = false;
        }
        if (shown) {
            Engine.drawNameId(graphics, Engine.getLabel(28), 23, GameBase.buttonRects[1][1] + GameBase.buttonRects[1][3] / 2, 10);
            Engine.drawNameId(graphics, Engine.getLabel(29), 217, GameBase.buttonRects[2][1] + GameBase.buttonRects[2][3] / 2, 6);
        }
    }

    private static void paintItemScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        headerMenu.paint(graphics);
        itemListMenu.paint(graphics);
        keyItemMenu.paint(graphics);
        GameBase.drawPanel(graphics, 180, 0, 60, 50);
        GameBase.fillBox(graphics, 0, 272, 192, 48, 658100);
        GameBase.drawIcon(graphics, 49, 210, 25, 3);
        GameBase.drawFrameScreen(graphics, 192, 272, 48, 48);
    }

    private void repaintParty(Graphics graphics) {
        paintPartyList(graphics, -1);
    }

    private static void paintPartyList(Graphics graphics, int parts) {
        clearScreen(graphics);
        GameBase.drawPanel(graphics, 0, 0, 169, listHeight);
        GameBase.drawPanel(graphics, 80, 272, 112, 48);
        GameBase.drawPanel(graphics, 164, 232, 76, 40);
        GameBase.drawPanel(graphics, 0, 272, 80, 48);
        GameBase.drawIcon(graphics, 44, 5, 276, 20);
        GameBase.drawIcon(graphics, 43, 5, 287, 20);
        int labelId = 45;
        if (Engine.textWidth(45) + Engine.textWidth(new StringBuffer().append("").append(GameBase.party.steps).toString()) > 70) {
            labelId = 46;
        }
        GameBase.drawIcon(graphics, labelId, 5, 298, 20);
        GameBase.drawText(graphics, new StringBuffer().append("").append(GameBase.party.gold).toString(), 75, 277, 24);
        GameBase.drawText(graphics, String.valueOf(GameBase.party.coins), 75, 288, 24);
        GameBase.drawText(graphics, new StringBuffer().append("").append(GameBase.party.steps).toString(), 75, 299, 24);
        mainMenu.paint(graphics);
        Engine.drawTextBox(graphics, GameBase.party.locationId, 85, 272, 102, 48, 0, 3);
        GameBase.drawFrameScreen(graphics, 192, 272, 48, 48);
        for (int i = 0; i < 4; i++) {
            if (GameBase.party.flags[badgeSwitches[i]]) {
                GameBase.flagSprite.variant = i;
            } else {
                GameBase.flagSprite.variant = 4;
            }
            GameBase.flagSprite.drawAt(graphics, 0, 173 + i * 15, 239);
            GameBase.flagSprite.variant = -1;
            paintMemberRow(graphics, i, parts);
        }
        paintScrollArrows(graphics, false);
        GameBase.repaintFlag = false;
    }

    private static void paintCursor(Graphics graphics, int row, int dx, int dy) {
        if (row >= firstVisibleRow && row < firstVisibleRow + visibleRows) {
            int line = row - firstVisibleRow;
            GameBase.cursorSprite.drawAt(graphics, 0, dx + 5, 5 + line * rowHeight + 13 + 7 + dy);
        }
    }

    // parts: bit 1 = sprite, bit 2 = text, bit 4 = status icon.
    private static void paintMemberRow(Graphics graphics, int row, int parts) {
        if (row >= firstVisibleRow && row < firstVisibleRow + visibleRows) {
            int line = row - firstVisibleRow;
            if ((parts & 2) != 0) {
                GameBase.drawText(graphics,
                        new StringBuffer().append(GameBase.labelText(41)).append(GameBase.party.members[row].level).append(" ")
                        .append(GameBase.labelText(26 + GameBase.party.members[row].classId)).toString(), 60, 5 + line * rowHeight, 20);
                Engine.drawNameId(graphics, GameBase.party.members[row].nameId, 10, 5 + line * rowHeight, 20);
                GameBase.drawIcon(graphics, 40, 42, 5 + line * rowHeight + 13, 20);
                GameBase.drawText(graphics, new StringBuffer().append(GameBase.party.members[row].hp).append("/").append(GameBase.party.members[row].maxHp).toString(),
                        60, 5 + line * rowHeight + 13, 20);
                GameBase.drawIcon(graphics, 42, 42, 5 + line * rowHeight + 26, 20);
                for (int i = 0; i < 4; i++) {
                    GameBase.drawText(graphics,
                            new StringBuffer().append(GameBase.party.members[row].spellUses[i]).append("/").append(GameBase.party.members[row].maxSpellUses[i])
                            .toString(), 60 + i * 24, 5 + line * rowHeight + 26, 20);
                    GameBase.drawText(graphics,
                            new StringBuffer().append(GameBase.party.members[row].spellUses[i + 4]).append("/")
                            .append(GameBase.party.members[row].maxSpellUses[i + 4]).toString(), 60 + i * 24, 5 + line * rowHeight + 39, 20);
                }
            }
            if ((parts & 1) != 0) {
                GameBase.sprites[GameBase.party.members[row].spriteIndex].drawFrame(graphics, memberPose[row], 0, 15, 5 + line * rowHeight + 13, true);
            }
            if ((parts & 4) != 0 && (GameBase.party.members[row].statusBits & 4) != 0) {
                GameBase.statusIcons.drawAt(graphics, 18 + blinkTimer % 10 / 5, 5, line * rowHeight + 13 + 5);
            }
        }
    }

    private static void clampScroll() {
        if (visibleRows == 4) {
            firstVisibleRow = 0;
            return;
        }
        int previous = firstVisibleRow;
        if (firstVisibleRow > 4 - visibleRows) {
            firstVisibleRow = 4 - visibleRows;
        }
        if (targetRow < firstVisibleRow) {
            firstVisibleRow = targetRow;
        }
        if (targetRow > firstVisibleRow + (visibleRows - 1)) {
            firstVisibleRow = targetRow - (visibleRows - 1);
        }
        if (firstVisibleRow != previous) {
            redrawAll = true;
        }
    }

    private static void paintScrollArrows(Graphics graphics, boolean active) {
        if (visibleRows == 4) {
            return;
        }
        int offset = 0;
        if (!active) {
            offset = 11;
        }
        GameBase.iconSprite.drawAligned(graphics, offset + 16, 158, 0, 0, false);
        GameBase.iconSprite.drawAligned(graphics, offset + 15, 158, 0 + listHeight - 6, 0, false);
    }

    private static void createMainMenu() {
        resetLayout();
        byte[][] labels;
        (labels = new byte[8][])[0] = Engine.loadString(49);
        labels[1] = Engine.loadString(50);
        labels[2] = Engine.loadString(108);
        labels[3] = Engine.loadString(109);
        labels[4] = Engine.loadString(110);
        labels[5] = Engine.loadString(275);
        labels[6] = Engine.loadString(276);
        labels[7] = Engine.loadString(104);
        (mainMenu = new Menu()).setRows(0);
        mainMenu.init(164, 0, 76, 232, true, labels);
        mainMenu.scrollIndex = 0;
        mainMenu.layout();
        mainMenu.active = true;
        mainMenu.setScrolling(false);
    }

    private static void resetLayout() {
        listHeight = 272;
        visibleRows = 4;
        rowHeight = 66;
        clampScroll();
    }

    private static void paintMemberHeader(Graphics graphics, int index) {
        PartyMember partyMember = GameBase.party.members[index];
        GameBase.drawPanel(graphics, 150, 0, 90, 50);
        GameBase.drawPanel(graphics, 0, 50, 240, 50);
        GameBase.drawIcon(graphics, 50, 195, 25, 3);
        Engine.drawNameId(graphics, partyMember.nameId, 64, 61, 4);
        GameBase.drawIcon(graphics, 40, 64, 76, 4);
        String maxText;
        for (maxText = new StringBuffer().append(partyMember.maxHp).append("").toString(); maxText.length() < 3; maxText = new StringBuffer()
                .append(" ").append(maxText).toString()) {
        }
        GameBase.drawText(graphics, new StringBuffer().append(partyMember.hp).append("/").append(maxText).toString(), 130, 76, 8);
        GameBase.drawIcon(graphics, 26 + partyMember.classId, 140, 76, 4);
        GameBase.drawText(graphics, new StringBuffer().append(GameBase.labelText(41)).append(partyMember.level).toString(), 140, 61, 4);
        spriteHeight = GameBase.sprites[partyMember.spriteIndex].frameHeight(memberPose[index]);
        GameBase.sprites[partyMember.spriteIndex].drawFrame(graphics, memberPose[index], 0, 35, 75 - spriteHeight / 2, true);
        GameBase.fillBox(graphics, 0, 272, 192, 48, 658100);
    }

    private static void fillSpellMenu(int state) {
        if (state != 15) {
            fillSpellLabels(spellMenu, 0, 8, currentMember);
            fillSpellDisabled(spellMenu, 0, 8, currentMember, spellModeMenu.cursor == 0);
            return;
        }
        int row = spellMenu.selectedRow();
        fillSpellLabels(spellRowMenu, row, row + 1, currentMember);
        fillSpellDisabled(spellRowMenu, row, row + 1, currentMember, false);
    }

    private static void layoutSpellMenus(int state) {
        spellModeMenu.setBounds(0, 0, 150, 50);
        spellModeMenu.columns = 2;
        if (state != 15) {
            spellMenu.setBounds(0, 100, 240, 172);
            spellMenu.slideDist = 40;
            spellMenu.showValues = true;
            spellMenu.columns = 3;
        } else {
            spellRowMenu.setBounds(0, 100, 240, 50);
            spellRowMenu.slideDist = 40;
            spellRowMenu.showValues = true;
            spellRowMenu.columns = 3;
            confirmMenu.setBounds(190, 150, 50, 90);
            confirmMenu.columns = 1;
        }
        spellModeMenu.columns = 2;
        spellModeMenu.scrollIndex = 0;
        spellModeMenu.openSteps = 0;
        spellModeMenu.layout();
        if (state != 15) {
            spellMenu.scrollIndex = 0;
            spellMenu.openSteps = 0;
            spellMenu.layout();
            return;
        }
        spellRowMenu.scrollIndex = 0;
        spellRowMenu.openSteps = 0;
        spellRowMenu.layout();
        confirmMenu.scrollIndex = 0;
        confirmMenu.openSteps = 0;
        confirmMenu.layout();
        confirmMenu.setScrolling(true);
    }

    private static void fillSpellLabels(Menu menu, int level, int endLevel, int member) {
        int slot = 0;
        for (; level < endLevel; level++) {
            menu.rowTitles[slot / 3] = Engine.encodeText(new StringBuffer().append("L").append(level + 1).append(" ").append(GameBase.party.members[member].spellUses[level])
                    .append("/").append(GameBase.party.members[member].maxSpellUses[level]).toString());
            for (int col = 0; col < 3; col++) {
                byte spell = GameBase.party.members[member].spellLevels[level][col];
                menu.labels[slot] = Engine.loadString(578 + (spell << 1));
                if (spell > 0 && spell < 33) {
                    menu.icons[slot] = 13;
                } else if (spell >= 33) {
                    menu.icons[slot] = 14;
                } else {
                    menu.icons[slot] = -1;
                }
                slot++;
            }
        }
    }

    private static void fillSpellDisabled(Menu menu, int level, int endLevel, int member, boolean checkUsable) {
        int slot = 0;
        for (; level < endLevel; level++) {
            menu.rowTitles[slot / 3] = Engine.encodeText(new StringBuffer().append("L").append(level + 1).append(" ").append(GameBase.party.members[member].spellUses[level])
                    .append("/").append(GameBase.party.members[member].maxSpellUses[level]).toString());
            for (int col = 0; col < 3; col++) {
                byte spell = GameBase.party.members[member].spellLevels[level][col];
                if (checkUsable && (GameBase.party.members[member].spellUses[level] == 0 || GameBase.party.mapId == 0 && (spell == 22 || spell == 51)
                        || GameBase.skillDefs[spell][0] == '\u0002')) {
                    menu.disabled[slot] = 1;
                } else {
                    menu.disabled[slot] = 0;
                }
                slot++;
            }
        }
    }

    private void paintEquipHeader(Graphics graphics, int index) {
        GameBase.drawPanel(graphics, 180, 0, 60, 50);
        GameBase.drawIcon(graphics, 108, 210, 25, 3);
        if (curState == 20) {
            return;
        }
        PartyMember partyMember = GameBase.party.members[index];
        GameBase.drawPanel(graphics, 0, 50, 240, 270);
        Engine.drawNameId(graphics, partyMember.nameId, 115, 61, 24);
        GameBase.drawIcon(graphics, 26 + partyMember.classId, 125, 61, 20);
        String maxText;
        for (maxText = new StringBuffer().append(partyMember.maxHp).append("").toString(); maxText.length() < 3; maxText = new StringBuffer()
                .append(" ").append(maxText).toString()) {
        }
        GameBase.drawText(graphics, new StringBuffer().append(GameBase.labelText(40)).append(" ").append(partyMember.hp).append("/").append(maxText).toString(),
                5, 90, 20);
        GameBase.drawText(graphics, new StringBuffer().append(GameBase.labelText(41)).append(partyMember.level).toString(), 5, 105, 20);
        GameBase.sprites[partyMember.spriteIndex].drawFrame(graphics, memberPose[index], 0, 35, 61, true);
    }

    private static void updateStatText(int state) {
        statText[0] = new StringBuffer().append(GameBase.weaponStat(currentMember)).append("*").toString();
        statText[1] = new StringBuffer().append(GameBase.weaponBonus(currentMember)).append("*").toString();
        statText[2] = new StringBuffer().append(GameBase.armorStat(currentMember)).append("*").toString();
        statText[3] = new StringBuffer().append(GameBase.evadeOf(currentMember)).append("*").toString();
        if (state == 19 && equipHeaderMenu.cursor == 2) {
            previewEquip(currentMember, equipSlotMenu.cursor, -1);
            return;
        }
        if (state == 20) {
            previewEquip(currentMember, equipSlotMenu.cursor, equipListMenu.cursor);
            return;
        }
        previewText[0] = "";
        previewText[1] = "";
        previewText[2] = "";
        previewText[3] = "";
    }

    private static void refreshEquipMenus(int state) {
        updateStatText(state);
        byte[][] labels = equipSlotMenu.labels;
        PartyMember partyMember = GameBase.party.members[currentMember];
        labels[0] = Engine.loadString(349 + 2 * (partyMember.weaponId - -7));
        labels[1] = Engine.loadString(349 + 2 * (partyMember.shieldId - -48));
        labels[2] = Engine.loadString(349 + 2 * (partyMember.helmId - -48));
        labels[3] = Engine.loadString(349 + 2 * (partyMember.armorId - -48));
        labels[4] = Engine.loadString(349 + 2 * (partyMember.accessoryId - -48));
        int[] icons;
        (icons = equipSlotMenu.icons)[0] = partyMember.weaponId == 0 ? -1 : GameBase.itemTable[partyMember.weaponId - -7][2];
        icons[1] = partyMember.shieldId == 0 ? -1 : GameBase.itemTable[partyMember.shieldId - -48][2];
        icons[2] = partyMember.helmId == 0 ? -1 : GameBase.itemTable[partyMember.helmId - -48][2];
        icons[3] = partyMember.armorId == 0 ? -1 : GameBase.itemTable[partyMember.armorId - -48][2];
        icons[4] = partyMember.accessoryId == 0 ? -1 : GameBase.itemTable[partyMember.accessoryId - -48][2];
        if (state == 20) {
            byte[][] names = new byte[equipCandidates.length][];
            int[] candidateIcons = new int[equipCandidates.length];
            for (int i = 0; i < equipCandidates.length; i++) {
                short itemId = equipCandidates[i][0];
                char icon = GameBase.itemTable[itemId][2];
                names[i] = Engine.loadString(349 + (itemId << 1));
                candidateIcons[i] = icon != '\u00ff' ? icon : -1;
            }
            equipListMenu.labels = names;
            equipListMenu.icons = candidateIcons;
            return;
        }
        equipListMenu.icons = null;
        equipListMenu.labels = null;
    }

    private static void paintEquipPanel(Graphics graphics, boolean showList) {
        equipHeaderMenu.paint(graphics);
        equipListMenu.visible = showList;
        equipSlotMenu.visible = !showList;
        equipListMenu.paint(graphics);
        if (showList) {
            GameBase.fillBox(graphics, 0, 272, 192, 48, 658100);
            if (showList && equipCandidates != null && equipListMenu.cursor >= 0 && equipListMenu.cursor < equipCandidates.length) {
                Engine.drawImageRegion(graphics, 350 + 2 * equipCandidates[equipListMenu.cursor][0], 5, 272, 182, 48, 0, 6);
            }
        } else {
            GameBase.fillBox(graphics, 0, 272, 192, 48, 658100);
        }
        int top = 120;
        int height = 152;
        if (showList) {
            top = 50;
            height = 222;
        }
        GameBase.drawPanel(graphics, 0, top, 80, height);
        GameBase.drawIconAt(graphics, 120, 5, 166);
        GameBase.drawIconAt(graphics, 121, 5, 181);
        GameBase.drawIconAt(graphics, 122, 5, 196);
        GameBase.drawIconAt(graphics, 123, 5, 211);
        for (int i = 0; i < 4; i++) {
            Engine.setFontColor(0);
            GameBase.drawText(graphics, statText[i], 50, 166 + i * 15, 24);
            byte[] preview = Engine.encodeText(previewText[i]);
            Engine.setFontColor(previewColor[i]);
            Engine.drawNameId(graphics, preview, 75, 166 + i * 15, 24);
        }
        Engine.setFontColor(0);
        GameBase.drawFrameScreen(graphics, 192, 272, 48, 48);
        equipSlotMenu.paint(graphics);
    }

    // Fills the preview column; colour 2 marks a better value, 3 a worse one.
    private static void previewEquip(int member, int slot, int candidate) {
        short itemId = candidate == -1 ? -1 : equipCandidates[candidate][0];
        int baseFirst = GameBase.weaponStat(member);
        int baseSecond = GameBase.weaponBonus(member);
        int baseThird = GameBase.armorStat(member);
        int baseFourth = GameBase.evadeOf(member);
        int newFirst = baseFirst;
        int newSecond = baseSecond;
        int newThird = baseThird;
        int newFourth = baseFourth;
        int colorFourth = 0;
        int colorThird = 0;
        int colorSecond = 0;
        int colorFirst = 0;
        if (slot == 0) {
            int index = itemId != -1 ? itemId - 7 : 0;
            newFirst = GameBase.weaponStatWith(member, (byte) index);
            newSecond = GameBase.weaponBonusWith(member, (byte) index);
            colorFirst = newFirst < baseFirst ? 3 : newFirst > baseFirst ? 2 : 0;
            colorSecond = newSecond < baseSecond ? 3 : newSecond > baseSecond ? 2 : 0;
        } else {
            int index = itemId != -1 ? itemId - 48 : 0;
            newThird = GameBase.armorStatWith(member, slot, (byte) index);
            newFourth = GameBase.armorBonusWith(member, slot, (byte) index);
            colorThird = newThird < baseThird ? 3 : newThird > baseThird ? 2 : 0;
            colorFourth = newFourth < baseFourth ? 3 : newFourth > baseFourth ? 2 : 0;
        }
        previewText[0] = new StringBuffer().append(newFirst).append("").toString();
        previewColor[0] = colorFirst;
        previewText[1] = new StringBuffer().append(newSecond).append("").toString();
        previewColor[1] = colorSecond;
        previewText[2] = new StringBuffer().append(newThird).append("").toString();
        previewColor[2] = colorThird;
        previewText[3] = new StringBuffer().append(newFourth).append("").toString();
        previewColor[3] = colorFourth;
    }
}
