import javax.microedition.lcdui.Graphics;

/**
 * The screens' base class: the state of the running screen and the helpers every screen shares
 * (touch buttons and soft keys, drawing, sound channels, sprites and archives, the tables).
 */
public class GameBase {
    /** The committed state and the state asked for; onStateChange commits it. */
    int curState, pendingState;
    /** Element 0: the party row the cursor is on. */
    int[] selectionBuf = new int[1];

    /** While above 0 the screen only counts it down, and rebuilds its UI (onHide) at 1. */
    static int transitionDelay;
    /** Set to repaint the whole background once; the painter clears it. */
    static boolean repaintFlag;
    /** The layout changed (onHide): everything is repainted. */
    static boolean layoutDirty;
    /** Step counter of multi-tick states (loading, after a battle). */
    static int subStep;
    static int optionRow;
    /** Gates the field's music re-send (GameScreen.tickCooldown); nothing turns it off. */
    static boolean inputEnabled = true;

    /** Opens the screen. */
    public void initState() {
    }

    /** One tick of the screen's logic; returns its result code. */
    public int runFrame() {
        return 0;
    }

    /** Commits the state asked for during the tick. */
    public void onStateChange() {
        curState = pendingState;
    }

    public void paintScreen(Graphics g) {
    }
    public void paint(Graphics g) { paintScreen(g); }

    /** Drops cached UI to be rebuilt; all of it is repainted. */
    public void onHide() {
        layoutDirty = true;
    }
    public void enterSubScreen() { onHide(); }

    public void releaseMenus() {
    }

    /** Ends a tick: a state change repaints the whole background. */
    void refreshHud() {
        if (curState != pendingState) {
            repaintFlag = true;
        }
    }

    /** Called at screen changes; GameBase keeps nothing to reset. */
    static void resetState() {
    }

    /** Called with 0 when a map has loaded; it sets nothing. */
    static void setState(int state) {
    }

    // ---- touch buttons and soft keys ----

    /** Touch buttons: count, rectangles {x, y, w, h}, key masks {tap, hold}, codes, switched off. */
    static int menuCount;
    static int[][] buttonRects = new int[8][4];
    private static long[][] buttonKeys = new long[8][2];
    static int[] buttonCodes = new int[8];
    private static boolean[] buttonOff = new boolean[8];
    /** The button under the pointer, -1 for none. */
    static int touchedButton = -1;
    static int hudState;
    /** Key bits the touch buttons added this tick. */
    private static long touchKeys;
    /** Text ids of the soft-key labels; below 0 none. */
    static int leftSoftKey = -1, rightSoftKey = -1;
    /** The party member picked in the spell shop (0..3). */
    static int orientation;

    /** Starts a layout of n buttons; exactly n addButton calls follow. */
    static void setButtonCount(int n) {
        menuCount = n;
    }
    static void startMenuLayout(int n) { setButtonCount(n); }

    /** Button i at (x, y, w, h): a tap presses key mask tap, holding it holds mask hold. */
    static void addButton(int i, int x, int y, int w, int h, long tap, long hold, int code) {
        int[] r = buttonRects[i];
        r[0] = x;
        r[1] = y;
        r[2] = w;
        r[3] = h;
        buttonKeys[i][0] = tap;
        buttonKeys[i][1] = hold;
        buttonCodes[i] = code;
        buttonOff[i] = false;
    }
    static void addMenuItem(int i, int x, int y, int w, int h, long tap, long hold, int code) { addButton(i, x, y, w, h, tap, hold, code); }

    /**
     * Turns the pointer into keys for this tick: the button under it becomes touchedButton, a tap
     * presses its key and, with hold (the D-pad layouts), keeping it down holds the key. Where
     * buttons overlap (the pad's boxes), the one whose corner lies nearest the pointer is hit.
     */
    static void updateInput(boolean hold) {
        touchedButton = -1;
        if (Engine.pointerHeld == 0) {
            return;
        }
        long keys = 0;
        for (int i = 0, near = 640; i < menuCount; i++) {
            int[] r = buttonRects[i];
            int x = Engine.pointerX - r[0];
            int y = Engine.pointerY - r[1];
            if (!buttonOff[i] && x >= 0 && x < r[2] && y >= 0 && y < r[3] && x + y < near) {
                near = x + y;
                touchedButton = i;
                keys = Engine.pointerTapped ? buttonKeys[i][0] : hold ? buttonKeys[i][1] : 0;
            }
        }
        if (Engine.pointerTapped) {
            Engine.keysPressed |= keys;
        }
        Engine.keysHeld |= keys;
        touchKeys |= keys;
    }

    /** Drops the keys the touch buttons added this tick, so a tap acts once. */
    static void flushPending() {
        Engine.keysPressed &= ~touchKeys;
        Engine.keysHeld &= ~touchKeys;
        touchKeys = 0;
    }
    static void endFrame() { flushPending(); }

    /** The button registered with these masks, -1 if none. */
    static int keyMask(long tap, long hold) {
        for (int i = 0; i < menuCount; i++) {
            if (buttonKeys[i][0] == tap && buttonKeys[i][1] == hold) {
                return i;
            }
        }
        return -1;
    }

    /** The button of soft key 0 (left, 4096) or 1 (right, 8192), -1 if none. */
    static int softKey(int which) {
        long m = which == 0 ? 4096 : 8192;
        return keyMask(m, m);
    }

    static void enableKey(int button) {
        if (button >= 0) {
            buttonOff[button] = false;
        }
    }
    static void enableKeys(int button) { enableKey(button); }

    static void disableKey(int button) {
        if (button >= 0) {
            buttonOff[button] = true;
        }
    }
    static void disableKeys(int button) { disableKey(button); }

    /** Sets the soft-key labels (text ids; -1 blank, -2 hidden). */
    static void setSoftKeys(int left, int right) {
        leftSoftKey = left;
        rightSoftKey = right;
    }
    static void setAudioCues(int left, int right) { setSoftKeys(left, right); }
    static void setTransition(int left, int right) { setSoftKeys(left, right); }
    static void setDialogState(int left, int right) { setSoftKeys(left, right); }
    static void changeMusic(int left, int right) { setSoftKeys(left, right); }
    static void setCursor(int left, int right) { setSoftKeys(left, right); }
    static void setCamera(int left, int right) { setSoftKeys(left, right); }
    static void setSoftkeys(int left, int right) { setSoftKeys(left, right); }

    /** Key 2048 stands for the left soft key (4096) while it has a label. */
    static void handleLeftKey() {
        if (leftSoftKey >= 0) {
            Engine.keysPressed = Engine.keysPressed & ~2048L | 4096;
        }
    }

    /** Key 1024 stands for the right soft key (8192) while it has a label. */
    static void handleRightKey() {
        if (rightSoftKey >= 0) {
            Engine.keysPressed = Engine.keysPressed & ~1024L | 8192;
        }
    }

    // ---- drawing ----

    /** Fill colour of panels and text strips. */
    private static final int PANEL = 658100;
    /** Which fade step drawFade draws. */
    static int fadeStep;
    static int[] textIds = new int[7];
    static final TitleFont titleFont = new TitleFont();

    static int rgb(int r, int g, int b) {
        return r << 16 | g << 8 | b;
    }

    static int lineHeight() {
        return Engine.font.getHeight();
    }

    static String getText(int id) {
        return new String(Engine.getTextBytes(id));
    }
    static String labelText(int id) { return getText(id); }
    static String getString(int id) { return getText(id); }

    /** Draws text id at (x, y) with a Graphics anchor (VCENTER allowed). */
    static void drawText(Graphics g, int id, int x, int y, int anchor) {
        Engine.drawNameId(g, Engine.getTextBytes(id), x, y, anchor);
    }
    static void drawIcon(Graphics g, int id, int x, int y, int anchor) { drawText(g, id, x, y, anchor); }
    static void drawIconFrame(Graphics g, int id, int x, int y, int anchor) { drawText(g, id, x, y, anchor); }
    static void drawString(Graphics g, int id, int x, int y, int anchor) { drawText(g, id, x, y, anchor); }

    static void drawText(Graphics g, String s, int x, int y, int anchor) {
        Engine.drawNameId(g, Engine.toBytes(s), x, y, anchor);
    }
    static void drawString(Graphics g, String s, int x, int y, int anchor) { drawText(g, s, x, y, anchor); }
    static void drawIcon(Graphics g, String s, int x, int y, int anchor) { drawText(g, s, x, y, anchor); }

    /** drawText with the top-left corner at (x, y). */
    static void drawTextAt(Graphics g, int id, int x, int y) {
        drawText(g, id, x, y, Graphics.TOP | Graphics.LEFT);
    }
    static void drawIconAt(Graphics g, int id, int x, int y) { drawTextAt(g, id, x, y); }

    static void drawTextAt(Graphics g, String s, int x, int y) {
        drawText(g, s, x, y, Graphics.TOP | Graphics.LEFT);
    }
    static void drawIconAt(Graphics g, String s, int x, int y) { drawTextAt(g, s, x, y); }

    /** A framed panel. */
    static void drawPanel(Graphics g, int x, int y, int w, int h) {
        fillBox(g, x, y, w, h, PANEL);
        drawPanelBorder(g, x, y, w, h);
    }

    /** The frame of a panel alone. */
    static void drawPanelBorder(Graphics g, int x, int y, int w, int h) {
        g.setColor(0xffffff);
        g.drawRect(x, y, w - 1, h - 1);
    }
    static void drawFrameBox(Graphics g, int x, int y, int w, int h) { drawPanelBorder(g, x, y, w, h); }

    /** Blanks a panel's inside. */
    static void fillBox(Graphics g, int x, int y, int w, int h) {
        fillBox(g, x, y, w, h, PANEL);
    }

    static void fillBox(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    /** The bottom-right panel under the back button, with the right soft-key label. */
    static void drawCornerPanel(Graphics g, int x, int y, int w, int h) {
        drawPanel(g, x, y, w, h);
        if (rightSoftKey >= 0) {
            drawText(g, rightSoftKey, x + w / 2, y + h / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
    static void drawFrameScreen(Graphics g, int x, int y, int w, int h) { drawCornerPanel(g, x, y, w, h); }

    /** The soft-key panels right of the footer text: left label, then the corner panel. */
    static void drawSoftkeyBar(Graphics g) {
        drawPanel(g, 152, 272, 40, 48);
        if (leftSoftKey >= 0) {
            drawText(g, leftSoftKey, 172, 296, Graphics.HCENTER | Graphics.VCENTER);
        }
        drawCornerPanel(g, 192, 272, 48, 48);
    }

    /** The story screen's skip-button panel; its label is drawn by the caller. */
    static void drawFrame(Graphics g, boolean pressed) {
        drawPanel(g, 174, 274, 60, 40);
    }

    /** Blinds in black: fadeStep rows of every 5-pixel band, 5 and over is black. */
    static void drawFade(Graphics g) {
        drawFade(g, false);
    }

    /** Blinds in white (light) or black. */
    static void drawFade(Graphics g, boolean light) {
        g.setColor(light ? 0xffffff : 0);
        for (int y = 0; y < 320; y += 5) {
            g.fillRect(0, y, 240, fadeStep);
        }
    }

    /** The menu's state 6, the options (text 275): each row's name (277 on) and Off / On (281, 282). */
    static void drawOptions(Graphics g) {
        fillBox(g, 0, 0, 240, 320, 0);
        drawText(g, 275, 120, 15, Graphics.HCENTER | Graphics.VCENTER);
        drawPanel(g, 0, 30, 240, 130);
        for (int i = 0; i < 4; i++) {
            drawText(g, 277 + i, 10, 55 + i * 30, Graphics.LEFT | Graphics.VCENTER);
            drawText(g, 281 + options[OPTION_ROWS[i]], 230, 55 + i * 30, Graphics.RIGHT | Graphics.VCENTER);
        }
        g.drawRect(3, 42 + optionRow * 30, 233, 26);
        drawCornerPanel(g, 192, 272, 48, 48);
    }

    /** The menu's state 27, the help (text 276): shopMenu, the topics. */
    static void drawShopScreen(Graphics g) {
        fillBox(g, 0, 0, 240, 320, 0);
        drawText(g, 276, 120, 15, Graphics.HCENTER | Graphics.VCENTER);
        shopMenu.paint(g);
        drawCornerPanel(g, 192, 272, 48, 48);
    }

    /** The menu's state 28: the page of the topic picked, scrollPos pixels up, with arrows when it scrolls. */
    static void drawMessageBox(Graphics g) {
        fillBox(g, 0, 0, 240, 320, 0);
        drawText(g, 283 + 2 * shopMenu.cursor, 120, 15, Graphics.HCENTER | Graphics.VCENTER);
        drawPanel(g, 0, 72, 240, 200);
        Engine.drawTextBox(g, 284 + 2 * shopMenu.cursor, 10, 85, 220, 175, -scrollPos / Engine.scrollDelta, 0);
        if (scrollPos < 0) {
            iconSprite.drawAt(g, 16, 120, 50);
        }
        if (scrollPos + scrollSize > 175) {
            iconSprite.drawAt(g, 15, 120, 295);
        }
        drawCornerPanel(g, 192, 272, 48, 48);
    }

    /**
     * The dialog built by resetMenu ... showMenu: its title and lines above targetMenu, then the
     * party entry (with several, the one under the cursor): each member's name, level and HP, and
     * the gold; nothing for an empty save slot.
     */
    static void drawOverlayScreen(Graphics g) {
        Engine.drawNameId(g, menuTitle, 120, 15, Graphics.HCENTER | Graphics.VCENTER);
        int y = 40;
        for (int i = 0; i < menuLines.size(); i++, y += lineHeight()) {
            Engine.drawNameId(g, (byte[]) menuLines.elementAt(i), 120, y, Graphics.HCENTER | Graphics.VCENTER);
        }
        SaveData p = (SaveData) menuParties.elementAt(menuParties.size() > 1 ? targetMenu.cursor : 0);
        for (int i = 0; i < 4 && p.members[0].maxHp != 0; i++) {
            y += lineHeight() + 4;
            drawMember(g, p.members[i], y, 230);
            drawText(g, getText(41) + " " + p.members[i].level, 90, y, Graphics.LEFT | Graphics.VCENTER);
        }
        if (p.members[0].maxHp != 0) {
            drawText(g, p.gold + " " + getText(44), 230, y + lineHeight() + 4, Graphics.RIGHT | Graphics.VCENTER);
        }
        targetMenu.paint(g);
    }
    static void drawStatusDetails(Graphics g) { drawOverlayScreen(g); }

    /** A member's name at x 8 and HP right-aligned at right, centred on y. */
    private static void drawMember(Graphics g, PartyMember m, int y, int right) {
        Engine.drawNameId(g, m.nameId, 8, y, Graphics.LEFT | Graphics.VCENTER);
        drawText(g, getText(40) + " " + m.hp + "/" + m.maxHp, right, y, Graphics.RIGHT | Graphics.VCENTER);
    }

    /** The save screens' panel above the dialog's choices, on a cleared screen when clear. */
    static void drawStatusScreen(Graphics g, boolean clear) {
        if (clear) {
            fillBox(g, 0, 0, 240, 320, 0);
        }
        drawPanel(g, 0, 0, 240, 200);
    }

    /** The panel beside the revive list's party, above the price: each member's name and HP. */
    static void drawPartyPanel(Graphics g, boolean marked) {
        drawPanel(g, 0, 48, 139, 169);
        for (int i = 0; i < 4; i++) {
            drawMember(g, party.members[i], 70 + i * (lineHeight() + 8), 133);
        }
    }

    /** The title card's font: the text font, centred on (x, y) over the ending's overlayBar. */
    static final class TitleFont {
        void drawCentered(Graphics g, byte[] text, int x, int y) {
            overlayBar.drawAt(g, 0, x, y);
            Engine.drawNameId(g, text, x, y, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    // ---- sound: there is no sound data, so the channels keep what was asked and play nothing ----

    /** Channel 0 music, 1 effects: the id each plays, -1 none. */
    private static int[] channels = { -1, -1 };
    /** Gates the menu's music loop; nothing turns it off. */
    static boolean menuMusicOn = true;
    static final AudioPlayer audioPlayer = new AudioPlayer();

    static void playSound(int channel, int id) {
        channels[channel] = id;
    }
    static void playSfx(int channel, int id) { playSound(channel, id); }
    static void addEntry(int channel, int id) { playSound(channel, id); }
    static void sendCommand(int channel, int id) { playSound(channel, id); }

    static void stopSound(int channel) {
        channels[channel] = -1;
    }
    static void resetTimer(int channel) { stopSound(channel); }
    static void setFlag(int channel) { stopSound(channel); }
    static void resetSlots(int channel) { stopSound(channel); }

    static boolean isSoundPlaying(int channel, int id) {
        return channels[channel] == id;
    }
    static boolean hasFlag(int channel, int id) { return isSoundPlaying(channel, id); }
    static boolean hasEntry(int channel, int id) { return isSoundPlaying(channel, id); }
    static boolean isBlocked(int channel, int id) { return isSoundPlaying(channel, id); }

    /** Starts music track id on channel 0. */
    static void setBgm(int id) {
        channels[0] = id;
    }

    /** A one-shot effect on channel 1. */
    static void playSoundEffect(int id) {
        channels[1] = id;
    }

    /** Called with (null, 3) as the ending closes; it plays nothing. */
    static void playEffect(Object player, int id) {
    }

    /** The player behind the channels. */
    static final class AudioPlayer {
        void stopPlayback() {
            channels[0] = channels[1] = -1;
        }
    }

    // ---- sprites and archives ----

    /** Archive handles: Engine finds an archive by its name, so they are unused numbers. */
    static int assetPath, charaArchive, mapResource, tableArchive, tilesetResource, npcResource;
    /** Sprites by cache slot (party members 4..7, NPC kinds 30..58). */
    static Sprite[] sprites = new Sprite[71];
    /** NPC sprites by kind. */
    static Sprite[] npcSprites;
    static Sprite leaderSprite, iconSprite, buttonSprite, cursorSprite, statusIcons, flagSprite, overlayBar;
    /** The animation player (loadAnim). */
    static Sprite animPlayer;

    /** Reads a sprite from entries header and data of the open archive into cache slot. */
    static Sprite loadSprite(int slot, int header, int data) {
        Sprite s = new Sprite();
        Engine.openEntry(header);
        s.readHeader();
        Engine.openEntry(data);
        s.readData();
        return sprites[slot] = s;
    }
    static Sprite createSprite(int slot, int header, int data) { return loadSprite(slot, header, data); }

    static Sprite getSprite(int slot) {
        return sprites[slot];
    }

    static void releaseSprite(int slot) {
        sprites[slot] = null;
    }

    /** Animation set id: entries 30 + 2 id and 31 + 2 id of archive "c", cached in slot 27. */
    static Sprite loadAnim(int id) {
        Engine.openArchive("c", assetPath);
        Sprite s = loadSprite(27, 30 + 2 * id, 31 + 2 * id);
        Engine.closeArchive();
        return s;
    }

    static void freeMemory() {
        System.gc();
    }

    // ---- tables, rules, inventory, saves ----

    /** The one saved state: the game being played. */
    static SaveData party;
    /** Items by id {price, kind: 1 key item, 2 boss item, else 0; icon, 255 none} ("cp" 31). */
    static char[][] itemTable;
    /** Weapons by item id - 7 {power, accuracy, class mask}; row 0 is bare hands ("cp" 32). */
    static char[][] weaponTable;
    /** Armour by item id - 48 {class mask, defense, evade}; row 0 is nothing worn ("cp" 33). */
    static char[][] armorTable;
    /**
     * Spells by id ("cp" 34; items 1-3 use rows 91-93): 0 use (2 = not from the menu), 1 target
     * (16 one member, 8 all), 2 power or status bits, 4 effect (7 heal, 8 cure, 15 full heal),
     * 5 animation, 6 animation length, 9 class mask, 10 price.
     */
    static char[][] skillDefs;
    /** Service prices [price column][kind] ("cp" 35). */
    static short[][] costs;
    /** Total experience that reaches level n + 2, by n ("cp" 36). */
    static int[] levelExp;
    /** Eight battle formations per encounter area ("cp" 37). */
    static byte[] areaFormations;
    /** Monsters {name text, HP, attack, defense, experience, gold} ("cp" 39). */
    static char[][] monsters;
    /** Formations by id: three monster rows, 255 none ("cp" 40). */
    static char[][] formations;
    /** Shop lists [shop type][variant]: five item or spell ids, then their count ("cp" 38). */
    static byte[][][] shopItems;
    /** Settings, 1 = on: 0 instant text, 1 fast walk, 2 keep the spell cursor, 5 auto-save. */
    static int[] options = new int[6];
    /** Zeroed at every map load. */
    static int[] counters = new int[4];
    static java.util.Random random = new java.util.Random();
    /** The spell picked in the menu, and the inventory slot picked to move or use (-1 none). */
    static int selectedItem, dragSlot = -1;

    private static byte[] data;
    private static int at;

    /** The next big-endian u16 of the entry being read. */
    private static int u16() {
        at += 2;
        return Engine.readShort(data, at - 2);
    }

    /** Starts reading "cp" entry n; returns its first u16. */
    private static int entry(int n) {
        data = Engine.readEntry(n);
        at = 0;
        return u16();
    }

    /** Entry n as u16 rows, u16 columns, then every row's u16 values. */
    private static char[][] table(int n) {
        char[][] t = new char[entry(n)][u16()];
        for (int i = 0; i < t.length; i++) {
            for (int j = 0; j < t[i].length; j++) {
                t[i][j] = (char) u16();
            }
        }
        return t;
    }

    /**
     * Reads the tables once, all big-endian u16: 35 as 31-34 (signed values); 36 count, then
     * u32 values; 37 count, then values; 39, 40 as 31; 38 shop types, variants, then 6 values
     * per variant. The game resumes save slot 3, else starts from the starting state in entry 30.
     */
    static {
        Engine.openArchive("cp", tableArchive);
        itemTable = table(31);
        weaponTable = table(32);
        armorTable = table(33);
        skillDefs = table(34);
        costs = new short[entry(35)][u16()];
        for (int i = 0; i < costs.length; i++) {
            for (int j = 0; j < costs[i].length; j++) {
                costs[i][j] = (short) u16();
            }
        }
        levelExp = new int[entry(36)];
        for (int i = 0; i < levelExp.length; i++) {
            levelExp[i] = u16() << 16 | u16();
        }
        areaFormations = new byte[entry(37)];
        for (int i = 0; i < areaFormations.length; i++) {
            areaFormations[i] = (byte) u16();
        }
        monsters = table(39);
        formations = table(40);
        shopItems = new byte[entry(38)][u16()][6];
        for (int i = 0; i < shopItems.length; i++) {
            for (int j = 0; j < shopItems[i].length; j++) {
                for (int k = 0; k < 6; k++) {
                    shopItems[i][j][k] = (byte) u16();
                }
            }
        }
        party = loadSlot(3);
        if (party.members[0].maxHp == 0) {
            party = SaveData.fromBytes(Engine.readEntry(30));
        }
        Engine.closeArchive();
        data = null;
    }

    // ---- equipment stats (labels 120-123): base stat plus what is worn ----

    /** Member m's attack with weapon w (item id - 7, 0 = none): attack + the weapon's power. */
    static int weaponStatWith(int m, byte w) {
        return party.members[m].attack + weaponTable[w][0];
    }

    static int weaponStat(int m) {
        return weaponStatWith(m, party.members[m].weaponId);
    }

    /** Member m's accuracy with weapon w: agility + the weapon's accuracy. */
    static int weaponBonusWith(int m, byte w) {
        return party.members[m].agility + weaponTable[w][1];
    }

    static int weaponBonus(int m) {
        return weaponBonusWith(m, party.members[m].weaponId);
    }

    /**
     * Member m's defense with armour a (item id - 48, 0 = none) in slot s (1 shield, 2 helmet,
     * 3 body, 4 accessory) and the other pieces worn: defense + the pieces' defense.
     */
    static int armorStatWith(int m, int s, byte a) {
        return armour(m, s, a, 1, party.members[m].defense);
    }

    static int armorStat(int m) {
        return armorStatWith(m, 1, party.members[m].shieldId);
    }

    /** Member m's evasion with armour a in slot s: agility + the pieces' evade. */
    static int armorBonusWith(int m, int s, byte a) {
        return armour(m, s, a, 2, party.members[m].agility);
    }

    static int evadeOf(int m) {
        return armorBonusWith(m, 1, party.members[m].shieldId);
    }

    private static int armour(int m, int s, byte a, int col, int v) {
        PartyMember p = party.members[m];
        byte[] worn = {p.shieldId, p.helmId, p.armorId, p.accessoryId};
        worn[s - 1] = a;
        for (int i = 0; i < 4; i++) {
            v += armorTable[worn[i]][col];
        }
        return v;
    }

    // ---- inventory ----

    /** The inventory slot holding item id, -1 if none. */
    static int findInventorySlot(int id) {
        for (int i = 0; i < party.inventory.length; i++) {
            if (party.inventory[i][0] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Adds qty of item id: key items (89 and up) take a free key-item slot, the others join
     * their stack or a free slot. False when there is no room.
     */
    static boolean addItem(int id, int qty) {
        if (id >= 89) {
            for (int i = 0; i < party.itemIds.length; i++) {
                if (party.itemIds[i] == 0) {
                    party.itemIds[i] = (short) id;
                    return true;
                }
            }
            return false;
        }
        int i = findInventorySlot(id);
        if (i < 0 && (i = findInventorySlot(0)) < 0) {
            return false;
        }
        party.inventory[i][0] = (short) id;
        party.inventory[i][1] += qty;
        return true;
    }

    /** Takes qty of item id out of its slot; the slot empties at 0. */
    static void removeItem(int id, int qty) {
        short[] s = party.inventory[findInventorySlot(id)];
        if ((s[1] -= qty) <= 0) {
            s[0] = s[1] = 0;
        }
    }
    static void useItem(int id, int qty) { removeItem(id, qty); }

    /** Units of item id the members wear, which count with the inventory towards 99. */
    static int storedCount(int id) {
        int n = 0;
        for (int m = 0; m < 4; m++) {
            PartyMember p = party.members[m];
            if (p.weaponId + 7 == id || p.shieldId + 48 == id || p.helmId + 48 == id || p.armorId + 48 == id
                    || p.accessoryId + 48 == id) {
                n++;
            }
        }
        return n;
    }

    /** A chest's item and amount (-1 or -2: one unit; item 0: gold) into the party; false if there is no room. */
    static boolean tryTake(int id, int amount) {
        if (id == 0) {
            party.gold = Math.min(party.gold + amount, 999999);
            return true;
        }
        return addItem(id, amount < 1 ? 1 : amount);
    }

    static boolean isKeyItem(int id) {
        return itemTable[id][1] == 1;
    }

    static boolean isBossItem(int id) {
        return itemTable[id][1] == 2;
    }

    static int itemPrice(int id) {
        return itemTable[id][0];
    }

    // ---- save slots: record store "slot" + n; 0-2 are the player's, 3 the auto-save and save-and-quit ----

    /** The states read from slots 0-2 for the slot list; the slot picked, and the one to start on. */
    static SaveData[] slotOwners;
    static int selectedSlot, selectedOwner;

    private static javax.microedition.rms.RecordStore slot(int n) throws javax.microedition.rms.RecordStoreException {
        return javax.microedition.rms.RecordStore.openRecordStore("slot" + n, true);
    }

    /** Writes state p into save slot n. */
    static void saveParty(SaveData p, int n) {
        try {
            javax.microedition.rms.RecordStore rs = slot(n);
            byte[] b = p.toBytes();
            if (rs.getNumRecords() == 0) {
                rs.addRecord(b, 0, b.length);
            } else {
                rs.setRecord(1, b, 0, b.length);
            }
            rs.closeRecordStore();
        } catch (javax.microedition.rms.RecordStoreException e) {
            throw new RuntimeException("save slot " + n + ": " + e);
        }
    }

    /** The state in save slot n; an empty slot gives one whose first member has maxHp 0. */
    static SaveData loadSlot(int n) {
        try {
            javax.microedition.rms.RecordStore rs = slot(n);
            SaveData p = rs.getNumRecords() == 0 ? new SaveData() : SaveData.fromBytes(rs.getRecord(1));
            rs.closeRecordStore();
            return p;
        } catch (javax.microedition.rms.RecordStoreException e) {
            throw new RuntimeException("save slot " + n + ": " + e);
        }
    }

    /** Called before the state is shown (menu, save preview); it changes nothing. */
    static void prepareParty(SaveData p) {
    }

    // ---- the slot list and yes/no dialog (save slots, save and quit) ----

    /**
     * The dialog: a title, text lines (byte[]), party entries (SaveData) and targetMenu, the
     * choices: the entries when there are several (the slot list), else yes / no (texts 38, 39).
     * cursor mirrors targetMenu.cursor. The flags, marks and slot numbers change nothing drawn.
     */
    static Menu targetMenu;
    static int cursor;
    static boolean showHeader, showFooter;
    static byte[] menuTitle;
    static java.util.Vector menuLines = new java.util.Vector(), menuParties = new java.util.Vector();
    /** The party row picked in the revive list; the height of the save screen's text panel. */
    static int cursorIndex, textAreaHeight = 80, listOffset;

    static void resetMenu() {
        menuTitle = null;
        menuLines.removeAllElements();
        menuParties.removeAllElements();
    }

    static void addTitle(byte[] text) {
        menuTitle = text;
    }

    static void addLine(byte[] text, boolean mark) {
        menuLines.addElement(text);
    }

    static void addPartyEntry(SaveData p, int slotNo, boolean mark) {
        menuParties.addElement(p);
    }

    static void showMenu() {
        int n = menuParties.size();
        byte[][] labels = {Engine.getTextBytes(38), Engine.getTextBytes(39)};
        if (n > 1) {
            labels = new byte[n][];
            for (int i = 0; i < n; i++) {
                labels[i] = Engine.toBytes(getText(85) + " " + (i + 1));
            }
        }
        targetMenu = new Menu();
        targetMenu.init(0, 200, 240, 72, true, labels);
        targetMenu.active = true;
    }

    static void setCursor(int i) {
        targetMenu.setSelection(i);
    }

    /** targetMenu.pick(): -2 back, -1 nothing yet, else the entry chosen. */
    static int pollMenu() {
        return targetMenu.pick();
    }

    static int pollCursor() {
        return targetMenu.cursor;
    }

    // ---- main-menu entries 6, the options (state 6: optionRow is the row), and 7, the help
    // (states 7, 27: shopMenu, the topics; 28: the page picked); script ops 20, 21 ----

    /** The options index each row sets. */
    private static final int[] OPTION_ROWS = {0, 1, 2, 5};
    static Menu shopMenu;
    /** Offset (0 or below) and height of the state-28 text. */
    static int scrollPos, scrollSize;

    static void openOptions() {
    }

    /** A row's button held moves the cursor there (its tap then sets the row). */
    static void touchOptionRow() {
        if (touchedButton > 0) {
            optionRow = buttonCodes[touchedButton];
        }
    }

    /** Up and down move the cursor; confirm, left or right switches the row's option. */
    static void updateOptions() {
        if (Engine.isPressed(131076L) && optionRow > 0) {
            optionRow--;
            playSound(1, 0);
        }
        if (Engine.isPressed(262400L) && optionRow < 3) {
            optionRow++;
            playSound(1, 0);
        }
        if (Engine.isPressed(20512L | 32784L | 65600L)) {
            options[OPTION_ROWS[optionRow]] ^= 1;
            playSound(1, 1);
        }
    }

    static void setupOptionButtons() {
        setButtonCount(5);
        addButton(0, 196, 276, 40, 40, 532480L, 532480L, 0);
        for (int i = 0; i < 4; i++) {
            addButton(i + 1, 0, 40 + i * 30, 240, 30, 20512L, 20512L, i);
        }
    }

    /** The topics: texts 283 + 2 i, their pages at the next ids. */
    static void createShopMenu() {
        byte[][] labels = new byte[4][];
        for (int i = 0; i < 4; i++) {
            labels[i] = Engine.getTextBytes(283 + 2 * i);
        }
        shopMenu = new Menu();
        shopMenu.init(20, 40, 200, 120, true, labels);
    }

    /** A page starts at its top. */
    static void openShop() {
        scrollPos = 0;
    }

    static void applyShopPick(int pick) {
        scrollSize = Engine.countLines(284 + 2 * pick, 220) * Engine.scrollDelta;
    }

    static void updateScene() {
    }

    static void movePlayer(int x, int y) {
    }

    static void moveCursor(int x, int y) {
    }
}
