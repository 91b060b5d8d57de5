/*
 * Turns each parameterless method declared on Rules, except loadLevelOne, into its own test case
 * named after it; Phone starts once per class, and each case builds a fresh Rules from Phone.type,
 * runs loadLevelOne, then its rule.
 */
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/** Runs each rule of Rules on the game's classes as MicroEmulator loads them, while the MIDlet waits at its sound question. */
@RunWith(Parameterized.class)
public class RulesTest {
    @Parameters(name = "{0}")
    public static List<String> rules() {
        List<String> names = new ArrayList<>();
        for (Method m : Rules.class.getDeclaredMethods())
            if (m.getParameterCount() == 0 && !m.getName().equals("loadLevelOne"))
                names.add(m.getName());
        return names;
    }

    final String rule;

    public RulesTest(String rule) {
        this.rule = rule;
    }

    @BeforeClass
    public static void start() throws Exception {
        Phone.start("target/classes" + File.pathSeparator + "target/test-classes");
    }

    @Test
    public void holds() throws Throwable {
        Class<?> rules = Phone.type("Rules");
        Object instance = rules.getDeclaredConstructor().newInstance();
        try {
            rules.getMethod("loadLevelOne").invoke(instance);
            rules.getMethod(rule).invoke(instance);
        } catch (InvocationTargetException e) {
            // Reflection wraps whatever the rule throws, so rethrowing the cause lets JUnit report
            // the rule's own failure.
            throw e.getCause();
        }
    }
}
