/*
 * Draws a tile map in two ways: as flat coloured squares per cell, or as 16-pixel tileset tiles
 * drawn into a shared 256×336 offscreen buffer. That buffer works as a ring of 16 columns by 21
 * rows. createBuffer must run before drawTiled, which draws a rectangle of map cells into their
 * scrolled slots in the ring. drawBuffer then copies clipped parts of the buffer to the screen.
 * setWrapping copies the map size into static bounds so tile coordinates can wrap, and drawTile
 * shows a fixed outside tile beyond those bounds.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameBase {
    private static short[][] shortGrid;
    private int blinkCounter;
    private int mapWidth;
    private int mapHeight;
    private static byte[] cellTypes;
    private static Image[] bgImages = new Image[2];
    /**
     * Distance in cells to the neighbours that drawParticle checks when outlining tiles 61..65.
     */
    private int stepMul = 1;
    /**
     * Side in pixels of the square that drawParticle fills for each cell.
     */
    private int cellSize = 1;
    /**
     * The difference between scrollX2 and lastScrollX shifts where map column x lands in the
     * buffer ring; the Y pair works the same way.
     */
    private static int lastScrollX;
    private static int lastScrollY;
    private static int scrollX2;
    private static int scrollY2;
    private static int boundWidth;
    private static int boundHeight;
    static boolean dirty;
    static Image bufferImage = null;
    static Graphics bufferGraphics = null;
    /**
     * Map size used for wrapping and for the in-map test in drawTile; setWrapping sets it.
     */
    private static int wrapWidth;
    private static int wrapHeight;
    private static boolean wrapX = false;
    private static boolean wrapY = false;

    private void drawParticle(Graphics graphics, int x, int y, int sx, int sy) {
        // Cells outside the map draw nothing; otherwise the colour depends only on the range that
        // holds the tile value.
        if(x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
            byte particle;
            if((particle = getTile(x, y)) <= 14)
                graphics.setColor(4172095);
            else if(15 <= particle && particle <= 23)
                graphics.setColor(2125360);
            else if(24 <= particle && particle <= 28)
                graphics.setColor(10469311);
            else if(29 <= particle && particle <= 33)
                graphics.setColor(16762722);
            else if(34 <= particle && particle <= 54)
                graphics.setColor(15790320);
            else if(55 <= particle && particle <= 60)
                graphics.setColor(4376575);
            else if(66 <= particle && particle <= 74)
                graphics.setColor(13074239);
            else if(75 <= particle)
                graphics.setColor(15790320);
            else {
                // Tiles 61..65 are only drawn where a neighbour lies outside that range
                boolean outline = false;
                int dt = stepMul;
                // Neighbours beyond the map edge do not count, so a cell bordered only by the edge
                // and by other 61..65 tiles is skipped.
                if((x + dt) < mapWidth && (getTile(x + dt, y) < 61 || 65 < (getTile(x + dt, y)))) {
                    outline = true;
                }
                if(!outline && x - dt >= 0 && (getTile(x - dt, y) < 61 || 65 < (getTile(x - dt, y)))) {
                    outline = true;
                }
                if(!outline && y + dt < mapHeight && (getTile(x, y + dt) < 61 || 65 < (getTile(x, y + dt)))) {
                    outline = true;
                }
                if(!outline && y - dt >= 0 && (getTile(x, y - dt) < 61 || 65 < (getTile(x, y - dt)))) {
                    outline = true;
                }
                if(!outline) {
                    return;
                }
                graphics.setColor(5939455);
            }

            graphics.fillRect(sx, sy, cellSize, cellSize);
        }

    }

    static void createBuffer() {
        if(bufferImage == null) {
            // Created only once; 256×336 holds 16×21 tiles of 16 pixels.
            bufferImage = Image.createImage(256, 336);
            bufferGraphics = bufferImage.getGraphics();
        }
    }

    private void setWrapping(boolean wrapXFlag, boolean wrapYFlag) {
        wrapWidth = boundWidth = mapWidth;
        wrapHeight = boundHeight = mapHeight;
        dirty = false;
        wrapX = wrapXFlag;
        wrapY = wrapYFlag;
    }

    private void drawTiled(int x, int y, int dx, int dy) {
        int endX = x + dx;
        int endY = y + dy;
        if(x < endX && y < endY) {
            bufferGraphics.setClip(0, 0, 256, 336);
            // The modulo runs before the shift, turning slot 0..15 into a pixel offset; for
            // example x=18 with no scroll difference gives (18%16)<<4 = 32.
            int startScreenX = (x + (scrollX2 - lastScrollX)) % 16 << 4;
            int startScreenY = (y + (scrollY2 - lastScrollY)) % 21 << 4;
            // With wrapping, start and stop shift by the same multiple of wrapWidth; for example
            // wrapWidth 20, x 38 and dx 4 give startX 18 and stopX 22.
            int offsetX = wrapX ? x - x % wrapWidth : 0;
            int stopX = endX - offsetX;
            int startX = x - offsetX;
            int offsetY = wrapY ? y - y % wrapHeight : 0;
            int stopY = endY - offsetY;
            int startY = y - offsetY;
            // Keeps the unwrapped row stop so that each column in the grid case starts again from
            // it, since the inner loop lowers its own copy.
            int startY2 = stopY;
            int py;
            int px;
            int tx;
            // Draws a single column; in this branch the loop variable counts rows.
            if(dx == 1) {
                py = startScreenY;

                for(tx = startY; tx < stopY; ++tx) {
                    // Crossing the map edge restarts at row 0 and lowers the stop by the same
                    // amount, so dy rows are still drawn; with wrapHeight 20, startY 18 and stopY
                    // 22 draw rows 18, 19, 0 and 1.
                    if(wrapY && tx == wrapHeight) {
                        tx = 0;
                        stopY -= wrapHeight;
                    }

                    // One subtraction is enough for the ring because py starts below 336 and grows
                    // by 16.
                    if(py >= 336) {
                        py -= 336;
                    }

                    this.drawTile(bufferGraphics, startX, tx, startScreenX, py);
                    py += 16;
                }
            } else if(dy == 1) {
                px = startScreenX;

                for(tx = startX; tx < stopX; ++tx) {
                    if(wrapX && tx == wrapWidth) {
                        tx = 0;
                        stopX -= wrapWidth;
                    }

                    if(px >= 256) {
                        px -= 256;
                    }

                    this.drawTile(bufferGraphics, tx, startY, px, startScreenY);
                    px += 16;
                }
            } else {
                px = startScreenX;

                for(tx = startX; tx < stopX; ++tx) {
                    if(wrapX && tx == wrapWidth) {
                        tx = 0;
                        stopX -= wrapWidth;
                    }

                    if(px >= 256) {
                        px -= 256;
                    }

                    py = startScreenY;
                    int rowStop = startY2;

                    for(int ty = startY; ty < rowStop; ++ty) {
                        if(wrapY && ty == wrapHeight) {
                            ty = 0;
                            rowStop -= wrapHeight;
                        }

                        if(py >= 336) {
                            py -= 336;
                        }

                        this.drawTile(bufferGraphics, tx, ty, px, py);
                        py += 16;
                    }

                    px += 16;
                }
            }
        }
    }

    private static void drawBuffer(int cx, int cy, int cw, int ch, int x, int y, Graphics c) {
        // A zero or negative height draws nothing.
        if(ch <= 0) return;
        setClip(cx, cy, cw, ch, c);
        // The whole buffer is drawn at x, y, and the clip limits which part of it shows.
        c.drawImage(bufferImage, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private static void setClip(int cx, int cy, int cw, int ch, Graphics c) {
        c.setClip(cx, cy, cw, ch);
    }

    private void drawTile(Graphics graphics, int x, int y, int sx, int sy) {
        byte particle;
        // Coordinates outside the wrap bounds show the current level's outside tile instead of
        // reading the map.
        if(x >= 0 && x < wrapWidth && y >= 0 && y < wrapHeight)
            particle = getTile(x, y);
        else
            particle = cellTypes[GameBase.current.outsideTileIndex];
        // The tileset is 16 tiles wide, so tile 37 sits at column 5, row 2, which is a pixel
        // offset of 80, 32.
        int dy = particle / 16 << 4;
        int dx = particle % 16 << 4;
        graphics.setClip(sx, sy, 16, 16);
        // The whole tileset is drawn shifted by that offset under a 16×16 clip, so only the one
        // tile shows at sx, sy.
        graphics.drawImage(bgImages[GameBase.current.tilesetIndex], sx - dx, sy - dy, Graphics.TOP | Graphics.LEFT);
    }
}
