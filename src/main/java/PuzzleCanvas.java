/*
 * Runs a two-egg tile puzzle on a MIDP GameCanvas: logo and splash, a menu, level selection, help,
 * sound and about screens, and the game itself, with the integer screenState choosing which one is
 * live. Key and pointer callbacks change that state and raise flags. The run loop, on its own
 * thread, times the splash, steps the eggs' mirrored moves a quarter or a third of a cell per
 * pass, animates tiles, and checks goals, time-out and restarts. paint draws whatever screen
 * screenState names. startLevel parses each level from a text resource into a 7×7 TiledLayer,
 * while record store "puzzlegame" holds the level to continue and "puzzlegame1" the highest level
 * reached.
 */
import java.io.InputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The run thread and the UI event callbacks share every field below without locking, and only
 * screenState is volatile. The counters left package-visible (moveRequest, animTimer, the anim
 * ticks, the bonus timers, restartStep, exitTrigger) are read by the run loop and reset here, but
 * are never raised anywhere in this class.
 */
public final class PuzzleCanvas extends GameCanvas implements Runnable {

    private TileMidlet midlet;
    Thread gameThread;
    /**
     * The constructor cuts the sprite strips into equal frames: eggs 10 frames across, key 3,
     * pause 2, and the unlock image 5 across by 6 down, so 30 frames, one per level. Tiles.png is
     * a 5×3 sheet, which gives static tile indices 1 to 15.
     */
    private Image tileImage, bgImage1, bgImage2, bgImage3, orangeEggImage;
    private Image blueEggImage, keyImage, volumeOffImage, volumeOnImage;
    private Image yesImage, noImage, unlockImage, clockImage, dayImage, resetImage, menuImage, pauseImage;
    private Image leftImage, rightImage;
    private Sprite orangeEggSprite, blueEggSprite, keySprite, lockSprite, unlockSprite, handSprite;
    private Sprite bonusSprite1, bonusSprite2, pauseSprite;
    /**
     * A 7×7 grid. A cell holds 0 when empty, 1 to 15 for a static tile, or a negative index for
     * one of the four animated tiles. The move code lets an egg enter any cell whose value is at
     * most 1, so empty, plain and animated cells are passable, while 14 and 15 block.
     */
    private TiledLayer tileLayer;
    private LayerManager layerManager;
    private InputStream levelStream;
    private StringBuffer levelText;
    private Timer timer;
    private TickTask tickTask;
    private Player musicPlayer, menuPlayer;
    private Graphics canvasGraphics;
    private VolumeControl musicVolume, menuVolume;
    private SaveStore saveStore;
    /**
     * savedGame is read from "puzzlegame" and bestProgress from "puzzlegame1". Element 0 of each,
     * read back as text, is the level number. An empty Vector means no record.
     */
    private Vector savedGame, bestProgress;
    /**
     * separatorCount is never reset by startLevel, so its parity carries over from one parse to
     * the next. The egg grid cells (orangeCol/Row, blueCol/Row) change only on the final sub-step
     * of a move, while the sprites change pixels on every sub-step.
     */
    private int readByte, separatorCount, orangeCol, orangeRow, blueCol, blueRow;
    /**
     * pointerX/pointerY hold the press point in the game screen, and releaseX/releaseY the release
     * point. Their difference decides whether a drag becomes a move key. score gains 10 per bonus
     * collected and is reset by startLevel.
     */
    private int pointerX, releaseX, pointerY, releaseY, score = 0;
    /**
     * currentLevel is the level in play, but setupLevelSelect overwrites it with the stored best
     * level, and the select screen uses it as the count of unlocked levels. volumeLevel runs 0 to
     * 5 and is multiplied by 20 for VolumeControl, giving 0 to 100. selectedLevel 0 means no
     * selection.
     */
    private int currentLevel, volumeLevel = 5, selectedLevel = 1, levelStep, bestLevel;
    /**
     * These are the negative indices returned by createAnimatedTile. Level cells set to them all
     * show whatever frame setAnimatedTile last gave that index.
     */
    private int blueGoalTileAnim, orangeGoalTileAnim, crumbleTileAnim, bonusTileAnim;
    /**
     * Frame ranges cycled by the run loop: bonus 1 to 3, blue goal 4 to 7, orange goal 7 to 10,
     * crumble 11 to 13.
     */
    private int blueGoalFrame = 4, orangeGoalFrame = 7, crumbleFrame = 11, bonusFrame = 1;
    /**
     * keyMoveState 2 lifts the key sprite 10 px and sets 3, and 4 drops it back and sets 0.
     * exitTrigger above 0 starts the exit animation once the eggs are at their goals.
     */
    int bonusAnimTick = 0, blueGoalAnimTick = 0, keyMoveState = 0;
    /**
     * restartStep equal to 3 makes the run loop reload the current level. stepLimit is set to 8 on
     * each level start.
     */
    int crumbleAnimTick = 0, orangeGoalAnimTick = 0, exitTrigger = 0, timeLeft = 60, restartStep = 0, stepLimit;
    /**
     * moveRequest must be positive for the run loop to take a move sub-step, and each pass sets it
     * back to 0. animTimer must exceed 1 before the exit animation advances a frame. The bonus
     * timers drive the +10 popups: at 2 the popup rises, and at 4 or more it is hidden.
     */
    int moveRequest = 0, animTimer = 0, bonus1Timer = 0, unusedInt, bonus2Timer = 0;
    /**
     * At most one of these is true. Every key guard refuses a new move while any is set, and the
     * run loop clears the flag after the last sub-step.
     */
    boolean movingUp, movingDown, movingLeft, movingRight;
    /**
     * running is false while paused, after a time-out, and after leaving a game for the menu.
     * exiting covers the egg exit animation. levelSolved holds through the three-second pause
     * before the next level loads.
     */
    private boolean exiting = false, levelSolved = false, running = true;
    boolean atGoal = false;
    /**
     * timeUp shows the try-again overlay and blocks moves until the level is reloaded.
     */
    private boolean paused = false, timeUp = false;
    /**
     * While timerEnabled is false the time-out check is skipped. The run loop clears it during the
     * level-complete wait and after a time-out.
     */
    boolean timerEnabled = true, timeOutFlag = false;
    /**
     * Set by hideNotify when the game is hidden mid-level. It hides the HUD buttons, draws the
     * exit dialog, and redirects '#' to quitting and '*' to dismissing.
     */
    private boolean exitConfirm = false;
    /**
     * solvedLock is set when the exit animation starts. From then on, key and drag moves are
     * refused and the goal check cannot fire again until startLevel clears it.
     */
    boolean solvedLock = false, bonus1Shown = false, bonus2Shown = false;
    /**
     * hasSavedGame decides whether the menu draws and accepts the CONTINUE row. It also sets which
     * choices the up and down keys wrap through.
     */
    private boolean soundOn = true, hasSavedGame = false;
    /**
     * Values in use: 8 logo, 9 splash, 7 menu, 1 continue, 2 level select, 3 help, 4 sound, 5
     * about, 6 exit, 12 game. Menu choices 1 to 6 are copied straight into this field.
     */
    public volatile int screenState;
    /**
     * The menu is a column of 40 px rows, 150 px wide, from (W−185, H/3−20). For a 240×320 screen
     * that is menuX 55 and menuY 86, so the NEWGAME row spans y 126 to 165.
     */
    private int menuItemHeight = 40, menuX, menuY, menuChoice = 1, menuWidth;
    /**
     * Label i pairs with image /menu/img<i>.png, drawn in row i, and with menuChoice i+1, which is
     * also the screenState it opens.
     */
    private String[] menuLabels = {"CONTINUE", "NEWGAME", "HELP", "SOUND", "ABOUT", "EXIT"};
    /**
     * 0 means menu music has not yet been started for this menu visit. Each path back to the menu,
     * and hideNotify, resets it.
     */
    private int menuInit;

    public PuzzleCanvas(TileMidlet midlet) {
        // false asks GameCanvas to keep delivering key events, so keyPressed receives every press.
        super(false);
        menuInit = 0;
        this.midlet = midlet;
        setFullScreenMode(true);
        // This Graphics is kept for setupLevelSelect when the level-select screen is opened from
        // the keyboard.
        canvasGraphics = getGraphics();
        try {
            tileImage = Image.createImage("/Tiles.png");
            bgImage1 = Image.createImage("/bg1.png");
            bgImage2 = Image.createImage("/bg2.png");
            bgImage3 = Image.createImage("/bg3.png");
            orangeEggImage = Image.createImage("/orange_egg.png");
            blueEggImage = Image.createImage("/blue_egg.png");
            keyImage = Image.createImage("/key.png");
            volumeOffImage = Image.createImage("/vol0.png");
            volumeOnImage = Image.createImage("/vol1.png");
            yesImage = Image.createImage("/yes.png");
            noImage = Image.createImage("/no.png");
            clockImage = Image.createImage("/clock1.png");
            dayImage = Image.createImage("/day1.png");
            resetImage = Image.createImage("/reset.png");
            menuImage = Image.createImage("/menu.png");
            pauseImage = Image.createImage("/pause-play.png");
            leftImage = Image.createImage("/left.png");
            rightImage = Image.createImage("/right.png");
            bonusSprite1 = new Sprite(Image.createImage("/Bonus.png"));
            bonusSprite1.setVisible(false);
            bonusSprite2 = new Sprite(Image.createImage("/Bonus.png"));
            bonusSprite2.setVisible(false);
            // The pause strip holds two frames side by side: 0 is drawn normally and 1 while
            // paused.
            pauseSprite = new Sprite(pauseImage, pauseImage.getWidth() / 2, pauseImage.getHeight());
            orangeEggSprite = new Sprite(orangeEggImage, orangeEggImage.getWidth() / 10, orangeEggImage.getHeight());
            blueEggSprite = new Sprite(blueEggImage, blueEggImage.getWidth() / 10, blueEggImage.getHeight());
            keySprite = new Sprite(keyImage, keyImage.getWidth() / 3, keyImage.getHeight());
            layerManager = new LayerManager();
            // Cell size is the sheet divided into 5 columns and 3 rows. All sprite positions and
            // move steps below are derived from it.
            tileLayer = new TiledLayer(7, 7, tileImage, tileImage.getWidth() / 5, tileImage.getHeight() / 3);
            layerManager.append(tileLayer);
            // Each call returns a new negative index. The level parser writes these indices into
            // cells, so one setAnimatedTile call animates every cell of that kind at once.
            blueGoalTileAnim = tileLayer.createAnimatedTile(blueGoalFrame);
            orangeGoalTileAnim = tileLayer.createAnimatedTile(orangeGoalFrame);
            crumbleTileAnim = tileLayer.createAnimatedTile(crumbleFrame);
            bonusTileAnim = tileLayer.createAnimatedTile(bonusFrame);
            // The logo shows first. The run loop moves on to the splash after 2 s, then to the
            // menu after 1 s more.
            screenState = 8;
            menuY = getHeight() / 3 - 20;
            menuX = getWidth() - 185;
            menuWidth = 150;
            saveStore = new SaveStore();
            savedGame = new Vector();
            bestProgress = new Vector();
            // Both stores are read at start-up. savedGame later decides whether CONTINUE is
            // offered, and bestProgress is re-read whenever the level select or a save needs it.
            saveStore.open("puzzlegame");
            savedGame = saveStore.readAll();
            saveStore.close();
            saveStore.open("puzzlegame1");
            bestProgress = saveStore.readAll();
            saveStore.close();
            // Without a saved game the first selectable entry is NEWGAME (choice 2). The down and
            // up keys wrap inside 2 to 6.
            menuChoice = 2;
            currentLevel = 1;
            // Loading level 1 here gives the tile layer and sprites valid contents before anything
            // is painted, and startLevel also starts the tick timer.
            startLevel();
            // startLevel clears hasSavedGame, so CONTINUE is offered from the record read above.
            hasSavedGame = savedGame.size() > 0;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Resets every per-level flag, counter and timer, places the layer and both egg sprites for
     * currentLevel, then reads that level's text and fills the tile layer. It is called at
     * start-up, on level select, on '0', after a time-out restart, after a solved level, and when
     * continuing a saved game. A fresh level resets timeLeft to 60 and clears score.
     */
    private void startLevel() {
        try {
            // startTimer does nothing if a timer already exists, so repeated restarts keep a
            // single tick task.
            startTimer();
            solvedLock = false;
            levelSolved = false;
            paused = false;
            // Clearing this hides CONTINUE. Callers that want it offered set it again afterwards,
            // as the constructor and the '#' handler do.
            hasSavedGame = false;
            exitConfirm = false;
            timerEnabled = true;
            stepLimit = 8;
            bonusAnimTick = 0;
            blueGoalAnimTick = 0;
            keyMoveState = 0;
            orangeGoalAnimTick = 0;
            crumbleAnimTick = 0;
            exitTrigger = 0;
            restartStep = 0;
            animTimer = 0;
            score = 0;
            timeLeft = 60;
            moveRequest = 0;
            // Zeroing the sub-step counter together with the direction flags makes sure a move cut
            // short by a restart does not resume on the new level.
            moveSteps = 0;
            movingUp = false;
            movingDown = false;
            movingRight = false;
            movingLeft = false;
            levelText = new StringBuffer();
            // Only levels 5, 17, 18 and 27 make the key visible again, and those are the levels
            // whose key pickup opens a cell in the run loop.
            keySprite.setVisible(false);
            orangeEggSprite.setFrame(0);
            blueEggSprite.setFrame(0);
            // Each case picks the level file, the layer offset, the eggs' start cells and their
            // sprite pixels. The sprite pixels are computed from cell size in canvas coordinates,
            // not from the layer position. A level outside 1 to 30 matches no case and keeps the
            // previous levelStream value.
            switch (currentLevel) {
                case 1:
                    levelStream = getClass().getResourceAsStream("/levels/levelt1.txt");
                    tileLayer.setPosition(15, 130);
                    orangeCol = 2;
                    orangeRow = 0;
                    blueCol = 3;
                    blueRow = 0;
                    // Worked example with 40 px cells: orange starts at x = 3·40 + 40/16 = 122 and
                    // y = 4·40 − 40/8 = 155, one cell to the right of blue's column offset.
                    orangeEggSprite.setPosition(3 * tileLayer.getCellWidth() + tileLayer.getCellWidth() / 16, 4 * tileLayer.getCellHeight() - tileLayer.getCellHeight() / 8);
                    blueEggSprite.setPosition(4 * tileLayer.getCellWidth() + tileLayer.getCellWidth() / 16, 4 * tileLayer.getCellHeight() - tileLayer.getCellHeight() / 8);
                    break;
                case 2:
                    levelStream = getClass().getResourceAsStream("/levels/levelt2.txt");
                    tileLayer.setPosition(15, 130);
                    orangeCol = 2;
                    orangeRow = 0;
                    blueCol = 3;
                    blueRow = 0;
                    orangeEggSprite.setPosition(3 * tileLayer.getCellWidth() + tileLayer.getCellWidth() / 16, 4 * tileLayer.getCellHeight() - tileLayer.getCellHeight() / 8);
                    blueEggSprite.setPosition(4 * tileLayer.getCellWidth() + tileLayer.getCellWidth() / 16, 4 * tileLayer.getCellHeight() - tileLayer.getCellHeight() / 8);
                    break;
                case 3:
                    levelStream = getClass().getResourceAsStream("/levels/levelt3.txt");
                    tileLayer.setPosition(15, 130);
                    orangeCol = 0;
                    orangeRow = 0;
                    blueCol = 5;
                    blueRow = 0;
                    orangeEggSprite.setPosition(tileLayer.getCellWidth() + tileLayer.getCellWidth() / 16, 4 * tileLayer.getCellHeight() - tileLayer.getCellHeight() / 8);
                    blueEggSprite.setPosition(6 * tileLayer.getCellWidth() + tileLayer.getCellWidth() / 16, 4 * tileLayer.getCellHeight() - tileLayer.getCellHeight() / 8);
                    break;
                case 4:
                    levelStream = getClass().getResourceAsStream("/levels/levelt4.txt");
                    tileLayer.setPosition(15, 130);
                    orangeCol = 0;
                    orangeRow = 0;
                    blueCol = 5;
                    blueRow = 0;
                    orangeEggSprite.setPosition(tileLayer.getCellWidth() + tileLayer.getCellWidth() / 16, 4 * tileLayer.getCellHeight() - tileLayer.getCellHeight() / 8);
                    blueEggSprite.setPosition(6 * tileLayer.getCellWidth() + tileLayer.getCellWidth() / 16, 4 * tileLayer.getCellHeight() - tileLayer.getCellHeight() / 8);
                    break;
                case 5:
                    levelStream = getClass().getResourceAsStream("/levels/levelt5.txt");
                    tileLayer.setPosition(15, 130);
                    orangeCol = 0;
                    orangeRow = 0;
                    blueCol = 5;
                    blueRow = 3;
                    orangeEggSprite.setPosition(tileLayer.getCellWidth() + tileLayer.getCellWidth() / 16, 4 * tileLayer.getCellHeight() - tileLayer.getCellHeight() / 8);
                    blueEggSprite.setPosition(6 * tileLayer.getCellWidth() + tileLayer.getCellWidth() / 16, 7 * tileLayer.getCellHeight() - tileLayer.getCellHeight() / 8);
                    // On level 5 blue starts three rows lower (row 3, y = 7·ch − ch/8). The key
                    // sits in the bottom-left area, and touching it opens cell (4, 3).
                    keySprite.setVisible(true);
                    keySprite.setPosition(tileLayer.getCellWidth() + tileLayer.getCellWidth() / 7, 6 * tileLayer.getCellHeight() + tileLayer.getCellHeight() / 5);
                    break;
                case 6:
                    levelStream = getClass().getResourceAsStream("/levels/levelt6.txt");
                    tileLayer.setPosition(15, 130);
                    orangeCol = 0;
                    orangeRow = 0;
                    blueCol = 5;
                    blueRow = 0;
                    orangeEggSprite.setPosition(tileLayer.getCellWidth() + tileLayer.getCellWidth() / 16, 4 * tileLayer.getCellHeight() - tileLayer.getCellHeight() / 8);
                    blueEggSprite.setPosition(6 * tileLayer.getCellWidth() + tileLayer.getCellWidth() / 16, 4 * tileLayer.getCellHeight() - tileLayer.getCellHeight() / 8);
                    break;
                case 7:
                    levelStream = getClass().getResourceAsStream("/levels/levelt7.txt");
                    tileLayer.setPosition(15, 130);
                    orangeCol = 0;
                    orangeRow = 0;
                    blueCol = 5;
                    blueRow = 3;
                    orangeEggSprite.setPosition(tileLayer.getCellWidth() + tileLayer.getCellWidth() / 16, 4 * tileLayer.getCellHeight() - tileLayer.getCellHeight() / 8);
                    blueEggSprite.setPosition(6 * tileLayer.getCellWidth() + tileLayer.getCellWidth() / 16, 7 * tileLayer.getCellHeight() - tileLayer.getCellHeight() / 8);
                    break;
                case 8:
                    levelStream = getClass().getResourceAsStream("/levels/levelt8.txt");
                    tileLayer.setPosition(15, 130);
                    orangeCol = 0;
                    orangeRow = 2;
                    blueCol = 5;
                    blueRow = 1;
                    orangeEggSprite.setPosition(tileLayer.getCellWidth() + tileLayer.getCellWidth() / 16, 6 * tileLayer.getCellHeight() - tileLayer.getCellHeight() / 8);
                    blueEggSprite.setPosition(6 * tileLayer.getCellWidth() + tileLayer.getCellWidth() / 16, 5 * tileLayer.getCellHeight() - tileLayer.getCellHeight() / 8);
                    break;
                case 9:
                    levelStream = getClass().getResourceAsStream("/levels/levelt9.txt");
                    tileLayer.setPosition(15, 130);
                    orangeCol = 0;
                    orangeRow = 0;
                    blueCol = 5;
                    blueRow = 0;
                    orangeEggSprite.setPosition(tileLayer.getCellWidth() + tileLayer.getCellWidth() / 16, 4 * tileLayer.getCellHeight() - tileLayer.getCellHeight() / 8);
                    blueEggSprite.setPosition(6 * tileLayer.getCellWidth() + tileLayer.getCellWidth() / 16, 4 * tileLayer.getCellHeight() - tileLayer.getCellHeight() / 8);
                    break;
                case 10:
                    levelStream = getClass().getResourceAsStream("/levels/levelt10.txt");
                    tileLayer.setPosition(15, 130);
                    orangeCol = 1;
                    orangeRow = 3;
                    blueCol = 4;
                    blueRow = 3;
                    orangeEggSprite.setPosition(2 * tileLayer.getCellWidth() + tileLayer.getCellWidth() / 16, 7 * tileLayer.getCellHeight() - tileLayer.getCellHeight() / 8);
                    blueEggSprite.setPosition(5 * tileLayer.getCellWidth() + tileLayer.getCellWidth() / 16, 7 * tileLayer.getCellHeight() - tileLayer.getCellHeight() / 8);
                    break;
                case 11:
                    levelStream = getClass().getResourceAsStream("/levels/levelt11.txt");
                    // From level 11 on, the layer moves to (5, 118) and the sprites use a −cw/3
                    // and +ch/2 offset. For example, level 11 orange with 40 px cells sits at x =
                    // 280 − 13 = 267 and y = 280 + 20 = 300.
                    tileLayer.setPosition(5, 118);
                    orangeCol = 6;
                    orangeRow = 4;
                    blueCol = 2;
                    blueRow = 1;
                    orangeEggSprite.setPosition(7 * tileLayer.getCellWidth() - tileLayer.getCellWidth() / 3, 7 * tileLayer.getCellHeight() + tileLayer.getCellHeight() / 2);
                    blueEggSprite.setPosition(3 * tileLayer.getCellWidth() - tileLayer.getCellWidth() / 3, 4 * tileLayer.getCellHeight() + tileLayer.getCellHeight() / 2);
                    break;
                case 12:
                    levelStream = getClass().getResourceAsStream("/levels/levelt12.txt");
                    tileLayer.setPosition(5, 118);
                    orangeCol = 1;
                    orangeRow = 1;
                    blueCol = 5;
                    blueRow = 1;
                    orangeEggSprite.setPosition(2 * tileLayer.getCellWidth() - tileLayer.getCellWidth() / 3, 4 * tileLayer.getCellHeight() + tileLayer.getCellHeight() / 2);
                    blueEggSprite.setPosition(6 * tileLayer.getCellWidth() - tileLayer.getCellWidth() / 3, 4 * tileLayer.getCellHeight() + tileLayer.getCellHeight() / 2);
                    break;
                case 13:
                    levelStream = getClass().getResourceAsStream("/levels/levelt13.txt");
                    tileLayer.setPosition(5, 118);
                    orangeCol = 0;
                    orangeRow = 2;
                    blueCol = 3;
                    blueRow = 4;
                    orangeEggSprite.setPosition(tileLayer.getCellWidth() - tileLayer.getCellWidth() / 3, 5 * tileLayer.getCellHeight() + tileLayer.getCellHeight() / 2);
                    blueEggSprite.setPosition(4 * tileLayer.getCellWidth() - tileLayer.getCellWidth() / 3, 7 * tileLayer.getCellHeight() + tileLayer.getCellHeight() / 2);
                    break;
                case 14:
                    levelStream = getClass().getResourceAsStream("/levels/levelt14.txt");
                    tileLayer.setPosition(5, 118);
                    orangeCol = 1;
                    orangeRow = 2;
                    blueCol = 5;
                    blueRow = 2;
                    orangeEggSprite.setPosition(2 * tileLayer.getCellWidth() - tileLayer.getCellWidth() / 3, 5 * tileLayer.getCellHeight() + tileLayer.getCellHeight() / 2);
                    blueEggSprite.setPosition(6 * tileLayer.getCellWidth() - tileLayer.getCellWidth() / 3, 5 * tileLayer.getCellHeight() + tileLayer.getCellHeight() / 2);
                    break;
                case 15:
                    levelStream = getClass().getResourceAsStream("/levels/levelt15.txt");
                    tileLayer.setPosition(5, 118);
                    orangeCol = 2;
                    orangeRow = 2;
                    blueCol = 4;
                    blueRow = 2;
                    orangeEggSprite.setPosition(3 * tileLayer.getCellWidth() - tileLayer.getCellWidth() / 3, 5 * tileLayer.getCellHeight() + tileLayer.getCellHeight() / 2);
                    blueEggSprite.setPosition(5 * tileLayer.getCellWidth() - tileLayer.getCellWidth() / 3, 5 * tileLayer.getCellHeight() + tileLayer.getCellHeight() / 2);
                    break;
                case 16:
                    levelStream = getClass().getResourceAsStream("/levels/levelt16.txt");
                    tileLayer.setPosition(5, 118);
                    orangeCol = 4;
                    orangeRow = 2;
                    blueCol = 2;
                    blueRow = 2;
                    orangeEggSprite.setPosition(5 * tileLayer.getCellWidth() - tileLayer.getCellWidth() / 3, 5 * tileLayer.getCellHeight() + tileLayer.getCellHeight() / 2);
                    blueEggSprite.setPosition(3 * tileLayer.getCellWidth() - tileLayer.getCellWidth() / 3, 5 * tileLayer.getCellHeight() + tileLayer.getCellHeight() / 2);
                    break;
                case 17:
                    levelStream = getClass().getResourceAsStream("/levels/levelt17.txt");
                    tileLayer.setPosition(5, 118);
                    orangeCol = 0;
                    orangeRow = 2;
                    blueCol = 6;
                    blueRow = 4;
                    orangeEggSprite.setPosition(tileLayer.getCellWidth() - tileLayer.getCellWidth() / 3, 5 * tileLayer.getCellHeight() + tileLayer.getCellHeight() / 2);
                    blueEggSprite.setPosition(7 * tileLayer.getCellWidth() - tileLayer.getCellWidth() / 3, 7 * tileLayer.getCellHeight() + tileLayer.getCellHeight() / 2);
                    keySprite.setVisible(true);
                    keySprite.setPosition(2 * tileLayer.getCellWidth() - tileLayer.getCellWidth() / 4, 4 * tileLayer.getCellHeight() - tileLayer.getCellHeight() / 6);
                    break;
                case 18:
                    levelStream = getClass().getResourceAsStream("/levels/levelt18.txt");
                    tileLayer.setPosition(5, 118);
                    orangeCol = 2;
                    orangeRow = 2;
                    blueCol = 4;
                    blueRow = 2;
                    orangeEggSprite.setPosition(3 * tileLayer.getCellWidth() - tileLayer.getCellWidth() / 3, 5 * tileLayer.getCellHeight() + tileLayer.getCellHeight() / 2);
                    blueEggSprite.setPosition(5 * tileLayer.getCellWidth() - tileLayer.getCellWidth() / 3, 5 * tileLayer.getCellHeight() + tileLayer.getCellHeight() / 2);
                    keySprite.setVisible(true);
                    keySprite.setPosition(4 * tileLayer.getCellWidth() - tileLayer.getCellWidth() / 4, 8 * tileLayer.getCellHeight() - tileLayer.getCellHeight() / 6);
                    break;
                case 19:
                    levelStream = getClass().getResourceAsStream("/levels/levelt19.txt");
                    tileLayer.setPosition(5, 118);
                    orangeCol = 6;
                    orangeRow = 0;
                    blueCol = 0;
                    blueRow = 0;
                    orangeEggSprite.setPosition(7 * tileLayer.getCellWidth() - tileLayer.getCellWidth() / 3, 3 * tileLayer.getCellHeight() + tileLayer.getCellHeight() / 2);
                    blueEggSprite.setPosition(tileLayer.getCellWidth() - tileLayer.getCellWidth() / 3, 3 * tileLayer.getCellHeight() + tileLayer.getCellHeight() / 2);
                    break;
                case 20:
                    levelStream = getClass().getResourceAsStream("/levels/levelt20.txt");
                    tileLayer.setPosition(5, 118);
                    orangeCol = 0;
                    orangeRow = 2;
                    blueCol = 6;
                    blueRow = 2;
                    orangeEggSprite.setPosition(tileLayer.getCellWidth() - tileLayer.getCellWidth() / 3, 5 * tileLayer.getCellHeight() + tileLayer.getCellHeight() / 2);
                    blueEggSprite.setPosition(7 * tileLayer.getCellWidth() - tileLayer.getCellWidth() / 3, 5 * tileLayer.getCellHeight() + tileLayer.getCellHeight() / 2);
                    break;
                case 21:
                    levelStream = getClass().getResourceAsStream("/levels/levelt21.txt");
                    tileLayer.setPosition(5, 118);
                    orangeCol = 5;
                    orangeRow = 0;
                    blueCol = 4;
                    blueRow = 0;
                    orangeEggSprite.setPosition(6 * tileLayer.getCellWidth() - tileLayer.getCellWidth() / 3, 3 * tileLayer.getCellHeight() + tileLayer.getCellHeight() / 2);
                    blueEggSprite.setPosition(5 * tileLayer.getCellWidth() - tileLayer.getCellWidth() / 3, 3 * tileLayer.getCellHeight() + tileLayer.getCellHeight() / 2);
                    break;
                case 22:
                    levelStream = getClass().getResourceAsStream("/levels/levelt22.txt");
                    tileLayer.setPosition(5, 118);
                    orangeCol = 1;
                    orangeRow = 0;
                    blueCol = 5;
                    blueRow = 0;
                    orangeEggSprite.setPosition(2 * tileLayer.getCellWidth() - tileLayer.getCellWidth() / 3, 3 * tileLayer.getCellHeight() + tileLayer.getCellHeight() / 2);
                    blueEggSprite.setPosition(6 * tileLayer.getCellWidth() - tileLayer.getCellWidth() / 3, 3 * tileLayer.getCellHeight() + tileLayer.getCellHeight() / 2);
                    break;
                case 23:
                    levelStream = getClass().getResourceAsStream("/levels/levelt23.txt");
                    // Level 23 alone shifts the layer to x 30 and uses half-cell offsets for both
                    // eggs.
                    tileLayer.setPosition(30, 118);
                    orangeCol = 4;
                    orangeRow = 0;
                    blueCol = 2;
                    blueRow = 4;
                    orangeEggSprite.setPosition(6 * tileLayer.getCellWidth() - tileLayer.getCellWidth() / 2, 3 * tileLayer.getCellHeight() + tileLayer.getCellHeight() / 2);
                    blueEggSprite.setPosition(4 * tileLayer.getCellWidth() - tileLayer.getCellWidth() / 2, 7 * tileLayer.getCellHeight() + tileLayer.getCellHeight() / 2);
                    break;
                case 24:
                    levelStream = getClass().getResourceAsStream("/levels/levelt24.txt");
                    tileLayer.setPosition(5, 118);
                    orangeCol = 5;
                    orangeRow = 0;
                    blueCol = 1;
                    blueRow = 0;
                    orangeEggSprite.setPosition(6 * tileLayer.getCellWidth() - tileLayer.getCellWidth() / 3, 3 * tileLayer.getCellHeight() + tileLayer.getCellHeight() / 2);
                    blueEggSprite.setPosition(2 * tileLayer.getCellWidth() - tileLayer.getCellWidth() / 3, 3 * tileLayer.getCellHeight() + tileLayer.getCellHeight() / 2);
                    break;
                case 25:
                    levelStream = getClass().getResourceAsStream("/levels/levelt25.txt");
                    tileLayer.setPosition(5, 118);
                    orangeCol = 5;
                    orangeRow = 3;
                    blueCol = 3;
                    blueRow = 4;
                    orangeEggSprite.setPosition(6 * tileLayer.getCellWidth() - tileLayer.getCellWidth() / 3, 6 * tileLayer.getCellHeight() + tileLayer.getCellHeight() / 2);
                    blueEggSprite.setPosition(4 * tileLayer.getCellWidth() - tileLayer.getCellWidth() / 3, 7 * tileLayer.getCellHeight() + tileLayer.getCellHeight() / 2);
                    break;
                case 26:
                    levelStream = getClass().getResourceAsStream("/levels/levelt26.txt");
                    tileLayer.setPosition(5, 118);
                    orangeCol = 0;
                    orangeRow = 0;
                    blueCol = 2;
                    blueRow = 2;
                    orangeEggSprite.setPosition(tileLayer.getCellWidth() - tileLayer.getCellWidth() / 3, 3 * tileLayer.getCellHeight() + tileLayer.getCellHeight() / 2);
                    blueEggSprite.setPosition(3 * tileLayer.getCellWidth() - tileLayer.getCellWidth() / 3, 5 * tileLayer.getCellHeight() + tileLayer.getCellHeight() / 2);
                    break;
                case 27:
                    levelStream = getClass().getResourceAsStream("/levels/levelt27.txt");
                    tileLayer.setPosition(5, 118);
                    orangeCol = 2;
                    orangeRow = 1;
                    blueCol = 4;
                    blueRow = 1;
                    orangeEggSprite.setPosition(3 * tileLayer.getCellWidth() - tileLayer.getCellWidth() / 3, 4 * tileLayer.getCellHeight() + tileLayer.getCellHeight() / 2);
                    blueEggSprite.setPosition(5 * tileLayer.getCellWidth() - tileLayer.getCellWidth() / 3, 4 * tileLayer.getCellHeight() + tileLayer.getCellHeight() / 2);
                    keySprite.setVisible(true);
                    keySprite.setPosition(6 * tileLayer.getCellWidth() - tileLayer.getCellWidth() / 4, 6 * tileLayer.getCellHeight() - tileLayer.getCellHeight() / 6);
                    break;
                case 28:
                    levelStream = getClass().getResourceAsStream("/levels/levelt28.txt");
                    tileLayer.setPosition(5, 118);
                    orangeCol = 6;
                    orangeRow = 1;
                    blueCol = 3;
                    blueRow = 1;
                    orangeEggSprite.setPosition(7 * tileLayer.getCellWidth() - tileLayer.getCellWidth() / 3, 4 * tileLayer.getCellHeight() + tileLayer.getCellHeight() / 2);
                    blueEggSprite.setPosition(4 * tileLayer.getCellWidth() - tileLayer.getCellWidth() / 3, 4 * tileLayer.getCellHeight() + tileLayer.getCellHeight() / 2);
                    break;
                case 29:
                    levelStream = getClass().getResourceAsStream("/levels/levelt29.txt");
                    tileLayer.setPosition(5, 118);
                    orangeCol = 3;
                    orangeRow = 1;
                    blueCol = 6;
                    blueRow = 2;
                    orangeEggSprite.setPosition(4 * tileLayer.getCellWidth() - tileLayer.getCellWidth() / 3, 4 * tileLayer.getCellHeight() + tileLayer.getCellHeight() / 2);
                    blueEggSprite.setPosition(7 * tileLayer.getCellWidth() - tileLayer.getCellWidth() / 3, 5 * tileLayer.getCellHeight() + tileLayer.getCellHeight() / 2);
                    break;
                case 30:
                    levelStream = getClass().getResourceAsStream("/levels/levelt30.txt");
                    tileLayer.setPosition(5, 118);
                    orangeCol = 5;
                    orangeRow = 1;
                    blueCol = 1;
                    blueRow = 3;
                    orangeEggSprite.setPosition(6 * tileLayer.getCellWidth() - tileLayer.getCellWidth() / 3, 4 * tileLayer.getCellHeight() + tileLayer.getCellHeight() / 2);
                    blueEggSprite.setPosition(2 * tileLayer.getCellWidth() - tileLayer.getCellWidth() / 3, 6 * tileLayer.getCellHeight() + tileLayer.getCellHeight() / 2);
                    break;
            }
            // Each byte read becomes one char, so the level files are expected to be single-byte
            // text.
            while ((readByte = levelStream.read()) != -1) {
                levelText.append((char) readByte);
            }
            levelStream.close();
            // Each level character fills the next cell; any other character (line break) advances the row
            int col = -1, row = 0;
            // Trace for the line "11a" followed by CR LF: cells (0,0)=1, (1,0)=1 and (2,0)=orange
            // goal. CR is the first separator, so row becomes 1 and col −1. LF is the second
            // separator and only resets the count. The next line then fills row 1.
            for (int idx = 0; idx < levelText.length(); idx++) {
                currentChar = levelText.charAt(idx);
                if (currentChar == '1') {
                    // col never passes 6, so an eighth tile character in one line overwrites
                    // column 6 again instead of leaving the 7-wide layer.
                    if (col < 6) {
                        col++;
                    }
                    tileLayer.setCell(col, row, 1);
                } else if (currentChar == '2') {
                    if (col < 6) {
                        col++;
                    }
                    // '2' places the animated bonus tile. An egg ending a move on it turns the
                    // cell to 1 and earns 10 points and 10 seconds.
                    tileLayer.setCell(col, row, bonusTileAnim);
                } else if (currentChar == '5') {
                    if (col < 6) {
                        col++;
                    }
                    tileLayer.setCell(col, row, blueGoalTileAnim);
                } else if (currentChar == 'a') {
                    if (col < 6) {
                        col++;
                    }
                    tileLayer.setCell(col, row, orangeGoalTileAnim);
                } else if (currentChar == 'b') {
                    if (col < 6) {
                        col++;
                    }
                    // 'b' places the crumbling tile. Once an egg leaves it, the run loop turns it
                    // into static tile 14, which blocks.
                    tileLayer.setCell(col, row, crumbleTileAnim);
                } else if (currentChar == 'e') {
                    if (col < 6) {
                        col++;
                    }
                    // Tile 14 is the same index a crumbled cell becomes. Being greater than 1, it
                    // blocks both eggs, as does 15 below.
                    tileLayer.setCell(col, row, 14);
                } else if (currentChar == 'f') {
                    if (col < 6) {
                        col++;
                    }
                    tileLayer.setCell(col, row, 15);
                } else {
                    // A line break of two characters, such as CR LF, advances the row once. A
                    // single-character break alternates between advancing and not, because only
                    // every other separator moves to the next row.
                    separatorCount++;
                    if (separatorCount == 1) {
                        // The row stops at 6, so extra lines past the seventh keep writing into
                        // the last row.
                        if (row < 6) {
                            row++;
                        }
                        col = -1;
                    } else if (separatorCount >= 2) {
                        separatorCount = 0;
                    }
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Ensures the in-game music matches soundOn. With sound on, it creates and starts a player
     * only when none exists, so it never restarts one already playing. With sound off, it stops
     * any existing player but keeps it allocated.
     */
    private void syncMusic() {
        try {
            if (soundOn) {
                if (musicPlayer == null) {
                    createMusicPlayer();
                    musicPlayer.start();
                }
            } else if (musicPlayer != null) {
                musicPlayer.stop();
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Restarts the existing in-game player. When soundOn is true, musicPlayer must already exist;
     * the exit-dialog path creates one just before calling this.
     */
    private void resumeMusic() {
        try {
            if (soundOn) {
                musicPlayer.start();
                return;
            }
            if (musicPlayer != null) {
                musicPlayer.stop();
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Stops and deallocates the in-game player and drops it. The next syncMusic then builds a new
     * one from the MIDI resource.
     */
    private void stopMusic() {
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer = null;
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Same release for the menu player. The menu paint creates it again when menuInit is 0.
     */
    private void stopMenuMusic() {
        try {
            if (menuPlayer != null) {
                menuPlayer.stop();
                menuPlayer.deallocate();
                menuPlayer = null;
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * The loop count −1 repeats the MIDI without end. realize must come before getControl, because
     * a Player refuses getControl while unrealized. The volume maps 0–5 to 0–100, so level 3 gives
     * 60.
     */
    private void createMusicPlayer() {
        try {
            musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/sound/ingame1.mid"), "audio/midi");
            musicPlayer.setLoopCount(-1);
            musicPlayer.realize();
            musicVolume = (VolumeControl) musicPlayer.getControl("VolumeControl");
            musicVolume.setLevel(volumeLevel * 20);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Drops the references to the finished level's stream and text. startLevel builds a new buffer
     * each time, so these are never reused.
     */
    private void clearLevelData() {
        if (levelStream != null) {
            levelStream = null;
        }
        if (levelText != null) {
            levelText = null;
        }
    }

    /**
     * Paints the game screen: backgrounds, tile layer, sprites, HUD buttons, clock and level
     * number. It then adds at most one centered overlay (paused, level complete or try again),
     * plus the full-screen congratulations after level 30.
     */
    private void drawGame(Graphics graphics) {
        try {
            graphics.drawImage(bgImage1, 0, 0, 0);
            // Backgrounds stack. Level 6 draws all three with bg3 on top, level 4 ends on bg2,
            // level 9 on bg3, and odd levels not divisible by 3 show only bg1.
            if (currentLevel % 2 == 0) {
                graphics.drawImage(bgImage2, 0, 0, 0);
            }
            if (currentLevel % 3 == 0) {
                graphics.drawImage(bgImage3, 0, 0, 0);
            }
            // The 17, 17 offset adds to the layer's own position, so a layer at (15, 130) appears
            // at (32, 147). The egg and key sprites are painted straight onto the canvas with
            // their own coordinates.
            layerManager.paint(graphics, 17, 17);
            keySprite.paint(graphics);
            orangeEggSprite.paint(graphics);
            blueEggSprite.paint(graphics);
            bonusSprite1.paint(graphics);
            bonusSprite2.paint(graphics);
            // While the exit dialog is up, the pause, reset and menu buttons are left out. The
            // dialog's yes and no images then occupy those corners.
            if (!exitConfirm) {
                pauseSprite.paint(graphics);
                // Position and frame are set after painting, so they take effect on the next
                // paint. The frame is reset to 0 here and changed to 1 below when paused, giving
                // frame 1 on every paint while paused.
                pauseSprite.setPosition(0, getHeight() - pauseImage.getHeight());
                pauseSprite.setFrame(0);
                // The pointer hit boxes for reset and menu depend on these placements.
                graphics.drawImage(resetImage, getWidth() / 2, getHeight(), Graphics.HCENTER | Graphics.BOTTOM);
                graphics.drawImage(menuImage, getWidth(), getHeight(), Graphics.RIGHT | Graphics.BOTTOM);
            }
            graphics.setColor(0xff0000);
            graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_LARGE));
            graphics.drawImage(clockImage, getWidth() - clockImage.getWidth(), 0, Graphics.TOP | Graphics.RIGHT);
            graphics.drawImage(dayImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            // timeLeft is drawn right-aligned at the top edge, and the level number just right of
            // the day icon.
            graphics.drawString(":" + timeLeft, getWidth(), -2, Graphics.TOP | Graphics.RIGHT);
            graphics.drawString(":" + currentLevel, dayImage.getWidth(), -2, Graphics.TOP | Graphics.LEFT);
            if (paused && !exitConfirm) {
                pauseSprite.setFrame(1);
                graphics.drawImage(Image.createImage("/game-paused.png"), getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            // The level-complete overlay is limited to levels 1–29. Level 30 instead gets the
            // full-screen image below, and the run loop returns to the menu rather than loading a
            // next level.
            if (levelSolved && !paused && !exitConfirm && currentLevel <= 29) {
                graphics.drawImage(Image.createImage("/levelcomp.png"), getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (timeUp && !paused && !exitConfirm) {
                graphics.drawImage(Image.createImage("/tryagain.png"), getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (currentLevel >= 30 && levelSolved) {
                graphics.drawImage(Image.createImage("/congrtzbg.png"), 0, 0, 0);
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Draws the screen chosen by screenState. Some cases also act: state 1 loads or resumes a game
     * and switches to 12, state 7 starts menu music, and state 6 quits.
     */
    public final void paint(Graphics graphics) {
        try {
            switch (screenState) {
                case 1:
                    // Continue the saved game
                    if (!running) {
                        running = true;
                        startTimer();
                        stopMenuMusic();
                        syncMusic();
                        screenState = 12;
                        break;
                    }
                    // With running true (a fresh launch), the saved level is read from the store
                    // and its record deleted, then the level is loaded from scratch. For a record
                    // "12", level 12 starts with a full 60 s.
                    running = true;
                    stopMenuMusic();
                    syncMusic();
                    saveStore.open("puzzlegame");
                    savedGame = saveStore.readAll();
                    saveStore.close();
                    if (savedGame.size() > 0) {
                        currentLevel = Integer.parseInt(savedGame.elementAt(0).toString());
                    }
                    SaveStore.delete("puzzlegame");
                    startLevel();
                    screenState = 12;
                    break;
                case 8:
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(0, 0, getWidth(), getHeight());
                    graphics.drawImage(Image.createImage("/logo.png"), getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                case 9:
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(0, 0, getWidth(), getHeight());
                    graphics.drawImage(Image.createImage("/splash.png"), 0, 0, 0);
                    break;
                case 7:
                    graphics.drawImage(Image.createImage("/menu/menu.png"), 0, 0, 0);
                    // With a saved game all six images are drawn, row 0 being CONTINUE. Otherwise
                    // the loop starts at 1, leaving row 0 empty, and the pointer handler likewise
                    // accepts row 0 only when a save exists.
                    if (hasSavedGame) {
                        for (int i = 0; i < menuLabels.length; i++) {
                            graphics.drawImage(Image.createImage("/menu/img" + i + ".png"), menuX, menuY + menuItemHeight * i, Graphics.TOP | Graphics.LEFT);
                        }
                    } else {
                        for (int i = 1; i < menuLabels.length; i++) {
                            graphics.drawImage(Image.createImage("/menu/img" + i + ".png"), menuX, menuY + menuItemHeight * i, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    // Requesting a repaint from inside paint keeps the menu redrawing continuously
                    // while it is showing.
                    repaint();
                    // Menu music starts once per menu visit. The in-game player is released first,
                    // and any menu player reference is dropped before a new one is created from
                    // the resource.
                    if (menuInit == 0) {
                        stopMusic();
                        if (soundOn) {
                            if (menuPlayer != null) {
                                menuPlayer = null;
                            }
                            if (menuPlayer == null) {
                                menuPlayer = Manager.createPlayer(getClass().getResourceAsStream("/sound/test11.mid"), "audio/midi");
                                menuPlayer.setLoopCount(-1);
                                menuPlayer.realize();
                                menuVolume = (VolumeControl) menuPlayer.getControl("VolumeControl");
                                menuVolume.setLevel(volumeLevel * 20);
                                menuPlayer.start();
                            }
                        } else if (menuPlayer != null) {
                            menuPlayer.stop();
                        }
                        menuInit = 1;
                    }
                    break;
                case 2:
                    drawLevelSelect(graphics);
                    break;
                case 4:
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(0, 0, getWidth(), getHeight());
                    graphics.drawImage(Image.createImage("/helpscreen.png"), 0, 0, 0);
                    graphics.drawImage(leftImage, 0, getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
                    graphics.drawImage(rightImage, getWidth(), getHeight() / 2, Graphics.VCENTER | Graphics.RIGHT);
                    Image soundImage = Image.createImage("/sound.png");
                    graphics.drawImage(soundImage, (getWidth() - soundImage.getWidth()) / 2, 0, 0);
                    graphics.drawImage(menuImage, getWidth(), getHeight(), Graphics.RIGHT | Graphics.BOTTOM);
                    graphics.drawImage(volumeOffImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                    // The full "off" bar is drawn first, then the "on" bar through a clip 10 px
                    // wide per volume step, starting 25 px left of center. At level 3 the clip is
                    // 30 px wide and 40 px high from y = H/2 − 15.
                    graphics.setClip(getWidth() / 2 - 25, getHeight() / 2 - 15, 10 * volumeLevel, 40);
                    graphics.drawImage(volumeOnImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                case 3:
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(0, 0, getWidth(), getHeight());
                    graphics.drawImage(Image.createImage("/helpscreen.png"), 0, 0, 0);
                    Image helpImage = Image.createImage("/helptext.png");
                    graphics.drawImage(helpImage, (getWidth() - helpImage.getWidth()) / 2, 0, 0);
                    graphics.drawImage(menuImage, getWidth(), getHeight(), Graphics.RIGHT | Graphics.BOTTOM);
                    break;
                case 5:
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(0, 0, getWidth(), getHeight());
                    graphics.drawImage(Image.createImage("/helpscreen.png"), 0, 0, 0);
                    Image aboutImage = Image.createImage("/about.png");
                    graphics.drawImage(aboutImage, (getWidth() - aboutImage.getWidth()) / 2, 0, 0);
                    graphics.drawImage(menuImage, getWidth(), getHeight(), Graphics.RIGHT | Graphics.BOTTOM);
                    break;
                case 12:
                    drawGame(graphics);
                    // The game is drawn a second time under the dialog. Yes sits bottom-right,
                    // where a release hits the menu box and sends '#', which quits. No sits
                    // bottom-left, where a press hits the pause box and sends '*', which
                    // dismisses.
                    if (exitConfirm) {
                        drawGame(graphics);
                        graphics.drawImage(Image.createImage("/exit.png"), getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                        graphics.drawImage(yesImage, getWidth() - yesImage.getWidth(), getHeight() - yesImage.getHeight(), 0);
                        graphics.drawImage(noImage, 0, getHeight() - noImage.getHeight(), 0);
                    }
                    break;
                case 6:
                    exitApp();
                    break;
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Prepares the level-select screen. currentLevel is set to the stored best level (1 if none),
     * and drawing and input then treat it as the count of unlocked levels. The method also builds
     * the lock, hand and unlock sprites and resets selectedLevel to 1 with the hand on the first
     * slot.
     */
    private void setupLevelSelect(Graphics graphics) {
        try {
            solvedLock = false;
            running = true;
            selectedLevel = 1;
            saveStore.open("puzzlegame1");
            bestProgress = saveStore.readAll();
            if (bestProgress.size() > 0) {
                currentLevel = Integer.parseInt(bestProgress.elementAt(0).toString());
            } else {
                currentLevel = 1;
            }
            saveStore.close();
            graphics.drawImage(Image.createImage("/helpscreen.png"), 0, 0, 0);
            lockSprite = new Sprite(Image.createImage("/lock.png"));
            handSprite = new Sprite(Image.createImage("/hand.png"));
            unlockImage = Image.createImage("/unlock.png");
            // The unlock image is cut into a 5×6 grid, one frame per level. Its frame width sets
            // the slot pitch below.
            unlockSprite = new Sprite(unlockImage, unlockImage.getWidth() / 5, unlockImage.getHeight() / 6);
            handSprite.setPosition(handSprite.getWidth(), getHeight() / 7 - getHeight() / 14);
            // Slot pitch is one frame width plus a 5 px gap. With 30 px frames, slots sit 35 px
            // apart.
            levelStep = unlockSprite.getWidth() + 5;
            handSprite.setVisible(false);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Lays 30 slots out in 6 rows of 5. Slot i is placed at x = levelStep·(i mod 5) + hand width
     * and y = (i/5 + 1)·H/7 − H/14. With H = 320, row 0 is at y 23 and row 1 at 69.
     */
    private void drawLevelSelect(Graphics graphics) {
        try {
            graphics.drawImage(Image.createImage("/helpscreen.png"), 0, 0, 0);
            Image selectImage = Image.createImage("/select.png");
            graphics.drawImage(selectImage, (getWidth() - selectImage.getWidth()) / 2, 0, 0);
            graphics.setColor(0, 255, 0);
            for (int i = 0; i < 30; i++) {
                if (i < 5) {
                    lockSprite.setPosition(levelStep * i + handSprite.getWidth(), getHeight() / 7 - getHeight() / 14);
                }
                if (i < 10 && i >= 5) {
                    lockSprite.setPosition(levelStep * (i - 5) + handSprite.getWidth(), 2 * getHeight() / 7 - getHeight() / 14);
                }
                if (i < 15 && i >= 10) {
                    lockSprite.setPosition(levelStep * (i - 10) + handSprite.getWidth(), 3 * getHeight() / 7 - getHeight() / 14);
                }
                if (i < 20 && i >= 15) {
                    lockSprite.setPosition(levelStep * (i - 15) + handSprite.getWidth(), 4 * getHeight() / 7 - getHeight() / 14);
                }
                if (i < 25 && i >= 20) {
                    lockSprite.setPosition(levelStep * (i - 20) + handSprite.getWidth(), 5 * getHeight() / 7 - getHeight() / 14);
                }
                if (i < 30 && i >= 25) {
                    lockSprite.setPosition(levelStep * (i - 25) + handSprite.getWidth(), 6 * getHeight() / 7 - getHeight() / 14);
                }
                // Slots at or past currentLevel show a lock. With best level 7, slots 7 to 29
                // (levels 8 to 30) are locked.
                if (i >= currentLevel) {
                    lockSprite.paint(graphics);
                }
            }
            for (int i = 0; i < 30; i++) {
                if (i < currentLevel) {
                    if (i < 5) {
                        unlockSprite.setPosition(levelStep * i + handSprite.getWidth(), getHeight() / 7 - getHeight() / 14);
                    }
                    if (i < 10 && i >= 5) {
                        unlockSprite.setPosition(levelStep * (i - 5) + handSprite.getWidth(), 2 * getHeight() / 7 - getHeight() / 14);
                    }
                    if (i < 15 && i >= 10) {
                        unlockSprite.setPosition(levelStep * (i - 10) + handSprite.getWidth(), 3 * getHeight() / 7 - getHeight() / 14);
                    }
                    if (i < 20 && i >= 15) {
                        unlockSprite.setPosition(levelStep * (i - 15) + handSprite.getWidth(), 4 * getHeight() / 7 - getHeight() / 14);
                    }
                    if (i < 25 && i >= 20) {
                        unlockSprite.setPosition(levelStep * (i - 20) + handSprite.getWidth(), 5 * getHeight() / 7 - getHeight() / 14);
                    }
                    if (i < 30 && i >= 25) {
                        unlockSprite.setPosition(levelStep * (i - 25) + handSprite.getWidth(), 6 * getHeight() / 7 - getHeight() / 14);
                    }
                    // Slot i shows frame i of the unlock strip, so each unlocked level keeps its
                    // own picture.
                    unlockSprite.setFrame(i);
                    unlockSprite.paint(graphics);
                }
            }
            handSprite.paint(graphics);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Clears running and hands shutdown to the MIDlet. destroyApp(false) is followed by
     * notifyDestroyed, which ends the application.
     */
    private void exitApp() {
        running = false;
        midlet.destroyApp(false);
        midlet.notifyDestroyed();
    }

    /**
     * A cancelled java.util.Timer cannot schedule again, so stopTimer discards it and this builds
     * a new Timer each time. The tick task is given this canvas and runs every 100 ms from the
     * start.
     */
    private void startTimer() {
        if (timer == null) {
            timer = new Timer();
            tickTask = new TickTask(this);
            timer.schedule(tickTask, 0L, 100L);
        }
    }

    /**
     * Cancels and drops the timer so a later startTimer can create a fresh one.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * The game thread's body. It loops forever once running is true at entry; running is checked
     * only here, not on each pass.
     */
    public final void run() {
        getGraphics();
        if (running) {
            while (true) {
                if (screenState == 8) {
                    // The logo stays up for 2 s and the splash for 1 s. menuInit is cleared so the
                    // first menu paint starts its music.
                    sleep(2000);
                    screenState = 9;
                    repaint();
                } else if (screenState == 9) {
                    sleep(1000);
                    screenState = 7;
                    menuInit = 0;
                    repaint();
                } else {
                    if (screenState == 2) {
                        repaint();
                    } else {
                        if (screenState == 12) {
                            // After the exit animation, the level waits 3 s with the time-out
                            // check disabled. The exitConfirm and running test afterwards keeps
                            // the level from advancing if the game was hidden or left during the
                            // wait.
                            if (levelSolved) {
                                timerEnabled = false;
                                if (currentLevel <= 29) {
                                    sleep(3000);
                                    if (!exitConfirm && running) {
                                        levelSolved = false;
                                        currentLevel++;
                                        clearLevelData();
                                        startLevel();
                                        timerEnabled = true;
                                        timeLeft = 60;
                                    }
                                } else if (currentLevel >= 30) {
                                    sleep(3000);
                                    if (!exitConfirm && running) {
                                        levelSolved = false;
                                        menuChoice = 2;
                                        saveProgress();
                                        clearLevelData();
                                        startLevel();
                                        menuInit = 0;
                                        hasSavedGame = false;
                                        screenState = 7;
                                    }
                                }
                            }
                            if (keyMoveState == 2) {
                                keySprite.nextFrame();
                                keySprite.move(0, -10);
                                keyMoveState = 3;
                            }
                            if (keyMoveState == 4) {
                                keySprite.nextFrame();
                                keySprite.move(0, 10);
                                keyMoveState = 0;
                            }
                            // The popup is raised once (state 2 to 3) and hidden at 4 or more.
                            // Each bonus sprite gets its own counter, so orange and blue pickups
                            // can overlap.
                            if (bonus1Timer == 2) {
                                bonusSprite1.move(0, -30);
                                bonus1Timer = 3;
                            }
                            if (bonus1Timer >= 4) {
                                bonusSprite1.setVisible(false);
                                bonus1Shown = false;
                                bonus1Timer = 0;
                            }
                            if (bonus2Timer == 2) {
                                bonusSprite2.move(0, -30);
                                bonus2Timer = 3;
                            }
                            if (bonus2Timer >= 4) {
                                bonusSprite2.setVisible(false);
                                bonus2Shown = false;
                                bonus2Timer = 0;
                            }
                            // One sub-step runs per pass while moveRequest is positive. Resetting
                            // it to 0 at the end means every sub-step waits for a new positive
                            // value. The two eggs always move in mirror: a vertical action moves
                            // one up and the other down, and a horizontal one moves them apart or
                            // together.
                            if (moveRequest > 0) {
                                // UP moves orange up and blue down. Each egg moves only if its
                                // target cell exists and holds a value of at most 1, so one egg
                                // can walk while the other stays blocked.
                                if (movingUp) {
                                    moveSteps++;
                                    if (orangeRow > 0 && tileLayer.getCell(orangeCol, orangeRow - 1) <= 1) {
                                        if (moveRequest > 0) {
                                            orangeEggSprite.nextFrame();
                                            orangeEggSprite.move(0, -(tileLayer.getCellHeight() / 4));
                                        }
                                        // The vertical walk uses frames 0 to 3, and reaching 4
                                        // sends it back to 0.
                                        if (orangeEggSprite.getFrame() == 4) {
                                            orangeEggSprite.setFrame(0);
                                        }
                                        // The fourth quarter-cell step commits the new row. With
                                        // 40 px cells that is four 10 px moves. The crumble and
                                        // bonus checks run only at this point.
                                        if (moveSteps == 4) {
                                            orangeRow--;
                                            // The cell just left crumbles to 14 unless, at this
                                            // moment, orange's sprite is exactly one cell height
                                            // above blue's in the same column.
                                            if (tileLayer.getCell(orangeCol, orangeRow + 1) == crumbleTileAnim && (orangeEggSprite.getY() != blueEggSprite.getY() - tileLayer.getCellHeight() || orangeEggSprite.getX() != blueEggSprite.getX())) {
                                                tileLayer.setCell(orangeCol, orangeRow + 1, 14);
                                            }
                                            // Collecting a bonus turns the cell to plain 1, places
                                            // the popup at the egg, and adds 10 to both score and
                                            // timeLeft.
                                            if (tileLayer.getCell(orangeCol, orangeRow) == bonusTileAnim) {
                                                tileLayer.setCell(orangeCol, orangeRow, 1);
                                                bonusSprite1.setPosition(orangeEggSprite.getX(), orangeEggSprite.getY());
                                                bonusSprite1.setVisible(true);
                                                bonus1Shown = true;
                                                score += 10;
                                                timeLeft += 10;
                                            }
                                        }
                                    }
                                    // Blue moves down in the same pass and uses the same four-step
                                    // commit.
                                    if (blueRow < 6 && tileLayer.getCell(blueCol, blueRow + 1) <= 1) {
                                        if (moveRequest > 0) {
                                            blueEggSprite.nextFrame();
                                            blueEggSprite.move(0, tileLayer.getCellHeight() / 4);
                                        }
                                        if (blueEggSprite.getFrame() == 4) {
                                            blueEggSprite.setFrame(0);
                                        }
                                        if (moveSteps == 4) {
                                            blueRow++;
                                            if (tileLayer.getCell(blueCol, blueRow - 1) == crumbleTileAnim && (orangeEggSprite.getY() != blueEggSprite.getY() - tileLayer.getCellHeight() || orangeEggSprite.getX() != blueEggSprite.getX())) {
                                                tileLayer.setCell(blueCol, blueRow - 1, 14);
                                            }
                                            if (tileLayer.getCell(blueCol, blueRow) == bonusTileAnim) {
                                                tileLayer.setCell(blueCol, blueRow, 1);
                                                bonusSprite2.setPosition(blueEggSprite.getX(), blueEggSprite.getY());
                                                bonusSprite2.setVisible(true);
                                                bonus2Shown = true;
                                                score += 10;
                                                timeLeft += 10;
                                            }
                                        }
                                    }
                                    // The direction flag clears after the fourth pass whether or
                                    // not either egg moved, so a fully blocked move still uses up
                                    // four passes.
                                    if (moveSteps >= 4) {
                                        movingUp = false;
                                        moveSteps = 0;
                                    }
                                } else if (movingDown) {
                                    moveSteps++;
                                    if (blueRow > 0 && tileLayer.getCell(blueCol, blueRow - 1) <= 1) {
                                        if (moveRequest > 0) {
                                            blueEggSprite.nextFrame();
                                            blueEggSprite.move(0, -(tileLayer.getCellHeight() / 4));
                                        }
                                        if (blueEggSprite.getFrame() == 4) {
                                            blueEggSprite.setFrame(0);
                                        }
                                        if (moveSteps == 4) {
                                            blueRow--;
                                            if (tileLayer.getCell(blueCol, blueRow + 1) == crumbleTileAnim && (orangeEggSprite.getY() != blueEggSprite.getY() + tileLayer.getCellHeight() || orangeEggSprite.getX() != blueEggSprite.getX())) {
                                                tileLayer.setCell(blueCol, blueRow + 1, 14);
                                            }
                                            if (tileLayer.getCell(blueCol, blueRow) == bonusTileAnim) {
                                                tileLayer.setCell(blueCol, blueRow, 1);
                                                bonusSprite2.setPosition(blueEggSprite.getX(), blueEggSprite.getY());
                                                bonusSprite2.setVisible(true);
                                                bonus2Shown = true;
                                                score += 10;
                                                timeLeft += 10;
                                            }
                                        }
                                    }
                                    if (orangeRow < 6 && tileLayer.getCell(orangeCol, orangeRow + 1) <= 1) {
                                        if (moveRequest > 0) {
                                            orangeEggSprite.nextFrame();
                                            orangeEggSprite.move(0, tileLayer.getCellHeight() / 4);
                                        }
                                        if (orangeEggSprite.getFrame() == 4) {
                                            orangeEggSprite.setFrame(0);
                                        }
                                        if (moveSteps == 4) {
                                            orangeRow++;
                                            if (tileLayer.getCell(orangeCol, orangeRow - 1) == crumbleTileAnim && (orangeEggSprite.getY() != blueEggSprite.getY() + tileLayer.getCellHeight() || orangeEggSprite.getX() != blueEggSprite.getX())) {
                                                tileLayer.setCell(orangeCol, orangeRow - 1, 14);
                                            }
                                            if (tileLayer.getCell(orangeCol, orangeRow) == bonusTileAnim) {
                                                tileLayer.setCell(orangeCol, orangeRow, 1);
                                                bonusSprite1.setPosition(orangeEggSprite.getX(), orangeEggSprite.getY());
                                                bonusSprite1.setVisible(true);
                                                bonus1Shown = true;
                                                score += 10;
                                                timeLeft += 10;
                                            }
                                        }
                                    }
                                    if (moveSteps >= 4) {
                                        movingDown = false;
                                        moveSteps = 0;
                                    }
                                } else if (movingLeft) {
                                    moveSteps++;
                                    if (orangeCol > 0 && tileLayer.getCell(orangeCol - 1, orangeRow) <= 1) {
                                        if (moveRequest > 0) {
                                            orangeEggSprite.nextFrame();
                                            orangeEggSprite.move(-(tileLayer.getCellWidth() / 3), 0);
                                        }
                                        if (orangeEggSprite.getFrame() == 3) {
                                            orangeEggSprite.setFrame(0);
                                        }
                                        if (moveSteps == 3) {
                                            orangeCol--;
                                            // Orange's old cell crumbles unless, at this moment,
                                            // orange's sprite is exactly one cell width left of
                                            // blue's on the same row.
                                            if (tileLayer.getCell(orangeCol + 1, orangeRow) == crumbleTileAnim && (orangeEggSprite.getX() != blueEggSprite.getX() - tileLayer.getCellWidth() || orangeEggSprite.getY() != blueEggSprite.getY())) {
                                                tileLayer.setCell(orangeCol + 1, orangeRow, 14);
                                            }
                                            if (tileLayer.getCell(orangeCol, orangeRow) == bonusTileAnim) {
                                                tileLayer.setCell(orangeCol, orangeRow, 1);
                                                bonusSprite1.setPosition(orangeEggSprite.getX(), orangeEggSprite.getY());
                                                bonusSprite1.setVisible(true);
                                                bonus1Shown = true;
                                                score += 10;
                                                timeLeft += 10;
                                            }
                                        }
                                    }
                                    if (blueCol < 6 && tileLayer.getCell(blueCol + 1, blueRow) <= 1) {
                                        if (moveRequest > 0) {
                                            blueEggSprite.nextFrame();
                                            blueEggSprite.move(tileLayer.getCellWidth() / 3, 0);
                                        }
                                        if (blueEggSprite.getFrame() == 3) {
                                            blueEggSprite.setFrame(0);
                                        }
                                        if (moveSteps == 3) {
                                            blueCol++;
                                            if (tileLayer.getCell(blueCol - 1, blueRow) == crumbleTileAnim && (orangeEggSprite.getX() != blueEggSprite.getX() - tileLayer.getCellWidth() || orangeEggSprite.getY() != blueEggSprite.getY())) {
                                                tileLayer.setCell(blueCol - 1, blueRow, 14);
                                            }
                                            if (tileLayer.getCell(blueCol, blueRow) == bonusTileAnim) {
                                                tileLayer.setCell(blueCol, blueRow, 1);
                                                bonusSprite2.setPosition(blueEggSprite.getX(), blueEggSprite.getY());
                                                bonusSprite2.setVisible(true);
                                                bonus2Shown = true;
                                                score += 10;
                                                timeLeft += 10;
                                            }
                                        }
                                    }
                                    if (moveSteps >= 3) {
                                        movingLeft = false;
                                        moveSteps = 0;
                                    }
                                } else if (movingRight) {
                                    moveSteps++;
                                    if (blueCol > 0 && tileLayer.getCell(blueCol - 1, blueRow) <= 1) {
                                        if (moveRequest > 0) {
                                            blueEggSprite.nextFrame();
                                            blueEggSprite.move(-(tileLayer.getCellWidth() / 3), 0);
                                        }
                                        if (blueEggSprite.getFrame() == 3) {
                                            blueEggSprite.setFrame(0);
                                        }
                                        if (moveSteps == 3) {
                                            blueCol--;
                                            if (tileLayer.getCell(blueCol + 1, blueRow) == crumbleTileAnim && (orangeEggSprite.getX() != blueEggSprite.getX() + tileLayer.getCellWidth() || orangeEggSprite.getY() != blueEggSprite.getY())) {
                                                tileLayer.setCell(blueCol + 1, blueRow, 14);
                                            }
                                            if (tileLayer.getCell(blueCol, blueRow) == bonusTileAnim) {
                                                tileLayer.setCell(blueCol, blueRow, 1);
                                                bonusSprite2.setPosition(blueEggSprite.getX(), blueEggSprite.getY());
                                                bonusSprite2.setVisible(true);
                                                bonus2Shown = true;
                                                score += 10;
                                                timeLeft += 10;
                                            }
                                        }
                                    }
                                    if (orangeCol < 6 && tileLayer.getCell(orangeCol + 1, orangeRow) <= 1) {
                                        if (moveRequest > 0) {
                                            orangeEggSprite.nextFrame();
                                            orangeEggSprite.move(tileLayer.getCellWidth() / 3, 0);
                                        }
                                        if (orangeEggSprite.getFrame() == 3) {
                                            orangeEggSprite.setFrame(0);
                                        }
                                        if (moveSteps == 3) {
                                            orangeCol++;
                                            if (tileLayer.getCell(orangeCol - 1, orangeRow) == crumbleTileAnim && (orangeEggSprite.getX() != blueEggSprite.getX() + tileLayer.getCellWidth() || orangeEggSprite.getY() != blueEggSprite.getY())) {
                                                tileLayer.setCell(orangeCol - 1, orangeRow, 14);
                                            }
                                            if (tileLayer.getCell(orangeCol, orangeRow) == bonusTileAnim) {
                                                tileLayer.setCell(orangeCol, orangeRow, 1);
                                                bonusSprite1.setPosition(orangeEggSprite.getX(), orangeEggSprite.getY());
                                                bonusSprite1.setVisible(true);
                                                bonus1Shown = true;
                                                score += 10;
                                                timeLeft += 10;
                                            }
                                        }
                                    }
                                    if (moveSteps >= 3) {
                                        movingRight = false;
                                        moveSteps = 0;
                                    }
                                }
                                moveRequest = 0;
                            }
                            // Touching the key opens a level-specific cell by setting it to the
                            // walkable tile 1. The test is by frame rectangle: the host's pixel-level
                            // test throws for any frame but the first of a sprite strip.
                            if (currentLevel == 5 && (orangeEggSprite.collidesWith(keySprite, false) || blueEggSprite.collidesWith(keySprite, false))) {
                                keySprite.setVisible(false);
                                tileLayer.setCell(4, 3, 1);
                            }
                            if (currentLevel == 17 && (orangeEggSprite.collidesWith(keySprite, false) || blueEggSprite.collidesWith(keySprite, false))) {
                                keySprite.setVisible(false);
                                tileLayer.setCell(2, 4, 1);
                            }
                            if (currentLevel == 18 && (orangeEggSprite.collidesWith(keySprite, false) || blueEggSprite.collidesWith(keySprite, false))) {
                                keySprite.setVisible(false);
                                tileLayer.setCell(5, 1, 1);
                            }
                            if (currentLevel == 27 && (orangeEggSprite.collidesWith(keySprite, false) || blueEggSprite.collidesWith(keySprite, false))) {
                                keySprite.setVisible(false);
                                tileLayer.setCell(3, 4, 1);
                            }
                            // Both eggs must overlap non-empty cells, stand on their own goal
                            // tiles, and the level must not yet be locked. Frame 3 then poses
                            // them, and atGoal blocks further moves until the exit starts.
                            if (orangeEggSprite.collidesWith(tileLayer, false) && blueEggSprite.collidesWith(tileLayer, false) && !solvedLock && tileLayer.getCell(orangeCol, orangeRow) == orangeGoalTileAnim && tileLayer.getCell(blueCol, blueRow) == blueGoalTileAnim) {
                                atGoal = true;
                                orangeEggSprite.setFrame(3);
                                blueEggSprite.setFrame(3);
                            }
                            // The exit animation starts once, and solvedLock replaces atGoal as
                            // the block on moves.
                            if (exitTrigger > 0) {
                                exiting = true;
                                repaint();
                                exitTrigger = 0;
                                atGoal = false;
                                solvedLock = true;
                            }
                            if (exiting) {
                                // The eggs advance one frame from 3 toward 9 each time animTimer
                                // exceeds 1. animTimer is then zeroed, so the animation's pace
                                // follows how fast that counter climbs.
                                if (orangeEggSprite.getFrame() > 2 && orangeEggSprite.getFrame() < 10 && animTimer > 1) {
                                    orangeEggSprite.nextFrame();
                                    blueEggSprite.nextFrame();
                                    repaint();
                                    animTimer = 0;
                                }
                                // At frame 9 the thread pauses 1 s before marking the level
                                // solved. The level-complete handling above then starts on the
                                // next pass.
                                if (orangeEggSprite.getFrame() == 9) {
                                    sleep(1000);
                                    levelSolved = true;
                                    exiting = false;
                                }
                            }
                            // Trace for the bonus tile: 1 then 2, then 3. On the pass after 3 the
                            // frame number wraps to 1 without a redraw and the tick stays 1, so
                            // the following pass shows 2. The visible cycle is therefore 2, 3, 2,
                            // 3. The goal and crumble tiles cycle the same way in their own
                            // ranges.
                            if (bonusAnimTick == 1) {
                                if (bonusFrame < 3) {
                                    bonusFrame++;
                                    tileLayer.setAnimatedTile(bonusTileAnim, bonusFrame);
                                    bonusAnimTick = 0;
                                } else {
                                    bonusFrame = 1;
                                }
                            }
                            if (blueGoalAnimTick == 1) {
                                if (blueGoalFrame < 7) {
                                    blueGoalFrame++;
                                    tileLayer.setAnimatedTile(blueGoalTileAnim, blueGoalFrame);
                                    blueGoalAnimTick = 0;
                                } else {
                                    blueGoalFrame = 4;
                                }
                            }
                            if (orangeGoalAnimTick == 1) {
                                if (orangeGoalFrame < 10) {
                                    orangeGoalFrame++;
                                    tileLayer.setAnimatedTile(orangeGoalTileAnim, orangeGoalFrame);
                                    orangeGoalAnimTick = 0;
                                } else {
                                    orangeGoalFrame = 7;
                                }
                            }
                            if (crumbleAnimTick == 1) {
                                if (crumbleFrame < 13) {
                                    crumbleFrame++;
                                    tileLayer.setAnimatedTile(crumbleTileAnim, crumbleFrame);
                                    // Crumble sets its tick to −1 rather than 0. It animates again
                                    // only when the tick is raised back to exactly 1.
                                    crumbleAnimTick = -1;
                                } else {
                                    crumbleFrame = 11;
                                }
                            }
                            // Time-out fires only during live play, never while paused, exiting,
                            // solved or with the timer disabled. It stops input through running
                            // and timeUp until restartStep reaches 3 and the level reloads.
                            if (!levelSolved && !paused && !exiting && timerEnabled && timeLeft <= 0) {
                                timeUp = true;
                                running = false;
                                timerEnabled = false;
                                timeOutFlag = true;
                            }
                            // The restart reloads the same level with a full 60 s and clears both
                            // time-out flags. startLevel itself sets restartStep back to 0.
                            if (restartStep == 3 && currentLevel > 0 && currentLevel <= 30) {
                                timerEnabled = true;
                                timeLeft = 60;
                                timeUp = false;
                                running = true;
                                clearLevelData();
                                startLevel();
                                restartStep = 0;
                                timeOutFlag = false;
                            }
                            // A repaint is requested on every game pass, so the game screen
                            // refreshes as fast as the loop runs.
                            repaint();
                        }
                    }
                }
            }
        }
    }

    /**
     * Called when the canvas leaves the screen. In a game it saves progress, pauses, arms the exit
     * dialog, stops the timer and releases the game music. On the menu it releases the menu music.
     * menuInit is cleared in every case so menu music restarts on return.
     */
    public final void hideNotify() {
        try {
            if (screenState == 12) {
                saveProgress();
                running = false;
                exitConfirm = true;
                stopTimer();
                if (musicPlayer != null) {
                    musicPlayer.stop();
                    musicPlayer.deallocate();
                    musicPlayer = null;
                }
            }
            menuInit = 0;
            if (screenState == 7 && menuPlayer != null) {
                menuPlayer.stop();
                menuPlayer.deallocate();
                menuPlayer = null;
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Wraps Thread.sleep so an interrupt propagates unchecked through rethrow. Callers need no
     * throws clause.
     */
    private static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Writes two records. "puzzlegame1" gets currentLevel only when it beats the stored best and
     * is above 1: stored 7 with current 9 writes 9, while current 5 keeps 7. "puzzlegame" is
     * always cleared, then rewritten with currentLevel for levels 1 to 29.
     */
    private void saveProgress() {
        saveStore.open("puzzlegame1");
        bestProgress = saveStore.readAll();
        if (bestProgress.size() > 0) {
            bestLevel = Integer.parseInt(bestProgress.elementAt(0).toString());
        }
        saveStore.close();

        // If the store is empty, bestLevel keeps whatever value it last held, 0 at first. Level 1
        // is never written, and an absent record already reads as 1 on the select screen.
        if (bestLevel < currentLevel && currentLevel > 1) {
            if (bestProgress.size() > 0) {
                // The old record is deleted before appending, so the store holds one element and
                // element 0 stays the best level.
                SaveStore.delete("puzzlegame1");
            }
            saveStore.open("puzzlegame1");
            saveStore.append(String.valueOf(currentLevel));
            saveStore.close();
        }
        saveStore.open("puzzlegame");
        savedGame = saveStore.readAll();
        saveStore.close();
        if (savedGame.size() > 0) {
            SaveStore.delete("puzzlegame");
        }
        // Level 30 leaves no continue record, so finishing or leaving it never offers CONTINUE
        // from the store.
        if (currentLevel > 0 && currentLevel <= 29) {
            saveStore.open("puzzlegame");
            saveStore.append(String.valueOf(currentLevel));
            saveStore.close();
        }
    }

    /**
     * Handles keys per screen. Keys are matched both through game actions (UP, FIRE and so on) and
     * through number keys (2, 4, 5, 6, 8), plus '*', '#' and '0'. Pointer handlers reuse this
     * method by passing those key codes.
     */
    protected final void keyPressed(int key) {
        int gameAction = this.getGameAction(key);
        switch (screenState) {
            case 1:
                if (key == KEY_POUND || gameAction == FIRE || key == KEY_NUM5) {
                    menuInit = 0;
                    screenState = 7;
                    repaint();
                }
                break;
            case 12:
                // Moves are refused once the eggs reach their goals (atGoal) and through the exit
                // animation (solvedLock).
                if (!solvedLock && !atGoal) {
                    if (gameAction == UP || key == KEY_NUM2) {
                        // UP starts only with no move running, time left, and at least one egg
                        // able to leave its edge. It is also refused when all three hold together:
                        // orange stands on a crumble tile, its sprite is one cell below blue's,
                        // and both share a column.
                        if (running && !movingUp && !movingDown && !movingRight && !movingLeft && !timeUp && (orangeRow > 0 || blueRow < 6) && (tileLayer.getCell(orangeCol, orangeRow) != crumbleTileAnim || orangeEggSprite.getY() != blueEggSprite.getY() + tileLayer.getCellHeight() || orangeEggSprite.getX() != blueEggSprite.getX())) {
                            // Frames restart at 0, and moveRequest is zeroed so the run loop waits
                            // for a fresh request before the first sub-step. Bonus popups from the
                            // previous move are hidden.
                            orangeEggSprite.setFrame(0);
                            blueEggSprite.setFrame(0);
                            moveRequest = 0;
                            movingUp = true;
                            moveSteps = 0;
                            bonusSprite1.setVisible(false);
                            bonusSprite2.setVisible(false);
                        }
                    } else if (gameAction == DOWN || key == KEY_NUM8) {
                        // DOWN is refused when blue stands on a crumble tile with orange's sprite
                        // exactly one cell above it in the same column.
                        if (running && !movingUp && !movingDown && !movingRight && !movingLeft && !timeUp && (blueRow > 0 || orangeRow < 6) && (tileLayer.getCell(blueCol, blueRow) != crumbleTileAnim || orangeEggSprite.getY() != blueEggSprite.getY() - tileLayer.getCellHeight() || orangeEggSprite.getX() != blueEggSprite.getX())) {
                            orangeEggSprite.setFrame(0);
                            blueEggSprite.setFrame(0);
                            moveRequest = 0;
                            movingDown = true;
                            moveSteps = 0;
                            bonusSprite1.setVisible(false);
                            bonusSprite2.setVisible(false);
                        }
                    } else if (gameAction == RIGHT || key == KEY_NUM6) {
                        // RIGHT is refused when blue stands on a crumble tile with orange's sprite
                        // exactly one cell to its left on the same row.
                        if (running && !movingUp && !movingDown && !movingRight && !movingLeft && !timeUp && (blueCol > 0 || orangeCol < 6) && (tileLayer.getCell(blueCol, blueRow) != crumbleTileAnim || orangeEggSprite.getX() != blueEggSprite.getX() - tileLayer.getCellWidth() || orangeEggSprite.getY() != blueEggSprite.getY())) {
                            orangeEggSprite.setFrame(0);
                            blueEggSprite.setFrame(0);
                            moveRequest = 0;
                            movingRight = true;
                            moveSteps = 0;
                            bonusSprite1.setVisible(false);
                            bonusSprite2.setVisible(false);
                        }
                    } else if (gameAction == LEFT || key == KEY_NUM4) {
                        // LEFT is refused when orange stands on a crumble tile with its sprite
                        // exactly one cell to the right of blue's on the same row.
                        if (running && !movingUp && !movingDown && !movingRight && !movingLeft && !timeUp && (orangeCol > 0 || blueCol < 6) && (tileLayer.getCell(orangeCol, orangeRow) != crumbleTileAnim || orangeEggSprite.getX() != blueEggSprite.getX() + tileLayer.getCellWidth() || orangeEggSprite.getY() != blueEggSprite.getY())) {
                            orangeEggSprite.setFrame(0);
                            blueEggSprite.setFrame(0);
                            moveRequest = 0;
                            movingLeft = true;
                            moveSteps = 0;
                            bonusSprite1.setVisible(false);
                            bonusSprite2.setVisible(false);
                        }
                    }
                }
                // '0' reloads the level only while running, so it is ignored while paused and
                // after a time-out. After a time-out, the restartStep path reloads instead.
                if (key == KEY_NUM0 && running && currentLevel > 0 && currentLevel <= 30) {
                    exiting = false;
                    levelSolved = false;
                    bonusSprite1.setVisible(false);
                    bonusSprite2.setVisible(false);
                    clearLevelData();
                    startLevel();
                }
                if (key == KEY_STAR) {
                    // Dismissing the exit dialog builds a new music player without starting it,
                    // because hideNotify released the old one. The game stays paused unless level
                    // 30 was already solved, and '*' again then resumes the music with the timer.
                    if (exitConfirm) {
                        exitConfirm = false;
                        createMusicPlayer();
                        if (currentLevel >= 30 && levelSolved) {
                            paused = false;
                            running = true;
                            resumeMusic();
                        } else {
                            paused = true;
                            running = false;
                        }
                    } else if (running) {
                        // Pausing stops the music but keeps the player. It also cancels the tick
                        // timer, and the pause overlay appears on the next paint.
                        if (currentLevel <= 30 && !levelSolved) {
                            if (musicPlayer != null) {
                                try {
                                    musicPlayer.stop();
                                } catch (Throwable throwable) {
                                    throw rethrow(throwable);
                                }
                            }
                            paused = true;
                            running = false;
                            stopTimer();
                        }
                    } else if (!running) {
                        menuInit = 0;
                        resumeMusic();
                        paused = false;
                        running = true;
                        exitConfirm = false;
                        startTimer();
                    }
                    repaint();
                }
                if (key == KEY_POUND) {
                    if (exitConfirm) {
                        exitApp();
                        repaint();
                        return;
                    }
                    // After level 30, '#' clears the continue record, stores 30 as best if higher,
                    // releases music and opens the menu without CONTINUE.
                    if (currentLevel >= 30 && levelSolved) {
                        hasSavedGame = false;
                        running = false;
                        paused = false;
                        stopTimer();
                        selectedLevel = 1;
                        saveStore.open("puzzlegame");
                        savedGame = saveStore.readAll();
                        saveStore.close();
                        if (savedGame.size() > 0) {
                            SaveStore.delete("puzzlegame");
                        }
                        saveStore.open("puzzlegame1");
                        bestProgress = saveStore.readAll();
                        if (bestProgress.size() > 0) {
                            bestLevel = Integer.parseInt(bestProgress.elementAt(0).toString());
                        }
                        saveStore.close();
                        if (bestLevel < currentLevel && currentLevel > 1) {
                            if (bestProgress.size() > 0) {
                                SaveStore.delete("puzzlegame1");
                            }
                            saveStore.open("puzzlegame1");
                            saveStore.append(String.valueOf(currentLevel));
                            saveStore.close();
                        }
                        stopMusic();
                        menuInit = 0;
                    } else {
                        running = false;
                        paused = false;
                        stopTimer();
                        selectedLevel = 1;
                        saveProgress();
                        saveStore.open("puzzlegame1");
                        bestProgress = saveStore.readAll();
                        if (bestProgress.size() > 0) {
                            bestLevel = Integer.parseInt(bestProgress.elementAt(0).toString());
                        }
                        saveStore.close();
                        if (bestLevel < currentLevel && currentLevel > 1) {
                            if (bestProgress.size() > 0) {
                                SaveStore.delete("puzzlegame1");
                            }
                            saveStore.open("puzzlegame1");
                            saveStore.append(String.valueOf(currentLevel));
                            saveStore.close();
                        }
                        stopMusic();
                        menuInit = 0;
                        hasSavedGame = true;
                    }
                    screenState = 7;
                    repaint();
                }
                break;
            case 7:
                // With a saved game the choice wraps through 1 to 6; otherwise through 2 to 6.
                // Without a save, pressing down at 6 goes to 2, and pressing up at 2 goes to 6.
                if (gameAction == DOWN || key == KEY_NUM8) {
                    menuChoice++;
                    if (hasSavedGame) {
                        if (menuChoice > 6) {
                            menuChoice = 1;
                        }
                    } else if (menuChoice > 6) {
                        menuChoice = 2;
                    }
                } else if (gameAction == UP || key == KEY_NUM2) {
                    menuChoice--;
                    if (hasSavedGame) {
                        if (menuChoice <= 0) {
                            menuChoice = 6;
                        }
                    } else if (menuChoice < 2) {
                        menuChoice = 6;
                    }
                } else if (gameAction == FIRE || key == KEY_NUM5) {
                    // The chosen entry becomes the screen directly (2 select, 3 help, 4 sound, 5
                    // about, 6 exit, 1 continue). The level select also needs its sprites and
                    // unlocked count prepared first.
                    screenState = menuChoice;
                    stopMenuMusic();
                    if (screenState == 2) {
                        selectedLevel = 1;
                        setupLevelSelect(canvasGraphics);
                    }
                }
                repaint();
                break;
            case 2:
                if (gameAction == RIGHT || key == KEY_NUM6) {
                    // The selection cannot pass the highest unlocked level. The hand steps one
                    // slot while its x is left of the unlock image's width. Otherwise it wraps to
                    // the first slot of the next row: with hand width 20, pitch 35 and image width
                    // 150, positions 20, 55, 90, 125 and 160 step, and 160 wraps.
                    if (selectedLevel < currentLevel) {
                        selectedLevel++;
                        if (handSprite.getX() + handSprite.getWidth() < unlockImage.getWidth() + handSprite.getWidth()) {
                            handSprite.move(levelStep, 0);
                        } else {
                            handSprite.setPosition(handSprite.getWidth(), handSprite.getY() + getHeight() / 7);
                        }
                    }
                } else if (gameAction == LEFT || key == KEY_NUM4) {
                    if (selectedLevel > 1) {
                        selectedLevel--;
                        // At the first slot of a row, stepping left jumps the hand to x = 5·pitch
                        // − 5 one row up. selectedLevel > 1 keeps this from leaving the top row.
                        if (handSprite.getX() > 2 * handSprite.getWidth()) {
                            handSprite.move(-levelStep, 0);
                        } else {
                            handSprite.setPosition(levelStep * 5 - 5, handSprite.getY() - getHeight() / 7);
                        }
                    }
                } else if (gameAction == DOWN || key == KEY_NUM8) {
                    // Down moves a whole row only if that level is unlocked. Selected 3 with 8
                    // unlocked gives 8 > 7, so 8 is selected.
                    if (currentLevel > selectedLevel + 4) {
                        selectedLevel += 5;
                        handSprite.setPosition(handSprite.getX(), handSprite.getY() + getHeight() / 7);
                    }
                } else if ((gameAction == UP || key == KEY_NUM2) && selectedLevel > 5) {
                    selectedLevel -= 5;
                    handSprite.setPosition(handSprite.getX(), handSprite.getY() - getHeight() / 7);
                }
                // Fire starts the selected level at once with music synced. The pointer path does
                // the same on release.
                if (gameAction == FIRE || key == KEY_NUM5) {
                    if (!running) {
                        running = true;
                    }
                    currentLevel = selectedLevel;
                    syncMusic();
                    startLevel();
                    screenState = 12;
                    repaint();
                }
                break;
            case 3:
            case 5:
                if (key == KEY_POUND || gameAction == FIRE || key == KEY_NUM5) {
                    menuInit = 0;
                    screenState = 7;
                    repaint();
                }
                break;
            case 4:
                if (gameAction == LEFT || key == KEY_NUM4) {
                    // Each left press lowers the volume by one step, down to 0, and applies it to
                    // whichever players exist. Reaching 0 turns sound off. A right press raises
                    // it, up to 5, and always turns sound back on.
                    if (volumeLevel > 0) {
                        volumeLevel--;
                    }
                    if (musicPlayer != null) {
                        musicVolume.setLevel(volumeLevel * 20);
                    }
                    if (menuPlayer != null) {
                        menuVolume.setLevel(volumeLevel * 20);
                    }
                    if (volumeLevel == 0) {
                        soundOn = false;
                    }
                }
                screenState = 4;
                repaint();
                if (gameAction == RIGHT || key == KEY_NUM6) {
                    if (volumeLevel < 5) {
                        volumeLevel++;
                    }
                    soundOn = true;
                    if (musicPlayer != null) {
                        musicVolume.setLevel(volumeLevel * 20);
                    }
                    if (menuPlayer != null) {
                        menuVolume.setLevel(volumeLevel * 20);
                    }
                }
                screenState = 4;
                repaint();
                // '#', fire or 5 return to the menu. menuInit 0 restarts the menu music at the new
                // volume.
                if (key == KEY_POUND || gameAction == FIRE || key == KEY_NUM5) {
                    menuInit = 0;
                    screenState = 7;
                    repaint();
                }
                break;
        }
    }

    /**
     * Press handling. On the menu it only picks menuChoice, and the release opens it. On level
     * select it only sets selectedLevel, and the release starts it. In the game it stores the drag
     * origin and forwards the reset and pause buttons to keyPressed.
     */
    protected final void pointerPressed(int x, int y) {
        getGraphics();
        switch (screenState) {
            case 7:
                // Rows 1 to 5 map to choices 2 to 6. Row k covers y from menuY + 40k to menuY +
                // 40(k+1). Row 0 (CONTINUE) is left to the release handler.
                if (x >= menuX && x < menuX + menuWidth && y >= menuY + menuItemHeight && y < menuY + 2 * menuItemHeight) {
                    menuChoice = 2;
                } else {
                    if (x >= menuX && x < menuX + menuWidth && y >= menuY + 2 * menuItemHeight && y < menuY + 3 * menuItemHeight) {
                        menuChoice = 3;
                    } else {
                        if (x >= menuX && x < menuX + menuWidth && y >= menuY + 3 * menuItemHeight && y < menuY + 4 * menuItemHeight) {
                            menuChoice = 4;
                        } else {
                            if (x >= menuX && x < menuX + menuWidth && y >= menuY + 4 * menuItemHeight && y < menuY + 5 * menuItemHeight) {
                                menuChoice = 5;
                            } else if (x >= menuX && x < menuX + 2 * menuWidth / 3 && y >= menuY + 5 * menuItemHeight && y < menuY + 6 * menuItemHeight) {
                                menuChoice = 6;
                            } else {
                                // Any other tap sets 0, which the release handler turns back into
                                // the first entry on offer.
                                menuChoice = 0;
                            }
                        }
                    }
                }
                repaint();
                break;
            case 2:
                // Column c of a slot row answers for x in [c·pitch, (c+1)·pitch), and row r for y
                // in [r·H/7 − H/14, (r+1)·H/7 − H/14). With H = 320 the top row spans y 23 to 68.
                // Level 1 is always selectable.
                if (x >= levelStep && x < levelStep * 2 && y >= getHeight() / 7 - getHeight() / 14 && y < 2 * getHeight() / 7 - getHeight() / 14) {
                    selectedLevel = 1;
                    return;
                }
                // Level n is selected only when currentLevel ≥ n, that is, when it is unlocked. A
                // locked slot gives 0, so the release starts nothing.
                if (x >= levelStep * 2 && x < levelStep * 3 && y >= getHeight() / 7 - getHeight() / 14 && y < 2 * getHeight() / 7 - getHeight() / 14) {
                    if (currentLevel > 1) {
                        selectedLevel = 2;
                        return;
                    }
                    selectedLevel = 0;
                    return;
                }
                if (x >= levelStep * 3 && x < levelStep * 4 && y >= getHeight() / 7 - getHeight() / 14 && y < 2 * getHeight() / 7 - getHeight() / 14) {
                    if (currentLevel > 2) {
                        selectedLevel = 3;
                        return;
                    }
                    selectedLevel = 0;
                    return;
                }
                if (x >= levelStep * 4 && x < levelStep * 5 && y >= getHeight() / 7 - getHeight() / 14 && y < 2 * getHeight() / 7 - getHeight() / 14) {
                    if (currentLevel > 3) {
                        selectedLevel = 4;
                        return;
                    }
                    selectedLevel = 0;
                    return;
                }
                // The fifth column's box ends 20 px short of the next pitch.
                if (x >= levelStep * 5 && x < levelStep * 6 - 20 && y >= getHeight() / 7 - getHeight() / 14 && y < 2 * getHeight() / 7 - getHeight() / 14) {
                    if (currentLevel > 4) {
                        selectedLevel = 5;
                        return;
                    }
                    selectedLevel = 0;
                    return;
                }
                if (x >= levelStep && x < levelStep * 2 && y >= 2 * getHeight() / 7 - getHeight() / 14 && y < 3 * getHeight() / 7 - getHeight() / 14) {
                    if (currentLevel > 5) {
                        selectedLevel = 6;
                        return;
                    }
                    selectedLevel = 0;
                    return;
                }
                if (x >= levelStep * 2 && x < levelStep * 3 && y >= 2 * getHeight() / 7 - getHeight() / 14 && y < 3 * getHeight() / 7 - getHeight() / 14) {
                    if (currentLevel > 6) {
                        selectedLevel = 7;
                        return;
                    }
                    selectedLevel = 0;
                    return;
                }
                if (x >= levelStep * 3 && x < levelStep * 4 && y >= 2 * getHeight() / 7 - getHeight() / 14 && y < 3 * getHeight() / 7 - getHeight() / 14) {
                    if (currentLevel > 7) {
                        selectedLevel = 8;
                        return;
                    }
                    selectedLevel = 0;
                    return;
                }
                if (x >= levelStep * 4 && x < levelStep * 5 && y >= 2 * getHeight() / 7 - getHeight() / 14 && y < 3 * getHeight() / 7 - getHeight() / 14) {
                    if (currentLevel > 8) {
                        selectedLevel = 9;
                        return;
                    }
                    selectedLevel = 0;
                    return;
                }
                if (x >= levelStep * 5 && x < levelStep * 6 - 20 && y >= 2 * getHeight() / 7 - getHeight() / 14 && y < 3 * getHeight() / 7 - getHeight() / 14) {
                    if (currentLevel > 9) {
                        selectedLevel = 10;
                        return;
                    }
                    selectedLevel = 0;
                    return;
                }
                if (x >= levelStep && x < levelStep * 2 && y >= 3 * getHeight() / 7 - getHeight() / 14 && y < 4 * getHeight() / 7 - getHeight() / 14) {
                    if (currentLevel > 10) {
                        selectedLevel = 11;
                        return;
                    }
                    selectedLevel = 0;
                    return;
                }
                if (x >= levelStep * 2 && x < levelStep * 3 && y >= 3 * getHeight() / 7 - getHeight() / 14 && y < 4 * getHeight() / 7 - getHeight() / 14) {
                    if (currentLevel > 11) {
                        selectedLevel = 12;
                        return;
                    }
                    selectedLevel = 0;
                    return;
                }
                if (x >= levelStep * 3 && x < levelStep * 4 && y >= 3 * getHeight() / 7 - getHeight() / 14 && y < 4 * getHeight() / 7 - getHeight() / 14) {
                    if (currentLevel > 12) {
                        selectedLevel = 13;
                        return;
                    }
                    selectedLevel = 0;
                    return;
                }
                if (x >= levelStep * 4 && x < levelStep * 5 && y >= 3 * getHeight() / 7 - getHeight() / 14 && y < 4 * getHeight() / 7 - getHeight() / 14) {
                    if (currentLevel > 13) {
                        selectedLevel = 14;
                        return;
                    }
                    selectedLevel = 0;
                    return;
                }
                if (x >= levelStep * 5 && x < levelStep * 6 - 20 && y >= 3 * getHeight() / 7 - getHeight() / 14 && y < 4 * getHeight() / 7 - getHeight() / 14) {
                    if (currentLevel > 14) {
                        selectedLevel = 15;
                        return;
                    }
                    selectedLevel = 0;
                    return;
                }
                if (x >= levelStep && x < levelStep * 2 && y >= 4 * getHeight() / 7 - getHeight() / 14 && y < 5 * getHeight() / 7 - getHeight() / 14) {
                    if (currentLevel > 15) {
                        selectedLevel = 16;
                        return;
                    }
                    selectedLevel = 0;
                    return;
                }
                if (x >= levelStep * 2 && x < levelStep * 3 && y >= 4 * getHeight() / 7 - getHeight() / 14 && y < 5 * getHeight() / 7 - getHeight() / 14) {
                    if (currentLevel > 16) {
                        selectedLevel = 17;
                        return;
                    }
                    selectedLevel = 0;
                    return;
                }
                if (x >= levelStep * 3 && x < levelStep * 4 && y >= 4 * getHeight() / 7 - getHeight() / 14 && y < 5 * getHeight() / 7 - getHeight() / 14) {
                    if (currentLevel > 17) {
                        selectedLevel = 18;
                        return;
                    }
                    selectedLevel = 0;
                    return;
                }
                if (x >= levelStep * 4 && x < levelStep * 5 && y >= 4 * getHeight() / 7 - getHeight() / 14 && y < 5 * getHeight() / 7 - getHeight() / 14) {
                    if (currentLevel > 18) {
                        selectedLevel = 19;
                        return;
                    }
                    selectedLevel = 0;
                    return;
                }
                if (x >= levelStep * 5 && x < levelStep * 6 - 20 && y >= 4 * getHeight() / 7 - getHeight() / 14 && y < 5 * getHeight() / 7 - getHeight() / 14) {
                    if (currentLevel > 19) {
                        selectedLevel = 20;
                        return;
                    }
                    selectedLevel = 0;
                    return;
                }
                if (x >= levelStep && x < levelStep * 2 && y >= 5 * getHeight() / 7 - getHeight() / 14 && y < 6 * getHeight() / 7 - getHeight() / 14) {
                    if (currentLevel > 20) {
                        selectedLevel = 21;
                        return;
                    }
                    selectedLevel = 0;
                    return;
                }
                if (x >= levelStep * 2 && x < levelStep * 3 && y >= 5 * getHeight() / 7 - getHeight() / 14 && y < 6 * getHeight() / 7 - getHeight() / 14) {
                    if (currentLevel > 21) {
                        selectedLevel = 22;
                        return;
                    }
                    selectedLevel = 0;
                    return;
                }
                if (x >= levelStep * 3 && x < levelStep * 4 && y >= 5 * getHeight() / 7 - getHeight() / 14 && y < 6 * getHeight() / 7 - getHeight() / 14) {
                    if (currentLevel > 22) {
                        selectedLevel = 23;
                        return;
                    }
                    selectedLevel = 0;
                    return;
                }
                if (x >= levelStep * 4 && x < levelStep * 5 && y >= 5 * getHeight() / 7 - getHeight() / 14 && y < 6 * getHeight() / 7 - getHeight() / 14) {
                    if (currentLevel > 23) {
                        selectedLevel = 24;
                        return;
                    }
                    selectedLevel = 0;
                    return;
                }
                if (x >= levelStep * 5 && x < levelStep * 6 - 20 && y >= 5 * getHeight() / 7 - getHeight() / 14 && y < 6 * getHeight() / 7 - getHeight() / 14) {
                    if (currentLevel > 24) {
                        selectedLevel = 25;
                        return;
                    }
                    selectedLevel = 0;
                    return;
                }
                // The bottom row's box ends 20 px above the next row boundary.
                if (x >= levelStep && x < levelStep * 2 && y >= 6 * getHeight() / 7 - getHeight() / 14 && y < 7 * getHeight() / 7 - getHeight() / 14 - 20) {
                    if (currentLevel > 25) {
                        selectedLevel = 26;
                        return;
                    }
                    selectedLevel = 0;
                    return;
                }
                if (x >= levelStep * 2 && x < levelStep * 3 && y >= 6 * getHeight() / 7 - getHeight() / 14 && y < 7 * getHeight() / 7 - getHeight() / 14 - 20) {
                    if (currentLevel > 26) {
                        selectedLevel = 27;
                        return;
                    }
                    selectedLevel = 0;
                    return;
                }
                if (x >= levelStep * 3 && x < levelStep * 4 && y >= 6 * getHeight() / 7 - getHeight() / 14 && y < 7 * getHeight() / 7 - getHeight() / 14 - 20) {
                    if (currentLevel > 27) {
                        selectedLevel = 28;
                        return;
                    }
                    selectedLevel = 0;
                    return;
                }
                if (x >= levelStep * 4 && x < levelStep * 5 && y >= 6 * getHeight() / 7 - getHeight() / 14 && y < 7 * getHeight() / 7 - getHeight() / 14 - 20) {
                    if (currentLevel > 28) {
                        selectedLevel = 29;
                        return;
                    }
                    selectedLevel = 0;
                    return;
                }
                if (x >= levelStep * 5 && x < levelStep * 6 - 20 && y >= 6 * getHeight() / 7 - getHeight() / 14 && y < 7 * getHeight() / 7 - getHeight() / 14 - 20) {
                    if (currentLevel > 29) {
                        selectedLevel = 30;
                        return;
                    }
                    selectedLevel = 0;
                    return;
                }
                // A tap outside every slot clears the selection.
                selectedLevel = 0;
                return;
            case 12:
                pointerX = x;
                pointerY = y;
                // The reset box is the reset image's footprint, centered on the bottom edge, and
                // forwards '0'.
                if (x >= (getWidth() - resetImage.getWidth()) / 2 && x <= (getWidth() - resetImage.getWidth()) / 2 + resetImage.getWidth() && y >= getHeight() - resetImage.getHeight() && y <= getHeight()) {
                    // Taps on reset and pause forward keys '0' and '*' to the key handler.
                    keyPressed(KEY_NUM0);
                }
                // The pause box is the bottom-left pause sprite's footprint and forwards '*'.
                if (x >= 0 && x <= pauseSprite.getWidth() && y >= getHeight() - pauseSprite.getHeight() && y <= getHeight()) {
                    keyPressed(KEY_STAR);
                    break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Release handling. It starts a chosen level, opens the chosen menu entry, turns game drags
     * into move keys, and maps bottom-right menu-button taps to '#' on the game, sound, help,
     * about and continue screens.
     */
    protected final void pointerReleased(int x, int y) {
        Graphics graphics = getGraphics();
        switch (screenState) {
            case 2:
                releaseX = 0;
                pointerX = 0;
                releaseY = 0;
                pointerY = 0;
                // Only a valid selection from the press starts a level, with music synced and the
                // game screen shown.
                if (selectedLevel > 0) {
                    if (!running) {
                        running = true;
                    }
                    currentLevel = selectedLevel;
                    syncMusic();
                    startLevel();
                    screenState = 12;
                    repaint();
                }
                break;
            case 7:
                // Menu music stops only when a listed entry was hit. Choice 6 opens the exit
                // screen, whose paint quits.
                if (menuChoice > 0 && menuChoice < 7) {
                    stopMenuMusic();
                    screenState = menuChoice;
                }

                if (screenState == 2) {
                    selectedLevel = 1;
                    setupLevelSelect(graphics);
                }
                // The CONTINUE row is checked after the others, so when a save exists it overrides
                // the screen picked above.
                if (hasSavedGame) {
                    if (x >= menuX && x < menuX + menuWidth && y >= menuY && y < menuY + menuItemHeight) {
                        screenState = 1;
                    }
                }
                // A tap on the top row or off the entries leaves menuChoice 0, which keys could
                // open as a screen; they start again from the first entry on offer.
                if (menuChoice == 0) {
                    menuChoice = hasSavedGame ? 1 : 2;
                }
                repaint();
                break;
            case 12:
                releaseX = x;
                releaseY = y;

                if (!solvedLock && !atGoal) {
                    // A drag longer than one cell becomes a move key. Vertical drags win over
                    // horizontal ones.
                    if (pointerY - releaseY < -tileLayer.getCellHeight()) {
                        // Dragging from y 300 to y 200 with 40 px cells gives 300 − 200 = 100 >
                        // 40, so the '2' key moves up. Dragging downward by more than a cell sends
                        // '8'.
                        keyPressed(KEY_NUM8);
                    } else if (pointerY - releaseY > tileLayer.getCellHeight()) {
                        keyPressed(KEY_NUM2);
                    } else if (releaseX - pointerX > tileLayer.getCellWidth()) {
                        keyPressed(KEY_NUM6);
                    } else if (pointerX - releaseX > tileLayer.getCellWidth()) {
                        keyPressed(KEY_NUM4);
                    }
                }
                // The menu box is the menu image's footprint in the bottom-right corner. While the
                // exit dialog shows, the same corner holds "yes", and '#' then quits.
                if (x >= getWidth() - menuImage.getWidth() && x <= getWidth() - menuImage.getWidth() + menuImage.getWidth() && y >= getHeight() - menuImage.getHeight() && y <= getHeight()) {
                    if (screenState == 12) {
                        keyPressed(KEY_POUND);
                    }
                }
                break;
            case 4:
                // The arrow boxes are the left and right images, vertically centered on the screen
                // edges. They forward '4' and '6' to step the volume.
                if (x >= 0 && x <= leftImage.getWidth() && y >= (getHeight() - leftImage.getHeight()) / 2 && y <= (getHeight() - leftImage.getHeight()) / 2 + leftImage.getHeight()) {
                    keyPressed(KEY_NUM4);
                }
                if (x >= getWidth() - rightImage.getWidth() && x <= getWidth() && y >= (getHeight() - rightImage.getHeight()) / 2 && y <= (getHeight() - rightImage.getHeight()) / 2 + rightImage.getHeight()) {
                    keyPressed(KEY_NUM6);
                }
                if (x >= getWidth() - menuImage.getWidth() && x <= getWidth() - menuImage.getWidth() + menuImage.getWidth() && y >= getHeight() - menuImage.getHeight() && y <= getHeight()) {
                    keyPressed(KEY_POUND);
                    break;
                }
                break;
            case 5:
            case 3:
                if (x >= getWidth() - menuImage.getWidth() && x <= getWidth() - menuImage.getWidth() + menuImage.getWidth() && y >= getHeight() - menuImage.getHeight() && y <= getHeight()) {
                    keyPressed(KEY_POUND);
                    break;
                }
                break;
            case 1:
                // On the continue screen the menu box forwards '#', which keyPressed answers by
                // returning to the menu.
                if (x >= getWidth() - menuImage.getWidth() && x <= getWidth() - menuImage.getWidth() + menuImage.getWidth() && y >= getHeight() - menuImage.getHeight() && y <= getHeight()) {
                    keyPressed(KEY_POUND);
                    break;
                }
                break;
            default:
                break;
        }
    }

    /** Rethrows any throwable, checked or not, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Type erasure makes this cast unchecked at run time, so the original throwable leaves
        // unchanged. Callers write "throw rethrow(t)" so the compiler sees every path end in a
        // throw.
        throw (T) thrown;
    }

    /**
     * Holds the character being parsed in startLevel's fill loop; nothing else reads it.
     */
    private char currentChar;
    /**
     * Counts sub-steps of the move in progress: 4 for vertical moves, 3 for horizontal ones. Key
     * guards and the run loop set it to 0 at the start and end of each move.
     */
    private int moveSteps = 0;
}
