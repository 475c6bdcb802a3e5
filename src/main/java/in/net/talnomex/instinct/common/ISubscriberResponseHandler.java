/*
 * Callback that receives one response object per call to handle.
 */
package in.net.talnomex.instinct.common;

public interface ISubscriberResponseHandler {
	
	void handle(Object response);
}
