package me.everyone.oculusai.npc;

import org.bukkit.entity.Player;

/** Version adapter for the packets that show an NPC to a viewer as a player. */
public interface NpcProtocol {
    /**
     * Each call addresses one viewer, so showing an NPC to several players needs one call per
     * viewer.
     */
    void spawn(Player viewer, Npc npc, String name);
    void hurt(Player viewer, Npc npc);
    void move(Player viewer, Npc npc, double x, double y, double z);
    void look(Player viewer, Npc npc);
    void tabName(Player viewer, Npc npc, String name);
    void swing(Player viewer, Npc npc);
    void despawn(Player viewer, Npc npc);
    void death(Player viewer, Npc npc);
    void equip(Player viewer, Npc npc);
}
