import org.junit.Test;

/** Help from the main menu, and the right soft key back to it. */
public class HelpTest
{
    @Test
    public void helpOpensFromTheMainMenuAndReturns()
    {
        Host.startToMenu();
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        Host.waitState(18);
        Host.press(Host.RIGHT_SOFT);
        Host.waitState(2);
    }
}
