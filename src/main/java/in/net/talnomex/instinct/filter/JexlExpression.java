/*
 * Compiles an expression string into a JEXL expression once and evaluates it against arguments
 * supplied per call. compile looks the text up in the EXPRESSIONS_CACHE inherited from Expression.
 * Only on a miss does it build a new instance with the shared engine from JexlContext. evaluate
 * wraps the callback in a read-only adapter.
 */
package in.net.talnomex.instinct.filter;

import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.parser.TokenMgrError;

class JexlExpression extends Expression {

    private org.apache.commons.jexl3.JexlExpression expression;
    private final JexlEngine jexlEngine;

    public static Expression compile(String expression) throws ParseException {
        Expression ex = EXPRESSIONS_CACHE.get(expression);
        if (ex == null) {
            ex = new JexlExpression(JexlContext.getInstance().getJexlEngine(), expression);
            EXPRESSIONS_CACHE.put(expression, ex);
        }
        return ex;
    }

    protected JexlExpression(JexlEngine jexlEngine, String expression) throws ParseException {
        super(expression);
        this.jexlEngine = jexlEngine;
        try {
            // Parsing happens in the constructor, so syntax errors come out of compile as
            // ParseException rather than at evaluation time.
            this.expression = this.jexlEngine.createExpression(expression);
        } catch (Exception e) {
            throw new ParseException(e.getMessage(), e);
        } catch (TokenMgrError e) {
            throw new ParseException(e.getMessage(), e);
        }
    }

    @Override
    public Object evaluate(IArgumentCallback args) throws EvaluationException {
        JexlParameterAdapter adapter = new JexlParameterAdapter(args);
        try {
            return this.expression.evaluate(adapter);
        } catch (Exception e) {
            // Any failure during evaluation, including one thrown by the argument callback, is
            // wrapped in EvaluationException.
            throw new EvaluationException(e);
        }
    }

    private static class JexlParameterAdapter implements org.apache.commons.jexl3.JexlContext {

        private IArgumentCallback argCallback;

        private JexlParameterAdapter(IArgumentCallback args) {
            this.argCallback = args;
        }

        @Override
        public void set(String s, Object o) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean has(String name) {
            return argCallback.hasArgument(name);
        }

        @Override
        public Object get(String name) {
            return argCallback.getArgument(name);
        }

    }
}
