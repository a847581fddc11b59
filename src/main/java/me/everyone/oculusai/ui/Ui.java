package me.everyone.oculusai.ui;

import me.everyone.oculusai.OculusAI;
import me.everyone.oculusai.core.Service;

/**
 * Owns what staff see: the live readings display, the monitor feed and the menus. It keeps the
 * default reload that does nothing: a menu click that saves a setting reloads every service while
 * that menu stays open, so a reload must close no menu and drop no watch, and each part reads the
 * config afresh whenever it draws.
 */
public final class Ui implements Service {

    private final Hud hud;
    private final Monitor monitor;
    private final Menus menus;

    public Ui(OculusAI plugin) {
        this.hud = new Hud(plugin);
        this.monitor = new Monitor(plugin);
        this.menus = new Menus(plugin);
    }

    @Override
    public void enable() {
        hud.enable();
        monitor.enable();
        menus.enable();
    }

    @Override
    public void disable() {
        // Reverse of enable: open menus close first, then the feed, then the displays.
        menus.disable();
        monitor.disable();
        hud.disable();
    }

    public Hud hud() {
        return hud;
    }

    public Monitor monitor() {
        return monitor;
    }

    public Menus menus() {
        return menus;
    }
}
