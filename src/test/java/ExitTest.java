import org.junit.Test;

/** Exit asks first; 返回 goes back to the menu, 确认 ends the game loop with progress saved. */
public class ExitTest
{
    @Test
    public void exitAsksThenBackReturnsAndConfirmEnds() throws Exception
    {
        Host.startToMenu();
        Host.press(Host.UP);
        Host.press(Host.FIRE);
        Host.waitState(1);
        Host.press(Host.RIGHT_SOFT);
        Host.waitState(2);
        Host.press(Host.FIRE);
        Host.waitState(1);
        GameScreen.levelScore[0] = 123; // a change that only the exit's save can write
        Host.press(Host.LEFT_SOFT);
        Host.waitFor("the game loop to end", () -> GameScreen.running == 0, 5000);
        Host.waitFor("the save on exit", () -> Host.savedRecord()[30] == 123, 5000);
    }
}
