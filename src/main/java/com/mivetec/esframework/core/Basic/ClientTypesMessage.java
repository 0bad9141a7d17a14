/*
 * Decodes an incoming list of client types: a body-length int, a count, then that many ints, each
 * mapped to a ClientType by its enum position.
 */
package com.mivetec.esframework.core.Basic;

import com.mivetec.esframework.core.ClientType;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class ClientTypesMessage implements IncomingMessage {

    private MessageHeader header;
    private int bodyLength;
    /**
     * Null until deserialize runs; each call replaces it with a new list.
     */
    public List<ClientType> clientTypes;

    /**
     * Layout: body length, count, then count client-type ints. A count of zero or less gives an
     * empty list.
     */
    @Override
    public void deserialize(ByteBuf buffer) throws IOException {
        this.bodyLength = buffer.readInt();
        int listCount = buffer.readInt();
        this.clientTypes = new ArrayList<ClientType>();
        for (int i = 0; i < listCount; i++)
            this.clientTypes.add(readClientType(buffer));
    }

    /**
     * Maps an int to the ClientType with that ordinal, so 0 gives the first constant; a value
     * outside 0 to values().length - 1 throws IOException, which ends the read of the whole list.
     */
    private static ClientType readClientType(ByteBuf buffer) throws IOException {
        int index = buffer.readInt();
        ClientType[] types = ClientType.values();
        if (index < 0 || index >= types.length) {
            throw new IOException("Invalid client type: " + index);
        }
        return types[index];
    }

    public int getBodyLen() {
        return bodyLength;
    }

    public void setBodyLen(int bodyLen) {
        this.bodyLength = bodyLen;
    }

    @Override
    public MessageHeader getHeader() {
        return header;
    }

    @Override
    public void setHeader(MessageHeader header) {
        this.header = header;
    }
}
