// Stand-in for SpongePowered Mixin's Mixins (see README: stubs/), with the small runtime the stand-in server uses in place of
// bytecode weaving: addConfiguration() reads a mixin config and, for each mixin class, makes a
// concrete subclass (with Byte Buddy) to instantiate; apply() gives a target object its mixin
// instances; Applied.inject() runs their @Inject handlers for a method, as at its HEAD.
package org.spongepowered.asm.mixin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.bytebuddy.ByteBuddy;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Mixins {
    private static final Map<Class<?>, List<Class<?>>> MIXINS = new ConcurrentHashMap<>();

    private Mixins() {}

    public static void addConfiguration(String configFile) {
        try (InputStream in = Mixins.class.getClassLoader().getResourceAsStream(configFile)) {
            if (in == null) throw new IllegalArgumentException("Mixin config " + configFile + " not found");
            JsonObject config = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            String pkg = config.get("package").getAsString();
            // Real mixin configs may also list client mixins; only these two arrays are read here.
            for (String side : List.of("mixins", "server")) {
                if (!config.has(side)) continue;
                for (JsonElement name : config.getAsJsonArray(side)) {
                    Class<?> mixin = Class.forName(pkg + "." + name.getAsString());
                    Class<?> concrete = new ByteBuddy().subclass(mixin).make()
                            .load(mixin.getClassLoader(), ClassLoadingStrategy.Default.WRAPPER).getLoaded();
                    for (Class<?> target : mixin.getAnnotation(Mixin.class).value()) {
                        MIXINS.computeIfAbsent(target, t -> new CopyOnWriteArrayList<>()).add(concrete);
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot apply mixin config " + configFile, e);
        }
    }

    /** New instances of the mixins that target the class of target. */
    public static Applied apply(Object target) {
        List<Object> instances = new ArrayList<>();
        // Real mixins rewrite the target class, so every instance and subclass gets them; here
        // only objects passed to apply() whose class is exactly a target do.
        for (Class<?> concrete : MIXINS.getOrDefault(target.getClass(), List.of())) {
            try {
                instances.add(concrete.getConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot apply mixin " + concrete.getSuperclass().getName(), e);
            }
        }
        return new Applied(target, instances);
    }

    public static final class Applied {
        private final Object target;
        private final List<Object> instances;

        private Applied(Object target, List<Object> instances) { this.target = target; this.instances = instances; }

        /** Runs every handler injected into method with arg, until one cancels. */
        public CallbackInfo inject(String method, Object arg) {
            for (Object mixin : instances) {
                Class<?> mixinClass = mixin.getClass().getSuperclass();
                for (Method handler : mixinClass.getDeclaredMethods()) {
                    Inject inject = handler.getAnnotation(Inject.class);
                    if (inject == null || !targets(inject, method)) continue;
                    CallbackInfo ci = new CallbackInfo(method, inject.cancellable());
                    try {
                        // Unlike a real @Shadow, which is the target's live field, this is a copy
                        // taken before each handler runs, so writes do not reach the target, and
                        // only public target fields are found.
                        copyShadows(mixinClass, mixin);
                        handler.setAccessible(true);
                        handler.invoke(mixin, arg, ci);
                    } catch (InvocationTargetException e) {
                        throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                    if (ci.isCancelled()) return ci;
                }
            }
            return new CallbackInfo(method, false);
        }

        private static boolean targets(Inject inject, String method) {
            for (String m : inject.method()) {
                int paren = m.indexOf('(');
                if ((paren < 0 ? m : m.substring(0, paren)).equals(method)) return true;
            }
            return false;
        }

        /** A @Shadow field reads the target's field of the same name. */
        private void copyShadows(Class<?> mixinClass, Object mixin) throws ReflectiveOperationException {
            for (Field shadow : mixinClass.getDeclaredFields()) {
                if (!shadow.isAnnotationPresent(Shadow.class)) continue;
                Field field = target.getClass().getField(shadow.getName());
                shadow.setAccessible(true);
                shadow.set(mixin, field.get(target));
            }
        }
    }
}
