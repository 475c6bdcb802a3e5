package in.net.talnomex.instinct.error;

/**
 * Unchecked, so setup failures propagate without throws clauses. The constructors mirror those of
 * RuntimeException.
 */
public class ApplicationSetupException extends RuntimeException {
    
    private static final long serialVersionUID = -7651428466695527012L;

    public ApplicationSetupException() {
        super();
    }

    public ApplicationSetupException(String arg0) {
        super(arg0);
    }

    public ApplicationSetupException(Throwable arg0) {
        super(arg0);
    }

    public ApplicationSetupException(String arg0, Throwable arg1) {
        super(arg0, arg1);
    }

}
