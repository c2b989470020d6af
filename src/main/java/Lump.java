/**
 * Names a lump by position and size; the constructor drops characters outside letters, digits and
 * underscore.
 */
public class Lump {
   String name;
   public int pos;
   public int size;
   
   public Lump(String name, int pos, int size) {
        this.name = name.replaceAll("[^a-zA-Z0-9_]", "");
        this.pos = pos;
        this.size = size;
    }
}
