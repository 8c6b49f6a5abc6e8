// Stand-in for DiscordSRV's ApiManager: keeps subscribed listeners and hands each event to their
// @Subscribe methods that take it.
package github.scarsz.discordsrv.api;

import java.lang.reflect.Method;
import java.util.concurrent.CopyOnWriteArrayList;

public class ApiManager {
    private final CopyOnWriteArrayList<Object> listeners = new CopyOnWriteArrayList<>();

    public void subscribe(Object listener) {
        listeners.addIfAbsent(listener);
    }

    public boolean unsubscribe(Object listener) {
        return listeners.remove(listener);
    }

    /**
     * Ignores priority, unlike DiscordSRV, which calls listeners by priority.
     */
    public void callEvent(Object event) throws ReflectiveOperationException {
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    method.invoke(listener, event);
                }
            }
        }
    }
}
