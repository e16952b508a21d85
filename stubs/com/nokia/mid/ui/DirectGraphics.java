/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the members the
 * game calls. DirectUtils.getDirectGraphics gives the working one.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics
{
    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;
    int ROTATE_90 = 90;
    int ROTATE_180 = 180;
    int ROTATE_270 = 270;

    /** Draws the whole image, flipped first, then turned counter-clockwise, as manipulation says. */
    void drawImage(Image image, int x, int y, int anchor, int manipulation);

    /** Fills the polygon with an ARGB colour, blending by its alpha. */
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
