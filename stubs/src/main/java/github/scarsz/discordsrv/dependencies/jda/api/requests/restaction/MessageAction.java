// Stand-in for JDA's MessageAction, as DiscordSRV bundles it: queue() posts the message, here
// printed on the server console as sent in its channel.
package github.scarsz.discordsrv.dependencies.jda.api.requests.restaction;

import github.scarsz.discordsrv.dependencies.jda.api.entities.Message;
import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;
import org.bukkit.Bukkit;

public class MessageAction {
    private final TextChannel channel;
    private final String text;
    private Message reference;

    public MessageAction(TextChannel channel, String text) {
        this.channel = channel;
        this.text = text;
    }

    public MessageAction reference(Message message) {
        this.reference = message;
        return this;
    }

    public void queue() {
        String to = reference == null ? "" : " (reply to " + reference.getAuthor().getName() + ")";
        Bukkit.getConsoleSender().sendMessage("#" + channel.getName() + to + ": " + text);
    }
}
