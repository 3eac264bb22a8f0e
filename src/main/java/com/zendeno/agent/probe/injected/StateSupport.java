package com.zendeno.agent.probe.injected;

import com.zendeno.api.probe.injected.Payload;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The superclass of every generated probe class. It keeps one State a thread and the payload
 * events that the probe recorded.
 */
public class StateSupport {

    // Whoever starts recording sets these; the hooks skip the actions of a payload, split-payload
    // or split rule while its flag is off.
    public boolean payloadRecording;
    public boolean payloadSplitRecording;
    public boolean splitRecording;

    /**
     * Kept per probe instance, so two probes on one thread keep separate open payloads and splits.
     */
    private final ThreadLocal<State> states = new ThreadLocal<State>();
    /**
     * Shared by all threads, each adding the events it closes; the concurrent queue takes these
     * adds without a lock.
     */
    private final Queue<PayloadEvent> events = new ConcurrentLinkedQueue<PayloadEvent>();

    protected State getState() {
        State state = states.get();
        // The first use on a thread creates the state through createState, which the generated
        // class may override.
        if (state == null) {
            state = createState();
            states.set(state);
        }
        return state;
    }

    /**
     * The generated class overrides this when a rule keeps fields in the state.
     */
    protected State createState() {
        return new State(this);
    }

    /**
     * A probe action or creation-text method threw. It is reported and the hook goes on.
     */
    public static void handleCustomThrowable(Throwable throwable) {
        System.err.println("Probe code threw; the intercepted call goes on:");
        throwable.printStackTrace();
    }

    protected PayloadEvent startPayload(State state) {
        // The event keeps the innermost split open when it starts, or null when none is open.
        // Splits opened later do not change it.
        PayloadEvent payloadEvent = new PayloadEvent(state.openSplits.peek());
        state.openPayloads.push(payloadEvent);
        return payloadEvent;
    }

    protected PayloadEvent startEventPayload(State state) {
        return startPayload(state);
    }

    /**
     * The events recorded so far, in the order they closed.
     */
    public List<PayloadEvent> getEvents() {
        // Returns a copy, so callers can iterate it while other threads keep adding.
        return new ArrayList<PayloadEvent>(events);
    }

    /**
     * One thread's state for one probe: its open payload events and open splits, innermost
     * first.
     */
    public static class State {

        public boolean countIncreasedOther;
        public boolean payloadReturn;
        public boolean splitPayloadReturn;

        private final StateSupport stateSupport;
        private final LinkedList<PayloadEvent> openPayloads = new LinkedList<PayloadEvent>();
        private final LinkedList<String> openSplits = new LinkedList<String>();

        public State(StateSupport stateSupport) {
            this.stateSupport = stateSupport;
        }

        /**
         * The event's time starts after the enter action, so the probe's own work is not counted.
         */
        public void fillTiming(PayloadEvent payloadEvent) {
            payloadEvent.start = System.nanoTime();
        }

        public void updatePayload(String description) {
            // Describes the innermost open payload. With none open, the description is dropped.
            PayloadEvent payloadEvent = openPayloads.peek();
            if (payloadEvent != null) {
                payloadEvent.description = description;
            }
        }

        /**
         * A null Payload, or one with a null description, clears the description, and the event is
         * then dropped on close.
         */
        public void updatePayload(Payload payload) {
            updatePayload(describe(payload));
        }

        public void exitPayload() {
            closePayload(false);
        }

        public void exceptionPayload() {
            closePayload(true);
        }

        public void enterSplit(String description) {
            openSplits.push(description);
        }

        public void enterSplit(Payload payload) {
            enterSplit(describe(payload));
        }

        /**
         * The exit closes a split even when its enter action did not run, so there may be none.
         */
        public void exitSplit() {
            if (!openSplits.isEmpty()) {
                openSplits.pop();
            }
        }

        public void enterSplitPayload(String description) {
            updatePayload(description);
            enterSplit(description);
        }

        public void enterSplitPayload(Payload payload) {
            enterSplitPayload(describe(payload));
        }

        /**
         * Closes in the reverse of enterSplitPayload's order. The event's split was fixed when it
         * started, so closing the split first does not change it.
         */
        public void exitPayloadSplit() {
            exitSplit();
            exitPayload();
        }

        public void exceptionPayloadSplit() {
            exitSplit();
            exceptionPayload();
        }

        /**
         * The probe keeps only the events that an action described.
         */
        private void closePayload(boolean thrown) {
            // push and poll both work at the head, so this closes the innermost payload. With none
            // open, nothing happens.
            PayloadEvent payloadEvent = openPayloads.poll();
            if (payloadEvent != null) {
                payloadEvent.duration = System.nanoTime() - payloadEvent.start;
                payloadEvent.thrown = thrown;
                if (payloadEvent.description != null) {
                    stateSupport.events.add(payloadEvent);
                }
            }
        }

        private static String describe(Payload payload) {
            return payload == null ? null : payload.getDescription();
        }
    }
}
