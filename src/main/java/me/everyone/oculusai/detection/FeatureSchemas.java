package me.everyone.oculusai.detection;

/**
 * The names of the aim features, in the order {@link FeatureExtractor} computes them and
 * {@link FeatureVector#toMap()} lists them. The service reads features by these names, so a
 * rename here is a new feature to it.
 */
public final class FeatureSchemas {

    /**
     * The aim features of one window. What each measures is written beside its computation in
     * {@link FeatureExtractor#extract}. A new name goes at the end, with its value at the same
     * index, or every later value lands under the wrong name.
     */
    public static final String[] AIM = {
            "yaw_speed",
            "pitch_speed",
            "step_max",
            "snap_ratio",
            "accel_mean",
            "reversal_ratio",
            "still_ratio",
            "quantum_error",
            "attack_aim_error",
            "attack_edge_angle",
            "on_target_ratio",
            "target_angle",
            "pre_attack_step",
            "post_attack_step",
            "attack_rate",
            "empty_swing_ratio",
            "target_distance",
            "speed"
    };

    private FeatureSchemas() {
    }
}
