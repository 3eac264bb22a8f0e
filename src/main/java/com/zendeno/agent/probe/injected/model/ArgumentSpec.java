package com.zendeno.agent.probe.injected.model;

import com.zendeno.agent.a.Type;

/**
 * What one parameter of an action receives. The type is the parameter's declared type, null for
 * CONTEXT; the index is the intercepted method's parameter index, for PARAMETER.
 */
public class ArgumentSpec {

    public enum Kind {
        /**
         * RETURN is refused for an enter action. EXCEPTION in an exit action and RETURN in an
         * exception action receive null.
         */
        CONTEXT, PARAMETER, RETURN, THIS, EXCEPTION, DECLARING_CLASS
    }

    private final Kind kind;
    private final Type type;
    private final int index;

    public ArgumentSpec(Kind kind, Type type, int index) {
        this.kind = kind;
        this.type = type;
        this.index = index;
    }

    public Kind getKind() {
        return kind;
    }

    public Type getType() {
        return type;
    }

    public int getIndex() {
        return index;
    }
}
