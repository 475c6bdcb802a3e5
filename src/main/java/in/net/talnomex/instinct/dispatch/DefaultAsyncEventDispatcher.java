/*
 * Publishes events asynchronously by handing each channel and message pair to a task pool chosen
 * in the constructor from the thread behaviour. Callers publish through dispatchAsync(channel,
 * message), and the other two dispatch methods reject every call. init and destroy pass straight
 * to the pool, and stopDispatch sets a flag that makes later publishes return without enqueuing.
 */
package in.net.talnomex.instinct.dispatch;

import in.net.talnomex.instinct.ExchangeRuntime;
import in.net.talnomex.instinct.channel.IChannel;
import in.net.talnomex.instinct.command.ICommand;
import in.net.talnomex.instinct.common.IAsyncTaskPool;
import in.net.talnomex.instinct.common.InstinctThreadBehavior;
import in.net.talnomex.instinct.common.MultiAsyncTaskPool;
import in.net.talnomex.instinct.common.SingleAsyncTaskPool;

public class DefaultAsyncEventDispatcher<I> extends BaseAsyncDispatcher<I> {
    
    private final IAsyncTaskPool<I> taskHolder;
    
    /**
     * Volatile so that a stop requested on one thread is seen by publishing threads; nothing in
     * this class clears it.
     */
    private volatile boolean stopDispatch = false;
    
    DefaultAsyncEventDispatcher(final ExchangeRuntime runtime, final InstinctThreadBehavior behaviour, final InstinctThreadBehavior.InstinctWaitBehavior waitBehavior) {
        super(runtime);
        if(InstinctThreadBehavior.SPC == behaviour) {
            // Each branch passes the same size argument 262144. SPMC and MPC build identical
            // pools, and MPSC differs only in the false flag.
            this.taskHolder = new SingleAsyncTaskPool<>(runtime, 262144,waitBehavior);
        }else if(InstinctThreadBehavior.SPMC == behaviour){
            this.taskHolder = new MultiAsyncTaskPool<>(runtime, true, 262144,waitBehavior);
        }else if(InstinctThreadBehavior.MPSC == behaviour) {
            this.taskHolder = new MultiAsyncTaskPool<>(runtime, false, 262144,waitBehavior);
        }else if(InstinctThreadBehavior.MPC == behaviour) {
            this.taskHolder = new MultiAsyncTaskPool<>(runtime, true, 262144,waitBehavior);
        }else if(InstinctThreadBehavior.MPCS == behaviour) {
            // MPCS takes a pool from getSharedInstance instead of constructing one here.
            this.taskHolder = MultiAsyncTaskPool.getSharedInstance(runtime, 262144,waitBehavior);
        }else {
            // Any other value, null included, fails with a RuntimeException that has no message.
            throw new RuntimeException();
        }
    }

    public void init() {
        this.taskHolder.init();
    }
    
    @Override
    public void destroy() {
        this.taskHolder.destroy();
    }
    
    @Override
    protected boolean isAsync() {
        return true;
    }
    
    public void stopDispatch() {
        this.stopDispatch = true;
    }

    @Override
    public void dispatch(final IChannel<I> channel, final I event) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public void dispatchAsync(final ICommand<I> command,final I event) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public void dispatchAsync(final IChannel<I> channel, final I message) {
        /* async is no-ops when the dispatcher not active */
        if(this.stopDispatch) {
            return;
        }
        if(channel == null) {
            throw new IllegalArgumentException("input channel is null.");
        }
        // Retries with no pause or limit until the pool accepts the pair, so a pool that keeps
        // refusing holds the caller's thread in a busy spin.
        while(true) {
            if(this.taskHolder.toSet(channel,message) ) {
                break;
            }
        }
    }
}
