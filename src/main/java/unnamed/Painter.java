package unnamed;

import javax.microedition.lcdui.Graphics;

/** Fills a rectangle with a two-colour gradient. */
public interface Painter {
    /**
     * The vertical flag picks the axis the two colours run along.
     */
    void drawDitheredGradient(Graphics g, int x, int y, int width, int height, int colorStart, int colorEnd,
                              boolean vertical);
}
