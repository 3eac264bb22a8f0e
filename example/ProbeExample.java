import com.zendeno.agent.a.Type;
import com.zendeno.agent.probe.codegen.ProbeClassGenerator;
import com.zendeno.agent.probe.injected.PayloadEvent;
import com.zendeno.agent.probe.injected.StateSupport;
import com.zendeno.agent.probe.injected.model.ActionBlock;
import com.zendeno.agent.probe.injected.model.ArgumentSpec;
import com.zendeno.agent.probe.injected.model.InterceptionRule;
import com.zendeno.agent.probe.injected.model.ProbeSpec;
import com.zendeno.agent.probe.injected.stack.StackPool;
import com.zendeno.agent.util.InterceptionDefinition;

import java.util.Arrays;
import java.util.Collections;

/**
 * Does the agent's part around ProbeClassGenerator: a probe with a payload rule on Shop.query and
 * a split rule on Shop.checkout, its hook class generated and switched on, and an application
 * whose intercepted methods call the hooks as instrumented code would. Each value on the command
 * line is a customer whose checkout runs two queries, the second of which fails.
 */
public class ProbeExample {

    /**
     * The probe as its author writes it: public static actions and a creation-text method.
     */
    public static class ShopProbe {

        /**
         * The enter action of the payload rule. The String it returns becomes the description of
         * the query's event, so each event is named by its SQL.
         */
        public static String query(String sql) {
            return sql;
        }

        /**
         * The enter action of the split rule. Its text names the split that the queries inside a
         * checkout are recorded in.
         */
        public static String checkout(String customer) {
            return "checkout of " + customer;
        }

        public static String creationText(Object argument) {
            return "shop probe, created for " + argument;
        }
    }

    /**
     * The hooks that instrumented code calls; the generated class implements them.
     */
    public interface ShopHooks {
        /**
         * Parameters follow getEnterDescriptor and HookSignatures: enter gets the class, this,
         * then the String parameter as Object. Exit and exception get no result, since both
         * methods return void.
         */
        void checkoutEnter(Class declaringClass, Object self, Object customer);

        void checkoutExit(Class declaringClass, Object self);

        void checkoutException(Throwable throwable, Class declaringClass, Object self);

        void queryEnter(Class declaringClass, Object self, Object sql);

        void queryExit(Class declaringClass, Object self);

        void queryException(Throwable throwable, Class declaringClass, Object self);

        String getUnrecordedCreationText(Object argument);
    }

    /**
     * The application, with the hook calls that instrumentation would add around its methods.
     */
    public static class Shop {

        private final ShopHooks hooks;

        Shop(ShopHooks hooks) {
            this.hooks = hooks;
        }

        public void checkout(String customer) {
            hooks.checkoutEnter(Shop.class, this, customer);
            try {
                query("select item from cart where customer = ?");
                query("update account set balance = balance - ? where customer = ?");
            } catch (RuntimeException e) {
                // The exception hook closes what the enter opened; the exception then goes on
                // unchanged.
                hooks.checkoutException(e, Shop.class, this);
                throw e;
            }
            hooks.checkoutExit(Shop.class, this);
        }

        public void query(String sql) {
            hooks.queryEnter(Shop.class, this, sql);
            try {
                // The second query of every checkout fails, so each checkout ends in its exception
                // hook.
                if (sql.startsWith("update")) {
                    throw new IllegalStateException("payment declined");
                }
            } catch (RuntimeException e) {
                hooks.queryException(e, Shop.class, this);
                throw e;
            }
            hooks.queryExit(Shop.class, this);
        }
    }

    private static InterceptionRule rule(String method, InterceptionRule.RuleKind kind, boolean split, boolean recordsPayload, String action) {
        ActionBlock enterAction = new ActionBlock(new InterceptionDefinition(action, "(Ljava/lang/String;)Ljava/lang/String;"),
                Collections.singletonList(new ArgumentSpec(ArgumentSpec.Kind.PARAMETER, Type.a(String.class), 0)));
        // Positional flags are recordsSplitPayload false, reentrant true, handlesExceptionAsExit
        // false and hasThisArgument true. There is no exit or exception action.
        return new InterceptionRule(new InterceptionDefinition(method, "(Ljava/lang/String;)V"), kind, split, recordsPayload, false, true, false, true, enterAction, null, null);
    }

    public static void main(String[] args) throws Exception {
        ProbeSpec probeSpec = new ProbeSpec(Type.b(ShopProbe.class), "creationText", Arrays.asList(
                rule("query", InterceptionRule.RuleKind.PAYLOAD, false, true, "query"),
                rule("checkout", InterceptionRule.RuleKind.OTHER, true, false, "checkout")));
        ClassLoader classLoader = ProbeExample.class.getClassLoader();
        Class probeClass = new ProbeClassGenerator(probeSpec, classLoader, new StackPool(classLoader), "ShopProbeHooks").generateClass(Type.b(ShopHooks.class));
        ShopHooks hooks = (ShopHooks) probeClass.newInstance();
        StateSupport probe = (StateSupport) hooks;
        // payloadSplitRecording stays off because no rule here records a split payload.
        probe.payloadRecording = true;
        probe.splitRecording = true;

        Shop shop = new Shop(hooks);
        // With no arguments nothing is recorded, and only the heading and the creation text are
        // printed.
        for (String customer : args) {
            try {
                shop.checkout(customer);
            } catch (IllegalStateException e) {
                System.out.println("checkout of " + customer + " failed: " + e.getMessage());
            }
        }

        System.out.println("Recorded events:");
        for (PayloadEvent event : probe.getEvents()) {
            // Durations are in nanoseconds, so dividing by 1000 prints microseconds. Each customer
            // gives the select query in its checkout split, then the update query marked as
            // thrown.
            System.out.printf("  %-62s in %-20s %6d us%s%n", event.getDescription(), event.getSplit(), event.getDuration() / 1000, event.isThrown() ? ", threw" : "");
        }
        // Prints "shop probe, created for the example" from ShopProbe.creationText.
        System.out.println(hooks.getUnrecordedCreationText("the example"));
    }
}
