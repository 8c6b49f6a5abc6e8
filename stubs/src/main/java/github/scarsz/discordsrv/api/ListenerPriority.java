// Stand-in for DiscordSRV's ListenerPriority.
package github.scarsz.discordsrv.api;

/**
 * Only MONITOR, unlike DiscordSRV's six priorities.
 */
public enum ListenerPriority {
    MONITOR
}
