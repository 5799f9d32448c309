/*
 * Drives the game's screens as a two-level state machine: screenId picks the kind of screen and
 * actionId the menu, dialog or game phase inside it. Key and pointer events are queued and drained
 * by update, except in game (screen 7), where handleKey runs at once. handleKey turns them into
 * scheduleTransition calls, and the next update passes them to changeState. changeState runs the
 * onStateExit, onStateUpdate and onStateEnter hooks through applyPendingState, either inline or on
 * a worker thread behind loading screen 0. paint draws the current screen, and static helpers
 * cover records, music, language strings, sprites and gradients.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Implements Runnable so changeState can hand applyPendingState to a worker thread, and
 * PlayerListener so the music player can report device events. It extends nothing, so paint and
 * the key and pointer methods run only when a caller forwards events to them. Most keys outside
 * screen 7 are queued and then handled on the thread that calls update.
 */
public final class GameCanvas implements Runnable, PlayerListener {

    /**
     * Stored language id (record 0). It keys languageCodeById, so it picks the strings file; only
     * the ids 7, 1, 9, 5 and 4 registered in onStateEnter(1) have a code.
     */
    private static int languageId;

    /**
     * Display names in the order menu 36 lists them; setLanguage looks the selected text up in
     * languageIdByName.
     */
    private Vector languageNames = new Vector();

    private Hashtable languageIdByName = new Hashtable();

    private Hashtable languageCodeById = new Hashtable();

    /**
     * Field initializers run before the constructor body, so screenWidth and screenHeight must
     * already be set when the canvas is built. This width and menuHeight size mainMenu when a game
     * starts (onStateEnter(7)).
     */
    private int menuWidth = screenWidth - 10;

    /**
     * Half the screen height (3/6), e.g. 160 on a 320-pixel screen.
     */
    private int menuHeight = screenHeight * 3 / 6;

    /**
     * Current kind of screen, read by handleKey, update and paint. It starts at 10, a blank screen
     * that update leaves for screen 1 once lastTickTime is positive; 0 is the loading screen shown
     * during immediate transitions.
     */
    public static int screenId = 10;

    /**
     * Sub-state within the screen: a menu id on screen 6, a dialog id on screen 3, and 81 or 82 on
     * screen 7, where 82 pauses the game and shows the menu built from menu 90.
     */
    private static int actionId = -1;

    /**
     * Ids being left, recorded by changeState so applyPendingState can still run their exit hooks
     * after screenId has moved on.
     */
    private static int previousScreenId = -1;

    private static int previousActionId = -1;

    /**
     * Target of the transition in progress; the hooks read these to know where control is going.
     */
    private static int pendingScreenId = -1;

    private static int pendingActionId = -1;

    /**
     * Mode passed with the transition. The key-20 paths pass 2 and most others pass 1, and the
     * hooks read it as a choice: onStateExit(111) turns sound on only for mode 1, and menu exits
     * with mode 2 reselect the option the user came from.
     */
    private static int pendingMode = -1;

    /**
     * Screen, action and music track saved by pauseGame and restored when pause screen 8 is
     * confirmed with key 19.
     */
    private int savedScreenId;

    private int savedActionId;

    private int savedTrackId;

    private static boolean paused = false;

    /**
     * Set by scheduleTransition and cleared by changeState and pauseGame. It is volatile so that a
     * transition scheduled on one thread is seen by update on another.
     */
    private volatile boolean transitionPending;

    /**
     * Arguments stored by scheduleTransition and passed unchanged to changeState on the next
     * update.
     */
    private int transitionScreenId;

    private int transitionActionId;

    private int transitionMode;

    private boolean transitionReplace;

    /**
     * True when record 0 (the language) was missing at startup. update then sends screen 1 to the
     * language list, and onStateExit(1) writes the default records and reads them back.
     */
    private boolean firstRun;

    /**
     * Screen size and centre. They are set outside this class and read from the constructor on, so
     * they must be set before it runs.
     */
    public static int screenWidth;

    public static int screenHeight;

    public static int centerX;

    public static int centerY;

    /**
     * Music toggle. It starts off and is set by the answer to dialog 111 or by the sound options;
     * playMusic creates a player only while it is true.
     */
    public static boolean soundOn = false;

    /**
     * Level passed to VolumeControl.setLevel, whose scale runs from 0 to 100.
     */
    public static int volume = 100;

    public static boolean vibrationOn = true;

    /**
     * Maps a menu id to the int[] of its option action ids, in on-screen order, so option i of a
     * menu triggers actions[i]. registerMenu fills it once, in onStateExit(1).
     */
    private Hashtable actionMenus;

    /**
     * Reverse map from an action id to the menu it was registered under. Key 20 uses it to go back
     * and findOptionIndex uses it to reselect an option.
     */
    private Hashtable actionParents;

    /**
     * The one list widget reused for every menu and every dialog page; showMenu refills it on each
     * entry. subMenu is painted only for actions 28 and 29.
     */
    private ScrollableList mainMenu;

    private ScrollableList subMenu;

    /**
     * Option selected when the next menu is shown. onStateExit sets it before onStateEnter selects
     * it, so the exit hook must run first.
     */
    private int defaultOptionIndex;

    /**
     * Menu layout: left inset, top and bottom. The constructor sets provisional values from
     * twelfths of the screen, and onStateExit(1) replaces them once the nav sprite height is
     * known.
     */
    private static int layoutX;

    private static int layoutTop;

    private static int layoutBottom;

    /**
     * Height from the first layoutMenu call, used to size subMenu.
     */
    private static int subMenuHeight;

    /**
     * True while in-game menu 82 is open. Pointer events on screen 7 then go to mainMenu instead
     * of gameModel.
     */
    private boolean inSubMenu;

    private GameModel gameModel;

    /**
     * Text table of the current language, read at fixed positions such as 19 and 190. It stays
     * null until loadLanguageStrings first succeeds.
     */
    public static String[] strings = null;

    /**
     * Written outside this class; update leaves start screen 10 only once it is above zero.
     */
    public static long lastTickTime;

    /**
     * Wrapped lines painted on screen 3. Each action shown there needs one of the onStateEnter
     * cases 111 to 114, 130 or 131 to fill this first, because paint reads it directly.
     */
    private String[] messageLines;

    /**
     * Taken from the selected position (0, 1 or 2) of menu 19 in onStateExit(19). update reads it
     * when a game finishes: 0 is the level sequence, and 1 and 2 end differently.
     */
    private int gameMode;

    /**
     * Level to start. It is chosen in menu 127 and advanced by onStateUpdate(81) after a won
     * level.
     */
    private int levelIndex;

    /**
     * Theme 0 to 2. It comes from menu 30 or from a random pick, and becomes the default option
     * when menu 126 is left.
     */
    private int themeIndex;

    /**
     * Loading progress shown by loadingLabel on screen 0. changeState resets it to 0, setup steps
     * add small amounts, and run sets 100 before its 600 ms hold. It is volatile because the
     * worker thread writes it while paint reads it.
     */
    public static volatile int frameCounter;

    /**
     * Thread running applyPendingState during an immediate transition; run clears it when done.
     */
    private Thread workerThread = null;

    /**
     * Only one player exists at a time: playMusic stops, deallocates and closes the old one before
     * creating the next.
     */
    private static Player musicPlayer = null;

    /**
     * Track 0 plays in the menus and track GameModel.themeIndex + 1 in game, so the three later
     * files follow the theme order.
     */
    private static String[] midiFiles = {

            "/menu.mid",

            "/russian.mid",

            "/pirates.mid",

            "/scifi.mid"

    };

    /**
     * Track last asked for, kept even while sound is off so that pause and resume can restore it;
     * -1 means stopped.
     */
    private static int currentTrack = 0;

    private static boolean musicBusy = false;

    /**
     * Set by playerUpdate on a media event and consumed at the end of update, which then shows
     * pause screen 8. The listener only sets a flag, so screen changes stay on the tick thread.
     */
    private static boolean deviceEventPending = false;

    /**
     * Latest key of each event kind waiting for update. 998877 marks an empty slot, and only the
     * last key of each kind between two updates is kept.
     */
    private static int queuedPress;

    private static int queuedRelease;

    private static int queuedRepeat;

    /**
     * True once any key has been queued outside screen 7; update then checks all three slots.
     */
    private boolean hasQueuedInput;

    public static Font font;

    /**
     * Splash image 0 shown on screen 5 and freed when that screen is left.
     */
    private Sprite backgroundSprite;

    /**
     * Strip of image 62 with 30x31 frames. paint draws frame 0 at the bottom left, frame 1 or 2 at
     * the bottom right, and frame 3 at the bottom left in game when canOpenMenu is true.
     * pointerPressed uses its size for the tap areas of keys 19 and 20.
     */
    public static Sprite navSprite;

    /**
     * Shown on screen 0, with frameCounter passed as its progress.
     */
    private Label loadingLabel;

    private Label waitLabel;

    /**
     * Style for all menu items, built from image 26 and the language's accent strip; setLanguage
     * rebuilds it.
     */
    public static MenuStyle menuStyle;

    /**
     * Counts update ticks on screen 5. Every fifth tick flips blinkOn, which alternates the title
     * colour.
     */
    private int animFrame;

    /**
     * Logo sequence on screen 4: the logo is held for progressDuration ms after progressStartTime.
     * Then progressRunning is set, and progressPercent climbs from 0 to 100 over 1000 ms from
     * animStartTime.
     */
    private int progressPercent;

    private long animStartTime;

    private boolean progressRunning;

    private long progressStartTime;

    private int progressDuration;

    /**
     * Image 1 for action 86 and image 6 for action 87, freed on exit.
     */
    private Sprite logoSprite;

    private boolean blinkOn;

    private GameDisplay display;

    /**
     * One and a half nav sprite heights kept clear at the bottom: 31 + 15 = 46 pixels with the
     * 30x31 frames.
     */
    private int bottomOffset;

    /**
     * Digits typed on screen 6 during action 24. It is reset only on a match, so it keeps growing
     * and the sequence may span several visits.
     */
    private String typedCode = "";

    public static boolean cheatUnlocked = false;

    /**
     * Option index holding the player's row on ranking menu 22, which paint highlights.
     */
    private int highlightedRow;

    /**
     * Image 114 (g_goldstar_32x33), drawn at both ends of the highlighted ranking row.
     */
    private Sprite iconSprite;

    /**
     * Name field for action 128 on screen 18, created anew on each entry.
     */
    private TextInput textInput;

    /**
     * Extra pixels around the nav-sprite corners that still count as a tap on them.
     */
    private static int touchSlop = 10;

    /**
     * Copy of languageId read by getAccentImage and getGlyphIndex; both places that set one also
     * set the other.
     */
    private static int languageIndex = 0;

    /**
     * Image resource names. The position in this array is the index loadSprite and freeImage take,
     * and imageSizes must follow the same order.
     */
    static String[] imageNames = {

            "s_splash_300x580",

            "s_logo_311x257",

            "g_explo4_74x53",

            "g_explo1_74x53",

            "g_illustration_327x117",

            "g_event_260x143",

            "g_addlogo_216x151",

            "g_avatar2_91x105",

            "g_avatar1_78x109",

            "g_earth_170x147",

            "g_avatar3_79x104",

            "g_upbar_360x54",

            "g_markerselect_43x43",

            "g_miss_32x44",

            "g_explo3_53x44",

            "g_fontgrid3_26x22",

            "g_fontgrid2_26x22",

            "g_fontgrid1_26x22",

            "g_fire3b_23x27",

            "g_isle4_128x83",

            "g_ship3h4_105x101",

            "g_ship2h4_105x101",

            "g_ship1h4_105x101",

            "g_touchscreenicons_56x56",

            "g_explo2_34x31",

            "g_isle2_125x65",

            "g_font_11x11",

            "g_ship3v4_63x125",

            "g_ship2v4_63x125",

            "g_ship1v4_63x125",

            "g_water3_66x7",

            "g_tutstrz_43x44",

            "g_moon_86x86",

            "g_ship3h3_80x92",

            "g_ship2h3_80x92",

            "g_ship1h3_80x92",

            "g_envik9_84x84",

            "g_envik8_84x84",

            "g_envik7_84x84",

            "g_envik4_84x84",

            "g_envik3_84x84",

            "g_envik2_84x84",

            "g_envik1_84x84",

            "g_envik14_84x84",

            "g_envik12_84x84",

            "g_envik11_84x84",

            "g_envik10_84x84",

            "g_arrowrotate_41x41",

            "g_wreck3v4_63x96",

            "g_wreck2v4_63x96",

            "g_wreck1v4_63x96",

            "g_lighthouse_74x77",

            "g_wreck3h4_93x60",

            "g_wreck2h4_93x60",

            "g_wreck1h4_93x60",

            "g_miss2_24x23",

            "g_isle1_87x62",

            "g_ship3v3_51x105",

            "g_ship2v3_51x105",

            "g_ship1v3_51x105",

            "g_shade_36x48",

            "g_water2_52x9",

            "g_icons_30x31",

            "g_wreck3v3_57x75",

            "g_wreck2v3_57x75",

            "g_wreck1v3_57x75",

            "g_city_78x54",

            "g_grass2_47x84",

            "g_envik6_47x84",

            "g_envik5_47x84",

            "g_wreck3h3_72x53",

            "g_wreck2h3_72x53",

            "g_wreck1h3_72x53",

            "g_trees2_42x84",

            "g_trees1_42x84",

            "g_grass1_84x42",

            "g_envik13_84x42",

            "g_satellite_60x50",

            "g_water1_33x9",

            "g_fire3a_20x21",

            "g_iconai_36x36",

            "g_markerposition_35x36",

            "g_ship3h2_57x44",

            "g_ship2h2_57x44",

            "g_ship1h2_57x44",

            "g_iconplayer_35x35",

            "g_markerconflict_43x56",

            "g_wreck3h2_51x47",

            "g_wreck2h2_51x47",

            "g_wreck1h2_51x47",

            "g_fire4_14x13",

            "g_arrowset_23x23",

            "g_rocketsmoke_19x18",

            "g_wreck3v2_35x56",

            "g_wreck2v2_35x56",

            "g_wreck1v2_35x56",

            "g_ship3v2_33x59",

            "g_ship2v2_33x59",

            "g_ship1v2_33x59",

            "g_markerhit_43x43",

            "g_markerblank3_43x43",

            "g_markerblank2_43x43",

            "g_markerblank1_43x43",

            "g_fontfr_11x11",

            "g_rocket_17x17",

            "g_missilepath_17x15",

            "g_fontes_11x11",

            "g_fontit_11x11",

            "g_water4_34x5",

            "g_iconpoint_35x33",

            "g_icontime_33x34",

            "g_ship3h1_35x32",

            "g_ship2h1_35x32",

            "g_ship1h1_35x32",

            "g_goldstar_32x33",

            "g_ship3v1_27x38",

            "g_ship2v1_27x38",

            "g_ship1v1_27x38",

            "g_wreck3v1_29x30",

            "g_wreck2v1_29x30",

            "g_wreck1v1_29x30",

            "g_wreck3h1_30x24",

            "g_wreck2h1_30x24",

            "g_wreck1h1_30x24",

            "g_isle3_39x18",

            "g_fontde_11x11",

            "g_markerblock_23x24",

            "g_strz_15x11",

            "g_keystar_20x18",

            "g_missile_11x11",

            "g_cannonball_11x11",

            "g_star1_6x6",

            "g_star3_5x5",

            "g_star2_5x5"

    };

    /**
     * Frame width and height per image, at the same index as imageNames. loadSprite passes the
     * pair to the Sprite constructor, which throws if the image size is not a multiple of it.
     */
    private static int[][] imageSizes = {

            { 300, 580 }, { 311, 257 }, { 74, 53 }, { 74, 53 },

            { 327, 117 }, { 260, 143 }, { 216, 151 }, { 91, 105 },

            { 78, 109 }, { 170, 147 }, { 79, 104 }, { 360, 54 },

            { 43, 43 }, { 32, 44 }, { 53, 44 }, { 26, 22 }, { 26, 22 },

            { 26, 22 }, { 23, 27 }, { 128, 83 }, { 105, 101 },

            { 105, 101 }, { 105, 101 }, { 56, 56 }, { 34, 31 },

            { 125, 65 }, { 11, 11 }, { 63, 125 }, { 63, 125 },

            { 63, 125 }, { 66, 7 }, { 43, 44 }, { 86, 86 },

            { 80, 92 }, { 80, 92 }, { 80, 92 }, { 84, 84 },

            { 84, 84 }, { 84, 84 }, { 84, 84 }, { 84, 84 },

            { 84, 84 }, { 84, 84 }, { 84, 84 }, { 84, 84 },

            { 84, 84 }, { 84, 84 }, { 41, 41 },

            { 63, 96 }, { 63, 96 }, { 63, 96 }, { 74, 77 },

            { 93, 60 }, { 93, 60 }, { 93, 60 }, { 24, 23 },

            { 87, 62 }, { 51, 105 }, { 51, 105 }, { 51, 105 },

            { 36, 48 }, { 52, 9 }, { 30, 31 }, { 57, 75 },

            { 57, 75 }, { 57, 75 }, { 78, 54 }, { 47, 84 },

            { 47, 84 }, { 47, 84 }, { 72, 53 }, { 72, 53 },

            { 72, 53 }, { 42, 84 }, { 42, 84 }, { 84, 42 },

            { 84, 42 }, { 60, 50 }, { 33, 9 }, { 20, 21 }, { 36, 36 },

            { 35, 36 }, { 57, 44 }, { 57, 44 }, { 57, 44 },

            { 35, 35 }, { 43, 56 }, { 51, 47 }, { 51, 47 },

            { 51, 47 }, { 14, 13 }, { 23, 23 }, { 19, 18 },

            { 35, 56 }, { 35, 56 }, { 35, 56 }, { 33, 59 }, { 33, 59 },

            { 33, 59 }, { 43, 43 }, { 43, 43 }, { 43, 43 }, { 43, 43 },

            { 11, 11 }, { 17, 17 }, { 17, 15 }, { 11, 11 }, { 11, 11 },

            { 34, 5 }, { 35, 33 }, { 33, 34 }, { 35, 32 }, { 35, 32 },

            { 35, 32 }, { 32, 33 }, { 27, 38 }, { 27, 38 }, { 27, 38 },

            { 29, 30 }, { 29, 30 }, { 29, 30 }, { 30, 24 }, { 30, 24 },

            { 30, 24 }, { 39, 18 }, { 11, 11 }, { 23, 24 }, { 15, 11 },

            { 20, 18 }, { 11, 11 }, { 11, 11 }, { 6, 6 }, { 5, 5 }, { 5, 5 }

    };



    /**
     * Needs screenWidth and screenHeight set beforehand; the layout values here are provisional.
     * Example: a 240x320 screen gives layoutX 20, layoutTop 26 and layoutBottom 294.
     */
    public GameCanvas(GameDisplay display) {

        this.display = display;

        layoutX = screenWidth / 12;

        layoutTop = screenHeight / 12;

        layoutBottom = screenHeight - screenHeight / 12;

        inSubMenu = false;

        // 998877 marks the press slot as empty.
        queuedPress = 998877;

        messageLines = null;

        // Starts at the blank screen that update leaves once lastTickTime is positive.
        screenId = 10;

        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    }



    /**
     * Can be called before any language file is loaded, in which case it falls back to fixed
     * English text.
     */
    public final void showLoadingLabels() {

        layoutX = screenWidth / 12;

        layoutTop = screenHeight / 12;

        layoutBottom = screenHeight - screenHeight / 12;

        // screenWidth >> 1 halves the width, e.g. 240 gives 120, and the anchor makes that point
        // the label's centre.
        loadingLabel = new Label(screenWidth >> 1, screenHeight >> 1, strings != null ? strings[19] : "Loading...", 1, 1);

        loadingLabel.type = 1;

        loadingLabel.setAnchor(Graphics.HCENTER | Graphics.VCENTER);

        waitLabel = new Label(screenWidth >> 1, screenHeight >> 1, strings != null ? strings[190] : "Waiting...", 1, 2);

        waitLabel.setPosition(screenWidth >> 1, screenHeight >> 1);

        waitLabel.type = 2;

        waitLabel.setAnchor(Graphics.HCENTER | Graphics.VCENTER);

    }



    /**
     * Counts the entries where flags is true and returns the position of a randomly chosen one
     * among them, or -1 if none is reached. If no entry is true, the modulo divides by zero and an
     * ArithmeticException is thrown. The second parameter is not read.
     */
    private int pickRandomSet(boolean[] flags, boolean unusedFlag) {

        // The first pass counts the candidates, e.g. {true, false, true} gives 2.
        int setCount = 0;

        for (int m = 0; m < flags.length; m++) {

            if (flags[m]) {

                setCount++;

            }

        }

        // Seeded with the clock, so two calls in the same millisecond pick the same entry.
        Random random = new Random(System.currentTimeMillis());

        // A single candidate skips the draw. Math.abs(Integer.MIN_VALUE) stays negative, so for
        // that one draw with setCount 3 the pick is -2, no position matches, and -1 is returned.
        int pick = setCount == 1 ? 0 : Math.abs(random.nextInt()) % setCount;

        int seen = 0;

        // The second pass walks to the pick-th candidate: with {true, false, true} and pick 1 it
        // returns 2.
        for (int idx = 0; idx < flags.length; idx++) {

            if (flags[idx]) {

                if (seen == pick) {

                    return idx;

                }

                seen++;

            }

        }

        return -1;

    }



    /**
     * A fresh lookup of the same small system font the constructor stores in font.
     */
    public static Font defaultFont() {

        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    }



    /**
     * Image index (in imageNames) of the current language's accent glyph strip. Languages other
     * than 1, 4, 5 and 9 use 26, the plain font, which has no accents.
     */
    public static int getAccentImage() {

        // The returned indices name imageNames entries: 125 is g_fontde_11x11, 107 g_fontit_11x11,
        // 106 g_fontes_11x11, 103 g_fontfr_11x11 and 26 g_font_11x11. These match the codes de,
        // it, es and fr that onStateEnter(1) gives to ids 1, 4, 5 and 9.
        switch (languageIndex) {

            case 1:

                return 125;



            case 4:

                return 107;



            case 5:

                return 106;



            case 9:

                return 103;



            default:

                return 26;

        }

    }



    /**
     * Label for a menu or action id, used both as option text (getOptionTexts) and as a menu title
     * (showMenu). Several ids share one string, ids 40 to 51 and 120 return fixed text, and an
     * unknown id returns null, which getOptionTexts stores as is. strings must be loaded before
     * any call.
     */
    private static String getMenuText(int textId) {

        switch (textId) {

            case 19:

                return strings[0];



            case 20:

                return strings[12];



            case 21:

                return strings[0];



            case 22:

                return strings[1];



            case 23:

                return strings[5];



            case 24:

                return strings[6];



            case 25:

                return strings[47];



            case 26:

                return strings[48];



            case 27:

                return strings[32];



            case 28:

                return strings[47];



            case 29:

                return strings[48];



            case 30:

                return strings[47];



            case 31:

                return strings[48];



            case 32:

                return strings[182];



            case 33:

                return strings[14];



            case 34:

                return strings[7];



            case 35:

                return strings[13];



            case 36:

                return strings[4];



            case 37:

                // Built on every call, so the label follows soundOn; setSoundOn writes the same
                // text into the live option.
                return new StringBuffer().append(strings[3]).append(" ").append(soundOn ? strings[16] : strings[17]).toString();



            case 40:

                return "Choose user";



            case 41:

                return "Register user";



            case 42:

                return "Play as a guest";



            case 43:

                return "Game Lobby";



            case 44:

                return "Rate this game";



            case 46:

                return "View Leaderboards";



            case 48:

                return "Recommend Game";



            case 49:

                return "My Stats";



            case 51:

                return "Visit Game Lobby";



            case 90:

                return strings[15];



            case 91:

                return strings[10];



            case 92:

                return strings[11];



            case 93:

                return new StringBuffer().append(strings[3]).append(" ").append(soundOn ? strings[16] : strings[17]).toString();



            case 94:

                return strings[12];



            case 120:

                return "_choose skin_";



            case 121:

                return strings[10];



            case 122:

                return strings[143];



            case 123:

                return new StringBuffer().append(strings[176]).append(" ").append(strings[172]).toString();



            case 124:

                return new StringBuffer().append(strings[176]).append(" ").append(strings[173]).toString();



            case 125:

                return new StringBuffer().append(strings[176]).append(" ").append(strings[174]).toString();



            case 126:

                return strings[47];



            case 127:

                return strings[141];



            default:

                return null;

        }

    }



    /**
     * Refills mainMenu for menuId. Plain option lists take their texts from the registered
     * actions; pages 24 to 27 and 129 get a header and body text; 22 builds the ranking; 36, 126
     * and 127 build lists whose options are not registered actions. The trailing 65 (lists) or 68
     * (text pages) is passed through unchanged.
     */
    private void showMenu(int menuId) {

        switch (menuId) {

            case 19:

            case 20:

            case 23:

            case 33:

            case 40:

            case 43:

            case 90:

            case 120:

                // These ids must be registered with registerMenu, because getOptionTexts reads
                // actionMenus.
                mainMenu.setItems(getOptionTexts(menuId), getMenuText(menuId), 1, font, menuStyle, 65);

                return;



            case 21:

                mainMenu.setItems(new String[] { strings[10], strings[193] }, strings[0], 1, font, menuStyle, 65);

                // Without a player name the first option is disabled and the second becomes the
                // default, which onStateEnter then selects.
                if (GameModel.playerName == null || GameModel.playerName.length() == 0) {

                    mainMenu.setItemFocused(0, false);

                    defaultOptionIndex = 1;

                    return;

                }

                break;



            case 30:

                mainMenu.setItems(getOptionTexts(menuId), strings[183], 1, font, menuStyle, 65);

                return;



            case 24:

                mainMenu.setHeaderAndText(strings[34], getMenuText(menuId), 1, font, menuStyle, 68);

                return;



            case 25:

                mainMenu.setHeaderAndText(strings[160], getMenuText(menuId), 1, font, menuStyle, 68);

                return;



            case 26:

                mainMenu.setHeaderAndText(strings[161], getMenuText(menuId), 1, font, menuStyle, 68);

                return;



            case 27:

                mainMenu.setHeaderAndText(strings[159], getMenuText(menuId), 1, font, menuStyle, 68);

                return;



            case 22: {

                // Loaded on each entry into menu 22 and painted beside the highlighted row.
                iconSprite = loadSprite(114);

                // Ranking list with the player's name inserted at the current rank.
                String[] rows = new String[11];

                for (int idx = 0; idx < rows.length - 1; idx++) {

                    // The player's row sits at p = 10 - rank - 1, so rank must be 0 to 9. Example:
                    // rank 3 gives p = 6, so rows 0 to 5 are strings 144 to 149, row 6 is the
                    // player and rows 8 to 10 are strings 151 to 153. Row 7 stays unset but is
                    // never read.
                    if (idx == (10 - GameModel.rank) - 1) {

                        rows[idx] = GameModel.playerName;

                    } else if (idx < (10 - GameModel.rank) - 1) {

                        rows[idx] = strings[idx + 144];

                    } else {

                        rows[idx + 1] = strings[idx + 144];

                    }

                }

                // Fills the last row when the player is at p = 9 (rank 0), where the loop never
                // reaches it; otherwise it rewrites the same strings[153].
                rows[rows.length - 1] = strings[144 + rows.length - 2];

                // Rows above the player joined by newlines, e.g. rows 0 to 5 for rank 3; empty for
                // rank 9.
                String above = "";

                for (int i = 0; i < (10 - GameModel.rank) - 1; i++) {

                    above = above + rows[i] + "\n";

                }



                if (above.endsWith("\n")) above = above.substring(0, above.lastIndexOf('\n'));

                // The player row plus a second line from strings[154 - rank - 1], e.g.
                // strings[150] for rank 3.
                String playerRow =  (rows[(10 - GameModel.rank) - 1]) + "\n" + strings[154 - GameModel.rank - 1];



                String below = "";

                // Starts at p + 2, skipping the unused row p + 1. For rank 0 it starts at 11, so
                // below stays empty.
                for (int i = 10 - GameModel.rank + 1; i < rows.length; i++) {

                    below = below + rows[i] + "\n";

                }



                if (below.endsWith("\n")) below = below.substring(0, below.lastIndexOf('\n'));

                // Up to three options: the text above, the player row and the text below. The text
                // blocks are disabled so only the player row takes focus. highlightedRow records
                // its index: 0 when nothing is above, otherwise 1.
                if (above.equals("")) {

                    MenuOption[] options = new MenuOption[2];

                    MenuItem[] playerItems = new MenuItem[1];

                    playerItems[0] = new TextMenuItem(playerRow, 1, font, menuStyle, 100);

                    playerItems[0].setAlignment(1);

                    options[0] = new MenuOption(mainMenu.getItemWidth(), playerItems);

                    MenuItem[] belowItems = new MenuItem[1];

                    belowItems[0] = new TextMenuItem(below, 1, font, menuStyle, 100);

                    belowItems[0].setAlignment(1);

                    options[1] = new MenuOption(mainMenu.getItemWidth(), belowItems);

                    mainMenu.setItemList(options, 3);

                    mainMenu.setItemFocused(1, false);

                    highlightedRow = 0;

                    mainMenu.selectItem(highlightedRow);

                } else if (below.equals("")) {

                    MenuOption[] options = new MenuOption[2];

                    MenuItem[] aboveItems = new MenuItem[1];

                    aboveItems[0] = new TextMenuItem(above, 1, font, menuStyle, 100);

                    aboveItems[0].setAlignment(1);

                    options[0] = new MenuOption(mainMenu.getItemWidth(), aboveItems);

                    MenuItem[] playerItems = new MenuItem[1];

                    playerItems[0] = new TextMenuItem(playerRow, 1, font, menuStyle, 100);

                    playerItems[0].setAlignment(1);

                    options[1] = new MenuOption(mainMenu.getItemWidth(), playerItems);

                    mainMenu.setItemList(options, 3);

                    mainMenu.setItemFocused(0, false);

                    highlightedRow = 1;

                    mainMenu.selectItem(highlightedRow);

                } else {

                    MenuOption[] options = new MenuOption[3];

                    MenuItem[] aboveItems = new MenuItem[1];

                    aboveItems[0] = new TextMenuItem(above, 1, font, menuStyle, 100);

                    aboveItems[0].setAlignment(1);

                    options[0] = new MenuOption(mainMenu.getItemWidth(), aboveItems);

                    MenuItem[] playerItems = new MenuItem[1];

                    playerItems[0] = new TextMenuItem(playerRow, 1, font, menuStyle, 100);

                    playerItems[0].setAlignment(1);

                    options[1] = new MenuOption(mainMenu.getItemWidth(), playerItems);

                    MenuItem[] belowItems = new MenuItem[1];

                    belowItems[0] = new TextMenuItem(below, 1, font, menuStyle, 100);

                    belowItems[0].setAlignment(1);

                    options[2] = new MenuOption(mainMenu.getItemWidth(), belowItems);

                    mainMenu.setItemList(options, 3);

                    mainMenu.setItemFocused(0, false);

                    mainMenu.setItemFocused(2, false);

                    highlightedRow = 1;

                    mainMenu.selectItem(highlightedRow);

                }

                // The header is getMenuText(22), that is strings[1].
                TextMenuItem item = new TextMenuItem(getMenuText(menuId), 1, font, menuStyle, 100);

                item.setAlignment(1);

                mainMenu.setHeader(new MenuOption(mainMenu.getWidth(), new MenuItem[] { item }));

                mainMenu.setPosition(layoutX, layoutTop);

                return;

            }



            case 36: {

                // Copies the language names in registration order: English, Deutsch, Français,
                // Español, Italiano.
                String[] s1 = new String[languageNames.size()];

                for (int idx = 0; idx < languageNames.size(); idx++) {

                    s1[idx] = (String) languageNames.elementAt(idx);

                }

                mainMenu.setItems(s1, null, 1, font, menuStyle, 65);

                if (screenId == 1) {

                    return;

                }

                break;

            }



            case 126:

                // Two options, strings[10] and strings[143], titled with the chosen theme's label
                // (id 123 + themeIndex). Without unlocked levels the first is disabled and the
                // default becomes 1.
                mainMenu.setItems(new String[] {getMenuText(121),getMenuText(122)},getMenuText(123+themeIndex), 1, font, menuStyle, 65);

                if (gameModel.unlockedLevels == 0) {

                    mainMenu.setItemFocused(0, false);

                    defaultOptionIndex = 1;

                    return;

                }

                break;



            case 127: {

                mainMenu.setItems(gameModel.buildLevelNames(), getMenuText(127), 1, font, menuStyle, 65);

                MenuOption[] options = mainMenu.getItems();

                // The first unlocked levels are enabled and the rest disabled. The highest unlocked
                // level is selected, but only when some levels are still locked. Otherwise the
                // first level is selected.
                int unlocked = gameModel.getUnlockedCount(gameMode);

                // Clamps the count to the list length, e.g. 25 unlocked levels with 20 in the list
                // gives 20.
                if (unlocked > options.length) {

                    unlocked = options.length;

                }

                for (int j = 0;j < unlocked;j++) {

                    options[j].setEnabled(true);

                }

                for (int j = unlocked;j < options.length;j++) {

                    options[j].setEnabled(false);

                }

                if (unlocked>0 && unlocked < options.length) {

                    mainMenu.selectItem(unlocked-1);

                } else {

                    mainMenu.selectItem(0);

                }

                return;

            }



            case 129:

                // Header and body come straight from strings[162] and strings[163].
                mainMenu.setHeaderAndText(strings[162],strings[163], 1, font, menuStyle, 65);

                return;



            default:

                return;

        }

    }



    /**
     * Returns {height, top} for a menu. Mode 0 wants 7 rows plus 10 pixels below top; mode 1 wants
     * 5 rows plus 10, centred on the screen. If that does not fit above bottomOffset, the menu is
     * moved up or shrunk to the space above bottomOffset minus 5. Any other mode throws
     * IllegalArgumentException.
     */
    private static int[] layoutMenu(int top, int itemHeight, int spacing, int mode, int bottomOffset, int margin) {

        int neededHeight = 0;

        int menuHeight = 0;

        int menuPos = 0;

        int minHeight;

        switch (mode) {

            case 0:

                neededHeight = itemHeight * 7 + 10;

                menuHeight = screenHeight - bottomOffset - top;

                menuPos = top;

                // Example for mode 0: screenHeight 320, bottomOffset 46, top 32 and itemHeight 14
                // need 108 and have 242, so {242, 32} is returned. With top 260 only 14 is left;
                // 269 fits 108, so the top moves up to 166 while the height stays 14.
                if (neededHeight > menuHeight) {



                    if (screenHeight - bottomOffset - 5 >= neededHeight) {

                        menuPos = screenHeight - bottomOffset - neededHeight;

                    } else {

                        menuHeight = screenHeight - bottomOffset - 5;

                        menuPos = screenHeight - bottomOffset - menuHeight;

                    }

                }

                break;



            case 1:

                menuHeight = neededHeight = itemHeight * 5 + 10;

                menuPos = screenHeight / 2 - menuHeight / 2;

                // Example for mode 1: itemHeight 14 needs 80. On a 100-pixel screen with
                // bottomOffset 30, the 65 usable pixels cannot hold 80, so it keeps (65 - 10 - 14)
                // / 14 = 2 rows: height 2 * 14 + 10 + 14 = 52 at top 100 - 30 - 52 = 18.
                if (screenHeight - neededHeight < bottomOffset * 2) {

                    if (screenHeight - bottomOffset - 5 >= neededHeight) {

                        menuHeight = neededHeight;

                        menuPos = screenHeight - bottomOffset - menuHeight;

                    } else {

                        minHeight = itemHeight;

                        int maxHeight = screenHeight - bottomOffset - 5;

                        int availableItems = (maxHeight - 10) - itemHeight;

                        int numItems = availableItems / minHeight;

                        neededHeight = numItems * minHeight + 10;

                        menuHeight = neededHeight + itemHeight;

                        menuPos = screenHeight - bottomOffset - menuHeight;

                    }

                }

                break;



            default:

                throw new IllegalArgumentException("adjustMenu: wrong position");

        }

        return new int[] { menuHeight, menuPos };

    }



    /**
     * Applies one key event: 0 is a press, 1 a release and 2 a repeat, as passed by the key
     * methods or by update draining the queue. It branches on screenId and then actionId. Moves go
     * through scheduleTransition and take effect on the next update; only pause screen 8 restores
     * its saved state at once.
     */
    private void handleKey(int key, int event) {

        switch (screenId) {

            case 2:



                // Releases are ignored here; presses and repeats move through the list.
                if (event == 1) {

                    return;

                }



                // Keys 15, 17, 50 and 56 go to the list for navigation, and keys 19, 21 and 53
                // confirm, as on the menu screens. onStateExit(2) applies the confirmed language.
                switch (key) {

                    case 15:

                    case 17:

                    case 50:

                    case 56:

                        mainMenu.handleKey(key);

                        break;



                    case 19:

                    case 21:

                    case 53:

                        // Opens dialog 111 behind the loading screen.
                        scheduleTransition(3, 111, 1, true);

                        break;

                }



                break;



            case 3:

                // Dialogs react only to presses. Key 19 and key 20 usually pick mode 1 or mode 2
                // of the same target, and that target's hooks read the mode.
                if (event != 0) {

                    break;

                }



                switch (actionId) {

                    case 111:

                        // Both answers lead to the logo sequence (screen 4, action 86), and
                        // onStateExit(111) turns the mode into soundOn.
                        switch (key) {

                            case 19:

                            case 21:

                            case 53:

                                scheduleTransition(4, 86, 1, true);

                                break;



                            case 20:

                                scheduleTransition(4, 86, 2, true);

                                break;

                        }



                        break;



                    case 130:

                        switch (key) {

                            case 19:

                                // Loads record 1 with the same load(1, true) call loadDefaults
                                // makes and saves it. It then opens the level list with mode 1,
                                // where onStateEnter(127) sets unlockedLevels to 1.
                                gameModel.load(1, true);

                                gameModel.save(1, false);

                                scheduleTransition(6, 127, 1,false);

                                break;



                            case 20:

                                scheduleTransition(6, 126, 2,false);

                                break;

                        }



                        break;



                    case 131:

                        switch (key) {

                            case 19:

                                // Key 19 opens name entry and key 20 returns to menu 21.
                                scheduleTransition(18, 128, 1,false);

                                break;



                            case 20:

                                scheduleTransition(6, 21, 2,false);

                                break;

                        }



                        break;



                    case 112:

                        switch (key) {

                            case 19:

                                // Both keys return to menu 33; only mode 1 makes onStateExit(112)
                                // save and reload the default records.
                                scheduleTransition(6, 33, 1,false);

                                break;



                            case 20:

                                scheduleTransition(6, 33, 2,false);

                                break;

                        }



                        break;



                    case 113:

                        switch (key) {

                            case 19:

                                // Key 19 opens screen 9, whose entry sets
                                // GameDisplay.exitRequested; key 20 returns to menu 20.
                                scheduleTransition(9, 0, 1,false);

                                break;



                            case 20:

                                scheduleTransition(6, 20, 2,false);

                                break;

                        }



                        break;



                    default:

                        break;

                }



                break;



            case 5:



                // Any real press leaves the splash for menu 20; 998877 is the empty-slot value and
                // never a real key.
                if (event == 0 && key != 998877) {

                    scheduleTransition(6, 20, 1, true);

                }



                break;



            case 18:

                switch (actionId) {

                    case 128:

                        // Key 19 accepts a non-empty name: it becomes GameModel.playerName,
                        // unlockedLevels restarts at 0 and menu 19 opens, and onStateExit(18) then
                        // saves. With an empty name key 19 does nothing.
                        if (key==19 && event==0) {

                            if (textInput.text.length()>0) {

                                GameModel.playerName = textInput.text.toString();

                                gameModel.unlockedLevels=0;

                                scheduleTransition(6, 19, 1,false);

                                return;

                            }

                        } else if (key != 998877) {

                            if (event == 0) {

                                // Key 20 on an empty field goes back to menu 21 with mode 2, which
                                // skips the saving in onStateExit(18). With text present it goes
                                // to the field like any other key, and repeats are not passed on.
                                if (key == 20 && textInput.text.length() == 0) {

                                    scheduleTransition(6, 21, 2,false);

                                    return;

                                } else {

                                    textInput.keyPressed(key);

                                    return;

                                }

                            } else if (event == 1) {

                                textInput.keyReleased(key);

                            }

                        }

                        break;

                    default:

                        break;

                }

                break;



            case 6:

                // Menus react to presses and repeats only.
                if (event == 1) {

                    return;

                }



                // Secret key sequence on the about screen unlocks all levels.
                if (actionId == 24 && key != 998877) {

                    // Keys 54, 55 and 56 add the digits 6, 7 and 8, and any other key adds 0, so a
                    // stray key in the middle breaks the sequence.
                    switch (key) {

                        case 54:

                            typedCode += '6';

                            break;



                        case 55:

                            typedCode += '7';

                            break;



                        case 56:

                            typedCode += '8';

                            break;



                        default:

                            typedCode += '0';

                            break;

                    }



                    if (typedCode.indexOf("8776") >= 0) {

                        // Unlocks all 20 levels and sets rank 9, saving records 1 and 3 straight
                        // away.
                        cheatUnlocked = true;

                        typedCode = "";

                        gameModel.unlockedLevels = 20;

                        gameModel.save(1, false);

                        GameModel.rank = 9;

                        gameModel.save(3, false);

                    }

                }



                switch (key) {

                    case 15:

                    case 17:

                    case 50:

                    case 56:

                        mainMenu.handleKey(key);

                        break;



                    case 19:

                    case 21:

                    case 53:



                        // Confirms only on a press whose selected option has a selectable first
                        // item; otherwise the method returns, so a repeat of key 19 does nothing.
                        if (event == 0 && mainMenu.getItem(mainMenu.getSelectedIndex()).getItem(0).isSelectable()) {

                            // The action is the id at the selected position of the current menu's
                            // registered list. -1 means the current menu is not registered (e.g.
                            // 36, 126, 127), and the else branch handles it.
                            int action = getActionIndex(actionId, mainMenu.getSelectedIndex());

                            if (action != -1) {

                                switch (action) {

                                    case 41:

                                        scheduleTransition(14, 0, 1, false);

                                        break;



                                    case 42:

                                        scheduleTransition(6, 20, 1, false);

                                        break;

                                    case 124:

                                    case 125:

                                    case 123:

                                        // The theme is the selected position, 0 to 2, in menu 30,
                                        // not the action id.
                                        themeIndex = mainMenu.getSelectedIndex();

                                        scheduleTransition(6, 126, 1, false);

                                        break;

                                    // Actions 28 and 29 do nothing here.
                                    case 29:

                                    case 28:

                                        break;



                                    case 32:

                                        scheduleTransition(7, 81, 1, true);

                                        break;



                                    case 31:

                                        // Menu 19 lists 30, 31 and 32, so this stores 1 for action
                                        // 31, and a random theme is drawn from the three.
                                        gameMode = mainMenu.getSelectedIndex();

                                        themeIndex = pickRandomSet(

                                                new boolean[] { true, true, true }, false);

                                        scheduleTransition(7, 81, 2, true);

                                        break;



                                    case 34:

                                        scheduleTransition(3, 113, 1,false);

                                        break;



                                    case 35:

                                        scheduleTransition(3, 112, 1,false);

                                        break;



                                    // Toggles the sound and rewrites the selected label in place,
                                    // with no transition.
                                    case 37:

                                        setSoundOn(!soundOn, mainMenu.getSelectedIndex());

                                        break;

                                    case 18:

                                        // With levels already unlocked, dialog 131 asks first;
                                        // otherwise name entry opens directly.
                                        if (gameModel.unlockedLevels!=0) {

                                            scheduleTransition(3, 131, 1,false);

                                        } else {

                                            scheduleTransition(18, 128, 1,false);

                                        }

                                        break;

                                    default:

                                        // Any other registered action is itself a menu id, opened
                                        // on screen 6.
                                        scheduleTransition(6, action, 1, false);

                                        break;

                                }

                            } else {

                                switch (actionId) {

                                    case 36:

                                        scheduleTransition(6, 33, 1,false);

                                        break;



                                    case 126:

                                        // In theme menu 126, option 0 continues to the level list
                                        // when levels are unlocked. Option 1 starts over, asking
                                        // through dialog 130 when progress exists.
                                        if (mainMenu.getSelectedIndex()==0) {

                                            if (gameModel.unlockedLevels != 0) {

                                                scheduleTransition(6, 127, 2,false);

                                            }

                                        } else if (gameModel.unlockedLevels != 0) {

                                            scheduleTransition(3, 130, 1,false);

                                        } else {

                                            scheduleTransition(6, 127, 1,false);

                                        }

                                        break;



                                    case 127:

                                        levelIndex = mainMenu.getSelectedIndex();

                                        // Only unlocked levels start; disabled entries are ignored
                                        // here too.
                                        if (levelIndex < gameModel.getUnlockedCount(gameMode)) {

                                            scheduleTransition(7, 81, 2, true);

                                        }

                                        break;

                                }

                            }

                            break;

                        } else {

                            return;

                        }

                    case 20: {

                        if (event != 0) {

                            return;

                        }



                        // Key 20 returns to the registered parent with mode 2, so the menu being
                        // left is reselected there. Ids without a registered parent use the fixed
                        // targets below.
                        int parent = findActionIndex(actionId);

                        if (parent != -1) {

                            scheduleTransition(6, parent, 2,false);

                        } else {

                            switch (actionId) {

                                case 47:

                                    scheduleTransition(6, 46, 2,false);

                                    break;

                                case 50:

                                    scheduleTransition(6, 49, 2,false);

                                    break;

                                case 45:

                                    scheduleTransition(6, 44, 2,false);

                                    break;

                                case 126:

                                    scheduleTransition(6, 30, 2,false);

                                    break;

                                case 127:

                                    scheduleTransition(6, 126, 2,false);

                                    break;

                                case 129:

                                    scheduleTransition(6, 20, 1,false);

                                    break;

                            }

                        }

                        break;

                    }

                }



                break;



            case 7:

                switch (actionId) {

                    case 81:



                        // While the game allows the menu, a press of key 19 opens in-game menu 82,
                        // except when GameModel.getState() is 6. The key is passed to gameModel in
                        // every case.
                        if (gameModel.canOpenMenu()) {

                            switch (key) {

                                case 19:

                                    if (event == 0 && GameModel.getState() != 6) {

                                        scheduleTransition(7, 82, 1,false);

                                    }

                                    break;

                            }



                            gameModel.handleKey(key, event);

                        } else {

                            gameModel.handleKey(key, event);

                        }

                        break;



                    case 82:

                        if (event == 1) {

                            return;

                        }



                        switch (key) {

                            case 15:

                            case 17:

                            case 50:

                            case 56:

                                mainMenu.handleKey(key);

                                break;



                            case 19:

                            case 21:

                            case 53: {

                                if (event != 0) {

                                    return;

                                }



                                // The in-game menu lists the actions 91 to 94 of menu 90.
                                int action = getActionIndex(90, mainMenu.getSelectedIndex());

                                switch (action) {

                                    // 91 resumes the game, and 92 resumes with mode 2, which makes
                                    // onStateExit(82) restart the level. 94 leaves for the main
                                    // menu behind the loading screen.
                                    case 91:

                                        scheduleTransition(7, 81, 1,false);

                                        break;

                                    case 92:

                                        scheduleTransition(7, 81, 2,false);

                                        break;

                                    case 93:

                                        setSoundOn(!soundOn, mainMenu.getSelectedIndex());

                                        break;

                                    case 94:

                                        defaultOptionIndex = 0;

                                        scheduleTransition(6, 20, 1, true);

                                        break;

                                }

                                break;

                            }



                            // Key 20 resumes the game.
                            case 20:

                                scheduleTransition(7, 81, 1,false);

                                break;

                        }



                        break;

                }



                break;



            case 8:

                if (event != 0) {

                    break;

                }



                switch (key) {

                    case 19:

                        // After a short sleep, the saved screen, action and track come back
                        // directly, with no exit or entry hooks.
                        try {

                            Thread.sleep(50L);

                        } catch (InterruptedException e) {

                            e.printStackTrace();

                        }



                        screenId = savedScreenId;

                        actionId = savedActionId;

                        currentTrack = savedTrackId;



                        if (soundOn) {

                            playMusic(currentTrack);

                        }



                        setGamePaused(false);



                        break;

                }



                break;



            // The exit screen ignores keys.
            case 9:

                return;

        }

    }



    /**
     * Entry hook, which applyPendingState calls with a screen id and then with an action id, so
     * the cases mix both kinds. It builds whatever the new state draws or reads: menus, wrapped
     * dialog text, logo timing, the name field or a new game.
     */
    private void onStateEnter(int menuId) {

        switch (menuId) {

            case 1:

                display.init();

                // Reads the platform name through the standard MIDP system property.
                display.configure(System.getProperty("microedition.platform"), true, true);

                // A missing language record marks a first run, and the language then defaults to
                // 7, the English entry registered below.
                firstRun = loadRecord(0) == null;

                if (firstRun) {

                    languageId = 7;

                    languageIndex = 7;

                } else {

                    languageId = loadRecordInt(0);

                    languageIndex = languageId;

                }



                // Each language needs all three entries: its name for menu 36, the name-to-id map
                // for setLanguage, and the id-to-code map that builds the strings file name.
                languageNames.addElement("English");

                languageIdByName.put("English", new Integer(7));

                languageCodeById.put(new Integer(7), "en");



                languageNames.addElement("Deutsch");

                languageIdByName.put("Deutsch", new Integer(1));

                languageCodeById.put(new Integer(1), "de");



                languageNames.addElement("Fran\u00e7ais");

                languageIdByName.put("Fran\u00e7ais", new Integer(9));

                languageCodeById.put(new Integer(9), "fr");



                languageNames.addElement("Espa\u00f1ol");

                languageIdByName.put("Espa\u00f1ol", new Integer(5));

                languageCodeById.put(new Integer(5), "es");



                languageNames.addElement("Italiano");

                languageIdByName.put("Italiano", new Integer(4));

                languageCodeById.put(new Integer(4), "it");



                // The strings must be loaded before the labels below, which read strings directly.
                loadLanguageStrings();



                menuStyle = new MenuStyle(26, getAccentImage(), 0);



                loadingLabel = new Label(screenWidth >> 1, screenHeight >> 1, strings[19], 1, 1);

                loadingLabel.type = 1;

                loadingLabel.setAnchor(Graphics.HCENTER | Graphics.VCENTER);



                waitLabel = new Label(screenWidth >> 1, screenHeight >> 1, strings[190], 1, 2);

                waitLabel.setPosition(screenWidth >> 1, screenHeight >> 1);

                waitLabel.type = 2;

                waitLabel.setAnchor(Graphics.HCENTER | Graphics.VCENTER);

                break;



            case 2:

                showMenu(36);

                break;



            case 5:

                if (soundOn) {

                    playMusic(0);

                }

                break;



            case 6:

                try {

                    // Entering screen 6 builds the target menu here; for the menu ids entered this
                    // way, the action's own entry case then calls showMenu again.
                    showMenu(pendingActionId);

                    mainMenu.recalcCentering(2);

                } catch (Exception e) {

                    e.printStackTrace();

                }

                break;



            case 7:

                // Starts the chosen game, then sizes mainMenu to menuWidth by menuHeight, centres
                // it and fills it with menu 90 for the in-game menu.
                gameModel.startGame(gameMode, themeIndex, levelIndex);

                frameCounter += 4;



                mainMenu.setSize(menuWidth, menuHeight);

                mainMenu.setPosition((screenWidth - mainMenu.getWidth()) / 2,

                        (screenHeight - mainMenu.getHeight()) / 2);



                try {

                    showMenu(90);

                } catch (Exception e) {

                    e.printStackTrace();

                }



                frameCounter += 2;



                if (soundOn) {

                    // Theme music: track GameModel.themeIndex + 1.
                    playMusic(GameModel.themeIndex + 1);

                }

                break;



            case 9:

                GameDisplay.exitRequested = true;

                break;



            case 18:

                switch (pendingActionId) {

                    case 128:

                        mainMenu.setHeaderAndText("",strings[96], 1, font, menuStyle, 1);

                        // A new field placed just below the centre line; its height is the text
                        // height plus padding plus 10.
                        textInput = new TextInput(screenWidth, screenHeight, 6, 2);

                        textInput.reset();

                        textInput.active = true;

                        textInput.setSize(screenWidth, textInput.textHeight + TextInput.padding + 10);

                        textInput.setOrigin(0, centerY + 10 - (textInput.textHeight + TextInput.padding) / 2);

                        break;

                }

                break;



            case 19:

            case 20:

            case 21:

            case 22:

            case 23:

            case 24:

            case 25:

            case 26:

            case 27:

            case 28:

            case 29:

            case 30:

            case 33:

            case 36:

            case 40:

            case 43:

            case 44:

            case 46:

            case 47:

            case 48:

            case 49:

            case 50:

            case 120:

            case 126:

                // Builds the menu and selects the option the exit hook chose.
                showMenu(pendingActionId);

                mainMenu.selectItem(defaultOptionIndex);

                break;



            case 81:

                // 81 resumes the game and routes pointer events to gameModel; 82 pauses it, routes
                // them to mainMenu and starts at the first option.
                inSubMenu = false;

                gameModel.setPaused(false);

                break;



            case 82:

                inSubMenu = true;

                gameModel.setPaused(true);

                mainMenu.selectItem(0);

                break;



            case 86:

                // The logo is held for 2000 ms and then faded by update and paint; action 87
                // repeats this with image 6 for 1500 ms.
                logoSprite = loadSprite(1);

                progressPercent = 0;

                progressRunning = false;

                progressStartTime = System.currentTimeMillis();

                progressDuration = 2000;

                break;



            case 87:

                logoSprite = loadSprite(6);

                progressPercent = 0;

                progressRunning = false;

                progressStartTime = System.currentTimeMillis();

                progressDuration = 1500;

                break;



            case 111:

                // Dialog text wrapped to the screen width for paint on screen 3; actions 112, 130
                // and 131 share strings[36].
                messageLines = ScrollableList.wrapText(strings[23], screenWidth, font);

                break;



            case 112:

            case 130:

            case 131:

                messageLines = ScrollableList.wrapText(strings[36], screenWidth, font);

                break;



            case 113:

                messageLines = ScrollableList.wrapText(strings[38], screenWidth, font);

                break;



            case 114:

                messageLines = ScrollableList.wrapText(strings[22], screenWidth, font);

                break;



            case 127:

                // Mode 1 resets progress to one unlocked level and saves it before building the
                // list.
                if (pendingMode == 1) {

                    gameModel.unlockedLevels = 1;

                    gameModel.save(1, false);

                    showMenu(pendingActionId);

                    mainMenu.selectItem(0);

                } else {

                    showMenu(pendingActionId);

                }

                break;



            case 129:

                showMenu(pendingActionId);

                break;

        }

    }



    /**
     * Exit hook, called with the old action id and then the old screen id, or only with the action
     * id within one screen. It runs before the entry hook, so it can choose defaultOptionIndex and
     * apply results such as the chosen language, the sound setting or gameMode.
     */
    private void onStateExit(int menuId) {

        switch (menuId) {

            case 1:

                frameCounter += 2;



                // Splash image 0, centred, or aligned to the bottom when it is taller than the
                // screen.
                backgroundSprite = loadSprite(0);

                if (backgroundSprite.getHeight() > screenHeight) {

                    backgroundSprite.setPosition(centerX - backgroundSprite.getWidth() / 2,

                            screenHeight - backgroundSprite.getHeight());

                } else {

                    backgroundSprite.setPosition(centerX - backgroundSprite.getWidth() / 2,

                            centerY - backgroundSprite.getHeight() / 2);

                }



                navSprite = loadSprite(62);



                frameCounter += 2;



                // GameModel must exist before the records are loaded and the menus registered; the
                // frameCounter steps feed the loading label.
                gameModel = new GameModel();

                frameCounter += 2;



                // A first run writes every record from defaults and reads them back; later runs
                // load records 1 to 7 as stored.
                if (firstRun) {

                    saveDefaults();

                    loadDefaults();

                } else {

                    gameModel.load(1, false);

                    frameCounter++;

                    gameModel.load(2, false);

                    frameCounter++;

                    gameModel.load(3, false);

                    frameCounter += 2;

                    gameModel.load(4, false);

                    frameCounter += 2;

                    gameModel.load(5, false);

                    frameCounter += 2;

                    gameModel.load(6, false);

                    frameCounter += 2;

                    gameModel.load(7, false);

                    frameCounter += 2;

                }



                actionMenus = new Hashtable();

                actionParents = new Hashtable();



                // Menu tree: each list holds a menu's options in display order. Each option id
                // becomes that option's action and finds its parent through actionParents.
                registerMenu(20, new int[] { 21, 22, 33, 23, 24, 34 });

                registerMenu(21, new int[] { 19, 18 });

                registerMenu(19, new int[] { 30, 31, 32 });

                registerMenu(30, new int[] { 123, 124, 125 });

                registerMenu(33, new int[] { 35, 37, 36 });

                registerMenu(23, new int[] { 27, 25, 26 });

                registerMenu(90, new int[] { 91, 92, 93, 94 });

                registerMenu(40, new int[] { 41, 42 });

                registerMenu(43, new int[] { 46, 49, 44, 48, 51 });



                // bottomOffset, layoutTop and layoutBottom replace the constructor's provisional
                // layout, and layoutMenu then moves layoutTop up if fewer than 7 rows fit.
                bottomOffset = navSprite.getHeight() + navSprite.getHeight() / 2;



                layoutX = screenWidth / 12;



                layoutTop = screenHeight / 10;



                layoutBottom = screenHeight - bottomOffset;



                int[] bounds = layoutMenu(layoutTop, font.getHeight(), 10, 0,

                        bottomOffset, 5);



                subMenuHeight = bounds[0];



                layoutTop = bounds[1];



                // The width leaves layoutX free on both sides, e.g. 240 - 40 = 200.
                mainMenu = new ScrollableList(screenWidth - 2 * layoutX, layoutBottom - layoutTop);



                mainMenu.setGap(10);



                frameCounter += 2;



                // The returned bounds of this call are not used. subMenu is sized with subMenuHeight
                // from the first layout.
                layoutMenu(screenHeight / 2, font.getHeight(), 10, 1,

                        bottomOffset, 5);



                subMenu = new ScrollableList(screenWidth - 2 * layoutX, subMenuHeight);



                subMenu.setGap(10);



                frameCounter += 2;



                break;



            case 2:

                // Applies the language picked on the first-run screen.
                setLanguage(mainMenu.getSelectedText());

                break;



            case 5:

                // Frees the splash image once the title screen is left.
                freeImage(0);

                backgroundSprite = null;

                break;



            case 7:

                // Restores the menu size that onStateEnter(7) changed and passes the theme to
                // gameModel.exitGame.
                mainMenu.setSize(screenWidth - 2 * layoutX, layoutBottom - layoutTop);

                gameModel.exitGame(themeIndex);



                if (soundOn) {

                    playMusic(0);

                }

                break;



            case 18:

                // Unless cancelled with mode 2, saves record 2 and rewrites record 1 with the same
                // load(1, true) call loadDefaults uses.
                if (pendingMode != 2) {

                    gameModel.save(2,false);

                    frameCounter += 2;

                    gameModel.load(1, true);

                    gameModel.save(1,false);

                    frameCounter += 2;

                }

                break;



            case 19:

            case 20:

            case 21:

            case 22:

            case 23:

            case 24:

            case 25:

            case 26:

            case 27:

            case 28:

            case 29:

            case 30:

            case 33:

            case 36:

            case 43:

            case 44:

            case 46:

            case 48:

            case 49:

            case 120:

            case 126:

            case 127:

            case 129:

                // Leaving the language list with mode 1 applies the selection, and leaving menu 19
                // stores the selected position as gameMode.
                if (menuId==36 && pendingMode==1) {

                    setLanguage(mainMenu.getSelectedText());

                } else if (menuId==19) {

                    gameMode = mainMenu.getSelectedIndex();

                }



                // Going back with mode 2 selects, in the parent, the option that opened the menu
                // being left; leaving 33 selects index 2 of menu 20. Otherwise the next menu
                // starts at its first option.
                if (pendingMode == 2) {

                    defaultOptionIndex = findOptionIndex(actionId);

                } else {

                    defaultOptionIndex = 0;

                }



                // Starting a level from the list keeps that level selected.
                if (menuId==127 && pendingActionId==81) {

                    defaultOptionIndex=mainMenu.getSelectedIndex();

                }



                // Leaving 126 selects the current theme, which matches its position in menu 30.
                if (menuId==126) {

                    defaultOptionIndex=themeIndex;

                }

                break;



            case 82:

                // Mode 2 from the in-game menu restarts the same level.
                if (pendingMode == 2) {

                    gameModel.startGame(gameMode, themeIndex, levelIndex);

                }

                break;



            case 86:

                freeImage(1);

                logoSprite = null;

                break;



            case 87:

                freeImage(6);

                logoSprite = null;

                break;



            case 111:

                // Answer to dialog 111: mode 1 turns sound on and mode 2 turns it off.
                if (pendingMode == 1) {

                    soundOn = true;

                } else {

                    soundOn = false;

                }

                break;



            case 112:

                // Returning from dialog 112 reselects option 35 in menu 33 (index 0), and mode 1
                // rewrites and reloads all default records.
                defaultOptionIndex = findOptionIndex(35);

                if (pendingMode == 1) {

                    saveDefaults();

                    loadDefaults();

                }

                break;



            case 113:

                // Returning from 113 reselects option 34 in menu 20 (index 5).
                defaultOptionIndex = findOptionIndex(34);

                break;

        }

    }



    /**
     * Runs between the exit and entry hooks. Its one case handles re-entering action 81 from 81,
     * which update asks for after a won level: it moves to the next level, starts it and saves
     * record 1.
     */
    private void onStateUpdate(int menuId) {

        switch (menuId) {

            case 81:

                switch (pendingActionId) {

                    case 81:

                        levelIndex++;

                        gameModel.startGame(gameMode, themeIndex, levelIndex);

                        frameCounter += 4;

                        gameModel.save(1, false);

                        break;

                }

                break;

        }

    }



    /**
     * Draws the current screenId. The whole body is inside a try, so a failing draw only prints
     * its stack trace. Screens 1 and 10 are blank, and screen 0 shows the loading label.
     */
    public final void paint(Graphics graphics) {

        try {

            switch (screenId) {

                case 0:

                    // 16777215 is 0xFFFFFF, white.
                    graphics.setColor(16777215);

                    graphics.fillRect(0, 0, screenWidth, screenHeight);



                    loadingLabel.setPosition(screenWidth >> 1, screenHeight >> 1);

                    loadingLabel.update(frameCounter, null);

                    loadingLabel.paint(graphics);



                    break;



                case 1:

                case 10:

                    graphics.setColor(16777215);

                    graphics.fillRect(0, 0, screenWidth, screenHeight);

                    break;



                case 2:

                    graphics.setColor(16777215);

                    graphics.fillRect(0, 0, screenWidth, screenHeight);

                    mainMenu.setPosition(layoutX, layoutTop);

                    mainMenu.paint(graphics);

                    navSprite.setFrame(0);

                    navSprite.setPosition(0, screenHeight - navSprite.getHeight());

                    navSprite.paint(graphics);

                    break;



                case 3:

                    switch (actionId) {

                        case 111:

                        case 114:

                            graphics.setColor(16777215);

                            graphics.fillRect(0, 0, screenWidth, screenHeight);

                            graphics.setColor(0);

                            break;



                        case 112:

                        case 113:

                        case 130:

                        case 131:

                            graphics.setColor(16777215);

                            graphics.fillRect(0, 0, screenWidth, screenHeight);

                            graphics.setColor(0);

                            break;

                    }



                    // Lines start a third of the way down the screen, one font height apart,
                    // centred on centerX.
                    for (int idx = 0; idx < messageLines.length; idx++) {

                        String line = messageLines[idx];

                        int y = screenHeight / 3 + idx * font.getHeight();

                        graphics.setFont(font);

                        graphics.drawString(line, centerX, y, Graphics.HCENTER | Graphics.TOP);

                    }



                    // Frame 0 at the bottom left and frame 1 at the bottom right mark the key-19
                    // and key-20 tap areas pointerPressed uses.
                    navSprite.setFrame(0);

                    navSprite.setPosition(0, screenHeight - navSprite.getHeight());

                    navSprite.paint(graphics);

                    navSprite.setFrame(1);

                    navSprite.setPosition(screenWidth - navSprite.getWidth(),

                            screenHeight - navSprite.getHeight());

                    navSprite.paint(graphics);

                    break;



                case 4: {

                    graphics.setColor(16777215);

                    graphics.fillRect(0, 0, screenWidth, screenHeight);



                    logoSprite.setFrame(0);

                    logoSprite.setPosition(screenWidth - logoSprite.getWidth() >> 1,

                            (screenHeight - logoSprite.getHeight()) / 3);

                    logoSprite.paint(graphics);



                    // White stripes grow with the progress to fade the logo out.
                    graphics.setColor(16777215);

                    // Example: screenHeight 320 gives 16-pixel bands. At 50% each band is half
                    // covered, and at 100% the 21 bands cover 336 pixels, the whole screen.
                    int h = screenHeight / 20;

                    for (int idx = 0; idx < 21; idx++) {

                        graphics.fillRect(0, idx * h, screenWidth, h * progressPercent / 100);

                    }



                    break;

                }



                case 5:

                    graphics.setColor(3604480);

                    graphics.fillRect(0, 0, screenWidth, screenHeight);

                    backgroundSprite.paint(graphics);



                    if (blinkOn) {

                        graphics.setColor(16776960);

                    } else {

                        graphics.setColor(0);

                    }



                    // Title text starts a twentieth of the way down, e.g. at 16 on a 320-pixel
                    // screen.
                    drawWrappedText(graphics, strings[26], screenWidth / 2,

                            (screenHeight << 1) / 40, Graphics.HCENTER | Graphics.TOP, 1);

                    break;



                case 6:

                    GameModel.fillBackground(graphics);

                    mainMenu.setPosition(layoutX, layoutTop);



                    // Panel behind the menu, extending 9 pixels above and below the list.
                    fillGradient(graphics, mainMenu.getX(),

                            mainMenu.getY() - 9,

                            mainMenu.getWidth(),

                            mainMenu.getHeight() + 18,

                            16508586, 16764006, 10, 10, true);



                    graphics.setColor(14389033);

                    graphics.drawRect(mainMenu.getX(), mainMenu.getY() - 9,

                            mainMenu.getWidth(),

                            mainMenu.getHeight() + 18);



                    // On the ranking menu the player's row gets its own highlight, clipped to the
                    // list's content area, with a star at each end. The clip is restored before
                    // the list and the nav sprite are drawn over it.
                    if (actionId == 22) {

                        int selectedX = mainMenu.getItem(highlightedRow).getX();

                        // scrollY shifts the row by the list's scroll offset, and the highlight
                        // starts 2 pixels higher.
                        int selectedY = mainMenu.scrollY

                                + mainMenu.getItem(highlightedRow).getY() - 2;

                        int selectedW = mainMenu.getItem(highlightedRow).getWidth();

                        int selectedH = mainMenu.getItem(highlightedRow).getHeight();



                        int prevClipX = graphics.getClipX();

                        int prevClipY = graphics.getClipY();

                        int prevClipW = graphics.getClipWidth();

                        int prevClipH = graphics.getClipHeight();



                        graphics.setClip(mainMenu.getContentX(), mainMenu.getContentY(),

                                mainMenu.getItemWidth() + 1,

                                mainMenu.getViewHeight() + 1);

                        fillGradient(graphics, selectedX, selectedY, selectedW, selectedH, 16766025, 14921799, 10, 10, true);

                        fillGradient(graphics, selectedX, selectedY, selectedW, selectedH / 2 + 1, 15252786, 14265137, 10, 10, true);



                        graphics.setColor(9659137);

                        graphics.drawRect(selectedX, selectedY, selectedW, selectedH);



                        iconSprite.setPosition(selectedX + 3, selectedY + 1);

                        iconSprite.paint(graphics);

                        iconSprite.setPosition(selectedX + selectedW-iconSprite.getWidth()-3, selectedY + 1);

                        iconSprite.paint(graphics);



                        graphics.setClip(prevClipX, prevClipY, prevClipW, prevClipH);

                        mainMenu.paint(graphics);



                        navSprite.setPosition(screenWidth - navSprite.getWidth(),

                                screenHeight - navSprite.getHeight());

                        navSprite.setFrame(2);

                        navSprite.paint(graphics);



                        break;

                    }



                    mainMenu.paint(graphics);



                    switch (actionId) {

                        case 28:

                        case 29:

                            subMenu.setPosition(layoutX, layoutTop);

                            subMenu.paint(graphics);

                            break;

                    }



                    // The left nav frame (key 19) appears only on list menus, not on text pages.
                    switch (actionId) {

                        case 19:

                        case 20:

                        case 21:

                        case 23:

                        case 30:

                        case 31:

                        case 32:

                        case 33:

                        case 36:

                        case 40:

                        case 43:

                        case 44:

                        case 46:

                        case 49:

                        case 120:

                        case 126:

                        case 127:

                            navSprite.setPosition(0, screenHeight - navSprite.getHeight());

                            navSprite.setFrame(0);

                            navSprite.paint(graphics);

                            break;

                    }



                    // Every screen-6 menu except 20 and 40 gets the back frame at the bottom
                    // right.
                    if (!(actionId == 20) && actionId != 40) {

                        navSprite.setPosition(screenWidth - navSprite.getWidth(),

                                screenHeight - navSprite.getHeight());

                        navSprite.setFrame(2);

                        navSprite.paint(graphics);

                        break;

                    } else {

                        return;

                    }

                case 7:

                    gameModel.renderFrame(graphics);



                    switch (actionId) {

                        case 81:

                            // Frame 3 shows when key 19 can open the in-game menu, frame 0
                            // otherwise.
                            if (gameModel.canOpenMenu()) {

                                navSprite.setPosition(0, screenHeight - navSprite.getHeight());

                                navSprite.setFrame(3);

                                navSprite.paint(graphics);

                                return;

                            } else {

                                navSprite.setPosition(0, screenHeight - navSprite.getHeight());

                                navSprite.setFrame(0);

                                navSprite.paint(graphics);

                                return;

                            }



                        case 82:

                            // The in-game menu is centred and drawn over the game frame, with the
                            // same panel as screen 6.
                            mainMenu.setPosition((screenWidth - mainMenu.getWidth()) / 2,

                                    (screenHeight - mainMenu.getHeight()) / 2);

                            fillGradient(graphics, mainMenu.getX(),

                                    mainMenu.getY() - 9,

                                    mainMenu.getWidth(),

                                    mainMenu.getHeight() + 18,

                                    16508586, 16764006, 10, 10, true);



                            graphics.setColor(14389033);

                            graphics.drawRect(mainMenu.getX(), mainMenu.getY() - 9,

                                    mainMenu.getWidth(),

                                    mainMenu.getHeight() + 18);



                            mainMenu.paint(graphics);



                            navSprite.setPosition(0, screenHeight - navSprite.getHeight());

                            navSprite.setFrame(0);

                            navSprite.paint(graphics);



                            navSprite.setPosition(screenWidth - navSprite.getWidth(),

                                    screenHeight - navSprite.getHeight());

                            navSprite.setFrame(2);

                            navSprite.paint(graphics);



                            break;

                    }



                    break;

                case 18:

                    GameModel.fillBackground(graphics);

                    mainMenu.paint(graphics);

                    textInput.paint(graphics);



                    break;



                case 8:

                    graphics.setColor(0xffffff);

                    graphics.fillRect(0, 0, screenWidth, screenHeight);

                    graphics.setColor(0x000000);

                    // The pause screen shows strings[10], with frame 0 in the corner for key 19.
                    drawWrappedText(graphics, strings[10], centerX, screenHeight / 3, Graphics.HCENTER | Graphics.TOP, 1);



                    navSprite.setFrame(0);

                    navSprite.setPosition(1, (screenHeight - navSprite.getHeight()) - 1);

                    navSprite.paint(graphics);



                    break;



                case 9:

                    graphics.setColor(0xffffff);

                    graphics.fillRect(0, 0, screenWidth, screenHeight);



                    return;

            }

        } catch (Exception e) {

            e.printStackTrace();

        }

    }



    /**
     * Turns taps into key codes: the bottom-left nav area gives key 19 and the bottom-right gives
     * key 20, while menu rows select or confirm. Most paths go through keyPressed, so outside
     * screen 7 the key is queued for update; screens 8 and 18 call handleKey directly.
     */
    protected final void pointerPressed(int pointerX, int pointerY) {

        switch (screenId) {

            case 3:

                // With 30x31 frames and touchSlop 10 on a 320-pixel screen, the left area is x <
                // 40 and y > 279. Screens 2 and 6 use no slop in height, so there it is y > 289.
                if ((pointerX >= 0) && (pointerX < navSprite.getWidth() + touchSlop)

                        && (pointerY <= screenHeight)

                        && (pointerY > (screenHeight - navSprite.getHeight() - touchSlop))) {

                    keyPressed(19);

                }

                if (pointerX > screenWidth -navSprite.getWidth()-touchSlop

                        && (pointerX <= screenWidth) && (pointerY <= screenHeight)

                        && (pointerY > (screenHeight - navSprite.getHeight()-touchSlop))) {

                    keyPressed(20);

                }

                break;



            case 5:

                keyPressed(19);

                break;



            case 2:

                if ((pointerX >= 0) && (pointerX < navSprite.getWidth() + touchSlop)

                        && (pointerY <= screenHeight)

                        && (pointerY > (screenHeight - navSprite.getHeight()))) {

                    keyPressed(19);

                } else if ((pointerX > 0) && (pointerX < screenWidth)

                        && (pointerY >= layoutTop) && (pointerY <= layoutBottom)) {

                    // A tap inside the menu band selects that row and confirms it at once.
                    mainMenu.handlePointerPressed(pointerX, pointerY);

                    keyPressed(19);

                }

                break;



            case 6:

                if ((pointerX >= 0) && (pointerX < navSprite.getWidth() + touchSlop)

                        && (pointerY <= screenHeight)

                        && (pointerY > (screenHeight - navSprite.getHeight()))) {

                    keyPressed(19);

                } else if (pointerX > screenWidth -navSprite.getWidth()-touchSlop

                        && (pointerX <= screenWidth) && (pointerY <= screenHeight)

                        && (pointerY > (screenHeight - navSprite.getHeight()))) {

                    keyPressed(20);

                } else{

                    // A tap on the row already selected confirms it; any other row is only
                    // selected, so choosing by touch takes two taps.
                    int idx=mainMenu.indexAt(pointerY);

                    if (idx==mainMenu.getSelectedIndex()) {

                        keyPressed(19);

                    } else {

                        mainMenu.handlePointerPressed(pointerX, pointerY);

                    }

                }

                break;



            case 7:

                // While the in-game menu is open, taps go to it; otherwise taps outside the
                // corners go to gameModel.
                if (inSubMenu) {

                    if ((pointerX >= 0) && (pointerX < navSprite.getWidth()+touchSlop)

                            && (pointerY <= screenHeight)

                            && (pointerY > (screenHeight - navSprite.getHeight()))) {

                        keyPressed(19);

                        break;

                    } else if (pointerX > screenWidth -navSprite.getWidth()

                            && (pointerY > (screenHeight - navSprite.getHeight()))) {

                        keyPressed(20);

                        break;

                    } else {

                        int idx=mainMenu.indexAt(pointerY);

                        if (idx==mainMenu.getSelectedIndex()) {

                            keyPressed(19);

                        } else {

                            mainMenu.handlePointerPressed(pointerX, pointerY);

                        }

                    }

                } else if ((pointerX >= 0) && (pointerX < navSprite.getWidth()+touchSlop)

                        && (pointerY <= screenHeight)

                        && (pointerY > (screenHeight - navSprite.getHeight()))) {

                    keyPressed(19);

                } else if (pointerX > screenWidth -navSprite.getWidth()

                        && (pointerY > (screenHeight - navSprite.getHeight()))) {

                    keyPressed(20);

                } else {

                    gameModel.pointerPressed(pointerX, pointerY);

                }

                break;



            case 8:

                // The pause and name screens skip both the queue and the slop.
                if ((pointerX < navSprite.getWidth()) && (pointerY >

                        screenHeight - navSprite.getHeight())) {

                    handleKey(19, 0);

                }

                break;



            case 18:

                if ((pointerX < navSprite.getWidth()) && (pointerY >

                        screenHeight - navSprite.getHeight())) {

                    handleKey(19, 0);

                } else if ((pointerX > screenWidth -navSprite.getWidth()) && (pointerY >

                        screenHeight - navSprite.getHeight())) {

                    handleKey(20, 0);

                } else {

                    switch (actionId) {

                        case 128:

                            textInput.pointerPressed(pointerX, pointerY);

                            break;

                    }

                }

                break;

        }

    }



    /**
     * Drags reach only the game and the name field.
     */
    protected final void pointerDragged(int pointerX, int pointerY) {

        switch (screenId) {

            case 7:

                gameModel.pointerDragged(pointerX, pointerY);

                break;



            case 18:

                switch (actionId) {

                    case 128:

                        textInput.pointerDragged(pointerX, pointerY);

                        break;

                }

                break;

        }

    }



    protected final void pointerReleased(int pointerX, int pointerY) {

        switch (screenId) {

            case 2:

            case 6:

                // On menu screens a release passes its position to the list's drag handler.
                mainMenu.handlePointerDragged(pointerX, pointerY);

                break;



            case 7:

                if (inSubMenu) {

                    mainMenu.handlePointerDragged(pointerX, pointerY);

                } else {

                    gameModel.pointerReleased(pointerX, pointerY);

                }

                break;

            case 18:
                switch (actionId) {
                    case 128:
                        textInput.pointerReleased(pointerX, pointerY);
                        break;
                }
                break;

        }

    }



    /**
     * In game the press is handled at once; elsewhere it replaces any press still queued and waits
     * for update.
     */
    public final void keyPressed(int keyCode) {

        switch (screenId) {

            case 7:

                hasQueuedInput = false;

                handleKey(keyCode, 0);

                break;



            default:

                hasQueuedInput = true;

                queuedPress = keyCode;

                break;

        }

    }



    /**
     * Same as keyPressed, but for the release slot and event 1.
     */
    public final void keyReleased(int keyCode) {

        switch (screenId) {

            case 7:

                hasQueuedInput = false;

                handleKey(keyCode, 1);

                break;



            default:

                hasQueuedInput = true;

                queuedRelease = keyCode;

                break;

        }

    }



    /**
     * Same as keyPressed, but for the repeat slot and event 2.
     */
    public final void keyRepeated(int keyCode) {

        switch (screenId) {

            case 7:

                hasQueuedInput = false;

                handleKey(keyCode, 2);

                break;



            default:

                hasQueuedInput = true;

                queuedRepeat = keyCode;

                break;

        }

    }



    /**
     * Loads records 1 to 7 with the second argument true; each step advances the loading progress.
     */
    private void loadDefaults() {

        gameModel.load(1, true);

        frameCounter++;

        gameModel.load(2, true);

        frameCounter++;

        gameModel.load(3, true);

        frameCounter += 2;

        gameModel.load(4, true);

        frameCounter += 2;

        gameModel.load(5, true);

        frameCounter += 2;

        gameModel.load(6, true);

        frameCounter += 2;

        gameModel.load(7, true);

        frameCounter += 2;

    }



    /**
     * Writes record 0 (the language) and records 1 to 7 with the second argument true.
     * onStateExit(1) and onStateExit(112) follow it with loadDefaults.
     */
    private void saveDefaults() {

        saveLanguage();



        gameModel.save(1, true);

        frameCounter++;

        gameModel.save(2, true);

        frameCounter++;

        gameModel.save(3, true);

        frameCounter += 2;

        gameModel.save(4, true);

        frameCounter += 2;

        gameModel.save(5, true);

        frameCounter += 2;

        gameModel.save(6, true);

        frameCounter += 2;

        gameModel.save(7, true);

        frameCounter += 2;

    }



    /**
     * Stored as decimal text, e.g. 9 as "9", and read back by loadRecordInt(0).
     */
    private static void saveLanguage() {

        saveRecord(String.valueOf(languageId), 0);

        frameCounter++;

    }



    /**
     * Does nothing before onStateExit(1) has created gameModel.
     */
    private void setGamePaused(boolean value) {

        if (gameModel != null) {

            gameModel.setPaused(value);

        }

    }



    /**
     * name must be one of the five registered names. Nothing happens when the language is
     * unchanged; otherwise the strings, menu style and loading text are refreshed and record 0 is
     * saved.
     */
    private void setLanguage(String name) {

        int newId = ((Integer) languageIdByName.get(name)).intValue();



        if (newId != languageId) {

            languageId = newId;

            languageIndex = newId;



            loadLanguageStrings();



            menuStyle = new MenuStyle(26, getAccentImage(), 0);



            loadingLabel.update(0, strings[19]);



            saveLanguage();

        }

    }



    /**
     * Updates the option label at index in place instead of rebuilding the menu. It then switches
     * music: track 0 on menu screen 6, the theme track elsewhere, or a stop with -1.
     */
    private void setSoundOn(boolean on, int index) {

        soundOn = on;

        ScrollableList menu = mainMenu;

        String text = new StringBuffer().append(strings[3]).append(" ").append(soundOn ? strings[16] : strings[17]).toString();



        // An index out of range, or an option without items, leaves the labels unchanged.
        if ((index >= 0) && (index < menu.getItems().length)) {

            MenuOption optionAtIndex = menu.getItem(index);

            if (0 < optionAtIndex.getItems().length) {

                optionAtIndex.getItem(0).setText(text);

            }

        }



        if (soundOn) {

            if (screenId == 6) {

                playMusic(0);

            } else {

                playMusic(GameModel.themeIndex + 1);

            }

        } else {

            playMusic(-1);

        }

    }



    /**
     * menuId must be registered. The texts follow the registration order, so option i runs
     * actions[i].
     */
    private String[] getOptionTexts(int menuId) {

        int[] actions = (int[]) actionMenus.get(new Integer(menuId));

        String[] options = new String[actions.length];

        for (int idx = 0; idx < actions.length; idx++) {

            options[idx] = getMenuText(actions[idx]);

        }



        return options;

    }



    /**
     * index must lie within the menu's list; returns -1 when menuId is not a registered menu.
     */
    private int getActionIndex(int menuId, int index) {

        int[] actions = (int[]) actionMenus.get(new Integer(menuId));

        if (actions == null) {

            return -1;

        }



        return actions[index];

    }



    private int findActionIndex(int menuId) {

        Integer parent = (Integer) actionParents.get(new Integer(menuId));



        if (parent == null) {

            return -1;

        }



        return parent.intValue();

    }



    /**
     * Position of id in its parent's list: 0 when id has no parent, and -1 only if the parent's
     * list no longer holds it. Example: 33 sits at index 2 of menu 20.
     */
    private int findOptionIndex(int id) {

        int actionIndex = findActionIndex(id);

        if (actionIndex == -1) {

            return 0;

        }



        int[] actions = (int[]) actionMenus.get(new Integer(actionIndex));



        for (int idx = 0; idx < actions.length; idx++) {

            if (actions[idx] == id) {

                return idx;

            }

        }



        return -1;

    }



    /**
     * Replaces any list already stored for menuId and points each listed action back at it; an
     * action listed under two menus keeps the later one as its parent.
     */
    private void registerMenu(int menuId, int[] actions) {

        Integer menuKey = new Integer(menuId);

        if (actionMenus.containsKey(menuKey)) {

            actionMenus.remove(menuKey);

        }



        actionMenus.put(new Integer(menuId), actions);



        for (int idx = 0; idx < actions.length; idx++) {

            int actionIndex = actions[idx];

            Integer actionKey = new Integer(actionIndex);

            if (actionParents.containsKey(actionKey)) {

                actionParents.remove(actionKey);

            }



            actionParents.put(new Integer(actionIndex), new Integer(menuId));

        }

    }



    /**
     * One tick: drains the queued keys, then either applies a scheduled transition or advances the
     * current screen, and last turns a media event into the pause screen.
     */
    public final void update() {

        if (hasQueuedInput) {

            // Each slot is reset to 998877 before handleKey runs, so a key queued during that call
            // is kept for the next tick.
            if (queuedPress != 998877) {

                int key = queuedPress;

                queuedPress = 998877;

                handleKey(key, 0);

            }



            if (queuedRelease != 998877) {

                int key = queuedRelease;

                queuedRelease = 998877;

                handleKey(key, 1);

            }



            if (queuedRepeat != 998877) {

                int key = queuedRepeat;

                queuedRepeat = 998877;

                handleKey(key, 2);

            }

        }



        // A pending transition takes the place of the screen's own tick for this update.
        if (transitionPending) {

            changeState(transitionScreenId, transitionActionId, transitionMode, transitionReplace);

        } else {

            switch (screenId) {

                case 1:

                    // A first run opens the language list; later runs go straight to sound dialog
                    // 111.
                    if (firstRun) {

                        changeState(2, 0, 1,true);

                    } else {

                        changeState(3, 111, 2,true);

                    }

                    break;



                case 10:

                    if (lastTickTime > 0L) {

                        changeState(1, 0, 1,false);

                    }

                    break;



                case 4:

                    // Example: action 86 holds the logo for 2000 ms and then fades it. 250 ms into
                    // the fade progressPercent is 25; after 1000 ms, 86 moves to 87, which in turn
                    // leads to title screen 5.
                    if (progressRunning) {

                        if (System.currentTimeMillis() - animStartTime > 1000L) {

                            if (actionId == 86) {

                                changeState(4, 87, 1, false);

                            } else {

                                changeState(5, 0, 1,false);

                            }

                        } else {

                            progressPercent = (int) ((System.currentTimeMillis() - animStartTime) * 100L) / 1000;

                        }

                    } else if (System.currentTimeMillis() - progressStartTime > progressDuration) {

                        animStartTime = System.currentTimeMillis();

                        progressRunning = true;

                    }

                    break;



                case 5:

                    if (++animFrame >= 5) {

                        animFrame = 0;

                        blinkOn = !blinkOn;

                    }

                    break;



                case 7:

                    switch (actionId) {

                        case 81:

                            gameModel.update();



                            // A finished game in mode 2 returns to menu 21 with no tally and no
                            // unlock.
                            if (gameModel.isFinished()) {

                                // gameMode: mode 2 returns to menu 21 without
                                // recording a result. Mode 1 goes to the main menu. Mode 0 is the
                                // level sequence.
                                if (gameMode==2) {

                                    changeState(6, 21, 1,true);

                                    break;

                                }



                                gameModel.saveTally();



                                if (gameMode==0 && !gameModel.lost) {

                                    if (gameModel.isHighScore()) {

                                        gameModel.save(3,false);

                                        gameModel.load(3,false);

                                    }

                                    // Winning the newest unlocked level unlocks the next one:
                                    // difficulty 2 with 3 unlocked gives 4.
                                    if (gameModel.getDifficulty()+1==gameModel.unlockedLevels) {

                                        gameModel.unlockedLevels++;

                                        gameModel.save(1,false);

                                    }

                                }



                                if (gameMode==1) {

                                    changeState(6, 20, 1,true);

                                    break;

                                } else if (gameMode==0 && gameModel.lost) {

                                    changeState(6, 127, 2,true);

                                    break;

                                } else if (gameMode==0 && !gameModel.lost) {

                                    // Level index 19 is the last level, so winning it (19 + 1 >= 20)
                                    // leads to screen 129 instead of the next level.
                                    if (levelIndex + 1 >= 20) {

                                        changeState(6, 129, 1,true);

                                        break;

                                    } else {

                                        // Same screen and same action, so applyPendingState calls
                                        // onStateUpdate(81), which advances levelIndex.
                                        changeState(7, 81, 1,true);

                                        break;

                                    }

                                }

                            }

                            break;



                        case 82:

                            gameModel.update();

                            break;

                    }

                    break;



                case 18:

                    textInput.update();

                    break;

            }

        }



        // Checked after the screen tick, so the pause screen takes over from whatever state this
        // update left.
        if (deviceEventPending) {

            if (deviceEventPending) {

                pauseGame(8);

                deviceEventPending = false;

            }

        }

    }



    private void scheduleTransition(int screenId, int actionId, int mode, boolean replace) {

        transitionScreenId = screenId;

        transitionActionId = actionId;

        transitionMode = mode;

        transitionReplace = replace;

        // Set last, so the tick thread never sees the flag before the ids.
        transitionPending = true;

    }



    /**
     * immediate hides the change behind the loading screen: screenId becomes 0 and run performs
     * the hooks on a new thread. Since screenId is 0 by then, applyPendingState calls both exit
     * and both entry hooks unless the action id stays the same. Otherwise the hooks run here and
     * the new ids are set afterwards.
     */
    private void changeState(int newScreenId, int newActionId, int newMode, boolean immediate) {

        if (immediate) {

            frameCounter = 0;

            previousScreenId = screenId;



            screenId = 0;



            pendingScreenId = newScreenId;

            pendingActionId = newActionId;

            previousActionId = actionId;

            pendingMode = newMode;



            // The state change runs in the background while the loading screen is shown.
            workerThread = new Thread(this);

            workerThread.start();

        } else {

            pendingScreenId = newScreenId;

            previousScreenId = screenId;

            pendingActionId = newActionId;

            previousActionId = actionId;

            pendingMode = newMode;

            // The hooks run while screenId and actionId still hold the old values, which exit
            // hooks such as findOptionIndex(actionId) depend on.
            applyPendingState();

            screenId = pendingScreenId;



            actionId = newActionId;

        }



        // Cleared so that update does not apply the same transition again.
        transitionPending = false;

    }



    /**
     * Chooses which hooks run. The same non-zero action means an in-place update; a new screen
     * exits the old action and screen and enters the new screen and action. Otherwise only the
     * actions change, e.g. 20 to 33 on screen 6 exits 20, updates 20 and enters 33.
     */
    private void applyPendingState() {

        if (actionId != 0 && actionId == pendingActionId) {

            onStateUpdate(previousActionId);

        } else if (screenId != pendingScreenId){

            onStateExit(previousActionId);

            onStateExit(previousScreenId);

            onStateUpdate(previousScreenId);

            onStateEnter(pendingScreenId);

            onStateEnter(pendingActionId);

        } else {

            onStateExit(previousActionId);

            onStateUpdate(previousActionId);

            onStateEnter(pendingActionId);

        }

    }



    /**
     * Worker body for immediate transitions: it runs the hooks, shows full progress for 600 ms,
     * then switches to the new ids, which ends the loading screen.
     */
    public final void run() {

        applyPendingState();



        frameCounter = 100;

        try {

            Thread.sleep(600L);

        } catch (InterruptedException e) {

            e.printStackTrace();

        }



        screenId = pendingScreenId;

        actionId = pendingActionId;

        workerThread = null;

    }



    /**
     * Saves the current screen, action and track, stops the music, cancels any scheduled
     * transition and shows screen 8; key 19 there restores the saved state.
     */
    public final void pauseGame(int menuId) {

        savedScreenId = screenId;

        savedActionId = actionId;

        savedTrackId = currentTrack;



        if (soundOn) {

            playMusic(-1);

        }



        transitionPending = false;

        screenId = 8;



        setGamePaused(true);

    }



    /**
     * Writes data as record index + 1, because RMS record ids start at 1. A record is appended
     * only when index is past the end, so writes must fill the indices in order. On failure the
     * error is printed, the store is closed and the data is lost.
     */
    public static void saveRecord(String data, int index) {

        RecordStore rs = null;



        try {

            // Opened and closed on each call; true creates the store if it is missing.
            rs = RecordStore.openRecordStore("RMS_DATA", true);



            int records = rs.getNumRecords();



            byte[] bytes = data.getBytes();



            // Example: with 2 records, index 2 appends record 3 and index 1 overwrites record 2.
            if (index + 1 > records) {

                rs.addRecord(bytes, 0, bytes.length);

            } else {

                rs.setRecord(index + 1, bytes, 0, bytes.length);

            }



            rs.closeRecordStore();

        } catch (RecordStoreException rse) {

            rse.printStackTrace();

            if (rs != null) {

                try {

                    rs.closeRecordStore();

                } catch (RecordStoreException e) {

                    e.printStackTrace();

                }

            }

        }

    }



    /**
     * Reads record index + 1 as text in the platform's default encoding. Returns null when the
     * store holds fewer records, the record is empty or opening fails.
     */
    public static String loadRecord(int index) {

        String result = null;



        try {

            RecordStore rs = RecordStore.openRecordStore("RMS_DATA", true);



            if (index + 1 <= rs.getNumRecords()) {

                byte[] bytes;



                if ((bytes = rs.getRecord(index + 1)) != null) {

                    result = new String(bytes);

                }

            }



            rs.closeRecordStore();

        } catch (RecordStoreException e) {

            e.printStackTrace();

        }



        return result;

    }



    /**
     * Returns 0 when the record is missing or not a number; "9" gives 9.
     */
    public static int loadRecordInt(int index) {

        String data = loadRecord(index);



        if (data == null) {

            return 0;

        }



        try {

            return Integer.parseInt(data);

        } catch (NumberFormatException e) {

            e.printStackTrace();

        }



        return 0;

    }



    /**
     * Fills maxDivisions horizontal bands from y downward, each height/divisions tall, moving the
     * colour from startColor toward endColor by one step per band. Callers pass 10 and 10, so the
     * last band is nine tenths of the way and endColor itself is never drawn.
     */
    public static void fillGradient(Graphics graphics, int x, int y,

                                    int width, int height, int startColor,

                                    int endColor, int divisions, int maxDivisions,

                                    boolean alignTop) {

        int startRed = (startColor >> 16) & 0xff;

        int startGreen = (startColor >> 8) & 0xff;

        int startBlue = startColor & 0xff;

        int endRed = (endColor >> 16) & 0xff;

        int endGreen = (endColor >> 8) & 0xff;

        int endBlue = endColor & 0xff;



        // Fixed-point (10 bit) band positions and colour steps.
        int posY = y << 10;

        // Example: height 100 with divisions 10 gives stepH 10240, which is 10 pixels in 10-bit
        // fixed point.
        int stepH = (height << 10) / divisions;



        for (int i = 0; i < maxDivisions; i++) {

            // Band i moves each channel i/divisions of the way: start red 200, end red 100 and i 5
            // give 200 - 50 = 150.
            int red = startRed + ((i * (endRed - startRed)) << 10) / (1024 * divisions);

            int green = startGreen + ((i * (endGreen - startGreen)) << 10) / (1024 * divisions);

            int blue = startBlue + ((i * (endBlue - startBlue)) << 10) / (1024 * divisions);



            graphics.setColor(red, green, blue);



            // Each band is one pixel taller than its step, so rounding leaves no gaps between
            // bands.
            graphics.fillRect(x, posY >> 10, width, (stepH >> 10) + 1);

            posY += stepH;

        }

    }



    /**
     * Wraps the text to screenWidth - 4 and draws the trimmed lines one font height apart, each
     * centred on x, from y downward.
     */
    private static void drawWrappedText(Graphics graphics, String text, int x,

                                        int y, int anchor, int align) {

        graphics.setFont(font);

        String[] lines = ScrollableList.wrapText(text, screenWidth - 4, font);



        int count = lines.length;

        for (int idx = 0; idx < count; idx++) {

            String line = lines[idx];

            graphics.drawString(line.trim(), x, y + idx * font.getHeight(), Graphics.HCENTER | Graphics.TOP);

        }

    }



    /**
     * File layout: an int count, then that many strings in DataInput UTF form. The path is
     * resolved as a class-path resource and must start with '/'.
     */
    private static String[] loadStrings(String path) throws IOException {

        InputStream rawIn = path.getClass().getResourceAsStream(path);

        DataInputStream in = new DataInputStream(rawIn);



        int count = in.readInt();

        String[] result = new String[count];

        for (int idx = 0; idx < count; idx++) {

            result[idx] = in.readUTF();

        }



        in.close();

        return result;

    }



    /**
     * Sets flags[index] only for valid image indices, so flags must be at least as long as
     * imageNames.
     */
    public static void markVisited(boolean[] flags, int index) {

        if (index < imageNames.length) {

            flags[index] = true;

        }

    }



    /**
     * Switches to track, or stops with -1. The old player is released first, and a new one is
     * created only while soundOn is true. currentTrack is updated either way so the track can be
     * resumed later. The new player loops forever and reports its events to Main.canvas.game.
     */
    public static void playMusic(int track) {

        try {

            if (currentTrack != -1) {

                try {

                    if (musicPlayer != null) {

                        musicPlayer.stop();

                        musicPlayer.deallocate();

                        musicPlayer.close();

                        musicPlayer = null;

                    }

                } catch (Exception e) {

                    e.printStackTrace();

                }

            }



            if (track == -1) {

                currentTrack = -1;

            } else {

                // Short wait after releasing the old player, before the next one opens.
                Thread.sleep(50L);



                int trackIndex = track;

                currentTrack = track;



                if (soundOn) {

                    try {

                        InputStream in = midiFiles.getClass().getResourceAsStream(

                                midiFiles[trackIndex]);



                        musicPlayer = Manager.createPlayer(in, "audio/midi");

                        musicPlayer.addPlayerListener(Main.canvas.game);

                        musicPlayer.realize();

                        musicPlayer.prefetch();

                        musicPlayer.setLoopCount(-1);



                        // Applies the volume field, on a 0 to 100 scale.
                        VolumeControl vc = (VolumeControl) ((Controllable) musicPlayer).getControl(

                                "VolumeControl");

                        vc.setLevel(volume);



                        musicPlayer.start();

                    } catch (MediaException e) {

                        e.printStackTrace();

                    } catch (Exception e) {

                        e.printStackTrace();

                    }

                }

            }



            musicBusy = false;

        } catch (InterruptedException e1) {

            e1.printStackTrace();

        } catch (Exception e2) {

            e2.printStackTrace();

        }

    }



    /**
     * Only raises deviceEventPending, so the screen change happens in update on the next tick
     * rather than in the player's event callback.
     */
    public final void playerUpdate(Player p, String event, Object eventData) {

        if (event == "stopped") {

            return;

        }



        try {

            if (event == "deviceUnavailable") {

                deviceEventPending = true;

            }



            if (event == "deviceAvailable") {

                deviceEventPending = true;

            }

        } catch (Exception e) {

            e.printStackTrace();

        }

    }



    /**
     * Builds the file name from the language code, e.g. id 9 gives /strings_fr.mas. On any failure
     * the error is printed and strings keeps its previous table.
     */
    private void loadLanguageStrings() {

        try {

            strings = loadStrings(new StringBuffer().append("/strings_").append(

                    (String) languageCodeById.get(

                            new Integer(languageId))).append(".mas").toString());



            // Replaces the first [Ver] in strings[34] with Main.version.
            strings[34] = replaceText(strings[34], "[Ver]", Main.version);

        } catch (Exception e) {

            e.printStackTrace();

        }

    }



    /**
     * Frame size comes from imageSizes, and the reference pixel is the frame centre, e.g. 15,15
     * for the 30x31 nav frames.
     */
    public static Sprite loadSprite(int index) {

        Sprite sprite = new Sprite(ResourceLoader.loadImage(imageNames[index]),

                imageSizes[index][0], imageSizes[index][1]);



        sprite.setRefPixelPosition(sprite.getWidth() / 2,

                sprite.getHeight() / 2);



        return sprite;

    }



    /**
     * Releases the cached image for index.
     */
    public static void freeImage(int index) {

        ResourceLoader.freeImage(imageNames[index]);

    }



    /**
     * Replaces only the first match: "a[Ver]b[Ver]" with "X" gives "aXb[Ver]"; with no match the
     * text comes back unchanged.
     */
    public static String replaceText(String original, String search,

                                     String replacement) {

        int searchIndex = original.indexOf(search);

        StringBuffer buffer = new StringBuffer(original);



        if (searchIndex != -1) {

            buffer.delete(searchIndex, searchIndex + search.length());

            buffer.insert(searchIndex, replacement);

        }



        return buffer.toString();

    }



    /**
     * Maps a character code to a position in the current language's accent strip (getAccentImage).
     * Returns -1 when the strip has no glyph for the code or the language has no strip. Most
     * positions are shared by two codes, e.g. 196 and 228 both give 7 for language 1, and each
     * language numbers its positions separately.
     */
    public static int getGlyphIndex(int glyphCode) {

        switch (languageIndex) {

            case 1:

                switch (glyphCode) {

                    case 171:

                        return 1;



                    case 176:

                        return 4;



                    case 187:

                        return 3;



                    case 196:

                    case 228:

                        return 7;



                    case 201:

                    case 233:

                        return 5;



                    case 214:

                    case 246:

                        return 0;



                    case 220:

                    case 252:

                        return 6;



                    case 223:

                        return 2;



                    default:

                        return -1;

                }



            case 4:

                switch (glyphCode) {

                    case 171:

                        return 2;



                    case 187:

                        return 4;



                    case 192:

                    case 224:

                        return 8;



                    case 193:

                    case 225:

                        return 7;



                    case 200:

                    case 232:

                        return 0;



                    case 201:

                    case 233:

                        return 9;



                    case 204:

                    case 236:

                        return 5;



                    case 205:

                    case 237:

                        return 6;



                    case 210:

                    case 242:

                        return 1;



                    case 211:

                    case 243:

                        return 10;



                    case 217:

                    case 249:

                        return 11;



                    case 218:

                    case 250:

                        return 3;



                    default:

                        return -1;

                }



            case 5:

                switch (glyphCode) {

                    case 161:

                        return 5;



                    case 171:

                        return 0;



                    case 187:

                        return 3;



                    case 191:

                        return 4;



                    case 193:

                    case 225:

                        return 7;



                    case 201:

                    case 233:

                        return 8;



                    case 205:

                    case 237:

                        return 6;



                    case 209:

                    case 241:

                        return 2;



                    case 211:

                    case 243:

                        return 10;



                    case 218:

                    case 250:

                        return 1;



                    case 220:

                    case 252:

                        return 9;



                    default:

                        return -1;

                }



            case 9:

                switch (glyphCode) {

                    case 171:

                        return 2;



                    case 187:

                        return 5;



                    case 192:

                    case 224:

                        return 13;



                    case 194:

                    case 226:

                        return 10;



                    case 198:

                    case 230:

                        return 4;



                    case 199:

                    case 231:

                        return 3;



                    case 200:

                    case 232:

                        return 0;



                    case 201:

                    case 233:

                        return 6;



                    case 202:

                    case 234:

                        return 15;



                    case 203:

                    case 235:

                        return 8;



                    case 206:

                    case 238:

                        return 7;



                    case 207:

                    case 239:

                        return 1;



                    case 212:

                    case 244:

                        return 12;



                    case 217:

                    case 249:

                        return 16;



                    case 219:

                    case 251:

                        return 11;



                    case 220:

                    case 252:

                        return 14;



                    case 338:

                    case 339:

                        return 9;



                    default:

                        return -1;

                }



            default:

                break;

        }



        return -1;

    }

}
