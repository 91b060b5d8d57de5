import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.junit.BeforeClass;
import org.junit.Test;

/** Runs each rule of Rules on the game's classes as MicroEmulator loads them, while the MIDlet waits at its sound question. */
public class RulesTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start("target/classes" + File.pathSeparator + "target/test-classes");
    }

    static void run(String rule) throws Throwable {
        Object rules = Phone.type("Rules").getDeclaredConstructor().newInstance();
        try {
            Phone.type("Rules").getMethod("loadLevelOne").invoke(rules);
            Phone.type("Rules").getMethod(rule).invoke(rules);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    @Test
    public void floatIntArithmeticAndCompare() throws Throwable {
        run("floatIntArithmeticAndCompare");
    }

    @Test
    public void point2DDirections() throws Throwable {
        run("point2DDirections");
    }

    @Test
    public void tileCollisionAndViewBounds() throws Throwable {
        run("tileCollisionAndViewBounds");
    }

    @Test
    public void findEnemyHitAndHitsPlayerByStanceAndRange() throws Throwable {
        run("findEnemyHitAndHitsPlayerByStanceAndRange");
    }

    @Test
    public void stagesOpenWhenTimedOutAndClearedAndTheLastEndsTheLevel() throws Throwable {
        run("stagesOpenWhenTimedOutAndClearedAndTheLastEndsTheLevel");
    }

    @Test
    public void rankGrowsWithAccuracy() throws Throwable {
        run("rankGrowsWithAccuracy");
    }

    @Test
    public void pickupsActByType() throws Throwable {
        run("pickupsActByType");
    }
}
