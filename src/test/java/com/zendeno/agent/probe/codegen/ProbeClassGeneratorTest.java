/*
 * Generates probe classes from small ProbeSpecs whose actions are the static methods of Probe,
 * casts each instance to a hook interface, and calls its hooks in the order instrumented code
 * would. Actions append what they received to the shared calls list, which the @Before method
 * empties, and recorded payload events are read back through StateSupport. Each generation gets a
 * fresh loader and StackPool, so every test can define the same class name again.
 */
package com.zendeno.agent.probe.codegen;

import com.zendeno.agent.a.Type;
import com.zendeno.agent.probe.injected.PayloadEvent;
import com.zendeno.agent.probe.injected.StateSupport;
import com.zendeno.agent.probe.injected.model.ActionBlock;
import com.zendeno.agent.probe.injected.model.ArgumentSpec;
import com.zendeno.agent.probe.injected.model.InterceptionRule;
import com.zendeno.agent.probe.injected.model.ProbeSpec;
import com.zendeno.agent.probe.injected.stack.StackPool;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.api.probe.injected.Payload;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.zendeno.agent.probe.injected.model.ArgumentSpec.Kind.*;
import static com.zendeno.agent.probe.injected.model.InterceptionRule.RuleKind.OTHER;
import static com.zendeno.agent.probe.injected.model.InterceptionRule.RuleKind.PAYLOAD;
import static org.junit.Assert.*;

public class ProbeClassGeneratorTest {

    /**
     * Written by the static actions and compared whole by the tests: one list per call, holding
     * the action's name and the values it got.
     */
    static final List<List<Object>> calls = new ArrayList<List<Object>>();
    /**
     * Steers Probe.creationText: null makes it return null, "throw" makes it throw, and any other
     * text is put before the argument.
     */
    static String creationText;

    /**
     * The probe's actions: each notes what it received.
     */
    public static class Probe {

        /**
         * Stores only whether the CONTEXT state arrived, since the State object itself differs per
         * thread.
         */
        public static void enter(StateSupport.State state, String name, long count, int times, Object self, Class declaringClass) {
            calls.add(Arrays.<Object>asList("enter", state != null, name, count, times, self, declaringClass));
        }

        /**
         * The last parameter asks for EXCEPTION on an exit action; the first test expects null
         * there.
         */
        public static void exit(Object result, String name, int times, Object self, Class declaringClass, Throwable none) {
            calls.add(Arrays.<Object>asList("exit", result, name, times, self, declaringClass, none));
        }

        /**
         * Throws after noting its call, so the hook has to absorb the action's throwable and still
         * return; its RETURN argument, asked in an exception action, arrives as null.
         */
        public static void failed(Throwable throwable, long count, Object none) {
            calls.add(Arrays.<Object>asList("failed", throwable.getMessage(), count, none));
            throw new IllegalStateException("action failed");
        }

        public static void visited(Object self, long depth) {
            calls.add(Arrays.<Object>asList("visited", self, depth));
        }

        public static String creationText(Object argument) {
            if ("throw".equals(creationText)) {
                throw new IllegalStateException("no text");
            }
            return creationText == null ? null : creationText + argument;
        }

        public static String query(String sql) {
            return sql;
        }

        /**
         * Returning a Payload on exit replaces the description the enter action set, turning "a"
         * into "a done".
         */
        public static Payload queryDone(String sql) {
            return new Payload(sql + " done");
        }

        public static String split(String path) {
            return path;
        }

        /**
         * The one Payload serves as both the payload's description and the split's name for the
         * handle rule.
         */
        public static Payload splitPayload(String path) {
            return new Payload(path);
        }
    }

    /**
     * Hook shapes for greet(String, long, int) returning String with this passed: the String
     * arrives as Object, the exit gets the result first, and exit and exception end with self.
     */
    public interface GreetHooks {
        void greetEnter(Class declaringClass, Object self, Object name, long count, int times);

        void greetExit(Object result, Class declaringClass, Object self);

        void greetException(Throwable throwable, Class declaringClass, Object self);

        String getUnrecordedCreationText(Object argument);
    }

    /**
     * visit(long) with no this argument: exit and exception get only the declaring class, so this
     * must be captured at enter when an exit action asks for it.
     */
    public interface VisitHooks {
        void visitEnter(Class declaringClass, Object self, long depth);

        void visitExit(Class declaringClass);

        void visitException(Throwable throwable, Class declaringClass);
    }

    public interface RecordingHooks {
        void queryEnter(Class declaringClass, Object self, Object sql);

        void queryExit(Class declaringClass);

        void queryException(Throwable throwable, Class declaringClass);

        void requestEnter(Class declaringClass, Object self, Object path);

        void requestExit(Class declaringClass);

        void requestException(Throwable throwable, Class declaringClass);

        void handleEnter(Class declaringClass, Object self, Object path);

        void handleExit(Class declaringClass);
    }

    @Before
    public void clear() {
        calls.clear();
    }

    private static ArgumentSpec argument(ArgumentSpec.Kind kind, Class type, int index) {
        return new ArgumentSpec(kind, type == null ? null : Type.a(type), index);
    }

    private static ActionBlock action(String name, ArgumentSpec... arguments) {
        // Takes the first public Probe method with that name, so action names must not be
        // overloaded; the descriptor comes from ASM's reflection helper.
        for (Method method : Probe.class.getMethods()) {
            if (method.getName().equals(name)) {
                return new ActionBlock(new InterceptionDefinition(name, org.objectweb.asm.Type.getMethodDescriptor(method)), Arrays.asList(arguments));
            }
        }
        throw new IllegalArgumentException(name);
    }

    private static InterceptionRule rule(String name, String descriptor, InterceptionRule.RuleKind kind, boolean split, boolean recordsPayload, boolean recordsSplitPayload,
            boolean reentrant, boolean hasThisArgument, ActionBlock enter, ActionBlock exit, ActionBlock exception) {
        return new InterceptionRule(new InterceptionDefinition(name, descriptor), kind, split, recordsPayload, recordsSplitPayload, reentrant, false, hasThisArgument, enter, exit,
                exception);
    }

    private static Object generate(Class hooks, String creationTextMethod, InterceptionRule... rules) throws Exception {
        // ClassLoader is abstract, hence the empty subclass; a new one per call lets
        // "generated/TestProbe" and the stack layout classes be defined again without clashing
        // with an earlier test's classes.
        ClassLoader classLoader = new ClassLoader(ProbeClassGeneratorTest.class.getClassLoader()) {
        };
        ProbeSpec probeSpec = new ProbeSpec(Type.b(Probe.class), creationTextMethod, Arrays.asList(rules));
        return new ProbeClassGenerator(probeSpec, classLoader, new StackPool(classLoader), "generated/TestProbe").generateClass(Type.b(hooks)).newInstance();
    }

    private static InterceptionRule greetRule() {
        // Enter hook slots: 1 class, 2 this, 3 name, 4 and 5 the long count, 6 times, so
        // getStateSlot gives 7. Exit and exception ask for parameters, so all three are captured
        // as (Object, long, int); this is not, because those hooks receive it.
        return rule("greet", "(Ljava/lang/String;JI)Ljava/lang/String;", OTHER, false, false, false, true, true,
                action("enter", argument(CONTEXT, null, 0), argument(PARAMETER, String.class, 0), argument(PARAMETER, long.class, 1), argument(PARAMETER, int.class, 2),
                        argument(THIS, Object.class, 0), argument(DECLARING_CLASS, Class.class, 0)),
                action("exit", argument(RETURN, Object.class, 0), argument(PARAMETER, String.class, 0), argument(PARAMETER, int.class, 2), argument(THIS, Object.class, 0),
                        argument(DECLARING_CLASS, Class.class, 0), argument(EXCEPTION, Throwable.class, 0)),
                action("failed", argument(EXCEPTION, Throwable.class, 0), argument(PARAMETER, long.class, 1), argument(RETURN, Object.class, 0)));
    }

    @Test
    public void hooksHandEachActionTheValuesItAsksFor() throws Exception {
        GreetHooks hooks = (GreetHooks) generate(GreetHooks.class, null, greetRule());
        hooks.greetEnter(Integer.class, "self", "ann", 5L, 3);
        hooks.greetExit("hi ann", Integer.class, "self");

        // The exit action reads name and times from the values captured at enter, and gets null
        // for the exception it asked for.
        assertEquals(Arrays.asList(Arrays.<Object>asList("enter", true, "ann", 5L, 3, "self", Integer.class),
                Arrays.<Object>asList("exit", "hi ann", "ann", 3, "self", Integer.class, null)), calls);
    }

    @Test
    public void anActionThatThrowsIsReportedAndTheHookReturns() throws Exception {
        GreetHooks hooks = (GreetHooks) generate(GreetHooks.class, null, greetRule());
        PrintStream err = System.err;
        ByteArrayOutputStream reported = new ByteArrayOutputStream();
        // Captures System.err, where the generated hook reports the failing action's stack trace
        // with its message.
        System.setErr(new PrintStream(reported, true));
        try {
            hooks.greetEnter(Integer.class, "self", "bob", 7L, 1);
            hooks.greetException(new IOException("down"), Integer.class, "self");
        } finally {
            System.setErr(err);
        }

        // Entry 0 is the enter call; the failed action got the thrown message and the count 7
        // captured at enter, then its own exception was absorbed.
        assertEquals(Arrays.<Object>asList("failed", "down", 7L, null), calls.get(1));
        assertTrue(reported.toString().contains("action failed"));
    }

    @Test
    public void aNonReentrantRuleActsOnTheOutermostCallOnly() throws Exception {
        // Non-reentrant with no this argument: the actions run only for the outermost call, and
        // the exit action's THIS request makes the enter capture (this, depth).
        VisitHooks hooks = (VisitHooks) generate(VisitHooks.class, null, rule("visit", "(J)V", OTHER, false, false, false, false, false,
                action("visited", argument(THIS, Object.class, 0), argument(PARAMETER, long.class, 0)), action("visited", argument(THIS, Object.class, 0), argument(PARAMETER, long.class, 0)), null));
        hooks.visitEnter(Integer.class, "outer", 1L);
        hooks.visitEnter(Integer.class, "inner", 2L);
        hooks.visitExit(Integer.class);
        hooks.visitExit(Integer.class);
        hooks.visitEnter(Integer.class, "next", 3L);
        hooks.visitException(new IOException(), Integer.class);

        // Trace: outer enter notes (outer, 1); inner enter and exit do nothing; the outer exit
        // notes its captured (outer, 1); next enter notes (next, 3) and the exception, having no
        // action, notes nothing.
        assertEquals(Arrays.asList(Arrays.<Object>asList("visited", "outer", 1L), Arrays.<Object>asList("visited", "outer", 1L),
                Arrays.<Object>asList("visited", "next", 3L)), calls);
    }

    @Test
    public void aReentrantRuleReadsThisAndTheParametersOfItsOwnCall() throws Exception {
        ActionBlock visited = action("visited", argument(THIS, Object.class, 0), argument(PARAMETER, long.class, 0));
        // With no enter action the rule still has an enter hook, because exit and exception ask
        // for this and the parameter, which it captures per call.
        VisitHooks hooks = (VisitHooks) generate(VisitHooks.class, null, rule("visit", "(J)V", OTHER, false, false, false, true, false, null, visited, visited));
        hooks.visitEnter(Integer.class, "outer", 1L);
        hooks.visitEnter(Integer.class, "inner", 2L);
        hooks.visitExit(Integer.class);
        hooks.visitException(new IOException(), Integer.class);

        // Captured entries pop newest first: the exit gets inner's values and the exception
        // outer's.
        assertEquals(Arrays.asList(Arrays.<Object>asList("visited", "inner", 2L), Arrays.<Object>asList("visited", "outer", 1L)), calls);
    }

    @Test
    public void theCreationTextComesFromTheProbeOrTheFallback() throws Exception {
        GreetHooks hooks = (GreetHooks) generate(GreetHooks.class, "creationText", greetRule());
        PrintStream err = System.err;
        System.setErr(new PrintStream(new ByteArrayOutputStream()));
        try {
            creationText = "made by ";
            assertEquals("made by ann", hooks.getUnrecordedCreationText("ann"));
            creationText = null;
            // A null text and a throwing method both fall back to the same placeholder.
            assertEquals("<no creation info available>", hooks.getUnrecordedCreationText("ann"));
            creationText = "throw";
            assertEquals("<no creation info available>", hooks.getUnrecordedCreationText("ann"));
        } finally {
            System.setErr(err);
        }
    }

    @Test
    public void anEnterActionCannotAskForTheReturnValue() throws Exception {
        try {
            // Rejected at generation time, since an enter hook has no result to hand over.
            generate(VisitHooks.class, null, rule("visit", "(J)V", OTHER, false, false, false, true, false, action("visited", argument(RETURN, Object.class, 0)), null, null));
            fail();
        } catch (RuntimeException e) {
            assertEquals("return value not available", e.getMessage());
        }
    }

    private static InterceptionRule queryRule() {
        // No exception action, so a call that throws keeps the description its enter action set.
        return rule("query", "(Ljava/lang/String;)V", PAYLOAD, false, true, false, true, false, action("query", argument(PARAMETER, String.class, 0)),
                action("queryDone", argument(PARAMETER, String.class, 0)), null);
    }

    private static List<String> describe(StateSupport probe) {
        List<String> descriptions = new ArrayList<String>();
        for (PayloadEvent event : probe.getEvents()) {
            // Formats an event as its description, then " in split" when one was open at its
            // start, then " threw".
            descriptions.add(event.getDescription() + (event.getSplit() == null ? "" : " in " + event.getSplit()) + (event.isThrown() ? " threw" : ""));
        }
        return descriptions;
    }

    @Test
    public void aPayloadRuleRecordsOneEventACallWhileRecording() throws Exception {
        RecordingHooks hooks = (RecordingHooks) generate(RecordingHooks.class, null, queryRule());
        StateSupport probe = (StateSupport) hooks;
        probe.payloadRecording = true;
        hooks.queryEnter(Integer.class, null, "a");
        hooks.queryExit(Integer.class);
        hooks.queryEnter(Integer.class, null, "b");
        hooks.queryException(new IOException(), Integer.class);
        // With the flag off the hooks skip the actions, the event stays undescribed and is
        // dropped, so c is absent.
        probe.payloadRecording = false;
        hooks.queryEnter(Integer.class, null, "c");
        hooks.queryExit(Integer.class);

        assertEquals(Arrays.asList("a done", "b threw"), describe(probe));
    }

    @Test
    public void payloadsBelongToTheSplitOpenAroundThem() throws Exception {
        // request only opens and closes a split; handle is a split-payload rule, so its own event
        // is described by the same text that names the split.
        RecordingHooks hooks = (RecordingHooks) generate(RecordingHooks.class, null, queryRule(),
                rule("request", "(Ljava/lang/String;)V", OTHER, true, false, false, true, false, action("split", argument(PARAMETER, String.class, 0)), null, null),
                rule("handle", "(Ljava/lang/String;)V", PAYLOAD, true, false, true, true, false, action("splitPayload", argument(PARAMETER, String.class, 0)), null, null));
        StateSupport probe = (StateSupport) hooks;
        probe.payloadRecording = probe.splitRecording = probe.payloadSplitRecording = true;
        hooks.requestEnter(Integer.class, null, "/a");
        hooks.queryEnter(Integer.class, null, "q1");
        hooks.queryExit(Integer.class);
        // The exception still closes split /a, so it frames nothing that follows.
        hooks.requestException(new IOException(), Integer.class);
        hooks.handleEnter(Integer.class, null, "/b");
        hooks.queryEnter(Integer.class, null, "q2");
        hooks.queryExit(Integer.class);
        hooks.handleExit(Integer.class);
        hooks.queryEnter(Integer.class, null, "q3");
        hooks.queryExit(Integer.class);

        // Events are listed as they close: q1, q2, then handle's own, whose split is null because
        // /b opened after that event started, then q3 with no split open.
        assertEquals(Arrays.asList("q1 done in /a", "q2 done in /b", "/b", "q3 done"), describe(probe));
    }
}
