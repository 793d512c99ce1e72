import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each position is kept twice: xPos/yPos in whole pixels and fixedX/fixedY in 16.16 fixed point.
 * Type 1 is sized from its image and types 3 and 6 from their text. Type 6 moves on each update,
 * type 7 is an arrow beside the active item, type 11 tracks the active item and is not painted here,
 * and type 5 paints a meter.
 */
public final class Sprite {
    public final void setPosition(int x, int y) {
        // Shifting by 16 gives 16.16 fixed point, e.g. x=10 becomes 655360. Coordinates beyond
        // ±32767 overflow.
        fixedX = (x << 16);
        fixedY = (y << 16);
        xPos = x;
        yPos = y;
    }

    public final String toString() {
        return "ID=" + itemId + " Type=" + type + " text='" + text + "'";
    }

    public final void updateSize() {
        // Set size
        if (type == 1 && image != null) {
            width = image.getWidth();
            height = image.getHeight();
            if (anchor == -1) {
                // Only an unset anchor is replaced, with HCENTER | VCENTER, which alignX and alignY
                // treat as already centred.
                anchor = Graphics.HCENTER | Graphics.VCENTER;
            }
        } else if (type == 3 || type == 6) {
            if (text != null) {
                // Null text gives zero width but still keeps one line of font height.
                width = GolfCanvas.textRenderers[fontIndex].measureWidth(text);
                height = GolfCanvas.textRenderers[fontIndex].getFontHeight();
            } else {
                width = 0;
                height = GolfCanvas.textRenderers[fontIndex].getFontHeight();
            }
        }
    }

    // converts an anchored x position to the horizontal centre
    private static int alignX(int posX, int width, int anchor) {
        if ((anchor & Graphics.LEFT) == Graphics.LEFT) {
            posX += width / 2;
        } else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
            // already centred
        } else if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
            posX -= width / 2;
        }
        return posX;
    }

    // converts an anchored y position to the vertical centre
    private static int alignY(int posY, int height, int anchor) {
        if ((anchor & Graphics.TOP) == Graphics.TOP) {
            return posY + height / 2;
        }
        if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
            return posY;
        }
        if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
            return posY - height / 2;
        }
        return posY;
    }

    public final void update() {
        if (type == 11) {
            // Shifting right then left drops the fraction, snapping to a whole pixel. activeItem
            // is not null-checked on this path.
            fixedX = (GolfCanvas.activeItem.fixedX >> 16) << 16;
            fixedY = (GolfCanvas.activeItem.fixedY >> 16) << 16;
        } else if (type == 7) {
            if (GolfCanvas.activeItem != null) {
                if (animated) { // pulse the arrow back and forth
                    // From its start at 2, animFrame climbs to 5, falls to 1, then climbs again,
                    // so it stays within 1..5.
                    if (animDir == 1) {
                        animFrame++;
                        if (animFrame > 4) {
                            animDir = 2;
                        }
                    } else if (animDir == 2) {
                        animFrame--;
                        if (animFrame < 2) {
                            animDir = 1;
                        }
                    }
                }
                int refWidth = GolfCanvas.activeItem.width;
                int refHeight = GolfCanvas.activeItem.height;
                int refX = GolfCanvas.activeItem.fixedX >> 16;
                int refY = GolfCanvas.activeItem.fixedY >> 16;
                // keep the arrow in line with the active sprite
                int centerX = alignX(refX, refWidth, GolfCanvas.activeItem.anchor);
                int leftX = centerX - refWidth / 2;
                int rightX = centerX + refWidth / 2;
                int y = alignY(refY, refHeight, GolfCanvas.activeItem.anchor) - 1;
                int x = 0;
                // item 8 sits left of the sprite, item 9 right of it
                if (itemId == 8) {
                    // The arrow keeps a 4 pixel gap plus animFrame, so it sits 5 to 9 pixels
                    // outside the sprite's edge.
                    x = leftX - 4 - animFrame;
                }
                if (itemId == 9) {
                    x = rightX + 4 + animFrame;
                }
                // Only the fixed-point position changes here; xPos and yPos keep their old values.
                fixedX = x << 16;
                fixedY = y << 16;
            }
        } else if (type == 6) {
            move();
        }
    }

    private void move() {
        // Speeds are in 16.16 units, so 65536 moves one pixel per update.
        if (xSpeed != 0 || ySpeed != 0) {
            fixedX += xSpeed;
            fixedY += ySpeed;
        }
    }

    public byte animDir = 1;
    public int animFrame = 2;
    public boolean animated = true;
    public byte type = -1;
    public byte itemId = -1;
    public Image image = null;
    public String text = null;
    public Vector items = null;
    public byte drawOrder = -1;
    public int width = -1;
    public int height = -1;
    public int anchor = -1;

    public int fontIndex = 1;

    public boolean visible = false;
    public int xPos = -1;
    public int yPos = -1;
    public int fixedX = 0;
    public int fixedY = 0;
    public int xSpeed = 0;
    public int ySpeed = 0;

    public AdResource adResource = null;
    
    public Sprite(byte spriteId, byte spriteType) {
        itemId = spriteId;
        type = spriteType;
    }

    public final void paint() {
        if(type == 11) return;
        
        if (type == 5) {
            if (GolfCanvas.progressMode == 1) {
                // Taking the smaller value caps the ratio at 1.0, so the fill never exceeds the
                // meter width. For example, 30 of 60 on a 40 pixel meter fills 20 pixels.
                short progress = GolfCanvas.progressValue < GolfCanvas.progressTotal ? GolfCanvas.progressValue
                        : GolfCanvas.progressTotal;
                // ratio of the current value to its maximum, applied
                // to the width of the progress bar
                int ratio = FixedPoint.divideFixed(progress << 16, GolfCanvas.progressTotal << 16);
                // fixed width of the meter
                int fillWidth = GolfCanvas.progressBarWidth << 16;
                fillWidth = FixedPoint.multiplyFixed(fillWidth, ratio);
                // xPos/yPos are treated as the centre, so half the size is subtracted to get the
                // top-left corner.
                GolfCanvas.drawX = xPos - width / 2;
                GolfCanvas.drawY = yPos - height / 2;
                GolfCanvas.graphics.setColor(0x808080);
                // The grey background is drawn first across the full width, and the yellow fill is
                // painted over it.
                GolfCanvas.graphics.fillRect(GolfCanvas.drawX,
                        GolfCanvas.drawY, GolfCanvas.progressBarWidth, GolfCanvas.progressBarHeight);
                GolfCanvas.graphics.setColor(0xFFFF01);
                GolfCanvas.graphics.fillRect(GolfCanvas.drawX,
                        GolfCanvas.drawY, fillWidth >> 16, GolfCanvas.progressBarHeight);
            } else {
                int cellFraction = FixedPoint.fixedFromParts(0, 1000);
                // fixed width of the meter
                int meterWidth = GolfCanvas.progressBarWidth << 16;
                int cellWidthFixed = FixedPoint.multiplyFixed(meterWidth, cellFraction);
                // get the graphical width of the cursor
                int cellWidth = cellWidthFixed >> 16;
                // number of cursor positions across the meter
                int cellCount = GolfCanvas.progressBarWidth / cellWidth;
                // The cursor is one cell of cellWidth pixels at cell index progressAnimationStep mod
                // cellCount. It steps across the meter and wraps. For example, width 40 with 4
                // pixel cells gives 10 cells, and progressAnimationStep 23 puts it in cell 3, 12 pixels in.
                int cellIndex = GolfCanvas.progressAnimationStep % cellCount;
                GolfCanvas.drawX = xPos - width / 2;
                GolfCanvas.drawY = yPos - height / 2;
                GolfCanvas.graphics.setColor(0x808080);
                GolfCanvas.graphics.fillRect(GolfCanvas.drawX,
                        GolfCanvas.drawY, GolfCanvas.progressBarWidth, GolfCanvas.progressBarHeight);
                GolfCanvas.graphics.setColor(0xFFFF01);
                GolfCanvas.graphics.fillRect(GolfCanvas.drawX + cellWidth * cellIndex,
                        GolfCanvas.drawY, cellWidth, GolfCanvas.progressBarHeight);
            }
        }
    }
}
