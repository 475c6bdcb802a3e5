/*
 * Read-only JEXL context that answers variable lookups through an argument callback;
 * JexlContext.executeScript builds one per run, and any attempt to set a variable throws.
 */
package in.net.talnomex.instinct.filter;

class InternalJexlContext implements org.apache.commons.jexl3.JexlContext {

    private Expression.IArgumentCallback argCallBack;

    InternalJexlContext(Expression.IArgumentCallback argCallBack) {
        this.argCallBack = argCallBack;
    }

    @Override
    public Object get(String name) {
        return argCallBack.getArgument(name);
    }

    @Override
    public void set(String name, Object value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean has(String name) {
        return argCallBack.hasArgument(name);
    }
}
