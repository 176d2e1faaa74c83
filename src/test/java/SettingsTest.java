import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class SettingsTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Game.startToTitle(Game.RIGHT_SOFT);
    }

    @Test
    public void aSettingsRecordWithABadChecksumKeepsTheDefaults() throws Exception
    {
        // Sound on, vibration off and a high score of 99999, under a checksum that does not match.
        byte[] damaged = {4, 6, 5, 1, 0, 0, 0, 1, (byte) 0x86, (byte) 0x9f, 0, 0, 0, 0, 0, 0, 0, 0x55};
        RecordStore store = RecordStore.openRecordStore("PB", false);
        store.setRecord(2, damaged, 0, damaged.length);
        store.closeRecordStore();
        // The start-up step that reads the settings runs again.
        Game.serially(() -> {
            Game.game.gameState = 2;
            Game.game.subState = 0;
        });
        Game.waitFor(() -> Game.game.gameState != 2, 1000);
        assertTrue(Game.game.prevX != 0);
        assertEquals(0, Game.game.saveData[3] & 1);
        assertEquals(1, Game.game.saveData[16] & 1);
        assertEquals(10000, Game.game.saveData[8] << 8 & 0xff00 | Game.game.saveData[9] & 0xff);
    }
}
