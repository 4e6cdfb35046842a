/*
 * Keeps a private ARGB pixel copy of a sprite frame and applies opacity and flip changes to that
 * buffer in place, only when a draw finds them out of date. appliedAlpha and appliedFlip record
 * what the buffer holds now, so each change applies only the difference. Draws with flag bit 4 use
 * a second, rotated CopyFrame that is built once from this one and given the same opacity.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

class CopyFrame extends SheetFrame {
    /**
     * Requested opacity as an unsigned byte, so -1 means 255; 0 makes drawAt skip drawing.
     */
    private byte alpha = -1;
    /**
     * 0 means the pixels have never been analysed; after that it holds the opacity baked into the
     * buffer.
     */
    private byte appliedAlpha;
    private byte appliedFlip;
    private int[] pixels;
    /**
     * Holds each pixel's original alpha when the frame has partial transparency, so fades scale
     * from the source rather than from values already faded.
     */
    private byte[] alphaChannel;
    private CopyFrame flipped;

    CopyFrame(SheetFrame source) {
        source.copyTo(this);
        initFrom(source);
    }

    private CopyFrame() {
    }

    private void copyFrom(CopyFrame source) {
        source.copyTo(this);
        // Width and height swap because the copy holds the rotated pixels.
        frameWidth = source.frameHeight;
        frameHeight = source.frameWidth;
        int savedAlpha = source.getAlpha();
        // Forces the source to full opacity and no flip, so the rotation starts from unaltered
        // pixels; the saved opacity is restored afterwards and reapplied on the source's next
        // draw.
        source.reset(255);
        source.applyAlpha();
        source.applyFlip(0);
        pixels = SheetFrame.rotateArray(source.pixels,
                source.frameWidth, source.frameHeight);
        SheetFrame.mirrorRows(pixels,
                frameWidth, frameHeight);
        source.reset(savedAlpha);
    }

    private void initFrom(SheetFrame source) {
        ResourceManager.sync();
        pixels = new int[frameWidth * frameHeight];
        GameScreen.clearMaskedPixels(source.image,
                pixels, 0, frameWidth, source.anchorX,
                source.anchorY, frameWidth, frameHeight);
    }

    private void applyAlpha() {
        if (alpha == 0) {
            return;
        }
        // First use: at full opacity nothing needs changing; otherwise the buffer is analysed,
        // which leaves it at full opacity (255, stored as -1).
        if (appliedAlpha == 0) {
            if ((alpha & 0xFF) == 255) {
                return;
            }
            analyzeAlpha();
            appliedAlpha = -1;
        }
        if (alphaChannel != null) {
            // New alpha is the original alpha times (alpha + 1), divided by 256 through the
            // top-byte mask; e.g. original 255 with alpha 127 gives 255 * 128 >> 8 = 127.
            int scale = (alpha & 0xFF) + 1 << 16;
            for (int index = pixels.length - 1; index >= 0; --index) {
                pixels[index] = (alphaChannel[index] & 0xFF) * scale & 0xFF000000 | pixels[index] & 0xFFFFFF;
            }
        } else {
            // On this path every visible pixel's top byte equals appliedAlpha, so XOR with old ^
            // new gives the new value, e.g. 0xFF ^ (0xFF ^ 0x80) = 0x80; pixels holding 0xFF00FF
            // stay untouched.
            int mask = (alpha ^ appliedAlpha) << 24;
            for (int index = pixels.length - 1; index >= 0; --index) {
                if (pixels[index] != 0xFF00FF) {
                    pixels[index] ^= mask;
                }
            }
        }
        appliedAlpha = alpha;
    }

    private void analyzeAlpha() {
        int partial = 0;
        for (int index = pixels.length - 1; index >= 0; --index) {
            int alphaValue = pixels[index] >>> 24;
            // Any alpha strictly between 0 and 255 means the frame needs the per-pixel channel.
            if (alphaValue == 0 || alphaValue == 255) {
                continue;
            }
            partial = 1;
            break;
        }
        if (partial != 0) {
            alphaChannel = new byte[pixels.length];
            for (int index = pixels.length - 1; index >= 0; --index) {
                alphaChannel[index] = (byte) (pixels[index] >>> 24);
            }
            return;
        }
        // Pure on/off alpha: visible pixels become fully opaque and hidden ones take the value
        // 0xFF00FF, which the XOR path skips.
        for (int index = pixels.length - 1; index >= 0; --index) {
            int pixel = pixels[index];
            if ((pixel & 0xFF000000) != 0) {
                pixels[index] = 0xFF000000 | pixel & 0xFFFFFF;
                continue;
            }
            pixels[index] = 0xFF00FF;
        }
    }

    public void drawAt(Graphics graphics, int x, int y, int flags) {
        if (alpha == 0) {
            return;
        }
        int drawX = x + getDrawX(flags);
        int drawY = y + getDrawY(flags);
        CopyFrame target = this;
        // Built on first use and cached; later draws only copy the opacity across.
        if ((flags & 4) != 0) {
            if (flipped == null) {
                flipped = new CopyFrame();
                flipped.copyFrom(this);
            }
            target = flipped;
            flipped.alpha = alpha;
            flags = SheetFrame.swapRotation(flags);
        }
        target.drawPixels(graphics, drawX, drawY, flags);
    }

    private void drawPixels(Graphics graphics, int x, int y, int flags) {
        // Both transforms are brought up to date lazily, so repeated draws with unchanged flags
        // and opacity do no pixel work.
        if (appliedFlip != flags) {
            applyFlip(flags);
        }
        if (alpha != appliedAlpha) {
            applyAlpha();
        }
        GameScreen.drawRgbArray(graphics, pixels, 0, frameWidth,
                x, y, frameWidth, frameHeight, true);
    }

    public void reset(int value) {
        alpha = (byte) value;
    }

    public int getAlpha() {
        return alpha & 0xFF;
    }

    public final boolean isGroup() {
        return true;
    }

    public SheetFrame createCopy() {
        // Already a private copy, so it returns itself.
        return this;
    }

    private void applyFlip(int flip) {
        // The XOR of the current and requested flags is passed, so the buffer goes straight from
        // its present orientation to the new one; the alpha channel gets the same transform so it
        // stays aligned with the pixels.
        SheetFrame.transformArray(pixels, frameWidth,
                frameHeight, appliedFlip ^ flip);
        if (alphaChannel != null) {
            SheetFrame.transformArray(alphaChannel,
                    frameWidth, frameHeight, appliedFlip ^ flip);
        }
        appliedFlip = (byte) flip;
    }
}
