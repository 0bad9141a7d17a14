/*
 * Pairs a request with the response object its reply is decoded into. It also holds a finished
 * flag, a response queue and a channel listener, and the constructor leaves these last two null.
 */
package com.mivetec.esframework.core.Basic;

import io.netty.channel.ChannelFutureListener;

import java.util.concurrent.BlockingQueue;

/**
 * PendingPacket用来记录正在发送的请求和请求的返回值
 *
 */
class PendingPacket {

	OutgoingMessage request;
	IncomingMessage response;
	public BlockingQueue<IncomingMessage> responseQueue;

	/**
	 * The request for this packet is finished being handled
	 */
	boolean finished;

	/**
	 * Only request and response are set here; finished starts false.
	 */
	public PendingPacket(OutgoingMessage request, IncomingMessage response) {
		this.request = request;
		this.response = response;

	}

	public OutgoingMessage getRequest() {
		return request;
	}

	public void setRequest(OutgoingMessage request) {
		this.request = request;
	}

	public IncomingMessage getResponse() {
		return response;
	}

	public void setResponse(IncomingMessage response) {
		this.response = response;
	}

	public boolean isFinished() {
		return finished;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	public ChannelFutureListener listener;

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(" finished:" + finished);
		sb.append(" request:: " + request);
		sb.append(" response:: " + response);
		// Runs of line breaks collapse to one space, so the text stays on one log line; for
		// example, "a\r\n\nb" becomes "a b".
		return sb.toString().replaceAll("\r*\n+", " ");
	}
}
