/*
 * One frame of a SpriteSet, kept as an id plus origin and size. It reports its draw box under a
 * transform and passes drawing, vertex data, boxes and box count to the set by id. In the
 * transform, bit 4 swaps the axes, bit 2 mirrors the origin-x axis and bit 1 the origin-y axis,
 * wherever bit 4 puts them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class SpriteFrame extends Drawable {
    private final short frameId;
    private final SpriteSet drawer;
    public final short originX, originY;
    public final short width, height;

    SpriteFrame(SpriteSet spriteSet, int index, int[] coords) {
        this.drawer = spriteSet;
        this.frameId = (short) index;
        this.originX = (short) coords[0];
        this.originY = (short) coords[1];
        this.width = (short) coords[2];
        this.height = (short) coords[3];
    }

    @Override
    public int getDrawX(int transform) {
        if ((transform & 4) != 0) {
            return (transform & 1) == 0 ? this.originY : -(this.originY + this.height);
        }
        // Mirroring turns the box's far edge into its near edge: origin 2 and width 10 with bit 2
        // give -12.
        return (transform & 2) == 0 ? this.originX : -(this.originX + this.width);
    }

    @Override
    public int getDrawY(int transform) {
        if ((transform & 4) != 0) {
            return (transform & 2) == 0 ? this.originX : -(this.originX + this.width);
        }
        return (transform & 1) == 0 ? this.originY : -(this.originY + this.height);
    }

    @Override
    public int getDrawWidth(int transform) {
        return (transform & 4) == 0 ? this.width : this.height;
    }

    @Override
    public int getDrawHeight(int transform) {
        return (transform & 4) == 0 ? this.height : this.width;
    }

    @Override
    public void drawAt(Graphics graphics, int x, int y, int transform) {
        drawer.paint(graphics, frameId, x, y, transform);
    }

    @Override
    public int fillInts(int transform, int[] out, int filter) {
        return drawer.fillVertexData(frameId, transform, out, filter);
    }

    @Override
    public int fillItems(int transform, Region[] out, int filter) {
        return drawer.fillRects(frameId, transform, out, filter);
    }

    @Override
    public int getBoxCount() {
        // A negative frame id has no boxes.
        return frameId < 0 ? 0 : drawer.getBoxCount(frameId);
    }

    @Override
    public int getKind() {
        return 1;
    }
}
