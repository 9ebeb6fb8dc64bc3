/*
 * The static split method numbers the frames 0 to count-1 under one random transfer id, while each
 * instance reassembles a single transfer at a time. The first valid frame fixes the id, count and
 * length and starts the deadline. Later frames must match these, may arrive in any order, and are
 * copied to index times CHUNK. Once every frame has arrived the buffer is handed out and the
 * instance is free for a new transfer; expire abandons a stalled one.
 */
package com.bralelor.shared.protocol;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Splits a manifest into frames and puts them back together on the server. A frame is a 20-byte header
 * (magic, transfer id, index, count, total length) followed by up to 24,000 bytes of the payload.
 */
public final class FragmentTransport {
    private static final int MAGIC = 0x4153_4652;
    /**
     * A maximum-size manifest of 2,097,152 bytes splits into 88 frames: 87 full ones and one of
     * 9,152 bytes.
     */
    public static final int HEADER = 20, CHUNK = 24000;

    private int transferId, count;
    private byte[] payload;
    private boolean[] received;
    private int receivedCount;
    private long deadline;

    public static List<byte[]> split(byte[] payload) {
        if (payload.length > IntegrityProtocol.MAX_MANIFEST) throw new IllegalArgumentException("Manifest exceeds transport bound");
        // The random id lets the receiver reject frames that belong to another transfer.
        int id = ThreadLocalRandom.current().nextInt(), count = frames(payload.length);
        List<byte[]> frames = new ArrayList<byte[]>(count);
        for (int index = 0; index < count; index++) {
            // For example, a 50,000-byte payload gives three frames of 24,000, 24,000 and 2,000
            // bytes.
            int offset = index * CHUNK, length = Math.min(CHUNK, payload.length - offset);
            ByteBuffer frame = ByteBuffer.allocate(HEADER + length);
            frame.putInt(MAGIC).putInt(id).putInt(index).putInt(count).putInt(payload.length).put(payload, offset, length);
            frames.add(frame.array());
        }
        return frames;
    }

    /** Returns the whole payload once its last frame arrives, else null; throws IllegalArgumentException for a frame that doesn't fit. */
    public byte[] accept(byte[] frame, long nowMillis, long timeoutMillis) {
        if (frame == null || frame.length < HEADER || frame.length > HEADER + CHUNK) throw new IllegalArgumentException("Invalid frame size");
        ByteBuffer in = ByteBuffer.wrap(frame);
        int magic = in.getInt(), id = in.getInt(), index = in.getInt(), frameCount = in.getInt(), total = in.getInt();
        if (magic != MAGIC) throw new IllegalArgumentException("Invalid frame header");
        if (total < 0 || total > IntegrityProtocol.MAX_MANIFEST) throw new IllegalArgumentException("Frame total exceeds transport bound");
        // Checking the count and each frame's length against total means a frame's data always
        // fits its slot in the buffer.
        if (frameCount != frames(total)) throw new IllegalArgumentException("Inconsistent frame count");
        if (index < 0 || index >= frameCount) throw new IllegalArgumentException("Frame index out of range");
        // For example, with a total of 50,000, index 2 must carry exactly 2,000 bytes.
        if (frame.length - HEADER != Math.min(CHUNK, total - index * CHUNK)) throw new IllegalArgumentException("Frame length does not match total");
        if (payload == null) {
            transferId = id; count = frameCount; payload = new byte[total]; received = new boolean[frameCount];
            receivedCount = 0; deadline = nowMillis + timeoutMillis;
        } else if (id != transferId || frameCount != count || total != payload.length) {
            throw new IllegalArgumentException("Frame of another transfer");
        }
        // Repeats are rejected, so receivedCount counts distinct indices, and reaching count means
        // every slot was filled.
        if (received[index]) throw new IllegalArgumentException("Repeated frame index");
        received[index] = true;
        System.arraycopy(frame, HEADER, payload, index * CHUNK, frame.length - HEADER);
        // An empty payload has count 1, so its single zero-byte frame completes the transfer at
        // once.
        if (++receivedCount < count) return null;
        byte[] complete = payload;
        // Clearing payload makes the next frame start a fresh transfer.
        payload = null; received = null;
        return complete;
    }

    /** Drops the transfer in progress once its deadline has passed. */
    public void expire(long nowMillis) {
        // After expiry, a late frame of the dropped transfer starts a new transfer instead of
        // failing as foreign.
        if (payload != null && nowMillis > deadline) { payload = null; received = null; }
    }

    public boolean pending() { return payload != null; }

    /**
     * An empty payload still takes one frame, so count is never zero.
     */
    private static int frames(int total) { return total == 0 ? 1 : (total + CHUNK - 1) / CHUNK; }
}
