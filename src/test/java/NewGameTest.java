/*
 * From the main menu, FIRE on start leads to the story (state 9) at level 0 with every ability
 * set. Two presses page the story, then the level intro (state 4) gives way to play (state 0), and
 * the hero actor is checked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** 开始冒险 resets progress, pages the level 1 story, shows the level intro and starts play. */
public class NewGameTest
{
    @Test
    public void newGamePagesTheStoryThenPlaysLevelOne()
    {
        Host.startToMenu();
        Host.press(Host.FIRE);
        Host.waitState(9);
        assertEquals(0, GameScreen.currentLevel);
        assertEquals("all abilities set on a new game", 1, Player2.abilities[9]);
        Host.press(Host.FIRE);
        // One press scrolls the story by the ten lines of its first page.
        assertEquals("the first page had ten lines", 10, GameScreen.textScroll);
        Host.press(Host.FIRE);
        Host.waitState(4);
        Host.waitState(0);
        // The hero is actor record 0 of level 1's table, so MapScene.player and that slot are the
        // same object.
        assertSame(MapScene.player, MapScene.objects[0][0]);
        // Positions are fixed point with 8 fraction bits, so >> 8 gives the pixel x, 104.
        assertEquals(104, MapScene.player.posX >> 8);
        assertEquals(6, MapScene.player.kind);
        assertEquals(true, MapScene.player.flags[3]);
    }
}
