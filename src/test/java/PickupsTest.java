import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The health pickup refills a point when hurt; the item goes through unlockAbility. */
public class PickupsTest
{
    @Test
    public void healthRefillsWhenHurtAndTheItemIsTaken()
    {
        Host.newGame();
        Player2 hero = MapScene.player;
        Host.walkTo(600);
        Actor health = Host.actor(4);
        Host.walkTo(650); // over the hazard
        assertEquals(3, hero.health);
        assertTrue(health.flags[3]);
        Host.walkTo(700);
        assertFalse("taken", health.flags[3]);
        assertEquals("a point back", 4, hero.health);

        // item 6, already held since the new game: unlockAbility tops up the health, so it is taken only when hurt
        Actor item = Host.actor(5);
        assertEquals(8, item.state);
        assertEquals(6, item.params[0]);
        Host.walkTo(725);
        assertTrue("left while the health is full", item.flags[3]);
        Host.walkTo(610); // back over the hazard
        assertTrue("hurt again", hero.health < 4);
        // waits on the health, not on the item: a respawned item is placed before its record is read in
        Host.holdUntil(Host.RIGHT, "topped up by unlockAbility(6)", () -> hero.health == 4);
        assertFalse("the item taken", Host.actor(5).flags[3]);
    }
}
