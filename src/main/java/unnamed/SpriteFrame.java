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
    public int getWidthOf(int a) {
        if ((a & 4) != 0) {
            return (a & 1) == 0 ? this.originY : -(this.originY + this.height);
        }
        return (a & 2) == 0 ? this.originX : -(this.originX + this.width);
    }

    @Override
    public int getHeightOf(int a) {
        if ((a & 4) != 0) {
            return (a & 2) == 0 ? this.originX : -(this.originX + this.width);
        }
        return (a & 1) == 0 ? this.originY : -(this.originY + this.height);
    }

    @Override
    public int getOffsetOf(int a) {
        return (a & 4) == 0 ? this.width : this.height;
    }

    @Override
    public int getSpacingOf(int a) {
        return (a & 4) == 0 ? this.height : this.width;
    }

    @Override
    public void drawAt(Graphics graphics, int a, int b, int c) {
        drawer.paint(graphics, frameId, a, b, c);
    }

    @Override
    public int fillInts(int i, int[] ints, int i1) {
        return drawer.fillVertexData(frameId, i, ints, i1);
    }

    @Override
    public int fillItems(int b, Region[] terrains, int k) {
        return drawer.fillRects(frameId, b, terrains, k);
    }

    @Override
    public int getState() {
        return frameId < 0 ? 0 : drawer.getPieceAlpha(frameId);
    }

    @Override
    public int getCount() {
        return 1;
    }
}
