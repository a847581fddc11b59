package me.everyone.oculusai.storage.replay;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.World;
import org.bukkit.block.Block;

/**
 * Builds the volumetric terrain shell of a recording – the block volume around every
 * travelled path. Blocks are read straight from the <em>loaded</em> chunks (an unloaded chunk
 * contributes AIR) and run-length encoded against a palette.
 *
 * The {@code y} axis starts at the world's minimum height when the server exposes it, and at
 * {@code 0} otherwise.
 */
final class SceneCapture {

    /**
     * Resolved once at class load. It is null when this server's World has no getMinHeight.
     */
    private static final Method MIN_HEIGHT = minHeightMethod();

    /** Hard cap on the swept volume – keeps a degenerate path bounded. */
    private static final int MAX_BLOCKS = 250_000;

    /**
     * {@code getMinHeight} is looked up reflectively; when it is absent the floor falls back
     * to {@code 0}.
     */
    private static Method minHeightMethod() {
        try {
            return World.class.getMethod("getMinHeight");
        } catch (final NoSuchMethodException older) {
            return null;
        }
    }

    private SceneCapture() {
    }

    static int minHeight(final World world) {
        if (MIN_HEIGHT == null) {
            return 0;
        }
        try {
            // The reflective call returns a boxed int, which the cast unboxes. Any failure falls
            // back to the same 0 floor as an absent method.
            return (int) MIN_HEIGHT.invoke(world);
        } catch (final ReflectiveOperationException | ClassCastException unexpected) {
            return 0;
        }
    }

    /**
     * @param points world-space positions ({@code [x, y, z]}) the recording travelled
     * @param radius blocks captured around the path on every axis
     * @return the terrain payload, or {@code null} when there are no points
     */
    static JsonObject terrain(final World world, final List<double[]> points, final int radius) {
        return terrain(world, points, radius, null);
    }

    /**
     * Same as {@link #terrain(World, List, int)}; chunks the filter rejects contribute AIR.
     */
    static JsonObject terrain(
            final World world, final List<double[]> points, final int radius,
            final ChunkFilter readable
    ) {
        // With no points there is no box to size, so callers get null rather than an empty
        // payload.
        if (points.isEmpty()) {
            return null;
        }
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (final double[] p : points) {
            minX = Math.min(minX, p[0]);
            minY = Math.min(minY, p[1]);
            minZ = Math.min(minZ, p[2]);
            maxX = Math.max(maxX, p[0]);
            maxY = Math.max(maxY, p[1]);
            maxZ = Math.max(maxZ, p[2]);
        }

        final int floor = minHeight(world);
        final int ceil = world.getMaxHeight();
        int ox = (int) Math.floor(minX) - radius;
        int oz = (int) Math.floor(minZ) - radius;
        // One extra layer sits below the path, clamped to the world floor. E.g. minY 64.2 and
        // radius 2 give oy = 64 - 2 - 1 = 61.
        int oy = Math.max(floor, (int) Math.floor(minY) - radius - 1);
        int sx = (int) Math.floor(maxX) + radius - ox + 1;
        // One extra layer sits above as well, clamped so the box stops at the build limit. E.g.
        // maxY 64.2, radius 2, oy 61 give sy = 64 + 2 - 61 + 2 = 7, covering y 61..67.
        int sy = Math.min(ceil - oy, (int) Math.floor(maxY) + radius - oy + 2);
        int sz = (int) Math.floor(maxZ) + radius - oz + 1;
        // Keeps every axis at least one block wide even when clamping left it at zero or below.
        sx = Math.max(1, sx);
        sy = Math.max(1, sy);
        sz = Math.max(1, sz);

        // Uses long multiplication so three large sides cannot overflow int before the comparison.
        if ((long) sx * sy * sz > MAX_BLOCKS) {
            // Too large: centre a capped box on the last point instead.
            final double[] last = points.get(points.size() - 1);
            // cbrt(250000) is about 63 and truncates to 62, and 62³ = 238,328 is under the cap. A
            // larger radius widens the side instead.
            final int side = Math.max(radius * 2 + 1, (int) Math.cbrt(MAX_BLOCKS));
            ox = (int) Math.floor(last[0]) - side / 2;
            oz = (int) Math.floor(last[2]) - side / 2;
            oy = Math.max(floor, (int) Math.floor(last[1]) - side / 2);
            sx = side;
            sz = side;
            sy = Math.max(1, Math.min(side, ceil - oy));
        }

        final Palette palette = new Palette();
        final Runs runs = new Runs();
        // z varies fastest, then y, then x. Cell (dx, dy, dz) is run-stream position (dx * sy +
        // dy) * sz + dz.
        for (int dx = 0; dx < sx; dx++) {
            for (int dy = 0; dy < sy; dy++) {
                for (int dz = 0; dz < sz; dz++) {
                    final int x = ox + dx;
                    final int y = oy + dy;
                    final int z = oz + dz;
                    // Cells at or above the build limit are written as AIR without touching the
                    // world. This happens when sy was forced to 1 with oy already at the limit.
                    final String material = (y >= ceil) ? "AIR" : materialAt(world, x, y, z,
                            readable);
                    runs.add(palette.index(material));
                }
            }
        }
        // Flushes the last pending run, which would otherwise be lost.
        runs.finish();

        final JsonObject scene = new JsonObject();
        final JsonArray size = new JsonArray();
        size.add(sx);
        size.add(sy);
        size.add(sz);
        scene.add("size", size);
        final JsonObject origin = new JsonObject();
        origin.addProperty("x", ox);
        origin.addProperty("y", oy);
        origin.addProperty("z", oz);
        scene.add("origin", origin);
        scene.add("palette", palette.toJson());
        scene.add("runs", runs.toJson());
        return scene;
    }

    /**
     * Reads a material without loading the chunk; an unloaded or filtered-out chunk
     * contributes AIR.
     */
    private static String materialAt(
            final World world, final int x, final int y, final int z, final ChunkFilter readable
    ) {
        // The shift is floor division by 16, so negative coordinates land in the right chunk: x =
        // -1 is chunk -1. Checking loaded state first means a read never forces a chunk load.
        if (!world.isChunkLoaded(x >> 4, z >> 4)) {
            return "AIR";
        }
        if (readable != null && !readable.readable(x >> 4, z >> 4)) {
            return "AIR";
        }
        final Block block = world.getBlockAt(x, y, z);
        return block.getType().name();
    }

    interface ChunkFilter {
        boolean readable(int chunkX, int chunkZ);
    }

    /** First-seen ordering with AIR always at index 0. */
    private static final class Palette {
        /**
         * Insertion order is kept, so the key order written by toJson matches each material's
         * index.
         */
        private final Map<String, Integer> indices = new LinkedHashMap<>();

        private Palette() {
            indices.put("AIR", 0);
        }

        int index(final String material) {
            final Integer known = indices.get(material);
            if (known != null) {
                return known;
            }
            final int next = indices.size();
            indices.put(material, next);
            return next;
        }

        JsonArray toJson() {
            final JsonArray array = new JsonArray();
            indices.keySet().forEach(array::add);
            return array;
        }
    }

    /** Run-length encoder in x-major order, flushed as a flat {@code [count, state, …]} array. */
    private static final class Runs {
        private final JsonArray array = new JsonArray();
        /**
         * -1 never equals a palette index, so the first add always starts a new run.
         */
        private int current = -1;
        private int count;

        void add(final int index) {
            if (index == current) {
                count++;
                return;
            }
            finish();
            current = index;
            count = 1;
        }

        void finish() {
            // Guarded by count, so calling it a second time or with nothing added writes nothing.
            if (count > 0) {
                array.add(count);
                array.add(current);
                count = 0;
            }
        }

        JsonArray toJson() {
            return array;
        }
    }
}
