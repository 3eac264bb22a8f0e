/*
 * Builds and defines, at runtime, a hook class for a probe specification, plus a companion state
 * subclass when any rule keeps per-rule data between its enter and exit hooks. For each
 * interception rule, generateClass emits up to three public methods: enter, exit and exception.
 * They fetch the state object through getState, record or restore entry data, and call the probe's
 * static action methods inside a region whose throwables go to handleCustomThrowable. Enter and
 * exit hooks of one rule share the state fields stackN, entryN and counterN, described by
 * FieldSlot objects gathered in the rule loop. Once all rules are done, those slots drive
 * createState and the state class, which is defined before the hook class.
 */
package com.zendeno.agent.probe.codegen;

import com.zendeno.agent.a.ClassWriter;
import com.zendeno.agent.a.Label;
import com.zendeno.agent.a.Type;
import com.zendeno.agent.a.w;
import com.zendeno.agent.probe.classloading.ClassDefiner;
import com.zendeno.agent.probe.injected.PayloadEvent;
import com.zendeno.agent.probe.injected.StateSupport;
import com.zendeno.agent.probe.injected.model.ActionBlock;
import com.zendeno.agent.probe.injected.model.ArgumentSpec;
import com.zendeno.agent.probe.injected.model.InterceptionRule;
import com.zendeno.agent.probe.injected.model.ProbeSpec;
import com.zendeno.agent.probe.injected.stack.ExecutionContext;
import com.zendeno.agent.probe.injected.stack.StackHandle;
import com.zendeno.agent.probe.injected.stack.StackLayout;
import com.zendeno.agent.probe.injected.stack.StackPool;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.api.probe.injected.Payload;

import java.util.ArrayList;
import java.util.List;

public class ProbeClassGenerator {

    private final ProbeSpec probeSpec;
    private final ClassLoader classLoader;
    private final StackPool stackPool;
    private final String className;
    /**
     * Either className plus "State", when some rule needs fields, or the base state type itself.
     * Every emitted GETFIELD, PUTFIELD and cast on state fields targets this name.
     */
    private final String stateClassName;

    private static final String baseStateClassName = Type.b(StateSupport.State.class);
    private static final String payloadEventDescriptor = Type.c(PayloadEvent.class);
    public static final Type classType = Type.a(Class.class);
    public static final Type throwableType = Type.a(Throwable.class);
    public static final Type objectType = Type.a(Object.class);
    public static final Type stringType = Type.a(String.class);

    private static final String GET_STATE_METHOD = "getState";
    /**
     * getState returns the base state type, which is why emitGetState adds a CHECKCAST whenever
     * stateClassName is the generated subclass.
     */
    private static final String getStateDescriptor = "()L" + baseStateClassName + ";";
    /**
     * Takes the base state and returns a PayloadEvent, matching both startPayload and
     * startEventPayload as invoked on the hook class in the enter hook.
     */
    private static final String startPayloadDescriptor = "(L" + baseStateClassName + ";)" + payloadEventDescriptor;
    private static final String fillTimingDescriptor = "(" + payloadEventDescriptor + ")V";
    private static final String popStackDescriptor = "()" + Type.c(ExecutionContext.class);
    private static final String stackClassName = Type.b(StackHandle.class);
    private static final String stringDescriptor = Type.c(String.class);
    private static final String payloadDescriptor = Type.c(Payload.class);
    private static final String UPDATE_PAYLOAD_METHOD = "updatePayload";
    private static final String EXIT_SPLIT_METHOD = "exitSplit";
    private static final String objectToStringDescriptor = "(Ljava/lang/Object;)Ljava/lang/String;";
    private static final String COUNT_INCREASED_OTHER_FIELD = "countIncreasedOther";

    public ProbeClassGenerator(ProbeSpec probeSpec, ClassLoader classLoader, StackPool stackPool, String className) {
        this.probeSpec = probeSpec;
        this.classLoader = classLoader;
        this.stackPool = stackPool;
        this.className = className;
        // Must follow the probeSpec assignment, since needsStateField reads the rules from it.
        stateClassName = needsStateField() ? className + "State" : baseStateClassName;
    }

    /**
     * Returns the defined hook class. When field slots exist, the state class is defined first in
     * the same loader, and createState then instantiates it with the hook instance.
     */
    public Class generateClass(String base) {
        // 1: compute max stack and locals
        ClassWriter classWriter = new ClassWriter(1);
        // version 49 (Java 5), access 49 (public final super)
        classWriter.a(49, 49, className, null, HookSignatures.BASE_CLASS, new String[] { base });
        // Emitted only when the specification names a creation-text method.
        addCreationTextMethod(classWriter);

        List<FieldSlot> fieldSlots = new ArrayList<FieldSlot>();
        // ruleIndex is appended to the per-rule field names (stack0, entry1, counter2 and so on),
        // so rules never share a state field.
        for (int ruleIndex = 0; ruleIndex < probeSpec.getRules().size(); ruleIndex++) {
            InterceptionRule interceptionRule = probeSpec.getRules().get(ruleIndex);
            InterceptionDefinition interceptionDefinition = interceptionRule.getDefinition();
            // Stays null when the rule has no enter hook or its enter hook needs no field. Exit
            // and exception hooks then only store the state, with no pop or counter check.
            FieldSlot fieldSlot = null;
            if (interceptionRule.hasEnter()) {
                w methodWriter = classWriter.a(1, interceptionDefinition.getName() + HookSuffix.ENTER, interceptionRule.getEnterDescriptor(), null, HookSignatures.EXCEPTIONS);
                methodWriter.c();
                Label endLabel = new Label();
                // Leaves the state in getStateSlot. For non-reentrant rules it may jump to
                // endLabel, so a nested entry skips payload start, action and timing.
                fieldSlot = emitEntryFields(methodWriter, interceptionRule, ruleIndex, endLabel);
                if (interceptionRule.recordsPayload() || interceptionRule.recordsSplitPayload()) {
                    methodWriter.b(25, 0); // ALOAD
                    methodWriter.b(25, interceptionRule.getStateSlot()); // ALOAD
                    // Both start methods are invoked virtually on the hook instance in slot 0, not
                    // on the state.
                    String methodName = interceptionRule.getKind() == InterceptionRule.RuleKind.PAYLOAD ? "startEventPayload" : "startPayload";
                    methodWriter.a(182, className, methodName, startPayloadDescriptor, false); // INVOKEVIRTUAL
                    // The started PayloadEvent sits in the slot right after the state; fillTiming
                    // reads it back from there.
                    methodWriter.b(58, interceptionRule.getStateSlot() + 1); // ASTORE
                }
                if (interceptionRule.getEnterAction() != null) {
                    // The Runnable defers argument emission, so emitGuardedCall can place its flag
                    // writes and protected region around exactly those instructions.
                    emitGuardedCall(methodWriter, interceptionRule, interceptionRule.getStateSlot(), enterActionFlagName(interceptionRule), new Runnable() {
                        public void run() {
                            emitPayloadArguments(methodWriter, interceptionRule, interceptionRule.getStateSlot());
                        }
                    });
                }
                // Only plain payload rules pass the saved event to fillTiming, after the action
                // has run.
                if (interceptionRule.recordsPayload()) {
                    methodWriter.b(25, interceptionRule.getStateSlot()); // ALOAD
                    methodWriter.b(25, interceptionRule.getStateSlot() + 1); // ALOAD
                    methodWriter.a(182, stateClassName, "fillTiming", fillTimingDescriptor, false); // INVOKEVIRTUAL
                }
                emitReturn(methodWriter, endLabel);
            }
            // Effectively final copy for the anonymous Runnables below; fieldSlot itself is
            // assigned twice and so cannot be captured.
            FieldSlot entryFieldSlot = fieldSlot;
            if (interceptionRule.hasExit()) {
                w methodWriter = classWriter.a(1, interceptionDefinition.getName() + HookSuffix.EXIT, HookSignatures.exitDescriptor(interceptionRule), null, HookSignatures.EXCEPTIONS);
                methodWriter.c();
                Label endLabel = new Label();

                boolean hasReturnValue = HookSignatures.hasReturnValue(interceptionRule);
                // Exit locals are: slot 1 the result (if any), then the declaring class, then the
                // optional this argument, then the state and the entry object. Example: with a
                // result and a this argument, localSlot is 2+1+1 = 4, giving result 1, class 2,
                // this 3, state 4 and entry 5. With neither, the state is 2 and the entry 3.
                int localSlot = 2 + (hasReturnValue ? 1 : 0) + (interceptionRule.hasThisArgument() ? 1 : 0);
                // May jump to endLabel when the exit is not the outermost one of a counted rule,
                // so the split, action and payload steps below are skipped.
                emitSlotLoad(methodWriter, fieldSlot, localSlot, endLabel);
                // Split bookkeeping runs before the action and the exit payload after it,
                // mirroring the order in the enter hook.
                emitExitSplit(methodWriter, interceptionRule, localSlot);
                if (interceptionRule.getExitAction() != null) {
                    emitGuardedCall(methodWriter, interceptionRule, localSlot, exitActionFlagName(interceptionRule), new Runnable() {
                        public void run() {
                            // A result slot of -1 makes a RETURN argument load null. Exception is
                            // -1 because a normal exit has none, and this sits just below the
                            // state slot.
                            emitExitPayloadArguments(methodWriter, interceptionRule.getExitAction(), interceptionRule, entryFieldSlot, localSlot, hasReturnValue ? 1 : -1, -1, hasReturnValue ? 2 : 1,
                                    interceptionRule.hasThisArgument() ? localSlot - 1 : -1);
                        }
                    });
                }
                emitExitPayload(methodWriter, interceptionRule, localSlot);

                emitReturn(methodWriter, endLabel);
            }
            if (interceptionRule.hasException()) {
                w methodWriter = classWriter.a(1, interceptionDefinition.getName() + HookSuffix.EXCEPTION, HookSignatures.exceptionDescriptor(interceptionRule), null, HookSignatures.EXCEPTIONS);
                methodWriter.c();

                Label endLabel = new Label();
                // Exception locals are: slot 1 the throwable, slot 2 the declaring class, the
                // optional this at 3, then the state. So localSlot is 3 or 4, and the entry object
                // one above it.
                int localSlot = 3 + (interceptionRule.hasThisArgument() ? 1 : 0);
                emitSlotLoad(methodWriter, fieldSlot, localSlot, endLabel);
                // Rules that treat an exception as an exit run the same split and payload calls as
                // the exit hook. Otherwise split rules call exceptionPayloadSplit or exitSplit,
                // and payload rules call exceptionPayload at the end.
                if (interceptionRule.handlesExceptionAsExit()) {
                    emitExitSplit(methodWriter, interceptionRule, localSlot);
                } else if (interceptionRule.isSplit()) {
                    String splitMethodName = interceptionRule.recordsSplitPayload() ? "exceptionPayloadSplit" : EXIT_SPLIT_METHOD;
                    methodWriter.b(25, localSlot); // ALOAD
                    methodWriter.a(182, baseStateClassName, splitMethodName, "()V", false); // INVOKEVIRTUAL
                }
                if (interceptionRule.getExceptionAction() != null) {
                    // Shares the exit hook's flag, so both paths mark and clear the same state
                    // field.
                    emitGuardedCall(methodWriter, interceptionRule, localSlot, exitActionFlagName(interceptionRule), new Runnable() {
                        public void run() {
                            // No result here, so RETURN arguments load null, while EXCEPTION
                            // arguments load slot 1.
                            emitExitPayloadArguments(methodWriter, interceptionRule.getExceptionAction(), interceptionRule, entryFieldSlot, localSlot, -1, 1, 2, interceptionRule.hasThisArgument() ? localSlot - 1 : -1);
                        }
                    });
                }
                if (interceptionRule.handlesExceptionAsExit()) {
                    emitExitPayload(methodWriter, interceptionRule, localSlot);
                } else if (interceptionRule.recordsPayload()) {
                    methodWriter.b(25, localSlot); // ALOAD
                    methodWriter.a(182, baseStateClassName, "exceptionPayload", "()V", false); // INVOKEVIRTUAL
                }
                emitReturn(methodWriter, endLabel);
            }

            // Only rules that declared fields contribute to the state class; stateless rules add
            // nothing.
            if (fieldSlot != null) {
                fieldSlots.add(fieldSlot);
            }
        }

        StackLayout.addStackMethods(classWriter, HookSignatures.BASE_CLASS);

        // With no field slots, neither createState nor a state class is generated.
        if (!fieldSlots.isEmpty()) {
            // The state constructor takes the hook instance, passed as slot 0 when createState
            // runs.
            String stateConstructorDesc = "(L" + HookSignatures.BASE_CLASS + ";)V";
            w creatorWriter = classWriter.a(1, "createState", "()L" + baseStateClassName + ";", null, null);
            creatorWriter.a(187, stateClassName); // NEW
            creatorWriter.a(89); // DUP
            creatorWriter.b(25, 0); // ALOAD
            creatorWriter.a(183, stateClassName, "<init>", stateConstructorDesc, false); // INVOKESPECIAL
            creatorWriter.a(176); // ARETURN
            creatorWriter.d(0, 0);
            creatorWriter.d();

            defineStateClass(stateClassName, stateConstructorDesc, fieldSlots);
        }

        classWriter.b();
        // Converts the internal slash-separated name to the dotted binary name for definition.
        return ClassDefiner.defineClass(className.replace('/', '.'), classWriter.c(), classLoader);
    }

    /**
     * PAYLOAD rules mark splitPayloadReturn or payloadReturn. Other rules that record a payload or
     * split payload mark countIncreasedOther. All remaining rules get null, which suppresses both
     * flag writes.
     */
    private String enterActionFlagName(InterceptionRule interceptionRule) {
        String actionFlagName = null;
        if (interceptionRule.getKind() == InterceptionRule.RuleKind.PAYLOAD) {
            if (interceptionRule.isSplit()) {
                actionFlagName = "splitPayloadReturn";
            } else {
                actionFlagName = "payloadReturn";
            }
        } else if (interceptionRule.recordsPayload() || interceptionRule.recordsSplitPayload()) {
            actionFlagName = COUNT_INCREASED_OTHER_FIELD;
        }
        return actionFlagName;
    }

    /**
     * Payload-recording rules use the same flag on exit and on exception; all other rules get null
     * and no flag write.
     */
    private String exitActionFlagName(InterceptionRule interceptionRule) {
        return interceptionRule.recordsPayload() ? COUNT_INCREASED_OTHER_FIELD : null;
    }

    /**
     * Returns true at the first rule that captures values or is not reentrant. An empty rule list,
     * or one made only of reentrant non-capturing rules, keeps the base state type.
     */
    private boolean needsStateField() {
        for (InterceptionRule interceptionRule : probeSpec.getRules()) {
            if (interceptionRule.getCapturedTypes().isEmpty() && interceptionRule.isReentrant()) {
                // stateless rule
                continue;
            }
            return true;
        }

        return false;
    }

    /**
     * The emitted method passes its argument to the specification's static creation-text method
     * and returns a non-null result. A null result, or any throwable after it has been handed to
     * handleCustomThrowable, falls to the constant fallback string.
     */
    private void addCreationTextMethod(ClassWriter classWriter) {
        if (probeSpec.getCreationTextMethod() != null) {
            w methodWriter = classWriter.a(1, "getUnrecordedCreationText", objectToStringDescriptor, null, null);
            methodWriter.c();

            Label startLabel = new Label();
            Label fallbackLabel = new Label();
            Label handlerLabel = new Label();
            methodWriter.a(startLabel);
            methodWriter.b(25, 1); // ALOAD
            methodWriter.a(184, probeSpec.getClassName(), probeSpec.getCreationTextMethod(), objectToStringDescriptor, false); // INVOKESTATIC
            // One copy is kept in local 2 for the return, and the other is consumed by the null
            // test.
            methodWriter.a(89); // DUP
            methodWriter.b(58, 2); // ASTORE
            methodWriter.a(198, fallbackLabel); // IFNULL
            methodWriter.b(25, 2); // ALOAD
            methodWriter.a(176); // ARETURN
            // The handler entry has the throwable on the operand stack. handleCustomThrowable
            // consumes it, and control then falls through to the fallback string.
            methodWriter.a(handlerLabel);
            methodWriter.a(startLabel, handlerLabel, handlerLabel, null);
            methodWriter.a(184, HookSignatures.BASE_CLASS, "handleCustomThrowable", "(Ljava/lang/Throwable;)V", false); // INVOKESTATIC
            methodWriter.a(fallbackLabel);
            methodWriter.a("<no creation info available>");
            methodWriter.a(176); // ARETURN
            methodWriter.d(0, 0);
            methodWriter.d();
        }
    }

    /**
     * Emits nothing for rules that do not record a payload.
     */
    private void emitExitPayload(w methodWriter, InterceptionRule interceptionRule, int localSlot) {
        if (interceptionRule.recordsPayload()) {
            methodWriter.b(25, localSlot); // ALOAD
            methodWriter.a(182, baseStateClassName, "exitPayload", "()V", false); // INVOKEVIRTUAL
        }
    }

    /**
     * The call targets the base state type, which is valid whatever state subclass sits at
     * localSlot.
     */
    private void emitExitSplit(w methodWriter, InterceptionRule interceptionRule, int localSlot) {
        if (interceptionRule.isSplit()) {
            String splitMethodName = interceptionRule.recordsSplitPayload() ? "exitPayloadSplit" : EXIT_SPLIT_METHOD;
            methodWriter.b(25, localSlot); // ALOAD
            methodWriter.a(182, baseStateClassName, splitMethodName, "()V", false); // INVOKEVIRTUAL
        }
    }

    /**
     * Binds endLabel just before RETURN, so every early jump in a hook ends the method with
     * nothing further run, then finishes the method.
     */
    private void emitReturn(w methodWriter, Label endLabel) {
        methodWriter.a(endLabel);
        methodWriter.a(177); // RETURN
        methodWriter.d(0, 0);
        methodWriter.d();
    }

    /**
     * Handles four cases. A reentrant capturing rule pushes its captured values onto the stackN
     * object at each entry. A non-reentrant capturing rule bumps counterN and copies the values
     * into the entryN fields only on the outermost entry. A non-reentrant rule with no captures
     * only bumps the counter. A reentrant rule with no captures returns null.
     */
    private FieldSlot emitEntryFields(w methodWriter, InterceptionRule interceptionRule, int ruleIndex, Label endLabel) {
        // The state is duplicated exactly when a field access follows, so that extra reference is
        // consumed by the GETFIELD or by the counter increment.
        emitGetState(methodWriter, !interceptionRule.getCapturedTypes().isEmpty() || !interceptionRule.isReentrant(), interceptionRule.getStateSlot());
        if (!interceptionRule.getCapturedTypes().isEmpty()) {
            StackLayout stackLayout = stackPool.getLayout(interceptionRule.getCapturedTypes(), interceptionRule.isReentrant());
            if (interceptionRule.isReentrant()) {
                String fieldName = "stack" + ruleIndex;
                FieldSlot fieldSlot = new FieldSlot(stackLayout, fieldName, null, null);
                methodWriter.a(180, stateClassName, fieldName, fieldSlot.stackDescriptor); // GETFIELD
                // Captured values start at slot 2 when this is captured, making this the first
                // value. Otherwise they start at slot 3.
                int slotIndex = interceptionRule.capturesThis() ? 2 : 3;
                for (Type arg : interceptionRule.getCapturedTypes()) {
                    methodWriter.b(arg.a(21), slotIndex); // load opcode for the type
                    slotIndex += arg.i();
                }
                methodWriter.a(182, fieldSlot.stackType, "push", stackLayout.getPushDescriptor(), false); // INVOKEVIRTUAL
                return fieldSlot;
            } else {
                String entryField = "entry" + ruleIndex;
                String counterField = "counter" + ruleIndex;
                FieldSlot fieldSlot = new FieldSlot(stackLayout, null, entryField, counterField);
                // Consumes the duplicated state. Any entry other than the outermost jumps to
                // endLabel before the entry fields are written.
                emitCounterIncrement(methodWriter, counterField, endLabel);

                methodWriter.b(25, interceptionRule.getStateSlot()); // ALOAD
                methodWriter.a(180, stateClassName, entryField, fieldSlot.entryDescriptor); // GETFIELD
                int slotIndex = interceptionRule.capturesThis() ? 2 : 3;
                // All values but the last are preceded by a DUP, so the entry object stays
                // available for the next PUTFIELD. Example: with three values, d0 and d1 each
                // leave the entry behind, and d2 consumes it, leaving an empty stack.
                for (int argIndex = 0; argIndex < interceptionRule.getCapturedTypes().size(); argIndex++) {
                    if (argIndex < interceptionRule.getCapturedTypes().size() - 1) {
                        methodWriter.a(89); // DUP
                    }
                    Type arg = interceptionRule.getCapturedTypes().get(argIndex);
                    methodWriter.b(arg.a(21), slotIndex); // load opcode for the type
                    slotIndex += arg.i();
                    methodWriter.a(181, fieldSlot.entryType, "d" + argIndex, arg.f()); // PUTFIELD
                }
                return fieldSlot;
            }
        } else if (!interceptionRule.isReentrant()) {
            String counterField = "counter" + ruleIndex;
            FieldSlot fieldSlot = new FieldSlot(null, null, null, counterField);
            emitCounterIncrement(methodWriter, counterField, endLabel);
            return fieldSlot;
        }

        // Reentrant rules with no captured values need no field, so exit hooks skip the pop and
        // counter steps.
        return null;
    }

    /**
     * Expects the state on the stack and consumes it. Trace: counter 0 stores 1, and the old value
     * 0 falls through as the outermost entry. Counter 1 stores 2 and jumps to endLabel. Inner
     * entries still count, and their exits balance them.
     */
    private void emitCounterIncrement(w methodWriter, String counterField, Label endLabel) {
        methodWriter.a(89); // DUP
        methodWriter.a(180, stateClassName, counterField, "I"); // GETFIELD
        methodWriter.a(90); // DUP_X1
        methodWriter.a(4); // ICONST_1
        methodWriter.a(96); // IADD
        methodWriter.a(181, stateClassName, counterField, "I"); // PUTFIELD
        methodWriter.a(154, endLabel); // IFNE: skip when the counter was already non-zero
    }

    /**
     * Enter hooks have slot 1 as the declaring class and slot 2 as this. RETURN and EXCEPTION have
     * no value yet, so they fail at generation time instead of emitting code.
     */
    private void emitPayloadArguments(w methodWriter, InterceptionRule interceptionRule, int localSlot) {
        ActionBlock actionBlock = interceptionRule.getEnterAction();
        if (actionBlock != null) {
            for (ArgumentSpec argumentSpec : actionBlock.getArguments()) {
                Type targetType = null;
                switch (argumentSpec.getKind()) {
                    case CONTEXT:
                        methodWriter.b(25, localSlot); // ALOAD
                        break;
                    case PARAMETER:
                        methodWriter.b(argumentSpec.getType().a(21), interceptionRule.getParameterSlot(argumentSpec.getIndex())); // load opcode for the type
                        // The storage type is what the loaded value is compared with when deciding
                        // on a cast. CONTEXT leaves targetType null, so no cast follows it.
                        targetType = InterceptionRule.toStorageType(argumentSpec.getType());
                        break;
                    case RETURN:
                        throw new RuntimeException("return value not available");
                    case THIS:
                        methodWriter.b(25, 2); // ALOAD
                        targetType = objectType;
                        break;
                    case EXCEPTION:
                        throw new RuntimeException("exception value not available");
                    case DECLARING_CLASS:
                        methodWriter.b(25, 1); // ALOAD
                        targetType = classType;
                        break;
                }

                emitCastIfNeeded(methodWriter, argumentSpec, targetType);
            }

            emitPayloadCall(methodWriter, actionBlock, localSlot, enterMethodName(interceptionRule));
        }
    }

    /**
     * Split rules call enterSplitPayload or enterSplit; non-split rules pass their value to
     * updatePayload.
     */
    private static String enterMethodName(InterceptionRule interceptionRule) {
        if (interceptionRule.isSplit()) {
            if (interceptionRule.recordsSplitPayload()) {
                return "enterSplitPayload";
            } else {
                return "enterSplit";
            }
        } else {
            return UPDATE_PAYLOAD_METHOD;
        }
    }

    /**
     * A String or Payload result is handed to the named state method. The state is loaded after
     * the result, and the SWAP restores the receiver-then-argument order that INVOKEVIRTUAL needs.
     */
    private void emitPayloadCall(w methodWriter, ActionBlock actionBlock, int localSlot, String methodName) {
        String targetMethodDescriptor = actionBlock.getMethod().getDescriptor();
        methodWriter.a(184, probeSpec.getClassName(), actionBlock.getMethod().getName(), targetMethodDescriptor, false); // INVOKESTATIC
        if (targetMethodDescriptor.endsWith(stringDescriptor)) {
            methodWriter.b(25, localSlot); // ALOAD
            methodWriter.a(95); // SWAP
            methodWriter.a(182, baseStateClassName, methodName, "(" + stringDescriptor + ")V", false); // INVOKEVIRTUAL
        } else if (targetMethodDescriptor.endsWith(payloadDescriptor)) {
            methodWriter.b(25, localSlot); // ALOAD
            methodWriter.a(95); // SWAP
            methodWriter.a(182, baseStateClassName, methodName, "(" + payloadDescriptor + ")V", false); // INVOKEVIRTUAL
        } else if (!targetMethodDescriptor.endsWith("V")) {
            methodWriter.a(Type.c(targetMethodDescriptor).i() == 2 ? 88 : 87); // POP2 : POP
        }
    }

    /**
     * A slot value of -1 marks a value not available in this hook. Entry-time parameters are read
     * back from the entry object that emitSlotLoad stored at localSlot+1.
     */
    private void emitExitPayloadArguments(w methodWriter, ActionBlock actionBlock, InterceptionRule interceptionRule, FieldSlot fieldSlot, int localSlot, int resultSlot,
            int exceptionSlot, int declaringClassSlot, int thisSlot) {
        if (actionBlock != null) {
            for (ArgumentSpec argumentSpec : actionBlock.getArguments()) {
                Type targetType = null;
                switch (argumentSpec.getKind()) {
                    case CONTEXT:
                        methodWriter.b(25, localSlot); // ALOAD
                        break;
                    case PARAMETER:
                        methodWriter.b(25, localSlot + 1); // ALOAD
                        targetType = InterceptionRule.toStorageType(argumentSpec.getType());
                        // Field indexes shift by one when this is captured, because d0 then holds
                        // this. Example: parameter 0 reads d1.
                        methodWriter.a(180, fieldSlot.entryType, "d" + (argumentSpec.getIndex() + (interceptionRule.capturesThis() ? 1 : 0)), targetType.f()); // GETFIELD
                        break;
                    case RETURN:
                        if (resultSlot == -1) {
                            methodWriter.a(1); // ACONST_NULL
                        } else {
                            methodWriter.b(25, resultSlot); // ALOAD
                        }
                        targetType = objectType;
                        break;
                    case THIS:
                        // A this argument of the hook wins. Failing that it is taken from the
                        // captured entry, and if this was never captured generation fails.
                        if (thisSlot > -1) {
                            methodWriter.b(25, thisSlot); // ALOAD
                        } else if (interceptionRule.capturesThis()) {
                            methodWriter.b(25, localSlot + 1); // ALOAD
                            methodWriter.a(180, fieldSlot.entryType, "d0", "Ljava/lang/Object;"); // GETFIELD
                        } else {
                            throw new RuntimeException("this value is not in stack");
                        }
                        targetType = objectType;
                        break;
                    case EXCEPTION:
                        if (exceptionSlot == -1) {
                            methodWriter.a(1); // ACONST_NULL
                        } else {
                            methodWriter.b(25, exceptionSlot); // ALOAD
                        }
                        targetType = throwableType;
                        break;
                    case DECLARING_CLASS:
                        methodWriter.b(25, declaringClassSlot); // ALOAD
                        targetType = classType;
                        break;
                }

                emitCastIfNeeded(methodWriter, argumentSpec, targetType);
            }

            emitPayloadCall(methodWriter, actionBlock, localSlot, UPDATE_PAYLOAD_METHOD);
        }
    }

    /**
     * Casts only when a loaded value has a known type that differs from the argument's declared
     * type, for example this loaded as Object but declared as a concrete class.
     */
    private static void emitCastIfNeeded(w methodWriter, ArgumentSpec argumentSpec, Type targetType) {
        if (targetType != null) {
            if (argumentSpec.getType() != null && !targetType.equals(argumentSpec.getType())) {
                methodWriter.a(192, argumentSpec.getType().e()); // CHECKCAST
            }
        }
    }

    /**
     * When a recording flag exists and is false on the hook instance, the code jumps to endLabel,
     * so the action is skipped but the flag is still reset. The action flag is set true before the
     * protected region and false at endLabel, on the normal and the handled paths alike.
     */
    private void emitGuardedCall(w methodWriter, InterceptionRule interceptionRule, int localSlot, String actionFlagName, Runnable emitBody) {
        Label startLabel = new Label();
        Label endLabel = new Label();
        Label handlerLabel = new Label();
        String flagName = recordingFlagName(interceptionRule);
        if (flagName.length() > 0) {
            methodWriter.b(25, 0); // ALOAD
            methodWriter.a(180, className, flagName, "Z"); // GETFIELD
            methodWriter.a(153, endLabel); // IFEQ
        }
        emitRecordingFlag(methodWriter, localSlot, actionFlagName, true);
        methodWriter.a(startLabel);
        emitBody.run();
        // Normal completion jumps over the handler to the flag reset.
        methodWriter.a(167, endLabel); // GOTO
        methodWriter.a(handlerLabel);
        methodWriter.a(startLabel, handlerLabel, handlerLabel, null);
        // Consumes the caught throwable, then falls through to endLabel, so a failing action never
        // propagates out of the hook.
        methodWriter.a(184, HookSignatures.BASE_CLASS, "handleCustomThrowable", "(Ljava/lang/Throwable;)V", false); // INVOKESTATIC
        methodWriter.a(endLabel);
        emitRecordingFlag(methodWriter, localSlot, actionFlagName, false);
    }

    private void emitRecordingFlag(w methodWriter, int localSlot, String actionFlagName, boolean recordingFlag) {
        // A null field name means the rule has no such field, and no flag write is emitted.
        if (actionFlagName != null) {
            methodWriter.b(25, localSlot); // ALOAD
            methodWriter.a(Boolean.valueOf(recordingFlag));
            methodWriter.a(181, stateClassName, actionFlagName, "Z"); // PUTFIELD
        }
    }

    /**
     * Checked in priority order: payload, then split payload, then plain split. An empty name
     * means the action runs unconditionally.
     */
    private String recordingFlagName(InterceptionRule interceptionRule) {
        if (interceptionRule.recordsPayload()) {
            return "payloadRecording";
        } else if (interceptionRule.recordsSplitPayload()) {
            return "payloadSplitRecording";
        } else if (interceptionRule.isSplit()) {
            return "splitRecording";
        } else {
            return "";
        }
    }

    /**
     * The stack variant pops exactly one entry per exit, matching the single push per enter. The
     * counter variant jumps out when the counter is already zero or below, decrements it
     * otherwise, and continues only when it reaches zero.
     */
    private void emitSlotLoad(w methodWriter, FieldSlot fieldSlot, int localSlot, Label endLabel) {
        emitGetState(methodWriter, fieldSlot != null, localSlot);
        if (fieldSlot != null) {
            if (fieldSlot.stackField != null) {
                methodWriter.a(180, stateClassName, fieldSlot.stackField, fieldSlot.stackDescriptor); // GETFIELD
                methodWriter.a(182, stackClassName, "pop", popStackDescriptor, false); // INVOKEVIRTUAL
                methodWriter.a(192, fieldSlot.entryType); // CHECKCAST
                methodWriter.b(58, localSlot + 1); // ASTORE
            } else {
                // Reads through the duplicated state left by emitGetState, so an exit without a
                // matching counted entry ends the hook at once.
                methodWriter.a(180, stateClassName, fieldSlot.counterField, "I"); // GETFIELD
                methodWriter.a(158, endLabel); // IFLE
                methodWriter.b(25, localSlot); // ALOAD
                methodWriter.a(89); // DUP
                methodWriter.a(180, stateClassName, fieldSlot.counterField, "I"); // GETFIELD
                methodWriter.a(4); // ICONST_1
                methodWriter.a(100); // ISUB
                methodWriter.a(90); // DUP_X1
                methodWriter.a(181, stateClassName, fieldSlot.counterField, "I"); // PUTFIELD
                // Trace: counter 2 becomes 1 and jumps. Counter 1 becomes 0 and falls through, so
                // only the outermost exit loads the entry and runs the action.
                methodWriter.a(154, endLabel); // IFNE: only the outermost exit continues
                // Counter-only slots have no entry object, so nothing is stored above the state.
                if (fieldSlot.entryField != null) {
                    methodWriter.b(25, localSlot); // ALOAD
                    methodWriter.a(180, stateClassName, fieldSlot.entryField, fieldSlot.entryDescriptor); // GETFIELD
                    methodWriter.b(58, localSlot + 1); // ASTORE
                }
            }
        }
    }

    /**
     * getState is called non-virtually on the base class. The result is cast to the generated
     * state class when one exists, optionally duplicated for the caller, and stored at localSlot.
     */
    private void emitGetState(w methodWriter, boolean push, int localSlot) {
        methodWriter.b(25, 0); // ALOAD
        methodWriter.a(183, HookSignatures.BASE_CLASS, GET_STATE_METHOD, getStateDescriptor, false); // INVOKESPECIAL
        if (!stateClassName.equals(baseStateClassName)) {
            methodWriter.a(192, stateClassName); // CHECKCAST
        }
        if (push) {
            methodWriter.a(89); // DUP
        }
        methodWriter.b(58, localSlot); // ASTORE
    }

    /**
     * The state class extends the base state type. Counters are public and non-final because hook
     * methods increment and decrement them. Stack and entry fields are assigned only in this
     * constructor, while counters keep their default of zero.
     */
    private void defineStateClass(String stateClassName, String stateConstructorDesc, List<FieldSlot> fieldSlots) {
        // 1: compute max stack and locals
        ClassWriter classWriter = new ClassWriter(1);
        // version 49 (Java 5), access 49 (public final super)
        classWriter.a(49, 49, stateClassName, null, baseStateClassName, null);

        for (FieldSlot fieldSlot : fieldSlots) {
            if (fieldSlot.stackField != null) {
                // access 17: public final
                classWriter.a(17, fieldSlot.stackField, fieldSlot.stackDescriptor, null, (Object) null);
            } else {
                if (fieldSlot.entryField != null) {
                    classWriter.a(17, fieldSlot.entryField, fieldSlot.entryDescriptor, null, (Object) null);
                }
                classWriter.a(1, fieldSlot.counterField, "I", null, (Object) null);
            }
        }

        w methodWriter = classWriter.a(1, "<init>", stateConstructorDesc, null, null);
        methodWriter.c();
        methodWriter.b(25, 0); // ALOAD
        methodWriter.b(25, 1); // ALOAD
        methodWriter.a(183, baseStateClassName, "<init>", stateConstructorDesc, false); // INVOKESPECIAL

        // Each stack or entry object is created with its no-argument constructor. Counter-only
        // slots allocate nothing.
        for (FieldSlot fieldSlot : fieldSlots) {
            methodWriter.b(25, 0); // ALOAD
            if (fieldSlot.stackField != null) {
                methodWriter.a(187, fieldSlot.stackType); // NEW
                methodWriter.a(89); // DUP
                methodWriter.a(183, fieldSlot.stackType, "<init>", "()V", false); // INVOKESPECIAL
                methodWriter.a(181, stateClassName, fieldSlot.stackField, fieldSlot.stackDescriptor); // PUTFIELD
            } else if (fieldSlot.entryType != null) {
                methodWriter.a(187, fieldSlot.entryType); // NEW
                methodWriter.a(89); // DUP
                methodWriter.a(183, fieldSlot.entryType, "<init>", "()V", false); // INVOKESPECIAL
                methodWriter.a(181, stateClassName, fieldSlot.entryField, fieldSlot.entryDescriptor); // PUTFIELD
            }
        }

        methodWriter.a(177); // RETURN
        methodWriter.d(0, 0);
        methodWriter.d();

        ClassDefiner.defineClass(stateClassName.replace('/', '.'), classWriter.c(), classLoader);
    }

    /**
     * Either stackField is set (reentrant capture) or counterField is set, with entryField added
     * when values are captured. A null layout leaves all four type names null, which is the
     * counter-only case.
     */
    private static class FieldSlot {
        final String stackField;
        final String entryField;
        final String counterField;
        final String stackType, stackDescriptor, entryType, entryDescriptor;

        public FieldSlot(StackLayout stackLayout, String stackField, String entryField, String counterField) {
            this.stackField = stackField;
            this.entryField = entryField;
            this.counterField = counterField;

            if (stackLayout == null) {
                this.entryDescriptor = this.entryType = this.stackDescriptor = this.stackType = null;
            } else {
                this.stackType = stackLayout.getStackClassName();
                // Descriptors wrap the internal class names as object descriptors, for use in
                // GETFIELD, PUTFIELD and field declarations.
                this.stackDescriptor = "L" + this.stackType + ";";
                this.entryType = stackLayout.getEntryClassName();
                this.entryDescriptor = "L" + this.entryType + ";";
            }
        }
    }

}
