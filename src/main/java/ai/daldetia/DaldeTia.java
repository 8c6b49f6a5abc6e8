/*
 * Connects the plugin to a remote chatbot service, sends qualifying player chat to it and posts
 * the formatted replies back in chat, and handles the plugin's single command. onEnable registers
 * this class as listener and command executor, saves the default config, then calls
 * attemptConnection, which checks the stored API key on a separate thread while the caller waits
 * up to 15 seconds. On success it sets CONNECTED, loads settings through reloadTheConfig and may
 * subscribe the DiscordSRV listener. onChat does nothing until CONNECTED is true and a bot name is
 * known, and it reads the same toggled map that the toggle command writes. colorString converts
 * '#RRGGBB' and '&' codes for outgoing text, and bStats charts read the query and toggle counters
 * through callbacks.
 */
package ai.daldetia;

import org.bstats.bukkit.Metrics;
import org.bstats.charts.SimplePie;
import org.bstats.charts.SingleLineChart;

import github.scarsz.discordsrv.DiscordSRV;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class DaldeTia extends JavaPlugin implements Listener, CommandExecutor {

    // -- Domain Configuration -- //
    // Controller Domain
    public static String DOMAIN = System.getProperty("daldetia.domain", "https://controller.example/");

    // Dashboard Domain
    public static String DASHBOARD_DOMAIN = "https://dashboard.example/?=";

    /**
     * Shared by connection, chat queries and dashboard requests; attemptConnection gives it the
     * API key before any query runs.
     */
    protected final APIRequests api = new APIRequests(this);
    /**
     * Read from plugin.yml in onEnable and sent with every validate and query call, so it must be
     * set before attemptConnection runs.
     */
    protected static String PLUGIN_VERSION = "";
    /**
     * Set only on the success path of attemptConnection. onChat returns early while it is false.
     */
    protected boolean CONNECTED = false;
    protected boolean IS_PREMIUM = false;
    /**
     * Stays empty if validation returns no name, and onChat ignores all chat while it is empty.
     */
    protected String BOT_NAME = "";
    /**
     * Keyed by player UUID string. True means the player receives bot messages, false means they
     * toggled them off. Entries are added on first lookup with true as the default.
     */
    private ConcurrentHashMap<String, Boolean> toggled = new ConcurrentHashMap<>();

    /**
     * Validates or obtains an API key, records the bot name and loads settings. It blocks the
     * calling thread, which is the server thread from onEnable and from the reload command, for at
     * most 15 seconds.
     */
    private void attemptConnection() {

        // Check for optional plugin dependencies
        DEPENDENCY_PlaceholderAPI = Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI");
        // Read again on every connection attempt, so a reload picks up plugins that were enabled
        // later.
        DEPENDENCY_DiscordSRV = Bukkit.getPluginManager().isPluginEnabled("DiscordSRV");

        Bukkit.getLogger().info("[DaldeTia] Attempting to connect to DaldeTia servers...");

        // A fresh single-thread executor is made for each attempt and shut down at the end, so
        // repeated reloads do not pile up threads.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
            try {

                String[] validateReply;

                // With no key in the config an empty key is sent, and the reply is then expected
                // to carry a newly issued key.
                if(getConfig().getString("API_KEY") == null) {
                    validateReply = api.validate("", PLUGIN_VERSION);
                } else {
                    api.setAPIKey(getConfig().getString("API_KEY"));
                    validateReply = api.validate(getConfig().getString("API_KEY"), PLUGIN_VERSION);
                }

                // Reply shape: if element 0 parses as true, the existing key is accepted and
                // element 1 is the bot name. Otherwise element 0 holds a new key and element 1 the
                // bot name.
                if(Boolean.valueOf(validateReply[0])) {

                    if(!validateReply[1].equalsIgnoreCase("")) {
                        BOT_NAME = validateReply[1];
                    } else {
                        Bukkit.getLogger().info("[DaldeTia] Error. No bot name detected - please set one in your dashboard or bot interactions will not work.");
                    }

                } else {

                    // A null name is logged and returns without disabling the plugin. An empty
                    // name also disables the plugin. In both cases CONNECTED stays false.
                    if(validateReply[1] == null || validateReply[1].equalsIgnoreCase("")) {

                        if(null == validateReply[1]) {
                            Bukkit.getLogger().info("[DaldeTia] Error. You most likely have an invalid API key - please contact our support Discord at https://discord.gg/example if this continues.");
                            return;
                        }

                        Bukkit.getLogger().info("[DaldeTia] Unknown error. Please contact our support Discord at https://discord.gg/example if this continues.");
                        getServer().getPluginManager().disablePlugin(this);
                        return;
                    }

                    // The issued key is applied to the API client and written to config.yml, so
                    // later startups take the validated branch.
                    api.setAPIKey(validateReply[0]);
                    getConfig().set("API_KEY", validateReply[0]);
                    BOT_NAME = validateReply[1];
                    saveConfig();
                }

                // Set before reloadTheConfig so that chat handling can begin as soon as the
                // settings are loaded.
                CONNECTED = true;
                reloadTheConfig();
                // Subscription depends on the config value loaded just above, so it must come
                // after reloadTheConfig.
                if(DEPENDENCY_DiscordSRV && PREMIUM_DISCORDSRV_INTEGRATION) {
                    DiscordSRV.api.subscribe(discordSRVListener);
                }
                Bukkit.getLogger().info("[DaldeTia] Successfully connected to DaldeTia servers!");
            } catch (Exception e) {
                // Errors inside the task are only printed and the future still completes normally,
                // so the timeout handler below does not see them.
                e.printStackTrace();
            }
        }, executor);

        try {
            // Waits for the task. On timeout the plugin is disabled, but the task keeps running on
            // its thread until it finishes.
            future.get(15, TimeUnit.SECONDS);
        } catch(Exception e) {
            Bukkit.getLogger().info("[DaldeTia] Error. Connection to DaldeTia servers failed and/or took longer than expected, please try again later.");
            e.printStackTrace();
            getServer().getPluginManager().disablePlugin(this);
        }
        // Stops new work only; a task still running after a timeout is not interrupted.
        executor.shutdown();
    }

    /**
     * Incremented once per chat query and drained by the metrics chart.
     */
    protected AtomicInteger messagesQueried = new AtomicInteger(0);
    private int getMessagesQueriedLast() {
        // Returns the count since the last poll and resets it. For example, 7 queries between
        // polls report 7, and the next poll starts again from 0.
        return messagesQueried.getAndSet(0);
    }

    /**
     * Counts UUIDs whose value is false. Players never looked up are not in the map and are not
     * counted.
     */
    private int getToggledOffCount() {
        int count = 0;
        for(Boolean value : toggled.values()) {
            if(!value) count++;
        }
        return count;
    }

    private boolean DEPENDENCY_PlaceholderAPI = false;
    private boolean DEPENDENCY_DiscordSRV = false;
    /**
     * Built once with this plugin, subscribed in attemptConnection and unsubscribed in onDisable.
     */
    protected final DiscordSRVListener discordSRVListener = new DiscordSRVListener(this);

    @Override
    public void onEnable() {
        //Register Events
        getServer().getPluginManager().registerEvents(this, this);

        //Register Commands
        PluginCommand command = getCommand("daldetia");
        // Assumes the command "daldetia" is declared in plugin.yml; otherwise getCommand returns
        // null here.
        command.setExecutor(this);
        command.setAliases(command.getAliases());

        // Set PLUGIN_VERSION
        PluginDescriptionFile description = this.getDescription();
        // Must run before attemptConnection, which sends this version.
        PLUGIN_VERSION = description.getVersion();

        // Save Default Config
        saveDefaultConfig();

        // Attempt Connection
        attemptConnection();

        //Initiate Metrics
        int pluginId = 18041;
        // The charts below use callbacks, so each poll reads current values rather than values
        // captured at startup.
        Metrics metrics = new Metrics(this, pluginId);
        metrics.addCustomChart(new SingleLineChart("messages_queried", new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return getMessagesQueriedLast();
            }
        }));
        // IS_PREMIUM is read once here, after attemptConnection has returned, so this chart is
        // added or left out at startup only.
        if(IS_PREMIUM) metrics.addCustomChart(new SimplePie("premium_enable_discordsrv", new Callable<String>() {
            @Override
            public String call() throws Exception {
                return String.valueOf(PREMIUM_DISCORDSRV_INTEGRATION);
            }
        }));
        metrics.addCustomChart(new SimplePie("disable_casual_conversation", new Callable<String>() {
            @Override
            public String call() throws Exception {
                return String.valueOf(REPLIES_DISABLE_CASUAL_CONVERSATION);
            }
        }));
        metrics.addCustomChart(new SingleLineChart("players_toggled_off", new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return getToggledOffCount();
            }
        }));
    }

    @Override
    public void onDisable() {
        // Runs whenever DiscordSRV is enabled, whether or not the listener was subscribed earlier.
        if(DEPENDENCY_DiscordSRV) DiscordSRV.api.unsubscribe(discordSRVListener);
    }

    // Premium Features
    protected Boolean PREMIUM_SCAN_ALL_MESSAGES_FOR_QUESTIONS = true;
    /**
     * Loaded from "premium.discordsrv-integration"; attemptConnection only subscribes when this
     * and DiscordSRV are both true.
     */
    protected Boolean PREMIUM_DISCORDSRV_INTEGRATION = false;

    // Replies
    private String REPLIES_REPLY_FORMAT = "";
    /**
     * When true, REPLIES_TAG_PLAYER_FORMAT with %player_name% filled in is added before the
     * reply's final punctuation.
     */
    private boolean REPLIES_TAG_PLAYER = true;
    private String REPLIES_TAG_PLAYER_FORMAT = "";
    /**
     * When true, replies go only to the player who chatted; otherwise to every online player who
     * has not toggled off.
     */
    private boolean REPLIES_SEND_REPLIES_ONLY_TO_SENDER = false;
    private boolean REPLIES_SEND_QUESTION_REPLIES_ONLY_TO_SENDER = false;
    private boolean REPLIES_SEND_OTHER_REPLIES_ONLY_TO_SENDER = false;
    protected boolean REPLIES_DISABLE_CASUAL_CONVERSATION = false;

    // Permissions
    private String PERMISSION_TALK_TO_BOT = "";
    /**
     * An empty value means anyone may toggle; the same rule applies to PERMISSION_TALK_TO_BOT.
     */
    private String PERMISSION_TOGGLE_RECEIVING_BOT_MESSAGES = "";
    /**
     * Starts with this default, but reloadTheConfig replaces it with the configured value.
     */
    private String PERMISSION_OPEN_DASHBOARD_AND_RELOAD = "daldetia.admin";

    // Messages
    private String MESSAGES_NO_PERMISSION = "";
    /**
     * The message texts hold '&' or '#RRGGBB' codes and are passed through colorString before
     * sending.
     */
    private String MESSAGES_CONFIG_RELOADED = "";
    private String MESSAGES_RECEIVE_BOT_MESSAGES_TOGGLE_DISABLED = "";
    private String MESSAGES_RECEIVE_BOT_MESSAGES_TOGGLE_ENABLED = "";

    /**
     * Reads every setting from config.yml into the fields above. Called by attemptConnection on
     * success and by the reload command.
     */
    private void reloadTheConfig() {
        // Reload configuration
        reloadConfig();
        // f is taken here and used for every read below.
        FileConfiguration f = getConfig();

        // Load premium settings
        PREMIUM_SCAN_ALL_MESSAGES_FOR_QUESTIONS = f.getBoolean("premium.scan-all-messages-for-questions");
        PREMIUM_DISCORDSRV_INTEGRATION = f.getBoolean("premium.discordsrv-integration");
        getConfig().set("premium.discordsrv-integration", PREMIUM_DISCORDSRV_INTEGRATION);
        saveConfig();
        reloadConfig();

        // Load other replies settings
        REPLIES_REPLY_FORMAT = f.getString("replies.reply-format");
        REPLIES_TAG_PLAYER = f.getBoolean("replies.tag-player");
        REPLIES_TAG_PLAYER_FORMAT = f.getString("replies.tag-player-format");
        REPLIES_SEND_REPLIES_ONLY_TO_SENDER = f.getBoolean("replies.send-replies-only-to-sender");
        REPLIES_DISABLE_CASUAL_CONVERSATION = f.getBoolean("replies.disable-casual-conversation");
        getConfig().set("replies.send-replies-only-to-sender", REPLIES_SEND_REPLIES_ONLY_TO_SENDER);
        getConfig().set("replies.disable-casual-conversation", REPLIES_DISABLE_CASUAL_CONVERSATION);
        saveConfig();
        reloadConfig();

        // Load Permissions and Messages
        PERMISSION_TALK_TO_BOT = f.getString("permissions.talk-to-bot");
        PERMISSION_TOGGLE_RECEIVING_BOT_MESSAGES = f.getString("permissions.toggle-receiving-bot-messages");
        PERMISSION_OPEN_DASHBOARD_AND_RELOAD = f.getString("permissions.open-dashboard-and-reload");
        MESSAGES_NO_PERMISSION = f.getString("messages.no-permission");
        MESSAGES_CONFIG_RELOADED = f.getString("messages.config-reloaded");
        MESSAGES_RECEIVE_BOT_MESSAGES_TOGGLE_DISABLED = f.getString("messages.receive-bot-messages-toggle-disabled");
        MESSAGES_RECEIVE_BOT_MESSAGES_TOGGLE_ENABLED = f.getString("messages.receive-bot-messages-toggle-enabled");
    }

    /*
     * Returns true if the player has disabled bot messages
     */
    private boolean hasToggledMessagesOff(Player p) {
        // Looking up an unknown player stores true, so a first-time player counts as receiving
        // messages.
        return !toggled.computeIfAbsent(p.getUniqueId().toString(), k -> true);
    }

    /*
     * Handle Player Chat Events
     */
    @EventHandler(ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent e) {
        // Chat is ignored until a connection has succeeded and a bot name is set.
        if(!CONNECTED || BOT_NAME.equalsIgnoreCase("")) return;
        if(e.getMessage().startsWith("/")) return;
        if(hasToggledMessagesOff(e.getPlayer())) return; // Abort if player doesn't want to receive messages
        if(!PERMISSION_TALK_TO_BOT.equalsIgnoreCase("") && !e.getPlayer().hasPermission(PERMISSION_TALK_TO_BOT)) return; // Abort if player doesn't have sufficient permissions - if permission specified


        // Case-insensitive substring match. For example, with bot name "Tia", "hey tia?" matches,
        // and so does "Martian".
        boolean messageContainsBotName = e.getMessage().toLowerCase().contains(BOT_NAME.toLowerCase());

        // Abort if premium is disabled and message doesn't contain name.
        if(!IS_PREMIUM && !messageContainsBotName) return;

        // Abort if user has premium but does not have PREMIUM_SCAN_ALL_MESSAGES_FOR_QUESTIONS set as true and message doesn't contain name.
        if(!PREMIUM_SCAN_ALL_MESSAGES_FOR_QUESTIONS && !messageContainsBotName) return;

        // Used for the "[i]" and "[item]" placeholders. Without a custom display name the material
        // enum name is used, for example DIAMOND_SWORD.
        ItemStack itemInHand = e.getPlayer().getInventory().getItemInMainHand();
        ItemMeta itemMeta = itemInHand.getItemMeta();
        String itemDisplayName;
        if (itemMeta != null && itemMeta.hasDisplayName()) {
            itemDisplayName = itemMeta.getDisplayName();
        } else {
            itemDisplayName = itemInHand.getType().name();
        }

        String message = e.getMessage();
        // The original message is left unchanged; only the text sent for the query has items
        // substituted.
        String itemedMessage = message.replace("[i]", itemDisplayName).replace("[item]", itemDisplayName);

        // Runs off the chat thread so the network query does not hold up the event.
        Bukkit.getScheduler().runTaskAsynchronously(this, new Runnable() {
            @Override
            public void run() {

                // The query runs on the common fork-join pool. If it fails, the exception
                // completes the future exceptionally, the thenAcceptAsync stage below never runs
                // and the error is printed.
                CompletableFuture<String> future = CompletableFuture.supplyAsync(() -> {
                    try {
                        // Counted before the query is made, so failed queries are counted too.
                        messagesQueried.incrementAndGet();
                        // Color codes are stripped from the text before sending, and the
                        // casual-conversation setting goes with each query.
                        return api.queryMessage(e.getPlayer().getName(), ChatColor.stripColor(itemedMessage), PLUGIN_VERSION, REPLIES_DISABLE_CASUAL_CONVERSATION);
                    } catch (Exception ex) {
                        throw new RuntimeException(ex);
                    }
                });

                future.thenAcceptAsync(reply -> {
                    // An empty reply means nothing is sent to anyone.
                    if(reply.equalsIgnoreCase("")) return;

                    // Process punctuation
                    Pattern punctuationPattern = Pattern.compile("[.!?]");
                    // Finds the last '.', '!' or '?' in the reply so that the tag can go before
                    // the final punctuation.
                    Matcher punctuationMatcher = punctuationPattern.matcher(reply);
                    int lastPunctuationPosition = -1;
                    while (punctuationMatcher.find()) {
                        lastPunctuationPosition = punctuationMatcher.start();
                    }

                    String endPunct = "";
                    // Only punctuation followed by nothing but whitespace counts. "Hi there! "
                    // gives endPunct "!" and reply "Hi there". In "v1.2 is out" the last '.' is
                    // followed by text, so the reply is left as is.
                    if (lastPunctuationPosition >= 0 && reply.substring(lastPunctuationPosition + 1).isBlank()) {
                        endPunct = reply.substring(lastPunctuationPosition, lastPunctuationPosition + 1);
                        reply = reply.substring(0, lastPunctuationPosition);
                    }
                    
                    if (REPLIES_TAG_PLAYER) {
                        // Newlines become spaces so the reply stays on one chat line. With tag
                        // format ", %player_name%" and player Steve, "Hi there" becomes "Hi there,
                        // Steve!".
                        reply = reply.replaceAll("\n", " ") + REPLIES_TAG_PLAYER_FORMAT.replaceAll("%player_name%", e.getPlayer().getName()) + endPunct;
                    } else {
                        reply = reply.replaceAll("\n", " ") + endPunct;
                    }

                    // Color codes in the reply are stripped, so only the format supplies colors.
                    // quoteReplacement keeps '$' and '\' in the reply from being read as group
                    // references by replaceAll.
                    String formattedMessage = colorString(REPLIES_REPLY_FORMAT.replaceAll("%bot_name%", BOT_NAME).replaceAll("%message%", Matcher.quoteReplacement(ChatColor.stripColor(colorString(reply)))));

                    if (REPLIES_SEND_REPLIES_ONLY_TO_SENDER) {
                        // Checked again at send time because the player may have toggled off while
                        // the query was running.
                        if (!hasToggledMessagesOff(e.getPlayer())) {
                            if (DEPENDENCY_PlaceholderAPI) {
                                e.getPlayer().sendMessage(colorString(PlaceholderAPI.setPlaceholders(e.getPlayer(), formattedMessage)));
                            } else {
                                e.getPlayer().sendMessage(colorString(formattedMessage));
                            }
                        }
                    } else {
                        // Each recipient's toggle state is checked, and an unseen player is stored
                        // as receiving.
                        for (Player playerToSendTo : Bukkit.getOnlinePlayers()) {
                            if (!hasToggledMessagesOff(playerToSendTo)) {
                                if (DEPENDENCY_PlaceholderAPI) {
                                    // Placeholders are filled in for the player who chatted, so
                                    // every recipient sees that player's values.
                                    playerToSendTo.sendMessage(PlaceholderAPI.setPlaceholders(e.getPlayer(), formattedMessage));
                                } else {
                                    playerToSendTo.sendMessage(formattedMessage);
                                }
                            }
                        }
                    }

                }).exceptionally(ex -> {
                    // Catches failures from the query stage as well as the send stage; they are
                    // printed and no message is sent.
                    ex.printStackTrace();
                    return null;
                });
            }
        });
    }

    /**
     * Printed line by line through colorString: to admins with unknown arguments, and to the
     * console for anything but dashboard or reload.
     */
    private final String[] USAGE = {
            "&r",
            "&f&m  [&r &e&lCHATBOT&6&lPRO &f&lUSAGE&r &f&m]  &r",
            "&8&l| &fBase Commands: &7/daldetia, /chatbot, /cbp, /talkingbot",
            "&8&l| &fAdmin Commands:",
            "&8&l| &7- /daldetia dashboard | &oOpens the web editor for your bot's settings and knowledgebase.",
            "&8&l| &7- /daldetia reload | &oReloads your config.yml. You do NOT need to use this after publishing dashboard changes.",
            "&8&l| &r",
            "&8&l| &fPlayer Commands:",
            "&8&l| &7- /daldetia (toggle) | &oToggles receiving bot messages.",
            "&8&l| &r",
            "&8&l| &bFor enterprise plans and AI solutions tailored to your server, contact SupportUser#0000 on Discord.",
            "&r"
    };
    /**
     * %domain% is replaced with DASHBOARD_DOMAIN followed by the string returned by
     * initiateDashboard.
     */
    private final String[] DASHBOARD_MESSAGE = {"&r", "&e&lCHATBOT&6&lPRO&7: Loading your dashboard, this may take a few seconds...", "&e&lCHATBOT&6&lPRO&7: Dashboard loaded at: §9&f%domain%", "&e&lCHATBOT&6&lPRO&7: This link will expire in 10 minutes.", "&r"};
    private static final char COLOR_CHAR = '§';
    private static final String startTag = "#";
    private static final String endTag = "";
    /**
     * Converts colors in two passes. First each '#' with six hex digits becomes the section-sign
     * form: "#FF8800" becomes "§x§F§F§8§8§0§0". Then '&' codes are translated by Bukkit.
     */
    public static String colorString(String message) {
        Pattern hexPattern = Pattern.compile(startTag + "([A-Fa-f0-9]{6})");
        Matcher matcher = hexPattern.matcher(message);
        // The initial capacity is the message length plus 32, which leaves room for the longer hex
        // sequences.
        StringBuffer buffer = new StringBuffer(message.length() + 4 * 8);
        while (matcher.find()) {
            String group = matcher.group(1);
            // appendReplacement copies the text before the match and then the replacement.
            // appendTail then adds whatever follows the last match.
            matcher.appendReplacement(buffer,
                    COLOR_CHAR + "x"
                            + COLOR_CHAR + group.charAt(0) + COLOR_CHAR + group.charAt(1)
                            + COLOR_CHAR + group.charAt(2) + COLOR_CHAR + group.charAt(3)
                            + COLOR_CHAR + group.charAt(4) + COLOR_CHAR + group.charAt(5)
                            + endTag
            );
        }
        String hexTranslated = matcher.appendTail(buffer).toString();
        return ChatColor.translateAlternateColorCodes('&', hexTranslated);
    }

    /**
     * Always returns true, so Bukkit never prints the plugin.yml usage text.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if(sender instanceof Player) {
            Player player = (Player) sender;
            if(args.length==1 && args[0].equalsIgnoreCase("dashboard")) {
                if(player.hasPermission(PERMISSION_OPEN_DASHBOARD_AND_RELOAD)) {
                    // The dashboard request runs on the common pool. Its link is sent when the
                    // request completes, and errors are only printed.
                    CompletableFuture<String> future = CompletableFuture.supplyAsync(() -> {
                        try {
                            return api.initiateDashboard();
                        } catch (Exception ex) {
                            throw new RuntimeException(ex);
                        }
                    });

                    future.thenAcceptAsync(replyBack -> {
                        for(String d : DASHBOARD_MESSAGE) {
                            String message = d.replaceAll("%domain%", DASHBOARD_DOMAIN+replyBack);
                            player.sendMessage(colorString(message));
                        }
                    }).exceptionally(ex -> {
                        ex.printStackTrace();
                        return null;
                    });
                } else {
                    player.sendMessage(colorString(MESSAGES_NO_PERMISSION));
                }
            } else if(args.length == 1 && args[0].equalsIgnoreCase("reload")) {
                if(player.hasPermission(PERMISSION_OPEN_DASHBOARD_AND_RELOAD)) {
                    // Reloads settings and then reconnects. This blocks the server thread for up
                    // to 15 seconds, and on success settings are loaded a second time.
                    reloadTheConfig();
                    attemptConnection();
                    player.sendMessage(colorString(MESSAGES_CONFIG_RELOADED));
                } else {
                    player.sendMessage(colorString(MESSAGES_NO_PERMISSION));
                }
            } else if(args.length == 1 && args[0].equalsIgnoreCase("toggle")) {
                if(!PERMISSION_TOGGLE_RECEIVING_BOT_MESSAGES.equalsIgnoreCase("") && !player.hasPermission(PERMISSION_TOGGLE_RECEIVING_BOT_MESSAGES)) {
                    player.sendMessage(colorString(MESSAGES_NO_PERMISSION));
                } else {
                    // An unknown player starts as true, so their first toggle turns messages off
                    // (false) and sends the disabled message.
                    boolean newToggleState = !toggled.computeIfAbsent(player.getUniqueId().toString(), k -> true);
                    toggled.put(player.getUniqueId().toString(), newToggleState);
                    player.sendMessage(colorString(newToggleState ? MESSAGES_RECEIVE_BOT_MESSAGES_TOGGLE_ENABLED.replaceAll("%bot_name%", BOT_NAME) : MESSAGES_RECEIVE_BOT_MESSAGES_TOGGLE_DISABLED.replaceAll("%bot_name%", BOT_NAME)));
                }

            } else if(args.length >= 1 && player.hasPermission(PERMISSION_OPEN_DASHBOARD_AND_RELOAD)) {
                // Only admins reach this branch. A non-admin with an unknown argument, or any
                // player with no arguments, falls through to the toggle branch below.
                for(String u : USAGE) {
                    player.sendMessage(colorString(u));
                }
            } else if(!PERMISSION_TOGGLE_RECEIVING_BOT_MESSAGES.equalsIgnoreCase("") && !player.hasPermission(PERMISSION_TOGGLE_RECEIVING_BOT_MESSAGES)) {
                player.sendMessage(colorString(MESSAGES_NO_PERMISSION));
            } else {
                // Same flip as the toggle argument, for bare /daldetia or unknown arguments from
                // non-admins.
                boolean newToggleState = !toggled.computeIfAbsent(player.getUniqueId().toString(), k -> true);
                toggled.put(player.getUniqueId().toString(), newToggleState);
                player.sendMessage(colorString(newToggleState ? MESSAGES_RECEIVE_BOT_MESSAGES_TOGGLE_ENABLED.replaceAll("%bot_name%", BOT_NAME) : MESSAGES_RECEIVE_BOT_MESSAGES_TOGGLE_DISABLED.replaceAll("%bot_name%", BOT_NAME)));
            }
        } else if (sender instanceof ConsoleCommandSender) {
            // The console skips permission checks, and its output has colors stripped because the
            // console text is plain.
            if(args.length==1 && args[0].equalsIgnoreCase("dashboard")) {
                CompletableFuture<String> future = CompletableFuture.supplyAsync(() -> {
                    try {
                        return api.initiateDashboard();
                    } catch (Exception ex) {
                        throw new RuntimeException(ex);
                    }
                });

                future.thenAcceptAsync(replyBack -> {
                    for(String d : DASHBOARD_MESSAGE) {
                        String message = d.replaceAll("%domain%", DASHBOARD_DOMAIN+replyBack);
                        Bukkit.getConsoleSender().sendMessage(ChatColor.stripColor(colorString(message)));
                    }
                }).exceptionally(ex -> {
                    ex.printStackTrace();
                    return null;
                });
            } else if(args.length == 1 && args[0].equalsIgnoreCase("reload")) {
                reloadTheConfig();
                // As for players, this waits up to 15 seconds on the connection attempt.
                attemptConnection();
                Bukkit.getConsoleSender().sendMessage(ChatColor.stripColor(colorString(MESSAGES_CONFIG_RELOADED)));
            } else {
                // Any other console input, including no arguments, prints the usage text.
                for(String u : USAGE) {
                    Bukkit.getConsoleSender().sendMessage(ChatColor.stripColor(colorString(u)));
                }
            }
        }
        // Other senders, such as command blocks, get no response.
        return true;
    }


}
