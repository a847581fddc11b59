package me.everyone.oculusai.detection.crystal;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.everyone.oculusai.detection.Detection;
import me.everyone.oculusai.detection.RotationSample;
import me.everyone.oculusai.detection.SuspicionBuffer;

/**
 * Rolling 30-tick timeline of crystal and anchor actions.
 *
 * An action opens a window that is emitted `10` ticks later, so the window
 * holds `20` ticks before the action and `10` after it.
 */
public final class CrystalTimeline {
   
   /**
    * Keyed by "world:x:y:z" block coordinates. The map is static and concurrent because every
    * timeline reads it outside its own instance lock.
    */
   private static final Map<String, Anchor> ANCHORS = new ConcurrentHashMap<>();
   /**
    * Sentinel for "no value" in the angle, distance and blast channels and in the summary columns.
    */
   private static final double NONE = -1.0;
   
   private record Anchor(String world, double x, double y, double z) {}

   private static final int CHANNELS = CrystalSchema.TICK_CHANNELS.size();
   /**
    * Frame offset where the crystal channels begin. Crystal channel k is stored at frame[AIM + k],
    * and CHANNELS is AIM + 16.
    */
   private static final int AIM = Detection.TICK_CHANNELS.size();
   private static final int POST = CrystalSchema.POST;
   private static final int WINDOW = CrystalSchema.WINDOW;

   /** Farther than this, a crystal or anchor contributes nothing. */
   private static final double BLAST_RANGE = 12.0;

   /** How long a spawn or first hit is remembered for the entity-memory check. */
   private static final long MEMORY_MS = 10_000L;

   /**
    * The maps are pruned only once they exceed this size, so below it old entries stay.
    */
   private static final int MEMORY_LIMIT = 512;
   
   // Last WINDOW frames. Each entry contains [0..AIM) for core
   // detection channels and [AIM..CHANNELS) for crystal extras
   private final Deque<double[]> frames = new ArrayDeque<>();

   /**
    * Parallel to ticks: entry i of each comes from the same emitted window. Both are filled only
    * while recording.
    */
   private final List<double[]> rows = new ArrayList<>();

   private final List<double[]> ticks = new ArrayList<>();
   
   // Pending per-tick actions waiting to be folded into the next frame
   // Angle and distance are NaN until an action sets them, and written as -1 then
   private boolean placed;
   private boolean broken;

   /**
    * NaN rather than NONE, so onTick can detect "unset" with isFinite.
    */
   private double angle = Double.NaN;
   private double distance = Double.NaN;
   private boolean slot;
   private double dealt;
   private double taken;
   private boolean totem;
   private boolean anchorPlaced;
   private boolean anchorCharged;
   private boolean anchorExploded;
   private boolean unseenHit;
   
   // Place / break age counters, increments every tick and reset on the matching event
   private int sincePlace        = 255;
   /**
    * 255 means no event seen yet and is also the cap, so the counter never climbs past it.
    */
   private int sinceBreak        = 255;
   
   /**
    * -1 means no window is open. Values 0..POST count the ticks left until emission.
    */
   private int remaining     = -1;
   private boolean recording;
   private Sink sink;
   
   // Live verdict against the loaded crystal model
   private double probability = Double.NaN;
   /**
    * Incremented on every applied probability, so readers can tell a new reading from a repeated
    * one.
    */
   private long readingSequence;
   private double buffer;
   
   // Entity memory: known crystals, spawn times and first-attack times,
   // used to flag hits on entities that were not yet seen
   private final Map<Integer, double[]> crystals = new HashMap<>();
   private final Map<Integer, Long> seenAt = new HashMap<>();
   private final Map<Integer, Long> attackAt = new HashMap<>();
   private long spawnsSeen;

   /** Where the player is looking. */
   private boolean hasLook;
   private String world = "";
   private double eyeX;
   private double eyeY;
   private double eyeZ;
   private double yaw;
   private double pitch;
   
   // Action hooks
   public synchronized void placed(final double angleDegrees, final double distanceBlocks) {
      // Every action hook overwrites angle and distance, so the last action within a tick sets
      // them.
      placed = true;
      angle = angleDegrees;
      distance = distanceBlocks;
      open();
   }

   public synchronized void broken(final double angleDegrees, final double distanceBlocks) {
      broken = true;
      angle = angleDegrees;
      distance = distanceBlocks;
      open();
   }

   public synchronized void anchorPlaced(final double angleDegrees, final double distanceBlocks) {
      anchorPlaced = true;
      angle = angleDegrees;
      distance = distanceBlocks;
      open();
   }

   public synchronized void anchorCharged(final double angleDegrees, final double distanceBlocks) {
      anchorCharged = true;
      angle = angleDegrees;
      distance = distanceBlocks;
      open();
   }

   public synchronized void anchorExploded(final double angleDegrees, final double distanceBlocks) {
      anchorExploded = true;
      angle = angleDegrees;
      distance = distanceBlocks;
      open();
   }

   /**
    * Slot switches, damage and totems never open a window. They only mark the next frame.
    */
   public synchronized void slotSwitched() {
      slot = true;
   }

   public synchronized void damageDealt(final double amount) {
      // Negative amounts count as 0, and amounts within one tick add up.
      dealt += Math.max(0.0, amount);
   }

   public synchronized void damageTaken(final double amount) {
      taken += Math.max(0.0, amount);
   }

   public synchronized void totemPopped() {
      totem = true;
   }
   
   /**
    * Open the action window. If two placements/breaks arrive in the same tick,
    * the later one wins for the displayed angle and distance.
    */
   private void open() {
      // Arms only when recording or a sink exists. An action while a window is already open does
      // not restart it, so the window stays aligned with the first action.
      if ( (recording || sink != null) && remaining < 0 ) {
         remaining = POST;
      }
   }
   
   // Entity spawn and destroy events
   public synchronized void spawned(final int entityId, final boolean crystal, final double x, final double y, final double z) {
      final long now = System.currentTimeMillis();
      spawnsSeen++;
      // A re-spawn with the same id overwrites the time, so the latest spawn counts.
      seenAt.put(entityId, now);

      if ( crystal ) {
         crystals.put(entityId, new double[] {x, y, z});
      }

      prune(now);
   }

   public synchronized void destroyed(final int entityId) {
      // Only the crystal position is dropped. seenAt keeps the spawn time for hitBeforeSeen.
      crystals.remove(entityId);
   }
   
   // Records the first attack time on an entity
   public synchronized void attackArrived(final int entityId) {
      final long now = System.currentTimeMillis();
      // putIfAbsent keeps the first attack time. Later attacks do not move it until the entry is
      // pruned.
      attackAt.putIfAbsent(entityId, now);
      prune(now);
   }

   public synchronized boolean hitBeforeSeen(final int entityId) {
      // Without any spawn packets there is nothing to compare against
      final Long attack = attackAt.get(entityId);
      if ( attack == null || spawnsSeen == 0 ) {
         return false;
      }
      
      final Long seen = seenAt.get(entityId); 
      // The hit counts as unseen if no spawn is recorded for the id, or if the spawn was recorded
      // after the first attack.
      final boolean unseen = seen == null || seen > attack;
      if (unseen ) {
         // The flag lands in the next frame's unseen_hit channel and is cleared after that tick.
         unseenHit = true;
      }
      return unseen;
   }

   private void prune(final long now) {
      if ( seenAt.size() > MEMORY_LIMIT ) {
         // removeIf on the values view removes whole map entries, and only those older than
         // MEMORY_MS.
         seenAt.values().removeIf(at -> now - at > MEMORY_MS);
      }

      if ( attackAt.size() > MEMORY_LIMIT ) {
         attackAt.values().removeIf(at -> now - at > MEMORY_MS);
      }
   }
   
   // Eye position and rotation of the player
   public synchronized void look(
         final String world,
         final double x, final double y, final double z,
         final double yaw, final double pitch) {
      // The look persists until the next call, and nearestBlast measures from it.
      hasLook = true;
      this.world = world;
      this.eyeX = x;
      this.eyeY = y;
      this.eyeZ = z;
      this.yaw = yaw;
      this.pitch = pitch;
   }
   
   /** Armed respawn anchors, shared by all timelines. */
   public static void anchorArmed(final String world, final int x, final int y, final int z) {
      // Adding +0.5 moves the point to the block centre. For example, block (10, 64, -3) becomes
      // (10.5, 64.5, -2.5).
      ANCHORS.put(key(world, x, y, z), new Anchor(world, x + 0.5, y + 0.5, z + 0.5));
   }

   public static void anchorGone(final String world, final int x, final int y, final int z) {
      ANCHORS.remove(key(world, x, y, z));
   }

   public static void clearAnchors() {
      ANCHORS.clear();
   }

   private static String key(final String world, final int x, final int y, final int z) {
      // For example, world "w" at block (10, 64, -3) gives "w:10:64:-3".
      return world + ":" + x + ":" + y + ":" + z;
   }
   
   /**
    * Angle and distance of the nearest crystal or anchor.
    * Negative values mean there is no look yet or nothing is close enough to matter.
    */
   private double[] nearestBlast() {
      if ( !hasLook) {
         return new double[] {NONE, NONE};
      }

      double bestAngle = NONE;
      // Starting at MAX_VALUE lets any candidate win. With no candidates, the range check below
      // returns NONE.
      double bestDistance = Double.MAX_VALUE;

      // Crystals are aimed at one block above their spawn position
      for (double[] at : crystals.values()) {
         final double[] candidate = angleTo(at[0], at[1] + 1.0, at[2]);
         if ( candidate[1] < bestDistance ) {
            bestDistance = candidate[1];
            bestAngle = candidate[0];
         }
      }

      final Iterator<Anchor> it = ANCHORS.values().iterator();
      while ( it.hasNext()) {
         final Anchor anchor = it.next();
         if ( !anchor.world().equals(world)) {
            continue;
         }

         final double[] candidate = angleTo(anchor.x(), anchor.y(), anchor.z());
         if ( candidate[1] < bestDistance ) {
            bestDistance = candidate[1];
            bestAngle = candidate[0];
         }
      }

      // The comparison is strict, so a target at exactly 12.0 blocks still counts.
      if ( bestDistance > BLAST_RANGE ) {
         return new double[] {NONE, NONE};
      }

      return new double[] {bestAngle, bestDistance};
   }
   
   /** Angle off the view ray in degrees, and distance, to a world point. */
   private double[] angleTo(final double x, final double y, final double z) {
      final double toX = x - eyeX;
      final double toY = y - eyeY;
      final double toZ = z - eyeZ;
      final double length = Math.sqrt(toX * toX + toY * toY + toZ * toZ);
      // A near-zero length would make the division below unstable, so the point is treated as
      // straight ahead.
      if (length < 0.1) {
         return new double[] {0.0, length};
      }

      final double yawRad = Math.toRadians(yaw);
      final double pitchRad = Math.toRadians(pitch);
      // Uses the Minecraft rotation convention: yaw 0 looks toward +Z, yaw 90 toward -X, and
      // positive pitch looks down. Yaw 0 with pitch 0 gives (0, 0, 1).
      final double lookX = -Math.sin(yawRad) * Math.cos(pitchRad);
      final double lookY = -Math.sin(pitchRad);
      final double lookZ = Math.cos(yawRad) * Math.cos(pitchRad);

      // The clamp is needed because rounding can push cos just outside [-1, 1], where acos returns
      // NaN.
      final double cos = (toX * lookX + toY * lookY + toZ * lookZ) / length;
      return new double[] {
            Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, cos)))),
            length
      };
   }
   
   // Per-tick assembly
   /**
    * Append one frame built from the rotation sample and the pending actions,
    * and emit the window once an open action's post ticks have passed.
    */
   public synchronized void onTick(final RotationSample sample) {
      final double[] frame = new double[CHANNELS];
      Detection.tickRow(sample, frame, 0);

      // Age the place / break counters
      sincePlace = placed ? 0 : Math.min(255, sincePlace + 1);
      sinceBreak = broken ? 0 : Math.min(255, sinceBreak + 1);
      final double[] blast = nearestBlast();

      // The write order must match CrystalSchema.CRYSTAL_CHANNELS exactly.
      int at = AIM;
      frame[at++] = placed ? 1.0 : 0.0;
      frame[at++] = broken ? 1.0 : 0.0;
      frame[at++] = Double.isFinite(angle) ? angle : NONE;
      frame[at++] = Double.isFinite(distance) ? distance : NONE;
      frame[at++] = sincePlace;
      frame[at++] = sinceBreak;
      frame[at++] = slot ? 1.0 : 0.0;
      frame[at++] = dealt;
      frame[at++] = taken;
      frame[at++] = totem ? 1.0 : 0.0;
      frame[at++] = blast[0];
      frame[at++] = blast[1];
      frame[at++] = anchorPlaced ? 1.0 : 0.0;
      frame[at++] = anchorCharged ? 1.0 : 0.0;
      frame[at++] = anchorExploded ? 1.0 : 0.0;
      frame[at] = unseenHit ? 1.0 : 0.0;

      // Pending state is cleared so that each action appears in exactly one frame.
      placed = false;
      broken = false;
      angle = Double.NaN;
      distance = Double.NaN;
      slot = false;
      dealt = 0.0;
      taken = 0.0;
      totem = false;
      anchorPlaced = false;
      anchorCharged = false;
      anchorExploded = false;
      unseenHit = false;

      frames.addLast(frame);
      // Keeps at most WINDOW frames, dropping the oldest.
      while (frames.size() > WINDOW) {
         frames.pollFirst();
      }

      if ( remaining < 0 ) {
         return;
      }
      // With POST 10, the action's own tick leaves 9 and emission happens 10 ticks later. The
      // window then holds the action frame at position 19 of 30, followed by 10 frames.
      if ( remaining > 0 ) {
         remaining--;
         return;
      }

      remaining = -1;
      // If fewer than WINDOW frames exist, as just after reset, the window is dropped, not
      // deferred.
      if ( (recording || sink != null) && frames.size() == WINDOW ) {
         emit();
      }
   }
   
   private void emit() {
      // The array is frame-major: channel c of frame t sits at t * CHANNELS + c.
      final double[] flat = new double[WINDOW * CHANNELS];
      int at = 0;
      for ( final double[] frame : frames ) {
         System.arraycopy(frame, 0, flat, at, CHANNELS);
         at += CHANNELS;
      }
      
      // The same summary row goes to both the recording lists and the sink.
      final double[] row = summary(frames);
      if ( recording ) {
         ticks.add(flat);
         rows.add(row);
      }
      
      if (sink != null ) {
         // The sink is called while this timeline's lock is held.
         sink.window(row, flat);
      }
   }

   /**
    * Collapse a window of per-tick feature frames into the summary row.
    * Sentinel values (`Double.MAX_VALUE` for unbounded min, `-1.0` for
    * "no observation") are mapped to -1.0.
    */
   static double[] summary(final Iterable<double[]> window) {
      double places = 0;
      double breaks = 0;
      double placeToBreak = Double.MAX_VALUE;
      double placeAngle = NONE;
      double breakAngle = NONE;
      double switches = 0;
      double dealtSum = 0;
      double takenSum = 0;
      double totems = 0;
      double charges = 0;
      double explosions = 0;
      double blastSum = 0;
      int blastTicks = 0;
      double unseen = 0;
      int index = 0;
      // Index counts frames from the oldest. A break measures from the most recent place at or
      // before it.
      int lastPlace = -1;

      for ( final double[] frame : window ) {
         final boolean place = frame[AIM] > 0.5;
         final boolean hit = frame[AIM + 1] > 0.5;
         final double angleHere = frame[AIM + 2];

         if ( place) {
            places++;
            lastPlace = index;
            placeAngle = Math.max(placeAngle, angleHere);
         }

         if ( hit) {
            breaks++;
            breakAngle = Math.max(breakAngle, angleHere);
            if (lastPlace >= 0 ) {
               // For example, a place at index 19 and a break at 22 gives 3. A place and break in
               // the same tick gives 0.
               placeToBreak = Math.min(placeToBreak, index - lastPlace);
            }
         }

         switches += frame[AIM + 6];
         dealtSum += frame[AIM + 7];
         takenSum += frame[AIM + 8];
         totems += frame[AIM + 9];
         // Ticks marked -1 for no target are skipped, so they do not pull the mean down.
         if ( frame[AIM + 10] >= 0 ) {
            blastSum += frame[AIM + 10];
            blastTicks++;
         }
         charges += frame[AIM + 13];
         explosions += frame[AIM + 14];
         unseen += frame[AIM + 15];
         index++;
      }

      // The order must match CrystalSchema.COLUMNS, because CrystalDetection names these values by
      // index.
      return new double[] {
            places,
            breaks,
            placeToBreak == Double.MAX_VALUE ? NONE : placeToBreak,
            placeAngle,
            breakAngle,
            switches,
            dealtSum,
            takenSum,
            totems,
            charges,
            explosions,
            blastTicks == 0 ? NONE : blastSum / blastTicks,
            unseen
      };
   }
   
   // Live verdict
   public interface Sink {
      /**
       * row is the 13-value summary, and ticks is the flat WINDOW * CHANNELS array.
       */
      void window(double[] row, double[] ticks);
   }
   
   /**
    * null detaches the sink. Unless recording, no new window is then armed or emitted.
    */
   public synchronized void sink(final Sink value) {
      this.sink = value;
   }

   public synchronized boolean predicting() {
      return sink != null;
   }
   
   /** Record a predicted probability and update the suspicion buffer. */
   public synchronized void applyProbability(final double value, final double suspicion,
                                             final double gain, final double decay,
                                             final double leak, final double max, final double maxStep) {
      this.probability = value;
      this.readingSequence++;
      this.buffer = SuspicionBuffer.add(buffer, value, suspicion, gain, decay, leak, max, maxStep);
   }

   public record Reading(long sequence, double probability, double buffer) {
   }
   
   public synchronized Reading reading() {
      return new Reading(readingSequence, probability, buffer);
   }
   
   public synchronized double probability() {
      return probability;
   }
   
   public synchronized double buffer() {
      return buffer;
   }
   
   public synchronized void resetBuffer() {
      this.buffer = 0.0;
      this.probability = Double.NaN;
   }
   
   // Recording
   public synchronized void recording(final boolean value) {
      this.recording = value;
      // Starting or stopping drops any open window. Only starting clears stored data, so stopping
      // keeps it for drain.
      this.remaining = -1;
      if ( value ) {
         rows.clear();
         ticks.clear();
      }
   }

   public synchronized boolean recording() {
      return recording;
   }

   public synchronized int recorded() {
      return rows.size();
   }

   public synchronized List<List<double[]>> drain() {
      // Returns copies, with rows at index 0 and ticks at index 1, so later windows do not change
      // the result.
      final List<List<double[]>> out = List.of(new ArrayList<>(rows), new ArrayList<>(ticks));
      rows.clear();
      ticks.clear();
      return out;
   }
   
   /** Drop the frame history, any open window and the age counters. */
   public synchronized void reset() {
      // Pending actions, entity memory and the suspicion buffer are left untouched.
      frames.clear();
      remaining  = -1;
      sincePlace = 255;
      sinceBreak = 255;
   }
}
