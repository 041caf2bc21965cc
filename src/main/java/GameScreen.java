/*
 * Runs a racing game's 176×208 canvas. The constructor's thread loads images, sounds, the font,
 * language text and saved records, and a second thread ticks at least every 100 ms. Each tick runs
 * race updates, menu actions or the intro, picked by mode, and then repaints. Key events never
 * switch screens directly: they post an action code through queueAction, which can start a
 * four-frame fade, and updateMenu carries the action out once the fade has finished. Menus are
 * tables indexed by screen number, and setScreen swaps a screen's labels, item actions and item
 * kinds together. Settings, progress, high scores and ghosts live in static arrays that are copied
 * to one-record stores, and online scores go through RemoteClient.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import app.net.RemoteClient;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Nearly all state is static and shared by the loader thread, the update thread and the UI
 * callbacks; instance is set by the one-argument constructor so that static helpers such as
 * repaintScreen can repaint.
 */
public final class GameScreen extends FullCanvas implements Runnable {

    /**
     * Grows by one marker letter each time loadGameData or applySettings runs.
     */
    public static String flags = "";
    protected static Image girlImage = null;
    /**
     * Set by the update loop while the canvas is off screen, so that the first tick back on screen
     * can force a full menu redraw.
     */
    private static boolean wasHidden = false;
    /**
     * Corners of a quad that covers the whole 176×208 screen; paint fills it with translucent
     * black during a fade.
     */
    private static final int[] fadeX = {0, 176, 176, 0};
    private static final int[] fadeY = {0, 0, 208, 208};
    /**
     * Width in pixels of the loading bar that paint draws; repaintScreen sets it, and 176 fills
     * the whole screen width.
     */
    protected static int progress = 0;
    /**
     * Time the previous tick started; zero means no tick has run yet, so the first tick runs
     * without waiting.
     */
    private long lastTickTime = 0L;
    private static boolean newHighScore = false;
    /**
     * Alpha of the fade overlay, raised by 74 on each painted frame and capped at 255.
     */
    private static int fadeLevel = 0;
    private static boolean fadeOut = false;
    /**
     * Fade frames still to paint; updateMenu holds back the queued action until this drops to
     * zero.
     */
    private static int fadeFrames = 0;
    /**
     * Guards the one-time allocation of the rows arrays in loadGameData, so a later load refills
     * the same arrays.
     */
    private static boolean firstLoad = true;
    /**
     * Set when the canvas is paused during the start-up modes; the loader then does not start the
     * tune.
     */
    protected static boolean exiting = false;
    protected static Player[] sounds = null;
    protected static Player currentSound = null;
    protected static int soundIndex = 0;
    /**
     * Alternates between 6 and 7 so that successive skid requests use two different players.
     */
    public static byte sfxCycle = 6;
    /**
     * Resource names by sound id; ids 4, 5 and 11 load as MIDI files and all other ids as AMR
     * files.
     */
    protected static final String[] soundNames = {
        "cash", "coll", "beep", "go", "win", "wip",
        "skid1", "skid2", "skid3", "skid4", "skid5", "tune"};
    protected static final short[] soundIds = {21, 38, 14, 14, 23, 23, 17, 23, 17, 17, 17, 159};
    protected static GameScreen instance = null;
    protected static int lastFps = 0;
    protected static int frameCount = 0;
    protected static long frameStart = 0L;
    protected static final Thread[] threads = {null, null};
    /**
     * Save slot, 0 to 3, whose name, cash and progress the menus and races use.
     */
    protected static byte selectedSlot = 0;
    // three name letters per save slot
    protected static final char[] nameBuf = new char[12];
    /**
     * Cash per save slot, indexed by selectedSlot.
     */
    protected static final int[] cash = new int[4];
    /**
     * Per slot, the highest track index reached; tracks above it can be neither chosen nor bought.
     */
    protected static final byte[] trackCounts = new byte[4];
    protected static byte unlockedLevel = 0;
    /**
     * Per slot, the highest track index paid for; tryBuy treats every track up to it as open and
     * raises it by one per purchase.
     */
    protected static final byte[] payed = new byte[4];
    protected static final boolean[] complete = new boolean[4];
    /**
     * Per slot, the upgrade level of each of five parts; a level equal to that part's number of
     * prices means the part is fully upgraded.
     */
    protected static final byte[][] carLevels = new byte[4][5];
    /**
     * Per track; when set, the ghost menu hides its first row, whose action (39) is the upload.
     */
    protected static final boolean[] ghostUploaded = new boolean[12];
    /**
     * Per-track ghost buffers of 256 chars, allocated by loadAllRecords; in a downloaded ghost,
     * chars 3 and 4 hold its time, high part first.
     */
    protected static final char[][] playerGhosts = new char[12][];
    protected static final char[][] downloadedGhosts = new char[12][];
    protected static final String[] ghostNames = new String[12];
    protected static final int[] ghostRanks = new int[12];
    protected static final byte[] ghostFlags = new byte[12];
    /**
     * Status copied from HiScore after an upload; a value below zero leads to the failure message.
     */
    private static int uploadStatus = 0;
    private static String outputText = null;
    protected static final String[] trackIds = {
        "T01", "T02", "T03", "T04", "T05", "T06",
        "T07", "T08", "T09", "T10", "T11", "T12"};
    /**
     * Record time per track; the times store overwrites it, and RoadRenderer.formatTime turns it
     * into text for display.
     */
    protected static final int[] trackTimes = {650, 690, 700, 890, 600, 590, 770, 550, 600, 790, 1270, 800};
    /**
     * Three characters per track, shown after that track's record time in the ticker; a track's
     * characters start at index track × 3.
     */
    protected static final char[] timeNames = {
        'd', 'b', 'i',
        'd', 'b', 'i',
        'd', 'b', 'i',
        'd', 'b', 'i',
        'd', 'b', 'i',
        'd', 'b', 'i',
        'd', 'b', 'i',
        'd', 'b', 'i',
        'd', 'b', 'i',
        'd', 'b', 'i',
        'd', 'b', 'i',
        'd', 'b', 'i'};
    // sound, music, option 2, online
    protected static final byte[] settings = {1, 1, 1, 1};
    /**
     * Four key codes compared in order against the last four digits typed on screen 10 when # is
     * pressed.
     */
    protected static byte[] cheatCode = {49, 57, 54, 55};
    /**
     * Six high-score names, best first; the language file fills only the entries that no saved
     * name has already set.
     */
    protected static final String[] hiNames = new String[6];
    /**
     * Six high scores in descending order; updateHiScores relies on that order to find where a new
     * score goes.
     */
    protected static final long[] hiScores = {
        10000L, 9000L, 8000L, 7000L, 6000L, 5000L};
    protected static boolean cheatActive = false;
    /**
     * Ring of the last four digit key codes typed on screen 10; cheatIndex is the next position to
     * write.
     */
    protected static final byte[] cheatInput = new byte[4];
    protected static byte cheatIndex = 0;
    /**
     * Held direction and fire flags read during a race; keyPressed sets them and keyReleased
     * clears them.
     */
    protected static boolean keyRight = false;
    protected static boolean keyLeft = false;
    protected static boolean keyUp = false;
    protected static boolean keyDown = false;
    protected static boolean keyFire = false;
    /**
     * Labels of the four rows of the ghost menu, screen 22.
     */
    protected static final String[] playerRows = new String[4];
    protected static String prefixText = null;
    protected static String rankText = null;
    protected static String ghostTail = null;
    /**
     * Per screen, whether each item can be selected; indexed like rows and left null wherever rows
     * is null when loadGameData runs.
     */
    protected static final boolean[][] enabled = new boolean[24][];
    /**
     * Item labels per screen, read from the language file; rows[22] shares rows[7], and rows[23]
     * replaces rows[4] when online play is off.
     */
    protected static final String[][] rows = new String[24][];
    private static String[] flagNames = null;
    private static final String[] langCodes = {"EN", "ES", "FR", "DE", "IT"};
    /**
     * Two-letter code picked on the language screen; it names the .bin resource that loadGameData
     * reads.
     */
    private static String langCode = null;
    protected static String paidLabel;
    protected static String nitroHint;
    protected static Image logoImage = null;
    protected static Image bgTile = null;
    protected static Image sideBar = null;
    protected static Image sideFill = null;
    protected static Image sideCap = null;
    protected static Image barEnd = null;
    protected static Image barFill = null;
    protected static Image barCap = null;
    /**
     * Index 0 is the head image of text screens; indexes 1 to 4 match the rival types in carTypes.
     */
    protected static final Image[] carPortraits = new Image[5];
    /**
     * Part pictures for the upgrade screen, one per cursor position 0 to 4.
     */
    protected static final Image[] chopImages = new Image[5];
    protected static Image plate = null;
    protected static Image pgImage = null;
    protected static Image padImage = null;
    /**
     * Set once the update thread is about to start; until then hideNotify pauses directly.
     */
    protected static boolean running = false;
    protected static boolean newGame = false;
    /**
     * Set after a full menu draw; clearing it makes the next paint redraw the whole menu instead
     * of only the ticker.
     */
    protected static boolean screenDrawn = false;
    /**
     * Selected item on the current screen; on screens 7 and 22 it holds the track index instead.
     */
    protected static byte cursor = 0;
    /**
     * Selected row of the ghost menu, while cursor keeps the track.
     */
    protected static byte listCursor = 0;
    /**
     * Track cursor kept across a network transfer so that the ghost menu can be restored
     * afterwards.
     */
    protected static byte savedCursor = 0;
    /**
     * Pending menu action; 21 means none, and updateMenu sets it back to 21 after handling an
     * action.
     */
    protected static byte action = 21;
    protected static byte screen = 0;
    /**
     * previousScreen is the target of action 12 (back); returnScreen is where pause screen 12
     * resumes to.
     */
    protected static byte previousScreen = 0;
    protected static byte returnScreen = 0;
    /**
     * Rows, actions and kinds of the current screen, always set together by setScreen.
     */
    protected static String[] labels = null;
    protected static Image selectedPortrait = null;
    protected static byte[] itemActions = null;
    protected static byte[] itemKinds = null;
    protected static final char[] nameInput = {'A', 'A', 'A'};
    protected static String canBuyText;
    protected static String needCashText;
    protected static String finishFirstText;
    protected static String betterLuckText;
    protected static String finalWinText;
    protected static String outOfRaceText;
    protected static String recordLabel;
    /**
     * Price of the next level of each part; row 1 has three levels and the other rows five.
     */
    protected static final short[][] upgradePrices = {
        {250, 700, 1250, 2000, 3500},
        {500, 1000, 3000},
        {250, 700, 1250, 2000, 3500},
        {250, 700, 1250, 2000, 3500},
        {250, 500, 1000, 1500, 2000}};
    /**
     * When set, the next ticker frame restarts the text at the right edge of the screen.
     */
    protected static boolean scrollReset = false;
    protected static int scrollX = 0;
    /**
     * Widths of the two soft-key labels plus 2, measured by drawDetailScreen; the ticker text
     * scrolls until it has passed leftWidth.
     */
    protected static int rightWidth = 0;
    protected static int leftWidth = 0;
    /**
     * Written by the loader thread and polled by the update thread before it leaves the intro,
     * which is why it is volatile.
     */
    protected static volatile boolean loaded = false;
    /**
     * Left text margin for each screen 0 to 22; right-aligned text ends at 176 minus the same
     * margin.
     */
    protected static final int[] textX = {30, 30, 10, 30, 10, 2, 10, 10, 30, 30, 30, 20, 30, 30, 76, 10, 2, 2, 2, 2, 2, 2,
        30};
    protected static final int[] titleY = {30, 30, 30, 30, 10, 10, 10, 10, 30, 30, 30, 10, 30, 30, 50, 10, 10, 10, 10, 10,
        10, 10, 10};
    protected static String prizesLabel;
    protected static String priceLabel;
    protected static String cashLabel;
    protected static String rowText = "";
    /**
     * Two labels for toggle values, indexed by a setting byte of 0 or 1.
     */
    protected static final String[] modeLabels = new String[2];
    protected static String loadingText = null;
    protected static String downloadingText = null;
    protected static String uploadingText = null;
    /**
     * Width of the wider toggle label, so that toggle values line up at one right-hand x.
     */
    protected static int labelWidthMax = 0;
    protected static final String[] menuLabels = new String[5];
    /**
     * Per screen, indexes into menuLabels for the left soft key and, where a second entry exists,
     * for the right one.
     */
    protected static final byte[][] buttonSlots = {{0}, {0, 2}, {0, 3}, {0, 3}, {1, 4}, {0}, {0, 2}, {0, 2}, {0}, {0, 2},
        {0, 3}, {0}, {0}, {0}, {0, 2}, {0, 2}, {0, 4}, {0}, {0}, {0}, {0}, {0}, {0, 2}};
    /**
     * Action posted by the right soft key on each screen.
     */
    protected static final byte[] backActions = {21, 22, 22, 22, 12, 21, 12, 12, 21, 12, 22, 21, 21, 21, 12, 12, 43, 21,
        21, 21, 21, 21, 12};
    /**
     * Per screen, the action each item posts when selected; the length of a row also bounds the
     * cursor on that screen.
     */
    protected static final byte[][] screenActions = {{0, 24, 2, 29, 4, 5, 6}, {14, 15, 35, 37, 22}, {21, 11, 11, 11, 23},
        {1, 1, 1, 1}, {17, 17, 17, 17, 17, 17, 17, 21}, {12}, {28, 28, 28, 28, 28},
        {27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27}, {36, 36, 36, 36, 36}, {33}, {26, 20, 38, 4, 14}, {12},
        {30}, {30, 14, 35, 4, 31}, {6}, {27}, {39}, {26}, {48}, {49}, {48}, {49}, {39, 40, 41, 42}};
    /**
     * Per screen, the kind of each item; the code treats 1 as a row that shows a toggle value, 5
     * as a name letter and 2 as a row drawn without a cursor bar, and a leading 2 makes the cursor
     * start at 1.
     */
    protected static final byte[][] screenItemKinds = {{0, 0, 0, 0, 0, 0, 0, 0}, {1, 1, 1, 1, 0}, {2, 5, 5, 5, 0},
        {6, 6, 6, 6}, {4, 4, 4, 4}, {2}, {2, 2, 2, 2, 2}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {2},
        {0, 0, 0, 0, 1}, {6}, {2}, {0, 1, 1, 0, 0}, {2}, {2}, {2, 2}, {2}, {2}, {2}, {2}, {2}, {0, 0, 0, 1}};
    /**
     * Wrapped text lines of the current message screen, built by wrapText.
     */
    protected static Vector lines = null;
    protected static boolean paused = false;
    /**
     * Top-level state as the code uses it: 0 before loading, 1 start-up intro, 12 race, 14 menus,
     * 15 intro before quitting, 16 loading, 17 uploading, 18 downloading.
     */
    protected static byte mode = 0;
    protected static long timerBase = 0L;
    protected static Font smallFont = null;
    protected static Font boldFont = null;
    protected static GameMIDlet midlet;
    private static DataInputStream dataInputStream = null;
    /**
     * 0 shows the first splash image and 1 or more the logo; tick advances it every two seconds.
     */
    protected static byte introPhase = 0;
    protected static long introStart = 0L;
    protected static Image introImage = null;
    protected static Image footerImage = null;
    protected static byte selectedTrack = 0;
    /**
     * Rival per track: 0 means a four-car race, and 1 to 4 mean a two-car race against that rival,
     * named by rivalNames[type − 1] and shown by carPortraits[type].
     */
    protected static final byte[] carTypes = {0, 0, 2, 0, 0, 3, 0, 0, 1, 0, 0, 4};
    /**
     * Prizes for first, second and third place per track; the rival tracks pay first place only.
     */
    protected static final int[][] prizeTable = {
        {250, 150, 100}, {500, 300, 200}, {1000, 0, 0},
        {2000, 1000, 500}, {3000, 1500, 750}, {5000, 0, 0},
        {7500, 3000, 1500}, {10000, 4000, 2000}, {15000, 0, 0},
        {20000, 10000, 5000}, {40000, 20000, 10000}, {100000, 0, 0}};
    /**
     * Entry price per track, charged by tryBuy; track 0 is free.
     */
    protected static final short[] priceList = {0, 50, 100, 200, 300, 500, 750, 1000, 2500, 5000, 10000, 20000};
    public static final String[] rivalIntros = new String[4];
    public static final String[] rivalNames = new String[4];
    public static final String[] hintNames = new String[5];
    protected static short[] playerMarker = null;
    protected static short[] rivalMarker = null;
    protected static short[] finishedMarker = null;
    protected static short[] rivetSprite = null;
    protected static short[] boltSprite = null;
    protected static short[] nitroIcon = null;
    protected static Image digitsImage = null;
    protected static Image posImage = null;
    protected static Image mphImage = null;
    protected static Image chevron = null;
    protected static boolean fontLoaded = false;
    /**
     * Characters in the order of the font tables; a character's index in this string picks its
     * sheet offset and its width.
     */
    private static String glyphs = "0123456789',-?.:\u00bf\u00a9 _ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c9\u00c0\"abcdefghijklmnopqrstuvwxyz\u00e2\u00f4\u00e7\u00e9\u00e1\u00fa\u00f3\u00ed\u00e0\u00f9\u00e4\u00fc\u00f6\u00f1%$";
    private static Image fontSheet;
    /**
     * Per glyph, the position of its cell on fontSheet; fontWidths gives its width, and all glyphs
     * share glyphHeight.
     */
    private static short[] fontXOffset;
    private static short[] fontYOffset;
    private static byte[] fontWidths;
    protected static byte glyphHeight;
    protected static byte fontVersion;
    public volatile int pendingX = 0;
    public volatile int pendingY = 0;

    public GameScreen() {
    }

    /**
     * Sets the online setting from HiScore's deployment state, marks every ghost as uploaded,
     * creates the fonts and starts the first thread; mode is still 0 here, so run takes its
     * loading branch.
     */
    public GameScreen(GameMIDlet dlet) {
        HiScore.initDeployment(dlet);
        if (HiScore.deployed) {
            settings[3] = 1;
        } else {
            settings[3] = 0;
        }
        // Every track starts as uploaded, so the ghost menu hides its upload row until a race
        // clears the flag elsewhere.
        for (int i = 0; i < ghostUploaded.length; i++) {
            ghostUploaded[i] = true;
            ghostFlags[i] = 0;
        }
        smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        midlet = dlet;
        instance = this;
        // Hands this canvas to RoadRenderer before the loader starts, so race code can reach it.
        RoadRenderer.hud = this;
        try {
            threads[0] = new Thread(this);
            threads[0].start();
        } catch (Throwable t) {
        }
    }

    /**
     * Reads the chosen language file in one fixed order; each read must match the file's layout,
     * since a skipped or extra string shifts every later one.
     */
    private static void loadGameData() throws IOException, ClassNotFoundException {
        dataInputStream = new DataInputStream(Class.forName("GameMIDlet").getResourceAsStream("/" + langCode + ".bin"));
        // The leading short is read and ignored.
        dataInputStream.readShort();
        for (int i = 0; i < hiNames.length; i++) {
            // Names already set keep their value, but the string is still read so that the later
            // reads stay aligned.
            if (null == hiNames[i]) {
                hiNames[i] = dataInputStream.readUTF();
            } else {
                dataInputStream.readUTF();
            }
        }
        for (int i = 0; i < rivalIntros.length; i++) {
            rivalIntros[i] = dataInputStream.readUTF();
        }
        for (int i = 0; i < hintNames.length; i++) {
            hintNames[i] = dataInputStream.readUTF();
        }
        nitroHint = dataInputStream.readUTF();
        modeLabels[0] = dataInputStream.readUTF();
        modeLabels[1] = dataInputStream.readUTF();
        loadingText = dataInputStream.readUTF();
        for (int i = 0; i < menuLabels.length; i++) {
            menuLabels[i] = dataInputStream.readUTF();
        }
        prizesLabel = dataInputStream.readUTF();
        priceLabel = dataInputStream.readUTF();
        cashLabel = dataInputStream.readUTF();
        // Allocated only on the first load; screen 15 gets no array, and rows[8] is cleared, so
        // the enabled loop below leaves enabled[8] null.
        if (firstLoad) {
            rows[0] = new String[7];
            rows[1] = new String[5];
            rows[2] = new String[5];
            rows[3] = new String[1];
            rows[4] = new String[8];
            rows[23] = new String[6];
            rows[5] = new String[1];
            rows[6] = new String[5];
            rows[7] = new String[12];
            rows[8] = null;
            rows[9] = new String[1];
            rows[10] = new String[5];
            rows[11] = new String[1];
            rows[12] = new String[1];
            rows[13] = new String[5];
            rows[14] = new String[1];
            rows[16] = new String[2];
            rows[17] = new String[1];
            rows[18] = new String[3];
            rows[19] = new String[1];
            rows[20] = new String[1];
            rows[21] = new String[1];
        }
        // Screens 0 to 14 come first in the file; null rows such as 8 are skipped and take no
        // strings.
        for (int i = 0; i < 15; i++) {
            if (null != rows[i]) {
                for (int j = 0; j < rows[i].length; j++) {
                    rows[i][j] = dataInputStream.readUTF();
                }
            }
        }
        // The ghost menu shows the track names as its titles.
        rows[22] = rows[7];
        canBuyText = dataInputStream.readUTF();
        needCashText = dataInputStream.readUTF();
        finishFirstText = dataInputStream.readUTF();
        betterLuckText = dataInputStream.readUTF();
        finalWinText = dataInputStream.readUTF();
        outOfRaceText = dataInputStream.readUTF();
        recordLabel = dataInputStream.readUTF();
        // countdown labels "3", "2", "1", then the start text from the file
        for (int i = 0, count = 3; i < 4; i++, count--) {
            if (i == 3) {
                RoadRenderer.countdownLabels[i] = dataInputStream.readUTF();
            } else {
                RoadRenderer.countdownLabels[i] = "" + count;
            }
        }
        for (int i = 0; i < RoadRenderer.placeLabels.length; i++) {
            RoadRenderer.placeLabels[i] = dataInputStream.readUTF();
        }
        RaceCar.timeLabel = dataInputStream.readUTF();
        paidLabel = dataInputStream.readUTF();
        for (int i = 0; i < rivalNames.length; i++) {
            rivalNames[i] = dataInputStream.readUTF();
        }
        for (int i = 0; i < playerRows.length; i++) {
            playerRows[i] = dataInputStream.readUTF();
        }
        // Screens 16 to 21 come later in the file, after the player rows.
        for (int i = 16; i <= 21; i++) {
            if (null != rows[i]) {
                for (int j = 0; j < rows[i].length; j++) {
                    rows[i][j] = dataInputStream.readUTF();
                }
            }
        }
        downloadingText = dataInputStream.readUTF();
        uploadingText = dataInputStream.readUTF();
        prefixText = dataInputStream.readUTF();
        rankText = dataInputStream.readUTF();
        ghostTail = dataInputStream.readUTF();
        // The alternate labels of screen 4, used when online play is off, come last.
        if (null != rows[23]) {
            for (int i = 0; i < rows[23].length; i++) {
                rows[23][i] = dataInputStream.readUTF();
            }
        }
        // Every item starts enabled; screen 3 is sized by its action list because its row array
        // holds one label for four slots.
        for (int i = 0; i < enabled.length; i++) {
            if (null != rows[i]) {
                if (i == 3) {
                    enabled[i] = new boolean[screenActions[i].length];
                } else {
                    enabled[i] = new boolean[rows[i].length];
                }
                for (int j = 0; j < enabled[i].length; j++) {
                    enabled[i][j] = true;
                }
            }
        }
        flags += "C";
        // Without deployment, two items are disabled: screen 10 item 2, whose action 38 opens
        // screen 22, and screen 1 item 3, whose action 37 toggles the online setting.
        if (!HiScore.deployed) {
            flags += "D";
            enabled[10][2] = false;
            enabled[1][3] = false;
        }
        dataInputStream.close();
        dataInputStream = null;
        // Measures both toggle labels with the bitmap font, so loadFontData must have run before
        // this method.
        for (int i = 0; i < modeLabels.length; i++) {
            if (textWidth(modeLabels[i]) > labelWidthMax) {
                labelWidthMax = textWidth(modeLabels[i]);
            }
        }
        firstLoad = false;
    }

    /**
     * Portrait 0 is kept when it is already set; portraits 1 to 4 are loaded again on every call.
     */
    protected static final void loadPortraits() {
        for (int i = 0; i < carPortraits.length; i++) {
            switch (i) {
                case 0:
                    if (carPortraits[i] == null) {
                        carPortraits[i] = loadImage("/Tej.png");
                    }
                    break;
                case 1:
                    carPortraits[i] = loadImage("/tyrese.png");
                    break;
                case 2:
                    carPortraits[i] = loadImage("/Suki.png");
                    break;
                case 3:
                    carPortraits[i] = loadImage("/slapjack.png");
                    break;
                case 4:
                    carPortraits[i] = loadImage("/Bri.png");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds one backdrop and one overlay per scenery from palette-indexed data, then the part
     * pictures, widgets and portraits, moving the loading bar 2 px per image; RoadRenderer's
     * backdrop tables need 12 slots.
     */
    protected static final void loadAssets() {
        for (int i = 0; i < 12; i++) {
            String[] palette = {RoadRenderer.paletteNames[i] + ".plt"};
            Image[] frames = loadFrames(RoadRenderer.backdropNames[i] + ".dat", palette);
            RoadRenderer.backdrops[i] = frames[0];
            // Clearing the slot drops only this method's array reference; the image stays in
            // RoadRenderer.
            frames[0] = null;
            String[] overlayPalette = {"cl" + RoadRenderer.paletteNames[i] + ".plt"};
            // Every overlay comes from the same cl.dat data with a different palette per scenery.
            Image[] overlayFrames = loadFrames("cl.dat", overlayPalette);
            RoadRenderer.overlays[i] = overlayFrames[0];
            overlayFrames[0] = null;
            repaintScreen(progress + 2);
        }
        for (int i = 0; i < chopImages.length; i++) {
            chopImages[i] = loadImage("/chop" + i + ".png");
            repaintScreen(progress + 2);
        }
        chevron = loadImage("/chev.png");
        plate = loadImage("/pl.png");
        pgImage = loadImage("/pg.png");
        padImage = loadImage("/pad.png");
        // The intro images are loaded only when the loader has not already set them.
        if (null == footerImage) {
            footerImage = loadImage("/dbi.png");
            introImage = loadImage("/ul.png");
        }
        loadPortraits();
        // Sets the bar to 90 px, whatever width the image steps had reached.
        repaintScreen(90);
    }

    /**
     * Scales a by (b + 1)/c with integer division. loadCarData passes a step of 0 to 6 as b and 8
     * as c, so 36 at step 3 becomes 36 × 4 / 8 = 18, and −3 at step 3 becomes −12 / 8 = −1,
     * because division truncates toward zero. A zero a returns 0 at once, and the result is cast
     * to short.
     */
    protected static final short scaleShort(short a, short b, int c) {
        short value = 0;
        if (a != 0) {
            value = (short) (a * (b + 1) / c);
        }
        return value;
    }

    /**
     * Creates and realizes the player for one id from its resource; on failure the slot keeps its
     * previous value and the error is swallowed.
     */
    private static final void loadSound(int index) {
        try {
            if (index != 11 && index != 4 && index != 5) {
                sounds[index] = Manager.createPlayer(Class.forName("GameMIDlet")
                        .getResourceAsStream("/" + soundNames[index] + ".amr"), "audio/amr");
            } else {
                sounds[index] = Manager.createPlayer(Class.forName("GameMIDlet")
                        .getResourceAsStream("/" + soundNames[index] + ".mid"), "audio/midi");
            }
            sounds[index].realize();
        } catch (Throwable t) {
        }
    }

    /**
     * Replaces the whole player array and loads every id; an id that fails to load stays null,
     * which playSound and stopSound check.
     */
    private static final void loadSounds() {
        try {
            sounds = new Player[soundNames.length];
            for (int i = 0; i < soundNames.length; i++) {
                loadSound(i);
                if (null != sounds[i]) {
                    sounds[i].realize();
                }
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Stops, closes and clears one player; callers must call loadSound again before that id can
     * play.
     */
    private static final void stopSound(int index) {
        try {
            if (null != sounds[index]) {
                sounds[index].stop();
                sounds[index].close();
                sounds[index] = null;
            }
        } catch (Throwable t) {
        }
    }

    private static final void stopAllSounds() {
        for (int i = 0; i < sounds.length; i++) {
            if (null != sounds[i]) {
                stopSound(i);
            }
        }
    }

    /**
     * Both threads run this method. The constructor's thread enters with mode 0 and loads
     * resources; after it sets mode 1 it starts a second thread, which sees a non-zero mode and
     * stays in the tick loop while running is set.
     */
    public final void run() {
        if (mode != 0) {
            // update loop
            while (running) {
                // Off screen, the playing sound is closed and reloaded so that it can start again
                // later, and races and menus are paused through goBack; the start-up modes 0 and 1
                // are left alone.
                if (!isShown()) {
                    wasHidden = true;
                    if (null != currentSound) {
                        try {
                            stopSound(soundIndex);
                            currentSound = null;
                            loadSound(soundIndex);
                        } catch (Throwable t) {
                        }
                    }
                    if (mode != 0 && mode != 1) {
                        goBack();
                    }
                }
                // Back on screen: clearing screenDrawn makes paint redraw the whole menu.
                if (wasHidden && isShown()) {
                    wasHidden = false;
                    screenDrawn = false;
                }
                try {
                    if (lastTickTime != 0L) {
                        // each tick lasts at least 100 ms
                        long waited = 0L;
                        // Spins on the clock until 100 ms have passed since the previous tick
                        // started.
                        while (waited < 100L) {
                            waited = System.currentTimeMillis() - lastTickTime;
                        }
                        // While the race is under way (no countdown, results, message or pause),
                        // RoadRenderer.startTime goes up by one on each tick.
                        if (mode == 12 && !RoadRenderer.countdown && !RoadRenderer.resultsMode
                                && !RoadRenderer.messageMode && !paused) {
                            RoadRenderer.startTime += 1L;
                        }
                        lastTickTime = System.currentTimeMillis();
                        instance.tick();
                    } else {
                        lastTickTime = System.currentTimeMillis();
                        frameStart = lastTickTime;
                        tick();
                    }
                    // Counts ticks per second: once more than 1000 ms have passed, lastFps takes
                    // the count and frameStart keeps the overshoot, so at 1040 ms it becomes now −
                    // 40 and the next second begins 40 ms in.
                    long time = System.currentTimeMillis() - frameStart;
                    if (time > 1000L) {
                        lastFps = frameCount;
                        frameCount = 0;
                        frameStart = System.currentTimeMillis() - (time - 1000L);
                    }
                    frameCount++;
                } catch (Throwable t) {
                }
            }
            return;
        }
        // first run: load resources while the intro is shown
        try {
            // The intro images load first so that paint can show the splash while the rest loads.
            introImage = loadImage("/ul.png");
            footerImage = loadImage("/dbi.png");
            logoImage = loadImage("/glog.png");
            midlet.display.setCurrent(this);
            // Mode 1 must be set before the second thread starts, or that thread would take the
            // loading branch too.
            setMode((byte) 1);
            repaintScreen(0);
            running = true;
            threads[0] = new Thread(this);
            threads[0].start();
            loadSounds();
            // The flag file supplies the five language names shown on screen 8 before any language
            // has been chosen.
            dataInputStream = new DataInputStream(Class.forName("GameMIDlet").getResourceAsStream("/flag.bin"));
            flagNames = new String[5];
            dataInputStream.readShort();
            for (int i = 0; i < flagNames.length; i++) {
                flagNames[i] = dataInputStream.readUTF();
            }
            rows[8] = flagNames;
            dataInputStream.close();
            dataInputStream = null;
            repaintScreen(18);
            // Saved settings are read early so that the music choice is known before the tune
            // starts.
            if (null != RecordStore.listRecordStores()) {
                loadRecord("settings");
            }
            menuLabels[0] = "OK";
            // The tune starts only with music on, while the canvas is shown and no pause has
            // happened during start-up.
            if (settings[1] == 1 && !exiting && isShown()) {
                playSound((byte) 11);
            }
            repaintScreen(32);
            // Widgets used by the toolbar, the cursor bar and the soft keys; the end pieces double
            // as the caps, drawn turned by DirectGraphics.
            bgTile = loadImage("/bgrad.png");
            sideBar = loadImage("/sbed.png");
            sideCap = sideBar;
            sideFill = loadImage("/sbbod.png");
            barEnd = loadImage("/sked.png");
            barCap = barEnd;
            barFill = loadImage("/skbod.png");
            repaintScreen(40);
            // The font tables must exist before loadGameData, which runs later from the language
            // screen, measures text.
            loadFontData();
            loadAssets();
            RoadRenderer.loadSineTable();
            loadCarData();
            // Setting loaded lets the intro tick move on to the language screen.
            loaded = true;
            progress = 0;
        } catch (Throwable t) {
            // the intro waits for this flag; go on with what loaded
            loaded = true;
        }
    }

    /**
     * Pauses once: a second call while paused does nothing. It stops the playing sound and reloads
     * it, then, once language rows exist (rows[12] is set), shows pause screen 13 from a race or
     * 12 from the menus unless 13 is already up. Action 32 has no branch in updateMenu, so it only
     * forces a full redraw before the action returns to 21.
     */
    protected static final void goBack() {
        if (!paused) {
            paused = true;
            if (mode == 0 || mode == 1) {
                exiting = true;
            }
            if (null != currentSound && (settings[0] == 1 || settings[1] == 1)
                    && currentSound.getState() == Player.STARTED) {
                try {
                    currentSound.stop();
                    currentSound = null;
                    loadSound(soundIndex);
                } catch (Throwable t) {
                }
            }
            if (null != rows[12]) {
                if (mode == 12) {
                    setScreen((byte) 13);
                } else if (mode == 14 && screen != 13) {
                    setScreen((byte) 12);
                }
                setMode((byte) 14);
                queueAction((byte) 32);
            }
        }
    }

    /**
     * Posts the next menu action after remapping a few cases, and starts a four-frame fade for the
     * actions that switch screens; updateMenu waits for the fade to end before acting.
     */
    protected static final void queueAction(byte next) {
        // Leaving the high-score screen right after a new entry opens track selection (26) instead
        // of going back (12).
        if (screen == 11 && next == 12 && newHighScore) {
            newHighScore = false;
            next = 26;
        }
        // Selecting a track on screen 7: a locked track turns the action into 21, so nothing
        // happens, and an open rival track (non-zero carTypes) turns it into 34, the rival intro.
        if (screen == 7 && next == 27) {
            if (tryBuy(cursor, false)) {
                next = 21;
            } else if (carTypes[cursor] != 0) {
                next = 34;
            }
        }
        action = next;
        if (action == 5 || action == 12 || action == 16 || action == 6 || action == 25 || action == 4
                || action == 29 || action == 1 || action == 22 || action == 0 || action == 17
                || action == 27 || action == 23 || action == 2 || action == 20 || action == 24
                || action == 34) {
            // Four frames at +74 alpha per frame give overlay alphas of 74, 148, 222 and 255,
            // since 296 is capped.
            fadeLevel = 0;
            fadeFrames = 4;
            fadeOut = true;
        }
    }

    /**
     * Clears paused along with every held key, so a resumed race does not keep steering from keys
     * pressed before the pause.
     */
    protected static final void resetKeys() {
        paused = false;
        keyFire = false;
        keyDown = false;
        keyUp = false;
        keyLeft = false;
        keyRight = false;
    }

    /**
     * Before the update thread runs, this is the only path that pauses on hide; after that, the
     * loop's isShown check does it.
     */
    public final void hideNotify() {
        if (!running) {
            goBack();
        }
    }

    public final void showNotify() {
    }

    /**
     * Turns keys into race flags or queued menu actions. Codes 48 to 57 are the digit keys, and
     * each negative code is handled together with a digit here: −1 with 2, −2 with 8, −3 with 4,
     * −4 with 6 and −5 with 5, while −6 and −7 act as the soft keys.
     */
    protected final void keyPressed(int keyCode) {
        // Steering applies only while racing, not while a message or the results are up.
        if (mode == 12 && !RoadRenderer.messageMode && !RoadRenderer.resultsMode) {
            if (keyCode == -7) {
                goBack();
            } else if (keyCode == 52 || keyCode == -3) {
                if (keyRight) {
                    keyRight = false;
                }
                keyLeft = true;
            } else if (keyCode == 54 || keyCode == -4) {
                if (keyLeft) {
                    keyLeft = false;
                }
                keyRight = true;
            } else if (keyCode == 53 || keyCode == -5) {
                keyFire = true;
            } else if (keyCode == 50 || keyCode == -1) {
                keyUp = true;
            } else if (keyCode == 56 || keyCode == -2) {
                keyDown = true;
            } else if (keyCode == -6 && paused) {
                paused = false;
            }
        } else if (mode == 14 && !fadeOut) {
            // Vertical lists: down posts 10 and up posts 9.
            if (screen == 0 || screen == 1 || screen == 3 || screen == 9 || screen == 10
                    || screen == 13 || screen == 8) {
                if (keyCode == -2 || keyCode == 56) {
                    queueAction((byte) 10);
                } else if (keyCode == -1 || keyCode == 50) {
                    queueAction((byte) 9);
                }
                // Screen 10 collects digits into the four-key ring; # (35) checks it against
                // cheatCode.
                if (screen == 10) {
                    if (keyCode >= 48 && keyCode <= 57) {
                        cheatInput[cheatIndex] = (byte) keyCode;
                        cheatIndex++;
                        if (cheatIndex > cheatInput.length - 1) {
                            cheatIndex = 0;
                        }
                    }
                    if (keyCode == 35 && !cheatActive) {
                        cheatUnlock();
                    }
                }
            } else if (screen == 2 || screen == 6 || screen == 7 || screen == 22) {
                if (keyCode == -4 || keyCode == 54) {
                    queueAction((byte) 7);
                } else if (keyCode == 52 || keyCode == -3) {
                    queueAction((byte) 8);
                }
                if (screen == 22 || itemKinds[cursor] == 5) {
                    if (keyCode == -1 || keyCode == 50) {
                        queueAction((byte) 9);
                    } else if (keyCode == -2 || keyCode == 56) {
                        queueAction((byte) 10);
                    }
                }
            }
            // Select on screen 22 acts on the row under listCursor; on screen 7 it reacts only for
            // tracks up to trackCounts.
            if (keyCode == -6 || keyCode == 53) {
                if (screen == 22) {
                    queueAction(itemActions[listCursor]);
                } else if (screen != 7 || cursor <= trackCounts[selectedSlot]) {
                    queueAction(itemActions[cursor]);
                }
            } else if (keyCode == -7) {
                queueAction(backActions[screen]);
            }
        }
    }

    protected final void keyRepeated(int keyCode) {
    }

    /**
     * Clears race flags on release; −7 is left out because its press pauses instead of steering.
     */
    protected final void keyReleased(int keyCode) {
        if (mode == 12 && keyCode != -7) {
            if (keyCode == 52 || keyCode == -3) {
                keyLeft = false;
            } else if (keyCode == 54 || keyCode == -4) {
                keyRight = false;
            } else if (keyCode == 53 || keyCode == -5) {
                keyFire = false;
            } else if (keyCode == 50 || keyCode == -1) {
                keyUp = false;
            } else if (keyCode == 56 || keyCode == -2) {
                keyDown = false;
            }
        }
    }

    /**
     * Sets cheatActive while checking, and keyPressed skips # while it is set. A match adds 10000
     * cash and marks every track as reached and paid (index 11), saving each store. The digit ring
     * is cleared either way.
     */
    private static void cheatUnlock() {
        cheatActive = true;
        boolean matches = true;
        for (int i = 0; i < cheatInput.length; i++) {
            if (cheatInput[i] != cheatCode[i]) {
                matches = false;
                break;
            }
        }
        if (matches) {
            cash[selectedSlot] = cash[selectedSlot] + 10000;
            saveRecord("cash");
            payed[selectedSlot] = 11;
            trackCounts[selectedSlot] = 11;
            saveRecord("payed");
            saveRecord("tracks");
        }
        cheatIndex = 0;
        for (int i = 0; i < cheatInput.length; i++) {
            cheatInput[i] = 0;
        }
        cheatActive = false;
    }

    /**
     * Returns null when the bytes cannot be decoded; mergePalette passes that null on to its
     * caller.
     */
    protected static final Image createImageFromBytes(byte[] data, int offset, int length) {
        Image image = null;
        try {
            image = Image.createImage(data, offset, length);
        } catch (Exception e) {
        }
        return image;
    }

    /**
     * Returns null for a missing or undecodable resource instead of throwing.
     */
    protected static final Image loadImage(String resource) {
        Image image = null;
        try {
            image = Image.createImage(resource);
        } catch (Exception e) {
        }
        return image;
    }

    /**
     * One race tick: steps the countdown, updates and projects the track, and runs down the
     * results timer, which ends the race when it reaches zero.
     */
    private static void tickRace() {
        if (RoadRenderer.countdown) {
            // Beeps when the timer is at 40, 30, 20 or 10 before the decrement.
            if (RoadRenderer.countdownTimer == 40 || RoadRenderer.countdownTimer == 30
                    || RoadRenderer.countdownTimer == 20 || RoadRenderer.countdownTimer == 10) {
                playSound((byte) 2);
            }
            // The timer drops 2 per tick, so each countdown step lasts five ticks; for example, 40
            // beeps, becomes 38 and shows step 1 until the next beep at 30.
            RoadRenderer.countdownTimer -= 2;
            if (RoadRenderer.countdownTimer > 40) {
                RoadRenderer.countdownStep = 0;
            } else if (RoadRenderer.countdownTimer > 30) {
                RoadRenderer.countdownStep = 1;
            } else if (RoadRenderer.countdownTimer > 20) {
                RoadRenderer.countdownStep = 2;
            } else if (RoadRenderer.countdownTimer >= 10) {
                RoadRenderer.countdownStep = 3;
            } else {
                // Below 10 the countdown is switched off, which also lets the update loop start
                // advancing startTime.
                RoadRenderer.countdown = false;
                RoadRenderer.countdownStep = 0;
            }
        }
        RoadRenderer.updateTrack();
        RoadRenderer.projectSegments();
        if (RoadRenderer.resultsMode || RoadRenderer.messageMode) {
            RoadRenderer.resultTimer -= 2;
            if (RoadRenderer.resultTimer < 0) {
                RoadRenderer.resultTimer = 0;
            }
            // High scores update only while this slot has not finished the game; gameFinished then
            // marks the slot complete, so later races skip the table.
            if (RoadRenderer.resultTimer <= 0) {
                if (!complete[selectedSlot]) {
                    newHighScore = updateHiScores();
                    if (RoadRenderer.gameFinished) {
                        complete[selectedSlot] = true;
                    }
                }
                endRace();
            }
        }
    }

    /**
     * Starts one sound unless another one is playing, so requests made during playback are dropped
     * while soundIndex still records the last id asked for. Music (11) bypasses the sound setting;
     * callers check the music setting themselves.
     */
    protected static final void playSound(byte id) {
        if (settings[0] == 1 || id == 11) {
            // the skid sound rotates between two samples
            if (id == 6) {
                sfxCycle++;
                // Rotation: sfxCycle 6 becomes 7 and plays 7; on the next call 8 wraps to 6 and
                // plays 6.
                if (sfxCycle == 8) {
                    sfxCycle = 6;
                }
                id = sfxCycle;
            }
            try {
                soundIndex = id;
                if (null == currentSound || currentSound.getState() != Player.STARTED) {
                    currentSound = sounds[id];
                    if (null != currentSound) {
                        currentSound.start();
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Keeps the edited letter within A to Z, wrapping both ways; item n edits nameInput[n − 1]
     * because item 0 of screen 2 is not a letter.
     */
    private static final void wrapNameLetter() {
        if (nameInput[cursor - 1] > 'Z') {
            nameInput[cursor - 1] = 'A';
        }
        if (nameInput[cursor - 1] < 'A') {
            nameInput[cursor - 1] = 'Z';
        }
    }

    /**
     * Wraps listCursor over the current items; with four ghost rows, −1 becomes 3 and 4 becomes 0.
     */
    private static final void wrapListCursor() {
        int max = itemActions.length - 1;
        if (listCursor < 0) {
            listCursor = (byte) max;
        }
        if (listCursor > max) {
            listCursor = 0;
        }
    }

    /**
     * Lists other than 6, 7 and 22 wrap around and skip a leading kind-2 row; the sideways screens
     * clamp at both ends. On screen 2, for example, min is 1 and max 4, so 5 wraps to 1. The
     * cursor of screen 22 is a track, so its range is the 12 entries of screen 7, not the four
     * ghost rows.
     */
    private static final void wrapCursor() {
        int min = 0;
        if (itemKinds[0] == 2 && screen != 6 && screen != 7 && screen != 22) {
            min = 1;
        }
        int max;
        if (screen == 22) {
            max = screenActions[7].length - 1;
        } else {
            max = itemActions.length - 1;
        }
        if (screen != 6 && screen != 7 && screen != 22) {
            if (cursor < min) {
                cursor = (byte) max;
            }
            if (cursor > max) {
                cursor = (byte) min;
            }
        } else {
            if (cursor < min) {
                cursor = (byte) min;
            }
            if (cursor > max) {
                cursor = (byte) max;
            }
        }
    }

    /**
     * Clears the selected slot's cash, progress, purchases and upgrades and saves every store,
     * including the names that action 23 has just written.
     */
    private static void resetSlot() {
        cash[selectedSlot] = 0;
        trackCounts[selectedSlot] = 0;
        payed[selectedSlot] = 0;
        for (int i = 0; i < carLevels[selectedSlot].length; i++) {
            carLevels[selectedSlot][i] = 0;
        }
        saveRecord("names");
        saveRecord("cash");
        saveRecord("tracks");
        saveRecord("payed");
        saveRecord("cars");
    }

    /**
     * Runs the pending action once any fade has finished, then sets action back to 21. Every
     * action clears screenDrawn, so paint redraws the menu. The network actions block this thread
     * while they run and return early after queuing a result action instead of 21.
     */
    private static void updateMenu() {
        if (action != 21) {
            if (fadeFrames > 0) {
                return;
            }
            screenDrawn = false;
            // Back to the main screen with a fresh name entry.
            if (action == 22) {
                nameInput[0] = 'A';
                nameInput[1] = 'A';
                nameInput[2] = 'A';
                setScreen((byte) 0);
            }
            // Language chosen on screen 8: loads its text, shows the loading screen while the
            // records are read, then opens the main menu; a failed load still lands on screen 0.
            if (action == 36) {
                langCode = langCodes[cursor];
                try {
                    paused = false;
                    loadGameData();
                    setMode((byte) 16);
                    repaintScreen(0);
                    loadAllRecords();
                    setMode((byte) 14);
                } catch (Throwable t) {
                }
                setScreen((byte) 0);
                repaintScreen(0);
            }
            // A new game picks a slot on screen 3, and newGame decides where a filled slot leads.
            if (action == 0) {
                newGame = true;
                setScreen((byte) 3);
            } else if (action == 1) {
                selectedSlot = cursor;
                if (nameBuf[selectedSlot * 3] == '\0') {
                    setScreen((byte) 2);
                    lines = wrapText(156, labels[0], smallFont);
                } else if (newGame) {
                    setScreen((byte) 9);
                } else {
                    setScreen((byte) 10);
                }
            } else if (action == 24) {
                newGame = false;
                setScreen((byte) 3);
            } else if (action == 23) {
                int start = selectedSlot * 3;
                for (int i = start, letter = 0; i < start + 3; i++, letter++) {
                    nameBuf[i] = nameInput[letter];
                }
                nameInput[0] = 'A';
                nameInput[1] = 'A';
                nameInput[2] = 'A';
                resetSlot();
                setScreen((byte) 10);
            } else if (action == 38) {
                setScreen((byte) 22);
                cursor = trackCounts[selectedSlot];
                if (listCursor == 0 && ghostUploaded[cursor]) {
                    listCursor++;
                }
            } else if (action == 42) {
                if (ghostFlags[cursor] == 1) {
                    ghostFlags[cursor] = 0;
                } else {
                    ghostFlags[cursor] = 1;
                }
                saveRecord("acghosts");
            } else if (action == 40) {
                mode = 18;
                progress = 0;
                savedCursor = cursor;
                instance.repaint();
                instance.serviceRepaints();
                try {
                    HiScore.downloadGhost(false, trackIds[cursor]);
                } catch (Throwable t) {
                }
                mode = 14;
                if (HiScore.status < 0) {
                    queueAction((byte) 44);
                    return;
                }
                downloadedGhosts[cursor] = HiScore.ghostData;
                ghostNames[cursor] = String.valueOf(HiScore.ghostOwner);
                ghostRanks[cursor] = HiScore.ghostRank;
                saveRecord("dlghostranks");
                saveRecord("dlghostnames");
                saveRecord("dlghosts");
                queueAction((byte) 45);
                return;
            } else if (action == 41) {
                mode = 18;
                savedCursor = cursor;
                progress = 0;
                instance.repaint();
                instance.serviceRepaints();
                try {
                    HiScore.downloadGhost(true, trackIds[cursor]);
                } catch (Throwable t) {
                }
                mode = 14;
                if (HiScore.status < 0) {
                    queueAction((byte) 44);
                    return;
                }
                downloadedGhosts[cursor] = HiScore.ghostData;
                ghostNames[cursor] = String.valueOf(HiScore.ghostOwner);
                ghostRanks[cursor] = HiScore.ghostRank;
                saveRecord("dlghostranks");
                saveRecord("dlghostnames");
                saveRecord("dlghosts");
                queueAction((byte) 45);
                return;
            } else if (action == 39) {
                if (screen == 22) {
                    selectedTrack = cursor;
                }
                savedCursor = cursor;
                progress = 0;
                mode = 17;
                instance.repaint();
                instance.serviceRepaints();
                if (screen == 22) {
                    // Copies inputBuffer.length chars, so a player ghost must be at least that
                    // long.
                    System.arraycopy(playerGhosts[cursor], 0, HiScore.inputBuffer, 0, HiScore.inputBuffer.length);
                    HiScore.uploadGhost(trackTimes[cursor], trackIds[cursor]);
                } else {
                    HiScore.uploadGhost(trackTimes[selectedTrack], trackIds[selectedTrack]);
                }
                outputText = HiScore.outBuffer.toString();
                uploadStatus = HiScore.status;
                int nameStart = selectedSlot * 3;
                char[] name = {nameBuf[nameStart], nameBuf[nameStart + 1], nameBuf[nameStart + 2]};
                HiScore.submitScore(cash[selectedSlot], name);
                mode = 14;
                if (uploadStatus < 0) {
                    queueAction((byte) 46);
                    return;
                }
                // Marks selectedTrack, which equals cursor when the upload came from screen 22.
                ghostUploaded[selectedTrack] = true;
                saveRecord("ghupload");
                queueAction((byte) 47);
                return;
            } else if (action == 49) {
                setScreen((byte) 22);
                cursor = savedCursor;
                return;
            } else if (action == 48) {
                if (previousScreen != 16) {
                    setScreen((byte) 22);
                    cursor = savedCursor;
                    if (listCursor == 0 && ghostUploaded[cursor]) {
                        listCursor++;
                    }
                    return;
                }
                setScreen((byte) 7);
                cursor = selectedTrack;
            } else if (action == 43) {
                setScreen((byte) 17);
                lines = wrapText(174, labels[cursor], smallFont);
            } else if (action == 44) {
                setScreen((byte) 21);
                lines = wrapText(174, labels[cursor], smallFont);
            } else if (action == 45) {
                setScreen((byte) 19);
                lines = wrapText(174, labels[cursor], smallFont);
            } else if (action == 46) {
                setScreen((byte) 20);
                lines = wrapText(174, labels[cursor], smallFont);
            } else if (action == 47) {
                setScreen((byte) 18);
                // The " < " word makes wrapText start the server's text on a new line.
                lines = wrapText(174, labels[0] + " < " + outputText, smallFont);
            } else if (action == 2) {
                setScreen((byte) 1);
            } else if (action == 4) {
                setScreen((byte) 4);
                lines = wrapText(175, labels[cursor], smallFont);
            } else if (action == 5) {
                setScreen((byte) 5);
                // After setScreen(5), textX[5] is 2, so the wrap width is 176 − 2 − 2 = 172.
                lines = wrapText(176 - textX[screen] - textX[screen], labels[cursor], smallFont);
            } else if (action == 6) {
                if (screen == 14) {
                    progress = 0;
                    stopAllSounds();
                    setMode((byte) 15);
                    introPhase = 0;
                } else {
                    setScreen((byte) 14);
                }
            } else if (action == 28) {
                byte level = carLevels[selectedSlot][cursor];
                if (carLevels[selectedSlot][cursor] <= upgradePrices[cursor].length - 1) {
                    short price = upgradePrices[cursor][level];
                    if (cash[selectedSlot] >= price) {
                        cash[selectedSlot] = cash[selectedSlot] - price;
                        carLevels[selectedSlot][cursor]++;
                        saveRecord("cars");
                        saveRecord("cash");
                        screenDrawn = false;
                    }
                }
            } else if (action == 7) {
                scrollReset = true;
                cursor++;
                wrapCursor();
                // Screen 8 is left out because enabled[8] stays null.
                if (screen != 8 && !enabled[screen][cursor]) {
                    cursor++;
                    wrapCursor();
                }
                if (screen == 22 && listCursor == 0 && ghostUploaded[cursor]) {
                    listCursor++;
                }
            } else if (action == 8) {
                scrollReset = true;
                cursor--;
                wrapCursor();
                if (screen != 8 && !enabled[screen][cursor]) {
                    cursor--;
                    wrapCursor();
                }
                if (screen == 22 && listCursor == 0 && ghostUploaded[cursor]) {
                    listCursor++;
                }
            } else if (action == 9) {
                if (screen != 22 && itemKinds[cursor] == 5) {
                    nameInput[cursor - 1]--;
                    wrapNameLetter();
                } else if (screen == 22) {
                    listCursor--;
                    wrapListCursor();
                    if (listCursor == 0 && ghostUploaded[cursor]) {
                        listCursor--;
                        wrapListCursor();
                    }
                } else {
                    cursor--;
                    wrapCursor();
                    if (screen != 8 && !enabled[screen][cursor]) {
                        cursor--;
                        wrapCursor();
                    }
                }
            } else if (action == 10) {
                if (screen != 22 && itemKinds[cursor] == 5) {
                    nameInput[cursor - 1]++;
                    wrapNameLetter();
                } else if (screen == 22) {
                    listCursor++;
                    wrapListCursor();
                    if (listCursor == 0 && ghostUploaded[cursor]) {
                        listCursor++;
                        wrapListCursor();
                    }
                } else {
                    cursor++;
                    wrapCursor();
                    if (screen != 8 && !enabled[screen][cursor]) {
                        cursor++;
                        wrapCursor();
                    }
                }
            } else if (action == 11) {
                if (screen == 2) {
                    cursor++;
                }
            } else if (action == 12) {
                if (screen != 7 && screen != 22) {
                    setScreen(previousScreen);
                    if (previousScreen == 7 || previousScreen == 15) {
                        cursor = selectedTrack;
                    }
                } else {
                    setScreen((byte) 10);
                }
            } else if (action == 14) {
                if (settings[0] == 1) {
                    settings[0] = 0;
                    stopSound(soundIndex);
                } else {
                    settings[0] = 1;
                    stopSound(0);
                    loadSound(0);
                    if (0 != soundIndex) {
                        stopSound(soundIndex);
                        loadSound(soundIndex);
                    }
                    playSound((byte) 0);
                }
                saveRecord("settings");
            } else if (action == 15) {
                if (settings[1] == 1) {
                    settings[1] = 0;
                    try {
                        stopSound(11);
                        currentSound = null;
                    } catch (Exception e) {
                    }
                } else {
                    settings[1] = 1;
                    loadSound(11);
                    playSound((byte) 11);
                }
                saveRecord("settings");
            } else if (action == 35) {
                if (settings[2] == 1) {
                    settings[2] = 0;
                } else {
                    settings[2] = 1;
                }
                saveRecord("settings");
            } else if (action == 37) {
                if (settings[3] == 1) {
                    settings[3] = 0;
                } else {
                    settings[3] = 1;
                }
                saveRecord("settings");
            } else if (action == 16) {
                setScreen((byte) 8);
                lines = wrapText(176 - textX[screen] - textX[screen], labels[cursor], smallFont);
            } else if (action == 17) {
                if (screen != 4 || cursor != labels.length - 1) {
                    cursor++;
                    lines = wrapText(174, labels[cursor], smallFont);
                }
            } else if (action == 18) {
                lines = wrapText(176 - textX[screen] - textX[screen], labels[cursor], smallFont);
            } else if (action == 20) {
                scrollReset = true;
                setScreen((byte) 6);
            } else if (action == 26) {
                setScreen((byte) 7);
                cursor = trackCounts[selectedSlot];
            } else if (action == 34) {
                selectedTrack = cursor;
                byte type = carTypes[selectedTrack];
                lines = wrapText(176 - textX[15] - textX[15], rivalIntros[type - 1], smallFont);
                selectedPortrait = carPortraits[type];
                setScreen((byte) 15);
            } else if (action == 27) {
                if (screen == 7) {
                    selectedTrack = cursor;
                    if (!tryBuy(selectedTrack, true)) {
                        startRace();
                        setMode((byte) 12);
                    }
                } else if (screen == 15) {
                    tryBuy(selectedTrack, true);
                    startRace();
                    setMode((byte) 12);
                }
            } else if (action == 29) {
                setScreen((byte) 11);
            } else if (action == 30) {
                if (mode == 14 && screen == 13) {
                    setMode((byte) 12);
                } else {
                    setScreen(returnScreen);
                }
                resetKeys();
            } else if (action == 31) {
                RaceCar.coins = 0;
                RoadRenderer.countdownStep = 0;
                resetKeys();
                endRace();
            } else if (action == 33) {
                setScreen((byte) 2);
                lines = wrapText(156, labels[0], smallFont);
            }
            // Clears the handled action; the network branches return before this line and leave
            // their own queued result.
            queueAction((byte) 21);
        }
    }

    protected static final void clearScreen(Graphics g, int red, int green, int blue) {
        g.setClip(0, 0, 176, 208);
        g.setColor(red, green, blue);
        g.fillRect(0, 0, 176, 208);
    }

    /**
     * Draws a text screen: an optional centred head image with its line, the toolbar, the lines at
     * 11 px spacing and the soft keys. Screen 15 adds the rival's name, centred, above the text,
     * and screen 4 starts its lines at x 1.
     */
    protected static final void drawListScreen(Graphics g, Image head) {
        if (null != head) {
            drawImageLine(g, head, 4, true);
        }
        drawToolBar(g);
        g.setFont(smallFont);
        int base = 0;
        if (null != head) {
            // Text starts 3 px below the line that drawImageLine puts 4 px under an image drawn at
            // y 4: 4 + height + 4 + 3.
            base = 8 + head.getHeight() + 3;
        }
        if (screen == 15) {
            String rivalName = rivalNames[carTypes[selectedTrack] - 1];
            drawIndentedText(rivalName, g, 88 - (textWidth(rivalName) >> 1), base, 0xf0f0f0);
            base += 20;
        }
        for (int i = 0; i < lines.size(); i++) {
            if (screen == 4) {
                drawIndentedText(lines.elementAt(i).toString(), g, 1, base, 0xf0f0f0);
            } else {
                drawIndentedText(lines.elementAt(i).toString(), g, textX[screen], base, 0xf0f0f0);
            }
            base += 10 + 1;
        }
        drawFooter(g);
    }

    /**
     * Frames the part picture of screen 6 with mirrored plates above and below and tiled side
     * pieces between them, then shows a chevron on each side that still has parts: none on the
     * left for part 0 and none on the right for part 4.
     */
    protected static final void drawScrollBox(int y, Graphics g) {
        int top = y;
        DirectGraphics directG = DirectUtils.getDirectGraphics(g);
        g.drawImage(plate, 0, y, Graphics.TOP | Graphics.LEFT);
        directG.drawImage(plate, 176 - plate.getWidth(), y, Graphics.TOP | Graphics.LEFT,
                DirectGraphics.FLIP_HORIZONTAL);
        int rowY = y + plate.getHeight();
        int bottom = chopImages[cursor].getHeight() + rowY;
        for (int next = rowY; next <= bottom; next += pgImage.getHeight()) {
            g.drawImage(pgImage, 0, rowY, Graphics.TOP | Graphics.LEFT);
            directG.drawImage(pgImage, 176 - pgImage.getWidth(), rowY, Graphics.TOP | Graphics.LEFT,
                    DirectGraphics.FLIP_HORIZONTAL);
            rowY = next;
        }
        g.drawImage(plate, 0, rowY, Graphics.TOP | Graphics.LEFT);
        directG.drawImage(plate, 176 - plate.getWidth(), rowY, Graphics.TOP | Graphics.LEFT,
                DirectGraphics.FLIP_HORIZONTAL);
        int chevronY = top + (chopImages[cursor].getHeight() >> 1) - (chevron.getHeight() >> 1);
        if (cursor != 0) {
            directG.drawImage(chevron, 0, chevronY, Graphics.TOP | Graphics.LEFT, 0);
        }
        if (cursor != 4) {
            directG.drawImage(chevron, 176 - chevron.getWidth(), chevronY, Graphics.TOP | Graphics.LEFT,
                    DirectGraphics.FLIP_HORIZONTAL);
        }
    }

    /**
     * Full draw of the sideways screens 6, 7 and 22: title, picture or backdrop, rows and soft
     * keys. It also measures the soft-key label widths that the ticker uses.
     */
    protected static final void drawDetailScreen(Graphics g) {
        g.setFont(smallFont);
        DirectGraphics directG = DirectUtils.getDirectGraphics(g);
        drawToolBar(g);
        leftWidth = textWidth(menuLabels[buttonSlots[screen][0]]) + 2;
        rightWidth = textWidth(menuLabels[buttonSlots[screen][1]]) + 2;
        // Title centred: x = 88 − width / 2, 88 being half the screen width.
        int x = 88 - (textWidth(labels[cursor]) >> 1);
        int y = titleY[screen];
        drawIndentedText(labels[cursor], g, x, y, 4227312);
        // Chevrons show that more tracks lie to the left (cursor above 0) or to the right (cursor
        // below 11).
        if (screen == 7 || screen == 22) {
            if (cursor != 0) {
                directG.drawImage(chevron, 0, y, Graphics.TOP | Graphics.LEFT, 0);
            }
            if (cursor != 11) {
                directG.drawImage(chevron, 176 - chevron.getWidth(), y, Graphics.TOP | Graphics.LEFT,
                        DirectGraphics.FLIP_HORIZONTAL);
            }
        }
        int color = 0xf0f0f0;
        if (screen == 6) {
            g.drawImage(chopImages[cursor], 88 - (chopImages[cursor].getWidth() >> 1), y + 20,
                    Graphics.TOP | Graphics.LEFT);
            drawScrollBox(y + 20, g);
        }
        int top = y + 60;
        int left = textX[screen];
        // Part row of screen 6: name and cash label, then the next level's price, or "---" when
        // the part is maxed, and the slot's cash right-aligned.
        if (screen != 7 && screen != 22) {
            int rowY = top + (chopImages[cursor].getHeight() >> 1);
            drawIndentedText(labels[cursor], g, left, rowY, color);
            drawIndentedText(cashLabel, g, 176 - textX[screen] - textWidth(cashLabel), rowY, color);
            rowY += 10 + 1;
            if (carLevels[selectedSlot][cursor] > upgradePrices[cursor].length - 1) {
                drawIndentedText("---", g, textX[screen], rowY, color);
            } else {
                drawIndentedText("" + upgradePrices[cursor][carLevels[selectedSlot][cursor]], g, textX[screen],
                        rowY, color);
            }
            String cashText = "" + cash[selectedSlot];
            drawIndentedText(cashText, g, 176 - textX[screen] - textWidth(cashText), rowY, color);
        } else {
            // Track preview: the scenery's backdrop between two lines, with the rows starting 8 px
            // below the lower line.
            byte scenery = RoadRenderer.trackScenery[cursor];
            Image backdrop = RoadRenderer.backdrops[scenery];
            int backdropWidth = backdrop.getWidth();
            g.setColor(16, 160, 224);
            int lineY = top - 62 + 20;
            g.drawLine(0, lineY, 176, lineY);
            g.drawImage(backdrop, 88 - (backdropWidth >> 1), top - 60 + 20, Graphics.TOP | Graphics.LEFT);
            lineY = top - 60 + 20 + backdrop.getHeight() + 1;
            g.drawLine(0, lineY, 176, lineY);
            int rowY = lineY + 8;
            int listTop = rowY;
            if (screen == 22) {
                for (int c = 0; c < playerRows.length; c++) {
                    // Row 0 (upload) is hidden once the ghost is uploaded, and the rows below it
                    // move up.
                    if (c != 0 || !ghostUploaded[cursor]) {
                        int rowColor;
                        if (c != listCursor && itemKinds[c] != 2) {
                            rowColor = 7372944;
                        } else {
                            rowColor = 0xf0f0f0;
                            if (itemKinds[c] != 2) {
                                drawSeparator(g, rowY);
                            }
                        }
                        // The toggle row shows modeLabels by the track's ghost flag, right-aligned
                        // at the widest label.
                        if (itemKinds[c] == 1) {
                            rowText = modeLabels[ghostFlags[cursor]];
                            drawIndentedText(rowText, g, 176 - textX[screen] - labelWidthMax, rowY, rowColor);
                        }
                        drawIndentedText(playerRows[c], g, left, rowY, rowColor);
                        rowY += 10 + 1;
                    }
                }
            } else {
                drawIndentedText(prizesLabel, g, left, rowY, color);
                drawIndentedText(priceLabel, g, 176 - textX[screen] - textWidth(priceLabel), rowY, color);
                int prizeY = rowY + 10 + 1;
                // Three prize rows: the first also shows the price or the paid label, the second
                // the cash label, and the third the slot's cash.
                for (int c = 0; c < prizeTable[cursor].length; c++, prizeY += 10 + 1) {
                    drawIndentedText((c + 1) + " " + prizeTable[cursor][c], g, textX[screen], prizeY, color);
                    if (c == 0) {
                        // A payed value at or above the track means the track is already paid for.
                        if (payed[selectedSlot] >= cursor) {
                            drawIndentedText(paidLabel, g, 176 - textX[screen] - textWidth(paidLabel), prizeY,
                                    color);
                        } else {
                            String price = "" + priceList[cursor];
                            drawIndentedText(price, g, 176 - textX[screen] - textWidth(price), prizeY, color);
                        }
                    } else if (c == 1) {
                        drawIndentedText(cashLabel, g, 176 - textX[screen] - textWidth(cashLabel), prizeY, color);
                    } else if (c == 2) {
                        String cashText = "" + cash[selectedSlot];
                        drawIndentedText(cashText, g, 176 - textX[screen] - textWidth(cashText), prizeY, color);
                    }
                }
            }
            // padImage covers the list when the track is locked.
            if (screen == 7 && tryBuy(cursor, false)) {
                g.drawImage(padImage, 88 - (padImage.getWidth() >> 1), listTop, Graphics.TOP | Graphics.LEFT);
            }
        }
        drawFooter(g);
    }

    /**
     * Letters sit 15 px apart from the portrait's left edge, with an underscore one row below the
     * selected item; kind-2 items take no space, and the kind-0 item shows its label.
     */
    protected static final void drawNameEntry(Graphics g) {
        drawHeader(g, carPortraits[0], true);
        drawToolBar(g);
        g.setFont(smallFont);
        int x = 88 - (carPortraits[0].getWidth() >> 1);
        int y = carPortraits[0].getHeight() + 10;
        for (int i = 0; i < lines.size(); i++) {
            drawIndentedText(lines.elementAt(i).toString(), g, textX[screen], y, 0xf0f0f0);
            y += 10 + 1;
        }
        y += 5;
        for (int i = 0; i < labels.length; i++) {
            int color;
            if (cursor == i) {
                color = 0xf0f0f0;
            } else {
                color = 7372944;
            }
            if (itemKinds[i] != 2) {
                if (itemKinds[i] == 5) {
                    if (cursor == i) {
                        drawIndentedText("_", g, x, y + 10 + 1, color);
                    }
                    drawIndentedText("" + nameInput[i - 1], g, x, y, color);
                } else if (itemKinds[i] == 0) {
                    if (cursor == i) {
                        drawIndentedText("_", g, x, y + 10 + 1, color);
                    }
                    drawIndentedText("" + labels[i], g, x, y, color);
                }
                x += 15;
            }
        }
        drawFooter(g);
    }

    /**
     * Title centred, then the six names and scores, scores right-aligned.
     */
    protected static final void drawHiScoreScreen(Graphics g) {
        drawHeader(g, logoImage, true);
        drawToolBar(g);
        g.setFont(smallFont);
        int y = logoImage.getHeight() + 10;
        drawIndentedText(rows[screen][0], g, 88 - (textWidth(rows[screen][0]) >> 1), y, 0xf0f0f0);
        y += 20;
        for (int i = 0; i < hiNames.length; i++) {
            drawIndentedText(hiNames[i], g, textX[screen], y, 0xf0f0f0);
            String score = "" + hiScores[i];
            drawIndentedText(score, g, 176 - textX[screen] - textWidth(score), y, 0xf0f0f0);
            y += 10 + 1;
        }
        drawFooter(g);
    }

    /**
     * Each slot's name is its three chars at slot × 3 in nameBuf, or "---" when the first one is
     * '\0'; the selected slot gets a band of sideFill drawn at every x from 0 to 176.
     */
    protected static final void drawSaveSlots(Graphics g) {
        drawHeader(g, logoImage, true);
        drawToolBar(g);
        g.setFont(smallFont);
        int y = logoImage.getHeight() + 10;
        for (int slot = 0, offset = 0; slot < 4; slot++, offset += 3) {
            int color;
            if (slot == cursor) {
                color = 0xf0f0f0;
                for (int x = 0; x <= 176; x++) {
                    g.drawImage(sideFill, x, y, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                color = 7372944;
            }
            if (nameBuf[offset] == '\0') {
                drawIndentedText("---", g, textX[screen], y, color);
            } else {
                drawChars(nameBuf, g, offset, 3, textX[screen], y, color);
            }
            drawIndentedText("" + cash[slot], g, 176 - textX[screen] - textWidth("" + cash[slot]), y, color);
            y += 10 + 1;
        }
        drawFooter(g);
    }

    /**
     * Centres the image at top and, when bar is set, draws a line across the screen 4 px below it.
     */
    protected static final void drawImageLine(Graphics g, Image head, int top, boolean bar) {
        g.drawImage(head, 88 - (head.getWidth() >> 1), top, Graphics.TOP | Graphics.LEFT);
        int lineY = top + head.getHeight() + 4;
        if (bar) {
            g.setColor(1089760);
            g.drawLine(0, lineY, 176, lineY);
        }
    }

    protected static final void drawHeader(Graphics g, Image head, boolean bar) {
        drawImageLine(g, head, 0, bar);
    }

    /**
     * Tiles bgTile across the width so that it ends 3 px above the soft-key bar, then underlines
     * it.
     */
    protected static final void drawToolBar(Graphics g) {
        int dstY = 208 - bgTile.getHeight() - 3 - barEnd.getHeight();
        int width = bgTile.getWidth();
        for (int i = 0; i <= 176; i += width) {
            g.drawImage(bgTile, i, dstY, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(1089760);
        int lineY = dstY + bgTile.getHeight();
        g.drawLine(0, lineY, 176, lineY);
    }

    /**
     * Cursor bar: the end piece at x 2 one pixel higher, fill tiles, and the same end piece turned
     * 180° at the right, so the bar spans x 2 to 174.
     */
    protected static final void drawSeparator(Graphics g, int y) {
        DirectGraphics directG = DirectUtils.getDirectGraphics(g);
        int start = 2 + sideBar.getWidth();
        int end = 174 - sideBar.getWidth();
        int jump = sideFill.getWidth();
        g.drawImage(sideBar, 2, y - 1, Graphics.TOP | Graphics.LEFT);
        for (int i = start; i <= end; i += jump) {
            g.drawImage(sideFill, i, y, Graphics.TOP | Graphics.LEFT);
        }
        directG.drawImage(sideCap, end, y - 1, Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_180);
    }

    /**
     * Draws a vertical menu. A disabled row is not drawn and takes no space, because y is pulled
     * back 11 before the usual 11 px advance. Screen 9 puts the slot's name before each row, and
     * toggle rows show their setting's value right-aligned.
     */
    protected static final void drawSlotScreen(Graphics g) {
        drawHeader(g, logoImage, true);
        drawToolBar(g);
        g.setFont(smallFont);
        int y = logoImage.getHeight() + 10;
        for (int i = 0; i < labels.length; i++) {
            if (screen != 8 && !enabled[screen][i]) {
                y -= 11;
            } else {
                int color;
                if (i != cursor && itemKinds[i] != 2) {
                    color = 7372944;
                } else {
                    color = 0xf0f0f0;
                    if (itemKinds[i] != 2) {
                        drawSeparator(g, y);
                    }
                }
                if (screen != 9) {
                    drawIndentedText(labels[i], g, textX[screen], y, color);
                } else {
                    int out = selectedSlot * 3;
                    drawIndentedText("" + nameBuf[out] + nameBuf[out + 1] + nameBuf[out + 2] + " " + labels[i], g,
                            textX[screen], y, color);
                }
                // Each toggle value comes from the setting its action flips: 14 sound, 15 music,
                // 35 option 2 and 37 online.
                if (itemKinds[i] == 1) {
                    if (itemActions[i] == 14) {
                        rowText = modeLabels[settings[0]];
                    } else if (itemActions[i] == 15) {
                        rowText = modeLabels[settings[1]];
                    } else if (itemActions[i] == 35) {
                        rowText = modeLabels[settings[2]];
                    } else if (itemActions[i] == 37) {
                        rowText = modeLabels[settings[3]];
                    }
                    drawIndentedText(rowText, g, 176 - textX[screen] - labelWidthMax, y, color);
                }
            }
            y += 10 + 1;
        }
        drawFooter(g);
    }

    /**
     * Scrolling line at the bottom of screens 6, 7 and 22: the part hint, or the track record with
     * its three characters, and on 22 also the downloaded ghost's owner, time and rank when its
     * time chars are set.
     */
    protected static final void drawTicker(Graphics g) {
        String text = null;
        if (screen == 6) {
            text = hintNames[cursor];
        } else if (screen == 7) {
            String record = recordLabel + RoadRenderer.formatTime(trackTimes[cursor]);
            text = record + " - " + timeNames[cursor * 3] + timeNames[cursor * 3 + 1] + timeNames[cursor * 3 + 2];
        } else if (screen == 22) {
            String ghostInfo = "";
            // Both time chars must be non-zero; chars 1 and 44, for example, give (1 << 8) + 44 =
            // 300 for formatTime.
            if (null != downloadedGhosts[cursor] && downloadedGhosts[cursor][3] != '\0'
                    && downloadedGhosts[cursor][4] != '\0') {
                // ghost time is stored in chars 3 and 4
                String ghostTime = RoadRenderer.formatTime(
                        (downloadedGhosts[cursor][3] << 8) + downloadedGhosts[cursor][4]);
                ghostInfo = prefixText + ghostNames[cursor] + " " + RaceCar.timeLabel + ghostTime + " " + rankText
                        + ghostRanks[cursor] + " ";
            }
            String withTail = ghostInfo + ghostTail;
            String withRecord = withTail + recordLabel + RoadRenderer.formatTime(trackTimes[cursor]);
            text = withRecord + " - " + timeNames[cursor * 3] + timeNames[cursor * 3 + 1] + timeNames[cursor * 3 + 2];
        }
        g.setFont(smallFont);
        // The text enters at x 176 and moves 2 px per frame; once its right end passes leftWidth,
        // the next frame starts it again.
        if (scrollReset) {
            scrollX = 176;
            scrollReset = false;
        } else {
            scrollX -= 2;
            if (scrollX < leftWidth - textWidth(text)) {
                scrollReset = true;
            }
        }
        int y = 203 - barEnd.getHeight() - 10;
        // Only the 11 px ticker band is redrawn each frame: the clip limits the toolbar redraw to
        // that band.
        g.setClip(0, y, 176, 11);
        drawToolBar(g);
        g.setColor(0xf0f0f0);
        drawText(g, text, scrollX, y);
        g.setClip(0, 0, 176, 208);
        drawFooter(g);
    }

    /**
     * Left soft key: barFill stamped at each x from 0 to label width + 4, the label at x 1 and the
     * end piece after it; hidden on a locked track of screen 7 and on the last page of screen 4.
     * The right key is drawn only when the screen has two slots: the end piece turned 180°, then
     * fill up to the right edge.
     */
    protected static final void drawFooter(Graphics g) {
        int size = textWidth(menuLabels[buttonSlots[screen][0]]);
        DirectGraphics directG = DirectUtils.getDirectGraphics(g);
        int dstY = 207 - barEnd.getHeight();
        if ((screen != 7 || !tryBuy(cursor, false)) && (screen != 4 || cursor != labels.length - 1)) {
            for (int i = 0; i < size + 5; i++) {
                g.drawImage(barFill, i, dstY, Graphics.TOP | Graphics.LEFT);
            }
            drawIndentedText(menuLabels[buttonSlots[screen][0]], g, 1, dstY + 1, 0xf0f0f0);
            g.drawImage(barEnd, size + 5, dstY, Graphics.TOP | Graphics.LEFT);
        }
        if (buttonSlots[screen].length > 1) {
            int dstX = 176 - barCap.getWidth() - textWidth(menuLabels[buttonSlots[screen][1]]) - 5;
            int capY = 207 - barEnd.getHeight();
            directG.drawImage(barCap, dstX, capY, Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_180);
            for (int i = dstX + barCap.getWidth(); i < 176; i++) {
                g.drawImage(barFill, i, capY, Graphics.TOP | Graphics.LEFT);
            }
            drawIndentedText(menuLabels[buttonSlots[screen][1]], g, dstX + barCap.getWidth(), capY + 1, 0xf0f0f0);
        }
    }

    protected static final void drawIndentedText(String text, Graphics g, int x, int y, int color) {
        g.setColor(color);
        drawText(g, text, x, y);
    }

    /**
     * Builds a string from count chars starting at offset and draws it in the given colour.
     */
    protected static final void drawChars(char[] chars, Graphics g, int offset, int count, int x, int y, int color) {
        g.setColor(color);
        StringBuffer buffer = new StringBuffer();
        for (int i = offset; i < offset + count; i++) {
            buffer.append(chars[i]);
        }
        drawIndentedText(buffer.toString(), g, x, y, color);
    }

    /**
     * Sets the bar width and paints at once: serviceRepaints blocks until the pending paint is
     * done, so the loader's progress shows while that thread keeps working.
     */
    protected static final void repaintScreen(int queueProgress) {
        progress = queueProgress;
        instance.repaint();
        instance.serviceRepaints();
    }

    /**
     * Ends a finished fade first, draws according to mode, then darkens the frame if a fade is
     * running.
     */
    protected final void paint(Graphics g) {
        if (fadeFrames <= 0) {
            fadeLevel = 0;
            fadeOut = false;
        }
        if (mode != 1 && mode != 15) {
            if (mode == 12) {
                RoadRenderer.drawScene(g);
            } else if (mode != 16 && mode != 18 && mode != 17) {
                if (mode == 14) {
                    // Menus are fully redrawn only after screenDrawn was cleared; otherwise only
                    // the ticker below is drawn.
                    if (!screenDrawn) {
                        screenDrawn = true;
                        if (screen == 0 || screen == 1 || screen == 10 || screen == 13 || screen == 12
                                || screen == 14 || screen == 9 || screen == 8) {
                            clearScreen(g, 0, 0, 0);
                            drawSlotScreen(g);
                        }
                        if (screen == 3) {
                            clearScreen(g, 0, 0, 0);
                            drawSaveSlots(g);
                        }
                        if (screen == 11) {
                            clearScreen(g, 0, 0, 0);
                            drawHiScoreScreen(g);
                        }
                        if (screen == 4 || screen == 5 || screen == 21 || screen == 19 || screen == 20
                                || screen == 18 || screen == 17 || screen == 16) {
                            clearScreen(g, 0, 0, 0);
                            if (screen == 5) {
                                drawListScreen(g, null);
                            } else {
                                drawListScreen(g, carPortraits[0]);
                            }
                        }
                        if (screen == 2) {
                            clearScreen(g, 0, 0, 0);
                            drawNameEntry(g);
                        }
                        if (screen == 6 || screen == 7 || screen == 22) {
                            clearScreen(g, 0, 0, 0);
                            drawDetailScreen(g);
                        }
                        if (screen == 15) {
                            clearScreen(g, 0, 0, 0);
                            drawListScreen(g, selectedPortrait);
                        }
                    }
                    // && binds before ||, so fadeOut suppresses the ticker only on screen 7.
                    if (screen == 6 || screen == 22 || screen == 7 && !fadeOut) {
                        drawTicker(g);
                    }
                }
            } else {
                // loading and network progress screens
                clearScreen(g, 0, 0, 0);
                drawHeader(g, logoImage, true);
                drawToolBar(g);
                g.setFont(smallFont);
                if (mode == 16) {
                    drawText(g, loadingText, 88 - (textWidth(loadingText) >> 1), logoImage.getHeight() + 10);
                } else if (mode == 18) {
                    drawText(g, downloadingText, 88 - (textWidth(downloadingText) >> 1), logoImage.getHeight() + 10);
                } else if (mode == 17) {
                    drawText(g, uploadingText, 88 - (textWidth(uploadingText) >> 1), logoImage.getHeight() + 10);
                }
                // Progress bar at the bottom, progress px wide.
                int loaderTop = 206 - barEnd.getHeight();
                g.setColor(7820714);
                g.fillRect(0, loaderTop, progress, 208 - loaderTop);
            }
        } else {
            g.setClip(0, 0, 176, 208);
            // Phase 0: first splash centred on white; later phases: logo above the centre line and
            // footer image below it, on black.
            if (introPhase == 0) {
                clearScreen(g, 255, 255, 255);
                int x = 88 - (introImage.getWidth() >> 1);
                int y = 104 - (introImage.getHeight() >> 1);
                g.drawImage(introImage, x, y, Graphics.TOP | Graphics.LEFT);
            } else if (introPhase >= 1) {
                clearScreen(g, 0, 0, 0);
                int x = 88 - (logoImage.getWidth() >> 1);
                int y = 104 - logoImage.getHeight();
                g.drawImage(logoImage, x, y, Graphics.TOP | Graphics.LEFT);
                int footerX = 88 - (footerImage.getWidth() >> 1);
                g.drawImage(footerImage, footerX, 104, Graphics.TOP | Graphics.LEFT);
            }
            g.setColor(7820714);
            g.fillRect(0, 196, progress, 12);
        }
        // The overlay alpha goes in the top byte of an ARGB value with black colour bits;
        // fadeFrames drops by one per painted frame, so a fade lasts four paints.
        if (fadeOut) {
            fadeLevel += 74;
            if (fadeLevel > 255) {
                fadeLevel = 255;
            }
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            dg.setARGBColor(fadeLevel << 24);
            g.setClip(0, 0, 176, 208);
            dg.fillPolygon(fadeX, 0, fadeY, 0, 4, fadeLevel << 24);
            fadeFrames--;
        }
    }

    /**
     * One update step chosen by mode, then a synchronous repaint; exceptions are swallowed so that
     * one bad tick does not end the loop.
     */
    protected final void tick() {
        try {
            if (mode == 12) {
                if (!paused) {
                    tickRace();
                }
            } else if (mode != 1 && mode != 15) {
                if (mode == 14) {
                    updateMenu();
                }
            } else {
                // Intro timing starts once footerImage has loaded; each phase lasts at least 2000
                // ms, and after phase 1 the tick blocks until the loader has finished.
                if (null != footerImage) {
                    if (introStart == 0L) {
                        introStart = System.currentTimeMillis();
                    }
                    if (System.currentTimeMillis() - introStart >= 2000L) {
                        introPhase++;
                        introStart = System.currentTimeMillis();
                    }
                    if (introPhase > 1) {
                        // wait until the loader thread is done
                        while (!loaded) {
                        }
                        // Mode 1 is the start-up intro and leads to language screen 8; mode 15 is
                        // the quit sequence, which destroys the app.
                        if (mode == 1) {
                            introStart = 0L;
                            setMode((byte) 14);
                            setScreen((byte) 8);
                        } else {
                            midlet.destroyApp(true);
                        }
                    }
                }
            }
            repaint();
            serviceRepaints();
        } catch (Throwable t) {
        }
    }

    // Returns true while the track is still locked; with buy set, pays for it when possible.
    protected static final boolean tryBuy(int track, boolean buy) {
        // Example: with payed 2, trackCounts 3 and cash 600, track 3 gives 3 > 2 and 600 ≥
        // priceList[3] = 200, so it opens; with buy set, cash falls by the price and payed becomes
        // 3, while track 4 stays locked. Callers that buy pass selectedTrack as track, and the
        // charge is read at selectedTrack.
        boolean locked = true;
        if (track <= trackCounts[selectedSlot]) {
            if (track > payed[selectedSlot]) {
                if (cash[selectedSlot] >= priceList[track]) {
                    if (buy) {
                        cash[selectedSlot] -= priceList[selectedTrack];
                        payed[selectedSlot] = (byte) (payed[selectedSlot] + 1);
                        saveRecord("payed");
                        saveRecord("cash");
                    }
                    locked = false;
                }
            } else {
                locked = false;
            }
        }
        return locked;
    }

    protected static final void setMode(byte newMode) {
        mode = newMode;
    }

    /**
     * Switches labels, actions and kinds together and resets the cursor. Entering pause screen 12
     * keeps the screen to resume in returnScreen; any other change records the old screen in
     * previousScreen unless it leaves 12, so the pause screen never becomes a back target.
     */
    protected static final void setScreen(byte next) {
        if (next == 12) {
            returnScreen = screen;
        } else if (screen != 12) {
            previousScreen = screen;
        }
        screen = next;
        labels = rows[next];
        // With online play off, screen 4 shows the alternate labels from rows[23].
        if (next == 4 && !HiScore.deployed) {
            labels = rows[23];
        }
        itemActions = screenActions[next];
        itemKinds = screenItemKinds[next];
        // A leading kind-2 row puts the cursor on item 1, except on the sideways screens, where
        // item 0 is the first track or part.
        if (itemKinds[0] == 2 && itemKinds.length > 1 && screen != 6 && screen != 7 && screen != 22) {
            cursor = 1;
        } else {
            cursor = 0;
        }
    }

    // Splits text into lines no wider than maxWidth; a "<" word forces a line break.
    protected static final Vector wrapText(int maxWidth, String text, Font font) {
        if (text == null) {
            return null;
        }
        Vector result = new Vector();
        if (text.trim().length() == 0) {
            result.addElement("");
            return result;
        }
        // Example: "A B < C" splits into A, B, < and C; B fits after A, "<" flushes "A B" and is
        // dropped, and C starts the next line, giving "A B" and "C". Text of only spaces gives one
        // empty line, and null gives null.
        Vector words = splitString(text, ' ');
        StringBuffer line = new StringBuffer();
        line.append((String) words.elementAt(0));
        for (short w = 1; w < words.size(); w++) {
            boolean lineBreak = false;
            String word = (String) words.elementAt(w);
            if (word.equals("<")) {
                lineBreak = true;
            }
            // A word that does not fit flushes the current line and starts the next one, so a word
            // wider than maxWidth still gets a line of its own.
            if (textWidth(line.toString() + " " + word) <= maxWidth && !lineBreak) {
                if (line.length() != 0) {
                    line.append(" ");
                }
            } else {
                result.addElement(line.toString());
                line.setLength(0);
            }
            if (!lineBreak) {
                line.append(word);
            }
        }
        result.addElement(line.toString());
        result.trimToSize();
        return result;
    }

    /**
     * Splits the trimmed text at each separator after adding one at the end, so the last piece is
     * kept; adjacent separators give empty pieces, so "a  b" gives "a", "" and "b". Null or empty
     * input gives an empty vector, and positions are shorts, so texts must stay under 32768 chars.
     */
    protected static final Vector splitString(String text, char separator) {
        Vector parts = new Vector();
        if (text != null && text.length() != 0) {
            String trimmed = text.trim();
            if (!trimmed.endsWith(String.valueOf(separator))) {
                trimmed = trimmed + separator;
            }
            short start = 0;
            for (short end = (short) trimmed.indexOf(separator, start); end >= 0;
                    end = (short) trimmed.indexOf(separator, start)) {
                parts.addElement(trimmed.substring(start, end));
                start = (short) (end + 1);
            }
            return parts;
        }
        return parts;
    }

    /**
     * Allocates 256-char ghost buffers per track, then writes every store with the current values
     * when no store exists yet, or reads them all back in the same order otherwise, moving the bar
     * up to 176 px either way.
     */
    protected static final void loadAllRecords() {
        try {
            String[] stores = RecordStore.listRecordStores();
            // Allocated before loading because the ghost readers fill existing arrays up to their
            // length.
            for (int i = 0; i < downloadedGhosts.length; i++) {
                downloadedGhosts[i] = new char[256];
                playerGhosts[i] = new char[256];
            }
            // listRecordStores returns null when the MIDlet has no stores at all, which marks a
            // first start.
            if (null == stores) {
                // first start: create every store with default values
                repaintScreen(0);
                saveRecord("settings");
                repaintScreen(10);
                saveRecord("names");
                repaintScreen(20);
                saveRecord("cash");
                repaintScreen(30);
                saveRecord("times");
                repaintScreen(40);
                saveRecord("tracks");
                repaintScreen(50);
                saveRecord("payed");
                repaintScreen(60);
                saveRecord("cars");
                repaintScreen(70);
                saveRecord("hiscoreval");
                repaintScreen(80);
                saveRecord("hiscorename");
                repaintScreen(90);
                saveRecord("complete");
                repaintScreen(100);
                saveRecord("timenames");
                repaintScreen(120);
                saveRecord("ghupload");
                repaintScreen(130);
                saveRecord("acghosts");
                repaintScreen(140);
                saveRecord("dlghosts");
                repaintScreen(150);
                saveRecord("plghost");
                repaintScreen(160);
                saveRecord("dlghostnames");
                repaintScreen(170);
                saveRecord("dlghostranks");
                repaintScreen(176);
                return;
            }
            loadRecord("settings");
            repaintScreen(10);
            loadRecord("names");
            repaintScreen(20);
            loadRecord("cash");
            repaintScreen(30);
            loadRecord("times");
            repaintScreen(40);
            loadRecord("tracks");
            repaintScreen(50);
            loadRecord("payed");
            repaintScreen(60);
            loadRecord("cars");
            repaintScreen(70);
            loadRecord("hiscoreval");
            repaintScreen(80);
            loadRecord("hiscorename");
            repaintScreen(90);
            loadRecord("complete");
            repaintScreen(100);
            loadRecord("timenames");
            repaintScreen(110);
            loadRecord("ghupload");
            repaintScreen(120);
            loadRecord("acghosts");
            repaintScreen(130);
            loadRecord("dlghosts");
            repaintScreen(140);
            loadRecord("plghost");
            repaintScreen(150);
            loadRecord("dlghostnames");
            repaintScreen(160);
            loadRecord("dlghostranks");
            repaintScreen(176);
        } catch (Throwable t) {
        }
    }

    /**
     * Pushes the online setting into HiScore.deployed and enables or disables item 2 of screen 10;
     * enabled[10] must already be allocated by loadGameData.
     */
    public static final void applySettings() {
        flags += "A";
        if (settings[3] == 1) {
            flags += "B";
            enabled[10][2] = true;
            HiScore.deployed = true;
        } else {
            flags += "C";
            enabled[10][2] = false;
            HiScore.deployed = false;
        }
    }

    /**
     * Reads record 1 of the named store into the matching arrays, with the field order and types
     * that saveRecord writes; the array lengths decide how much is read. A missing store or a
     * short record ends reading, with the error swallowed and the remaining values unchanged.
     */
    private static final void loadRecord(String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            if (store != null) {
                byte[] record = store.getRecord(1);
                ByteArrayInputStream bytes = new ByteArrayInputStream(record);
                DataInputStream in = new DataInputStream(bytes);
                if (name.equals("settings")) {
                    // The four setting bytes are applied at once, so the online flag and the ghost
                    // menu item follow the stored value.
                    settings[0] = in.readByte();
                    settings[1] = in.readByte();
                    settings[2] = in.readByte();
                    settings[3] = in.readByte();
                    applySettings();
                } else if (name.equals("names")) {
                    for (int i = 0; i < nameBuf.length; i++) {
                        nameBuf[i] = in.readChar();
                    }
                } else if (name.equals("cash")) {
                    for (int i = 0; i < cash.length; i++) {
                        cash[i] = in.readInt();
                    }
                } else if (name.equals("times")) {
                    for (int i = 0; i < trackTimes.length; i++) {
                        trackTimes[i] = in.readInt();
                    }
                } else if (name.equals("timenames")) {
                    for (int i = 0; i < timeNames.length; i++) {
                        timeNames[i] = in.readChar();
                    }
                } else if (name.equals("tracks")) {
                    for (int i = 0; i < trackCounts.length; i++) {
                        trackCounts[i] = in.readByte();
                    }
                } else if (name.equals("payed")) {
                    for (int i = 0; i < payed.length; i++) {
                        payed[i] = in.readByte();
                    }
                } else if (name.equals("cars")) {
                    for (int i = 0; i < carLevels.length; i++) {
                        for (int j = 0; j < carLevels[i].length; j++) {
                            carLevels[i][j] = in.readByte();
                        }
                    }
                } else if (name.equals("hiscoreval")) {
                    for (int i = 0; i < hiScores.length; i++) {
                        hiScores[i] = in.readLong();
                    }
                } else if (name.equals("hiscorename")) {
                    for (int i = 0; i < hiNames.length; i++) {
                        hiNames[i] = in.readUTF();
                    }
                } else if (name.equals("complete")) {
                    for (int i = 0; i < complete.length; i++) {
                        complete[i] = in.readBoolean();
                    }
                } else if (name.startsWith("plghost")) {
                    for (int i = 0; i < playerGhosts.length; i++) {
                        for (int j = 0; j < playerGhosts[i].length; j++) {
                            playerGhosts[i][j] = in.readChar();
                        }
                    }
                } else if (name.startsWith("dlghosts")) {
                    for (int i = 0; i < downloadedGhosts.length; i++) {
                        for (int j = 0; j < downloadedGhosts[i].length; j++) {
                            downloadedGhosts[i][j] = in.readChar();
                        }
                    }
                } else if (name.equals("dlghostnames")) {
                    for (int i = 0; i < ghostNames.length; i++) {
                        ghostNames[i] = in.readUTF();
                    }
                } else if (name.equals("ghupload")) {
                    for (int i = 0; i < ghostUploaded.length; i++) {
                        ghostUploaded[i] = in.readBoolean();
                    }
                } else if (name.equals("dlghostranks")) {
                    for (int i = 0; i < ghostRanks.length; i++) {
                        ghostRanks[i] = in.readInt();
                    }
                } else if (name.equals("acghosts")) {
                    for (int i = 0; i < ghostFlags.length; i++) {
                        ghostFlags[i] = in.readByte();
                    }
                }
                store.closeRecordStore();
                store = null;
                in.close();
                bytes.close();
            }
        } catch (Throwable t) {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
        }
    }

    /**
     * Enters the slot's cash under its three-letter name, keeping at most one entry per name. It
     * returns false without saving when the existing entry is as good; otherwise the old entry is
     * removed by moving later ones up, and the cash is inserted if it beats any entry.
     */
    public static final boolean updateHiScores() {
        boolean entered = false;
        String name = "" + nameBuf[selectedSlot * 3] + nameBuf[selectedSlot * 3 + 1] + nameBuf[selectedSlot * 3 + 2];
        boolean found = false;
        // drop the player's old entry unless it is already better
        for (int i = 0; i < hiScores.length; i++) {
            if (name.equals(hiNames[i])) {
                found = true;
                if (hiScores[i] >= cash[selectedSlot]) {
                    return false;
                }
            } else if (found) {
                hiScores[i - 1] = hiScores[i];
                hiNames[i - 1] = hiNames[i];
            }
        }
        int place = hiScores.length;
        // Scans up from the bottom while the entries are lower; for cash 8500 over 10000 to 5000,
        // the scan stops at 9000, leaving place 2.
        for (int i = hiScores.length - 1; i >= 0 && hiScores[i] < cash[selectedSlot]; i--) {
            place = i;
        }
        if (place <= hiScores.length - 1) {
            entered = true;
        }
        if (place <= hiScores.length - 1) {
            int last = hiScores.length - 1;
            // Moves rows down from the bottom to place and writes the entry there; for place 2 the
            // table becomes 10000, 9000, 8500, 8000, 7000, 6000.
            for (int i = last; i >= 0; i--) {
                if (i != last) {
                    hiScores[i + 1] = hiScores[i];
                    hiNames[i + 1] = hiNames[i];
                }
                if (i == place) {
                    hiScores[i] = cash[selectedSlot];
                    hiNames[i] = name;
                    break;
                }
            }
        }
        saveRecord("hiscorename");
        saveRecord("hiscoreval");
        return entered;
    }

    /**
     * Writes the named arrays into one byte block and replaces the store's content; the field
     * order here must match loadRecord. Saving settings also applies them, and an unknown name
     * saves an empty record.
     */
    protected static final void saveRecord(String name) {
        RecordStore store = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            if (name.equals("settings")) {
                out.writeByte(settings[0]);
                out.writeByte(settings[1]);
                out.writeByte(settings[2]);
                out.writeByte(settings[3]);
                applySettings();
            } else if (name.equals("names")) {
                for (int i = 0; i < nameBuf.length; i++) {
                    out.writeChar(nameBuf[i]);
                }
            } else if (name.equals("cash")) {
                for (int i = 0; i < cash.length; i++) {
                    out.writeInt(cash[i]);
                }
            } else if (name.equals("times")) {
                for (int i = 0; i < trackTimes.length; i++) {
                    out.writeInt(trackTimes[i]);
                }
            } else if (name.equals("timenames")) {
                for (int i = 0; i < timeNames.length; i++) {
                    out.writeChar(timeNames[i]);
                }
            } else if (name.equals("tracks")) {
                for (int i = 0; i < trackCounts.length; i++) {
                    out.writeByte(trackCounts[i]);
                }
            } else if (name.equals("payed")) {
                for (int i = 0; i < payed.length; i++) {
                    out.writeByte(payed[i]);
                }
            } else if (name.equals("cars")) {
                for (int i = 0; i < carLevels.length; i++) {
                    for (int j = 0; j < carLevels[i].length; j++) {
                        out.writeByte(carLevels[i][j]);
                    }
                }
            } else if (name.equals("hiscoreval")) {
                for (int i = 0; i < hiScores.length; i++) {
                    out.writeLong(hiScores[i]);
                }
            } else if (name.equals("hiscorename")) {
                for (int i = 0; i < hiNames.length; i++) {
                    out.writeUTF(hiNames[i]);
                }
            } else if (name.equals("complete")) {
                for (int i = 0; i < complete.length; i++) {
                    out.writeBoolean(complete[i]);
                }
            } else if (name.equals("plghost")) {
                for (int i = 0; i < playerGhosts.length; i++) {
                    for (int j = 0; j < playerGhosts[i].length; j++) {
                        out.writeChar(playerGhosts[i][j]);
                    }
                }
            } else if (name.equals("dlghosts")) {
                for (int i = 0; i < downloadedGhosts.length; i++) {
                    for (int j = 0; j < downloadedGhosts[i].length; j++) {
                        out.writeChar(downloadedGhosts[i][j]);
                    }
                }
            } else if (name.equals("dlghostnames")) {
                // A null name is saved as an empty string because writeUTF cannot take null.
                for (int i = 0; i < ghostNames.length; i++) {
                    if (null != ghostNames[i]) {
                        out.writeUTF(ghostNames[i]);
                    } else {
                        out.writeUTF("");
                    }
                }
            } else if (name.equals("dlghostranks")) {
                for (int i = 0; i < ghostRanks.length; i++) {
                    out.writeInt(ghostRanks[i]);
                }
            } else if (name.equals("ghupload")) {
                for (int i = 0; i < ghostUploaded.length; i++) {
                    out.writeBoolean(ghostUploaded[i]);
                }
            } else if (name.equals("acghosts")) {
                for (int i = 0; i < ghostFlags.length; i++) {
                    out.writeByte(ghostFlags[i]);
                }
            }
            byte[] data = bytes.toByteArray();
            store = RecordStore.openRecordStore(name, true);
            if (store != null) {
                // recreate the store so it holds exactly one record
                store.closeRecordStore();
                // A newly created store numbers its first record 1, the id that loadRecord and
                // getRecord read.
                RecordStore.deleteRecordStore(name);
                store = RecordStore.openRecordStore(name, true);
                store.addRecord(data, 0, data.length);
                store.closeRecordStore();
                store = null;
            }
            // The streams are closed after the store; on failure the catch closes only the store.
            out.close();
            bytes.close();
        } catch (Throwable t) {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
        }
    }

    // Returns the text kept in the record store of that name, or null when there is none.
    protected static final String getRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore();
            // Reading after the store is closed works because getRecord has already copied the
            // bytes out.
            return in.readUTF();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Stores value as one UTF string, overwriting record 1 when the store has any record and
     * adding it otherwise; errors are swallowed.
     */
    protected static final void putRecord(String name, String value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new DataOutputStream(bytes).writeUTF(value);
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
            } else {
                store.addRecord(bytes.toByteArray(), 0, bytes.size());
            }
            store.closeRecordStore();
        } catch (Throwable t) {
        }
    }

    // Sends a score to the server: the cash under a name when table is null, else a track's ghost time
    // with its data. Returns the rank it took, also written into rank as text; below 0 on failure.
    protected static final int submitRecord(int score, String table, String data, StringBuffer rank) {
        HttpConnection conn = null;
        DataOutputStream out = null;
        DataInputStream in = null;
        try {
            conn = RemoteClient.openConnection();
            // Request 1 carries the table name (empty for the cash table), the score and the data;
            // the reply starts with one int, the rank.
            out = RemoteClient.writeRequest(conn, 1);
            if (table == null) {
                out.writeUTF("");
            } else {
                out.writeUTF(table);
            }
            out.writeInt(score);
            out.writeUTF(data);
            out.close();
            in = RemoteClient.readResponse(conn);
            int place = in.readInt();
            rank.append(place);
            in.close();
            conn.close();
            return place;
        } catch (Throwable t) {
            closeConnection(conn, out, in);
            return -1;
        }
    }

    // Asks the server for count entries of a track's table, from rank first + 1, or around the player
    // when first is -1; returns the answer for ScoreTable.read, or null when the server can't be had.
    protected static final DataInputStream openRecordStream(int first, int count, String table) {
        HttpConnection conn = null;
        DataOutputStream out = null;
        DataInputStream in = null;
        try {
            conn = RemoteClient.openConnection();
            // Request 2 carries the table name, the first rank and the count, in that order.
            out = RemoteClient.writeRequest(conn, 2);
            out.writeUTF(table);
            out.writeInt(first);
            out.writeInt(count);
            out.close();
            in = RemoteClient.readResponse(conn);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The whole reply is copied into memory so the connection can be closed before the
            // caller parses it.
            for (int b = in.read(); b != -1; b = in.read()) {
                body.write(b);
            }
            in.close();
            conn.close();
            return new DataInputStream(new ByteArrayInputStream(body.toByteArray()));
        } catch (Throwable t) {
            closeConnection(conn, out, in);
            return null;
        }
    }

    // Closes what a failed score request left open.
    private static final void closeConnection(HttpConnection conn, DataOutputStream out, DataInputStream in) {
        // Closes the reply stream, the connection and the request stream, each only if it was
        // opened.
        try {
            if (null != in) {
                in.close();
            }
            if (null != conn) {
                conn.close();
            }
            if (null != out) {
                out.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * One image per palette, all from one shared data file.
     */
    protected static final Image[] loadFrames(String file, String[] palettes) {
        Image[] images = new Image[palettes.length];
        loadSpriteSheet(images, 0, file, palettes);
        return images;
    }

    /**
     * File layout: int data size, int palette offset, then the data; each palette file is an int
     * length followed by that many bytes. Images from index first onward are built, and any
     * failure is rethrown unchecked.
     */
    protected static final void loadSpriteSheet(Image[] images, int first, String file, String[] palettes) {
        try {
            Class owner = Class.forName("GameMIDlet");
            DataInputStream in = new DataInputStream(owner.getResourceAsStream("/" + file));
            int size = in.readInt();
            int paletteOffset = in.readInt();
            byte[] data = new byte[size];
            int offset = 0;
            int read;
            // Reads until the buffer is full or the stream ends, because one read may return fewer
            // bytes than asked for.
            do {
                read = in.read(data, offset, data.length - offset);
                offset += read;
            } while (read != -1 && offset < data.length);
            in.close();
            for (int i = first; i < palettes.length; i++) {
                DataInputStream paletteIn = new DataInputStream(owner.getResourceAsStream("/" + palettes[i]));
                byte[] palette = new byte[paletteIn.readInt()];
                paletteIn.read(palette);
                paletteIn.close();
                images[i] = mergePalette(data, paletteOffset, palette);
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Inserts the palette bytes into the image data at paletteOffset.
    private static final Image mergePalette(byte[] data, int paletteOffset, byte[] palette) {
        // Example: 1000 data bytes, offset 40 and 48 palette bytes give 1048 bytes: data 0 to 39,
        // then the palette at 40 to 87, then data 40 to 999 at 88 to 1047.
        byte[] merged = new byte[data.length + palette.length];
        System.arraycopy(data, 0, merged, 0, paletteOffset);
        System.arraycopy(palette, 0, merged, paletteOffset, palette.length);
        System.arraycopy(data, paletteOffset, merged, paletteOffset + palette.length, data.length - paletteOffset);
        return createImageFromBytes(merged, 0, merged.length);
    }

    /**
     * Returns from a race to the menus, showing the loading bar in four steps first. In order: an
     * online track record leads to screen 16 with the time and a second label, a new high score
     * leads to screen 11 with no fade, and otherwise track selection follows.
     */
    private static final void endRace() {
        try {
            // Drops any action still queued from the race.
            queueAction((byte) 21);
            for (int i = 0; i < sounds.length; i++) {
                if (null != sounds && null != sounds[i]) {
                    sounds[i].realize();
                }
            }
            // startRace sets RoadRenderer.backdrop again from the next track's scenery.
            RoadRenderer.backdrop = null;
            setMode((byte) 16);
            repaintScreen(0);
            repaintScreen(40);
            repaintScreen(80);
            repaintScreen(128);
            // A track record leads to the upload prompt only while online play is on
            // (HiScore.deployed).
            if (RoadRenderer.newRecord && HiScore.deployed) {
                setMode((byte) 14);
                setScreen((byte) 16);
                cursor = 0;
                lines = wrapText(174, labels[0] + " " + RoadRenderer.formatTime(trackTimes[selectedTrack])
                        + " < " + labels[1], smallFont);
                return;
            }
            if (newHighScore) {
                setMode((byte) 14);
                setScreen((byte) 11);
                queueAction((byte) 29);
                fadeLevel = 0;
                fadeFrames = 0;
                fadeOut = false;
                return;
            }
            setMode((byte) 14);
            setScreen((byte) 7);
            queueAction((byte) 26);
            cursor = selectedTrack;
        } catch (Throwable t) {
        }
    }

    /**
     * The file starts with two shorts whose product is the value count; 4 and 5, for example, mean
     * 20 shorts follow.
     */
    private static final short[] loadShorts(String resource) throws IOException, ClassNotFoundException {
        dataInputStream = new DataInputStream(Class.forName("GameMIDlet").getResourceAsStream(resource));
        short[] values = new short[dataInputStream.readShort() * dataInputStream.readShort()];
        for (int i = 0; i < values.length; i++) {
            values[i] = dataInputStream.readShort();
        }
        dataInputStream.close();
        dataInputStream = null;
        return values;
    }

    /**
     * Fills the full-size geometry tables at step 7 for four car types, loads the car frames and
     * the HUD sprites, then derives steps 0 to 6 with scaleShort at (step + 1)/8, moving the bar
     * 10 px per car type.
     */
    private static final void loadCarData() throws IOException, ClassNotFoundException {
        RaceCar.spriteShift[7] = new short[][]{{14, 10, 7, 6, 1, 0, 1, 4}, {15, 13, 11, 5, 1, 0, 2, 9},
            {16, 13, 10, 6, 2, 0, 2, 9}, {16, 14, 12, 8, 2, 0, -1, 8}};
        RaceCar.wheelX[7] = new byte[][]{{-1, 36, 1, 35, 4, 37, 10, 41, 33, 55, 9, 57, 14, 58, -4, 37},
            {-3, 29, -2, 32, 6, 33, 14, 39, 30, 54, 10, 53, 24, 53, -2, 37},
            {-4, 27, -2, 32, 6, 36, 14, 39, 36, 55, 9, 55, 23, 53, 1, 36},
            {-3, 27, 2, 33, 6, 38, 12, 42, 35, 56, 13, 58, 24, 57, 1, 35}};
        RaceCar.wheelY[7] = new byte[][]{{18, 18, 19, 17, 20, 16, 19, 14, 16, 8, 7, 11, 17, 2, 20, 20},
            {19, 19, 19, 17, 19, 16, 17, 13, 17, 11, 11, 13, 13, 4, 18, 18},
            {21, 21, 22, 20, 23, 18, 22, 16, 18, 10, 10, 13, 14, 4, 22, 22},
            {19, 19, 19, 17, 19, 15, 19, 13, 17, 11, 9, 12, 12, 4, 19, 19}};
        RaceCar.flameX[7] = new byte[][]{{4, 31, 7, 32, 9, 33, 17, 37, 47, 55, 0, 0, 0, 0, 0, 0},
            {0, 27, 3, 30, 8, 33, 17, 39, 42, 52, 0, 0, 0, 0, 0, 0},
            {-4, 27, 0, 31, 6, 34, 13, 38, 43, 53, 0, 0, 0, 0, 0, 0},
            {0, 25, 7, 31, 13, 36, 21, 41, 48, 55, 0, 0, 0, 0, 0, 0}};
        RaceCar.flameY[7] = new byte[][]{{20, 20, 21, 19, 21, 17, 20, 16, 16, 10, 0, 0, 0, 0, 0, 0},
            {19, 19, 20, 19, 19, 16, 19, 15, 16, 10, 0, 0, 0, 0, 0, 0},
            {21, 21, 22, 19, 21, 17, 21, 16, 17, 12, 0, 0, 0, 0, 0, 0},
            {19, 19, 20, 18, 18, 15, 18, 14, 16, 10, 0, 0, 0, 0, 0, 0}};
        RoadRenderer.loadCarFrames();
        // The HUD sprites load only on the first call; a null playerMarker marks that first call.
        if (null == playerMarker) {
            playerMarker = loadShorts("/pos0.bin");
            rivalMarker = loadShorts("/pos1.bin");
            finishedMarker = loadShorts("/cross.bin");
            rivetSprite = loadShorts("/h1.bin");
            boltSprite = loadShorts("/h2.bin");
            nitroIcon = loadShorts("/ni.bin");
            digitsImage = loadImage("/nf.png");
            posImage = loadImage("/pos.png");
            mphImage = loadImage("/mph.png");
            girlImage = loadImage("/girl.png");
        }
        // derive the smaller scale steps 0..6 from the full-size table at index 7
        for (int i = 0; i < 4; i++) {
            // Step s gets (s + 1)/8 of the step-7 values; a wheel x of 33 at step 1, for example,
            // becomes 33 × 2 / 8 = 8. spriteWidths[7] is read here, so it must already hold data.
            for (short s = 6; s >= 0; s--) {
                RaceCar.wheelX[s][i] = new byte[16];
                RaceCar.wheelY[s][i] = new byte[16];
                RaceCar.flameX[s][i] = new byte[16];
                RaceCar.flameY[s][i] = new byte[16];
                RaceCar.spriteWidths[s][i] = new short[8];
                RaceCar.spriteShift[s][i] = new short[8];
                for (int j = 0; j < 8; j++) {
                    RaceCar.spriteWidths[s][i][j] = scaleShort(RaceCar.spriteWidths[7][i][j], s, 8);
                    RaceCar.spriteShift[s][i][j] = scaleShort(RaceCar.spriteShift[7][i][j], s, 8);
                }
                for (int j = 0; j < 16; j++) {
                    RaceCar.wheelX[s][i][j] = (byte) scaleShort(RaceCar.wheelX[7][i][j], s, 8);
                    RaceCar.wheelY[s][i][j] = (byte) scaleShort(RaceCar.wheelY[7][i][j], s, 8);
                    RaceCar.flameX[s][i][j] = (byte) scaleShort(RaceCar.flameX[7][i][j], s, 8);
                    RaceCar.flameY[s][i][j] = (byte) scaleShort(RaceCar.flameY[7][i][j], s, 8);
                }
            }
            repaintScreen(progress + 10);
        }
        RoadRenderer.loadSpriteFrames();
    }

    /**
     * Prepares a race on selectedTrack: reloads every sound and prefetches the race effects, takes
     * the backdrop and colours from the track's scenery, enables a downloaded ghost only with
     * online play on and a non-zero time, loads the track and object data into one 1300-byte
     * buffer, and places the cars.
     */
    private static final void startRace() {
        newHighScore = false;
        RoadRenderer.resetState();
        setMode((byte) 16);
        repaintScreen(0);
        try {
            // Music is stopped before all players are closed and reloaded.
            if (settings[1] == 1 && null != sounds[11] && sounds[11].getState() == Player.STARTED
                    && null != sounds[11]) {
                stopSound(11);
            }
            stopAllSounds();
            sounds = null;
            loadSounds();
            try {
                sounds[2].prefetch();
                sounds[1].prefetch();
                sounds[0].prefetch();
                sounds[6].prefetch();
                sounds[7].prefetch();
            } catch (Throwable t) {
            }
            byte scenery = RoadRenderer.trackScenery[selectedTrack];
            RoadRenderer.backdrop = RoadRenderer.backdrops[scenery];
            RoadRenderer.overlay = RoadRenderer.overlays[scenery];
            RoadRenderer.shadeColors[0] = RoadRenderer.palettes[scenery][0];
            RoadRenderer.shadeColors[1] = RoadRenderer.palettes[scenery][4];
            RoadRenderer.stripeColorA = RoadRenderer.palettes[scenery][1];
            RoadRenderer.stripeColorB = RoadRenderer.palettes[scenery][2];
            RoadRenderer.skyColor = RoadRenderer.palettes[scenery][3];
            repaintScreen(12);
            if (null != downloadedGhosts[selectedTrack] && downloadedGhosts[selectedTrack][3] != '\0'
                    && downloadedGhosts[selectedTrack][4] != '\0' && settings[3] == 1) {
                HiScore.ghostData = downloadedGhosts[selectedTrack];
                HiScore.ghostEnabled = true;
            } else {
                HiScore.ghostEnabled = false;
            }
            RoadRenderer.markerPos = -1;
            RoadRenderer.streamOpen = true;
            RoadRenderer.activeColor = RoadRenderer.shadeColors[0];
            RoadRenderer.previousColor = RoadRenderer.shadeColors[0];
            // track data, followed by the track's objects in the same buffer
            dataInputStream = new DataInputStream(Class.forName("GameMIDlet")
                    .getResourceAsStream("/t" + selectedTrack + ".bin"));
            // The track file fills trackData from 0, and streamPos and dataEnd mark where it
            // ended; the object file follows in the rest of the 1300 bytes, so 900 track bytes
            // leave room for 400 object bytes.
            int read = dataInputStream.read(RoadRenderer.trackData, 0, 1300);
            dataInputStream.close();
            RoadRenderer.streamPos = read;
            RoadRenderer.dataEnd = read;
            dataInputStream = new DataInputStream(Class.forName("GameMIDlet")
                    .getResourceAsStream("/o" + selectedTrack + ".bin"));
            dataInputStream.read(RoadRenderer.trackData, RoadRenderer.streamPos, 1300 - RoadRenderer.streamPos);
            dataInputStream.close();
            repaintScreen(128);
            // Rival tracks race two cars and the other tracks four.
            if (carTypes[selectedTrack] != 0) {
                RoadRenderer.carCount = 2;
            } else {
                RoadRenderer.carCount = 4;
            }
            // The rival type sets car 1's carType: 2 gives 1, 1 gives 2, 3 gives 3 and 4 gives 0.
            if (carTypes[selectedTrack] != 0) {
                if (carTypes[selectedTrack] == 2) {
                    RaceCar.cars[1].carType = 1;
                } else if (carTypes[selectedTrack] == 1) {
                    RaceCar.cars[1].carType = 2;
                } else if (carTypes[selectedTrack] == 3) {
                    RaceCar.cars[1].carType = 3;
                } else if (carTypes[selectedTrack] == 4) {
                    RaceCar.cars[1].carType = 0;
                }
            }
            // Grid: cars 0 and 1 side by side at distance 5, and cars 2 and 3 at 70; lateral
            // positions are scaled by 256 (<< 8), so −16 becomes −4096.
            byte[] laneX = {-16, 16, -16, 16};
            byte[] startDistance = {5, 5, 70, 70};
            for (int i = 0; i < RaceCar.cars.length; i++) {
                RaceCar.cars[i].lateralPos = laneX[i] << 8;
                RaceCar.cars[i].prevLateralPos = laneX[i] << 8;
                RaceCar.cars[i].trackPos = startDistance[i];
                RaceCar.cars[i].prevTrackPos = startDistance[i];
            }
            RoadRenderer.updateTrack();
            RoadRenderer.projectSegments();
        } catch (Exception e) {
        }
    }

    /**
     * Reads the glyph table: a count byte, the shared glyph height, then for each glyph an x
     * offset, a y offset and a width; failures are rethrown unchecked.
     */
    static final void loadFontData() {
        try {
            dataInputStream = new DataInputStream(Class.forName("GameMIDlet").getResourceAsStream("f.dat"));
            fontSheet = loadImage("/f.png");
            byte count = dataInputStream.readByte();
            fontXOffset = new short[count];
            fontYOffset = new short[count];
            fontWidths = new byte[count];
            glyphHeight = dataInputStream.readByte();
            for (int i = 0; i < count; i++) {
                fontXOffset[i] = dataInputStream.readShort();
                fontYOffset[i] = dataInputStream.readShort();
                fontWidths[i] = dataInputStream.readByte();
            }
            fontVersion = 1;
            fontLoaded = true;
            dataInputStream.close();
            dataInputStream = null;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Draws text glyph by glyph from x, each glyph clipping to its own cell, and restores the
     * caller's clip at the end.
     */
    protected static final void drawText(Graphics g, String text, int x, int y) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int penX = x;
        for (int i = 0; i < text.length(); i++) {
            penX += drawGlyph(g, text.charAt(i), penX, y);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Shifts the whole font sheet so that the glyph's cell lands at x, y, clips to that cell, and
     * returns the advance. A character not in glyphs draws nothing but still advances by glyph 0's
     * width, as textWidth counts it.
     */
    protected static final int drawGlyph(Graphics g, char c, int x, int y) {
        int index = glyphs.indexOf(c);
        if (index == -1) {
            return fontWidths[0];
        }
        g.setClip(x, y, fontWidths[index], glyphHeight);
        g.drawImage(fontSheet, x - fontXOffset[index], y - fontYOffset[index], Graphics.TOP | Graphics.LEFT);
        return fontWidths[index];
    }

    /**
     * Sums glyph widths, scanning from the last char; unknown chars count as glyph 0's width, so
     * "1," measures fontWidths[1] + fontWidths[11].
     */
    protected static final int textWidth(String text) {
        int remaining = text.length();
        int width = 0;
        while (remaining-- > 0) {
            int index = glyphs.indexOf(text.charAt(remaining));
            if (index == -1) {
                width += fontWidths[0];
                continue;
            }
            width += fontWidths[index];
        }
        return width;
    }

    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
