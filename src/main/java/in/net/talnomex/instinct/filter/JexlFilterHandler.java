/*
 * Decides whether an event passes by evaluating a configured expression with the event bound to
 * the single variable arg. filterEvent returns true only when the result's string form is "true",
 * ignoring case. A null result, any other value, and evaluation errors are logged and yield false.
 */
package in.net.talnomex.instinct.filter;

import in.net.talnomex.instinct.AbstractEventFilter;
import in.net.talnomex.instinct.error.ApplicationSetupException;
import in.net.talnomex.instinct.error.ExpressionExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JexlFilterHandler extends AbstractEventFilter<Object> {

    private static final Logger LOGGER = LoggerFactory.getLogger(JexlFilterHandler.class);
    private Expression expression;

    public JexlFilterHandler(Expression expression) {
        this.expression = expression;
    }

    @Override
    public boolean filterEvent(Object event) {
        // A new callback is created for each event, so no argument carries over between calls.
        ArgumentCallback argCallbackRef = new ArgumentCallback();
        argCallbackRef.setArgument(event);
        Object result;
        try {
            result = expression.evaluate(argCallbackRef);
        } catch (Expression.EvaluationException e) {
            LOGGER.error(e.getMessage(), e);
            return false;
        }
        try {
            // For example, Boolean.TRUE or the string "TRUE" is accepted, while the integer 1 or
            // null is rejected.
            if (result == null
                    || (!result.toString().equalsIgnoreCase("false") && !result.toString().equalsIgnoreCase("true"))) {
                LOGGER.error("configured expression : \"{}\" returning non  boolean value.", expression.getExpression());
                // This is thrown only so the catch below logs it and returns false.
                throw new ExpressionExecutionException(
                        "Configured expression for filter is returning non boolean value : " + result);
            } else {
                return Boolean.valueOf(result.toString());
            }

        } catch (Throwable e) {
            LOGGER.error(e.getMessage(), e);
            return false;
        }

    }

    /**
     * Binds one value under the name arg; asking for any other name throws
     * ApplicationSetupException.
     */
    public static class ArgumentCallback implements Expression.IArgumentCallback {
        private Object argument;

        @Override
        public Object getArgument(String name) {
            validateArgName(name);
            return argument;
        }

        @Override
        public boolean hasArgument(String name) {
            validateArgName(name);
            // A null event counts as an undefined variable.
            return argument != null;
        }

        private void validateArgName(String name) {
            if (name == null || !name.equals("arg")) {
                throw new ApplicationSetupException("variable name \"arg\" only allowed in expression");
            }
        }

        void setArgument(Object argument) {
            this.argument = argument;
        }
    }
}
