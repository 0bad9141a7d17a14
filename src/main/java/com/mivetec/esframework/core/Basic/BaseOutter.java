/*
 * Base for feature handlers that reach the message bus and config through the engine they hold.
 * Subclasses send packets either asynchronously, with an option to drop them when the queue is
 * busy, or synchronously. They override register to subscribe to message types and onAction to
 * handle them.
 */
package com.mivetec.esframework.core.Basic;

import io.netty.buffer.ByteBuf;

abstract class BaseOutter {

    public BaseOutter(RapidPassiveEngine engine) {
        this.engine = engine;
    }

    protected RapidPassiveEngine engine;

    protected void sendPackte(PendingPacket packet) {
        engine.getMsgBus().sendMessage(packet);
    }

    protected int generateMessageId() {
        return IdGenerator.generateMessageId();
    }

    protected IncomingMessage sendPackteSync(PendingPacket packet) throws ResponseTimeoutException {
        return engine.getMsgBus().sendMessageSync(packet);
    }

    protected void sendPackte(PendingPacket packet, boolean wait) {
        engine.getMsgBus().sendMessage(packet, wait);
    }

    protected byte getUIDMaxLen() {
        return engine.getConfig().getMaxLengthOfUserId();
    }

    protected String getCurrentUserId() {
        return engine.getConfig().getCurrentLoginId();
    }

    /**
     * Does nothing by default; the bus calls it with the buffer positioned just after the header.
     */
    public void onAction(MessageHeader header, ByteBuf byteBuf) {

    }

    public void register(MessageBus bus) {

    }
}
