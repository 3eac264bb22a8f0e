package com.zendeno.api.probe.injected;

/**
 * What a probe action may return instead of a String: a payload with its description.
 */
public class Payload {

    /**
     * A null here makes the open payload event be dropped when it closes.
     */
    private final String description;

    public Payload(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
