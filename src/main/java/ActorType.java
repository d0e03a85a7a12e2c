import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class ActorType {
    /** One image a string-table entry, loaded when a type names it. */
    public static Image[] images;
    public static ActorType[] types;
    public int index;
    public int imageIndex;
    /** Per animation (one an actor state): x, y, width, height of each frame in the image. */
    public int[][] frames;
    /** Per animation: box left, right, top, bottom relative to the actor's position. */
    public int[][] boxes;

    public static int transform(boolean flipX, boolean flipY) {
        if (flipX) {
            return flipY ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR;
        }
        return flipY ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE;
    }

    public void load(DataInputStream dataInputStream) throws IOException {
        this.imageIndex = dataInputStream.readUnsignedByte();
        if (images == null) {
            images = new Image[GameCanvas.resourcePaths.length];
        }
        if (images[this.imageIndex] == null) {
            images[this.imageIndex] = Image.createImage("/" + GameCanvas.resourcePaths[this.imageIndex]);
        }
        int animationCount = dataInputStream.readUnsignedByte();
        this.frames = new int[animationCount][];
        this.boxes = new int[animationCount][4];
        for (int i = 0; i < animationCount; ++i) {
            for (int j = 0; j < 4; ++j) {
                this.boxes[i][j] = dataInputStream.readShort();
            }
            this.frames[i] = new int[dataInputStream.readUnsignedByte() * 4];
            for (int j = 0; j < this.frames[i].length; ++j) {
                this.frames[i][j] = dataInputStream.readUnsignedByte();
            }
        }
    }
}
