import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The hero against the tile map of level 1, and the camera that follows it. */
public class HeroTest
{
    static Player2 hero()
    {
        return MapScene.player;
    }

    static int x()
    {
        return hero().posX >> 8;
    }

    static int y()
    {
        return hero().posY >> 8;
    }

    /** Holds the key until the hero enters the state. */
    static void into(int key, int state)
    {
        Host.holdUntil(key, "hero state " + state, () -> hero().state == state);
    }

    static void standing()
    {
        Host.waitFor("the hero standing", () -> hero().state == 0, 3000);
    }

    @Test
    public void heroWalksClimbsHangsKicksRunsAndAttacks()
    {
        Host.newGame();
        assertEquals("on the ground of row 20", 319, y());
        assertEquals("the camera is clamped to the map's bottom", 24 * 16 - 320, MapScene.cameraY);
        int startCamera = MapScene.cameraX;

        // walk right into the wall two tiles high (columns 14-15), then latch on and climb it
        into(Host.RIGHT, 1);
        Host.holdUntil(Host.RIGHT, "the wall", () -> hero().wallRight == 4);
        assertEquals(14 * 16 - 7, x());
        assertTrue("the camera follows", MapScene.cameraX > startCamera);
        standing();
        into(Host.UP, 8);
        standing();
        assertEquals("on top of the wall", 18 * 16 - 1, y());

        // walk off its far side and fall to the ground
        into(Host.RIGHT, 9);
        Host.holdUntil(Host.RIGHT, "landing", () -> hero().state == 4 || hero().state == 0);
        standing();
        assertEquals(319, y());

        // under the ledge of row 16: jump up to it, hang, climb on
        Host.holdUntil(Host.RIGHT, "the ledge", () -> x() >= 360);
        standing();
        into(Host.UP, 2);
        Host.waitFor("hanging", () -> hero().state == 7, 3000);
        into(Host.UP, 8);
        standing();
        assertEquals("on the ledge", 16 * 16 - 1, y());

        // to its right edge, climb down to hang from it, let go and land
        Host.holdUntil(Host.RIGHT, "the edge", () -> x() >= 491);
        standing();
        into(Host.DOWN, 14);
        Host.waitFor("hanging", () -> hero().state == 7, 3000);
        assertTrue("facing back to the ledge", hero().flags[0]);
        into(Host.DOWN, 9);
        standing();
        assertEquals(319, y());

        // double tap left: the run uses energy
        Host.hold(Host.LEFT, 60);
        Host.sleep(20);
        int energy = hero().energy;
        into(Host.LEFT, 6);
        Host.holdUntil(Host.LEFT, "energy used", () -> hero().energy < energy - 10);

        // jump against the wall from the right and kick off it
        Host.holdUntil(Host.LEFT, "the wall", () -> hero().wallLeft == 4);
        MainMidlet.canvas.keyPressed(Host.LEFT);
        into(Host.UP, 3);
        Host.waitFor("the up key released", () -> GameScreen.keyState[0] == 0, 1000);
        int beforeKick = hero().energy;
        into(Host.UP, 13);
        MainMidlet.canvas.keyReleased(Host.LEFT);
        assertEquals("the kick costs 26", beforeKick - 26, hero().energy, 2);
        assertTrue("turned away from the wall", !hero().flags[0]);
        Host.waitFor("the wall jump", () -> hero().state == 15, 1000);
        standing();

        // attack
        into(Host.FIRE, 5);
        standing();
    }
}
