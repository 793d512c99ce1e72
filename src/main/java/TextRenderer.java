import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws strings with the LCDUI Font, or, when useCustomMetrics is set, measures with the
 * charWidths table and takes the height from fontImage.
 */
public final class TextRenderer {
    public static boolean useCustomMetrics;
    public Image fontImage;
    public byte[] charWidths;
    public Font font;
    public int color;
    public int shadowColor;
    /**
     * lastWidth, lastHeight, x and y are shared by every instance and are overwritten by each
     * drawText call. The sizes stay -1 until the first draw.
     */
    public static int lastWidth = -1;
    public static int lastHeight = -1;
    public static int x;
    public static int y;

    /**
     * The argument is ignored. Defaults are the bold font, white (16777215 is 0xFFFFFF) and a
     * black shadow (shadowColor 0).
     */
    public TextRenderer(int unused) {
        this.font = GolfCanvas.boldFont;
        this.color = 16777215;
        this.shadowColor = 0;
    }

    public final int measureWidth(String str) {
        if (useCustomMetrics) {
            int width = 0;
            char[] chars = str.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                try {
                    // Width table starts at the space character
                    int charIndex = chars[i] - ' ';
                    // A character below space or past the end of the table throws. It is logged
                    // and adds zero width.
                    width += this.charWidths[charIndex];
                } catch (Exception e) {
                    System.out.println(new StringBuffer().append("error char='").append(chars[i]).append("' val=").append(new Integer(chars[i])).toString());
                }
            }
            return width;
        }
        return this.font.stringWidth(str);
    }

    public final int getFontHeight() {
        if (useCustomMetrics) {
            return this.fontImage.getHeight();
        }
        return this.font.getHeight();
    }

    /**
     * Each newline-separated line is wrapped on its own, and every piece ends with a trailing
     * space. If a line's first word already exceeds maxWidth, an empty piece is added before it.
     */
    public final Vector wrapText(String text, int maxWidth) {
        String space = " ";
        Vector pieces = new Vector();
        StringBuffer buffer = new StringBuffer();
        int width = 0;
        String[] lines = GolfCanvas.splitString(text, "\n");
        for (int i = 0; i < lines.length; i++) {
            String[] words = GolfCanvas.splitString(lines[i].trim(), " ");
            for (int j = 0; j < words.length; j++) {
                int newWidth = width + measureWidth(new StringBuffer().append(words[j].trim()).append(space).toString());
                if (newWidth > maxWidth) {
                    pieces.addElement(buffer.toString());
                    buffer.delete(0, buffer.length());
                    buffer.append(words[j]);
                    buffer.append(space);
                    width = measureWidth(buffer.toString());
                } else {
                    buffer.append(words[j]);
                    buffer.append(space);
                    width = measureWidth(buffer.toString());
                }
            }
            width = 0;
            if (buffer.length() > 0) {
                pieces.addElement(buffer.toString());
                buffer.delete(0, buffer.length());
            }
        }
        return pieces;
    }

    /**
     * The anchor takes the Graphics anchor bits, tested in the order TOP, VCENTER, BOTTOM and LEFT,
     * HCENTER, RIGHT. The earlier test wins, and no bit leaves the coordinate at 0. For example,
     * anchorX 100, width 40 and HCENTER give x = 80.
     */
    public final void drawText(String str, int anchorX, int anchorY, int anchor, Graphics g, int fontColor, int shadowColor) {
        g.setFont(this.font);
        lastWidth = measureWidth(str);
        lastHeight = getFontHeight();
        x = 0;
        y = 0;
        if ((anchor & Graphics.TOP) == Graphics.TOP) {
            y = anchorY;
        } else if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
            y = anchorY - (lastHeight / 2);
        } else if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
            y = anchorY - lastHeight;
        }
        if ((anchor & Graphics.LEFT) == Graphics.LEFT) {
            x = anchorX;
        } else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
            x = anchorX - (lastWidth / 2);
        } else if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
            x = anchorX - lastWidth;
        }
        // A shadowColor of -1 means no shadow. The shadow is drawn first, one pixel right and up,
        // so the text covers it. It is anchored TOP | LEFT because x and y are already adjusted.
        if (shadowColor != -1) {
            g.setColor(shadowColor);
            g.drawString(str, x + 1, y - 1, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(fontColor);
        g.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
