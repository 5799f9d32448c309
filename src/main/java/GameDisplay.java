import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The MIDP canvas that Main shows. It runs the game's tick, paints through GameCanvas and turns
 * the device's keys into the game's key codes: 15 up, 16 right, 17 down, 18 left, 19 left soft
 * key, 20 right soft key, 21 fire; digits, '*' and '#' keep their own codes.
 */
public final class GameDisplay extends Canvas implements Runnable {

    /** Set by the exit screen; the tick then ends the MIDlet. */
    public static boolean exitRequested = false;

    private static final long TICK_MILLIS = 50L;

    private int leftSoftKey = -6;

    private int rightSoftKey = -7;

    private boolean touch = true;

    GameCanvas game;

    public GameDisplay() {
        // init runs before GameCanvas is built, so the screen size is set when its layout reads
        // it. game is still null here, so the loading labels are skipped.
        init();
        game = new GameCanvas(this);
        new Thread(this).start();
    }

    /** Goes full screen and hands the screen's size to GameCanvas, whose layout reads it. */
    public void init() {
        setFullScreenMode(true);
        GameCanvas.screenWidth = getWidth();
        GameCanvas.screenHeight = getHeight();
        GameCanvas.centerX = GameCanvas.screenWidth / 2;
        GameCanvas.centerY = GameCanvas.screenHeight / 2;
        if (game != null) {
            game.showLoadingLabels();
        }
    }

    /**
     * Sets the soft key codes of the platform (microedition.platform), the full screen mode and
     * whether touches are handed on.
     */
    public void configure(String platform, boolean fullScreen, boolean touch) {
        // Platforms whose name contains "motorola" get -21 and -22. All others get -6 and -7.
        if (platform != null && platform.toLowerCase().indexOf("motorola") >= 0) {
            leftSoftKey = -21;
            rightSoftKey = -22;
        } else {
            leftSoftKey = -6;
            rightSoftKey = -7;
        }
        setFullScreenMode(fullScreen);
        this.touch = touch;
    }

    /**
     * Called when the MIDlet starts or is paused: a game past its start-up goes to the interrupt
     * screen, which the left soft key leaves. Then the screen is painted again.
     */
    public void refresh() {
        // The listed screens are left as they are. 8 is also the screen pauseGame is given.
        switch (GameCanvas.screenId) {
            case 0:
            case 1:
            case 8:
            case 9:
            case 10:
                break;
            default:
                game.pauseGame(8);
                break;
        }
        repaint();
    }

    protected void hideNotify() {
        refresh();
    }

    public void run() {
        while (!exitRequested) {
            GameCanvas.lastTickTime = System.currentTimeMillis();
            game.update();
            repaint();
            serviceRepaints();
            // The sleep fills out the rest of the 50 ms tick, about 20 ticks a second. It is at
            // least 1 ms, so the thread still yields after a tick that overran.
            long rest = TICK_MILLIS - (System.currentTimeMillis() - GameCanvas.lastTickTime);
            try {
                Thread.sleep(Math.max(1L, rest));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // exitMidlet is called from this thread, once the loop sees exitRequested.
        Main.main.exitMidlet();
    }

    protected void paint(Graphics g) {
        game.paint(g);
    }

    /** The game's code for a device key code, or -1 for a key the game does not use. */
    int toGameKey(int keyCode) {
        // Digits are returned before getGameAction is asked, so '2', '4', '6' and '8' keep their
        // own codes. This holds even where the device also maps them to directions.
        if ((keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) || keyCode == KEY_STAR || keyCode == KEY_POUND) {
            return keyCode;
        }
        if (keyCode == leftSoftKey) {
            return 19;
        }
        if (keyCode == rightSoftKey) {
            return 20;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 15;
            case RIGHT:
                return 16;
            case DOWN:
                return 17;
            case LEFT:
                return 18;
            case FIRE:
                return 21;
            default:
                return -1;
        }
    }

    protected void keyPressed(int keyCode) {
        int key = toGameKey(keyCode);
        // Keys the game does not use are dropped here and never reach GameCanvas.
        if (key != -1) {
            game.keyPressed(key);
        }
    }

    protected void keyReleased(int keyCode) {
        int key = toGameKey(keyCode);
        if (key != -1) {
            game.keyReleased(key);
        }
    }

    protected void keyRepeated(int keyCode) {
        int key = toGameKey(keyCode);
        if (key != -1) {
            game.keyRepeated(key);
        }
    }

    protected void pointerPressed(int x, int y) {
        if (touch) {
            game.pointerPressed(x, y);
        }
    }

    protected void pointerDragged(int x, int y) {
        if (touch) {
            game.pointerDragged(x, y);
        }
    }

    protected void pointerReleased(int x, int y) {
        if (touch) {
            game.pointerReleased(x, y);
        }
    }
}
