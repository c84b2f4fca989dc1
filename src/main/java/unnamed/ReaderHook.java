/*
 * Abstract Hook that subclasses complete with binding, open and close, and stepping behaviour.
 */
package unnamed;

public abstract class ReaderHook extends Hook {

    public abstract void bind(ScriptContext context, int index);

    public abstract void open();

    public abstract void close();

    public abstract void step(int delta);
}
