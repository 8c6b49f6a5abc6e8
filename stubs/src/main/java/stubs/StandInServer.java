// Stand-in for a Bukkit server, the host's part only: it loads the plugin jars in ./plugins, enables
// them, calls their event handlers, commands and scheduler tasks, and reads console lines from
// standard input. Each message a player receives is printed with that player's name before it.
package stubs;

import github.scarsz.discordsrv.DiscordSRV;
import github.scarsz.discordsrv.api.events.DiscordGuildMessageReceivedEvent;
import github.scarsz.discordsrv.dependencies.jda.api.entities.Member;
import github.scarsz.discordsrv.dependencies.jda.api.entities.Message;
import github.scarsz.discordsrv.dependencies.jda.api.entities.Role;
import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;
import github.scarsz.discordsrv.dependencies.jda.api.entities.User;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Runs every main-thread task on one executor thread as soon as it is queued, with no tick loop.
 * Console input, chat, commands and events all pass through that thread in arrival order, unlike a
 * Bukkit server, where scheduled work waits for the next tick.
 */
public class StandInServer implements Server, PluginManager, BukkitScheduler, ConsoleCommandSender {
    private static final Pattern PLAYER_LINE = Pattern.compile("(\\w{1,16}): (.*)");
    private static final Pattern DISCORD_LINE = Pattern.compile("#(\\S+) (\\w+)(?: \\(([^)]*)\\))?: (.*)");

    /** Every line printed, in order, for the tests to read. */
    public final List<String> output = new CopyOnWriteArrayList<>();
    private final File root;
    private final Logger logger = Logger.getAnonymousLogger();
    private final ExecutorService main = Executors.newSingleThreadExecutor();
    private final ExecutorService async = Executors.newCachedThreadPool();
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Object[]> handlers = new CopyOnWriteArrayList<>();
    private final List<StandInPlayer> players = new CopyOnWriteArrayList<>();
    // Other plugins that count as present and enabled, named by a setting: -Dstandin.plugins=DiscordSRV,PlaceholderAPI
    private final Set<String> present = Set.of(System.getProperty("standin.plugins", "").split(","));

    public StandInServer(File root) {
        this.root = root;
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                StringWriter trace = new StringWriter();
                if (record.getThrown() != null) record.getThrown().printStackTrace(new PrintWriter(trace));
                print("[" + record.getLevel() + "] " + record.getMessage() + (record.getThrown() != null ? "\n" + trace : ""));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."));
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) server.onMain(() -> server.load(jar));
        server.print("Done. Type a console command, or Name: text to chat as that player.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) server.run(line);
        server.run("stop");
    }

    /** Runs a task on the server's main thread and waits for it. */
    public <T> T onMain(Callable<T> task) throws Exception {
        return main.submit(task).get();
    }

    /** Handles one console line on the main thread. */
    public void run(String line) throws Exception {
        onMain(() -> {
            handle(line.trim());
            return null;
        });
    }

    /** Loads a plugin jar, or a folder of classes, and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin load(File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[]{file.toURI().toURL()}, getClass().getClassLoader());
        PluginDescriptionFile description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(root, "plugins/" + description.getName()), loader);
        description.getCommands().forEach((name, properties) -> {
            PluginCommand command = new PluginCommand(plugin);
            if (properties != null && properties.get("aliases") instanceof List) {
                command.setAliases((List<String>) properties.get("aliases"));
            }
            commands.put(name, command);
            command.getAliases().forEach(alias -> commands.put(alias, command));
        });
        plugins.add(plugin);
        logger.info("Enabling " + description.getName() + " v" + description.getVersion());
        try {
            plugin.setEnabled(true);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Error occurred while enabling " + description.getName(), t);
            disablePlugin(plugin);
        }
        return plugin;
    }

    public void stop() {
        print("Stopping the server");
        plugins.forEach(this::disablePlugin);
        main.shutdown();
        async.shutdown();
    }

    private void handle(String line) {
        Matcher discord = DISCORD_LINE.matcher(line);
        Matcher chat = PLAYER_LINE.matcher(line);
        try {
            if (discord.matches()) {
                discord(discord.group(1), discord.group(2), discord.group(3), discord.group(4));
            } else if (chat.matches()) {
                StandInPlayer player = player(chat.group(1));
                if (chat.group(2).startsWith("/")) {
                    dispatch(player, chat.group(2));
                } else {
                    print("<" + chat.group(1) + "> " + chat.group(2));
                    // The chat line is printed before any handler runs, and the event is fired on
                    // the main thread with no check for cancellation or format afterwards. A
                    // Bukkit server fires AsyncPlayerChatEvent off the main thread and broadcasts
                    // the formatted message only if no handler cancels it.
                    callEvent(new AsyncPlayerChatEvent(player, chat.group(2)));
                }
            } else if (!line.isEmpty()) {
                dispatch(this, line);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Could not run: " + line, e);
        }
    }

    private void dispatch(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split("\\s+");
        String label = words[0].toLowerCase();
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        PluginCommand command = commands.get(label);
        if (command != null) {
            command.execute(sender, label, args);
        } else if (sender == this && label.equals("op")) {
            player(args[0]).op = true;
            print("Made " + args[0] + " a server operator");
        } else if (sender == this && label.equals("give")) {
            String displayName = args.length > 2 ? String.join(" ", Arrays.copyOfRange(args, 2, args.length)) : null;
            player(args[0]).hand = new ItemStack(Material.valueOf(args[1].toUpperCase()), displayName);
            print("Gave " + args[1].toUpperCase() + " to " + args[0]);
        } else if (sender == this && label.equals("stop")) {
            stop();
            System.exit(0);
        } else {
            sender.sendMessage("Unknown command. Server commands: op, give, stop; plugin commands: " + commands.keySet());
        }
    }

    private void discord(String channel, String name, String roles, String text) throws ReflectiveOperationException {
        if (!isPluginEnabled("DiscordSRV")) {
            print("DiscordSRV is not present: start with -Dstandin.plugins=DiscordSRV");
            return;
        }
        List<Role> roleList = roles == null ? List.of() : Arrays.stream(roles.split(",")).map(r -> new Role(r.trim())).toList();
        print("#" + channel + " " + name + ": " + text);
        Message message = new Message(new TextChannel(channel), new Member(new User(name), roleList), text);
        DiscordSRV.api.callEvent(new DiscordGuildMessageReceivedEvent(message));
    }

    /** The player of that name, who joins on first use. */
    private StandInPlayer player(String name) {
        for (StandInPlayer player : players) {
            if (player.name.equals(name)) return player;
        }
        StandInPlayer player = new StandInPlayer(name);
        players.add(player);
        print(name + " joined the game");
        return player;
    }

    private void callEvent(Object event) {
        for (Object[] handler : handlers) {
            Method method = (Method) handler[2];
            if (!method.getParameterTypes()[0].isInstance(event)) continue;
            try {
                method.invoke(handler[1], event);
            } catch (ReflectiveOperationException e) {
                logger.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to " + handler[1], e);
            }
        }
    }

    private void print(String line) {
        System.out.println(line);
        output.add(line);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are collected, inherited ones included. EventHandler priority and
        // ignoreCancelled are ignored, so handlers run in registration order. Bukkit also picks up
        // the listener class's own non-public handlers and orders calls by priority.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(new Object[]{plugin, listener, method});
            }
        }
    }

    @Override
    public boolean isPluginEnabled(String name) {
        // Names listed in standin.plugins count as enabled without any jar being loaded; Bukkit
        // answers true only for a loaded plugin that is enabled.
        return present.contains(name) || plugins.stream().anyMatch(p -> p.isEnabled() && p.getDescription().getName().equals(name));
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        logger.info("Disabling " + plugin.getDescription().getName());
        // Only the plugin's event handlers are dropped here; Bukkit also cancels the plugin's
        // scheduled tasks when it disables it.
        handlers.removeIf(handler -> handler[0] == plugin);
        ((JavaPlugin) plugin).setEnabled(false);
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        // The task goes straight onto the main executor instead of waiting for the next server
        // tick as in Bukkit, and the returned task carries no id and offers no way to cancel it.
        main.execute(task);
        return new BukkitTask() { };
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        async.execute(task);
        return new BukkitTask() { };
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return this;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    @Override
    public boolean getOnlineMode() {
        return false;
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }

    @Override
    public String getName() {
        return "StandInServer";
    }

    @Override
    public void sendMessage(String message) {
        print(message);
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }

    /** A player: an op has every permission, others have none. */
    private class StandInPlayer implements Player, PlayerInventory {
        private final String name;
        private boolean op;
        private ItemStack hand = new ItemStack(Material.AIR, null);

        StandInPlayer(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public UUID getUniqueId() {
            return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public void sendMessage(String message) {
            print("[" + name + "] " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            // Bukkit differs: a non-op still holds permissions whose default is true, and an op
            // lacks those whose default is false.
            return op;
        }

        @Override
        public PlayerInventory getInventory() {
            return this;
        }

        @Override
        public ItemStack getItemInMainHand() {
            return hand;
        }
    }
}
