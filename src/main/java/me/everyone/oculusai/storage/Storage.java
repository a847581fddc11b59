/*
 * Builds the dataset, history and journal stores from the plugin and passes lifecycle calls on to
 * them: enable starts them in that order and disable stops them in the reverse order.
 */
package me.everyone.oculusai.storage;

import me.everyone.oculusai.OculusAI;
import me.everyone.oculusai.core.Service;

/** Owns every persistent store and controls their shared lifecycle. */
public final class Storage implements Service {
    private final DatasetStore datasets;
    private final HistoryStore history;
    private final JournalStore journal;

    public Storage(OculusAI plugin) {
        this.datasets = new DatasetStore(plugin);
        this.history = new HistoryStore(plugin);
        this.journal = new JournalStore(plugin);
    }

    @Override
    public void enable() {
        datasets.enable();
        history.enable();
        journal.enable();
    }

    @Override
    public void disable() {
        // Shutdown mirrors enable in reverse, so the journal, started last, is the first store
        // stopped.
        journal.disable();
        history.disable();
        datasets.disable();
    }

    public DatasetStore datasets() { return datasets; }
    public HistoryStore history() { return history; }
    public JournalStore journal() { return journal; }
}
