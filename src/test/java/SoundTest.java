import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** Runs with the ALSA null device where the machine has no sound card (see the README). */
public class SoundTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Game.startToTitle(Game.LEFT_SOFT);
    }

    @Test
    public void yesTurnsSoundOnAndTheTitleMusicPlaysUntilSoundIsTurnedOff() throws Exception
    {
        assertEquals(1, Game.game.saveData[3] & 1);
        assertEquals(9, Game.canvas.currentSound);
        assertEquals(Player.STARTED, Game.canvas.players[9].getState());
        Game.press('*');
        assertEquals(0, Game.game.saveData[3] & 1);
        assertTrue(Game.canvas.isSoundDone(0, 9));
        assertEquals(-1, Game.canvas.currentSound);
    }
}
