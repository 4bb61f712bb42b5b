/*
 * Draws text with a shared current font, aligned inside the current clip rectangle. It also draws
 * digit strings from a glyph image strip. An instance caches strings by key, looking each one up
 * in the bundled "/text.csr" resource on first use. initFonts must run before any width or draw
 * call, since those use currentFont.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TextResources {
    /**
     * Every width and draw call uses this font. It stays null until initFonts runs.
     */
    static Font currentFont = null;
    private static Font mediumFont = null;
    private static Font smallFont = null;
    /**
     * Set again on each setFontSize call.
     */
    static int fontHeight;

    /**
     * Maps each key to its trimmed value. Keys that were not found are never stored.
     */
    private Hashtable cache;

    static final void initFonts() {
        // Face 0 and style 0 are the system face and the plain style.
        mediumFont = Font.getFont(0, 0, Font.SIZE_MEDIUM);
        smallFont = Font.getFont(0, 0, Font.SIZE_SMALL);
        setFontSize(Font.SIZE_SMALL);
    }

    static final void setFontSize(int size) {
        // A size other than medium or small leaves currentFont unchanged, though fontHeight is
        // still read again.
        switch (size) {
            case Font.SIZE_MEDIUM:
                currentFont = mediumFont;
                break;
            case Font.SIZE_SMALL:
                currentFont = smallFont;
                break;
        }
        fontHeight = currentFont.getHeight();
    }

    static final int getStringWidth(final String text) {
        return currentFont.stringWidth(text);
    }

    private static void drawText(final String text, final int x, final int y, final Graphics g) {
        g.setFont(currentFont);
        // BOTTOM|LEFT puts the bottom edge of the text at y.
        g.drawString(text, x, y, Graphics.BOTTOM | Graphics.LEFT);
    }

    static final void drawCentered(final String text, final int y, final Graphics g, final int fontType) {
        // Centres the text in the clip. A clip at x=10 that is 100 wide, with 40-pixel text, draws
        // at 10+30=40.
        drawText(text, g.getClipX() + (g.getClipWidth() - getStringWidth(text)) / 2, y, g);
    }

    static final void drawLeft(final String text, final int y, final Graphics g, final int fontType) {
        // Indents 3 pixels from the left edge of the clip.
        drawText(text, g.getClipX() + 3, y, g);
    }

    static final void drawRight(final String text, final int y, final Graphics g, final int fontType) {
        // Keeps a 3-pixel right margin. A clip at 0 that is 100 wide, with 40-pixel text, draws at
        // 57.
        drawText(text, g.getClipX() + (g.getClipWidth() - getStringWidth(text) - 3), y, g);
    }

    // Characters in the order their glyphs appear in the digit image strip.
    static String glyphChars = "0123456789:O";

    static final void drawImageText(final Graphics g, final Image image, final String text, int x, final int y) {
        // Assumes all glyphs share the same width. A 120-pixel strip of 12 glyphs gives 10-pixel
        // glyphs.
        int glyphWidth = image.getWidth() / glyphChars.length();
        final int glyphHeight = image.getHeight();
        for (int k = 0; k < text.length(); ++k) {
            final int index = glyphChars.indexOf(text.charAt(k));
            g.setClip(x, y, glyphWidth, glyphHeight);
            // Shifts the strip left so the wanted glyph falls inside a window one glyph wide. The
            // digit '3' is drawn at x-30. A character not in glyphChars gives index -1, which puts
            // the strip to the right of the window so nothing shows, but the position still moves
            // forward. The clip stays set after the loop.
            g.drawImage(image, x - index * glyphWidth, y, Graphics.LEFT | Graphics.TOP);
            // Leaves a 1-pixel gap between glyphs.
            x += glyphWidth + 1;
        }
    }

    /**
     * Replaces the contents of sb with the string for key. A missing key appends the text "null",
     * since StringBuffer appends a null String that way.
     */
    final void fillString(String key, StringBuffer sb) {
        final String text = getString2(key);
        sb.setLength(0);
        sb.append(text);
        System.gc();
    }

    // The resource holds an entry count followed by key/value UTF pairs.
    final String loadString(String key) {
        // Each call opens the resource and reads it from the start until the key matches, so the
        // first entry with that key wins. A read error or reaching the end returns null. The
        // finally block closes the stream on every path.
        InputStream is = null;
        try {
            is = this.getClass().getResourceAsStream("/text.csr");
            final DataInputStream dis = new DataInputStream(is);
            for (int length = dis.readInt(), n = 0; n < length; n++) {
                String name = dis.readUTF();
                String value = dis.readUTF();
                if (name.equals(key)) {
                    return value.trim();
                }
            }
        }
        catch (Throwable t) {
            System.out.println("ERROR executing getString: " + t.toString());
        }
        finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Throwable t2) {}
            }
        }
        System.out.println("WARNING getString(" + key + ") returns null!");
        return null;
    }

    final String getString2(final String key) {
        String value;
        // A hit returns the cached value. A miss searches the resource, and a null result is not
        // cached, so a missing key searches the file again on every call.
        if (cache.containsKey(key)) {
            value = (String)cache.get(key);
        }
        else {
            value = loadString(key);
            if (value != null) {
                cache.put(key, value);
            }
        }
        return value;
    }

    TextResources() {
        cache = new Hashtable();
    }
}
