/*
 * Plays all six levels by walking to each exit, leftwards in level 1 and rightwards in the rest.
 * After level 1 it checks the score formula and the saved record. After level 6 it pages the
 * ending (state 10) and passes state 15 back to the main menu, where the current level is 0 again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Each exit shows and saves the score; 下一关 plays on, and after level 6 the ending leads to the menu. */
public class LevelCompleteTest
{
    @Test
    public void sixLevelsPlayThroughToTheEndingAndBackToTheMenu() throws Exception
    {
        Host.newGame();
        Host.walkToExit(Host.LEFT);
        assertEquals(1, GameScreen.levelCleared[0]);
        long seconds = GameScreen.elapsedTime;
        assertTrue(seconds >= 0 && seconds < 10);
        assertEquals(0, GameScreen.hitCount);
        // For example, 3 seconds and no hits give 500 - 3 + 50 = 547.
        assertEquals("500 - seconds - 30 a hit + the level's time bonus", 500 - seconds + 50, GameScreen.levelScore[0]);
        byte[] record = Host.savedRecord();
        assertEquals(1, record[10]);
        // Bytes 30 and 31 hold the score low byte first. & 255 keeps the low byte unsigned, so 547
        // is stored as 0x23 and 0x02.
        assertEquals(GameScreen.levelScore[0], (short) ((record[30] & 255) + (record[31] << 8)));

        for (int level = 1; level < 6; level++)
        {
            // On the level-complete screen, the left soft key goes on to the next level's story.
            Host.press(Host.LEFT_SOFT);
            Host.playFromStory();
            assertEquals(level, GameScreen.currentLevel);
            Host.walkToExit(Host.RIGHT);
            assertEquals(1, GameScreen.levelCleared[level]);
        }
        Host.press(Host.LEFT_SOFT);
        Host.waitState(10);
        // The ending advances one page per FIRE press until the state changes.
        while (GameScreen.gameState == 10)
        {
            Host.press(Host.FIRE);
        }
        Host.waitState(15);
        Host.press(Host.FIRE);
        Host.waitState(2);
        assertEquals(0, GameScreen.currentLevel);
    }
}
