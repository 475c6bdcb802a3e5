/*
 * Vertex of a channel graph: a non-null channel name plus lists of predecessor and successor
 * nodes. Equality is by channel name only, which lets IntegrationGraph find a node with
 * indexOf(new ChannelNode(name)).
 */
package in.net.talnomex.instinct.config;

import java.util.LinkedList;
import java.util.List;

final class ChannelNode {
	List<ChannelNode> prev = new LinkedList<>();
	List<ChannelNode> next = new LinkedList<>();
	String channel;

	ChannelNode(String ch) {
		if (ch == null) {
			throw new IllegalArgumentException("null not allowed.");
		}
		channel = ch;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ChannelNode)) {
			return false;
		}
		return ((ChannelNode) obj).channel == channel || ((ChannelNode) obj).channel.equals(channel);
	}

	@Override
	public String toString() {
		return "ChannelNode [channel=" + channel + ", prev=" + prev + ", next=" + next + "]";
	}
}
