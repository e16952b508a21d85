import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Portrait, health bar of the hero's health out of its maximum, energy bar blinking under 40%. */
public class HudTest
{
    static int pixel(int x, int y)
    {
        return Host.screen()[y * 240 + x];
    }

    @Test
    public void hudShowsPortraitHealthAndEnergy()
    {
        Host.newGame();
        assertTrue(MapScene.showHud);
        assertEquals("portrait", 0xF0C828, pixel(20, 26));
        assertEquals("health, 4 of 4: 162 px", 0xFF0000, pixel(43 + 160, 25));
        MapScene.player.health = 2;
        assertEquals("health 2 of 4 leaves the bar's right half dark", 0x200000, pixel(43 + 100, 25));
        assertEquals("energy", 0x0080F0, pixel(43 + 93, 35));

        // run until the energy is low: the bar blinks with a 600 ms period
        Host.hold(Host.RIGHT, 60);
        Host.sleep(20);
        MainMidlet.canvas.keyPressed(Host.RIGHT);
        Host.waitFor("low energy", () -> MapScene.player.energy < 30, 5000);
        MainMidlet.canvas.keyReleased(Host.RIGHT);
        int shown = 0, hidden = 0;
        for (int i = 0; i < 16; i++)
        {
            if (pixel(43 + 93, 35) == 0x0080F0) shown++;
            else hidden++;
            Host.sleep(45);
        }
        assertTrue("blinking: " + shown + " shown, " + hidden + " hidden", shown > 0 && hidden > 0);
    }
}
