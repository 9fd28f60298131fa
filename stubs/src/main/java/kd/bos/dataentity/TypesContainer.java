// Stand-in for the platform class kd.bos.dataentity.TypesContainer: one process-wide instance per class name.
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

public class TypesContainer {
    private static final Map<String, Object> INSTANCES = new HashMap<>();

    /**
     * Creates the instance through the no-arg constructor. Re-entrant: a class whose static
     * initialiser asks for a class that asks back for the first one gets the instance registered
     * first, and every later call returns that same instance.
     */
    public static synchronized Object getOrRegisterSingletonInstance(String className) {
        Object instance = INSTANCES.get(className);
        if (instance != null) {
            return instance;
        }
        try {
            instance = Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
        Object registered = INSTANCES.putIfAbsent(className, instance);
        return registered != null ? registered : instance;
    }
}
