// Stand-in for JDA's User, as DiscordSRV bundles it.
package github.scarsz.discordsrv.dependencies.jda.api.entities;

public class User {
    private final String name;

    public User(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
