// Stand-in for JDA's TextChannel, as DiscordSRV bundles it.
package github.scarsz.discordsrv.dependencies.jda.api.entities;

import github.scarsz.discordsrv.dependencies.jda.api.requests.restaction.MessageAction;

public class TextChannel {
    private final String name;

    public TextChannel(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * No length or permission checks here, unlike JDA's.
     */
    public MessageAction sendMessage(CharSequence text) {
        return new MessageAction(this, text.toString());
    }
}
