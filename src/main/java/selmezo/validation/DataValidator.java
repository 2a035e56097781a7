/*
 * Checks whether items, container clicks, book pages, sign lines and anvil names sent by a player
 * stay within fixed limits; the item-level checks log a warning naming the player when they
 * reject. validateItemStack is the hub: it checks registration and count, then, only when the
 * stack carries a tag, NBT depth, enchantments and the per-item book, firework and skull rules,
 * stopping at the first failure. validateContainerClick bounds the slot and then reuses
 * validateItemStack on the carried stack, and validateBookTag runs validateBookEdit on each page.
 * One shared instance, reached through getInstance, holds no mutable state.
 */
package selmezo.validation;

import selmezo.SelmeZo;

import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.registries.ForgeRegistries;

public class DataValidator {
    /**
     * Created eagerly through the private constructor, so every caller shares this instance.
     */
    private static final DataValidator INSTANCE = new DataValidator();

    // Limits
    private static final int MAX_BOOK_PAGES = 100;
    private static final int MAX_BOOK_PAGE_LENGTH = 1024;
    private static final int MAX_SIGN_LINES = 4;
    private static final int MAX_SIGN_LINE_LENGTH = 128;
    private static final int MAX_ANVIL_NAME_LENGTH = 64;
    private static final int MAX_FIREWORK_EFFECTS = 7;
    /**
     * Short.MAX_VALUE is 32767, so levels above it are rejected, while levels from 11 up to 32767
     * only trigger the suspicious-level warning.
     */
    private static final int MAX_ENCHANT_LEVEL = Short.MAX_VALUE;
    private static final int SUSPICIOUS_ENCHANT_LEVEL = 10;  // Normal max is 5, 10 is very suspicious
    /**
     * Compared with getNbtDepth's result, which counts the root tag as depth 0 and stops
     * descending past this value, so any deeper tree reports 65.
     */
    private static final int MAX_NBT_DEPTH = 64;
    private static final int MAX_STACK_NORMAL = 64;
    /**
     * Counts above this are rejected before the per-item limit is even read.
     */
    private static final int MAX_STACK_ABSOLUTE = 127;
    /**
     * Together with the player inventory size this gives 54 + 41 = 95, the highest slot index
     * validateContainerClick accepts.
     */
    private static final int MAX_DOUBLE_CHEST_SLOTS = 54;
    private static final int MAX_PLAYER_INV_SLOTS = 41;

    // Control chars: U+0000-U+001F except tab (0x09), newline (0x0A) and carriage return (0x0D)
    private static final Pattern CONTROL_CHAR = Pattern.compile("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F]");
    // Suspicious JSON patterns in text
    private static final Pattern JSON_IN_TEXT = Pattern.compile("[{].*[:].*[}]");

    private DataValidator() {}

    public static DataValidator getInstance() {
        return INSTANCE;
    }

    // ── Item stack validation ──────────────────────────────────────────

    public boolean validateItemStack(ItemStack stack, ServerPlayer player) {
        // A null stack, or one for which m_41619_ returns true, is accepted without any further
        // checks.
        if (stack == null || stack.m_41619_()) return true;

        // Check for invalid item IDs (item must be registered)
        if (!ForgeRegistries.ITEMS.containsValue(stack.m_41720_())) {
            SelmeZo.LOGGER.warn("{} tried to use unregistered item: {}", player.m_7755_().getString(), stack.m_41720_());
            return false;
        }

        // Count sanity: 1-127
        int count = stack.m_41613_();
        // Example: a count of 0 or 128 fails here, while 64 moves on to the per-item limit.
        if (count < 1 || count > MAX_STACK_ABSOLUTE) {
            SelmeZo.LOGGER.warn("{} used item with invalid count: {}", player.m_7755_().getString(), count);
            return false;
        }

        // Count must not exceed maxStackSize
        int maxStack = stack.m_41741_();
        // Example: a count of 20 fails when m_41741_ returns 16.
        if (count > maxStack) {
            SelmeZo.LOGGER.warn("{} used item with count>maxStack: {} (max={})", player.m_7755_().getString(), stack.m_41720_(), maxStack);
            return false;
        }

        // Check NBT depth
        CompoundTag tag = stack.m_41783_();
        // Every remaining check reads the tag, so a stack without one passes once the count checks
        // succeed.
        if (tag != null) {
            int depth = getNbtDepth(tag, 0);
            if (depth > MAX_NBT_DEPTH) {
                SelmeZo.LOGGER.warn("{} used item with excessive NBT depth", player.m_7755_().getString());
                return false;
            }

            // Check enchantment validity
            if (hasInvalidEnchantments(stack, player)) return false;

            // Check book content
            if (stack.m_41720_() == Items.f_42615_ || stack.m_41720_() == Items.f_42614_) {
                if (!validateBookTag(tag, player)) return false;
            }

            // Check firework
            if (stack.m_41720_() == Items.f_42688_ || stack.m_41720_() == Items.f_42689_) {
                if (!validateFireworkTag(tag, player)) return false;
            }

            // Check skull texture
            if (stack.m_41720_() == Items.f_42680_ || stack.m_41720_() == Items.f_42682_
                || stack.m_41720_() == Items.f_42681_ || stack.m_41720_() == Items.f_42678_) {
                if (!validateSkullTag(tag, player)) return false;
            }
        }

        return true;
    }

    // ── Container click validation ─────────────────────────────────────

    public boolean validateContainerClick(int containerId, int slotNum, ItemStack carried, ServerPlayer player) {
        // Slot index validation; -1 and -999 (a click outside the window) are valid too
        if (slotNum < -1 && slotNum != -999) {
            SelmeZo.LOGGER.warn("{} tried to click negative slot: {}", player.m_7755_().getString(), slotNum);
            return false;
        }
        // Slot 95 is accepted and 96 is rejected, whatever containerId is, since the bound does
        // not depend on it.
        if (slotNum > MAX_DOUBLE_CHEST_SLOTS + MAX_PLAYER_INV_SLOTS) {
            SelmeZo.LOGGER.warn("{} tried to click out-of-bounds slot: {}", player.m_7755_().getString(), slotNum);
            return false;
        }

        // Item illegality check
        if (!carried.m_41619_() && !validateItemStack(carried, player)) return false;

        return true;
    }

    // ── Book editing validation ────────────────────────────────────────

    public boolean validateBookEdit(String text) {
        // Null is rejected here, unlike validateAnvilName, which accepts it.
        if (text == null) return false;
        // A page of 1024 characters passes and one of 1025 fails.
        if (text.length() > MAX_BOOK_PAGE_LENGTH) return false;
        // find() rejects the text if even one listed control character appears anywhere in it.
        if (CONTROL_CHAR.matcher(text).find()) return false;
        return true;
    }

    public boolean validateBookTag(CompoundTag tag, ServerPlayer player) {
        // A missing pages entry, or one that is not a list, passes without checks.
        if (tag.m_128425_("pages", 9)) { // 9 = TAG_LIST
            var pages = tag.m_128437_("pages", 8); // 8 = TAG_STRING list
            // A book with 101 pages fails before any page text is examined.
            if (pages.size() > MAX_BOOK_PAGES) {
                SelmeZo.LOGGER.warn("{} has book with {} pages (max {})", player.m_7755_().getString(), pages.size(), MAX_BOOK_PAGES);
                return false;
            }
            // Each page gets the same rules as a single edited page, and the first bad page ends
            // the loop.
            for (int i = 0; i < pages.size(); i++) {
                String page = pages.m_128778_(i);
                if (!validateBookEdit(page)) {
                    SelmeZo.LOGGER.warn("{} has invalid book page {}: {} chars", player.m_7755_().getString(), i, page.length());
                    return false;
                }
            }
        }
        return true;
    }

    // ── Sign validation ────────────────────────────────────────────────

    public boolean validateSignText(String text) {
        // Applies to one line at a time: 128 characters pass and 129 fail.
        if (text == null) return false;
        if (text.length() > MAX_SIGN_LINE_LENGTH) return false;
        if (CONTROL_CHAR.matcher(text).find()) return false;
        return true;
    }

    // ── Anvil rename validation ────────────────────────────────────────

    public boolean validateAnvilName(String name) {
        // A null name is accepted, and only length is checked: 64 characters pass and 65 fail.
        if (name == null) return true;
        return name.length() <= MAX_ANVIL_NAME_LENGTH;
    }

    // ── Enchantment validation ─────────────────────────────────────────

    private boolean hasInvalidEnchantments(ItemStack stack, ServerPlayer player) {
        // Returns true when the stack is invalid, the opposite sense to the validate methods;
        // validateItemStack rejects on true, and the first bad entry ends the loop.
        Map<Enchantment, Integer> enchants = EnchantmentHelper.m_44831_(stack);
        for (var entry : enchants.entrySet()) {
            Enchantment ench = entry.getKey();
            int level = entry.getValue();

            // Ghost enchant (enchantment that can't exist)
            if (ench == null) {
                SelmeZo.LOGGER.warn("{} has item with null enchantment", player.m_7755_().getString());
                return true;
            }
            if (!ForgeRegistries.ENCHANTMENTS.containsValue(ench)) {
                SelmeZo.LOGGER.warn("{} has item with unregistered enchantment: {}", player.m_7755_().getString(), ench);
                return true;
            }

            // Level too high
            if (level > MAX_ENCHANT_LEVEL) {
                SelmeZo.LOGGER.warn("{} has item with absurd enchant level: {} level {}", player.m_7755_().getString(),
                    ForgeRegistries.ENCHANTMENTS.getKey(ench), level);
                return true;
            }

            // Suspicious but plausible level
            if (level > SUSPICIOUS_ENCHANT_LEVEL) {
                // Levels 11 through 32767 reach here; they are only logged, and the loop goes on
                // to the next enchantment.
                SelmeZo.LOGGER.warn("{} has item with suspicious enchant level: {} level {}", player.m_7755_().getString(),
                    ForgeRegistries.ENCHANTMENTS.getKey(ench), level);
                // Log but don't reject
            }
        }
        return false; // No invalid enchants
    }

    // ── Firework validation ────────────────────────────────────────────

    private boolean validateFireworkTag(CompoundTag tag, ServerPlayer player) {
        // The branch is entered for a compound Explosion or a list Explosions, but only the
        // Explosions list is counted, so a tag with just Explosion passes.
        if (tag.m_128425_("Explosion", 10) || tag.m_128425_("Explosions", 9)) {
            Tag explosions = tag.m_128425_("Explosions", 9) ? tag.m_128423_("Explosions") : null;
            // Eight entries fail and seven pass.
            if (explosions instanceof ListTag list && list.size() > MAX_FIREWORK_EFFECTS) {
                SelmeZo.LOGGER.warn("{} has firework with {} effects (max {})", player.m_7755_().getString(), list.size(), MAX_FIREWORK_EFFECTS);
                return false;
            }
        }
        return true;
    }

    // ── Skull texture validation ───────────────────────────────────────

    private boolean validateSkullTag(CompoundTag tag, ServerPlayer player) {
        // Walks SkullOwner, then Properties, then the textures list of compounds; a missing or
        // wrongly typed step anywhere lets the tag pass.
        if (tag.m_128425_("SkullOwner", 10)) {
            CompoundTag owner = tag.m_128469_("SkullOwner");
            if (owner.m_128425_("Properties", 10)) {
                CompoundTag props = owner.m_128469_("Properties");
                if (props.m_128425_("textures", 9)) {
                    ListTag textures = props.m_128437_("textures", 10);
                    for (int i = 0; i < textures.size(); i++) {
                        CompoundTag tex = textures.m_128728_(i);
                        if (tex.m_128425_("Value", 8)) {
                            String val = tex.m_128461_("Value");
                            // A Value of 30001 characters fails, and the first such texture ends
                            // the check.
                            if (val.length() > 30000) { // Massively oversized texture
                                SelmeZo.LOGGER.warn("{} has skull with oversized texture value", player.m_7755_().getString());
                                return false;
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    // ── NBT depth calculator ───────────────────────────────────────────

    private int getNbtDepth(Tag tag, int currentDepth) {
        // This cutoff caps recursion at 65 levels, so a hostile, very deep tree costs little and
        // still reports a depth above the limit.
        if (currentDepth > MAX_NBT_DEPTH) return currentDepth;
        // A compound or list reports its deepest child, or its own depth when it is empty; any
        // other tag is a leaf. Example: a root compound holding a list that holds a string gives
        // 0, then 1, then 2, so the result is 2.
        if (tag instanceof CompoundTag compound) {
            int maxChild = currentDepth;
            for (String key : compound.m_128431_()) {
                int childDepth = getNbtDepth(compound.m_128423_(key), currentDepth + 1);
                maxChild = Math.max(maxChild, childDepth);
            }
            return maxChild;
        }
        if (tag instanceof ListTag list) {
            int maxChild = currentDepth;
            for (int i = 0; i < list.size(); i++) {
                int childDepth = getNbtDepth(list.get(i), currentDepth + 1);
                maxChild = Math.max(maxChild, childDepth);
            }
            return maxChild;
        }
        return currentDepth;
    }
}
