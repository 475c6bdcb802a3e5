/*
 * Delivers each event synchronously by writing it straight to the target channel on the caller's
 * thread. It has no queue, so destroy has nothing to release.
 */
package in.net.talnomex.instinct.dispatch;

import in.net.talnomex.instinct.channel.IChannel;
import in.net.talnomex.instinct.command.ICommand;

class DefaultSyncEventDispatcher<I> extends BaseSyncDispatcher<I> {

    @Override
    public void dispatch(IChannel<I> channelId, I publication) {
        // A null channel fails here with a NullPointerException.
        channelId.write(publication);
    }
    
    @Override
    protected void dispatchSync(ICommand<I> command, I event) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected boolean isAsync() {
        return false;
    }

    @Override
    public void destroy() {
        // no-op;
    }
}
