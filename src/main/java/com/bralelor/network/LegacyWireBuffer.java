/*
 * Adapts a netty ByteBuf to IntegrityProtocol.Wire by forwarding each call, so reads and writes
 * advance the buffer's own reader and writer indexes. Ints and longs use ByteBuf's big-endian
 * encoding, and readBytes fills the whole array it is given.
 */
package com.bralelor.network;

import com.bralelor.shared.protocol.IntegrityProtocol;

import io.netty.buffer.ByteBuf;

/** Lets IntegrityProtocol read and write a netty buffer; reading past its end throws IndexOutOfBoundsException. */
public final class LegacyWireBuffer implements IntegrityProtocol.Wire {
    private final ByteBuf buffer;

    public LegacyWireBuffer(ByteBuf buffer) { this.buffer = buffer; }

    public void writeInt(int value) { buffer.writeInt(value); }
    public int readInt() { return buffer.readInt(); }
    public void writeLong(long value) { buffer.writeLong(value); }
    public long readLong() { return buffer.readLong(); }
    public void writeBytes(byte[] bytes) { buffer.writeBytes(bytes); }
    public void readBytes(byte[] into) { buffer.readBytes(into); }
    /**
     * This is the count between the reader and writer index; a caller can check it before reading
     * to avoid the IndexOutOfBoundsException.
     */
    public int readableBytes() { return buffer.readableBytes(); }
}
