import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.nokia.mid.ui.DirectGraphics;

/**
 * Sprite data read from a stream, drawn from one shared image. Regions are 4-byte rectangles (x,
 * y, width, height) in that image, and each frame is a list of 4-byte pieces.
 */
public class SpriteSheet
{
    public byte[] regions;
    public byte[] frameOffsets; 
    public byte[] animLengths;

    public byte[][] frameData;
    public byte[][] animSteps;

    public byte[] motionFlags;
    public short[] motionValues;

    public int imageType = -1;
    public Image image = null;

    /**
     * Returns -1 when the animation or step index is out of range.
     */
    public int getStepFrame(int anim, int step)
    {
        if (anim < 0 || anim >= animLengths.length) return -1;
        if (step < 0 || step >= animLengths[anim]) return -1;

        return animSteps[anim][step * 2];
    }

    public int getStepDuration(int anim, int step)
    {
        if (anim < 0 || anim >= animLengths.length) return -1;
        if (step < 0 || step >= animLengths[anim]) return -1;

        return animSteps[anim][step * 2 + 1];
    }

    /**
     * Reads the sheet in a fixed order and returns the bytes consumed: image type, regions,
     * frames, then animations. Each count is an unsigned 16-bit value read just before its block.
     */
    public int load(InputStream stream) throws Exception
    {
        imageType = GameScreen.readUShort(stream);

        int offset = 2;

        //Load the image regions into a byte array
        int regionCount = GameScreen.readUShort(stream);
        regions = new byte[regionCount * 4];

        //Read the region bytes. 4 bytes per region
        offset += 2;
        offset += GameScreen.readBytes(stream, regions, 0, regionCount * 4);

        int frameCount = GameScreen.readUShort(stream);
        // Eight bytes per frame. The first four are filled only when flag 0x80 is set and the last
        // four only when 0x40 is set, so an unset half stays zero.
        frameOffsets = new byte[frameCount * 8];
        frameData = new byte[frameCount][];

        offset += 2;

        for (int i = 0; i < frameCount; i++)
        {
            GameScreen.readByte(stream); //Frame size, skipped
            int frameFlags = GameScreen.readByte(stream);
            int piecesPerFrame = GameScreen.readByte(stream);
            offset += 3;

            //Stored as bytes: region, flags, x, y
            frameData[i] = new byte[piecesPerFrame * 4];
            offset += GameScreen.readBytes(stream, frameData[i], 0, piecesPerFrame * 4);

            if ((frameFlags & 0x80) != 0)
            {
                offset += GameScreen.readBytes(stream, frameOffsets, i * 8, 4);
            }

            if ((frameFlags & 0x40) != 0)
            {
                offset += GameScreen.readBytes(stream, frameOffsets, i * 8 + 4, 4);
            }
        }

        int animCount = GameScreen.readUShort(stream);
        animLengths = new byte[animCount];
        animSteps = new byte[animCount][];
        motionFlags = new byte[animCount];
        // Four extra slots per animation, so animation i owns indices i*4 to i*4+3 and at most
        // four extras fit.
        motionValues = new short[animCount * 4];

        offset += 2;

        for (int i = 0; i < animCount; i++)
        {
            int recordLength = GameScreen.readByte(stream);
            int stepCount = GameScreen.readByte(stream);
            offset += 2;
            animLengths[i] = (byte)stepCount;
            animSteps[i] = new byte[stepCount * 2];
            offset += GameScreen.readBytes(stream, animSteps[i], 0, stepCount * 2);

            int flag = GameScreen.readByte(stream);

            // recordLength covers the count byte, the step pairs and the flag byte, and the rest
            // is 2-byte extras. For example, length 8 with 2 steps gives (8-1-4-1)/2 = 1 extra.
            int extraCount = (recordLength - 1 - (stepCount * 2) - 1) / 2;
            motionFlags[i] = (byte)flag;
            offset += 1;

            for (int e = 0; e < extraCount; e++)
            {
                motionValues[i * 4 + e] = (short)GameScreen.readUShort(stream);
                offset += 2;
            }
        }

        return offset;
    }

    /**
     * Needs image set by selectImage and GameScreen.screenGraphics ready. Each piece is a region index,
     * transform bits (1 mirror x, 2 mirror y, 4 swap width and height) and a signed x and y
     * offset.
     */
    public void drawFrame(int x, int y, boolean flippedX, boolean flippedY, int number)
    {
        byte[] partData = frameData[number];
        int dataSize = partData.length;

        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();

        for (int part = 0; part < dataSize; part += 4)
        {
            int regionOffset = (partData[part] & 0xFF) * 4; //Index within regions (4 bytes per region).
            int transform = (partData[part + 1] & 0xFF);

            int offsetX = regions[regionOffset] & 0xFF;
            int offsetY = regions[regionOffset + 1] & 0xFF;
            int partWidth = regions[regionOffset + 2] & 0xFF;
            int partHeight = regions[regionOffset + 3] & 0xFF;

            //Clamp regions that reach past the bitmap
                if (offsetX + partWidth > imageWidth)
                {
                    partWidth = imageWidth - offsetX;
                }
                if (offsetY + partHeight > imageHeight)
                {
                    partHeight = imageHeight - offsetY;
                }

            //Skip empty regions
            if (partWidth <= 0 || partHeight <= 0) continue; //Continue at the end


            // Mirroring the whole frame reflects each offset around the anchor and toggles the
            // piece's own mirror bit, so a piece that is already mirrored ends up unmirrored.
            int partX = (flippedX ? x - partData[part + 2] : partData[part + 2] + x);
            if (flippedX) transform ^= 1;

            int partY = (flippedY ? y - partData[part + 3] : partData[part + 3] + y);
            if (flippedY) transform ^= 2;

            int w = partWidth;
            int h = partHeight;
            int rot = 0;

            if ((transform & 4) != 0)
            {
                //Width and height swap places
                w = partHeight;
                h = partWidth;

                // With the axes swapped, the box on screen is partHeight wide and partWidth tall,
                // so the anchor shifts by the swapped sizes.
                if ((transform & 1) == 0)
                {
                    partX -= partHeight;
                }
                if ((transform & 2) != 0)
                {
                    partY -= partWidth;
                }
            }
            else
            {
                if ((transform & 1) != 0) partX -= partWidth;
                if ((transform & 2) != 0) partY -= partHeight;
            }

            // The whole image is transformed when drawn, so the region origin must be remapped
            // into the transformed image. For example, a horizontal flip of a 128-wide image with
            // a region at x 10, width 16 gives 128-10-16 = 102.
            switch (transform)
            {
                case 1: //x
                    rot = DirectGraphics.FLIP_HORIZONTAL;
                    offsetX = imageWidth - offsetX - partWidth;
                    break;
                case 2: //y
                    rot = DirectGraphics.FLIP_VERTICAL;
                    offsetY = imageHeight - offsetY - partHeight;
                    break;
                case 3: //xy
                    rot = DirectGraphics.ROTATE_180;
                    offsetX = imageWidth - offsetX - partWidth;
                    offsetY = imageHeight - offsetY - partHeight;
                    break;
                case 4:
                    {
                        rot = DirectGraphics.ROTATE_270;
                        int temp = imageHeight - offsetY - partHeight;
                        offsetY = offsetX;
                        offsetX = temp;
                    }
                    break;

                case 5:
                    {
                        rot = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90;
                        int temp = offsetY;
                        offsetY = offsetX;
                        offsetX = temp;
                    }
                    break;

                case 6:
                {
                    rot = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270;
                    int temp = imageHeight - offsetY - partHeight;
                    offsetY = imageWidth - offsetX - partWidth;
                    offsetX = temp;
                }
                break;

                case 7:
                    {
                        rot = DirectGraphics.ROTATE_90;
                        int temp = imageWidth - offsetX - partWidth;
                        offsetX = offsetY;
                        offsetY = temp;
                    }
                    break;
            }

            //Skip parts outside the screen's vertical range, clip the rest
            if (partY + h < 0 || partY >= 320)
            {
                continue;
            }
            else if (partY < 0)
            {
                // A piece starting above the screen keeps only its visible rows. For example,
                // partY -5 with h 16 leaves 11 rows from y 0.
                GameScreen.screenGraphics.setClip(partX, 0, w, h + partY);
                GameScreen.screenGraphics.clipRect(partX, 0, w, h + partY);

            }
            else if (partY + h > 320)
            {
                GameScreen.screenGraphics.setClip(partX, partY, w, 320 - partY);
                GameScreen.screenGraphics.clipRect(partX, partY, w, 320 - partY);
            }
            else
            {
                GameScreen.screenGraphics.setClip(partX, partY, w, h);
                GameScreen.screenGraphics.clipRect(partX, partY, w, h);
            }

            if (rot == 0)
            {
                // The clip leaves only the region visible, so the whole image is placed with the
                // region origin at (partX, partY).
                GameScreen.screenGraphics.drawImage(image, partX - offsetX, partY - offsetY, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                //Flipped parts are drawn through DirectGraphics
                GameScreen.screenDirect.drawImage(image, partX - offsetX, partY - offsetY, Graphics.TOP | Graphics.LEFT, rot);
            }
        }
    }

    /**
     * Any other imageType leaves image unchanged, and the result is always true.
     */
    public boolean selectImage()
    {
        switch(imageType)
        {
            case 6:
                image = GameScreen.itemImage;
                break;
            case 7:
                image = GameScreen.clxImage;
                break;
            case 8:
                image = GameScreen.drImage;
                break;
            default:
                break;
        }

        return true;
    }
}
