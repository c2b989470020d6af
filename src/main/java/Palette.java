/*
 * Keeps an indexed table of colors, filled either at once from packed RGB ints or one entry at a
 * time through createPalette. Single entries can be read as packed ARGB, a Color or one channel,
 * and each channel can be read for the whole table as a byte array. Indexes outside the table
 * throw, and reading an entry that was never filled throws a NullPointerException.
 */
import java.awt.Color;

public class Palette {
    
     private Color color[];
         
     /**
      * Each int is packed as 0xRRGGBB; Color(int) ignores any alpha bits, so every entry is
      * opaque.
      */
     public Palette(int[]RGB) {
         color = new Color[RGB.length];
         for (int i=0;i<color.length;i++) {
             color[i] = new Color(RGB[i]);
         }
     }
     
     /**
      * Every entry stays null until createPalette fills it.
      */
     public Palette(int size) {
         color = new Color[size];
     }
     
     public int getSize() {
         return color.length;
     }
     
     public int getRGB(int index) {
         return color[index].getRGB();
     }
     
     public Color getColor(int index) {
         return color[index];
     }
     
     public int getRed(int index) {
         return color[index].getRed();
     }
             
     public int getGreen(int index) {
         return color[index].getGreen();
     }

     public int getBlue(int index) {
         return color[index].getBlue();
     }

     public int getAlpha(int index) {
         return color[index].getAlpha();
     }
     
      /**
       * Channels 0 to 255 are cast to byte, so values above 127 become negative, e.g. 200 is
       * stored as -56.
       */
      public byte[] getReds() {
          byte reds[] = new byte[color.length];
          for (int i=0;i<color.length;i++) {
              reds[i] = (byte) color[i].getRed();
          }
        return reds;
      }

      public byte[] getGreens() {
          byte greens[] = new byte[color.length];
          for (int i=0;i<color.length;i++) {
              greens[i] = (byte) color[i].getGreen();
          }
        return greens;
      }

      public byte[] getBlues() {
          byte blues[] = new byte[color.length];
          for (int i=0;i<color.length;i++) {
              blues[i] = (byte) color[i].getBlue();
          }
        return blues;
      }

      public byte[] getAlphas() {
          byte alphas[] = new byte[color.length];
          for (int i=0;i<color.length;i++) {
              alphas[i] = (byte) color[i].getAlpha();
          }
        return alphas;
      }
     
     /**
      * Overwrites one entry, with alpha set explicitly.
      */
     public void createPalette(int index, int red, int green, int blue, int alpha) {
         color[index] = new Color(red, green, blue, alpha);
     }
     
     public void createPalette(int index, int RGB) {
         color[index] = new Color(RGB);
     }
     
}
