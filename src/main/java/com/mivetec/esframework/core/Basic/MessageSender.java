/*
 * Turns application sends into protocol messages queued through BaseOutter. Plain sends wrap an
 * InfoMessage in a PendingPacket with no reply object, while query and sendCertainly attach an
 * InfoMessage or AckMessage for the reply and block in sendPackteSync, which can throw
 * ResponseTimeoutException. Blobs are cut into BlobFragmentMessages sharing one blob ID, and the
 * rapid-engine variants first wrap the bytes with a tag via TaggedBytes.
 */
package com.mivetec.esframework.core.Basic;

import com.mivetec.esframework.common.ActionTypeOnChannelIsBusy;
import com.mivetec.esframework.common.Consts;
import com.mivetec.esframework.core.ClientType;
import com.mivetec.esframework.core.ICustomizeHandler;
import com.mivetec.esframework.core.ICustomizeOutter;

class MessageSender extends BaseOutter implements ICustomizeOutter{

	public void setCustomizeHandler(ICustomizeHandler customizeHandler) {
		this.customizeHandler = customizeHandler;
	}

	public MessageSender(RapidPassiveEngine rapidPassiveEngine) {
		super(rapidPassiveEngine);
	}

	private ICustomizeHandler customizeHandler;
	@Override
	public void send(int informationType, byte[] content) {

		InfoMessage req = new InfoMessage(getUIDMaxLen(), IdGenerator.generateMessageId(), getCurrentUserId(), Consts.SYSTEM_ID,
				informationType, content);
		PendingPacket packet = new PendingPacket(req, null);
		this.sendPackte(packet);
	}

	@Override
	public void send(String destUserID, int informationType, byte[] content) {
		InfoMessage req = new InfoMessage(getUIDMaxLen(), IdGenerator.generateMessageId(), getCurrentUserId(),
				destUserID, informationType, content);
		PendingPacket packet = new PendingPacket(req, null);

		this.sendPackte(packet);

	}

	@Override
	public byte[] query(int informationType, byte[] content) throws ResponseTimeoutException {
		InfoMessage req = new InfoMessage(getUIDMaxLen(), IdGenerator.generateMessageId(), getCurrentUserId(), Consts.SYSTEM_ID,
				informationType, content, MessageType.QUERY_SYNC);
		PendingPacket packet = new PendingPacket(req, new InfoMessage());
		InfoMessage resp = (InfoMessage) this.sendPackteSync(packet);
		return resp.getContent();
	}

	@Override
	public void send(String destUserID, int informationType, byte[] content, boolean validateSend,
			ActionTypeOnChannelIsBusy actionTypeOnChannelIsBusy) {
		InfoMessage req = new InfoMessage(getUIDMaxLen(), IdGenerator.generateMessageId(), getCurrentUserId(),
				destUserID, informationType, content);
		PendingPacket packet = new PendingPacket(req, new InfoMessage());
		// Only when validation is off and the busy action is not CONTINUE is the two-argument
		// sendPackte with false used.
		if (validateSend || actionTypeOnChannelIsBusy.equals(ActionTypeOnChannelIsBusy.CONTINUE)) 
			this.sendPackte(packet);
		else
		{
			this.sendPackte(packet, false);
		}
	}

	@Override
	public void sendCertainly(String destUserID, int informationType, byte[] content) throws ResponseTimeoutException {
		InfoMessage req = new InfoMessage(getUIDMaxLen(), IdGenerator.generateMessageId(), getCurrentUserId(),
				destUserID, informationType, content, MessageType.ACK_REQ);
		PendingPacket packet = new PendingPacket(req, new AckMessage());
		this.sendPackteSync(packet);

	}

	@Override
	public void sendBlob(String destUserID, int informationType, byte[] content, int segmentSize) {
		this.sendBlobFragments(destUserID, informationType, content, segmentSize, MessageType.BlobInformation.getType());
	}

	private void sendBlobFragments(String destUserID, int informationType, byte[] content, int segmentSize,
			short messageType) {
		// Empty or null content sends nothing, and a null destination becomes Consts.SYSTEM_ID.
		if (content == null || content.length == 0)
			return;
		if (destUserID == null)
			destUserID = Consts.SYSTEM_ID;
		// Rounds up: 10 bytes in segments of 4 give 2 full segments plus a remainder, so 3
		// fragments of 4, 4 and 2 bytes, the last flagged isLast. A segmentSize of 0 throws
		// ArithmeticException here.
		int segmentCount = content.length / segmentSize;
		if (content.length % segmentSize > 0)
			segmentCount = segmentCount + 1;
		// All fragments share this blob ID, while each gets its own message ID and its index i.
		int blobId = IdGenerator.generateBlobId();
		for (int i = 0; i < segmentCount; i++) {
			int startReadIndex = i * segmentSize;
			int length = (i + 1) * segmentSize > content.length ? content.length - startReadIndex : segmentSize;
			byte[] fragment = new byte[length];
			System.arraycopy(content, startReadIndex, fragment, 0, length);
			boolean isLast = i == segmentCount - 1;
			BlobFragmentMessage blobInfo = new BlobFragmentMessage(getUIDMaxLen(), IdGenerator.generateMessageId(),
					getCurrentUserId(), destUserID, informationType, blobId, fragment, i, isLast, destUserID);
			// Overrides the fragment's message type so the same splitter serves plain and
			// rapid-engine blobs.
			blobInfo.getHeader().setMessageType(messageType);

			PendingPacket packet = new PendingPacket(blobInfo, null);
			this.sendPackte(packet);
		}
	}

	/**
	 * Wraps the blob and tag into one byte array and sends it as fragments, with forwardToMyDevice
	 * picking the echo message type. Any exception is printed and not rethrown.
	 */
	protected void SendRapidEngineMessage(String DestUserID, int informationType, byte[] blob, String Tag,
			int segmentSize, boolean forwardToMyDevice) {

		try {
			TaggedBytes taggedBlobContract = new TaggedBytes(blob, Tag);
			
			byte[] newBlob = taggedBlobContract.serialize().array();
			short messageType = forwardToMyDevice ? MessageType.BlobByRapidEngineNeedEcho.getType()
					: MessageType.BlobByRapidEngine.getType();
			this.sendBlobFragments(DestUserID, informationType, newBlob, segmentSize, messageType);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Targets one device by building a login ID from the user ID and client type, then fragments
	 * the tagged bytes under its own message type.
	 */
	protected void SendRapidEngineMessageToSpecialDevice(String destUserID, ClientType ct, int informationType,
			byte[] blob, String Tag, int segmentSize) {
		try {
			String loginID = LoginIdUtils.ConstructLoginID(destUserID,  ct);
			TaggedBytes taggedContract = new TaggedBytes(blob, Tag);
			byte[] newBlob = taggedContract.serialize().array();

			short messageType = MessageType.BlobByRapidEngineToSpecialDevice.getType();
			sendBlobFragments(loginID, informationType, newBlob, segmentSize, messageType);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public byte[] query(String destUserID, int informationType, byte[] content) throws ResponseTimeoutException {
		InfoMessage req = new InfoMessage(getUIDMaxLen(), IdGenerator.generateMessageId(), getCurrentUserId(),
				destUserID, informationType, content, MessageType.QUERY_SYNC);
		PendingPacket packet = new PendingPacket(req, new InfoMessage());
		InfoMessage resp = (InfoMessage) this.sendPackteSync(packet);
		return resp.getContent();
	}
}
