import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** CHURECORD is read at start; the menu preselects from it; a record of another length resets progress. */
public class ProgressTest
{
    /** Quits through the menu and starts the MIDlet again on the same record files, as a phone would. */
    static void quitAndStartAgain(byte[] replacement) throws Exception
    {
        Host.waitState(2);
        while (GameScreen.mainMenuIndex != 4)
        {
            Host.press(Host.UP);
        }
        Host.press(Host.FIRE);
        Host.waitState(1);
        Host.press(Host.LEFT_SOFT);
        Host.waitFor("the game to end", () -> GameScreen.running == 0, 5000);
        Host.settle(); // the loop ends and destroyApp saves
        if (replacement != null)
        {
            RecordStore store = RecordStore.openRecordStore("CHURECORD", false);
            store.setRecord(GameScreen.CUR_PLAYER, replacement, 0, replacement.length);
            store.closeRecordStore();
        }
        // a new run starts with fresh statics, so only what is read back from the record remains
        MainMidlet.display = null;
        MainMidlet.canvas = null;
        GameScreen.running = 1;
        GameScreen.levelCleared = new byte[GameScreen.MAX_LEVEL];
        GameScreen.levelScore = new short[GameScreen.MAX_LEVEL];
        Host.startToMenu("--rms", "file");
    }

    @Test
    public void progressSurvivesARestartAndAWrongLengthRecordResetsIt() throws Exception
    {
        System.setProperty("user.home", Files.createTempDirectory("progress").toString());
        Host.startToMenu("--rms", "file");
        Host.press(Host.FIRE);
        Host.playFromStory();
        Host.walkToExit(Host.LEFT);
        short score = GameScreen.levelScore[0];
        Host.press(Host.RIGHT_SOFT);

        quitAndStartAgain(null);
        assertEquals(1, GameScreen.levelCleared[0]);
        assertEquals(score, GameScreen.levelScore[0]);
        assertEquals("continue is preselected", 0, GameScreen.mainMenuIndex);

        byte[] wrongLength = new byte[49];
        wrongLength[10] = 1;
        quitAndStartAgain(wrongLength);
        assertEquals("progress reset", 0, GameScreen.levelCleared[0]);
        assertEquals("start is preselected", 1, GameScreen.mainMenuIndex);
    }
}
