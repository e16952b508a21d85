/*
 * Enters the pause menu (state 3) in three ways: the left soft key, the end key, and hiding the
 * canvas behind another screen. The test also walks its items, which open help (state 19), state
 * 1, resume and the main menu (state 2).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** The pause menu from the soft key, the end key or a hidden canvas, and each of its items. */
public class PauseTest
{
    @Test
    public void pauseMenuResumesWithoutScoringThePauseAndLeadsToHelpExitAndMenu()
    {
        Host.newGame();
        long start = GameScreen.elapsedTime;
        Host.press(Host.LEFT_SOFT);
        Host.waitState(3);
        Host.sleep(1500);
        Host.press(Host.FIRE);
        Host.waitState(0);
        // Resuming moves the stored start time on by the time spent paused, so the 1.5 s pause is
        // not counted. The 1400 ms bound leaves slack for timing.
        assertTrue("the start moved on by the time paused", GameScreen.elapsedTime - start >= 1400);

        Host.press(Host.END);
        Host.waitState(3);
        // Two downs from the first item reach the item that opens state 19, and the right soft key
        // returns from it to the pause menu.
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        Host.waitState(19);
        Host.press(Host.RIGHT_SOFT);
        Host.waitState(3);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        Host.waitState(1);
        Host.press(Host.RIGHT_SOFT);
        Host.waitState(3);
        // Three ups from the item that opened state 1 bring the selection back to resume.
        Host.press(Host.UP);
        Host.press(Host.UP);
        Host.press(Host.UP);
        Host.press(Host.FIRE);
        Host.waitState(0);

        // Making another screen current hides the canvas, which pauses the game and stops the
        // music.
        MainMidlet.display.setCurrent(new Form("elsewhere"));
        Host.waitState(3);
        assertNull("the music is stopped", MainMidlet.canvas.bgmPlayer);
        MainMidlet.display.setCurrent(MainMidlet.canvas);
        Host.settle();
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        Host.waitState(2);
        // Leaving through the pause menu to the main menu leaves menuSel at -1.
        assertEquals(-1, GameScreen.menuSel);
    }
}
