/*
 * Entry point of the MIDlet. Each start reads the optional application properties for version,
 * sound volume and vibration into static settings. It then builds the display and the GameDisplay
 * canvas once and shows the canvas. The static fields hold the MIDlet, the display and the canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
    /**
     * Guards the one-time setup, since startApp runs again each time the MIDlet resumes.
     */
    private boolean initialized;
    public static String version;
    public static Display display;
    public static Main main;
    public static GameDisplay canvas;

    static {
        // Default version, used unless the MIDlet-Version property is present.
        Main.version = "1.13.5";
    }

    public Main() {
        this.initialized = false;
    }

    public void startApp() {
        String v;
        if ((v = this.getAppProperty("MIDlet-Version")) != null) {
            Main.version = v;
        }
        if ((v = this.getAppProperty("Sound-Volume-Percentage")) != null) {
            try {
                int n = Integer.parseInt(v.toLowerCase());
                // Clamps to 10..90: 5 becomes 10 and 95 becomes 90.
                if (n <= 10) {
                    n = 10;
                } else if (n >= 90) {
                    n = 90;
                }
                GameCanvas.volume = n;
            } catch (Exception ex) {
                // A value that does not parse as a number falls back to 50.
                GameCanvas.volume = 50;
                ex.printStackTrace();
            }
        }
        if ((v = this.getAppProperty("Vibration")) != null) {
            // Only "on", in any letter case, turns vibration on; any other value turns it off.
            GameCanvas.vibrationOn = (v.toLowerCase().compareTo("on") == 0);
        }
        if (!this.initialized) {
            Main.main = this;
            Main.display = Display.getDisplay(Main.main);
            Main.canvas = new GameDisplay();
            this.initialized = true;
        }
        Main.display.setCurrent(Main.canvas);
        Main.canvas.refresh();
    }

    public void pauseApp() {
        Main.canvas.refresh();
    }

    public void destroyApp(final boolean unconditional) {
        this.notifyDestroyed();
    }

    public void exitMidlet() {
        // Exits through destroyApp, which calls notifyDestroyed.
        this.destroyApp(true);
    }
}
