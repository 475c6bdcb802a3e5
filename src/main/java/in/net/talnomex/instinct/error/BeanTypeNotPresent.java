/*
 * Checked exception that carries only a message, so callers must catch or declare it.
 */
package in.net.talnomex.instinct.error;

public class BeanTypeNotPresent extends Exception {

    private static final long serialVersionUID = 7759926186356750146L;

    public BeanTypeNotPresent(String message) {
        super(message);
    }
}
