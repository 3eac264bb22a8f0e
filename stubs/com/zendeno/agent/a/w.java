/*
 * Stand-in for the agent's relocated copy of ASM: the method writer, which only renames ASM's
 * MethodVisitor calls and hands them on to org.ow2.asm:asm.
 */
package com.zendeno.agent.a;

import org.objectweb.asm.MethodVisitor;

public class w {

    private final MethodVisitor methodVisitor;

    w(MethodVisitor methodVisitor) {
        this.methodVisitor = methodVisitor;
    }

    public void c() {
        methodVisitor.visitCode();
    }

    public void a(int opcode) {
        methodVisitor.visitInsn(opcode);
    }

    public void b(int opcode, int varIndex) {
        methodVisitor.visitVarInsn(opcode, varIndex);
    }

    public void a(int opcode, String type) {
        methodVisitor.visitTypeInsn(opcode, type);
    }

    public void a(int opcode, String owner, String name, String descriptor) {
        methodVisitor.visitFieldInsn(opcode, owner, name, descriptor);
    }

    public void a(int opcode, String owner, String name, String descriptor, boolean isInterface) {
        methodVisitor.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
    }

    public void a(int opcode, Label label) {
        methodVisitor.visitJumpInsn(opcode, label);
    }

    public void a(Label label) {
        methodVisitor.visitLabel(label);
    }

    public void a(Object value) {
        methodVisitor.visitLdcInsn(value);
    }

    public void a(Label start, Label end, Label handler, String type) {
        methodVisitor.visitTryCatchBlock(start, end, handler, type);
    }

    public void d(int maxStack, int maxLocals) {
        methodVisitor.visitMaxs(maxStack, maxLocals);
    }

    public void d() {
        methodVisitor.visitEnd();
    }
}
