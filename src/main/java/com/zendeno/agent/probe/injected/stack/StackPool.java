package com.zendeno.agent.probe.injected.stack;

import com.zendeno.agent.a.Type;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Makes the entry and stack classes of each distinct list of captured types once, in one class
 * loader, and hands the same layout out after that.
 */
public class StackPool {

    /**
     * Names count from Layout0 in each pool, so use one pool per class loader. A second pool on
     * the same loader would define the same names again, and a loader refuses a second definition.
     */
    private static final String LAYOUT_PREFIX = "com/zendeno/agent/probe/injected/stack/Layout";

    private final ClassLoader classLoader;
    private final Map<String, StackLayout> layouts = new HashMap<String, StackLayout>();

    public StackPool(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    /**
     * Every layout has both classes, so one layout serves reentrant and non-reentrant rules alike.
     */
    public synchronized StackLayout getLayout(List<Type> capturedTypes, boolean reentrant) {
        // The method is synchronized because the map and the size-based name must change together.
        StringBuilder descriptor = new StringBuilder("(");
        for (Type capturedType : capturedTypes) {
            descriptor.append(capturedType.f());
        }
        String pushDescriptor = descriptor.append(")V").toString();
        // Keyed by the push descriptor alone, so equal type lists share a layout whatever
        // reentrant is.
        StackLayout stackLayout = layouts.get(pushDescriptor);
        if (stackLayout == null) {
            String layoutName = LAYOUT_PREFIX + layouts.size();
            stackLayout = new StackLayout(capturedTypes, pushDescriptor, layoutName + "Entry", layoutName + "Stack", classLoader);
            layouts.put(pushDescriptor, stackLayout);
        }
        return stackLayout;
    }
}
