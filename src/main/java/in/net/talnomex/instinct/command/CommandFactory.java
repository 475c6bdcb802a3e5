/*
 * generateCommand ignores its message and channel and returns null for every call.
 */
package in.net.talnomex.instinct.command;

import in.net.talnomex.instinct.channel.IChannel;

public class CommandFactory {
	
	public <I, R> ICommand<I> generateCommand(I message, IChannel<I> channel) {
        return null;
    }
}
