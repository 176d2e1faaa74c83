import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Pause, help during play and an interruption by the host; each test starts a new game. */
public class PlayTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Game.startToTitle(Game.RIGHT_SOFT);
    }

    @Before
    public void newGame() throws Exception
    {
        if (Game.game.gameState != 10)
        {
            Game.press(Game.LEFT_SOFT);
            Game.press(Game.RIGHT_SOFT);
        }

        Game.waitFor(() -> Game.game.gameState == 10 && Game.game.subState == 1, 2000);
        Game.newGame();
    }

    private static void launch() throws Exception
    {
        Game.hold(Game.key(Canvas.DOWN));
        Game.frames(8);
        Game.release(Game.key(Canvas.DOWN));
        Game.waitFor(() -> Game.game.subState == 100, 2000);
    }

    @Test
    public void pauseShowsTheOverlayResumeReturnsAndTitleLeaves() throws Exception
    {
        Game.press(Game.LEFT_SOFT);
        Game.waitFor(() -> Game.game.subState == 21, 1000);
        assertTrue(Game.canvas.isSpriteActive(Game.game.prevY));
        assertSame(Game.canvas.resumeCommand, Game.canvas.leftSoftCommand);
        Game.press(Game.LEFT_SOFT);
        assertEquals(10, Game.game.subState);
        assertFalse(Game.canvas.isSpriteActive(Game.game.prevY));
        Game.press(Game.LEFT_SOFT);
        Game.waitFor(() -> Game.game.subState == 21, 1000);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(() -> Game.game.gameState == 10 && Game.game.subState == 1, 1000);
        assertEquals(0, Game.game.eventStackTop);
    }

    @Test
    public void helpDuringPlayComesBackIntoThePauseScreen() throws Exception
    {
        Game.press(Game.RIGHT_SOFT);
        assertEquals(30, Game.game.gameState);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(() -> Game.game.gameState == 20 && Game.game.subState == 21, 1000);
        Game.press(Game.LEFT_SOFT);
        assertEquals(10, Game.game.subState);
    }

    @Test
    public void interruptionDuringPlayResumesIntoThePauseScreen() throws Exception
    {
        launch();
        MIDletBridge.getMIDletAccess(Game.game).pauseApp();
        Game.waitFor(() -> Game.game.gameState == 5, 1000);
        int ballY = Game.game.ballY;
        Game.frames(10);
        assertEquals(5, Game.game.gameState);
        assertEquals(ballY, Game.game.ballY);
        MIDletBridge.getMIDletAccess(Game.game).startApp();
        Game.waitFor(() -> Game.game.gameState == 20 && Game.game.subState == 21, 1000);
        Game.press(Game.LEFT_SOFT);
        assertEquals(100, Game.game.subState);
    }
}
