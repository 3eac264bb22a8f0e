/*
 * Turns generated class bytes into a live Class by calling the protected ClassLoader.defineClass
 * reflectively, so the class lands in whatever loader the caller names.
 */
package com.zendeno.agent.probe.classloading;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ClassDefiner {

    /**
     * Defines the class in the given loader through ClassLoader.defineClass. On Java 9 and later
     * this needs --add-opens java.base/java.lang=ALL-UNNAMED.
     */
    public static Class defineClass(String name, byte[] bytes, ClassLoader loader) {
        try {
            Method defineClass = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class);
            defineClass.setAccessible(true);
            return (Class) defineClass.invoke(loader, name, bytes, 0, bytes.length);
        } catch (InvocationTargetException e) {
            // Unwraps the reflective wrapper so the loader's own error, such as a LinkageError for
            // a name already defined there, becomes the cause.
            throw new IllegalStateException("cannot define " + name, e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot define " + name, e);
        }
    }
}
