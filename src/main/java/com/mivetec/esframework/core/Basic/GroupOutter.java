/*
 * Handles fixed-group messaging. register binds four MessageType codes, and onAction turns member
 * online and offline notices and broadcasts into GroupEventListener calls. On the sending side,
 * broadcast sends a single message, and broadcastBlob wraps the content with a tag, splits it into
 * fragments under one blob ID and sends each fragment. Incoming fragments are joined in
 * blobBuffers, keyed by sender user ID and then by blob ID, until the fragment marked last
 * arrives; the joined bytes are then decoded and passed on.
 */
package com.mivetec.esframework.core.Basic;

import com.mivetec.esframework.common.ActionTypeOnChannelIsBusy;
import com.mivetec.esframework.common.Consts;
import com.mivetec.esframework.common.GroupMates;
import com.mivetec.esframework.core.GroupEventListener;
import com.mivetec.esframework.core.IGroupOutter;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

import java.util.HashMap;
import java.util.Map;

class GroupOutter extends BaseOutter implements IGroupOutter {

    public GroupOutter(RapidPassiveEngine ctx) {
        super(ctx);
    }

    private GroupEventListener eventListener;
    /**
     * Holds, per sender and per blob ID, the bytes received so far; an entry lives from the first
     * fragment to the one marked last. Fragments are appended in arrival order, so reassembly
     * depends on them arriving in sequence.
     */
    private Map<String, Map<Integer, ByteBuf>> blobBuffers = new HashMap<String, Map<Integer, ByteBuf>>();

    public void setGroupEventListener(GroupEventListener eventListener) {
        this.eventListener = eventListener;
    }

    @Override
    public void onAction(MessageHeader header, ByteBuf byteBuf) {
        super.onAction(header, byteBuf);

        // If getMessageTypeByCode yields null, the switch below throws NullPointerException inside
        // the try, and the catch prints it.
        MessageType type = MessageType.getMessageTypeByCode(header.getMessageType());

        try {
            switch (type) {
                case GROUP_MENBER_ONLINE_NOTIFY:
                    // Without a listener these notices are not even decoded, whereas blob
                    // fragments are always buffered.
                    if (eventListener != null) {
                        MemberIdMessage notify = new MemberIdMessage();
                        notify.deserialize(byteBuf);
                        eventListener.groupmateConnected(notify.getMemberID());
                    }
                    break;
                case GROUP_MENBER_OFFLINE_NOTIFY:
                    if (eventListener != null) {
                        MemberIdResponse notify = new MemberIdResponse();
                        notify.deserialize(byteBuf);
                        eventListener.groupmateOffline(notify.getMemberID());
                    }
                    break;
                case REQ_OR_NOTIFY_BROADCAST:
                    if (eventListener != null) {
                        BroadcastMessage broadcast = new BroadcastMessage();
                        broadcast.deserialize(byteBuf);
                        // The header is attached after decoding, and the header's user ID is what
                        // reaches the listener as the sender.
                        broadcast.setHeader(header);
                        eventListener.broadcastReceived(broadcast.getGroupID(), header.getUserID(), broadcast.getInformationType(), broadcast.getContent());
                    }
                    break;
                case REQ_OR_NOTIFY_BROADCAST_BLOB:
                    BlobFragmentMessage blob = new BlobFragmentMessage();
                    blob.deserialize(byteBuf);
                    int blobId = blob.getBlobID();
                    String senderUID = header.getUserID();
                    Map<Integer, ByteBuf> map = blobBuffers.get(senderUID);
                    if (map == null) {
                        map = new HashMap<Integer, ByteBuf>();
                        blobBuffers.put(senderUID, map);
                    }
                    ByteBuf blobBuf = map.get(blobId);
                    if (blobBuf == null) {
                        // A new blob starts with a 4096-byte buffer from BufferFactory, and each
                        // fragment is appended to it.
                        blobBuf = BufferFactory.newBuffer(4096);
                        map.put(blobId, blobBuf);
                    }
                    blobBuf.writeBytes(blob.getFragment());
                    if (blob.getIsLast() == 1) {
                        map.remove(blobId); // before decoding, which may throw
                        if (eventListener != null) {
                            // The capacity is cut to the written length, so the decoder sees
                            // exactly the joined bytes and no spare space. Without a listener, the
                            // finished buffer is dropped from the map and never decoded.
                            blobBuf.capacity(blobBuf.writerIndex());
                            TaggedBytes blobAndRelateString = new TaggedBytes();
                            blobAndRelateString.deserialize(blobBuf);
                            eventListener.broadcastReceived2(header.getDestUserID(), senderUID, blob.getInformationType(), blobAndRelateString.getMsg(), blobAndRelateString.getTag());
                        }
                    }
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void register(MessageBus messageBus) {
        super.register(messageBus);
        messageBus.registerAction(MessageType.GROUP_MENBER_OFFLINE_NOTIFY.getType(), this);
        messageBus.registerAction(MessageType.GROUP_MENBER_ONLINE_NOTIFY.getType(), this);
        messageBus.registerAction(MessageType.REQ_OR_NOTIFY_BROADCAST.getType(), this);
        messageBus.registerAction(MessageType.REQ_OR_NOTIFY_BROADCAST_BLOB.getType(), this);
    }

    @Override
    public GroupMates getGroupMembers(String groupID) throws ResponseTimeoutException {
        int messageID = IdGenerator.generateMessageId();
        GroupMembersRequestMessage req = new GroupMembersRequestMessage(getUIDMaxLen(), messageID, getCurrentUserId(), groupID);

        PendingPacket packet = new PendingPacket(req, new MembersOnlineMessage());

        // Blocks for the MembersOnlineMessage reply, then copies its offline and online lists into
        // a single GroupMates.
        MembersOnlineMessage resp = (MembersOnlineMessage) this.sendPackteSync(packet);


        GroupMates mates = new GroupMates();
        mates.setOfflineMates(resp.getMembersOffline());
        mates.setOnlineMates(resp.getMembersOnline());

        return mates;
    }

    @Override
    public void broadcast(String groupID, int informationType, byte[] content, ActionTypeOnChannelIsBusy sendActionWhenChannelIsBusy) {
        int messageID = IdGenerator.generateMessageId();
        BroadcastMessage req = new BroadcastMessage(getUIDMaxLen(), messageID, getCurrentUserId(), sendActionWhenChannelIsBusy, content, groupID, informationType);
        PendingPacket packet = new PendingPacket(req, null);

        // The busy-channel action is stored in the message and also picks the send form: CONTINUE
        // uses plain sendPackte, and any other value passes false.
        if (sendActionWhenChannelIsBusy.equals(ActionTypeOnChannelIsBusy.CONTINUE))
            this.sendPackte(packet);
        else
            this.sendPackte(packet, false);
    }

    @Override
    public void broadcastBlob(String groupID, int informationType, byte[] blobContent, String tag, int fragmentSize, ActionTypeOnChannelIsBusy sendActionWhenChannelIsBusy) {
        // Null or empty content sends nothing; a null group ID is replaced by Consts.SYSTEM_ID.
        if (blobContent == null || blobContent.length == 0) {
            return;
        }
        if (groupID == null)
            groupID = Consts.SYSTEM_ID;
        // The tag is serialized together with the content before splitting, so the fragments carry
        // the tagged form and the receiver decodes TaggedBytes only after joining them.
        blobContent = ByteBufUtil.getBytes(new TaggedBytes(blobContent, tag).serialize());

        // Ceiling division of the tagged length: 10,000 bytes with fragmentSize 4,096 gives 2,
        // plus 1 for the 1,808-byte remainder, so 3 fragments. A fragmentSize of zero throws
        // ArithmeticException.
        int fragmentCount = blobContent.length / fragmentSize; //分成几块来发送
        if (blobContent.length % fragmentSize > 0) {
            fragmentCount = fragmentCount + 1;
        }

        // One blob ID shared by every fragment lets the receiver group them, while each fragment
        // still gets its own message ID.
        int blobID = IdGenerator.generateBlobId();
        for (int i = 0; i < fragmentCount; i++) {
            int startIndex = i * fragmentSize; //每段数据的起始索引
            // The last fragment stops at the array end; in the example, fragment 2 spans bytes
            // 8,192 to 10,000.
            int endIndex = (i + 1) * fragmentSize > blobContent.length ? blobContent.length : ((i + 1) * fragmentSize);
            int length = endIndex - startIndex;
            byte[] fragmentData = new byte[length];
            System.arraycopy(blobContent, startIndex, fragmentData, 0, length);
            boolean isLast = i == fragmentCount - 1; //是最后一个数据块
            BlobFragmentMessage message = new BlobFragmentMessage(getUIDMaxLen(), IdGenerator.generateMessageId(), getCurrentUserId(), groupID, informationType, blobID, fragmentData, i, isLast, groupID);
            // Each header is set to the blob code, the same code the receiving side binds in
            // register.
            message.getHeader().setMessageType(MessageType.REQ_OR_NOTIFY_BROADCAST_BLOB.getType());

            //发送事件通知
            PendingPacket packet = new PendingPacket(message, null);
            this.sendPackte(packet);
        }
    }
}
