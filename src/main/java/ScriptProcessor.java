/*
 * Splits a brace-structured script into named blocks and reads values out of them. The file
 * constructor loads the text, drops line comments and all whitespace, then initVariables records
 * one Variable per '{' with its name, body offset and enclosing block. getScript reduces a block
 * to its own statements, and getString and getInt read a "param...;" value from such text.
 * Variable offsets are only valid for the current script string.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ScriptProcessor {

    String script;
    List<Variable> variables = new ArrayList<Variable>();

    /**
     * Strips only spaces and never calls initVariables, so variables stays empty here.
     */
    public ScriptProcessor(String script){
        script = script.replaceAll(" ","");
        this.script = script;
    }
    public ScriptProcessor(File file) {
        try (FileInputStream fis = new FileInputStream(file)) {
            // The buffer is sized from available() and filled by one read call; an IOException
            // leaves the script empty.
            byte[] data = new byte[fis.available()];
            fis.read(data, 0, data.length);
            script = new String(data);
            // Removes each "//" comment up to the next carriage return, which must run before line
            // breaks are stripped below.
            script = script.replaceAll("//.*?\r","");
        } catch (IOException e) {
            e.printStackTrace();
            script = "";
        }
        script = script.replaceAll("\t|\r|\n| ","");
        initVariables();
    }

    /**
     * A name is the text between the previous '}', ';' or '{' (or the start) and its '{'.
     */
    private void initVariables() {
        List<Integer> start_index = new ArrayList<Integer>();
        for (int i = 0; i < script.length(); i++) {
            char ch = script.charAt(i);
            if (ch == '{')
                start_index.add(i);
        }
        // e.g. "a{x=1;}b{c{y=2;}}" yields a (body at 2), b (body at 9) and c (body at 11).
        for (int i = 0; i < start_index.size(); i++) {
            int pos = Math.max(start_index.get(i) - 1, 0);
            while (pos > 0 && script.charAt(pos) != '}' && script.charAt(pos) != ';' && script.charAt(pos) != '{') /* идём назад до символа }, ; или { - там начинается имя переменной */
                pos--;
            if(pos>0)
                pos++;/* пропустить сам разделитель */
            // pos is the offset just after the '{', so the scan below can match a '{' it meets to
            // this variable.
            Variable var = new Variable(script.substring(pos, start_index.get(i)), start_index.get(i)+1, null);
            variables.add(var);
        }

        // Scans each body up to its closing brace and sets every directly nested block's parent;
        // in the example c.subvar_of becomes b.
        for(int i=0;i<variables.size();i++){
            int index = variables.get(i).pos;
            String out = script.substring(index, script.length());
            final int length = out.length();
            char oldChars[] = new char[length];
            out.getChars(0, length, oldChars, 0);

            int brace=0;    //вложенность фигурных скобок
            Variable vars[] = new Variable[16]; //максимальная вложенность

            for (int j = 0; j < length; j++) {
                char ch = oldChars[j];

                if(ch=='{'){    //означает, что одна переменная определена через другую.
                    if(vars[brace]==null)
                    vars[brace] = variables.get(i);
                    int ind = index+j + 1;
                    for(int v=0;v<variables.size();v++) {
                        int find_index = variables.get(v).pos;
                        if (ind==find_index) {
                            variables.get(v).subvar_of = vars[brace];
                            if(vars[brace+1]==null)
                            vars[brace+1] = variables.get(v);
                        }
                    }
                    brace++;
                }

                if(ch=='}') {   //Конец объявления описания переменной!
                    if(brace==0)
                        break;
                    // Clears the slot of the block just closed so the next sibling at this depth
                    // can take it.
                    vars[brace] = null;
                    brace--;
                }
            }
        }
    }

    public String getName(int num) {
        return variables.get(num).name;
    }

    /**
     * Copies the body from var.pos up to, not including, its matching '}', counting depth so inner
     * braces are kept.
     */
    public String getScript(Variable var) {
        String out="";
            int index = var.pos;
            out = script.substring(index, script.length());

            final int length = out.length();
            char oldChars[] = new char[length];
            out.getChars(0, length, oldChars, 0);

            int newLen = 0;
            int brace=0;
            for (int j = 0; j < length; j++) {
                char ch = oldChars[j];
                if(ch=='{')
                    brace++;
                if(ch=='}'){
                    if(brace==0)
                        break;
                    brace--;
                }
                oldChars[newLen++] = ch;
            }
            out = new String(oldChars, 0, newLen);
            // Nested blocks become a space, innermost first, e.g. "a=1;b{c{e=4;}f=2;}d=3;" gives "a=1;b d=3;".
            String nested;
            // Repeats because one replaceAll only removes blocks that contain no braces.
            do {
                nested = out;
                out = out.replaceAll("\\{[^{}]*\\}"," ");
            } while (!out.equals(nested));

        return out;
    }

    /**
     * Gives -1 when the value is missing or not a signed integer; digits beyond int range make
     * parseInt throw.
     */
    public int getInt(String script, String param){
        int out = -1;
        String var = getString(script, param);
        if(isNumber(var))
            out = Integer.parseInt(var);

    return out;
    }
    public String getString(String script,String param){
        String out="";

        int index = script.indexOf(param);
        if(index!=-1) {
            // Trims script to start at param, after which indexOf returns 0 and the loop ends.
            while (index>0){
                script = script.substring(index, script.length());
                index = script.indexOf(param);
            }

            index = index + param.length();
            // e.g. "a=1;name=\"x\";" with param "name=" is cut to "name=\"x\";", offsets 5 to 8
            // are taken and x is returned.
            out = script.substring(index, script.indexOf(";"));
            out = out.replaceAll("\"","");
            return out;
        }

        return out;
    }
    public boolean isNumber(String str){
        // Needs an optional sign and at least one digit, so the empty string fails.
        return str.matches("[-+]?\\d+");
    }

}
