/*
 * Wraps a string into lines that fit a pixel width and draws the lines that fall inside the clip.
 * layout() measures characters with a GlyphFont and stores each line as a start and length pair in
 * lineBounds. draw() walks those pairs one row height apart. A line ends at a newline or at the
 * last space, '@' or '-' before the width runs out, and a line that cannot be split there is cut
 * mid-word.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class TextBlock
{

    private static final char[] breakChars = new char[]
    {
      ' ', '@', '-'
    };
    private GameScreen host;
    private int extraHeight;
    private String text;
    private short[] lineBounds;
    private char[] breakSet;
    private int maxWidth;
    private GlyphFont font;
    private int lineHeight;
    private int alpha = 255;

    public TextBlock(GameScreen host)
    {
        this.host = host;
        reset();
    }

    /**
     * Flag value 1 anchors lines at x + maxWidth / 2 and flag value 8 at x + maxWidth; the flags
     * are also passed on to drawSubstring. Rows above the clip are skipped by arithmetic: y 10,
     * clipY 50 and row height 12 give drawIdx 3, so drawing starts at y 46.
     */
    public void draw(Graphics g, int x, int y, int flags)
    {
        if (text != null)
        {
            if (font.hasGlyphs() && alpha != 0xff)
            {
                applyAlpha(font.getGlyphs(), alpha);
            }
            int lineY = y;
            int lineX = (flags & 1) == 1 ? x + (maxWidth >> 1) : (flags & 8) == 8 ? x + maxWidth : x;
            int clipY = g.getClipY();
            int clipHeight = g.getClipHeight();
            int rowHeight = rowHeight();
            int clipBottom = clipY + clipHeight;
            int drawIdx = 0;
            if (y < clipY)
            {
                drawIdx = (clipY - y) / rowHeight;
                lineY += drawIdx * rowHeight;
            }
            // Each line has two shorts, so the row index is doubled.
            drawIdx <<= 1;
            int boundsLength = lineBounds.length;
            for (int i = drawIdx; i < boundsLength && lineY <= clipBottom; lineY += rowHeight, i += 2)
            {
                short lineStart = lineBounds[i];
                short lineLength = lineBounds[i + 1];
                // Empty lines still take up a row.
                if (lineLength > 0)
                {
                    font.drawSubstring(g, text, lineStart, lineLength, lineX, lineY, flags);
                }
            }
        }
    }

    public int layout(GlyphFont font, String text, int maxWidth)
    {
        short[] bounds = null;
        this.text = text;
        this.maxWidth = maxWidth;
        int length = text.length();
        this.font = font;
        this.lineHeight = this.font.getHeight();
        // the first pass counts the lines, the second one stores start and length of each
        for (int phase = 0; phase < 2; phase++)
        {
            int lineIndex = 0;
            int end;
            int hardBreak;
            int breakLength;
            for (int start = 0; start < length; start = end + (hardBreak != 0 ? breakLength : 0))
            {
                end = start;
                hardBreak = 0;
                breakLength = 1;
                int n;
                // The end == start test lets a line take at least one character even when that
                // character is wider than maxWidth, so the outer loop always advances.
                for (int width = 0; (width <= maxWidth || end == start) && end < length; width += n, end++)
                {
                    char c = text.charAt(end);
                    // Drops one space at the start of a line; a second space is measured like any
                    // other character.
                    if (start == end && c == ' ')
                    {
                        ++start;
                        if (++end >= length)
                        {
                            break;
                        }
                        c = text.charAt(end);
                    }
                    if (c == '\n' || c == '\r')
                    {
                        breakLength = 1;
                        // CR LF counts as one break of two characters, and the next start skips
                        // both.
                        if (c == '\r' && end + 1 < length && text.charAt(end + 1) == '\n')
                        {
                            breakLength = 2;
                        }
                        hardBreak = 1;
                        break;
                    }
                    n = this.font.charWidth(c);
                    if (width + n > maxWidth && end > start)
                    {
                        break;
                    }
                }
                // Example with one-pixel characters and maxWidth 4: for "ab cd" the scan stops at
                // 'd' (index 4) and the last space is at 2, so the line is "ab" and the next line
                // starts at 3.
                if (hardBreak == 0 && end < length)
                {
                    int breakPos = -1;
                    for (int i = 0; i < breakSet.length; i++)
                    {
                        char ch = breakSet[i];
                        int pos = text.lastIndexOf(ch, end - 1);
                        // A '-' followed by a digit is not a break point, so a minus sign stays
                        // with its number.
                        if (breakPos < pos && (ch != 45 || pos + 1 >= length || !Character.isDigit(text.charAt(pos + 1))))
                        {
                            breakPos = pos;
                        }
                    }
                    // A break at the very start or end of the line is ignored, and the line is cut
                    // where the width ran out. A space belongs to neither line, while a '-' or '@'
                    // stays at the end of the first.
                    if (breakPos != -1 && breakPos > start && breakPos < end)
                    {
                        end = breakPos;
                        if (text.charAt(breakPos) == ' ')
                        {
                            hardBreak = 1;
                        }
                        else
                        {
                            ++end;
                            hardBreak = 0;
                        }
                    }
                }
                // The first pass only counts lines; the second fills an array sized from that
                // count. Starts and lengths are stored as shorts.
                if (bounds != null)
                {
                    bounds[lineIndex] = (short) start;
                    bounds[lineIndex + 1] = (short) (end - start);
                }
                lineIndex += 2;
            }
            if (bounds != null)
            {
                continue;
            }
            bounds = new short[lineIndex];
        }
        lineBounds = bounds;
        return lineCount();
    }

    public int lineCount()
    {
        return lineBounds.length >> 1;
    }

    public int rowHeight()
    {
        return lineHeight + extraHeight;
    }

    /**
     * Leaves an empty line table, so lineCount() is 0 and draw() does nothing until layout() runs.
     */
    public void reset()
    {
        text = null;
        extraHeight = 0;
        lineHeight = 0;
        maxWidth = 0;
        font = null;

        lineBounds = new short[0];
        breakSet = breakChars;
    }

    /**
     * Calls makeUnique on the frames, then resets each one with the alpha value.
     */
    private static void applyAlpha(SheetFrame[] frames, int alpha)
    {
        SheetFrame.makeUnique(frames);
        for (int i = 0; i < frames.length; i++)
        {
            frames[i].reset(alpha);
        }
    }
}
