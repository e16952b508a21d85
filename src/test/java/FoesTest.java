import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 1's foes: the walking foe, the one keeping home, the thrower and its projectile, the flyer. */
public class FoesTest
{
    static Player2 hero()
    {
        return MapScene.player;
    }

    static int dx(Actor actor)
    {
        return (actor.posX - hero().posX) >> 8;
    }

    /** Attacks once the actor's distance ahead is within the range, stepping closer to a foe that waits. */
    static void attackWhen(Actor actor, int near, int far)
    {
        long end = System.currentTimeMillis() + 8000;
        while (dx(actor) < near || dx(actor) > far)
        {
            if (actor.kind == 5 && actor.state == 0 && dx(actor) > far && hero().state == 0)
            {
                Host.hold(Host.RIGHT, 30);
            }
            Host.sleep(10);
            assertTrue("the foe in reach, at " + dx(actor) + " in state " + actor.state, System.currentTimeMillis() < end);
        }
        Host.hold(Host.FIRE, 40);
        Host.waitFor("the attack done", () -> hero().state != 5, 2000);
    }

    static void faceRight()
    {
        Host.waitFor("standing", () -> hero().state == 0, 2000);
        Host.hold(Host.RIGHT, 40);
        Host.settle();
    }

    @Test
    public void foesTurnChaseAttackThrowAndDieAfterTheirHits()
    {
        Host.newGame();

        // the walking foe (record 12) turns at the pit, comes back and attacks; four hits end it
        Host.teleport(1300);
        faceRight();
        Host.waitFor("the walking foe in view", () -> Host.actor(12) != null, 3000);
        Actor walker = Host.actor(12);
        Host.waitFor("the turn at the drop", () -> walker.flags[0] && (walker.posX >> 8) > 1450, 8000);
        assertTrue("stopped short of the pit at 1504", (walker.posX >> 8) < 1504);
        while (walker.health > 0)
        {
            attackWhen(walker, 20, 41);
        }
        Host.waitFor("the walking foe gone", () -> !walker.flags[3], 3000);

        // the foe keeping home (record 13) idles until the hero comes near
        Host.teleport(1560);
        Host.waitFor("the home keeper in view", () -> Host.actor(13) != null, 3000);
        Actor keeper = Host.actor(13);
        Host.waitFor("the home keeper roused", () -> keeper.state != 2, 3000);
        assertEquals("its home", 1640, keeper.leftBound >> 8);

        // the thrower (record 14) throws the shared projectile, which hurts, and which the hero sends back
        Host.teleport(1780);
        faceRight();
        Host.waitFor("the thrower in view", () -> Host.actor(14) != null, 3000);
        Actor thrower = Host.actor(14), projectile = MapScene.sharedActor;
        assertSame(projectile, thrower.companion);
        int hits = GameScreen.hitCount;
        Host.waitFor("a throw", () -> projectile.flags[3] && projectile.state == 10, 5000);
        assertTrue("towards the hero", projectile.velX < 0);
        Host.waitFor("the projectile's hit", () -> GameScreen.hitCount > hits, 3000);
        // thrown leftward, it ends at its range too: with its launch point set 241 px to its right, it ends at once
        Host.waitFor("another throw", () -> projectile.flags[3] && projectile.state == 10 && dx(projectile) > 60, 8000);
        Host.press(Host.LEFT_SOFT);
        Host.waitState(3);
        projectile.leftBound = projectile.posX + (241 << 8);
        int hitsBefore = GameScreen.hitCount;
        Host.hold(Host.FIRE, 40);
        Host.waitFor("the projectile ended", () -> projectile.state != 10, 2000);
        assertTrue("ended short of the hero, at " + dx(projectile), dx(projectile) > 40);
        assertEquals(hitsBefore, GameScreen.hitCount);
        for (int attempt = 0; thrower.health == 4; attempt++)
        {
            assertTrue("the projectile sent back to the thrower", attempt < 4);
            Host.waitFor("another throw", () -> projectile.flags[3] && projectile.state == 10 && dx(projectile) > 60, 8000);
            attackWhen(projectile, 38, 54);
            Host.waitFor("the projectile gone", () -> !projectile.flags[3], 3000);
        }
        assertEquals("hit by its own projectile", 3, thrower.health);

        // the flyer (record 16) wakes, shares the camera, chases; two hits end it
        Host.teleport(2200);
        faceRight();
        Host.waitFor("the flyer in view", () -> Host.actor(16) != null, 3000);
        Actor flyer = Host.actor(16);
        Host.waitFor("the flyer awake", () -> flyer.state == 0, 3000);
        assertSame(flyer, MapScene.focusActor);
        while (flyer.health > 0)
        {
            Host.waitFor("the flyer chasing", () -> flyer.state == 0 || flyer.state == 1, 5000);
            attackWhen(flyer, 24, 40);
        }
        Host.waitFor("the flyer gone", () -> !flyer.flags[3], 3000);
        assertNull(MapScene.focusActor);
    }
}
