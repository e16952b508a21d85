import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 1's traps: hazard, switch and falling block, crate, patrols. */
public class TrapsTest
{
    static Player2 hero()
    {
        return MapScene.player;
    }

    @Test
    public void trapsHurtTheSwitchDropsTheBlockAndTheCrateBlocksAndBreaks()
    {
        Host.newGame();
        // the hazard (kind 4) hurts on touch: a point of health, a blink, a hit counted
        Host.walkTo(600);
        Host.holdUntil(Host.RIGHT, "the hazard's hit", () -> GameScreen.hitCount == 1);
        assertEquals(3, hero().health);
        assertTrue("blinking while it cannot be hit", hero().timer > 0);

        // the switch (kind 1) releases the block held over it (kind 2), which falls on the hero
        Host.walkTo(790);
        Actor block = Host.actor(7);
        assertEquals("held", 2, block.state);
        Host.holdUntil(Host.RIGHT, "the switch pressed", () -> Host.actor(6).state == 1);
        Host.waitFor("the block falling", () -> block.state == 3, 2000);
        Host.holdUntil(Host.RIGHT, "the block's hit", () -> GameScreen.hitCount == 2);
        Host.waitFor("the block landed", () -> block.state == 1, 2000);
        Host.waitFor("the block held again", () -> block.state == 2, 2000);
        assertEquals(220, block.posY >> 8);

        // the crate (kind 7) blocks the hero, who climbs it, and breaks when hit, dropping record 9
        Host.walkTo(900);
        Actor crate = Host.actor(8);
        Host.holdUntil(Host.RIGHT, "the crate", () -> hero().companion == crate);
        Host.frames(10);
        assertTrue("held back by the crate", (hero().posX >> 8) < 980);
        MainMidlet.canvas.keyReleased(Host.RIGHT);
        Host.waitFor("standing", () -> hero().state == 0, 2000);
        Host.holdUntil(Host.UP, "climbing the crate", () -> hero().state == 8);
        Host.waitFor("standing", () -> hero().state == 0, 2000);
        assertEquals("on top of the crate", 319 - 32, hero().posY >> 8);
        Host.walkTo(1025);
        Host.waitFor("back on the ground", () -> hero().state == 0 && (hero().posY >> 8) == 319, 3000);
        Host.hold(Host.LEFT, 40);
        Host.settle();
        Host.press(Host.FIRE);
        Host.waitFor("the crate broken", () -> !crate.flags[3], 2000);
        assertTrue("the crate dropped its actor", Host.actor(9).flags[3]);
        assertEquals(7, Host.actor(9).state);

        // the patrols (kind 3) turn at their bounds, along x and along y, and hurt on touch
        Host.walkTo(995);
        Host.waitFor("standing", () -> hero().state == 0, 2000);
        Host.hold(Host.RIGHT, 40); // face them, so the camera looks their way
        Host.waitFor("both patrols in view", () -> Host.actor(10) != null && Host.actor(11) != null, 3000);
        Actor alongX = Host.actor(10), alongY = Host.actor(11);
        int[] range = {Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE};
        for (int i = 0; i < 60; i++)
        {
            range[0] = Math.min(range[0], alongX.posX >> 8);
            range[1] = Math.max(range[1], alongX.posX >> 8);
            range[2] = Math.min(range[2], alongY.posY >> 8);
            range[3] = Math.max(range[3], alongY.posY >> 8);
            Host.sleep(50);
        }
        assertTrue("along x between 1040 and 1120: " + range[0] + ".." + range[1], range[0] >= 1036 && range[0] <= 1044 && range[1] >= 1116 && range[1] <= 1124);
        assertTrue("along y between 230 and 290: " + range[2] + ".." + range[3], range[2] >= 226 && range[2] <= 234 && range[3] >= 286 && range[3] <= 294);
        int hits = GameScreen.hitCount;
        Host.holdUntil(Host.RIGHT, "the patrol's hit", () -> GameScreen.hitCount > hits);
    }
}
