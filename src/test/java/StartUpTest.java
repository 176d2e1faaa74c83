/*
 * Drives one game from a cold start through the load, the two logo screens and the sound question
 * to the title screen, then checks that Quit on the title stops the game loop. Both tests share
 * the game that start creates once, so the second test begins from the title state the first one
 * reaches.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order runs startUp before titleQuit, which needs the title screen already showing.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartUpTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Game.start();
    }

    @Test
    public void startUpLoadsTheFilesShowsTheLogosAndAsksForSound() throws Exception
    {
        Game.waitFor(() -> Game.game.gameState == 3 && Game.game.subState == 1, 60000);
        // png.dat: the first frame and the help scroll bar; datafile.dat: the tables; snd.dat: the last sound
        assertNotNull(Game.canvas.images[0]);
        assertNotNull(Game.canvas.images[104]);
        assertEquals(256, pacpinball.sinTable[64]);
        assertNotNull(Game.game.indexTable);
        assertNotNull(Game.canvas.players[24]);
        assertEquals(0x13000000, Game.canvas.screenState);
        Game.waitFor(() -> Game.game.gameState == 4 && Game.game.subState == 1, 5000);
        assertEquals(0x14000000, Game.canvas.screenState);
        Game.waitFor(() -> Game.game.gameState == 6, 5000);
        assertSame(Game.canvas.yesCommand, Game.canvas.leftSoftCommand);
        assertSame(Game.canvas.noCommand, Game.canvas.rightSoftCommand);
        // Right soft is No here, so bit 0 of saveData[3] must end up cleared.
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(() -> Game.game.gameState == 10, 2000);
        assertEquals(0, Game.game.saveData[3] & 1);
        assertEquals(0x12000000, Game.canvas.screenState);
        assertEquals(10000, Game.game.highScore);
    }

    @Test
    public void titleQuitEndsTheMidlet() throws Exception
    {
        Game.waitFor(() -> Game.game.gameState == 10 && Game.game.subState == 1, 5000);
        assertSame(Game.canvas.quitCommand, Game.canvas.leftSoftCommand);
        Game.serially(() -> Game.canvas.keyPressed(Game.LEFT_SOFT));
        Game.waitFor(() -> Game.canvas.finished, 2000);
        // One extra frame is allowed for a frame already running when finished was set; any more
        // during the 300 ms sleep means the loop kept going.
        int frame = Game.game.frameCounter;
        Thread.sleep(300);
        assertTrue(Game.game.frameCounter <= frame + 1);
    }
}
