/*
 * Gives each connection a fresh client Node, named with a random UUID, and links it to a node
 * named "host:port".
 */
package com.syrorio.shelp.util;

import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStatusListener;

import java.util.UUID;

/**
 * Opens client NodeLinks to a server NodeLink listening at a host and port.
 */
public class SHelpNodelinkConnector {

	/**
	 * Connects with NodeLink's default timeouts; a failure is told to the status listener (if any)
	 * and thrown.
	 */
	public static NodeLink getConnection(final String host, final int port, final NodeLinkStatusListener status) throws Exception {
		Node home = new Node("client-" + UUID.randomUUID());
		try {
			return new NodeLink(home, new Node(host + ":" + port, host, port));
		} catch (Exception x) {
			// The home node is shut down before the listener hears of the failure and the
			// exception is rethrown.
			home.shutdownTransports();
			if (status != null) {
				status.linkDown(x);
			}
			throw x;
		}
	}
}
