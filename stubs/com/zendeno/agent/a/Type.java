/*
 * Stand-in for the agent's relocated copy of ASM: it only renames ASM's Type and hands every
 * call on to org.ow2.asm:asm.
 */
package com.zendeno.agent.a;

/**
 * Wraps an ASM Type rather than being one, and does not override toString, so it prints Object's
 * default text where ASM's Type returns its descriptor.
 */
public final class Type {

    private final org.objectweb.asm.Type type;

    private Type(org.objectweb.asm.Type type) {
        this.type = type;
    }

    public static Type a(Class clazz) {
        return new Type(org.objectweb.asm.Type.getType(clazz));
    }

    public static String b(Class clazz) {
        return org.objectweb.asm.Type.getInternalName(clazz);
    }

    public static String c(Class clazz) {
        return org.objectweb.asm.Type.getDescriptor(clazz);
    }

    public static Type c(String methodDescriptor) {
        return new Type(org.objectweb.asm.Type.getReturnType(methodDescriptor));
    }

    public static Type[] d(String methodDescriptor) {
        org.objectweb.asm.Type[] argumentTypes = org.objectweb.asm.Type.getArgumentTypes(methodDescriptor);
        Type[] types = new Type[argumentTypes.length];
        for (int i = 0; i < argumentTypes.length; i++) {
            types[i] = new Type(argumentTypes[i]);
        }
        return types;
    }

    public int a(int opcode) {
        return type.getOpcode(opcode);
    }

    public String e() {
        return type.getInternalName();
    }

    public String f() {
        return type.getDescriptor();
    }

    public int i() {
        return type.getSize();
    }

    public boolean equals(Object other) {
        return other instanceof Type && type.equals(((Type) other).type);
    }

    public int hashCode() {
        return type.hashCode();
    }
}
