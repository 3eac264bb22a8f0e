package com.zendeno.agent.probe.codegen;

import com.zendeno.agent.a.Type;
import com.zendeno.agent.probe.injected.StateSupport;
import com.zendeno.agent.probe.injected.model.InterceptionRule;

public class HookSignatures {

    public static final String BASE_CLASS = Type.b(StateSupport.class);
    // The hooks declare no exceptions.
    public static final String[] EXCEPTIONS = null;

    public static boolean hasReturnValue(InterceptionRule interceptionRule) {
        // "(Ljava/lang/String;JI)Ljava/lang/String;" has a return value; "(J)V" has none.
        return !interceptionRule.getDefinition().getDescriptor().endsWith(")V");
    }

    /**
     * Exit hook locals: the result when there is one, the declaring class, then this if present.
     */
    public static String exitDescriptor(InterceptionRule interceptionRule) {
        // For greet, which returns a String and has this, the hook takes (Object, Class, Object),
        // as GreetHooks.greetExit does.
        String result = hasReturnValue(interceptionRule) ? ProbeClassGenerator.objectType.f() : "";
        return "(" + result + ProbeClassGenerator.classType.f() + thisDescriptor(interceptionRule) + ")V";
    }

    /**
     * Exception hook locals: the throwable, the declaring class, then this if present.
     */
    public static String exceptionDescriptor(InterceptionRule interceptionRule) {
        // The throwable comes first, and no result is passed even when the method returns a value.
        return "(" + ProbeClassGenerator.throwableType.f() + ProbeClassGenerator.classType.f() + thisDescriptor(interceptionRule) + ")V";
    }

    private static String thisDescriptor(InterceptionRule interceptionRule) {
        return interceptionRule.hasThisArgument() ? ProbeClassGenerator.objectType.f() : "";
    }
}
