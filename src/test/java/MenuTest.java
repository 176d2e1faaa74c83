/*
 * Drives the title screen through Game.press, which waits two frames after the press and after the
 * release, so an assertion right after a press sees that key's result. Every test must end back on
 * the title, which @After checks with a 2-second wait. Stored settings are read with
 * saveOrLoadSettings into an 18-byte buffer and compared with the live saveData.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

/** The title, its main menu, the more-games item and help; each test starts and ends on the title. */
public class MenuTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Game.startToTitle(Game.RIGHT_SOFT);
    }

    @After
    public void backOnTheTitle() throws Exception
    {
        Game.waitFor(() -> Game.game.gameState == 10 && Game.game.subState == 1, 2000);
    }

    @Test
    public void starAndHashToggleSoundAndVibrationAndSaveThem() throws Exception
    {
        byte[] stored = new byte[18];
        // '*' flips bit 0 of byte 3 and '#' flips bit 0 of byte 16 in saveData.
        Game.press('*');
        assertEquals(1, Game.game.saveData[3] & 1);
        Game.press('#');
        assertEquals(0, Game.game.saveData[16] & 1);
        // The stored record already holds both flips, so each toggle is written at once.
        assertEquals(0, Game.canvas.saveOrLoadSettings(1, stored));
        assertEquals(1, stored[3] & 1);
        assertEquals(0, stored[16] & 1);
        // Flipping both back leaves the settings as the other tests found them.
        Game.press('*');
        Game.press('#');
        assertEquals(0, Game.canvas.saveOrLoadSettings(1, stored));
        assertEquals(0, stored[3] & 1);
        assertEquals(1, stored[16] & 1);
    }

    @Test
    public void mainMenuOpensOnOkWrapsAndBackCloses() throws Exception
    {
        Game.press(Game.key(Canvas.FIRE));
        assertEquals(30, Game.game.subState);
        assertTrue(Game.game.menuOpen);
        assertSame(Game.canvas.backCommand, Game.canvas.rightSoftCommand);
        // No saved game: the menu starts on New Game and Continue Game is skipped when wrapping.
        assertEquals(1, Game.game.menuSelection);
        Game.press(Game.key(Canvas.UP));
        // UP from New Game wraps to item 2, and DOWN comes back to 1 without stopping on item 0.
        assertEquals(2, Game.game.menuSelection);
        Game.press(Game.key(Canvas.DOWN));
        assertEquals(1, Game.game.menuSelection);
        Game.press(Game.RIGHT_SOFT);
        assertFalse(Game.game.menuOpen);
    }

    @Test
    public void continueIsOfferedWithASavedGame() throws Exception
    {
        // Byte 10 set makes the menu treat a game as saved; it is reset at the end so later tests
        // see none.
        Game.serially(() -> Game.game.saveData[10] = 1);
        Game.press('5');
        assertEquals(0, Game.game.menuSelection);
        Game.press(Game.key(Canvas.UP));
        // With Continue Game offered, UP from item 0 wraps to 2 and DOWN wraps back to 0.
        assertEquals(2, Game.game.menuSelection);
        Game.press(Game.key(Canvas.DOWN));
        assertEquals(0, Game.game.menuSelection);
        Game.press(Game.RIGHT_SOFT);
        Game.serially(() -> Game.game.saveData[10] = 0);
    }

    @Test
    public void moreGamesAsksTheHostToOpenTheUrl() throws Exception
    {
        Vector<String> messages = new Vector<String>();
        // Collects the text of every host message, where the request to open the URL shows up.
        Message.addListener((level, title, text, error) -> messages.add(text));
        Game.press(Game.key(Canvas.FIRE));
        Game.press(Game.key(Canvas.DOWN));
        assertEquals(2, Game.game.menuSelection);
        Game.press(Game.key(Canvas.FIRE));
        Game.waitFor(() -> messages.toString().contains(Game.game.getAppProperty("MORE-NAMCO_GAMES")), 2000);
        assertEquals(30, Game.game.subState);
        assertTrue(Game.game.menuOpen);
        Game.press(Game.RIGHT_SOFT);
    }

    @Test
    public void helpScrollsWithItsBarAndBackReturnsToTheTitle() throws Exception
    {
        Game.press(Game.RIGHT_SOFT);
        assertEquals(30, Game.game.gameState);
        assertEquals(0x1C000000, Game.canvas.screenState);
        assertTrue(Game.canvas.maxScroll > 10);
        int barTop = scrollBarTop();
        Game.press(Game.key(Canvas.DOWN));
        int scrolled = Game.canvas.scrollOffset;
        assertTrue(scrolled > 0);
        Game.press(Game.key(Canvas.UP));
        assertTrue(Game.canvas.scrollOffset < scrolled);
        Game.serially(() -> Game.canvas.scrollOffset = 0);
        // A held key scrolls one line every second frame.
        Game.hold('8');
        Game.frames(20);
        Game.release('8');
        assertTrue(Game.canvas.scrollOffset >= 8);
        Game.serially(() -> Game.canvas.scrollOffset = Game.canvas.maxScroll);
        Game.press(Game.key(Canvas.DOWN));
        // The offset is clamped at maxScroll, and the bar, drawn for the bottom, sits lower than
        // at the top.
        assertEquals(Game.canvas.maxScroll, Game.canvas.scrollOffset);
        assertTrue(scrollBarTop() > barTop);
        Game.press(Game.RIGHT_SOFT);
        assertEquals(0x12000000, Game.canvas.screenState);
    }

    /** Draws the help screen off screen and finds the top of the scroll bar at the right edge. */
    private static int scrollBarTop() throws Exception
    {
        PinballCanvas view = Game.canvas;
        Image screen = Image.createImage(view.width, view.height);
        int[] bar = new int[1];
        // The top-left pixel of image 104 gives the bar's colour.
        view.images[104].getRGB(bar, 0, 1, 0, 0, 1, 1);
        Game.serially(() -> Game.game.paintScreen(0x1C000000, view, screen.getGraphics(), view.images));
        int[] column = new int[view.height];
        screen.getRGB(column, 0, 1, view.width - 1, 0, 1, view.height);

        for (int y = 0; y < column.length; y++)
        {
            // Alpha is ignored; the first row from the top with the bar's colour is its top.
            if ((column[y] & 0xffffff) == (bar[0] & 0xffffff))
            {
                return y;
            }
        }

        throw new AssertionError("no scroll bar drawn");
    }
}
