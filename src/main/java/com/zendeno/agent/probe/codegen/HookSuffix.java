package com.zendeno.agent.probe.codegen;

/**
 * The endings of the hook names: a hook is named after the intercepted method plus one of these.
 */
public class HookSuffix {

    /**
     * The rule greet gets the hooks greetEnter, greetExit and greetException.
     */
    public static final String ENTER = "Enter";
    public static final String EXIT = "Exit";
    public static final String EXCEPTION = "Exception";
}
