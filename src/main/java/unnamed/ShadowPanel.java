/*
 * Draws a white panel with a black border around a Board's text area, set up before the panel's
 * bounds are taken from the text box.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ShadowPanel extends Board {
    
    private int margin = 2;

    public ShadowPanel() {
        this.setCapacity(0);
        this.acquireSprite(14339, 14336);
        this.loadSprite(8);
        this.textY -= 160;
        // Bounds extend margin pixels past the text box on each side, e.g. textW 100 gives boundW
        // 104; paint's border reaches margin/2, one pixel, beyond them.
        this.boundX = this.textX - this.margin;
        this.boundY = this.textY - this.margin;
        this.boundW = this.textW + (this.margin * 2);
        this.boundH = this.textH + (this.margin * 2);
        this.setLayer(120);
    }
    
    // Black border behind a white panel, then the board content.
    public void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(this.boundX - (this.margin / 2), this.boundY - (this.margin / 2), this.boundW + this.margin, this.boundH + this.margin);
        g.setColor(16777215);
        g.fillRect(this.boundX, this.boundY, this.boundW , this.boundH);
        super.paint(g);
    }

}
