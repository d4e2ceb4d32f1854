/*
 * Wraps an int conversation key; equality and hash follow that int, so two instances with the same
 * key name one conversation.
 */
package com.syrorio.nodelink;

/**
 * The key of a conversation: packets on a Node are queued by it.
 */
public class NodeLinkConversation {

	public final int key;

	/**
	 * Boxed once, so Node's map lookups and inserts reuse this object instead of boxing again each
	 * time.
	 */
	public final Integer OBJKEY;

	public NodeLinkConversation(final int key) {
		this.key = key;
		OBJKEY = Integer.valueOf(key);
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof NodeLinkConversation && ((NodeLinkConversation) o).key == key;
	}

	@Override
	public int hashCode() {
		return key;
	}

	@Override
	public String toString() {
		return "conversation " + key;
	}
}
