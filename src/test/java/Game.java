import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless launcher, once per test JVM, and drives it through
 * its canvas's keys. Key events are queued on the host's event thread, between frames.
 */
final class Game
{
    static pacpinball game;
    static PinballCanvas canvas;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    static void start() throws Exception
    {
        String jad = new File(Game.class.getResource("/test.jad").toURI()).getPath();
        Headless.main(new String[] {"--appclassloader", "system", "pacpinball", "--propertiesjad", jad});
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof pacpinball, 20000);
        game = (pacpinball) MIDletBridge.getCurrentMIDlet();
        waitFor(() -> Display.getDisplay(game).getCurrent() != null, 5000);
        canvas = (PinballCanvas) Display.getDisplay(game).getCurrent();
    }

    /** Starts the game and answers the sound prompt with the given soft key. */
    static void startToTitle(int answer) throws Exception
    {
        start();
        waitFor(() -> game.gameState == 6, 60000);
        press(answer);
        waitFor(() -> game.gameState == 10 && game.subState == 1, 5000);
    }

    static int key(int gameAction)
    {
        return canvas.getKeyCode(gameAction);
    }

    static void serially(Runnable action) throws InterruptedException
    {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(game).callSerially(() -> {
            action.run();
            done.countDown();
        });
        done.await();
    }

    static void hold(int keyCode) throws InterruptedException
    {
        serially(() -> canvas.keyPressed(keyCode));
        frames(2);
    }

    static void release(int keyCode) throws InterruptedException
    {
        serially(() -> canvas.keyReleased(keyCode));
        frames(2);
    }

    static void press(int keyCode) throws InterruptedException
    {
        hold(keyCode);
        release(keyCode);
    }

    static void frames(int count) throws InterruptedException
    {
        int end = game.frameCounter + count;
        waitFor(() -> game.frameCounter >= end, 10000);
    }

    static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException
    {
        long end = System.currentTimeMillis() + millis;

        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out in state " + game.gameState + "/" + game.subState);
            }

            Thread.sleep(5);
        }
    }

    /** Pulls the plunger fully and releases it. */
    static void launch() throws InterruptedException
    {
        hold(key(Canvas.DOWN));
        frames(8);
        release(key(Canvas.DOWN));
        waitFor(() -> game.subState == 100, 2000);
    }

    /** From play: the pause screen's Title; from the title: nothing. */
    static void toTitle() throws InterruptedException
    {
        if (game.gameState == 20)
        {
            serially(() -> game.pushEvent(20, game.subState));
            waitFor(() -> game.subState == 21, 2000);
            press(RIGHT_SOFT);
        }

        waitFor(() -> game.gameState == 10 && game.subState == 1, 2000);
    }

    /** From play or the title: a new game with the ball launched. */
    static void newBall() throws InterruptedException
    {
        toTitle();
        newGame();
        launch();
    }

    /** Puts the ball at (x, y) in pixels, moving by (speedX, speedY) in 1/256 px per frame. */
    static void ball(int x, int y, int speedX, int speedY) throws InterruptedException
    {
        int length = (int) Math.sqrt(speedX * speedX + speedY * speedY);
        serially(() -> {
            game.ballX = x << 8;
            game.ballY = y << 8;
            game.speedX = speedX;
            game.speedY = speedY;
            game.velX = speedX * 256 / length;
            game.velY = speedY * 256 / length;
            game.collisionState = 0;
            game.timers[5] = 0;
            game.lastHitSlot = -1;
            game.lastTrigger = -1;
        });
    }

    /** Whether the sprite of a lamp entry of the table is shown. */
    static boolean lamp(int entry)
    {
        return canvas.isSpriteActive(79 - (game.spriteTable[entry << 2] & 0xff) << 1);
    }

    /** From the title: the main menu's New Game, then waits for the ball at the plunger. */
    static void newGame() throws InterruptedException
    {
        press(key(Canvas.FIRE));
        waitFor(() -> game.subState == 30, 2000);

        while (game.menuSelection != 1)
        {
            press(key(Canvas.DOWN));
        }

        press(key(Canvas.FIRE));
        waitFor(() -> game.gameState == 20 && game.subState == 10, 5000);
    }
}
