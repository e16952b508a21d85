/*
 * Drives the game through Host to kill the hero on the hazard near x 620 again and again, checking
 * what each death leaves behind. After the first death it checks the respawn point, health and
 * death count, that used pool slots match the pooled actors on level 0, and that the level's hint
 * text shows up again. The fourth death must reach game state 12; the retry then restarts level 0,
 * and a second game over returns to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** With no health left the hero dies and starts again; the fourth death loses the level. */
public class DeathTest
{
    static Player2 hero()
    {
        return MapScene.player;
    }

    /** Paces over the hazard at x 620 until the hero is dying. */
    static void dieOnTheHazard()
    {
        long end = System.currentTimeMillis() + 20000;
        // Holding 250 ms at a time toward x 620 paces the hero back and forth over the hazard;
        // state 12 ends the loop, and after 20 s the assertion fails with the hero's position and
        // states.
        while (hero().state != 12)
        {
            Host.hold((hero().posX >> 8) < 620 ? Host.RIGHT : Host.LEFT, 250);
            assertTrue("dying, at " + (hero().posX >> 8) + " in state " + hero().state + " with health " + hero().health
                    + ", text " + GameScreen.pendingTextIndex + ", gameState " + GameScreen.gameState, System.currentTimeMillis() < end);
        }
    }

    static void gameOver()
    {
        for (int death = 1; death <= 4; death++)
        {
            Host.teleport(600);
            dieOnTheHazard();
            // No respawn follows the fourth death, so only game state 12 is awaited after it.
            if (death < 4) Host.waitFor("the respawn", () -> hero().state == 16, 5000);
        }
        Host.waitState(12);
    }

    @Test
    public void deathRespawnsAtTheStartWithTheLevelRestoredAndTheFourthLosesIt()
    {
        Host.newGame();
        Host.walkTo(600); // reads the hint, which uses up its marker
        dieOnTheHazard();
        assertEquals(4, GameScreen.hitCount);
        Host.waitFor("the respawn", () -> hero().state == 16, 5000);
        assertEquals("where it started", 104, hero().posX >> 8);
        assertEquals(4, hero().health);
        assertEquals(2, hero().deathCount);
        // Zero means each pooled actor on level 0 holds exactly one used slot; player and
        // sharedActor are left out because they never take a pool slot.
        Host.waitFor("as many pool slots in use as pooled actors on the level", () ->
        {
            int used = 0;
            for (boolean slot : MapScene.poolUsed) if (slot) used++;
            for (Actor actor : MapScene.objects[0]) if (actor != null && actor != hero() && actor != MapScene.sharedActor) used--;
            return used == 0;
        }, 2000);
        Host.walkTo(540);
        Host.holdUntil(Host.RIGHT, "the hint again, the level restored", () -> GameScreen.pendingTextIndex == 0);
        // Pressing fire until pendingTextIndex drops below zero dismisses the hint so play can go
        // on.
        while (GameScreen.pendingTextIndex >= 0)
        {
            Host.press(Host.FIRE);
        }
        // Starts at 2 because the first death already happened above.
        for (int death = 2; death <= 3; death++)
        {
            Host.teleport(600);
            dieOnTheHazard();
            Host.waitFor("the respawn", () -> hero().state == 16, 5000);
        }
        Host.teleport(600);
        dieOnTheHazard();
        Host.waitState(12); // the fourth death: 游戏结束

        Host.press(Host.LEFT_SOFT); // 再来一遍
        Host.playFromStory();
        assertEquals(0, GameScreen.currentLevel);
        assertEquals("at the start", 104, hero().posX >> 8, 4);
        assertEquals(1, hero().deathCount);

        gameOver();
        Host.press(Host.RIGHT_SOFT); // 菜单
        Host.waitState(2);
    }
}
