// Stand-in for DiscordSRV's DiscordGuildMessageReceivedEvent: a message posted in a guild channel.
package github.scarsz.discordsrv.api.events;

import github.scarsz.discordsrv.dependencies.jda.api.entities.Message;

public class DiscordGuildMessageReceivedEvent {
    private final Message message;

    public DiscordGuildMessageReceivedEvent(Message message) {
        this.message = message;
    }

    public Message getMessage() {
        return message;
    }
}
