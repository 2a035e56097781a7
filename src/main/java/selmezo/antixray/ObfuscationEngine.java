package selmezo.antixray;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Picks replacement blocks for the anti-xray obfuscation,
 * using an xor-shift generator to choose from the pool.
 */
public class ObfuscationEngine {

    private final List<BlockState> replacementPool;
    private final List<BlockState> fallbackPool = new ArrayList<>();
    private long state;

    public ObfuscationEngine(List<BlockState> replacementPool) {
        // The list is shared with the caller rather than copied, so later changes to it are
        // visible here.
        this.replacementPool = replacementPool;
        // Fallback to common terrain blocks if config pool is empty
        addFallback("minecraft:stone");
        addFallback("minecraft:deepslate");
        addFallback("minecraft:diorite");
        addFallback("minecraft:andesite");
        addFallback("minecraft:granite");
        addFallback("minecraft:dirt");
        addFallback("minecraft:gravel");
        addFallback("minecraft:tuff");
        // OR-ing with 1 makes the seed non-zero. Xor-shift starting from zero would stay at zero
        // forever.
        this.state = System.nanoTime() | 1;
    }

    private void addFallback(String id) {
        Block block = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(id));
        // Excludes air, so a lookup that falls back to air never enters the pool.
        if (block != null && block != Blocks.f_50016_) {
            fallbackPool.add(block.m_49966_());
        }
    }

    /**
     * Advance the random state for a new chunk.
     */
    public void nextLayer() {
        // Xor-shift RNG for cheap randomness
        state ^= state << 13;
        // An unsigned shift keeps the sign bit from smearing into the high bits.
        state ^= state >>> 17;
        state ^= state << 5;
    }

    /**
     * Get a replacement block from the pool based on the current random state.
     */
    public BlockState randomBlock() {
        List<BlockState> pool = replacementPool.isEmpty() ? fallbackPool : replacementPool;
        // Last resort when neither pool resolved any block.
        if (pool.isEmpty()) return Blocks.f_50069_.m_49966_();
        // Scales the low 31 bits into the range [0, size). For example, with size 8 and low bits
        // 0x40000000: 2^30 * 8 >>> 31 = 4. The product fits in a long for any int size.
        int idx = (int) ((state & 0x7FFFFFFFL) * pool.size() >>> 31);
        // Clamps the index as a guard so it can never reach size.
        return pool.get(Math.min(idx, pool.size() - 1));
    }
}
