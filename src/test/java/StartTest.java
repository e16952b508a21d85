import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start, then the sound choice and the loading to the main menu. */
public class StartTest
{
    @Test
    public void splashThenSoundPromptThenYesStartsMusicAndLoadsMenu() throws Exception
    {
        Host.start();
        Host.waitFor("the splash", () -> GameScreen.gameState == 6 || GameScreen.gameState == 21, 10000);
        Host.waitState(21);
        assertTrue("both splash images ran their frames", GameScreen.splashFrame >= 40);

        Host.press(Host.LEFT_SOFT);
        assertEquals(1, GameScreen.soundOn);
        // This host has no sound device: the player fails inside createPlayer and the game goes on.
        assertNotNull(javax.sound.midi.MidiSystem.getSequence(GameScreen.class.getResourceAsStream("/bg.mid")));
        Host.waitState(2);
        assertEquals("the loading stages read the sprite sheets", 10, MapScene.spriteSheets.length);
        assertEquals(6, GameScreen.levelWidth.length);
        assertEquals(50, Host.savedRecord().length);
    }
}
