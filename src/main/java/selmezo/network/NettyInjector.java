/*
 * Adds a handler to the Netty pipeline of each listening channel in the server's connection
 * listener, which is read through reflection. It also owns the per-player rate tracker that
 * getChannelTracker exposes. inject does nothing when the listener does not exist yet, and it logs
 * any failure as a warning instead of throwing.
 */
package selmezo.network;

import selmezo.SelmeZo;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerConnectionListener;

public class NettyInjector {
    private final MinecraftServer server;
    private final ModChannelTracker channelTracker = new ModChannelTracker();

    public NettyInjector(MinecraftServer server) {
        this.server = server;
    }

    public ModChannelTracker getChannelTracker() { return channelTracker; }

    public void inject() {
        var connection = server.m_129919_();
        if (connection == null) return;
        try {
            // The list is private, hence getDeclaredField and setAccessible; a missing field or
            // denied access lands in the catch below.
            Field channelsField = ServerConnectionListener.class.getDeclaredField("channels");
            channelsField.setAccessible(true);
            var channels = (List<ChannelFuture>) channelsField.get(connection);
            for (var channel : channels) {
                var pipeline = channel.channel().pipeline();
                // addBefore throws if no "packet_handler" exists or "selmezo_injector" is already
                // present, so a second inject fails; channels handled before a throw keep their
                // handler.
                pipeline.addBefore("packet_handler", "selmezo_injector", new BeansChannelHandler());
            }
            SelmeZo.LOGGER.info("Netty pipeline injected");
        } catch (Exception e) {
            SelmeZo.LOGGER.warn("Netty injection failed (non-critical): {}", e.getMessage());
        }
    }

    // Pass-through handler: forwards all inbound and outbound traffic unchanged
    private static class BeansChannelHandler extends ChannelDuplexHandler {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            super.channelRead(ctx, msg);
        }

        @Override
        public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
            super.write(ctx, msg, promise);
        }
    }
}
