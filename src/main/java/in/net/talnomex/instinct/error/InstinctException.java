package in.net.talnomex.instinct.error;

/**
 * Marker interface for Instinct Validation exception.
 * Use this to capture the error while dispatching message
 * can be due to {@link IChannel} is not present or
 * bean validation failure
 * 
 * @param <T> event type
 * 
 * 
 */
public interface InstinctException<T> {
    
}
