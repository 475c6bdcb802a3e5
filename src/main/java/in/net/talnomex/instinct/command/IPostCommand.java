/*
 * ICommand that also exposes markDelivered; it adds no other members.
 */
package in.net.talnomex.instinct.command;

public interface IPostCommand<T> extends ICommand<T> {

    void markDelivered();
}
