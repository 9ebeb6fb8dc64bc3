// Stand-in for Forge 14.23.5.2847 (BraleLor test host): calls @SubscribeEvent methods by their parameter type.
package net.minecraftforge.fml.common.eventhandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;

public class EventBus {
    private final List<Object> targets = new CopyOnWriteArrayList<Object>();
    private final List<Object[]> listeners = new CopyOnWriteArrayList<Object[]>();

    /** Registers the object's public @SubscribeEvent methods; a second registration of it is ignored. */
    public void register(Object target) {
        for (Object known : targets) if (known == target) return;
        targets.add(target);
        for (Method method : target.getClass().getMethods()) {
            if (!method.isAnnotationPresent(SubscribeEvent.class) || method.getParameterTypes().length != 1) continue;
            method.setAccessible(true);
            listeners.add(new Object[] {target, method});
        }
    }

    /** Calls every listener whose parameter type accepts the event; a failing listener is logged. */
    public boolean post(Event event) {
        for (Object[] listener : listeners) {
            Method method = (Method) listener[1];
            if (!method.getParameterTypes()[0].isInstance(event)) continue;
            try {
                method.invoke(listener[0], event);
            } catch (InvocationTargetException failure) {
                LogManager.getLogger("FML").error("Exception caught during firing event " + event.getClass().getName(), failure.getCause());
            } catch (IllegalAccessException failure) {
                throw new IllegalStateException(failure);
            }
        }
        return false;
    }

    /** Forgets every registration (a new host in the same process). */
    public void clear() {
        targets.clear();
        listeners.clear();
    }
}
