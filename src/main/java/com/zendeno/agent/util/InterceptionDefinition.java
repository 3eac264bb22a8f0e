/*
 * Holds a method's name and JVM descriptor, which rules and actions use to pick out the method.
 */
package com.zendeno.agent.util;

/**
 * A method by its name and descriptor.
 */
public class InterceptionDefinition {

    private final String name;
    private final String descriptor;

    public InterceptionDefinition(String name, String descriptor) {
        this.name = name;
        this.descriptor = descriptor;
    }

    public String getName() {
        return name;
    }

    public String getDescriptor() {
        return descriptor;
    }
}
