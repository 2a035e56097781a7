// Stand-in for Minecraft 1.19.2's GameType (see README: stubs/).
package net.minecraft.world.level;

import net.minecraft.world.entity.player.Abilities;

import java.util.Locale;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

    public String m_46405_() { return name().toLowerCase(Locale.ROOT); }

    /** Sets what a player in this mode may do. */
    public void updatePlayerAbilities(Abilities abilities) {
        abilities.f_35937_ = this == CREATIVE;
        abilities.f_35934_ = this == CREATIVE || this == SPECTATOR;
        abilities.f_35936_ = abilities.f_35934_;
        abilities.f_35935_ = this == SPECTATOR || (this == CREATIVE && abilities.f_35935_);
    }
}
