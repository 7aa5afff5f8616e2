package cpw.mods.fml.common.eventhandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for Forge's event bus: {@code register} finds the object's {@link SubscribeEvent}
 * methods, and {@code post} calls those whose parameter takes the event, highest priority first.
 */
public class EventBus {
    private final List<Listener> listeners = new ArrayList<>();

    public void register(Object target) {
        for (Method method : target.getClass().getMethods()) {
            SubscribeEvent mark = method.getAnnotation(SubscribeEvent.class);
            // Forge throws for a marked method without exactly one parameter; this stub skips such
            // a method silently.
            if (mark != null && method.getParameterTypes().length == 1) {
                listeners.add(new Listener(mark.priority(), target, method));
            }
        }
        // A stable sort keeps the order of registration within one priority.
        listeners.sort(Comparator.comparing(listener -> listener.priority));
    }

    /**
     * Forge's post answers whether a cancelable event was cancelled; this one returns nothing.
     */
    public void post(Event event) {
        for (Listener listener : new ArrayList<>(listeners)) {
            if (!listener.method.getParameterTypes()[0].isInstance(event)) continue;
            try {
                listener.method.invoke(listener.target, event);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static final class Listener {
        final EventPriority priority;
        final Object target;
        final Method method;

        Listener(EventPriority priority, Object target, Method method) {
            this.priority = priority;
            this.target = target;
            this.method = method;
        }
    }
}
