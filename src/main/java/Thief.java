/*
 * Entry point of the MIDlet: the first startApp creates the GameCanvas, shows it and runs it on
 * its own thread, and later startApp calls do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Thief
        extends MIDlet {
    /**
     * GameHarness.awaitQuit waits for this to become null.
     */
    public static Thief instance;
    public GameCanvas gameCanvas;

    public Thief() {
        Thief.instance = this;
    }

    protected void startApp() {
        if (this.gameCanvas == null) {
            this.gameCanvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(this.gameCanvas);
            new Thread(this.gameCanvas).start();
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        this.notifyDestroyed();
    }
}
