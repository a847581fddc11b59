/*
 * Keeps services in registration order and drives their lifecycle: enable runs front to back,
 * disable back to front, reload front to back. A failed enable rolls back by disabling everything,
 * while failures in disable and reload are logged and the loop goes on.
 */
package me.everyone.oculusai.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Owns the lifecycle of every service in a deterministic enable/disable order. */
public final class ServiceHost {

    private final Map<Class<? extends Service>, Service> services = new LinkedHashMap<>();
    private final Logger logger;

    public ServiceHost(Logger logger) {
        this.logger = logger;
    }

    /** Registers a service under its own class and returns it for chaining. */
    public <T extends Service> T add(T service) {
        // Keyed by runtime class, so a second service of the same class replaces the first but
        // keeps the first one's place in the order.
        services.put(service.getClass(), service);
        return service;
    }

    public void enableAll() {
        for (Service service : services.values()) {
            try {
                service.enable();
            } catch (Throwable failure) {
                logger.log(Level.SEVERE, "Failed to enable " + service.name(), failure);
                // Disables every registered service, including those not yet enabled, so disable
                // must cope with running without a prior enable; the failure is then rethrown to
                // the caller.
                disableAll();
                throw failure;
            }
        }
    }

    public void disableAll() {
        // A reversed copy, so services enabled later are stopped before the ones they may depend
        // on.
        List<Service> reversed = new ArrayList<>(services.values());
        Collections.reverse(reversed);
        for (Service service : reversed) {
            try {
                service.disable();
            } catch (Throwable failure) {
                logger.log(Level.SEVERE, "Failed to disable " + service.name(), failure);
            }
        }
    }

    public void reloadAll() {
        for (Service service : services.values()) {
            try {
                service.reload();
            } catch (Throwable failure) {
                logger.log(Level.SEVERE, "Failed to reload " + service.name(), failure);
            }
        }
    }

    /**
     * Drops registrations without disabling anything; call disableAll first if the services are
     * running.
     */
    public void clear() {
        services.clear();
    }
}
