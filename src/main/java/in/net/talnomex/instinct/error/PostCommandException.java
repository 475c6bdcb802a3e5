/*
 * Records a failure while posting an event to an outbound channel: the cause, the event, the
 * publisher name and a message that starts empty. It implements InstinctException but is not a
 * Throwable, so it reaches handlers as a value rather than being thrown. setCause and setEvent
 * return this for chaining, while the other two setters return nothing. toString lists all four
 * fields.
 */
package in.net.talnomex.instinct.error;

import in.net.talnomex.instinct.command.ICommand;

/**
 * Error captured while dispatching message to out-bound
 * channel
 * 
 * @param <T> event type
 * 
 */
public class PostCommandException<T> implements InstinctException<T> {

    private Throwable cause;

    private T event;

    private String publisherName;
    
    /**
     * Starts empty rather than null, so toString shows an empty message until one is set.
     */
    private String errorMessage = "";

    public PostCommandException() {
        super();
    }

    /**
     * constructor
     * 
     * @param cause
     *            a cause for error
     * @param event
     *            message
     * @param publisherName
     */
    public PostCommandException(final Throwable cause, final T event, final String publisherName) {
        this.cause = cause;
        this.event = event;
        this.publisherName = publisherName;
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
    public PostCommandException(final Throwable cause, final T event, final ICommand<T> publication) {
        // The ICommand argument is not stored, so publisherName stays null with this constructor.
        this.cause = cause;
        this.event = event;
    }

    public Throwable getCause() {
        return cause;
    }

    public PostCommandException setCause(Throwable cause) {
        this.cause = cause;
        return this;
    }

    public T getEvent() {
        return event;
    }

    public PostCommandException setEvent(T event) {
        this.event = event;
        return this;
    }

    public String getPublisherName() {
        return publisherName;
    }

    public void setPublisherName(String publisherName) {
        this.publisherName = publisherName;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "PostCommandException [cause=" + cause + ", event=" + event + ", publisherName=" + publisherName
                + ", errorMessage=" + errorMessage + "]";
    }

}
