// Stand-in for JDA's Message, as DiscordSRV bundles it.
package github.scarsz.discordsrv.dependencies.jda.api.entities;

public class Message {
    private final TextChannel channel;
    private final Member member;
    private final String content;

    public Message(TextChannel channel, Member member, String content) {
        this.channel = channel;
        this.member = member;
        this.content = content;
    }

    public String getContentRaw() {
        return content;
    }

    /**
     * Read through the member here, so a null member throws, unlike JDA.
     */
    public User getAuthor() {
        return member.getUser();
    }

    public Member getMember() {
        return member;
    }

    public TextChannel getTextChannel() {
        return channel;
    }
}
