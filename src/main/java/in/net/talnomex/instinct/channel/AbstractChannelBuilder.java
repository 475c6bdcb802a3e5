package in.net.talnomex.instinct.channel;

import in.net.talnomex.instinct.AChannelBuilder;
import in.net.talnomex.instinct.ExchangeRuntime;

/**
 * this class provide basic implementation for channel implementation.
 * 
 *
 */
abstract class AbstractChannelBuilder extends AChannelBuilder {
	
	/**
	 * Subclasses must pass the ExchangeRuntime up, since this type has no other constructor.
	 */
	protected AbstractChannelBuilder(final ExchangeRuntime runtime) {
		super(runtime);
	}

}
