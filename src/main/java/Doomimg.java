/*
 * Holds one paletted image and renders it to an ARGB image: indices are read column by column, or
 * row by row when flat is set, and index 255 stays transparent.
 */
import java.awt.image.BufferedImage;

public class Doomimg
{
    byte[] pixeldata;
    short width;
    short height;
    short xoffset, yoffset;
    int patch;
    String name;
   
    public BufferedImage makeImage(Palette pal, boolean flat)
    {      
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int x=0;x<width;x++) {
            for (int y=0;y<height;y++) {
                int pos = height*x+y;
                if (flat) pos = x + width*y;
                int index = (pixeldata[pos]) & 0xff;
                if (index != 255) image.setRGB(x, y, pal.getRGB(index));
            }
        }
        return image;
    }
    
}
