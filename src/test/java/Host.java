import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Runs the real MainMidlet in MicroEmulator's headless host, in this JVM, and presses its keys.
 * Each test class runs in a JVM of its own (see the pom), so each starts the game afresh.
 */
public class Host
{
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, END = -11;

    /** Starts the MIDlet and waits for the canvas to exist. */
    public static void start(String... options)
    {
        String[] args = new String[options.length + 6];
        System.arraycopy(options, 0, args, 0, options.length);
        System.arraycopy(new String[] {"--resizableDevice", "240", "320", "--appclassloader", "system", "MainMidlet"}, 0,
                args, options.length, 6);
        Headless.main(args);
        waitFor("the canvas", () -> MainMidlet.canvas != null, 10000);
    }

    /** Starts, answers the sound prompt with 否 and waits for the main menu. */
    public static void startToMenu(String... options)
    {
        start(options);
        waitState(21);
        press(RIGHT_SOFT);
        waitState(2);
        settle();
    }

    /** From a story page (state 9): pages through it and waits for play to start. */
    public static void playFromStory()
    {
        waitState(9);
        while (GameScreen.gameState == 9)
        {
            press(FIRE);
        }
        waitState(4);
        waitState(0);
        settle();
    }

    /** Holds a key until the condition holds, then releases it. */
    public static void holdUntil(int key, String what, Condition condition)
    {
        MainMidlet.canvas.keyPressed(key);
        try
        {
            waitFor(what, condition, 10000);
        }
        finally
        {
            MainMidlet.canvas.keyReleased(key);
        }
    }

    /** New game from the main menu, through the level 1 story, into play. */
    public static void newGame()
    {
        startToMenu();
        press(FIRE);
        playFromStory();
    }

    /** Walks the hero the given way until the level's exit ends it (state 5). */
    public static void walkToExit(int key)
    {
        holdUntil(key, "the level's end", () -> GameScreen.gameState == 5);
        settle();
    }

    /**
     * Paints the canvas into a 240x320 image, as the screen shows it, and returns its pixels' RGB. It paints on the
     * display's event thread, between the game's own paints, as the two share GameScreen's screen statics.
     */
    public static int[] screen()
    {
        int[] rgb = new int[240 * 320];
        java.util.concurrent.CountDownLatch painted = new java.util.concurrent.CountDownLatch(1);
        MainMidlet.display.callSerially(() ->
        {
            try
            {
                javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(240, 320);
                MainMidlet.canvas.paint(image.getGraphics());
                image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
            }
            finally
            {
                painted.countDown();
            }
        });
        waitFor("the screen painted", () -> painted.getCount() == 0, 5000);
        for (int i = 0; i < rgb.length; i++) rgb[i] &= 0xFFFFFF;
        return rgb;
    }

    /** Walks the hero until its x reaches the given value, jumping walls and reading hints on the way. */
    public static void walkTo(int x)
    {
        Player2 hero = MapScene.player;
        boolean right = (hero.posX >> 8) < x;
        int key = right ? RIGHT : LEFT;
        long end = System.currentTimeMillis() + 30000;
        while (right ? (hero.posX >> 8) < x : (hero.posX >> 8) > x)
        {
            if (System.currentTimeMillis() > end) throw new AssertionError("the hero did not reach x " + x + " (at " + (hero.posX >> 8) + ")");
            if (GameScreen.pendingTextIndex >= 0)
            {
                MainMidlet.canvas.keyReleased(key);
                press(FIRE);
            }
            else if (hero.state == 1 && (right ? hero.wallRight : hero.wallLeft) >= 3)
            {
                press(UP);
            }
            else if (GameScreen.keyState[right ? 3 : 2] <= 0) // not held, or cleared by the game (a pickup clears the keys)
            {
                MainMidlet.canvas.keyPressed(key);
            }
            sleep(10);
        }
        MainMidlet.canvas.keyReleased(key);
    }

    /** The level 1 actor of the given record index (see toc.bin in the README), or null while not spawned. */
    public static Actor actor(int index)
    {
        return MapScene.objects[0][index];
    }

    /** Moves the hero on the ground of level 1 (row 20) while play is paused, and snaps the camera. */
    public static void teleport(int x)
    {
        press(LEFT_SOFT);
        waitState(3);
        MapScene.player.posX = x << 8;
        MapScene.player.posY = 319 << 8;
        MapScene.updateCamera(true);
        press(FIRE);
        waitState(0);
        settle();
    }

    /** Waits for the given number of game frames. */
    public static void frames(int count)
    {
        sleep(45L * count);
    }

    public static void waitState(int state)
    {
        waitFor("gameState " + state, () -> GameScreen.gameState == state, 20000);
        sleep(100); // a state entered in paint locks input for its first frame
    }

    public interface Condition
    {
        boolean holds() throws Exception;
    }

    public static void waitFor(String what, Condition condition, long millis)
    {
        long end = System.currentTimeMillis() + millis;
        while (!holds(condition))
        {
            if (System.currentTimeMillis() > end)
            {
                Player2 hero = MapScene.player;
                throw new AssertionError("timed out waiting for " + what + " (gameState " + GameScreen.gameState + ", hero at "
                        + (hero.posX >> 8) + "," + (hero.posY >> 8) + " state " + hero.state + " facing left " + hero.flags[0]
                        + " health " + hero.health + ", camera " + MapScene.cameraX + "," + MapScene.cameraY + ")");
            }
            sleep(10);
        }
    }

    private static boolean holds(Condition condition)
    {
        try
        {
            return condition.holds();
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /** A press held for a few frames, then released, then time for the key debounce to pass. */
    public static void press(int key)
    {
        hold(key, 120);
        settle();
    }

    public static void hold(int key, long millis)
    {
        MainMidlet.canvas.keyPressed(key);
        sleep(millis);
        MainMidlet.canvas.keyReleased(key);
    }

    /** Waits out the 300 ms key debounce and a few frames. */
    public static void settle()
    {
        sleep(400);
    }

    public static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            throw new RuntimeException(e);
        }
    }

    /** The bytes of the save record, or null when there is none. */
    public static byte[] savedRecord() throws Exception
    {
        RecordStore store = RecordStore.openRecordStore("CHURECORD", true);
        try
        {
            return store.getNumRecords() > 0 ? store.getRecord(GameScreen.CUR_PLAYER) : null;
        }
        finally
        {
            store.closeRecordStore();
        }
    }
}
