package com.zendeno.agent.probe.injected.stack;

import com.zendeno.agent.a.ClassWriter;
import com.zendeno.agent.a.Type;
import com.zendeno.agent.a.w;
import com.zendeno.agent.probe.classloading.ClassDefiner;

import java.util.List;

/**
 * One list of captured types: an entry class, a subclass of ExecutionContext with a public field
 * dN for the N-th type, and a stack class, a subclass of StackHandle whose push takes the values.
 */
public class StackLayout {

    private static final String entrySuperName = Type.b(ExecutionContext.class);
    private static final String stackSuperName = Type.b(StackHandle.class);
    private static final String addDescriptor = "(" + Type.c(ExecutionContext.class) + ")V";

    private final String entryClassName;
    private final String stackClassName;
    private final String pushDescriptor;

    StackLayout(List<Type> capturedTypes, String pushDescriptor, String entryClassName, String stackClassName, ClassLoader classLoader) {
        this.entryClassName = entryClassName;
        this.stackClassName = stackClassName;
        this.pushDescriptor = pushDescriptor;

        // 1: compute max stack and locals; version 49 (Java 5), access 49 (public final super)
        ClassWriter entryWriter = new ClassWriter(1);
        entryWriter.a(49, 49, entryClassName, null, entrySuperName, null);
        // Fields are d0, d1 and so on in captured-type order; push fills dN from its N-th
        // argument.
        for (int fieldIndex = 0; fieldIndex < capturedTypes.size(); fieldIndex++) {
            entryWriter.a(1, "d" + fieldIndex, capturedTypes.get(fieldIndex).f(), null, (Object) null);
        }
        addStackMethods(entryWriter, entrySuperName);
        entryWriter.b();
        ClassDefiner.defineClass(entryClassName.replace('/', '.'), entryWriter.c(), classLoader);

        ClassWriter stackWriter = new ClassWriter(1);
        stackWriter.a(49, 49, stackClassName, null, stackSuperName, null);
        addStackMethods(stackWriter, stackSuperName);
        w methodWriter = stackWriter.a(1, "push", pushDescriptor, null, null);
        methodWriter.c();
        // The stack object stays under the new entry for the final add call.
        methodWriter.b(25, 0); // ALOAD
        methodWriter.a(187, entryClassName); // NEW
        methodWriter.a(89); // DUP
        methodWriter.a(183, entryClassName, "<init>", "()V", false); // INVOKESPECIAL
        // The arguments of push start at slot 1, after this.
        int slotIndex = 1;
        for (int fieldIndex = 0; fieldIndex < capturedTypes.size(); fieldIndex++) {
            Type capturedType = capturedTypes.get(fieldIndex);
            // The DUP keeps the entry on the operand stack, because PUTFIELD consumes it.
            methodWriter.a(89); // DUP
            methodWriter.b(capturedType.a(21), slotIndex); // load opcode for the type
            slotIndex += capturedType.i();
            methodWriter.a(181, entryClassName, "d" + fieldIndex, capturedType.f()); // PUTFIELD
        }
        // The operand stack now holds the stack object and the entry, exactly the receiver and
        // argument of add.
        methodWriter.a(182, stackSuperName, "add", addDescriptor, false); // INVOKEVIRTUAL
        methodWriter.a(177); // RETURN
        methodWriter.d(0, 0);
        methodWriter.d();
        stackWriter.b();
        ClassDefiner.defineClass(stackClassName.replace('/', '.'), stackWriter.c(), classLoader);
    }

    /**
     * Writes the public no-argument constructor, which calls the one of superName.
     */
    public static void addStackMethods(ClassWriter classWriter, String superName) {
        // push calls the entry's ()V constructor, so both classes need this one.
        w methodWriter = classWriter.a(1, "<init>", "()V", null, null);
        methodWriter.c();
        methodWriter.b(25, 0); // ALOAD
        methodWriter.a(183, superName, "<init>", "()V", false); // INVOKESPECIAL
        methodWriter.a(177); // RETURN
        methodWriter.d(0, 0);
        methodWriter.d();
    }

    public String getEntryClassName() {
        return entryClassName;
    }

    public String getStackClassName() {
        return stackClassName;
    }

    public String getPushDescriptor() {
        return pushDescriptor;
    }
}
