/*
 * Measures and draws text with a bitmap glyph table, or with a platform Font when no table is set.
 * A lookup tries the optional IntMap first, then binary-searches the table by the character code
 * that setGlyphs unpacks into offsetX, so setGlyphs must run before any lookup on a packed table.
 * Heights of table slots 0, 1, 2 and 6 double as line height, baseline, advance for characters
 * without a glyph, and a kerning switch. The string methods copy text into one static buffer
 * shared by all instances before measuring or drawing it.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GlyphFont {

    /**
     * Shared by every instance; it only grows, and each call overwrites its contents.
     */
    private static char[] charBuffer = null;
    /**
     * MIDP constants 0, 0, 0 select the system face, plain style, medium size.
     */
    private Font  font = Font.getFont(0, 0, 0);
    private int  scale = 1;
    /**
     * When set, the Font path draws in overrideColor and restores the previous colour afterwards.
     */
    private boolean  colorOverride = true;
    private int  overrideColor;
    private SheetFrame[]  glyphs;
    /**
     * Applied only in the glyph path; Font drawing always runs unrotated.
     */
    private int  orientation;
    private IntMap  charMap;

    public boolean hasGlyphs() {
        return this.glyphs != null;
    }
        
    public SheetFrame[] getGlyphs() {
        return this.glyphs;
    }
 
    public void setGlyphs(SheetFrame[] frames) {
        this.glyphs = frames;
        // A value of 255 in slot 3 marks a table whose glyph codes are still packed.
        if (this.glyphs == null || this.glyphs[3].height != 255) {
            return;
        }
        // Clearing the marker makes a second call return early instead of unpacking again.
        this.glyphs[3].height = 0;
        short  next = 0;
        for (int i = 0; i < this.glyphs.length; i++) {
            SheetFrame glyph = this.glyphs[i];
            // Each glyph stores a code delta as (baseX << 8) + low byte of baseY; e.g. deltas 65
            // then 1 give codes 65 and 66, and getGlyph's binary search needs these ascending.
            next += (glyph.baseX << 8) + (glyph.baseY & 255);
            // baseX/baseY take the old offsets; kerningAt and advanceWidth later read baseX.
            glyph.baseX = glyph.offsetX;
            glyph.baseY = glyph.offsetY;
            glyph.offsetX = next;
        }
    }

    public SheetFrame getGlyph(char c) {
        SheetFrame glyph = null;
        if (this.glyphs != null) {
            if (this.charMap != null) {
                glyph = (SheetFrame) this.charMap.get(c);
            }
            if (glyph == null) {
                int lowIdx = 0;
                int highIdx = this.glyphs.length - 1;
                while (lowIdx <= highIdx) {
                    int mid = (lowIdx + highIdx) >> 1;
                    // After unpacking, offsetX holds the glyph's character code; a miss returns
                    // null.
                    char glyphId = (char) this.glyphs[mid].offsetX;
                    if (glyphId < c) {
                        lowIdx = mid + 1;
                    } else {
                        // Reached only when glyphId equals c.
                        if (glyphId <= c) {
                            return this.glyphs[mid];
                        }
                        highIdx = mid - 1;
                    }
                }
                return null;
            }
        }
        return glyph;
    }
    
    public int getBaselinePosition() {
        int answer = 0;
        if (this.glyphs != null) {
            // Slot 1's height is the baseline offset from the top.
            answer = this.glyphs[1].height;
        } else if (this.font != null) {
            answer = this.font.getBaselinePosition();
        }
        return answer;
    }
        
    public boolean hasKerning() {
        return getKerning() != 0;
    }
 
    private int getKerning() {
        short val = 0;
        if (this.glyphs != null) {
            // A nonzero slot 6 height makes drawChars align by summed advances instead of drawn
            // extent.
            val = this.glyphs[6].height;
        }
        return val;
    }

    public int getHeight() {
        int height = 0;
        if (this.glyphs != null) {
            // Slot 0's height is the line height.
            height = this.glyphs[0].height;
        } else if (this.font != null) {
            height = this.font.getHeight();
        }
        return height;
    }

    public int charWidth(char c) {
        // One-char buffer reuse; no String is created.
        ensureBuffer(1);
        charBuffer[0] = c;
        return charsWidth(charBuffer, 0, 1);
    }

    public int stringWidth(String text) {
        return substringWidth(text, 0, text.length());
    }

    public int substringWidth(String text, int offset, int length) {
        copyToBuffer(text, offset, length);
        return charsWidth(charBuffer, 0, length);
    }

    public int charsWidth(char[] chars, int offset, int count) {
        int totalWidth = 0;
        if (this.glyphs != null) {
            int end = offset + count;
            int i = offset;
            while (i < end) {
                SheetFrame glyph = getGlyph(chars[i]);
                // Characters without a glyph advance by slot 2's height.
                totalWidth += glyph != null ? glyph.width : this.glyphs[2].height;
                i++;
            }
        } else if (count != 0 && this.font != null) {
            totalWidth = this.font.charsWidth(chars, offset, count);
        }
        return totalWidth;
    }
    
    private int kerningAt(char[] chars, int index) {
        short kernAmt = 0;
        // Returns 0 past the array end or for a missing glyph.
        if (this.glyphs != null && index < chars.length) {
            SheetFrame glyph = getGlyph(chars[index]);
            if (glyph != null) {
                kernAmt = glyph.baseX;
            }
        }
        return kernAmt;
    }
 
    /**
     * Measures to the drawn right edge of the last glyph found, pen position plus baseX plus
     * frameWidth, rather than the summed advance; missing glyphs move the pen but never set the
     * result.
     */
    private int advanceWidth(char[] chars, int offset, int count, int trailing) {
        int totalWidth = 0;
        if (this.glyphs != null) {
            int end = offset + count;
            int runningWidth = 0;
            int i = offset;
            totalWidth = 0;
            while (i < end) {
                SheetFrame glyph = getGlyph(chars[i]);
                if (glyph != null) {
                    totalWidth = runningWidth + glyph.baseX + glyph.frameWidth;
                    runningWidth += glyph.width;
                } else {
                    runningWidth += this.glyphs[2].height;
                }
                i++;
            }
            if (trailing < 0) {
                // A negative leading offset widens the result, e.g. -2 adds 2.
                totalWidth -= trailing;
            }
        } else {
            totalWidth = charsWidth(chars, offset, count);
        }
        return totalWidth;
    }

    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        int n = text.length();
        copyToBuffer(text, 0, n);
        drawChars(g, charBuffer, 0, n, x, y, anchor);
    }
  
    public void drawSubstring(Graphics g, String text, int offset, int length, int x, int y, int anchor) {
        copyToBuffer(text, offset, length);
        drawChars(g, charBuffer, 0, length, x, y, anchor);
    }

    public void drawChars(Graphics g, char[] chars, int offset, int numChars, int startX, int startY, int anchor) {
        int orientationFlags = this.glyphs != null ? this.orientation : 0;
        boolean isVertical = SheetFrame.isRotated(orientationFlags);
        // Orientations 3 and 6 run text backwards, so advances and alignment shifts are negated.
        boolean isReverse = orientationFlags == 3 || orientationFlags == 6;
        int baselinePos = 0;
        // BASELINE or BOTTOM anchors move the origin up to the top edge; TOP leaves it.
        if ((anchor & Graphics.BASELINE) != 0) {
            baselinePos = getBaselinePosition();
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            baselinePos = getHeight();
        }
        // The "up" direction depends on orientation: +Y for 3, +X for 5, -X for 6, -Y otherwise.
        if (orientationFlags == 3) {
            startY += baselinePos;
        } else if (orientationFlags == 5) {
            startX += baselinePos;
        } else if (orientationFlags == 6) {
            startX -= baselinePos;
        } else {
            startY -= baselinePos;
        }
        if ((anchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0) {
            int leadingOffset = kerningAt(chars, offset);
            int totalAdvance = hasKerning() ? charsWidth(chars, offset, numChars) : advanceWidth(chars, offset, numChars, leadingOffset);
            // HCENTER is 1 and RIGHT is 8, so the shift is half the width when centred and all of
            // it otherwise; e.g. width 37 centred shifts 18.
            int alignShift = totalAdvance >> (anchor & Graphics.HCENTER);
            if (isReverse) {
                // Reversed text shifts the other way and takes the odd pixel: 37 centred gives
                // -19.
                alignShift = -(alignShift + (totalAdvance & (anchor & Graphics.HCENTER)));
            }
            if (isVertical) {
                startY -= alignShift;
            } else {
                startX -= alignShift;
            }
        }
        if (this.glyphs != null) {
            int end = offset + numChars;
            int fallbackAdvance = 0;
            int i = offset;
            while (i < end) {
                SheetFrame glyph = getGlyph(chars[i]);
                int advanceAmt = 0;
                if (glyph != null) {
                    glyph.drawAt(g, startX, startY, orientationFlags);
                    advanceAmt = glyph.width;
                } else {
                    advanceAmt = this.glyphs[2].height;
                }
                if (isReverse) {
                    advanceAmt = -advanceAmt;
                }
                if (isVertical) {
                    startY += advanceAmt;
                } else {
                    startX += advanceAmt;
                }
                i++;
            }
        } else if (numChars != 0 && this.font != null) {
            if (g.getFont() != this.font) {
                g.setFont(this.font);
            }
            int prevColor = 0;
            if (this.colorOverride) {
                prevColor = g.getColor() & 0xffffff;
                if (prevColor != this.overrideColor) {
                    g.setColor(this.overrideColor);
                }
            }
            // Anchors were already applied above, so the platform call always uses LEFT|TOP.
            g.drawChars(chars, offset, numChars, startX, startY, Graphics.LEFT | Graphics.TOP);
            if (this.colorOverride && prevColor != this.overrideColor) {
                g.setColor(prevColor);
            }
        }
    }

    private void ensureBuffer(int size) {
        // A reallocation discards old contents; callers fill the buffer afterwards.
        if (charBuffer == null || charBuffer.length < size) {
            charBuffer = new char[size];
        }
    }
    
    private void copyToBuffer(String src, int srcBegin, int length) {
        ensureBuffer(length);
        src.getChars(srcBegin, srcBegin + length, charBuffer, 0);
    }

    

}
