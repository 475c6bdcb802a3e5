package in.net.talnomex.instinct.error;

/**
 * Marker interface for handling errors while dispatching to out-going channel
 * 
 * @param <E> Sub type of {@code SubscriberExecutionException}
 * 
 */
public interface ISubscriberErrorHandler<T, E extends SubscriberExecutionException<T>> extends IErrorHandler<T, E> {

}
