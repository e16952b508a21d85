import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.nokia.mid.ui.DirectUtils;

/** The piece drawing that every actor rests on: mirrored and turned pieces. */
public class SpriteSheetTest
{
    @Test
    public void eachTransformDrawsTheRegionMirroredOrTurnedAboutTheAnchor()
    {
        Host.start();
        Host.waitState(21);
        // hidden, the canvas is not painted, so the drawing below has the screen statics to itself
        MainMidlet.display.setCurrent(new Form("elsewhere"));
        Host.waitFor("the canvas hidden", () -> !MainMidlet.canvas.isShown(), 3000);
        Host.frames(2);

        int[] pixels = new int[5 * 3];
        for (int i = 0; i < pixels.length; i++) pixels[i] = 0xFF000000 | (i + 1) * 0x0F0B07;
        SpriteSheet sheet = new SpriteSheet();
        sheet.image = Image.createRGBImage(pixels, 5, 3, false);
        sheet.regions = new byte[] {1, 0, 3, 2}; // x 1, y 0, 3 wide, 2 high
        Image screen = Image.createImage(40, 40);
        int[] drawn = new int[40 * 40];
        for (int transform = 1; transform < 8; transform++)
        {
            GameScreen.screenGraphics = screen.getGraphics();
            GameScreen.screenDirect = DirectUtils.getDirectGraphics(GameScreen.screenGraphics);
            sheet.frameData = new byte[][] {{0, (byte) transform, 0, 0}};
            sheet.drawFrame(20, 20, false, false, 0);
            screen.getRGB(drawn, 0, 40, 0, 0, 40, 40);
            // bit 4 swaps the axes; the piece is then mirrored about the anchor as drawFrame places it
            boolean swap = transform >= 4, mirrorX = ((transform & 1) != 0) != swap, mirrorY = (transform & 2) != 0;
            for (int i = 0; i < 3; i++)
            {
                for (int j = 0; j < 2; j++)
                {
                    int x = swap ? j : i, y = swap ? i : j;
                    x = 20 + (mirrorX ? -1 - x : x);
                    y = 20 + (mirrorY ? -1 - y : y);
                    assertEquals("transform " + transform + ", region pixel " + i + "," + j,
                            pixels[j * 5 + 1 + i] & 0xFFFFFF, drawn[y * 40 + x] & 0xFFFFFF);
                }
            }
        }
    }
}
