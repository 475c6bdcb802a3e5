/*
 * Command whose only live state is one atomic int that starts as CANCELLED, with every bit set;
 * isFinished tests it against FINISHED, while the constructor, call, setChannel and both schedule
 * methods do nothing or return false.
 */
package in.net.talnomex.instinct.command;

import in.net.talnomex.instinct.channel.IChannel;

import java.util.concurrent.atomic.AtomicInteger;

public class DefaultCommand<I> implements ICommand<I> {
	private static final int FINISHED = 0b10;
	private static final int CANCELLED = 0b11111111111111111111111111111111;
	private final AtomicInteger state = new AtomicInteger(CANCELLED);
	
	public DefaultCommand(I event_) {
	
	}
	
	@Override
	public void call(I message) {
	}

	@Override
	public boolean isFinished() {
		return state.get() == FINISHED;
	}

	@Override
	public boolean isScheduled() {
		return false;
	}

	@Override
	public boolean markScheduled() {
		return false;
	}

	@Override
	public boolean markCancelled() {
		// True unless another thread changes state between the read and the compare-and-set; in
		// that case it is true only if the new value is CANCELLED.
		return state.compareAndSet(this.state.get(), CANCELLED) || (this.state.get() == CANCELLED);
	}

	@Override
	public void setChannel(IChannel<I> channel_) {
	
	}
}
