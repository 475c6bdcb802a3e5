/*
 * Unchecked exception for setup failures. Its four constructors pass the message and cause
 * straight to RuntimeException, so callers need not declare it.
 */
package in.net.talnomex.instinct.error;

public class ApplicationSetupException extends RuntimeException {
    
    private static final long serialVersionUID = -7651428466695527012L;

    public ApplicationSetupException() {
        super();
    }

    public ApplicationSetupException(String message) {
        super(message);
    }

    public ApplicationSetupException(Throwable cause) {
        super(cause);
    }

    public ApplicationSetupException(String message, Throwable cause) {
        super(message, cause);
    }

}
