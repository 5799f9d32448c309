/*
 * Runs one match of a turn-based ship-hunting game in which the player fires at opponentPiece and
 * a MazeBot picks the cells it fires at on playerPiece. startGame builds both Board objects, the
 * sprites and three ScrollableList panels, then update advances the static state machine once per
 * frame and renderFrame paints whatever that state shows. Key events are buffered through
 * handleKey(int, int) and run at the start of the next update, while pointer events act at once.
 * Shot types, tallies and bonus events feed computeScore. save and load keep progress and a 10 x
 * 10 hit tally in GameCanvas records, and exitGame must get the theme startGame used.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class GameModel {

    // --- Fields ---
    private int frameCount;
    /**
     * Set by startGame. MazeBot.startLevel receives it, computeScore multiplies by 1 + (difficulty
     * + 1) / 4, and isHighScore and the end prompts index strings with it.
     */
    private int difficulty;
    /**
     * Mode 2 starts in the pauseMenu sequence (state 26) and sends finished placement to state 33.
     * Mode 0 without a loss uses strings 93 and 109 on the end screens, and any other case uses
     * 155, 156 or 157.
     */
    private int mode;
    /**
     * Static so that the static fillBackground can read it. Values 0, 1 and 2 each select a
     * scenery set in createSprites, drawScene and exitGame, and any other value loads no scenery.
     */
    public static int themeIndex;
    private boolean paused = false;
    /**
     * Top-left of the bubble grid: a tenth of the screen width left of the screen and one screen
     * height above it, read from GameCanvas when the class is initialised.
     */
    private static int spawnBaseX;
    private static int spawnBaseY;
    /**
     * x, y offset pairs inside one bubble block. Four entries give two bubbles per block.
     */
    private static int[] spawnOffsets;
    /**
     * Number of bubble sprites createSprites makes. Blocks are laid out three across, 176 px
     * apart, and rows of blocks are 160 px apart.
     */
    private static int spawnCount;
    /**
     * Per-cell counts indexed like playerPiece.grid. load(7, ...) allocates it as 10 x 10, and
     * saveTally adds to it.
     */
    public static int[][] tallyGrid;
    /**
     * Set when the bot sinks every player ship, or by key 55. It switches the end prompt and
     * avatar frame and blocks the high-score path.
     */
    public boolean lost;
    /**
     * Written by isHighScore as (difficulty + 1) / 2 and kept under record key 3.
     */
    public static int rank;
    /**
     * Kept under record key 2. load turns a missing record into an empty string.
     */
    public static String playerName;
    /**
     * Kept under record key 1 and compared with difficulty + 1 in isHighScore.
     */
    public int unlockedLevels;
    /**
     * The board the player fires at. startGame places it two cells right of playerPiece and two
     * cells above it.
     */
    private Board opponentPiece;
    /**
     * The board the player places ships on and the MazeBot fires at.
     */
    private Board playerPiece;
    /**
     * Milliseconds spent in state 4 waiting for the player's shot. The HUD shows it through
     * formatTime, and computeScore is given it.
     */
    private long elapsedMillis = 0;
    private long frameTime = 0;
    /**
     * Start of the open waiting interval. 0 means none is open, so the next waiting frame in state
     * 4 opens one instead of adding time.
     */
    private long segmentStart = 0;
    /**
     * Flipped each time a pan in state 7 arrives. It is therefore false while state 4 waits after
     * the pan to the opponent board, and true while state 5 runs the bot's shots.
     */
    private boolean playerTurn;
    /**
     * Board origins captured in startGame before any scrolling. States 8 and 9 and
     * syncPlayerPosition measure every scroll from these fixed points.
     */
    private int homeX;
    private int homeY;
    private int targetX;
    private int targetY;
    /**
     * Counts pan steps in state 7 and is reset to 0 when a pan arrives.
     */
    private int stepCount;
    private short[] moveOrder = new short[0];
    /**
     * Sized to GameCanvas.imageNames.length in startGame and filled through markVisited.
     */
    private boolean[] visitedFlags;
    /**
     * End point of the current pan, set by state 8 or 9. State 7 stops once the moving board's
     * origin reaches or passes it.
     */
    private int limitX;
    private int limitY;
    /**
     * Static state-machine position read by update, renderFrame, the input handlers and getState.
     * isFinished reports states 10 and 37 as done.
     */
    private static int state;
    /**
     * Chooses the bot's next cell on playerPiece. State 3 binds it to both boards before play
     * starts.
     */
    private MazeBot pathFinder;
    /**
     * True while the bot keeps shooting in state 5. It is set when the player's type-3 shot hands
     * over the turn, and cleared when a bot shot lands on type 3.
     */
    private boolean moving;
    /**
     * Set at the top of every state 4 frame and cleared only where the turn waits or leaves. Keys
     * in states 4 and 5 are ignored while it is set.
     */
    private boolean busy;
    /**
     * Type of the cell just shot, or -1 for none. Type 3 leads to the aim-icon states 11 and 12,
     * and types 4 and 5 lead to the flame states 13 and 14.
     */
    private short lastCellType;
    private Sprite[] bubbleSprites;
    private Random random = null;
    private boolean firstMove;
    /**
     * Raised when a flame or smoke sequence ends, so that the next state 4 or 5 frame calls fireAt
     * on the cursor cell before anything else.
     */
    private boolean needsRecheck;
    /**
     * Set when the player fires and cleared as the shot resolves. While it is set, handleKey(int,
     * int) drops keys and taps no longer move the opponent cursor.
     */
    private boolean selectionActive;
    /**
     * One key buffered by handleKey(int, int) for the next update. Only the latest key is kept,
     * and pendingKey holds 998877 when the buffer is empty.
     */
    private boolean pendingKeyFlag;
    private int pendingKey;
    /**
     * Set when the bot's splash in state 17 finishes. State 5 consumes it to choose the aim or
     * flame follow-up.
     */
    private boolean endFlag;
    private Sprite[] starSprites;
    private Sprite[] leftSprites;
    private Sprite[] topSprites;
    private Sprite[] bottomSprites;
    private Sprite stoneSprite;
    private Sprite rightSprite;
    private Sprite islandSprite;
    private Sprite largeIslandSprite;
    private Sprite earthSprite;
    private Sprite moonSprite;
    private Sprite satelliteSprite;
    private Sprite footerSprite;
    /**
     * Height of the footer strip. The menus, the score sheet and the bob range all keep clear of
     * it.
     */
    private int footerHeight;
    private Sprite timeLabel;
    private Sprite moveLabel;
    private Sprite scoreLabel;
    private Sprite levelLabel;
    private Sprite overlaySprite;
    private Sprite avatarSprite;
    private Sprite dialogSprite;
    /**
     * Top-left corners of the two on-screen buttons painted from dialogSprite. pointerPressed
     * tests taps against these boxes.
     */
    private int dialogX;
    private int dialogY;
    private int dialog2X;
    private int dialog2Y;
    /**
     * Set when the bot sinks the last player ship. The next state 4 frame then jumps to the
     * flashing state 19.
     */
    private boolean autoPlay;
    private int tickCounter;
    /**
     * Counts layoutHud calls made while not paused. Blinking and label animation act on every
     * third count.
     */
    private int tickCount;
    private ScrollableList mainMenu;
    private ScrollableList resultMenu;
    private ScrollableList pauseMenu;
    private Sprite floatingSprite;
    /**
     * HUD text for elapsedMillis, refreshed by each unpaused layoutHud.
     */
    private String timeText;
    /**
     * Score-sheet value. While state 22 counts down it holds how far computeScore at the shrinking
     * time exceeds the real score, and then it holds the final score.
     */
    private long scoreValue;
    /**
     * Time shown on the score sheet. It starts at elapsedMillis in state 21 and drops by 1000 each
     * frame in state 22.
     */
    private long scoreCountdown;
    /**
     * Player shots fired.
     */
    private int moveTally;
    /**
     * Player shots on type 4 or 5. computeScore's accuracy is hitTally * 100 / goodTally.
     */
    private int hitTally;
    /**
     * Player shots on type 3.
     */
    private int goodTally;
    /**
     * Bot shots on type 4 or 5, counted in state 5. The perfect bonus needs it to be 0.
     */
    private int badTally;
    /**
     * Bot shots on type 3, counted in state 5. The perfect bonus needs it to be 10.
     */
    private int missTally;
    /**
     * Number of bonus events earned. Each adds 2500 to computeScore's sum before the divide by 5.
     */
    private int score;
    /**
     * Type of the player's previous shot, compared with the new one to grant event 2.
     */
    private short previousCellType;
    /**
     * Run of player shots that hit a ship. It is reset only when a shot lands on type 3, and
     * events 3 to 6 depend on it.
     */
    private int comboCount;
    /**
     * Type of the player's latest shot. It is refreshed after fireAt and after smoke, so the next
     * shot compares against the resolved cell.
     */
    private short cellType;
    /**
     * Set when a bot shot hits a ship, and kept until the player's next ship hit turns it into
     * event 10.
     */
    private boolean bonusPending;
    private short lastCellValue;
    /**
     * Event id shown by showResultText. Ids 7 and 8 lead to the end prompt after the result panel,
     * and -1 marks none.
     */
    private int lastEvent;
    /**
     * True when the player's latest shot earned at least one event. The states that finish the
     * shot then go to 24 instead of 4.
     */
    private boolean eventFlag;
    /**
     * Integer event ids still to be shown in resultMenu. Each player shot replaces it with a new
     * Vector, and state 24 pops from the front.
     */
    private Vector eventQueue;
    /**
     * Each of these three bonuses is granted at most once per match, and startGame clears them.
     */
    private boolean firstBonusGiven;
    private boolean secondBonusGiven;
    private boolean perfectBonusGiven;
    private Sprite eventSprite;
    /**
     * Blink flags for the four HUD values. drawHud skips a value while its flag is false.
     */
    private boolean timeVisible;
    private boolean movesVisible;
    private boolean levelVisible;
    private boolean scoreVisible;
    /**
     * Vertical range that floatingSprite bobs through, set in startGame from footerHeight and the
     * sprite's height.
     */
    private int bobMin;
    private int bobMax;
    private int bobY;
    private boolean bobDown;
    private Sprite citySprite;
    private Sprite lighthouseSprite;
    private String promptText;
    /**
     * Theme 2 star positions in pixels, built in createSprites from pickPoints with counts 10, 15
     * and 20.
     */
    private int[][] starPositionsA;
    private int[][] starPositionsB;
    private int[][] starPositionsC;
    /**
     * Base positions of earthSprite and moonSprite in theme 2. drawScene adds a fraction of
     * playerPiece's origin to them.
     */
    private int boardOriginX;
    private int boardOriginY;
    private int iconStepX;
    private int iconStepY;
    /**
     * Counts frames in state 2. Every tenth frame it flips playerPiece.rotateRequested and starts
     * again from 0.
     */
    private int blinkTick = 0;

    static {
        int[] steps = {0, 1, 2, 3, 4, 5, 6, 5, 4, 3, 2, 1};
        spawnBaseX = -GameCanvas.screenWidth / 10;
        spawnBaseY = -GameCanvas.screenHeight;
        // Parses as ((length / 2) * 3) << 2: four offsets give 2 pairs, times 3 is 6, shifted by 2
        // is 24 bubbles.
        spawnCount = (spawnOffsets = new int[]{24, 68, 122, 122}).length / 2 * 3 << 2;
        playerName = null;
    }


    /**
     * theme must be the themeIndex createSprites used. The freeImage ids match that variant's
     * loadSprite ids, and that variant's sprite arrays are indexed here, so a different value
     * touches null arrays. playerPiece and opponentPiece must exist, so call this only after
     * startGame.
     */
    public final void exitGame(int theme) {
        // Board sprites go first, then the ids loaded for every theme, then the theme's own set.
        playerPiece.releaseSprites(theme);
        opponentPiece.releaseSprites(theme);
        GameCanvas.freeImage(5);
        eventSprite = null;
        GameCanvas.freeImage(11);
        footerSprite = null;
        GameCanvas.freeImage(60);
        overlaySprite = null;
        switch (theme) {
            case 0:
                GameCanvas.freeImage(69);
                GameCanvas.freeImage(68);
                leftSprites[0] = null;
                leftSprites[1] = null;
                leftSprites = null;
                GameCanvas.freeImage(40);
                GameCanvas.freeImage(39);
                topSprites[0] = null;
                topSprites[1] = null;
                topSprites = null;
                GameCanvas.freeImage(42);
                GameCanvas.freeImage(41);
                bottomSprites[0] = null;
                bottomSprites[1] = null;
                bottomSprites = null;
                GameCanvas.freeImage(75);
                GameCanvas.freeImage(67);
                stoneSprite = null;
                rightSprite = null;
                GameCanvas.freeImage(56);
                GameCanvas.freeImage(25);
                islandSprite = null;
                largeIslandSprite = null;
                GameCanvas.freeImage(8);
                avatarSprite = null;
                break;
            case 1:
                leftSprites = null;
                GameCanvas.freeImage(46);
                GameCanvas.freeImage(45);
                GameCanvas.freeImage(44);
                GameCanvas.freeImage(76);
                GameCanvas.freeImage(43);
                topSprites[0] = null;
                topSprites[1] = null;
                topSprites[2] = null;
                topSprites[3] = null;
                topSprites[4] = null;
                topSprites = null;
                GameCanvas.freeImage(38);
                GameCanvas.freeImage(37);
                GameCanvas.freeImage(38);
                GameCanvas.freeImage(36);
                bottomSprites[0] = null;
                bottomSprites[1] = null;
                bottomSprites[2] = null;
                bottomSprites[3] = null;
                bottomSprites = null;
                GameCanvas.freeImage(74);
                GameCanvas.freeImage(73);
                stoneSprite = null;
                rightSprite = null;
                GameCanvas.freeImage(124);
                GameCanvas.freeImage(19);
                islandSprite = null;
                largeIslandSprite = null;
                GameCanvas.freeImage(7);
                avatarSprite = null;
                break;
            case 2:
                GameCanvas.freeImage(9);
                GameCanvas.freeImage(32);
                GameCanvas.freeImage(77);
                earthSprite = null;
                moonSprite = null;
                satelliteSprite = null;
                GameCanvas.freeImage(131);
                GameCanvas.freeImage(133);
                GameCanvas.freeImage(132);
                starSprites[0] = null;
                starSprites[1] = null;
                starSprites[2] = null;
                starSprites = null;
                GameCanvas.freeImage(10);
                avatarSprite = null;
                break;
            default:
                break;
        }
        // The labels, city and lighthouse are loaded whatever the theme, so they are freed outside
        // the switch.
        GameCanvas.freeImage(110);
        timeLabel = null;
        GameCanvas.freeImage(109);
        moveLabel = null;
        GameCanvas.freeImage(80);
        scoreLabel = null;
        GameCanvas.freeImage(85);
        levelLabel = null;
        GameCanvas.freeImage(66);
        citySprite = null;
        GameCanvas.freeImage(51);
        lighthouseSprite = null;
    }

    /**
     * Must run before update, renderFrame or any input handler, because each of them dereferences
     * the boards, sprites and lists made here. Through createSprites it also sets state to 6 or,
     * in mode 2, to 26.
     */
    public final void startGame(int gameMode, int variant, int diffLevel) {
        this.mode = gameMode;
        difficulty = diffLevel;
        themeIndex = variant;

        paused = false;

        // Random is created once and kept across matches. createSprites and update use it to show
        // and hide bubbles.
        if (random == null) {
            random = new Random();
        }
        playerTurn = true;
        if (this.mode == 1) {
            Math.abs(random.nextInt());
        }

        // Both boards must exist before their origins are read below and before createSprites
        // loads their sprites. GameCanvas.frameCounter is raised by a fixed amount after each
        // loading step.
        playerPiece = new Board();
        GameCanvas.frameCounter += 3;
        opponentPiece = new Board();
        GameCanvas.frameCounter += 3;
        // With cellWidth and cellHeight of 24, the opponent origin lands 48 px right of and 48 px
        // above the player origin.
        opponentPiece.originX = playerPiece.originX + (opponentPiece.cellWidth << 1);
        opponentPiece.originY = playerPiece.originY - (opponentPiece.cellHeight << 1);

        // Captured before setBounds and scrolling, so states 8 and 9 can later measure each
        // board's scroll from these start points.
        homeX = playerPiece.originX;
        homeY = playerPiece.originY;
        targetX = opponentPiece.originX;
        targetY = opponentPiece.originY;
        stepCount = 0;
        visitedFlags = new boolean[GameCanvas.imageNames.length];
        markVisited(moveOrder);
        GameCanvas.frameCounter += 8;

        // createSprites needs random and both boards. It sets footerHeight and floatingSprite,
        // which the bob range below reads.
        createSprites();
        GameCanvas.frameCounter += 5;

        // The play area is the middle three quarters of the width, from y 20 down to 76 px above
        // the bottom. On a 240 x 320 screen that is x 30, 180 wide and 244 high.
        playerPiece.setBounds(GameCanvas.screenWidth / 8, 20, GameCanvas.screenWidth * 3 / 4, GameCanvas.screenHeight - 36 - 40);
        GameCanvas.frameCounter += 3;
        // The opponent area is shifted by the same two cells as its origin, with its top at an
        // eighth of the screen height.
        opponentPiece.setBounds((opponentPiece.cellWidth << 1) + GameCanvas.screenWidth / 8, (-opponentPiece.cellHeight << 1) + GameCanvas.screenHeight / 8, GameCanvas.screenWidth * 3 / 4, GameCanvas.screenHeight * 3 / 4);
        GameCanvas.frameCounter += 3;
        playerPiece.setCursorVisible(true);
        opponentPiece.setCursorVisible(true);
        // At first only the opponent fleet is shown. The player's fleet appears when placement
        // starts from state 6.
        playerPiece.setShowFleet(false);
        opponentPiece.setShowFleet(true);
        pathFinder = new MazeBot();
        GameCanvas.frameCounter += 3;
        pathFinder.startLevel(difficulty);
        // Everything below resets per-match state, so the same object can run another match when
        // startGame is called again.
        lastCellType = -1;
        firstMove = true;
        selectionActive = false;
        endFlag = false;
        tickCounter = 0;
        autoPlay = false;
        tickCount = 0;
        lost = false;
        timeText = "";
        scoreValue = 0L;
        moveTally = 0;
        elapsedMillis = 0;
        segmentStart = 0;
        frameTime = 0;
        goodTally = 0;
        hitTally = 0;
        score = 0;
        previousCellType = 0;
        comboCount = 0;
        badTally = 0;
        missTally = 0;
        cellType = 0;
        bonusPending = false;
        lastEvent = 0;
        eventFlag = false;
        firstBonusGiven = false;
        secondBonusGiven = false;
        perfectBonusGiven = false;
        timeVisible = true;
        movesVisible = true;
        levelVisible = true;
        scoreVisible = true;
        GameCanvas.frameCounter++;
        // Drops any key buffered on an earlier screen.
        resetFlags();
        // Both limits sit above the footer by the sprite's height plus part of it. With height
        // 320, footer 40 and sprite 32, bobMin is 232 and bobMax is 244, and the sprite starts at
        // the top moving down.
        bobMin = GameCanvas.screenHeight - footerHeight - floatingSprite.getHeight() - floatingSprite.getHeight() / 2;
        bobMax = GameCanvas.screenHeight - footerHeight - floatingSprite.getHeight() - floatingSprite.getHeight() / 8;
        bobY = bobMin;
        bobDown = true;
    }

    /**
     * Maps grid points 0..29 to pixels in thirtieths of the screen. Point (15, 10) on a 240 x 320
     * screen gives (120, 106) after integer division.
     */
    private static int[][] scalePoints(int[][] points, int unusedW, int unusedH) {
        int[][] scaled = new int[points.length][2];
        for (int idx = 0; idx < points.length; ++idx) {
            int px = points[idx][0] * GameCanvas.screenWidth / 30;
            int py = points[idx][1] * GameCanvas.screenHeight / 30;
            scaled[idx] = new int[]{px, py};
        }
        return scaled;
    }

    /**
     * Tiles the overlay frame across the screen. The + 1 covers any remainder: 240 px with a 50 px
     * tile needs 5 columns, 250 px in all.
     */
    private void paintOverlay(Graphics graphics) {
        for (int col = 0; col < GameCanvas.screenWidth / overlaySprite.getWidth() + 1; ++col) {
            for (int row = 0; row < GameCanvas.screenHeight / overlaySprite.getHeight() + 1; ++row) {
                overlaySprite.setPosition(col * overlaySprite.getWidth(), row * overlaySprite.getHeight());
                overlaySprite.paint(graphics);
            }
        }
    }

    /**
     * Draws mainMenu on a gradient panel that reaches 20 px above the list for its header and 2 px
     * past each side, and paints the avatar on top of it.
     */
    private void paintResultPanel(Graphics graphics) {
        GameCanvas.fillGradient(graphics, mainMenu.getX() - 2, mainMenu.getY() - 20, mainMenu.getWidth() + 4, mainMenu.getHeight() + 20 + 2, 16508586, 16764006, 10, 10, true);
        graphics.setColor(14389033);
        graphics.drawRect(mainMenu.getX() - 2, mainMenu.getY() - 20, mainMenu.getWidth() + 4, mainMenu.getHeight() + 20 + 2);
        mainMenu.setPosition(mainMenu.getX(), mainMenu.getY());
        mainMenu.paint(graphics);
        avatarSprite.paint(graphics);
    }

    /**
     * Each state repaints from drawScene up, and later calls cover earlier ones, so the order of
     * board, effect and HUD calls decides what is on top. A state without a case paints nothing
     * here, and the pause overlay is always drawn last.
     */
    public final void renderFrame(Graphics graphics) {
        switch (state) {
            case 0:
            case 5:
            case 7:
            case 8:
            case 9:
                drawScene(graphics);
                playerPiece.paintContents(graphics);
                opponentPiece.paintContents(graphics);
                drawHud(graphics);
                break;
            // Ship placement, with no HUD. Frame 1 is the left button at dialogX and frame 0 the
            // right one at dialog2X, matching the keys 42 and 21 that pointerPressed sends for
            // them.
            case 2:
                drawScene(graphics);
                playerPiece.paintContents(graphics);
                opponentPiece.paintContents(graphics);
                playerPiece.paintTargets(graphics);
                dialogSprite.setFrame(1);
                dialogSprite.setPosition(dialogX, dialogY);
                dialogSprite.paint(graphics);
                dialogSprite.setFrame(0);
                dialogSprite.setPosition(dialog2X, dialog2Y);
                dialogSprite.paint(graphics);
                break;
            case 3:
                drawScene(graphics);
                playerPiece.paintContents(graphics);
                opponentPiece.paintContents(graphics);
                drawHud(graphics);
                break;
            // dialogSprite is painted wherever states 3 and 4 last put it, under the HUD.
            case 4:
                drawScene(graphics);
                playerPiece.paintContents(graphics);
                opponentPiece.paintContents(graphics);
                dialogSprite.paint(graphics);
                drawHud(graphics);
                break;
            case 6:
                drawScene(graphics);
                playerPiece.paintContents(graphics);
                opponentPiece.paintContents(graphics);
                drawHud(graphics);
                paintResultPanel(graphics);
                break;
            // The aim icon is painted before the board contents, so the contents cover it.
            case 11:
                drawScene(graphics);
                playerPiece.paintAimIcon(graphics);
                playerPiece.paintContents(graphics);
                opponentPiece.paintContents(graphics);
                drawHud(graphics);
                break;
            case 12:
                drawScene(graphics);
                playerPiece.paintContents(graphics);
                opponentPiece.paintAimIcon(graphics);
                opponentPiece.paintContents(graphics);
                drawHud(graphics);
                break;
            case 13:
                drawScene(graphics);
                playerPiece.paintContents(graphics);
                opponentPiece.paintContents(graphics);
                playerPiece.paintFlame(graphics);
                drawHud(graphics);
                break;
            case 14:
                drawScene(graphics);
                playerPiece.paintContents(graphics);
                opponentPiece.paintContents(graphics);
                opponentPiece.paintFlame(graphics);
                drawHud(graphics);
                break;
            case 15:
                drawScene(graphics);
                playerPiece.paintContents(graphics);
                opponentPiece.paintContents(graphics);
                playerPiece.paintSmoke(graphics);
                drawHud(graphics);
                break;
            case 16:
                drawScene(graphics);
                playerPiece.paintContents(graphics);
                opponentPiece.paintContents(graphics);
                opponentPiece.paintSmoke(graphics);
                drawHud(graphics);
                break;
            case 17:
                drawScene(graphics);
                playerPiece.paintContents(graphics);
                opponentPiece.paintContents(graphics);
                playerPiece.paintWave(graphics);
                drawHud(graphics);
                break;
            case 18:
                drawScene(graphics);
                playerPiece.paintContents(graphics);
                opponentPiece.paintContents(graphics);
                opponentPiece.paintWave(graphics);
                drawHud(graphics);
                break;
            // The opponent board is painted first so the player board lies over it, then
            // paintShips draws opponentPiece's ships above both.
            case 19:
                drawScene(graphics);
                opponentPiece.paintContents(graphics);
                playerPiece.paintContents(graphics);
                opponentPiece.paintShips(graphics);
                drawHud(graphics);
                break;
            case 20:
            case 35:
                drawScene(graphics);
                playerPiece.paintContents(graphics);
                opponentPiece.paintContents(graphics);
                drawHud(graphics);
                paintResultPanel(graphics);
                break;
            case 21:
            case 22:
            case 23:
                // Score sheet. Labels start at x 25 and values end 25 px from the right edge.
                // Rows are 1.5 lines apart, and one row is left empty before the last value.
                drawScene(graphics);
                graphics.setColor(14389033);
                GameCanvas.fillGradient(graphics, 10, 10, GameCanvas.screenWidth - 20, GameCanvas.screenHeight - footerHeight - 20, 16508586, 16764006, 10, 10, true);
                graphics.setColor(14389033);
                graphics.drawRect(10, 10, GameCanvas.screenWidth - 20, GameCanvas.screenHeight - footerHeight - 20);
                int titleWidth = GameCanvas.menuStyle.stringWidth(promptText);
                graphics.setColor(14521391);
                graphics.fillRect((GameCanvas.screenWidth - titleWidth) / 2 - 5, 20, titleWidth + 10, GameCanvas.menuStyle.lineHeight() + 10);
                graphics.setColor(13789970);
                graphics.drawRect((GameCanvas.screenWidth - titleWidth) / 2 - 5, 20, titleWidth + 10, GameCanvas.menuStyle.lineHeight() + 10);
                GameCanvas.menuStyle.drawString(graphics, promptText, GameCanvas.centerX, 25, Graphics.HCENTER | Graphics.TOP);
                // With lineHeight 12 the box starts at y 73 and is 120 px tall. Rows then fall at
                // 78, 96, 114 and 132, the row at 150 stays empty, and the last value sits at 168.
                int rowY = 25 + 4 * GameCanvas.menuStyle.lineHeight();
                graphics.setColor(14921544);
                graphics.fillRect(20, rowY, GameCanvas.screenWidth - 40, 10 * GameCanvas.menuStyle.lineHeight());
                graphics.setColor(13144356);
                graphics.drawRect(20, rowY, GameCanvas.screenWidth - 40, 10 * GameCanvas.menuStyle.lineHeight());
                rowY += 5;
                GameCanvas.menuStyle.drawString(graphics, GameCanvas.strings[90], 25, rowY, Graphics.LEFT | Graphics.TOP);
                GameCanvas.menuStyle.drawString(graphics, "" + formatTime(scoreCountdown), GameCanvas.screenWidth - 25, rowY, Graphics.RIGHT | Graphics.TOP);
                int rowY2 = rowY + GameCanvas.menuStyle.lineHeight() * 3 / 2;
                GameCanvas.menuStyle.drawString(graphics, GameCanvas.strings[111], 25, rowY2, Graphics.LEFT | Graphics.TOP);
                GameCanvas.menuStyle.drawString(graphics, "" + moveTally, GameCanvas.screenWidth - 25, rowY2, Graphics.RIGHT | Graphics.TOP);
                int rowY3 = rowY2 + GameCanvas.menuStyle.lineHeight() * 3 / 2;
                GameCanvas.menuStyle.drawString(graphics, GameCanvas.strings[113], 25, rowY3, Graphics.LEFT | Graphics.TOP);
                GameCanvas.menuStyle.drawString(graphics, "" + (20 - playerPiece.lostCells()), GameCanvas.screenWidth - 25, rowY3, Graphics.RIGHT | Graphics.TOP);
                int rowY4 = rowY3 + GameCanvas.menuStyle.lineHeight() * 3 / 2;
                GameCanvas.menuStyle.drawString(graphics, GameCanvas.strings[114], 25, rowY4, Graphics.LEFT | Graphics.TOP);
                GameCanvas.menuStyle.drawString(graphics, "" + score, GameCanvas.screenWidth - 25, rowY4, Graphics.RIGHT | Graphics.TOP);
                int rowY5 = rowY4 + GameCanvas.menuStyle.lineHeight() * 3 / 2;
                int rowY6 = rowY5 + GameCanvas.menuStyle.lineHeight() * 3 / 2;
                GameCanvas.menuStyle.drawString(graphics, GameCanvas.strings[92], 25, rowY6, Graphics.LEFT | Graphics.TOP);
                GameCanvas.menuStyle.drawString(graphics, "" + scoreValue, GameCanvas.screenWidth - 25, rowY6, Graphics.RIGHT | Graphics.TOP);
                drawHud(graphics);
                break;
            case 24:
            case 25:
                drawScene(graphics);
                playerPiece.paintContents(graphics);
                opponentPiece.paintContents(graphics);
                drawHud(graphics);
                paintOverlay(graphics);
                // The list is recentered every frame. eventSprite sits 5 px below the header, in
                // the gap createSprites reserved with setGap.
                resultMenu.setPosition((GameCanvas.screenWidth - resultMenu.getWidth()) / 2, (GameCanvas.screenHeight - resultMenu.getHeight() - footerHeight) / 2);
                GameCanvas.fillGradient(graphics, resultMenu.getX() - 2, resultMenu.getY() - 10, resultMenu.getWidth() + 4, resultMenu.getHeight() + 20, 16508586, 16764006, 10, 10, true);
                graphics.setColor(14389033);
                graphics.drawRect(resultMenu.getX() - 2, resultMenu.getY() - 10, resultMenu.getWidth() + 4, resultMenu.getHeight() + 20);
                resultMenu.paint(graphics);
                eventSprite.setPosition(GameCanvas.centerX - eventSprite.getWidth() / 2, resultMenu.getHeader().getY() + resultMenu.getHeader().getHeight() + 5);
                eventSprite.paint(graphics);
                break;
            // pauseMenu is centred in the area above the footer every frame. floatingSprite bobs
            // over the HUD label that animateMarker picked for this state.
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
                drawScene(graphics);
                opponentPiece.paintContents(graphics);
                playerPiece.paintContents(graphics);
                pauseMenu.setPosition(GameCanvas.centerX - pauseMenu.getWidth() / 2, (GameCanvas.screenHeight - footerHeight - pauseMenu.getHeight()) / 2);
                GameCanvas.fillGradient(graphics, pauseMenu.getX() - 2, pauseMenu.getY() - 20, pauseMenu.getWidth() + 4, pauseMenu.getHeight() + 20 + 2, 16508586, 16764006, 10, 10, true);
                graphics.setColor(14389033);
                graphics.drawRect(pauseMenu.getX() - 2, pauseMenu.getY() - 20, pauseMenu.getWidth() + 4, pauseMenu.getHeight() + 20 + 2);
                pauseMenu.paint(graphics);
                floatingSprite.paint(graphics);
                drawHud(graphics);
                break;
            default:
                break;
        }
        // While paused, the overlay covers whatever the state painted.
        if (paused) {
            paintOverlay(graphics);
        }
    }

    /**
     * Plays the overlay animation once and holds it on its last frame. setPaused and resetOverlay
     * rewind it.
     */
    private void advanceOverlay() {
        if (overlaySprite.getFrame() != overlaySprite.getFrameSequenceLength() - 1) {
            overlaySprite.nextFrame();
        }
    }

    /**
     * Clears the key buffer that handleKey(int, int) fills and update drains.
     */
    private void resetFlags() {
        pendingKeyFlag = false;
        // 998877 marks that no key is pending
        pendingKey = 998877;
    }

    /**
     * Advances one frame. While paused it only plays the overlay and slides the footer, so no game
     * time passes, no bubble moves and no state changes.
     */
    public final void update() {
        if (paused) {

            advanceOverlay();

            // The footer drops a fifth of its height per frame, so a 40 px footer moves in steps
            // of 8 and is off the bottom after five frames. layoutHud leaves the footer alone
            // while paused but still places the labels relative to it, so they slide with it.
            int step = footerHeight / 5;
            footerSprite.setPosition(footerSprite.getX(), footerSprite.getY() + step);
            layoutHud();
            return;
        }

        frameCount++;
        // A key buffered since the last frame runs here, before the switch, so it acts on the
        // state the previous frame left.
        if (pendingKeyFlag) {
            handleKey(pendingKey);
            resetFlags();
        }

        // Bubbles rise 1 px every third frame, and visible ones step their animation every second
        // frame.
        for (int index = 0; index < bubbleSprites.length; ++index) {
            if (frameCount % 3 == 0) {
                bubbleSprites[index].move(0, -1);
            }

            // A bubble whose bottom edge passes 70 px above the opponent origin wraps 640 px
            // lower. With originY 100 it wraps once above y 30 and reappears at y 670.
            if (bubbleSprites[index].getY() + bubbleSprites[index].getHeight() < opponentPiece.originY - 70) {
                bubbleSprites[index].setPosition(bubbleSprites[index].getX(), opponentPiece.originY - 70 + 640);
            }

            if (bubbleSprites[index].isVisible()) {
                // A visible bubble hides on reaching its last frame.
                if (bubbleSprites[index].getFrame() == bubbleSprites[index].getFrameSequenceLength() - 1) {
                    bubbleSprites[index].setVisible(false);
                } else if (frameCount % 2 == 0) {
                    bubbleSprites[index].nextFrame();
                }
            } else if (Math.abs(random.nextInt()) % 40 == 8) {
                bubbleSprites[index].setVisible(true);
                bubbleSprites[index].setFrame(0);
            }
        }

        // Each case either sets looping to 0 and continues, ending the frame, or continues with
        // looping still 1, which reruns the switch on the new state within this frame. A case that
        // breaks reaches the looping = 0 at the bottom, so its new state runs next update.
        int looping = 1;
        while (looping != 0) {
            switch (state) {
                case 0:
                case 10:
                    looping = 0;
                    continue;

                case 1:
                    looping = 0;
                    continue;

                // Ship placement. Once placingIndex reaches ships.length, every ship is placed and
                // play starts, through state 33's pauseMenu step in mode 2.
                case 2:
                    blinkTick++;
                    if (blinkTick == 10) {
                        blinkTick = 0;
                        playerPiece.rotateRequested = !playerPiece.rotateRequested;
                    }
                    if (playerPiece.placingIndex == playerPiece.ships.length) {
                        if (mode == 2) {
                            pauseMenu.setHeaderAndText(GameCanvas.strings[101], null, 2, GameCanvas.font, GameCanvas.menuStyle, 1);
                            state = 33;
                        } else {
                            state = 3;
                        }
                    }
                    syncPlayerPosition();
                    playerPiece.update();
                    opponentPiece.update();
                    layoutHud();
                    break;

                // Runs once after placement. It binds pathFinder to the opponent board as its
                // current board and to playerPiece as its map, then queues the pan to the opponent
                // board in state 8.
                case 3:
                    playerPiece.update();
                    opponentPiece.update();
                    pathFinder.setCurrentBoard(opponentPiece);
                    pathFinder.setMapBoard(playerPiece);
                    pathFinder.reset();
                    lastCellType = -1;
                    // The fire button sits a third of the way into the space left of the centre.
                    // With centerX 120 and a 40 px sprite that is x 26, and it is 1.5 sprite
                    // heights above the navigation bar.
                    dialogX = (GameCanvas.centerX - dialogSprite.getWidth()) / 3;
                    dialogY = GameCanvas.screenHeight - GameCanvas.navSprite.getHeight() - dialogSprite.getHeight() * 3 / 2;
                    dialogSprite.setPosition(dialogX, dialogY);
                    state = 8;
                    layoutHud();
                    break;

                // The player's turn. Every frame it first sets busy, applies a deferred fireAt,
                // and checks the bonuses. A bonus sends the match to the result panel in state 24
                // within the same frame.
                case 4:
                    dialogSprite.setPosition(dialogX, dialogY);
                    dialogSprite.setFrame(2);
                    busy = true;
                    // autoPlay, set when the bot won in state 5, skips everything and jumps
                    // straight to the flashing state 19.
                    if (autoPlay) {
                        segmentStart = 0L;
                        busy = false;
                        state = 19;
                        looping = 1;
                        continue;
                    }
                    layoutHud();
                    // needsRecheck means a flame or smoke on the opponent board just ended. The
                    // cursor cell is fired now, and cellType keeps its resolved type for the next
                    // shot's comparisons.
                    if (needsRecheck) {
                        opponentPiece.fireAt(opponentPiece.cursorCol, opponentPiece.cursorRow);
                        this.cellType = opponentPiece.grid[opponentPiece.cursorCol][opponentPiece.cursorRow];
                    }
                    needsRecheck = false;
                    // Both bonuses need exactly one active ship left on each board. Event 11 needs
                    // equal intact cells, and event 12 needs fewer intact player cells.
                    if (playerPiece.countActiveShips() == opponentPiece.countActiveShips() && playerPiece.countActiveShips() == 1) {
                        if (!firstBonusGiven && playerPiece.intactCells() == opponentPiece.intactCells()) {
                            firstBonusGiven = true;
                            score++;
                            eventQueue.addElement(new Integer(11));
                            lastEvent = (Integer) eventQueue.elementAt(0);
                            showResultText();
                            resetOverlay();
                            state = 24;
                            busy = false;
                            continue;
                        }
                        if (!secondBonusGiven && playerPiece.intactCells() < opponentPiece.intactCells()) {
                            secondBonusGiven = true;
                            score++;
                            eventQueue.addElement(new Integer(12));
                            lastEvent = (Integer) eventQueue.elementAt(0);
                            showResultText();
                            resetOverlay();
                            state = 24;
                            busy = false;
                            continue;
                        }
                    }
                    // Ten type-3 shots by the player and ten by the bot, with no type 4 or 5 shot
                    // by either, grants event 9 once.
                    if (goodTally == 10 && missTally == 10 && hitTally == 0 && badTally == 0 && !perfectBonusGiven) {
                        perfectBonusGiven = true;
                        score++;
                        eventQueue.addElement(new Integer(9));
                        lastEvent = (Integer) eventQueue.elementAt(0);
                        showResultText();
                        resetOverlay();
                        state = 24;
                        busy = false;
                        continue;
                    }
                    // firstMove is true while the player keeps the turn. A type-3 shot clears it
                    // through state 12, and the else branch below then hands the turn to the bot.
                    if (firstMove) {
                        // Sinking the opponent ends the match. 20 intact player cells gives event
                        // 7 and 19 gives event 8, and either is shown before the end prompt.
                        // Otherwise the match goes straight to state 20.
                        if (opponentPiece.allShipsSunk()) {
                            selectionActive = false;
                            needsRecheck = false;
                            lost = false;
                            eventFlag = false;
                            if (playerPiece.intactCells() == 20) {
                                score++;
                                eventQueue.addElement(new Integer(7));
                                lastEvent = (Integer) eventQueue.elementAt(0);
                                showResultText();
                                resetOverlay();
                                looping = 1;
                                state = 24;
                                busy = false;
                                continue;
                            }
                            if (playerPiece.intactCells() == 19) {
                                score++;
                                eventQueue.addElement(new Integer(8));
                                lastEvent = (Integer) eventQueue.elementAt(0);
                                showResultText();
                                resetOverlay();
                                looping = 1;
                                state = 24;
                                busy = false;
                                continue;
                            }
                            segmentStart = 0L;
                            state = 20;
                            showPrompt();
                            continue;
                        }
                        // With playerTurn false, the opponent board is moved back to homeX and
                        // homeY and rescrolled, and the player board is shifted by the same delta
                        // so their spacing is kept.
                        if (playerTurn) {
                            syncPlayerPosition();
                        } else {
                            opponentPiece.setBounds(GameCanvas.screenWidth / 8, 20, GameCanvas.screenWidth * 3 / 4, GameCanvas.screenHeight - 36 - 40);
                            int prevX = opponentPiece.originX;
                            int prevY = opponentPiece.originY;
                            opponentPiece.originX = homeX;
                            opponentPiece.originY = homeY;
                            opponentPiece.scrollToFit(false);
                            playerPiece.originX = playerPiece.originX + (opponentPiece.originX - prevX);
                            playerPiece.originY = playerPiece.originY + (opponentPiece.originY - prevY);
                        }
                        playerPiece.update();
                        opponentPiece.update();
                        // A type-3 shot plays the aim icon on the opponent board in state 12, then
                        // hands the turn over.
                        if (lastCellType == 3) {
                            opponentPiece.aimIcon.setFrame(0);
                            segmentStart = 0L;
                            state = 12;
                            moving = true;
                            firstMove = false;
                            continue;
                        }
                        // With no shot pending, the turn waits for input. Each waiting frame adds
                        // the time since the last one, so only time spent waiting here reaches
                        // elapsedMillis.
                        if (lastCellType != 4 && lastCellType != 5) {
                            frameTime = System.currentTimeMillis();
                            if (segmentStart != 0L) {
                                elapsedMillis += frameTime - segmentStart;
                            }
                            segmentStart = frameTime;
                            looping = 0;
                            busy = false;
                            continue;
                        }
                        // Types 4 and 5 play the opponent flame in state 14, and segmentStart is
                        // cleared so the animation time is not counted.
                        opponentPiece.flameSprite.setFrame(0);
                        segmentStart = 0L;
                        state = 14;
                        break;
                    }
                    // Hands the turn to the bot: the cursor cell is fired, playerPiece's reveal is
                    // cleared, and state 9 pans to the player board.
                    opponentPiece.fireAt(opponentPiece.cursorCol, opponentPiece.cursorRow);
                    this.cellType = opponentPiece.grid[opponentPiece.cursorCol][opponentPiece.cursorRow];
                    playerPiece.clearRevealed();
                    segmentStart = 0L;
                    busy = false;
                    state = 9;
                    break;

                // The bot's turn on playerPiece. It alternates between choosing and firing a cell
                // while moving is set, and playing the follow-up animation that endFlag selects.
                case 5:
                    playerPiece.update();
                    opponentPiece.update();
                    layoutHud();
                    // After the bot's splash, type 3 plays the aim icon and ends the bot's turn.
                    // pathFinder remembers that cell, and firstMove is re-armed for the player.
                    // Any other type plays the flame.
                    if (endFlag) {
                        endFlag = false;
                        if (lastCellType == 3) {
                            playerPiece.aimIcon.setFrame(0);
                            state = 11;
                            moving = false;
                            firstMove = true;
                            pathFinder.rememberCell(playerPiece.cursorCol, playerPiece.cursorRow);
                            return;
                        }
                        playerPiece.flameSprite.setFrame(0);
                        state = 13;
                        return;
                    }
                    // needsRecheck is raised when the previous shot's flame or smoke ended. If
                    // that shot left type 5 and every player ship is sunk, autoPlay and lost
                    // are set and state 8 pans to the opponent board, where state 4 switches to
                    // 19. Otherwise the cell is marked visited and the pathFinder picks the next
                    // one.
                    if (needsRecheck) {
                        playerPiece.fireAt(playerPiece.cursorCol, playerPiece.cursorRow);
                        if (playerPiece.grid[playerPiece.cursorCol][playerPiece.cursorRow] == 5 && playerPiece.allShipsSunk()) {
                            needsRecheck = false;
                            autoPlay = true;
                            lost = true;
                            state = 8;
                            continue;
                        }
                        pathFinder.markVisited(new Position(playerPiece.cursorCol, playerPiece.cursorRow));
                        Position next = pathFinder.nextMove();
                        playerPiece.cursorCol = next.getCol();
                        playerPiece.cursorRow = next.getRow();
                    }
                    needsRecheck = false;
                    // The bot's shot: types 3, 4 and 5 feed missTally and badTally, and the splash
                    // plays in state 17.
                    if (moving) {
                        playerPiece.setCursorVisible(false);
                        lastCellType = playerPiece.getCellType(playerPiece.cursorCol, playerPiece.cursorRow);
                        lastCellValue = lastCellType;
                        if (lastCellType == 3) {
                            missTally++;
                        } else if (lastCellType == 5 || lastCellType == 4) {
                            badTally++;
                        }
                        // The flag stays set until the player's next ship hit consumes it, because
                        // the else branch only runs when it is already false.
                        if (playerPiece.hitsShip(playerPiece.cursorCol, playerPiece.cursorRow) || bonusPending) {
                            bonusPending = true;
                        } else {
                            bonusPending = false;
                        }
                        syncPlayerPosition();
                        state = 17;
                    } else {
                        playerPiece.fireAt(playerPiece.cursorCol, playerPiece.cursorRow);
                        lastCellType = -1;
                        opponentPiece.clearRevealed();
                        state = 8;
                    }
                    // Ends the frame in both branches, so the splash or the pan starts on the next
                    // update.
                    looping = 0;
                    continue;

                case 6:
                    layoutHud();
                    break;

                // One pan step per frame. Geometry.nextStep(30) gives the moving board's next
                // origin, and the other board is panned by the same delta so the two move
                // together.
                case 7:
                    opponentPiece.cursor.nextFrame();
                    {
                        int dy;
                        // playerTurn true means the opponent board is moving toward the limit set
                        // by state 8. Arrival leads to the player's turn in state 4, or to the
                        // result panel when the last shot earned events.
                        if (playerTurn) {
                            int[] pos;
                            int dx = (pos = Geometry.nextStep(30))[0] - opponentPiece.originX;
                            dy = pos[1] - opponentPiece.originY;
                            opponentPiece.originX = pos[0];
                            opponentPiece.originY = pos[1];
                            playerPiece.panBoard(dx, dy);
                            ++stepCount;
                            // The pan stops on reaching or passing the limit. Both boards are then
                            // panned by the remaining difference to the limit, stepCount resets,
                            // and playerTurn flips.
                            if (opponentPiece.originX <= limitX || opponentPiece.originY >= limitY) {
                                int restX = limitX - opponentPiece.originX;
                                int restY = limitY - opponentPiece.originY;
                                playerPiece.panBoard(restX, restY);
                                opponentPiece.panBoard(restX, restY);
                                stepCount = 0;
                                if (eventFlag) {
                                    resetOverlay();
                                    state = 24;
                                } else {
                                    dialogSprite.setVisible(true);
                                    state = 4;
                                }
                                playerTurn = !playerTurn;
                            }
                        } else {
                            int[] pos;
                            int dx = (pos = Geometry.nextStep(30))[0] - playerPiece.originX;
                            dy = pos[1] - playerPiece.originY;
                            playerPiece.originX = pos[0];
                            playerPiece.originY = pos[1];
                            opponentPiece.panBoard(dx, dy);
                            ++stepCount;
                            if (playerPiece.originX >= limitX || playerPiece.originY <= limitY) {
                                int restX = limitX - playerPiece.originX;
                                int restY = limitY - playerPiece.originY;
                                playerPiece.panBoard(restX, restY);
                                opponentPiece.panBoard(restX, restY);
                                stepCount = 0;
                                state = 5;
                                playerTurn = !playerTurn;
                            }
                        }
                    }
                    playerPiece.update();
                    opponentPiece.update();
                    layoutHud();
                    break;

                // Works out where the opponent board must go by placing it at targetX and targetY,
                // letting scrollToFit adjust it, and then restoring it. The pan then runs in state
                // 7 within this frame.
                case 8:
                    opponentPiece.setBounds((opponentPiece.cellWidth << 1) + GameCanvas.screenWidth / 8, (-opponentPiece.cellHeight << 1) + 20, GameCanvas.screenWidth * 3 / 4, GameCanvas.screenHeight - 36 - 40);
                    int prevX = opponentPiece.originX;
                    int prevY = opponentPiece.originY;
                    opponentPiece.originX = targetX;
                    opponentPiece.originY = targetY;
                    opponentPiece.scrollToFit(false);
                    // The limit is the scrolled origin less the original offset between the
                    // boards. With targetX 148, homeX 100 and a scrolled origin of 120, limitX is
                    // 72.
                    int dx = opponentPiece.originX - (targetX - homeX);
                    int dy = opponentPiece.originY - (targetY - homeY);
                    opponentPiece.originX = prevX;
                    opponentPiece.originY = prevY;
                    Geometry.startPath(prevX, prevY, dx, dy);
                    limitX = dx;
                    limitY = dy;
                    opponentPiece.setCursorVisible(true);
                    state = 7;
                    layoutHud();
                    looping = 1;
                    continue;

                // Mirror of state 8 for the player board. The bot's next cell is chosen before
                // scrollToFit, so the scroll brings that cell into view.
                case 9:
                    prevX = playerPiece.originX;
                    prevY = playerPiece.originY;
                    playerPiece.originX = homeX;
                    playerPiece.originY = homeY;
                    Position next = pathFinder.nextMove();
                    playerPiece.cursorCol = next.getCol();
                    playerPiece.cursorRow = next.getRow();
                    playerPiece.scrollToFit(false);
                    int newX = playerPiece.originX;
                    int newY = playerPiece.originY;
                    playerPiece.originX = prevX;
                    playerPiece.originY = prevY;
                    Geometry.startPath(prevX, prevY, newX, newY);
                    limitX = newX;
                    limitY = newY;
                    playerPiece.setCursorVisible(false);
                    state = 7;
                    layoutHud();
                    selectionActive = false;
                    looping = 1;
                    continue;

                // Plays the aim icon on playerPiece to its last frame, then returns to state 5.
                // There the cleared moving flag hands the turn back.
                case 11:
                    playerPiece.update();
                    opponentPiece.update();
                    if (playerPiece.aimIcon.getFrame() == playerPiece.aimIcon.getFrameSequenceLength() - 1) {
                        state = 5;
                    } else {
                        playerPiece.aimIcon.nextFrame();
                    }
                    layoutHud();
                    break;

                // Plays the aim icon on opponentPiece to its last frame, then continues to the
                // result panel or to state 4 with the fire button hidden.
                case 12:
                    playerPiece.update();
                    opponentPiece.update();
                    if (opponentPiece.aimIcon.getFrame() == opponentPiece.aimIcon.getFrameSequenceLength() - 1) {
                        lastCellType = -1;
                        if (eventFlag) {
                            state = 24;
                        } else {
                            dialogSprite.setVisible(false);
                            state = 4;
                        }
                    } else {
                        opponentPiece.aimIcon.nextFrame();
                    }
                    layoutHud();
                    break;

                // While the flame plays, the loop exits each frame. Once it stops, a ship under
                // the cursor starts smoke in state 15. Otherwise the cell is fired through
                // needsRecheck in state 5 within the same frame.
                case 13:
                    playerPiece.update();
                    opponentPiece.update();
                    if (!playerPiece.isFlaming()) {
                        if (playerPiece.hitsShip(playerPiece.cursorCol, playerPiece.cursorRow)) {
                            playerPiece.startSmoke(playerPiece.cursorCol, playerPiece.cursorRow);
                            state = 15;
                        } else {
                            needsRecheck = true;
                            state = 5;
                            looping = 1;
                        }
                        playerPiece.startFlame(true);
                    } else {
                        playerPiece.flameSprite.nextFrame();
                        looping = 0;
                    }
                    layoutHud();
                    continue;

                // Mirror of state 13 for the opponent board. A miss goes to the result panel or to
                // state 4 with needsRecheck set.
                case 14:
                    selectionActive = false;
                    playerPiece.update();
                    opponentPiece.update();
                    if (!opponentPiece.isFlaming()) {
                        if (opponentPiece.hitsShip(opponentPiece.cursorCol, opponentPiece.cursorRow)) {
                            opponentPiece.startSmoke(opponentPiece.cursorCol, opponentPiece.cursorRow);
                            state = 16;
                            lastCellType = -1;
                        } else {
                            needsRecheck = true;
                            lastCellType = -1;
                            if (eventFlag) {
                                resetOverlay();
                                state = 24;
                            } else {
                                dialogSprite.setVisible(true);
                                state = 4;
                            }
                            looping = 1;
                        }
                        opponentPiece.startFlame(true);
                    } else {
                        opponentPiece.flameSprite.nextFrame();
                        looping = 0;
                    }
                    layoutHud();
                    continue;

                // When the smoke ends, the hit ship and the cursor cell are marked (the cell as
                // type 4), the board is redrawn and revealed, and state 5 fires the cell and picks
                // the bot's next one.
                case 15:
                    playerPiece.updateSmoke();
                    if (playerPiece.isSmokeDone()) {
                        needsRecheck = true;
                        playerPiece.ships[playerPiece.hitShipIndex].setHit(true);
                        playerPiece.grid[playerPiece.cursorCol][playerPiece.cursorRow] = 4;
                        playerPiece.fireAt(playerPiece.cursorCol, playerPiece.cursorRow);
                        playerPiece.rebuildDrawOrder();
                        playerPiece.debugDump();
                        playerPiece.revealShipCells();
                        state = 5;
                    }
                    layoutHud();
                    break;

                // Same as state 15 for the opponent board, plus cellType takes the resolved type
                // so the player's next shot compares with it.
                case 16:
                    opponentPiece.updateSmoke();
                    if (opponentPiece.isSmokeDone()) {
                        needsRecheck = true;
                        lastCellType = -1;
                        opponentPiece.ships[opponentPiece.hitShipIndex].setHit(true);
                        opponentPiece.grid[opponentPiece.cursorCol][opponentPiece.cursorRow] = 4;
                        opponentPiece.fireAt(opponentPiece.cursorCol, opponentPiece.cursorRow);
                        this.cellType = opponentPiece.grid[opponentPiece.cursorCol][opponentPiece.cursorRow];
                        opponentPiece.rebuildDrawOrder();
                        opponentPiece.debugDump();
                        opponentPiece.revealShipCells();
                        if (eventFlag) {
                            resetOverlay();
                            state = 24;
                        } else {
                            dialogSprite.setVisible(true);
                            state = 4;
                        }
                    }
                    layoutHud();
                    break;

                // The bot's splash. endFlag tells state 5 the splash is over.
                case 17:
                    playerPiece.splashSprite.nextFrame();
                    playerPiece.updateSplash();
                    if (playerPiece.isSplashDone()) {
                        state = 5;
                        endFlag = true;
                    }
                    layoutHud();
                    break;

                // The player's splash. Afterwards state 4 resolves the shot, with the fire button
                // hidden.
                case 18:
                    opponentPiece.cursor.nextFrame();
                    opponentPiece.splashSprite.nextFrame();
                    opponentPiece.updateSplash();
                    if (opponentPiece.isSplashDone()) {
                        dialogSprite.setVisible(false);
                        state = 4;
                    }
                    layoutHud();
                    break;

                // Flashes the opponent board after the bot has won. Any key or tap then moves to
                // state 20.
                case 19:
                    opponentPiece.setCursorVisible(false);
                    opponentPiece.update();
                    playerPiece.update();
                    opponentPiece.toggleFlash();
                    break;

                case 20:
                    looping = 0;
                    continue;

                // Starts the score-sheet countdown at the real play time. A key in state 21 or 22
                // skips straight to the final score.
                case 21:
                    scoreCountdown = elapsedMillis;
                    state = 22;
                    break;

                // Drops 1000 ms per frame and shows the score gain so far. With difficulty 0 and
                // 5000 ms, the first frame shows (251500 − 201500) / 5 = 10000, and the fourth
                // frame settles on computeScore(5000).
                case 22:
                    scoreCountdown -= 1000L;
                    if (scoreCountdown > 1000L) {
                        if (scoreCountdown >= 1000L) {
                            scoreValue = computeScore(scoreCountdown) - computeScore(elapsedMillis);
                        }
                        looping = 0;
                        continue;
                    }
                    scoreValue = computeScore(elapsedMillis);
                    scoreCountdown = 0L;
                    state = 23;
                    looping = 1;
                    continue;

                case 23:
                    looping = 0;
                    continue;

                // Pops the next event, shows it, and moves on to state 25 within the same frame.
                case 24:
                    selectionActive = false;
                    lastEvent = (Integer) eventQueue.elementAt(0);
                    eventQueue.removeElementAt(0);
                    showResultText();
                    state = 25;
                    looping = 1;
                    continue;

                // Plays the overlay under the result panel until a key dismisses it.
                case 25:
                    advanceOverlay();
                    break;

                case 26:
                    layoutHud();
                    animateMarker();
                    break;

                // States 27 and 28 blink the time and move values on every third layoutHud count.
                // States 29 and 30 blink theirs inside layoutHud.
                case 27:
                    layoutHud();
                    animateMarker();
                    if (tickCount % 3 == 0) {
                        timeVisible = !timeVisible;
                    }
                    looping = 0;
                    continue;

                case 28:
                    layoutHud();
                    animateMarker();
                    if (tickCount % 3 == 0) {
                        movesVisible = !movesVisible;
                    }
                    looping = 0;
                    continue;

                case 29:
                    layoutHud();
                    animateMarker();
                    break;

                case 30:
                    layoutHud();
                    animateMarker();
                    break;

                // The header text is set again every frame while these states last.
                case 31:
                    layoutHud();
                    animateMarker();
                    pauseMenu.setHeaderAndText(GameCanvas.strings[109], null, 2, GameCanvas.font, GameCanvas.menuStyle, 1);
                    break;

                case 32:
                    layoutHud();
                    animateMarker();
                    pauseMenu.setHeaderAndText(GameCanvas.strings[110], null, 2, GameCanvas.font, GameCanvas.menuStyle, 1);
                    break;

                case 33:
                    layoutHud();
                    animateMarker();
                    break;

                case 34:
                    layoutHud();
                    animateMarker();
                    break;

                case 35:
                    looping = 0;
                    continue;

                case 37:
                    looping = 0;
                    continue;

                default:
                    break;
            }
            // A case that broke ends the frame here, and any new state runs on the next update.
            looping = 0;
        }
    }

    /**
     * The time term falls as play gets longer, while accuracy, intact cells and bonus count add
     * on, and the sum is divided by 5. Difficulty 3 (factor 2), 50 s, 5 of 10 accuracy, 15 intact
     * cells and 2 bonuses give (2·21500 + 1000000 + 300000 + 5000) / 5 = 269600.
     */
    private long computeScore(long elapsed) {
        int bonus = playerPiece.intactCells();
        int accuracy = 100;
        // With no type-3 shot yet, accuracy counts as 100.
        if (goodTally != 0) {
            accuracy = hitTally * 100 / goodTally;
        }
        // Under a second, elapsed / 1000 would be 0, so the time term uses the one-second value
        // 1500 + 1000000.
        if (elapsed >= 1000L) {
            return ((1 + (difficulty + 1) / 4) * (1500L + 1000000L / (elapsed / 1000L)) + accuracy * 20000 + bonus * 20000 + 2500 * score) / 5L;
        }
        return ((1 + (difficulty + 1) / 4) * 1001500 + accuracy * 20000 + bonus * 20000 + 2500 * score) / 5;
    }

    /**
     * Public key entry point. A value of 0 buffers the key for update, and any other value empties
     * the buffer. The 998877 sentinel is ignored, and so is every key while a shot is resolving.
     */
    public final void handleKey(int key, int value) {
        if (key == 998877 || selectionActive) {
            return;
        }
        if (value == 0) {
            pendingKeyFlag = true;
            pendingKey = key;
            return;
        }
        pendingKeyFlag = false;
        pendingKey = 998877;
    }

    /**
     * Ends a drag on the list that the current state shows.
     */
    public final void pointerReleased(int x, int y) {
        switch (state) {
            case 6:
            case 20:
            case 35:
                mainMenu.resetDrag();
                return;
            case 24:
            case 25:
                resultMenu.resetDrag();
                return;
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 36:
                pauseMenu.resetDrag();
                break;
            default:
                break;
        }
    }

    /**
     * Taps act at once through the private handleKey rather than the buffer. Button tests use
     * strict comparisons, so a tap exactly on an edge misses.
     */
    public final void pointerPressed(int x, int y) {
        switch (state) {
            case 2:
                // The left placement button sends key 42 and the right one sends key 21. Any other
                // tap goes to playerPiece.placeCursorAt.
                if (x > dialogX && x < dialogX + dialogSprite.getWidth() && y > dialogY && y < dialogY + dialogSprite.getHeight()) {
                    handleKey(42);
                    return;
                }
                if (x > dialog2X && x < dialog2X + dialogSprite.getWidth() && y > dialog2Y && y < dialog2Y + dialogSprite.getHeight()) {
                    handleKey(21);
                    return;
                }
                forwardPointer(x, y);
                return;
            // The fire button sends key 21. Any other tap moves the opponent cursor unless a shot
            // is resolving.
            case 4:
                if (x > dialogX && x < dialogX + dialogSprite.getWidth() && y > dialogY && y < dialogY + dialogSprite.getHeight()) {
                    handleKey(21);
                    return;
                }
                if (!selectionActive) {
                    opponentPiece.setCursorFromScreen(x, y);
                    return;
                }
                break;
            case 6:
            case 20:
            case 35:
                mainMenu.handlePointerPressed(x, y);
                return;
            // Any tap ends the flashing win screen.
            case 19:
                handleKey(21);
                return;
            case 24:
            case 25:
                resultMenu.handlePointerPressed(x, y);
                return;
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 36:
                pauseMenu.handlePointerPressed(x, y);
                break;
            default:
                break;
        }
    }

    /**
     * Drags only steer the cursor or scroll the list of the current state. They never fire or
     * press a button.
     */
    public final void pointerDragged(int x, int y) {
        switch (state) {
            case 2:
                forwardPointer(x, y);
                return;
            case 4:
                if (!selectionActive) {
                    opponentPiece.setCursorFromScreen(x, y);
                    return;
                }
                break;
            case 6:
            case 20:
            case 35:
                mainMenu.handlePointerDragged(x, y);
                return;
            case 24:
            case 25:
                resultMenu.handlePointerDragged(x, y);
                return;
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 36:
                pauseMenu.handlePointerDragged(x, y);
                break;
            default:
                break;
        }
    }

    private void forwardPointer(int x, int y) {
        playerPiece.placeCursorAt(x, y);
    }


    public final boolean isFinished() {
        if (state != 10 && state != 37) {
            return false;
        }
        return true;
    }


    /**
     * tallyGrid must already be loaded by load(7, false) and be at least as large as
     * playerPiece.grid, or this throws. Each cell of type 1, 4 or 5 adds one to its count. The
     * counts are stored through save(7, false).
     */
    public final void saveTally() {
        // tallyGrid uses the same two indexes as playerPiece.grid, so each count matches one board
        // cell.
        for (int row = 0; row < playerPiece.grid.length; row++) {
            for (int col = 0; col < playerPiece.grid[row].length; col++) {
                if (playerPiece.grid[row][col] == 1 || playerPiece.grid[row][col] == 4 || playerPiece.grid[row][col] == 5) {
                    tallyGrid[row][col]++;
                }
            }
        }
        String text = "";
        for (int row = 0; row < tallyGrid.length; row++) {
            for (int col = 0; col < tallyGrid[row].length; col++) {
                text += tallyGrid[col][row] + " ";
            }
            text += "\n";
        }
        save(7, false);
    }

    /**
     * False on the result panel, the end prompts, the score sheet and every pauseMenu state. True
     * during placement, turns, pans and animations.
     */
    public final boolean canOpenMenu() {
        switch (state) {
            case 6:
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
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
                return false;
            default:
                return true;
        }
    }


    /**
     * Only index 0 has a value, and any other index reports 0.
     */
    public final int getUnlockedCount(int which) {
        if (which == 0) {
            return unlockedLevels;
        }
        return 0;
    }


    public final int getDifficulty() {
        return difficulty;
    }

    /**
     * Builds 20 labels: strings[141], a space and the numbers 1 to 20.
     */
    public final String[] buildLevelNames() {
        String[] names = new String[20];
        for (int idx = 0; idx < names.length; ++idx) {
            names[idx] = GameCanvas.strings[141] + " " + (idx + 1);
        }
        return names;
    }


    /**
     * Rewinds the overlay so it replays. Clearing segmentStart keeps the paused interval out of
     * elapsedMillis when state 4 resumes.
     */
    public final void setPaused(boolean value) {
        paused = value;
        if (overlaySprite != null) {
            overlaySprite.setFrame(0);
        }
        tickCounter = 0;
        segmentStart = 0L;
    }


    /**
     * Each key stores its value as text under the same record key. With reset set, the default
     * value is stored instead: 0, an empty name, or a zero grid.
     */
    public final void save(int key, boolean reset) {
        switch (key) {
            case 1:
                if (reset) {
                    unlockedLevels = 0;
                }
                GameCanvas.saveRecord("" + unlockedLevels, key);
                return;
            case 2:
                if (reset) {
                    playerName = "";
                }
                GameCanvas.saveRecord(playerName, key);
                return;
            case 3:
                if (reset) {
                    rank = 0;
                }
                GameCanvas.saveRecord("" + rank, key);
                return;
            case 7:
                // Row-major, each value followed by ';'. A grid starting 2, 0 begins "2;0;". reset
                // or a null grid writes 100 zeros, matching the 10 x 10 grid load reads.
                String text = "";
                if (!reset && tallyGrid != null) {
                    for (int row = 0; row < tallyGrid.length; row++) {
                        for (int col = 0; col < tallyGrid[row].length; col++) {
                            text += tallyGrid[row][col] + ";";
                        }
                    }
                } else {
                    for (int idx = 0; idx < 100; idx++) {
                        text += "0;";
                    }
                }
                GameCanvas.saveRecord(text, key);
                return;
            default:
                // Any other key stores its own number as text.
                GameCanvas.saveRecord(String.valueOf(key), key);
                return;
        }
    }

    /**
     * Mirrors save for keys 1, 2, 3 and 7. With reset set, it only applies the defaults and reads
     * no record.
     */
    public final void load(int key, boolean reset) {
        switch (key) {
            case 1:
                if (reset) {
                    unlockedLevels = 0;
                    return;
                }
                unlockedLevels = GameCanvas.loadRecordInt(key);
                return;
            case 2:
                if (reset) {
                    playerName = "";
                    return;
                }
                // A missing record leaves playerName as "" rather than null.
                if ((playerName = GameCanvas.loadRecord(key)) == null) {
                    playerName = "";
                    return;
                }
                return;
            case 3:
                if (reset) {
                    rank = 0;
                    return;
                }
                rank = GameCanvas.loadRecordInt(key);
                return;
            case 7:
                try {
                    // A new 10 x 10 grid is made on every call, so earlier counts are dropped
                    // before anything is read.
                    tallyGrid = new int[10][10];
                    if (reset) {
                        for (int row = 0; row < tallyGrid.length; row++) {
                            for (int col = 0; col < tallyGrid[row].length; col++) {
                                tallyGrid[row][col] = 0;
                            }
                        }
                        return;
                    }
                    String text;
                    if ((text = GameCanvas.loadRecord(key)) == null) {
                        for (int row = 0; row < tallyGrid.length; row++) {
                            for (int col = 0; col < tallyGrid[row].length; col++) {
                                tallyGrid[row][col] = 0;
                            }
                        }
                        return;
                    }
                    // Walks the semicolons row by row. "3;0;..." puts 3 in [0][0] and 0 in [0][1].
                    // A missing semicolon or a number that does not parse throws.
                    int cursor = -1;
                    for (int row = 0; row < tallyGrid.length; row++) {
                        for (int col = 0; col < tallyGrid[row].length; col++) {
                            int semi = text.indexOf(";", cursor + 1);
                            tallyGrid[row][col] = Integer.parseInt(text.substring(cursor + 1, semi));
                            cursor = semi;
                        }
                    }
                    return;
                } catch (Exception e1) {
                    e1.printStackTrace();
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Walks order from its end back to its start, skipping negative entries, and passes each one
     * with visitedFlags to GameCanvas.markVisited.
     */
    private void markVisited(short[] order) {
        for (int idx = order.length - 1; idx >= 0; idx--) {
            if (order[idx] >= 0) {
                GameCanvas.markVisited(visitedFlags, order[idx]);
            }
        }
    }

    /**
     * Loads every sprite and builds the three lists. eventSprite must load before resultMenu
     * reserves its gap, and footerHeight and the avatar must be set before the list sizes are
     * read. It ends by setting the first state.
     */
    private void createSprites() {
        playerPiece.setNightMode(true);
        opponentPiece.setNightMode(false);
        eventSprite = GameCanvas.loadSprite(5);
        GameCanvas.frameCounter += 2;
        footerSprite = GameCanvas.loadSprite(11);
        GameCanvas.frameCounter += 2;
        footerHeight = footerSprite.getHeight();
        overlaySprite = GameCanvas.loadSprite(60);
        GameCanvas.frameCounter += 2;
        bubbleSprites = new Sprite[spawnCount];
        for (int idx = 0; idx < bubbleSprites.length; ++idx) {
            bubbleSprites[idx] = GameCanvas.loadSprite(30);
            // About half the bubbles start visible, those for which random.nextInt() % 2 is 0.
            bubbleSprites[idx].setVisible(random.nextInt() % 2 == 0);
            // The block column is idx / 2 % 3 and the block row is idx / 2 / 3. Index 7 is column
            // 0, row 1 with offset pair 1, giving x = base + 122 and y = base + 160 + 122. On a
            // 240 x 320 screen that is (98, -38).
            bubbleSprites[idx].setPosition(spawnBaseX + idx / (spawnOffsets.length / 2) % 3 * 176 + spawnOffsets[2 * (idx % (spawnOffsets.length / 2))], spawnBaseY + idx / (spawnOffsets.length / 2) / 3 * 160 + spawnOffsets[2 * (idx % (spawnOffsets.length / 2)) + 1]);
        }
        GameCanvas.frameCounter += 2;
        switch (themeIndex) {
            case 0:
                avatarSprite = GameCanvas.loadSprite(8);
                GameCanvas.frameCounter++;
                // The avatar sits a tenth of the width from the right edge and a fifteenth of the
                // height from the top, the same for all three themes.
                avatarSprite.setPosition(GameCanvas.screenWidth - GameCanvas.screenWidth / 10 - avatarSprite.getWidth(), GameCanvas.screenHeight / 15);
                leftSprites = new Sprite[2];
                leftSprites[0] = GameCanvas.loadSprite(69);
                leftSprites[1] = GameCanvas.loadSprite(68);
                GameCanvas.frameCounter += 2;
                topSprites = new Sprite[2];
                topSprites[0] = GameCanvas.loadSprite(39);
                topSprites[1] = GameCanvas.loadSprite(40);
                GameCanvas.frameCounter += 2;
                bottomSprites = new Sprite[2];
                bottomSprites[0] = GameCanvas.loadSprite(41);
                bottomSprites[1] = GameCanvas.loadSprite(42);
                GameCanvas.frameCounter += 2;
                stoneSprite = GameCanvas.loadSprite(75);
                rightSprite = GameCanvas.loadSprite(67);
                GameCanvas.frameCounter += 2;
                islandSprite = GameCanvas.loadSprite(56);
                largeIslandSprite = GameCanvas.loadSprite(25);
                GameCanvas.frameCounter += 2;
                break;
            case 1:
                avatarSprite = GameCanvas.loadSprite(7);
                GameCanvas.frameCounter++;
                avatarSprite.setPosition(GameCanvas.screenWidth - GameCanvas.screenWidth / 10 - avatarSprite.getWidth(), GameCanvas.screenHeight / 15);
                leftSprites = null;
                topSprites = new Sprite[5];
                topSprites[0] = GameCanvas.loadSprite(46);
                topSprites[1] = GameCanvas.loadSprite(45);
                topSprites[2] = GameCanvas.loadSprite(44);
                topSprites[3] = GameCanvas.loadSprite(76);
                topSprites[4] = GameCanvas.loadSprite(43);
                GameCanvas.frameCounter += 5;
                bottomSprites = new Sprite[4];
                bottomSprites[0] = GameCanvas.loadSprite(38);
                bottomSprites[1] = GameCanvas.loadSprite(37);
                bottomSprites[2] = GameCanvas.loadSprite(38);
                bottomSprites[3] = GameCanvas.loadSprite(36);
                GameCanvas.frameCounter += 4;
                stoneSprite = GameCanvas.loadSprite(74);
                rightSprite = GameCanvas.loadSprite(73);
                GameCanvas.frameCounter += 2;
                islandSprite = GameCanvas.loadSprite(124);
                largeIslandSprite = GameCanvas.loadSprite(19);
                GameCanvas.frameCounter += 2;
                break;
            case 2:
                avatarSprite = GameCanvas.loadSprite(10);
                GameCanvas.frameCounter++;
                avatarSprite.setPosition(GameCanvas.screenWidth - GameCanvas.screenWidth / 10 - avatarSprite.getWidth(), GameCanvas.screenHeight / 15);
                earthSprite = GameCanvas.loadSprite(9);
                GameCanvas.frameCounter++;
                moonSprite = GameCanvas.loadSprite(32);
                GameCanvas.frameCounter += 3;
                satelliteSprite = GameCanvas.loadSprite(77);
                GameCanvas.frameCounter++;
                starSprites = new Sprite[3];
                starSprites[0] = GameCanvas.loadSprite(131);
                starSprites[1] = GameCanvas.loadSprite(133);
                starSprites[2] = GameCanvas.loadSprite(132);
                GameCanvas.frameCounter += 2;
                // earthSprite is placed so 12 px of it hangs past the right and bottom edges
                // before drawScene adds its shift.
                boardOriginX = GameCanvas.screenWidth - earthSprite.getWidth() + 12;
                boardOriginY = GameCanvas.screenHeight - earthSprite.getHeight() + 12;
                iconStepX = GameCanvas.screenWidth / 18;
                iconStepY = GameCanvas.screenHeight / 20;
                // Every cell of a 30 x 30 grid goes in, and Geometry.pickPoints is asked for 10,
                // 15 and 20 of them. scalePoints turns the results into pixel positions.
                Vector points = new Vector();
                for (int gx = 0; gx < 30; gx++) {
                    for (int gy = 0; gy < 30; gy++) {
                        points.addElement(new int[]{gx, gy});
                    }
                }
                int[][] pts10 = Geometry.pickPoints(points, 10, 1);
                int[][] pts15 = Geometry.pickPoints(points, 15, 1);
                int[][] pts20 = Geometry.pickPoints(points, 20, 1);
                starPositionsA = scalePoints(pts10, 30, 30);
                starPositionsB = scalePoints(pts15, 30, 30);
                starPositionsC = scalePoints(pts20, 30, 30);
                break;
            default:
                break;
        }
        playerPiece.loadSprites();
        GameCanvas.frameCounter += 5;
        opponentPiece.loadSprites();
        GameCanvas.frameCounter += 5;
        timeLabel = GameCanvas.loadSprite(110);
        moveLabel = GameCanvas.loadSprite(109);
        scoreLabel = GameCanvas.loadSprite(80);
        levelLabel = GameCanvas.loadSprite(85);
        GameCanvas.frameCounter += 4;
        // mainMenu is 4/5 of the width at x = width / 10, so it is centred (192 px at x 24 on a
        // 240 px screen). It fills the height from the avatar's bottom to 1.5 footer heights above
        // the screen bottom, plus 4 px.
        mainMenu = new ScrollableList((GameCanvas.screenWidth << 2) / 5, GameCanvas.screenHeight - avatarSprite.getY() - avatarSprite.getHeight() - footerHeight - footerHeight / 2 + 4);
        mainMenu.setPosition(GameCanvas.screenWidth / 10, avatarSprite.getY() + avatarSprite.getHeight());
        mainMenu.setHeaderAndText(GameCanvas.strings[difficulty == 0 ? 100 : 107], null, 2, GameCanvas.font, GameCanvas.menuStyle, 1);
        // Sized to 4/5 of the width and 4/5 of the height above the footer. The gap set below
        // reserves room for eventSprite under the header.
        resultMenu = new ScrollableList((GameCanvas.screenWidth << 2) / 5, (GameCanvas.screenHeight - footerHeight << 2) / 5);
        MenuOption[] options = new MenuOption[1];
        MenuItem[] items = new MenuItem[1];
        // Placeholder items with empty text. showResultText replaces them with the event texts.
        items[0] = new TextMenuItem("", 2, GameCanvas.font, GameCanvas.menuStyle, 100);
        items[0].setAlignment(1);
        options[0] = new MenuOption(resultMenu.getItemWidth(), items);
        resultMenu.setItemList(options, 3);
        MenuItem[] items1 = new MenuItem[1];
        items1[0] = new TextMenuItem("", 2, GameCanvas.font, GameCanvas.menuStyle, 100);
        items1[0].setAlignment(1);
        MenuOption option = new MenuOption(resultMenu.getWidth(), items1);
        resultMenu.setHeader(option);
        resultMenu.setGap(eventSprite.getHeight() + 10);
        resultMenu.setPosition((GameCanvas.screenWidth - resultMenu.getWidth()) / 2, (GameCanvas.screenHeight - resultMenu.getHeight() - footerHeight) / 2);
        resultMenu.setFocused(true);
        floatingSprite = GameCanvas.loadSprite(31);
        // 4/5 of the width and 3/5 of the height above the footer. renderFrame recentres it on
        // every frame.
        pauseMenu = new ScrollableList((GameCanvas.screenWidth << 2) / 5, (GameCanvas.screenHeight - footerHeight) * 3 / 5);
        if (mode == 2) {
            pauseMenu.setHeaderAndText(GameCanvas.strings[102], null, 2, GameCanvas.font, GameCanvas.menuStyle, 1);
            state = 26;
        } else {
            state = 6;
        }
        citySprite = GameCanvas.loadSprite(66);
        lighthouseSprite = GameCanvas.loadSprite(51);
        GameCanvas.frameCounter += 2;
        dialogSprite = GameCanvas.loadSprite(23);
    }


    public static int getState() {
        return state;
    }

    /**
     * Paints the background, then for themes 0 and 1 the board surfaces and bubbles, then the
     * theme's scenery placed relative to the board origins, so the scenery scrolls with the
     * boards.
     */
    private void drawScene(Graphics graphics) {
        fillBackground(graphics);
        if (themeIndex != 2) {
            opponentPiece.paint(graphics);
            playerPiece.paint(graphics);
            for (int idx = 0; idx < bubbleSprites.length; ++idx) {
                bubbleSprites[idx].paint(graphics);
            }
        }
        switch (themeIndex) {
            case 0: {
                // Theme 0: a row of top sprites starts 37 px left of and 150 px above the opponent
                // origin, with topSprites[0] also drawn once just left of the row.
                int startX = opponentPiece.originX - 37;
                int startY = opponentPiece.originY - 150;
                int xPos = startX;
                topSprites[0].setPosition(xPos - topSprites[0].getWidth(), startY);
                topSprites[0].paint(graphics);
                for (int rep = 0; rep < 1; rep++) {
                    for (int k2 = 0; k2 < topSprites.length; k2++) {
                        topSprites[k2].setPosition(xPos, startY);
                        topSprites[k2].paint(graphics);
                        xPos += topSprites[k2].getWidth();
                    }
                }
                // Then two passes over bottomSprites, each step moving right by a width and down
                // by half a height. Each step gets a stone stack r2 + c2 + 2 high, so the four
                // steps get 2, 3, 3 and 4 stones.
                int yPos = startY + bottomSprites[0].getHeight() / 2;
                for (int r2 = 0; r2 < 2; r2++) {
                    for (int c2 = 0; c2 < bottomSprites.length; c2++) {
                        bottomSprites[c2].setPosition(xPos, yPos);
                        bottomSprites[c2].paint(graphics);
                        for (int s = 1; s <= r2 + c2 + 2; s++) {
                            stoneSprite.setPosition(xPos, yPos - s * stoneSprite.getHeight());
                            stoneSprite.paint(graphics);
                        }
                        xPos += bottomSprites[c2].getWidth();
                        yPos += bottomSprites[c2].getHeight() / 2;
                    }
                }
                citySprite.setPosition(opponentPiece.originX + 225 + 140, opponentPiece.originY - 40 - 50);
                // The lighthouse is centred on the city's left edge and 10 px above its top.
                lighthouseSprite.setPosition(citySprite.getX() - lighthouseSprite.getWidth() / 2, citySprite.getY() - 10);
                citySprite.paint(graphics);
                lighthouseSprite.paint(graphics);
                islandSprite.setPosition(startX + 75, startY + 90);
                islandSprite.paint(graphics);
                largeIslandSprite.setPosition(playerPiece.originX + 209, playerPiece.originY - 123);
                largeIslandSprite.paint(graphics);
                xPos = playerPiece.originX + 310;
                yPos = playerPiece.originY + 454;
                // Ten rows of one left sprite and three right sprites, starting 310 px right of
                // and 454 px below the player origin. Each row moves 40 px right and one sprite
                // height up, and leftSprites[1] caps the last row.
                for (int rowI = 0; rowI < 10; rowI++) {
                    leftSprites[0].setPosition(xPos, yPos);
                    leftSprites[0].paint(graphics);
                    for (int n2 = 1; n2 <= 3; n2++) {
                        rightSprite.setPosition(leftSprites[0].getX() + n2 * rightSprite.getWidth(), leftSprites[0].getY());
                        rightSprite.paint(graphics);
                    }
                    xPos += 40;
                    yPos -= leftSprites[0].getHeight();
                }
                leftSprites[1].setPosition(leftSprites[0].getX() + 40, leftSprites[0].getY() - leftSprites[1].getHeight());
                leftSprites[1].paint(graphics);
                return;
            }
            case 1: {
                // Theme 1: topSprites[1] and [2] step right and down by half their heights from
                // [0]. topSprites[3] is stamped three times above [1] and once above [2], and [4]
                // follows the last stamp.
                int startX = opponentPiece.originX + 157;
                int startY = opponentPiece.originY - 107 - 25;
                topSprites[0].setPosition(startX, startY);
                topSprites[0].paint(graphics);
                topSprites[1].setPosition(startX + topSprites[0].getWidth(), startY + topSprites[1].getHeight() / 2);
                topSprites[1].paint(graphics);
                topSprites[2].setPosition(topSprites[1].getX() + topSprites[1].getWidth(), topSprites[1].getY() + topSprites[2].getHeight() / 2);
                topSprites[2].paint(graphics);
                topSprites[3].setPosition(topSprites[1].getX(), topSprites[1].getY() - topSprites[3].getHeight());
                topSprites[3].paint(graphics);
                topSprites[3].setPosition(topSprites[1].getX() + topSprites[3].getWidth(), topSprites[1].getY() - topSprites[3].getHeight());
                topSprites[3].paint(graphics);
                topSprites[3].setPosition(topSprites[1].getX() + 2 * topSprites[3].getWidth(), topSprites[1].getY() - topSprites[3].getHeight());
                topSprites[3].paint(graphics);
                topSprites[3].setPosition(topSprites[2].getX(), topSprites[2].getY() - topSprites[3].getHeight());
                topSprites[3].paint(graphics);
                topSprites[4].setPosition(topSprites[3].getX() + topSprites[3].getWidth(), topSprites[3].getY());
                topSprites[4].paint(graphics);
                int stairX = opponentPiece.originX + 50;
                int stairY = opponentPiece.originY - 107;
                // Stairs of 3 passes over the 4 bottom sprites, each step moving left by half a
                // width and down a full height. A stone and two right sprites extend to the left
                // of each step.
                for (int rowJ = 0; rowJ < 3; rowJ++) {
                    for (int colJ = 0; colJ < bottomSprites.length; colJ++) {
                        bottomSprites[colJ].setPosition(stairX, stairY);
                        bottomSprites[colJ].paint(graphics);
                        stoneSprite.setPosition(bottomSprites[colJ].getX() - stoneSprite.getWidth(), bottomSprites[colJ].getY());
                        stoneSprite.paint(graphics);
                        for (int m2 = 1; m2 < 3; m2++) {
                            rightSprite.setPosition(stoneSprite.getX() - m2 * rightSprite.getWidth(), stoneSprite.getY());
                            rightSprite.paint(graphics);
                        }
                        stairX -= bottomSprites[colJ].getWidth() / 2;
                        stairY += bottomSprites[colJ].getHeight();
                    }
                }
                islandSprite.setPosition(playerPiece.originX + 190, playerPiece.originY - 100);
                islandSprite.paint(graphics);
                largeIslandSprite.setPosition(playerPiece.originX + 230, playerPiece.originY - 145);
                largeIslandSprite.paint(graphics);
                return;
            }
            case 2: {
                for (int i = 0; i < starPositionsA.length; ++i) {
                    starSprites[0].setPosition(starPositionsA[i][0], starPositionsA[i][1]);
                    starSprites[0].paint(graphics);
                }
                for (int i = 0; i < starPositionsB.length; ++i) {
                    starSprites[1].setPosition(starPositionsB[i][0], starPositionsB[i][1]);
                    starSprites[1].paint(graphics);
                }
                for (int i = 0; i < starPositionsC.length; ++i) {
                    starSprites[2].setPosition(starPositionsC[i][0], starPositionsC[i][1]);
                    starSprites[2].paint(graphics);
                }
                // These move less than the boards: earthSprite by 12/260 of originX and 12/400 of
                // originY. originX 130 shifts it 6 px.
                int cornerX = boardOriginX + playerPiece.originX * 12 / 260;
                int cornerY = boardOriginY + playerPiece.originY * 12 / 400;
                int markerX = iconStepX + playerPiece.originX * 20 / 260;
                int markerY = iconStepY + playerPiece.originY * 40 / 400;
                earthSprite.setPosition(cornerX, cornerY);
                earthSprite.paint(graphics);
                moonSprite.setPosition(markerX, markerY);
                moonSprite.paint(graphics);
                satelliteSprite.setPosition(playerPiece.originX + 285, playerPiece.originY - 150);
                satelliteSprite.paint(graphics);
                break;
            }
            default:
                return;
        }
    }

    /**
     * Static, so it depends only on the static themeIndex set in startGame.
     */
    public static void fillBackground(Graphics graphics) {
        switch (themeIndex) {
            case 0:
                graphics.setColor(24483);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                return;
            case 1:
                graphics.setColor(40447);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                return;
            case 2:
                GameCanvas.fillGradient(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 4919223, 1574222, 20, 20, true);
                return;
            default:
                return;
        }
    }

    /**
     * levelLabel shows the player board's intact cells, scoreLabel the opponent board's intact
     * cells, and moveLabel the opponent board's shots fired. The values are not drawn while
     * paused.
     */
    private void drawHud(Graphics graphics) {
        footerSprite.paint(graphics);
        timeLabel.paint(graphics);
        moveLabel.paint(graphics);
        scoreLabel.paint(graphics);
        levelLabel.paint(graphics);
        // Values sit one text line above the screen bottom (308 on a 320 px screen, with 12 px
        // lines), centred under their labels.
        int textY = GameCanvas.screenHeight - GameCanvas.menuStyle.lineHeight();
        if (!paused) {
            if (timeVisible) {
                GameCanvas.menuStyle.drawString(graphics, timeText, timeLabel.getX() + timeLabel.getWidth() / 2, textY, Graphics.HCENTER | Graphics.TOP);
            }
            if (movesVisible) {
                GameCanvas.menuStyle.drawString(graphics, "" + opponentPiece.shotsFired(), moveLabel.getX() + moveLabel.getWidth() / 2, textY, Graphics.HCENTER | Graphics.TOP);
            }
            if (levelVisible) {
                GameCanvas.menuStyle.drawString(graphics, "" + playerPiece.intactCells(), levelLabel.getX() + levelLabel.getWidth() / 2, textY, Graphics.HCENTER | Graphics.TOP);
            }
            if (scoreVisible) {
                GameCanvas.menuStyle.drawString(graphics, "" + opponentPiece.intactCells(), scoreLabel.getX() + scoreLabel.getWidth() / 2, textY, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    /**
     * Places the footer and labels, then, unless paused, refreshes the time text and blinks or
     * animates labels by state. It runs once per frame from most update cases.
     */
    private void layoutHud() {
        if (!paused) {
            footerSprite.setPosition(0, GameCanvas.screenHeight - footerSprite.getHeight());
        }
        // Labels are centred near 2/10, 4/10 and 7/10 of the width, plus one at 8/10, all 20 px
        // below the footer top. On a 240 px screen with 40 px labels, x comes out as 18, 76, 138
        // and 192.
        timeLabel.setPosition((GameCanvas.screenWidth << 1) / 10 - timeLabel.getWidth() * 3 / 4, footerSprite.getY() + 20 - timeLabel.getHeight() / 2);
        moveLabel.setPosition((GameCanvas.screenWidth << 2) / 10 - (moveLabel.getWidth() << 1) / 4, footerSprite.getY() + 20 - moveLabel.getHeight() / 2);
        scoreLabel.setPosition(GameCanvas.screenWidth * 7 / 10 - scoreLabel.getWidth() * 3 / 4, footerSprite.getY() + 20 - scoreLabel.getHeight() / 2);
        levelLabel.setPosition((GameCanvas.screenWidth << 3) / 10, footerSprite.getY() + 20 - levelLabel.getHeight() / 2);
        if (paused) {
            return;
        }
        timeText = formatTime(elapsedMillis);
        tickCount++;
        // States 2, 4, 9, 12, 14, 16 and 18 reach the tail and animate levelLabel. State 30
        // toggles the score value, then falls into the branch that animates scoreLabel.
        switch (state) {
            case 2:
            case 4:
            case 9:
            case 12:
            case 14:
            case 16:
            case 18:
                break;
            case 30:
                if (tickCount % 3 == 0) {
                    scoreVisible = !scoreVisible;
                }
            case 3:
            case 5:
            case 8:
            case 11:
            case 13:
            case 15:
            case 17:
                if (tickCount % 3 != 0) {
                    return;
                }
                scoreLabel.nextFrame();
                this.levelLabel.setFrame(0);
                return;
            // During a pan, the label that animates follows playerTurn.
            case 7:
                if (tickCount % 3 == 0) {
                    if (playerTurn) {
                        this.levelLabel.nextFrame();
                        scoreLabel.setFrame(0);
                        return;
                    }
                    scoreLabel.nextFrame();
                    this.levelLabel.setFrame(0);
                    return;
                }
                return;
            case 29:
                if (tickCount % 3 == 0) {
                    levelVisible = !levelVisible;
                }
                break;
            default:
                return;
        }
        if (tickCount % 3 == 0) {
            this.levelLabel.nextFrame();
            scoreLabel.setFrame(0);
            return;
        }
    }


    /**
     * Resets the player origin to home and rescrolls it, with the placement variant while ships
     * remain to place. The opponent board is then shifted by the same delta, so a 20 px scroll
     * left moves both boards 20 px left.
     */
    private void syncPlayerPosition() {
        int prevX = playerPiece.originX;
        int prevY = playerPiece.originY;
        playerPiece.originX = homeX;
        playerPiece.originY = homeY;
        if (state == 2 && playerPiece.placingIndex < playerPiece.ships.length) {
            playerPiece.scrollToFit(true);
        } else {
            playerPiece.scrollToFit(false);
        }
        opponentPiece.originX = opponentPiece.originX + (playerPiece.originX - prevX);
        opponentPiece.originY = opponentPiece.originY + (playerPiece.originY - prevY);
    }


    /**
     * Runs a key in the current state, either from the buffer drained by update or at once from a
     * pointer handler.
     */
    private void handleKey(int key) {
        switch (state) {
            case 2:
                blinkTick = 0;
                playerPiece.handleKey(key);
                // After the board takes the key, the cursor follows the ship still being placed.
                if (playerPiece.placingIndex < playerPiece.ships.length) {
                    playerPiece.cursorCol = playerPiece.ships[playerPiece.placingIndex].getCol();
                    playerPiece.cursorRow = playerPiece.ships[playerPiece.placingIndex].getRow();
                }
                syncPlayerPosition();
                return;
            case 4:
                if (!busy) {
                    // Movement keys: 15 or 50 (KEY_NUM2) lower the row, 16 or 54 (KEY_NUM6) raise
                    // the column, 17 or 56 (KEY_NUM8) raise the row, and 18 or 52 (KEY_NUM4) lower
                    // the column, all within 0..9. playerTurn is false after the pan that opens
                    // state 4, so they move opponentPiece's cursor.
                    switch (key) {
                        case 15:
                        case 50:
                            if (playerTurn) {
                                if (playerPiece.cursorRow != 0) {
                                    playerPiece.cursorRow--;
                                    return;
                                }
                            } else if (opponentPiece.cursorRow != 0) {
                                opponentPiece.cursorRow--;
                                return;
                            }
                            return;
                        case 16:
                        case 54:
                            if (playerTurn) {
                                if (playerPiece.cursorCol < 9) {
                                    playerPiece.cursorCol++;
                                    return;
                                }
                            } else if (opponentPiece.cursorCol < 9) {
                                opponentPiece.cursorCol++;
                                return;
                            }
                            return;
                        case 17:
                        case 56:
                            if (playerTurn) {
                                if (playerPiece.cursorRow < 9) {
                                    playerPiece.cursorRow++;
                                    return;
                                }
                            } else if (opponentPiece.cursorRow < 9) {
                                opponentPiece.cursorRow++;
                                return;
                            }
                            return;
                        case 18:
                        case 52:
                            if (playerTurn) {
                                if (playerPiece.cursorCol != 0) {
                                    playerPiece.cursorCol--;
                                    return;
                                }
                            } else if (opponentPiece.cursorCol != 0) {
                                opponentPiece.cursorCol--;
                                return;
                            }
                            return;
                        case 21:
                        case 53:
                            // Firing acts only on a cell that isOpenWater accepts. Any other cell
                            // ignores the key, so a cell cannot be shot twice through this path.
                            if (opponentPiece.isOpenWater(opponentPiece.cursorCol, opponentPiece.cursorRow)) {
                                selectionActive = true;
                                previousCellType = this.cellType;
                                lastCellType = opponentPiece.getCellType(opponentPiece.cursorCol, opponentPiece.cursorRow);
                                this.cellType = lastCellType;
                                moveTally++;
                                if (lastCellType == 3) {
                                    goodTally++;
                                } else if (lastCellType == 4 || lastCellType == 5) {
                                    hitTally++;
                                }
                                eventFlag = false;
                                if (lastCellType == 3) {
                                    comboCount = 0;
                                }
                                // Each event adds one to score. Event 1 is a first shot of the
                                // match on type 4 or 5. Event 2 is a 4 or 5 after a resolved 5.
                                // Events 3, 4 and 5 are the first three ship hits in a run, event
                                // 6 covers runs of 4 to 10, and event 10 is a pending bot hit.
                                Vector events = new Vector();
                                if (moveTally == 1 && hitTally == 1) {
                                    score++;
                                    events.addElement(new Integer(1));
                                    eventFlag = true;
                                }
                                if (previousCellType == 5 && (lastCellType == 4 || lastCellType == 5)) {
                                    score++;
                                    events.addElement(new Integer(2));
                                    eventFlag = true;
                                }
                                int hitFlag = 0;
                                if (opponentPiece.hitsShip(opponentPiece.cursorCol, opponentPiece.cursorRow)) {
                                    comboCount++;
                                    hitFlag = 1;
                                }
                                if (hitFlag != 0) {
                                    switch (comboCount) {
                                        case 1:
                                            score++;
                                            events.addElement(new Integer(3));
                                            eventFlag = true;
                                            break;
                                        case 2:
                                            score++;
                                            events.addElement(new Integer(4));
                                            eventFlag = true;
                                            break;
                                        case 3:
                                            score++;
                                            events.addElement(new Integer(5));
                                            eventFlag = true;
                                            break;
                                        case 4:
                                        case 5:
                                        case 6:
                                        case 7:
                                        case 8:
                                        case 9:
                                        case 10:
                                            score++;
                                            events.addElement(new Integer(6));
                                            eventFlag = true;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                if (bonusPending && opponentPiece.hitsShip(opponentPiece.cursorCol, opponentPiece.cursorRow)) {
                                    bonusPending = false;
                                    score++;
                                    events.addElement(new Integer(10));
                                    eventFlag = true;
                                }
                                // The new list replaces any leftover events. The first event is
                                // shown now, and the splash in state 18 plays before the result
                                // panel.
                                eventQueue = events;
                                if (eventQueue.size() > 0) {
                                    lastEvent = (Integer) eventQueue.elementAt(0);
                                    showResultText();
                                }
                                state = 18;
                                return;
                            }
                            return;
                        // Keys 51 and 55 (KEY_NUM3 and KEY_NUM7) end the game at once only when
                        // GameCanvas.cheatUnlocked is set; 55 also sets lost.
                        case 51:
                            if (GameCanvas.cheatUnlocked) {
                                state = 20;
                                showPrompt();
                                return;
                            }
                            return;
                        case 55:
                            if (GameCanvas.cheatUnlocked) {
                                lost = true;
                                state = 20;
                                showPrompt();
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                }
                return;
            case 5:
                if (busy) {
                    return;
                }
                break;
            case 6:
                // Starts placement on key 19, 21 or 53, or on the down key at the end of the list.
                // The first ship is placed at column 5, row 5.
                if ((mainMenu.isAtLimit() && (key == 17 || key == 56)) || key == 19 || key == 21 || key == 53) {
                    playerPiece.setShowFleet(true);
                    playerPiece.placingIndex = 0;
                    playerPiece.ships[playerPiece.placingIndex].setVisible(true);
                    playerPiece.ships[playerPiece.placingIndex].setSelected(true);
                    playerPiece.ships[playerPiece.placingIndex].setCol(5);
                    playerPiece.ships[playerPiece.placingIndex].setRow(5);
                    playerPiece.setPlacementMode(true);
                    playerPiece.rebuildDrawOrder();
                    state = 2;
                    // Each button is centred in its half of the screen. With centerX 120 and a 40
                    // px sprite they sit at x 40 and 160, just above the navigation bar.
                    dialogX = (GameCanvas.centerX - dialogSprite.getWidth()) / 2;
                    dialogY = GameCanvas.screenHeight - GameCanvas.navSprite.getHeight() - dialogSprite.getHeight();
                    dialog2X = GameCanvas.centerX + (GameCanvas.centerX - dialogSprite.getWidth()) / 2;
                    dialog2Y = GameCanvas.screenHeight - GameCanvas.navSprite.getHeight() - dialogSprite.getHeight();
                    return;
                }
                mainMenu.handleKey(key);
                return;
            case 7:
            case 8:
            case 9:
                return;
            case 19:
                state = 20;
                showPrompt();
                return;
            case 20:
                if ((mainMenu.isAtLimit() && (key == 17 || key == 56)) || key == 19 || key == 21 || key == 53) {
                    // In mode 0 without a loss, [X] becomes difficulty + 1, so difficulty 4 shows
                    // 5.
                    if (mode == 0 && !lost) {
                        promptText = GameCanvas.replaceText(GameCanvas.strings[93], "[X]", "" + (difficulty + 1));
                    } else {
                        promptText = GameCanvas.strings[157];
                    }
                    // isHighScore also sets rank. The [ST] text comes from strings[154 -
                    // (difficulty + 1) / 2 - 1]; difficulty 3 gives index 151.
                    if (isHighScore() && !lost) {
                        String s = GameCanvas.replaceText(GameCanvas.strings[154], "[ST]", GameCanvas.strings[154 - (difficulty + 1) / 2 - 1]);
                        avatarSprite.setFrame(2);
                        mainMenu.setHeaderAndText(s, null, 2, GameCanvas.font, GameCanvas.menuStyle, 1);
                        state = 35;
                        return;
                    }
                    state = 21;
                    return;
                }
                mainMenu.handleKey(key);
                return;
            case 21:
                scoreValue = computeScore(elapsedMillis);
                scoreCountdown = 0L;
                state = 23;
                return;
            case 22:
                scoreValue = computeScore(elapsedMillis);
                scoreCountdown = 0L;
                state = 23;
                return;
            // A key on the final score sheet finishes the match.
            case 23:
                state = 10;
                return;
            case 24:
                eventFlag = false;
                // A select key, or a key pressed at the list end, moves on, but scroll keys still
                // scroll a scrollable list. More queued events continue in state 25.
                if ((resultMenu.isAtLimit() || key == 19 || key == 21 || key == 53) && (!resultMenu.isScrollable() || (key != 15 && key != 17 && key != 50 && key != 56))) {
                    if (eventQueue.size() > 0) {
                        state = 25;
                        return;
                    }
                    // After events 7 and 8 (opponent sunk) the end prompt follows. Other events
                    // return to the player's turn.
                    if (lastEvent == 7 || lastEvent == 8) {
                        state = 20;
                        showPrompt();
                    } else {
                        dialogSprite.setVisible(true);
                        state = 4;
                    }
                    lastEvent = -1;
                    return;
                }
                resultMenu.handleKey(key);
                return;
            case 25:
                if ((resultMenu.isAtLimit() || key == 19 || key == 21 || key == 53) && (!resultMenu.isScrollable() || (key != 15 && key != 17 && key != 50 && key != 56))) {
                    if (eventQueue.size() > 0) {
                        lastEvent = (Integer) eventQueue.elementAt(0);
                        eventQueue.removeElementAt(0);
                        showResultText();
                        return;
                    }
                    if (lastEvent == 7 || lastEvent == 8) {
                        state = 20;
                        showPrompt();
                    } else {
                        dialogSprite.setVisible(true);
                        state = 4;
                    }
                    lastEvent = -1;
                    return;
                }
                resultMenu.handleKey(key);
                return;
            // Each step of the pauseMenu sequence moves to the next header once canAct allows it.
            // Entering states 28, 29 and 30 makes the value that the previous step blinked visible
            // again.
            case 26:
                if (canAct(key)) {
                    pauseMenu.setHeaderAndText(GameCanvas.strings[103], null, 2, GameCanvas.font, GameCanvas.menuStyle, 1);
                    state = 27;
                    return;
                }
                return;
            case 27:
                if (canAct(key)) {
                    pauseMenu.setHeaderAndText(GameCanvas.strings[104], null, 2, GameCanvas.font, GameCanvas.menuStyle, 1);
                    state = 28;
                    timeVisible = true;
                    return;
                }
                return;
            case 28:
                if (canAct(key)) {
                    pauseMenu.setHeaderAndText(GameCanvas.strings[105], null, 2, GameCanvas.font, GameCanvas.menuStyle, 1);
                    state = 29;
                    movesVisible = true;
                    return;
                }
                return;
            case 29:
                if (canAct(key)) {
                    pauseMenu.setHeaderAndText(GameCanvas.strings[106], null, 2, GameCanvas.font, GameCanvas.menuStyle, 1);
                    state = 30;
                    levelVisible = true;
                    return;
                }
                return;
            case 30:
                if (canAct(key)) {
                    pauseMenu.setHeaderAndText(GameCanvas.strings[105], null, 2, GameCanvas.font, GameCanvas.menuStyle, 1);
                    state = 10;
                    scoreVisible = true;
                    return;
                }
                return;
            case 33:
                if (canAct(key)) {
                    state = 3;
                    return;
                }
                return;
            case 34:
                if (canAct(key)) {
                    state = 10;
                    scoreVisible = true;
                    return;
                }
                return;
            // Once the high-score header is acknowledged, the same end prompt is chosen as in
            // state 20, and the score sheet starts.
            case 35:
                if ((mainMenu.isAtLimit() && (key == 17 || key == 56)) || key == 19 || key == 21 || key == 53) {
                    if (mode == 0 && !lost) {
                        promptText = GameCanvas.replaceText(GameCanvas.strings[93], "[X]", "" + (difficulty + 1));
                    } else {
                        promptText = GameCanvas.strings[157];
                    }
                    state = 21;
                    return;
                }
                mainMenu.handleKey(key);
                return;
            case 37:
                return;
            default:
                return;
        }
    }


    /**
     * On a scrollable list, keys scroll it until it reaches its limit, and key 15 scrolls even at
     * the limit. Keys 19, 21 and 53 always act. A list that cannot scroll lets every key act.
     */
    private boolean canAct(int key) {
        if (pauseMenu.isScrollable()) {
            if ((!pauseMenu.isAtLimit() || key == 15) && key != 19 && key != 21 && key != 53) {
                pauseMenu.handleKey(key);
                return false;
            }
            return true;
        }
        return true;
    }


    /**
     * Under an hour gives minutes and seconds, so 125000 ms is "02:05". Under a day gives hours
     * and minutes, so 3900000 ms is "1.05". Anything longer gives days and hours, so 90000000 ms
     * is "01,1".
     */
    private static String formatTime(long millis) {
        String text;
        if (millis < 3600000L) {
            long secs = millis % 60000L / 1000L;
            long mins = millis / 60000L;
            text = new StringBuffer().append(mins < 10L ? new StringBuffer().append("0").append(mins).toString() : new StringBuffer().append("").append(mins).toString()).append(":").append(secs < 10L ? new StringBuffer().append("0").append(secs).toString() : new StringBuffer().append("").append(secs).toString()).toString();
        } else if (millis < 86400000L) {
            long mins = millis % 3600000L / 60000L;
            long hours = millis / 3600000L;
            text = new StringBuffer().append(hours < 0L ? new StringBuffer().append("0").append(hours).toString() : new StringBuffer().append("").append(hours).toString()).append(".").append(mins < 10L ? new StringBuffer().append("0").append(mins).toString() : new StringBuffer().append("").append(mins).toString()).toString();
        } else {
            long hours = millis % 86400000L / 3600000L;
            long days = millis / 86400000L;
            text = new StringBuffer().append(days < 10L ? new StringBuffer().append("0").append(days).toString() : new StringBuffer().append("").append(days).toString()).append(",").append(hours < 0L ? new StringBuffer().append("0").append(hours).toString() : new StringBuffer().append("").append(hours).toString()).toString();
        }
        return text;
    }

    /**
     * The body text is strings[128 + lastEvent] and the header is strings[116 + lastEvent], so
     * event 7 uses 135 and 123. Entry 0 of the list's own option array is replaced.
     */
    private void showResultText() {
        MenuOption[] options = resultMenu.getItems();
        MenuItem[] items = new MenuItem[1];
        items[0] = new TextMenuItem(GameCanvas.strings[128 + lastEvent], 2, GameCanvas.font, GameCanvas.menuStyle, 100);
        items[0].setAlignment(1);
        options[0] = new MenuOption(resultMenu.getItemWidth(), items);
        resultMenu.setItemList(options, 3);
        MenuItem[] items1 = new MenuItem[1];
        items1[0] = new TextMenuItem(GameCanvas.strings[116 + lastEvent], 2, GameCanvas.font, GameCanvas.menuStyle, 100);
        items1[0].setAlignment(1);
        MenuOption option = new MenuOption(resultMenu.getWidth(), items1);
        resultMenu.setHeader(option);
    }

    private void resetOverlay() {
        if (overlaySprite != null) {
            overlaySprite.setFrame(0);
        }
    }

    /**
     * Moves the marker 2 px per call and reverses only after it passes a limit, so it can
     * overshoot by up to 2 px. It is centred over the label for states 27 to 30 and hidden in
     * every other state.
     */
    private void animateMarker() {
        floatingSprite.setFrame(3);
        int nx = 0;
        if (bobDown) {
            bobY += 2;
            if (bobY > bobMax) {
                bobDown = false;
            }
        } else {
            bobY -= 2;
            if (bobY < bobMin) {
                bobDown = true;
            }
        }
        floatingSprite.setVisible(true);
        if (state == 27) {
            nx = timeLabel.getX() + timeLabel.getWidth() / 2 - floatingSprite.getWidth() / 2;
        } else if (state == 28) {
            nx = moveLabel.getX() + moveLabel.getWidth() / 2 - floatingSprite.getWidth() / 2;
        } else if (state == 30) {
            nx = scoreLabel.getX() + scoreLabel.getWidth() / 2 - floatingSprite.getWidth() / 2;
        } else if (state == 29) {
            nx = levelLabel.getX() + levelLabel.getWidth() / 2 - floatingSprite.getWidth() / 2;
        } else {
            floatingSprite.setVisible(false);
        }
        floatingSprite.setFrame(3);
        floatingSprite.setPosition(nx, bobY);
    }


    /**
     * True only when unlockedLevels equals difficulty + 1 for an odd difficulty below 19. It then
     * sets rank; difficulty 5 with 6 unlocked levels gives 3.
     */
    public final boolean isHighScore() {
        if (unlockedLevels == difficulty + 1 && difficulty % 2 == 1 && difficulty < 19) {
            rank = (difficulty + 1) / 2;
            return true;
        }
        return false;
    }

    /**
     * Mode 0 uses strings 109 and 110, other modes 155 and 156. lost selects menu frame 1
     * with 110 or 156; otherwise frame 2 with 109 or 155.
     */
    private void showPrompt() {
        if (mode == 0) {
            if (lost) {
                avatarSprite.setFrame(1);
                mainMenu.setHeaderAndText(GameCanvas.strings[110], null, 2, GameCanvas.font, GameCanvas.menuStyle, 1);
                return;
            }
            avatarSprite.setFrame(2);
            mainMenu.setHeaderAndText(GameCanvas.strings[109], null, 2, GameCanvas.font, GameCanvas.menuStyle, 1);
            return;
        }
        if (lost) {
            avatarSprite.setFrame(1);
            mainMenu.setHeaderAndText(GameCanvas.strings[156], null, 2, GameCanvas.font, GameCanvas.menuStyle, 1);
            return;
        }
        avatarSprite.setFrame(2);
        mainMenu.setHeaderAndText(GameCanvas.strings[155], null, 2, GameCanvas.font, GameCanvas.menuStyle, 1);
    }
}
