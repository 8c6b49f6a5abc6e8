// Stand-in for JDA's Member, as DiscordSRV bundles it: a user and its roles in the guild.
package github.scarsz.discordsrv.dependencies.jda.api.entities;

import java.util.List;

public class Member {
    private final User user;
    private final List<Role> roles;

    public Member(User user, List<Role> roles) {
        this.user = user;
        this.roles = roles;
    }

    public User getUser() {
        return user;
    }

    public List<Role> getRoles() {
        return roles;
    }
}
