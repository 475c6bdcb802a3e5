package in.net.talnomex.instinct;

/**
 * 
 * Signals the instance reference is enhanced.
 *
 *
 */
public interface IEnhancedPublisher {

 
}
