/**
 * One named block of a script, its body offset and enclosing block.
 */
class Variable {
    public String name;
    public int pos;
    public Variable subvar_of;

    public Variable(String name, int pos, Variable subvar_of) {
        this.name = name;
        this.pos = pos;
        this.subvar_of = subvar_of;
    }

}
