/*
 * Loads a tile map from a resource and draws it as 16-pixel cells cut from one tile sheet image
 * held by the canvas. The constructor parses the header and grid, loads the sheet through
 * canvas.loadImage and precomputes where each tile sits in the sheet. paint and paintRegion then
 * walk the grid, wrapping indices past the map edge by modulo, and draw each cell through a 16 by
 * 16 clip. scrollX holds the horizontal scroll with 16 fractional bits, and offsetY is a vertical
 * pixel offset.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileLayer {
    private int imageIndex = -1;
    public byte[][] tiles;
    public byte[] attributes;
    public short rowCount;
    public short colCount;
    public short depth;
    private byte tilesPerRow = 8;
    private short tileCount = 8;
    public int scrollX = 0;
    public short offsetY = 0;
    public short relativeY = 0;
    public String imagePath;
    private short[] tileOriginX;
    private short[] tileOriginY;
    private byte visibleTiles = 0;
    public int backgroundColor = 0;
    public BonksCanvas canvas = null;

    public TileLayer(String path, short d, BonksCanvas game) {
        canvas = game;
        SaveStore store = new SaveStore();
        byte[] raw = store.readWholeResource(path);
        // The header is three characters naming the sheet (given a leading slash), then the column
        // and row counts as little-endian 16-bit values. Tile indices follow row by row from byte
        // 7.
        imagePath = new StringBuffer().append("/").append((char) raw[0]).append((char) raw[1]).append((char) raw[2]).toString();
        colCount = (short) ((raw[3] & 255) | ((short) raw[4] << 8));
        rowCount = (short) ((raw[5] & 255) | ((short) raw[6] << 8));
        imageIndex = canvas.loadImage(imagePath);
        Image img = canvas.images[imageIndex];
        // The sheet size sets the tile count: a 128 by 64 image gives 8 tiles per row and 32
        // tiles.
        tilesPerRow = (byte) (img.getWidth() / 16);
        tileCount = (short) ((img.getHeight() * tilesPerRow) / 16);
        tiles = new byte[rowCount][colCount];
        for (int r = 0; r < rowCount; r++) {
            for (int c = 0; c < colCount; c++) {
                byte t = raw[7 + r * colCount + c];
                // Indices at or above tileCount become 0, so the origin tables are never read past
                // their length.
                tiles[r][c] = (t & 255) < tileCount ? t : (byte) 0;
            }
        }
        // Only paths starting with L get attributes, read from the sheet name plus .dat, and a
        // background colour chosen for two sheets.
        if (path.charAt(0) == 'L') {
            backgroundColor = 0;
            if (imagePath.equals("/HIH")) {
                backgroundColor = 8106495;
            } else if (imagePath.equals("/ICE")) {
                backgroundColor = 6775187;
            }
            attributes = store.readWholeResource(new StringBuffer().append(imagePath).append(".dat").toString());
        }
        depth = d;
        visibleTiles = (byte) (BonksCanvas.screenWidth / 16);
        tileOriginX = new short[tileCount];
        tileOriginY = new short[tileCount];
        // Tile i sits at column i % tilesPerRow and row i / tilesPerRow of the sheet; with 8 per
        // row, tile 10 starts at (32, 16).
        for (short i = 0; i < tileCount; i++) {
            tileOriginX[i] = (short) ((i % tilesPerRow) * 16);
            tileOriginY[i] = (short) ((i / tilesPerRow) * 16);
        }
    }

    /**
     * Works like paint, but each cell is clipped to the caller's rectangle, the background image
     * is drawn first, and tile 0 is never drawn.
     */
    public final void paintRegion(Graphics g, int clipX, int clipY, int clipW, int clipH) {
        if (imageIndex == -1 || tiles == null) {
            return;
        }
        int rowStart = 0;
        int colStart = 0;
        int colEnd = BonksCanvas.screenHeight;
        int hCount = BonksCanvas.screenWidth;
        if (BonksCanvas.background != null) {
            g.drawImage(BonksCanvas.background, 0, 0, 20);
        }
        // Unary minus and subtraction bind before >>, so px is -16 minus the scroll in whole
        // pixels. The +16 before each cell then puts the first column at minus the scroll; a
        // scroll of 40 gives px -56 and a first x of -40.
        int px = ((-16) << 16) - scrollX >> 16;
        for (int row = rowStart; row < hCount; row++) {
            int rowOff = row * 16 + offsetY;
            if (rowOff + 16 >= 0) {
                if (rowOff > BonksCanvas.screenHeight) {
                    return;
                }
                int x = px;
                int rIdx = row;
                if (row >= rowCount) {
                    rIdx = row % rowCount;
                }
                for (int col = colStart; col < colEnd; col++) {
                    x += 16;
                    if (x + 16 >= 0) {
                        if (x > BonksCanvas.screenWidth) {
                            break;
                        }
                        int cIdx = col;
                        if (col >= colCount) {
                            cIdx = col % colCount;
                        }
                        byte tile = tiles[rIdx][cIdx];
                        g.setClip(clipX, clipY, clipW, clipH);
                        g.clipRect(x, rowOff, 16, 16);
                        g.setColor(backgroundColor);
                        if (tile != 0) {
                            g.drawImage(canvas.images[imageIndex], x - tileOriginX[tile & 255], rowOff - tileOriginY[tile & 255], 20);
                        }
                    }
                }
            }
        }
    }

    /**
     * Drops the map and sheet references; with imageIndex at -1, both paint methods return at
     * once.
     */
    public final void dispose() {
        imageIndex = -1;
        tiles = null;
        attributes = null;
        tileOriginX = null;
        tileOriginY = null;
        imagePath = null;
        canvas = null;
    }

    public final void paint(Graphics g) {
        if (imageIndex == -1 || tiles == null) {
            return;
        }
        // cameraTile is the scroll in whole pixels and colStart the first column it reaches. The
        // first x lands 0 to 15 pixels left of the screen: a scroll of 40 gives colStart 2 and x =
        // 32 - 40 = -8.
        short cameraTile = (short) (scrollX >> 16);
        short colStart = (short) (cameraTile / 16);
        // Two extra columns cover cells that are only partly visible.
        short colEnd = (short) (colStart + visibleTiles + 2);
        int rowStart = 0;
        short py = (short) (offsetY - 16);
        for (int row = rowStart; row < rowCount; row++) {
            py = (short) (py + 16);
            if (py + 16 >= 0) {
                if (py > BonksCanvas.screenHeight) {
                    return;
                }
                short x = (short) (colStart * 16 - cameraTile - 16);
                int col = colStart;
                int rIdx = row;
                if (row >= rowCount) {
                    rIdx = row % rowCount;
                }
                for (col = colStart; col < colEnd; col++) {
                    x = (short) (x + 16);
                    if (x <= BonksCanvas.screenWidth) {
                        // The clip is reset to the whole screen before each cell, then narrowed to
                        // that cell so only one tile of the sheet shows.
                        g.setClip(0, 0, BonksCanvas.screenWidth, BonksCanvas.screenHeight);
                        int cIdx = col;
                        if (col >= colCount) {
                            cIdx = col % colCount;
                        }
                        byte tile = tiles[rIdx][cIdx];
                        // Tile 0 is skipped only when attributes were loaded; maps without them
                        // draw tile 0 too.
                        if (attributes == null || tile != 0) {
                            g.clipRect(x, py, 16, 16);
                            // Anchor 20 is Graphics.TOP | Graphics.LEFT, and shifting the sheet by
                            // the tile's origin puts that tile at (x, py).
                            g.drawImage(canvas.images[imageIndex], x - tileOriginX[tile & 255], py - tileOriginY[tile & 255], 20);
                        }
                    }
                }
            }
        }
    }
}
