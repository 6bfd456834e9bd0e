// Stand-in for Forge Mod Loader (Minecraft 1.7.10), for building and testing VN Mod only; not part of the mod.
package cpw.mods.fml.common.eventhandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Calls the @SubscribeEvent methods whose parameter type is the event's class or a supertype,
 * HIGHEST priority first; once the event is canceled, later listeners are skipped.
 */
public class EventBus {
    private static final class Listener {
        final Object owner;
        final Method method;
        final EventPriority priority;

        Listener(Object owner, Method method, EventPriority priority) {
            this.owner = owner;
            this.method = method;
            this.priority = priority;
        }
    }

    private final List<Listener> listeners = new ArrayList<Listener>();

    public synchronized void register(Object target) {
        for (Method m : target.getClass().getMethods()) {
            SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
            if (sub != null && m.getParameterTypes().length == 1) {
                listeners.add(new Listener(target, m, sub.priority()));
            }
        }
    }

    /** @return whether the event ended canceled */
    public boolean post(Event event) {
        List<Listener> matching = new ArrayList<Listener>();
        synchronized (this) {
            for (Listener l : listeners) {
                if (l.method.getParameterTypes()[0].isInstance(event)) matching.add(l);
            }
        }
        Collections.sort(matching, new Comparator<Listener>() {
            public int compare(Listener a, Listener b) {
                return a.priority.compareTo(b.priority);
            }
        });
        for (Listener l : matching) {
            if (event.isCanceled()) break;
            try {
                l.method.invoke(l.owner, event);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return event.isCanceled();
    }

    /** Called by the host before it loads the mods again. */
    public synchronized void clear() {
        listeners.clear();
    }
}
