/*
 * Sends the ball into the slot hole at (90, 46), stops reel 0 with '1' and times '3' for a match,
 * then checks the payout and that play resumes with the ball where it left.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class SlotMachineTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Game.startToTitle(Game.RIGHT_SOFT);
        Game.newBall();
    }

    @Test
    public void keysStopTheReelsAMatchPaysAndPlayResumes() throws Exception
    {
        Game.ball(90, 46, 0, 512);
        Game.waitFor(() -> Game.game.subState == 111, 1000);
        int ballX = Game.game.ballX;
        int score = Game.game.score;
        Game.press('1');
        Game.waitFor(() -> (Game.game.tableFlags & 0x40) != 0, 1000);
        boolean[] pressed = {false};

        // Reel 1 stops on the symbol after the one it shows when the key comes: wait for a match.
        while (!pressed[0])
        {
            // The check and the key press run in one event-thread task, so the reel cannot move
            // between them.
            Game.serially(() -> {
                if ((Game.game.slotValues[1] + 1) % Game.game.reelSymbols == Game.game.slotValues[0])
                {
                    Game.canvas.keyPressed('3');
                    pressed[0] = true;
                }
            });
        }

        Game.frames(2);
        Game.release('3');
        Game.waitFor(() -> Game.game.subState == 113, 1000);
        assertEquals(Game.game.slotValues[0], Game.game.slotValues[1]);
        int symbol = (Game.game.slotValues[0] + 1) % Game.game.reelSymbols;
        // Symbol 0 or 1 adds 5000 plus 5000 per symbol, so 1 gives 10000; 2 or 3 start timers[12]
        // with lamp 54; 4 or 5 start timers[9]; higher gives an extra ball.
        boolean paid = symbol < 2 ? Game.game.score == score + 5000 + 5000 * symbol
                : symbol < 4 ? Game.game.timers[12] > 0 && Game.lamp(54)
                : symbol < 6 ? Game.game.timers[9] > 0 : Game.game.extraBalls == 1;
        assertTrue("symbol " + symbol, paid);
        Game.waitFor(() -> Game.game.subState == 100, 2000);
        assertEquals(0, Game.game.eventStackTop);
        assertEquals(ballX, Game.game.ballX);
    }
}
