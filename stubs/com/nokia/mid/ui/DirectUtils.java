/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: a DirectGraphics that does
 * its work on the MIDP 2.0 Graphics it wraps.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils
{
    public static DirectGraphics getDirectGraphics(final Graphics graphics)
    {
        return new DirectGraphics()
        {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation)
            {
                boolean mirror = (manipulation & FLIP_HORIZONTAL) != 0;
                int turn = manipulation & 0x0FFF;
                if ((manipulation & FLIP_VERTICAL) != 0)
                {
                    // A vertical flip is a horizontal one turned half way round.
                    mirror = !mirror;
                    turn += ROTATE_180;
                }
                // MIDP mirrors first too, but turns clockwise: indexed by the counter-clockwise turn.
                int[] transforms = mirror
                        ? new int[] {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT90}
                        : new int[] {Sprite.TRANS_NONE, Sprite.TRANS_ROT270, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90};
                int transform = transforms[turn / 90 % 4];
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
            }

            public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor)
            {
                int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
                for (int i = 0; i < nPoints; i++)
                {
                    left = Math.min(left, xPoints[xOffset + i]);
                    right = Math.max(right, xPoints[xOffset + i]);
                    top = Math.min(top, yPoints[yOffset + i]);
                    bottom = Math.max(bottom, yPoints[yOffset + i]);
                }
                // Kept inside the clip, as every MIDP drawing call is.
                left = Math.max(left, graphics.getClipX());
                top = Math.max(top, graphics.getClipY());
                right = Math.min(right, graphics.getClipX() + graphics.getClipWidth());
                bottom = Math.min(bottom, graphics.getClipY() + graphics.getClipHeight());
                int width = right - left, height = bottom - top;
                if (width <= 0 || height <= 0) return;
                int[] pixels = new int[width * height];
                for (int row = 0; row < height; row++)
                {
                    for (int col = 0; col < width; col++)
                    {
                        // Even-odd rule, tested at the pixel's centre (doubled to stay in ints).
                        int px = 2 * (left + col) + 1, py = 2 * (top + row) + 1;
                        boolean inside = false;
                        for (int i = 0, j = nPoints - 1; i < nPoints; j = i++)
                        {
                            int xi = 2 * xPoints[xOffset + i], yi = 2 * yPoints[yOffset + i];
                            int xj = 2 * xPoints[xOffset + j], yj = 2 * yPoints[yOffset + j];
                            if ((yi > py) != (yj > py)
                                    && (long) (px - xi) * (yj - yi) < (long) (xj - xi) * (py - yi) == (yj > yi))
                            {
                                inside = !inside;
                            }
                        }
                        if (inside) pixels[row * width + col] = argbColor;
                    }
                }
                graphics.drawRGB(pixels, 0, width, left, top, width, height, true);
            }
        };
    }
}
