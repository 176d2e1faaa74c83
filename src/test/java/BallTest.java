/*
 * Runs in name order on one game started once, each test building on the last: a drains a launched
 * ball and checks the bonus and the stored continue point, b takes that point back from the title,
 * c plays out the last ball into a saved high score, and d checks that a fast ball still drains.
 * savedScore carries a's score into b.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The end of a ball, the continue point it saves, and the end of the game; in this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BallTest
{
    static int savedScore;

    @BeforeClass
    public static void start() throws Exception
    {
        Game.startToTitle(Game.RIGHT_SOFT);
        Game.newGame();
    }

    private static int storedInt(byte[] record, int offset)
    {
        // Reads four bytes as one big-endian int; the & 255 masks stop negative bytes from
        // sign-extending, so bytes 0, 0, 0x61, 0xA8 give 25000.
        return (record[offset] & 255) << 24 | (record[offset + 1] & 255) << 16 | (record[offset + 2] & 255) << 8 | record[offset + 3] & 255;
    }

    @Test
    public void a_aLaunchedBallLeftAloneDrainsCountsTheBonusAndSavesAContinuePoint() throws Exception
    {
        Game.serially(() -> {
            Game.game.bonusMultiplier = 2;
            Game.game.extraBalls = 1;
        });
        Game.launch();
        int end = Game.game.frameCounter + 2000;
        int scoreInPlay = 0;

        // No key is touched: the ball comes down the table and drains between the resting flippers.
        while (Game.game.subState == 100 && Game.game.frameCounter < end)
        {
            // Keeps the last score seen in play, so the drain's bonus is measured on top of it.
            scoreInPlay = Game.game.score;
            Thread.sleep(1);
        }

        assertNotEquals(100, Game.game.subState);
        Game.waitFor(() -> Game.game.subState == 10, 3000);
        // The multiplier of 2 alone gives a bonus of 200 at bonus level 1.
        assertTrue(Game.game.score >= scoreInPlay + 200);
        assertEquals(2, Game.game.ballsLeft);
        byte[] stored = new byte[18];
        assertEquals(0, Game.canvas.saveOrLoadSettings(1, stored));
        assertEquals(1, stored[10]);
        assertEquals(2, stored[11]);
        assertEquals(1, stored[4]);
        assertEquals(Game.game.score, storedInt(stored, 12));
        savedScore = Game.game.score;
    }

    @Test
    public void b_continueGameRestoresBallsExtraBallsAndScore() throws Exception
    {
        Game.serially(() -> {
            // Overwrites the live values so b can only pass if continuing reloads them from the
            // record.
            Game.game.score = 77777;
            Game.game.ballsLeft = 1;
            Game.game.extraBalls = 0;
        });
        Game.toTitle();
        // '5' opens the main menu on Continue Game, offered because a saved a point; the second
        // '5' chooses it.
        Game.press('5');
        assertEquals(0, Game.game.menuSelection);
        Game.press('5');
        Game.waitFor(() -> Game.game.gameState == 20 && Game.game.subState == 10, 2000);
        assertEquals(2, Game.game.ballsLeft);
        assertEquals(1, Game.game.extraBalls);
        assertEquals(savedScore, Game.game.score);
    }

    @Test
    public void c_theLastBallEndsTheGameAndANewHighScoreIsSaved() throws Exception
    {
        Game.serially(() -> {
            Game.game.ballsLeft = 1;
            Game.game.score = 25000;
        });
        Game.launch();
        Game.waitFor(() -> Game.game.subState == 51, 15000);
        Game.waitFor(() -> Game.game.gameState == 10 && Game.game.subState == 1, 3000);
        assertTrue(Game.game.highScore > 25000);
        assertEquals(Game.game.score, Game.game.highScore);
        byte[] stored = new byte[18];
        assertEquals(0, Game.canvas.saveOrLoadSettings(1, stored));
        // The high score sits at offset 6, and byte 10, which a left at 1, is cleared once the
        // game is over.
        assertEquals(Game.game.highScore, storedInt(stored, 6));
        assertEquals(1, stored[5]);
        assertEquals(0, stored[10]);
    }

    @Test
    public void d_aFastBallThatCrossesTheDrainLineDrainsBeforeItReachesTheBottomWall() throws Exception
    {
        Game.newGame();
        Game.launch();
        // Straight down at 12 px a frame between the resting flipper tips; no key is touched.
        Game.ball(60, 166, 0, 3100);
        int end = Game.game.frameCounter + 6;
        Game.waitFor(() -> Game.game.subState != 100 || Game.game.frameCounter >= end, 2000);
        assertNotEquals(100, Game.game.subState);
    }
}
