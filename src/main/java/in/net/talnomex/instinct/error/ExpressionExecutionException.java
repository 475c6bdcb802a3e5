package in.net.talnomex.instinct.error;

/**
 * Thrown when a filter expression does not give a usable result.
 */
public class ExpressionExecutionException extends RuntimeException {

    private static final long serialVersionUID = -2712915071733624452L;

    public ExpressionExecutionException(String message) {
        super(message);
    }
}
