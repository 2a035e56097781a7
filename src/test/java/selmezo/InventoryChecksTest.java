package selmezo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static selmezo.TestServer.handled;
import static selmezo.TestServer.onServer;
import static selmezo.TestServer.vl;

import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundEditBookPacket;
import net.minecraft.network.protocol.game.ServerboundRenameItemPacket;
import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Container clicks, creative slots, item duplication, and the item and text validation. */
class InventoryChecksTest {

    private static Item DIAMOND;

    @BeforeAll
    static void boot() throws Exception {
        TestServer.bootQuiet();
        DIAMOND = ForgeRegistries.ITEMS.getValue(new ResourceLocation("diamond"));
    }

    private static ServerboundContainerClickPacket click(ServerPlayer player, int slot, ItemStack carried) {
        var packet = new ServerboundContainerClickPacket(0, slot, carried);
        player.f_8906_.handleContainerClick(packet);
        return packet;
    }

    @Test
    void containerCancelsOutOfRangeSlotsAndInvalidCarriedItems() {
        ServerPlayer player = TestServer.join("Clicker");
        var packets = new ServerboundContainerClickPacket[3];
        int[] vls = onServer(() -> {
            packets[0] = click(player, -999, new ItemStack(DIAMOND, 64));
            packets[1] = click(player, 201, ItemStack.f_41583_);
            int slot = vl(player, "container");
            packets[2] = click(player, 10, new ItemStack(DIAMOND, 65));
            return new int[]{slot, vl(player, "container")};
        });
        assertEquals(5, vls[0]);
        assertEquals(10, vls[1]);
        assertTrue(handled(player, packets[0]));
        assertFalse(handled(player, packets[1]));
        assertFalse(handled(player, packets[2]));
    }

    @Test
    void creativeMatchCancelsUnregisteredItemsAndBadCounts() {
        ServerPlayer player = TestServer.join("Creative");
        var valid = new ServerboundSetCreativeModeSlotPacket(36, new ItemStack(DIAMOND, 64));
        var unregistered = new ServerboundSetCreativeModeSlotPacket(36, new ItemStack(new Item(64), 1));
        var tooMany = new ServerboundSetCreativeModeSlotPacket(36, new ItemStack(DIAMOND, 65));
        int vl = onServer(() -> {
            for (var packet : List.of(valid, unregistered, tooMany)) player.f_8906_.handleSetCreativeModeSlot(packet);
            return vl(player, "creativematch");
        });
        assertEquals(10, vl);
        assertTrue(handled(player, valid));
        assertFalse(handled(player, unregistered));
        assertFalse(handled(player, tooMany));
    }

    @Test
    void itemsAppearingBetweenClicksAreADupe() {
        ServerPlayer player = TestServer.join("Duper");
        int[] vls = onServer(() -> {
            var items = player.m_150109_().f_35974_;
            click(player, 10, ItemStack.f_41583_);
            items.set(3, new ItemStack(DIAMOND, 1));
            click(player, 10, ItemStack.f_41583_);
            int one = vl(player, "dupe");
            items.set(4, new ItemStack(DIAMOND, 64));
            items.set(5, new ItemStack(DIAMOND, 64));
            click(player, 10, ItemStack.f_41583_);
            int two = vl(player, "dupe");
            items.get(3).m_41769_(63);
            items.set(6, new ItemStack(DIAMOND, 2));
            click(player, 10, ItemStack.f_41583_);
            return new int[]{one, two, vl(player, "dupe") - two};
        });
        assertEquals(0, vls[0], "one new stack");
        assertEquals(8, vls[1], "two new stacks of 64: 128 / 16");
        assertEquals(4, vls[2], "a stack grown by 63 and a new one of 2: 65 / 16");
    }

    private static ItemStack tagged(Item item, CompoundTag tag) {
        ItemStack stack = new ItemStack(item, 1);
        stack.m_41751_(tag);
        return stack;
    }

    private static CompoundTag list(String key, int size, java.util.function.Supplier<net.minecraft.nbt.Tag> element) {
        ListTag list = new ListTag();
        for (int i = 0; i < size; i++) list.add(element.get());
        CompoundTag tag = new CompoundTag();
        tag.m_128365_(key, list);
        return tag;
    }

    @Test
    void invalidItemsBookPagesAndAnvilNamesAreLogged() {
        ServerPlayer player = TestServer.join("Forger");
        CompoundTag deep = new CompoundTag();
        for (int i = 0; i < 70; i++) {
            CompoundTag outer = new CompoundTag();
            outer.m_128365_("n", deep);
            deep = outer;
        }
        CompoundTag enchant = new CompoundTag();
        enchant.m_128359_("id", "minecraft:sharpness");
        enchant.m_128405_("lvl", 40_000);
        CompoundTag texture = new CompoundTag();
        texture.m_128359_("Value", "x".repeat(30_001));
        CompoundTag owner = new CompoundTag();
        owner.m_128365_("Properties", list("textures", 1, () -> texture));
        CompoundTag skull = new CompoundTag();
        skull.m_128365_("SkullOwner", owner);
        Map<String, ItemStack> items = Map.of(
                "invalid count", new ItemStack(DIAMOND, 200),
                "excessive NBT depth", tagged(DIAMOND, deep),
                "absurd enchant level", tagged(DIAMOND, list("Enchantments", 1, () -> enchant)),
                "invalid book page 0", tagged(Items.f_42615_, list("pages", 1, () -> new StringTag("a\u0001b"))),
                "firework with 8 effects", tagged(Items.f_42688_, list("Explosions", 8, CompoundTag::new)),
                "oversized texture value", tagged(Items.f_42680_, skull));
        items.forEach((warning, item) -> {
            String log = TestServer.logged(() -> click(player, 10, item));
            assertTrue(log.contains(warning), warning);
            assertTrue(log.contains("Forger attempted to use invalid item in container"), warning);
        });
        assertTrue(TestServer.logged(() -> player.f_8906_.handleEditBook(new ServerboundEditBookPacket(List.of("ok", "a\u0007"))))
                .contains("Forger attempted to write invalid book text"));
        assertTrue(TestServer.logged(() -> player.f_8906_.handleRenameItem(new ServerboundRenameItemPacket("n".repeat(65))))
                .contains("Forger attempted to set invalid anvil name"));
        assertFalse(TestServer.logged(() -> player.f_8906_.handleRenameItem(new ServerboundRenameItemPacket("n".repeat(64))))
                .contains("anvil"));
    }
}
