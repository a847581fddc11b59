// Stand-in for ProtocolLib's com.comphenix.protocol.events.PacketContainer: one packet, whose fields
// are read and written by type and index through StructureModifiers. Without a Minecraft server
// there is no packet class to reflect on, so each type's fields are laid out below in the order
// the Minecraft 1.20.4 packet declares them (the order ProtocolLib's indices follow), e.g.
// SPAWN_ENTITY holds ints id, vx, vy, vz, data; doubles x, y, z; bytes pitch, yaw, headYaw.
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.reflect.StructureModifier;
import com.comphenix.protocol.wrappers.EnumWrappers;
import com.comphenix.protocol.wrappers.Pair;
import com.comphenix.protocol.wrappers.PlayerInfoData;
import com.comphenix.protocol.wrappers.WrappedEnumEntityUseAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;

/** One packet: its type and its fields, by field type and index. */
public class PacketContainer {

    /** Field type keys, one per StructureModifier getter. */
    private static final String INTS = "ints", SHORTS = "shorts", BYTES = "bytes",
            BOOLS = "booleans", DOUBLES = "doubles", FLOATS = "floats", STRINGS = "strings",
            UUIDS = "uuids", INT_LISTS = "intLists", UUID_LISTS = "uuidLists",
            ENTITY_TYPES = "entityTypes", USE_ACTIONS = "entityUseActions", HANDS = "hands",
            PLAYER_ACTIONS = "playerActions", INFO_ACTIONS = "playerInfoActions",
            INFO_LISTS = "playerInfoDataLists", SLOT_PAIRS = "slotStackPairLists";

    /** Per packet type: field type key to the labels of its fields, in declaration order. */
    private static final Map<String, Map<String, String[]>> LAYOUTS = new HashMap<>();
    /** Per packet type: "key:index" in declaration order, for printing. */
    private static final Map<String, List<String>> PRINT_ORDER = new HashMap<>();

    static {
        String movement = "doubles:x doubles:y doubles:z floats:yaw floats:pitch"
                + " booleans:onGround booleans:hasPos booleans:hasRot";
        String relative = "ints:id shorts:dx shorts:dy shorts:dz bytes:yaw bytes:pitch"
                + " booleans:onGround booleans:hasRot booleans:hasPos";
        layout(PacketType.Play.Client.USE_ENTITY,
                "ints:target entityUseActions:action booleans:sneaking");
        layout(PacketType.Play.Client.ARM_ANIMATION, "hands:hand");
        layout(PacketType.Play.Client.POSITION, movement);
        layout(PacketType.Play.Client.POSITION_LOOK, movement);
        layout(PacketType.Play.Client.LOOK, movement);
        layout(PacketType.Play.Client.GROUND, movement);
        layout(PacketType.Play.Client.ENTITY_ACTION, "ints:id playerActions:action ints:data");
        layout(PacketType.Play.Client.HELD_ITEM_SLOT, "ints:slot");

        layout(PacketType.Play.Server.SPAWN_ENTITY, "ints:id uuids:uuid entityTypes:type"
                + " doubles:x doubles:y doubles:z ints:vx ints:vy ints:vz"
                + " bytes:pitch bytes:yaw bytes:headYaw ints:data");
        layout(PacketType.Play.Server.NAMED_ENTITY_SPAWN,
                "ints:id uuids:uuid doubles:x doubles:y doubles:z bytes:yaw bytes:pitch");
        layout(PacketType.Play.Server.ENTITY_DESTROY, "intLists:ids");
        // The 1.19.3+ update packet: an action set and the entries; ProtocolLib counts the set
        // among the collections too, so the entries are getPlayerInfoDataLists() index 1.
        layout(PacketType.Play.Server.PLAYER_INFO,
                "playerInfoActions:actions playerInfoDataLists:- playerInfoDataLists:entries");
        layout(PacketType.Play.Server.ENTITY_EQUIPMENT, "ints:id slotStackPairLists:slots");
        layout(PacketType.Play.Server.PLAYER_INFO_REMOVE, "uuidLists:uuids");
        layout(PacketType.Play.Server.ANIMATION, "ints:id ints:action");
        layout(PacketType.Play.Server.ENTITY_HEAD_ROTATION, "ints:id bytes:yaw");
        layout(PacketType.Play.Server.ENTITY_LOOK, relative);
        layout(PacketType.Play.Server.REL_ENTITY_MOVE, relative);
        layout(PacketType.Play.Server.REL_ENTITY_MOVE_LOOK, relative);
        layout(PacketType.Play.Server.ENTITY_TELEPORT,
                "ints:id doubles:x doubles:y doubles:z bytes:yaw bytes:pitch booleans:onGround");
        layout(PacketType.Play.Server.ENTITY_STATUS, "ints:id bytes:status");
        layout(PacketType.Play.Server.HURT_ANIMATION, "ints:id floats:yaw");
    }

    private static void layout(PacketType type, String spec) {
        Map<String, List<String>> byKey = new LinkedHashMap<>();
        List<String> order = new ArrayList<>();
        for (String part : spec.split(" ")) {
            String[] kv = part.split(":");
            List<String> labels = byKey.computeIfAbsent(kv[0], k -> new ArrayList<>());
            order.add(kv[0] + ":" + labels.size());
            labels.add(kv[1]);
        }
        Map<String, String[]> out = new HashMap<>();
        byKey.forEach((k, v) -> out.put(k, v.toArray(new String[0])));
        LAYOUTS.put(type.name() + type.getSender(), out);
        PRINT_ORDER.put(type.name() + type.getSender(), order);
    }

    private final PacketType type;
    private final Map<String, Object[]> fields = new HashMap<>();

    /** A packet of the type with every field at its default (0, false or null). */
    public PacketContainer(PacketType type) {
        this.type = type;
        Map<String, String[]> layout = LAYOUTS.getOrDefault(type.name() + type.getSender(), Map.of());
        layout.forEach((key, labels) -> {
            Object[] slots = new Object[labels.length];
            Object zero = switch (key) {
                case INTS -> 0;
                case SHORTS -> (short) 0;
                case BYTES -> (byte) 0;
                case BOOLS -> false;
                case DOUBLES -> 0.0;
                case FLOATS -> 0.0f;
                default -> null;
            };
            java.util.Arrays.fill(slots, zero);
            fields.put(key, slots);
        });
        // The relative move packets' constructors set what they carry: a REL_ENTITY_MOVE has a
        // position (hasPos), an ENTITY_LOOK a rotation (hasRot), REL_ENTITY_MOVE_LOOK both.
        if (type == PacketType.Play.Server.REL_ENTITY_MOVE
                || type == PacketType.Play.Server.REL_ENTITY_MOVE_LOOK) {
            fields.get(BOOLS)[2] = true;
        }
        if (type == PacketType.Play.Server.ENTITY_LOOK
                || type == PacketType.Play.Server.REL_ENTITY_MOVE_LOOK) {
            fields.get(BOOLS)[1] = true;
        }
    }

    public PacketType getType() {
        return type;
    }

    private <T> StructureModifier<T> modifier(String key) {
        return new StructureModifier<>(fields.computeIfAbsent(key, k -> new Object[0]), key);
    }

    public StructureModifier<Integer> getIntegers() {
        return modifier(INTS);
    }

    public StructureModifier<Short> getShorts() {
        return modifier(SHORTS);
    }

    public StructureModifier<Byte> getBytes() {
        return modifier(BYTES);
    }

    public StructureModifier<Boolean> getBooleans() {
        return modifier(BOOLS);
    }

    public StructureModifier<Double> getDoubles() {
        return modifier(DOUBLES);
    }

    public StructureModifier<Float> getFloat() {
        return modifier(FLOATS);
    }

    public StructureModifier<String> getStrings() {
        return modifier(STRINGS);
    }

    public StructureModifier<UUID> getUUIDs() {
        return modifier(UUIDS);
    }

    public StructureModifier<List<Integer>> getIntLists() {
        return modifier(INT_LISTS);
    }

    public StructureModifier<List<UUID>> getUUIDLists() {
        return modifier(UUID_LISTS);
    }

    public StructureModifier<EntityType> getEntityTypeModifier() {
        return modifier(ENTITY_TYPES);
    }

    public StructureModifier<WrappedEnumEntityUseAction> getEnumEntityUseActions() {
        return modifier(USE_ACTIONS);
    }

    public StructureModifier<EnumWrappers.Hand> getHands() {
        return modifier(HANDS);
    }

    public StructureModifier<EnumWrappers.PlayerAction> getPlayerActions() {
        return modifier(PLAYER_ACTIONS);
    }

    public StructureModifier<Set<EnumWrappers.PlayerInfoAction>> getPlayerInfoActions() {
        return modifier(INFO_ACTIONS);
    }

    public StructureModifier<List<PlayerInfoData>> getPlayerInfoDataLists() {
        return modifier(INFO_LISTS);
    }

    public StructureModifier<List<Pair<EnumWrappers.ItemSlot, ItemStack>>> getSlotStackPairLists() {
        return modifier(SLOT_PAIRS);
    }

    /** Labels whose zero values the printout leaves out. */
    private static final Set<String> QUIET = Set.of("vx", "vy", "vz", "data", "headYaw", "dx", "dy",
            "dz");

    /** Doubles and floats with at most three decimals, e.g. 0.2872680018 as 0.287. */
    private static String format(Object v) {
        if (v instanceof Double || v instanceof Float) {
            String s = String.format(java.util.Locale.ROOT, "%.3f", ((Number) v).doubleValue());
            s = s.replaceAll("0+$", "");
            return s.endsWith(".") ? s + "0" : s;
        }
        return String.valueOf(v);
    }

    /** The type and each field as label=value in declaration order, e.g. "ANIMATION id=7 action=0". */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(type.name());
        String key = type.name() + type.getSender();
        Map<String, String[]> layout = LAYOUTS.getOrDefault(key, Map.of());
        for (String slot : PRINT_ORDER.getOrDefault(key, List.of())) {
            String[] kv = slot.split(":");
            int i = Integer.parseInt(kv[1]);
            Object v = fields.get(kv[0])[i];
            String label = layout.get(kv[0])[i];
            if (v == null || "-".equals(label)) continue;
            // Unused motion and extra data of a spawn are left out: "vx=0 vy=0 vz=0 data=0".
            if (QUIET.contains(label) && v instanceof Number n && n.doubleValue() == 0) continue;
            sb.append(' ').append(label).append('=').append(format(v));
        }
        return sb.toString();
    }
}
