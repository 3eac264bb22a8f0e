package com.zendeno.agent.probe.injected.model;

import java.util.List;

/**
 * A probe: its class of public static actions, the optional name of its
 * {@code public static String m(Object)} creation-text method, and its rules.
 */
public class ProbeSpec {

    private final String className;
    /**
     * Null when the probe has none. When the method returns null or throws,
     * getUnrecordedCreationText gives a fixed fallback text instead.
     */
    private final String creationTextMethod;
    private final List<InterceptionRule> rules;

    public ProbeSpec(String className, String creationTextMethod, List<InterceptionRule> rules) {
        this.className = className;
        this.creationTextMethod = creationTextMethod;
        this.rules = rules;
    }

    public String getClassName() {
        return className;
    }

    public String getCreationTextMethod() {
        return creationTextMethod;
    }

    public List<InterceptionRule> getRules() {
        return rules;
    }
}
