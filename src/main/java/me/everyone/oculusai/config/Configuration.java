/*
 * Builds the core settings, theme, language and HUD configuration services in one place and passes
 * lifecycle calls to each. Enable and reload run them in a fixed order, starting with the core
 * settings, and disable runs them in reverse.
 */
package me.everyone.oculusai.config;

import me.everyone.oculusai.OculusAI;
import me.everyone.oculusai.core.Service;

public final class Configuration implements Service {

    private final Config settings;
    private final Themes theme;
    private final Language language;
    private final HudConfig hud;

    public Configuration(OculusAI plugin) {
        this.settings = new Config(plugin);
        this.theme = new Themes(plugin);
        this.language = new Language(plugin);
        this.hud = new HudConfig(plugin);
    }

    @Override
    public void enable() {
        settings.enable();
        theme.enable();
        language.enable();
        hud.enable();
    }

    @Override
    public void disable() {
        // Shuts down in the reverse of the enable order, so the core settings are disabled last.
        hud.disable();
        language.disable();
        theme.disable();
        settings.disable();
    }

    @Override
    public void reload() {
        settings.reload();
        theme.reload();
        language.reload();
        hud.reload();
    }

    public Config settings() {
        return settings;
    }

    public Themes theme() {
        return theme;
    }

    public Language language() {
        return language;
    }

    public HudConfig hud() {
        return hud;
    }
}
