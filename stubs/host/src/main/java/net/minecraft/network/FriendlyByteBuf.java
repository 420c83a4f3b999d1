/* Stand-in for Minecraft's packet buffer: a ByteBuf over another ByteBuf. */
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.DuplicatedByteBuf;
import io.netty.buffer.Unpooled;

import net.minecraft.network.codec.StreamCodec;

@SuppressWarnings("deprecation")
public class FriendlyByteBuf extends DuplicatedByteBuf {

    public FriendlyByteBuf(ByteBuf source) {
        super(source);
    }

    /** Host side: {@code value} written with {@code codec}, as it goes on the wire. */
    public static <V> byte[] encode(StreamCodec<? super FriendlyByteBuf, V> codec, V value) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        codec.encode(buf, value);
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        return bytes;
    }

    /** Host side: {@code bytes} read with {@code codec}. */
    public static <V> V decode(StreamCodec<? super FriendlyByteBuf, V> codec, byte[] bytes) {
        return codec.decode(new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes)));
    }
}
