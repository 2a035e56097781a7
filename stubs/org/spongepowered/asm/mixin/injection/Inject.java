// Stand-in for SpongePowered Mixin's @Inject (see README: stubs/).
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Inject {
    /** Target methods: a name, optionally followed by its descriptor. */
    String[] method();

    At[] at();

    boolean cancellable() default false;
}
