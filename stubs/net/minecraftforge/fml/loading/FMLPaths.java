// Stand-in for Forge's FMLPaths (see README: stubs/): folders under the game's working folder.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR("config");

    private final Path path;

    FMLPaths(String folder) { this.path = Path.of(folder); }

    /**
     * This is relative to the process's working folder; Forge returns an absolute path under the
     * game folder.
     */
    public Path get() { return path; }
}
