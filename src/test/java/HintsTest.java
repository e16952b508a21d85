/*
 * Checks that walking into level 1's hint marker freezes the hero and shows the hint's text one
 * line per FIRE press in the screen's bottom band, then lets play go on. whiteAtTheBottom counts
 * light pixels in that band on a fresh capture, while the test steers the game through Host and
 * reads GameScreen and MapScene statics.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A hint marker's text is drawn line by line at the bottom, with play frozen until the last line. */
public class HintsTest
{
    static int whiteAtTheBottom()
    {
        int[] screen = Host.screen();
        int count = 0;
        // The scan starts at row 319 - lineHeight of the 240-wide capture, so it covers the last
        // lineHeight + 1 rows.
        for (int i = 240 * (320 - GameScreen.lineHeight - 1); i < screen.length; i++)
        {
            // A pixel counts only when each of red, green and blue is at least 192.
            if ((screen[i] & 0xC0C0C0) == 0xC0C0C0) count++; // white text, its edges smoothed
        }
        return count;
    }

    @Test
    public void hintLinesShowOneByOneWhilePlayIsFrozen()
    {
        Host.newGame();
        assertEquals(0, whiteAtTheBottom());
        Host.walkTo(530);
        // walkTo would answer a pending hint with FIRE itself, so the last stretch is walked with
        // holdUntil, which stops as soon as a text is pending.
        Host.holdUntil(Host.RIGHT, "the hint", () -> GameScreen.pendingTextIndex >= 0);
        assertEquals("hint text 0, from the marker's params[1]", 0, GameScreen.pendingTextIndex);
        assertFalse("the marker is used up", Host.actor(2).flags[3]);
        int x = MapScene.player.posX;
        Host.hold(Host.RIGHT, 300);
        // posX is compared raw, in its fixed-point form, so even a sub-pixel step would fail the
        // check.
        assertEquals("frozen", x, MapScene.player.posX);
        int lines = 0;
        // Each FIRE press moves textLineOffset on by one, so it must equal the number of presses
        // so far, until pendingTextIndex turns negative.
        while (GameScreen.pendingTextIndex >= 0)
        {
            assertEquals(lines, GameScreen.textLineOffset);
            assertTrue("line " + lines + " drawn at the bottom", whiteAtTheBottom() > 0);
            Host.press(Host.FIRE);
            lines++;
        }
        assertEquals("hint 0 has six lines", 6, lines);
        Host.hold(Host.RIGHT, 300);
        assertTrue("play goes on", MapScene.player.posX > x);
    }
}
