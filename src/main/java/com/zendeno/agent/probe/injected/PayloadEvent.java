package com.zendeno.agent.probe.injected;

/**
 * One recorded payload: its description, the split that was open when it started (null for
 * none), its duration in nanoseconds and whether the intercepted call threw.
 */
public class PayloadEvent {

    private final String split;
    /**
     * Null until an action describes the event; an event still without a description on close is
     * dropped.
     */
    String description;
    /**
     * Set when the event opens, then reset by State.fillTiming after the enter action.
     */
    long start = System.nanoTime();
    long duration;
    boolean thrown;

    PayloadEvent(String split) {
        this.split = split;
    }

    public String getDescription() {
        return description;
    }

    public String getSplit() {
        return split;
    }

    public long getDuration() {
        return duration;
    }

    public boolean isThrown() {
        return thrown;
    }
}
