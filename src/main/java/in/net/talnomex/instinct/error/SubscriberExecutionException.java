/*
 * Records a failure raised while a subscriber handler ran: the cause, the event, the handler as a
 * cglib FastMethod, and a listener object. Like PostCommandException, it is a plain
 * InstinctException value, not a Throwable. Every setter returns this, so calls can be chained.
 * toString puts each field on its own line using the platform line separator, labelling the event
 * as message and the whole as PublicationError.
 */
package in.net.talnomex.instinct.error;

import in.net.talnomex.instinct.command.ICommand;

import net.sf.cglib.reflect.FastMethod;

/**
 * Error captured while executing a subscriber handler
 * 
 * @param <T> event type
 * 
 */
public class SubscriberExecutionException<T> implements InstinctException<T> {

    private Throwable cause;

    private T event;

    private FastMethod handler;

    private Object listener;

    public SubscriberExecutionException() {
        super();
    }

    /**
     * constructor
     * 
     * @param cause
     *            a cause for error
     * @param event
     *            message
     * @param handler
     * @param listener
     */
    public SubscriberExecutionException(final Throwable cause, final T event, final FastMethod handler, final Object listener) {
        this.cause = cause;
        this.event = event;
        this.handler = handler;
        this.listener = listener;
    }

    /**
     * constructor
     * 
     * @param cause
     *            a cause for error
     * @param event
     *            message
     * @param publication
     */
    public SubscriberExecutionException(final Throwable cause, final T event, final ICommand<T> publication) {
        // The ICommand argument is ignored, which leaves handler and listener null.
        this.cause = cause;
        this.event = event;
    }

    public Throwable getCause() {
        return cause;
    }

    public SubscriberExecutionException setCause(Throwable cause) {
        this.cause = cause;
        return this;
    }

    public T getEvent() {
        return event;
    }

    public SubscriberExecutionException setEvent(T event) {
        this.event = event;
        return this;
    }

    public FastMethod getHandler() {
        return handler;
    }

    public SubscriberExecutionException setHandler(FastMethod handler) {
        this.handler = handler;
        return this;
    }

    public Object getListener() {
        return listener;
    }

    public SubscriberExecutionException setListener(Object listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public String toString() {
    	// Read from the system property on each call, so the output follows the platform's line
    	// endings, for example a single newline character on Unix-like systems.
    	final String newLine = System.getProperty("line.separator");
        return "PublicationError{" +
        		newLine +
               "\tcause=" + cause +
               newLine +
               "\tmessage='" + event + '\'' +
               newLine +
               "\thandler=" + handler +
               newLine +
               "\tlistener=" + listener +
               newLine +
               '}';
    }

   

}
