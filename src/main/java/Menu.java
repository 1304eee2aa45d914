import javax.microedition.lcdui.Graphics;

/**
 * A list of entries in a box, in one or more columns, scrolled by rows and picked with the keys
 * or by touch. labels, values (text at the right), icons (GameBase.iconSprite frames, -1 for
 * none), disabled (1 = greyed, still picked) and rowTitles (one per row, in a column slideDist
 * wide) are parallel arrays that the callers fill; entry i is row i / columns, column
 * i % columns.
 */
public class Menu {
    public int cursor;
    /** Entry highlighted while another menu has the input; -1 for none. */
    public int marked = -1;
    /** Takes the input and shows the cursor (a new menu does). */
    public boolean active = true;
    public boolean visible;
    /** The last pick() moved the cursor. */
    public boolean moved;
    public byte[][] labels;
    public byte[][] values;
    public byte[][] rowTitles;
    public int[] icons;
    public int[] disabled;
    /** Moving past an end goes round to the other end. */
    public boolean wrap = true;
    public int columns = 1;
    /** Draws a frame round every cell. */
    public boolean showValues;
    public int slideDist;
    /** First row shown. */
    public int scrollIndex;
    /** Pixels still to slide up into place; paint takes 10 a time. */
    public int openSteps;
    private int x;
    private int y;
    private int w;
    private int h;
    private boolean tabs;
    private boolean scrolling;

    public void init(int x, int y, int w, int h, boolean visible, byte[][] labels) {
        setBounds(x, y, w, h);
        this.visible = visible;
        this.labels = labels;
    }

    public void setBounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }
    public void resize(int x, int y, int w, int h) { setBounds(x, y, w, h); }

    public int count() {
        return labels == null ? 0 : labels.length;
    }

    /** Rows shown: as many as there are, up to what the box holds. */
    private int shown() {
        int rows = (count() + columns - 1) / columns;
        int fit = h / (Engine.font.getHeight() + 6);
        return rows < 1 ? 1 : rows < fit ? rows : fit;
    }

    /** Scrolls so that the cursor's row is shown. */
    public void layout() {
        int row = cursor / columns;
        if (row < scrollIndex) {
            scrollIndex = row;
        }
        if (row >= scrollIndex + shown()) {
            scrollIndex = row - shown() + 1;
        }
    }

    /** Lays the entries out as tabs: each label centred in its cell. */
    public void relayout() {
        tabs = true;
    }

    /** Asks for the screen to be drawn again, after the entries changed. */
    public void refresh() {
        GameBase.repaintFlag = true;
    }

    /** Shows arrows when rows are hidden above or below. */
    public void setScrolling(boolean on) {
        scrolling = on;
    }
    public void rebuild(boolean on) { setScrolling(on); }

    /** The callers pass 0, 5 or 1 + member; rows here follow from the box and the entries. */
    public void setRows(int n) {
    }

    public void setSelection(int i) {
        cursor = i;
        layout();
    }

    public int selectedRow() {
        return cursor / columns;
    }

    public int selectedCol() {
        return cursor % columns;
    }

    /** Stores the cursor in buf[0]. */
    public void applyChoice(int[] buf) {
        buf[0] = cursor;
    }

    /**
     * Reads this tick's keys and tap: -2 on back, the cursor on confirm or on a tap on the
     * cursor's entry, else -1 (moved tells whether the cursor moved).
     */
    public int pick() {
        moved = false;
        if (Engine.isPressed(532480L)) {
            return -2;
        }
        if (Engine.isPressed(20512L)) {
            return cursor;
        }
        int c = cursor;
        int n = count();
        if (Engine.pointerTapped) {
            int tx = x + (rowTitles != null ? slideDist : 0);
            int px = Engine.pointerX;
            int py = Engine.pointerY;
            if (px >= tx && px < x + w && py >= y && py < y + h) {
                int i = ((py - y) * shown() / h + scrollIndex) * columns + (px - tx) * columns / (x + w - tx);
                if (i == cursor) {
                    return cursor;
                }
                if (i < n) {
                    c = i;
                }
            }
        } else if (Engine.isPressed(131076L)) {
            c -= columns;
        } else if (Engine.isPressed(262400L)) {
            c += columns;
        } else if (columns > 1 && Engine.isPressed(32784L)) {
            c--;
        } else if (columns > 1 && Engine.isPressed(65600L)) {
            c++;
        }
        if (c < 0 || c >= n) {
            c = wrap && n > 0 ? (c + n) % n : cursor;
        }
        if (c != cursor) {
            cursor = c;
            moved = true;
            GameBase.playSound(1, 0);
            layout();
        }
        return -1;
    }
    public int handleInput() { return pick(); }
    public int pollChoice() { return pick(); }

    public void paint(Graphics g) {
        if (!visible) {
            return;
        }
        GameBase.drawPanel(g, x, y, w, h);
        int n = shown();
        int rh = h / n;
        int tx = x + (rowTitles != null ? slideDist : 0);
        int cw = (x + w - tx) / columns;
        int top = y + openSteps;
        if (openSteps > 0) {
            openSteps -= 10;
        }
        g.setClip(x, y, w, h);
        for (int r = 0; r < n; r++) {
            int row = scrollIndex + r;
            int cy = top + r * rh + rh / 2;
            if (rowTitles != null) {
                Engine.setFontColor(0);
                Engine.drawNameId(g, rowTitles[row], x + 4, cy, Graphics.LEFT | Graphics.VCENTER);
            }
            for (int c = 0; c < columns && row * columns + c < count(); c++) {
                int i = row * columns + c;
                int cx = tx + c * cw;
                int lx = cx + 4;
                if (i == marked) {
                    g.setColor(0x505050);
                    g.fillRect(cx + 1, cy - rh / 2 + 1, cw - 2, rh - 2);
                }
                if (i == cursor && active) {
                    g.setColor(0xffffff);
                    g.drawRect(cx + 1, cy - rh / 2 + 1, cw - 3, rh - 3);
                }
                if (showValues) {
                    g.setColor(0x8080ff);
                    g.drawRect(cx, cy - rh / 2, cw - 1, rh - 1);
                }
                if (icons != null && icons[i] >= 0) {
                    GameBase.iconSprite.drawAt(g, icons[i], lx, cy);
                    lx += GameBase.iconSprite.cellWidth(icons[i]) + 2;
                }
                Engine.setFontColor(disabled != null && disabled[i] != 0 ? 1 : 0);
                Engine.drawNameId(g, labels[i], tabs ? cx + cw / 2 : lx, cy, tabs ? Graphics.HCENTER | Graphics.VCENTER : Graphics.LEFT | Graphics.VCENTER);
                if (values != null) {
                    Engine.drawNameId(g, values[i], cx + cw - 4, cy, Graphics.RIGHT | Graphics.VCENTER);
                }
            }
        }
        Engine.setFontColor(0);
        g.setClip(0, 0, 240, 320);
        if (scrolling && scrollIndex > 0) {
            GameBase.iconSprite.drawAt(g, 16, x + w / 2, y);
        }
        if (scrolling && (scrollIndex + n) * columns < count()) {
            GameBase.iconSprite.drawAt(g, 15, x + w / 2, y + h - 6);
        }
    }
}
