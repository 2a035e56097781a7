// Stand-in for Minecraft 1.19.2's ServerConnectionListener (see README: stubs/): the stand-in server listens on no port, so
// its channel list stays empty.
package net.minecraft.server.network;

import io.netty.channel.ChannelFuture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ServerConnectionListener {
    private final List<ChannelFuture> channels = Collections.synchronizedList(new ArrayList<>());
}
