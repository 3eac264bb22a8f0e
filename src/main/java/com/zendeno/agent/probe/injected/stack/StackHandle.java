package com.zendeno.agent.probe.injected.stack;

/**
 * The superclass of the generated stacks, one a state and reentrant rule. The generated push
 * stores the captured values in a new entry and adds it; each exit or exception pops the newest.
 */
public abstract class StackHandle {

    private ExecutionContext top;

    public ExecutionContext pop() {
        // Every pop needs an earlier add. On an empty stack top is null, and reading
        // entry.previous throws NullPointerException.
        ExecutionContext entry = top;
        top = entry.previous;
        return entry;
    }

    protected void add(ExecutionContext entry) {
        entry.previous = top;
        top = entry;
    }
}
