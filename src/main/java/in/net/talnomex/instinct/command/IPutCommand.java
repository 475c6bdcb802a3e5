/*
 * Subtype of ICommand that declares no members of its own.
 */
package in.net.talnomex.instinct.command;

public interface IPutCommand<I> extends ICommand<I> {
}
