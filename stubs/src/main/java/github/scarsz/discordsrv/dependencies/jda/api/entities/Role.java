// Stand-in for JDA's Role, as DiscordSRV bundles it.
package github.scarsz.discordsrv.dependencies.jda.api.entities;

public class Role {
    private final String name;

    public Role(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
