import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/** The more-games page: shows the download link; open() hands it to the phone. */
public class BrowserView {
    static MIDlet midlet;
    static String url;
    int width;
    int height;
    String[] urlLines;

    public BrowserView(MIDlet midlet, int width, int height, String url) {
        // Statics, so the static open acts on the link of the last view constructed.
        BrowserView.midlet = midlet;
        BrowserView.url = url;
        this.width = width;
        this.height = height;
        // Wrapped to the width less a 10-pixel margin on each side.
        this.urlLines = TextUtil.wrap(url, width - 20);
    }

    public void paint(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.width, this.height);
        graphics.setColor(0xFFFFFF);
        // Anchor 17 is HCENTER | TOP.
        graphics.drawString("\u66f4\u591a\u6e38\u620f", this.width / 2, 40, 17);
        for (int i = 0; i < this.urlLines.length; ++i) {
            graphics.drawString(this.urlLines[i], 10, 80 + i * 20, 20);
        }
        // Anchors 36 (BOTTOM | LEFT) and 40 (BOTTOM | RIGHT) pin the labels to the bottom corners.
        graphics.drawString("\u662f", 0, this.height, 36);
        graphics.drawString("\u5426", this.width, this.height, 40);
    }

    public static void open() {
        try {
            midlet.platformRequest(url);
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
