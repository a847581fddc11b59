// Stand-in for ProtocolLib's PacketContainer. With no Minecraft packet class to reflect on, each
// type's fields are laid out below by field type, in Minecraft 1.20.4's declaration order (which
// ProtocolLib's indices follow), e.g. SPAWN_ENTITY: ints id, vx, vy, vz, data; doubles x, y, z.
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.reflect.StructureModifier;
import com.comphenix.protocol.wrappers.EnumWrappers;
import com.comphenix.protocol.wrappers.Pair;
import com.comphenix.protocol.wrappers.PlayerInfoData;
import com.comphenix.protocol.wrappers.WrappedEnumEntityUseAction;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;

public class PacketContainer {

    /** Per packet type, "fieldType:label" in declaration order. */
    private static final Map<PacketType, String[]> LAYOUTS = new HashMap<>();
    /** Zero values the printout leaves out, e.g. a spawn's unused "vx=0 vy=0 vz=0 data=0". */
    private static final Set<String> QUIET = Set.of("vx", "vy", "vz", "data", "headYaw", "dx", "dy", "dz");

    static {
        String move = "doubles:x doubles:y doubles:z floats:yaw floats:pitch"
                + " booleans:onGround booleans:hasPos booleans:hasRot";
        String relative = "ints:id shorts:dx shorts:dy shorts:dz bytes:yaw bytes:pitch"
                + " booleans:onGround booleans:hasRot booleans:hasPos";
        LAYOUTS.put(PacketType.Play.Client.USE_ENTITY, split("ints:target actions:action booleans:sneaking"));
        LAYOUTS.put(PacketType.Play.Client.ARM_ANIMATION, split("hands:hand"));
        LAYOUTS.put(PacketType.Play.Client.POSITION, split(move));
        LAYOUTS.put(PacketType.Play.Client.POSITION_LOOK, split(move));
        LAYOUTS.put(PacketType.Play.Client.LOOK, split(move));
        LAYOUTS.put(PacketType.Play.Client.GROUND, split(move));
        LAYOUTS.put(PacketType.Play.Client.ENTITY_ACTION, split("ints:id playerActions:action ints:data"));
        LAYOUTS.put(PacketType.Play.Server.SPAWN_ENTITY, split("ints:id uuids:uuid entityTypes:type"
                + " doubles:x doubles:y doubles:z ints:vx ints:vy ints:vz bytes:pitch bytes:yaw"
                + " bytes:headYaw ints:data"));
        LAYOUTS.put(PacketType.Play.Server.ENTITY_DESTROY, split("intLists:ids"));
        // ProtocolLib counts the action set among the collections too, so the entries are index 1.
        LAYOUTS.put(PacketType.Play.Server.PLAYER_INFO,
                split("infoActions:actions infoLists:- infoLists:entries"));
        LAYOUTS.put(PacketType.Play.Server.PLAYER_INFO_REMOVE, split("uuidLists:uuids"));
        LAYOUTS.put(PacketType.Play.Server.ENTITY_EQUIPMENT, split("ints:id slotPairs:slots"));
        LAYOUTS.put(PacketType.Play.Server.ANIMATION, split("ints:id ints:action"));
        LAYOUTS.put(PacketType.Play.Server.ENTITY_HEAD_ROTATION, split("ints:id bytes:yaw"));
        LAYOUTS.put(PacketType.Play.Server.ENTITY_LOOK, split(relative));
        LAYOUTS.put(PacketType.Play.Server.REL_ENTITY_MOVE, split(relative));
        LAYOUTS.put(PacketType.Play.Server.ENTITY_TELEPORT,
                split("ints:id doubles:x doubles:y doubles:z bytes:yaw bytes:pitch booleans:onGround"));
        LAYOUTS.put(PacketType.Play.Server.ENTITY_STATUS, split("ints:id bytes:status"));
        LAYOUTS.put(PacketType.Play.Server.HURT_ANIMATION, split("ints:id floats:yaw"));
    }

    private static String[] split(String spec) {
        return spec.split(" ");
    }

    private final PacketType type;
    /** Field type to its values, in declaration order. */
    private final Map<String, Object[]> fields = new LinkedHashMap<>();

    /** Every field at its default: 0, false or null. */
    public PacketContainer(PacketType type) {
        this.type = type;
        Map<String, Integer> counts = new LinkedHashMap<>();
        // This stub takes its fields from the fixed layouts above, whereas ProtocolLib reflects on
        // the packet class. A type with no layout gets no fields, so each accessor gives an empty
        // modifier.
        for (String f : LAYOUTS.getOrDefault(type, new String[0])) {
            counts.merge(f.substring(0, f.indexOf(':')), 1, Integer::sum);
        }
        counts.forEach((key, n) -> {
            Object zero = switch (key) {
                case "ints" -> 0;
                case "shorts" -> (short) 0;
                case "bytes" -> (byte) 0;
                case "booleans" -> false;
                case "doubles" -> 0.0;
                case "floats" -> 0.0f;
                default -> null;
            };
            Object[] slots = new Object[n];
            java.util.Arrays.fill(slots, zero);
            fields.put(key, slots);
        });
        // The relative move packets' constructors set what they carry.
        if (type == PacketType.Play.Server.REL_ENTITY_MOVE) fields.get("booleans")[2] = true;
        if (type == PacketType.Play.Server.ENTITY_LOOK) fields.get("booleans")[1] = true;
    }

    public PacketType getType() {
        return type;
    }

    private <T> StructureModifier<T> of(String key) {
        return new StructureModifier<>(fields.getOrDefault(key, new Object[0]));
    }

    public StructureModifier<Integer> getIntegers() {
        return of("ints");
    }

    public StructureModifier<Short> getShorts() {
        return of("shorts");
    }

    public StructureModifier<Byte> getBytes() {
        return of("bytes");
    }

    public StructureModifier<Boolean> getBooleans() {
        return of("booleans");
    }

    public StructureModifier<Double> getDoubles() {
        return of("doubles");
    }

    public StructureModifier<Float> getFloat() {
        return of("floats");
    }

    public StructureModifier<UUID> getUUIDs() {
        return of("uuids");
    }

    public StructureModifier<List<Integer>> getIntLists() {
        return of("intLists");
    }

    public StructureModifier<List<UUID>> getUUIDLists() {
        return of("uuidLists");
    }

    public StructureModifier<EntityType> getEntityTypeModifier() {
        return of("entityTypes");
    }

    public StructureModifier<WrappedEnumEntityUseAction> getEnumEntityUseActions() {
        return of("actions");
    }

    public StructureModifier<EnumWrappers.Hand> getHands() {
        return of("hands");
    }

    public StructureModifier<EnumWrappers.PlayerAction> getPlayerActions() {
        return of("playerActions");
    }

    public StructureModifier<Set<EnumWrappers.PlayerInfoAction>> getPlayerInfoActions() {
        return of("infoActions");
    }

    public StructureModifier<List<PlayerInfoData>> getPlayerInfoDataLists() {
        return of("infoLists");
    }

    public StructureModifier<List<Pair<EnumWrappers.ItemSlot, ItemStack>>> getSlotStackPairLists() {
        return of("slotPairs");
    }

    /** The type and its fields as label=value, e.g. "ANIMATION id=7 action=0". */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(type.name());
        Map<String, Integer> seen = new HashMap<>();
        for (String f : LAYOUTS.getOrDefault(type, new String[0])) {
            String key = f.substring(0, f.indexOf(':'));
            String label = f.substring(key.length() + 1);
            Object v = fields.get(key)[seen.merge(key, 1, Integer::sum) - 1];
            if (v == null || label.equals("-")
                    || QUIET.contains(label) && v instanceof Number n && n.doubleValue() == 0) {
                continue;
            }
            if (v instanceof Double || v instanceof Float) {
                v = String.format(Locale.ROOT, "%.3f", ((Number) v).doubleValue())
                        .replaceAll("(\\.\\d*?)0+$", "$1").replaceAll("\\.$", ".0");
            }
            sb.append(' ').append(label).append('=').append(v);
        }
        return sb.toString();
    }
}
