/*
 * Keeps rectangles cut from one image, each an int[4] of x, y, width and height appended by
 * addFrame, and draws one by its position in the order added.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FrameStrip {
    Image image;
    Vector frames;

    /** frameCount is the expected number of frames; more may be added. */
    public FrameStrip(Image image, int frameCount) {
        this.image = image;
        this.frames = new Vector(frameCount);
    }

    public void addFrame(int x, int y, int width, int height) {
        this.frames.addElement(new int[]{x, y, width, height});
    }

    public int getFrameWidth(int index) {
        return ((int[])this.frames.elementAt(index))[2];
    }

    public void drawFrame(Graphics graphics, int index, int x, int y) {
        int[] frame = (int[])this.frames.elementAt(index);
        // Anchor 20 (TOP | LEFT) puts the frame's top-left corner at x, y, with no centring.
        graphics.drawRegion(this.image, frame[0], frame[1], frame[2], frame[3], 0, x, y, 20);
    }
}
