/*
 * On a first run, with no saved progress, the test checks how up and down move the main-menu index
 * from 0 to 4, where 0 is continue and 4 is exit.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Up and down move the selection with wrap-around, skipping continue on first run. */
public class MainMenuTest
{
    @Test
    public void selectionWrapsAndSkipsContinueOnFirstRun()
    {
        Host.startToMenu();
        assertEquals("first run preselects start", 1, GameScreen.mainMenuIndex);
        Host.press(Host.UP);
        // Up from 1 would reach 0, continue, which is skipped, so the index wraps round to 4.
        assertEquals("up from start skips continue and wraps to exit", 4, GameScreen.mainMenuIndex);
        Host.press(Host.DOWN);
        assertEquals("down from exit wraps past continue to start", 1, GameScreen.mainMenuIndex);
        Host.press(Host.DOWN);
        assertEquals(2, GameScreen.mainMenuIndex);
        // By the time settle returns, the strip of the newly selected item has finished sliding to
        // 140.
        assertEquals("the selected strip has slid in", 140, MainMidlet.canvas.menuScroll);
    }
}
