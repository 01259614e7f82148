/*
 * Runs the game on one full-screen canvas: a background thread paces frames at one per 125 ms and
 * asks for a repaint, and paint first advances the current screen, chosen by screenState, then
 * draws it. Screens mostly change through setScreen, which sets soft-key labels, clears input and
 * records previousScreen. A stage loads over many frames in loadStageStep, which reads packed
 * resources, builds a PNG from the tile sheet and loads sprites; loadLevel then creates actors and
 * the collision map. Camera, wrapping tile buffer, byte-coded scripts and the Actor class share
 * static state, and progress and a checkpoint persist in two record stores.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * All state is static, so the game thread started in the constructor and the platform's paint, key
 * and visibility callbacks read and write the same fields; the instance mainly exists to receive
 * those callbacks.
 */
public final class GameWorld extends FullCanvas implements Runnable {
    /* AUDIO AND STORAGE */

    private static boolean gameSaved;
    /**
     * Stage that the main menu's continue entry loads, or -1 for none. It is stored as one signed
     * byte in the progress record, so -1 survives a save and a load, and setScreen(12) derives
     * hasSave from it.
     */
    private static int savedStage = -1;
    private static int savedMode = -1;
    /**
     * Stays 0 until the activation screen is opened once; while it is 0 and FeatureGate is
     * available, the main menu blinks an icon next to that entry.
     */
    private static int activationSeen = 0;

    /* MESSAGE */

    public static boolean messageActive = false;
    /**
     * msgLastLine is the last stageStrings index a conversation shows, and the box closes once
     * msgLine passes it. Both are reset to -1 when a level restarts or resumes from the game over
     * menu.
     */
    public static int msgFirstLine = -1;
    public static int msgLastLine = -1;
    /**
     * The two speakers of a conversation. After each finished line paint sets msgSpeaker to
     * msgSpeakerA + msgSpeakerB - msgSpeaker, which swaps between them: with 71 and 72, a speaker
     * of 71 becomes 72 and then 71 again.
     */
    public static int msgSpeakerA = -1;
    public static int msgSpeakerB = -1;
    /**
     * Index into stageStrings of the line shown now; paint resets it to 0 when the conversation
     * ends, so whoever opens a conversation must set it to the first line.
     */
    public static int msgLine = 0;
    public static int msgSpeaker = 0;
    /**
     * When true, the next frame rewraps stageStrings[msgLine] to 108 pixels and paginates it
     * again, so it must be set whenever msgLine changes or the box is reopened after the menu.
     */
    private static boolean msgRefresh = true;
    /**
     * Makes the message box redraw the top and bottom black strips with their sprite frames once;
     * cleared after drawing.
     */
    public static boolean msgRedraw = true;
    private static String msgText = "";

    /* GRAPHICS AND FONT */

    private static Sprite[] fonts = new Sprite[2];
    /**
     * The font sprite, set once at the end of startup. Until then drawSoftKeys returns early,
     * which keeps the logo frames from touching a null font.
     */
    static Sprite font;
    /**
     * Objectives completed in the current level; the score screen reads objectiveRewards at
     * objectivesDone - 1, and the tutorial stays on until this reaches 2.
     */
    public static int objectivesDone = 0;

    /* SYSTEM */

    private static Actor[] fixedActors = new Actor[3];

    /**
     * Interface strings from text block 0, upper-cased, indexes 0 to 84; most screens and menus
     * index into it directly, so it must be loaded before any of them is drawn.
     */
    private static String[] strings;
    /**
     * Upper-cased strings of the current stage's text block, indexes 0 to 78 for stage 0 and 0 to
     * 85 otherwise; messages, objectives and intro texts all index into it.
     */
    private static String[] stageStrings;

    /**
     * Written by hideNotify and showNotify on the platform's thread and read by the game thread,
     * hence volatile; while it is set the run loop requests no frames.
     */
    private static volatile boolean paused;
    /**
     * Counts paints and wraps to 0 after 10000; blinking elements use it modulo small numbers, so
     * the wrap only shifts a blink phase once.
     */
    private static int frameCounter;

    /**
     * Visible play area as left, top, right and bottom in 8.8 fixed point, rebuilt every game
     * frame from the camera so actor code can compare it with 8.8 positions.
     */
    static int[] viewRect = new int[4];
    /**
     * Smallest x and largest y of the level's path points, set by loadLevel; the wanderer update
     * in paint runs only when the view reaches past both.
     */
    static short pathMinX;
    static short pathMaxY;
    static int overlayTimer;

    /**
     * Handshake with paint: run sets it before repainting and waits until paint clears it, so at
     * most one frame is requested at a time.
     */
    private static boolean frameReady;
    private static long timeStart = 0L;
    private static int resumeTrack = -1;
    /**
     * Milliseconds summed over all frames since start, in every screen.
     */
    private static int elapsedMs;
    private static long lastFrameMs;
    public static int frameTick;

    /**
     * Keeps a second paint from entering while one is still running; the nested call only clears
     * frameReady and returns.
     */
    private boolean painting;

    /**
     * Graphics of the paint in progress and null outside it; clipRect checks for null, while
     * drawing helpers that use it directly must only run inside paint.
     */
    public static Graphics gfx;

    // TITLE
    private static int titleX = 79;

    /**
     * While set together with an open message, play draws the background under two black bars that
     * close in by 5 pixels per frame, and the flag clears itself once transition reaches 0.
     */
    public static boolean fadeOut = false;
    /**
     * Set by setScreen(3) so the first game frame clears the screen and draws the bottom bar frame
     * once.
     */
    private static boolean redrawBar;

    /**
     * Frame counter for the stage 0 tutorial hints, reset when stage 0 is entered; the key pad
     * drawing and the text hint each show within their own window of its values.
     */
    private static short hintTimer;

    private static long blinkStart;
    private static short blinkCount;

    /**
     * Requests a banner with strings[63] across the top; paint shows it for a short time and then
     * clears the flag itself.
     */
    public static boolean flashMessage;

    public static boolean hintPending = false;

    /**
     * Counts down once per game frame; when it reaches 0 the highlight indexes go back to -1. A
     * dead or absent highlightTarget sets it to 1 so the next frame resets them.
     */
    private static int touchTimer;
    public static int highlightIndex = -1;
    private static int highlightTarget = -1;

    /**
     * String ids of the three game over entries; menuCursor 0, 1 and 2 select continue, restart
     * and the main menu.
     */
    private static final int[] menuItems = new int[]{17, 14, 15};
    private static boolean pendingGameOverSound = false;
    private static Font smallFont;
    private static short screenTimer;
    public static int levelNumber = -1;
    public static int introTextId = -1;
    public static boolean objectivePopup = false;
    public static int newObjectiveId;
    private static boolean pendingResultSound = false;
    /**
     * Screen that paint updates and draws: 0 startup, 2 stage loading, 3 play, 4 game over, 5
     * stage finished, 6 score, 7 stage select, 9 in-game menu, 10 sound choice, 11 welcome, 12
     * main menu, 14 activation, 16 credits, 17 and 18 help, 19 warning, 20 and 21 text pages, 23
     * objective, 24 level intro; -1 ends the run loop.
     */
    private static int screenState;
    /**
     * Screen that closeMenu returns to, saved by checkMenuKey when the in-game menu opens.
     */
    private static int returnScreen;
    /**
     * Startup frame counter: -1 loads the logo, 0 to 21 only show it, and the frame after 21 loads
     * sound, font and text and moves on to screen 10.
     */
    private static int startupStep = -1;
    private static long lastAutosave = 0L;
    /**
     * Set and cleared by script game commands 9 and 10; loadLevel clears it.
     */
    public static boolean actorsFrozen;
    public static boolean hideHintShown = false;

    /* INPUT */

    private static int heldKeys;
    /**
     * Raw code of the last key pressed, cleared on any release and by clearKeys.
     */
    private static int lastKey;
    /**
     * pressedKeys holds keys that went down this frame, currentKeys the keys the key callbacks
     * report as down, and releasedKeys keys let go before a frame saw them; paint turns these into
     * heldKeys and pressedKeys once per frame.
     */
    private static int pressedKeys;
    private static int currentKeys;
    private static int releasedKeys;
    /**
     * While above 0 the key callbacks ignore keys; paint lowers it by one per frame, and loadLevel
     * and resetInput set it to 0.
     */
    private static int inputLock;
    /**
     * Bits outside this mask never count as pressed or held; -1 lets every key through.
     */
    private static int keyMask = -1;
    private static int lastKeyMask;
    /**
     * How many times in a row the same key was pressed with at most 300 ms between presses; a
     * different key or a longer gap restarts it at 1.
     */
    private static int keyCount;
    private static long lastKeyTime;
    /**
     * Mask of the last key pressed, cleared when that key is released; isKeyHeldLong compares
     * against it.
     */
    private static int keyHoldMask;
    /**
     * Frames since the last key press or resetKeyHold, raised by one in every paint.
     */
    private static int keyHoldTicks;

    /* RESOURCES */

    private static int resourceCount; // number of resources
    /**
     * Index of the next unread resource; readResource can only move forward from here because the
     * stream cannot seek back.
     */
    private static int resourceCursor; // index of next resource
    /**
     * Start offsets with one more entry than readable resources: resource i spans from entry i to
     * entry i + 1, so a table of three entries holds two resources.
     */
    private static int[] resourceOffsets;
    private static byte[][] resourceCache; // cached resources
    private static InputStream resourceStream; // input stream

    /*******************************************************************************
     * CAMERA *******************************************************************************/

    public static int cameraMode;

    /**
     * Top-left world pixel of the 128 by 102 play view; every camera mode clamps it to 0 through
     * mapCols * 8 - 128 and 0 through mapRows * 8 - 102.
     */
    public static int cameraX,
            cameraY;

    /**
     * Pixels the smooth camera moved on the last frame, per axis.
     */
    private static int moveDx,
            moveDy;
    private static int camTargetX; // track target
    private static int camTargetY;
    /**
     * When set, updateCamera ends by targeting Actor.lockMinX and lockMinY instead of the player.
     */
    public static boolean followLocked = false;
    /**
     * Counts frames of the current shake up to shakeLength; startShake always sets a length of 8.
     */
    private static int shakeStep;
    private static int shakeLength;
    private static boolean shaking;
    /**
     * The play view grown by 20 pixels on the left and top and reaching 148 pixels right and down
     * from the camera, in 8.8 fixed point, rebuilt each game frame.
     */
    static int[] cameraBox = new int[4];
    private static int scrollPosX; // scroll sub-pixel coordinates
    private static int scrollPosY;
    /**
     * Distance in pixels from the current view centre to the point given to setScrollTarget.
     */
    private static int scrollDistX;
    private static int scrollDistY;
    private static int scrollStepX; // scroll dist per tick as sub-pixels
    private static int scrollStepY;
    private static int scrollSteps; // scroll ticks remaining

    /*******************************************************************************
     * LOADING *******************************************************************************/

    private static byte[] levelData;
    /**
     * Multi-use counter. While loading it is the progress, from 0 to past 100, and also selects
     * loadStageStep's next step; on other screens it is the height of black bars that close or
     * open, counted down by 5 per frame from values such as 128 or 57.
     */
    public static int transition;
    /**
     * Position in loadOrder of the next sprite to load in the 12 to 60 phase of loading.
     */
    private static int loadStep;
    /**
     * Position in loadOrder for the 60 to 90 image phase of loading; unloadStage and the game over
     * menu set it back to 0.
     */
    public static int spriteSlot;
    /**
     * Sprite ids loaded for a stage, in this order. The slot index also selects the imageResIds
     * entry.
     */
    private static int[] loadOrder = new int[]{0, 1, 2, 3, 5, 6, 8, 10};
    /**
     * A negative entry makes the image phase prepare that sprite with initFrame and prepare for
     * every palette; a non-negative entry would be the first of one PNG resource per palette in
     * the open sprite pack.
     */
    public static final int[] imageResIds = new int[]{-1, -1, -2, -2, -2, -2, -2, -1, -1};
    /**
     * Resource in the /c pack holding the tile sheet sprite, indexed by level + set;
     * tileFlagResIds gives the tile flag resource the same way.
     */
    private static int[] tileSheetResIds = new int[]{0, 0, 0, 0, 0};
    private static int[] tileFlagResIds = new int[]{1, 1, 1, 1, 1};
    /**
     * Palette chosen for each level's tile sheet, indexed [level][set].
     */
    private static int[][] tilePaletteIds = new int[][]{{0}, {0}, {0}, {0}, {0}};
    /**
     * First resource in the /a pack for each level's map; every tile set uses three consecutive
     * resources, a header, the cell tile indexes and the cell transforms, so level 1 starts at 3.
     */
    private static int[] tileSetBase = new int[]{0, 3};
    /**
     * Each row is a sprite id, a palette slot, and a resource of the /spr_mm pack that
     * loadStageStep loads into that slot at transition 98 when the sprite exists.
     */
    private static int[][] spriteLinks = new int[][]{{1, 0, 0}, {1, 1, 1}};

    /**
     * Set to 1 in loadStageStep, so only tile set 0 is built.
     */
    private static int tileSetCount;
    private static Sprite[] tileSprites;
    /**
     * Read per module from /c, then at transition 93 of loading turned into flag bytes per tile
     * index.
     */
    private static byte[][] tileFlags;
    /**
     * Module of the tile sheet drawn for each tile index; a negative module means the tile has no
     * picture and adds nothing to the collision map.
     */
    private static short[][] tileModules;
    /**
     * One tile index byte per map cell, row by row; 255 marks an empty cell that redrawRegion
     * skips.
     */
    private static byte[][] tileIndex;
    private static Image[][] tileImages;
    private static int[] mapWidths;
    private static int[] mapHeights;
    private static int[] mapSizes;
    /**
     * Transform code per map cell; set 0 stores the plain value and any further set would OR its
     * value shifted left by 2 per set.
     */
    private static byte[] tileTransforms;
    /**
     * Flag bits per map cell, row by row; bit 8 blocks walking and traceLine callers pass the bits
     * they test. Cells outside the map count as having bits 4 and 8.
     */
    private static byte[] collisionMap;
    private static byte[] collisionTemp;

    /**
     * Map size in 8-pixel tiles, taken from tile set 0; mapCols * 8 is the map width in pixels.
     */
    public static int mapCols;
    public static int mapRows;

    /**
     * World position last passed to updateView, or -1 after resetView.
     */
    static int drawnX;
    static int drawnY;
    /**
     * Tile column and row of the camera when the buffer was last brought up to date; -1 in both
     * forces a full redraw.
     */
    static int viewCol;
    static int viewRow;
    /**
     * Left and top of a 136 by 112 window that updateView moves in 8-pixel steps so the view stays
     * inside it.
     */
    private static int bufferX;
    private static int bufferY;
    /**
     * Rectangle blitBuffer limits copies to; startGame sets it to the play area 0, 13, 128, 102.
     */
    private static int clipX, clipY, clipW, clipH;

    /**
     * Tile buffer of 136 by 112 pixels, 17 by 14 tiles, one tile more each way than the 128 by 102
     * view needs. World pixel (x, y) lives at (x mod 136, y mod 112), so scrolling redraws only
     * the newly exposed strips.
     */
    private static Image offscreen;
    private static Graphics offscreenGfx;
    /**
     * Sprites of the stage in 50 slots indexed by sprite id; only ids in loadOrder are loaded, and
     * unloadStage expects all of those present.
     */
    public static Sprite[] sprites;

    /*******************************************************************************
     * SCRIPTING *******************************************************************************/

    private static byte[] scriptBytes;

    static boolean scriptActive; // script in progress
    private static int scriptIndex; // current script
    private static int scriptStart; // script start index
    private static int scriptEnd; // script end index
    private static int scriptPos; // current read position
    /**
     * Ops run since the script started; op 41 takes its count back when it has to wait.
     */
    private static int scriptOps; // number of ops executed
    private static int scriptWait; // script frozen for N ticks
    private static int scriptCamX; // actual camera position (may be moving) [8.8]
    private static int scriptCamY;
    private static int scriptTargetX; // target camera position [8.8]
    private static int scriptTargetY;
    /**
     * Frames left for the script camera to reach scriptTargetX and scriptTargetY.
     */
    private static int scriptSteps; // remaining steps of camera movement
    static Actor[] scriptActors; // script-spawned actors
    private static int[] scriptVars; // script variables

    /*******************************************************************************
     * VECTORS AND MATH *******************************************************************************/

    // unit vectors of the eight directions, scaled by 256
    public static final int[][] dirVectors = new int[][]{
            {0, -256}, {181, -181}, {256, 0}, {181, 181},
            {0, 256}, {-181, 181}, {-256, 0}, {-181, -181}
    };
    /**
     * Origin used by direction(), so direction(v) is the direction of v itself.
     */
    private static int[] zeroVec = new int[]{0, 0};
    /**
     * Sine at 0, 9, 18 up to 90 degrees, times 256; sinFixed interpolates between neighbouring
     * entries.
     */
    private static int[] sinTable = new int[]{0, 40, 79, 116, 150, 181, 207, 228, 243, 253, 256};

    /*******************************************************************************
     * PLATFORM FUNCTIONS *******************************************************************************/

    public static Random random = new Random(System.currentTimeMillis());
    /**
     * Startup logo, dropped once startup finishes loading.
     */
    private static Image logo;

    /*******************************************************************************
     * PERSISTENCE *******************************************************************************/

    private static int[] saveSlots;
    /**
     * Number of ints in saveSlots; 43 equals captureState's 17 + 400 / 16 + 1 for 400 actor slots,
     * and captureState resets it to the length it builds.
     */
    private static int saveSize = 43;

    /**
     * Asks screen 6 to play track 6 once; cleared on the first frame whether sound is on or not.
     */
    private static boolean pendingSound = false;
    public static boolean levelIntroPending = false;

    /**
     * Index into strings shown on each soft key, -1 for none.
     */
    private static int softLeftIndex = -1;
    private static int softRightIndex = -1;

    /*******************************************************************************
     * MENUS *******************************************************************************/

    private static int menuCursor;
    /**
     * Index of the current stage; loading, texts, objectives and HUD choices all read it.
     */
    public static int stage;
    /**
     * Screen active before the last setScreen; the warning screen returns to it and picks its
     * backdrop from it.
     */
    private static int previousScreen;
    /**
     * Starts at -1 and becomes 0 when a menu choice leads into play; only then do stage starts,
     * main menu visits and exits write the progress record.
     */
    private static int resumeFlag = -1;
    /**
     * Highest stage index the stage select offers, so it lists progress + 1 entries; stored as one
     * byte.
     */
    private static int progress;
    /**
     * Instance initializers run after static ones, so stageNameIds is set: (128 - 28) / 2 - 10 =
     * 40.
     */
    private int menuY = (128 - 14 * stageNameIds.length) / 2 - 10;
    /**
     * String ids of the stage names, by stage.
     */
    private static int[] stageNameIds = new int[]{29, 30};
    /**
     * String ids of the two sound choices; cursor 0 turns sound on and 1 turns it off.
     */
    private static int[] soundMenuIds = new int[]{19, 20};

    // level stats
    private static int[][] bestScores = new int[3][2];

    /**
     * Written by many screens as 0, 1 or 3; only screen 1 reads it.
     */
    private static int nextScreenMode = 2;

    private static Sprite titleSprite;
    private static Sprite activationSprite;
    /**
     * Menu backdrop sprite, resource 2 of the /mm pack, loaded the first time screen 10 draws;
     * drawMenuBackdrop requires it.
     */
    private static Sprite mmSprite;
    private static String helpText;
    private static String screenTitle;
    private static String objectiveText;

    /**
     * Index into stageStrings of the objective shown on screen 23; 64 at the start of stage 0 and
     * 71 otherwise.
     */
    private static int currentObjective = -1;

    private static String creditsText;

    /**
     * Clip x, current x and range of the scrolling label: the selected highlighted entry moves 1
     * pixel left per frame and jumps from below 64 - 98 = -34 to 64 + 98 = 162.
     */
    private static int labelClipX = 21;
    private static int menuLabelX = 64;
    private static int menuLabelSpan = 98;

    private static int[] mainMenuIds = new int[]{3, 12, 2, 6, 5, 7, 8, 9};
    /**
     * True when savedStage is set; the main menu then hides entry 1, and without a save it hides
     * entry 0.
     */
    private static boolean hasSave = false;
    private static int[] extraMenuIds = new int[]{2, 6, 5, 7, 8, 9};
    private static String soundLabel = "";
    private static int menuTop;
    private static int menuIconY;
    /**
     * How many steps of cheatCodes have matched in a row on the main menu.
     */
    private static int inputCount = 0;
    /**
     * Makes startGame load the level from saveSlots instead of starting it fresh; cleared after
     * use.
     */
    private static boolean resumeRequested = false;
    public static boolean newGameStarted = false;

    /**
     * Each entry equals a value readKeyAction returns for a direction group, so the sequence is
     * two of 1028, two of 2304, two of 4112, then two of 8256.
     */
    private static int[] cheatCodes = new int[]{
            4 | 1024, 4 | 1024,
            256 | 2048, 256 | 2048,
            16 | 4096, 16 | 4096,
            64 | 8192, 64 | 8192
    };

    private static int[] subMenuIds = new int[]{13, 14, 6, 81, 7, 15, 16};
    /**
     * Centres seven entries spaced 12 apart in 120 pixels: (120 - 84) / 2 = 18. As an instance
     * initializer it runs after the static one has set subMenuIds.
     */
    private int subMenuY = (120 - subMenuIds.length * 12) / 2;

    private static String stageText;
    private static String stageTitle;

    /**
     * Bytes of the loaded text block and the positions of its zero separators; getText reads both.
     */
    private static byte[] textData;
    private static short[] offsets;

    /* PNG BUILDING */

    private static byte[] pngBuffer;
    private static int pngPos = 0;
    /**
     * Lookup table for crc32, filled at the start of run before any stage loads.
     */
    private static int[] crcTable = new int[256];
    /**
     * Position in pngBuffer of the chunk type just written; crc32 covers from there to pngPos.
     */
    private static int chunkStart;

    /**
     * What the warning screen does on confirm: 0 restart, 1 main menu, 2 and 3 exit, 4 start over.
     */
    private static int menuAction;
    /**
     * Play time of the stage, counted only while screen 3 is active; computeScore uses its whole
     * seconds.
     */
    private static long playTimeMs;
    public static int killCount;
    public static int silentKills;
    private static int attempts;
    private static boolean playMenuMusic = false;
    /**
     * Money shown in the HUD; level restarts and resetLevelStats set it to 0 and the checkpoint
     * saves it.
     */
    static int score = 0;
    /**
     * Indexed by objectivesDone - 1.
     */
    static byte[] objectiveRewards = new byte[]{1, 4, 8, 6, 6, 10, 1, 6, 4, 4, 6, 8, 10, 12};
    /**
     * Combo level; drawHearts lights one heart per two points, and the combo bar drains one point
     * every 253 frames.
     */
    public static int comboHeat = 0;
    private static int comboBarTicks = 0;
    public static int comboBarWidth;
    public static int[] hideoutIds = new int[2];
    /**
     * How many typeId 2 actors the loaded level has; hideoutIds holds their ids.
     */
    public static int hideoutCount;
    /**
     * Restored from the progress record and then replaced by the choice on screen 10; playSound
     * does nothing while it is false.
     */
    static boolean soundOn;

    /**
     * Nine tracks read whole from the /sound pack at startup, indexed by track id.
     */
    private static byte[][] musicData;
    private static Sound sound = null;
    /**
     * Track last started, or -1; playSound will not cut off a playing track whose id is equal or
     * higher.
     */
    private static int currentMusic = -1;
    private static int musicCount;

    static {
        String[] languageCodes = {"EN", "DE", "FR", "IT", "SP", "PT"};
        int[] iconOutline = {6, 64, 6, 54, 2, 54, 2, 4, 35, 4, 35, 1, 64, 1};
        // menuTop = (120 - 12 * 7) / 2 - 2 = 16, and the activation icon sits 36 pixels lower, at
        // 52.
        menuIconY = (menuTop = (120 - 12 * (mainMenuIds.length - 1)) / 2 - 2) + 36;
        Font.getDefaultFont().stringWidth("MISSION 5");
    }

    /**
     * true resets the checkpoint to saveSize entries of -9999; false resets progress, saved stage
     * and mode, and every best score. -9999 counts as empty because loadLevel only restores a
     * state whose first entry is 0 or more.
     */
    private static void resetData(boolean slots) {
        if (slots) {
            saveSlots = new int[saveSize];
            for (int i = 0; i < saveSize; i++) {
                saveSlots[i] = -9999;
            }
        } else {
            savedStage = -1;
            savedMode = -1;
            progress = 0;
            for (int i = 0; i < bestScores.length; i++) {
                for (int k = 0; k < bestScores[i].length; k++) {
                    bestScores[i][k] = -9999;
                }
            }
        }
    }

    /**
     * Saves or loads the checkpoint in record 1 of the CK store as little-endian 4-byte ints; 43
     * ints take 172 of the 800-byte buffer. Loading first resets every slot to -9999, so an absent
     * record leaves an empty checkpoint, and a record shorter than saveSlots throws part way,
     * leaving the unread tail at -9999.
     */
    private static void persistSlots(boolean save) {
        if (!save) {
            resetData(true);
        }
        try {
            RecordStore store = RecordStore.openRecordStore("CK", true);
            if (save) {
                byte[] buffer = new byte[800];
                int pos = 0;
                if (saveSlots == null) {
                    resetData(true);
                }
                for (int i = 0; i < saveSlots.length; i++) {
                    pos = writeInt(buffer, pos, saveSlots[i]);
                }
                // The first record added to a new record store gets id 1, which is why later saves
                // can overwrite record 1.
                if (store.getNumRecords() == 0) {
                    store.addRecord(buffer, 0, pos);
                } else {
                    store.setRecord(1, buffer, 0, pos);
                }
            } else if (store.getNumRecords() > 0) {
                byte[] record = store.getRecord(1);
                int pos = 0;
                for (int i = 0; i < saveSlots.length; i++) {
                    saveSlots[i] = readInt(record, pos);
                    pos += 4;
                }
            }
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Saves or loads record 1 of the GR store: six single bytes (saved flag, sound, progress,
     * savedMode, savedStage, activationSeen) and then the six best scores as 4-byte ints, 30 bytes
     * in all. Bytes are signed, so -1 round-trips while values above 127 would not.
     */
    private static void persistProgress(boolean save) {
        if (!save) {
            resetData(false);
        }
        try {
            RecordStore store = RecordStore.openRecordStore("GR", true);
            if (save) {
                byte[] buffer = new byte[800];
                int pos = 0;
                pos++;
                buffer[0] = (byte) (gameSaved ? 1 : 0);
                pos++;
                buffer[1] = (byte) (soundOn ? 1 : 0);
                pos++;
                buffer[2] = (byte) progress;
                pos++;
                buffer[3] = (byte) savedMode;
                pos++;
                buffer[4] = (byte) savedStage;
                pos++;
                buffer[5] = (byte) activationSeen;
                for (int i = 0; i < bestScores.length; i++) {
                    for (int k = 0; k < bestScores[i].length; k++) {
                        pos = writeInt(buffer, pos, bestScores[i][k]);
                    }
                }
                if (store.getNumRecords() == 0) {
                    store.addRecord(buffer, 0, pos);
                } else {
                    store.setRecord(1, buffer, 0, pos);
                }
            } else if (store.getNumRecords() > 0) {
                byte[] record = store.getRecord(1);
                int pos = 0;
                pos++;
                gameSaved = record[0] != 0;
                pos++;
                soundOn = record[1] != 0;
                pos++;
                progress = record[2];
                pos++;
                savedMode = record[3];
                pos++;
                savedStage = record[4];
                pos++;
                activationSeen = record[5];
                for (int i = 0; i < bestScores.length; i++) {
                    for (int k = 0; k < bestScores[i].length; k++) {
                        bestScores[i][k] = readInt(record, pos);
                        pos += 4;
                    }
                }
            }
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets gameSaved first so the stored flag byte is 1.
     */
    private static void storeProgress() {
        gameSaved = true;
        persistProgress(true);
    }

    private static void storeSlots() {
        persistSlots(true);
    }

    private static void loadProgress() {
        persistProgress(false);
    }

    private static void loadSlots() {
        persistSlots(false);
    }

    /**
     * Starts the game thread at once; run then paces frames until screenState becomes -1.
     */
    GameWorld() {
        setFullScreenMode(true);
        new Thread(this).start();
    }

    /**
     * Called when the canvas is hidden: it stops frame requests and stops the current track when
     * its getState() is 0.
     */
    protected final void hideNotify() {
        paused = true;

        if (Actor.player != null && Actor.player.health > 0) {
            Actor.player.idle();
        }
        // resumeTrack names the track showNotify should start again, or -1.
        if (currentMusic != -1 && sound != null && sound.getState() == 0) {
            stopSound(currentMusic);
        }

        int resume;
        switch (currentMusic) {
            case 7:
                if (System.currentTimeMillis() < 3200L) {
                    resume = 7;
                    break;
                }
                // falls through
            case 8:
                if (System.currentTimeMillis() < 22500L) {
                    resume = 8;
                    break;
                }
                // falls through
            case 6:
                if (System.currentTimeMillis() < 4000L) {
                    resume = 6;
                    break;
                }
                // falls through
            default:
                resume = -1;
                break;
        }
        resumeTrack = resume;
    }

    /**
     * On return during play it opens the in-game menu through checkMenuKey(true), so play does not
     * resume by itself; on the sound choice screen it resets the cursor. resetView makes the next
     * updateView redraw the whole tile buffer.
     */
    protected final void showNotify() {
        if (screenState == 3) {
            checkMenuKey(true);
            menuCursor = 0;
        } else if (screenState != 9 && screenState == 10) {
            menuCursor = 0;
        }
        nextScreenMode = 3;

        paused = false;

        if (resumeTrack != -1) {
            playSound(resumeTrack);
            resumeTrack = -1;
        }

        resetView();
    }

    /**
     * Saves progress and the checkpoint only once a menu choice led into play (resumeFlag 0), then
     * calls GloftWWGU.quit().
     */
    private static void exitApp() {
        if (resumeFlag == 0) {
            storeProgress();
            persistSlots(true);
        }
        GloftWWGU.quit();
    }

    /**
     * Game thread: builds the CRC table, sets up FeatureGate and the small font, then loops one
     * frame at a time until screenState is -1, and on the way out saves like exitApp.
     */
    public final void run() {
        frameTick = 0;
        lastFrameMs = System.currentTimeMillis();

        // CRC-32 table for the PNG chunks built while loading a stage
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                // Each entry is the CRC of one byte after eight shift-and-xor steps, so crc32 can
                // then handle a byte with a single lookup.
                c = (c & 1) != 0 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
            }
            crcTable[n] = c;
        }
        // Passes the 128 by 128 screen size the rest of the drawing assumes.
        FeatureGate.init(GloftWWGU.instance, this, 128, 128);
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

        while (screenState != -1) {
            try {
                // No frame is requested while paused; showNotify clears the flag.
                if (paused) {
                    continue;
                }

                frameReady = true;
                frameTick++;
                repaint();

                // Waits until paint has started and cleared frameReady, so repaints cannot pile
                // up.
                while (frameReady) {
                    Thread.sleep(1L);
                }
                try {
                    Thread.sleep(1L);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // one frame every 125 ms
                while (lastFrameMs + 125L > System.currentTimeMillis()) {
                    try {
                        Thread.yield();
                    } catch (Exception ex) {
                    }
                }
                // dt is usually at least 125 ms. Time spent hidden also lands in dt, but
                // showNotify has already switched screen 3 to the in-game menu by then, so it is
                // not added to playTimeMs.
                long now = System.currentTimeMillis();
                int dt = (int) (now - lastFrameMs);
                elapsedMs += dt;
                lastFrameMs = now;
                if (screenState == 3) {
                    playTimeMs += dt;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (resumeFlag == 0) {
            storeProgress();
            persistSlots(true);
        }
    }

    /**
     * Each call first updates the current screen from this frame's keys and then draws it; both
     * parts switch on screenState, so a screen change made in the first part is drawn by the
     * second in the same call.
     */
    public final void paint(Graphics g) {
        // Cleared first so the game thread continues even when this paint returns early.
        frameReady = false;

        if (painting) {
            return;
        }

        painting = true;
        gfx = g;

        // Lowered here, once per frame, so an inputLock of n blocks the key callbacks for n
        // frames.
        if (inputLock > 0) {
            inputLock--;
        }

        // keys that went down since the last frame
        pressedKeys = ~heldKeys & currentKeys;
        // A key pressed and released between two frames is still in currentKeys, so it counts as
        // pressed for exactly one frame and releasedKeys then removes it. Example: a tap of key 5
        // sets bit 32 in currentKeys and releasedKeys; this frame pressedKeys has 32, the next
        // frame neither holds it.
        heldKeys = currentKeys;
        currentKeys &= ~releasedKeys;
        releasedKeys = 0;

        keyHoldTicks++;

        try {
            // frameCounter only drives blinking, so wrapping keeps it small without visible
            // effect.
            if (++frameCounter > 10000) {
                frameCounter = 0;
            }
            switch (screenState) {
                case -1:
                    exitApp();
                    break;

                case 0: // startup
                    // The logo shows on the frames with startupStep -1 through 21, 23 frames or
                    // about 2.9 s at 125 ms each, and the frame after does the heavy loading.
                    if (startupStep == -1) {
                        loadLogo();
                    } else if (startupStep > 21) {
                        musicCount = 9;
                        musicData = new byte[musicCount][];
                        // The /sound pack stays open after the loop; the next openResource closes
                        // it.
                        openResource("/sound", false);
                        for (int n = 0; n < musicCount; n++) {
                            musicData[n] = readResource(n);
                        }
                        System.gc();
                        currentMusic = -1;

                        if (fonts[0] == null) {
                            openResource("/font_spr", false);
                            fonts[0] = new Sprite(0);
                            fonts[0].load(readResource(0), 0);
                            closeResource();
                        }

                        // font refers to fonts[0]; every sprite-text call below depends on it.
                        font = fonts[0];

                        for (int j = 0; j < font.paletteCount; j++) {
                            font.initFrame(j, 0, -1, -1);
                        }

                        font.prepare();

                        logo = null;

                        // Switching to screen 10 before strings exist works because setScreen(10)
                        // only stores string indexes; strings is filled below, before this same
                        // paint draws the screen.
                        setScreen(10);
                        System.gc();

                        // Block 2 is read only for its first string, the credits; block 0 then
                        // replaces it and supplies strings 0 to 84.
                        loadText(2);

                        creditsText = (strings = loadStrings(0, 0))[0];
                        String version = GloftWWGU.instance.getAppProperty("MIDlet-Version");

                        // the version replaces the '^' marker
                        int caret;
                        // The character at caret is replaced by a space and the version: with
                        // "AB^CD" caret is 2 and the result is "AB " + version + "CD". Without a
                        // marker caret is 1, and a marker in the last place is moved back to
                        // length - 2.
                        if ((caret = creditsText.indexOf("^")) < 0) {
                            caret = 1;
                        }
                        if (caret >= creditsText.length() - 1) {
                            caret = creditsText.length() - 2;
                        }
                        String text = creditsText;
                        creditsText = text.substring(0, caret) + " " + version + text.substring(caret + 1);

                        strings = null;
                        loadText(0);
                        strings = loadStrings(0, 84);
                    }
                    startupStep++;
                    break;

                case 1:
                    clearKeys();
                    if (nextScreenMode != 0 && nextScreenMode != 3) {
                        if (isKeyPressed(16416)) {
                            setScreen(2);
                        }
                        resetLevelStats();
                        if (isKeyPressed(15700)) {
                            if (isKeyPressed(5140)) {
                                Sprite.page--;
                            }
                            if (isKeyPressed(10560)) {
                                Sprite.page++;
                            }
                            if (Sprite.page < 0) {
                                Sprite.page = 0;
                                break;
                            }
                            if (Sprite.page >= Sprite.pageCount) {
                                Sprite.page = Sprite.pageCount - 1;
                                break;
                            }
                            nextScreenMode = 1;
                        }
                        break;
                    }
                    if (isKeyPressed(-1)) {
                        nextScreenMode = 1;
                    }
                    break;

                case 2: // Start screen
                    if (transition < 100) { // the progress bar
                        loadStageStep(stage);
                        break;
                    }
                    // Loading ends at 100 and the next frame makes it 104, where startGame runs.
                    // startGame ends in loadLevel, which switches to screen 3 and sets transition
                    // to 57, so the += 4 below leaves 61 for the game's opening fade.
                    if (transition == 104) {
                        resetLevelStats();
                        startGame();
                    } else if (transition == 108) {
                        setScreen(3);
                        transition = 51;
                    }
                    transition += 4;
                    break;

                case 3: // Game loop
                    // checkMenuKey opens the in-game menu on the left soft key and returns true,
                    // which skips the rest of this frame's game update.
                    if (!checkMenuKey(false)) {
                        switch (cameraMode) {
                            // Mode 0 follows the target; passing Actor.moveTicks == 0 as still
                            // keeps the camera in place while moveTicks is 0.
                            case 0:
                                updateCamera(true);
                                moveCamera(true, Actor.moveTicks == 0);
                                break;
                            case 1: // camera driven by a script
                                camTargetX = fromFixed(scriptCamX);
                                camTargetY = fromFixed(scriptCamY);
                                moveCamera(false, false);
                                break;
                            case 2: // scroll mode
                                if (scrollSteps > 0) {
                                    scrollPosX += scrollStepX;
                                    scrollPosY += scrollStepY;
                                    scrollSteps--;
                                } else {
                                    setCameraMode(3);
                                }
                                // scrollPos is 16.16 fixed point, so >> 16 gives whole pixels;
                                // when the steps run out the camera switches to mode 3 and eases
                                // back to its target.
                                cameraX = scrollPosX >> 16;
                                cameraY = scrollPosY >> 16;
                                cameraX = (short) Math.min((mapCols << 3) - 128, cameraX); // right
                                cameraX = (short) Math.max(cameraX, 0); // left
                                cameraY = (short) Math.min((mapRows << 3) - 102, cameraY); // bottom
                                cameraY = (short) Math.max(cameraY, 0); // top
                                break;
                            // Mode 3 eases toward the target and hands over to mode 0 once both
                            // axes are within 1 pixel; loadLevel starts every level in this mode.
                            case 3:
                                updateCamera(true);
                                moveCamera(true, false);
                                if (Math.abs(camTargetX - cameraX) <= 1 && Math.abs(camTargetY - cameraY) <= 1) {
                                    setCameraMode(0);
                                }
                                break;
                            default:
                                break;
                        }

                        // Each shake frame adds random x jitter of up to 2 pixels each way (4
                        // while the player moves), y jitter of up to 2 only while moving, and a
                        // vertical offset from a sine stepped 90 degrees per frame that shrinks
                        // linearly; the result is clamped to the map like the camera modes.
                        if (shaking) {
                            int extra = 0;
                            if (Actor.isMoving()) {
                                extra = 2;
                            }
                            int angle = 90 * shakeStep % 360;
                            if (angle < 0) {
                                angle += 360;
                            }
                            int amount = angle <= 90 ? sinFixed(angle)
                                    : angle <= 180 ? sinFixed(180 - angle)
                                    : angle <= 270 ? -sinFixed(angle - 180) : -sinFixed(360 - angle);
                            // Example with shakeLength 8: step 1 gives angle 90 and amount 256, so
                            // offset = (5 * 7 * 256 >> 8) / 8 = 4 pixels; steps 2 and 4 give 0 and
                            // step 3 gives -3.
                            int offset = (5 * (shakeLength - shakeStep) * amount >> 8) / shakeLength;
                            cameraX += randomRange(-(extra + 2), extra + 2);
                            cameraY = offset + cameraY + randomRange(-(extra + 0), extra + 0);
                            if (cameraX < 0) {
                                cameraX = 0;
                            } else if (cameraX > (mapCols << 3) - 128) {
                                cameraX = (mapCols << 3) - 128;
                            }

                            if (cameraY < 0) {
                                cameraY = 0;
                            } else if (cameraY > (mapRows << 3) - 102) {
                                cameraY = (mapRows << 3) - 102;
                            }

                            if (++shakeStep > shakeLength) {
                                shakeStep = 0;
                                shakeLength = 0;
                                shaking = false;
                            }
                        }

                        // Same 8.8 fixed point as actor positions: cameraX 200 gives 51200 on the
                        // left and (200 + 128) * 256 = 83968 on the right.
                        viewRect[0] = cameraX << 8;
                        viewRect[1] = cameraY << 8;
                        viewRect[2] = cameraX + 128 << 8;
                        viewRect[3] = cameraY + 102 << 8;

                        cameraBox[0] = cameraX - 20 << 8;
                        cameraBox[1] = cameraY - 20 << 8;
                        cameraBox[2] = cameraX + 128 + 20 << 8;
                        cameraBox[3] = cameraY + 128 + 20 << 8;

                        // Both counters drop once per game frame; when noiseTicks runs out the
                        // noise position and source are forgotten.
                        Actor.alertTimer = Actor.alertTimer > 0 ? --Actor.alertTimer : 0;

                        if (--Actor.noiseTicks <= 0) {
                            Actor.noiseTicks = 0;
                            Actor.noisePosition = null;
                            Actor.noiseSource = null;
                        }
                        // Brings the wrapping tile buffer up to date for the new camera position
                        // before anything is drawn.
                        updateView(cameraX, cameraY, null);

                        // During the opening fade the bars shrink 5 pixels per frame and all input
                        // is discarded, so keys pressed during the fade do nothing.
                        if (transition > 0) {
                            transition -= 5;
                            resetInput(0);
                        }
                        if (scriptActive) {
                            runScript(false);
                        }

                        // Actors pause while a message or objective popup is open unless
                        // Actor.forceUpdate is set. A pending level intro goes first: it switches
                        // to screen 24 with transition 128 instead of updating actors.
                        if (!messageActive && !objectivePopup || Actor.forceUpdate) {
                            if (levelIntroPending) {
                                transition = 128;
                                setScreen(24);
                            } else {
                                Actor.updateActors();
                            }
                        }

                        // The wanderer check runs only once the view's right edge passes the
                        // leftmost path point's x and its top is above the lowest path point's y.
                        if (viewRect[2] >> 8 > pathMinX && viewRect[1] >> 8 < pathMaxY) {
                            Actor.updateWanderer();
                        }

                        // The bar loses 2 pixels every 11 frames; falling below 0 costs one combo
                        // point and refills it to 44. From 44 that is 23 losses, 253 frames or
                        // about 32 s per point.
                        if (comboHeat > 0) {
                            if (++comboBarTicks > 10) {
                                comboBarTicks = 0;
                                comboBarWidth -= 2;
                            }
                            if (comboBarWidth < 0) {
                                if (--comboHeat < 0) {
                                    comboHeat = 0;
                                }
                                comboBarWidth = 44;
                            }
                        }

                        if (stage == 3 && lastAutosave + 10000L < System.currentTimeMillis()) {
                            lastAutosave = System.currentTimeMillis();
                        }
                    }
                    break;

                case 4: // game over menu
                    // While the closing bars run, keys are cleared so the menu cannot be used
                    // before it appears; the game over track starts once.
                    if (transition > 0) {
                        if (soundOn && pendingGameOverSound) {
                            playSound(7);
                            pendingGameOverSound = false;
                        }
                        clearKeys();
                        break;
                    }
                    switch (readKeyAction(menuItems.length)) {
                        case 49184: // Select
                            if (soundOn) {
                                playSound(3); // menu
                            }
                            switch (menuCursor) {
                                case 0: // continue from the saved state
                                    clearKeys();
                                    msgFirstLine = -1;
                                    msgLastLine = -1;
                                    comboHeat = 0;
                                    followLocked = false;
                                    // Reloads the level and applies the checkpoint; if it holds
                                    // only -9999 entries the level starts fresh.
                                    loadLevel(saveSlots);

                                    // The tutorial stays on in stage 0 until two objectives are
                                    // done.
                                    if (stage == 0 && objectivesDone < 2) {
                                        Actor.tutorialActive = true;
                                    } else {
                                        Actor.tutorialActive = false;
                                    }

                                    // Each retry lowers the attempt part of computeScore by 50.
                                    attempts++;
                                    break;
                                case 1:
                                    clearKeys();
                                    startMenuAction(0);
                                    break;
                                case 2:
                                    startMenuAction(1);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;

                case 5: // stage finished
                    if (soundOn && pendingResultSound) {
                        playSound(6);
                        pendingResultSound = false;
                    }
                    if (transition > 0) {
                        clearKeys();
                        break;
                    }
                    // Finishing stage 0 unloads it and loads stage 1 through screen 2; finishing
                    // any later stage ends at screen 20.
                    if (stage <= 0) {
                        clearKeys();
                        unloadStage();
                        transition = 0;
                        if (++stage >= 2) {
                            setScreen(20);
                            break;
                        }
                        setScreen(2);
                        break;
                    }
                    setScreen(20);
                    unloadStage();
                    break;

                // Score screen: the timer climbs to at most 50 while drawScoreScreen reads it, and
                // drawScoreScreen itself leaves once it passes 35.
                case 6:
                    if (soundOn && pendingSound) {
                        playSound(6);
                        pendingSound = false;
                    }

                    // Cleared even with sound off, so the jingle cannot play later.
                    if (pendingSound) {
                        pendingSound = false;
                    }

                    if (screenTimer < 50) {
                        screenTimer++;
                    }

                    if (transition > 0) {
                        clearKeys();
                    }
                    break;

                // Only stages up to progress can be chosen; the chosen cursor becomes the stage to
                // load, and the right soft key returns to the main menu.
                case 7: // stage selection
                    switch (readKeyAction(progress + 1)) {
                        case 49184:
                            if (soundOn) {
                                playSound(3);
                            }
                            stage = menuCursor;
                            setScreen(2);
                            break;
                        case 65536:
                            setScreen(12);
                            break;
                        default:
                            break;
                    }
                    break;

                case 9: // in-game menu
                    switch (readKeyAction(subMenuIds.length)) {
                        case 49184:
                            // Entry 2 toggles sound, so no click is played for it.
                            if (soundOn && menuCursor != 2) {
                                playSound(3); // menu
                            }
                            switch (menuCursor) {
                                case 0:
                                    closeMenu();
                                    break;
                                case 1:
                                    startMenuAction(0);
                                    break;
                                case 2: // sound
                                    clearKeys();
                                    // Turning sound off stops the current track; turning it on
                                    // plays track 0.
                                    if (!(soundOn = !soundOn)) {
                                        stopSound(currentMusic);
                                    } else {
                                        playSound(0);
                                    }
                                    // drawMenu shows soundLabel in place of the sound entry's
                                    // text, so it carries the new state.
                                    soundLabel = strings[6] + ": " + (soundOn ? strings[22] : strings[23]);
                                    break;
                                case 3: // objective
                                    setScreen(23);
                                    break;
                                case 4:
                                    setScreen(18);
                                    break;
                                case 5:
                                    startMenuAction(1);
                                    break;
                                case 6:
                                    startMenuAction(2);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 65536: // RSK
                            closeMenu();
                            break;
                        default:
                            break;
                    }
                    break;

                case 10: // music setting on/off
                    readKeyAction(soundMenuIds.length);
                    // Waits for key 5 (mask 32) or a 49184 key; until then only the cursor moves.
                    if (!isKeyPressed(32) && !isKeyPressed(49184)) {
                        break;
                    }
                    // The stored progress and checkpoint are read only now, and the sound choice
                    // then overrides the stored setting.
                    loadProgress();
                    loadSlots();
                    switch (menuCursor) {
                        case 0:
                            soundOn = true;
                            playSound(8);
                            break;
                        case 1:
                            soundOn = false;
                            break;
                        default:
                            break;
                    }
                    setScreen(11);
                    break;

                case 11: // welcome
                    if (!isKeyPressed(32) && !isKeyPressed(16384)) {
                        break;
                    }
                    setScreen(12);
                    break;

                case 12: { // main menu
                    int key;
                    // Any key action is compared with the next cheat step: a match advances
                    // inputCount and anything else restarts it, while frames with no key action
                    // (0) leave it alone.
                    if ((key = readKeyAction(mainMenuIds.length)) != 0 && inputCount < 8) {
                        if (cheatCodes[inputCount] == key) {
                            inputCount++;
                        } else {
                            inputCount = 0;
                        }
                    }
                    // the full key sequence unlocks every stage
                    if (inputCount == 8) {
                        progress = 4;
                        inputCount = 0;
                    }

                    switch (key) {
                        case 49184: // Select
                            if (soundOn) {
                                playSound(3);
                            }

                            switch (menuCursor) {
                                case 0: // continue
                                    resumeRequested = true;
                                    resumeFlag = 0;
                                    // With a saved stage it goes straight to loading it, and
                                    // resumeRequested makes startGame apply the checkpoint;
                                    // without one it opens the stage select.
                                    if (savedStage >= 0) {
                                        stage = savedStage;
                                        setScreen(2);
                                        break;
                                    }
                                    setScreen(7);
                                    break;

                                case 1: // new game
                                    // resumeRequested stays false, so startGame wipes the
                                    // checkpoint and starts stage 0 fresh.
                                    newGameStarted = true;
                                    stage = 0;
                                    resumeFlag = 0;
                                    setScreen(2);
                                    break;

                                case 2:
                                    // With nothing saved and no progress this entry starts stage 0
                                    // directly; otherwise it asks first through warning action 4,
                                    // which resets progress.
                                    if (savedStage < 0 && progress <= 0) {
                                        progress = 0;
                                        stage = 0;
                                        resumeFlag = 0;
                                        setScreen(2);
                                        break;
                                    }
                                    startMenuAction(4);
                                    break;

                                case 3: // toggle sound
                                    clearKeys();
                                    // Same toggle as in the in-game menu, except that turning
                                    // sound on plays track 8.
                                    if (!(soundOn = !soundOn)) {
                                        stopSound(currentMusic);
                                    } else {
                                        playSound(8); // music
                                    }
                                    soundLabel = strings[6] + ": " + (soundOn ? strings[22] : strings[23]);
                                    break;

                                case 4:
                                    setScreen(14);
                                    break;

                                case 5:
                                    setScreen(17);
                                    break;

                                case 6: // credits
                                    setScreen(16);
                                    break;

                                case 7: // exit
                                    startMenuAction(3);
                                    break;

                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }

                case 14: { // activation
                    // Maps this frame's key group to the code FeatureGate.handleKey expects, 0
                    // when none was pressed. When handleKey returns true the main menu comes back
                    // with the title sprite loaded and menu music queued.
                    int code = 0;
                    if (isKeyPressed(49184)) {
                        code = 25;
                    } else if (isKeyPressed(65536)) {
                        code = 26;
                    } else if (isKeyPressed(1028)) {
                        code = 21;
                    } else if (isKeyPressed(2304)) {
                        code = 32;
                    } else if (isKeyPressed(4112)) {
                        code = 23;
                    } else if (isKeyPressed(8256)) {
                        code = 24;
                    }
                    if (FeatureGate.handleKey(code)) {
                        if (titleSprite == null) {
                            loadTitleSprite(0, true);
                        }
                        playMenuMusic = true;
                        setScreen(12);
                    }
                    break;
                }

                case 16: // Credits menu
                    // RSK
                    if (isKeyPressed(65536)) {
                        // Leaving resets the page so the next paginated screen starts at page 0.
                        setScreen(12);
                        Sprite.page = 0;
                    }
                    // previous page
                    if (Sprite.page != 0 && isKeyPressed(4112)) {
                        Sprite.page--;
                    }
                    // next page
                    if (Sprite.page != Sprite.pageCount - 1 && isKeyPressed(8256)) {
                        Sprite.page++;
                    }
                    break;

                case 17:
                    // RSK
                    if (isKeyPressed(65536)) {
                        setScreen(12);
                    }
                    break;

                case 18:
                    // RSK
                    if (isKeyPressed(65536)) {
                        setScreen(9);
                    }
                    break;

                case 19: // warning
                    // RSK
                    if (isKeyPressed(65536)) {
                        clearKeys();
                        switch (menuAction) {
                            case 3:
                                menuCursor = 2;
                                break;
                            case 4:
                                menuCursor = 2;
                                break;
                            default:
                                break;
                        }
                        setScreen(previousScreen);
                        break;
                    }
                    // LSK
                    if (isKeyPressed(32768)) {
                        // Confirming with the left soft key clears keys and carries out
                        // menuAction.
                        clearKeys();

                        switch (menuAction) {
                            case 0: // restart the stage
                                Actor.reloadMarker = null;
                                // The level is rebuilt from its records, then the checkpoint is
                                // wiped: storeSlots with saveSlots null writes saveSize entries of
                                // -9999.
                                loadLevel(null);
                                saveSlots = null;
                                storeSlots();

                                killCount = 0;
                                silentKills = 0;
                                attempts = 0;
                                playTimeMs = 0L;
                                objectivesDone = 0;
                                score = 0;
                                Actor.carrying = false;
                                Actor.carriedId = -1;
                                comboHeat = 0;
                                followLocked = false;
                                objectivePopup = false;
                                introTextId = -1;
                                // The same resets as resetLevelStats, plus followLocked, the
                                // tutorial flag and any open message.
                                currentObjective = stage == 0 ? 64 : 71;
                                newObjectiveId = 0;
                                Actor.tutorialActive = stage == 0;

                                if (messageActive) {
                                    messageActive = false;
                                    msgFirstLine = -1;
                                    msgLastLine = -1;
                                    msgLine = 0;
                                    msgRefresh = true;
                                }

                                hintPending = false;
                                msgRedraw = true;
                                break;

                            case 1: // back to the main menu
                                // The checkpoint is saved before unloadStage drops it, so continue
                                // can resume this stage later.
                                storeSlots();
                                unloadStage();
                                transition = 0;
                                menuCursor = 0;
                                playMenuMusic = true;
                                loadTitleSprite(0, true);
                                setScreen(12);
                                break;

                            case 2:
                                exitApp();
                                break;

                            case 3: // exit
                                exitApp();
                                break;

                            case 4: // start over
                                // Resets progress and the saved stage, wipes the stored checkpoint
                                // and loads stage 0.
                                resumeFlag = 0;
                                progress = 0;
                                stage = 0;
                                savedStage = -1;
                                loadTitleSprite(0, true);
                                saveSlots = null;
                                storeSlots();

                                setScreen(2);
                                break;

                            default:
                                break;
                        }
                    }
                    break;

                // On a 49184 key it goes on to screen 21, which leads to activation, when
                // FeatureGate is available, and to the credits otherwise.
                case 20:
                    // Select
                    if (isKeyPressed(49184)) {
                        if (FeatureGate.isAvailable()) {
                            setScreen(21);
                            break;
                        }
                        loadTitleSprite(0, true);
                        setScreen(16);
                    }
                    break;

                case 21:
                    // Select
                    if (isKeyPressed(49184)) {
                        setScreen(14); // goes to activation screen
                    }
                    break;

                case 23: // objective
                    // RSK
                    if (isKeyPressed(65536)) {
                        setScreen(9);
                    }
                    break;

                // Level intro: track 5 starts when the timer reaches 20, and drawLevelIntro
                // switches to play once the timer passes 40.
                case 24:
                    if (soundOn && screenTimer == 20) {
                        playSound(5);
                    }
                    if (levelIntroPending) {
                        levelIntroPending = false;
                    }
                    if (screenTimer < 60) {
                        screenTimer++;
                    }
                    if (transition > 0) {
                        clearKeys();
                    }
                    break;

                default:
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Drawing: each case draws the screen the update above left in screenState.
        switch (screenState) {
            case 0:
                clearScreen(0);

                if (logo != null) {
                    // Centred using anchor 20, the MIDP TOP | LEFT.
                    gfx.drawImage(logo, (128 - logo.getWidth()) / 2, (128 - logo.getHeight()) / 2, 20);
                }

                drawSoftKeys(gfx);
                break;

            case 2: {
                clearScreen(0);

                // stage titles
                Graphics g2 = gfx;
                g2.setColor(16711680);
                int stageNumber = 1 + stage;
                g2.setFont(smallFont);
                // Stage name in red in the system font, centred on the 128-pixel screen at y 12.
                g2.drawString(strings[stageNameIds[stageNumber - 1]],
                        (128 - smallFont.stringWidth(strings[stageNameIds[stageNumber - 1]])) / 2, 12, 0);

                // titleX drops by one each frame from the 79 set by setScreen(2), so the title
                // scrolls left while loading.
                font.drawString(gfx, stageTitle, titleX--, 35, 17);
                font.setLineSpacing(2);
                font.drawLines(gfx, stageText, 64, 50, 17);

                nextScreenMode = 0;

                gfx.setClip(0, 0, 128, 128);
                drawBackdrop(gfx, 40);

                // loading bar
                gfx.setClip(29, 118, 70, 7);
                int color = gfx.getColor();
                gfx.setColor(15238445);
                gfx.drawRect(29, 118, 70, 6);
                gfx.setColor(9521944);
                gfx.drawRect(29, 119, 70, 4);
                gfx.setColor(5506052);
                gfx.drawRect(29, 120, 70, 2);
                gfx.setColor(16573580);
                // The fill grows with loading progress: 68 * transition / 104 pixels, so 52 gives
                // 34 and 100 gives 65.
                gfx.drawLine(30, 121, 30 + 68 * transition / 104, 121);

                font.drawString(gfx, strings[0], 64, 116, 17);

                gfx.setColor(color);

                drawSoftKeys(gfx);
                break;
            }

            case 3: {
                // Play area: rows 13 to 114, leaving 13-pixel HUD strips at top and bottom; world
                // y maps to screen y - cameraY + 13.
                gfx.setClip(0, 13, 128, 102);
                clipRect(0, 13, 128, 102);

                drawBackground();

                gfx.setClip(0, 13, 128, 102);

                // Aim line from the cursor to the focus actor, positions converted from 8.8 world
                // to screen coordinates.
                if (Actor.cursorVisible && Actor.aimMode) {
                    int x1 = (Actor.cursor.position[0] >> 8) - cameraX;
                    int y1 = (Actor.cursor.position[1] >> 8) - (cameraY - 13);
                    int x2 = (Actor.focusActor.position[0] >> 8) - cameraX;
                    int y2 = (Actor.focusActor.position[1] >> 8) - (cameraY - 13);
                    gfx.setClip(0, 13, 128, 102);
                    gfx.setColor(65280);
                    drawDashedLine(gfx, x1, y1, x2, y2);
                }

                // Using cameraY - 13 as the origin shifts actors down past the top HUD strip.
                Actor.drawActors(gfx, cameraX, cameraY - 13);

                if (Actor.cursorVisible) {
                    Actor.cursor.drawAtCamera();
                }

                if (Actor.aimBlocked && Actor.player.grenadeStats[1] > 0) {
                    Actor.targetCursor.drawAtCamera();
                }

                Actor.drawIndicator(gfx);

                // the blinking "0" key hint above the hideout in reach
                if (hideHintShown) {
                    // Drawn 18 pixels above the actor indexed by carriedId; it shows on 3 frames
                    // out of every 8 (frameCounter % 8 of 5, 6 or 7).
                    int x = (Actor.actorsById[Actor.carriedId].position[0] >> 8) - cameraX;
                    int y = (Actor.actorsById[Actor.carriedId].position[1] >> 8) - cameraY - 18;

                    if (frameCounter % 8 > 4) {
                        gfx.setClip(x, y, 5, 7);
                        gfx.setColor(16777215);
                        gfx.fillRect(x, y, 5, 7);
                        font.setPalette(1);
                        font.drawString(gfx, "0", x + 1, y + 6, 0);
                        font.setPalette(0);
                    }
                }

                // While fadeOut is on, this branch replaces the HUD for the frame: it redraws the
                // background, draws closing bars of height transition and lowers transition by 5,
                // turning fadeOut off once transition reaches 0.
                if (fadeOut && messageActive) {
                    if (transition <= 0) {
                        fadeOut = false;
                        break;
                    }
                    Graphics g2 = gfx;

                    drawBackground();

                    if (transition > 0) {
                        g2.setClip(0, 0, 128, transition);
                        g2.setColor(0);
                        g2.fillRect(0, 0, 128, transition);
                        g2.setClip(0, 128 - transition, 128, transition);
                        g2.fillRect(0, 128 - transition, 128, transition);
                    }
                    transition -= 5;
                    break;
                }

                // First frame of play after setScreen(3): clears the screen and draws the bottom
                // bar once.
                if (redrawBar) {
                    Graphics g2 = gfx;
                    clearScreen(0);

                    g2.setClip(0, 115, 128, 12);
                    g2.setColor(0);
                    g2.fillRect(0, 115, 128, 12);
                    clipRect(0, 0, 128, 128);
                    sprites[6].drawFrame(g2, 4, 123, 128, 0, 0, 0);

                    redrawBar = false;
                    clipRect(0, 13, 128, 102);
                }

                // Labelled so the back key in a message can leave the HUD block early with break
                // drawHud.
                drawHud:
                {
                    if (transition <= 0) {
                        Graphics g2 = gfx;
                        if (!levelIntroPending) {
                            if (messageActive) {
                                int lastLine = msgLastLine;
                                int speakerA = msgSpeakerA;
                                int speakerB = msgSpeakerB;

                                setSoftKeys(24, 27);
                                gfx.setClip(0, 0, 128, 128);

                                // Lines remain while msgLine is at most msgLastLine; the box shows
                                // one page of the wrapped line, and past the last line the
                                // conversation closes.
                                if (msgLine < lastLine + 1) {
                                    setSoftKeys(-1, -1);

                                    if (msgRefresh) {
                                        // Rewrapped only when msgRefresh is set, so the pagination
                                        // and Sprite.page survive between frames.
                                        Sprite.paginate(msgText = font.wrap(stageStrings[msgLine], 108), 2);
                                        msgRefresh = false;
                                    }

                                    // Name tag width: 64 pixels, 104 for speaker string 72 and 74
                                    // for 71 or 73.
                                    if (msgSpeaker != -1) {
                                        int wide = 64;
                                        if (msgSpeaker == 72) {
                                            wide += 40;
                                        } else if (msgSpeaker == 71 || msgSpeaker == 73) {
                                            wide += 10;
                                        }

                                        gfx.setColor(0);
                                        gfx.fillRect(0, 76, wide, 9);

                                        font.drawString(gfx, strings[msgSpeaker], 5, 83, 0);
                                    }

                                    gfx.setColor(11687205);
                                    gfx.fillRect(0, 85, 128, 30);
                                    font.drawPage(gfx, msgText, Sprite.page, 2, 95, 0);

                                    // Arrow for next page
                                    if (frameCounter % 10 > 5) {
                                        gfx.setColor(0);
                                        gfx.fillRect(122, 107, 5, 7);
                                        font.drawString(gfx, "5", 123, 113, 0);
                                    }
                                } else {
                                    msgLine = 0;
                                    msgRefresh = true;
                                    messageActive = false;
                                    setSoftKeys(-1, -1);
                                }

                                // Key 5 or a 49184 key turns the page; after the last page the
                                // next line starts, paginated afresh, and the speaker swaps. The
                                // back key jumps past msgLastLine so the next frame closes the
                                // box.
                                if (!isKeyPressed(32) && !isKeyPressed(49184)) {
                                    // BACK KEY
                                    if (isKeyPressed(65536)) {
                                        if (soundOn) {
                                            playSound(3); // menu
                                        }
                                        msgLine = lastLine + 1;
                                        break drawHud;
                                    }
                                } else if (++Sprite.page >= Sprite.pageCount) {
                                    msgRefresh = true;
                                    msgLine++;
                                    msgSpeaker = speakerA + speakerB - msgSpeaker;
                                }

                                if (msgRedraw) {
                                    gfx.setColor(0);
                                    gfx.fillRect(0, 0, 128, 13);
                                    gfx.fillRect(0, 115, 128, 13);

                                    sprites[6].drawFrame(gfx, 6, 114, 117, 0, 0, 24);
                                    sprites[6].drawFrame(gfx, 4, 2, 113, 0, 0, 20);

                                    msgRedraw = false;
                                }
                            } else if (!messageActive && objectivePopup) {
                                // Objective popup: shows stageStrings[newObjectiveId] until key 5
                                // or a 49184 key, then makes it the current objective, or
                                // introTextId when newObjectiveId is 0 and introTextId is set.
                                Graphics g3 = gfx;
                                String text = stageStrings[newObjectiveId];

                                setSoftKeys(-1, -1);
                                gfx.setClip(0, 0, 128, 128);

                                gfx.setColor(0);
                                gfx.fillRect(0, 0, 128, 13);
                                gfx.fillRect(0, 115, 128, 13);

                                sprites[6].drawFrame(gfx, 4, 2, 113, 0, 0, 20);

                                g3.setColor(11687205);
                                g3.fillRect(0, 45, 128, 25);

                                String wrapped = font.wrap(text, 118);
                                font.drawLines(g3, wrapped, 64, 55, 17);

                                // Arrow for next page
                                if (frameCounter % 10 > 5) {
                                    gfx.setColor(0);
                                    gfx.fillRect(120, 62, 5, 7);
                                    font.drawString(gfx, "5", 121, 68, 0);
                                }

                                if (isKeyPressed(32) || isKeyPressed(49184)) {
                                    objectivePopup = false;
                                    currentObjective = newObjectiveId != 0 ? newObjectiveId
                                            : introTextId != -1 ? introTextId : currentObjective;
                                }
                            } else {
                                // Stage 0 hints: with no objective done, the key pad drawing shows
                                // above the focus actor while hintTimer is 11 to 29, and with
                                // hintPending strings[84] shows while it is 53 to 71, after which
                                // hintPending clears.
                                g2.setClip(0, 0, 128, 128);

                                // tutorial key hint
                                if (stage == 0 && objectivesDone == 0 && !messageActive && !followLocked) {
                                    if (hintTimer < 50) {
                                        hintTimer++;
                                    }
                                    if (hintTimer > 10 && hintTimer < 30) {
                                        drawDpad((Actor.focusActor.position[0] >> 8) - cameraX,
                                                (Actor.focusActor.position[1] >> 8) - cameraY - 6 - 20);
                                    }
                                }
                                if (stage == 0 && objectivesDone == 0 && hintPending && !messageActive) {
                                    if (hintTimer < 80) {
                                        hintTimer++;
                                    }
                                    if (hintTimer > 52 && hintTimer < 72) {
                                        g2.setClip(0, 45, 128, 35);
                                        g2.setColor(11687205);
                                        g2.fillRect(0, 45, 128, 35);

                                        String hint = font.wrap(strings[84], 118);
                                        font.drawString(g2, hint, 64, 57, 17);
                                    }
                                    if (hintTimer > 72) {
                                        hintPending = false;
                                    }
                                } else if (stage == 3) {
                                    sprites[10].drawAnim(g2, 0, 0, 69, 94, 1, 0, 0);
                                }

                                // Top and bottom HUD strips with the colour ramp drawFade paints.
                                drawFade(gfx, 0, 0, 128, 13, 5571845, 13537365, false, -1);
                                drawFade(gfx, 0, 115, 128, 13, 5571845, 13537365, false, -1);

                                if (stage == 0 && Actor.tutorialActive) {
                                    sprites[6].drawFrame(gfx, 13, 113, 115, 0, 0, 24);
                                } else {
                                    sprites[6].drawFrame(gfx, 5, 113, 115, 0, 0, 24);
                                }

                                // Health bar
                                sprites[6].drawFrame(gfx, 4, 2, 113, 0, 0, 20);

                                // HUD pieces at fixed places: money, combo hearts, the combo bar
                                // while heat is above 0, and the radar dot toward the indicator.
                                drawCoinCount(106, 10);
                                drawHearts(10, 4);
                                if (comboHeat > 0) {
                                    drawComboBar();
                                }
                                drawRadar();

                                g2.setClip(0, 0, 128, 128);

                                g2.setColor(16777215);
                                g2.fillRect(39, 119, 39, 5);
                                g2.setColor(0);
                                g2.drawRect(39, 119, 39, 5);
                                // Health bar: 38 * health / healthCaps[1] pixels, so 50 of 100
                                // gives 19.
                                if (Actor.focusActor.health != 0) {
                                    g2.setColor(16711680);
                                    g2.fillRect(40, 120, 38 * Actor.focusActor.health / Actor.healthCaps[1], 4);
                                }

                                if (stage != 0 || !Actor.tutorialActive) {
                                    // Shows the player's attackStats[1], hidden during the stage 0
                                    // tutorial.
                                    font.drawString(g2, Actor.player.attackStats[1] + "", 118, 124, 20);
                                }

                                // blinkStart is set to now minus blinkCount each frame, so the
                                // banner stays while the gap since the previous frame plus
                                // blinkCount stays under 150 ms; with frames exactly 125 ms apart
                                // it shows for 26 frames, then the flag clears.
                                if (flashMessage) {
                                    if (blinkCount == 0) {
                                        blinkStart = System.currentTimeMillis();
                                    }
                                    if (blinkStart + 150L > System.currentTimeMillis()) {
                                        blinkStart = System.currentTimeMillis() - blinkCount;
                                        blinkCount++;

                                        g2.setClip(0, 0, 128, 14);
                                        g2.setColor(255);
                                        g2.fillRect(0, 0, 128, 14);
                                        font.drawString(g2, strings[63], 15, 10, 0);
                                    } else {
                                        flashMessage = false;
                                        blinkCount = 0;
                                    }
                                }

                                // --touchTimer == 0 fires on the frame it runs out; a target that
                                // died sets it to 1 so that happens on the next frame.
                                if (--touchTimer == 0) {
                                    highlightIndex = -1;
                                    highlightTarget = -1;
                                }

                                if (highlightTarget > 0 && (Actor.actorsById[highlightTarget] == null
                                        || Actor.actorsById[highlightTarget].health <= 0)) {
                                    touchTimer = 1;
                                }

                                if (touchTimer > 0) {
                                    g2.setClip(0, 0, 128, 20);
                                    if (touchTimer <= 0) {
                                        g2.setColor(0);
                                        g2.fillRect(0, 0, 128, 20);
                                        g2.setColor(8713708);
                                        g2.drawRect(0, 0, 127, 19);
                                    } else {
                                        g2.setColor(255);
                                        g2.fillRect(0, 0, 128, 20);
                                    }

                                    clipRect(0, 0, 128, 20);
                                }

                                // reset clip
                                clipRect(0, 13, 128, 102);
                            }
                        }
                    }
                }

                // Opening or closing bars of height transition over the whole screen; the clip
                // then goes back to the play area.
                if (transition > 0) {
                    gfx.setClip(0, 0, 128, 128);
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, 128, transition);
                    gfx.fillRect(0, 128 - transition, 128, transition);
                    gfx.setClip(0, 13, 128, 102);
                }

                drawSoftKeys(gfx);
                break;
            }

            case 4:
                drawGameOverMenu(gfx);
                drawSoftKeys(gfx);
                break;
            case 5:
                drawLevelComplete(gfx);
                drawSoftKeys(gfx);
                break;
            case 6:
                drawScoreScreen(gfx);
                drawSoftKeys(gfx);
                break;
            case 7:
                drawMenuBackdrop();
                nextScreenMode = 0;
                // Lists progress + 1 stage names with a 90-pixel selection bar.
                drawMenu(gfx, stageNameIds, progress + 1, menuCursor, 64, menuY, 15, 90);
                drawSoftKeys(gfx);
                break;
            case 9: // in-game menu
                drawMenuBg();
                nextScreenMode = 0;
                drawMenu(gfx, subMenuIds, subMenuIds.length, menuCursor, 64, subMenuY, 12, 80);

                gfx.setClip(0, 13, 128, 147);
                gfx.setClip(0, 0, 128, 128);

                drawSoftKeys(gfx);
                break;
            case 10:
                // Loads the title sprite and the menu backdrop sprite from /mm on first use; later
                // frames find them already loaded.
                loadTitleSprite(0, true);
                if (mmSprite == null) {
                    mmSprite = null;
                    openResource("/mm", false);
                    (mmSprite = new Sprite()).loadSprite(readResource(2), 0, 0);
                    closeResource();
                    mmSprite.setPalette(0);
                    if (mmSprite.frameData != null) {
                        mmSprite.initFrame(0, 0, -1, -1);
                        mmSprite.prepare();
                    }
                }

                drawMenuBackdrop();

                gfx.setColor(16777215);

                clipRect(0, 0, 128, 128);

                drawMenu(gfx, soundMenuIds, soundMenuIds.length, menuCursor, 64, 64, 15, 90);
                font.drawString(gfx, strings[1], 64, 48, 17);

                drawSoftKeys(gfx);
                break;
            case 11:
                drawTitleScreen(gfx, 0);

                nextScreenMode = 0;

                if (frameCounter % 10 > 5) {
                    font.drawString(gfx, strings[62], 64, 103, 17);
                }
                drawSoftKeys(gfx);
                break;
            case 12: { // main menu
                drawMenuBackdrop();

                nextScreenMode = 0;

                // The vertical centring counts only visible entries: 8 gives top (120 - 84) / 2 -
                // 4 = 14, and 7 without FeatureGate gives 20. drawMenu still gets the full count
                // and skips hidden entries itself.
                int length = mainMenuIds.length;
                if (!FeatureGate.isAvailable()) {
                    length--;
                }
                int top = (120 - 12 * (length - 1)) / 2 - 4;
                drawMenu(gfx, mainMenuIds, mainMenuIds.length, menuCursor, 64, top, 12, 95);

                // blinking icon next to the activation entry
                if (activationSeen == 0 && FeatureGate.isAvailable()) {
                    // Blinks on even frameTick values until the activation screen has been seen
                    // once.
                    if (frameTick % 2 == 0) {
                        activationSprite.drawFrame(gfx, 0, 112, menuIconY, 0, 0, 4);
                    }
                }

                drawSoftKeys(gfx);
                break;
            }
            case 14: // activation
                FeatureGate.paint(gfx);
                drawSoftKeys(gfx);
                break;
            case 16: // credits menu
                drawCredits(gfx);
                drawSoftKeys(gfx);
                break;
            case 17:
                drawHelp(gfx, true);
                drawSoftKeys(gfx);
                break;
            case 18:
                drawHelp(gfx, false);
                drawSoftKeys(gfx);
                break;
            case 19: // warning screen
                // The backdrop depends on where the warning came from: the in-game menu redrawn,
                // the title screen for the main menu, or black for game over.
                if (previousScreen != 12 && previousScreen != 4) {
                    gfx.setColor(0);
                    gfx.fillRect(5, 116, 118, 9);

                    clearBottomBar(gfx);
                    drawMenuBg();
                    drawMenu(gfx, subMenuIds, subMenuIds.length, menuCursor, 64, subMenuY, 12, 80);
                    nextScreenMode = 0;
                } else if (previousScreen == 12) {
                    drawTitleScreen(gfx, 0);
                } else {
                    clearScreen(0);
                }
                gfx.setColor(0);

                gfx.setClip(4, 44, 122, 42);
                gfx.fillRect(4, 44, 120, 40);
                gfx.setColor(8713708);
                gfx.drawRect(4, 44, 120, 40);
                font.setPalette(0);
                // Main menu warnings show strings[57] except for the exit entry (cursor 7), which
                // uses strings[51] like the other screens.
                if (previousScreen == 12 && menuCursor != 7) {
                    font.drawLines(gfx, strings[57], 64, 68, 3);
                } else {
                    font.drawLines(gfx, strings[51], 64, 68, 3);
                }
                clearBottomBar(gfx);
                drawSoftKeys(gfx);
                break;
            case 20:
                gfx.setColor(0);
                gfx.fillRect(0, 0, 128, 128);
                font.drawLines(gfx, strings[52], 64, 68, 3);
                drawSoftKeys(gfx);
                break;
            case 21:
                gfx.setColor(0);
                gfx.fillRect(0, 0, 128, 128);
                font.drawLines(gfx, strings[58], 64, 68, 3);
                drawSoftKeys(gfx);
                break;
            case 23: // objective
                drawObjective(gfx);
                drawSoftKeys(gfx);
                break;
            case 24:
                drawLevelIntro(gfx);
                drawSoftKeys(gfx);
                break;
            default:
                clearScreen(0);
                drawSoftKeys(gfx);
                break;
        }

        painting = false;
        gfx = null;
    }

    private static void clearBottomBar(Graphics g) {
        g.setColor(0);
        g.setClip(0, 116, 128, 12);
        g.fillRect(0, 116, 128, 12);
    }

    private static void drawTitle(Graphics g, String text) {
        font.drawString(g, text, 64, 11, 17);
    }

    /**
     * Draws 16 lines on the same row, y 40, with grey 15 + 16 i and half-width 64 - 4 i, so later,
     * lighter lines overwrite the centre: i 0 spans x 0 to 127 in grey 15 and i 15 spans 60 to 67
     * in grey 255.
     */
    private static void drawBackdrop(Graphics g, int offset) {
        for (int i = 0; i < 16; i++) {
            int shade = 15 + (i << 4);
            g.setColor(shade, shade, shade);
            int half = 64 - (i << 6 >> 4);
            g.drawLine(64 - half, 40, half + 64 - 1, 40);
        }
    }

    /**
     * Shows the closing bars with strings 45 and 55 until transition runs out, then the
     * three-entry game over menu.
     */
    private void drawGameOverMenu(Graphics g) {
        if (transition > 0) {
            drawTransition(g, strings[45], strings[55], true);
            return;
        }
        setSoftKeys(25, -1);
        drawMenuBackdrop();
        spriteSlot = 0;
        drawMenu(g, menuItems, menuItems.length, menuCursor, 64, 39, 15, 90);
    }

    /**
     * Draws black bars of height 128 - transition from top and bottom while transition is above
     * 64, then a full black screen with a banner, and lowers transition by 5 per call, so a run
     * from 128 lasts 26 calls. Example: transition 100 gives 28-pixel bars.
     */
    private static void drawTransition(Graphics g, String title, String subtitle, boolean showText) {
        int height = 128 - transition;
        int titleLeft = (128 - Font.getDefaultFont().stringWidth(title)) / 2;
        int subtitleLeft = (128 - Font.getDefaultFont().stringWidth(subtitle)) / 2;

        drawBackground();

        if (transition > 64) {
            g.setClip(0, 0, 128, height);
            g.setColor(0);
            g.fillRect(0, 0, 128, height);

            if (showText) {
                g.setColor(0);
                g.drawString(title, titleLeft, height - 5, 36);
            }

            g.setClip(0, 128 - height, 128, height);
            g.setColor(0);
            g.fillRect(0, 128 - height, 128, height);

            if (showText) {
                g.setColor(0);
                g.drawString(subtitle, subtitleLeft, 128 - height - 3 + 6, 20);
            }
        } else {
            g.setClip(0, 0, 128, 128);
            g.fillRect(0, 0, 128, 128);
            if (showText) {
                g.setColor(11687205);
                g.fillRect(0, 42, 128, 42);

                g.setColor(16777215);
                g.drawString(title, titleLeft, 58, 36);
                g.drawString(subtitle, subtitleLeft, 64, 20);
            }
        }
        transition -= 5;
    }

    /**
     * Timed by screenTimer from the update: closing bars first, the objective summary and reward
     * while the timer is 21 to 34, and once it passes 35 a checkpoint is saved and play resumes.
     */
    private void drawScoreScreen(Graphics g) {
        if (screenTimer < 20 && transition >= 0) {
            drawTransition(g, "", "", false);
        }

        if (screenTimer > 20 && screenTimer < 35) {
            g.setColor(0);
            g.fillRect(0, 0, 128, 128);

            g.setColor(16777215);
            g.drawString(strings[80], 64, 6, 17);
            g.drawString(strings[54], 64, 18, 17);
            g.drawLine(0, 32, 128, 32);

            g.setColor(15243588);
            g.fillRect(0, 33, 128, 128);

            String text = font.wrap(stageStrings[introTextId == -1 ? newObjectiveId : introTextId], 108);
            font.drawString(g, text, 64, 60, 17);

            // objectiveRewards is indexed by objectivesDone - 1, so objectivesDone must be 1..14
            // here. The amount shown is the reward times 50.
            String reward = strings[82] + " $ " + (objectiveRewards[objectivesDone - 1] * 50);
            // Example: objectivesDone 3 reads objectiveRewards[2] = 8 and shows 400.
            font.drawString(g, reward, 64, 85, 17);
        }
        if (screenTimer > 35) {
            screenTimer = 0;
            // The checkpoint is captured and written here, after each objective screen, so
            // continue resumes from the last completed objective.
            captureState();
            storeSlots();
            setScreen(3);
        }
    }

    /**
     * Same timing as the score screen: bars, then the stage number (1 for stage 0, else 2), level
     * number and intro text while the timer is 21 to 39, then play once it passes 40.
     */
    private void drawLevelIntro(Graphics g) {
        if (screenTimer < 20 && transition >= 0) {
            drawTransition(g, "", "", false);
        }

        if (screenTimer > 20 && screenTimer < 40) {
            g.setColor(0);
            g.fillRect(0, 0, 128, 128);

            g.setColor(15243588);
            g.fillRect(10, 10, 108, 108);

            g.setColor(0);
            g.drawString(strings[31] + " - " + (stage == 0 ? 1 : 2), 64, 20, 17);

            g.setColor(0);
            g.drawString(strings[80] + " - " + levelNumber, 64, 40, 17);

            String text = font.wrap(stageStrings[introTextId], 108);
            font.drawString(g, text, 64, 60, 17);
        }
        if (screenTimer > 40) {
            screenTimer = 0;
            setScreen(3);
        }
    }

    /**
     * After the bars only a black screen with soft keys 26 and 24 remains.
     */
    private void drawLevelComplete(Graphics g) {
        if (transition > 0) {
            setSoftKeys(-1, -1);
            drawTransition(g, strings[53], strings[54], true);
            return;
        }
        setSoftKeys(26, 24);

        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
    }

    /**
     * Splits the line into 10 equal parts starting at (x2, y2) and draws parts 0, 2, 4, 6 and 8,
     * five dashes; for dx 50 they cover 0-5, 10-15 up to 40-45 pixels from (x2, y2).
     */
    private static void drawDashedLine(Graphics g, int x1, int y1, int x2, int y2) {
        int dx = x1 - x2;
        int dy = y1 - y2;

        for (int i = 0; i < 10; i++) {
            if (i % 2 == 0) {
                g.drawLine(x2 + dx * i / 10, y2 + dy * i / 10, x2 + dx * (i + 1) / 10,
                        y2 + dy * (i + 1) / 10);
            }
        }
    }

    private static void clearScreen(int unused) {
        gfx.setClip(0, 0, 128, 128);
        gfx.setColor(0);
        gfx.fillRect(0, 0, 128, 128);
    }

    /**
     * Rebuilds the loaded stage's level: clears scripts and actor lists, builds the collision map
     * from the tile flags, creates actors, route points and path points from the level records,
     * applies a checkpoint when given one, and switches to play. loadStageStep must have finished,
     * since this reads tileIndex, tileModules, tileFlags and levelData.
     */
    private static void loadLevel(int[] state) {
        titleSprite = null;
        resetView();
        stopScript();

        Actor.releaseLists();
        Actor.initLists();

        camTargetX = 0;
        camTargetX = 0;

        // combine tile flags into the collision map
        collisionTemp = new byte[tileIndex[0].length];
        // A cell takes the flags of its tile when that tile has a module, else 0.
        for (int i = 0; i < tileIndex[0].length; i++) {
            if (tileModules[0][tileIndex[0][i] & 0xff] >= 0) {
                collisionTemp[i] = tileFlags[0][tileIndex[0][i] & 0xff];
            } else {
                collisionTemp[i] = 0;
            }
        }
        for (int i = 0; i < tileIndex[0].length; i++) {
            if (tileModules[0][tileIndex[0][i] & 0xff] >= 0) {
                collisionTemp[i] |= tileFlags[0][tileIndex[0][i] & 0xff];
            }
        }
        collisionMap = collisionTemp;

        hideoutCount = 0;
        Actor.resetWanderers();
        Actor.pathPointCount = 0;
        // Room for 20 path points, x and y per point.
        Actor.pathPoints = new short[40];
        int pos = 0;
        int[] record = new int[44];
        byte[] data = levelData;

        Actor.actorsById = new Actor[400];
        if (Actor.routePoints == null) {
            Actor.routePoints = new int[255][];
        }

        // each record: field count, then 16-bit fields (type, id, x, y, params...)
        while (pos < data.length) {
            for (int k = 0; k < 44; k++) {
                record[k] = 0;
            }

            // Each field is a little-endian signed 16-bit value: bytes 52 and 18 give 4660, bytes
            // 255 and 255 give -1. Every record needs at least four fields, type, id, x and y; the
            // rest become params.
            int fieldCount = data[pos++] & 0xff;
            for (int k = 0; k < fieldCount; k++) {
                record[k] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
            }
            int type = record[0];
            int id = record[1];
            int x = record[2];
            int y = record[3];

            int[] params = new int[fieldCount - 4];
            for (int k = 0; k < fieldCount - 4; k++) {
                params[k] = record[k + 4];
            }

            // Type 0 actors: a typeId 1 actor becomes the focus actor, updated once and centred
            // on, and typeId 2 actors are remembered as hideouts.
            if (type == 0) {
                Actor.actorsById[id] = new Actor(type, x, y, params);
                if (1 == Actor.actorsById[id].typeId) {
                    Actor.actorsById[id] = new Actor(type, x, y, params);
                    Actor.focusActor = Actor.actorsById[id];
                    Actor.actorsById[id].update();

                    centerCamera();
                }
                if (Actor.actorsById[id].typeId == 2) {
                    // hideoutIds has room for two type 2 actors per level.
                    hideoutIds[hideoutCount++] = id;
                }
            } else if (type == 1) {
                Actor.actorsById[id] = new Actor(type, x, y, params);
                // typeId 109 actors join the wanderer list and start inactive.
                if (Actor.actorsById[id].typeId == 109) {
                    Actor.wanderers[Actor.wandererCount++] = Actor.actorsById[id];
                    Actor.actorsById[id].alive = false;
                }
            } else if (type == 202) {
                Actor.actorsById[id] = new Actor(type, x, y, params);
            } else if (type == 106) {
                // Types 106 and 302 are built as type 6, and 107 as type 8.
                Actor.actorsById[id] = new Actor(6, x, y, params);
            } else if (type == 302) {
                Actor.actorsById[id] = new Actor(6, x, y, params);
            } else if (type == 107) {
                Actor.actorsById[id] = new Actor(8, x, y, params);
            } else if (type == 100) {
                // Route points are kept apart from actors, by id, for ids below 255.
                if (id < Actor.routePoints.length) {
                    Actor.routePoints[id] = Actor.makeRoutePoint(x, y, params);
                }
            } else if (type == 11) {
                // Path points store only x and y; pathMinX and pathMaxY come from them below.
                Actor.pathPoints[Actor.pathPointCount << 1] = (short) record[2];
                Actor.pathPoints[(Actor.pathPointCount << 1) + 1] = (short) record[3];
                Actor.pathPointCount++;
            } else {
                Actor.actorsById[id] = new Actor(type, x, y, params);
            }
            // Records that create no actor leave the slot null, so only real actors get their id.
            if (Actor.actorsById[id] != null) {
                Actor.actorsById[id].id = id;
            }
        }

        // Route followers (typeId 100, 101 and 109) start their routes only after every record is
        // read, so all route points exist by then.
        if (Actor.actorsById != null) {
            for (int i = 0; i < Actor.actorsById.length; i++) {
                if (Actor.actorsById[i] != null && (Actor.actorsById[i].typeId == 100 || Actor.actorsById[i].typeId == 101
                        || Actor.actorsById[i].typeId == 109)) {
                    Actor.actorsById[i].resetRoute();
                }
            }
        }

        // Three type 6 helper actors with parameters 33, 34 and 35, created inactive.
        if (fixedActors != null) {
            fixedActors[0] = new Actor(6, 0, 0, 0, 0, 33);
            fixedActors[1] = new Actor(6, 0, 0, 0, 0, 34);
            fixedActors[2] = new Actor(6, 0, 0, 0, 0, 35);
            for (int i = 0; i < 3; i++) {
                fixedActors[i].alive = false;
            }
        }

        Actor.overlayActor = new Actor(6, 0, 0, 0, 0, 0);

        int[] leftmost = Actor.leftmostPoint();
        int[] lowest = Actor.lowestPoint();

        pathMinX = (short) leftmost[0];
        pathMaxY = (short) lowest[1];

        // A checkpoint applies only when its first entry is 0 or more, so an all -9999 one starts
        // fresh. Entries 0 and 1 are the player position, 8 to 16 counters and objective state,
        // and 17 onward two bits per actor.
        if (state != null && state[0] >= 0) {
            Actor.player.position[0] = state[0];
            Actor.player.position[1] = state[1];
            killCount = state[8];
            silentKills = state[9];
            // state[10] is 1 or 0 from captureState; the carried actor gets flag 0x800000 again.
            Actor.carrying = state[10] != 0 && state[10] >= 0;
            Actor.carriedId = state[11];
            if (Actor.carrying) {
                Actor.actorsById[Actor.carriedId].flags |= 0x800000;
            }
            Actor.indicatorX = state[12];
            Actor.indicatorY = state[13];
            objectivesDone = state[14];
            currentObjective = state[15];
            score = state[16];

            if (state[2] >= 0) {
                Actor.player.flags = saveSlots[4];
                Actor.player.addSupply(state[3], 2);
            }

            centerCamera();

            // For each entry that is not a typeId 0 actor, a clear bit 1 removes it and bit 2
            // restores its alive flag; typeId 0 actors keep the state their records gave them.
            for (int i = 0; i < 400; i++) {
                if (Actor.actorsById[i] == null || Actor.actorsById[i].typeId != 0) {
                    if (!flagCheck(i, 1)) {
                        Actor.actorsById[i] = null;
                    } else {
                        Actor.actorsById[i].alive = flagCheck(i, 2);
                    }
                }
            }
        } else {
            Actor.carrying = false;
        }

        // Activates live actors one by one; an exception from one actor is swallowed so the rest
        // still activate.
        for (int i = 0; i < 400; i++) {
            if (Actor.actorsById[i] != null) {
                try {
                    if (Actor.actorsById[i].alive) {
                        Actor.actorsById[i].activate();
                    }
                } catch (Exception ex) {
                }
            }
        }

        Actor.buildLists();
        inputLock = 0;
        clearKeys();

        // Starts the 57-pixel opening fade, which shrinks by 5 per frame.
        transition = 57;
        setScreen(3);

        Actor.alertTimer = 100;

        // Mode 3 eases the camera to its target and then hands over to mode 0.
        cameraMode = 3;

        Actor.aimMode = false;
        actorsFrozen = false;
    }

    /**
     * True when the last pressed key is still down, matches mask, and at least 5 frames, about 625
     * ms, have passed since it was pressed or resetKeyHold ran.
     */
    public static boolean isKeyHeldLong(int mask, long time) {
        if ((keyHoldMask & mask) != 0 && keyHoldTicks >= 5L) {
            return true;
        }
        return false;
    }

    public static void resetKeyHold() {
        keyHoldTicks = 0;
    }

    public static void setKeyMask(int mask) {
        keyMask = mask;
    }

    /**
     * True on the one frame a key goes down. Masks can join several keys, so 49184 matches either
     * 32768 or 16384, the left soft key or key code -5.
     */
    public static boolean isKeyPressed(int mask) {
        if ((pressedKeys & keyMask & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * True on every frame the key is held, including the frame it went down.
     */
    public static boolean isKeyDown(int mask) {
        if ((heldKeys & keyMask & mask) != 0) {
            return true;
        }
        return false;
    }

    private static void resetInput(int unused) {
        inputLock = 0;
        clearKeys();
    }

    /**
     * Forgets all held and pressed keys, so a key still physically down must be pressed again to
     * count.
     */
    public static void clearKeys() {
        heldKeys = 0;
        pressedKeys = 0;
        currentKeys = 0;
        lastKey = 0;
    }

    /**
     * 0x3fde covers the keyToMask bits of keys 1 to 4, 6 to 9 and codes -1 to -4, leaving keys 0
     * and 5 and code -5 untouched.
     */
    public static void clearDirectionKeys() {
        heldKeys &= ~0x3fde;
        pressedKeys &= ~0x3fde;
        currentKeys &= ~0x3fde;
        lastKey &= ~0x3fde;
    }

    /**
     * Runs on the platform's event thread: it only ORs the key's mask into currentKeys, and paint
     * turns that into pressed and held state at the next frame.
     */
    protected final void keyPressed(int keyCode) {
        if (inputLock > 0) {
            return;
        }

        lastKey = keyCode;
        int mask = keyToMask(keyCode);

        currentKeys |= mask;

        // count quick repeats of the same key
        if (lastKeyMask == mask && System.currentTimeMillis() <= 300L + lastKeyTime) {
            // Example: key 5 twice with 200 ms between gives keyCount 2; a third press 400 ms
            // later starts again at 1.
            keyCount++;
        } else {
            lastKeyMask = mask;
            keyCount = 1;
        }

        lastKeyTime = System.currentTimeMillis();

        keyHoldMask = mask;

        keyHoldTicks = 0;
    }

    protected final void keyRepeated(int keyCode) {
    }

    /**
     * If a frame has already seen the key, its bit is dropped now; otherwise it is marked in
     * releasedKeys so paint still reports the press once before removing it.
     */
    protected final void keyReleased(int keyCode) {
        if (inputLock > 0) {
            return;
        }
        int mask = keyToMask(keyCode);
        lastKey = 0;
        if ((heldKeys & mask) != 0) {
            currentKeys &= ~mask;
        } else {
            // released before the next frame saw it
            releasedKeys |= mask;
        }
        if ((keyHoldMask & mask) != 0) {
            keyHoldMask = 0;
        }
    }

    /**
     * Convert a key code to an internal mask value.
     */
    private static int keyToMask(int keyCode) {
        // Digits 0 to 9 map to bits 1 to 512 in order, codes -1 to -7 to 1024 to 65536, '*' (42)
        // and '#' (35) to 262144 and 524288, and 10, 11 and 23 to bits of their own; any other
        // code gives 0 and is ignored.
        switch (keyCode) {
            case -7: // Softkey right
                return 65536;
            case -6: // Softkey left
                return 32768;
            case -5:
                return 16384;
            case -4:
                return 8192;
            case -3:
                return 4096;
            case -2:
                return 2048;
            case -1:
                return 1024;
            case 10:
                return 1048576;
            case 11:
                return 2097152;
            case 23:
                return 131072;
            case 35:
                return 524288;
            case 42:
                return 262144;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                return 0;
        }
    }

    // resource packs start with a 16-bit count and a table of 32-bit offsets
    private static void openResource(String name, boolean cached) {
        // Only one pack is open at a time; opening closes the previous one. If the pack cannot be
        // opened, resourceCount stays 0 and every readResource returns null.
        closeResource();
        try {
            resourceStream = "".getClass().getResourceAsStream(name);
            resourceCount = resourceStream.read() & 0xff;
            resourceCount = resourceCount + ((resourceStream.read() & 0xff) << 8);
            resourceOffsets = new int[resourceCount];
            // Offsets are only used as differences, so entry 0 stands for the first byte after the
            // table, where the stream now sits.
            for (int i = 0; i < resourceCount; i++) {
                resourceOffsets[i] = resourceStream.read() & 0xff;
                resourceOffsets[i] += (resourceStream.read() & 0xff) << 8;
                resourceOffsets[i] += (resourceStream.read() & 0xff) << 16;
                resourceOffsets[i] += (resourceStream.read() & 0xff) << 24;
            }
            resourceCursor = 0;
        } catch (Exception ex) {
        }
        System.gc();
    }

    private static void closeResource() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
                resourceStream = null;
            } catch (Exception ex) {
            }
        }
        resourceOffsets = null;
        resourceCache = null;
        resourceCount = 0;
        System.gc();
    }

    /**
     * Returns resource index of the open pack, or null for an index out of range, an empty
     * resource, an index already passed, or a failed read. Example with offsets 0, 10, 25 and the
     * cursor at 0: index 1 skips 10 bytes and reads 15.
     */
    private static byte[] readResource(int index) {
        byte[] data = null;
        if (index >= 0 && index < resourceCount - 1) {
            int size;
            if ((size = resourceOffsets[index + 1] - resourceOffsets[index]) == 0) {
                return null;
            }
            if (resourceCache == null) {
                try {
                    // the stream only moves forward
                    if (index < resourceCursor) {
                        return null;
                    }
                    for (long skip = resourceOffsets[index] - resourceOffsets[resourceCursor]; skip > 0L;
                         skip -= resourceStream.skip(skip)) {
                    }
                    data = new byte[size];
                    // read may return fewer bytes than asked; readFully waits for them all
                    new DataInputStream(resourceStream).readFully(data);
                    resourceCursor = index + 1;
                } catch (Exception ex) {
                }
                System.gc();
                return data;
            }
            data = resourceCache[index];
            return data;
        }
        return null;
    }

    private static void centerCamera() {
        updateCamera(true);
        setCamera(camTargetX, camTargetY);
    }

    private static void setCamera(int x, int y) {
        cameraX = x;
        cameraY = y;
        camTargetX = x;
        camTargetY = y;
        viewCol = -1;
        viewRow = -1;
    }

    public static void setCameraMode(int mode) {
        cameraMode = mode;
    }

    public static void startShake(int level) {
        shaking = true;
        shakeStep = 0;
        shakeLength = 8;
    }

    /**
     * Sets camTargetX and camTargetY. With followLocked set, the target is Actor.lockMinX and lockMinY
     * whatever the player's position.
     */
    private static void updateCamera(boolean unused) {
        int sumX = 0;
        int sumY = 0;
        int count = 0;

        for (int i = 0; i < Actor.activeCount; i++) {
            Actor enemy;
            int[] delta;
            if ((enemy = Actor.activeActors[i]).health > 0 && enemy.isHostile()
                    && vecLength(delta = subVec(Actor.focusActor.position, enemy.position)) >> 8 < 91
                    && Math.abs(delta[0] >> 8) < 115 && Math.abs(delta[1] >> 8) < 91) {
                sumX += enemy.position[0] >> 8;

                if (delta[1] > 0) {
                    sumY += (enemy.position[1] >> 8) - 24;
                } else {
                    sumY += enemy.position[1] >> 8;
                }

                count++;
            }
        }

        if (count > 0) { // if nearby found
            int heroX = Actor.focusActor.position[0] >> 8;
            int heroY = Actor.focusActor.position[1] >> 8;
            // halfway between the hero and the enemies
            int targetX = heroX - (heroX - sumX / count) * 90 / 100 / 2 - 64;
            int targetY = heroY - (heroY - sumY / count) * 90 / 100 / 2 - 51;

            if (Math.abs(camTargetX - (Actor.focusActor.position[0] >> 8)) > 128) {
                camTargetX = targetX;
            } else {
                camTargetX += (targetX - camTargetX << 1) / 8;
            }
            if (Math.abs(camTargetY - (Actor.focusActor.position[1] >> 8)) > 102) {
                camTargetY = targetY;
            } else {
                camTargetY += (targetY - camTargetY << 1) / 8;
            }

            if (stage != 3) {
                moveCamera(true, false);
            }
        } else {
            int speed = Actor.moveTicks;
            if (++speed >= 8) {
                speed = 7;
            }

            int dir = Actor.focusActor.direction;
            int offsetX = Actor.cameraOffsets[dir / 2 << 1];
            int offsetY = Actor.cameraOffsets[(dir / 2 << 1) + 1];

            if (Actor.inCover) {
                if (Actor.coverSide != 4 && Actor.coverSide != 0) {
                    offsetY = Actor.cameraOffsets[3];
                    offsetX = Actor.cameraOffsets[Actor.coverSide / 2 << 1];
                } else {
                    offsetY = Actor.cameraOffsets[(Actor.coverSide / 2 << 1) + 1];
                    offsetX = Actor.cameraOffsets[0];
                }
            }

            if (Math.abs(camTargetX - (Actor.focusActor.position[0] >> 8)) > 128) {
                camTargetX = offsetX + (Actor.focusActor.position[0] >> 8);
            } else if (Actor.isMoving()) {
                int target = offsetX + (Actor.focusActor.position[0] >> 8);
                camTargetX += (target - camTargetX) * speed / 8;
            }
            if (Math.abs(camTargetY - (Actor.focusActor.position[1] >> 8)) > 102) {
                camTargetY = offsetY + (Actor.focusActor.position[1] >> 8);
            } else if (Actor.isMoving()) {
                int target = offsetY + (Actor.focusActor.position[1] >> 8);
                camTargetY += (target - camTargetY) * speed / 8;
            }
        }

        camTargetX = (Actor.player.position[0] >> 8) - 64;
        camTargetY = (Actor.player.position[1] >> 8) - 51 - 13;

        if (camTargetX < 0) {
            camTargetX = 0;
        } else if (camTargetX + 128 > mapCols << 3) {
            camTargetX = (mapCols << 3) - 128;
        }

        if (camTargetY < 0) {
            camTargetY = 0;
        } else if (camTargetY + 102 > mapRows << 3) {
            camTargetY = (mapRows << 3) - 102;
        }

        if (followLocked) {
            camTargetX = Actor.lockMinX;
            camTargetY = Actor.lockMinY;
        }
    }

    private static int clampMove(int dist, boolean still) {
        if (still) {
            return 0;
        }

        int sign;
        if (dist > 0) {
            sign = 1;
        } else if (dist == 0) {
            sign = 0;
        } else {
            sign = -1;
        }
        int step;
        if ((step = dist * sign) >= 20) {
            step = 9;
        } else if (step >= 5) {
            step = step * 25 / 100 + 1;
        } else if (step > 1) {
            step = 1;
        }
        return step * sign;
    }

    private static void moveCamera(boolean smooth, boolean still) {
        if (!smooth) {
            cameraX = camTargetX;
            cameraY = camTargetY;
        } else {
            int dx = camTargetX - cameraX;
            int dy = camTargetY - cameraY;

            moveDx = clampMove(dx, still);
            moveDy = clampMove(dy, still);

            if (Math.abs(dx) > Math.abs(dy)) {
                moveDy = moveDy * Math.abs(dy) / Math.abs(dx);
            } else if (dy != 0) {
                moveDx = moveDx * Math.abs(dx) / Math.abs(dy);
            }

            cameraX += moveDx;

            // the last stage scrolls upwards on its own
            if (stage == 3 && cameraY < 730) {
                cameraY -= 3;

                if ((Actor.player.position[1] >> 8) - cameraY <= 20) {
                    Actor.player.position[1] = cameraY + 30 << 8;
                } else if ((Actor.player.position[1] >> 8) - cameraY >= 128) {
                    Actor.player.palette = 1;
                }
            } else {
                cameraY += moveDy;
            }
        }

        if (cameraX < 0) {
            cameraX = 0;
        } else if (cameraX > (mapCols << 3) - 128) {
            cameraX = (mapCols << 3) - 128;
        }

        if (Actor.player.position[1] >> 8 <= 40) {
            Actor.player.position[1] = 10240;
        }
        if (cameraY < 0) {
            cameraY = 0;
            return;
        }
        if (cameraY > (mapRows << 3) - 102) {
            cameraY = (mapRows << 3) - 102;
        }
    }

    public static void setScrollTarget(int x, int y, int ticks) {
        scrollDistX = x - cameraX - 64;
        scrollDistY = y - cameraY - 51;

        scrollSteps = 3;

        scrollStepX = (scrollDistX << 16) / scrollSteps / 2 << 1;
        scrollStepY = (scrollDistY << 16) / scrollSteps / 2 << 1;

        scrollPosX = cameraX << 16;
        scrollPosY = cameraY << 16;
    }

    private static void loadStageStep(int level) {
        System.gc();
        try {
            Thread.sleep(1L);
        } catch (Exception ex) {
        }
        if (transition == 0) {
            if (resumeFlag == 0) {
                savedStage = stage;
                savedMode = 1;
                storeProgress();
                try {
                    persistSlots(false);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            titleSprite = null;
            openResource("/c", false);
            tileSetCount = 1;
            tileSprites = new Sprite[tileSetCount];
            tileFlags = new byte[tileSetCount][];
            tileImages = new Image[tileSetCount][1];
            for (int set = 0; set < tileSetCount; set++) {
                tileSprites[set] = new Sprite();
                int paletteOffset = 0;
                if (set == 2) {
                    paletteOffset = 192;
                }
                tileSprites[set].loadSprite(readResource(tileSheetResIds[level + set]), 0, paletteOffset);
                tileSprites[set].setPalette(tilePaletteIds[level][set]);
                Sprite tiles = tileSprites[set];
                Image[] images = tileImages[set];

                // copy all modules into one indexed bitmap
                int width = 0;
                int height = 0;
                for (int m = 0; m < tiles.moduleCount; m++) {
                    int right = (tiles.moduleX[m] & 0xff) + (tiles.moduleW[m] & 0xff);
                    int bottom = (tiles.moduleY[m] & 0xff) + (tiles.moduleH[m] & 0xff);
                    width = right > width ? right : width;
                    height = bottom > height ? bottom : height;
                }
                byte[] pixels = new byte[width * height];
                for (int m = 0; m < tiles.moduleCount; m++) {
                    byte[] module = tiles.getModuleData(m);
                    int moduleX = tiles.moduleX[m] & 0xff;
                    int moduleY = tiles.moduleY[m] & 0xff;
                    int moduleW = tiles.moduleW[m] & 0xff;
                    int moduleH = tiles.moduleH[m] & 0xff;
                    for (int row = 0; row < moduleH; row++) {
                        System.arraycopy(module, 0 + row * moduleW, pixels, (moduleY + row) * width + moduleX, moduleW);
                    }
                }

                // encode the bitmap as an uncompressed paletted PNG
                pngPos = 0;
                int[] palette = tiles.palettes[tiles.currentPalette];
                pngPos = 0;
                if (pngBuffer == null) {
                    pngBuffer = new byte[32768];
                }
                writePngInt(-1991225785); // signature
                writePngInt(218765834);
                beginChunk(1229472850, 13); // IHDR
                writePngInt(width);
                writePngInt(height);
                writePngInt(134414336);
                pngBuffer[pngPos++] = 0;
                writePngInt(crc32(pngBuffer, chunkStart, pngPos - chunkStart, 0));
                beginChunk(1347179589, palette.length * 3); // PLTE
                for (int k = 0; k < palette.length; k++) {
                    int color = palette[k];
                    pngBuffer[pngPos++] = (byte) (color >>> 16 & 0xff);
                    pngBuffer[pngPos++] = (byte) (color >>> 8 & 0xff);
                    pngBuffer[pngPos++] = (byte) color;
                }
                writePngInt(crc32(pngBuffer, chunkStart, pngPos - chunkStart, 0));
                beginChunk(1951551059, palette.length); // tRNS
                for (int k = 0; k < palette.length; k++) {
                    pngBuffer[pngPos++] = (byte) (palette[k] >> 24);
                }
                writePngInt(crc32(pngBuffer, chunkStart, pngPos - chunkStart, 0));
                int dataSize = width * height + height;
                beginChunk(1229209940, dataSize + 11); // IDAT, one stored deflate block
                pngBuffer[pngPos++] = 120;
                pngBuffer[pngPos++] = -38;
                pngBuffer[pngPos++] = 1;
                pngBuffer[pngPos++] = (byte) dataSize;
                pngBuffer[pngPos++] = (byte) (dataSize >>> 8);
                pngBuffer[pngPos++] = (byte) ~dataSize;
                pngBuffer[pngPos++] = (byte) (~dataSize >>> 8);
                int dataStart = pngPos;
                for (int row = 0; row < height; row++) {
                    pngBuffer[pngPos++] = 0;
                    System.arraycopy(pixels, row * width, pngBuffer, pngPos, width);
                    pngPos += width;
                }
                // Adler-32 of the scanlines
                int remaining = dataSize;
                int p = dataStart;
                long sum1 = 1L;
                long sum2 = 0L;
                while (remaining-- > 0) {
                    long next1 = sum1 + (pngBuffer[p++] & 0xff);
                    long next2 = sum2 + next1;
                    sum1 = next1 % 65521L;
                    sum2 = next2 % 65521L;
                }
                writePngInt((int) (sum2 << 16 | sum1));
                writePngInt(crc32(pngBuffer, chunkStart, pngPos - chunkStart, 0));
                writePngInt(0);
                writePngInt(1229278788); // IEND
                writePngInt(-1371381630);
                images[0] = Image.createImage(pngBuffer, 0, pngBuffer.length);
                tileSprites[set].prepare();
                byte[] flags;
                if ((flags = readResource(tileFlagResIds[level + set])) != null) {
                    tileFlags[set] = new byte[flags.length];
                    for (int k = 0; k < tileFlags[set].length; k++) {
                        tileFlags[set][k] = flags[k];
                    }
                }
            }
            closeResource();
            transition += 4;
            return;
        }
        if (transition == 4) {
            openResource("/b", false);
            levelData = readResource(level << 1);
            scriptBytes = readResource((level << 1) + 1);
            closeResource();
            transition += 4;
            return;
        }
        if (transition == 8) {
            tileIndex = new byte[tileSetCount][];
            tileModules = new short[tileSetCount][];
            mapWidths = new int[tileSetCount];
            mapHeights = new int[tileSetCount];
            mapSizes = new int[tileSetCount];
            openResource("/a", false);
            for (int set = 0; set < tileSetCount; set++) {
                int base;
                byte[] header = readResource(base = tileSetBase[level] + set * 3);
                tileIndex[set] = readResource(base + 1);
                mapWidths[set] = readShort(header, 0);
                mapHeights[set] = readShort(header, 2);
                mapSizes[set] = mapWidths[set] * mapHeights[set];
                int tileCount = header[4] & 0xff;
                tileModules[set] = new short[tileCount];
                int k = 0;
                int offset = 5;
                while (k < tileCount) {
                    tileModules[set][k] = readShort(header, offset);
                    k++;
                    offset += 2;
                }
                if (set == 0) {
                    tileTransforms = readResource(base + 2);
                } else {
                    byte[] extra = readResource(base + 2);
                    for (int n = 0; n < extra.length; n++) {
                        tileTransforms[n] |= extra[n] << (set << 1);
                    }
                }
            }
            closeResource();
            System.gc();
            mapCols = mapWidths[0];
            mapRows = mapHeights[0];
            sprites = new Sprite[50];
            openResource("/spr", false);
            transition += 4;
            loadStep = 0;
            spriteSlot = 0;
            return;
        }
        if (transition < 60) {
            int id = loadOrder[loadStep];
            if (sprites[id] == null) {
                sprites[id] = new Sprite(id);
                sprites[id].load(readResource(id), 0);
                if (GloftWWGU.instance.getAppProperty("HAS-BLOOD") != null
                        && GloftWWGU.instance.getAppProperty("HAS-BLOOD").trim().equals("0") && id == 0) {
                    for (int p = 0; p < sprites[id].paletteCount; p++) {
                        replaceColor(sprites[id], p, 16252928, 0);
                        replaceColor(sprites[id], p, 9448472, 0);
                        replaceColor(sprites[id], p, 10486792, 0);
                    }
                }
            }
            transition += (60 - transition) / (loadOrder.length - loadStep++);
            return;
        }
        if (transition < 90) {
            if ((sprites[loadOrder[spriteSlot]].flags & 2) != 0) {
                if (imageResIds[spriteSlot] < 0) {
                    for (int p = 0; p < sprites[loadOrder[spriteSlot]].paletteCount; p++) {
                        sprites[loadOrder[spriteSlot]].initFrame(p, 0, -1, -1);
                    }
                    sprites[loadOrder[spriteSlot]].prepare();
                } else {
                    if (sprites[loadOrder[spriteSlot]].images == null) {
                        sprites[loadOrder[spriteSlot]].images = new Image[sprites[loadOrder[spriteSlot]].paletteCount][2];
                    }
                    for (int p = 0; p < sprites[loadOrder[spriteSlot]].paletteCount; p++) {
                        byte[] png = readResource(imageResIds[spriteSlot] + p);
                        sprites[loadOrder[spriteSlot]].images[p][0] = Image.createImage(png, 0, png.length);
                    }
                }
            }
            // Same scheme towards 90: 60, 63, 66, 70, 74, 78, 82, 86, 90. loadOrder and
            // imageResIds are indexed by the same slot, so imageResIds needs at least
            // loadOrder.length entries.
            transition += (90 - transition) / (loadOrder.length - spriteSlot++);
            return;
        }
        if (transition == 90) {
            closeResource();
            pngBuffer = null;
            Sprite.sharedBuffer = null;
            Sprite.sharedPalette = null;
            transition += 3;
            return;
        }
        if (transition == 93) {
            for (int set = 0; set < tileSetCount; set++) {
                byte[] flags = tileFlags[set];
                tileFlags[set] = new byte[tileModules[set].length];
                for (int k = 0; k < tileModules[set].length; k++) {
                    if (tileModules[set][k] >= 0) {
                        try {
                            tileFlags[set][k] = flags[tileModules[set][k]];
                        } catch (Exception ex) {
                        }
                    }
                }
            }
            System.gc();
            transition += 3;
            return;
        }
        if (transition == 96) {
            if (level == 0) {
                loadText(3);
                stageStrings = loadStrings(0, 78);
            } else {
                loadText(4);
                stageStrings = loadStrings(0, 85);
            }
            transition += 2;
            return;
        }
        if (transition == 98) {
            openResource("/spr_mm", false);
            for (int i = 0; i < spriteLinks.length; i++) {
                if (sprites[spriteLinks[i][0]] != null) {
                    sprites[spriteLinks[i][0]].loadPalette(spriteLinks[i][1], readResource(spriteLinks[i][2]));
                }
            }
            closeResource();
            transition += 2;
        }
    }

    private void startGame() {
        cameraX = 0;
        cameraY = 0;
        followLocked = false;
        comboBarWidth = 44;
        try {
            if (Actor.carriedId >= 0) {
                Actor.carrying = false;
                Actor.actorsById[Actor.carriedId].alive = true;
                Actor.carriedId = -1;
            }
            offscreenGfx = (offscreen = Image.createImage(136, 112)).getGraphics();
            clipX = 0;
            clipY = 13;
            clipW = 128;
            clipH = 102;
            if (!resumeRequested) {
                saveSlots = null;
                persistSlots(true);
                loadLevel(null);
            } else {
                loadLevel(saveSlots);
                resumeRequested = false;
            }
            Actor.tutorialActive = stage == 0 && objectivesDone < 2;
            screenState = 3;
            Actor.initPathfinder(mapCols, mapRows, 8, 8, collisionMap);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void unloadStage() {
        tileSprites = null;
        tileFlags = null;
        tileModules = null;
        tileIndex = null;
        tileImages = null;
        mapWidths = null;
        mapHeights = null;
        mapSizes = null;
        tileTransforms = null;
        collisionMap = null;
        collisionTemp = null;
        mapCols = 0;
        mapRows = 0;
        spriteSlot = 0;
        Actor.releasePathfinder();
        saveSlots = null;
        offscreen = null;
        offscreenGfx = null;
        Actor.player = null;
        Actor.focusActor = null;
        Actor.actorsById = null;
        Actor.releaseLists();
        Actor.clearReferences();
        for (int i = 0; i < loadOrder.length; i++) {
            sprites[loadOrder[i]].images = null;
        }
        sprites = null;
        levelData = null;
        saveSlots = null;
        Actor.cursor = null;
        Actor.targetCursor = null;
        Actor.clearPlayer();
        System.gc();
    }

    public static Sprite getSprite(int id) {
        if (id >= 0 && id % 100 < sprites.length && (id <= 99 || id >= 200)) {
            return sprites[id % 100];
        }
        return null;
    }

    private static void replaceColor(Sprite sprite, int paletteIndex, int color, int newColor) {
        if (sprite.palettes == null) {
            return;
        }
        int[] palette = sprite.palettes[paletteIndex];
        for (int k = 0; k < palette.length; k++) {
            if ((palette[k] & 0xffffff) == color) {
                // clear the alpha byte
                palette[k] = 0 | palette[k] & 0xffffff;
            }
        }
    }

    private static int writeInt(byte[] data, int pos, int value) {
        data[pos++] = (byte) value;
        data[pos++] = (byte) (value >>> 8);
        data[pos++] = (byte) (value >>> 16);
        data[pos++] = (byte) (value >>> 24);
        return pos;
    }

    private static short readShort(byte[] data, int pos) {
        return (short) (data[pos++] & 0xff | (data[pos] & 0xff) << 8);
    }

    private static int readInt(byte[] data, int pos) {
        return data[pos++] & 0xff | (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 16 | (data[pos] & 0xff) << 24;
    }

    public static boolean hasLineOfSight(int x1, int y1, int x2, int y2, int mask) {
        return traceLine(x1, y1, x2, y2, 4, null);
    }

    public static boolean traceLine(int x1, int y1, int x2, int y2, int mask, int[] hit) {
        if (hit != null) {
            hit[0] = x1;
            hit[1] = y1;
        }
        int dx = x2 - x1;
        int dy = y2 - y1;
        // two samples per tile, in 20.12 fixed point
        int steps = Math.max(Math.abs(dx) / 8, Math.abs(dy) / 8) << 1;
        steps++;
        int stepX = (dx << 12) / steps;
        int stepY = (dy << 12) / steps;
        int x = x1 << 12;
        int y = y1 << 12;
        for (int i = 0; i < steps; i++) {
            x += stepX;
            y += stepY;
            if (pointHasFlag(x >> 12, y >> 12, mask)) {
                if (hit != null) {
                    hit[0] = x >> 12;
                    hit[1] = y >> 12;
                }
                return false;
            }
        }
        return true;
    }

    private static boolean tileHasFlag(int col, int row, int mask) {
        if (col >= 0 && col < mapWidths[0] && row >= 0 && row < mapHeights[0]) {
            int cell = row * mapWidths[0] + col;
            if ((collisionMap[cell] & mask) != 0) {
                return true;
            }
            return false;
        }
        if ((0xc & mask) != 0) {
            return true;
        }
        return false;
    }

    public static boolean pointHasFlag(int x, int y, int mask) {
        return tileHasFlag(x / 8, y / 8, mask);
    }

    public static boolean isWalkable(int col, int row) {
        if (!tileHasFlag(col, row, 8)) {
            return true;
        }
        return false;
    }

    private static void resetView() {
        viewCol = -1;
        viewRow = -1;
        drawnX = -1;
        drawnY = -1;
    }

    // redraws the parts of the wrapping 136x112 tile buffer that came into view
    static void updateView(int x, int y, Actor only) {
        int col = x / 8;
        int row = y / 8;
        while (x + 128 > bufferX + 136) {
            bufferX += 8;
        }
        while (x < bufferX && bufferX > 0) {
            bufferX -= 8;
        }
        while (y + 102 > bufferY + 112) {
            bufferY += 8;
        }
        while (y < bufferY && bufferY > 0) {
            bufferY -= 8;
        }
        int lastCol = drawnX / 8;
        int lastRow = drawnY / 8;
        if (col == viewCol && row == viewRow) {
            drawnX = x;
            drawnY = y;
            return;
        }
        // A first draw (viewCol and viewRow at -1 after resetView) or a jump of a whole buffer
        // width or height redraws the full 17 x 14 block. Otherwise only the newly exposed column
        // strip and row strip are drawn.
        if (viewCol == -1 && viewRow == -1 || Math.abs(col - lastCol) >= 17 || Math.abs(row - lastRow) >= 14) {
            redrawRegion(col, row, col + 17, row + 14, only);
        } else {
            int minCol = x >= drawnX ? lastCol : col;
            int minRow = y >= drawnY ? lastRow : row;
            int maxCol = col + lastCol - minCol;
            int maxRow = row + lastRow - minRow;
            int left;
            int right = (left = drawnX < x ? minCol + 17 : minCol) - minCol + maxCol;
            if (left == right) {
                if (x > drawnX) {
                    left--;
                } else if (x < drawnX) {
                    right++;
                }
            }
            int top;
            int bottom = top = drawnY <= y ? maxRow : minRow;
            redrawRegion(left, top, right, bottom + 14, only);
            int stripLeft = maxCol;
            int stripRight = minCol + 17;
            int stripTop = drawnY < y ? minRow + 14 : minRow;
            int stripBottom = drawnY < y ? maxRow + 14 : maxRow;
            if (stripTop == stripBottom) {
                if (y > drawnY) {
                    stripTop--;
                } else if (y < drawnY) {
                    stripBottom++;
                }
            }
            redrawRegion(stripLeft, stripTop, stripRight, stripBottom, only);
        }
        viewCol = col;
        viewRow = row;
        drawnX = x;
        drawnY = y;
    }

    private static void redrawRegion(int x1, int y1, int x2, int y2, Actor only) {
        if (x2 > mapCols) {
            x2 = mapCols;
        }
        if (y2 > mapRows) {
            y2 = mapRows;
        }
        if (x1 != x2 && y1 != y2) {
            if (only == null) {
                offscreenGfx.setClip(0, 0, 136, 112);
                clipRect(0, 0, 136, 112);
                for (int col = x1; col < x2; col++) {
                    int cell = col + y1 * mapCols;
                    int px = (col << 3) % 136;
                    for (int row = y1; row < y2; row++) {
                        int py = (row << 3) % 112;
                        if (cell >= 0) {
                            for (int set = 0; set < tileSetCount; set++) {
                                int cellX = cell % mapCols;
                                int index;
                                int tile;
                                short module;
                                if ((index = cell / mapCols * mapWidths[set] + cellX) >= 0
                                        && (tile = tileIndex[set][index] & 0xff) != 255 && tileFlags[set][tile] != 64
                                        && tileImages[set] != null && (module = tileModules[set][tile]) >= 0) {
                                    int transform = 0;
                                    if (tileTransforms[index] == 1) {
                                        transform = 2;
                                    } else if (tileTransforms[index] == 2) {
                                        transform = 1;
                                    } else if (tileTransforms[index] == 3) {
                                        transform = 3;
                                    }
                                    offscreenGfx.drawRegion(tileImages[set][0], tileSprites[set].moduleX[module],
                                            tileSprites[set].moduleY[module], 8, 8, transform, px, py, 20);
                                }
                            }
                        }
                        cell += mapCols;
                    }
                }
            }
            int startX = x1 << 3;
            int startY = y1 << 3;
            int bufX = startX % 136;
            int width = x2 - x1 << 3;
            int originX = startX - bufX;
            // the region may wrap around the buffer edges
            for (int i = 0; i < 2; i++) {
                int bufY = startY % 112;
                int height = y2 - y1 << 3;
                int originY = startY - bufY;
                for (int k = 0; k < 2; k++) {
                    offscreenGfx.setClip(bufX, bufY, width, height);
                    int[] area;
                    (area = new int[4])[0] = startX << 8;
                    area[2] = x2 << 3 << 8;
                    area[1] = startY << 8;
                    area[3] = y2 << 3 << 8;
                    if (only == null) {
                        for (int s = 0; s < Actor.pendingCount; s++) {
                            if (Actor.pendingList[s].dirty && Actor.intersects(Actor.pendingList[s].bounds, area)) {
                                Actor.pendingList[s].draw(offscreenGfx, originX, originY);
                            }
                        }
                    } else {
                        only.draw(offscreenGfx, originX, originY);
                    }
                    if (bufY + height <= 112) {
                        break;
                    }
                    originY += 112;
                    height -= 112 - bufY;
                    bufY = 0;
                }
                if (bufX + width <= 136) {
                    return;
                }
                originX += 136;
                width -= 136 - bufX;
                bufX = 0;
            }
        }
    }

    /**
     * Places the wrapping buffer so that world (cameraX, cameraY) appears at the top-left of the
     * play area. Example for x with cameraX 200: offX 64 and restX 72. Screen x 0..71 shows buffer
     * x 64..135, and from screen x 72 on shows buffer x 0 onward.
     */
    private static void drawBackground() {
        int offX = cameraX % 136;
        int offY = cameraY % 112;
        int restX = 136 - offX;
        int restY = 112 - offY;
        blitBuffer(0, 13, restX, restY, 0 - offX, 13 - offY);
        blitBuffer(restX + 0, 13, offX, restY, restX + 0, 13 - offY);
        blitBuffer(0, restY + 13, restX, offY, 0 - offX, restY + 13);
        blitBuffer(restX + 0, restY + 13, offX, offY, restX + 0, restY + 13);
    }

    private static void blitBuffer(int x, int y, int w, int h, int drawX, int drawY) {
        Graphics g = gfx;
        Image image = offscreen;
        int top = clipY;
        int width = clipW;
        int height = clipH;
        int left = 0;
        if (x < left) {
            w = w - left + x;
            x = left;
        }
        if (y < top) {
            h = h - top + y;
            y = top;
        }
        if (x + w > left + width) {
            w = left + width - x;
        }
        if (y + h > top + height) {
            h = top + height - y;
        }
        if (w > 0 && h > 0) {
            g.setClip(x, y, w, h);
            g.drawImage(image, drawX, drawY, 20);
        }
    }

    static boolean startScript(int index) {
        if (!scriptActive) {
            scriptActive = true;
        }
        if (index < 0) {
            scriptIndex = -1;
            scriptTargetX = 0;
            scriptTargetY = 0;
            scriptSteps = 0;
            return false;
        }
        // scripts are stored as 16-bit length + body
        scriptIndex = 0;
        scriptStart = 1;
        scriptEnd = readShort(scriptBytes, scriptStart);
        while (scriptIndex < index) {
            scriptIndex++;
            scriptStart += 2 + scriptEnd;
            scriptEnd = readShort(scriptBytes, scriptStart);
        }
        scriptStart += 2;
        scriptEnd += scriptStart;
        scriptPos = scriptStart;
        scriptOps = 0;
        scriptWait = 0;
        scriptTargetX = 0;
        scriptTargetY = 0;
        scriptSteps = 0;
        scriptActors = new Actor[150];
        scriptVars = new int[32];
        scriptCamX = cameraX << 8;
        scriptCamY = cameraY << 8;
        return true;
    }

    private static void stopScript() {
        if (!scriptActive) {
            return;
        }
        scriptActive = false;
        scriptActors = null;
        scriptVars = null;
    }

    /**
     * Runs once per game frame. It moves the script camera one step, lets every script actor
     * animate and move, then runs ops until one of these stops it: a wait, a blocked op 41, or the
     * end of the script body.
     */
    private static void runScript(boolean unused) {
        if (scriptPos == scriptEnd && scriptWait == 0) {
            stopScript();
            return;
        }
        if (scriptSteps > 0) {
            scriptCamX = ((scriptSteps - 1) * scriptCamX + scriptTargetX) / scriptSteps;
            scriptCamY = ((scriptSteps - 1) * scriptCamY + scriptTargetY) / scriptSteps;
            scriptSteps--;
        }
        for (int i = 0; i < 150; i++) {
            Actor actor;
            // Script actors carrying flag 0x20000000 are left alone: neither animate nor
            // applyVelocity is called for them.
            if ((actor = scriptActors[i]) != null && (actor.flags & 0x20000000) == 0) {
                actor.animate();
                actor.applyVelocity();
            }
        }
        do {
            if (scriptWait > 0) {
                scriptWait--;
                return;
            }
            if (scriptPos >= scriptEnd) {
                return;
            }
            int opStart = scriptPos;
            byte op = scriptBytes[scriptPos++];
            scriptOps++;
            switch (op) {
                case 11: { // move camera
                    short x = readShort(scriptBytes, scriptPos);
                    scriptPos += 2;
                    short y = readShort(scriptBytes, scriptPos);
                    scriptPos += 2;
                    int steps = scriptBytes[scriptPos++] & 0xff;
                    scriptTargetX = x << 8;
                    scriptTargetY = y << 8;
                    if (steps == 0) {
                        scriptCamX = scriptTargetX;
                        scriptCamY = scriptTargetY;
                    }
                    scriptSteps = steps;
                    if (steps == 0) {
                        setCamera(scriptCamX >> 8, scriptCamY >> 8);
                    }
                    break;
                }
                case 21: { // spawn actor
                    int slot = scriptBytes[scriptPos++] & 0xff;
                    scriptPos++;
                    int type = scriptBytes[scriptPos++] & 0xff;
                    short x = readShort(scriptBytes, scriptPos);
                    scriptPos += 2;
                    short y = readShort(scriptBytes, scriptPos);
                    scriptPos += 2;
                    int param = scriptBytes[scriptPos++] & 0xff;
                    scriptActors[slot] = new Actor(type, x, y, param);
                    break;
                }
                case 22: { // remove actor
                    int slot = scriptBytes[scriptPos++] & 0xff;
                    scriptActors[slot] = null;
                    break;
                }
                case 23: { // set flags
                    int slot = scriptBytes[scriptPos++] & 0xff;
                    int mask = readInt(scriptBytes, scriptPos);
                    scriptPos += 4;
                    scriptActors[slot].flags |= mask;
                    break;
                }
                case 24: { // clear flags
                    int slot = scriptBytes[scriptPos++] & 0xff;
                    int mask = readInt(scriptBytes, scriptPos);
                    scriptPos += 4;
                    scriptActors[slot].flags &= ~mask;
                    break;
                }
                case 26: {
                    int slot = scriptBytes[scriptPos++] & 0xff;
                    int anim = scriptBytes[scriptPos++] & 0xff;
                    scriptActors[slot].setAnim(anim);
                    break;
                }
                case 27: {
                    int slot = scriptBytes[scriptPos++] & 0xff;
                    int anim = scriptBytes[scriptPos++] & 0xff;
                    int var = scriptBytes[scriptPos++] & 0xff;
                    scriptActors[slot].setAnim(anim + scriptVars[var]);
                    break;
                }
                case 29:
                    scriptPos++;
                    break;
                case 30: { // position
                    int slot = scriptBytes[scriptPos++] & 0xff;
                    short x = readShort(scriptBytes, scriptPos);
                    scriptPos += 2;
                    short y = readShort(scriptBytes, scriptPos);
                    scriptPos += 2;
                    scriptActors[slot].position[0] = x << 8;
                    scriptActors[slot].position[1] = y << 8;
                    break;
                }
                case 31: { // velocity
                    int slot = scriptBytes[scriptPos++] & 0xff;
                    short x = readShort(scriptBytes, scriptPos);
                    scriptPos += 2;
                    short y = readShort(scriptBytes, scriptPos);
                    scriptPos += 2;
                    scriptActors[slot].deltaX = x << 8;
                    scriptActors[slot].deltaY = y << 8;
                    break;
                }
                case 33: {
                    int slot = scriptBytes[scriptPos++] & 0xff;
                    int value = scriptBytes[scriptPos++] & 0xff;
                    scriptActors[slot].state = value;
                    break;
                }
                case 41: { // wait for the animation to end
                    int slot = scriptBytes[scriptPos++] & 0xff;
                    if (!scriptActors[slot].isAnimFinished()) {
                        scriptPos = opStart;
                        scriptOps--;
                        return;
                    }
                    break;
                }
                case 42: { // wait ticks
                    scriptWait = scriptBytes[scriptPos++] & 0xff;
                    break;
                }
                case 43: { // game command
                    int command = scriptBytes[scriptPos++] & 0xff;
                    int arg = scriptBytes[scriptPos++] & 0xff;
                    if (command != -1) {
                        if (command == 5) {
                            startScript(arg);
                            break;
                        }
                        if (command == 0) {
                            switch (arg) {
                                case 0:
                                    Actor.lockInput();
                                    continue;
                                case 1:
                                    Actor.unlockInput();
                                    continue;
                                case 2:
                                    Actor.focusActor.flags = Actor.focusActor.flags & ~8388608;
                                    continue;
                                case 3:
                                    Actor.focusActor.flags = Actor.focusActor.flags | 8388608;
                                    continue;
                                default:
                                    continue;
                            }
                        }
                        if (command == 2) {
                            switch (arg) {
                                case 0:
                                    cameraMode = 3;
                                    continue;
                                case 1:
                                    cameraMode = 1;
                                    continue;
                                case 2:
                                    cameraMode = 0;
                                    continue;
                                default:
                                    continue;
                            }
                        }
                        if (command == 3) {
                            Actor.movePlayerToMarker(arg);
                            break;
                        }
                        if (command == 7) {
                            Actor.enable(arg);
                            break;
                        }
                        if (command == 8) {
                            Actor.disable(arg);
                            break;
                        }
                        if (command != 4 && command != 6) {
                            if (command == 9) {
                                actorsFrozen = true;
                                break;
                            }
                            if (command == 10) {
                                actorsFrozen = false;
                                break;
                            }
                            if (command == 11) {
                                playSound(arg);
                                break;
                            }
                            if (command != 12 && command == 13) {
                                playSound(arg);
                            }
                        }
                    }
                    break;
                }
                case 44: { // jump to another script
                    startScript(scriptBytes[scriptPos++] & 0xff);
                    return;
                }
                case 46: { // set variable
                    int var = scriptBytes[scriptPos++] & 0xff;
                    int value = scriptBytes[scriptPos++] & 0xff;
                    scriptVars[var] = value;
                    break;
                }
                default:
                    break;
            }
        } while (scriptPos != scriptEnd);
    }

    public static final int toFixed(int value) {
        return value << 8;
    }

    public static final int fromFixed(int value) {
        return value >> 8;
    }

    public static final int[] newVec() {
        return new int[2];
    }

    public static final int[] vec(int x, int y) {
        int[] v = new int[2];
        v[0] = x;
        v[1] = y;
        return v;
    }

    public static final void copyVec(int[] dst, int[] src) {
        dst[0] = src[0];
        dst[1] = src[1];
    }

    public static final void addVec(int[] a, int[] b, int[] out) {
        out[0] = a[0] + b[0];
        out[1] = a[1] + b[1];
    }

    public static final void subVecInto(int[] a, int[] b, int[] out) {
        out[0] = a[0] - b[0];
        out[1] = a[1] - b[1];
    }

    public static final int[] subVec(int[] a, int[] b) {
        int[] out;
        (out = new int[2])[0] = a[0] - b[0];
        out[1] = a[1] - b[1];
        return out;
    }

    public static final void scaleVec(int scale, int[] v) {
        v[0] = scale * v[0] >> 8;
        v[1] = scale * v[1] >> 8;
    }

    private static int dot(int[] a, int[] b) {
        return (a[0] * b[0] >> 8) + (a[1] * b[1] >> 8);
    }

    public static final int vecLength(int[] v) {
        return approxDistance(v[0], v[1]);
    }

    public static final void normalize(int[] v) {
        int length;
        if ((length = approxDistance(v[0], v[1])) < 4) {
            return;
        }
        v[0] = (v[0] << 8) / length;
        v[1] = (v[1] << 8) / length;
    }

    // octagonal approximation of the euclidean length
    public static int approxDistance(int x, int y) {
        int ax = Math.abs(x);
        int ay = Math.abs(y);
        int min = Math.min(ax, ay);
        return ax + ay - (min >> 1) - (min >> 2) + (min >> 4);
    }

    // swept box test; returns the entry time in 16.16 or -1 when there is no hit
    public static int sweepTest(int[] box, int[] other, int[] motion) {
        // Boxes are [x1, y1, x2, y2] and motion is the displacement of other relative to box.
        // Times and the result are 16.16 (0..65536), and edges that only touch do not count.
        // Example: box x 0..10, other x 20..30, motion x -40 gives entry 0.25, returned as 16384.
        // Boxes already overlapping return 0.
        long enter = 0 << 16;
        long exit = 1 << 16;
        if (motion[0] == 0) {
            if (box[0] >= other[2] || box[2] <= other[0]) {
                return -1;
            }
        } else {
            long t1 = ((long) (box[0] - other[2]) << 16) / motion[0];
            long t2 = ((long) (box[2] - other[0]) << 16) / motion[0];
            if (t1 > t2) {
                long swap = t1;
                t1 = t2;
                t2 = swap;
            }
            if (t1 > enter) {
                enter = t1;
            }
            if (t2 < exit) {
                exit = t2;
            }
            if (enter >= exit) {
                return -1;
            }
        }
        if (motion[1] == 0) {
            if (box[1] >= other[3] || box[3] <= other[1]) {
                return -1;
            }
        } else {
            long t1 = ((long) (box[1] - other[3]) << 16) / motion[1];
            long t2 = ((long) (box[3] - other[1]) << 16) / motion[1];
            if (t1 > t2) {
                long swap = t1;
                t1 = t2;
                t2 = swap;
            }
            if (t1 > enter) {
                enter = t1;
            }
            if (t2 < exit) {
                exit = t2;
            }
            if (enter >= exit) {
                return -1;
            }
        }
        return (int) enter;
    }

    public static final int direction(int[] v) {
        return directionBetween(v, zeroVec);
    }

    public static int directionBetween(int[] a, int[] b) {
        int[] delta;
        normalize(delta = subVec(a, b));
        int right = dot(dirVectors[2], delta);
        int down = dot(dirVectors[4], delta);
        int left = dot(dirVectors[6], delta);
        int up = dot(dirVectors[0], delta);
        if (right > 237) {
            return 2;
        }
        if (down > 237) {
            return 4;
        }
        if (left > 237) {
            return 6;
        }
        if (up > 237) {
            return 0;
        }
        if (right > 0 && down > 0) {
            return 3;
        }
        if (right > 0 && down < 0) {
            return 1;
        }
        if (right < 0 && down > 0) {
            return 5;
        }
        if (right < 0 && down < 0) {
            return 7;
        }
        return 2;
    }

    public static boolean isWithin(int[] a, int[] b, int range) {
        if (approxDistance(a[0] - b[0], a[1] - b[1]) < range) {
            return true;
        }
        return false;
    }

    // sine of 0..90 degrees, scaled by 256, interpolated from the table
    private static int sinFixed(int degrees) {
        if (degrees == 90) {
            return sinTable[10];
        }
        int index = degrees / 9;
        int rest = degrees % 9;
        int step = sinTable[index + 1] - sinTable[index];
        return sinTable[index] + rest * step / 9;
    }

    public static final boolean hasFlag(int flags, int mask) {
        if ((flags & mask) != 0) {
            return true;
        }
        return false;
    }

    public static final int setFlag(int flags, int mask) {
        return flags | mask;
    }

    public static final int clearFlag(int flags, int mask) {
        return flags & ~mask;
    }

    public static final int randomRange(int min, int max) {
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    private static void loadLogo() {
        try {
            logo = Image.createImage("/logo.png");
        } catch (Exception ex) {
        }
    }

    public static boolean containsPoint(int[] rect, int x, int y) {
        if (x < rect[0]) {
            return false;
        }
        if (x > rect[2]) {
            return false;
        }
        if (y < rect[1]) {
            return false;
        }
        if (y > rect[3]) {
            return false;
        }
        return true;
    }

    public static void captureState() {
        saveSlots = null;
        saveSize = (saveSlots = new int[17 + Actor.actorsById.length / 16 + 1]).length;
        saveSlots[0] = Actor.player.position[0];
        saveSlots[1] = Actor.player.position[1];
        saveSlots[2] = -1;
        saveSlots[3] = -1;
        saveSlots[4] = Actor.player.flags;
        if (Actor.player.grenadeStats != null) {
            saveSlots[2] = Actor.player.grenadeStats[0];
            saveSlots[3] = Actor.player.grenadeStats[2];
        }
        saveSlots[8] = killCount;
        saveSlots[9] = silentKills;
        saveSlots[10] = Actor.carrying ? 1 : 0;
        saveSlots[11] = Actor.carriedId;
        saveSlots[12] = Actor.indicatorX;
        saveSlots[13] = Actor.indicatorY;
        saveSlots[14] = objectivesDone;
        saveSlots[15] = currentObjective;
        saveSlots[16] = score;
        // two bits per actor: 1 = still present, 2 = enabled
        for (int i = 0; i < Actor.actorsById.length; i++) {
            int slot = 17 + i / 16;
            int shift = (i << 1) % 32;
            Actor actor;
            if ((actor = Actor.actorsById[i]) != null) {
                if (actor.health != 0 || actor.typeId == 109) {
                    saveSlots[slot] |= 1 << shift;
                }
                if (actor.alive) {
                    saveSlots[slot] |= 2 << shift;
                }
            }
        }
    }

    private static boolean flagCheck(int actorIndex, int mask) {
        int slot = 17 + actorIndex / 16;
        int shift = (actorIndex << 1) % 32;
        if ((saveSlots[slot] >> shift & mask) != 0) {
            return true;
        }
        return false;
    }

    public static void showGameOver() {
        transition = 128;
        setScreen(4);
    }

    public static void showLevelComplete() {
        transition = 128;
        setScreen(5);
    }

    public static void showScoreScreen() {
        transition = 128;
        setScreen(6);
    }

    private static void setSoftKeys(int left, int right) {
        // Skip identical keys
        if (softLeftIndex == left && softRightIndex == right) {
            return;
        }

        softLeftIndex = left;
        softRightIndex = right;
    }

    private static void drawSoftKeys(Graphics g) {
        if (font == null) {
            return;
        }
        font.setPalette(0);

        if (softLeftIndex != -1) {
            font.drawString(g, strings[softLeftIndex], 1, 132, 36);
        }
        if (softRightIndex != -1) {
            g.setColor(0);
            g.fillRect(103, 116, 25, 12);
            font.drawString(g, strings[softRightIndex], 127, 132, 40);
        }
    }

    private static int readKeyAction(int menuCount) {
        // up
        if (isKeyPressed(1028)) {
            menuCursor--;
            if (!hasSave && menuCursor == 0 && 12 == screenState) {
                menuCursor--;
            }
            if (hasSave && menuCursor == 1 && 12 == screenState) {
                menuCursor--;
            }
            if (!FeatureGate.isAvailable() && menuCursor == 4 && 12 == screenState) {
                menuCursor--;
            }
            menuCursor = menuCursor < 0 ? menuCount - 1 : menuCursor % menuCount;
            return 1028;
        }
        // down
        if (isKeyPressed(2304)) {
            menuCursor++;
            if (!hasSave && menuCursor == 0) {
                menuCursor++;
            }
            if (hasSave && menuCursor == 1 && 12 == screenState) {
                menuCursor++;
            }
            if (!FeatureGate.isAvailable() && menuCursor == 4 && 12 == screenState) {
                menuCursor++;
            }
            menuCursor = menuCursor < 0 ? menuCount - 1 : menuCursor % menuCount;

            if (!hasSave && menuCursor == 0 && 12 == screenState) {
                menuCursor = menuCursor == 0 ? 1 : menuCursor;
            }
            return 2304;
        }
        // left
        if (isKeyPressed(4112)) {
            return 4112;
        }
        // right
        if (isKeyPressed(8256)) {
            return 8256;
        }
        // Select
        if (isKeyPressed(49184)) {
            return 49184;
        }
        // RSK
        if (isKeyPressed(65536)) {
            return 65536;
        }
        return 0;
    }

    private static void setScreen(int next) {
        switch (next) {
            case -1:
                setSoftKeys(-1, -1);
                break;
            case 0:
                setSoftKeys(-1, -1);
                break;
            case 1:
                nextScreenMode = 3;
                setSoftKeys(-1, -1);
                break;
            case 2: // start level dialog
                nextScreenMode = 3;
                if (stage == 0) {
                    hintTimer = 0;
                }
                stopSound(currentMusic);
                transition = 0;
                titleX = 79;
                loadText(1);
                stageText = font.wrap(getText(stage), 114);
                stageTitle = getText(2 + stage);
                setSoftKeys(-1, -1);
                break;
            case 3: // game
                redrawBar = true;
                stageTitle = null;
                stageText = null;
                setSoftKeys(-1, -1);
                break;
            case 4:
                nextScreenMode = 3;
                menuCursor = 0;
                pendingGameOverSound = true;
                setSoftKeys(-1, -1);
                break;
            case 5: { // stage finished
                pendingResultSound = true;
                if (resumeFlag == 0) {
                    int reachedStage;
                    if (stage + 1 > 1) {
                        reachedStage = stage;
                    } else {
                        reachedStage = stage;
                        stage = reachedStage + 1;
                    }
                    stage = reachedStage;
                    savedStage = reachedStage == 1 ? -1 : stage + 1;
                    savedMode = 1;
                }
                int unlocked = stage == 1 ? stage : stage + 1;
                progress = progress > unlocked ? progress : unlocked;
                progress = stage == 1 ? 0 : progress;
                if (bestScores[1][stage] < computeScore()) {
                    bestScores[1][stage] = (int) computeScore();
                }
                storeProgress();
                break;
            }
            case 6:
                pendingSound = true;
                screenTimer = 0;
                setSoftKeys(-1, -1);
                break;
            case 7:
                resumeFlag = 0;
                nextScreenMode = 3;
                setSoftKeys(25, 24);
                menuCursor = 0;
                break;
            case 9:
                nextScreenMode = 3;
                setSoftKeys(25, 24);
                break;
            case 10:
                nextScreenMode = 3;
                setSoftKeys(25, -1);
                menuCursor = 0;
                break;
            case 11:
                nextScreenMode = 3;
                setSoftKeys(-1, -1);
                break;
            case 12: // main menu
                nextScreenMode = 3;
                setSoftKeys(25, -1);
                newGameStarted = false;
                hasSave = savedStage != -1;
                if (screenState == 7 || screenState == 16 || screenState == 17) {
                    playMenuMusic = false;
                }
                if (activationSeen == 0 && FeatureGate.isAvailable()) {
                    if (activationSprite == null) {
                        openResource("/mm", false);
                        (activationSprite = new Sprite()).loadSprite(readResource(1), 0, 0);
                        closeResource();
                        activationSprite.setPalette(0);
                        if (activationSprite.frameData != null) {
                            activationSprite.initFrame(0, 0, -1, -1);
                            activationSprite.prepare();
                        }
                    }
                }
                menuCursor = hasSave ? 0 : 1;
                soundLabel = strings[6] + ": " + (soundOn ? strings[22] : strings[23]);
                if (playMenuMusic) {
                    playSound(8);
                    playMenuMusic = false;
                }
                if (resumeFlag == 0) {
                    storeProgress();
                }
                break;
            case 14: // activation
                stopSound(currentMusic);
                FeatureGate.show(strings[0], 0);
                screenState = 14;
                setSoftKeys(-1, -1);
                activationSeen = 1;
                storeProgress();
                break;
            case 16: // credits
                creditsText = font.wrap(creditsText, 123);
                screenTitle = strings[8];
                setSoftKeys(-1, 24);
                Sprite.paginate(creditsText, 7);
                break;
            case 17:
            case 18:
                setSoftKeys(-1, 24);
                helpText = strings[34];
                screenTitle = strings[7];
                Sprite.paginate(helpText = font.wrap(helpText, 120), 8);
                break;
            case 19:
                setSoftKeys(19, 20);
                break;
            case 20:
                setSoftKeys(26, -1);
                strings[52] = font.wrap(strings[52], 123);
                break;
            case 21:
                setSoftKeys(26, -1);
                strings[58] = font.wrap(strings[58], 118);
                break;
            case 23: // objective
                setSoftKeys(-1, 24);
                objectiveText = stageStrings[currentObjective];
                screenTitle = strings[81];
                Sprite.paginate(objectiveText = font.wrap(objectiveText, 118), 10);
                break;
            case 24:
                screenTimer = 0;
                setSoftKeys(-1, -1);
                break;
            default:
                setSoftKeys(-1, -1);
                break;
        }

        clearKeys();
        previousScreen = screenState;
        screenState = next;
    }

    private void drawTitleScreen(Graphics g, int palette) {
        if (palette == 1) {
            palette = 0;
        }

        gfx.setColor(0);
        gfx.fillRect(0, 0, 128, 128);
        if (screenState == 11) {
            if (titleSprite != null) {
                clipRect(0, 0, 128, 128);
                if (palette > 1) {
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 128);
                } else {
                    titleSprite.setPalette(palette);
                    titleSprite.drawFrame(g, 0, 0, 0, 0, 0, 20);
                }
            }
            font.drawString(g, strings[64], 64, 125, 17);
        }
    }

    private static void loadTitleSprite(int index, boolean unused) {
        if (titleSprite == null) {
            titleSprite = null;
            openResource("/mm", false);
            (titleSprite = new Sprite()).loadSprite(readResource(0), 0, 0);
            closeResource();
        }

        if (0 >= titleSprite.paletteCount) {
            return;
        }

        titleSprite.setPalette(0);
        if (titleSprite.frameData == null) {
            return;
        }
        titleSprite.initFrame(0, 0, -1, -1);
        titleSprite.prepare();
    }

    private static void drawMenuBackdrop() {
        gfx.setClip(0, 0, 128, 128);

        gfx.setColor(0);
        gfx.fillRect(0, 0, 128, 128);
        gfx.setColor(15243588);
        gfx.fillRect(16, 6, 97, 106);

        mmSprite.drawFrame(gfx, 0, 8, 1, 0, 0, 20);
    }

    private void drawHelp(Graphics g, boolean backdrop) {
        if (helpText == null) {
            return;
        }

        if (backdrop) {
            drawTitleScreen(g, 2);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, 128, 128);
        }

        g.setClip(0, 0, 128, 128);
        drawTitle(g, screenTitle);

        font.setPalette(0);
        font.drawPage(gfx, helpText, 0, 64, 64, 3);
    }

    private void drawObjective(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);

        drawTitle(g, screenTitle);
        font.setPalette(0);
        font.drawPage(g, objectiveText, 0, 64, 64, 3);
    }

    private void drawCredits(Graphics g) {
        if (creditsText == null) {
            return;
        }

        drawTitleScreen(g, 1);
        drawTitle(g, screenTitle);

        font.setLineSpacing(4);
        font.setPalette(0);
        font.drawPage(g, creditsText, Sprite.page, 64, 25, 17);

        int pageNumber = Sprite.page + 1;
        font.drawString(g, "" + pageNumber + "/" + Sprite.pageCount, 64, 128, 33);

        g.setClip(0, 0, 128, 128);

        // page arrows
        g.setColor(16777215);
        if (pageNumber != 1) {
            g.fillTriangle(49, 115, 49, 121, 42, 118);
        }
        if (pageNumber != Sprite.pageCount) {
            g.fillTriangle(74, 115, 81, 118, 74, 121);
        }
    }

    private void drawMenu(Graphics g, int[] menuIds, int count, int cursor, int centerX, int top, int spacing,
                          int width) {
        int lineY = top;
        int highlight = 0;
        for (int i = 0; i < count; i++) {
            // If no save, then no continue
            if (screenState != 12 || i != 0 || hasSave) {
                if (12 == screenState) {
                    if (!hasSave && i == 0) {
                        i++;
                    }

                    // the activation entry scrolls and uses its own colours
                    highlight = 0;
                    if (i == 4) {
                        if (FeatureGate.isAvailable()) {
                            highlight = 1;
                        } else {
                            i++;
                        }
                    }
                }

                String label;
                // The entry whose text equals strings[6] shows soundLabel, which also carries the
                // current sound state.
                if (strings[menuIds[i]].equals(strings[6])) {
                    label = soundLabel;
                } else if (strings[menuIds[i]].equals(strings[5])) {
                    label = strings[5];
                } else {
                    label = strings[menuIds[i]];
                }

                int selected = 0;
                if (cursor == i) {
                    selected = 1;
                }

                int left = 64 - (width >> 1);
                // selection bar
                if (selected != 0) {
                    int barY = lineY - 1;
                    int color = 7350054;
                    if (FeatureGate.isAvailable() && highlight != 0) {
                        if (selected != 0) {
                            color = 4657175;
                        } else {
                            color = 255;
                        }
                    }
                    g.setClip(left - 1, barY - 1, width + 2, 16);
                    g.setColor(color);
                    g.fillRect(left + 1, barY + 1, width - 2, 12);
                }

                int textX = left + (width >> 1);
                clipRect(0, 0, 128, 128);
                if (highlight != 0) {
                    clipRect(labelClipX, lineY, 85, 50);
                    font.setPalette(1);
                    font.drawString(g, label, menuLabelX, lineY + 9, 17);
                    if (selected != 0) {
                        menuLabelX--;
                    } else {
                        menuLabelX = textX;
                    }
                    if (menuLabelX < 64 - menuLabelSpan) {
                        menuLabelX = 64 + menuLabelSpan;
                    }
                } else {
                    font.setPalette(0);
                    font.drawString(g, label, textX, lineY + 9, 17);
                }

                lineY += spacing;

                if (12 == screenState && hasSave && i == 0) {
                    i++;
                }
            }
        }
    }

    private static void drawMenuBg() {
        drawMenuBackdrop();
    }

    /**
     * Goes back to the screen checkMenuKey remembered, and makes the message box redraw.
     */
    private static void closeMenu() {
        menuCursor = 0;
        msgRedraw = true;
        if (messageActive) {
            msgRefresh = true;
        }
        setScreen(returnScreen);
    }

    /**
     * Opens the in-game menu (screen 9) and remembers the current screen for closeMenu.
     */
    private static boolean checkMenuKey(boolean force) {
        if (!isKeyPressed(32768) && !force) {
            return false;
        }
        if (soundOn) {
            playSound(3);
        }
        menuCursor = 0;
        returnScreen = screenState;
        setScreen(9);
        return true;
    }

    // text blocks are zero-separated UTF-8 strings
    private static void loadText(int index) {
        offsets = null;
        textData = null;
        openResource("/Game_text", false);
        textData = readResource(index);
        int count = 1;
        for (int i = 0; i < textData.length; i++) {
            if (textData[i] == 0) {
                count++;
            }
        }
        if (offsets != null) {
            offsets = null;
        }
        offsets = new short[count + 2];
        int counter = 0;
        for (short i = 0; i < textData.length; i++) {
            if (textData[i] == 0) {
                counter++;
                offsets[counter] = i;
            }
        }
        offsets[count + 1] = (short) textData.length;
        closeResource();
    }

    /**
     * Returns a string of the loaded text block by index.
     *
     * @param index The index.
     *
     * @return The string, else empty string.
     */
    private static String getText(int index) {
        if (textData == null) {
            return "";
        }

        if (index >= 0 && index < offsets.length) {
            int offset;
            if ((offset = offsets[index] & 0xffff) != 0) {
                offset++;
            }

            int length;
            if ((length = (offsets[index + 1] & 0xffff) - offset) == 0) {
                return "";
            }

            try {
                return new String(textData, offset, length, "utf-8");
            } catch (Exception ex) {
                return null;
            }
        }
        return "";
    }

    private static String[] loadStrings(int start, int end) {
        String[] result = new String[end + 1];

        for (int i = 0; i <= end; i++) {
            result[i] = getText(i).toUpperCase();
        }

        return result;
    }

    private static void clipRect(int x, int y, int width, int height) {
        if (gfx != null) {
            gfx.setClip(x, y, width, height);
        }
    }

    private static int crc32(byte[] data, int offset, int length, int unused) {
        int crc = -1;
        while (length-- != 0) {
            crc = crcTable[(crc ^ data[offset++]) & 0xff] ^ crc >>> 8;
        }
        return ~crc;
    }

    // big-endian int into the PNG buffer
    private static void writePngInt(int value) {
        pngBuffer[pngPos++] = (byte) (value >>> 24);
        pngBuffer[pngPos++] = (byte) (value >> 16);
        pngBuffer[pngPos++] = (byte) (value >> 8);
        pngBuffer[pngPos++] = (byte) value;
    }

    private static void beginChunk(int type, int length) {
        writePngInt(length);
        chunkStart = pngPos;
        writePngInt(type);
    }

    private static void startMenuAction(int action) {
        setScreen(19);
        menuAction = action;
    }

    public static final void drawBar(Graphics g, int x, int y, int width, int color) {
        g.setClip(0, 13, 128, 102);
        g.drawRect(x, y - 1, 11, 3);
        g.setColor(16711680);
        g.fillRect(x + 1, y, width, 2);
    }

    private static void resetLevelStats() {
        playTimeMs = 0L;
        killCount = 0;
        silentKills = 0;
        attempts = 0;
        objectivesDone = 0;
        score = 0;
        Actor.carrying = false;
        Actor.carriedId = -1;
        comboHeat = 0;
        objectivePopup = false;
        msgFirstLine = -1;
        msgLastLine = -1;
        introTextId = -1;
        currentObjective = stage == 0 ? 64 : 71;
        newObjectiveId = 0;
    }

    /**
     * The time bonus drops 10 per second and reaches 0 at 500 s; the attempt bonus drops 50 per
     * attempt and reaches 0 at 10. Example: 95 s, 3 kills, 2 silent kills, 1 attempt gives 150 +
     * 200 + 4050 + 450 = 4850.
     */
    private static long computeScore() {
        long timeBonus = 10L * (playTimeMs / 1000L) > 5000L ? 0L : 5000L - 10L * (playTimeMs / 1000L);
        return (long) (50 * killCount) + 100 * silentKills + (timeBonus + (50 * attempts > 500 ? 0 : 500 - 50 * attempts));
    }

    public static void drawCountBackground(int count, int x, int y, int anchor) {
        int width = 3;
        if (count >= 100) {
            width = 9;
            width += 4;
        } else if (count >= 10) {
            width = 6;
            width += 3;
        }
        if (anchor == 8) {
            x -= width;
        }
        if (anchor == 1) {
            x -= width >> 1;
        }
        gfx.setColor(0);
        gfx.fillRect(x, y - 2, width, 7);
    }

    private static void drawFade(Graphics g, int x, int y, int width, int height, int startColor, int endColor,
                                 boolean vertical, int anchor) {
        for (int i = 1; i <= 64; i++) {
            g.setColor(13537365 + (-i << 16) + (i * -2 << 8) + -i);
            g.fillRect(128 - (i << 1), y, 2, 13);
        }
    }

    private static void drawRadar() {
        gfx.setColor(16777215);
        gfx.fillRect(16, 115, 12, 12);
        gfx.setColor(5571845);
        gfx.drawRect(16, 115, 12, 12);
        gfx.drawLine(22, 115, 22, 127);
        gfx.drawLine(16, 121, 28, 121);
        if (Actor.indicatorX >= 0 && Actor.indicatorY >= 0) {
            int dx = ((Actor.focusActor.position[0] >> 8) - Actor.indicatorX) / 12;
            int dy = ((Actor.focusActor.position[1] >> 8) - Actor.indicatorY) / 12;
            int px;
            if (dx > 0) {
                px = dx > 5 ? 5 : dx;
            } else {
                px = dx < -4 ? -4 : dx;
            }
            int py;
            if (dy > 0) {
                py = dy > 5 ? 5 : dy;
            } else {
                py = dy < -4 ? -4 : dy;
            }
            gfx.setColor(255);
            gfx.fillRect(22 - px, 121 - py, 2, 2);
        }
    }

    private static void drawCoinCount(int x, int y) {
        font.drawString(gfx, score + "", 106, 10, 20);
        sprites[6].drawFrame(gfx, 12, 101, 11, 0, 0, 6);
    }

    private static void drawHearts(int x, int y) {
        for (int i = 0; i < 10; i += 2) {
            int frame;
            if (i < comboHeat) {
                frame = 9;
            } else {
                frame = 8;
            }
            sprites[6].drawFrame(gfx, frame, x, 4, 0, 0, 17);
            x += 8;
        }
    }

    private static void drawComboBar() {
        gfx.setColor(0);
        gfx.drawRect(53, 6, 45, 3);
        gfx.setColor(16777215);
        gfx.fillRect(54, 7, comboBarWidth, 2);
    }

    private static void drawDpad(int x, int y) {
        sprites[6].drawFrame(gfx, 7, x, y, 0, 0, 17);

        // label positions of the direction keys
        int[] labels = {x - 24 + 8, y + 14 + 8, x, y + 16, x + 24 - 8, y + 14 + 8, x - 32 + 8, y + 32 + 4, 0, 0,
                x + 32 - 8 - 3, y + 32 + 4, x - 24 + 8, y + 64 - 14, x, y + 64 - 8, x + 24 - 8, y + 64 - 14};

        for (int i = 1; i <= 9; i++) {
            if (i != 5) {
                font.drawString(gfx, "" + i, labels[i - 1 << 1], labels[(i - 1 << 1) + 1], 20);
            }
        }
    }

    static void playSound(int id) {
        try {
            // Sound Off
            if (!soundOn) {
                return;
            }
            // a higher or equal track is still playing
            if (currentMusic != -1 && sound != null && sound.getState() == 0 && currentMusic >= id) {
                return;
            }

            if (currentMusic != id) {
                stopSound(currentMusic);
                byte[] data = musicData[id];
                if (soundOn && (id < musicCount && id >= 0)) {
                    try {
                        InputStream stream = new ByteArrayInputStream(data);
                        sound = new Sound(data, 1);
                        stream.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            sound.play(1);
            currentMusic = id;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void stopSound(int id) {
        try {
            if (id < 0 || id >= musicCount || sound == null) {
                return;
            }
            sound.stop();
            if (id >= 0 && id < musicCount && sound != null) {
                try {
                    sound.release();
                    sound = null;
                } catch (Exception ex) {
                }
            }
            currentMusic = -1;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
