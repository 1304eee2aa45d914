import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames cut from one image, and animations that show one frame per tick. A sprite is a pair
 * of archive entries, every number a big-endian u16 (the hot spot signed):
 * <pre>
 * header (even entry, readHeader): variant stride S;
 *     frame count F, then F x { x, y, w, h, hotX, hotY }: the frame's rectangle in the image
 *     and the point of it that is drawn at the given position;
 *     animation count A, then A x { length L, then L frame numbers, one per tick }.
 * data (odd entry, readData): byte count N, then N bytes of a PNG image.
 * </pre>
 * A tileset is frame 0 = the whole sheet, with animation 0 = { 0 }.
 */
public class Sprite {
    /** Variant v >= 0 draws frame f + (v + 1) * S instead of frame f; -1 draws the own frames. */
    public int variant = -1;
    /** 1 draws the frames mirrored; 0 or -1 as they are. */
    public int flip;
    private int stride;
    private short[][] frames;
    private short[][] anims;
    private Image image;
    private Image faded;
    private int fade;

    /** Reads the header from the entry open in Engine. */
    public void readHeader() {
        stride = Engine.readSize();
        frames = new short[Engine.readSize()][6];
        for (int i = 0; i < frames.length; i++) {
            for (int j = 0; j < 6; j++) {
                frames[i][j] = Engine.readSize();
            }
        }
        anims = new short[Engine.readSize()][];
        for (int i = 0; i < anims.length; i++) {
            anims[i] = new short[Engine.readSize()];
            for (int j = 0; j < anims[i].length; j++) {
                anims[i][j] = Engine.readSize();
            }
        }
    }

    /** Reads the image from the entry open in Engine. */
    public void readData() {
        byte[] png = Engine.readBytes(Engine.readSize() & 0xffff);
        image = Image.createImage(png, 0, png.length);
    }

    /** Draws frame with its hot spot at (x, y). */
    public void drawAt(Graphics g, int frame, int x, int y) {
        if (variant >= 0) {
            frame += (variant + 1) * stride;
        }
        short[] f = frames[frame];
        if (fade != 0 && faded == null) {
            faded = fadeImage();
        }
        g.drawRegion(fade != 0 ? faded : image, f[0], f[1], f[2], f[3], flip > 0 ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : 0, x - f[4], y - f[5], Graphics.TOP | Graphics.LEFT);
    }
    public void drawFrameAt(Graphics g, int frame, int x, int y, int unused) { drawAt(g, frame, x, y); }
    public void draw(Graphics g, int frame, int x, int y, int unused) { drawAt(g, frame, x, y); }
    public void draw(Graphics g, int frame, int x, int y) { drawAt(g, frame, x, y); }
    public void drawFrame(Graphics g, int frame, int x, int y) { drawAt(g, frame, x, y); }
    public void drawAligned(Graphics g, int frame, int x, int y, int unused, boolean alsoUnused) { drawAt(g, frame, x, y); }

    /** Draws the frame that animation anim shows at tick, looping; before tick 0 nothing. */
    public void drawAnim(Graphics g, int anim, int tick, int x, int y) {
        if (tick >= 0) {
            drawAt(g, frameOf(anim, tick), x, y);
        }
    }
    public void drawFrame(Graphics g, int anim, int tick, int x, int y) { drawAnim(g, anim, tick, x, y); }
    public void drawFrame(Graphics g, int a, int b, int c, int d, boolean animated) { if (animated) drawAnim(g, a, b, c, d); else drawAt(g, a, b, c); }
    public void draw(Graphics g, int anim, int tick, int x, int y, boolean animated) { drawAnim(g, anim, tick, x, y); }
    public void drawAnimated(Graphics g, int anim, int tick, int x, int y, boolean animated) { drawAnim(g, anim, tick, x, y); }

    /** The frame that animation anim shows at tick, looping. */
    public int frameOf(int anim, int tick) {
        return anims[anim][tick % anims[anim].length];
    }
    public int frameOf(int anim, int tick, boolean animated) { return frameOf(anim, tick); }

    /** Ticks in animation anim. */
    public int getLength(int anim) {
        return anims[anim].length;
    }

    /** True once tick has passed the last frame of animation anim. */
    public boolean reachedFrame(int anim, int tick) {
        return tick >= anims[anim].length;
    }

    /** Width of the first frame of animation anim. */
    public int frameWidth(int anim) {
        return frames[anims[anim][0]][2];
    }
    public int getWidth(int anim) { return frameWidth(anim); }

    /** Height of the first frame of animation anim. */
    public int frameHeight(int anim) {
        return frames[anims[anim][0]][3];
    }
    public int getHeight(int anim) { return frameHeight(anim); }

    public int cellWidth(int frame) {
        return frames[frame][2];
    }

    /** The x of the frame's hot spot inside it. */
    public int cellOffsetX(int frame) {
        return frames[frame][4];
    }

    /**
     * Fades the image by Curve.valueAt(base, t, step, mode): towards white when above 0,
     * towards black when below, fully at 255.
     */
    public void setFade(int t, int step, int mode, int base) {
        fade = Curve.valueAt(base, t, step, mode);
        faded = null;
    }

    /** Puts the sprite back as loaded: own frames, not mirrored, not faded. */
    public void rewind() {
        variant = -1;
        flip = 0;
        fade = 0;
    }

    private Image fadeImage() {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] px = new int[w * h];
        image.getRGB(px, 0, w, 0, 0, w, h);
        int a = Math.abs(fade);
        int to = fade > 0 ? 255 : 0;
        for (int i = 0; i < px.length; i++) {
            int c = px[i] & 0xff000000;
            for (int s = 0; s < 24; s += 8) {
                int v = px[i] >> s & 255;
                c |= v + (to - v) * a / 255 << s;
            }
            px[i] = c;
        }
        return Image.createRGBImage(px, w, h, true);
    }
}
