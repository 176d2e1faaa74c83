/*
 * Each test begins with a new game, reached by @Before from the title, leaving any play through
 * the pause screen, so the ball waits at the plunger in state 20/10. Tests press keys through
 * Game, place the ball with Game.ball and read game fields and canvas sprites and commands.
 */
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
        Game.toTitle();
        Game.newGame();
    }

    @Test
    public void holdingTheLaunchKeyPullsThePlungerAndReleaseFiresTheBall() throws Exception
    {
        Game.hold(Game.key(Canvas.DOWN));
        Game.frames(10);
        // Ten frames of a held DOWN key leave the plunger pulled: subState 11, the view scrolled
        // by 6 and the ball at row 83.
        assertEquals(11, Game.game.subState);
        assertEquals(6, Game.game.scrollY);
        assertEquals(83, Game.game.ballY >> 8);
        Game.release(Game.key(Canvas.DOWN));
        Game.waitFor(() -> Game.game.subState == 100, 1000);
        // The ball leaves the plunger up and to the left, into the field.
        Game.waitFor(() -> Game.game.ballX >> 8 < 90 && Game.game.ballY >> 8 < 60, 1000);
    }

    @Test
    public void aRestingFlipperLetsTheBallRollAndARaisedOneStrikesIt() throws Exception
    {
        Game.launch();
        // Raising the flipper leaves a ball well above its swing alone.
        Game.ball(44, 160, 0, -64);
        Game.frames(1);
        Game.hold(Game.key(Canvas.LEFT));
        // -1 shows that no flipper strike was counted.
        assertEquals(-1, Game.game.lastFlipper);
        Game.release(Game.key(Canvas.LEFT));
        // A slow ball dropped on the left flipper rolls along it.
        Game.ball(42, 196, 0, 64);
        Game.waitFor(() -> Game.game.lastHitSlot == 0 && (Game.game.collisionState & 1) != 0, 1000);
        // Raising the flipper strikes it up the table.
        Game.hold(Game.key(Canvas.LEFT));
        Game.waitFor(() -> Game.game.lastFlipper == 0, 1000);
        // Upward speed is negative; below -1000 means more than about 4 px a frame up.
        assertTrue(Game.game.speedY < -1000);
        Game.release(Game.key(Canvas.LEFT));
        // A fast ball bounces off the resting flipper.
        Game.ball(43, 192, 0, 2048);
        Game.waitFor(() -> Game.game.velY < 0, 1000);
        // At 8 px a frame the ball bounced off rather than rolling, so no flipper slot is recorded
        // and it turned back above row 205.
        assertEquals(-1, Game.game.lastHitSlot);
        assertTrue(Game.game.ballY >> 8 < 205);
    }

    @Test
    public void nudgeMovesTheBallAndShakesTheBoardThenWaitsForTheShakeToSettle() throws Exception
    {
        Game.launch();
        Game.ball(30, 40, 256, 0);
        Game.frames(1);
        int speedX = Game.game.speedX;
        // The key is pressed directly instead of through Game.hold, which waits two frames and
        // would miss the one-frame shift; the loop below polls scrollX for up to 200 ms.
        Game.serially(() -> Game.canvas.keyPressed('5'));
        int shake = 0;

        // The board is shifted by one pixel for one frame.
        for (long end = System.currentTimeMillis() + 200; System.currentTimeMillis() < end && shake == 0; Thread.yield())
        {
            shake = Game.canvas.scrollX;
        }

        assertEquals(1, shake);
        assertEquals(speedX - 256, Game.game.speedX);
        assertTrue((Game.game.nudgeFlags & 1) != 0);
        Game.release('5');
        // Waits for bit 0 of nudgeFlags to clear after the release; by then the board is back at
        // scrollX 0 and play goes on.
        Game.waitFor(() -> (Game.game.nudgeFlags & 1) == 0, 1000);
        assertEquals(20, Game.game.gameState);
        assertEquals(0, Game.canvas.scrollX);
    }

    @Test
    public void pauseShowsTheOverlayResumeReturnsAndTitleLeaves() throws Exception
    {
        // Slot 18 holds the left flipper; pausing hides it where it stands.
        int flipperX = Game.canvas.getSpriteCoord(18, 0);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor(() -> Game.game.subState == 21, 1000);
        // prevY is used as the sprite index of the pause overlay.
        assertTrue(Game.canvas.isSpriteActive(Game.game.prevY));
        assertEquals(flipperX, Game.canvas.getSpriteCoord(18, 0));
        // On the pause screen the left soft key carries Resume; pressing it returns to subState 10
        // at once and hides the overlay.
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
        // The right soft key in play opens help; its own right soft key goes back into the pause
        // screen, not into play.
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
        Game.launch();
        MIDletBridge.getMIDletAccess(Game.game).pauseApp();
        Game.waitFor(() -> Game.game.gameState == 5, 1000);
        int ballY = Game.game.ballY;
        Game.frames(10);
        assertEquals(5, Game.game.gameState);
        assertEquals(ballY, Game.game.ballY);
        MIDletBridge.getMIDletAccess(Game.game).startApp();
        Game.waitFor(() -> Game.game.gameState == 20 && Game.game.subState == 21, 1000);
        Game.press(Game.LEFT_SOFT);
        // Resuming from the pause screen returns to free play, as the ball had been launched.
        assertEquals(100, Game.game.subState);
    }
}
