package com.zendeno.agent.probe.injected.stack;

/**
 * The superclass of the generated entries, which keep one call's captured values in their
 * fields d0, d1, and so on.
 */
public abstract class ExecutionContext {

    /**
     * The entry pushed before this one on the same stack; null at the bottom.
     */
    ExecutionContext previous;
}
