/*
 * Routes contact notifications from the message bus to a ContactsEventListener, and issues contact
 * queries and broadcasts for the current user. register subscribes four message types, and
 * onAction turns each one into an online, offline or broadcast callback. broadcastBlob sends a
 * blob as a series of fragment messages that share one blob ID. onAction rebuilds those fragments
 * in blobBuffers, keyed by sender user ID and then blob ID, until the fragment flagged last
 * arrives. The query methods wait synchronously for the matching response and return an empty
 * result when none comes back.
 */
package com.mivetec.esframework.core.Basic;

import com.mivetec.esframework.common.ActionTypeOnChannelIsBusy;
import com.mivetec.esframework.common.Consts;
import com.mivetec.esframework.common.GroupMates;
import com.mivetec.esframework.core.ContactsEventListener;
import com.mivetec.esframework.core.IContactsOutter;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ContactsMessageHandler extends BaseOutter implements IContactsOutter {
    private ContactsEventListener eventListener;
    /**
     * Partial blobs per sender and blob ID. An entry is removed once its last fragment is seen,
     * but the per-sender map stays in place.
     */
    private Map<String, Map<Integer, ByteBuf>> blobBuffers = new HashMap<String, Map<Integer, ByteBuf>>();

    public ContactsMessageHandler(RapidPassiveEngine core) {
        super(core);
    }

    @Override
    public void onAction(MessageHeader header, ByteBuf byteBuf) {
        // The base handling runs first for every message. Decoding below happens only when a
        // listener is set, so anything that arrives with no listener, including blob fragments, is
        // not buffered.
        super.onAction(header, byteBuf);
        if (this.eventListener != null) {
            // An exception from decoding or from the listener ends handling of this message and is
            // not passed on.
            try {
                if (header.getMessageType() == MessageType.CONTACT_ONLINE.getType()) {
                    ClientIdentity contract = new ClientIdentity();
                    contract.deserialize(byteBuf);
                    eventListener.contactsDeviceConnected(contract.getUserID(), contract.getClientType());
                } else if (header.getMessageType() == MessageType.CONTACT_OFFLINE.getType()) {
                    ClientIdentity contract = new ClientIdentity();
                    contract.deserialize(byteBuf);
                    eventListener.contactsDeviceDisconnected(contract.getUserID(), contract.getClientType());
                    // contactsOffline is raised in addition to the device event, but only when the
                    // identity reports isAllClientType.
                    if (contract.isAllClientType()) {
                        eventListener.contactsOffline(contract.getUserID());
                    }
                } else if (header.getMessageType() == MessageType.CONTACT_BroadcastByServer.getType()) {
                    GroupActionMessage notify = new GroupActionMessage();
                    notify.deserialize(byteBuf);
                    notify.setHeader(header);
                    String sourceID = header.getUserID();
                    // A broadcast sent under the system ID is reported to the listener with a null
                    // source.
                    if (sourceID.equals(Consts.SYSTEM_ID)) {
                        sourceID = null;
                    }


                    this.eventListener.broadcastReceived(sourceID, header.getClientType2(), notify.getGroupID(), notify.getInformationType(), notify.getContent(), notify.getTag());
                } else if (header.getMessageType() == MessageType.CONTACT_BROADCAST_BLOB.getType()) {
                    BlobFragmentMessage blob = new BlobFragmentMessage();
                    blob.deserialize(byteBuf);
                    int blobId = blob.getBlobID();
                    String senderUID = header.getUserID();
                    // Fragments are appended in arrival order and fragmentIndex is not consulted,
                    // so a blob comes out right only when its fragments from one sender arrive in
                    // order.
                    Map<Integer, ByteBuf> map = this.blobBuffers.get(senderUID);
                    if (map == null) {
                        map = new HashMap<Integer, ByteBuf>();
                        this.blobBuffers.put(senderUID, map);
                    }

                    ByteBuf blobBuf = map.get(blobId);
                    if (blobBuf == null) {
                        // Each new blob ID gets its own buffer, created with a capacity of 4096.
                        blobBuf = BufferFactory.newBuffer(4096);
                        map.put(blobId, blobBuf);
                    }

                    blobBuf.writeBytes(blob.getFragment());
                    if (blob.getIsLast() == 1) {
                        map.remove(blobId); // before decoding, which may throw
                        // Trimming the capacity to the written length makes the buffer end exactly
                        // at the last reassembled byte before TaggedBytes reads the content and
                        // tag from it.
                        blobBuf.capacity(blobBuf.writerIndex());
                        TaggedBytes blobAndTagContract = new TaggedBytes();
                        blobAndTagContract.deserialize(blobBuf);
                        if (senderUID.equals(Consts.SYSTEM_ID)) {
                            senderUID = null;
                        }

                        // The group argument is taken from the header's destination user ID, and
                        // the information type comes from the fragment rather than the header.
                        this.eventListener.broadcastReceived(senderUID, header.getClientType2(), header.getDestUserID(), blob.getInformationType(), blobAndTagContract.getMsg(), blobAndTagContract.getTag());
                    }
                }
            } catch (Exception e) {
            }
        }

    }

    @Override
    public void register(MessageBus messageBus) {
        super.register(messageBus);
        // Each type registered here needs a matching branch in onAction to reach the listener.
        messageBus.registerAction(MessageType.CONTACT_ONLINE.getType(), this);
        messageBus.registerAction(MessageType.CONTACT_OFFLINE.getType(), this);
        messageBus.registerAction(MessageType.CONTACT_BroadcastByServer.getType(), this);
        messageBus.registerAction(MessageType.CONTACT_BROADCAST_BLOB.getType(), this);
    }


    @Override
    public void setContactsEventListener(ContactsEventListener eventListener) {
        this.eventListener = eventListener;
    }

    @Override
    public List<String> getContacts() throws ResponseTimeoutException {
        // Differs from getAllOnlineContacts only in passing null instead of true as the last
        // request argument. A null response yields a new empty list, and a timeout surfaces as
        // ResponseTimeoutException.
        int messageID = IdGenerator.generateMessageId();
        ContactReqRespMessage req = new ContactReqRespMessage(this.getUIDMaxLen(), messageID, this.getCurrentUserId(), null);
        PendingPacket packet = new PendingPacket(req, new ContactListMessage());
        IncomingMessage respRecord = this.sendPackteSync(packet);
        if (respRecord != null) {
            ContactListMessage res = (ContactListMessage) respRecord;
            return res.getUserList();
        }

        return new ArrayList<String>();
    }

    @Override
    public List<String> getAllOnlineContacts() throws ResponseTimeoutException {
        int messageID = IdGenerator.generateMessageId();
        // Passes true as the last request argument; otherwise it works the same as getContacts.
        ContactReqRespMessage req = new ContactReqRespMessage(this.getUIDMaxLen(), messageID, this.getCurrentUserId(), true);
        PendingPacket packet = new PendingPacket(req, new ContactListMessage());
        IncomingMessage respRecord = this.sendPackteSync(packet);
        if (respRecord != null) {
            ContactListMessage res = (ContactListMessage) respRecord;
            return res.getUserList();
        }

        return new ArrayList<String>();
    }

    @Override
    public GroupMates getGroupMembers(String groupID) throws ResponseTimeoutException {
        // The server token is derived from the group ID. With no response, the returned GroupMates
        // has neither list set by this method.
        String serverToken = ServerTokens.GetServerTokenFromGroupID(groupID);
        int messageID = IdGenerator.generateMessageId();
        ContactMateRequest req = new ContactMateRequest(this.getUIDMaxLen(), messageID, this.getCurrentUserId(), groupID, serverToken);
        PendingPacket packet = new PendingPacket(req, new MembersOnlineMessage());
        GroupMates mates = new GroupMates();
        IncomingMessage respRecord = this.sendPackteSync(packet);
        if (respRecord != null) {
            MembersOnlineMessage resp = (MembersOnlineMessage) respRecord;
            mates.setOfflineMates(resp.getMembersOffline());
            mates.setOnlineMates(resp.getMembersOnline());
        }

        return mates;
    }

    @Override
    public void broadcast(String groupID, int broadcastType, byte[] broadcastContent, String tag, ActionTypeOnChannelIsBusy action) {
        String serverToken = ServerTokens.GetServerTokenFromGroupID(groupID);
        int messageID = IdGenerator.generateMessageId();
        GroupActionMessage req = new GroupActionMessage(this.getUIDMaxLen(), messageID, MessageType.CONTACT_BroadcastByServer.getType(), this.getCurrentUserId(), action, broadcastContent, groupID, broadcastType, tag, serverToken);
        PendingPacket packet = new PendingPacket(req, null);
        // action must not be null, since equals is called on it. CONTINUE uses the one-argument
        // send, and any other action uses the two-argument form with false. No response message is
        // attached, so nothing is awaited.
        if (action.equals(ActionTypeOnChannelIsBusy.CONTINUE)) {
            this.sendPackte(packet);
        } else {
            this.sendPackte(packet, false);
        }

    }

    @Override
    public void broadcastBlob(String groupID, int broadcastType, byte[] blobContent, String tag, int fragmentSize) {
        // A null group ID is replaced by the system ID before the server token is looked up.
        if (groupID == null) {
            groupID = Consts.SYSTEM_ID;
        }

        TaggedBytes blob = new TaggedBytes(blobContent, tag);
        // The tag is packed together with the content, so the fragments carry serialized
        // TaggedBytes, which the receiver decodes only after reassembly.
        blobContent = blob.serialize().array();
        // The fragment count is the ceiling of length over fragmentSize. Example: 10000 bytes with
        // fragmentSize 4096 gives 2, plus 1 for the 1808-byte remainder, so 3 fragments.
        // fragmentSize must be positive.
        int fragmentCount = blobContent.length / fragmentSize;
        if (blobContent.length % fragmentSize > 0) {
            ++fragmentCount;
        }

        // One blob ID is shared by all fragments so the receiver can group them, while each
        // fragment gets its own message ID.
        int blobID = IdGenerator.generateBlobId();
        String serverToken = ServerTokens.GetServerTokenFromGroupID(groupID);

        for (int i = 0; i < fragmentCount; ++i) {
            int startIndex = i * fragmentSize;
            // The last slice is clipped to the array end. In the example above, fragment 2 covers
            // bytes 8192 to 10000, length 1808, and is the one flagged last.
            int endIndex = (i + 1) * fragmentSize > blobContent.length ? blobContent.length : (i + 1) * fragmentSize;
            int length = endIndex - startIndex;
            byte[] fragmentData = new byte[length];
            System.arraycopy(blobContent, startIndex, fragmentData, 0, length);
            boolean isLast = i == fragmentCount - 1;

            BlobFragmentMessage message = new BlobFragmentMessage(this.getUIDMaxLen(), IdGenerator.generateMessageId(), this.getCurrentUserId(), groupID, broadcastType, blobID, fragmentData, i, isLast, serverToken);
            // The type is overwritten from BlobInformation to CONTACT_BROADCAST_BLOB, the type
            // that onAction reassembles.
            message.getHeader().setMessageType(MessageType.CONTACT_BROADCAST_BLOB.getType());
            PendingPacket packet = new PendingPacket(message, null);
            this.sendPackte(packet);
        }

    }
}
