/*
 * Starts the game only once: the first startApp call gets the Display, makes a new GameScreen
 * current and runs it on its own thread. Any Exception or Error during that start ends the MIDlet,
 * and destroyApp saves progress only when a screen exists.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet
{

    public static Display display = null;
    public static GameScreen canvas = null;


    public void destroyApp(boolean unconditional)
    {
        if (canvas != null)
        {
            GameScreen.saveProgress();
        }
    }

    public void pauseApp()
    {
    }

    public void startApp()
    {
        try //Any failure during start-up shuts the MIDlet down
        {
            if (display == null) display = Display.getDisplay(this);

            // A later startApp call after pauseApp finds canvas set, so no second screen or thread
            // is created.
            if (canvas == null)
            {
                canvas = new GameScreen(this);
                display.setCurrent(canvas);
                (new Thread(canvas)).start();
            }
        }
        catch (Exception e)
        {
            destroyApp(false);
            notifyDestroyed();
        }
         catch (Error e2)
        {
            destroyApp(false);
            notifyDestroyed();
        }
    }



}
