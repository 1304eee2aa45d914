import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen canvas and the static services around the screens: keys and pointer, the
 * tick, the back buffer, archive entries and text by id, drawn with the MIDP system font.
 * Entry n of archive a is the resource /a/n; the text table is /text, one line per id (the
 * first line is id 0), one byte per character.
 */
public class Engine extends Canvas {
    /** The screen that step() runs. */
    static GameBase screen;
    /** Ticks run so far. */
    static int frameCount;

    /** Key bits pressed during this tick and held during it (touch buttons may add theirs). */
    static long keysPressed, keysHeld;
    private static long keysDown, keysHit;
    /** Pointer position; pointerHeld is 1 while it is down and on the tick of a tap. */
    static int pointerX, pointerY, pointerHeld;
    /** The pointer went down since the last tick. */
    static boolean pointerTapped;
    private static boolean pointerDown, tapped;

    private static Engine canvas;
    /** The back buffer that paint() shows; the screens draw into it every tick. */
    static Image backgroundImage;
    private static Graphics gfx;
    /**
     * A second image with its Graphics: the menus keep their background in it and the map view
     * uses it as a wrap-around buffer, so it is 16 pixels larger than the screen each way.
     */
    static Image backBuffer;
    static Graphics offscreen;

    static Font font;
    /** Pixel step of the scrolled text: one line. */
    static int scrollDelta;
    private static final int[] COLORS = { 0xffffff, 0x808080, 0x80ff80, 0xff8080 };
    private static int color = COLORS[0];

    /** The text table, by id; getTextBytes fills in the parameters. */
    static byte[][] texts;
    private static byte[][] params = new byte[10][];

    private static String archive;
    private static byte[] entry;
    private static int pos;

    public Engine() {
        setFullScreenMode(true);
        canvas = this;
        backgroundImage = Image.createImage(240, 320);
        gfx = backgroundImage.getGraphics();
        backBuffer = Image.createImage(256, 336);
        offscreen = backBuffer.getGraphics();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        scrollDelta = font.getHeight();
        byte[] b = read("/text");
        Vector v = new Vector();
        for (int i = 0, s = 0; i <= b.length; i++) {
            if (i == b.length || b[i] == '\n') {
                byte[] t = new byte[i - s];
                System.arraycopy(b, s, t, 0, t.length);
                v.addElement(t);
                s = i + 1;
            }
        }
        texts = new byte[v.size()][];
        v.copyInto(texts);
    }

    /**
     * One tick: takes the keys and taps since the last tick, runs the screen's frame and state
     * commit, paints it and shows it. Returns the frame's result code.
     */
    static int step() {
        synchronized (canvas) {
            keysPressed = keysHit;
            keysHeld = keysDown | keysHit;
            keysHit = 0;
            pointerHeld = pointerDown || tapped ? 1 : 0;
            pointerTapped = tapped;
            tapped = false;
        }
        int r = screen.runFrame();
        screen.onStateChange();
        screen.paintScreen(gfx);
        canvas.repaint();
        canvas.serviceRepaints();
        frameCount++;
        return r;
    }

    protected void paint(Graphics g) {
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Key bits: keypad 0-9 are bits 0-9, * 1024, # 2048, left and right soft key 4096 and
     * 8192, clear 524288; fire 16384, left 32768, right 65536, up 131072, down 262144.
     */
    private long mask(int code) {
        if (code >= KEY_NUM0 && code <= KEY_NUM9) {
            return 1L << code - KEY_NUM0;
        }
        switch (code) {
            case KEY_STAR:
                return 1024;
            case KEY_POUND:
                return 2048;
            case -6:
                return 4096;
            case -7:
                return 8192;
            case -8:
                return 524288;
        }
        switch (getGameAction(code)) {
            case FIRE:
                return 16384;
            case LEFT:
                return 32768;
            case RIGHT:
                return 65536;
            case UP:
                return 131072;
            case DOWN:
                return 262144;
        }
        return 0;
    }

    protected synchronized void keyPressed(int code) {
        long m = mask(code);
        keysDown |= m;
        keysHit |= m;
    }

    protected synchronized void keyReleased(int code) {
        keysDown &= ~mask(code);
    }

    protected synchronized void pointerPressed(int x, int y) {
        pointerDragged(x, y);
        pointerDown = tapped = true;
    }

    protected synchronized void pointerDragged(int x, int y) {
        pointerX = x;
        pointerY = y;
    }

    protected synchronized void pointerReleased(int x, int y) {
        pointerDragged(x, y);
        pointerDown = false;
    }

    /** True when a key in mask was pressed during this tick. */
    static boolean isPressed(long mask) {
        return (keysPressed & mask) != 0;
    }
    static boolean keyHeld(long mask) { return isPressed(mask); }
    static boolean isKeyDown(long mask) { return isPressed(mask); }
    static boolean keyPressed(long mask) { return isPressed(mask); }
    static boolean isKeyPressed(long mask) { return isPressed(mask); }

    /** True when a key in mask is held during this tick. */
    static boolean isHeld(long mask) {
        return (keysHeld & mask) != 0;
    }

    /** Forgets every key pressed or held so far, until keys are pressed again. */
    static void resetInput() {
        keysDown = keysHit = keysPressed = keysHeld = 0;
    }

    private static byte[] read(String path) {
        try {
            InputStream in = Engine.class.getResourceAsStream(path);
            if (in == null) {
                throw new IOException();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            for (int n; (n = in.read(b)) > 0;) {
                out.write(b, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException("cannot read resource " + path);
        }
    }

    /** Opens archive name; every archive is a folder, so handle is not needed. */
    static void openArchive(String name, int handle) {
        archive = name;
    }
    static void loadImage(String name, int handle) { openArchive(name, handle); }

    static void closeArchive() {
        entry = null;
    }
    static void close() { closeArchive(); }
    static void flushCache() { closeArchive(); }

    /** The bytes of entry n of the open archive. */
    static byte[] readEntry(int n) {
        return read("/" + archive + "/" + n);
    }

    /** Opens entry n of the open archive for the reads below. */
    static void openEntry(int n) {
        entry = readEntry(n);
        pos = 0;
    }

    static short readUnsignedByte() {
        return (short) (entry[pos++] & 255);
    }

    static byte readSignedByte() {
        return entry[pos++];
    }

    /** A big-endian u16 size or count. */
    static short readSize() {
        pos += 2;
        return (short) readShort(entry, pos - 2);
    }
    static short readCount() { return readSize(); }
    static short readLength() { return readSize(); }

    static byte[] readBytes(int n) {
        byte[] b = new byte[n];
        System.arraycopy(entry, pos, b, 0, n);
        pos += n;
        return b;
    }

    /** The big-endian u16 at b[off]. */
    static int readShort(byte[] b, int off) {
        return (b[off] & 255) << 8 | b[off + 1] & 255;
    }

    /** Text id with %0 to %9 replaced by the parameters set by showText. */
    static byte[] getTextBytes(int id) {
        byte[] t = texts[id];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < t.length; i++) {
            int p = t[i] == '%' && i + 1 < t.length ? t[i + 1] - '0' : -1;
            if (p >= 0 && p <= 9) {
                if (params[p] != null) {
                    out.write(params[p], 0, params[p].length);
                }
                i++;
            } else {
                out.write(t[i]);
            }
        }
        return out.toByteArray();
    }
    static byte[] loadString(int id) { return getTextBytes(id); }
    static byte[] loadBytes(int id) { return getTextBytes(id); }

    /** Sets text parameter slot to text id. */
    static void showText(int slot, int id) {
        params[slot] = texts[id];
    }

    /** Sets text parameter slot to s. */
    static void showText(int slot, String s) {
        params[slot] = toBytes(s);
    }

    /** One byte per character. */
    static byte[] toBytes(String s) {
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) s.charAt(i);
        }
        return b;
    }
    static byte[] encodeText(String s) { return toBytes(s); }

    private static String str(byte[] t, int start, int end) {
        char[] c = new char[end - start];
        for (int i = start; i < end; i++) {
            c[i - start] = (char) (t[i] & 255);
        }
        return new String(c);
    }

    /** Width in pixels of t[first..last]; an empty range gives 0. */
    static int textWidth(byte[] t, int first, int last) {
        return font.stringWidth(str(t, first, last + 1));
    }

    static int textWidth(String s) {
        return font.stringWidth(s);
    }

    /** Width in pixels of text id. */
    static int textWidth(int id) {
        byte[] t = getTextBytes(id);
        return textWidth(t, 0, t.length - 1);
    }

    /** Text colour: 0 normal, 1 greyed, 2 better, 3 worse. */
    static void setFontColor(int i) {
        color = COLORS[i];
    }
    static void selectFont(int i) { setFontColor(i); }

    /** Draws t at (x, y); anchor is a Graphics anchor and may hold VCENTER. */
    static void drawNameId(Graphics g, byte[] t, int x, int y, int anchor) {
        drawString(g, str(t, 0, t.length), x, y, anchor);
    }

    private static void drawString(Graphics g, String s, int x, int y, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= font.getHeight() / 2;
            anchor ^= Graphics.VCENTER;
        }
        if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
            anchor |= Graphics.TOP;
        }
        if ((anchor & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT)) == 0) {
            anchor |= Graphics.LEFT;
        }
        int c = g.getColor();
        g.setFont(font);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
        g.setColor(c);
    }

    /** Lines of t at most w pixels wide, broken at spaces and at '\n'. */
    private static Vector wrap(byte[] t, int w) {
        Vector v = new Vector();
        int start = 0;
        int space = -1;
        for (int i = 0; i <= t.length; i++) {
            if (i == t.length || t[i] == '\n') {
                v.addElement(str(t, start, i));
                start = i + 1;
            } else {
                if (t[i] == ' ') {
                    space = i;
                }
                if (space > start && textWidth(t, start, i) > w) {
                    v.addElement(str(t, start, space));
                    start = space + 1;
                }
            }
        }
        return v;
    }

    /** Number of lines text id takes at width w. */
    static int countLines(int id, int w) {
        return wrap(getTextBytes(id), w).size();
    }

    /**
     * Draws t wrapped to the box (x, y, w, h) from line first on, as many lines as fit. The
     * anchor places the lines across the box (HCENTER, RIGHT, else left) and the block in it
     * (VCENTER, else from the top).
     */
    static void drawTextBox(Graphics g, byte[] t, int x, int y, int w, int h, int first, int anchor) {
        Vector v = wrap(t, w);
        int lh = font.getHeight();
        int n = Math.min(v.size() - first, h / lh);
        if ((anchor & Graphics.VCENTER) != 0) {
            y += (h - n * lh) / 2;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x += w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x += w;
        }
        for (int i = 0; i < n; i++) {
            drawString(g, (String) v.elementAt(first + i), x, y + i * lh, anchor & (Graphics.HCENTER | Graphics.RIGHT));
        }
    }

    /** Draws text id like drawTextBox above. */
    static void drawTextBox(Graphics g, int id, int x, int y, int w, int h, int first, int anchor) {
        drawTextBox(g, getTextBytes(id), x, y, w, h, first, anchor);
    }
    static void drawImageRegion(Graphics g, int id, int x, int y, int w, int h, int first, int anchor) { drawTextBox(g, id, x, y, w, h, first, anchor); }

    /** Resource groups and sounds: there is no sound data, so these play nothing. */
    static void loadGroup(int group) {
    }

    static void unloadGroup(int group) {
    }
    static void setState(int group) { unloadGroup(group); }
    static void unloadEntry(int group) { unloadGroup(group); }

    static void playSound(int id) {
    }

    static void stopMusic() {
    }

    /** Script op 31's signal of ms milliseconds: nothing to play. */
    static void pause(int ms) {
    }

    /** Called when play resumes after a load, the menu or a battle; nothing is cached here. */
    static void clearCache() {
    }

    /** Called after long loads and around battles; the loop times each tick, so nothing to do. */
    static void waitNext() {
    }

    /** Key-hint labels beside the member buttons; this build has none (empty: not drawn). */
    static byte[] getLabel(int id) {
        return new byte[0];
    }
}
