package in.net.talnomex.instinct.error;

/**
 * Marker interface to capture error while dispatching message in channel
 * 
 * @param <E> Sub type of {@code PostCommandException}
 * 
 */
public interface IPublisherErrorHandler<T, E extends PostCommandException<T>> extends IErrorHandler<T, E> {

}
