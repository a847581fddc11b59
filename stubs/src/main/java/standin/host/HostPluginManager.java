// Stand-in host: the plug-in manager (org.bukkit.plugin.PluginManager) and loader. Each plug-in
// gets its own URLClassLoader over its jar (or classes folder), plugin.yml is read, the main class
// made and given its server, description, data folder plugins/<name>/, file and logger. Listeners
// register by @EventHandler, run in priority order and honour ignoreCancelled.
package standin.host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.permissions.Permission;

public final class HostPluginManager implements PluginManager {

    private final HostServer server;
    private final List<Plugin> plugins = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Plugin> lookupNames = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, Permission> permissions = Collections.synchronizedMap(new LinkedHashMap<>());

    HostPluginManager(HostServer server) {
        this.server = server;
    }

    /** A plug-in's class loader: its own jar or folder, the host's classes as parent. */
    static final class PluginClassLoader extends URLClassLoader {
        PluginClassLoader(File file, ClassLoader parent) throws MalformedURLException {
            super(new URL[] {file.toURI().toURL()}, parent);
        }
    }

    /** Reads plugin.yml from the jar or folder, makes the main class and calls onLoad. */
    Plugin loadPlugin(File file) {
        if (file == null || !file.exists()) throw new IllegalArgumentException("no plug-in at " + file);
        PluginClassLoader loader;
        PluginDescriptionFile description;
        try {
            loader = new PluginClassLoader(file, HostServer.class.getClassLoader());
            URL yml = loader.findResource("plugin.yml");
            if (yml == null) throw new IllegalArgumentException(file + " holds no plugin.yml");
            try (InputStream in = yml.openStream()) {
                description = new PluginDescriptionFile(in);
            }
        } catch (IOException | InvalidDescriptionException failed) {
            throw new IllegalArgumentException("Invalid plugin.yml in " + file + ": " + failed.getMessage(), failed);
        }
        if (getPlugin(description.getName()) != null) {
            throw new IllegalArgumentException("Ambiguous plugin name `" + description.getName() + "'");
        }
        JavaPlugin plugin;
        try {
            Class<?> main = Class.forName(description.getMain(), true, loader);
            if (!JavaPlugin.class.isAssignableFrom(main)) {
                throw new IllegalArgumentException("main class `" + description.getMain() + "' does not extend JavaPlugin");
            }
            plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
            Method init = JavaPlugin.class.getDeclaredMethod("init", org.bukkit.Server.class, PluginDescriptionFile.class,
                    File.class, File.class, ClassLoader.class);
            init.setAccessible(true);
            File dataFolder = new File(file.getParentFile(), description.getName());
            if (file.isDirectory()) dataFolder = new File(new File(server.getRoot(), "plugins"), description.getName());
            init.invoke(plugin, server, description, dataFolder, file, loader);
        } catch (ClassNotFoundException missing) {
            throw new IllegalArgumentException("Cannot find main class `" + description.getMain() + "'", missing);
        } catch (ReflectiveOperationException failed) {
            Throwable cause = failed instanceof InvocationTargetException ite ? ite.getCause() : failed;
            throw new IllegalArgumentException("Abnormal plugin type " + description.getMain() + ": " + cause, cause);
        }
        plugins.add(plugin);
        lookupNames.put(description.getName().toLowerCase(Locale.ENGLISH), plugin);
        plugin.getLogger().info("Loading server plugin " + description.getFullName());
        try {
            plugin.onLoad();
        } catch (Throwable failed) {
            server.getLogger().log(Level.SEVERE, "Error initializing plugin '" + file.getName() + "' in folder 'plugins'", failed);
        }
        return plugin;
    }

    @Override
    public Plugin getPlugin(String name) {
        return lookupNames.get(name.replace(' ', '_').toLowerCase(Locale.ENGLISH));
    }

    @Override
    public Plugin[] getPlugins() {
        synchronized (plugins) {
            return plugins.toArray(new Plugin[0]);
        }
    }

    /** Registers the plugin.yml commands and permissions, then onEnable; a throw disables it again. */
    @Override
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        server.registerCommands(plugin);
        for (Permission permission : plugin.getDescription().getPermissions()) {
            permissions.putIfAbsent(permission.getName().toLowerCase(Locale.ENGLISH), permission);
        }
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        try {
            setEnabled(plugin, true);
        } catch (Throwable failed) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName()
                    + " (Is it up to date?)", failed);
            disablePlugin(plugin);
        }
    }

    /** onDisable, then the plug-in's tasks are cancelled and its listeners unregistered. */
    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        try {
            setEnabled(plugin, false);
        } catch (Throwable failed) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName()
                    + " (Is it up to date?)", failed);
        }
        // Bukkit's own disablePlugin also unregisters the plug-in's services and plugin-messaging
        // channels; this stub does neither and only cancels tasks and unregisters listeners.
        server.scheduler().cancelTasks(plugin);
        HandlerList.unregisterAll(plugin);
    }

    private static void setEnabled(Plugin plugin, boolean enabled) throws Throwable {
        if (!(plugin instanceof JavaPlugin)) throw new IllegalArgumentException("not a JavaPlugin: " + plugin);
        try {
            Method setter = JavaPlugin.class.getDeclaredMethod("setEnabled", boolean.class);
            setter.setAccessible(true);
            setter.invoke(plugin, enabled);
        } catch (InvocationTargetException threw) {
            throw threw.getCause();
        }
    }

    @Override
    public void disablePlugins() {
        Plugin[] all = getPlugins();
        for (int i = all.length - 1; i >= 0; i--) disablePlugin(all[i]);
    }

    /** Hands the event to every registered handler of its class, in priority order. */
    @Override
    public void callEvent(Event event) {
        // Bukkit throws IllegalStateException when an asynchronous event is called from the main
        // thread, or a synchronous one from another thread, and it dispatches synchronous events
        // under a lock; this stub does not check the calling thread and takes no lock.
        HandlerList handlers = event.getHandlers();
        for (RegisteredListener registration : handlers.getRegisteredListeners()) {
            if (!registration.getPlugin().isEnabled()) continue;
            try {
                registration.callEvent(event);
            } catch (EventException ex) {
                Throwable cause = ex.getCause() == null ? ex : ex.getCause();
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + registration.getPlugin().getDescription().getFullName(), cause);
            } catch (Throwable ex) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + registration.getPlugin().getDescription().getFullName(), ex);
            }
        }
    }

    /** Every @EventHandler method of the listener (public ones inherited, any declared), by event class. */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Bukkit throws IllegalPluginAccessException here; this stub throws IllegalStateException,
        // so code that catches the Bukkit type will not catch this one.
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>();
        Collections.addAll(methods, listener.getClass().getMethods());
        Collections.addAll(methods, listener.getClass().getDeclaredMethods());
        Set<String> seen = new HashSet<>();
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic()) continue;
            if (!seen.add(method.getDeclaringClass().getName() + "#" + method.getName() + java.util.Arrays.toString(method.getParameterTypes()))) continue;
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                plugin.getLogger().severe(plugin.getDescription().getFullName() + " attempted to register an invalid EventHandler method signature \""
                        + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            Class<? extends Event> eventClass = params[0].asSubclass(Event.class);
            method.setAccessible(true);
            EventExecutor executor = (l, event) -> {
                if (!eventClass.isAssignableFrom(event.getClass())) return;
                try {
                    method.invoke(l, event);
                } catch (InvocationTargetException threw) {
                    throw new EventException(threw.getCause());
                } catch (Throwable t) {
                    throw new EventException(t);
                }
            };
            handlerListOf(eventClass).register(new RegisteredListener(listener, executor, handler.priority(), plugin, handler.ignoreCancelled()));
        }
    }

    /** The HandlerList of the class itself or its nearest superclass that declares getHandlerList. */
    private static HandlerList handlerListOf(Class<? extends Event> type) {
        Class<?> clazz = type;
        while (clazz != null && Event.class.isAssignableFrom(clazz)) {
            try {
                Method method = clazz.getDeclaredMethod("getHandlerList");
                method.setAccessible(true);
                return (HandlerList) method.invoke(null);
            } catch (NoSuchMethodException absent) {
                clazz = clazz.getSuperclass();
            } catch (ReflectiveOperationException failed) {
                throw new IllegalArgumentException("Cannot read the handler list of " + type.getName(), failed);
            }
        }
        throw new IllegalArgumentException("Unable to find handler list for event " + type.getName() + ". Static getHandlerList method required!");
    }

    @Override
    public Permission getPermission(String name) {
        return permissions.get(name.toLowerCase(Locale.ENGLISH));
    }

    /**
     * Whether a sender holds a permission: an explicit grant first, else the default plugin.yml
     * declares (op for one it does not declare), taken against the sender's op status.
     */
    boolean holds(Map<String, Boolean> granted, boolean op, String name) {
        String key = name.toLowerCase(Locale.ENGLISH);
        if (granted != null) {
            Boolean explicit = granted.get(key);
            if (explicit != null) return explicit;
        }
        Permission declared = getPermission(key);
        return declared == null ? Permission.DEFAULT_PERMISSION.getValue(op) : declared.getDefault().getValue(op);
    }
}
