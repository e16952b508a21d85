import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Once level 1 is cleared the menu offers 继续冒险, which plays the first level not cleared. */
public class ContinueTest
{
    @Test
    public void continuePlaysTheFirstLevelNotCleared()
    {
        Host.newGame();
        Host.walkToExit(Host.LEFT);
        Host.press(Host.RIGHT_SOFT);
        Host.waitState(2);
        Host.settle();
        Host.press(Host.UP);
        assertEquals("continue is offered now", 0, GameScreen.mainMenuIndex);
        GameScreen.currentLevel = 4; // continue finds the level itself
        Host.press(Host.FIRE);
        Host.playFromStory();
        assertEquals(1, GameScreen.currentLevel);
        assertEquals("at level 2's start", 56, MapScene.player.posX >> 8, 4);
    }
}
