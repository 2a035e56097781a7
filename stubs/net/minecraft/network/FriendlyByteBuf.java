// Stand-in for Minecraft 1.19.2's FriendlyByteBuf (see README: stubs/): a Netty buffer with the protocol's length-prefixed
// UTF-8 strings (VarInt length, then the bytes).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

public class FriendlyByteBuf {
    private final ByteBuf buf;

    public FriendlyByteBuf(ByteBuf buf) { this.buf = buf; }

    /** Reads a string of at most maxLength characters. */
    public String m_130136_(int maxLength) {
        int bytes = readVarInt();
        if (bytes > maxLength * 3 || bytes < 0) throw new IllegalArgumentException("String too long: " + bytes + " bytes");
        String s = buf.readCharSequence(bytes, StandardCharsets.UTF_8).toString();
        if (s.length() > maxLength) throw new IllegalArgumentException("String too long: " + s.length() + " characters");
        return s;
    }

    public FriendlyByteBuf writeUtf(String s) {
        // No length cap here; Minecraft's writeUtf throws past 32767 characters.
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        buf.writeBytes(bytes);
        return this;
    }

    private int readVarInt() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = buf.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IllegalArgumentException("VarInt too big");
    }

    private void writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
    }
}
