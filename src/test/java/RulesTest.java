/*
 * Each test starts from a freshly launched ball, then places the ball with Game.ball at a pixel
 * position and a speed in 1/256 px per frame, positive y downward, and lets the game's frames
 * carry it into a feature. Results are read from the score, timers, tableFlags and collisionState
 * bits and lamps; direct field changes go through Game.serially.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The table's rules; each test starts a new game, places the ball and lets the game's frames move it. */
public class RulesTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Game.startToTitle(Game.RIGHT_SOFT);
    }

    @Before
    public void newBall() throws Exception
    {
        Game.newBall();
    }

    private static pacpinball game()
    {
        return Game.game;
    }

    @Test
    public void bumpersBounceAndScoreDoubledInDoubleTimeAndMoreInTheBumperPeriod() throws Exception
    {
        int score = game().score;
        // 768 is 3 px a frame down onto the bumper; the ball has bounced once velY turns negative.
        Game.ball(45, 30, 0, 768);
        Game.waitFor(() -> game().velY < 0, 1000);
        assertEquals(score + 10, game().score);
        Game.serially(() -> game().timers[9] = 100);
        Game.ball(75, 30, 0, 768);
        Game.waitFor(() -> game().velY < 0, 1000);
        // With timers[9] running the second bumper pays 20, for 10 + 20 = 30 over the start.
        assertEquals(score + 30, game().score);
        Game.serially(() -> game().timers[9] = 0);

        // Three visits to the stage hole start the bumper period; it kicks the ball out each time.
        for (int visit = 1; visit <= 3; visit++)
        {
            Game.ball(103, 4, 0, 512);
            Game.waitFor(() -> (game().collisionState & 0x10) != 0, 1000);
            assertEquals(108, game().ballX >> 8);
            assertEquals(13, game().ballY >> 8);
            // Visits 1 and 2 light lamps 19 and 20; after the third no lamp is checked.
            assertTrue(visit == 3 || Game.lamp(18 + visit));
        }

        // The stage lamps go out while the bumper period runs.
        assertEquals(3, game().bonusStage);
        assertFalse(Game.lamp(19));
        assertTrue(game().timers[13] > 0);
        Game.serially(() -> game().bonusMultiplier = 2);
        int before = game().score;
        Game.ball(45, 30, 0, 768);
        Game.waitFor(() -> game().velY < 0, 1000);
        assertEquals(before + 2000, game().score);
    }

    @Test
    public void aWallHoldsOnlyABallStillRollingOnAFlipper() throws Exception
    {
        // Rolling down the raised left flipper into the inlane wall, the ball is held there.
        Game.hold(Game.key(javax.microedition.lcdui.Canvas.LEFT));
        Game.ball(46, 188, 0, 64);
        // Bit 0x20 marks the ball held at the wall; its x does not change over five frames.
        Game.waitFor(() -> (game().collisionState & 0x20) != 0, 2000);
        int ballX = game().ballX;
        Game.frames(5);
        assertEquals(ballX, game().ballX);
        Game.release(Game.key(javax.microedition.lcdui.Canvas.LEFT));
        Game.waitFor(() -> (game().collisionState & 0x20) == 0, 1000);

        // Once it has left the flipper, the next wall bounces it.
        Game.ball(42, 196, 0, 64);
        Game.waitFor(() -> game().lastHitSlot == 0 && (game().collisionState & 1) != 0, 1000);
        // Set by hand rather than with Game.ball, so lastHitSlot and lastTrigger keep the values
        // left by the roll; the ball then runs right from (100, 40) at 8 px a frame.
        Game.serially(() -> {
            game().collisionState = 0;
            game().ballX = 100 << 8;
            game().ballY = 40 << 8;
            game().speedX = 2048;
            game().speedY = 0;
            game().velX = 256;
            game().velY = 0;
        });
        Game.waitFor(() -> game().velX < 0, 1000);
        assertEquals(0, game().collisionState & 0x20);
    }

    @Test
    public void rampsCarryTheBallAlongTheirPathsAndPayAtTheEnd() throws Exception
    {
        Game.ball(20, 96, 0, -1024);
        Game.waitFor(() -> (game().collisionState & 2) != 0, 1000);
        assertEquals(0, game().pathIndex);
        Game.waitFor(() -> (game().collisionState & 2) == 0, 2000);
        // Path 0 ends within 8 px of (48, 30), lighting lamp 11 and adding one target and one
        // bumper count.
        assertTrue(Math.abs((game().ballX >> 8) - 48) <= 8 && Math.abs((game().ballY >> 8) - 30) <= 8);
        assertTrue(Game.lamp(11));
        assertEquals(1, game().targetCount);
        assertEquals(1, game().bumperCount);
        // The award record lights award 2, which the end of path 1 pays and raises.
        Game.ball(75, 112, 0, -2048);
        Game.waitFor(() -> game().timers[2] > 0, 1000);
        assertTrue(Game.lamp(33));
        // timers[22] is 0 before path 1 ends and 1 after, the raised award value.
        assertEquals(0, game().timers[22]);
        Game.ball(88, 124, 0, -2048);
        Game.waitFor(() -> (game().collisionState & 2) != 0, 1000);
        assertEquals(1, game().pathIndex);
        Game.waitFor(() -> (game().collisionState & 2) == 0, 2000);
        assertTrue(Math.abs((game().ballX >> 8) - 70) <= 8 && Math.abs((game().ballY >> 8) - 34) <= 8);
        assertEquals(1, game().timers[22]);
    }

    @Test
    public void theKickerHoleHoldsTheBallThenFiresItAndArmedKickerLanesKickItBack() throws Exception
    {
        Game.ball(12, 104, 0, 512);
        // Bit 4 marks the ball held in the kicker hole at (13, 113), where it stays for ten frames
        // before it fires up and to the right.
        Game.waitFor(() -> (game().collisionState & 4) != 0, 1000);
        assertEquals(13, game().ballX >> 8);
        assertEquals(113, game().ballY >> 8);
        Game.frames(10);
        assertEquals(113, game().ballY >> 8);
        Game.waitFor(() -> game().ballY >> 8 < 100, 1000);
        assertTrue(game().ballX >> 8 > 13);

        Game.ball(6, 164, 0, 768);
        Game.waitFor(() -> game().velY < 0, 1000);
        // After it kicks the ball back up, the lane's arm bit and lamp 51 are off, so the next
        // ball dropped there falls past row 176.
        assertEquals(0, game().tableFlags & 1);
        assertFalse(Game.lamp(51));
        Game.ball(6, 164, 0, 768);
        Game.waitFor(() -> game().ballY >> 8 > 176, 1000);
    }

    @Test
    public void thePrizeHolePaysFromAnOpenWindowAndKicksTheBallOut() throws Exception
    {
        // A lane, then a loop while its lane is lit, open the prize window.
        Game.ball(35, 10, 0, 512);
        // Bit 0x8000 and lamp 37 show the lane; the loop then starts timers[10], the prize window,
        // with lamp 46.
        Game.waitFor(() -> (game().tableFlags & 0x8000) != 0, 1000);
        assertTrue(Game.lamp(37));
        Game.ball(110, 118, 0, -1024);
        Game.waitFor(() -> game().timers[10] > 0, 1000);
        assertTrue(Game.lamp(46));
        // Fixes nextInt() at 3 so the prize drawn is the same each run; this one pays 150000.
        Game.serially(() -> Game.canvas.random = new Random()
        {
            public int nextInt()
            {
                return 3;
            }
        });
        int score = game().score;
        Game.ball(114, 150, 0, 512);
        // Bit 0x10 marks the ball held in the prize hole at (114, 162).
        Game.waitFor(() -> (game().collisionState & 0x10) != 0, 1000);
        assertEquals(114, game().ballX >> 8);
        assertEquals(162, game().ballY >> 8);
        assertEquals(score + 150000, game().score);
        assertEquals(0, game().timers[10]);
        // With the window closed the hole only kicks the ball out.
        Game.ball(114, 150, 0, 512);
        Game.waitFor(() -> (game().collisionState & 0x10) != 0, 1000);
        assertEquals(score + 150000, game().score);
        Game.waitFor(() -> (game().collisionState & 0x10) == 0, 1000);
        Game.waitFor(() -> game().ballX >> 8 < 110 && game().ballY >> 8 < 162, 1000);
    }

    @Test
    public void targetsLightTheirLampsAndOpenTheirGuardOnceAllAreDown() throws Exception
    {
        // A leftward ball at 6 px a frame knocks down the target at row 126, which sets bit
        // 0x20000, lights lamp 49 and sends the ball back right.
        Game.ball(20, 126, -1536, 0);
        Game.waitFor(() -> (game().tableFlags & 0x20000) != 0, 1000);
        assertTrue(Game.lamp(49));
        assertTrue(game().velX > 0);
        // One target down: the guard still turns the ball back.
        Game.ball(19, 124, 0, -2048);
        Game.waitFor(() -> game().velY > 0, 1000);
        assertTrue(game().ballY >> 8 >= 114);
        Game.ball(20, 138, -1536, 0);
        Game.waitFor(() -> (game().tableFlags & 0x40000) != 0, 1000);
        // Both left targets down, counted in targetHits, open the guard, and the upward ball
        // passes row 110.
        assertEquals(2, game().targetHits);
        Game.ball(19, 124, 0, -2048);
        Game.waitFor(() -> game().ballY >> 8 < 110, 1000);

        Game.ball(100, 130, 1536, 0);
        Game.waitFor(() -> (game().tableFlags & 0x80000) != 0, 1000);
        // The right pair at rows 130 and 142 set bits 0x80000 and 0x100000; after the second, lamp
        // 17 is lit and rampCount is 1.
        assertFalse(Game.lamp(15));
        assertTrue(game().velX < 0);
        Game.ball(100, 142, 1536, 0);
        Game.waitFor(() -> (game().tableFlags & 0x100000) != 0, 1000);
        assertTrue(Game.lamp(17));
        assertEquals(1, game().rampCount);
    }

    @Test
    public void theDropTargetHoleLightsTheNextDropTargetAndKicksTheBallOut() throws Exception
    {
        for (int count = 1; count <= 2; count++)
        {
            int score = game().score;
            Game.ball(99, 110, 0, 512);
            Game.waitFor(() -> (game().collisionState & 0x10) != 0, 1000);
            // Each visit raises dropTargetCount by one, lights lamp 38 plus the count, pays 1000
            // and kicks the ball out at (100, 124).
            assertEquals(count, game().dropTargetCount);
            assertTrue(Game.lamp(38 + count));
            assertEquals(score + 1000, game().score);
            assertEquals(100, game().ballX >> 8);
            assertEquals(124, game().ballY >> 8);
        }

        assertEquals(2, game().bonusMultiplier);
    }

    @Test
    public void lettersCycleAndAllThreeLitOpenTheGateThatHoldsARollingBall() throws Exception
    {
        for (int letter = 0; letter < 3; letter++)
        {
            int index = letter;
            // Letters sit at x 27, 37 and 47 on row 92; each is hit until its state reads 2.
            Game.ball(27 + 10 * letter, 92, 0, 768);
            Game.waitFor(() -> game().letterState[index] == 2, 1000);
        }

        assertTrue(Game.lamp(53));
        // All three lit give lamp 53 and start timers[11]; hitting the first letter again sets its
        // state back to 0.
        assertTrue(game().timers[11] > 0);
        Game.ball(27, 92, 0, 768);
        Game.waitFor(() -> game().letterState[0] == 0, 1000);

        // A ball rolling down the left inlane stops at the lit gate.
        Game.ball(8, 182, 128, 128);
        Game.waitFor(() -> (game().collisionState & 0x40) != 0, 2000);
        int ballX = game().ballX;
        Game.frames(10);
        assertEquals(ballX, game().ballX);
    }

    @Test
    public void ghostsLightTheirLampsAndThePowerChaseEatsThem() throws Exception
    {
        for (int ghost = 1; ghost <= 4; ghost++)
        {
            int lit = ghost;
            Game.ball(68, 80, 0, 768);
            // Each hit at (68, 80) raises ghostLamps by one and lights lamp 25 plus the count, 26
            // to 29.
            Game.waitFor(() -> game().ghostLamps == lit, 1000);
            assertTrue(Game.lamp(25 + ghost));
        }

        assertTrue(Game.lamp(24));
        Game.ball(53, 62, 0, 768);
        // With all four lit, lamp 24 is on; a hit at (53, 62) sets bit 0x8000000, turning lamp 24
        // off and lamp 58 on as the chase starts.
        Game.waitFor(() -> (game().tableFlags & 0x8000000) != 0, 1000);
        assertFalse(Game.lamp(24));
        assertTrue(Game.lamp(58));
        // The chase starts at x 83 and eats the ghost at x 71 first.
        Game.waitFor(() -> !Game.lamp(29), 1000);
        assertEquals(1, game().ghostsEaten);
    }

    @Test
    public void anAwardPaysWhileItsLampIsLitAndRisesInValue() throws Exception
    {
        Game.ball(68, 80, 0, 768);
        Game.waitFor(() -> game().ghostLamps == 1, 1000);
        assertTrue(Game.lamp(9));
        int score = game().score;
        Game.ball(68, 80, 0, 768);
        Game.waitFor(() -> game().ghostLamps == 2, 1000);
        // Each ghost pays 500; the lit award adds 5000 on the second hit and 10000 on the third,
        // so the total is 500 + 5000 + 500 + 10000 = 16000.
        assertEquals(score + 500 + 5000, game().score);
        assertEquals(1, game().timers[21]);
        Game.ball(68, 80, 0, 768);
        Game.waitFor(() -> game().ghostLamps == 3, 1000);
        assertEquals(score + 1000 + 5000 + 10000, game().score);
        // Once unlit, the award pays nothing.
        Game.serially(() -> game().timers[1] = 1);
        Game.frames(2);
        assertFalse(Game.lamp(9));
        int unlit = game().score;
        Game.ball(68, 80, 0, 768);
        Game.waitFor(() -> game().ghostLamps == 4, 1000);
        assertEquals(unlit + 500, game().score);
    }

    @Test
    public void rolloversToggleTheirLampsAndAllThreeRaiseTheBonusLevel() throws Exception
    {
        Game.ball(49, 20, 0, 512);
        // A roll over (49, 20) sets bit 0x1000 and lamp 30; a second roll clears both.
        Game.waitFor(() -> (game().tableFlags & 0x1000) != 0, 1000);
        assertTrue(Game.lamp(30));
        Game.ball(49, 20, 0, 512);
        Game.waitFor(() -> (game().tableFlags & 0x1000) == 0, 1000);
        assertFalse(Game.lamp(30));

        // Rolling over x 49, 60 and 71 raises bonusLevel to 2 and then clears all three rollover
        // bits 0x7000 and lamp 31.
        for (int x = 49; x <= 71; x += 11)
        {
            Game.ball(x, 20, 0, 512);
            Game.frames(3);
        }

        Game.waitFor(() -> game().bonusLevel == 2, 1000);
        Game.waitFor(() -> (game().tableFlags & 0x7000) == 0, 1000);
        assertFalse(Game.lamp(31));
    }
}
