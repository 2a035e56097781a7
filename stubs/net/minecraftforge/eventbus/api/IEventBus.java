// Stand-in for Forge's IEventBus (see README: stubs/).
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** The event type is read from the consumer's own type argument. */
    <T extends Event> void addListener(Consumer<T> consumer);

    /** Subscribes every @SubscribeEvent method of target, each to the type of its one parameter. */
    void register(Object target);

    /** Hands event to every listener of its type or a supertype; false, as nothing is cancelled. */
    boolean post(Event event);
}
