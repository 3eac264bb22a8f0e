package com.zendeno.agent.probe.injected.model;

import com.zendeno.agent.util.InterceptionDefinition;

import java.util.List;

/**
 * A probe action: the static method to call and one argument for each of its parameters.
 */
public class ActionBlock {

    private final InterceptionDefinition method;
    /**
     * Holds one entry per parameter of the method, in the parameter order of its descriptor.
     */
    private final List<ArgumentSpec> arguments;

    public ActionBlock(InterceptionDefinition method, List<ArgumentSpec> arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    public InterceptionDefinition getMethod() {
        return method;
    }

    public List<ArgumentSpec> getArguments() {
        return arguments;
    }
}
