// Stand-in for DiscordSRV's Subscribe annotation.
package github.scarsz.discordsrv.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscribe {
    /**
     * Defaults to MONITOR here; DiscordSRV's default is NORMAL.
     */
    ListenerPriority priority() default ListenerPriority.MONITOR;
}
