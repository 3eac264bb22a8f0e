/*
 * Stand-in for the agent's relocated copy of ASM: it only renames ASM's ClassWriter and hands
 * every call on to org.ow2.asm:asm.
 */
package com.zendeno.agent.a;

public class ClassWriter {

    private final org.objectweb.asm.ClassWriter classWriter;

    public ClassWriter(int flags) {
        classWriter = new org.objectweb.asm.ClassWriter(flags);
    }

    public void a(int version, int access, String name, String signature, String superName, String[] interfaces) {
        classWriter.visit(version, access, name, signature, superName, interfaces);
    }

    public w a(int access, String name, String descriptor, String signature, String[] exceptions) {
        return new w(classWriter.visitMethod(access, name, descriptor, signature, exceptions));
    }

    /**
     * Returns nothing, unlike ASM's visitField, which returns a FieldVisitor.
     */
    public void a(int access, String name, String descriptor, String signature, Object value) {
        classWriter.visitField(access, name, descriptor, signature, value);
    }

    public void b() {
        classWriter.visitEnd();
    }

    public byte[] c() {
        return classWriter.toByteArray();
    }
}
