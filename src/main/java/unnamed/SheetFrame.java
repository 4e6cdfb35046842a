package unnamed;

import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite frame.
 * <p>
 * A simple frame is a cell cut out of a shared image, drawn
 * with an optional flip or rotation, together with a bound.
 */
public class SheetFrame extends Drawable {

  /** Rotation flipping table. */
  static final short[] flipTable = new short[]{0, 0x4000, 0x2000, 0x6000,
      0x405A, 0x10E, 0x5A, 0x410E};

  /** Bound width. */
  public short width;
  /** Bound height. */
  public short height;
  /** Drawn cell width. */
  public short frameWidth;
  /** Drawn cell height. */
  public short frameHeight;
  /** Drawn cell x relative to the frame origin. */
  public short baseX;
  /** Drawn cell y relative to the frame origin. */
  public short baseY;
  /** Cell x within the source image. */
  short anchorX;
  /** Cell y within the source image. */
  short anchorY;
  /** Bound x relative to the drawn cell. */
  public short offsetX;
  /** Bound y relative to the drawn cell. */
  public short offsetY;
  /** Bound shape flag. */
  public byte format;
  /** Source image. */
  Image image;

  /** Transform a point rotation. */
  static int swapRotation(final int rotation) {
    // Swaps the two mirror bits: 1 becomes 2 and 2 becomes 1, while 0 and 3 stay. Bit 4 is
    // dropped, so 5 gives 2.
    int r = rotation & 3;
    if (r == 2) {
      return 1;
    } else if (r == 1) {
      return 2;
    } else {
      return r;
    }
  }

  /** Copy basic parameters to another frame. */
  void copyTo(final SheetFrame target) {
    // Geometry only: anchorX, anchorY and image are not copied.
    target.baseX = baseX;
    target.baseY = baseY;
    target.frameWidth = frameWidth;
    target.frameHeight = frameHeight;
    target.offsetX = offsetX;
    target.offsetY = offsetY;
    target.width = width;
    target.height = height;
    target.format = format;
  }

  /** Transform given rotation by flipping the bits of the mask's low pair. */
  public static int xorFlip(final int flags, final int mask) {
    // Only the mirror bits of mask apply; its bit 4 is ignored.
    return flags ^ (mask & 3);
  }

  /** Determine whether given rotation flags are for rotated graphics. */
  public static boolean isRotated(final int flags) {
    if ((flags & 4) != 0) return true;
    return false;
  }

  /** Get x of the drawn cell for given rotation. */
  public int getDrawX(final int flags) {
    // Bit 4 swaps axes, bit 2 mirrors x and bit 1 mirrors y. A mirror negates the far edge: baseX
    // 2 with width 10 spans 2..12, and mirrored spans -12..-2.
    if ((flags & 4) != 0) {
      return (flags & 1) == 0 ? baseY : -(baseY + frameHeight);
    } else {
      return (flags & 2) == 0 ? baseX : -(baseX + frameWidth);
    }
  }

  /** Get y of the drawn cell for given rotation. */
  public int getDrawY(final int flags) {
    if ((flags & 4) != 0) {
      return (flags & 2) == 0 ? baseX : -(baseX + frameWidth);
    } else {
      return (flags & 1) == 0 ? baseY : -(baseY + frameHeight);
    }
  }

  /** Get width of the drawn cell for given rotation. */
  public int getDrawWidth(final int flags) {
    return (flags & 4) == 0 ? frameWidth : frameHeight;
  }

  /** Get height of the drawn cell for given rotation. */
  public int getDrawHeight(final int flags) {
    return (flags & 4) == 0 ? frameHeight : frameWidth;
  }

  /** Get definite frame boundary x for given rotation. */
  public final int getBoundX(final int flags) {
    if ((flags & 4) != 0) {
      // The bound lies offsetX, offsetY from the cell, so the mirror is applied to the sum.
      return (flags & 1) == 0 ? (baseY + offsetY)
                              : -(baseY + offsetY + height);
    } else {
      return (flags & 2) == 0 ? (baseX + offsetX)
                              : -(baseX + offsetX + width);
    }
  }

  /** Get definite frame boundary y for given rotation. */
  public final int getBoundY(final int flags) {
    if ((flags & 4) != 0) {
      return (flags & 2) == 0 ? (baseX + offsetX)
                              : -(baseX + offsetX + width);
    } else {
      return (flags & 1) == 0 ? (baseY + offsetY)
                              : -(baseY + offsetY + height);
    }
  }

  /** Get definite frame boundary width for given rotation. */
  public final int getBoundWidth(final int flags) {
    return (flags & 4) == 0 ? width : height;
  }

  /** Get definite frame boundary height for given rotation. */
  public final int getBoundHeight(final int flags) {
    return (flags & 4) == 0 ? height : width;
  }

  /**
   * Fill in given region with the bound of definite frame for given rotation.
   *
   * @param region a target to fill in
   * @param dx x-offset of the frame group
   * @param dy y-offset of the frame group
   * @param flags frame display flags
   * @return true if the bound is not empty
   */
  public boolean fillBounds(
          final Region region, final int dx, final int dy, final int flags
  ) {
    // Gives the same result as the unrotated branch. The region is filled even when empty; only
    // the return value tells.
    if (flags == 0) {
      region.x = baseX + offsetX;
      region.y = baseY + offsetY;
      region.width = width;
      region.height = height;
    } else if ((flags & 4) == 0) {
      region.x = (flags & 2) == 0 ? (baseX + offsetX)
                                  : -(baseX + offsetX + width);
      region.y = (flags & 1) == 0 ? (baseY + offsetY)
                                  : -(baseY + offsetY + height);
      region.width = width;
      region.height = height;
    } else {
      region.x = (flags & 1) == 0 ? (baseY + offsetY)
                                  : -(baseY + offsetY + height);
      region.y = (flags & 2) == 0 ? (baseX + offsetX)
                                  : -(baseX + offsetX + width);
      region.width = height;
      region.height = width;
    }
    region.tag = -1;
    // Format 0 gives shape 3, and any other value gives shape 4.
    region.shape = (format == 0) ? 3 : 4;
    region.x += dx;
    region.y += dy;
    return width > 0 && height > 0;
  }

  /**
   * Fill given region array with the bound of an object for given rotation.
   *
   * @param flags frame display flags
   * @param regions target to fill in (unchanged unless array has space)
   * @return 1 if the bound is not empty, else 0
   */
  public int fillItems(
          final int flags, final Region[] regions, final int filter
  ) {
    // filter is not consulted, and at most one region is filled.
    final int state = width > 0 && height > 0 ? 1 : 0;
    if (state == 1) {
      if (regions.length >= 1) fillBounds(regions[0], 0, 0, flags);
    }
    return state;
  }

  /**
   * Fill given int array with the bound of an object for given rotation.
   *
   * @param flags frame display flags
   * @param ints target to fill in (unchanged unless array has space)
   * @return 1 if the bound is not empty, else 0
   */
  public int fillInts(
          final int flags, final int[] ints, final int filter
  ) {
    final int state = width > 0 && height > 0 ? 1 : 0;
    if (state == 1) {
      // Needs room for five ints: x, y, width, height, and -1 in the last slot.
      if (ints.length >= 5) {
        ints[0] = getBoundX(flags);
        ints[1] = getBoundY(flags);
        ints[2] = getBoundWidth(flags);
        ints[3] = getBoundHeight(flags);
        ints[4] = -1;
      }
    }
    return state;
  }

  /** Get the number of hit boxes: 1 if the bound is not empty, else 0. */
  public int getBoxCount() {
    return width > 0 && height > 0 ? 1 : 0;
  }

  /** Get the kind of drawable: 0, a sheet frame. */
  public int getKind() {
    return 0;
  }

  /** Transform an array in place, given flags. */
  static void transformArray(
          final int[] array,
          final int width,
          final int height,
          final int mode
  ) {
    // For a row-major width by height array, reversing it equals mirroring both rows and columns.
    // Each pass assumes array.length is width times height.
    if (mode == 3) {
      reverseArray(array, width, height);
    } else {
      if ((mode & 2) != 0) mirrorRows(array, width, height);
      if ((mode & 1) != 0) mirrorColumns(array, width, height);
    }
  }

  /** Reverse an array index-by-index. */
  static void reverseArray(
          final int[] array, final int width, final int height
  ) {
    int t, i = 0, j = array.length - 1;
    while (i < j) {
      t = array[i];
      array[i] = array[j];
      array[j] = t;
      i++; j--;
    }
  }

  /** Mirror an array by rows. */
  static void mirrorRows(
          final int[] array, final int width, final int height
  ) {
    int t, i, j, startIndex = 0, endIndex;
    for (int k = 0; k < height; k++) {
      i = startIndex; j = startIndex + width - 1;
      // Uses width >>> 1 swaps per row, so the middle of an odd row stays put.
      startIndex += width; endIndex = (width) >>> 1;
      for (int counter = 0; counter < endIndex; counter++) {
        t = array[i];
        array[i] = array[j];
        array[j] = t;
        i++; j--;
      }
    }
  }

  /** Mirror an array by columns. */
  static void mirrorColumns(
          final int[] array, final int width, final int height
  ) {
    int t, i, j, endIndex;
    for (int k = 0; k < width; k++) {
      i = k; j = i + width*(height - 1);
      endIndex = height >>> 1;
      for (int counter = 0; counter < endIndex; counter++) {
        t = array[i];
        array[i] = array[j];
        array[j] = t;
        i += width; j -= width;
      }
    }
  }

  /** Rotate array by a quarter turn. */
  static int[] rotateArray(final int[] src, final int w, final int h) {
    ResourceManager.sync();
    // The result is h wide and w tall. Source row k, column i goes to row i, column h-1-k; with w
    // 2 and h 3, src[0] lands in dst[2].
    final int[] dst = new int[w*h];
    int i = 0, j, k, l = 0;
    for (k = 0; k < h; k++) {
      j = h - 1;
      for (i = 0; i < w; i++) {
        dst[j - k] = src[l + i];
        j += h;
      }
      l += w;
    }
    return dst;
  }

  /** Transform an array in place, given flags. */
  static void transformArray(
          final byte[] array,
          final int width,
          final int height,
          final int mode
  ) {
    if (mode == 3) {
      reverseArray(array, width, height);
    } else {
      // Same rule as the int version.
      if ((mode & 2) != 0) mirrorRows(array, width, height);
      if ((mode & 1) != 0) mirrorColumns(array, width, height);
    }
  }

  /** Reverse an array index-by-index. */
  static void reverseArray(
          final byte[] array, final int width, final int height
  ) {
    byte t; int i = 0, j = array.length - 1;
    while (i < j) {
      t = array[i];
      array[i] = array[j];
      array[j] = t;
      i++; j--;
    }
  }

  /** Mirror an array by rows. */
  static void mirrorRows(
          final byte[] array, final int width, final int height
  ) {
    byte t; int i, j, startIndex = 0, endIndex;
    for (int k = 0; k < height; k++) {
      i = startIndex; j = startIndex + width - 1;
      startIndex += width; endIndex = (width) >>> 1;
      for (int counter = 0; counter < endIndex; counter++) {
        t = array[i];
        array[i] = array[j];
        array[j] = t;
        i++; j--;
      }
    }
  }

  /** Mirror an array by columns. */
  static void mirrorColumns(
          final byte[] array, final int width, final int height
  ) {
    byte t; int i, j, endIndex;
    for (int k = 0; k < width; k++) {
      i = k; j = i + width*(height - 1);
      endIndex = height >>> 1;
      for (int counter = 0; counter < endIndex; counter++) {
        t = array[i];
        array[i] = array[j];
        array[j] = t;
        i += width; j -= width;
      }
    }
  }

  /** Draw a frame with given position and transformation. */
  public void drawAt(
          final Graphics graphics, final int x, final int y, final int flags
  ) {
    int dx = x + getDrawX(flags);
    int dy = y + getDrawY(flags);

    final int clipX = graphics.getClipX(),
            clipY = graphics.getClipY(),
            clipW = graphics.getClipWidth(),
            clipH = graphics.getClipHeight();
    int translateX = 0;
    int translateY = 0;

    // A transformed draw folds the Graphics translation into the coordinates and clip, then puts
    // it back afterwards; plain draws keep it.
    if (flags != 0) {
      translateX = graphics.getTranslateX();
      translateY = graphics.getTranslateY();
      if (translateX != 0 || translateY != 0) {
        graphics.translate(-translateX, -translateY);
        dx += translateX;
        dy += translateY;
        graphics.setClip(clipX + translateX, clipY + translateY,
                clipW, clipH);
      }
    }

    // Clips to the cell so only its part of the shared image shows.
    graphics.clipRect(dx, dy, getDrawWidth(flags), getDrawHeight(flags));

    // A mirrored image puts the cell at its far side: image width 100, anchorX 20 and frameWidth
    // 30 give -50.
    final int imageX = (flags & 2) == 0 ? -anchorX
                                        : anchorX + frameWidth - image.getWidth();
    final int imageY = (flags & 1) == 0 ? -anchorY
                                        : anchorY + frameHeight - image.getHeight();

    // Rotated frames take the image offsets on swapped axes.
    dx += (flags & 4) == 0 ? imageX : imageY;
    dy += (flags & 4) == 0 ? imageY : imageX;

    if (flags == 0) {
      graphics.drawImage(image, dx, dy, Graphics.LEFT | Graphics.TOP);
    } else {
      // flags index flipTable, so they must lie in 0..7.
      DirectUtils.getDirectGraphics(graphics).drawImage(image, dx, dy,
              Graphics.LEFT | Graphics.TOP, flipTable[flags]);
    }

    if (flags != 0 && (translateX != 0 || translateY != 0)) {
      graphics.translate(translateX, translateY);
    }
    // The caller's clip is restored after the translation, in the caller's coordinates.
    graphics.setClip(clipX, clipY, clipW, clipH);
  }

  /** Load a shared image and assign it to all given frames. */
  static void loadImages(
          final SheetFrame[] frames,
          final int size,
          final byte[] array,
          final DataInputStream stream
  ) {
    final Image image = ResourceManager.loadImage(size, array);
    for (int i = 0; i < frames.length; i++) {
      // Every frame shares the one image.
      frames[i].image = image;
    }
  }

  /** Set frame properties from array. */
  void readFrom(final short[] data) {
    // data needs at least 10 shorts.
    baseX = data[0];
    baseY = data[1];
    anchorX = data[2];
    anchorY = data[3];
    frameWidth = data[4];
    frameHeight = data[5];
    offsetX = data[6];
    offsetY = data[7];
    // The top bit of data[8] is the format and the rest is the width. Sign extension makes format
    // 0 or -1: 0x8010 gives width 16 and format -1.
    width = (short)(data[8] & 0x7FFF);
    height = data[9];
    format = (byte)(data[8] >>> 15);
  }

  /**
   * Copy the parameters of this frame.
   *
   * @return the new copy of this SheetFrame
   */
  public SheetFrame createCopy() {
    ResourceManager.sync();
    return new CopyFrame(this);
  }

  public boolean isGroup() {
    return false;
  }

  /** Reset state; a simple frame has none. */
  public void reset(final int alpha) {
    // do nothing
  }

  /**
   * A sheet frame is always fully opaque.
   */
  public int getAlpha() {
    return 255;
  }

  /** Replace each frame by its copy unless the frames are groups. */
  public static void makeUnique(final SheetFrame[] frames) {
    // An empty array is left alone, and only frames[0] decides whether all are groups. Afterwards
    // no frame in the array is shared.
    if (frames.length <= 0 || frames[0].isGroup()) return;
    for (int i = 0; i < frames.length; i++) {
      frames[i] = frames[i].createCopy();
    }
  }

  SheetFrame() {}
}
