/*
 * Stand-in for the agent's relocated copy of ASM: an ASM Label (org.ow2.asm:asm) under the
 * relocated name.
 */
package com.zendeno.agent.a;

public class Label extends org.objectweb.asm.Label {
}
