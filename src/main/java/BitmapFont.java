/*
 * Loads a glyph image and a binary table that maps each character to its x, y and width in that
 * image, then measures and draws strings by copying one image region per character. load must run
 * before anything is drawn: until then draw returns at once, and measure and charWidth find no
 * entries. A character missing from the table adds no width and draws nothing. letterSpacing is
 * added after every glyph found in the table, including the last, so measure and draw always
 * advance by the same amount.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Text drawn from a strip of glyphs: the .bin file gives the cell height, then for each
// character its code, its x and y in the image and its width
public final class BitmapFont {
    /**
     * Extra pixels added after each glyph that is in the table, in measure and in draw alike.
     */
    public int letterSpacing = 0;
    private Image glyphs = null;
    private int height = 0;
    /**
     * Keys are Character objects; each value is an int[3] of image x, image y and width, while the
     * height field is shared by every cell.
     */
    private Hashtable table = new Hashtable();

    public BitmapFont(byte[][] data) {
    }

    public final void load(String imagePath, String tablePath) throws IOException {
        glyphs = Image.createImage(imagePath);
        InputStream stream = getClass().getResourceAsStream(tablePath);
        if (stream == null) {
            throw new IOException(tablePath);
        }
        DataInputStream data = new DataInputStream(stream);
        // Header: one unsigned byte for the cell height, then an unsigned short count of the
        // entries that follow.
        height = data.readUnsignedByte();
        int count = data.readUnsignedShort();
        for (int i = 0; i < count; i++) {
            // Each entry takes 7 bytes: a 2-byte char, x and y as unsigned shorts, and the width
            // as one unsigned byte. A repeated character replaces its earlier entry.
            char ch = data.readChar();
            int[] glyph = new int[3];
            glyph[0] = data.readUnsignedShort();
            glyph[1] = data.readUnsignedShort();
            glyph[2] = data.readUnsignedByte();
            table.put(new Character(ch), glyph);
        }
        data.close();
    }

    public final int charWidth(char ch) {
        int[] glyph = (int[]) table.get(new Character(ch));
        return glyph == null ? 0 : glyph[2];
    }

    public final int measure(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            int[] glyph = (int[]) table.get(new Character(text.charAt(i)));
            if (glyph != null) {
                width += glyph[2] + letterSpacing;
            }
        }
        return width;
    }

    public final void draw(Graphics g, String text, int x, int y, int anchor) {
        if (text == null || glyphs == null) {
            return;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            // HCENTER shifts left by half the measured width, so a 41-pixel string moves 20
            // pixels. RIGHT shifts by the whole width. Vertical anchor bits are not used, because
            // every glyph is drawn TOP|LEFT at y.
            x -= measure(text) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= measure(text);
        }
        for (int i = 0; i < text.length(); i++) {
            int[] glyph = (int[]) table.get(new Character(text.charAt(i)));
            if (glyph != null) {
                // A zero-width glyph draws nothing but still advances x by letterSpacing.
                if (glyph[2] > 0) {
                    g.drawRegion(glyphs, glyph[0], glyph[1], glyph[2], height, 0, x, y, Graphics.TOP | Graphics.LEFT);
                }
                x += glyph[2] + letterSpacing;
            }
        }
    }
}
