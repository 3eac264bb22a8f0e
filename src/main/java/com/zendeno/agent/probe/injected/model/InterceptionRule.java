package com.zendeno.agent.probe.injected.model;

import com.zendeno.agent.a.Type;
import com.zendeno.agent.probe.codegen.ProbeClassGenerator;
import com.zendeno.agent.util.InterceptionDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * Which method a probe intercepts, what it records there and which actions run at the enter, the
 * exit and the exception of that method.
 */
public class InterceptionRule {

    public enum RuleKind {
        PAYLOAD, OTHER
    }

    private final InterceptionDefinition definition;
    private final RuleKind kind;
    private final boolean split;
    private final boolean recordsPayload;
    private final boolean recordsSplitPayload;
    private final boolean reentrant;
    private final boolean handlesExceptionAsExit;
    private final boolean hasThisArgument;
    private final ActionBlock enterAction;
    private final ActionBlock exitAction;
    private final ActionBlock exceptionAction;
    private final Type[] parameterTypes;

    public InterceptionRule(InterceptionDefinition definition, RuleKind kind, boolean split, boolean recordsPayload, boolean recordsSplitPayload, boolean reentrant,
            boolean handlesExceptionAsExit, boolean hasThisArgument, ActionBlock enterAction, ActionBlock exitAction, ActionBlock exceptionAction) {
        this.definition = definition;
        this.kind = kind;
        this.split = split;
        this.recordsPayload = recordsPayload;
        this.recordsSplitPayload = recordsSplitPayload;
        this.reentrant = reentrant;
        this.handlesExceptionAsExit = handlesExceptionAsExit;
        this.hasThisArgument = hasThisArgument;
        this.enterAction = enterAction;
        this.exitAction = exitAction;
        this.exceptionAction = exceptionAction;
        this.parameterTypes = Type.d(definition.getDescriptor());
    }

    public InterceptionDefinition getDefinition() {
        return definition;
    }

    public RuleKind getKind() {
        return kind;
    }

    public boolean isSplit() {
        return split;
    }

    public boolean recordsPayload() {
        return recordsPayload;
    }

    public boolean recordsSplitPayload() {
        return recordsSplitPayload;
    }

    public boolean isReentrant() {
        return reentrant;
    }

    public boolean handlesExceptionAsExit() {
        return handlesExceptionAsExit;
    }

    public boolean hasThisArgument() {
        return hasThisArgument;
    }

    public ActionBlock getEnterAction() {
        return enterAction;
    }

    public ActionBlock getExitAction() {
        return exitAction;
    }

    public ActionBlock getExceptionAction() {
        return exceptionAction;
    }

    /**
     * Enter hook locals are 1 for the declaring class, 2 for this (null for a static method) and
     * from 3 on the parameters in their storage types.
     */
    public String getEnterDescriptor() {
        // For greet, which takes String, long and int, this gives (Class, Object, Object, long,
        // int), as GreetHooks.greetEnter takes.
        StringBuilder descriptor = new StringBuilder("(").append(ProbeClassGenerator.classType.f()).append(ProbeClassGenerator.objectType.f());
        for (Type parameterType : parameterTypes) {
            descriptor.append(toStorageType(parameterType).f());
        }
        return descriptor.append(")V").toString();
    }

    public int getParameterSlot(int index) {
        // Local 0 is the hook object itself, and 1 and 2 are the declaring class and this, so
        // parameter 0 is at 3. An index equal to the parameter count gives the first free slot.
        int slot = 3;
        for (int parameterIndex = 0; parameterIndex < index; parameterIndex++) {
            slot += parameterTypes[parameterIndex].i();
        }
        return slot;
    }

    /**
     * The first slot after the parameters. The enter hook keeps the state there and the payload
     * event one above.
     */
    public int getStateSlot() {
        return getParameterSlot(parameterTypes.length);
    }

    /**
     * Primitives are passed as they are and every reference as Object. An action gets its
     * declared type back through a cast.
     */
    public static Type toStorageType(Type type) {
        char sort = type.f().charAt(0);
        return sort == 'L' || sort == '[' ? ProbeClassGenerator.objectType : type;
    }

    /**
     * The exit or exception action asks for this, which those hooks do not receive, so the enter
     * captures it.
     */
    public boolean capturesThis() {
        return !hasThisArgument && asksAfterEnter(ArgumentSpec.Kind.THIS);
    }

    /**
     * What the exit and exception actions need from the enter: this first when it is captured,
     * then every parameter when one of them asks for a parameter.
     */
    public List<Type> getCapturedTypes() {
        // This order is the push descriptor's and that of the entry fields d0, d1 and so on, so
        // enter and exit must agree on it. Every parameter is kept even when only one is asked
        // for. For example, visit(long) without this, whose exit asks THIS and PARAMETER, gives
        // (Object, long).
        List<Type> capturedTypes = new ArrayList<Type>();
        if (capturesThis()) {
            capturedTypes.add(ProbeClassGenerator.objectType);
        }
        if (asksAfterEnter(ArgumentSpec.Kind.PARAMETER)) {
            for (Type parameterType : parameterTypes) {
                capturedTypes.add(toStorageType(parameterType));
            }
        }
        return capturedTypes;
    }

    public boolean hasEnter() {
        return enterAction != null || enterOpens();
    }

    public boolean hasExit() {
        // The exit and exception hooks have work even without their own action whenever the enter
        // opened something.
        return exitAction != null || enterOpens();
    }

    public boolean hasException() {
        return exceptionAction != null || enterOpens();
    }

    /**
     * The enter opens a payload, a split, a counter or captured values, which the exit and the
     * exception hooks both close.
     */
    private boolean enterOpens() {
        // A split rule opens a split only through its enter action. A non-reentrant rule always
        // counts, because its enter and exit keep the count that limits it to the outermost call.
        return recordsPayload || recordsSplitPayload || (split && enterAction != null) || !reentrant || !getCapturedTypes().isEmpty();
    }

    private boolean asksAfterEnter(ArgumentSpec.Kind argumentKind) {
        // The enter action is left out because it reads this and the parameters directly in the
        // enter hook.
        return asks(exitAction, argumentKind) || asks(exceptionAction, argumentKind);
    }

    private static boolean asks(ActionBlock actionBlock, ArgumentSpec.Kind argumentKind) {
        if (actionBlock != null) {
            for (ArgumentSpec argumentSpec : actionBlock.getArguments()) {
                if (argumentSpec.getKind() == argumentKind) {
                    return true;
                }
            }
        }
        return false;
    }
}
