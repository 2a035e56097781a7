// Stand-in for SpongePowered Mixin's @At (see README: stubs/); the stand-in runtime injects at HEAD only.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface At {
    String value();
}
