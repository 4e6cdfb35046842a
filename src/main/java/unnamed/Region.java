/*
 * Rectangle or circle region used for drawing and hit tests. Shape 3 is an axis-aligned box; any
 * other shape is hit-tested as a circle whose diameter is the width, and shape 4 is drawn as an
 * arc. A width or height of zero or less makes a region empty: it draws nothing and is counted as
 * no box.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Region extends Drawable
{

  public int x;
  public int y;
  public int width;
  public int height;
  public int shape;

 
  public int tag;
  public boolean filled;
  public boolean useColor;
  public int color;


  /**
   * Shared temporary used by intersects; each circle test overwrites it.
   */
  public static final Region scratch = new Region();

  /** Construct a zero-sized cleared rectangle. */
  public Region()
  {
    shape = 3;
  }

  /** Copy ctor with a shape override. */
  public Region(Region src, int shapeCode)
  {
    this(src.x, src.y, src.width, src.height, shapeCode);
  }

  public Region(int px, int py, int w, int h, int shapeCode)
  {
    x = px;
    y = py;
    width = w;
    height = h;
    shape = shapeCode;
  }

  /** Copy this cell into dst. */
  public void copyTo(Region dst)
  {
    // Copies geometry, tag and shape only; filled, useColor and color in dst are left as they
    // were.
    dst.x = x;
    dst.y = y;
    dst.width = width;
    dst.height = height;
    dst.tag = tag;
    dst.shape = shape;
  }

  /** Hit-test a point against the stored shape. */
  public boolean contains(int px, int py)
  {
    if (shape == 3) {
      if (width > 0 && height > 0 &&
          px >= x && py >= y &&
          px < x + width && py < y + height) return true;
      return false;
    }
    // The centre is offset by half the width on both axes and height is not used. Example: x 0, y
    // 0, width 10 gives centre 5,5 and radius 5, and point 8,8 is inside since 9+9 < 25. Points
    // exactly on the edge are outside.
    int halfW = width >> 1;
    int cx = x + halfW;
    int cy = y + halfW;
    int dx = px - cx;
    int dy = py - cy;
    if (dx * dx + dy * dy < halfW * halfW) return true;
    return false;
  }

  /** Test whether the given rectangle lies fully inside this one. */
  public boolean containsRect(int ex, int ey, int ew, int eh)
  {
    // Tested as boxes whatever the shape; shared edges still count as inside.
    if (ex >= x && ey >= y &&
        x + width >= ex + ew &&
        y + height >= ey + eh &&
        ew > 0 && eh > 0 && width > 0 && height > 0) return true;
    return false;
  }

  /** Test overlap with another rectangle. */
  public boolean intersects(int sx, int sy, int sw, int sh)
  {
    if (shape == 3) {
      // Every comparison is strict, so boxes that only touch do not overlap.
      if (sw + sx > x && sh + sy > y &&
          x + width > sx && y + height > sy &&
          sw > 0 && sh > 0 && width > 0 && height > 0) return true;
      return false;
    }
    int halfW = width >> 1;
    int cx = x + halfW;
    int cy = y + halfW;
    scratch.x = sx;
    scratch.y = sy;
    scratch.width = sw;
    scratch.height = sh;
    return circleOverlapsRect(cx, cy, halfW, scratch);
  }

  /** Return a short diagnostic string. */
  public String toString()
  {
    return new StringBuffer("x,y:").append(x).append(",").append(y)
        .append(", WxH:").append(width).append(",").append(height).toString();
  }

  /** Draw with extra dx,dy offset. */
  public void drawAt(Graphics g, int dx, int dy, int flags)
  {
    // The position is shifted only for this paint and restored afterwards.
    x += dx;
    y += dy;
    paint(g);
    x -= dx;
    y -= dy;
  }

  /** Draw the rectangle (or arc) outline/fill. */
  public void paint(Graphics g)
  {
    if (width <= 0 || height <= 0) return;
    int saved = 0;
    if (useColor) {
      saved = g.getColor();
      g.setColor(color);
    }
    if (shape == 4) {
      if (filled) g.fillArc(x, y, width - 1, height - 1, 0, 360);
      else g.drawArc(x, y, width - 1, height - 1, 0, 360);
    } else {
      // MIDP drawRect and drawArc cover one pixel more than the size given, hence width-1 and
      // height-1 for outlines.
      if (filled) g.fillRect(x, y, width, height);
      else g.drawRect(x, y, width - 1, height - 1);
    }
    if (useColor) g.setColor(saved);
  }

  public int getDrawX(int transform)  { return x; }
  public int getDrawY(int transform) { return y; }
  public int getDrawWidth(int transform) { return width; }
  public int getDrawHeight(int transform){ return height; }
  public int getKind()                 { return shape; }

  /** Circle-rect overlap predicate. */
  public static boolean circleOverlapsRect(int cx, int cy, int r, Region rect)
  {
    int halfW = rect.width >> 1;
    int halfH = rect.height >> 1;
    // Distances from the circle centre to the box centre. Example: centre 5,5, r 5, box 10,0,4,4
    // gives dx 7 and dy 3, neither over 7 nor within 2. The corner distance 25+1 = 26 exceeds 25,
    // so the result is false.
    int dx = Math.abs(cx - rect.x - halfW);
    int dy = Math.abs(cy - rect.y - halfH);
    if (dx > halfW + r) return false;
    if (dy > halfH + r) return false;
    if (dx <= halfW) return true;
    if (dy <= halfH) return true;
    int cornerDist = (dx - halfW) * (dx - halfW) +
                     (dy - halfH) * (dy - halfH);
    if (cornerDist <= r * r) return true;
    return false;
  }

  public int getBoxCount()
  {
    if (width > 0 && height > 0) return 1;
    return 0;
  }

  public int fillItems(int transform, Region[] dst, int filter)
  {
    int matched = 0;
    // A negative filter matches any tag. The count is returned even when dst is empty, in which
    // case nothing is copied.
    if (width > 0 && height > 0 && (filter < 0 || filter == tag))
      matched = 1;
    if (matched == 1 && dst.length >= 1) {
      copyTo(dst[0]);
    }
    return matched;
  }
}
