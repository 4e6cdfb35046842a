package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

/**
 * Ordered-dither gradient painter that draws through {@link DirectGraphics}.
 *
 * <h3>Dither algorithm</h3>
 * <pre>
 *   shift    = 8 - bits          // bits to throw away
 *   mask     = 1 << shift        // 2^shift
 *   lowMask  = mask - 1          // low (truncated) bits that determine fraction
 *   highMask = 0xFF & ~lowMask   // high bits kept as the base colour value
 *   fraction = (rawColor & lowMask) << (8 - shift)
 *   base     = rawColor - (rawColor & lowMask)
 *
 *   // For each pixel, index is the dither matrix entry for its place in an 8x8 cell:
 *   value   = base + ((fraction > index) ? mask : 0)
 *   stored  = clamp(value, highMask)                 // per channel, then pack to device format
 * </pre>
 *
 * <h3>Pixel-format handling</h3>
 * The device's native pixel format is queried via {@code DirectGraphics.getNativePixelFormat()}.
 * Formats 888 and 8888 are filled into an {@code int[]} buffer; 1555, 565 and 555 are packed
 * into a {@code short[]} buffer in that format; any other format is drawn as 444.
 *
 * <h3>Orientation</h3>
 * With {@code vertical} set, the colour varies along x and strips of up to 4 rows are drawn
 * down the region; otherwise the colour varies along y and strips of up to 4 columns are
 * drawn across it.
 */
public class DitheredGradientPainter implements Painter {

    // ------------------------------------------------------------------
    // Ordered-dither matrix (8x8), decoded on first use.
    // ------------------------------------------------------------------

    private static byte[] ditherMatrix;

    // ------------------------------------------------------------------
    // Reusable pixel buffers (reallocated only when larger than needed).
    // ------------------------------------------------------------------

    /** ARGB8888 buffer for 24/32-bit targets. */
    private static int[]   argbBuffer;

    /** RGB565/555/1555/444 target buffer for 16-bit displays. */
    private static short[] rgbBuffer;

    // ------------------------------------------------------------------
    // Public API
    // ------------------------------------------------------------------

    /**
     * Draws a dithered linear gradient from {@code colorStart} to {@code colorEnd}
     * into the given region of the graphics context.
     *
     * @param g          target graphics context
     * @param x          left edge of the gradient region
     * @param y          top edge of the gradient region
     * @param width      width in pixels
     * @param height     height in pixels
     * @param colorStart start colour (0xRRGGBB; alpha ignored)
     * @param colorEnd   end colour   (0xRRGGBB; alpha ignored)
     * @param vertical   {@code true} to vary the colour along x and draw strips downwards,
     *                   {@code false} to vary it along y and draw strips to the right
     */
    public void drawDitheredGradient(Graphics g, int x, int y,
                                     int width, int height,
                                     int colorStart, int colorEnd,
                                     boolean vertical) {
        if (width == 0 || height == 0) {
            return;
        }

        if (ditherMatrix == null) {
            ditherMatrix = GameScreen.decodeBytes("");
        }

        // -------------------------------------------------------------------
        // Determine the gradient axis length and the length left to fill.
        // -------------------------------------------------------------------
        int edgeLen;   // number of colour steps along the gradient axis
        int remaining; // length still to cover with strips
        if (vertical) {
            edgeLen   = width;
            remaining = height;
        } else {
            edgeLen   = height;
            remaining = width;
        }

        // Each strip is at most 4 pixels thick.
        int tileHeight = Math.min(4, remaining);

        // Total pixels in one strip (edgeLen × tileHeight).
        int tileSize = edgeLen * tileHeight;

        // -------------------------------------------------------------------
        // DirectGraphics setup and pixel-format determination.
        //
        //  — 888 / 8888        →  int[] buffer, opaque ARGB.
        //  — 1555 / 565 / 555  →  short[] buffer packed in that format.
        //  — anything else     →  short[] buffer drawn as 444.
        // -------------------------------------------------------------------
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        int nativeFormat  = dg.getNativePixelFormat();

        // Channel precision (bits per channel) in the destination format; blue matches red.
        int rBits, gBits, bBits;
        // Masks used to pack channel values into the short[] buffer (RGB444 defaults).
        int rMask = 0xF0, gMask = 0xF0, bMask;
        // Left shifts for red and green, right shift for blue.
        int rShift = 4, gShift = 0, bShift = 4;

        boolean use8BitPath = false;  // true for 24/32-bit formats

        if (nativeFormat != 888 && nativeFormat != 8888) {
            // Ensure the short[] output buffer is large enough for this strip.
            if (rgbBuffer == null || rgbBuffer.length < tileSize) {
                rgbBuffer = new short[tileSize];
            }
            if (nativeFormat != 1555 && nativeFormat != 565 && nativeFormat != 555) {
                // Any other format is drawn as RGB444.
                rBits = gBits = 4;
                nativeFormat = 444;
            } else {
                rBits  = gBits = 5;
                rMask  = 0xF8;
                bShift = 3;
                if (nativeFormat != 1555 && nativeFormat != 555) {
                    // RGB565: 6-bit green
                    gBits  = 6;
                    rShift = 8;
                    gShift = 3;
                    gMask  = 0xFC;
                } else {
                    // RGB555 / ARGB1555
                    rShift = 7;
                    gShift = 2;
                    gMask  = rMask;
                }
            }
        } else {
            if (argbBuffer == null || argbBuffer.length < tileSize) {
                argbBuffer = new int[tileSize];
            }
            rBits = gBits = 8;
            use8BitPath = true;
        }
        bBits = rBits;
        bMask = rMask;

        // -------------------------------------------------------------------
        // Pre-compute per-channel dithering constants.
        //
        //   ditherBits = 8 - colorBits   (bits thrown away)
        //   ditherLevel = 1 << ditherBits (2^ditherBits)
        //   lowMask  = ditherLevel - 1    (low bits = fraction)
        //   highMask = 0xFF & ~lowMask    (high  bits = base colour)
        // -------------------------------------------------------------------
        int rDitherBits  = 8 - rBits;
        int rLevel       = 1 << rDitherBits;
        int rLowMask     = rLevel - 1;
        int rHighMask    = 0xFF & ~rLowMask;   // base-colour mask for red channel

        int gDitherBits  = 8 - gBits;
        int gLevel       = 1 << gDitherBits;
        int gLowMask     = gLevel - 1;
        int gHighMask    = 0xFF & ~gLowMask;

        int bDitherBits  = 8 - bBits;
        int bLevel       = 1 << bDitherBits;
        int bLowMask     = bLevel - 1;
        int bHighMask    = 0xFF & ~bLowMask;

        // Unpack integer colour channels from the two endpoints.
        int startR = (colorStart >> 16) & rHighMask;
        int startG = (colorStart >>  8) & gHighMask;
        int startB =  colorStart        & bHighMask;
        int deltaR = ((colorEnd >> 16) & rHighMask) - startR;
        int deltaG = ((colorEnd >>  8) & gHighMask) - startG;
        int deltaB = ( colorEnd        & bHighMask) - startB;

        // -------------------------------------------------------------------
        // Fill the pixel buffer.
        //
        // Each colour step writes tileHeight pixels across the strip's
        // thickness, moving colAdvance per pixel; the next colour step then
        // starts rowAdvance after the previous one.
        // -------------------------------------------------------------------
        int offset = 0;

        final int rowAdvance = vertical ? 1 : tileHeight;
        final int colAdvance = vertical ? edgeLen : 1;

        for (int col = 0; col < edgeLen; col++) {
            // Interpolate colour at this position along the gradient axis.
            // The denominator is clamped to at least 1 to avoid divide-by-zero.
            int denominator = Math.max(1, edgeLen - 1);
            int rRaw  = startR + deltaR * col / denominator;
            int gRaw  = startG + deltaG * col / denominator;
            int bRaw  = startB + deltaB * col / denominator;

            // Split into precision-reduced base + sub-pixel fraction.
            int rLow  = rRaw & rLowMask;    // low bits (dither fraction)
            int gLow  = gRaw & gLowMask;
            int bLow  = bRaw & bLowMask;
            int rBase = rRaw - rLow;        // high bits (base colour)
            int gBase = gRaw - gLow;
            int bBase = bRaw - bLow;
            // Promote fraction to 0..255 for comparison against the dither entry.
            int rFraction = rLow << (8 - rDitherBits);
            int gFraction = gLow << (8 - gDitherBits);
            int bFraction = bLow << (8 - bDitherBits);

            // Write tileHeight pixels for this colour step.
            for (int tileRow = 0; tileRow < tileHeight; tileRow++) {
                // Index into the 8×8 ordered-dither matrix.
                int ditherEntry = ditherMatrix[
                        vertical
                        ? (col & 7) + (tileRow << 3)
                        :  tileRow  + ((col & 7) << 3)
                ] & 0xFF;

                // Apply sub-pixel dither: add one base level if fraction > entry.
                int finalR = rBase + (rFraction > ditherEntry ? rLevel : 0);  // 2^rDitherBits
                int finalG = gBase + (gFraction > ditherEntry ? gLevel : 0);
                int finalB = bBase + (bFraction > ditherEntry ? bLevel : 0);

                if (use8BitPath) {
                    // Pack as ARGB8888: clamp each channel to 8 bits, opaque alpha.
                    int rc = (finalR <= rHighMask) ? finalR : rHighMask; rc = 0xFF000000 | (rc << 16);
                    int gc = (finalG <= gHighMask) ? finalG : gHighMask; rc |= gc << 8;
                    int bc = (finalB <= bHighMask) ? finalB : bHighMask; rc |= bc;
                    argbBuffer[offset] = rc;
                } else {
                    // Pack as native 16-bit: clamp, AND each channel with its mask,
                    // shift it into position, then OR together.
                    int rc = (((finalR <= rHighMask) ? finalR : rHighMask) & rMask) << rShift;
                    int gc =  ((finalG <= gHighMask) ? finalG : gHighMask) & gMask;
                    gc   <<= gShift;
                    int bc = (((finalB <= bHighMask) ? finalB : bHighMask) & bMask) >> bShift;
                    rc |= gc | bc;
                    // For ARGB1555 set the alpha bit (bit 15 of the 16-bit word).
                    rgbBuffer[offset] = (short)
                            (nativeFormat == 1555 ? rc | 0x8000 : rc);
                }
                offset += colAdvance;
            }
            // Return to the start of this colour step, then advance to the next one.
            offset = offset - colAdvance * tileHeight + rowAdvance;
        }

        // -------------------------------------------------------------------
        // Blit the strip repeatedly to the target graphics context,
        // advancing the position on each iteration.
        // The clip is saved and restored around the entire draw so that the
        // caller's clip region is left unchanged.
        // -------------------------------------------------------------------
        int clipX = g.getClipX(), clipY = g.getClipY();
        int clipW = g.getClipWidth(), clipH = g.getClipHeight();

        g.clipRect(x, y, width, height);

        // Source scan-line length equals the strip width.
        int drawStride = vertical ? width  : tileHeight;
        // Blit footprint per iteration: width × tileHeight when drawing downwards,
        // tileHeight × height when drawing to the right.
        int drawW = vertical ? width   : tileHeight;
        int drawH = vertical ? tileHeight : height;

        while (remaining > 0) {
            if (use8BitPath) {
                dg.drawPixels(argbBuffer, false, 0, drawStride,
                              x, y, drawW, drawH,
                              0, nativeFormat);
            } else {
                dg.drawPixels(rgbBuffer, false, 0, drawStride,
                              x, y, drawW, drawH,
                              0, nativeFormat);
            }
            remaining -= tileHeight;
            if (vertical) y += tileHeight; else x += tileHeight;
        }

        // Restore the original clip.
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
