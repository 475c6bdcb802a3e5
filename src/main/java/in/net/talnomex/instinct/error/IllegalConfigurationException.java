package in.net.talnomex.instinct.error;

/**
 * Thrown at start-up when the annotated configuration is not valid.
 */
public class IllegalConfigurationException extends RuntimeException {

    private static final long serialVersionUID = 2146356164390617613L;

    public IllegalConfigurationException(String message) {
        super(message);
    }

    public IllegalConfigurationException(Throwable cause) {
        super(cause);
    }

    public IllegalConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
