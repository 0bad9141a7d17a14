/*
 * Thread that routes frames between the network side and the feature handlers through two queues.
 * Outgoing packets go into sendQueue and are pulled by tackPacket. Received buffers go into
 * receiveQueue, where run() parses each header, publishes notification types to handlers
 * registered with registerAction (or to the subclass's dispatcherMessage when none is registered),
 * and pairs every other frame with the waiting synchronous request that has the same message ID.
 * initialize must come first, since run reads the user ID length from config and sendMessageSync
 * reads the timeout from it.
 */
package com.mivetec.esframework.core.Basic;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/*
 * 消息总线，publish/consume模式进行消息通知，
 * 所有输入输出消息都会被消息总线转发
 */

abstract class MessageBus extends Thread {
    // <editor-fold defaultstate="collapsed" desc="成员变量">

    protected BlockingQueue<PendingPacket> sendQueue = new LinkedBlockingQueue<PendingPacket>();

    protected BlockingQueue<ByteBuf> receiveQueue = new LinkedBlockingQueue<ByteBuf>();
    /**
     * Keyed by message ID. sendMessageSync adds an entry before sending, and run() removes it once
     * a frame with that ID arrives, whether or not it parses; sendMessageSync removes it on timeout.
     */
    protected Map<Integer, PendingPacket> pendingPackets = new ConcurrentHashMap<Integer, PendingPacket>();

    /**
     * Clearing this stops the loop, but it is only checked between frames, so a thread blocked in
     * take stays there until a buffer arrives or the thread is interrupted.
     */
    protected boolean running = true;

    /**
     * Maps each message type to its handlers; a handler appears at most once per type, and list
     * order is the order in which handlers receive a notification.
     */
    protected Map<Short, List<BaseOutter>> actionListeners = new HashMap<Short, List<BaseOutter>>();

    // </editor-fold>
    private ClientConfig config;
    private Logger logger = Logger.getLogger(MessageBus.class);

    public void initialize(ClientConfig config) {
        this.config = config;
    }

    /*
     * 向某类消息注册接口（订阅）
     */
    public void registerAction(short action, BaseOutter outter) {
        // Creates the list on the first registration for a type; registering the same handler
        // twice for a type is ignored.
        List<BaseOutter> list = actionListeners.get(action);
        if (list == null) {
            list = new ArrayList<BaseOutter>();
            actionListeners.put(action, list);
        }

        if (!list.contains(outter)) {
            list.add(outter);
        }
    }

    public void run() {
        while (running) {
            try {
                ByteBuf buffer = receiveQueue.take();
                // A fresh header is built per frame; deserialize leaves the buffer positioned at
                // the body for handlers and responses.
                MessageHeader header = new MessageHeader(config.getMaxLengthOfUserId());
                header.deserialize(buffer);
                if (isNotify(header)) {

                    //查找接口进行消息通知(发布)
                    List<BaseOutter> outList = actionListeners.get(header.getMessageType());
                    if (outList != null) {
                        // The mark sits at the start of the body, so each reset returns there.
                        buffer.markReaderIndex();
                        for (BaseOutter out : outList) {
                            out.onAction(header, buffer);
                            buffer.resetReaderIndex();//如果有多个接口都需要处理，重置位置标记
                        }
                    } else {
                        //没有注册接口时交给子类分发
                        dispatcherMessage(header, buffer);
                    }
                } else {
                    // Replies with no pending entry, such as those arriving after a timeout, are
                    // dropped without notice.
                    PendingPacket packet = pendingPackets.get(header.getMessageID());
                    if (packet != null) {
                        try {
                            // The response object the caller supplied is filled in place and then
                            // put into its one-slot queue, which wakes the waiting
                            // sendMessageSync; if parsing fails, the caller is left to time out.
                            packet.getResponse().setHeader(header);
                            packet.getResponse().deserialize(buffer);
                            packet.responseQueue.put(packet.getResponse());
                        } catch (Exception ee) {
                            logger.error("unreadable response " + header.getMessageID() + ": " + ee.getMessage());
                        } finally {
                            pendingPackets.remove(header.getMessageID());
                        }
                    }
                }

            } catch (Exception e) {
                // Any failure is logged, and the loop moves on to the next frame.
                e.printStackTrace();
                logger.error("error" + e.getMessage());
            }
        }
    }

    //标识哪些消息是通知消息，其余为响应消息
    private HashSet<Short> notifyTypes = new HashSet<Short>(Arrays.asList(
            MessageType.BE_FORCED_OUT_NOTIFY.getType(),
            MessageType.BE_KICKED_OUT_NOTIFY.getType(),
            MessageType.FRIEND_ONLINE_NOTIFY.getType(),
            MessageType.DeviceOnOfflineNotify.getType(),
            MessageType.GROUP_MENBER_OFFLINE_NOTIFY.getType(),
            MessageType.GROUP_MENBER_ONLINE_NOTIFY.getType(),
            MessageType.REQ_OR_NOTIFY_BROADCAST.getType(),
            MessageType.REQ_OR_NOTIFY_BROADCAST_BLOB.getType(),
            MessageType.BlobInformation.getType(),
            MessageType.BlobByRapidEngine.getType(),
            MessageType.BlobByRapidEngineNeedEcho.getType(),
            MessageType.BlobByRapidEngineEchoNotify.getType(),
            MessageType.QUERY_SYNC.getType(),
            MessageType.ACK_REQ.getType(),
            MessageType.NORMAL_MESSAGE_SYNC.getType(),
            MessageType.REQ_PING.getType(),
            MessageType.NORMAL_MESSAGE_ASYNC.getType(),
            MessageType.FILE_BeginSendFile.getType(),
            MessageType.FILE_REJECT_OR_ACCEPT_REQ.getType(),
            MessageType.FILE_PACKAGE.getType(),
            MessageType.FILE_CANCEL_SEND.getType(),
            MessageType.FILE_CANCEL_RECEIVE.getType(),
            MessageType.FILE_AnswerOnOtherDeviceNotify.getType(),
            MessageType.CONTACT_ONLINE.getType(),
            MessageType.CONTACT_OFFLINE.getType(),
            MessageType.CONTACT_BROADCAST_BLOB.getType(),
            MessageType.CONTACT_BroadcastByServer.getType(),
            DynamicGroupMessageTypeRoom.SomeoneJoinGroupNotify,
            DynamicGroupMessageTypeRoom.SomeoneQuitGroupNotify,
            DynamicGroupMessageTypeRoom.SomeonePullIntoGroupNotify,
            DynamicGroupMessageTypeRoom.SomeoneRemoveFromGroupNotify,
            DynamicGroupMessageTypeRoom.PullIntoGroupNotify,
            DynamicGroupMessageTypeRoom.RemoveFromGroupNotify,
            DynamicGroupMessageTypeRoom.GroupmateOfflineNotify,
            DynamicGroupMessageTypeRoom.GroupmateOnlineNotify,
            DynamicGroupMessageTypeRoom.InvitedJoinGroupNotify,
            DynamicGroupMessageTypeRoom.GroupTagChangedNotify,
            DynamicGroupMessageTypeRoom.Broadcast));


    /**
     * Types in notifyTypes are published to handlers; any other type, including unknown ones, is
     * treated as a reply to a pending request.
     */
    protected boolean isNotify(MessageHeader header) {
        return notifyTypes.contains(header.getMessageType());
    }

    // 由子类实现分发处理

    protected abstract void dispatcherMessage(MessageHeader header, ByteBuf byteBuf) throws Exception;

    /**
     * The queue is unbounded, so put returns at once; if the thread is interrupted, the packet is
     * not queued and the caller is not told.
     */
    public void sendMessage(PendingPacket packet) {
        try {
            sendQueue.put(packet);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * With wait false, the packet is discarded whenever any packet is already queued; with wait
     * true, it behaves like sendMessage(packet).
     */
    public void sendMessage(PendingPacket packet, boolean wait) {
        try {
            if (!wait && sendQueue.size() >= 1) {
                logger.info("channel is busy discard message");
            } else {
                sendQueue.put(packet);
            }
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    public IncomingMessage sendMessageSync(PendingPacket packet) throws ResponseTimeoutException {
        try {
            // The reply slot and the pending entry are set up before the packet is queued, so a
            // reply that arrives immediately still finds its waiter.
            packet.responseQueue = new ArrayBlockingQueue<IncomingMessage>(1);
            addPeedingPacket(packet);
            sendQueue.put(packet);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
            return null;
        }
        try {
            // Waits up to getMessageTimeOut() seconds, so a value of 10 gives a 10-second wait. On
            // timeout the entry is removed, so a late reply is ignored, and
            // ResponseTimeoutException is thrown.
            IncomingMessage resp = packet.responseQueue.poll(config.getMessageTimeOut(), TimeUnit.SECONDS);
            if (resp == null) {
                pendingPackets.remove(packet.getRequest().getHeader().getMessageID());
                throw new ResponseTimeoutException();
            }
            return resp;
        } catch (InterruptedException e) {
            // Both interrupt paths return null without throwing; this one leaves the pending entry
            // in place until a reply with that ID arrives.
            e.printStackTrace();
        }
        return null;
    }

    public void receiveMessage(ByteBuf byteBuf) {
        try {
            receiveQueue.put(byteBuf);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    public void addPeedingPacket(PendingPacket packet) {
        // A second packet with the same message ID replaces the first, whose caller then can only
        // time out.
        pendingPackets.put(packet.getRequest().getHeader().getMessageID(), packet);
    }

    /**
     * Blocks until a packet is queued, and returns null if the waiting thread is interrupted.
     */
    public PendingPacket tackPacket() {
        try {
            return sendQueue.take();
        } catch (InterruptedException e) {
            return null;
        }
    }

    public abstract void postAction(int actionType);

    /**
     * True while any packet is waiting, the same test sendMessage uses to drop packets sent
     * without waiting.
     */
    public boolean channelIsBusy() {
        return sendQueue.size() >= 1;
    }

}
