/*
 * Contract for a command over messages of type I: set a channel, call it with a message, and track
 * scheduled, cancelled and finished state.
 */
package in.net.talnomex.instinct.command;

import in.net.talnomex.instinct.channel.IChannel;

public interface ICommand<I> {
    public boolean isFinished();
    public boolean isScheduled();
    public boolean markScheduled();
    public boolean markCancelled();
    public void setChannel(IChannel<I> channel);
    public void call(I message);
}
