/*
 * Runs a full-screen MIDP game canvas: a thread calls run(), which repaints about every 80 ms, and
 * paint hands each frame to renderScreen, which first turns raw key events into edge-triggered
 * masks and then dispatches on screenState. The screens load assets, show menus, load a stage a
 * step per frame behind a loading bar, run a play frame, or show payment prompts. Stage data comes
 * from a packed resource whose offset table is read first; the tile map, actors and tileset follow
 * from it. Nearly all state is static and shared with Actor and ActorType, one record store keeps
 * progress, and music players are created only when a track is first played.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameCanvas
        extends Canvas
        implements Runnable {
    public static final int SCREEN_WIDTH = 176;
    /**
     * Written by updateCamera: true while scripted scrolling is stopped, false on frames where the
     * camera moved.
     */
    public static boolean scrollPaused = true;
    public static final int SCREEN_HEIGHT = 220;
    public static final int DEFAULT_MODE = 0;
    /**
     * Set by the constructor and handed to BrowserView when the exit screen opens it.
     */
    public static Thief midlet;
    public static int stateTimer;
    public static boolean ended = false;
    /**
     * Shown on the HUD as a glyph taken from digitsImage at x = lives * 8; every path back to the
     * menu or a continue resets it to 3.
     */
    public static int lives = 3;
    public static boolean bossLevel;
    public static boolean showHud = true;
    public static boolean bonusActive = false;
    /**
     * While true on levels below 4, updateLevelFlow draws the stage-clear overlay every play frame
     * until a key clears it.
     */
    public static boolean levelEnding;
    /**
     * When true, each play frame recomputes the camera before drawing tiles; when false, the
     * camera moves only where setScreen(4) snaps it.
     */
    public static boolean cameraAuto = true;
    /**
     * Chooses between centring on the player and the per-level scripted scroll in updateCamera;
     * every reset path sets it back to true.
     */
    public static boolean cameraFollow = true;
    public static int maxSpeed = 225;
    public static boolean playerAlive = true;
    public static boolean spawnReady = true;
    public static int spawnDelay;
    /**
     * While true on levels below 4, updateLevelFlow draws the continue menu over the play frame.
     */
    public static boolean enemiesActive;
    /**
     * Cleared only by shutdown; run leaves its loop once the current frame ends.
     */
    private static boolean running = true;
    /**
     * Counts completed loop iterations of run, one per frame.
     */
    public static long frameTicks = 0L;
    /**
     * Target frame period; run sleeps for whatever part of it repaint did not use.
     */
    private static final int FRAME_MS = 80;
    public static int screenShake = 0;
    public static long startTime = 0L;
    /**
     * Set by hideNotify and cleared by showNotify; while set, run only yields and draws nothing.
     */
    private static boolean paused = false;
    /**
     * Values 0 to 5 are menu sub-states passed to setSubState and read by updateMenu. screenState
     * uses the plain numbers 0, 2, 3 and 4 for stage loading, menus, asset loading and play, and
     * the constants from 6 upward for its other screens.
     */
    public static final int STATE_MAIN_MENU = 0;
    public static final int STATE_PAUSE_MENU = 1;
    public static final int STATE_EXIT_CONFIRM = 2;
    public static final int STATE_CREDITS = 3;
    public static final int STATE_SOUND_OPTION = 4;
    public static final int STATE_HELP_SCROLL = 5;
    public static final int STATE_ABOUT = 6;
    public static final int STATE_LEVEL_LOAD = 7;
    public static final int STATE_UNUSED_8 = 8;
    public static final int STATE_SOUND_PROMPT = 9;
    public static final int STATE_SPLASH = 10;
    public static final int STATE_STATS = 11;
    public static final int STATE_UNUSED_12 = 12;
    public static final int STATE_LEVEL_RESULT = 13;
    public static final int STATE_BACK_TO_INTRO = 14;
    public static final int STATE_UNUSED_15 = 15;
    public static final int STATE_PAYMENT = 16;
    /**
     * Wrapped to 136 pixels into creditsLines during class initialisation; the credits sub-state
     * scrolls those lines.
     */
    public static String creditsText = "\u5f00\u53d1\u5c0f\u7ec4\u6210\u5458:\n\u76d1\u5236\uff1a\nAlex Chen\n\u7b56\u5212\uff1a\n\u963f\u6728\n\u7f8e\u672f\uff1a\nmia\n\u7a0b\u5e8f\uff1a\n\u963f\u6c34\n\u9002\u914d\uff1a\n\u963f\u6797\n\u5ba2\u670d\u4fe1\u606f\n\u793a\u4f8b\u5de5\u4f5c\u5ba4\n\u5ba2\u670d\u7535\u8bdd\uff1a\n000-00000000\n\u7535\u5b50\u90ae\u7bb1:\nservice@studio.example";
    public static String[] creditLines = new String[]{"\u5f00\u53d1\u5c0f\u7ec4\u6210\u5458:", "\u76d1\u5236\uff1aAlex Chen", "\u7b56\u5212\uff1a\u963f\u6728", "\u7f8e\u672f\uff1amia", "\u7a0b\u5e8f\uff1a\u963f\u6c34", "\u9002\u914d\uff1a\u963f\u6c34", "\u6d4b\u8bd5\uff1a\u963f\u68ee", "\u5f00\u53d1\u5546\uff1a\u793a\u4f8b\u5de5\u4f5c\u5ba4", "\u5ba2\u670d\u7535\u8bdd\uff1a000-11111111", "\u7535\u5b50\u90ae\u7bb1:service@studio.example", "\u516c\u53f8\u4e3b\u9875:http://www.studio.example"};
    /**
     * Wrapped to 146 pixels into storyLines when the canvas is constructed.
     */
    public static String storyText = "    \u8003\u53e4\u5b66\u5bb6\u743c\u65af\uff0c\u5728\u4e00\u6b21\u68b5\u8482\u5188\u4e4b\u65c5\u4e2d\uff0c\u53d1\u73b0\u4e86\u739b\u96c5\u5b9d\u85cf\u7684\u85cf\u533f\u5730\u70b9\u3002\u4e3a\u4e86\u53bb\u5bfb\u627e\u88ab\u57cb\u6ca1\u5728\u53e4\u8001\u5bfa\u5e99\u4e4b\u4e2d\u7684\u5b9d\u85cf\uff0c\u4ed6\u7387\u9886\u4e00\u961f\u8003\u5bdf\u5c0f\u7ec4\u5411\u672a\u77e5\u7684\u4e9a\u7279\u5170\u8482\u65af\u5927\u9646\u542f\u7a0b\u3002\u3002\u3002\u3002\u3002\u3002\n    \u529f\u592b\u4e0d\u8d1f\u6709\u5fc3\u4eba\uff0c\u7ec8\u4e8e\u5bfb\u627e\u5230\u90a3\u88ab\u4eba\u57cb\u6ca1\u7684\u53e4\u8001\u5bfa\u5e99\u3002\u6b63\u5f53\u4ed6\u4eec\u5174\u594b\u4e0d\u5df2\u7684\u65f6\u5019\u3002\u743c\u65af\u4e0d\u5c0f\u5fc3\u8e29\u5230\u4e86\u9677\u9631\u673a\u5173\u3002\u6574\u4e2a\u4eba\u6389\u8fdb\u4e86\u5bfa\u5e99\u91cc\uff0c\u4e3a\u4e86\u627e\u5bfb\u51fa\u53e3\uff0c\u4ed6\u518d\u6b21\u8e0f\u4e0a\u4e86\u6c42\u751f\u7684\u5192\u9669\u4e4b\u65c5\u3002\u3002\u3002\u3002\u3002\u3002";
    /**
     * The first frames run the asset-loading screen, which reaches the splash after its last step.
     */
    public static int screenState = 3;
    /**
     * Set when play is interrupted into the pause menu; setScreen(4) clears it again.
     */
    public static boolean pendingMenuReturn = false;
    /**
     * Frames spent on the current screen; setScreen zeroes it and renderScreen adds one after each
     * dispatch. The stage and asset loaders use it as their step number.
     */
    public static int stateTicks = 0;
    /**
     * Graphics of the paint call in progress; the static draw helpers write through it, so they
     * only work while paint is running.
     */
    private static Graphics currentGraphics;
    /**
     * Top-left corner of the view in map pixels; tiles and actors are drawn at their map position
     * minus this offset.
     */
    public static int cameraX = 0;
    public static int cameraY = 0;
    public static String playerName;
    public static Font defaultFont;
    static final byte DIR_LEFT = 3;
    static final byte DIR_NONE = 0;
    static final byte DIR_DOWN = 1;
    static final byte DIR_UP = 2;
    static final byte DIR_RIGHT = 3;
    static final byte DIR_JUMP = 4;
    static final byte DIR_FIRE = 5;
    static boolean drawScene = true;
    static boolean fadeActive;
    static int fadePhase;
    static int fadeStep;
    public static Image hudIcons;
    public static int timerTicks;
    /**
     * Vertical position and font size of the ending banner, both animated by updateLevelFlow on
     * levels 4 and above.
     */
    public static int bannerY = 176;
    public static int bannerFontSize;
    /**
     * 0 hides the ending icon; any other value is a 1-based column of 30-pixel cells in hudIcons.
     */
    public static int endingIconIndex = 0;
    /**
     * Prompt type 1 shows entry 1, type 2 shows entry 2 and type 3 shows entry 0.
     */
    String[] payPromptLines = new String[]{"\u53d1\u90012\u5143\u8fdb\u5165\u201c\u6838\u6b66\u5371\u673a\u201d\uff0c\u4f53\u9a8c\u90a3\u79cd\u9163\u7545\u6dcb\u6f13\u7684\u6218\u6597\u611f\u89c9\uff01", "\u654c\u4eba\u7684\u706b\u529b\u592a\u731b\u70c8\u4e86,\u6211\u9700\u8981\u66f4\u5f3a\u7684\u88c5\u7532!\u53d1\u90011\u5143\u53ef\u83b7\u5f973\u88c5\u7532", "\u82f1\u96c4\u600e\u4e48\u53ef\u80fd\u5728\u6b64\u5012\u4e0b\uff1f\u53d1\u90011\u5143\u53ef\u83b7\u5f973\u6b21\u63a5\u5173\u673a\u4f1a"};
    static PaymentClient paymentClient;
    /**
     * Stage of the two-request unlock flow under prompt type 3: 0 before the first success, 1
     * between the two, 3 once finished.
     */
    static int paymentStep;
    static int failCount = 0;
    /**
     * While non-zero, checkPaymentPrompts will not raise the low-health prompt again.
     */
    static int paymentRetry = 0;
    public static Image titleImage;
    String[] dialogLines;
    /**
     * Alternates each frame the unlock flow sees a second success, so the final unlock is written
     * on every other such frame.
     */
    static boolean toggleFlag = true;
    /**
     * Saved to the record store; the unlock prompt keeps appearing on level 0 until it equals 3.
     */
    public static int unlockedLevel = 0;
    public static int bonusCoins = 0;
    static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static boolean promptFirst;
    public static boolean promptSecond;
    public static boolean promptThird;
    public static int promptType;
    /**
     * Wrapped once per canvas instance from storyText at a width of 146 pixels.
     */
    String[] storyLines = TextUtil.wrap(storyText, 146);
    int menuTick;
    /**
     * Each unit moves the HUD digit one 8-pixel glyph to the right in digitsImage; continue and
     * reset paths restore it to 8.
     */
    public static int health = 8;
    /**
     * Put back to {3, 0, 6} when the ending screen is left.
     */
    public static int[] menuDefaults = new int[]{3, 0, 6};
    /**
     * Largest camera offsets, set from the map size by loadMapChunk and used as clamp limits by
     * updateCamera; the scripted scroll also moves them.
     */
    public static int cameraMaxY;
    public static int cameraMaxX;
    public static long timeBucket1 = 0L;
    public static long timeBucket2 = 0L;
    public static long timeBucket3 = 0L;
    public static long timeBucket4 = 0L;
    public static long timeBucket5 = 0L;
    public static long timeBucket6 = 0L;
    public static boolean hasDialog = false;
    public static long timeBucket7 = 0L;
    public static long timeBucket8 = 0L;
    public static long timeBucket9 = 0L;
    public static long timeBucket10 = 0L;
    public static int waitTicks = 0;
    /**
     * Cleared when a stage finishes loading; drawStats shows it divided by 100, so it is read as
     * tenths of a second.
     */
    public static long levelTimeMs = 0L;
    public static long bonusTimeA = 0L;
    public static long bonusTimeB = 0L;
    public static int killCount = 0;
    public static int score = 0;
    public static int selectedLevel = 0;
    public static int selectedSlot = 0;
    public static final int SLOT_COUNT = 4;
    /**
     * Per-level values shown by drawLevelResult; a zero star count hides both lines for that
     * level.
     */
    public static int[] levelStars = new int[5];
    public static String[] levelLabels = new String[5];
    public static boolean dialogShown = false;
    public static boolean unusedFlag = false;
    /**
     * Continues left: -1 means none are offered, each continue taken subtracts one, and returning
     * to the menu restores 3.
     */
    public static int continueLevel = -1;
    public static int menuSelection = 0;
    public static int animTicks;
    public static int playerDirection = 0;
    /**
     * Cursor of the active menu, wrapped by moveMenuCursor and reset by setSubState.
     */
    public static int menuIndex = 0;
    private static int viewWidth = 176;
    public static Image menuBackground;
    public static Image movingSprite;
    public static Image skyImage;
    public static Image iconSheet;
    public static FrameStrip menuFrames;
    public static FrameStrip arrowFrames;
    static Image resultImage;
    Image backImage;
    public static Image subtitleImage;
    public static Image logoImage;
    public static Image popupImage;
    public static Image buttonImage;
    public static Image titleBannerImage;
    public static Image cornerImage;
    public static Image pauseImage;
    public static Image tipsImage;
    public static Image loadingImage;
    public static Image roomImage;
    public static final int ITEM_NEW_GAME = 0;
    public static final int ITEM_CONTINUE = 1;
    public static final int ITEM_HELP = 2;
    public static final int ITEM_OPTIONS = 3;
    public static final int ITEM_CREDITS = 4;
    public static final int ITEM_EXIT = 5;
    /**
     * Which menu updateMenu runs while screenState is 2; values match STATE_MAIN_MENU to
     * STATE_HELP_SCROLL.
     */
    public static int subState = 0;
    public static final int MENU_IDX_NEW = 0;
    public static final int MENU_IDX_OPTIONS = 3;
    public static final int MENU_IDX_HELP = 2;
    public static final int MENU_IDX_EXIT = 5;
    public static final int MENU_IDX_CONTINUE = 1;
    public static final int MENU_IDX_CREDITS = 4;
    public static int[] anchorFlags = new int[]{17, 21, 18};
    /**
     * Refreshed from hasSavedGame each time the main menu sub-state is entered.
     */
    public static boolean savedGameFound = true;
    public static final int ANCHOR_TOP_CENTER = 17;
    /**
     * Advanced once per renderScreen and once more per updateStarfield; menu animations and text
     * scrolling read it, and entering credits or help sets it back to 0.
     */
    static int globalTick = 0;
    /**
     * Star positions moved by updateStarfield; each wraps to the opposite edge once it leaves the
     * screen by more than 20 pixels or passes the far edge.
     */
    static int starX = 55;
    static int starY = 120;
    static int starX2 = 180;
    static int starY2 = 120;
    /**
     * Per-axis drift steps in -9..9, chosen again every 10 ticks.
     */
    static int driftDX;
    static int driftDY;
    static int driftDX2;
    static int driftDY2;
    Random random = new Random();
    static String helpText = "\u3010\u64cd\u4f5c\u3011\n28\u952e\uff1a\u524d\u8fdb\u540e\u9000\uff1b\n5\u952e\uff1a\u5f00\u70ae\u3002\n46\u952e\uff1a\u5de6\u53f3\u79fb\u52a8\uff1b\n0\u952e\uff1a\u547c\u53eb\u7a7a\u4e2d\u652f\u63f4\uff1b\n\u3010\u73a9\u6cd5\u3011\n\u6d88\u706d\u6bcf\u5173\u7684BOSS\u3002\n\u5f00\u53d1\u5546\uff1a\u793a\u4f8b\u5de5\u4f5c\u5ba4";
    static String[] helpLines = TextUtil.wrap(helpText, 136);
    static String[] creditsLines = TextUtil.wrap(creditsText, 136);
    /**
     * The sound option screen reads these colours as its choice: colorOn white means music off is
     * highlighted.
     */
    static int colorOn = 0xFF00FF;
    static int colorOff = 0xFFFFFF;
    int menuAnimTick;
    public static final int EXTRA_OFFSET = 40;
    public static int extraCounter;
    public static final int ROW_HEIGHT = 22;
    public static int unusedCounter = 0;
    public static final int TILE_PAD = 6;
    public static final int PANEL_W = 150;
    public static final int PANEL_H = 194;
    public static final int PANEL_GAP = 20;
    public static final int PANEL_TOP = 20;
    /**
     * Points at ActorType.images[1] from asset step 5 on; drawDigits cuts its glyphs from it.
     */
    public static Image numberGlyphs;
    public static final int FLOOR_ROWS = 10;
    public static final int TILE_HALF = 14;
    public static final int TEXT_PAD = 6;
    /**
     * One bit per key; 4095 covers the first twelve bits, which is every key except the two soft
     * keys.
     */
    public static final int KEY_UP = 1;
    public static final int KEY_3 = 2;
    public static final int KEY_RIGHT = 4;
    public static final int KEY_9 = 8;
    public static final int KEY_DOWN = 16;
    public static final int KEY_7 = 32;
    public static final int KEY_LEFT = 64;
    public static final int KEY_1 = 128;
    public static final int KEY_FIRE = 256;
    public static final int KEY_HASH = 512;
    public static final int KEY_0 = 1024;
    public static final int KEY_STAR = 2048;
    public static final int KEY_SOFT_LEFT = 4096;
    public static final int KEY_SOFT_RIGHT = 8192;
    /**
     * Bits of keys that are down now, kept by keyPressed and keyReleased.
     */
    private static int keyHeldMask = 0;
    /**
     * Bits that went down since the previous frame, recomputed by updateKeyState at the start of
     * each renderScreen.
     */
    private static int keyPressedMask = 0;
    private static int prevKeyMask = 0;
    /**
     * Raw key codes this mapping expects for the directions, centre key and soft keys; the numeric
     * keypad codes come from Canvas.
     */
    private static final int KEY_UP_CODE = -1;
    private static final int KEY_DOWN_CODE = -2;
    private static final int KEY_LEFT_CODE = -3;
    private static final int KEY_RIGHT_CODE = -4;
    private static final int KEY_FIRE_CODE = -5;
    private static final int KEY_SOFT_LEFT_CODE = -6;
    private static final int KEY_SOFT_RIGHT_CODE = -7;
    /**
     * Swaps the roles of the two soft keys, and with them the sides of the yes/no labels and the
     * selection arrow.
     */
    public static boolean softKeysSwapped = false;
    /**
     * Packed resource read by the loaders: it starts with the offset table that loadOffsetTable
     * parses, followed by the chunks those offsets point into.
     */
    private static String dataPath = "/o.bin";
    /**
     * Current stage; it selects the map and actor entries and which music track plays, and levels
     * 4 and above use the ending flow in updateLevelFlow.
     */
    public static int levelIndex = 0;
    public static final int BAR_MAX = 100;
    public static final int PANEL_WIDTH = 152;
    public static final int BAR_X = 38;
    public static final int BAR_Y = 5;
    /**
     * Offsets of the top-level chunks in dataPath, counted from the end of the offset table; entry
     * 0 leads to the maps and entry 2 to the actor types.
     */
    public static int[] chunkOffsets;
    /**
     * Seven entries; the 7-key level skip in updateLevelFlow stops at the last one.
     */
    public static String[] levelNames = new String[]{"\u7b2c\u4e00\u5173", "\u7b2c\u4e8c\u5173", "\u7b2c\u4e09\u5173", "\u7b2c\u56db\u5173", "\u7b2c\u4e94\u5173", "\u7b2c\u516d\u5173", "\u8c22\u8c22\u652f\u6301"};
    /**
     * Open only across stage-load steps 1 to 5; step 1 reopens it only when it is null.
     */
    public static DataInputStream mapStream;
    /**
     * Column numbers of row 2 whose tile type is 3, rebuilt each time a stage loads.
     */
    public static int[] coinTileIndices;
    /**
     * Strings read after the offset table: some are image file names picked by index, others are
     * display text read at fixed indices 24, 25, 28, 29 and 30.
     */
    public static String[] resourcePaths;
    public static int mapWidth;
    public static int mapHeight;
    public static int tileWidth;
    public static int tileHeight;
    private static final int MAX_DIALOG_LINES = 4;
    /**
     * Row-major, one entry per map cell, decoded by drawTileRegion.
     */
    private static short[] tileIds;
    /**
     * Row-major type byte per cell, read through getTileTypeAt; 3 marks the cells collected into
     * coinTileIndices.
     */
    public static byte[] tileTypes;
    private static int bufferWidth;
    private static int bufferHeight;
    /**
     * Created once at the first stage's size and kept for later stages.
     */
    private static Image levelBuffer;
    private static Graphics bufferGraphics;
    private static Image tilesetImage;
    /**
     * Index into resourcePaths, read from each map header and used by loadTileset.
     */
    public static int tilesetIndex = 0;
    private static int tilesPerRow;
    private static boolean bufferReady;
    public static Image itemImage;
    public static final int ACTION_NONE = -1;
    public static final int ACTION_LEFT = 1;
    public static final int ACTION_RIGHT = 2;
    public static final int ACTION_UP = 3;
    public static final int ACTION_DOWN = 0;
    public static final int ACTION_ATTACK = 4;
    public static final int ACTION_JUMP = 5;
    /**
     * Row-major per cell: the index of the actor that claimed the cell, or -1 when none has.
     */
    public static byte[] tileOwners;
    private static Random mathRandom = new Random();
    public static Image gameOverImage;
    public static Image winImage;
    public static Image splashImage;
    public static String musicOnPath = "yidong.png";
    public static String splashLogoPath = "splogo.png";
    public static String logoPath = "logo.png";
    public static final int MAX_SCORE_ROWS = 5;
    /**
     * Name of the single record store; saveGame, loadGame and hasSavedGame open it under the same
     * literal name.
     */
    public static final String RECORD_STORE_NAME = "THIEF";
    public static final int MAX_PLAYERS = 4;
    /**
     * Four-row table kept highest first by insertTopScore; a score of 0 marks an empty row that
     * drawHighScoreRow skips.
     */
    public static int[] topScores = new int[4];
    public static String[] topNames = new String[4];
    public static String[] topSubtitles = new String[4];
    static Image hudHeartImage;
    static Image digitsImage;
    public static boolean musicOn = true;
    /**
     * playMusic is called with levelIndex / 4, so levels 0 to 3 play track 0 and levels 4 to 6
     * track 1.
     */
    public static final int TRACK_MENU = 0;
    public static final int TRACK_LEVEL = 1;
    public static final int TRACK_ENDING = 2;
    public static final int TRACK_GAMEOVER = 3;
    /**
     * Track last asked for, or -1 when none; stopMusic does nothing while it is -1.
     */
    private static int currentTrack = -1;
    private static final String soundDataPath = "/s.bin";
    /**
     * Two slots created by initPlayers and indexed by currentTrack; a null slot is filled the next
     * time that track plays.
     */
    private static Player[] tracks;
    /**
     * Lines produced by splitPipeText and read by the about and level-result screens.
     */
    static String[] msgLines;
    /**
     * 0x6699FF, the text colour of the framed result screens.
     */
    public static final int HIGHLIGHT_COLOR = 6724095;
    /**
     * Null until the exit question is answered with the select key; after that the exit sub-state
     * shows this view instead.
     */
    BrowserView browserView;
    String downloadUrl = "http://dl.example/Channel/gamezero/MonsterEpic_K700.jar";

    /**
     * Registers the MIDlet, switches to full screen, creates the music slots and loads saved
     * progress before the first frame is drawn.
     */
    public GameCanvas(Thief thief) {
        GameCanvas.midlet = thief;
        this.setFullScreenMode(true);
        GameCanvas.initPlayers();
        GameCanvas.loadGame();
    }

    /**
     * Frame loop: each pass draws one frame synchronously, then sleeps out the rest of the 80 ms
     * period.
     */
    public void run() {
        try {
            while (running) {
                // A hidden canvas spins here on Thread.yield without drawing or counting frames.
                if (paused) {
                    Thread.yield();
                    continue;
                }
                // serviceRepaints makes paint finish before the clock is read again; a frame that
                // takes 30 ms then sleeps the other 50.
                long frameEnd = System.currentTimeMillis() + FRAME_MS;
                this.repaint();
                this.serviceRepaints();
                // The check keeps a negative delay away from Thread.sleep when a frame runs past
                // its deadline.
                if (System.currentTimeMillis() < frameEnd) {
                    Thread.sleep(frameEnd - System.currentTimeMillis());
                }
                ++GameCanvas.frameTicks;
            }
        }
        catch (InterruptedException interruptedException) {
            interruptedException.printStackTrace();
        }
        // Reached after shutdown clears running or after an interrupt; it destroys the MIDlet and
        // drops its static instance.
        Thief.instance.destroyApp(true);
        Thief.instance = null;
    }

    /**
     * Releases the current music player first, ignoring any failure so that running is still
     * cleared; the frame loop then ends after the frame in progress.
     */
    private static void shutdown() {
        try {
            GameCanvas.stopMusic(true);
        }
        catch (Exception ex) {}
        running = false;
    }

    /**
     * Held keys are forgotten because their release may never arrive while hidden. If play was
     * running it moves to the pause menu, and music stops without its player being released.
     */
    protected void hideNotify() {
        paused = true;
        keyHeldMask = 0;
        if (screenState == 4) {
            GameCanvas.setScreen(2);
            GameCanvas.setSubState(STATE_PAUSE_MENU);
            pendingMenuReturn = true;
        }
        GameCanvas.stopMusic(false);
    }

    protected void showNotify() {
        paused = false;
    }

    /**
     * Entering play clears pendingMenuReturn and snaps the camera at once. A request for stage
     * loading while levelIndex is 0 or 4 goes first to STATE_BACK_TO_INTRO, whose handler asks for
     * 0 again; since screenState is then 14 the redirect is skipped, so loading starts one frame
     * later.
     */
    public static void setScreen(int screenId) {
        if (screenId == 4) {
            pendingMenuReturn = false;
            GameCanvas.updateCamera();
        }
        if (screenId == 0 && screenState != STATE_BACK_TO_INTRO && (levelIndex & 3) == 0) {
            screenId = STATE_BACK_TO_INTRO;
        }
        screenState = screenId;
        stateTicks = 0;
    }

    /**
     * Hides scene drawing and restarts the bar wipe that paint runs while fadeActive is set.
     */
    public static void startFadeOut() {
        fadeActive = true;
        drawScene = false;
        fadePhase = 0;
        fadeStep = 0;
    }

    /**
     * Draws the current screen, then the fade bars over it on the same frame.
     */
    protected void paint(Graphics graphics) {
        currentGraphics = graphics;
        if (drawScene) {
            this.renderScreen(graphics);
        }
        if (fadeActive) {
            graphics.setColor(0);
            // The wipe uses twelve 16-pixel columns, which cover the 176-pixel width. In phase 0 a
            // bar of width 2 * fadeStep grows from each column's centre, so at fadeStep 8 it
            // covers 16i..16i+16 and the scene is drawn again. Phase 3 narrows the bars by 2
            // pixels per frame, and the fade ends when 2 * fadeStep passes 16.
            switch (fadePhase) {
                case 0: {
                    for (int i = 11; i >= 0; --i) {
                        graphics.fillRect(8 + i * 16 - fadeStep, 0, fadeStep << 1, 220);
                    }
                    if ((fadeStep << 1) < 16) break;
                    fadePhase += 3;
                    fadeStep = 0;
                    drawScene = true;
                    break;
                }
                case 3: {
                    for (int i = 11; i >= 0; --i) {
                        graphics.fillRect(i * 16 + fadeStep, 0, 16 - (fadeStep << 1), 220);
                    }
                    if ((fadeStep << 1) <= 16) break;
                    fadeActive = false;
                    fadeStep = 0;
                }
            }
            // Counting happens after the switch, so after a phase change resets fadeStep to 0 the
            // next frame starts at 1.
            ++fadeStep;
        }
    }

    /**
     * Runs after the actors each play frame. It handles the 7-key level skip, the continue and
     * stage-clear overlays on levels 0 to 3, and the banner, icon and end screen on the levels
     * after them.
     */
    public void updateLevelFlow() {
        if (GameCanvas.isKeyPressed(KEY_7) && levelIndex < levelNames.length - 1) {
            ++levelIndex;
            GameCanvas.setScreen(0);
        }
        if (levelIndex < 4) {
            if (enemiesActive) {
                GameCanvas.drawContinueMenu();
            }
            if (levelEnding) {
                GameCanvas.drawStageClear();
            }
        } else {
            if (Actor.player.state == Actor.STATE_STAND) {
                // timerTicks runs the banner in 60-frame cycles. Frames 0 to 19 lift it 8 pixels
                // per frame at size 8, and frame 20 snaps it to a row picked by the cycle number
                // (7 gives 0, 8 to 10 give 30, others 38). Frames 21 to 39 hold it at size 16, 40
                // to 58 lift it again, and 59 parks it below the screen at 226.
                if (timerTicks % 60 < 20) {
                    bannerY -= 8;
                    bannerFontSize = 8;
                } else if (timerTicks % 60 == 20) {
                    bannerFontSize = 0;
                    switch (timerTicks / 60) {
                        case 7: {
                            bannerY = 0;
                            break;
                        }
                        case 8: 
                        case 9: 
                        case 10: {
                            bannerY = 30;
                            break;
                        }
                        default: {
                            bannerY = 38;
                            break;
                        }
                    }
                } else if (timerTicks % 60 > 20 && timerTicks % 60 < 40) {
                    bannerFontSize = 16;
                } else if (timerTicks % 60 >= 40 && timerTicks % 60 <= 58) {
                    bannerY -= 8;
                    bannerFontSize = 8;
                } else {
                    bannerY = 226;
                    bannerFontSize = 8;
                }
            }
            if (Actor.player.state == 6 || Actor.player.state == 7) {
                endingIconIndex = 1;
            }
            if (Actor.player.state == Actor.STATE_DYING) {
                endingIconIndex = 3;
            }
            // bannerFontSize holds 8, 0 or 16, which are the MIDP values of SIZE_SMALL,
            // SIZE_MEDIUM and SIZE_LARGE, so it can be passed straight to Font.getFont.
            currentGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, bannerFontSize));
            currentGraphics.setColor(65535);
            // The icon is drawn only on even timerTicks, so it blinks; column (endingIconIndex -
            // 1) * 30 selects a 30x29 cell drawn at (73, 55).
            if (endingIconIndex != 0 && timerTicks % 2 == 0) {
                currentGraphics.drawRegion(hudIcons, (endingIconIndex - 1) * 30, 0, 30, 29, 0, 73, 55, 20);
            }
            // Once the dying animation has finished, the end screen stays up until a key is
            // pressed, which restores menu defaults and continues and fades back to the main menu.
            if (Actor.player.state == Actor.STATE_DYING && Actor.player.animationFinished) {
                currentGraphics.drawImage(menuBackground, 0, 0, 20);
                currentGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
                currentGraphics.drawString("THE END?", 48, 100, 20);
                if (GameCanvas.wasAnyKeyPressed()) {
                    GameCanvas.menuDefaults[2] = 6;
                    GameCanvas.menuDefaults[0] = 3;
                    GameCanvas.menuDefaults[1] = 0;
                    endingIconIndex = 0;
                    GameCanvas.setScreen(2);
                    GameCanvas.startFadeOut();
                    continueLevel = 3;
                }
            }
        }
    }

    /**
     * Each call replaces paymentClient with a new client and sends a request; screen 16 then polls
     * its status every frame.
     */
    public static void startPayment() {
        paymentClient = new PaymentClient("APP_ID", "APP_KEY");
        paymentClient.requestPayment();
    }

    /**
     * Called on each play frame. Three latches each raise screen 16 once: low health below 4
     * unless a retry was declined, health at or below 0, and level 0 while unlockedLevel is not 3.
     * When several hold at once, the last one sets promptType, so on level 0 with unlockedLevel 0
     * and health 2 the unlock prompt shows while promptFirst stays true.
     */
    public static void checkPaymentPrompts() {
        if (!promptFirst && paymentRetry == 0 && health < 4) {
            promptFirst = true;
            promptType = 1;
            GameCanvas.setScreen(16);
        } else if (health > 3) {
            promptFirst = false;
        }
        if (!promptSecond && health <= 0) {
            promptSecond = true;
            GameCanvas.setScreen(16);
            promptType = 2;
        } else {
            promptSecond = false;
        }
        if (!promptThird && levelIndex == 0 && unlockedLevel != 3) {
            promptThird = true;
            promptType = 3;
            GameCanvas.setScreen(16);
        } else {
            promptThird = false;
        }
    }

    /**
     * Key edges are computed before any handler runs, so every check in this frame sees the same
     * pressed mask.
     */
    protected void renderScreen(Graphics graphics) {
        ++globalTick;
        GameCanvas.updateKeyState();
        switch (screenState) {
            case 0: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);
                // stateTicks serves as the loading step, so the stage loads one step per frame and
                // the bar shows progress between steps.
                GameCanvas.loadStage(levelIndex, stateTicks);
                break;
            }
            case 2: {
                this.updateMenu();
                break;
            }
            case 3: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);
                if (defaultFont == null) {
                    defaultFont = Font.getDefaultFont();
                }
                GameCanvas.loadAssetStep(stateTicks);
                break;
            }
            case 4: {
                System.out.println(new StringBuffer().append("s_currentLevel -----> ").append(levelIndex).toString());
                // The inner catch lets the confirm-key check below still run after a frame that
                // threw, so the pause menu stays reachable.
                try {
                    try {
                        if (cameraAuto) {
                            GameCanvas.updateCamera();
                        }
                        GameCanvas.drawTileRange(cameraX, cameraY);
                        Actor.frameCount++;
                        graphics.setColor(16711680);
                        this.drawActors(graphics);
                        this.renderSprites();
                        this.updateLevelFlow();
                        GameCanvas.checkPaymentPrompts();
                        // spawnReady is cleared by other code; here frames are counted while it is
                        // false, and once spawnDelay exceeds 5 it is set again. Nothing here
                        // resets spawnDelay.
                        if (!spawnReady) {
                            ++spawnDelay;
                        }
                        if (spawnDelay > 5) {
                            spawnReady = true;
                        }
                        this.drawHud();
                    }
                    catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    // The confirm soft key pauses; pendingMenuReturn records that play was
                    // interrupted.
                    if (GameCanvas.isConfirmPressed()) {
                        GameCanvas.setScreen(2);
                        GameCanvas.setSubState(STATE_PAUSE_MENU);
                        pendingMenuReturn = true;
                    }
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                }
                break;
            }
            case STATE_ABOUT: {
                GameCanvas.drawAboutScreen();
                break;
            }
            case STATE_LEVEL_LOAD: {
                GameCanvas.setScreen(0);
                break;
            }
            case STATE_SOUND_PROMPT: {
                GameCanvas.drawSoundPrompt();
                break;
            }
            case STATE_SPLASH: {
                GameCanvas.drawSplash();
                break;
            }
            case STATE_STATS: {
                if (levelIndex != 4) break;
                GameCanvas.drawStats();
                break;
            }
            case STATE_LEVEL_RESULT: {
                GameCanvas.drawLevelResult();
                break;
            }
            case STATE_BACK_TO_INTRO: {
                GameCanvas.returnToIntro();
                break;
            }
            case 16: {
                switch (promptType) {
                    case 1: {
                        // While promptFirst is set the offer is drawn; the panel is (lines + 1) *
                        // 21 pixels tall, so a 3-line message gets 84 pixels with text at y 40, 60
                        // and 80.
                        if (promptFirst) {
                            System.out.println(new StringBuffer().append("fail -------->>>>  ").append(failCount).toString());
                            GameCanvas.drawYesNoLabels();
                            this.dialogLines = TextUtil.wrap(this.payPromptLines[1], 146);
                            this.drawPanel(5, 20, (this.dialogLines.length + 1) * 21);
                            graphics.setColor(16056139);
                            graphics.setFont(smallFont);
                            for (int i = 0; i < this.dialogLines.length; ++i) {
                                graphics.drawString(this.dialogLines[i], 15, 40 + i * 20, 20);
                            }
                            // The raw masks 4096 and 8192 are tested here, so softKeysSwapped does
                            // not change which soft key accepts. Accepting clears promptFirst, and
                            // later frames fall through to polling the client.
                            if (GameCanvas.isKeyPressed(4096)) {
                                System.out.println("\u53f3\u8f6f\u4ef6\u88ab\u6309\u4e0b");
                                GameCanvas.startPayment();
                                promptFirst = false;
                                break;
                            }
                            // Declining returns to play and sets paymentRetry, which keeps the
                            // low-health prompt from reappearing.
                            if (!GameCanvas.isKeyPressed(8192)) break;
                            System.out.println("\u5de6\u8f6f\u4ef6\u88ab\u6309\u4e0b");
                            GameCanvas.setScreen(4);
                            promptType = 0;
                            paymentRetry = 1;
                            break;
                        }
                        if (paymentClient == null) break;
                        // The code treats status 11 as a completed payment and 12 as a failure; -1
                        // is only logged, and any other status leaves this frame drawing nothing
                        // new.
                        if (paymentClient.getStatus() == 11) {
                            // A successful purchase restores health to 6 and resumes play.
                            health = 6;
                            promptType = 0;
                            failCount = 1;
                            promptFirst = false;
                            GameCanvas.setScreen(4);
                            break;
                        }
                        if (paymentClient.getStatus() == 12) {
                            System.out.print("RESPONSE_PAY_FAIL");
                            graphics.setColor(0);
                            graphics.setClip(0, 0, 176, 220);
                            graphics.fillRect(0, 0, 176, 220);
                            graphics.setColor(0xFFFFFF);
                            graphics.drawString("\u652f\u4ed8\u5931\u8d25", 88, 90, 17);
                            graphics.drawString("\u6309\u4efb\u610f\u6570\u5b57\u952e", 88, 110, 17);
                            graphics.drawString("\u8fd4\u56de\u6e38\u620f", 88, 130, 17);
                            // The failure screen waits for a key from the 4095 mask, then drops
                            // the client and resumes play with the retry latch set.
                            if (GameCanvas.wasAnyKeyPressed()) {
                                promptFirst = false;
                                paymentClient = null;
                                paymentRetry = 1;
                                GameCanvas.setScreen(4);
                                promptType = 0;
                            }
                            break;
                        }
                        if (paymentClient.getStatus() != -1) break;
                        System.out.print("-1");
                        break;
                    }
                    // The health-depleted prompt: declining ends the run and fades to the main
                    // menu; success grants continues and reloads the stage.
                    case 2: {
                        if (promptSecond) {
                            GameCanvas.drawYesNoLabels();
                            this.dialogLines = TextUtil.wrap(this.payPromptLines[2], 146);
                            this.drawPanel(5, 20, (this.dialogLines.length + 1) * 21);
                            graphics.setColor(16056139);
                            graphics.setFont(smallFont);
                            for (int i = 0; i < this.dialogLines.length; ++i) {
                                graphics.drawString(this.dialogLines[i], 15, 40 + i * 20, 20);
                            }
                            if (GameCanvas.isKeyPressed(4096)) {
                                System.out.println("\u5de6\u8f6f\u4ef6\u88ab\u6309\u4e0b");
                                GameCanvas.startPayment();
                                promptSecond = false;
                                break;
                            }
                            if (!GameCanvas.isKeyPressed(8192)) break;
                            System.out.println("\u53f3\u8f6f\u4ef6\u88ab\u6309\u4e0b");
                            promptType = 0;
                            paymentRetry = 0;
                            promptSecond = false;
                            paymentClient = null;
                            endingIconIndex = 0;
                            animTicks = 0;
                            health = 8;
                            cameraFollow = true;
                            bossLevel = false;
                            lives = 3;
                            enemiesActive = false;
                            GameCanvas.setScreen(2);
                            GameCanvas.setSubState(0);
                            GameCanvas.startFadeOut();
                            break;
                        }
                        if (paymentClient == null) break;
                        if (paymentClient.getStatus() == 11) {
                            // Success sets two continues and reloads the current stage through
                            // screen 0 with the run state restored.
                            continueLevel = 2;
                            promptSecond = false;
                            promptType = 0;
                            animTicks = 0;
                            health = 8;
                            cameraFollow = true;
                            bossLevel = false;
                            lives = 3;
                            enemiesActive = false;
                            GameCanvas.setScreen(0);
                            break;
                        }
                        if (paymentClient.getStatus() == 12) {
                            System.out.print("RESPONSE_PAY_FAIL");
                            graphics.setColor(0);
                            graphics.setClip(0, 0, 176, 220);
                            graphics.fillRect(0, 0, 176, 220);
                            graphics.setColor(0xFFFFFF);
                            graphics.drawString("\u652f\u4ed8\u5931\u8d25", 88, 90, 17);
                            graphics.drawString("\u6309\u4efb\u610f\u6570\u5b57\u952e", 88, 110, 17);
                            graphics.drawString("\u8fd4\u56de\u4e3b\u83dc\u5355", 88, 130, 17);
                            // After a failure any key drops the client and returns to the main
                            // menu.
                            if (GameCanvas.wasAnyKeyPressed()) {
                                promptSecond = false;
                                paymentClient = null;
                                promptType = 0;
                                failCount = 0;
                                endingIconIndex = 0;
                                GameCanvas.setScreen(2);
                                GameCanvas.setSubState(0);
                            }
                            break;
                        }
                        if (paymentClient.getStatus() != -1) break;
                        System.out.print("-1");
                        break;
                    }
                    // The unlock prompt uses the first message line; its success path needs two
                    // completed requests before unlockedLevel reaches 3.
                    case 3: {
                        System.out.println("\u8fdb\u5165\u7f34\u8d39\u9636\u6bb5\u3002");
                        if (promptThird) {
                            GameCanvas.drawYesNoLabels();
                            this.dialogLines = TextUtil.wrap(this.payPromptLines[0], 146);
                            this.drawPanel(5, 20, (this.dialogLines.length + 1) * 21);
                            graphics.setColor(16056139);
                            graphics.setFont(smallFont);
                            for (int i = 0; i < this.dialogLines.length; ++i) {
                                graphics.drawString(this.dialogLines[i], 15, 40 + i * 20, 20);
                            }
                            if (GameCanvas.isKeyPressed(4096)) {
                                System.out.println("\u5de6\u8f6f\u4ef6\u88ab\u6309\u4e0b");
                                GameCanvas.startPayment();
                                promptThird = false;
                                break;
                            }
                            if (!GameCanvas.isKeyPressed(8192)) break;
                            System.out.println("\u53f3\u8f6f\u4ef6\u88ab\u6309\u4e0b");
                            promptType = 0;
                            promptThird = false;
                            paymentClient = null;
                            endingIconIndex = 0;
                            animTicks = 0;
                            health = 8;
                            cameraFollow = true;
                            bossLevel = false;
                            lives = 3;
                            enemiesActive = false;
                            GameCanvas.setScreen(2);
                            GameCanvas.setSubState(0);
                            GameCanvas.startFadeOut();
                            break;
                        }
                        if (paymentClient == null) break;
                        if (paymentClient.getStatus() == 11) {
                            // First success: a second request is sent at once, unlockedLevel 1 is
                            // saved, and paymentStep becomes 1. A later success at step 1 with
                            // toggleFlag true saves unlockedLevel 3, sets paymentStep to 3 and
                            // reloads the stage; with toggleFlag false that frame only sets it
                            // back to true. At paymentStep 3 further successes change nothing.
                            if (paymentStep == 0) {
                                GameCanvas.startPayment();
                                unlockedLevel = 1;
                                paymentStep = unlockedLevel;
                                GameCanvas.saveGame(false);
                                break;
                            }
                            if (paymentStep != 1) break;
                            if (toggleFlag) {
                                toggleFlag = false;
                                unlockedLevel = 3;
                                paymentStep = unlockedLevel;
                                GameCanvas.saveGame(false);
                                promptThird = false;
                                promptType = 0;
                                GameCanvas.setScreen(0);
                                break;
                            }
                            toggleFlag = true;
                            break;
                        }
                        if (paymentClient.getStatus() == 12) {
                            System.out.print("RESPONSE_PAY_FAIL");
                            graphics.setColor(0);
                            graphics.setClip(0, 0, 176, 220);
                            graphics.fillRect(0, 0, 176, 220);
                            graphics.setColor(0xFFFFFF);
                            graphics.drawString("\u652f\u4ed8\u5931\u8d25", 88, 90, 17);
                            graphics.drawString("\u6309\u4efb\u610f\u6570\u5b57\u952e", 88, 110, 17);
                            graphics.drawString("\u8fd4\u56de\u4e3b\u83dc\u5355", 88, 130, 17);
                            // After a failure any key ends the run, sets the retry latch and fades
                            // to the main menu.
                            if (GameCanvas.wasAnyKeyPressed()) {
                                promptThird = false;
                                paymentClient = null;
                                endingIconIndex = 0;
                                promptType = 0;
                                paymentRetry = 1;
                                paymentClient = null;
                                endingIconIndex = 0;
                                animTicks = 0;
                                health = 8;
                                cameraFollow = true;
                                bossLevel = false;
                                lives = 3;
                                enemiesActive = false;
                                GameCanvas.setScreen(2);
                                GameCanvas.setSubState(0);
                                GameCanvas.startFadeOut();
                            }
                            break;
                        }
                        if (paymentClient.getStatus() != -1) break;
                        System.out.print("-1");
                    }
                }
                break;
            }
        }
        // setScreen zeroes the counter during a frame and this line then adds one, so a screen
        // entered from renderScreen sees 1 on its first frame. For example, leaving the menu with
        // setScreen(0) makes the next frame call loadStage with step 1.
        ++stateTicks;
    }

    /**
     * Tests every extra actor against every active array actor. Both boxes subtract the same
     * camera offset, so the test equals one in map coordinates. A type-4 actor that overlaps marks
     * the extra actor hit, calls its onHit and is deactivated.
     */
    public void collideActors(Graphics graphics) {
        for (int i = Actor.extraActors.size() - 1; i >= 0; --i) {
            Actor actor = (Actor)Actor.extraActors.elementAt(i);
            for (int j = Actor.actorCount - 1; j >= 0; --j) {
                if (Actor.actors[j] == null || !(Actor.actors[j]).active) continue;
                Actor actor2 = Actor.actors[j];
                int n3 = actor.x + actor.boxLeft - cameraX;
                int n4 = actor.x + actor.boxRight - cameraX;
                int n5 = actor.y + actor.boxTop - cameraY;
                int n6 = actor.y + actor.boxBottom - cameraY;
                int n7 = actor2.x + actor2.boxLeft - cameraX;
                int n8 = actor2.x + actor2.boxRight - cameraX;
                int n9 = actor2.y + actor2.boxTop - cameraY;
                int n10 = actor2.y + actor2.boxBottom - cameraY;
                if (!Actor.intersects(n7, n8, n9, n10, n3, n4, n5, n6)) continue;
                switch (actor2.type) {
                    case 4: {
                        actor.hit = true;
                        actor.onHit();
                        actor2.active = false;
                    }
                }
            }
        }
    }

    /**
     * Once hit, the actor is held in state 0 and marked dead when that animation finishes, which
     * lets drawActors drop it from extraActors.
     */
    public void handleDyingActor(Actor actor) {
        if (actor.hit) {
            actor.setState(0, false);
            if (actor.animationFinished) {
                actor.alive = false;
            }
        }
    }

    /**
     * Draws the life and health icons with digit glyphs at x = value * 8 in digitsImage, health at
     * (35, 10) and lives at (80, 10).
     */
    public void drawHud() {
        currentGraphics.drawRegion(iconSheet, 0, 0, 15, 22, 0, 5, 5, 20);
        currentGraphics.drawImage(hudHeartImage, 22, 10, 20);
        currentGraphics.drawRegion(digitsImage, health * 8, 0, 8, 8, 0, 35, 10, 20);
        currentGraphics.drawRegion(iconSheet, 15, 6, 5, 16, 0, 55, 8, 20);
        currentGraphics.drawImage(hudHeartImage, 67, 10, 20);
        currentGraphics.drawRegion(digitsImage, lives * 8, 0, 8, 8, 0, 80, 10, 20);
    }

    /**
     * animTicks counts up to 24 and stays there, so the revealed width animTicks % 25 * 8 grows to
     * 192 pixels and the top row of resultImage slides in. Level 3 returns to the main menu; the
     * other levels advance levelIndex and load the next stage.
     */
    public static void drawStageClear() {
        if (animTicks != 24) {
            ++animTicks;
        }
        if (levelIndex == 3) {
            currentGraphics.drawRegion(resultImage, 0, 0, animTicks % 25 * 8, 72, 0, -8, 80, 20);
            currentGraphics.setColor(0xFF00FF);
            currentGraphics.drawString("\u606d\u559c\u8fc7\u5173", 8, 170, 20);
            if (GameCanvas.wasAnyKeyPressed()) {
                health = 8;
                cameraFollow = true;
                bossLevel = false;
                lives = 3;
                enemiesActive = false;
                levelEnding = false;
                bonusActive = false;
                GameCanvas.setScreen(2);
                GameCanvas.setSubState(STATE_MAIN_MENU);
            }
        } else {
            currentGraphics.drawRegion(resultImage, 0, 0, animTicks % 25 * 8, 72, 0, -8, 80, 20);
            currentGraphics.setColor(0xFF00FF);
            currentGraphics.drawString("\u8fdb\u5165\u4e0b\u4e00\u5173...", 8, 170, 20);
            if (GameCanvas.wasAnyKeyPressed()) {
                levelEnding = false;
                Actor.stageCleared = false;
                cameraFollow = true;
                animTicks = 0;
                bossLevel = false;
                ++levelIndex;
                GameCanvas.setScreen(0);
            }
        }
    }

    /**
     * In follow mode the player is centred, 88 and 110 being half the screen, then clamped; a
     * player at (50, 300) gives cameraX -38, which clamps to 0. Otherwise each level runs its own
     * scripted scroll.
     */
    public static void updateCamera() {
        if (cameraFollow) {
            cameraX = Actor.player.x - 88;
            cameraY = Actor.player.y - 110;
            cameraX = GameCanvas.clampValue(cameraX, 0, cameraMaxX);
            cameraY = GameCanvas.clampValue(cameraY, 0, cameraMaxY);
        } else {
            System.out.println(cameraY);
            // Scripted scrolling per level; levels 0 and 2 continue with the upward scroll below.
            checkTop: {
                // Level 0 goes straight to the upward scroll, level 1 to the sideways scroll,
                // level 2 moves right 8 pixels a frame until cameraX reaches 220 and then scrolls
                // up, level 3 nudges cameraY into 54..70 before the sideways scroll, and other
                // levels get no scripted movement.
                switch (levelIndex) {
                    case 0: {
                        break checkTop;
                    }
                    case 1: {
                        break;
                    }
                    case 2: {
                        if (cameraX < 220) {
                            scrollPaused = false;
                            cameraX += 8;
                        }
                        break checkTop;
                    }
                    case 3: {
                        if (cameraY > 70) {
                            cameraY -= 8;
                            scrollPaused = false;
                            break;
                        }
                        if (cameraY < 54) {
                            scrollPaused = false;
                            cameraY += 8;
                            break;
                        }
                        scrollPaused = true;
                        break;
                    }
                    default: {
                        return;
                    }
                }
                // Sideways scroll stops once less than 186 pixels of map remain right of the
                // camera; a 640-pixel map stops past cameraX 454. Player speeds are zeroed
                // depending on how far the spawn point lies from the edges.
                if (mapWidth * tileWidth - cameraX < 186) {
                    if (mapWidth * tileWidth - Actor.originX > 176) {
                        Actor.player.speedX = 0;
                    }
                    if (Actor.originY < 120 || Actor.originY > 320) {
                        Actor.player.speedY = 0;
                    }
                    scrollPaused = true;
                    return;
                }
                // Otherwise cameraY is pushed down to 100 while the player is pushed down at speed
                // 8, and the camera moves right 6 pixels with cameraMaxX moving with it so the
                // clamp limit stays level with the camera.
                if (cameraY < 100) {
                    Actor.player.speedY = 8;
                    cameraY += 8;
                    scrollPaused = false;
                } else if (cameraY > 100) {
                    cameraY = 100;
                }
                scrollPaused = false;
                cameraX += 6;
                cameraMaxX += 6;
                return;
            }
            // Upward scroll lifts the view and its lower limit 8 pixels a frame until cameraY is
            // 10 or less, then stops.
            if (cameraY > 10) {
                cameraY -= 8;
                cameraMaxY -= 8;
                scrollPaused = false;
            } else {
                scrollPaused = true;
                if (Actor.originY > 240 && Actor.player.x < 224) {
                    Actor.player.speedY = 0;
                }
            }
        }
    }

    /**
     * The upper limit is tested first, so when max is below min the result is max: a 10-tile-wide
     * map gives cameraMaxX 160 - 176 = -16, and the camera sits at -16.
     */
    public static int clampValue(int value, int min, int max) {
        if (value > max) {
            return max;
        }
        if (value < min) {
            return min;
        }
        return value;
    }

    /**
     * Reveals the second row (y 72) of resultImage the same way drawStageClear reveals the first.
     * With continues left, up or down flips between two options and fire picks one; with none
     * left, any key returns to the menu.
     */
    public static void drawContinueMenu() {
        if (animTicks != 24) {
            ++animTicks;
        }
        currentGraphics.drawRegion(resultImage, 0, 72, animTicks % 25 * 8, 72, 0, -8, 80, 20);
        if (continueLevel >= 0) {
            if (menuSelection == 0) {
                currentGraphics.setColor(0xFF00FF);
            } else {
                currentGraphics.setColor(0);
            }
            currentGraphics.drawString(new StringBuffer().append("\u7ee7\u7eed\u6311\u6218:").append(continueLevel).toString(), 58, 145, 20);
            if (menuSelection == 1) {
                currentGraphics.setColor(0xFF00FF);
            } else {
                currentGraphics.setColor(0);
            }
            currentGraphics.drawString("\u8fd4\u56de\u4e3b\u83dc\u5355", 58, 170, 20);
            if (GameCanvas.isKeyPressed(KEY_DOWN) || GameCanvas.isKeyPressed(KEY_UP)) {
                menuSelection = menuSelection == 0 ? 1 : 0;
            }
            if (GameCanvas.isKeyPressed(KEY_FIRE)) {
                // Continuing reloads the current stage and uses one continue; with continueLevel 0
                // the option still shows, and after it is taken the next game over offers only the
                // return.
                if (menuSelection == 0) {
                    animTicks = 0;
                    health = 8;
                    cameraFollow = true;
                    bossLevel = false;
                    lives = 3;
                    enemiesActive = false;
                    GameCanvas.setScreen(0);
                    --continueLevel;
                } else {
                    enemiesActive = false;
                    animTicks = 0;
                    lives = 3;
                    health = 8;
                    cameraFollow = true;
                    bossLevel = false;
                    GameCanvas.setScreen(2);
                    GameCanvas.startFadeOut();
                    continueLevel = 3;
                }
            }
        } else {
            currentGraphics.drawString("\u6309\u4efb\u610f\u952e\u8fd4\u56de\u4e3b\u83dc\u5355", 58, 165, 20);
            if (GameCanvas.wasAnyKeyPressed()) {
                animTicks = 0;
                health = 8;
                cameraFollow = true;
                bossLevel = false;
                lives = 3;
                enemiesActive = false;
                GameCanvas.setScreen(2);
                GameCanvas.startFadeOut();
                continueLevel = 3;
            }
        }
    }

    /**
     * Entering a sub-state resets the cursor and stops music without releasing the player;
     * entering the main menu also checks the record store again.
     */
    private static void setSubState(int state) {
        subState = state;
        menuIndex = 0;
        if (state == STATE_MAIN_MENU) {
            savedGameFound = GameCanvas.hasSavedGame();
        }
        viewWidth = 176;
        GameCanvas.stopMusic(false);
    }

    /**
     * The index moves at most one step per frame, so adding entryCount before the modulo keeps it
     * non-negative: with 6 entries, up from 0 gives (-1 + 6) % 6 = 5 and down from 5 gives 6 % 6 =
     * 0.
     */
    private static void moveMenuCursor(int entryCount) {
        if (GameCanvas.isKeyPressed(KEY_DOWN) || GameCanvas.isKeyPressed(KEY_RIGHT)) {
            ++menuIndex;
        } else if (GameCanvas.isKeyPressed(KEY_UP) || GameCanvas.isKeyPressed(KEY_LEFT)) {
            --menuIndex;
        }
        menuIndex = (menuIndex + entryCount) % entryCount;
    }

    /**
     * The arrow is drawn bottom-right when atSelectKey equals softKeysSwapped and bottom-left
     * otherwise, matching where isSelectPressed listens.
     */
    private static void drawSoftKeyArrow(boolean atSelectKey) {
        if (!(softKeysSwapped ^ atSelectKey)) {
            currentGraphics.setColor(16711680);
            GameCanvas.drawTriangle(160, 213, 167, 220, 174, 213);
        } else {
            currentGraphics.setColor(16711680);
            GameCanvas.drawTriangle(2, 213, 9, 220, 16, 213);
        }
    }

    private static void drawTriangle(int n, int n2, int n3, int n4, int n5, int n6) {
        currentGraphics.fillTriangle(n, n2, n3, n4, n5, n6);
    }

    static void drawRegionImage(Image image, int n, int n1, int n2, int n3, int n4, int n5, int n6, int n7) {
        currentGraphics.drawRegion(image, n, n1, n2, n3, n4, n5, n6, n7);
    }

    /**
     * Clips to the destination rectangle and draws the whole image shifted by the source offset,
     * so only the source cell at (n, n2) of size n3 x n4 appears at (n5, n6); the full-screen clip
     * is then restored.
     */
    private static void drawImageClipped(Image image, int n, int n2, int n3, int n4, int n5, int n6, int n7) {
        currentGraphics.setClip(n5, n6, n3, n4);
        currentGraphics.drawImage(image, n5 - n, n6 - n2, n7);
        currentGraphics.setClip(0, 0, 176, 220);
    }

    /**
     * Every 10 ticks picks new drifts from Random.nextInt() % 10, which lies in -9..9. The extra
     * globalTick increment means menus that call this advance their scroll two ticks per frame.
     */
    public void updateStarfield() {
        if (globalTick % 10 == 0) {
            driftDX = this.random.nextInt() % 10;
            driftDY = this.random.nextInt() % 10;
            driftDX2 = this.random.nextInt() % 10;
            driftDY2 = this.random.nextInt() % 10;
        }
        if (driftDX < 0) {
            starX = starX < -20 ? 176 : (starX -= driftDX);
        } else {
            starX = starX > 176 ? 0 : (starX += driftDX);
        }
        if (driftDY < 0) {
            starX2 = starX2 < -20 ? 176 : (starX2 -= driftDY);
        } else {
            starX2 = starX2 > 176 ? 0 : (starX2 += driftDY);
        }
        if (driftDX2 < 0) {
            starY = starY < -20 ? 220 : (starY -= driftDX2);
        } else {
            starY = starY > 220 ? 0 : (starY += driftDX2);
        }
        if (driftDY2 < 0) {
            starY2 = starY2 < -20 ? 220 : (starY2 -= driftDY2);
        } else {
            starY2 = starY2 > 220 ? 0 : (starY2 += driftDY2);
        }
        ++globalTick;
    }

    public void doNothing() {
    }

    private void updateMenu() {
        switch (subState) {
            case STATE_MAIN_MENU: {
                // Six items: the menu strip shows the label frame for menuIndex centred at y 156,
                // and the title banner cycles through eight equal-width frames, one step every two
                // ticks.
                currentGraphics.drawImage(menuBackground, 0, 0, 20);
                GameCanvas.moveMenuCursor(6);
                menuFrames.drawFrame(currentGraphics, menuIndex, 88 - menuFrames.getFrameWidth(0) / 2 - 1, 156);
                arrowFrames.drawFrame(currentGraphics, 0, 30, 154);
                arrowFrames.drawFrame(currentGraphics, 1, 132, 154);
                GameCanvas.drawRegionImage(titleBannerImage, titleBannerImage.getWidth() / 8 * (globalTick / 2 % 8), 0, titleBannerImage.getWidth() / 8, titleBannerImage.getHeight(), 0, 80, 15, 20);
                // Select means fire or the select soft key; nothing happens until it is pressed.
                if (!GameCanvas.isSelectPressed()) break;
                switch (menuIndex) {
                    case ITEM_NEW_GAME: {
                        // A new game resets the run, the level counters and the Actor progress
                        // fields, then goes through STATE_LEVEL_LOAD, which asks for screen 0 on
                        // the next frame.
                        selectedLevel = 0;
                        score = 0;
                        selectedSlot = 0;
                        levelIndex = 0;
                        health = 8;
                        cameraFollow = true;
                        bossLevel = false;
                        lives = 3;
                        enemiesActive = false;
                        levelEnding = false;
                        bonusActive = false;
                        Actor.bossTriggered = false;
                        Actor.bonusCount = 0;
                        Actor.startPosition = 108;
                        Actor.energy = 36;
                        Actor.bonusPoints = 0;
                        Actor.hasCheckpoint = false;
                        Actor.checkpointIndex = -1;
                        GameCanvas.setScreen(STATE_LEVEL_LOAD);
                        break;
                    }
                    case ITEM_CONTINUE: {
                        // Continue reloads the levelIndex held in memory; the saved record does
                        // not store a level number.
                        GameCanvas.setScreen(0);
                        break;
                    }
                    case ITEM_CREDITS: {
                        GameCanvas.setSubState(STATE_CREDITS);
                        globalTick = 0;
                        break;
                    }
                    case ITEM_HELP: {
                        GameCanvas.setSubState(STATE_HELP_SCROLL);
                        globalTick = 0;
                        break;
                    }
                    case ITEM_EXIT: {
                        GameCanvas.setSubState(STATE_EXIT_CONFIRM);
                        break;
                    }
                    case ITEM_OPTIONS: {
                        GameCanvas.setSubState(STATE_SOUND_OPTION);
                    }
                }
                break;
            }
            case STATE_PAUSE_MENU: {
                currentGraphics.drawImage(menuBackground, 0, 0, 20);
                currentGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                // Items are highlighted by the cursor from the previous frame, because
                // moveMenuCursor runs after drawing.
                if (menuIndex == 0) {
                    currentGraphics.setColor(1044480);
                } else {
                    currentGraphics.setColor(0xFFFFFF);
                }
                currentGraphics.drawString("\u7ee7\u7eed\u6e38\u620f", 38, 100, 20);
                if (menuIndex == 1) {
                    currentGraphics.setColor(1044480);
                } else {
                    currentGraphics.setColor(0xFFFFFF);
                }
                currentGraphics.drawString("\u6253\u5f00\u97f3\u4e50:", 38, 130, 20);
                currentGraphics.drawString(musicOn ? "\u5f00" : "\u5173", 158, 130, 20);
                if (menuIndex == 2) {
                    currentGraphics.setColor(1044480);
                } else {
                    currentGraphics.setColor(0xFFFFFF);
                }
                currentGraphics.drawString("\u4e3b\u83dc\u5355", 38, 160, 20);
                GameCanvas.moveMenuCursor(3);
                GameCanvas.drawSoftKeyArrow(true);
                if (!GameCanvas.isSelectPressed()) break;
                // Resuming plays currentTrack again only when music is on; toggling music takes
                // effect on resume; the third item resets the run and returns to the main menu.
                if (menuIndex == 0) {
                    GameCanvas.setScreen(4);
                    if (musicOn) {
                        GameCanvas.playMusic(currentTrack);
                        break;
                    }
                    GameCanvas.stopMusic(false);
                    break;
                }
                if (menuIndex == 1) {
                    musicOn = !musicOn;
                    break;
                }
                animTicks = 0;
                health = 8;
                cameraFollow = true;
                bossLevel = false;
                lives = 3;
                enemiesActive = false;
                GameCanvas.setScreen(2);
                GameCanvas.setSubState(STATE_MAIN_MENU);
                continueLevel = 3;
                break;
            }
            case STATE_EXIT_CONFIRM: {
                // Two stages: the exit question, where confirm goes back to the menu and select
                // opens the browser view; then the view, where confirm quits and select calls
                // BrowserView.open before quitting.
                if (browserView == null) {
                    currentGraphics.setColor(0);
                    currentGraphics.fillRect(0, 0, 176, 220);
                    currentGraphics.setColor(0xFFFFFF);
                    currentGraphics.drawString("\u9000\u51fa\u6e38\u620f\uff1f", 88, 110, 17);
                    GameCanvas.drawYesNoLabels();
                    if (GameCanvas.isConfirmPressed()) {
                        GameCanvas.setSubState(STATE_MAIN_MENU);
                        break;
                    }
                    if (!GameCanvas.isSelectPressed()) break;
                    this.browserView = new BrowserView(midlet, 176, 220, downloadUrl);
                    break;
                }
                this.browserView.paint(currentGraphics);
                if (GameCanvas.isConfirmPressed()) {
                    GameCanvas.shutdown();
                    break;
                }
                if (!GameCanvas.isSelectPressed()) break;
                BrowserView.open();
                GameCanvas.shutdown();
                break;
            }
            case STATE_CREDITS: {
                currentGraphics.drawImage(menuBackground, 0, 0, 20);
                this.updateStarfield();
                currentGraphics.setColor(0xFFFFFF);
                currentGraphics.setFont(Font.getDefaultFont());
                // Text is clipped to a 136x200 window. Line i sits at 220 - globalTick % 400 * 2 +
                // i * (font height + 3), so it starts below the screen, rises 4 pixels per frame
                // because globalTick advances twice, and restarts every 400 ticks; at tick 100 the
                // first line is at y 20.
                currentGraphics.setClip(20, 10, 136, 200);
                for (int i = 0; i < creditsLines.length; ++i) {
                    currentGraphics.drawString(creditsLines[i], 20, 220 - globalTick % 400 * 2 + i * (Font.getDefaultFont().getHeight() + 3), 20);
                }
                currentGraphics.setClip(0, 0, 176, 220);
                if (!GameCanvas.isConfirmPressed()) break;
                GameCanvas.setSubState(STATE_MAIN_MENU);
                break;
            }
            case STATE_SOUND_OPTION: {
                currentGraphics.drawImage(menuBackground, 0, 0, 20);
                this.updateStarfield();
                currentGraphics.setColor(0xFFFFFF);
                currentGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
                currentGraphics.drawString("\u97f3\u4e50\u8bbe\u7f6e", 58, 90, 20);
                currentGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                currentGraphics.setColor(colorOn);
                currentGraphics.drawString("\u5f00", 78, 120, 20);
                currentGraphics.setColor(colorOff);
                currentGraphics.drawString("\u5173", 78, 140, 20);
                // Up or down swaps the two highlight colours; confirm or fire saves the choice to
                // musicOn by reading which colour colorOn holds.
                if (GameCanvas.isKeyPressed(KEY_DOWN) || GameCanvas.isKeyPressed(KEY_UP)) {
                    colorOn = colorOn == 0xFFFFFF ? 0xFF00FF : 0xFFFFFF;
                    colorOff = colorOff == 0xFFFFFF ? 0xFF00FF : 0xFFFFFF;
                }
                if (!GameCanvas.isConfirmPressed() && !GameCanvas.isKeyPressed(KEY_FIRE)) break;
                if (colorOn == 0xFFFFFF) {
                    musicOn = false;
                } else {
                    musicOn = true;
                }
                GameCanvas.setSubState(STATE_MAIN_MENU);
                break;
            }
            case STATE_HELP_SCROLL: {
                currentGraphics.drawImage(menuBackground, 0, 0, 20);
                this.updateStarfield();
                currentGraphics.setColor(0xFFFFFF);
                currentGraphics.setFont(Font.getDefaultFont());
                currentGraphics.setClip(20, 10, 136, 200);
                for (int i = 0; i < helpLines.length; ++i) {
                    currentGraphics.drawString(helpLines[i], 20, 220 - globalTick % 400 * 2 + i * (Font.getDefaultFont().getHeight() + 3), 20);
                }
                currentGraphics.setClip(0, 0, 176, 220);
                if (!GameCanvas.isConfirmPressed()) break;
                GameCanvas.setSubState(STATE_MAIN_MENU);
            }
        }
        ++this.menuAnimTick;
    }

    /**
     * Fills the screen dark blue, draws five nested rectangles as a border, and places the corner
     * image plain at top-left and mirrored into the other three corners with the two
     * ActorType.transform flip flags.
     */
    private static void drawBorderFrame() {
        int n = 6;
        currentGraphics.setColor(0, 0, 51);
        currentGraphics.fillRect(0, 0, 176, 220);
        currentGraphics.setColor(204, 102, 0);
        currentGraphics.drawRect(0, 0, 175, 221);
        currentGraphics.setColor(255, 255, 204);
        currentGraphics.drawRect(1, 1, 173, 219);
        currentGraphics.setColor(255, 204, 51);
        currentGraphics.drawRect(2, 2, 171, 217);
        currentGraphics.setColor(255, 153, 0);
        currentGraphics.drawRect(3, 3, 169, 215);
        currentGraphics.setColor(0);
        currentGraphics.drawRect(4, 4, 167, 213);
        currentGraphics.setColor(0, 0, 51);
        currentGraphics.fillRect(0, 0, 176, n);
        currentGraphics.drawImage(cornerImage, 0, 0, 20);
        int n2 = cornerImage.getWidth();
        int n3 = cornerImage.getHeight();
        boolean bl = true;
        GameCanvas.drawRegionImage(cornerImage, 0, 0, n2, n3, ActorType.transform(bl, false), 176 - n2, 0, 20);
        boolean bl2 = true;
        GameCanvas.drawRegionImage(cornerImage, 0, 0, n2, n3, ActorType.transform(bl, bl2), 176 - n2, 220 - n3, 20);
        GameCanvas.drawRegionImage(cornerImage, 0, 0, n2, n3, ActorType.transform(false, bl2), 0, 220 - n3, 20);
    }

    /**
     * Draws a backdrop from solid fills: black side strips with grey marks, a light panel inside,
     * and two bands across the top and bottom.
     */
    private static void drawBackdrop() {
        int n = 6;
        int n2 = 220;
        currentGraphics.setColor(0);
        currentGraphics.fillRect(0, 0, n, n2);
        currentGraphics.fillRect(176 - n, 0, n + 4, n2);
        currentGraphics.setColor(153, 153, 153);
        currentGraphics.fillRect(1, 3, 4, 3);
        currentGraphics.fillRect(1, 214, 4, 3);
        currentGraphics.fillRect(176 - n + 1, 3, 4, 3);
        currentGraphics.fillRect(176 - n + 1, 214, 4, 3);
        currentGraphics.setColor(255, 204, 102);
        currentGraphics.fillRect(n, 0, 176 - n * 2, n2);
        currentGraphics.setColor(240, 240, 192);
        currentGraphics.fillRect(n + 4, n + 14, 176 - (n + 4) * 2, 180);
        currentGraphics.setColor(255, 188, 58);
        currentGraphics.fillRect(n, n, 176 - n * 2, n + 4);
        currentGraphics.fillRect(n, 204, 176 - n * 2, n + 4);
        currentGraphics.setColor(204, 153, 0);
        currentGraphics.fillRect(n, n + 3, 176 - n * 2, n - 2);
        currentGraphics.fillRect(n, 207, 176 - n * 2, n - 2);
    }

    /**
     * Rows with a score of 0 are skipped; name and subtitle are centred at x 44 on two lines and
     * the score at x 132 between them.
     */
    private static void drawHighScoreRow(int n, int n2) {
        if (topScores[n] == 0) {
            return;
        }
        currentGraphics.drawString(topNames[n], 44, n2, 17);
        currentGraphics.drawString(topSubtitles[n], 44, n2 + 18, 17);
        currentGraphics.drawString(new StringBuffer().append("").append(topScores[n]).toString(), 132, n2 + 9, 17);
    }

    /**
     * Active array actors update and think with the frame's graphics. Inactive actors of type 5 or
     * 10 are drawn instead as a three-frame animation from movingSprite, offset by (-10, -16).
     */
    private void drawActors(Graphics graphics) {
        for (int i = Actor.actorCount - 1; i >= 0; --i) {
            if (Actor.actors[i] == null) continue;
            Actor actor = Actor.actors[i];
            if (actor.active) {
                actor.update();
                actor.think(graphics);
                continue;
            }
            if (actor.type != 5 && actor.type != 10) continue;
            GameCanvas.drawImageClipped(movingSprite, movingSprite.getWidth() / 3 * (globalTick % 3), 0, movingSprite.getWidth() / 3, movingSprite.getHeight(), actor.x - cameraX - 10, actor.y - cameraY - 16, 20);
        }
        // Extra actors are walked from the end so that removing a dead one does not skip the entry
        // after it.
        for (int i = Actor.extraActors.size() - 1; i >= 0; --i) {
            Actor actor = (Actor)Actor.extraActors.elementAt(i);
            if (!actor.active) continue;
            actor.update();
            actor.think(graphics);
            if (actor.alive) continue;
            Actor.extraActors.removeElement(actor);
        }
    }

    /**
     * Types 5, 4 and 2 are drawn straight away in array order; the others are ordered by y and
     * drawn afterwards, so lower actors overlap higher ones. Extra actors go on top, and every
     * actor then advances its animation frame, including inactive array actors.
     */
    private void renderSprites() {
        Actor.sortedCount = 0;
        for (int i = 0; i < Actor.actors.length; ++i) {
            if (Actor.actors[i] == null || !(Actor.actors[i]).active || !(Actor.actors[i]).alive) continue;
            Actor actor = Actor.actors[i];
            if (actor.type != 5 && actor.type != 4 && actor.type != 2) {
                // Insert into the list kept sorted by y for back-to-front drawing.
                int n = 0;
                while (n < Actor.sortedCount) {
                    // The scan stops at the first entry whose y is not smaller, so an actor whose
                    // y equals an earlier one goes in front of it in the list and is drawn first.
                    if (Actor.sortedActors[n].y < actor.y) {
                        ++n;
                        continue;
                    }
                    break;
                }
                for (int j = Actor.sortedCount; j > n; --j) {
                    Actor.sortedActors[j] = Actor.sortedActors[j - 1];
                }
                Actor.sortedActors[n] = actor;
                ++Actor.sortedCount;
                continue;
            }
            actor.draw(currentGraphics, cameraX, cameraY);
        }
        for (int i = 0; i < Actor.sortedCount; ++i) {
            Actor actor = Actor.sortedActors[i];
            // Type 6 is kept in the sorted list but not drawn by this pass.
            if (actor.type == 6) continue;
            actor.draw(currentGraphics, cameraX, cameraY);
        }
        for (int i = 0; i < Actor.extraActors.size(); ++i) {
            Actor actor = (Actor)Actor.extraActors.elementAt(i);
            if (!actor.active || !actor.alive) continue;
            actor.draw(currentGraphics, cameraX, cameraY);
        }
        for (int i = 0; i < Actor.actors.length; ++i) {
            if (Actor.actors[i] == null) continue;
            (Actor.actors[i]).advanceFrame();
        }
        for (int i = 0; i < Actor.extraActors.size(); ++i) {
            ((Actor)Actor.extraActors.elementAt(i)).advanceFrame();
        }
    }

    /**
     * Draws value n right-aligned with its right edge at x n2, using up to n4 digits and a point
     * before digit position n5, or none for -1. Drawing stops once the value is used up, so there
     * are no leading zeros. For 123 with n4 4 and n5 1 it draws 3, then a point with the rest
     * shifted 3 pixels left, then 2 and 1, giving 12.3; values under 10 stop before the point.
     */
    private static void drawDigits(int n, int n2, int n3, int n4, int n5) {
        if (n < 0) {
            n = 0;
        }
        for (int i = 0; i < n4; ++i) {
            if (i == n5) {
                GameCanvas.drawImageClipped(numberGlyphs, 27, 11, 4, 4, n2 - i * 10 - 4, n3 + 14 - 4, 20);
                n2 -= 3;
            }
            GameCanvas.drawImageClipped(numberGlyphs, n % 10 * 10, 60, 10, 14, n2 - i * 10 - 10, n3, 20);
            if ((n /= 10) == 0) break;
        }
    }

    /**
     * A bit counts as pressed only on the first frame it is held: fire held for three frames is
     * pressed on the first only. A key must still be down at the start of a frame to register.
     */
    private static void updateKeyState() {
        keyPressedMask = ~prevKeyMask & keyHeldMask;
        prevKeyMask = keyHeldMask;
    }

    /**
     * The pressed mask set here is replaced at the next updateKeyState; handlers read the value
     * computed there.
     */
    protected void keyPressed(int keyCode) {
        keyHeldMask |= GameCanvas.keyCodeToMask(keyCode);
        keyPressedMask = GameCanvas.keyCodeToMask(keyCode);
    }

    protected void keyReleased(int keyCode) {
        keyHeldMask &= ~GameCanvas.keyCodeToMask(keyCode);
        if (keyPressedMask == GameCanvas.keyCodeToMask(keyCode)) {
            keyPressedMask = 0;
        }
    }

    public static boolean isHeld(int mask) {
        return (keyHeldMask & mask) != 0;
    }

    public static boolean isKeyPressed(int mask) {
        return (keyPressedMask & mask) != 0;
    }

    private static boolean anyKeyHeld() {
        return keyHeldMask != 0;
    }

    /**
     * 4095 covers the directions, fire, digits, star and hash, but not the soft keys.
     */
    public static boolean wasAnyKeyPressed() {
        return GameCanvas.isKeyPressed(4095);
    }

    public static boolean anyKeyActive() {
        return GameCanvas.isKeyPressed(4095) || GameCanvas.isHeld(4095);
    }

    /**
     * Keypad 2, 4, 6, 8 and 5 share the bits of the arrows and the centre key; codes not listed
     * give 0 and affect nothing.
     */
    private static int keyCodeToMask(int keyCode) {
        switch (keyCode) {
            case KEY_SOFT_RIGHT_CODE: {
                return KEY_SOFT_RIGHT;
            }
            case KEY_SOFT_LEFT_CODE: {
                return KEY_SOFT_LEFT;
            }
            case KEY_FIRE_CODE: 
            case Canvas.KEY_NUM5: {
                return KEY_FIRE;
            }
            case KEY_RIGHT_CODE: 
            case Canvas.KEY_NUM6: {
                return KEY_RIGHT;
            }
            case KEY_LEFT_CODE: 
            case Canvas.KEY_NUM4: {
                return KEY_LEFT;
            }
            case KEY_DOWN_CODE: 
            case Canvas.KEY_NUM8: {
                return KEY_DOWN;
            }
            case KEY_UP_CODE: 
            case Canvas.KEY_NUM2: {
                return KEY_UP;
            }
            case Canvas.KEY_POUND: {
                return KEY_HASH;
            }
            case Canvas.KEY_STAR: {
                return KEY_STAR;
            }
            case Canvas.KEY_NUM0: {
                return KEY_0;
            }
            case Canvas.KEY_NUM1: {
                return KEY_1;
            }
            case Canvas.KEY_NUM3: {
                return KEY_3;
            }
            case Canvas.KEY_NUM7: {
                return KEY_7;
            }
            case Canvas.KEY_NUM9: {
                return KEY_9;
            }
        }
        return 0;
    }

    /**
     * Confirm is the right soft key normally and the left one when softKeysSwapped is set.
     */
    private static boolean isConfirmPressed() {
        return GameCanvas.isKeyPressed(softKeysSwapped ? KEY_SOFT_LEFT : KEY_SOFT_RIGHT);
    }

    /**
     * Select is the other soft key, or fire.
     */
    private static boolean isSelectPressed() {
        return GameCanvas.isKeyPressed((softKeysSwapped ? KEY_SOFT_RIGHT : KEY_SOFT_LEFT) | KEY_FIRE);
    }

    /**
     * The fill width is n * 100 / n2 inside a 102-pixel outline, so step 7 of 19 gives 36 pixels;
     * the caption is centred by measuring its width.
     */
    static void drawLoadingBar(int n, int n2) {
        currentGraphics.setColor(0xFFFFFF);
        currentGraphics.drawRect(38, 152, 102, 5);
        currentGraphics.setColor(255, 116, 2);
        currentGraphics.fillRect(39, 154, n * 100 / n2, 2);
        currentGraphics.drawString("\u8f7d\u5165\u4e2d...", (176 - currentGraphics.getFont().stringWidth("\u8f7d\u5165\u4e2d...")) / 2, 102, 20);
    }

    /**
     * Levels below 4 also show the health icon and value under the level name.
     */
    private static void drawLevelLabel() {
        currentGraphics.drawString(levelNames[levelIndex], 88, 50, 17);
        if (levelIndex < 4) {
            currentGraphics.drawRegion(iconSheet, 0, 0, 15, 22, 0, 65, 75, 20);
            currentGraphics.drawImage(hudHeartImage, 90, 85, 20);
            currentGraphics.drawString(new StringBuffer().append("").append(health).toString(), 105, 80, 20);
        }
    }

    /**
     * Seven steps, one per frame. Step 1 opens the data and drops the previous stage, step 2 reads
     * the map, step 3 the actors, step 4 binds actor types, step 5 closes the stream, and step 6
     * loads the tileset and falls into default, which starts play. Steps 2 and 3 read one stream
     * in sequence, so their order matters.
     */
    private static void loadStage(int n, int n2) {
        GameCanvas.drawLoadingBar(n2, 7);
        GameCanvas.drawLevelLabel();
        try {
            switch (n2) {
                case 0: {
                    break;
                }
                case 1: {
                    // The map chunk starts 18 bytes plus chunkOffsets[0] into the resource; the
                    // stream is reopened only when step 5 has closed it.
                    if (mapStream == null) {
                        mapStream = new DataInputStream(dataPath.getClass().getResourceAsStream(dataPath));
                        mapStream.skip(18L);
                        mapStream.skip(chunkOffsets[0]);
                    }
                    tileIds = null;
                    tileTypes = null;
                    tileOwners = null;
                    // Clearing every slot before dropping the arrays lets the garbage collection
                    // that follows reclaim the old actors.
                    if (Actor.actors != null) {
                        for (int i = 0; i < Actor.actors.length; ++i) {
                            Actor.actors[i] = null;
                        }
                        Actor.actors = null;
                        for (int i = 0; i < Actor.sortedActors.length; ++i) {
                            Actor.sortedActors[i] = null;
                        }
                        Actor.sortedActors = null;
                    }
                    GameCanvas.gcAndPause();
                    break;
                }
                case 2: {
                    GameCanvas.loadMapChunk(mapStream, n);
                    break;
                }
                case 3: {
                    GameCanvas.loadActorChunk(mapStream, n);
                    break;
                }
                case 4: {
                    GameCanvas.loadActorDefs(mapStream);
                    break;
                }
                case 5: {
                    mapStream.close();
                    mapStream = null;
                    // The pause after closing gives the device time between loading steps, as
                    // gcAndPause does.
                    Thread.sleep(200L);
                    break;
                }
                case 6: {
                    GameCanvas.loadTileset();
                }
                default: {
                    GameCanvas.resetLevelState();
                    GameCanvas.setScreen(4);
                    levelTimeMs = 0L;
                    break;
                }
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Scans row 2, cells mapWidth * 2 to mapWidth * 3 - 1, twice: once to size the array and once
     * to fill it with column numbers. With mapWidth 20 and type 3 at cells 43 and 50 it gives {3,
     * 10}. The map needs at least three rows.
     */
    private static void buildCoinIndex() {
        int n = 0;
        int n2 = mapWidth * 2;
        for (int i = n2; i < n2 + mapWidth; ++i) {
            if (tileTypes[i] != 3) continue;
            ++n;
        }
        coinTileIndices = new int[n];
        int n3 = 0;
        for (int i = 0; i < mapWidth; ++i) {
            if (tileTypes[i + n2] != 3) continue;
            GameCanvas.coinTileIndices[n3] = i;
            ++n3;
        }
    }

    /**
     * Runs when a stage finishes loading. Null name and label entries become three spaces so they
     * are never drawn as null, and the player's spawn point becomes the origin used by the
     * scripted camera.
     */
    private static void resetLevelState() {
        int n = 0;
        Actor.enemyCounter = 0;
        Actor.itemsCollected = 0;
        while (n < topNames.length) {
            if (topNames[n] == null) {
                topNames[n] = "   ";
            }
            ++n;
        }
        int n2 = 0;
        while (n2 < topSubtitles.length) {
            if (topSubtitles[n2] == null) {
                topSubtitles[n2] = "   ";
            }
            ++n2;
        }
        int n3 = 0;
        while (n3 < levelLabels.length) {
            if (levelLabels[n3] == null) {
                levelLabels[n3] = "   ";
            }
            ++n3;
        }
        Actor.player.setState(0, true);
        Actor.originX = Actor.player.x;
        Actor.originY = Actor.player.y;
        Actor.lastX = Actor.player.x;
        Actor.lastY = Actor.player.y;
        Actor.scrollDistance = 0;
        // A pending checkpoint is used for this load only: the flag is cleared and the index kept,
        // while a load without one sets the index to -1.
        if (!Actor.hasCheckpoint) {
            Actor.checkpointIndex = -1;
        } else {
            Actor.hasCheckpoint = false;
        }
        GameCanvas.buildCoinIndex();
        GameCanvas.playMusic(levelIndex / 4);
    }

    /**
     * Resource layout: an unsigned-short count and that many int offsets, then a second count, a
     * table of that many ints that is skipped, and that many UTF strings. On an error the
     * exception is printed and whatever was read stays in place.
     */
    private static void loadOffsetTable() {
        try {
            DataInputStream dataInputStream = new DataInputStream(dataPath.getClass().getResourceAsStream(dataPath));
            int n = dataInputStream.readUnsignedShort();
            GameCanvas.chunkOffsets = new int[n];
            int i = 0;
            while (i < n) {
                GameCanvas.chunkOffsets[i] = dataInputStream.readInt();
                ++i;
            }
            n = dataInputStream.readUnsignedShort();
            dataInputStream.skipBytes(n * 4);
            GameCanvas.resourcePaths = new String[n];
            for (int i2 = 0; i2 < n; ++i2) {
                GameCanvas.resourcePaths[i2] = dataInputStream.readUTF();
            }
            dataInputStream.close();
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Chunk layout: an entry count and one cumulative int end offset per entry. Entry n starts at
     * offsets[n - 1], or at 0 for the first, and after it is read the rest of the chunk is
     * skipped. With {100, 250, 400} and n 1 it skips 100, reads entry 1, then skips 400 - 250 =
     * 150. The reads must consume exactly that entry's bytes.
     */
    private static void loadMapChunk(DataInputStream dataInputStream, int n) throws Exception {
        int n3 = dataInputStream.readUnsignedShort();
        int[] nArray = new int[n3];
        for (int i = 0; i < n3; ++i) {
            nArray[i] = dataInputStream.readInt();
        }
        if (n > 0) {
            dataInputStream.skip(nArray[n - 1]);
        }
        // The header fields are unsigned bytes, so map and tile dimensions are at most 255.
        tilesetIndex = dataInputStream.readUnsignedByte();
        mapWidth = dataInputStream.readUnsignedByte();
        System.out.println(new StringBuffer().append("s_mapWidth=").append(mapWidth).toString());
        mapHeight = dataInputStream.readUnsignedByte();
        System.out.println(new StringBuffer().append("s_mapHeight=").append(mapHeight).toString());
        tileWidth = dataInputStream.readUnsignedByte();
        System.out.println(new StringBuffer().append("s_tileWidth=").append(tileWidth).toString());
        tileHeight = dataInputStream.readUnsignedByte();
        System.out.println(new StringBuffer().append("s_tileHeight=").append(tileHeight).toString());
        tileIds = new short[mapWidth * mapHeight];
        for (int i = 0; i < tileIds.length; ++i) {
            tileIds[i] = dataInputStream.readShort();
        }
        tileTypes = new byte[mapWidth * mapHeight];
        for (int i = 0; i < tileIds.length; ++i) {
            tileTypes[i] = dataInputStream.readByte();
        }
        tileOwners = new byte[mapWidth * mapHeight];
        for (int i = 0; i < tileIds.length; ++i) {
            GameCanvas.tileOwners[i] = -1;
        }
        if (n < n3 - 1) {
            dataInputStream.skip(nArray[n3 - 1] - nArray[n]);
        }
        // The camera limits use a fixed 16-pixel tile (shift by 4), as drawTileRange does: a
        // 40-tile-wide map gives 640 - 176 = 464.
        cameraMaxX = (mapWidth << 4) - 176;
        cameraMaxY = (mapHeight << 4) - 220;
    }

    /**
     * Uses the same entry layout as loadMapChunk, so after reading entry n the stream sits at the
     * end of the actor chunk.
     */
    private static void loadActorChunk(DataInputStream dataInputStream, int n) throws Exception {
        int n3 = dataInputStream.readUnsignedShort();
        int[] nArray = new int[n3];
        for (int i = 0; i < n3; ++i) {
            nArray[i] = dataInputStream.readInt();
        }
        if (n > 0) {
            dataInputStream.skip(nArray[n - 1]);
        }
        Actor.loadActors(dataInputStream);
        if (n < n3 - 1) {
            dataInputStream.skip(nArray[n3 - 1] - nArray[n]);
        }
    }

    /**
     * Reads nothing from the stream; it links each loaded actor to its ActorType and applies its
     * state again so animation data comes from that type.
     */
    private static void loadActorDefs(DataInputStream dataInputStream) throws Exception {
        for (int i = 0; i < Actor.actorCount; ++i) {
            Actor actor = Actor.actors[i];
            actor.typeInfo = ActorType.types[actor.type];
            actor.setState(actor.state, true);
        }
    }

    /**
     * Reads the offset table again, skips to chunk 2, and builds one ActorType per entry; asset
     * step 3 calls it after step 1 has read the names.
     */
    private static void loadActorTypes() throws Exception {
        DataInputStream dataInputStream = new DataInputStream(dataPath.getClass().getResourceAsStream(dataPath));
        int n = dataInputStream.readUnsignedShort();
        chunkOffsets = new int[n];
        for (int i = 0; i < n; ++i) {
            GameCanvas.chunkOffsets[i] = dataInputStream.readInt();
        }
        dataInputStream.skip(chunkOffsets[2]);
        n = dataInputStream.readUnsignedShort();
        ActorType.types = new ActorType[n];
        for (int i = 0; i < n; ++i) {
            ActorType.types[i] = new ActorType();
            ActorType.types[i].index = i;
            ActorType.types[i].load(dataInputStream);
        }
        dataInputStream.close();
    }

    /**
     * Loads the tileset named by the map header and works out how many tiles fit across it.
     */
    private static void loadTileset() {
        try {
            tilesetImage = Image.createImage(new StringBuffer().append("/").append(resourcePaths[tilesetIndex]).toString());
            tilesPerRow = tilesetImage.getWidth() / tileWidth;
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        bufferWidth = 176;
        // Two tile rows are added to the screen height and the sum rounded down to a tile
        // multiple, which works when tileHeight is a power of two: for 16, 220 + 32 - 1 = 251 &
        // ~15 = 240.
        bufferHeight = 220 + (tileHeight << 1) - 1 & ~(tileHeight - 1);
        if (levelBuffer == null) {
            levelBuffer = Image.createImage(bufferWidth, bufferHeight);
        }
        bufferGraphics = levelBuffer.getGraphics();
        bufferReady = true;
    }

    /**
     * Converts the view to tile columns and rows with a fixed 16-pixel tile, adding one tile so a
     * partly visible edge tile is drawn, and clamps to the map: cameraX 40 gives columns 2 up to
     * 14, pixels 32 to 223 for a view of 40 to 215.
     */
    private static void drawTileRange(int n, int n2) {
        int n3 = n >> 4;
        int n4 = n2 >> 4;
        int n5 = n + 176 + tileWidth >> 4;
        int n6 = n2 + 220 + tileHeight >> 4;
        if (n6 > mapHeight) {
            n6 = mapHeight;
        }
        if (n5 > mapWidth) {
            n5 = mapWidth;
        }
        GameCanvas.drawTileRegion(n3, n4, n5, n6);
    }

    /**
     * Each cell is clipped to its own rectangle. Unflipped tiles draw the whole tileset shifted so
     * only their cell shows; flipped tiles go through drawRegion. The clip is left at the last
     * tile when the loop ends.
     */
    private static void drawTileRegion(int n, int n2, int n3, int n4) {
        for (int i = n2; i < n4; ++i) {
            for (int j = n; j < n3; ++j) {
                short n5 = tileIds[i * mapWidth + j];
                // The top two bits hold the flip flags, the low ten bits the tile number.
                int n6 = ActorType.transform((n5 & 0x8000) != 0, (n5 & 0x4000) != 0);
                // Tile numbers run left to right across the tileset: with 8 tiles per row and
                // 16-pixel tiles, tile 10 comes from (32, 16).
                int n7 = n5 & 0x3FF;
                int n8 = n7 % tilesPerRow * tileWidth;
                int n9 = n7 / tilesPerRow * tileHeight;
                int n10 = j * tileWidth - cameraX;
                int n11 = i * tileHeight - cameraY;
                currentGraphics.setClip(n10, n11, tileWidth, tileHeight);
                if (n6 == 0) {
                    currentGraphics.drawImage(tilesetImage, n10 - n8, n11 - n9, 20);
                    continue;
                }
                currentGraphics.drawRegion(tilesetImage, n8, n9, tileWidth, tileHeight, n6, n10, n11, 20);
            }
        }
    }

    /**
     * Positions off the map read as type 0.
     */
    public static int getTileTypeAt(int x, int y) {
        int index = GameCanvas.tileIndexAt(x, y);
        if (index == -1) {
            return 0;
        }
        return tileTypes[index];
    }

    /**
     * Java division truncates toward zero, so x = -5 with 16-pixel tiles gives column 0; the x < 0
     * test is what rejects it.
     */
    private static int tileIndexAt(int x, int y) {
        int column = x / tileWidth;
        int row = y / tileHeight;
        if (column >= mapWidth || column < 0 || x < 0 || row >= mapHeight || row < 0) {
            return -1;
        }
        int index = row * mapWidth + column;
        if (index >= tileTypes.length || index < 0) {
            return -1;
        }
        return index;
    }

    /**
     * Returns the claiming actor's index, or -1 for an unclaimed cell or a position off the map.
     */
    public static int getTileOwnerAt(int x, int y) {
        int index = GameCanvas.tileIndexAt(x, y);
        if (index == -1) {
            return -1;
        }
        return tileOwners[index];
    }

    /**
     * Claims the cell under the actor's position; positions off the map are ignored, as they are
     * in clearTileOwner.
     */
    public static void setTileOwner(Actor actor) {
        int index = GameCanvas.tileIndexAt(actor.x, actor.y);
        if (index == -1) {
            return;
        }
        tileOwners[index] = (byte)actor.index;
    }

    public static void clearTileOwner(Actor actor) {
        int index = GameCanvas.tileIndexAt(actor.x, actor.y);
        if (index == -1) {
            return;
        }
        tileOwners[index] = -1;
    }

    /**
     * Inclusive at both ends and tolerant of swapped bounds: (5, 3) becomes (3, 5) and gives
     * abs(next) % 3 + 3, a value in 3..5.
     */
    public static int randomInRange(int low, int high) {
        if (high == low) {
            return low;
        }
        if (high < low) {
            int swap = low;
            low = high;
            high = swap;
        }
        return Math.abs(mathRandom.nextInt()) % (high - low + 1) + low;
    }

    private static void clearSplashImages() {
        gameOverImage = null;
        winImage = null;
        splashImage = null;
    }

    /**
     * Shows the logo centred on white for the first 20 frames, about 1.6 seconds at 80 ms, then
     * drops the images and moves to the sound prompt.
     */
    private static void drawSplash() {
        currentGraphics.setColor(0xFFFFFF);
        currentGraphics.fillRect(0, 0, 176, 220);
        if (stateTicks < 20) {
            currentGraphics.drawImage(splashImage, (176 - splashImage.getWidth()) / 2, (220 - splashImage.getHeight()) / 2, 20);
            return;
        }
        GameCanvas.clearSplashImages();
        GameCanvas.setScreen(STATE_SOUND_PROMPT);
    }

    /**
     * Select turns music on and confirm turns it off, both going on to the menu; the highlight
     * colours are then set to match, so the sound option screen opens on the current setting.
     */
    private static void drawSoundPrompt() {
        currentGraphics.setColor(0);
        currentGraphics.fillRect(0, 0, 176, 220);
        currentGraphics.setColor(0xFFFFFF);
        GameCanvas.drawOutlinedText(currentGraphics, "\u6253\u5f00\u97f3\u4e50\uff1f", 88, 110, 17);
        GameCanvas.drawYesNoLabels();
        if (GameCanvas.isSelectPressed()) {
            musicOn = true;
            GameCanvas.setScreen(2);
        } else if (GameCanvas.isConfirmPressed()) {
            musicOn = false;
            GameCanvas.setScreen(2);
        }
        if (musicOn) {
            colorOn = 0xFF00FF;
            colorOff = 0xFFFFFF;
        } else {
            colorOff = 0xFF00FF;
            colorOn = 0xFFFFFF;
        }
    }

    /**
     * Draws the text in black at the four diagonal one-pixel offsets, then in orange on top; null
     * or empty text draws nothing.
     */
    private static void drawOutlinedText(Graphics graphics, String string, int n, int n2, int n3) {
        if (string == null || string.equals("")) {
            return;
        }
        graphics.setColor(0);
        graphics.drawString(string, n - 1, n2 - 1, n3);
        graphics.drawString(string, n - 1, n2 + 1, n3);
        graphics.drawString(string, n + 1, n2 - 1, n3);
        graphics.drawString(string, n + 1, n2 + 1, n3);
        graphics.setColor(244, 161, 70);
        graphics.drawString(string, n, n2, n3);
    }

    /**
     * Anchor 40 is BOTTOM|RIGHT at (176, 220) and 36 is BOTTOM|LEFT at (0, 220). The labels swap
     * sides with softKeysSwapped, so the label drawn at the left when keys are not swapped always
     * sits beside the key isSelectPressed reads.
     */
    private static void drawYesNoLabels() {
        if (softKeysSwapped) {
            GameCanvas.drawOutlinedText(currentGraphics, "\u662f", 176, 220, 40);
            GameCanvas.drawOutlinedText(currentGraphics, "\u5426", 0, 220, 36);
        } else {
            GameCanvas.drawOutlinedText(currentGraphics, "\u5426", 176, 220, 40);
            GameCanvas.drawOutlinedText(currentGraphics, "\u662f", 0, 220, 36);
        }
    }

    /**
     * Walks the table from the top carrying the new entry; at the first lower score it swaps in
     * and carries the displaced row down, and the last row falls off. Inserting 600 into {900,
     * 500, 300, 0} gives {900, 600, 500, 300}, and an equal score goes below the existing one.
     */
    private static void insertTopScore(int n) {
        int n2 = n;
        String string = playerName;
        String string2 = GameCanvas.formatScore(selectedLevel);
        for (int i = 0; i < topScores.length; ++i) {
            if (topScores[i] >= n2) continue;
            int n3 = topScores[i];
            String string3 = topNames[i];
            String string4 = topSubtitles[i];
            topScores[i] = n2;
            topNames[i] = string;
            topSubtitles[i] = string2;
            n2 = n3;
            string = string3;
            string2 = string4;
        }
    }

    private static String formatScore(int n) {
        return null;
    }

    /**
     * Opening with create set makes an empty store if none exists. It reports false when the store
     * holds no record, when levelIndex in memory is 0, or on any exception.
     */
    private static boolean hasSavedGame() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("THIEF", true);
            int records = recordStore.getNumRecords();
            recordStore.closeRecordStore();
            if (records < 1) {
                return false;
            }
            if (GameCanvas.levelIndex == 0) {
                return false;
            }
            return true;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }

    /**
     * Nineteen steps, one per frame. Step 1 reads the offset table, which step 3 needs for the
     * actor types, and step 5 reads an image from ActorType.images after it. Step 11 loads the
     * menu and HUD images, 17 the logo, and 19 moves to the splash; unlisted steps collect garbage
     * and pause 200 ms.
     */
    private static void loadAssetStep(int n) {
        System.out.println(new StringBuffer().append("count=\t").append(n).toString());
        GameCanvas.drawLoadingBar(n, 19);
        try {
            switch (n) {
                case 1: {
                    GameCanvas.loadOffsetTable();
                    break;
                }
                case 3: {
                    GameCanvas.loadActorTypes();
                    break;
                }
                case 5: {
                    numberGlyphs = ActorType.images[1];
                    break;
                }
                case 7: {
                    menuBackground = Image.createImage("/mainmenubg.png");
                    break;
                }
                case 8: {
                    break;
                }
                case 11: {
                    menuFrames = new FrameStrip(Image.createImage("/caidan.png"), 6);
                    // Each menu label is a 47x11 cell taken left to right from one strip; the
                    // arrows are two 14x16 cells.
                    for (int i = 0; i < 7; ++i) {
                        menuFrames.addFrame(i * 47, 0, 47, 11);
                    }
                    arrowFrames = new FrameStrip(Image.createImage("/jiantou.png"), 2);
                    for (int i = 0; i < 2; ++i) {
                        arrowFrames.addFrame(i * 14, 0, 14, 16);
                    }
                    movingSprite = Image.createImage("/q.png");
                    titleBannerImage = Image.createImage("/sx.png");
                    iconSheet = Image.createImage("/mingtubiao.png");
                    hudHeartImage = Image.createImage("/x.png");
                    digitsImage = Image.createImage("/num0.png");
                    resultImage = Image.createImage("/rst.png");
                    hudIcons = Image.createImage("/hudIcons.png");
                    break;
                }
                case 13: 
                case 15: {
                    break;
                }
                case 17: {
                    splashImage = Image.createImage(new StringBuffer().append("/").append(logoPath).toString());
                    break;
                }
                case 19: {
                    GameCanvas.setScreen(STATE_SPLASH);
                    break;
                }
                default: {
                    GameCanvas.gcAndPause();
                }
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Two player slots, one per track number playMusic is given.
     */
    private static void initPlayers() {
        try {
            GameCanvas.tracks = new Player[2];
        }
        catch (Exception exception) {}
    }

    /**
     * Sound resource layout: an int count and that many int offsets, where track i spans
     * offsets[i] to offsets[i + 1]. Earlier tracks are skipped, track n is read into memory and
     * wrapped in a MIDI player in slot n, and n of 3 or more returns without loading.
     */
    private static void loadMusicTrack(int n) {
        try {
            DataInputStream dataInputStream = new DataInputStream(soundDataPath.getClass().getResourceAsStream(soundDataPath));
            int n2 = dataInputStream.readInt();
            int[] nArray = new int[n2];
            for (int i = 0; i < n2; ++i) {
                nArray[i] = dataInputStream.readInt();
            }
            int i = 0;
            int n3;
            while (true) {
                if (i >= 3) {
                    return;
                }
                n3 = nArray[i + 1] - nArray[i];
                if (i >= n) {
                    break;
                }
                dataInputStream.skip(n3);
                ++i;
            }
            byte[] byArray = new byte[n3];
            dataInputStream.read(byArray);
            InputStream inputStream = new ByteArrayInputStream(byArray);
            GameCanvas.tracks[i] = Manager.createPlayer(inputStream, "audio/midi");
            inputStream.close();
            byArray = null;
            inputStream = null;
            dataInputStream.close();
            dataInputStream = null;
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * With music off, or for track -1, only currentTrack is updated so a later resume knows what
     * to play. Switching to another track releases the old player first.
     */
    private static void playMusic(int track) {
        if (musicOn && track != -1) {
            if (currentTrack != track) {
                GameCanvas.stopMusic(true);
            }
            currentTrack = track;
            if (currentTrack == -1) {
                return;
            }
            try {
                // A missing player is built from /level0.mid for every slot, prefetched, and set
                // to loop forever (-1) before it is started.
                if (tracks[currentTrack] == null) {
                    tracks[currentTrack] = Manager.createPlayer("".getClass().getResourceAsStream("/level0.mid"), "audio/midi");
                    tracks[currentTrack].realize();
                    tracks[currentTrack].prefetch();
                    tracks[currentTrack].setLoopCount(-1);
                }
                tracks[currentTrack].start();
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
        } else {
            currentTrack = track;
        }
    }

    /**
     * With release false the player is only stopped and can be started again; with true it is
     * deallocated, closed and its slot emptied so playMusic builds it anew. Errors are ignored.
     */
    private static void stopMusic(boolean release) {
        if (currentTrack == -1) {
            return;
        }
        if (tracks[currentTrack] == null) {
            return;
        }
        try {
            if (tracks[currentTrack].getState() == Player.STARTED) {
                tracks[currentTrack].stop();
            }
            if (release) {
                if (tracks[currentTrack].getState() == Player.PREFETCHED) {
                    tracks[currentTrack].deallocate();
                }
                tracks[currentTrack].close();
                tracks[currentTrack] = null;
            }
        }
        catch (Exception exception) {
        }
    }

    /**
     * Used between loading steps so memory from the previous step can be reclaimed before the next
     * allocates.
     */
    private static void gcAndPause() throws InterruptedException {
        System.gc();
        Thread.sleep(200L);
    }

    /**
     * Splits on '|' into msgLines, sized as the number of pipes plus one: "a||b" gives "a", "" and
     * "b". A trailing pipe leaves the last slot null, and an empty string leaves the single slot
     * null.
     */
    static void splitPipeText(String string) {
        int n;
        int n2 = 0;
        int n3 = 1;
        String string2 = string;
        for (n = 0; n < string2.length(); ++n) {
            if (string2.charAt(n) != '|') continue;
            ++n3;
        }
        msgLines = new String[n3];
        n = 0;
        int n4 = 0;
        while (n4 < string2.length()) {
            while (n4 < string2.length() && string2.charAt(n4) != '|') {
                ++n4;
            }
            GameCanvas.msgLines[n] = string2.substring(n2, n4);
            ++n;
            n2 = ++n4;
        }
    }

    /**
     * Draws msgLines centred from y 80, 20 pixels apart, and the score after resourcePaths[30];
     * select drops popupImage and draws the continue menu over this frame.
     */
    private static void drawAboutScreen() {
        GameCanvas.drawBorderFrame();
        currentGraphics.setColor(0);
        currentGraphics.fillRect(88 - popupImage.getWidth() / 2, 0, popupImage.getWidth(), popupImage.getHeight());
        currentGraphics.setColor(HIGHLIGHT_COLOR);
        for (int i = 0; i < msgLines.length; ++i) {
            currentGraphics.drawString(msgLines[i], 88, 80 + 20 * i, 17);
        }
        currentGraphics.drawString(new StringBuffer().append(resourcePaths[30]).append(score).toString(), 88, 176, 17);
        if (GameCanvas.isSelectPressed()) {
            popupImage = null;
            GameCanvas.drawContinueMenu();
        }
    }

    /**
     * Reached only when levelIndex is 4. The counters are right-aligned at x 170 on rows 14 + 24k:
     * items on row 0 with two digits, time on row 2 (y 62) with one decimal, and score on row 3 (y
     * 86).
     */
    private static void drawStats() {
        GameCanvas.drawBorderFrame();
        currentGraphics.drawImage(pauseImage, 55, 10, 17);
        Actor.drawSummary(currentGraphics, cameraX, cameraY);
        int n = 14;
        int n2 = 24;
        int n3 = 170;
        GameCanvas.drawDigits(Actor.itemsCollected, n3, n, 2, -1);
        GameCanvas.drawDigits((int)(levelTimeMs / 100L), n3, n + n2 * 2, 4, 1);
        GameCanvas.drawDigits(score, n3, n + n2 * 3, 4, -1);
        currentGraphics.setColor(HIGHLIGHT_COLOR);
        String string = GameCanvas.formatScore(selectedLevel);
        currentGraphics.drawString(resourcePaths[28], 6, 95, 20);
        currentGraphics.drawString(resourcePaths[29], 6, 175, 20);
        currentGraphics.drawString(string, 88, 185, 17);
        if (GameCanvas.isSelectPressed()) {
            pauseImage = null;
        }
    }

    /**
     * Shows the message line for the current level, and its star count and label when the count is
     * non-zero; select returns to play.
     */
    private static void drawLevelResult() {
        GameCanvas.drawBorderFrame();
        currentGraphics.setColor(HIGHLIGHT_COLOR);
        currentGraphics.drawString(msgLines[levelIndex], 88, 110, 17);
        if (levelStars[levelIndex] != 0) {
            currentGraphics.drawString(new StringBuffer().append(resourcePaths[24]).append(levelStars[levelIndex]).toString(), 168, 8, 24);
            currentGraphics.drawString(new StringBuffer().append(resourcePaths[25]).append(levelLabels[levelIndex]).toString(), 168, 28, 24);
        }
        Actor.drawResult(currentGraphics, 0, 0);
        if (GameCanvas.isSelectPressed()) {
            GameCanvas.setScreen(4);
        }
    }

    /**
     * By the time this runs screenState is 14, so setScreen does not redirect and stage loading
     * starts.
     */
    private static void returnToIntro() {
        GameCanvas.setScreen(0);
    }

    /**
     * timerTicks 21 puts the banner cycle just past its frame-20 snap, in the large-font phase.
     */
    public void resetRunState() {
        globalTick = 0;
        this.menuTick = 0;
        animTicks = 0;
        this.menuAnimTick = 0;
        timerTicks = 21;
        bannerY = 0;
        failCount = 0;
    }

    /**
     * A rounded panel 166 pixels wide at (n, n2) and n3 tall, with a second outline one pixel
     * larger on every side.
     */
    public void drawPanel(int n, int n2, int n3) {
        currentGraphics.setColor(414877);
        currentGraphics.fillRoundRect(n, n2, 166, n3, 10, 10);
        currentGraphics.setColor(7864314);
        currentGraphics.drawRoundRect(n - 1, n2 - 1, 168, n3 + 2, 10, 10);
        currentGraphics.setColor(2063738);
        currentGraphics.drawRoundRect(n, n2, 166, n3, 10, 10);
    }

    /**
     * Record layout, 14 bytes: short energy, short bonusPoints, boolean checkpoint flag, byte
     * checkpoint index, int unlockedLevel, int bonusCoins. When the store is empty addRecord
     * creates record 1 and setRecord then writes the same bytes to it; otherwise record 1 is
     * overwritten.
     */
    private static void saveGame(boolean bl) {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("THIEF", true);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeShort(Actor.energy);
            dataOutputStream.writeShort(Actor.bonusPoints);
            dataOutputStream.writeBoolean(Actor.hasCheckpoint);
            dataOutputStream.writeByte(Actor.checkpointIndex);
            dataOutputStream.writeInt(unlockedLevel);
            dataOutputStream.writeInt(bonusCoins);
            dataOutputStream.flush();
            byte[] byArray = byteArrayOutputStream.toByteArray();
            if (recordStore.getNumRecords() < 1) {
                recordStore.addRecord(byArray, 0, byArray.length);
            }
            recordStore.setRecord(1, byArray, 0, byArray.length);
            recordStore.closeRecordStore();
            dataOutputStream.close();
            byteArrayOutputStream.close();
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Reads record 1 in the same field order saveGame writes; a store with no records leaves the
     * defaults in place, and any error is printed and skipped.
     */
    private static void loadGame() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("THIEF", true);
            if (recordStore.getNumRecords() > 0) {
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(recordStore.getRecord(1));
                DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                Actor.energy = dataInputStream.readShort();
                Actor.bonusPoints = dataInputStream.readShort();
                Actor.hasCheckpoint = dataInputStream.readBoolean();
                Actor.checkpointIndex = dataInputStream.readByte();
                unlockedLevel = dataInputStream.readInt();
                bonusCoins = dataInputStream.readInt();
                dataInputStream.close();
                byteArrayInputStream.close();
            }
            recordStore.closeRecordStore();
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
