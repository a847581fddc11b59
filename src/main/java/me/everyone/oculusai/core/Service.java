package me.everyone.oculusai.core;

/**
 * A part of the plugin whose lifecycle ServiceHost drives: enable in registration order, disable in
 * reverse, reload after the config is reread. Each step does nothing unless the service needs it.
 */
public interface Service {

    default void enable() {
    }

    default void disable() {
    }

    default void reload() {
    }

    /** The name ServiceHost logs when a step fails, such as "Detection". */
    default String name() {
        return getClass().getSimpleName();
    }
}
