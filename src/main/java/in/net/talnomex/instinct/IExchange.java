/*
 * Contract for an exchange: report pending messages and shut down.
 */
package in.net.talnomex.instinct;

public interface IExchange {
	
	
	public boolean hasPendingMessages();
	
	
	public void shutdown();

}
