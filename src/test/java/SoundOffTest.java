import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** 否 at the sound prompt keeps the game silent, saves and loads on to the main menu. */
public class SoundOffTest
{
    @Test
    public void noLeavesTheMusicOffAndLoadsTheMenu() throws Exception
    {
        Host.start();
        Host.waitState(21);
        Host.press(Host.RIGHT_SOFT);
        assertEquals(0, GameScreen.soundOn);
        assertNull(MainMidlet.canvas.bgmPlayer);
        assertEquals(50, Host.savedRecord().length);
        Host.waitState(2);
    }
}
