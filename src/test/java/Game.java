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
