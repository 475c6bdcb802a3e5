package in.net.talnomex.instinct.config;

import in.net.talnomex.instinct.error.IllegalConfigurationException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Forest of channels: the list holds the roots, and deeper nodes are reachable only through next
 * links.
 */
class IntegrationGraph {
	List<ChannelNode> node = new ArrayList<>();

	/**
	 * A single channel registers a node. When both channels are given, the publisher channel is
	 * linked to the subscriber channel. At least one must be non-null.
	 */
	public void add(String linkP, String linkN) {
		if (linkP != null && linkN == null) {
			add(linkP);
		} else if (linkP != null && linkN != null) {
			addTailedPublisher(linkP, linkN);
		} else if (linkP == null && linkN != null) {
			add(linkN);
		} else {
			throw new IllegalConfigurationException(
					"either Publish or Subscribe or both annotations are expected on configured method.");
		}
	}

	/**
	 * A new root is added only when the channel is not reachable from any existing root.
	 */
	private void add(String ch) {
		ChannelNode curr = null;
		for (ChannelNode n : node) {
			if ((curr = nestedNextNode(ch, n)) != null) {
				break;
			}
		}
		if (curr == null) {
			node.add(new ChannelNode(ch));
		}
	}

	/**
	 * finds the node for the given channel in the subtree starting at ch
	 */
	private ChannelNode nestedNextNode(String channelId, ChannelNode ch) {
		if (channelId.equals(ch.channel)) {
			return ch;
		} else
			for (ChannelNode nx : ch.next) {
				if (nx.channel.equals(channelId)) {
					return nx;
				} else if (!nx.next.isEmpty()) {
					ChannelNode found = nestedNextNode(channelId, nx);
					if (found != null) {
						return found;
					}
				}
			}
		return null;
	}

	/**
	 * expects that both graph nodes already present in tree
	 * 
	 * @param prev
	 * @param next
	 */
	private void addTailedPublisher(String prev, String next) {

		ChannelNode pv = null, nx = null;
		// If next is a root, it is detached from the roots so it hangs only under prev. Otherwise
		// the existing nested node is reused.
		int index = node.indexOf(nx = new ChannelNode(next));
		if (index == -1) {
			for (ChannelNode ch : node) {
				if ((nx = nestedNextNode(next, ch)) != null) {
					break;
				}
			}
		} else {
			nx = node.remove(index);
		}
		for (ChannelNode ch : node) {
			if ((pv = nestedNextNode(prev, ch)) != null) {
				break;
			}
		}
		// With a root next detached, prev can only be missing if it lies under next or was never
		// added. A nested next stays in place, so prev may also lie in its subtree. Lying under
		// next, prev would close a cycle.
		if (pv == null || nestedNextNode(prev, nx) != null) {
			throw new IllegalConfigurationException("There seems to be a cyclic call between :\"" + prev + "\" and \""
					+ next + "\" update/remove this call.");
		}
		pv.next.add(nx);
	}

}
