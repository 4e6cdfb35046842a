package unnamed;

import javax.microedition.lcdui.Graphics;

public class ShadowPanel extends Board {
    
    private int shadowWidth = 2;

    public ShadowPanel() {
        this.setStyle(0);
        this.setTextIds(14339, 14336);
        this.setLayout(8);
        this.contentY -= 160;
        this.frameX = this.contentX - this.shadowWidth;
        this.frameY = this.contentY - this.shadowWidth;
        this.frameWidth = this.contentWidth + (this.shadowWidth * 2);
        this.frameHeight = this.contentHeight + (this.shadowWidth * 2);
        this.setCenterX(120);
    }
    
    // Black border behind a white panel, then the board content.
    public void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(this.frameX - (this.shadowWidth / 2), this.frameY - (this.shadowWidth / 2), this.frameWidth + this.shadowWidth, this.frameHeight + this.shadowWidth);
        g.setColor(16777215);
        g.fillRect(this.frameX, this.frameY, this.frameWidth , this.frameHeight);
        super.paint(g);
    }

}
