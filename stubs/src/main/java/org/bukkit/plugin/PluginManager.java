// Stand-in for the Bukkit 1.12.2 API: loads and enables plugins from their jars (or class folders), keeps the
// commands and permission defaults that their plugin.yml declares, and passes events to @EventHandler methods.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private final Server server;
    private final File pluginsFolder;
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Object[]> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();

    public PluginManager(Server server, File pluginsFolder) {
        this.server = server;
        this.pluginsFolder = pluginsFolder;
    }

    /** Reads plugin.yml from a plugin jar or class folder and creates its main class, not yet enabled. */
    public Plugin loadPlugin(File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
        URL descriptionUrl = loader.findResource("plugin.yml");
        if (descriptionUrl == null) {
            throw new IllegalArgumentException(file + " does not contain plugin.yml");
        }
        YamlConfiguration yaml;
        try (Reader reader = new InputStreamReader(descriptionUrl.openStream(), StandardCharsets.UTF_8)) {
            yaml = YamlConfiguration.loadConfiguration(reader);
        }
        PluginDescriptionFile description = new PluginDescriptionFile(yaml);
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor()
                .newInstance();
        plugin.init(server, description, new File(pluginsFolder, description.getName()), loader);
        ConfigurationSection commandsSection = yaml.getConfigurationSection("commands");
        if (commandsSection != null) {
            for (String name : commandsSection.getKeys(false)) {
                PluginCommand command = new PluginCommand(name, commandsSection.getStringList(name + ".aliases"));
                // A later plugin's command or alias replaces an earlier one here; Bukkit keeps
                // both, the other reachable under its plugin-name prefix.
                commands.put(name.toLowerCase(Locale.ENGLISH), command);
                for (String alias : command.getAliases()) {
                    commands.put(alias.toLowerCase(Locale.ENGLISH), command);
                }
            }
        }
        ConfigurationSection permissions = yaml.getConfigurationSection("permissions");
        if (permissions != null) {
            for (String name : permissions.getKeys(false)) {
                permissionDefaults.put(name, permissions.getString(name + ".default", "op"));
            }
        }
        plugins.add(plugin);
        return plugin;
    }

    public void enablePlugin(Plugin plugin) {
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable e) {
            System.err.println("Error occurred while enabling " + plugin.getName());
            e.printStackTrace();
            ((JavaPlugin) plugin).setEnabled(false);
        }
    }

    public void disablePlugins() {
        // Disables in load order; Bukkit goes in reverse order and also cancels each plugin's
        // tasks and unregisters its listeners and channels.
        for (JavaPlugin plugin : plugins) {
            plugin.setEnabled(false);
        }
    }

    public Plugin getPlugin(String name) {
        for (JavaPlugin plugin : plugins) {
            // Case-insensitive here; Bukkit's lookup by name is case-sensitive.
            if (plugin.getName().equalsIgnoreCase(name)) {
                return plugin;
            }
        }
        return null;
    }

    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    /** The command with this name or alias, or null. */
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ENGLISH));
    }

    /** Who has a permission that no one was given: "true", "false", "op" or "not op"; "op" when undeclared. */
    public String getPermissionDefault(String permission) {
        return permissionDefaults.getOrDefault(permission, "op");
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only declared methods count, and handlers run in registration order; the priority and
        // ignoreCancelled of @EventHandler are ignored, while Bukkit orders handlers by priority
        // and can skip cancelled events.
        for (Method method : listener.getClass().getDeclaredMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                handlers.add(new Object[] {listener, method, plugin});
            }
        }
    }

    public void callEvent(Event event) {
        for (Object[] handler : handlers) {
            Method method = (Method) handler[1];
            if (!method.getParameterTypes()[0].isInstance(event) || !((Plugin) handler[2]).isEnabled()) {
                continue;
            }
            try {
                method.invoke(handler[0], event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                System.err.println("Could not pass event " + event.getClass().getSimpleName() + " to "
                        + ((Plugin) handler[2]).getName());
                (e instanceof InvocationTargetException ? e.getCause() : e).printStackTrace();
            }
        }
    }
}
