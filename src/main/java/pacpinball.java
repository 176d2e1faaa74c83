/*
 * Runs a pinball game as a MIDP MIDlet. Each call of updateState is one frame: it advances a
 * two-level state machine (gameState, then subState) through save-data setup, resource loading,
 * logo screens, a sound prompt, the title menu, play, pause and help. paintScreen draws the
 * non-play screens for the screen code the canvas was given. A state that is interrupted is packed
 * as (state << 16) | sub onto eventStack and popped to return to it. During play the ball is kept
 * in 8.8 fixed-point pixels and moved by speedX/speedY, then tested against the flippers built by
 * loadFlippers, the wall records in wallCells and the trigger records in triggerCells, which drive
 * scoring, lamps and the timers array. Many int fields are reused as scratch between steps of one
 * frame, and settings, high score and continue data live in the 18-byte saveData buffer.
 */

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class pacpinball extends MIDlet
{
    /**
     * Created only on the first startApp and never replaced, so every later startApp call takes
     * the resume path instead of starting a second frame loop.
     */
    private Thread gameThread;
    private PinballCanvas canvas = null;
    /**
     * Set by startApp and pauseApp from outside the frame loop. updateState samples it at the
     * start of a frame, and at the end of that frame pushes the current step and switches to state
     * 5, which waits until the canvas is no longer paused.
     */
    boolean interrupted = false;
    /**
     * Parallel to resourceSizes. Loading state 100 opens these in order by progressIndex 0..2,
     * then hands entry 0 to loadImage, entry 1 to loadTables and entry 2 to loadMidi for decoding.
     */
    static final String[] resourceFiles;
    /**
     * Byte counts passed to openResource and summed into totalProgress for the loading bar; entry
     * 0 is counted a second time, less 290, because its decoding step also adds progress.
     */
    static final int[] resourceSizes;
    /**
     * Holds the path of the image about to be created in paintScreen; it is reassigned before each
     * createImage call.
     */
    private String resourcePath;
    /**
     * The splash and logo images are created lazily the first time their screen is painted, each
     * group guarded by its loaded flag; the logo group and the two-image screen group are dropped
     * again the first time the title screen is painted.
     */
    private Image copyrightImage;
    private Image localizedImage;
    private Image prontoImage;
    private Image namcoImage;
    private Image tradeMarkImage;
    private Image namcoFrame1;
    private Image namcoFrame2;
    private Image namcoFrame3;
    Image soundIcon;
    Image vibrationIcon;
    /**
     * Frame 0..2 of the three-frame logo animation, advanced by paintScreen at most once per 100
     * ms whatever the paint rate.
     */
    private int namcoFrameIndex = 0;
    private long namcoFrameTime = 0L;
    private boolean localizedLoaded = false;
    private boolean namcoLoaded = false;
    private boolean copyrightLoaded = false;
    boolean iconsLoaded = false;
    /**
     * Return stack of packed steps, each (gameState << 16) | subState, with eventStackTop as the
     * next free slot. Only five slots exist, so pushes must stay matched by pops. Every pop lowers
     * the top only when it is above 0, so popping an empty stack rereads slot 0. Example: 196608
     * is 3 << 16, state 3 step 0.
     */
    int[] eventStack = new int[5];
    int eventStackTop;
    /**
     * True while the main-menu box is drawn over the title; paintScreen also draws the box
     * whenever subState is 30.
     */
    boolean menuOpen = false;
    /**
     * Top-level state for the outer switch of updateState: 0..6 startup and logos, 10 title, 20
     * play, 30 help, 40 link prompt, 100 loading, 200 timed wait. subState selects the step inside
     * it and is reset on every change of gameState.
     */
    int gameState;
    int subState;
    /**
     * Incremented at the end of every updateState call and masked with Integer.MAX_VALUE, so it
     * wraps to 0 instead of turning negative; it drives the title prompt blink and the chase
     * animation phase.
     */
    int frameCounter;
    /**
     * Frame countdown shared by several steps: 3 before the ball goes live, 7 after the game-over
     * sound, 20 while a slot result is shown.
     */
    int stateTimer;
    /**
     * During play, the ball position before this frame's move in 8.8. Outside play both fields are
     * scratch: a millisecond deadline on the logo screens, read and decode results while loading,
     * the settings result at start-up, and the pause overlay sprite ids.
     */
    int prevX;
    int prevY;
    /**
     * Which side point (0 or 2) of the ball is being swept. Set to 3 to end the wall loop after a
     * hit, and to -1 after a resource file is read.
     */
    int cornerIndex;
    /**
     * Negated dot product of the ball direction with a surface normal. A positive value means the
     * ball is moving into that surface, which every bounce test requires. It is shifted right by 8
     * before it is used as a bounce strength.
     */
    int impact;
    /**
     * Twice the direction vector: sweeps end this far, about 2 px, beyond the ball's new centre,
     * and the same amount is taken off again when the ball is placed back on a hit point.
     */
    int leadX;
    int leadY;
    /**
     * Raised state (0 or 1) of the flipper being tested, taken before updateFlipper runs; when it
     * differs from the new state the flipper swung this frame and the sweep test is used instead
     * of the resting-edge test.
     */
    int prevFlipperState;
    int edgeIndex;
    int slotIndex;
    /**
     * Offsets into wallSegments during the flipper test: wallBase is the block for the flipper's
     * new state, wallIndexA the block for its state before this frame, and wallIndexB the block
     * whose edge was hit (after a pinch it is moved on to that edge's normal entry).
     */
    int wallBase;
    int wallIndexA;
    int wallIndexB;
    /**
     * Bit n set means flipper n is listed as near the ball. It is rebuilt from type-0 trigger
     * records at the end of each play frame and read by the flipper loop of the next frame.
     */
    int hitMask;
    /**
     * Scratch reused by unrelated steps: plunger pull 1..6 before launch, the flipper hit kind (1,
     * 2, 3, 7 or 8) during the flipper test, the ball's grid cell index in the trigger test, and
     * the end-of-ball bonus while it is counted into the score.
     */
    int bonusValue;
    /**
     * Nonzero when any flipper changed position this frame; together with the flipper-bonus flag
     * it scores 500.
     */
    int hitFlag;
    /**
     * Shown on the title; read from saveData bytes 6..9 on each title entry and raised at game
     * over.
     */
    int highScore;
    /**
     * Read from the HI-SCORE application property by the constructor; only used to fill bytes 6..9
     * of the default save record.
     */
    int savedHighScore;
    /**
     * Loading-bar counters: progress counts bytes handled toward totalProgress, progressIndex
     * picks the resource file, and savedProgress holds progress from before the current file so a
     * restarted read can roll it back.
     */
    int progress;
    int totalProgress;
    int progressIndex;
    /**
     * State 200 first counts introTimer down, then introHold, and only afterwards accepts skip or
     * select to pop the saved step.
     */
    int introTimer;
    int introHold;
    /**
     * Main menu cursor: 0 Continue Game (listed only while saveData[10] is set), 1 New Game, 2 the
     * link item.
     */
    int menuSelection;
    int savedProgress;
    /**
     * Bit value 1 blocks nudging while a nudge shake or a kicker hole is in progress; it is
     * cleared when the shake has settled or the hole releases the ball.
     */
    int nudgeFlags;
    /**
     * ballsLeft counts down once per drained ball; extraBalls counts awarded balls, which the
     * prize hole and slot machine cap at 2 per game before paying 50000 instead.
     */
    int ballsLeft;
    int score;
    /**
     * Lamp and mode bits: 1 and 2 arm the two kicker lanes, 0x10/0x20 are reel stop requests and
     * 0x40/0x80 stopped reels, 0x1000..0x4000 three lamps, 0x8000 << i lane bits, 0x20000 << i and
     * 0x80000 << i target bits, 0x2000000 the loop window, 0x8000000 a running chase, 0x10000000
     * the flipper bonus.
     */
    int tableFlags;
    /**
     * Motion mode bits: 1 rolling along the line in flipperX1..flipperY2, 2 following a path, 4
     * held in a kicker hole, 8 launching, 0x10 kicked by kickBall, 0x20 pinched between a rail and
     * a wall, 0x40 and up set by gates. While any bit of 0xe0 is set the free-motion step leaves
     * the ball where it is.
     */
    int collisionState;
    /**
     * Ball centre in 8.8 fixed point: pixel position shifted left by 8, read back as pixels with
     * >> 8.
     */
    int ballX;
    int ballY;
    /**
     * Direction of travel normalised to length 256 by setVelocity; speedX/speedY are the real
     * per-frame displacement in 8.8, usually velX times a speed in pixels per frame.
     */
    int velX;
    int velY;
    int speedX;
    int speedY;
    /**
     * Flipper slot whose edge the ball is rolling along, or -1; while the ball rolls there, a wall hit
     * pinches the ball at the wall instead of bouncing it.
     */
    int lastHitSlot;
    /**
     * Pixel line the ball rolls along while collisionState bit 1 is set; x1 and x2 must differ
     * because the roll step divides by their difference.
     */
    int flipperX1;
    int flipperY1;
    int flipperX2;
    int flipperY2;
    /**
     * pathIndex picks the path in pathPoints; pathPoint is the index of the next x in that path,
     * whose points are stored as x, y pairs.
     */
    int pathIndex;
    int pathPoint;
    /**
     * Flipper that last struck the ball; the flipper loop skips it until timers[15] (4 frames)
     * runs out, so one swing cannot strike twice.
     */
    int lastFlipper;
    /**
     * Key masks set when a game starts: leftKeys drives flippers whose type is even, rightKeys
     * those with odd type, nudgeKeys the table nudge.
     */
    int leftKeys;
    int rightKeys;
    int nudgeKeys;
    /**
     * One deferred queueBonus call packed as (doubled << 16) | (textFrame << 8) | (valueFrame &
     * 0xff); a newer deferral overwrites an older one.
     */
    int pendingEvent;
    /**
     * Index (0..3) of an award timer that reached its top level and stays unlit, or -1; the code
     * checks it before relighting timers 0..3.
     */
    int activeTarget;
    /**
     * Entries 0..19 count down by one each play frame and stop at 0; entries 20..23 are never
     * counted down and hold the award levels 0..5 used by awardSlot. All 24 are zeroed for every
     * new ball.
     */
    short[] timers = new short[24];
    /**
     * Slot machine: reelStops counts player stop requests (0..2); reelSymbols is the number
     * of symbols per reel, 7 or 8.
     */
    short reelStops;
    short reelSymbols;
    /**
     * Symbol index at the top of each reel; the symbol that pays is one past it, modulo
     * reelSymbols.
     */
    short[] slotValues = new short[2];
    /**
     * Key (cell index << 5 | record number) of the last one-shot trigger crossed, reset to -1 when
     * timers[14] runs out, so each such trigger fires once per pass; a cell must hold fewer than
     * 32 records for keys to stay distinct.
     */
    short lastTrigger;
    /**
     * Number of ghost lamps lit by the 3328 records, 0..4; reset when a chase ends.
     */
    short ghostLamps;
    short animPhase;
    short targetCount;
    short dropTargetCount;
    /**
     * Raised by every drop target; adds 100 each to the end-of-ball bonus and sets the bumper
     * score during the bumper period to bonusMultiplier × 1000.
     */
    short bonusMultiplier;
    short flashPhase;
    /**
     * Hole visits counted toward the bumper period, 0..3; at 3 the period starts and the count is
     * reset when timers[13] ends.
     */
    short bonusStage;
    short bumperHits;
    short rampCount;
    short loopCount;
    short targetHits;
    short bumperCount;
    short extraBalls;
    /**
     * Holds the three reel sprite y positions written by setSlotLetter; its writeSprite calls read
     * entries 0..2 for both reels.
     */
    short[] reelPositions = new short[6];
    /**
     * Per-letter state cycling 0, 1, 2 on each hit, with 2 counting as lit; every new ball starts
     * all three at 1.
     */
    short[] letterState = new short[3];
    short bonusLevel;
    /**
     * flipperCount comes from the start record; segmentCount is four times it, the
     * bound for stride-4 loops over segmentInfo.
     */
    short flipperCount;
    short segmentCount;
    /**
     * Current frame 0..4 of the chase sprite, cycled each frame from indexTable[6..10].
     */
    short pulseIndex;
    /**
     * Plunger pull 0..6 before launch, then the chase sprite's x during a chase.
     */
    short scrollY;
    /**
     * Ghosts eaten in the current chase; the next one scores 200 << ghostsEaten.
     */
    short ghostsEaten;
    /**
     * Set by startApp and by paintScreen after drawing the splash; paintScreen draws the bar alone
     * while it is false.
     */
    boolean showingSplash;
    boolean threadStarted = false;
    /**
     * 20-byte buffer handed to syncSaveRecord during start-up.
     */
    private byte[] saveBuffer = new byte[20];
    /**
     * Save record: bytes 0..2 fixed values, 3 sound bit, 4 extra balls, 5 new-record flag, 6..9
     * high score, 10 continue available, 11 balls left, 12..15 score, 16 vibrate bit, 17 a
     * checksum written with the defaults.
     */
    byte[] saveData = new byte[18];
    /**
     * Per path, a flat list of x, y pixel pairs that the ball visits in order.
     */
    short[][] pathPoints;
    /**
     * Static walls per grid cell, six shorts each: [0] low byte a bounce factor in sixteenths and
     * high byte a spriteTable entry plus 1 to light, [1..4] the segment in pixels, [5] the
     * direction index of its normal. Cells are 60 px, two columns wide, indexed row × 2 + column.
     */
    short[][] wallCells = new short[10][];
    /**
     * Triggers per grid cell, six shorts each: [0] high byte the type (a multiple of 256) and low
     * byte a sprite or speed value, [1] an index in the low bits and a direction in bits 8..11,
     * [2..5] geometry (two end points, or a centre with half sizes or a radius). A cell may be
     * null.
     */
    short[][] triggerCells = new short[10][];
    /**
     * Start record: entries 7 and 8 are the ball start in pixels, and from entry 9 comes the
     * flipper list read by loadFlippers.
     */
    short[] startPosition;
    private short[] currentCells;
    /**
     * Two-int output of segmentHitsWall and splitCoords; -10000 in both means the lines were
     * parallel, and callers then put the ball back at its previous position.
     */
    private int[] hitPoint = new int[2];
    /**
     * 16 direction vectors as x, y pairs, read at index direction << 1; used at the same scale as
     * velX, so times 2 >> 8 gives about 2 px.
     */
    short[] directionTable = new short[32];
    /**
     * For each flipper, two 12-int blocks (rest, raised): [0..3] first edge, [4..7] second edge,
     * [8] and [9] their normal directions, [10] and [11] the pivot. Flipper n in state s starts at
     * (n × 2 + s) × 12, so 96 ints hold four flippers.
     */
    private int[] wallSegments = new int[96];
    /**
     * Four ints per flipper: sprite id, type, raised state 0/1, and key flags (0x10000 raise
     * pending, 0x20000 lower pending, 0x100000 raised and held).
     */
    private int[] segmentInfo = new int[16];
    /**
     * 20 bytes per flipper type, 10 per state: both edges as offsets from the pivot, then the two
     * normal direction indices.
     */
    byte[] segmentData;
    /**
     * Four bytes per lamp entry: slot (or -1 for a sprite added anew each time), frame, x, y. A
     * slot s maps to the canvas sprite id (79 - s) << 1, the expression repeated through
     * updateState.
     */
    byte[] spriteTable;
    /**
     * Lookup bytes read at fixed offsets: flipper frame bases by type from 0, award lamp entries
     * from 2, chase frames from 6, lamps drawn for a new ball at 11..27, award value frames from
     * 36, prize frames from 42, reel lamp entries from 52, slot result frames from 58, roll
     * directions from 68 (-1 means no rolling).
     */
    byte[] indexTable;
    /**
     * Two points either side of the ball centre, perpendicular to its motion, stored as x, y pairs
     * at 0 and 2; each sweep starts from one of them, so the ball is tested along both of its
     * sides.
     */
    int[] cornerOffsets = new int[4];
    int delayTimer;
    /**
     * Sprite id of the slot machine's background rectangle, removed when the machine closes.
     */
    int bonusSprite;
    boolean repaintRequested = false;
    short eventCount = 0;
    short softKeys = -1;
    /**
     * Scratch fields that carry values within one frame, for example the bumper distance and the
     * box side from the first trigger switch to the second; their meaning changes from step to
     * step.
     */
    int tempValue;
    int tempAngle;
    /**
     * Loading-text timing: blinkFrame cycles 1..5 at most every 100 ms and selects the
     * loadingTexts entry drawn after entry 0.
     */
    long lastBlinkTime;
    int blinkFrame = 1;
    /**
     * Read as sinTable[a & 0xff] for the y part and sinTable[(a & 0xff) + 64] for the x part of an
     * angle a in 256 steps per turn, so the largest index is 319 and the array has 320 entries.
     */
    static short[] sinTable;
    /**
     * Searched by angleOf with the short side over the long side times 256; its binary search
     * reads indices 0..63.
     */
    static short[] atanTable;

    /**
     * Fills the resource tables and allocates the lookup arrays, which start as zeros in this
     * block.
     */
    static
    {
        resourceFiles = new String[] {"png.dat", "datafile.dat", "snd.dat"};
        resourceSizes = new int[] {19400, 3040, 22802};
        sinTable = new short[320];
        atanTable = new short[64];
    }

    /**
     * Shows the canvas. The first call starts the frame loop; later calls are resumes that clear
     * stale input, mark the canvas as unpaused and arrange a safe return to play.
     */
    public void startApp()
    {
        Display.getDisplay(this).setCurrent(canvas);

        if (gameThread == null)
        {
            // The canvas is the Runnable, so the frame loop runs on this thread.
            gameThread = new Thread(canvas);
            gameThread.start();
            threadStarted = true;
            showingSplash = true;
            return;
        }

        // Clearing all four input words stops a key still held from the interruption from acting
        // as a new press after resume.
        canvas.currentInput = 0;
        canvas.pressedInput = 0;
        canvas.inputState = 0;
        canvas.prevInput = 0;
        canvas.needsRepaint = true;
        // hostPaused false lets state 5 finish its wait; pauseApp is what sets it true.
        canvas.hostPaused = false;
        showingSplash = true;

        // During play, except in the pause steps, the end of the next frame pushes the current
        // step and passes through state 5, which puts a running ball straight into the pause
        // screen.
        if (gameState == 20 && subState != 20 && subState != 21 && subState != 22)
        {
            interrupted = true;
        }

        // Waiting at the plunger (10) or pulling it (11) is restarted at step 1, the per-ball
        // setup, so the plunger and launch sprites are built again.
        if (gameState == 20 && (subState == 11 || subState == 10))
        {
            subState = 1;
            interrupted = true;
        }

        // The step under the stack top shows whether play lies paused beneath the current screen.
        int currentState = gameState;
        int previousState = -1;

        if (eventStackTop > 0)
        {
            previousState = (eventStack[eventStackTop - 1] >> 16) & 0xffff;
        }

        // With neither the current nor the stacked step in play and a screen from state 10 up
        // showing, sound 9 is restarted when the sound bit is on, otherwise releaseSound(1) is
        // called.
        if (previousState != 20 && currentState != 20 && currentState >= 10 && currentState > 6)
        {
            if ((saveData[3] & 1) != 0)
            {
                canvas.playSoundAt(9, 0, 3);
                return;
            }

            canvas.releaseSound(1);
        }
    }

    /**
     * Clears all input words and, once the frame loop exists, sets the same interrupt flags as
     * startApp and sets the canvas's hostPaused flag, which holds state 5 until startApp clears it.
     */
    public void pauseApp()
    {
        canvas.currentInput = 0;
        canvas.pressedInput = 0;
        canvas.inputState = 0;
        canvas.prevInput = 0;

        if (canvas != null && threadStarted)
        {
            if (gameState == 20 && subState != 20 && subState != 21 && subState != 22)
            {
                interrupted = true;
            }

            if (gameState == 20 && (subState == 11 || subState == 10))
            {
                subState = 1;
                interrupted = true;
            }

            // hostPaused true is what state 5 waits on, so play cannot continue until startApp
            // clears it.
            canvas.hostPaused = true;
            canvas.releaseSound(1);
        }

        canvas.needsRepaint = true;
    }

    /**
     * Only sets the canvas's finished flag; the title's quit paths call it directly.
     */
    public void destroyApp(boolean unconditional)
    {
        canvas.finished = true;
    }

    /**
     * Creates the canvas and reads the HI-SCORE property; Integer.parseInt throws on a missing or
     * non-numeric value, which is caught, leaving savedHighScore at 0.
     */
    public pacpinball()
    {
        try
        {
            canvas = new PinballCanvas(this);
            gameState = 0;
            subState = 0;
            savedHighScore = Integer.parseInt(getAppProperty("HI-SCORE"));
            getAppProperty("NAMCO-URL");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Saves the given step on eventStack and moves subState to the pause step 20, leaving
     * gameState as it is. Calls made while already in step 20 or 21 are ignored, so pause entries
     * cannot pile up on the stack.
     */
    final void pushEvent(int state, int sub)
    {
        if (subState == 20)
        {
            return;
        }
        if (subState == 21)
        {
            return;
        }

        eventCount++;
        eventStack[eventStackTop] = (state << 16) | sub;
        eventStackTop++;

        // Step 20 builds the pause overlay on the next frame; softKeys and repaintRequested are set
        // for the canvas.
        subState = 20;
        repaintRequested = true;
        softKeys = 2;
    }

    /**
     * Advances the game by one frame: decodes this frame's key presses, runs the step for
     * gameState and subState, then does the shared end-of-frame work. Many steps fall through to
     * the next case so a transition takes effect in the same frame.
     */
    final void updateState() throws Exception
    {
        // pressedInput holds keys newly pressed this frame; these masks define the up, down,
        // select and skip tests used by all states below.
        boolean upPressed = (canvas.pressedInput & 0x1000) != 0;
        boolean downPressed = (canvas.pressedInput & 0x8000) != 0;
        boolean selectPressed = (canvas.pressedInput & 0x10020) != 0;
        boolean skipPressed = (canvas.pressedInput & 0x20000) != 0;
        // canvas.hostPaused is true between pauseApp and the next startApp. Both flags are sampled
        // here, so a request made while this frame runs is acted on next frame.
        boolean paused = canvas.hostPaused;
        boolean interruptRequested = interrupted;

        switch (gameState)
        {
        case 0:
            gameState = 1;
            subState = 0;
            break;

        case 1:
            switch (subState)
            {
            case 0:
                ++subState;
                break;

            case 1:
                // syncSaveRecord's result only decides whether state 2 starts in this frame (by
                // falling through) or in the next one (-2 or -3).
                int loadResult = canvas.syncSaveRecord(saveBuffer);
                System.gc();

                if (loadResult == -3)
                {
                    subState = 2;
                    break;
                }

                if (loadResult == -2)
                {
                    subState = 2;
                    break;
                }

                // fall through
            case 2:
                gameState = 2;
                subState = 0;
                canvas.needsRepaint = true;
            }

            break;

        case 2:
            switch (subState)
            {
            case 0:
                // Builds a default record in saveData: fixed bytes 0..2, sound off, vibration on
                // in byte 16, the property's high score in bytes 6..9, and byte 17 a checksum over
                // bytes 0..16.
                for (int i = saveData.length - 1; i >= 0; --i)
                {
                    saveData[i] = 0;
                }

                saveData[0] = 4;
                saveData[1] = 6;
                saveData[2] = 5;
                saveData[3] = 0; // sound off by default
                saveData[16] = 1;
                writeInt(savedHighScore, saveData, 6);
                saveData[17] = canvas.checksum(saveData, 17);
                prevX = 1;
                // The defaults are copied so saveOrLoadSettings(1, ...) can fill the copy;
                // saveData is only replaced when that call returns 0.
                byte[] backup = new byte[18];

                for (int i = backup.length - 1; i >= 0; --i)
                {
                    backup[i] = saveData[i];
                }

                // 196608 is 3 << 16, state 3 step 0; loading state 100 pops it when all files are
                // done, which starts the logo screens.
                eventStack[eventStackTop] = 196608;
                ++eventStackTop;
                gameState = 100;
                subState = 0;
                // prevX is borrowed here to hold the settings result.
                prevX = canvas.saveOrLoadSettings(1, backup);

                // A positive result inserts the timed wait state 200 before loading: state 100
                // step 0 is pushed above state 3, so the wait pops into loading, which later pops
                // into state 3.
                if (prevX > 0)
                {
                    eventStack[eventStackTop] = (gameState << 16) | subState;
                    ++eventStackTop;
                    introTimer = 10;
                    introHold = 30;
                    gameState = 200;
                }
                else if (prevX == 0)
                {
                    // On 0 the bytes in backup replace saveData; a negative result keeps the
                    // defaults.
                    for (int i = 17; i >= 0; --i)
                    {
                        saveData[i] = backup[i];
                    }
                }

                System.gc();
            }

            break;

        case 3:
            switch (subState)
            {
            case 0:
                // 0x13000000 equals 318767104, the value paintScreen draws as the animated logo;
                // the step shows it for two seconds.
                canvas.setScreen(0x13000000, true);
                prevY = 0;
                // Deadline two seconds ahead, in milliseconds truncated to int; step 1 compares
                // against it each frame.
                prevX = (int) System.currentTimeMillis() + 2000;
                ++subState;

                // fall through
            case 1:
                if ((int) System.currentTimeMillis() > prevX)
                {
                    gameState = 4;
                    subState = 0;
                }

                canvas.needsRepaint = true;
            }

            break;

        case 4:
            switch (subState)
            {
            case 0:
                canvas.setScreen(0x14000000, true);
                prevY = 0;
                prevX = (int) System.currentTimeMillis() + 2000;
                ++subState;

                // fall through
            case 1:
                if ((int) System.currentTimeMillis() > prevX)
                {
                    // Yes and No are added for the sound prompt in state 6 and removed again when
                    // either is chosen.
                    canvas.addCommand(canvas.yesCommand);
                    canvas.addCommand(canvas.noCommand);
                    gameState = 6;
                    subState = 0;
                }

                canvas.needsRepaint = true;
            }

            break;

        case 5:
            // Resume after the application was paused
            if (paused)
            {
                break;
            }

            // Runs once the canvas is no longer paused: pops the step saved at the end of the
            // frame that saw the request.
            canvas.releaseSound(1);

            if (eventStackTop > 0)
            {
                --eventStackTop;
            }

            gameState = (eventStack[eventStackTop] >> 16) & 0xffff;
            subState = eventStack[eventStackTop] & 0xffff;

            // A running ball (step 100 and above) goes straight into the pause screen unless the
            // stack already holds a pause step, so play only continues after the player chooses
            // Resume.
            if (gameState == 20 && subState >= 100)
            {
                if (subState != 21 && subState != 20)
                {
                    if (eventStackTop > 0 && ((eventStack[eventStackTop - 1] & 0xffff) == 21 || (eventStack[eventStackTop - 1] & 0xffff) == 20))
                    {
                        break;
                    }

                    if (subState < 30 || subState > 60)
                    {
                        pushEvent(gameState, subState);
                    }
                }
            }
            else if (gameState == 100 && subState == 2)
            {
                // A file read interrupted in step 2 goes to step 4, which rolls progress back and
                // reopens the file from the start.
                gameState = 100;
                subState = 4;
            }

            canvas.needsRepaint = true;

            // Re-running updateFlipper puts every flipper in line with the keys held now, since
            // releases during the pause were never seen.
            for (int i = 0; i < segmentCount; i += 4)
            {
                updateFlipper(i);
            }

            // Clears the pinch bit so a ball held between a rail and a wall can move again.
            collisionState &= ~0x20;
            System.gc();
            break;

        case 6:
            // 0x18000000 equals 402653184, the prompt screen in paintScreen. No forces saveData[3]
            // bit 0 off, Yes forces it on; either choice saves the record, removes both commands
            // and opens the title.
            canvas.setScreen(0x18000000, false);

            if (canvas.lastSoftCommand == canvas.noCommand)
            {
                if ((saveData[3] & 1) != 0)
                {
                    saveData[3] ^= 1;
                }

                canvas.releaseSound(2 + saveData[3]);
                canvas.saveOrLoadSettings(0, saveData);
                canvas.removeCommand(canvas.yesCommand);
                canvas.removeCommand(canvas.noCommand);
                gameState = 10;
                subState = 0;
            }
            else if (canvas.lastSoftCommand == canvas.yesCommand)
            {
                if ((saveData[3] & 1) == 0)
                {
                    saveData[3] ^= 1;
                }

                canvas.releaseSound(3 + saveData[3]);
                canvas.saveOrLoadSettings(0, saveData);
                canvas.removeCommand(canvas.yesCommand);
                canvas.removeCommand(canvas.noCommand);
                gameState = 10;
                subState = 0;
            }

            break;

        case 10:
            // Title screen and main menu
            if (timers[19] == 0 && (canvas.pressedInput & 1024) != 0) // toggle sound (*)
            {
                // Bit 0 of byte 3 is the sound setting; it is saved at once and sound 9 is started
                // or released to match. The toggle is ignored while timers[19] is nonzero.
                saveData[3] ^= 1;
                canvas.releaseSound(2 + saveData[3]);
                canvas.saveOrLoadSettings(0, saveData);

                if ((saveData[3] & 1) != 0)
                {
                    canvas.playSoundAt(9, 0, 3);
                }
                else
                {
                    canvas.releaseSound(1);
                }
            }

            // This is the head of an else-if chain, so a vibration toggle in a frame leaves Back
            // and the 0x100000 key unhandled in that frame.
            if ((canvas.pressedInput & 524288) != 0) // toggle vibration (#)
            {
                saveData[16] ^= 1;
                canvas.saveOrLoadSettings(0, saveData);
            }
            else if (canvas.lastSoftCommand == canvas.backCommand)
            {
                // Back only closes the open menu; on the bare title it does nothing.
                if (subState == 30)
                {
                    gameState = 10;
                    subState = 1;
                    menuOpen = false;
                    softKeys = 0;
                    repaintRequested = true;
                }
            }
            else if ((canvas.pressedInput & 1048576) == 0x100000)
            {
                // The 0x100000 key closes the menu, or calls destroyApp from the bare title.
                if (subState == 30)
                {
                    gameState = 10;
                    subState = 1;
                }
                else
                {
                    destroyApp(true);
                }
            }

            if (canvas.lastSoftCommand == canvas.quitCommand)
            {
                destroyApp(true);
            }

            // Help saves the title step so the help screen can pop back to it.
            if (canvas.lastSoftCommand == canvas.helpCommand)
            {
                eventStack[eventStackTop] = (gameState << 16) | subState;
                ++eventStackTop;
                gameState = 30;
                subState = 0;
                break;
            }

            switch (subState)
            {
            case 0:
                menuOpen = false;
                // Play images 1 and 2 are released and collected before the title image is
                // created, freeing their memory first.
                canvas.images[1] = null;
                canvas.images[2] = null;
                System.gc();

                try
                {
                    if (canvas.images[5] == null)
                    {
                        canvas.images[5] = Image.createImage("/res/title.png");
                    }
                }
                catch (Exception ex)
                {
                    ;
                }

                // The high score is reread on each title entry, so a record set in the last game
                // is shown.
                highScore = readInt(saveData, 6);

                // fall through
            case 2:
                // Steps 0 and 2 both set up the title screen and start sound 9, then wait in step
                // 1.
                canvas.initScreen(0, 1);
                canvas.setScreen(0x12000000, true);
                repaintRequested = true;
                softKeys = 0;
                canvas.releaseSound(2 + saveData[3]);
                canvas.playSoundAt(9, 0, 3);
                subState = 1;
                break;

            case 1:
                if (selectPressed)
                {
                    // The cursor starts on Continue when a saved game exists, otherwise on New
                    // Game.
                    menuSelection = saveData[10] != 0 ? 0 : 1;
                    subState = 30;
                    menuOpen = true;
                    softKeys = 3;
                    repaintRequested = true;
                }

                break;

            case 30:
                if (upPressed)
                {
                    // Up wraps from the first visible item to item 2; without a saved game item 0
                    // is skipped. Example: no save and selection 1, up gives 0, which is below 1,
                    // so the cursor goes to 2.
                    --menuSelection;

                    if ((saveData[10] != 0) ? menuSelection < 0 : menuSelection < 1)
                    {
                        menuSelection = 2;
                    }

                    canvas.needsRepaint = true;
                }
                else if (downPressed)
                {
                    // Down past item 2 wraps to the first visible item: 0 when a saved game
                    // exists, otherwise 1.
                    ++menuSelection;

                    if (saveData[10] != 0)
                    {
                        if (menuSelection > 2)
                        {
                            menuSelection = 0;
                        }
                    }
                    else if (menuSelection > 2)
                    {
                        menuSelection = 1;
                    }

                    canvas.needsRepaint = true;
                }
                else if (selectPressed)
                {
                    // The chosen item is acted on after a 10-frame delay in step 100.
                    subState = 100;
                    delayTimer = 10;
                }

                break;

            case 100:
                if (--delayTimer <= 0)
                {
                    // Continue enters play at step 2, which restores balls, extra balls and score
                    // from saveData; New Game enters at step 0 with fresh values.
                    if (menuSelection == 0)
                    {
                        gameState = 20;
                        subState = 2;
                        canvas.images[5] = null;
                        System.gc();
                        canvas.releaseSound(1);
                        softKeys = 1;
                        repaintRequested = true;
                    }
                    else if (menuSelection != 1)
                    {
                        subState = 30;
                        // Opens the URL from the application property through platformRequest and
                        // keeps the menu open.
                        platformRequest(getAppProperty("MORE-NAMCO_GAMES"));
                        repaintRequested = true;
                    }
                    else
                    {
                        gameState = 20;
                        subState = 0;
                        canvas.images[5] = null;
                        System.gc();
                        canvas.releaseSound(1);
                        softKeys = 1;
                        repaintRequested = true;
                    }
                }

                break;
            }

            canvas.needsRepaint = true;
            break;

        case 20:
            // Gameplay
            if (timers[19] == 0 && (canvas.pressedInput & 1024) != 0) // toggle sound
            {
                // In play the sound and vibration toggles change saveData only; the record is
                // written at the next save point.
                saveData[3] ^= 1;
                canvas.releaseSound(2 + saveData[3]);
            }

            if ((canvas.pressedInput & 524288) != 0) // toggle vibration
            {
                saveData[16] ^= 1;
            }

            // The else branch runs when Pause or the 0x100000 key was used. Otherwise Help is
            // accepted while waiting to launch (steps 10..13) or during play and the slot machine
            // (above 60).
            if (canvas.lastSoftCommand != canvas.pauseCommand && (canvas.pressedInput & 1048576) != 0x100000)
            {
                if (canvas.lastSoftCommand == canvas.helpCommand && (subState >= 10 && subState <= 13 || subState > 60))
                {
                    // The play sprites are flagged the same way the pause step flags them before
                    // the help screen replaces the view.
                    canvas.markSprites(536870912);
                    canvas.releaseSound(4);
                    eventStack[eventStackTop] = (gameState << 16) | subState;
                    ++eventStackTop;
                    gameState = 30;
                    subState = 0;
                    break;
                }
            }
            else if (subState != 21 && subState != 20)
            {
                // Nothing is pushed when a pause step is already stacked, and steps 30..60 (end of
                // ball and game over) cannot be paused.
                if (eventStackTop > 0 && ((eventStack[eventStackTop - 1] & 0xffff) == 21 || (eventStack[eventStackTop - 1] & 0xffff) == 20))
                {
                    break;
                }

                if (subState < 30 || subState > 60)
                {
                    pushEvent(gameState, subState);
                    break;
                }
            }

            // Flippers follow the keys while the ball waits at the plunger; in step 100 they are
            // updated inside the collision loop instead.
            if (10 <= subState && subState <= 13)
            {
                for (int i = 0; i < segmentCount; i += 4)
                {
                    updateFlipper(i);
                }
            }

            switch (subState)
            {
            case 0:
            case 2:
                // Step 0 starts a new game with three balls and score 0, step 2 restores a saved
                // game; both set the key masks and fall through to the per-ball setup.
                if (subState == 0)
                {
                    ballsLeft = 3;
                    extraBalls = 0;
                    score = 0;
                }
                else
                {
                    ballsLeft = saveData[11];
                    extraBalls = (short) saveData[4];
                    score = readInt(saveData, 12);
                }

                // Key masks for left flippers, right flippers and the nudge, held in fields so
                // updateFlipper and the nudge test share them.
                leftKeys = 12310;
                rightKeys = 20556;
                nudgeKeys = 32;

                // fall through
            case 1:
            {
                // Set up the table for a new ball
                activeTarget = -1;
                // Every per-ball counter, timer and lamp state is cleared here, so awards and
                // bonuses apply to one ball only; score, ballsLeft and extraBalls are kept.
                nudgeFlags = 0;
                bonusLevel = 1;

                // Clearing all 24 timers also resets the award levels stored in entries 20..23.
                for (int i = timers.length - 1; i >= 0; --i)
                {
                    timers[i] = 0;
                }

                slotValues[0] = 0;
                slotValues[1] = 0;
                reelStops = 0;
                reelSymbols = 0;
                lastTrigger = 0;
                ghostLamps = 0;
                animPhase = 0;
                targetCount = 0;
                dropTargetCount = 0;
                bonusMultiplier = 0;
                flashPhase = 0;
                bonusStage = 0;
                bumperHits = 0;
                rampCount = 0;
                loopCount = 0;
                targetHits = 0;
                bumperCount = 0;
                // Letters start in state 1; each hit on their record advances them modulo 3, and 2
                // counts as lit.
                letterState[2] = 1;
                letterState[1] = 1;
                letterState[0] = 1;
                canvas.initScreen(0, 69);
                canvas.setScreen(0x2000000, true);
                // The view starts on the upper half of the table.
                canvas.half = 0;
                // The start position is converted from pixels to 8.8.
                ballX = startPosition[7] << 8;
                ballY = startPosition[8] << 8;
                lastHitSlot = -1;
                lastFlipper = -1;
                tableFlags = 0;
                lastTrigger = -1;
                // Builds the flippers and their sprites from the start record; this must run
                // before step 100 reads wallSegments and segmentInfo.
                loadFlippers(startPosition, 9);
                int digit = 0;

                // Ten digit sprites, ids 158 down to 140, show the score most significant first
                // with frame 16 + digit. Example: score 1234 at divisor 1000 gives digit 1, frame
                // 17. Their y is 0, or -baseY when baseY is negative.
                for (int divisor = 1000000000; divisor > 0; divisor /= 10)
                {
                    canvas.writeSprite(79 - digit << 1, 393216, 16 + score / divisor % 10, 0 + 5 * digit, canvas.baseY >= 0 ? 0 : -canvas.baseY);
                    canvas.swapSpriteType(79 - digit << 1, 3);
                    ++digit;
                }

                // Draws the lamps listed in indexTable[11..27] for the new ball.
                for (int i = 27; i >= 11; --i)
                {
                    drawSprite(indexTable[i], 0);
                }

                // Sprite 24 is the ball, first placed at (106, 86); the sprite from
                // spriteTable[124] is the one moved down during the pull.
                canvas.writeSprite(24, 65536, 0, 106, 86);
                canvas.swapSpriteType(24, 3);
                canvas.writeSprite(79 - (spriteTable[120] & 0xff) << 1, 65536, 112, 94, 76);
                canvas.writeSprite(79 - (spriteTable[124] & 0xff) << 1, 65536, 113, 102, 92);
                // Sprites 22 and 138 sit at fixed y on screens at least 120 px tall, otherwise
                // measured up from the screen height; 138 shows ballsLeft - 1 as a digit frame.
                canvas.writeSprite(22, 65536, 7, 108, canvas.height >= 120 ? 114 : canvas.height - 6 - canvas.baseY);
                canvas.swapSpriteType(22, 3);
                canvas.writeSprite(138, 65536, 16 + ballsLeft - 1, 152, canvas.height >= 120 ? 112 : canvas.height - 8 - canvas.baseY);
                canvas.swapSpriteType(138, 3);
                // Both kicker lanes start armed, with their lamps 51 and 52.
                tableFlags |= 3;
                drawSprite(51, 0);
                drawSprite(52, 0);
                scrollY = 0;
                subState = 10;
                break;
            }

            case 10:
                // 0x18100 are the launch keys; holding one starts the pull with sound 17.
                if ((canvas.currentInput & 0x18100) != 0)
                {
                    canvas.playSoundAt(17, 1, 1);
                    ++subState;
                }

                break;

            case 11:
                // Pull the plunger while the key is held
                if (scrollY < 6)
                {
                    // The pull grows one pixel per frame up to 6 while the key is held, moving the
                    // plunger sprite down with it.
                    ++scrollY;
                    canvas.setSpriteParams(79 - (spriteTable[124] & 0xff) << 1, 102, 92 + scrollY);
                }

                // On release the pull length becomes the launch power in bonusValue.
                if ((canvas.currentInput & 0x18100) == 0)
                {
                    canvas.releaseSound(0);
                    bonusValue = scrollY;
                    ++subState;
                }

                break;

            case 12:
                scrollY = 0;
                // The ball sprite is lifted 3 px and the plunger sprite returns to rest.
                canvas.moveSprite(24, 0, -3);
                canvas.setSpriteParams(79 - (spriteTable[124] & 0xff) << 1, 102, 92 + scrollY);
                canvas.playSoundAt(18, 1, 1);
                subState = 13;
                break;

            case 13:
                canvas.removeSprite(79 - (spriteTable[120] & 0xff) << 1);
                canvas.removeSprite(79 - (spriteTable[124] & 0xff) << 1);
                canvas.removeSprite(24);
                // The launch direction reads sinTable at 94 and 94 + 64, the angle-94 direction in
                // the 256-step circle, and the speed is 6 px per pull step. If the table values
                // have the 256 length that setVelocity gives, a full pull of 6 gives 36 px per
                // frame, which step 100 clamps to 18.
                velX = sinTable[158];
                velY = -sinTable[94];
                speedX = velX * (6 * bonusValue);
                speedY = velY * (6 * bonusValue);
                // Three frames pass before the ball becomes live.
                stateTimer = 3;
                subState = 15;
                break;

            case 15:
                if (--stateTimer > 0)
                {
                    break;
                }

                // collisionState 8 holds the ball for its first frame in step 100: the timer loop
                // lowers timers[5] from 5 to 4 at once and the 0xc branch then clears the bit.
                collisionState = 8;
                timers[5] = 5;
                canvas.writeSprite(24, 393216, 0, ballX >> 8, ballY >> 8);
                canvas.swapSpriteType(24, 3);
                subState = 100;

                // fall through
            case 100:
            {
                // Ball in play
                if (ballY >> 8 < 115)
                {
                    // The table is taller than the screen: above y 115 the top half is shown
                    // (canvas scrollY 0), otherwise the half offset by 120 px; a repaint is only
                    // requested when the half changes.
                    if (canvas.half != 0)
                    {
                        canvas.scrollY = 0;
                        canvas.half = 0;
                        canvas.needsRepaint = true;
                    }
                }
                else if (canvas.half == 0)
                {
                    canvas.scrollY = 120;
                    canvas.half = 1;
                    canvas.needsRepaint = true;
                }

                // Only timers 0..19 count down here, and a timer at 0 stays 0; every later test of
                // these timers in this frame sees the value after this decrement.
                for (int i = 19; i >= 0; --i)
                {
                    if (--timers[i] < 0)
                    {
                        timers[i] = 0;
                    }
                }

                // When the message timer ends, message sprites 30, 28 and 26 are removed and a
                // deferred message, if any, is shown in their place.
                if (timers[16] == 0)
                {
                    canvas.removeSprite(30);
                    canvas.removeSprite(28);
                    canvas.removeSprite(26);

                    if (pendingEvent != 0)
                    {
                        queueBonus(pendingEvent >> 8 & 0xff, pendingEvent & 0xff, pendingEvent >> 16 & 0xff);
                        pendingEvent = 0;
                    }
                }

                // Nudge shake: pendingScroll rises each frame while timers[6] runs, then is set to
                // -scrollX; the nudge lock in nudgeFlags is released only once scrollX
                // is 0.
                if (timers[6] == 0)
                {
                    canvas.pendingScroll = (short) -canvas.scrollX;

                    if (canvas.scrollX == 0)
                    {
                        nudgeFlags &= ~1;
                    }
                    else
                    {
                        canvas.needsRepaint = true;
                    }
                }
                else
                {
                    canvas.pendingScroll++;
                    canvas.needsRepaint = true;
                }

                // Nudge the table
                if ((canvas.pressedInput & nudgeKeys) != 0 && (nudgeFlags & 1) == 0 && timers[7] == 0 && (collisionState & 0xe1) == 0)
                {
                    // A nudge takes 256 (1 px per frame) from speedX and renormalises the
                    // direction; timers[7] = 17 spaces nudges, and the 0xe1 test blocks nudging
                    // while rolling, pinched or held by a gate.
                    speedX -= 256;
                    setVelocity(speedX, speedY);
                    timers[6] = 2;
                    timers[7] = 17;
                    nudgeFlags |= 1;
                    canvas.vibrate(500);
                }

                // animTick 0 toggles the two animation phases used by the ghost lamps and lit
                // letters at the end of this step.
                if (canvas.animTick == 0)
                {
                    animPhase ^= 1;
                    flashPhase ^= 1;
                }

                // Lamps 3..7 are redrawn every frame, except during the 20 frames of timers[4]
                // after a path-0 finish and while on a path.
                if (timers[4] == 0 && (collisionState & 2) == 0)
                {
                    for (int i = 7; i >= 3; --i)
                    {
                        drawSprite(i, 0);
                    }
                }

                // Expired timers 14 and 15 end the one-shot trigger lock and the flipper lockout.
                if (timers[14] == 0)
                {
                    lastTrigger = -1;
                }

                if (timers[15] == 0)
                {
                    lastFlipper = -1;
                }

                // timers[11] and timers[12] time the two gate lamps: for their last 20 frames the
                // lamp's flag is set to -1, and at 0 the lamp is removed and its gate bit (0x40 or
                // 0x80) is cleared.
                if (timers[11] == 0)
                {
                    canvas.removeSprite(79 - (spriteTable[212] & 0xff) << 1);
                    collisionState &= ~0x40;
                }
                else if (timers[11] <= 20)
                {
                    canvas.setSpriteFlag(79 - (spriteTable[212] & 0xff) << 1, -1);
                }

                if (timers[12] == 0)
                {
                    canvas.removeSprite(79 - (spriteTable[216] & 0xff) << 1);
                    collisionState &= ~0x80;
                }
                else if (timers[12] <= 20)
                {
                    canvas.setSpriteFlag(79 - (spriteTable[216] & 0xff) << 1, -1);
                }

                // timers[9] is the double-score period that addScore doubles during; in its last
                // 20 frames the ball sprite alternates between frames 0 and 4.
                if (timers[9] == 0)
                {
                    canvas.setSpriteFrame(24, 0);
                }
                else if (timers[9] < 20)
                {
                    if (timers[9] % 2 == 0)
                    {
                        canvas.setSpriteFrame(24, 0);
                    }
                    else
                    {
                        canvas.setSpriteFrame(24, 4);
                    }
                }

                // When timers[18] ends the flipper bonus bit is cleared.
                if (timers[18] == 0)
                {
                    tableFlags &= 0xefffffff;
                }

                // After the bonus-level raise at the end of this step sets timers[17] to 10, the
                // three lamp sprites get flag -1 on even counts and are removed with their bits
                // when the count reaches 0.
                if ((tableFlags & 0x7000) == 28672 && timers[17] % 2 == 0)
                {
                    canvas.setSpriteFlag(79 - (spriteTable[120] & 0xff) << 1, -1);
                    canvas.setSpriteFlag(79 - (spriteTable[124] & 0xff) << 1, -1);
                    canvas.setSpriteFlag(79 - (spriteTable[128] & 0xff) << 1, -1);

                    if (timers[17] == 0)
                    {
                        canvas.removeSprite(79 - (spriteTable[120] & 0xff) << 1);
                        canvas.removeSprite(79 - (spriteTable[124] & 0xff) << 1);
                        canvas.removeSprite(79 - (spriteTable[128] & 0xff) << 1);
                        tableFlags &= ~0x7000;
                    }
                }

                // bonusStage 3 is the bumper period timed by timers[13]: when it ends the three
                // stage lamps go, and during its last 20 frames the [72] sprite alternates between
                // frames 88 and 99.
                if (bonusStage == 3)
                {
                    if (timers[13] == 0)
                    {
                        for (int i = 0; i < 3; i++)
                        {
                            canvas.removeSprite(79 - (spriteTable[19 + i << 2] & 0xff) << 1);
                        }

                        canvas.setSpriteFrame(79 - (spriteTable[72] & 0xff) << 1, 88);
                        bonusStage = 0;
                    }
                    else if (timers[13] < 20)
                    {
                        canvas.setSpriteFrame(79 - (spriteTable[72] & 0xff) << 1, 88 + 11 * (timers[13] % 2));
                    }
                }

                // When the loop window (timers[10]) closes, the mask 0xfdfe7fff clears the window
                // bit 0x2000000 and the lane bits 0x8000 and 0x10000, and lane lamps 35 and 36 are
                // redrawn.
                if ((tableFlags & 0x2000000) != 0 && timers[10] == 0)
                {
                    tableFlags &= 0xfdfe7fff;
                    drawSprite(35, 0);
                    drawSprite(36, 0);
                    canvas.removeSprite(79 - (spriteTable[176] & 0xff) << 1);
                    canvas.removeSprite(79 - (spriteTable[180] & 0xff) << 1);
                    canvas.removeSprite(79 - (spriteTable[184] & 0xff) << 1);
                }

                // Award lamps for timers 0..3, named by indexTable[2..5], are removed once their
                // timer is 0.
                for (int i = 3; i >= 0; i--)
                {
                    if (timers[i] == 0)
                    {
                        canvas.removeSprite(79 - (spriteTable[indexTable[2 + i] << 2] & 0xff) << 1);
                    }
                }

                // Position before any move in this frame; every sweep below starts here.
                prevX = ballX;
                prevY = ballY;
                int speed;

                // Clamp the ball speed
                if ((speed = integerSqrt((speedX >> 8) * (speedX >> 8) + (speedY >> 8) * (speedY >> 8) << 8)) > 4608)
                {
                    // integerSqrt of the pixel speed squared, shifted by 8, returns the speed in
                    // 8.8, so 4608 is 18 px per frame. Example: speedX 4096 and speedY 3072 (16
                    // and 12 px) give 5120, which is clamped to velX × 18 and velY × 18.
                    speedX = velX * 18;
                    speedY = velY * 18;
                }

                if ((collisionState & 2) != 0)
                {
                    // Ball follows a fixed path
                    ballX += speedX;
                    ballY += speedY;

                    // On a path the ball moves in straight steps and snaps onto each point when
                    // timers[5] runs out, so rounding cannot carry it off the path; the static
                    // wall test is skipped while bit 2 is set.
                    if (timers[5] <= 0)
                    {
                        ballX = pathPoints[pathIndex][pathPoint] << 8;
                        ballY = pathPoints[pathIndex][pathPoint + 1] << 8;
                        pathPoint += 2;

                        // More points remain: aim at the next one. Otherwise the path ends here
                        // and its reward is paid.
                        if (pathPoints[pathIndex].length > pathPoint)
                        {
                            setupPathSegment();
                        }
                        else
                        {
                            collisionState &= ~2;

                            // Path 0 lights spriteTable entry 11 + targetCount and, from the
                            // fourth finish on, entry 2; it counts bumperCount up to 255, pays the
                            // timer-0 award and relights timer 0 for 50 frames unless it is locked
                            // in activeTarget. Other paths pay awards 2 and 3.
                            if (pathIndex == 0)
                            {
                                if (targetCount >= 0)
                                {
                                    drawSprite(11 + targetCount, 0);
                                }

                                if (++targetCount >= 4)
                                {
                                    drawSprite(2, 0);
                                }

                                timers[4] = 20;

                                if (bumperCount < 255)
                                {
                                    bumperCount++;
                                }

                                awardSlot(0, 20);

                                if (activeTarget != 0)
                                {
                                    timers[0] = 50;
                                }
                            }
                            else
                            {
                                awardSlot(2, 22);
                                awardSlot(3, 23);
                            }
                        }
                    }
                }
                else if ((collisionState & 0xc) != 0)
                {
                    // Kicker hole (bit 4) or launch (bit 8): the ball stays still until timers[5]
                    // is 4 or lower, so a hole holds it 20 frames from 24, then it flies freely;
                    // only the hole case plays sound 21.
                    if (timers[5] <= 4)
                    {
                        if ((collisionState & 4) != 0)
                        {
                            canvas.playSoundAt(21, 1, 1);
                        }

                        collisionState &= ~0xc;
                        nudgeFlags &= ~1;
                    }
                }
                else if ((collisionState & 0x10) != 0)
                {
                    // After kickBall the ball sprite's flag is set to 0; it is set to 268435456
                    // when timers[5] reaches 10, and the ball moves again at 0, 15 frames after
                    // the kick.
                    if (timers[5] == 10)
                    {
                        canvas.setSpriteFlag(24, 268435456);
                    }
                    else if (timers[5] == 0)
                    {
                        collisionState &= ~0x10;
                        canvas.playSoundAt(21, 1, 1);
                    }
                }
                else if ((collisionState & 0xe0) == 0)
                {
                    // Free motion. Bits 0x20 to 0x80 keep the ball in place; the 0xff0000 bits are
                    // dropped once timers[5] is 0.
                    if (timers[5] <= 0)
                    {
                        collisionState &= ~0xff0000;
                    }

                    ballX += speedX;

                    if ((collisionState & 1) == 0)
                    {
                        // Free flight with gravity
                        ballY += speedY;
                        // Gravity adds 240, just under 1 px per frame, to the downward speed every
                        // frame before the direction is renormalised.
                        speedY += 240;
                        setVelocity(speedX, speedY);
                    }
                    else
                    {
                        // Ball rolls along a flipper line
                        ballY = -((flipperY1 - flipperY2) * (flipperX1 - (ballX >> 8))) / (flipperX1 - flipperX2) + flipperY1 << 8;
                        // Rolling: y is recomputed from x on the rail, y = y1 - (y1 - y2)(x1 -
                        // x)/(x1 - x2), and 65/256 px per frame is added along the direction every
                        // frame.
                        speedX += 65 * velX >> 8;
                        speedY += 65 * velY >> 8;
                        // The test uses the point 2 px behind the ball: once that passes the end
                        // of the rail it is moving toward, rolling stops and the ball flies
                        // freely.
                        tempValue = ballX - leadX >> 8;
                        boolean leftLine = false;

                        if (velX < 0 ? tempValue < flipperX1 : flipperX2 < tempValue)
                        {
                            leftLine = true;
                        }

                        if (leftLine)
                        {
                            collisionState &= ~1;
                            lastHitSlot = -1;
                        }
                    }
                }

                hitFlag = 0;

                // Flipper collisions
                for (slotIndex = 0; slotIndex < segmentCount; slotIndex += 4)
                {
                    // Taken before updateFlipper changes the state, so a swing in this frame can
                    // be told from a resting flipper.
                    prevFlipperState = segmentInfo[slotIndex + 2];
                    hitFlag |= updateFlipper(slotIndex);

                    // Only flippers marked near the ball in hitMask (built last frame) are tested,
                    // never during launch step 15 or while bit 0x10000 is set, and never the
                    // flipper that struck within the last 4 frames.
                    if ((hitMask & 1 << slotIndex / 4) != 0 && subState != 15 && (collisionState & 0x10000) == 0 && lastFlipper != slotIndex)
                    {
                        // wallBase is the wallSegments block of this flipper's new state.
                        wallBase = (slotIndex / 4 * 2 + segmentInfo[slotIndex + 2]) * 12;
                        int angle = angleOf(velX, velY);
                        // angle + 64 and angle + 192 point a quarter turn either side of the
                        // motion; times 2 puts the side points about 2 px from the centre, the
                        // same construction as the wall test uses.
                        cornerOffsets[0] = sinTable[(angle + 64 & 0xff) + 64] * 2;
                        cornerOffsets[1] = -sinTable[angle + 64 & 0xff] * 2;
                        cornerOffsets[2] = sinTable[(angle + 192 & 0xff) + 64] * 2;
                        cornerOffsets[3] = -sinTable[angle + 192 & 0xff] * 2;
                        leadX = velX * 2;
                        leadY = velY * 2;
                        // bonusValue records how this flipper touched the ball; 0 means no
                        // contact.
                        bonusValue = 0;

                        // A flipper that moved this frame is swept against the ball; a resting one
                        // is tested on its edges in the else branch.
                        if (prevFlipperState != segmentInfo[slotIndex + 2])
                        {
                            // The flipper moved this frame: sweep it against the ball
                            if (lastHitSlot == slotIndex)
                            {
                                // A swing throws a ball that was rolling on this flipper off its
                                // rail.
                                collisionState &= ~0xe1;
                                lastHitSlot = -1;
                            }

                            // wallIndexA is the block of the state before the swing.
                            wallIndexA = (slotIndex / 4 * 2 + prevFlipperState) * 12;

                            // Visits side point 0 and, only when the pinch test below ends with
                            // continue, side point 2; any other outcome leaves after one pass.
                            for (cornerIndex = 0; ; cornerIndex += 2)
                            {
                                // Entered only when the old or the new centre lies on the side of
                                // the old edge that the swing moves toward, judged by the sign of
                                // a 2D cross product: the second edge when rising from rest, the
                                // first edge when falling.
                                if (cornerIndex < 3 && (prevFlipperState == 0
                                        ? (wallSegments[wallIndexA + 6] - wallSegments[wallIndexA + 4]) * ((prevY >> 8) - wallSegments[wallIndexA + 5])
                                          - (wallSegments[wallIndexA + 7] - wallSegments[wallIndexA + 5]) * ((prevX >> 8) - wallSegments[wallIndexA + 4]) < 0
                                          || (wallSegments[wallIndexA + 6] - wallSegments[wallIndexA + 4]) * ((ballY >> 8) - wallSegments[wallIndexA + 5])
                                          - (wallSegments[wallIndexA + 7] - wallSegments[wallIndexA + 5]) * ((ballX >> 8) - wallSegments[wallIndexA + 4]) < 0
                                        : (wallSegments[wallIndexA + 2] - wallSegments[wallIndexA + 0]) * ((prevY >> 8) - wallSegments[wallIndexA + 1])
                                          - (wallSegments[wallIndexA + 3] - wallSegments[wallIndexA + 1]) * ((prevX >> 8) - wallSegments[wallIndexA + 0]) >= 0
                                          || (wallSegments[wallIndexA + 2] - wallSegments[wallIndexA + 0]) * ((ballY >> 8) - wallSegments[wallIndexA + 1])
                                          - (wallSegments[wallIndexA + 3] - wallSegments[wallIndexA + 1]) * ((ballX >> 8) - wallSegments[wallIndexA + 0]) >= 0))
                                {
                                    int hitKind = 0;
                                    // 4608 is a full strike of 18 px per frame; it drops to 1024
                                    // near the pivot further on.
                                    tempValue = 4608;

                                    // Rising from rest, a ball already within the flipper's span
                                    // and at most 7.5 px (1920 at directionTable's scale) from the
                                    // first edge's line is struck directly as kind 3.
                                    if (prevFlipperState == 0)
                                    {
                                        boolean inRange = false;

                                        // Even types need x at or right of the first edge's start,
                                        // odd types x at or left of its end.
                                        if ((segmentInfo[slotIndex + 1] & 1) == 0 ? wallSegments[wallIndexA + 0] <= ballX >> 8
                                                : ballX >> 8 <= wallSegments[wallIndexA + 2])
                                        {
                                            inRange = true;
                                        }

                                        if (inRange)
                                        {
                                            int dx = (ballX >> 8) - wallSegments[wallIndexA + 0];
                                            int dy = (ballY >> 8) - wallSegments[wallIndexA + 1];
                                            impact = dx * directionTable[wallSegments[wallIndexA + 8] << 1]
                                                    + dy * directionTable[(wallSegments[wallIndexA + 8] << 1) + 1];

                                            if (impact < 0)
                                            {
                                                impact = -impact;
                                            }

                                            if (impact <= 1920)
                                            {
                                                hitKind = 3;
                                                wallIndexB = wallIndexA;
                                            }
                                        }
                                    }

                                    // Otherwise each pass sweeps the ball's side point from the
                                    // previous position: the first pass against the old edges, the
                                    // second against the new ones.
                                    if (hitKind == 0)
                                    {
                                        int startX = prevX + cornerOffsets[cornerIndex];
                                        int startY = prevY + cornerOffsets[cornerIndex + 1];
                                        wallIndexB = wallIndexA;

                                        for (int pass = 2; pass > 0; pass--)
                                        {
                                            // A ball that was in front of the first edge is tested
                                            // against that edge (kind 1); otherwise the first edge
                                            // is tested when the ball moves into its normal, else
                                            // the second edge when it moves into that normal (kind
                                            // 2).
                                            if ((wallSegments[wallIndexB + 2] - wallSegments[wallIndexB + 0]) * ((prevY >> 8) - wallSegments[wallIndexB + 1])
                                                    - (wallSegments[wallIndexB + 3] - wallSegments[wallIndexB + 1]) * ((prevX >> 8) - wallSegments[wallIndexB + 0]) >= 0)
                                            {
                                                impact = -velX * directionTable[wallSegments[wallIndexB + 8] << 1]
                                                        + -velY * directionTable[(wallSegments[wallIndexB + 8] << 1) + 1];

                                                if (segmentHitsWall(startX, startY, startX + (ballX - prevX) + leadX, startY + (ballY - prevY) + leadY,
                                                        wallSegments[wallIndexB + 0], wallSegments[wallIndexB + 1], wallSegments[wallIndexB + 2],
                                                        wallSegments[wallIndexB + 3], hitPoint))
                                                {
                                                    hitKind = 1;
                                                    break;
                                                }
                                            }
                                            else
                                            {
                                                impact = -velX * directionTable[wallSegments[wallIndexB + 8] << 1]
                                                        + -velY * directionTable[(wallSegments[wallIndexB + 8] << 1) + 1];

                                                if (impact > 0)
                                                {
                                                    if (segmentHitsWall(startX, startY, startX + (ballX - prevX) + leadX, startY + (ballY - prevY) + leadY,
                                                            wallSegments[wallIndexB + 0], wallSegments[wallIndexB + 1], wallSegments[wallIndexB + 2],
                                                            wallSegments[wallIndexB + 3], hitPoint))
                                                    {
                                                        hitKind = 1;
                                                        break;
                                                    }
                                                }
                                                else
                                                {
                                                    impact = -velX * directionTable[wallSegments[wallIndexB + 9] << 1]
                                                            + -velY * directionTable[(wallSegments[wallIndexB + 9] << 1) + 1];

                                                    if (impact > 0 && segmentHitsWall(startX, startY, startX + (ballX - prevX) + leadX,
                                                            startY + (ballY - prevY) + leadY, wallSegments[wallIndexB + 4],
                                                            wallSegments[wallIndexB + 5], wallSegments[wallIndexB + 6], wallSegments[wallIndexB + 7], hitPoint))
                                                    {
                                                        hitKind = 2;
                                                        break;
                                                    }
                                                }
                                            }

                                            // The second pass uses the new state's block.
                                            wallIndexB = wallBase;
                                        }
                                    }

                                    if (hitKind != 0)
                                    {
                                        if (hitKind == 3)
                                        {
                                            // Kind 3: the ball is put 2 px above the new first
                                            // edge at its x and aimed by its distance d from the
                                            // edge start: angle 64 - d for even types, 64 + d for
                                            // odd, 10% more beyond 17 px. Example: even type with
                                            // d = 10 gives angle 54, a little right of straight
                                            // up.
                                            ballY = (wallSegments[wallBase + 3] - wallSegments[wallBase + 1]) * ((ballX >> 8) - wallSegments[wallBase + 0])
                                                    / (wallSegments[wallBase + 2] - wallSegments[wallBase + 0]) + wallSegments[wallBase + 1] - 2
                                                    << 8;
                                            // Shifting right by 4 turns integerSqrt's 16-times
                                            // result into pixels.
                                            int distance = integerSqrt(((ballX >> 8) - wallSegments[wallIndexA + 0])
                                                    * ((ballX >> 8) - wallSegments[wallIndexA + 0])
                                                    + ((ballY >> 8) - wallSegments[wallIndexA + 1]) * ((ballY >> 8) - wallSegments[wallIndexA + 1]))
                                                    >> 4;

                                            if ((segmentInfo[slotIndex + 1] & 1) == 0)
                                            {
                                                tempAngle = 64 - distance;
                                            }
                                            else
                                            {
                                                tempAngle = 64 + distance;
                                            }

                                            if (distance > 17)
                                            {
                                                tempAngle = tempAngle * 110 / 100;
                                            }

                                            velX = sinTable[(tempAngle & 0xff) + 64];
                                            velY = -sinTable[tempAngle & 0xff];
                                        }
                                        else
                                        {
                                            // Kinds 1 and 2: the ball is moved back so its side
                                            // point sits on the hit point, or to its old position
                                            // when the lines were parallel.
                                            if (hitPoint[0] != -10000)
                                            {
                                                ballX = (hitPoint[0] << 8) - (cornerOffsets[cornerIndex] + leadX);
                                                ballY = (hitPoint[1] << 8) - (cornerOffsets[cornerIndex + 1] + leadY);
                                            }
                                            else
                                            {
                                                ballX = prevX;
                                                ballY = prevY;
                                            }

                                            // The new direction is a quarter turn from the line
                                            // between the pivot and the ball, one way for even
                                            // types and the other for odd; close to the pivot
                                            // (angle below 98 or 30) it is straight up for kind 1
                                            // and straight down for kind 2.
                                            int hitAngle = angleOf((ballX >> 8) - wallSegments[wallIndexB + 10], (ballY >> 8) - wallSegments[wallIndexB + 11]);

                                            if ((segmentInfo[slotIndex + 1] & 1) == 0)
                                            {
                                                velX = sinTable[(hitAngle + 64 & 0xff) + 64];
                                                velY = -sinTable[hitAngle + 64 & 0xff];

                                                if (hitAngle < 98)
                                                {
                                                    velX = 0;
                                                    velY = hitKind == 1 ? -256 : 256;
                                                }
                                            }
                                            else
                                            {
                                                velX = sinTable[(hitAngle + 192 & 0xff) + 64];
                                                velY = -sinTable[hitAngle + 192 & 0xff];

                                                if (hitAngle < 30)
                                                {
                                                    velX = 0;
                                                    velY = hitKind == 1 ? -256 : 256;
                                                }
                                            }
                                        }

                                        // Within about 7 px of the pivot (squared distance under
                                        // 50) the strike speed drops to 1024, 4 px per frame.
                                        tempAngle = ((ballX >> 8) - wallSegments[wallIndexB + 10]) * ((ballX >> 8) - wallSegments[wallIndexB + 10])
                                                + ((ballY >> 8) - wallSegments[wallIndexB + 11]) * ((ballY >> 8) - wallSegments[wallIndexB + 11]);

                                        if (tempAngle < 50)
                                        {
                                            tempValue = 1024;
                                        }
                                    }

                                    if (hitKind > 0)
                                    {
                                        bonusValue = hitKind;
                                    }
                                    else
                                    {
                                        // No edge was crossed: check whether the ball now lies
                                        // between the old and new positions of the flipper,
                                        // ordering the two blocks by the swing direction.
                                        int lower = wallBase;
                                        int upper = wallIndexA;

                                        if (prevFlipperState > segmentInfo[slotIndex + 2])
                                        {
                                            lower = wallIndexA;
                                            upper = wallBase;
                                        }

                                        int startX = prevX + cornerOffsets[cornerIndex];
                                        int startY = prevY + cornerOffsets[cornerIndex + 1];

                                        // Not caught by this side point: try the next one.
                                        if (!boxContains(startX + (ballX - prevX), startY + (ballY - prevY), wallSegments[lower + 0], wallSegments[lower + 1],
                                                wallSegments[lower + 2], wallSegments[lower + 3], wallSegments[upper + 4], wallSegments[upper + 5],
                                                wallSegments[upper + 6], wallSegments[upper + 7]))
                                        {
                                            continue;
                                        }

                                        // The ball is caught between the old and new flipper positions
                                        if (prevFlipperState < segmentInfo[slotIndex + 2])
                                        {
                                            // The previous position decides which face caught the
                                            // ball: face 1 (first edge) or face 2 (second edge),
                                            // and which block's edge it is placed against.
                                            if ((wallSegments[wallIndexA + 2] - wallSegments[wallIndexA + 0]) * ((prevY >> 8) - wallSegments[wallIndexA + 1])
                                                    - (wallSegments[wallIndexA + 3] - wallSegments[wallIndexA + 1]) * ((prevX >> 8) - wallSegments[wallIndexA + 0]) < 0)
                                            {
                                                bonusValue = 1;
                                                wallIndexB = wallBase;
                                            }
                                            else
                                            {
                                                bonusValue = 2;
                                                wallIndexB = wallIndexA;
                                            }
                                        }
                                        else
                                        {
                                            if ((wallSegments[wallIndexA + 6] - wallSegments[wallIndexA + 4]) * ((prevY >> 8) - wallSegments[wallIndexA + 5])
                                                    - (wallSegments[wallIndexA + 7] - wallSegments[wallIndexA + 5]) * ((prevX >> 8) - wallSegments[wallIndexA + 4]) >= 0)
                                            {
                                                bonusValue = 2;
                                                wallIndexB = wallBase;
                                            }
                                            else
                                            {
                                                bonusValue = 1;
                                                wallIndexB = wallIndexA;
                                            }
                                        }

                                        // The ball is put 2 px above the first edge or 2 px below
                                        // the second, and wallIndexB moves on to that edge's
                                        // normal entry.
                                        if (bonusValue == 1)
                                        {
                                            ballY = (wallSegments[wallIndexB + 3] - wallSegments[wallIndexB + 1]) * ((ballX >> 8) - wallSegments[wallIndexB + 0])
                                                    / (wallSegments[wallIndexB + 2] - wallSegments[wallIndexB + 0]) + wallSegments[wallIndexB + 1] - 2
                                                    << 8;
                                            wallIndexB = wallIndexB + 8;
                                        }
                                        else
                                        {
                                            ballY = (wallSegments[wallIndexB + 7] - wallSegments[wallIndexB + 5]) * ((ballX >> 8) - wallSegments[wallIndexB + 4])
                                                    / (wallSegments[wallIndexB + 6] - wallSegments[wallIndexB + 4]) + wallSegments[wallIndexB + 5] + 2
                                                    << 8;
                                            wallIndexB = wallIndexB + 9;
                                        }

                                        // A pinched ball leaves along that edge's normal.
                                        velX = directionTable[wallSegments[wallIndexB] << 1];
                                        velY = directionTable[(wallSegments[wallIndexB] << 1) + 1];
                                    }
                                }

                                if (bonusValue != 0)
                                {
                                    boolean carried = false;

                                    // A rising flipper strikes on odd kinds (1, 3) and a falling
                                    // one on even kinds; in the other cases the ball gets only a 3
                                    // px per frame push, with no lockout.
                                    if (prevFlipperState < segmentInfo[slotIndex + 2] ? bonusValue % 2 == 0 : bonusValue % 2 != 0)
                                    {
                                        carried = true;
                                    }

                                    if (!carried)
                                    {
                                        // A strike sets the speed to tempValue along the new
                                        // direction, plays sound 1 and locks this flipper out for
                                        // 4 frames.
                                        speedX = tempValue * velX >> 8;
                                        speedY = tempValue * velY >> 8;
                                        collisionState &= ~1;
                                        canvas.playSoundAt(1, 1, 0);
                                        lastFlipper = slotIndex;
                                        timers[15] = 4;
                                    }
                                    else
                                    {
                                        speedX = velX * 3;
                                        speedY = velY * 3;
                                    }

                                    collisionState &= ~1;
                                }

                                break;
                            }
                        }
                        else
                        {
                            // Resting flipper: test its edges
                            for (edgeIndex = 2; edgeIndex >= 0 && bonusValue == 0; edgeIndex -= 2)
                            {
                                // Resting flipper: the second edge (normal at 9) is tried before
                                // the first (normal at 8), each only while the ball moves into it,
                                // until one produces a bounce.
                                int normalSlot = 8 + (edgeIndex >> 1);
                                impact = -velX * directionTable[wallSegments[wallBase + normalSlot] << 1]
                                        + -velY * directionTable[(wallSegments[wallBase + normalSlot] << 1) + 1];

                                if (impact > 0)
                                {
                                    // impact becomes the reflection strength used further on.
                                    impact >>= 8;

                                    for (cornerIndex = 0; cornerIndex < 3; cornerIndex += 2)
                                    {
                                        int startX = prevX + cornerOffsets[cornerIndex];
                                        int startY = prevY + cornerOffsets[cornerIndex + 1];

                                        if (segmentHitsWall(startX, startY, startX + (ballX - prevX) + leadX, startY + (ballY - prevY) + leadY,
                                                wallSegments[wallBase + (edgeIndex << 1) + 0], wallSegments[wallBase + (edgeIndex << 1) + 1],
                                                wallSegments[wallBase + (edgeIndex << 1) + 2], wallSegments[wallBase + (edgeIndex << 1) + 3], hitPoint))
                                        {
                                            if (hitPoint[0] != -10000)
                                            {
                                                ballX = (hitPoint[0] << 8) - (cornerOffsets[cornerIndex] + leadX);
                                                ballY = (hitPoint[1] << 8) - (cornerOffsets[cornerIndex + 1] + leadY);
                                            }
                                            else
                                            {
                                                ballX = prevX;
                                                ballY = prevY;
                                            }

                                            // A bounce off a resting flipper keeps 112/256 of the
                                            // ball's speed.
                                            int hitSpeed = integerSqrt((speedX >> 8) * (speedX >> 8) + (speedY >> 8) * (speedY >> 8) << 8) * 112
                                                    >> 8;
                                            byte railDirection = indexTable[68 + wallSegments[wallBase + normalSlot]];

                                            if (hitSpeed <= 360 && railDirection != -1)
                                            {
                                                if (segmentInfo[slotIndex + 2] != 0 && (collisionState & 1) != 0)
                                                {
                                                    int offsetX = directionTable[wallSegments[wallBase + 8] << 1] * 2 >> 8;
                                                    tempAngle = directionTable[(wallSegments[wallBase + 8] << 1) + 1] * 2 >> 8;
                                                    segmentHitsWall(wallSegments[wallBase + 0] + offsetX << 8, wallSegments[wallBase + 1] + tempAngle << 8,
                                                            wallSegments[wallBase + 2] + offsetX << 8, wallSegments[wallBase + 3] + tempAngle << 8,
                                                            flipperX1, flipperY1, flipperX2, flipperY2, hitPoint);
                                                    ballX = hitPoint[0] << 8;
                                                    ballY = hitPoint[1] << 8;
                                                    collisionState |= 0x20;
                                                }
                                                else
                                                {
                                                    velX = directionTable[railDirection << 1];
                                                    velY = directionTable[(railDirection << 1) + 1];
                                                    collisionState |= 1;
                                                    int offsetX = directionTable[wallSegments[wallBase + 8] << 1] * 2 >> 8;
                                                    tempAngle = directionTable[(wallSegments[wallBase + 8] << 1) + 1] * 2 >> 8;
                                                    flipperX1 = wallSegments[wallBase + 0] + offsetX;
                                                    flipperY1 = wallSegments[wallBase + 1] + tempAngle;
                                                    flipperX2 = wallSegments[wallBase + 2] + offsetX;
                                                    flipperY2 = wallSegments[wallBase + 3] + tempAngle;
                                                    ballY = -((flipperY1 - flipperY2) * (flipperX1 - (ballX >> 8))) / (flipperX1 - flipperX2) + flipperY1 << 8;
                                                }

                                                lastHitSlot = slotIndex;
                                                // Rolling speed is 1 px per frame.
                                                hitSpeed = 256;
                                            }
                                            else
                                            {
                                                // Faster hits reflect: v + 2(-v·n)n, with impact
                                                // already divided by 256 and >> 7 supplying the
                                                // factor 2; bonusValue 7 or 8 ends the edge loop.
                                                setVelocity((directionTable[wallSegments[wallBase + normalSlot] << 1] * impact >> 7) + velX,
                                                        (directionTable[(wallSegments[wallBase + normalSlot] << 1) + 1] * impact >> 7) + velY);
                                                bonusValue = 7 + (edgeIndex >> 1);
                                                collisionState &= ~1;
                                            }

                                            speedX = velX * hitSpeed >> 8;
                                            speedY = velY * hitSpeed >> 8;
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        // Only one flipper contact per frame: the loop stops at the first flipper
                        // that touched the ball.
                        if (bonusValue != 0)
                        {
                            break;
                        }
                    }
                }

                // While the flipper bonus runs (slot symbol 7, timed by timers[18]) any flipper
                // movement scores 500.
                if (hitFlag != 0 && (tableFlags & 0x10000000) != 0)
                {
                    addScore(500);
                }

                // Static wall collisions
                if ((collisionState & 2) == 0)
                {
                    // Static walls are skipped on a path; the side points and lead are recomputed
                    // because a flipper hit may have changed the direction.
                    int angle = angleOf(velX, velY);
                    cornerOffsets[0] = sinTable[(angle + 64 & 0xff) + 64] * 2;
                    cornerOffsets[1] = -sinTable[angle + 64 & 0xff] * 2;
                    cornerOffsets[2] = sinTable[(angle + 192 & 0xff) + 64] * 2;
                    cornerOffsets[3] = -sinTable[angle + 192 & 0xff] * 2;
                    leadX = velX * 2;
                    leadY = velY * 2;

                    // Each side point is swept from its old place to its new place plus the 2 px
                    // lead, and the grid cell is taken from the end of that sweep.
                    for (cornerIndex = 0; cornerIndex < 3; cornerIndex += 2)
                    {
                        int startX = prevX + cornerOffsets[cornerIndex];
                        int startY = prevY + cornerOffsets[cornerIndex + 1];
                        // splitCoords turns the sweep end into a 60 px grid column and row.
                        splitCoords(hitPoint, ballX + cornerOffsets[cornerIndex] + leadX >> 8, ballY + cornerOffsets[cornerIndex + 1] + leadY >> 8);
                        currentCells = wallCells[(hitPoint[1] << 1) + hitPoint[0]];
                        // Records are scanned from last to first, six shorts apart.
                        int entry = currentCells.length - 6;

                        while (entry >= 0)
                        {
                            // Only walls the ball moves into are tested, so a ball that just
                            // bounced cannot hit the same wall from behind.
                            impact = -velX * directionTable[currentCells[entry + 5] << 1] + -velY * directionTable[(currentCells[entry + 5] << 1) + 1];

                            if (impact <= 0 || !segmentHitsWall(startX, startY, startX + (ballX - prevX) + leadX, startY + (ballY - prevY) + leadY,
                                    currentCells[entry + 1], currentCells[entry + 2], currentCells[entry + 3], currentCells[entry + 4], hitPoint))
                            {
                                entry -= 6;
                                continue;
                            }

                            // Bounce speed: the pixel speed in 8.8 times the record's factor in
                            // sixteenths, so 16 keeps the speed and 8 halves it.
                            int hitSpeed = integerSqrt((speedX >> 8) * (speedX >> 8) + (speedY >> 8) * (speedY >> 8) << 8) * (currentCells[entry + 0] & 0xff)
                                    >> 4;

                            if (hitPoint[0] != -10000)
                            {
                                ballX = (hitPoint[0] << 8) - (cornerOffsets[cornerIndex] + leadX);
                                ballY = (hitPoint[1] << 8) - (cornerOffsets[cornerIndex + 1] + leadY);
                            }
                            else
                            {
                                ballX = prevX;
                                ballY = prevY;
                            }

                            // A ball rolling on a flipper that meets a wall is pinched where the
                            // rail meets the wall line moved 2 px out, and held by bit 0x20 until
                            // a swing or a resume clears it.
                            if (lastHitSlot != -1 && (collisionState & 1) != 0)
                            {
                                int offsetX = directionTable[currentCells[entry + 5] << 1] * 2 >> 8;
                                tempAngle = directionTable[(currentCells[entry + 5] << 1) + 1] * 2 >> 8;
                                segmentHitsWall(currentCells[entry + 1] + offsetX << 8, currentCells[entry + 2] + tempAngle << 8,
                                        currentCells[entry + 3] + offsetX << 8, currentCells[entry + 4] + tempAngle << 8,
                                        flipperX1, flipperY1, flipperX2, flipperY2, hitPoint);
                                ballX = hitPoint[0] << 8;
                                ballY = hitPoint[1] << 8;
                                collisionState |= 0x20;
                            }
                            else
                            {
                                byte railDirection = indexTable[68 + currentCells[entry + 5]];

                                if (hitSpeed < 360 && railDirection != -1)
                                {
                                    velX = directionTable[railDirection << 1];
                                    velY = directionTable[(railDirection << 1) + 1];
                                    collisionState |= 1;
                                    int offsetX = directionTable[currentCells[entry + 5] << 1] * 2 >> 8;
                                    tempAngle = directionTable[(currentCells[entry + 5] << 1) + 1] * 2 >> 8;
                                    flipperX1 = currentCells[entry + 1] + offsetX;
                                    flipperY1 = currentCells[entry + 2] + tempAngle;
                                    flipperX2 = currentCells[entry + 3] + offsetX;
                                    flipperY2 = currentCells[entry + 4] + tempAngle;
                                    ballY = -(flipperY1 - flipperY2) * (flipperX1 - (ballX >> 8)) / (flipperX1 - flipperX2) + flipperY1 << 8;
                                    hitSpeed = 256;
                                }
                                else
                                {
                                    impact >>= 8;
                                    setVelocity((directionTable[currentCells[entry + 5] << 1] * impact >> 7) + velX,
                                            (directionTable[(currentCells[entry + 5] << 1) + 1] * impact >> 7) + velY);
                                }
                            }

                            speedX = velX * hitSpeed >> 8;
                            speedY = velY * hitSpeed >> 8;

                            // A record with a high byte lights spriteTable entry (high byte - 1)
                            // and plays sound 1.
                            if ((currentCells[entry] & 0xff00) != 0)
                            {
                                drawSprite((currentCells[entry] >> 8 & 0xff) - 1, 0);
                                canvas.playSoundAt(1, 1, 1);
                            }

                            // Clears the flipper lockout and sets cornerIndex to 3 so the outer
                            // loop ends after one hit.
                            lastFlipper = -1;
                            cornerIndex = 3;
                            break;
                        }
                    }
                }

                // Triggers in the ball's cell
                hitMask = 0;
                // Triggers use the cell of the ball's centre, not the sweep end; hitMask is
                // rebuilt here for the next frame's flipper loop.
                splitCoords(hitPoint, ballX >> 8, ballY >> 8);
                // bonusValue now holds the cell index, which the lastTrigger keys are built from.
                bonusValue = (hitPoint[1] << 1) + hitPoint[0];
                currentCells = triggerCells[bonusValue];

                if (currentCells != null)
                {
                    for (int cell = currentCells.length - 6; cell >= 0; cell -= 6)
                    {
                        // 0 no contact, 1 contact, 2 a side hit on a box record.
                        int triggerHit = 0;

                        // The first switch only decides contact; the second applies the effect.
                        // Types that share a shape fall through to the same test.
                        switch (currentCells[cell] & 0xff00)
                        {
                        // Type-0 records list which flipper is near this cell.
                        case 0:
                            hitMask |= 1 << currentCells[cell + 1];
                            break;

                        // Unlisted types are one-way: tested only when moving against the
                        // direction in bits 8..11 of [1], then as a straight segment.
                        default:
                            impact = -velX * directionTable[(currentCells[cell + 1] & 0xf00) >> 8 << 1]
                                    + -velY * directionTable[((currentCells[cell + 1] & 0xf00) >> 8 << 1) + 1];

                            if (impact <= 0)
                            {
                                break;
                            }

                            // fall through
                        case 512:
                        case 2560:
                        case 2816:
                        case 4096:
                        case 4352:
                            if (segmentHitsWall(prevX, prevY, ballX, ballY, currentCells[cell + 2], currentCells[cell + 3], currentCells[cell + 4],
                                    currentCells[cell + 5], hitPoint))
                            {
                                triggerHit = 1;
                            }

                            break;

                        // Box (768) and gate (5120, only while its lamp is active): centre
                        // [2],[3], half width [4], half height [5]. The side facing the motion is
                        // swept first with the path widened 2 px; tempAngle notes the side (0 or 8
                        // vertical, 4 or 12 horizontal) for the second switch.
                        case 768:
                        case 5120:
                        {
                            if ((currentCells[cell] & 0xff00) == 5120 && !canvas.isSpriteActive(79
                                    - (spriteTable[53 + (currentCells[cell + 1] >> 8 & 0xff) << 2] & 0xff) << 1))
                            {
                                break;
                            }

                            int offsetX;
                            int shiftX;

                            if (velX > 0)
                            {
                                offsetX = -currentCells[cell + 4];
                                shiftX = -512;
                                tempAngle = 8;
                            }
                            else
                            {
                                offsetX = currentCells[cell + 4];
                                shiftX = 512;
                                tempAngle = 0;
                            }

                            if (segmentHitsWall(prevX + shiftX, prevY, ballX - shiftX, ballY, currentCells[cell + 2] + offsetX,
                                    currentCells[cell + 3] - currentCells[cell + 5], currentCells[cell + 2] + offsetX,
                                    currentCells[cell + 3] + currentCells[cell + 5], hitPoint))
                            {
                                triggerHit = 2;
                                break;
                            }

                            int offsetY;
                            int shiftY;

                            if (velY >= 0)
                            {
                                offsetY = -currentCells[cell + 5];
                                shiftY = -512;
                                tempAngle = 4;
                            }
                            else
                            {
                                offsetY = currentCells[cell + 5];
                                shiftY = 512;
                                tempAngle = 12;
                            }

                            if (segmentHitsWall(prevX, prevY + shiftY, ballX, ballY - shiftY, currentCells[cell + 2] - currentCells[cell + 4],
                                    currentCells[cell + 3] + offsetY, currentCells[cell + 2] + currentCells[cell + 4], currentCells[cell + 3] + offsetY,
                                    hitPoint))
                            {
                                triggerHit = 1;
                            }

                            break;
                        }

                        // Round bumper: centre [2],[3], radius [4]. The distance comes back in 8.8
                        // and is compared with the radius plus 2 px. Example: radius 6, ball 7 px
                        // away gives 1792, not above 2048, so a hit. The distance stays in
                        // tempAngle for the push-back.
                        case 1024:
                            tempAngle = integerSqrt(((ballX >> 8) - currentCells[cell + 2]) * ((ballX >> 8) - currentCells[cell + 2])
                                    + ((ballY >> 8) - currentCells[cell + 3]) * ((ballY >> 8) - currentCells[cell + 3]) << 8);

                            if (tempAngle <= 512 + (currentCells[cell + 4] << 8))
                            {
                                triggerHit = 1;
                            }

                            break;

                        // 3328 and 3584 records are one-shot: skipped while lastTrigger holds this
                        // record's key.
                        case 3328:
                        case 3584:
                            if (lastTrigger == (short) (bonusValue << 5 | cell / 6))
                            {
                                break;
                            }

                            // fall through
                        case 2048:
                        case 4608:
                        case 5888:
                            // A plain segment test is used while the ball is at least 4 px
                            // (squared distance 16) from both end points; a ball sitting on an end
                            // point counts as contact at its own position, with impact taken from
                            // the record's direction.
                            if (((ballX >> 8) - currentCells[cell + 2]) * ((ballX >> 8) - currentCells[cell + 2])
                                    + ((ballY >> 8) - currentCells[cell + 3]) * ((ballY >> 8) - currentCells[cell + 3]) >= 16
                                    && ((ballX >> 8) - currentCells[cell + 4]) * ((ballX >> 8) - currentCells[cell + 4])
                                    + ((ballY >> 8) - currentCells[cell + 5]) * ((ballY >> 8) - currentCells[cell + 5]) >= 16)
                            {
                                if (segmentHitsWall(prevX, prevY, ballX, ballY, currentCells[cell + 2], currentCells[cell + 3], currentCells[cell + 4],
                                        currentCells[cell + 5], hitPoint))
                                {
                                    triggerHit = 1;
                                }

                                break;
                            }

                            // The ball sits on an end point of the trigger
                            impact = -velX * directionTable[(currentCells[cell + 1] & 0xf00) >> 8 << 1]
                                    + -velY * directionTable[((currentCells[cell + 1] & 0xf00) >> 8 << 1) + 1];
                            hitPoint[0] = ballX >> 8;
                            hitPoint[1] = ballY >> 8;
                            triggerHit = 1;
                            break;

                        // Kicker lanes catch the ball only while their tableFlags bit is set.
                        case 3072:
                            if ((tableFlags & 1 << (currentCells[cell + 1] & 0xff)) != 0 && segmentHitsWall(prevX, prevY, ballX, ballY,
                                    currentCells[cell + 2], currentCells[cell + 3], currentCells[cell + 4], currentCells[cell + 5], hitPoint))
                            {
                                triggerHit = 1;
                            }

                            break;

                        // The sweep starts two direction lengths, about 2 px, behind the previous
                        // position, covering a little more of the path than other triggers.
                        case 3840:
                            if (segmentHitsWall(prevX - (velX << 1), prevY - (velY << 1), ballX, ballY, currentCells[cell + 2],
                                    currentCells[cell + 3], currentCells[cell + 4], currentCells[cell + 5], hitPoint))
                            {
                                triggerHit = 1;
                            }

                            break;
                        }

                        if (triggerHit == 0)
                        {
                            continue;
                        }

                        // impact is scaled down by 256 before bounceBall uses it as a strength.
                        impact >>= 8;
                        int type = currentCells[cell] & 0xff00;

                        switch (type)
                        {
                        case 256:
                            // Enter a ramp path
                            if ((collisionState & 2) == 0)
                            {
                                // A ramp starts the path in the low 4 bits of [1] from its first
                                // point; path 1 also plays sound 24.
                                pathIndex = currentCells[cell + 1] & 0xf;
                                pathPoint = 0;
                                setupPathSegment();

                                if (pathIndex == 1)
                                {
                                    canvas.playSoundAt(24, 1, 1);
                                }

                                collisionState |= 2;
                            }

                            break;

                        case 512:
                            // Kicker hole
                            if (timers[5] == 0)
                            {
                                // Kicker hole: the ball is centred in the record, 1 px in, aimed
                                // along bits 8..11 at (low byte / 16) px per frame, and held 20
                                // frames by the bit-4 branch; the nudge lock is set too.
                                timers[5] = 24;
                                ballX = (currentCells[cell + 2] + currentCells[cell + 4] >> 1) + 1 << 8;
                                ballY = (currentCells[cell + 3] + currentCells[cell + 5] >> 1) + 1 << 8;
                                velX = directionTable[(currentCells[cell + 1] >> 8 & 0xf) << 1];
                                velY = directionTable[((currentCells[cell + 1] >> 8 & 0xf) << 1) + 1];
                                speedX = velX * (currentCells[cell + 1] & 0xff) >> 4;
                                speedY = velY * (currentCells[cell + 1] & 0xff) >> 4;
                                collisionState |= 4;
                                nudgeFlags |= 1;
                                canvas.playSoundAt(7, 1, 1);
                            }

                            break;

                        case 768:
                        case 5120:
                        {
                            // Speed after a box bounce: pixel speed times the low byte of [1] in
                            // sixteenths.
                            int hitSpeed = integerSqrt((speedX >> 8) * (speedX >> 8) + (speedY >> 8) * (speedY >> 8) << 8)
                                    * (currentCells[cell + 1] & 0xff) >> 4;

                            // A rolling ball reaching a gate is set just before it on the rail and
                            // gets a gate bit, 0x40 shifted by the direction nibble, that holds it
                            // until timers[11] or timers[12] clears it.
                            if ((collisionState & 1) != 0 && type == 5120)
                            {
                                ballX = (hitPoint[0] << 8) - velX * 2;
                                ballY = -((flipperY1 - flipperY2) * (flipperX1 - (ballX >> 8))) / (flipperX1 - flipperX2) + flipperY1 << 8;
                                collisionState |= 64 << (currentCells[cell + 1] >> 8 & 0xf);
                            }
                            else
                            {
                                // Side hit: the x direction is reversed and the ball placed 2 px
                                // outside that side.
                                if (triggerHit == 2)
                                {
                                    velX = -velX;
                                    ballX = hitPoint[0] + (tempAngle == 0 ? 2 : -2) << 8;
                                    ballY = hitPoint[1] << 8;
                                }
                                else
                                {
                                    // Top or bottom: below 1 px per frame the ball is pushed
                                    // sideways off the box at speed 300; otherwise its y direction
                                    // flips. It is placed 2 px outside the face it struck.
                                    if (hitSpeed < 256)
                                    {
                                        velX = ballX >> 8 < currentCells[cell + 2] ? -228 : 228;
                                        velY = velY < 0 ? 116 : -116;
                                        hitSpeed = 300;
                                    }
                                    else
                                    {
                                        velY = -velY;
                                    }

                                    ballX = hitPoint[0] << 8;
                                    ballY = (hitPoint[1] << 8) + (tempAngle == 12 ? 512 : -512);
                                }
                            }

                            speedX = velX * hitSpeed >> 8;
                            speedY = velY * hitSpeed >> 8;
                            break;
                        }

                        case 1024:
                        {
                            // Round bumper
                            int pushBack = ((currentCells[cell + 4] + 2 << 8) - tempAngle << 8) / integerSqrt(speedX * speedX + speedY * speedY >> 8);
                            // pushBack is the overlap (radius + 2 px minus the distance) as a
                            // fraction of this frame's move in 8.8; the ball is moved back along
                            // its speed by that fraction so it rests on the bumper's edge.
                            ballX -= speedX * pushBack >> 8;
                            ballY -= speedY * pushBack >> 8;
                            // Both angles are scaled by 14/10, from 256 steps to about 358
                            // degrees.
                            int normalAngle = angleOf((ballX >> 8) - currentCells[cell + 2], (ballY >> 8) - currentCells[cell + 3]) * 14 / 10;
                            int moveAngle = angleOf(velX, velY) * 14 / 10;

                            // The sum is minus the cosine of the angle between the outward normal
                            // and the motion, positive only when the ball is moving toward the
                            // bumper.
                            if (-sinTable[((normalAngle << 8) / 360 & 0xff) + 64]
                                    * sinTable[((moveAngle << 8) / 360 & 0xff) + 64]
                                    + -(-sinTable[(normalAngle << 8) / 360 & 0xff]) * -sinTable[(moveAngle << 8) / 360 & 0xff]
                                    > 0)
                            {
                                // The 804/180 factors cancel, giving 180 + 2 × normal - motion in
                                // degrees, the motion mirrored about the normal, turned back into
                                // 256 steps plus 256 to stay positive. Example: normal 90 and
                                // motion 270 give 90, which is 64; that exact result is then
                                // shifted by a random -4..4 steps.
                                int outAngle = ((804 + (normalAngle * 804 / 180 << 1) - moveAngle * 804 / 180) * 180 / 804 << 8) / 360 + 256;

                                if ((outAngle & 0xff) == 64)
                                {
                                    outAngle += canvas.random.nextInt() % 5;
                                }

                                velX = sinTable[(outAngle & 0xff) + 64];
                                velY = -sinTable[outAngle & 0xff];
                                int hitSpeed = integerSqrt((speedX >> 8) * (speedX >> 8) + (speedY >> 8) * (speedY >> 8) << 8)
                                        * (currentCells[cell + 1] & 0xff) >> 4;
                                speedX = velX * hitSpeed >> 8;
                                speedY = velY * hitSpeed >> 8;

                                // During the bumper period (timers[13]) a hit scores
                                // bonusMultiplier × 1000, otherwise 10, and the effect sprite uses
                                // frame 29 instead of 27.
                                if (timers[13] > 0)
                                {
                                    addScore(bonusMultiplier * 1000);
                                }
                                else
                                {
                                    addScore(10);
                                }

                                canvas.playSoundAt(0, 1, 1);
                                tempAngle = timers[13] > 0 ? 29 : 27;
                                int effect = canvas.addSprite(1441792, tempAngle, currentCells[cell + 2], currentCells[cell + 3]);
                                canvas.swapSpriteType(effect, 15);
                            }

                            break;
                        }

                        case 1536:
                            // Drain
                            subState = 30;
                            canvas.releaseSound(0);
                            canvas.playSoundAt(12, 1, 1);
                            canvas.needsRepaint = true;
                            break;

                        case 1792:
                            // Rollover: once per pass and not while the three lamps flash
                            // (timers[17]); each pass flips the record's tableFlags bit and its
                            // lamp.
                            if (lastTrigger != (short) (bonusValue << 5 | cell / 6) && timers[17] == 0)
                            {
                                lastTrigger = (short) (bonusValue << 5 | cell / 6);
                                timers[14] = 10;
                                int bit = 1 << (currentCells[cell + 1] & 0xff);

                                if ((tableFlags & bit) != 0)
                                {
                                    canvas.removeSprite(79 - (spriteTable[(currentCells[cell] & 0xff) << 2] & 0xff) << 1);
                                }
                                else
                                {
                                    drawSprite(currentCells[cell] & 0xff, 0);
                                }

                                tableFlags ^= bit;
                                canvas.playSoundAt(23, 1, 1);
                            }

                            break;

                        case 2048:
                        {
                            // Each lane scores 100 once, sets 0x8000 << index and lights two
                            // lamps; the bits stay until a loop window closes.
                            int index = currentCells[cell + 1] & 0xff;

                            if ((tableFlags & 32768 << index) == 0)
                            {
                                addScore(100);
                                tableFlags |= 32768 << index;
                                drawSprite(37 + index, 0);
                                drawSprite(44 + index, 0);
                                canvas.playSoundAt(19, 1, 1);
                            }

                            break;
                        }

                        case 2304:
                        {
                            int index;

                            // The loop with index 1 lights lamp 34 and award timer 3 unless it is
                            // locked; a loop whose lane bit is set opens the 50-frame prize
                            // window.
                            if ((index = currentCells[cell + 1] & 0xff) == 1 && activeTarget != 3)
                            {
                                drawSprite(34, 0);
                                timers[3] = 50;
                            }

                            if ((tableFlags & 32768 << index) != 0)
                            {
                                drawSprite(46, 0);

                                if (loopCount < 255)
                                {
                                    loopCount++;
                                }

                                timers[10] = 50;
                                tableFlags |= 0x2000000;
                                canvas.playSoundAt(6, 1, 1);
                            }

                            break;
                        }

                        case 2560:
                            // Random prize hole
                            if (timers[10] != 0)
                            {
                                // Prize from an open window: (random & 0xff) % 9. 0 rearms both
                                // kickers, 5 an extra ball (after two, 50000), 6 a drop target
                                // (after five, 50000), 7 the next of the three lamps (when all are
                                // lit, 50000), any other p scores 50000 × p, so 3 gives 150000,
                                // 300000 in double time.
                                int prize = (canvas.random.nextInt() & 0xff) % 9;
                                int bonusFlag = 0;

                                if (prize == 0)
                                {
                                    tableFlags |= 3;
                                    drawSprite(51, 0);
                                    drawSprite(52, 0);
                                }
                                else if (prize == 5)
                                {
                                    if (extraBalls < 2)
                                    {
                                        extraBalls++;
                                        ballsLeft++;
                                    }
                                    else
                                    {
                                        addScore(50000);
                                        prize = 9;
                                        bonusFlag = 1;
                                    }
                                }
                                else if (prize == 6)
                                {
                                    if (tryDropTarget())
                                    {
                                        addScore(50000);
                                        prize = 1;
                                        bonusFlag = 1;
                                    }
                                }
                                else if (prize == 7)
                                {
                                    for (bonusFlag = 0; bonusFlag < 3; bonusFlag++)
                                    {
                                        if ((tableFlags & 4096 << bonusFlag) == 0)
                                        {
                                            drawSprite(30 + bonusFlag, 0);
                                            tableFlags |= 4096 << bonusFlag;
                                            break;
                                        }
                                    }

                                    if (bonusFlag == 3)
                                    {
                                        addScore(50000);
                                        prize = 1;
                                        bonusFlag = 1;
                                    }
                                }
                                else
                                {
                                    addScore(50000 * prize);
                                    bonusFlag = 1;
                                }

                                // prize picks the message frame; the changes to 9 and 1 pick other
                                // frames for the fallback awards.
                                queueBonus(115, 112 + indexTable[42 + prize], bonusFlag);
                            }

                            // Entering the hole always closes the window and kicks the ball out
                            // from (114, 162).
                            timers[10] = 0;
                            kickBall(114, 162, 7, 9);
                            break;

                        case 2816:
                        {
                            // Each hit advances that letter modulo 3; when all three read 2, lamp
                            // 53 lights for 200 frames, or 50000 is scored if it is already lit.
                            short letter = currentCells[cell + 1];
                            canvas.playSoundAt(22, 1, 1);
                            letterState[letter] = (short) ((letterState[letter] + 1) % 3);
                            canvas.setSpriteFrame(79 - (spriteTable[55 + currentCells[cell + 1] << 2] & 0xff) << 1, 44 + letterState[letter]);
                            int i;

                            // The empty loop stops at the first letter not at 2, so i below 0
                            // means all three are lit.
                            for (i = 2; i >= 0 && letterState[i] == 2; i--)
                            {
                            }

                            if (i < 0)
                            {
                                if (canvas.isSpriteActive(79 - (spriteTable[212] & 0xff) << 1))
                                {
                                    addScore(50000);
                                }
                                else
                                {
                                    drawSprite(53, 0);
                                    timers[11] = 200;
                                }
                            }

                            break;
                        }

                        case 3072:
                        {
                            // Kicker: the ball is fired from the record's midpoint along bits
                            // 8..11 of [1] at (low byte of [0]) px per frame, and the lane is
                            // disarmed with its lamp removed.
                            int direction = (currentCells[cell + 1] & 0xf00) >> 8;
                            ballX = currentCells[cell + 2] + currentCells[cell + 4] >> 1 << 8;
                            ballY = currentCells[cell + 3] + currentCells[cell + 5] >> 1 << 8;
                            velX = directionTable[direction << 1];
                            velY = directionTable[(direction << 1) + 1];
                            speedX = velX * (currentCells[cell + 0] & 0xff);
                            speedY = velY * (currentCells[cell + 0] & 0xff);
                            collisionState &= ~1;
                            tableFlags &= ~(1 << (currentCells[cell + 1] & 0xff));
                            canvas.removeSprite(79 - (spriteTable[51 + (currentCells[cell + 1] & 0xff) << 2] & 0xff) << 1);
                            canvas.playSoundAt(8, 1, 1);
                            break;
                        }

                        case 3328:
                            // Scores 500, lights the next of four ghost lamps (an extra 1000 once
                            // all are lit) and pays award 1, relighting timer 1 unless locked.
                            lastTrigger = (short) (bonusValue << 5 | cell / 6);
                            timers[14] = 10;
                            addScore(500);

                            if (ghostLamps < 4)
                            {
                                drawSprite(26 + ghostLamps, ghostLamps << 2);
                                ghostLamps++;
                            }
                            else
                            {
                                addScore(1000);
                            }

                            awardSlot(1, 21);

                            if (activeTarget != 1)
                            {
                                drawSprite(9, 0);
                                timers[1] = 50;
                            }

                            canvas.playSoundAt(20, 1, 1);
                            break;

                        case 3584:
                            // Start the slot machine
                            lastTrigger = (short) (bonusValue << 5 | cell / 6);
                            // Play step 100 is pushed so the slot machine's last step can pop back
                            // into play; the ball stays where it is meanwhile.
                            timers[14] = 10;
                            eventStack[eventStackTop] = (gameState << 16) | subState;
                            eventStackTop++;
                            subState = 110;
                            break;

                        case 3840:
                            // A lit dot scores 10 and is removed; the fall-through test then finds
                            // its sprite gone and does nothing.
                            if (canvas.isSpriteActive(79 - (spriteTable[currentCells[cell + 1] << 2] & 0xff) << 1))
                            {
                                addScore(10);
                                canvas.updateSound(7, 3);
                                canvas.playSoundAt(3, 1, 1);
                                canvas.removeSprite(79 - (spriteTable[currentCells[cell + 1] << 2] & 0xff) << 1);
                            }

                            // fall through
                        case 4096:
                            // A lit power record starts the chase: the chase sprite appears at x
                            // 83, the four path-0 target lamps (entries 11..14) are removed, and
                            // targetCount -1 makes the next path-0 finish light nothing and
                            // restart the count at 0.
                            if (canvas.isSpriteActive(79 - (spriteTable[currentCells[cell + 1] << 2] & 0xff) << 1))
                            {
                                addScore(50);
                                canvas.removeSprite(79 - (spriteTable[currentCells[cell + 1] << 2] & 0xff) << 1);
                                scrollY = 83;
                                pulseIndex = 0;
                                targetCount = -1;
                                ghostsEaten = 0;
                                tableFlags |= 0x8000000;
                                canvas.writeSprite(79 - (spriteTable[232] & 0xff) << 1, 393216, indexTable[6], scrollY, 75);
                                canvas.removeSprite(79 - (spriteTable[44] & 0xff) << 1);
                                canvas.removeSprite(79 - (spriteTable[48] & 0xff) << 1);
                                canvas.removeSprite(79 - (spriteTable[52] & 0xff) << 1);
                                canvas.removeSprite(79 - (spriteTable[56] & 0xff) << 1);
                                canvas.playSoundAt(11, 0, 3);
                                canvas.playSoundAt(13, 1, 2);
                            }

                            break;

                        case 4352:
                            // Lights the next drop target, then kicks the ball out from (100,
                            // 124).
                            tryDropTarget();
                            kickBall(100, 124, 12, 5);
                            break;

                        case 4608:
                        {
                            // Each target counts once: sets 0x20000 << index, lights lamp 49 +
                            // index, raises targetHits and bounces the ball.
                            int index = currentCells[cell + 1] & 0xff;

                            if ((tableFlags & 131072 << index) == 0)
                            {
                                tableFlags |= 131072 << index;
                                drawSprite(49 + index, 0);

                                if (targetHits < 255)
                                {
                                    targetHits++;
                                }

                                bounceBall((currentCells[cell + 1] & 0xf00) >> 8, 6, impact, hitPoint[0], hitPoint[1]);
                                canvas.playSoundAt(19, 1, 1);
                            }

                            break;
                        }

                        case 4864:
                            // Bounces the ball unless both 4608 targets (0x60000) are down.
                            if ((tableFlags & 0x60000) != 393216)
                            {
                                bounceBall((currentCells[cell + 1] & 0xf00) >> 8, 6, impact, hitPoint[0], hitPoint[1]);
                            }

                            break;

                        case 5376:
                            // Each visit raises bonusStage; at 3 a bumper period of
                            // (dropTargetCount + 1) × 50 frames starts, so 2 drop targets give 150
                            // frames, bumperHits grows by one up to 12, and the drop targets are
                            // cleared.
                            if (bonusStage < 3)
                            {
                                bonusStage++;
                                drawSprite(18 + bonusStage, 0);

                                if (bonusStage == 3)
                                {
                                    timers[13] = (short) ((dropTargetCount + 1) * 50);

                                    if (bumperHits < 12)
                                    {
                                        bumperHits++;
                                    }

                                    dropTargetCount = 0;

                                    for (int i = 0; i < 5; i++)
                                    {
                                        canvas.removeSprite(79 - (spriteTable[39 + i << 2] & 0xff) << 1);
                                    }

                                    canvas.setSpriteFrame(79 - (spriteTable[72] & 0xff) << 1, 99);
                                    canvas.removeSprite(79 - (spriteTable[76] & 0xff) << 1);
                                    canvas.removeSprite(79 - (spriteTable[80] & 0xff) << 1);
                                    canvas.removeSprite(79 - (spriteTable[84] & 0xff) << 1);
                                }
                            }

                            // The two 4608 targets are reset on every visit.
                            tableFlags &= ~0x60000;
                            drawSprite(47, 0);
                            drawSprite(48, 0);
                            kickBall(108, 13, 11, 6);
                            break;

                        case 5632:
                            // Bounces the ball unless both 5888 targets (0x180000) are down.
                            if ((tableFlags & 0x180000) != 1572864)
                            {
                                bounceBall((currentCells[cell + 1] & 0xf00) >> 8, 6, impact, hitPoint[0], hitPoint[1]);
                            }

                            break;

                        case 5888:
                        {
                            // Each target sets 0x80000 << index once; when both are set, lamp 17
                            // lights and rampCount rises.
                            int index = currentCells[cell + 1] & 0xff;

                            if ((tableFlags & 524288 << index) == 0)
                            {
                                canvas.playSoundAt(19, 1, 1);
                                tableFlags |= 524288 << index;
                                bounceBall((currentCells[cell + 1] & 0xf00) >> 8, 6, impact, hitPoint[0], hitPoint[1]);
                                canvas.removeSprite(79 - (spriteTable[15 + index << 2] & 0xff) << 1);

                                if ((tableFlags & 0x180000) == 1572864)
                                {
                                    canvas.playSoundAt(6, 1, 1);
                                    drawSprite(17, 0);

                                    if (rampCount < 255)
                                    {
                                        rampCount++;
                                    }
                                }
                            }

                            break;
                        }

                        case 6400:
                            // Lights lamp 33 and award timer 2 unless that award is locked.
                            if (activeTarget != 2)
                            {
                                drawSprite(33, 0);
                                timers[2] = 50;
                            }

                            break;

                        default:
                            break;
                        }
                    }
                }

                // Lamp animation runs only while the ball is still in play; a drain in this frame
                // skips it.
                if (subState == 100)
                {
                    for (int i = 3; i >= 0; --i)
                    {
                        if (canvas.isSpriteActive(79 - (spriteTable[26 + i << 2] & 0xff) << 1))
                        {
                            canvas.setSpriteFrame(79 - (spriteTable[26 + i << 2] & 0xff) << 1, 48 + (i << 2) + animPhase);
                        }
                    }

                    for (int i = 2; i >= 0; --i)
                    {
                        if (letterState[i] == 2)
                        {
                            canvas.setSpriteFrame(79 - (spriteTable[55 + i << 2] & 0xff) << 1, 46 + flashPhase);
                        }
                    }

                    // Pac-Man runs across and eats the ghosts
                    if ((tableFlags & 0x8000000) != 0)
                    {
                        // The chase sprite moves 2 px left per frame; a lit ghost whose x lies in
                        // the strip crossed this frame is eaten for 200 << ghostsEaten points:
                        // 200, 400, 800, 1600.
                        canvas.setSpriteFrame(79 - (spriteTable[232] & 0xff) << 1, indexTable[6 + pulseIndex]);
                        pulseIndex = (short) ((pulseIndex + 1) % 5);
                        short previousX = scrollY;
                        scrollY -= 2;
                        canvas.setSpriteParams(79 - (spriteTable[232] & 0xff) << 1, scrollY, 75);

                        if ((frameCounter & 2) == 0)
                        {
                            animPhase ^= 1;
                        }

                        for (int i = 3; i >= 0; --i)
                        {
                            tempValue = 79 - (spriteTable[26 + i << 2] & 0xff) << 1;

                            if (canvas.isSpriteActive(tempValue))
                            {
                                canvas.setSpriteFrame(tempValue, 64 + animPhase);
                                int ghostX = canvas.getSpriteCoord(tempValue, 0);

                                if (scrollY <= ghostX && ghostX <= previousX)
                                {
                                    canvas.removeSprite(tempValue);
                                    addScore(200 << ghostsEaten);
                                    canvas.playSoundAt(10, 1, 3);
                                    ghostsEaten++;
                                }
                            }
                        }

                        // At x 29 the chase ends and the ghost lamp count restarts at 0.
                        if (scrollY <= 29)
                        {
                            ghostLamps = 0;
                            tableFlags &= 0xf7ffffff;
                            canvas.removeSprite(79 - (spriteTable[232] & 0xff) << 1);
                            canvas.updateSound(7, 11);
                        }
                    }
                }

                // All three lamps lit: the bonus level rises to at most 5 with a message, and at 5
                // each further set scores 10000; timers[17] = 10 starts the flash handled earlier
                // in the step.
                if ((tableFlags & 0x7000) == 28672 && timers[17] == 0)
                {
                    if (bonusLevel < 5)
                    {
                        bonusLevel++;
                        queueBonus(120, 138 + bonusLevel, 0);
                    }
                    else
                    {
                        addScore(10000);
                        queueBonus(121, 129, 1);
                    }

                    timers[17] = 10;
                }

                // Score digits, the balls digit and the ball sprite are updated last, after every
                // move of this frame.
                updateScoreDisplay();
                canvas.setSpriteFrame(138, 16 + ballsLeft - 1);
                canvas.setSpriteParams(24, ballX >> 8, ballY >> 8);
                break;
            }

            case 20:
            {
                // Enter the pause screen
                canvas.releaseSound(1);
                // The overlay is a rectangle 4 px larger than the text with the centred text on
                // top; their sprite ids are kept in prevX and prevY for removal in step 21.
                canvas.markSprites(536870912);
                int textWidth = canvas.font.stringWidth("Paused");
                int textHeight = canvas.font.getHeight();
                int textX = canvas.gameWidth - textWidth >> 1;
                int textY = canvas.gameHeight - textHeight >> 1;
                canvas.setRect(1, textWidth + 4, textHeight + 4, 0);
                canvas.swapSpriteType(prevX = canvas.addSprite(262144, 1, textX - 2, textY - 2), 1);
                canvas.swapSpriteType(prevY = canvas.addSprite(131072, canvas.allocText("Paused", Graphics.TOP | Graphics.LEFT), textX, textY), 1);
                canvas.needsRepaint = true;
                ++subState;
                break;
            }

            case 21:
                // Resume pops the step saved by pushEvent, removes the overlay and clears the
                // sprite marks; a slot spin resumed at step 111 restarts its sound 16.
                if (canvas.lastSoftCommand == canvas.resumeCommand)
                {
                    if (eventStackTop > 0)
                    {
                        --eventStackTop;
                    }

                    gameState = (eventStack[eventStackTop] >> 16) & 0xffff;
                    subState = eventStack[eventStackTop] & 0xffff;
                    canvas.removeSprite(prevX);
                    canvas.removeSprite(prevY);
                    canvas.markSprites(0);
                    canvas.releaseSound(2 + saveData[3]);
                    canvas.releaseSound(5);

                    if (gameState == 20 && subState == 111)
                    {
                        canvas.playSoundAt(16, 0, 3);
                    }

                    repaintRequested = true;
                    softKeys = 1;
                    canvas.lastSoftCommand = null;
                    canvas.needsRepaint = true;
                    break;
                }

                // Title also pops the saved step first, keeping the stack balanced, before
                // switching to the title.
                if (canvas.lastSoftCommand == canvas.titleCommand)
                {
                    if (eventStackTop > 0)
                    {
                        --eventStackTop;
                    }

                    gameState = (eventStack[eventStackTop] >> 16) & 0xffff;
                    subState = eventStack[eventStackTop] & 0xffff;
                    canvas.removeSprite(prevX);
                    canvas.removeSprite(prevY);
                    canvas.releaseSound(2 + saveData[3]);
                    canvas.releaseSound(0);
                    gameState = 10;
                    subState = 0;
                    canvas.lastSoftCommand = null;
                }

                break;

            case 30:
                // Ball lost: count the end-of-ball bonus
                bonusValue = (bonusMultiplier * 100 + bonusStage * 300 + rampCount * 200 + loopCount * 50 + targetHits * 100 + bumperCount * 50) * bonusLevel;
                // Example: bonusMultiplier 2, bonusStage 1, loopCount 1, targetHits 3, bumperCount
                // 4, rampCount 0 and bonusLevel 2 give (200 + 300 + 50 + 300 + 200) × 2 = 2100.
                // Pause and Help are removed for the end of the ball.
                canvas.removeCommand(canvas.pauseCommand);
                canvas.removeCommand(canvas.helpCommand);
                repaintRequested = true;
                softKeys = -1;
                ++subState;
                break;

            case 31:
                // The bonus moves into the score 50 per frame; select, or the drain sound ending
                // with under 50 left, adds the rest at once and moves on.
                if ((selectPressed || canvas.isSoundDone(0, 12)) && (selectPressed || bonusValue < 50))
                {
                    score += bonusValue;
                    bonusValue = 0;
                    subState = 40;
                    delayTimer = 20;
                }

                if (bonusValue >= 50)
                {
                    score += 50;
                    bonusValue -= 50;
                }

                updateScoreDisplay();
                break;

            case 40:
                if (--delayTimer <= 0)
                {
                    canvas.removeSprite(79 - (spriteTable[156] & 0xff) << 1);
                    canvas.removeSprite(79 - (spriteTable[160] & 0xff) << 1);
                    canvas.removeSprite(79 - (spriteTable[164] & 0xff) << 1);
                    canvas.removeSprite(79 - (spriteTable[168] & 0xff) << 1);
                    canvas.removeSprite(79 - (spriteTable[172] & 0xff) << 1);
                    canvas.removeSprite(79 - (spriteTable[148] & 0xff) << 1);
                    canvas.removeSprite(79 - (spriteTable[152] & 0xff) << 1);
                    canvas.removeSprite(79 - (spriteTable[184] & 0xff) << 1);

                    // One ball fewer: save a continue point (step 41) or end the game (step 50).
                    if (--ballsLeft > 0)
                    {
                        subState = 41;
                    }
                    else
                    {
                        subState = 50;
                    }
                }

                break;

            case 41:
                // Continue point: byte 10 marks a saved game, byte 11 holds balls, byte 4 extra
                // balls and bytes 12..15 the score, stored before the next ball starts.
                saveData[10] = 1;
                saveData[11] = (byte) ballsLeft;
                saveData[4] = (byte) extraBalls;
                writeInt(score, saveData, 12);
                canvas.saveOrLoadSettings(0, saveData);
                canvas.needsRepaint = true;
                ++subState;
                break;

            case 42:
                subState = 43;
                delayTimer = 2;
                break;

            case 43:
                if (--delayTimer <= 0)
                {
                    repaintRequested = true;
                    softKeys = 1;
                    // Step 1 sets up the next ball with score and balls kept.
                    subState = 1;
                }

                break;

            case 50:
            {
                // Game-over overlay built like the pause overlay; byte 10 is cleared so Continue
                // is no longer offered.
                canvas.markSprites(536870912);
                int textWidth = canvas.font.stringWidth("GAME OVER");
                int textHeight = canvas.font.getHeight();
                int textX = canvas.gameWidth - textWidth >> 1;
                int textY = canvas.gameHeight - textHeight >> 1;
                canvas.setRect(0, textWidth + 4, textHeight + 4, 0);
                canvas.swapSpriteType(canvas.addSprite(262144, 0, textX - 2, textY - 2), 1);
                canvas.swapSpriteType(canvas.addSprite(131072, canvas.allocText("GAME OVER", Graphics.TOP | Graphics.LEFT), textX, textY), 1);
                canvas.releaseSound(0);
                canvas.playSoundAt(5, 1, 1);
                saveData[10] = 0;
                stateTimer = 7;
                canvas.needsRepaint = true;
                ++subState;
                break;
            }

            case 51:
                // Waits for sound 5 to end, then 7 more frames.
                if (canvas.isSoundDone(0, 5) && --stateTimer <= 0)
                {
                    subState = 60;
                }

                break;

            case 60:
                // A new record sets byte 5 and bytes 6..9; the record is saved in either case
                // before the title.
                if (highScore < score)
                {
                    highScore = score;
                    saveData[5] = 1;
                    writeInt(highScore, saveData, 6);
                }

                canvas.saveOrLoadSettings(0, saveData);
                System.gc();
                gameState = 10;
                subState = 0;
                break;

            case 110:
            {
                // Slot machine setup
                tableFlags &= ~0xf0;
                // Clears reel bits 0x10..0x80; the spin lasts at most 200 frames (timers[8]), and
                // the reels use 8 symbols once the score is above 500000, otherwise 7.
                reelStops = 0;
                timers[8] = 200;
                reelSymbols = 7;

                if (score > 500000)
                {
                    reelSymbols = 8;
                }

                canvas.playSoundAt(16, 0, 3);
                canvas.removeSprite(79 - (spriteTable[120] & 0xff) << 1);
                canvas.removeSprite(79 - (spriteTable[124] & 0xff) << 1);
                canvas.removeSprite(79 - (spriteTable[128] & 0xff) << 1);
                canvas.removeSprite(79 - (spriteTable[156] & 0xff) << 1);
                canvas.removeSprite(79 - (spriteTable[160] & 0xff) << 1);
                canvas.removeSprite(79 - (spriteTable[164] & 0xff) << 1);
                canvas.removeSprite(79 - (spriteTable[168] & 0xff) << 1);
                canvas.removeSprite(79 - (spriteTable[172] & 0xff) << 1);
                canvas.removeSprite(79 - (spriteTable[204] & 0xff) << 1);
                canvas.setRect(0, 52, 83, 16777215);
                bonusSprite = canvas.addSprite(262144, 0, 44 * canvas.scale / 100, 9 * canvas.scale / 100);
                // Two different random start symbols 0..6; the second is moved on by one when they
                // match.
                short firstSymbol = (short) ((canvas.random.nextInt() & 0xf) % 7);
                short secondSymbol = (short) ((canvas.random.nextInt() & 0xf) % 7);

                if (firstSymbol == secondSymbol)
                {
                    secondSymbol = (short) ((secondSymbol + 1) % 7);
                }

                setSlotLetter(0, 8, firstSymbol);
                setSlotLetter(1, 8, secondSymbol);
                canvas.writeSprite(79 - (spriteTable[168] & 0xff) << 1, 65536, 71, 64, 8);
                ++subState;
                break;
            }

            case 111:
                // Slot machine reels spinning
                if (canvas.lastSoftCommand == canvas.pauseCommand)
                {
                    // Pause during the spin saves step 111, so resuming restarts the reel sound
                    // there.
                    pushEvent(gameState, subState);
                    canvas.lastSoftCommand = null;
                    break;
                }

                // A reel that has not stopped moves its three sprites down 8 px per frame; when
                // the top one reaches y 56 the reel steps to the next symbol and is redrawn at
                // offset 0 (y 40, 24, 8). A reel with a stop request stops when its top sprite is
                // at exactly 48.
                for (int reel = 0; reel < 2; ++reel)
                {
                    if ((tableFlags & 64 << reel) == 0)
                    {
                        canvas.moveSprite(79 - (spriteTable[indexTable[52 + (reel * 3 + 0)] << 2] & 0xff) << 1, 0, 8);
                        canvas.moveSprite(79 - (spriteTable[indexTable[52 + (reel * 3 + 1)] << 2] & 0xff) << 1, 0, 8);
                        canvas.moveSprite(79 - (spriteTable[indexTable[52 + (reel * 3 + 2)] << 2] & 0xff) << 1, 0, 8);
                        int reelY;

                        if ((reelY = canvas.getSpriteCoord(79 - (spriteTable[indexTable[52 + (reel * 3 + 0)] << 2] & 0xff) << 1, 1)) >= 56)
                        {
                            setSlotLetter(reel, 0, (slotValues[reel] + 1) % reelSymbols);
                        }
                        else if ((tableFlags & 16 << reel) != 0 && reelY == 48)
                        {
                            tableFlags |= 64 << reel;
                        }
                    }
                }

                // Any of the 0x1f3ff keys requests a stop, reel 0 first and then reel 1.
                if ((canvas.pressedInput & 0x1f3ff) != 0 && reelStops < 2)
                {
                    tableFlags |= 16 << reelStops;
                    ++reelStops;
                }

                // When timers[8] runs out both stops are requested, but reelStops is
                // unchanged, so a timed-out spin pays nothing.
                if (--timers[8] <= 0 && (tableFlags & 0xc0) != 192)
                {
                    tableFlags |= 0x30;
                }

                if ((tableFlags & 0xc0) == 192)
                {
                    canvas.updateSound(7, 16);
                    ++subState;
                }

                break;

            case 112:
            {
                // Slot machine result
                int first = (slotValues[0] + 1) % reelSymbols;
                // The symbol that pays is one past each reel's top symbol.
                int second = (slotValues[1] + 1) % reelSymbols;
                tempValue = 0;

                if (reelStops == 2 && first == second)
                {
                    if (first == 2)
                    {
                        timers[12] = 200;
                        drawSprite(54, 0);
                    }
                    else if (first == 3)
                    {
                        timers[12] = 400;
                        drawSprite(54, 0);
                    }
                    else if (first == 4)
                    {
                        timers[9] = 150;
                        canvas.setSpriteFrame(24, 4);
                    }
                    else if (first == 5)
                    {
                        timers[9] = 300;
                        canvas.setSpriteFrame(24, 4);
                    }
                    else if (first == 6)
                    {
                        if (extraBalls < 2)
                        {
                            ++extraBalls;
                            ++ballsLeft;
                        }
                        else
                        {
                            addScore(50000);
                            first = 8;
                            tempValue = 1;
                        }
                    }
                    else if (first == 7)
                    {
                        timers[9] = 300;
                        canvas.setSpriteFrame(24, 4);
                        timers[18] = 300;
                        tableFlags |= 0x10000000;
                    }
                    else
                    {
                        addScore(5000 + 5000 * first);
                        tempValue = 1;
                    }

                    canvas.playSoundAt(14, 1, 3);
                }
                else
                {
                    canvas.playSoundAt(15, 1, 3);
                    first = 9;
                }

                canvas.writeSprite(79 - (spriteTable[172] & 0xff) << 1, 65536, 112 + indexTable[58 + first], 60, 94);
                canvas.swapSpriteType(79 - (spriteTable[172] & 0xff) << 1, 1);

                if (tempValue == 1 && timers[9] > 0)
                {
                    canvas.writeSprite(79 - (spriteTable[204] & 0xff) << 1, 65536, 140, 60, 102);
                    canvas.swapSpriteType(79 - (spriteTable[204] & 0xff) << 1, 1);
                }

                stateTimer = 20;
                ++subState;
                System.gc();
                break;
            }

            case 113:
                if (!canvas.isSoundDone(0, 14) && !canvas.isSoundDone(0, 15) || --stateTimer > 0)
                {
                    break;
                }

                canvas.removeSprite(79 - (spriteTable[120] & 0xff) << 1);
                canvas.removeSprite(79 - (spriteTable[124] & 0xff) << 1);
                canvas.removeSprite(79 - (spriteTable[128] & 0xff) << 1);
                canvas.removeSprite(79 - (spriteTable[156] & 0xff) << 1);
                canvas.removeSprite(79 - (spriteTable[160] & 0xff) << 1);
                canvas.removeSprite(79 - (spriteTable[164] & 0xff) << 1);
                canvas.removeSprite(79 - (spriteTable[168] & 0xff) << 1);
                canvas.removeSprite(79 - (spriteTable[172] & 0xff) << 1);
                canvas.removeSprite(79 - (spriteTable[204] & 0xff) << 1);
                canvas.removeSprite(bonusSprite);

                for (int i = 0; i < 3; ++i)
                {
                    if ((tableFlags & 4096 << i) != 0)
                    {
                        drawSprite(30 + i, 0);
                    }
                }

                for (int i = 0; i < dropTargetCount; ++i)
                {
                    drawSprite(39 + i, 0);
                }

                if ((tableFlags & 1) != 0)
                {
                    drawSprite(51, 0);
                }

                canvas.needsRepaint = true;

                if (eventStackTop > 0)
                {
                    --eventStackTop;
                }

                gameState = (eventStack[eventStackTop] >> 16) & 0xffff;
                subState = eventStack[eventStackTop] & 0xffff;
                break;

            default:
                break;
            }

            break;

        case 30:
            // Help screen
            if (timers[19] == 0 && (canvas.pressedInput & 1024) != 0)
            {
                saveData[3] ^= 1;
                canvas.releaseSound(2 + saveData[3]);
                canvas.saveOrLoadSettings(0, saveData);

                if ((saveData[3] & 1) != 0)
                {
                    canvas.playSoundAt(9, 0, 3);
                }
                else
                {
                    canvas.releaseSound(1);
                }
            }

            switch (subState)
            {
            case 0:
                repaintRequested = true;
                softKeys = 3;
                canvas.scrollOffset = 0;
                canvas.setScreen(0x1C000000, false);
                ++subState;

                // fall through
            case 1:
                if ((canvas.pressedInput & 524288) != 0)
                {
                    saveData[16] ^= 1;
                }

                if (canvas.lastSoftCommand == canvas.backCommand || (canvas.pressedInput & 1048576) == 0x100000)
                {
                    if (eventStackTop > 0)
                    {
                        --eventStackTop;
                    }

                    gameState = (eventStack[eventStackTop] >> 16) & 0xffff;
                    subState = eventStack[eventStackTop] & 0xffff;

                    if (gameState == 10)
                    {
                        repaintRequested = true;
                        softKeys = 0;
                        canvas.setScreen(0x12000000, false);
                    }
                    else
                    {
                        pushEvent(gameState, subState);
                        canvas.setScreen(0x2000000, false);
                    }
                }
                else
                {
                    // Scroll the help text; held keys scroll every second frame
                    if (canvas.scrollOffset > 0)
                    {
                        if (!upPressed)
                        {
                            if ((canvas.currentInput & 0x1024) != 0)
                            {
                                ++canvas.counter;

                                if (canvas.counter % 2 == 0)
                                {
                                    --canvas.scrollOffset;
                                }
                            }
                        }
                        else
                        {
                            --canvas.scrollOffset;
                        }
                    }

                    if (canvas.scrollOffset < canvas.maxScroll)
                    {
                        if (!downPressed)
                        {
                            if ((canvas.currentInput & 0x8101) != 0)
                            {
                                ++canvas.counter;

                                if (canvas.counter % 2 == 0)
                                {
                                    ++canvas.scrollOffset;
                                }
                            }
                        }
                        else
                        {
                            ++canvas.scrollOffset;
                        }
                    }

                    canvas.needsRepaint = true;
                }
            }

            break;

        case 40:
            // More Namco games prompt
            if (timers[19] == 0 && (canvas.pressedInput & 1024) != 0)
            {
                saveData[3] ^= 1;
                canvas.releaseSound(2 + saveData[3]);
                canvas.saveOrLoadSettings(0, saveData);

                if ((saveData[3] & 1) != 0)
                {
                    canvas.playSoundAt(9, 0, 3);
                }
                else
                {
                    canvas.releaseSound(1);
                }
            }

            switch (subState)
            {
            case 1:
                if (canvas.lastSoftCommand == canvas.okCommand)
                {
                    platformRequest(getAppProperty("MORE-NAMCO_GAMES"));
                }
                else if (canvas.lastSoftCommand == canvas.cancelCommand)
                {
                    canvas.removeCommand(canvas.okCommand);
                    canvas.removeCommand(canvas.cancelCommand);
                    canvas.addCommand(canvas.backCommand);
                    gameState = 10;
                    subState = 30;
                    menuOpen = true;
                    canvas.needsRepaint = true;
                    canvas.setScreen(0x12000000, true);
                }
            }

            break;

        case 100:
            // Loading resources
            switch (subState)
            {
            case 0:
                canvas.initScreen(0, 0);
                System.gc();
                progressIndex = 0;
                totalProgress = 0;

                for (int i = 0; i < 3; ++i)
                {
                    totalProgress += resourceSizes[i];

                    if (i == 0)
                    {
                        totalProgress += resourceSizes[i] - 290;
                    }
                }

                if (totalProgress == 0)
                {
                    break;
                }

                progress = 0;
                canvas.setScreen(0x11000000, true);
                ++subState;
                System.gc();
                break;

            case 1:
                if (progressIndex != -1)
                {
                    canvas.openResource(resourceFiles[progressIndex], resourceSizes[progressIndex]);
                    savedProgress = progress;
                }

                subState = 2;
                break;

            case 2:
                if (progressIndex != -1)
                {
                    prevY = canvas.readResource();
                }
                else
                {
                    canvas.resourceIndex = 0;
                    prevY = -1;
                }

                if (prevY < 0)
                {
                    subState = 3;
                    cornerIndex = -1;

                    if (progressIndex != -1)
                    {
                        canvas.closeResource();
                        System.gc();
                    }
                }
                else
                {
                    progress += prevY;
                }

                canvas.needsRepaint = true;
                break;

            case 3:
                prevY = -1;

                if (progressIndex == 1)
                {
                    prevY = canvas.loadTables();
                }

                if (progressIndex == 2)
                {
                    prevY = canvas.loadMidi();
                }

                if (progressIndex == 0)
                {
                    prevY = canvas.loadImage();
                }

                if (prevY < 0)
                {
                    subState = 1;

                    if (++progressIndex >= 3 || progressIndex == -1)
                    {
                        subState = 10;
                    }

                    canvas.resourceBytes = null;
                }
                else if (progressIndex == 2 || progressIndex == 0)
                {
                    progress += prevY;
                }

                canvas.needsRepaint = true;
                System.gc();
                break;

            case 4:
                progress = savedProgress;
                canvas.closeResource();
                subState = 1;
                System.gc();
                break;

            case 10:
                canvas.wrapHelpText();

                if (eventStackTop > 0)
                {
                    --eventStackTop;
                }

                gameState = (eventStack[eventStackTop] >> 16) & 0xffff;
                subState = eventStack[eventStackTop] & 0xffff;
                System.gc();
                break;

            default:
                break;
            }

            break;

        case 200:
            // Timed wait, then a key press returns to the previous state
            if (introTimer > 0)
            {
                --introTimer;
                break;
            }

            if (introHold <= 0)
            {
                if (!skipPressed && !selectPressed)
                {
                    break;
                }

                if (eventStackTop > 0)
                {
                    --eventStackTop;
                }

                gameState = (eventStack[eventStackTop] >> 16) & 0xffff;
                subState = eventStack[eventStackTop] & 0xffff;
                break;
            }

            --introHold;
            break;

        default:
            break;
        }

        // Common end-of-loop housekeeping
        frameCounter = frameCounter + 1 & Integer.MAX_VALUE;
        canvas.releaseSound(6);

        if (interruptRequested)
        {
            interrupted = false;
            eventStack[eventStackTop] = (gameState << 16) | subState;
            ++eventStackTop;
            gameState = 5;
            subState = 0;
        }

        canvas.lastSoftCommand = null;
    }

    private static boolean boxContains(int pointX, int pointY, int lowX1, int lowY1, int lowX2, int lowY2, int highX1, int highY1,
                                       int highX2, int highY2)
    {
        int x = pointX >> 8;
        int y = pointY >> 8;

        if (highX1 <= x && x <= highX2
                && (lowX1 - lowX2) * (y - lowY1) + (lowY1 - lowY2) * (lowX1 - x) <= 0
                && (highX1 - highX2) * (y - highY1) + (highY1 - highY2) * (highX1 - x) >= 0)
        {
            return true;
        }

        return false;
    }

    final void paintScreen(int screen, PinballCanvas view, Graphics g, Image[] images)
    {
        int textHeight = view.font.getHeight();
        int halfTextWidth = view.font.stringWidth("Initializing") >> 1;
        int centerX = view.width >> 1;

        if (screen == 385875968)
        {
            if (System.currentTimeMillis() - lastBlinkTime > 100L)
            {
                ++blinkFrame;

                if (blinkFrame > 5)
                {
                    blinkFrame = 1;
                }

                lastBlinkTime = System.currentTimeMillis();
            }

            g.setColor(0);
            g.fillRect(0, 0, view.width, view.height);
            g.setColor(16777215);
            g.drawString(view.loadingTexts[0], centerX - halfTextWidth, view.height - textHeight >> 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(view.loadingTexts[blinkFrame], centerX + halfTextWidth, view.height - textHeight >> 1, Graphics.TOP | Graphics.LEFT);
        }

        if (screen == 268435456 || screen == 285212672)
        {
            int screenWidth = view.width;
            int barWidth;
            int barHeight;

            if (screenWidth < 100)
            {
                barWidth = 75;
                barHeight = 15;
            }
            else if (screenWidth < 170)
            {
                barWidth = 100;
                barHeight = 20;
            }
            else
            {
                barWidth = 150;
                barHeight = 30;
            }

            int filled = totalProgress != 0 ? 100 * progress / totalProgress * barWidth / 100 : 0;

            if (!showingSplash)
            {
                if (view.height < 120)
                {
                    g.setColor(16777215);
                    int top = view.height / 3;
                    barHeight = 10;
                    int barX = (screenWidth - barWidth) / 2;
                    int barY = top + (textHeight + 2);
                    g.fillRect(barX, barY, barWidth, 10);
                    g.setColor(16711680);
                    barWidth /= 100;
                    g.fillRect(barX, barY, filled, 10);
                }
                else
                {
                    int barX = (screenWidth - barWidth) / 2;
                    int barY = view.height / 2 - barHeight;
                    g.setColor(16777215);
                    g.fillRect(barX, barY, barWidth, barHeight);
                    g.setColor(16711680);
                    barWidth /= 100;
                    g.fillRect(barX, barY, filled, barHeight);
                }

                g.setColor(16777215);
            }

            if (showingSplash)
            {
                g.setColor(0);
                g.fillRect(0, 0, view.width, view.height);
                g.setColor(16777215);

                try
                {
                    if (!copyrightLoaded)
                    {
                        resourcePath = "/res/trade_mark.png";
                        tradeMarkImage = Image.createImage(resourcePath);
                        resourcePath = "/res/copyright.png";
                        copyrightImage = Image.createImage(resourcePath);
                        copyrightLoaded = true;
                    }
                }
                catch (Exception ex)
                {
                    return;
                }

                int textY;
                int gap;

                if (view.height < 120)
                {
                    g.setColor(16777215);
                    int top = view.height / 3;
                    g.drawString("Now Loading...", screenWidth / 2, top, Graphics.TOP | Graphics.HCENTER);
                    int barX = (screenWidth - barWidth) / 2;
                    int barY = top + (textHeight + 2);
                    g.fillRect(barX, barY, barWidth, 10);
                    g.setColor(16711680);
                    g.fillRect(barX, barY, filled, 10);
                    g.setColor(16777215);
                    textY = barY;
                    gap = 12;
                }
                else
                {
                    int barX = (screenWidth - barWidth) / 2;
                    int barY = view.height / 2 - barHeight;
                    g.setColor(16777215);
                    g.fillRect(barX, barY, barWidth, barHeight);
                    g.setColor(16711680);
                    g.fillRect(barX, barY, filled, barHeight);
                    g.setColor(16777215);
                    g.drawString("Now Loading...", screenWidth / 2, barY - (textHeight + textHeight / 2), Graphics.TOP | Graphics.HCENTER);
                    textY = view.height / 2;
                    gap = textHeight / 2;
                }

                int titleY = textY + gap;
                int titleWidth = view.font.stringWidth("PAC-MAN Pinball");
                int tradeMarkWidth = tradeMarkImage.getWidth();
                int titleX = (view.width - titleWidth - tradeMarkWidth) / 2 - 1;
                g.drawString("PAC-MAN Pinball", titleX, titleY, Graphics.TOP | Graphics.LEFT);
                g.drawImage(tradeMarkImage, titleX + (titleWidth + 1), titleY, Graphics.TOP | Graphics.LEFT);
                int lineY = titleY + textHeight;
                int copyWidth = view.font.stringWidth("2003, 2006 NBGI,");
                int copyrightWidth = copyrightImage.getWidth();
                int nextY;

                if (copyWidth + copyrightWidth + 1 <= view.width)
                {
                    int imageX = (view.width - copyWidth - copyrightWidth) / 2 - 1;
                    int imageY = lineY + (textHeight - copyrightImage.getHeight()) / 2;
                    g.drawImage(copyrightImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
                    nextY = lineY;
                    g.drawString("2003, 2006 NBGI,", imageX + (copyrightWidth + 1), nextY, Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    int shortWidth = view.font.stringWidth("2003, 2006");
                    int imageX = (view.width - shortWidth - copyrightWidth) / 2 - 1;
                    int imageY = lineY + (textHeight - copyrightImage.getHeight()) / 2;
                    g.drawImage(copyrightImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
                    g.drawString("2003, 2006", imageX + (copyrightWidth + 1), lineY, Graphics.TOP | Graphics.LEFT);
                    nextY = lineY + textHeight;
                    g.drawString("NBGI,", centerX, nextY, Graphics.TOP | Graphics.HCENTER);
                }

                int rightsY = nextY + textHeight;

                if (view.font.stringWidth("All Rights Reserved.") <= view.width)
                {
                    g.drawString("All Rights Reserved.", centerX, rightsY, Graphics.TOP | Graphics.HCENTER);
                }
                else
                {
                    g.drawString("All Rights", centerX, rightsY, Graphics.TOP | Graphics.HCENTER);
                    rightsY += textHeight;
                    g.drawString("Reserved.", centerX, rightsY, Graphics.TOP | Graphics.HCENTER);
                }

                showingSplash = true;
            }
        }

        if (screen == 318767104)
        {
            g.setColor(0);
            g.fillRect(0, 0, view.width, view.height);
            g.setColor(16777215);

            try
            {
                if (!namcoLoaded)
                {
                    resourcePath = "/res/namco.png";
                    namcoImage = Image.createImage(resourcePath);
                    namcoFrame1 = Image.createImage("/res/namco1.png");
                    namcoFrame2 = Image.createImage("/res/namco2.png");
                    namcoFrame3 = Image.createImage("/res/namco3.png");
                    namcoLoaded = true;
                }
            }
            catch (Exception ex)
            {
                return;
            }

            int imgY = view.height / 2 - 64;
            g.setColor(16777215);
            g.fillRect(0, view.height / 2 + 7, view.width, 19);
            g.drawImage(namcoImage, view.width / 2, view.height / 2, Graphics.HCENTER | Graphics.VCENTER);

            if (System.currentTimeMillis() - namcoFrameTime > 100L)
            {
                ++namcoFrameIndex;

                if (namcoFrameIndex > 2)
                {
                    namcoFrameIndex = 0;
                }

                namcoFrameTime = System.currentTimeMillis();
            }

            if (namcoFrameIndex == 0)
            {
                g.drawImage(namcoFrame1, 0, imgY, Graphics.TOP | Graphics.LEFT);
            }
            else if (namcoFrameIndex == 1)
            {
                g.drawImage(namcoFrame2, 0, imgY, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                g.drawImage(namcoFrame3, 0, imgY, Graphics.TOP | Graphics.LEFT);
            }
        }

        if (screen == 335544320)
        {
            g.setColor(0);
            g.fillRect(0, 0, view.width, view.height);
            g.setColor(16777215);

            try
            {
                if (!localizedLoaded)
                {
                    resourcePath = "/res/localized.png";
                    localizedImage = Image.createImage(resourcePath);
                    resourcePath = "/res/pronto.png";
                    prontoImage = Image.createImage(resourcePath);
                    localizedLoaded = true;
                }
            }
            catch (Exception ex)
            {
                return;
            }

            g.setColor(0);
            g.fillRect(0, 0, view.width, view.height);
            g.setColor(16777215);
            int imageX = view.width - localizedImage.getWidth() >> 1;
            int imageY = (view.height >> 1) - localizedImage.getHeight();
            g.drawImage(localizedImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
            imageX = view.width - prontoImage.getWidth() >> 1;
            imageY = (view.height >> 1) + 2;
            g.drawImage(prontoImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
        }

        if (screen == 419430400)
        {
            g.setColor(0);
            g.fillRect(0, 0, view.width, view.height);
            g.setColor(16777215);
            int textX = view.width >> 1;
            int textY = (view.height >> 1) - view.font.getHeight();
            g.setColor(16777215);
            g.drawString("Exit to see", textX, textY, Graphics.TOP | Graphics.HCENTER);
            g.drawString("more Namco games?", textX, textY + (1 + view.font.getHeight()), Graphics.TOP | Graphics.HCENTER);
        }

        if (screen == 301989888)
        {
            if (namcoImage != null)
            {
                namcoImage = null;
                namcoFrame1 = null;
                namcoFrame2 = null;
                namcoFrame3 = null;
                localizedImage = null;
                prontoImage = null;
                System.gc();
            }

            g.setColor(0);
            g.fillRect(0, 0, view.width, view.height);
            g.setColor(16777215);
            int spacing = 3;
            int lineGap = 1;

            if (view.gameHeight <= 128)
            {
                spacing = 0;
                lineGap = 0;
            }

            int y = spacing;
            g.drawImage(images[5], centerX, y, Graphics.TOP | Graphics.HCENTER);
            y += images[5].getHeight() + spacing;
            g.setColor(16776960);
            g.drawString((saveData[3] & 1) != 0 ? "[*] Sound (ON)" : "[*] Sound (OFF)", centerX, y, Graphics.TOP | Graphics.HCENTER);
            y += textHeight + lineGap;
            g.setColor(16776960);
            g.drawString((saveData[16] & 1) != 0 ? "[#] Vibrate (ON)" : "[#] Vibrate (OFF)", centerX, y, Graphics.TOP | Graphics.HCENTER);
            y += textHeight + lineGap;
            g.setColor(65280);
            g.drawString("High Score: ", centerX, y, Graphics.TOP | Graphics.HCENTER);
            y += textHeight + spacing;
            g.drawString(highScore + "", centerX, y, Graphics.TOP | Graphics.HCENTER);
            y += textHeight + lineGap;

            if (subState != 30 && !menuOpen && frameCounter % 54 < 42)
            {
                g.setColor(16711680);
                g.drawString("Press OK for Menu", centerX, y, Graphics.TOP | Graphics.HCENTER);
            }

            int bottomY = view.height - (images[3].getHeight() + spacing);
            g.drawImage(images[3], centerX, bottomY - 2, Graphics.TOP | Graphics.HCENTER);

            if (subState == 30 || menuOpen)
            {
                int menuWidth = view.font.stringWidth("MAIN MENU");
                int itemWidth;

                if ((itemWidth = view.font.stringWidth("Continue Game")) > menuWidth)
                {
                    menuWidth = itemWidth;
                }

                if ((itemWidth = view.font.stringWidth("New Game")) > menuWidth)
                {
                    menuWidth = itemWidth;
                }

                if ((itemWidth = view.font.stringWidth("More Namco Games")) > menuWidth)
                {
                    menuWidth = itemWidth;
                }

                menuWidth += 16;
                int menuHeight = view.font.getHeight() * 4 + 9 + 3;
                g.setColor(0);
                int menuX = view.width - menuWidth >> 1;
                int menuY = view.height - menuHeight >> 1;
                g.fillRect(menuX, menuY, menuWidth, menuHeight);
                g.setColor(16777215);
                g.drawRect(menuX, menuY, menuWidth, menuHeight);
                int menuCenterX = view.width >> 1;
                menuY += 3;
                g.setColor(16777215);
                int lineHeight = view.font.getHeight();
                g.setColor(16777215);
                g.drawString("MAIN MENU", menuCenterX, menuY, Graphics.TOP | Graphics.HCENTER);
                int itemY = menuY + (3 + lineHeight);
                int continueColor = menuSelection == 0 ? 16777215 : 5592405;

                if (saveData[10] != 0)
                {
                    g.setColor(continueColor);
                    g.drawString("Continue Game", menuCenterX, itemY, Graphics.TOP | Graphics.HCENTER);
                    itemY += 1 + lineHeight;
                }

                g.setColor(menuSelection == 1 ? 16777215 : 5592405);
                g.drawString("New Game", menuCenterX, itemY, Graphics.TOP | Graphics.HCENTER);
                itemY += 1 + lineHeight;
                g.setColor(menuSelection == 2 ? 16777215 : 5592405);
                g.drawString("More Namco Games", menuCenterX, itemY, Graphics.TOP | Graphics.HCENTER);
            }
        }

        if (screen == 469762048)
        {
            g.setColor(0);
            g.fillRect(0, 0, view.width, view.height);
            g.setColor(16777215);
            int visibleLines = view.height / (view.font.getHeight() + 2);

            for (int line = 0; line < visibleLines; line++)
            {
                String text;

                // Lines starting with %C% are centred
                if ((text = view.helpLines[view.scrollOffset + line]).indexOf("%C%") != 0)
                {
                    g.drawString(text, 2, 2 + line * (view.font.getHeight() + 2), Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    g.drawString(text.substring("%C%".length()), view.width >> 1, 2 + line * (view.font.getHeight() + 2), Graphics.TOP | Graphics.HCENTER);
                }
            }

            Image scrollBar = view.images[104];
            int barWidth = scrollBar.getWidth();
            int percent = view.scrollOffset * 100 / view.maxScroll;
            g.setColor(5592405);
            int barY = (view.height - scrollBar.getHeight()) * percent / 100;
            g.drawRect(view.width - barWidth, 0, view.width, view.height);
            g.drawImage(scrollBar, view.width - barWidth, barY, Graphics.TOP | Graphics.LEFT);
            return;
        }

        if (screen == 402653184)
        {
            String line1 = "Start";
            String line2 = "PAC-MAN Pinball";
            String line3 = "with sound?";
            int width1 = view.font.stringWidth(line1);
            int width2 = view.font.stringWidth(line2);
            int width3 = view.font.stringWidth(line3);
            g.setColor(0);
            g.fillRect(0, 0, view.width, view.height);
            g.setColor(16777215);
            g.setColor(-1);
            g.drawString(line1, view.width - width1 >> 1, view.height - (view.font.getHeight() + view.font.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(line2, view.width - width2 >> 1, view.height >> 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(line3, view.width - width3 >> 1, view.height + (view.font.getHeight() + view.font.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void setVelocity(int dx, int dy)
    {
        int length = integerSqrt(dx * dx + dy * dy >> 4);
        velX = (dx << 10) / length;
        velY = (dy << 10) / length;
    }

    private void loadFlippers(short[] data, int offset)
    {
        int wall = 0;
        flipperCount = data[offset++];
        segmentCount = (short) (flipperCount * 4);

        for (int index = 0; index < flipperCount; ++index)
        {
            short type;
            int source = (type = data[offset++]) * 2 * 10;

            for (int state = 0; state < 2; ++state)
            {
                wallSegments[wall + 0] = data[offset] + segmentData[source + 0];
                wallSegments[wall + 1] = data[offset + 1] + segmentData[source + 1];
                wallSegments[wall + 2] = data[offset] + segmentData[source + 2];
                wallSegments[wall + 3] = data[offset + 1] + segmentData[source + 3];
                wallSegments[wall + 4] = data[offset] + segmentData[source + 4];
                wallSegments[wall + 5] = data[offset + 1] + segmentData[source + 5];
                wallSegments[wall + 6] = data[offset] + segmentData[source + 6];
                wallSegments[wall + 7] = data[offset + 1] + segmentData[source + 7];
                wallSegments[wall + 8] = segmentData[source + 8];
                wallSegments[wall + 9] = segmentData[source + 9];
                wallSegments[wall + 10] = data[offset];
                wallSegments[wall + 11] = data[offset + 1];
                source += 10;
                wall += 12;
            }

            int info = index * 4;
            segmentInfo[info] = canvas.addSprite(393216, indexTable[type], data[offset], data[offset + 1]);
            segmentInfo[info + 1] = type;
            segmentInfo[info + 2] = 0;
            segmentInfo[info + 3] = 0;
            offset += 2;
        }
    }

    private int updateFlipper(int slot)
    {
        int changed = 0;
        int keys = (segmentInfo[slot + 1] & 1) == 0 ? leftKeys : rightKeys;

        if ((segmentInfo[slot + 3] & 0x130000) == 0)
        {
            if ((canvas.currentInput & keys) != 0)
            {
                segmentInfo[slot + 3] |= 0x10000;
            }
        }
        else if (segmentInfo[slot + 2] != 0)
        {
            if ((canvas.currentInput & keys) == 0)
            {
                segmentInfo[slot + 3] = segmentInfo[slot + 3] & ~0x130000 | 0x20000;
            }
        }
        else
        {
            segmentInfo[slot + 3] &= ~0x130000;
        }

        if ((segmentInfo[slot + 3] & 0x10000) != 0)
        {
            segmentInfo[slot + 2] = 1;
            segmentInfo[slot + 3] = segmentInfo[slot + 3] & ~0x10000 | 0x100000;
            changed = 1;
        }

        if ((segmentInfo[slot + 3] & 0x20000) != 0)
        {
            segmentInfo[slot + 3] &= ~0x20000;
            segmentInfo[slot + 2] = 0;
            changed = 1;
        }

        canvas.setSpriteFrame(segmentInfo[slot], indexTable[segmentInfo[slot + 1]] + segmentInfo[slot + 2]);
        return changed;
    }

    private void drawSprite(int index, int frameOffset)
    {
        index <<= 2;

        if (spriteTable[index] == -1)
        {
            canvas.addSprite(1441792, (spriteTable[index + 1] & 0xff) + frameOffset, spriteTable[index + 2] & 0xff, spriteTable[index + 3] & 0xff);
            return;
        }

        canvas.writeSprite(79 - (spriteTable[index] & 0xff) << 1, 393216, (spriteTable[index + 1] & 0xff) + frameOffset, spriteTable[index + 2] & 0xff, spriteTable[index + 3] & 0xff);
    }

    private void addScore(int points)
    {
        score += points;

        if (timers[9] > 0)
        {
            score += points;
        }
    }

    private void setupPathSegment()
    {
        int dx = (pathPoints[pathIndex][pathPoint] << 8) - ballX;
        int dy = (pathPoints[pathIndex][pathPoint + 1] << 8) - ballY;
        setVelocity(dx, dy);
        speedX = velX * 7;
        speedY = velY * 7;

        if (speedX != 0)
        {
            timers[5] = (short) ((dx + (speedX < 0 ? speedX + 1 : speedX - 1)) / speedX);
        }
        else
        {
            timers[5] = (short) ((dy + (speedY < 0 ? speedY + 1 : speedY - 1)) / speedY);
        }

        if (timers[5] < 0)
        {
            timers[5] = (short) -timers[5];
        }
    }

    private void kickBall(int x, int y, int direction, int power)
    {
        timers[5] = 15;
        collisionState |= 0x10;
        canvas.setSpriteFlag(24, 0);
        velX = directionTable[direction << 1];
        velY = directionTable[(direction << 1) + 1];
        speedX = velX * power;
        speedY = velY * power;
        ballX = x << 8;
        ballY = y << 8;
        collisionState &= ~1;
        canvas.playSoundAt(7, 1, 1);
    }

    private void bounceBall(int direction, int factor, int strength, int x, int y)
    {
        int newSpeed = integerSqrt((speedX >> 8) * (speedX >> 8) + (speedY >> 8) * (speedY >> 8) << 8) * factor >> 4;
        setVelocity((directionTable[direction << 1] * strength >> 7) + velX, (directionTable[(direction << 1) + 1] * strength >> 7) + velY);
        ballX = (x << 8) + velX;
        ballY = (y << 8) + velY;
        speedX = velX * newSpeed >> 8;
        speedY = velY * newSpeed >> 8;
    }

    private boolean tryDropTarget()
    {
        if (dropTargetCount >= 5)
        {
            return true;
        }

        drawSprite(39 + dropTargetCount, 0);
        int multiplier = 1;

        for (int i = 2; i >= 0; --i)
        {
            if (letterState[i] == 2)
            {
                ++multiplier;
            }
        }

        addScore(multiplier * 1000);
        ++dropTargetCount;
        ++bonusMultiplier;
        return false;
    }

    private void queueBonus(int textFrame, int valueFrame, int doubled)
    {
        // Defer the message while another one is still shown
        if (timers[16] != 0)
        {
            pendingEvent = (doubled << 16) | (textFrame << 8) | (valueFrame & 0xff);
            return;
        }

        canvas.writeSprite(30, 65536, textFrame, 60, 60);
        canvas.swapSpriteType(30, 1);

        if (valueFrame != -1)
        {
            canvas.writeSprite(28, 65536, valueFrame, 60, 72);
            canvas.swapSpriteType(28, 1);

            if (doubled == 1 && timers[9] > 0)
            {
                canvas.writeSprite(26, 65536, 140, 60, 80);
                canvas.swapSpriteType(26, 1);
            }
        }

        timers[16] = 20;
    }

    private void awardSlot(int timerIndex, int levelIndex)
    {
        if (timers[timerIndex] != 0 && activeTarget != timerIndex)
        {
            addScore(5000 << timers[levelIndex]);
            queueBonus(114, 128 + indexTable[36 + timers[levelIndex]], 1);
            activeTarget = -1;

            if (timers[levelIndex] < 5)
            {
                ++timers[levelIndex];
                return;
            }

            timers[timerIndex] = 0;
            activeTarget = timerIndex;
        }
    }

    private void setSlotLetter(int reel, int offset, int symbol)
    {
        reelPositions[reel * 3] = (short) (40 + offset);
        reelPositions[reel * 3 + 1] = (short) (24 + offset);
        reelPositions[reel * 3 + 2] = (short) (8 + offset);
        slotValues[reel] = (short) symbol;
        canvas.writeSprite(79 - (spriteTable[indexTable[52 + (reel * 3 + 0)] << 2] & 0xff) << 1, 65536, 32 + symbol, 45 + reel * 22, reelPositions[0]);
        canvas.writeSprite(79 - (spriteTable[indexTable[52 + (reel * 3 + 1)] << 2] & 0xff) << 1, 65536, 32 + (symbol + 1) % reelSymbols, 45 + reel * 22, reelPositions[1]);
        canvas.writeSprite(79 - (spriteTable[indexTable[52 + (reel * 3 + 2)] << 2] & 0xff) << 1, 65536, 32 + (symbol + 2) % reelSymbols, 45 + reel * 22, reelPositions[2]);
    }

    private static void splitCoords(int[] cell, int x, int y)
    {
        cell[0] = x / 60;
        cell[1] = y / 60;

        if (cell[1] < 0)
        {
            cell[1] = 0;
        }

        if (cell[0] < 0)
        {
            cell[0] = 0;
        }

        if (cell[0] >= 2)
        {
            cell[0] = 1;
        }
    }

    private void updateScoreDisplay()
    {
        if (score > 2000000000)
        {
            score = 2000000000;
        }

        int digit = 0;

        for (int divisor = 1000000000; divisor > 0; divisor /= 10)
        {
            canvas.setSpriteFrame(79 - digit << 1, 16 + score / divisor % 10);
            ++digit;
        }
    }

    static int angleOf(int dx, int dy)
    {
        boolean swapped = false;
        boolean negativeX = false;
        boolean negativeY = false;

        if (dx == 0)
        {
            if (dy < 0)
            {
                return 64;
            }

            return 192;
        }

        int up = -dy;

        if (dx < 0)
        {
            negativeX = true;
            dx = -dx;
        }

        if (up < 0)
        {
            negativeY = true;
            up = -up;
        }

        if (dx < up)
        {
            swapped = true;
            int temp = dx;
            dx = up;
            up = temp;
        }

        int ratio = (up << 8) / dx;
        int degrees;

        // Binary search in the arctangent table
        if (ratio < atanTable[0])
        {
            degrees = 0;
        }
        else
        {
            degrees = 32;
            int step = 16;

            do
            {
                if (ratio >= atanTable[degrees])
                {
                    if (ratio < atanTable[degrees + 1])
                    {
                        break;
                    }

                    degrees += step;
                }
                else
                {
                    degrees -= step;
                }
            }
            while ((step >>= 1) != 0);
        }

        if (swapped)
        {
            degrees = 90 - degrees;
        }

        if (negativeY)
        {
            if (negativeX)
            {
                degrees = 180 + degrees;
            }
            else
            {
                degrees = 360 - degrees;
            }
        }
        else if (negativeX)
        {
            degrees = 180 - degrees;
        }

        return (degrees << 8) / 360;
    }

    static int integerSqrt(int value)
    {
        int square = value << 8;
        int root = square;
        boolean upscaled = false;

        if (root > 0)
        {
            if (root < 32768)
            {
                square = root <<= 16;
                upscaled = true;
            }

            int top = root >> 8;
            int shift = 8;
            int limit = 4194304;

            while (top < limit)
            {
                shift--;
                limit >>= 2;
            }

            // Initial estimate refined by two Newton steps
            int estimate = (88 << shift) + (top * 22 >> shift + 5);
            int guess = square / estimate + estimate >> 1;
            root = square / guess + guess >> 1;

            if (square > (root + 1) * root)
            {
                root++;
            }

            if (upscaled)
            {
                root = root + 127 >> 8;
            }

            return root;
        }

        return root;
    }

    static boolean segmentHitsWall(int startX, int startY, int endX, int endY, int x1, int y1, int x2, int y2,
                                   int[] result)
    {
        int fromX = startX >> 8;
        int fromY = startY >> 8;
        int toX = endX >> 8;
        int toY = endY >> 8;

        if (fromX >= toX)
        {
            if (fromX < x1 && fromX < x2 || toX > x1 && toX > x2)
            {
                return false;
            }
        }
        else if (toX < x1 && toX < x2 || fromX > x1 && fromX > x2)
        {
            return false;
        }

        if (fromY >= toY)
        {
            if (fromY < y1 && fromY < y2 || toY > y1 && toY > y2)
            {
                return false;
            }
        }
        else if (toY < y1 && toY < y2 || fromY > y1 && fromY > y2)
        {
            return false;
        }

        if (((fromX - toX) * (y1 - fromY) + (fromY - toY) * (fromX - x1))
                * ((fromX - toX) * (y2 - fromY) + (fromY - toY) * (fromX - x2)) > 0)
        {
            return false;
        }

        if (((x1 - x2) * (fromY - y1) + (y1 - y2) * (x1 - fromX))
                * ((x1 - x2) * (toY - y1) + (y1 - y2) * (x1 - toX)) > 0)
        {
            return false;
        }

        if ((x1 - x2) * (toY - y1) + (y1 - y2) * (x1 - toX) == 0)
        {
            return false;
        }

        if (result != null)
        {
            int moveDx = toX - fromX;
            int wallDx = x2 - x1;

            if (moveDx == 0)
            {
                result[0] = fromX;
                result[1] = ((y2 - y1 << 8) / wallDx * (fromX - x1) >> 8) + y1;
            }
            else if (wallDx == 0)
            {
                result[0] = x1;
                result[1] = ((toY - fromY << 8) / moveDx * (x1 - fromX) >> 8) + fromY;
            }
            else
            {
                int determinant = (fromX - toX) * (y2 - y1) - (x1 - x2) * (toY - fromY);

                if (determinant == 0)
                {
                    result[1] = -10000;
                    result[0] = -10000;
                }
                else
                {
                    result[0] = ((toX * fromY - fromX * toY) * (x1 - x2) - (x2 * y1 - x1 * y2)
                                 * (fromX - toX)) / determinant;
                    result[1] = ((toY - fromY) * (x2 * y1 - x1 * y2) - (y2 - y1)
                                 * (toX * fromY - fromX * toY)) / determinant;
                }
            }
        }

        return true;
    }

    private static int readInt(byte[] data, int offset)
    {
        return (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3]
               & 255;
    }

    private static void writeInt(int value, byte[] data, int offset)
    {
        data[offset] = (byte) (value >> 24 & 255);
        data[offset + 1] = (byte) (value >> 16 & 255);
        data[offset + 2] = (byte) (value >> 8 & 255);
        data[offset + 3] = (byte) (value & 255);
    }
}
