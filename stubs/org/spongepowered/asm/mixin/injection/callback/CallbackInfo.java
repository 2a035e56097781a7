// Stand-in for SpongePowered Mixin's CallbackInfo (see README: stubs/).
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfo {
    private final String name;
    private final boolean cancellable;
    private boolean cancelled;

    public CallbackInfo(String name, boolean cancellable) { this.name = name; this.cancellable = cancellable; }

    /** Skips the rest of the target method; only an injector declared cancellable may. */
    public void cancel() {
        if (!cancellable) throw new IllegalStateException("The call " + name + " is not cancellable");
        cancelled = true;
    }

    public boolean isCancelled() { return cancelled; }
}
