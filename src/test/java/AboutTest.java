import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** About shows the info text; a key at its end returns to the main menu. */
public class AboutTest
{
    @Test
    public void aboutShowsTheInfoTextAndAKeyReturns()
    {
        Host.startToMenu();
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        Host.waitState(11);
        assertTrue("the short info text ends on its first page", GameScreen.textDone);
        Host.press(Host.DOWN);
        Host.waitState(2);
    }
}
