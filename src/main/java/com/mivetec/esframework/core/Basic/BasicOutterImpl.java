/*
 * Implements the basic client operations over the engine's message bus. Queries for the own public
 * address, online devices, online users and one user's online status go through sendPackteSync and
 * block until the matching reply arrives or the wait times out. Heartbeat and kick-out are
 * fire-and-forget. It also handles the four notification types that register subscribes it to: it
 * answers server pings, closes the engine when forced or kicked out, and reports device
 * online/offline changes to a single listener.
 */
package com.mivetec.esframework.core.Basic;

import com.mivetec.esframework.common.AgileIPE;
import com.mivetec.esframework.common.Consts;
import com.mivetec.esframework.core.BasicEventListener;
import com.mivetec.esframework.core.ClientType;
import com.mivetec.esframework.core.IBasicOutter;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

class BasicOutterImpl extends BaseOutter implements IBasicOutter {

    /**
     * Only one listener is kept; each addBasicEventListener call replaces the previous one, and
     * null turns event callbacks off.
     */
    private BasicEventListener listener;

    @Override
    public void addBasicEventListener(BasicEventListener basicEventListener) {
        listener = basicEventListener;

    }

    public BasicOutterImpl(RapidPassiveEngine engine) {
        super(engine);
    }

    @Override
    public void onAction(MessageHeader header, ByteBuf byteBuf) {
        // Any exception while handling a frame is printed and swallowed, so it never reaches the
        // bus loop.
        try {
            super.onAction(header, byteBuf);
            MessageType type = MessageType.getMessageTypeByCode(header.getMessageType());
            switch (type) {
                case REQ_PING:
                    // The ack swaps the incoming sender and destination so it goes back to whoever
                    // pinged, and it reuses the ping's message ID; the null response object means
                    // no reply is awaited.
                    String targetUserID = header.getUserID();
                    String userID = header.getDestUserID();
                    int messageID = header.getMessageID();
                    PingAckMessage pingAck = new PingAckMessage(this.getUIDMaxLen(), messageID, userID, targetUserID);
                    sendPackte(new PendingPacket(pingAck, null));
                    break;
                case BE_FORCED_OUT_NOTIFY:
                    // The engine is closed before the listener is told, so the callback runs with
                    // the engine already closed.
                    engine.close();
                    if (listener != null)
                        listener.beingPushedOut();
                    break;
                case BE_KICKED_OUT_NOTIFY:

                    engine.close();
                    if (listener != null)
                        listener.beingKickedOut();
                    break;
                case DeviceOnOfflineNotify:
                    // The body is read from where the bus left the buffer, right after the header;
                    // enabled chooses between the online and offline callbacks.
                    ClientStatusMessage contract = new ClientStatusMessage();
                    contract.deserialize(byteBuf);
                    contract.setHeader(header);
                    if (listener != null) {
                        if (contract.enabled)
                            listener.myDeviceOnline(contract.clientType);
                        else
                            listener.myDeviceOffline(contract.clientType);
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void register(MessageBus bus) {
        super.register(bus);

        // All four types are also in MessageBus's notify set; a type missing from it would be
        // treated as a reply and never reach onAction.
        bus.registerAction(MessageType.BE_FORCED_OUT_NOTIFY
                .getType(), this);
        bus.registerAction(MessageType.BE_KICKED_OUT_NOTIFY
                .getType(), this);
        bus.registerAction(MessageType.REQ_PING
                .getType(), this);
        bus.registerAction(MessageType.DeviceOnOfflineNotify
                .getType(), this);
    }

    @Override
    public AgileIPE getMyIPE() throws ResponseTimeoutException {
        //获取自己的外网ip
        MyIpRequest req = new MyIpRequest(this.getUIDMaxLen(), IdGenerator.generateMessageId(), this.getCurrentUserId());
        // The bus fills this same ConnectInfo object and hands it back, which is why the cast
        // below holds; an interrupted wait yields null.
        PendingPacket packet = new PendingPacket(req, new ConnectInfo());
        IncomingMessage respRecord = this.sendPackteSync(packet);
        if (respRecord != null) {
            ConnectInfo resp = (ConnectInfo) respRecord;
            AgileIPE addr = new AgileIPE();
            addr.setIp(resp.getIp());
            addr.setPort(resp.getPort());
            return addr;
        }
        return null;
    }

    @Override
    public List<ClientType> getMyOnlineDevice() {
        //获取自己的在线客户端类型
        GetMyOnlineDeviceRequest req = new GetMyOnlineDeviceRequest(this.getUIDMaxLen(), IdGenerator.generateMessageId(), this.getCurrentUserId());
        // Returns null rather than an empty list when no reply object comes back.
        PendingPacket packet = new PendingPacket(req, new ClientTypesMessage());
        IncomingMessage respRecord = this.sendPackteSync(packet);

        if (respRecord != null) {
            ClientTypesMessage resp = (ClientTypesMessage) respRecord;
            return resp.clientTypes;
        }
        return null;
    }

    @Override
    public List<String> getAllOnlineUsers() throws ResponseTimeoutException {

        OnlineUsersRequest req = new OnlineUsersRequest(this.getUIDMaxLen(), IdGenerator.generateMessageId(), this.getCurrentUserId());
        PendingPacket packet = new PendingPacket(req, new UserListReplyMessage());
        IncomingMessage respRecord = this.sendPackteSync(packet);
        if (respRecord != null) {
            UserListReplyMessage resp = (UserListReplyMessage) respRecord;
            return resp.getUserList();
        }
        // Unlike getMyOnlineDevice, a missing reply gives an empty list, never null.
        return new ArrayList<String>();
    }

    @Override
    public boolean isUserOnline(String userID) throws ResponseTimeoutException {
        UserOnlineRequest req = new UserOnlineRequest(this.getUIDMaxLen(), IdGenerator.generateMessageId(), this.getCurrentUserId(), userID);
        PendingPacket packet = new PendingPacket(req, new OnlineStatusMessage());
        IncomingMessage record = this.sendPackteSync(packet);
        if (record == null)
            return false;
        OnlineStatusMessage resp = (OnlineStatusMessage) record;
        // Only an online value of exactly 1 counts as online; a missing reply counts as offline.
        return resp.getOnline() == 1;
    }

    @Override
    public void sendHeartBeatMessage() {
        HeartBeatRequest req = new HeartBeatRequest(this.getUIDMaxLen(), IdGenerator.generateMessageId(), this.getCurrentUserId());
        PendingPacket packet = new PendingPacket(req, null);
        // With wait false, the heartbeat is dropped rather than queued when any packet is already
        // waiting to be sent.
        this.sendPackte(packet, false);

    }

    @Override
    public int ping() throws ResponseTimeoutException {
        // Measures wall-clock milliseconds around the blocking send. A timeout throws before any
        // timing is returned, and an elapsed time at or above Consts.OVERTIME returns -1. For
        // example, a reply after 35 ms returns 35 whenever OVERTIME exceeds 35.
        long pingStart = System.currentTimeMillis();
        PingMessage req = new PingMessage(this.getUIDMaxLen(), IdGenerator.generateMessageId(), this.getCurrentUserId());
        PendingPacket packet = new PendingPacket(req, new ReadyMessage());
        sendPackteSync(packet);
        long pingFinish = System.currentTimeMillis();
        int interval = (int) (pingFinish - pingStart);
        if (interval < Consts.OVERTIME)
            return interval;
        else
            return -1;
    }

    @Override
    public int ping(String targetUserID) throws ResponseTimeoutException {
        // Uses the same timing as ping(), but the request also carries targetUserID.
        long pingStart = System.currentTimeMillis();
        PingMessage req = new PingMessage(this.getUIDMaxLen(), IdGenerator.generateMessageId(), this.getCurrentUserId(), targetUserID);
        PendingPacket packet = new PendingPacket(req, new ReadyMessage());
        sendPackteSync(packet);
        long pingFinish = System.currentTimeMillis();
        int interval = (int) (pingFinish - pingStart);
        if (interval < Consts.OVERTIME)
            return interval;
        else
            return -1;
    }

    @Override
    public void kickOut(String targetUserID) {
        KickOutRequest req = new KickOutRequest(this.getUIDMaxLen(), IdGenerator.generateMessageId(), this.getCurrentUserId(), targetUserID);
        // No response object is given, and the call returns once the packet is queued.
        PendingPacket packet = new PendingPacket(req, null);
        this.sendPackte(packet);
    }

}
