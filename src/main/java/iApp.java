/*
 * MIDlet entry point: the constructor records the running instance, builds a GameCanvas and fixes
 * the size at 128 by 128, and startApp shows that canvas. quit runs destroyApp, which stops and
 * frees the background music in GameCanvas.bgmPlayer, then notifies the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class iApp extends MIDlet
{
    public static iApp instance;
    public static GameCanvas canvas;
    public static int screenWidth;
    public static int screenHeight;
    public static int width;
    public static int height;
    public static Display display;
    
    public iApp() {
        iApp.instance = this;
        iApp.canvas = new GameCanvas();
        iApp.width = 128;
        iApp.height = 128;
        iApp.display = Display.getDisplay(this);
    }
    
    public final void startApp() throws MIDletStateChangeException {
        iApp.display.setCurrent(iApp.canvas);
    }
    
    public final void pauseApp() {
    }
    
    public final void destroyApp(final boolean unconditional) {
        if (GameCanvas.bgmPlayer != null) {
            GameCanvas.bgmPlayer.stop();
            GameCanvas.bgmPlayer.release();
            // Nulling the field keeps a later destroyApp from touching the released player.
            GameCanvas.bgmPlayer = null;
        }
    }
    
    public static final void quit() {
        iApp.instance.destroyApp(true);
        iApp.instance.notifyDestroyed();
        iApp.instance = null;
    }
}
