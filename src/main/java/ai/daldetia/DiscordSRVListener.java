/*
 * Relays Discord guild messages seen by DiscordSRV to the plugin's query API and posts each
 * non-empty answer back as a reply in the same channel. The handler reads the plugin's flags to
 * decide whether to act, then hands the query off the server thread: a Bukkit async task starts a
 * CompletableFuture, and a follow-up stage flattens and sends the reply. Every query attempt
 * increments the plugin's shared messagesQueried counter.
 */
package ai.daldetia;

import github.scarsz.discordsrv.DiscordSRV;
import github.scarsz.discordsrv.api.ListenerPriority;
import github.scarsz.discordsrv.api.Subscribe;
import github.scarsz.discordsrv.api.events.DiscordGuildMessageReceivedEvent;
import github.scarsz.discordsrv.dependencies.jda.api.entities.Member;
import github.scarsz.discordsrv.dependencies.jda.api.entities.Message;
import github.scarsz.discordsrv.dependencies.jda.api.entities.Role;
import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;

public class DiscordSRVListener {

    /**
     * Supplies the config flags, bot name, API client and counter read on each event.
     */
    private DaldeTia plugin;

    public DiscordSRVListener(DaldeTia plugin) {
        this.plugin = plugin;
    }

    /**
     * Joins role names with ", ", so roles Admin and Mod give "Admin, Mod"; no roles give an empty
     * string.
     */
    public String getUserRolesAsString(Message message) {
        Member member = message.getMember();
        if (member == null) {
            return "Member not found";
        }

        List<Role> roles = member.getRoles();
        StringBuilder rolesStringBuilder = new StringBuilder();
        for (Role role : roles) {
            rolesStringBuilder.append(role.getName()).append(", ");
        }
        if (rolesStringBuilder.length() > 0) {
            rolesStringBuilder.setLength(rolesStringBuilder.length() - 2); // Remove the last ", "
        }
        return rolesStringBuilder.toString();
    }

    @Subscribe(priority = ListenerPriority.MONITOR)
    public void discordMessageReceived(DiscordGuildMessageReceivedEvent event) {
        // Unsubscribes the listener stored on the plugin, so later events stop reaching it.
        if (!plugin.PREMIUM_DISCORDSRV_INTEGRATION) {
            DiscordSRV.api.unsubscribe(plugin.discordSRVListener);
            return;
        }

        Message messageObject = event.getMessage();
        String message = event.getMessage().getContentRaw();
        String sender = event.getMessage().getAuthor().getName();
        String roles = getUserRolesAsString(messageObject);
        TextChannel textChannel = messageObject.getTextChannel();

        // An empty bot name would match every message in the containment check below, so it stops
        // processing here.
        if (!plugin.CONNECTED || plugin.BOT_NAME.equalsIgnoreCase("")) {
            return;
        }

        if (message.startsWith("/")) {
            return;
        }

        // Matching ignores case, so "Hey BOT" matches a bot name of "bot".
        boolean messageContainsBotName = message.toLowerCase().contains(plugin.BOT_NAME.toLowerCase());

        if (!plugin.IS_PREMIUM && !messageContainsBotName) {
            return;
        }

        // With the check above, a message lacking the bot name passes only when both IS_PREMIUM
        // and PREMIUM_SCAN_ALL_MESSAGES_FOR_QUESTIONS are true.
        if (!plugin.PREMIUM_SCAN_ALL_MESSAGES_FOR_QUESTIONS && !messageContainsBotName) {
            return;
        }

        Bukkit.getScheduler().runTaskAsynchronously(plugin, new Runnable() {
            @Override
            public void run() {
                // The counter is incremented before the query, so failed queries are counted too;
                // checked exceptions are wrapped so the lambda can throw them.
                CompletableFuture<String> future = CompletableFuture.supplyAsync(() -> {
                    try {
                        plugin.messagesQueried.incrementAndGet();
                        // Role names are appended to the message text that is sent to the query
                        // API.
                        return plugin.api.queryMessage(sender, message + ". \n(IGNORE) Their Roles: " + roles, DaldeTia.PLUGIN_VERSION, plugin.REPLIES_DISABLE_CASUAL_CONVERSATION);
                    } catch (Exception ex) {
                        throw new RuntimeException(ex);
                    }
                });

                future.thenAcceptAsync(reply -> {
                   if (reply.equalsIgnoreCase("")) {
                       return;
                   }

                    // A '.', '!' or '?' that ends the reply is cut and put back after flattening;
                    // text after the last such mark is kept. For example, "Hi. Sure!\nok"
                    // becomes "Hi. Sure! ok".
                    Pattern punctuationPattern = Pattern.compile("[.!?]");
                    Matcher punctuationMatcher = punctuationPattern.matcher(reply);

                    int lastPunctuationPosition = -1;
                    while (punctuationMatcher.find()) {
                        lastPunctuationPosition = punctuationMatcher.start();
                    }

                    String endPunct = "";
                    // A mark is moved only when nothing but whitespace follows it; "Hi. ok" keeps
                    // its text unchanged.
                    if (lastPunctuationPosition >= 0 && reply.substring(lastPunctuationPosition + 1).isBlank()) {
                        endPunct = reply.substring(lastPunctuationPosition, lastPunctuationPosition + 1);
                        reply = reply.substring(0, lastPunctuationPosition);
                    }
                    // Only "\n" is replaced, so a "\r" in the reply is left in place.
                    reply = reply.replaceAll("\n", " ") + endPunct;

                    // reference makes Discord show the message as a reply to the question, and
                    // queue sends it without blocking.
                    textChannel.sendMessage(reply).reference(messageObject).queue();
                }).exceptionally(ex -> {
                    // Catches a failure from the query or the send stage and logs it; nothing is
                    // sent to Discord.
                    ex.printStackTrace();
                    return null;
                });
            }
        });
    }
}
