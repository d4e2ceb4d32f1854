package com.syrorio.sdesktop.client.controller;

import com.syrorio.utils.message.Message;

/**
 * Takes the reply to an asynchronous remote command (Controller.doAsyncRemoteCommand) and drops it.
 */
public class IgnoredCommandResponseListener {

	public void commandResponse(Message response) {
	}
}
