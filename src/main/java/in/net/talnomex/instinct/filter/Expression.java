package in.net.talnomex.instinct.filter;

import in.net.talnomex.instinct.annotation.ElFilter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A compiled filter expression, evaluated against the variables that an IArgumentCallback gives.
 */
public abstract class Expression {

    /**
     * Compiled expressions by their text.
     */
    protected static final Map<String, Expression> EXPRESSIONS_CACHE = new ConcurrentHashMap<>();

    private final String expression;

    protected Expression(String expression) {
        this.expression = expression;
    }

    /**
     * Compiles the expression for the engine. Every engine is served by JEXL.
     */
    public static Expression getExpression(ElFilter.ELEngine engine, String expression) throws ParseException {
        return JexlExpression.compile(expression);
    }

    public String getExpression() {
        return expression;
    }

    public abstract Object evaluate(IArgumentCallback args) throws EvaluationException;

    /**
     * Gives the values of the variables an expression reads.
     */
    public interface IArgumentCallback {

        Object getArgument(String name);

        boolean hasArgument(String name);
    }

    public static class ParseException extends Exception {

        private static final long serialVersionUID = 4790932488513618226L;

        public ParseException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static class EvaluationException extends Exception {

        private static final long serialVersionUID = -5406213393361848164L;

        public EvaluationException(Throwable cause) {
            super(cause);
        }
    }
}
