/*
 * Creates the API client and the upload queue from the same plugin and hands them out through
 * accessors. Enabling starts the client before the queue, and disabling stops them in reverse
 * order: the queue first, then the client.
 */
package me.everyone.oculusai.network;

import me.everyone.oculusai.OculusAI;
import me.everyone.oculusai.core.Service;

/** Owns the API client and the upload queue. */
public final class Network implements Service {

    private final ApiClient api;
    private final UploadQueue uploads;

    public Network(final OculusAI plugin) {
        this.api = new ApiClient(plugin);
        this.uploads = new UploadQueue(plugin);
    }

    @Override
    public void enable() {
        api.enable();
        uploads.enable();
    }

    @Override
    public void disable() {
        uploads.disable();
        api.disable();
    }

    public ApiClient api() {
        return api;
    }

    public UploadQueue uploads() {
        return uploads;
    }
}
