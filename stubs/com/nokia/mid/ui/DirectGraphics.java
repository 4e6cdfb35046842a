/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves.
 * Only what the game calls, done with MIDP 2.0: images with a flip/rotation through drawRegion,
 * pixel arrays through drawRGB. The native pixel format is 32-bit ARGB.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int TYPE_INT_8888_ARGB = 8888;

    /** MIDP transforms, and where each one sends the unit vectors x and y. */
    private static final int[] TRANSFORMS = {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180,
            Sprite.TRANS_ROT180, Sprite.TRANS_ROT90, Sprite.TRANS_ROT270, Sprite.TRANS_MIRROR_ROT270,
            Sprite.TRANS_MIRROR_ROT90};
    private static final int[][] AXES = {{1, 0, 0, 1}, {-1, 0, 0, 1}, {1, 0, 0, -1}, {-1, 0, 0, -1},
            {0, 1, -1, 0}, {0, -1, 1, 0}, {0, 1, 1, 0}, {0, -1, -1, 0}};

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /** Draws the image flipped (FLIP_* bits), then turned counter-clockwise by the degrees in the low bits. */
    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        // the images of the unit vectors (screen y points down, so counter-clockwise turns x towards -y)
        int xx = (manipulation & FLIP_HORIZONTAL) != 0 ? -1 : 1, xy = 0;
        int yx = 0, yy = (manipulation & FLIP_VERTICAL) != 0 ? -1 : 1;
        for (int turns = (manipulation & 0x0fff) / 90 % 4; turns > 0; turns--) {
            int t = xx; xx = xy; xy = -t;
            t = yx; yx = yy; yy = -t;
        }
        int transform = Sprite.TRANS_NONE;
        for (int i = 0; i < AXES.length; i++) {
            if (AXES[i][0] == xx && AXES[i][1] == xy && AXES[i][2] == yx && AXES[i][3] == yy) {
                transform = TRANSFORMS[i];
            }
        }
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }

    public int getNativePixelFormat() {
        return TYPE_INT_8888_ARGB;
    }

    /** ARGB (8888) or RGB (888) pixels. */
    public void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
                           int width, int height, int manipulation, int format) {
        // Nokia's drawPixels flips and turns the pixels by manipulation. This stub ignores that
        // argument, here and in the 16-bit variant.
        g.drawRGB(pixels, offset, scanlength, x, y, width, height, format == TYPE_INT_8888_ARGB && transparency);
    }

    /** 16-bit pixels in 444, 555, 565 or 1555 layout, widened to ARGB. */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
                           int width, int height, int manipulation, int format) {
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col] & 0xffff;
                int r, gr, b;
                if (format == 444) {
                    r = (p >> 8 & 15) * 17; gr = (p >> 4 & 15) * 17; b = (p & 15) * 17;
                } else if (format == 565) {
                    r = (p >> 11) << 3; gr = (p >> 5 & 63) << 2; b = (p & 31) << 3;
                } else {
                    r = (p >> 10 & 31) << 3; gr = (p >> 5 & 31) << 3; b = (p & 31) << 3;
                }
                boolean opaque = format != 1555 || !transparency || (p & 0x8000) != 0;
                argb[row * width + col] = (opaque ? 0xff000000 : 0) | r << 16 | gr << 8 | b;
            }
        }
        g.drawRGB(argb, 0, width, x, y, width, height, transparency);
    }
}
