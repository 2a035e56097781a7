// Stand-in for Minecraft 1.19.2's Main (see README: stubs/): boots the stand-in server with a mod the way Forge would, then
// runs each line of standard input as a console command until "stop" or the end of input.
// Usage: java net.minecraft.server.Main <the mod's @Mod class>
package net.minecraft.server;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import net.minecraft.commands.CommandSourceStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.fml.common.Mod;
import org.spongepowered.asm.mixin.Mixins;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;

public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        MinecraftServer server = start(args.length > 0 ? args[0] : "selmezo.SelmeZo");
        CommandSourceStack console = server.createCommandSourceStack();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (server.isRunning() && (line = in.readLine()) != null) {
            String command = line.trim();
            if (!command.isEmpty()) server.submit(() -> server.runCommand(console, command)).join();
        }
        server.halt(true);
        System.exit(0);
    }

    /**
     * Loads the mod as Forge does: checks its id against META-INF/mods.toml, applies its
     * <modid>.mixins.json, constructs it, posts RegisterCommandsEvent, then starts the server
     * thread, which posts ServerAboutToStartEvent. Returns the running server.
     */
    public static MinecraftServer start(String modClassName) throws Exception {
        Bootstrap.bootStrap();
        Class<?> modClass = Class.forName(modClassName);
        Mod mod = modClass.getAnnotation(Mod.class);
        if (mod == null) throw new IllegalArgumentException(modClassName + " is not annotated with @Mod");
        if (!declaredModIds(modClass).contains(mod.value())) {
            throw new IllegalStateException("Mod " + mod.value() + " is not declared in META-INF/mods.toml");
        }
        String mixinConfig = mod.value() + ".mixins.json";
        if (modClass.getClassLoader().getResource(mixinConfig) != null) Mixins.addConfiguration(mixinConfig);
        MinecraftServer server = new MinecraftServer();
        modClass.getConstructor().newInstance();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands()));
        server.start();
        return server;
    }

    private static List<String> declaredModIds(Class<?> modClass) throws Exception {
        var resource = modClass.getClassLoader().getResourceAsStream("META-INF/mods.toml");
        if (resource == null) return List.of();
        try (Reader reader = new InputStreamReader(resource, StandardCharsets.UTF_8)) {
            List<Config> mods = new TomlParser().parse(reader).get("mods");
            return mods == null ? List.of() : mods.stream().map(m -> m.<String>get("modId")).toList();
        }
    }
}
