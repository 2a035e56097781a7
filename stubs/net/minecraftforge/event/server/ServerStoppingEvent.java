// Stand-in for Forge's ServerStoppingEvent (see README: stubs/).
package net.minecraftforge.event.server;

import net.minecraftforge.eventbus.api.Event;

public class ServerStoppingEvent extends Event {}
