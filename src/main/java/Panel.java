import javax.microedition.lcdui.Graphics;

/**
 * The battle, run by GameScreen in its state 5: the monsters of a formation against the four
 * members. Each round the able members strike the first monster standing (confirm), or the party
 * tries to run (back); then every monster standing strikes an able member. States: 1 choosing,
 * 2 won, 3 lost.
 */
public final class Panel extends GameBase {
    /** Set by GameScreen before onTap: 21 for the final battle, 15 otherwise; the battle music. */
    public static int boardType;
    /** Texts: soft keys fight and run, the won line (%0 experience, %1 gold), the lost line. */
    private static final int FIGHT = 160, RUN = 161, WON = 162, LOST = 163;
    /** The formation's monsters (rows of GameBase.monsters) and their HP. */
    private int[] foes = new int[3], foeHp = new int[3];
    private int count;

    /** Loads the members' battle sprites ("ch" 4 class and 4 class + 1) into slots 0-3. */
    public Panel() {
        Engine.openArchive("ch", charaArchive);
        for (int i = 0; i < 4; i++) {
            PartyMember p = party.members[i];
            p.auxSpriteIndex = i;
            loadSprite(i, p.classId << 2, 1 + (p.classId << 2));
        }
        Engine.closeArchive();
    }

    /** Idle until onTap opens a battle. */
    public final void initState() {
        curState = -1;
        pendingState = 0;
    }

    /** Opens a battle against formation (a row of GameBase.formations); terrain is not shown. */
    public final void onTap(int terrain, int formation) {
        initState();
        count = 0;
        for (int i = 0; i < 3; i++) {
            int m = formations[formation][i];
            if (m != 255) {
                foes[count] = m;
                foeHp[count++] = monsters[m][1];
            }
        }
        GameBase.playSound(0, boardType);
        pendingState = 1;
    }

    /** The battle is set up (onTap does it at once). */
    public final boolean isFinished() {
        return pendingState == 1;
    }

    /** The battle always waits for a key, so * and # stand for the soft keys. */
    public final boolean isDone() {
        return true;
    }

    /** 0 while the battle runs; 1 escaped, or won once confirmed; 2 lost once confirmed. */
    public final int runFrame() {
        GameBase.updateInput(false);
        int r = 0;
        if (curState == 1) {
            if (Engine.isPressed(20512L)) {
                for (int i = 0; i < 4; i++) {
                    int t = 0;
                    while (t < count && foeHp[t] <= 0) {
                        t++;
                    }
                    if (t < count && (party.members[i].statusBits & 3) == 0) {
                        int d = weaponStat(i) - monsters[foes[t]][3];
                        foeHp[t] -= d < 1 ? 1 : d;
                    }
                }
                strike();
            } else if (Engine.isPressed(532480L)) {
                if (boardType != 21 && rnd(2) == 0) {
                    r = 1;
                } else {
                    strike();
                }
            }
        } else if (curState > 1 && Engine.isPressed(20512L)) {
            r = curState - 1;
        }
        GameBase.flushPending();
        return r;
    }

    /** The monsters standing strike; then the battle is lost, or won with its rewards. */
    private void strike() {
        int standing = 0, exp = 0, gold = 0;
        for (int t = 0; t < count; t++) {
            char[] m = monsters[foes[t]];
            exp += m[4];
            gold += m[5];
            int i = foeHp[t] > 0 ? able(rnd(4)) : -1;
            if (i >= 0) {
                standing++;
                PartyMember p = party.members[i];
                int d = m[2] - armorStat(i);
                p.hp -= d < 1 ? 1 : d;
                if (p.hp <= 0) {
                    p.hp = 0;
                    p.statusBits |= 1;
                }
            }
        }
        if (able(0) < 0) {
            pendingState = 3;
        } else if (standing == 0) {
            for (int i = 0; i < 4; i++) {
                PartyMember p = party.members[i];
                if ((p.statusBits & 3) == 0) {
                    p.expTotal += exp;
                    while (p.level < 50 && p.expTotal >= levelExp[p.level - 1]) {
                        p.level++;
                        p.maxHp += 10;
                        p.hp += 10;
                    }
                }
            }
            party.gold = Math.min(party.gold + gold, 999999);
            Engine.showText(0, "" + exp);
            Engine.showText(1, "" + gold);
            pendingState = 2;
        }
    }

    /** The first able member from n on (wrapping), -1 if none. */
    private static int able(int n) {
        for (int k = 0; k < 4; k++, n = n + 1 & 3) {
            if ((party.members[n].statusBits & 3) == 0) {
                return n;
            }
        }
        return -1;
    }

    private static int rnd(int n) {
        return (random.nextInt() >>> 1) % n;
    }

    /** Soft keys and touch buttons: fight (OK once over) and run, on the panels of drawSoftkeyBar. */
    public final void onStateChange() {
        if (curState != pendingState) {
            GameBase.setSoftKeys(pendingState == 1 ? FIGHT : 153, pendingState == 1 ? RUN : -1);
            GameBase.setButtonCount(2);
            GameBase.addButton(0, 156, 276, 40, 40, 20512L, 20512L, 0);
            GameBase.addButton(1, 196, 276, 40, 40, 532480L, 532480L, 1);
        }
        super.onStateChange();
    }

    /** The monsters standing with their names and HP, the members with HP, the result line. */
    public final void paintScreen(Graphics g) {
        fillBox(g, 0, 0, 240, 320, 0);
        for (int t = 0; t < count; t++) {
            if (foeHp[t] > 0) {
                int x = 8 + t * 78;
                fillBox(g, x, 30, 70, 70, 0x806040);
                drawText(g, monsters[foes[t]][0], x + 35, 105, Graphics.TOP | Graphics.HCENTER);
                drawText(g, "" + foeHp[t], x + 35, 120, Graphics.TOP | Graphics.HCENTER);
            }
        }
        drawPanel(g, 0, 150, 240, 110);
        for (int i = 0; i < 4; i++) {
            PartyMember p = party.members[i];
            Engine.setFontColor((p.statusBits & 3) != 0 ? 1 : 0);
            sprites[p.auxSpriteIndex].drawAt(g, 0, 8, 158 + i * 24);
            Engine.drawNameId(g, p.nameId, 30, 160 + i * 24, Graphics.TOP | Graphics.LEFT);
            drawTextAt(g, getText(40) + " " + p.hp + "/" + p.maxHp, 120, 160 + i * 24);
        }
        Engine.setFontColor(0);
        drawPanel(g, 0, 272, 152, 48);
        if (curState > 1) {
            drawText(g, curState == 2 ? WON : LOST, 76, 296, Graphics.HCENTER | Graphics.VCENTER);
        }
        drawSoftkeyBar(g);
    }

    /** Back to idle after a won battle. */
    public final void reset() {
        initState();
    }
}
