// Stand-in for DiscordSRV: its api, where the plugin subscribes its listener.
package github.scarsz.discordsrv;

import github.scarsz.discordsrv.api.ApiManager;

public class DiscordSRV {
    public static final ApiManager api = new ApiManager();
}
