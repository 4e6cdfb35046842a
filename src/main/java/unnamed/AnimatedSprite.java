/*
 * Plays keyframed animation from a shared SpriteSet and moves the sprite along the offsets packed
 * into each key. setDataSet, then setFrame, must run before advance, paint or any query, because
 * setFrame loads the key count, data offset and loop count they all read. advance consumes elapsed
 * time across keys, turns the change in key offset into movement of posX/posY, and picks which key
 * is shown by priority. paint draws that key's frame and clears the priority, so the next advance
 * chooses afresh. startX/startY hold the position before the last step, which getDeltaX/getDeltaY
 * report.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class AnimatedSprite extends Drawable {

    private SpriteSet dataSet;
    private SpriteFrame cachedFrameSet;
    /**
     * Stays -1 until setFrame; getFrameSet passes it to the set to fetch bounds.
     */
    private short frameIndex = -1;
    private char keyCount;
    private char dataOffset;
    /**
     * Time already spent inside the current key, carried between advance calls; char keeps it
     * unsigned 16-bit.
     */
    private char elapsed;
    private short keyIndex;
    /**
     * Key whose frame is drawn and queried; it can lag keyIndex when advance skips keys of lower
     * priority.
     */
    private short keyCurrent;
    /**
     * Offset last applied inside the current cycle; advance moves the sprite by the new offset
     * minus this.
     */
    private short lastX;
    private short lastY;
    /**
     * Passes left: negative loops forever, zero means the sequence has ended and advance stops
     * moving the sprite.
     */
    private byte loopCount;
    /**
     * Highest key priority seen since the last paint.
     */
    private byte priority;
    public byte orientation;
    public byte layer = -1;
    public short posX;
    public short posY;
    public short startX;
    public short startY;

    /**
     * Returns 0 while no sequence with keys is loaded; otherwise fills data for the displayed
     * key's frame.
     */
    public int fillInts(int transform, int[] target, int filter) {
        int count = 0;
        if (this.keyCount > 0) {
            count = this.dataSet.fillVertexData(getFrameId(), transform, target, filter);
        }
        return count;
    }  
    
    public int fillItems(int transform,  Region[] target, int filter) {
        int count = 0;
        if (this.keyCount > 0) {
            count = this.dataSet.fillRects(getFrameId(), transform, target, filter);
        }
        return count;
    }

    public int getBoxCount() {
        int result = 0;
        if (this.keyCount > 0) {
            result = this.dataSet.getBoxCount(getFrameId());
        }
        return result;
    }

    public int fillSequence(int[] target) {
        return fillInts(this.orientation, target, -1);
    }

    
    /**
     * groupInfo packs the key count in the low 10 bits, a signed 6-bit loop count in bits 10–15
     * and the start of this sequence's key data in the top 16 bits.
     */
    public void setFrame(int frameId) {
        this.frameIndex = (short) frameId;
        this.cachedFrameSet = null;
        int packed = this.dataSet.groupInfo[frameId];
        this.keyCount = (char)(packed & 1023);
        this.dataOffset = (char)(packed >>> 16);
        this.loopCount = (byte)(packed << 16 >> 26);
        setKey(0);
        // Cleared after setKey so the first advance moves the sprite by key 0's whole offset.
        this.lastX = 0;
        this.lastY = 0;
    }

    /**
     * pieceFlags holds a signed X offset in bits 12–21, a signed Y offset in bits 2–11, the frame
     * id in the top 10 bits and an interpolation switch in the low 2 bits. lastX/lastY take the
     * key's own offset, so jumping to a key causes no movement.
     */
    public void setKey(int keyIndex) {
        int packed = this.dataSet.pieceFlags[this.dataOffset + keyIndex];
        int offsetX = packed << 10 >> 22;
        int offsetY = packed << 20 >> 22;
        this.keyIndex = (short) keyIndex;
        this.keyCurrent = this.keyIndex;
        this.elapsed = 0;
        this.lastX = (short) offsetX;
        this.lastY = (short) offsetY;
        // Bits 6–7 of pieceIds give the key's priority, 0 to 3.
        this.priority = (byte)(this.dataSet.pieceIds[this.dataOffset + this.keyCurrent] >> 6 & 3);
    }

    public int getLoops() {
        // Any negative loop count is reported as -1.
        return this.loopCount < 0 ? -1 : this.loopCount;
    }
    
    public boolean advance(int deltaTime) {
        // A finished sequence copies pos into start so the deltas read 0, and reports false.
        if (this.loopCount == 0) {
            this.startX = this.posX;
            this.startY = this.posY;
            return false;
        } else if (this.keyCount == 0) {
            return false;
        } else {
            int accumulatedTime = deltaTime + this.elapsed;
            short lastKeyIndex = this.keyIndex;
            char animDuration;
            while (true) {
                short sequenceFlags = this.dataSet.pieceIds[this.dataOffset + this.keyIndex];
                // The low 6 bits of pieceIds index the key's duration in extraData.
                animDuration = this.dataSet.extraData[sequenceFlags & 63];

                if (accumulatedTime < animDuration) {
                    break;
                }
                 accumulatedTime -= animDuration;
                this.keyIndex++;

                // Wrapped past the last key: a positive count loses one pass, a negative one never
                // changes.
                if (this.keyIndex == this.keyCount) {
                    if (this.loopCount > 0) {
                        this.loopCount--;
                        // Last pass done: hold on the final key with its full duration elapsed;
                        // later calls return at the top.
                        if (this.loopCount == 0) {
                            this.keyIndex--;
                            accumulatedTime = animDuration;
                            break;
                        }
                    }
                    this.keyIndex = 0;

                    // Rebase lastX/lastY by the last key's offset so key 0 of the next cycle
                    // continues from where the cycle ended; e.g. lastX 18 with last offset 20
                    // becomes -2, and key 0 at offset 0 moves 2.
                    int frameData = this.dataSet.pieceFlags[this.dataOffset + (this.keyCount - 1)];
                    lastX -= (frameData << 10 >> 22);
                    lastY -= (frameData << 20 >> 22);
                }
                
                // A key with priority at least the current one becomes the shown key; priority 3
                // also stops consuming time, keeping the rest in elapsed for the next call.
                int newPriority = (this.dataSet.pieceIds[this.dataOffset + this.keyIndex] >> 6) & 3;
                if (this.priority <= newPriority) {
                    this.priority = (byte) newPriority;
                    lastKeyIndex = this.keyIndex;
                    if (newPriority == 3) {
                        break;
                    }
                }
            }

            int packedFrameData = this.dataSet.pieceFlags[this.dataOffset + this.keyIndex];
            int targetX = (packedFrameData << 10) >> 22;
            int targetY = (packedFrameData << 20) >> 22;

            // Interpolate only when the key asks for it and a following key will actually play.
            if ((packedFrameData & 3) > 0 && this.loopCount != 0 && (this.keyIndex + 1 != this.keyCount || this.loopCount != 1)) {
                int nextBaseX;
                int nextBaseY;
                int nextKeyIndex;

                // From the last key the next is key 0 of the next cycle, whose offset counts from
                // the cycle's end, so it is added to targetX.
                if (this.keyIndex + 1 == this.keyCount) {
                    nextBaseX = targetX;
                    nextBaseY = targetY;
                    nextKeyIndex = 0;
                } else {
                    nextBaseX = 0;
                    nextBaseY = 0;
                    nextKeyIndex = this.keyIndex + 1;
                }

                int nextFrameFlags = this.dataSet.pieceFlags[this.dataOffset + nextKeyIndex];
                int nextX = nextBaseX + ((nextFrameFlags << 10) >> 22);
                int nextY = nextBaseY + ((nextFrameFlags << 20) >> 22);

                // Perform linear interpolation between the current position (targetX, targetY)
                // and the next target position (nextX, nextY) based on the elapsed time.
                // (accumulatedTime << 12) / animDuration is fixed-point arithmetic for interpolation.
                targetX += (((nextX - targetX) * ((accumulatedTime << 12) / animDuration)) >> 12);
                // Example: 50 of a 100 duration gives 2048 (one half), so a distance of 10 adds 5.
                targetY += (((nextY - targetY) * ((accumulatedTime << 12) / animDuration)) >> 12);
            }

            int deltaX = targetX - this.lastX;
            int deltaY = targetY - this.lastY;
            this.elapsed = (char) accumulatedTime;
            this.lastX = (short) targetX;
            this.lastY = (short) targetY;
            this.keyCurrent = lastKeyIndex;
            this.startX = this.posX;
            this.startY = this.posY;

            // Orientation bit 4 swaps axes, bit 2 mirrors the X delta and bit 1 the Y delta; with
            // the swap, bit 1 negates the delta that lands in posX.
            if (this.orientation == 0) {
                this.posX = (short) (this.posX + deltaX);
                this.posY = (short) (this.posY + deltaY);
            } else if ((this.orientation & 4) == 0) {
                this.posX = (short) (this.posX + ((this.orientation & 2) == 0 ? deltaX : -deltaX));
                this.posY = (short) (this.posY + ((this.orientation & 1) == 0 ? deltaY : -deltaY));
            } else {
                this.posX = (short) (this.posX + ((this.orientation & 1) == 0 ? deltaY : -deltaY));
                this.posY = (short) (this.posY + ((this.orientation & 2) == 0 ? deltaX : -deltaX));
            }

            // True while passes remain; the call that spends the last pass returns false.
            return this.loopCount != 0;
        }
    }

    
    /**
     * Draws the shown key's frame; clearing priority lets the next advance pick any key.
     */
    public void paint(Graphics g) {
        if (this.dataSet != null && this.keyCount != 0) {
            this.dataSet.paint(g, this.dataSet.pieceFlags[this.dataOffset + this.keyCurrent] >>> 22, 
                    this.posX, 
                    this.posY, 
                    this.orientation);
            this.priority = 0;
        }
    }
    
    /**
     * Offsets and reorients for one draw, then restores both; paint still clears priority.
     */
    public void drawAt(Graphics g, int deltaX, int deltaY, int orientationMask) {
        this.posX += deltaX;
        this.posY += deltaY;
        this.orientation ^= orientationMask;
        paint(g);
        this.posX -= deltaX;
        this.posY -= deltaY;
        this.orientation ^= orientationMask;
    }
    
    /**
     * Cached per sequence; setFrame drops it.
     */
    public SpriteFrame getFrameSet() {
        if (this.cachedFrameSet == null) {
            this.cachedFrameSet = this.dataSet.getBoundsFrame(this.frameIndex);
        }
        return this.cachedFrameSet;
    }

    public int getKind() {
        return 2;
    }
    
    public int getDrawX(int transform) {
        return getFrameSet().getDrawX(transform);
    }

    public int getDrawY(int transform) {
        return getFrameSet().getDrawY(transform);
    }
 
    public int getDrawWidth(int transform) {
        return getFrameSet().getDrawWidth(transform);
    }

    public int getDrawHeight(int transform) {
        return getFrameSet().getDrawHeight(transform);
    }

    public int getDeltaX() {
        return this.posX - this.startX;
    }

    public int getDeltaY() {
        return this.posY - this.startY;
    }

    /**
     * Top 10 bits of the shown key's packed flags.
     */
    public int getFrameId() {
        return this.dataSet.pieceFlags[this.dataOffset + this.keyCurrent] >>> 22;
    }
    
    public int getX() {
        return this.posX;
    }
 
    public void setX(int x) {
        this.posX = (short) x;
    }
  
    public int getY() {
        return this.posY;
    }

    public void setY(int y) {
        this.posY = (short) y;
    }

    public int getOrientation() {
        return this.orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = (byte) orientation;
    }

    public void setDataSet(SpriteSet dataSet) {
        this.dataSet = dataSet;
    }

}
