/*
 * Exercises live play on level 1 through the running game loop. Before every test, playLevel loads
 * level index 0 through the loading screen and plays on from the briefing, so each test begins on
 * stage 1. Tests steer with held keys, move objects with setPosition, kill by writing damage, and
 * watch the world's fields with timed waits. Most set hurtTimer to 30000, a shield far longer than
 * the 9000 the shield pickup gives.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 10: play on level 1 (Caen). Stage 1 holds soldiers 0 (who drops a bazooka box) and 1, the plane 2 and a health pickup 3. */
public class PlayTest {
    static final String HERO = "world.player";

    @BeforeClass
    public static void start() throws Exception {
        Phone.startToMenu(false);
    }

    @Before
    public void playLevelOne() {
        Phone.playLevel(0, 0);
    }

    static int x(String o) {
        return Phone.num(o + ".pos.x");
    }

    static int y(String o) {
        return Phone.num(o + ".pos.y");
    }

    /** Puts an object somewhere; for the hero, the camera catches up as it does when he walks there. */
    static void place(String o, int x, int y) {
        Phone.call(Phone.get(o + ".pos"), "setPosition", x, y);
        // The camera catches up over time, so a placed hero is waited on, for up to 8 s, until the
        // camera's position text matches his.
        if (o.equals(HERO))
            Phone.waitFor(() -> Phone.get("world.cameraPos").toString().equals(Phone.get(HERO + ".pos").toString()), 8000);
    }

    /**
     * Damage is written only once the object is awake (state 1), and it is skipped if the object
     * is already gone (curAnim -1). The last wait ends when the object is gone or has turned to
     * mode 3, as a soldier does when it leaves an item box whose type reads 16.
     */
    static void kill(String o) {
        Phone.waitFor(() -> Phone.num(o + ".state") == 1 || Phone.num(o + ".curAnim") == -1, 10000);
        if (Phone.num(o + ".curAnim") != -1)
            Phone.set(o + ".damage", 100);
        Phone.waitFor(() -> Phone.num(o + ".curAnim") == -1 || Phone.num(o + ".mode") == 3, 15000);
    }

    @Test
    public void heroMovesAndBlockedTilesAndTheViewStopHim() {
        Phone.set(HERO + ".hurtTimer", 30000);
        int startX = x(HERO);
        Phone.hold(Phone.RIGHT, 600);
        assertTrue(x(HERO) > startX);
        Phone.hold(Phone.UP, 3000);
        assertEquals("the blocked top row stops him", 16, y(HERO), 2);
        Phone.hold(Phone.RIGHT, 6000);
        // Following Rules, the clip edge is camera.x + 84, and a move is refused 20 short of it,
        // so the hero stops just below camera.x + 64.
        int right = Phone.num("camera.x") + 64;
        assertTrue("the view stops him at " + x(HERO), x(HERO) < right && x(HERO) > right - 8);
        Phone.hold(Phone.DOWN, 600);
        assertTrue(y(HERO) > 20);
    }

    @Test
    public void heroShootsAndAHitCountsTowardAccuracy() {
        Phone.set(HERO + ".hurtTimer", 30000);
        String soldier = Phone.obj(0);
        Phone.waitFor(() -> Phone.num(soldier + ".state") == 1, 5000);
        place(HERO, x(HERO), y(soldier));
        int health = Phone.num(soldier + ".health");
        Phone.hold(Phone.FIRE, 100);
        // Putting the hero on the soldier's y places the shot in his lane, so the one shot fired
        // is also the one hit and costs one health.
        Phone.expect("world.shotsFired", 1);
        Phone.expect("world.hits", 1);
        Phone.expect(soldier + ".health", health - 1);
        assertEquals("the enemy's health bar shows", 0, Phone.num("world.hitInfo.0"));
    }

    @Test
    public void starSwitchesWeaponAmmoIsSpentAndADeadEnemyDropsItsItem() {
        Phone.set(HERO + ".hurtTimer", 30000);
        Phone.hold(Phone.STAR, 100);
        Phone.expect(HERO + ".weapon", 22); // only the rifle has ammo
        String soldier = Phone.obj(0);
        kill(soldier);
        Phone.expect(soldier + ".type", 16);
        place(HERO, x(soldier), y(soldier));
        // Box type 16 fills ammo slot 4 (type minus 12) with 20. Weapon 26 is 22 plus that slot,
        // and its shots carry the same type.
        Phone.expect(HERO + ".ammo.4", 20);
        Phone.hold(Phone.STAR, 100);
        Phone.expect(HERO + ".weapon", 26);
        Phone.hold(Phone.FIRE, 100);
        Phone.expect(HERO + ".ammo.4", 19);
        Phone.waitFor(() -> shot(26) >= 0, 2000);
        Phone.hold(Phone.STAR, 100);
        Phone.expect(HERO + ".weapon", 22);
    }

    @Test
    public void enemiesWakeByCooldownAndLaneThenShootAndHurtTheHero() {
        String first = Phone.obj(0), second = Phone.obj(1);
        Phone.waitFor(() -> Phone.num(first + ".state") == 1, 3000);
        Phone.waitFor(() -> Phone.num(second + ".iCD") < 0, 5000);
        Phone.sleep(500);
        // iCD below 0 marks the cooldown as run out, yet the soldier stays asleep until soldier 0
        // dies.
        assertEquals("wake count 1: it sleeps while the soldier and the plane live", 0, Phone.num(second + ".state"));
        kill(first);
        Phone.waitFor(() -> Phone.num(second + ".state") == 1, 3000);
        place(HERO, x(second) - 44, y(second));
        Phone.waitFor(() -> Phone.num(HERO + ".health") < 30, 15000);
    }

    @Test
    public void healthPickupHealsTheHero() {
        Phone.set(HERO + ".health", 10);
        String pickup = Phone.obj(3);
        Phone.waitFor(() -> Phone.num(pickup + ".state") == 1, 8000);
        place(HERO, x(pickup), y(pickup));
        // The hero goes from 10 to 25 health, a gain of 15: half of a maxHealth of 30, as Rules
        // shows with 5 rising to 20.
        Phone.expect(HERO + ".health", 25);
        Phone.expect(pickup + ".state", 0); // taken
    }

    @Test
    public void planeDropsItsBombsOnTheEnemies() {
        Phone.set(HERO + ".hurtTimer", 30000);
        String soldier = Phone.obj(0);
        Phone.waitFor(() -> shot(27) >= 0, 10000);
        // Bomb type 27 travels in heroShots, the hero's side; the soldier is moved 12 px below it
        // so the bomb hits him.
        String bomb = "world.heroShots." + shot(27);
        place(soldier, x(bomb), y(bomb) + 12);
        Phone.waitFor(() -> Phone.num(soldier + ".health") <= 0, 3000);
        Phone.waitFor(() -> Phone.num(Phone.obj(2) + ".curAnim") == -1, 40000);
        // The bombs do not count as shots fired, so they leave the accuracy figures untouched.
        assertTrue(Phone.num("world.shotsFired") == 0);
    }

    /** The hero's side's shot of a type in flight, or -1. */
    static int shot(int type) {
        for (int i = 0; i < 6; i++)
            if (Phone.num("world.heroShots." + i + ".state") == 1 && Phone.num("world.heroShots." + i + ".type") == type)
                return i;
        return -1;
    }

    @Test
    public void clearedStageOpensTheNext() {
        Phone.set(HERO + ".hurtTimer", 30000);
        for (int i = 0; i < 3; i++)
            kill(Phone.obj(i));
        assertEquals(1, Phone.num("world.stage"));
        Phone.waitFor(() -> Phone.num("world.stage") == 2, 12000);
        // Phase 1 is the camera moving on to the new stage. It returns to 0 once the view has
        // arrived, here with its centre x at 288.
        Phone.expect("world.phase", 1);
        Phone.hold(Phone.RIGHT, 10000);
        Phone.waitFor(() -> Phone.num("world.phase") == 0, 15000);
        assertEquals(288, Phone.num("world.cameraCenter.x"));
    }

    @Test
    public void pauseBySoftKeyAndByThePhoneThenContinue() throws Exception {
        Phone.hold(Phone.LEFT_SOFT, 100);
        Phone.waitState(Phone.PAUSE);
        Phone.press(Phone.FIRE);
        Phone.waitState(Phone.GAME);
        org.microemu.MIDletBridge.getMIDletAccess((javax.microedition.midlet.MIDlet) Phone.midlet).pauseApp();
        Phone.waitState(Phone.PAUSE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitState(Phone.OPTIONS);
        Phone.switchMusicOnAndOff();
        // Options opened from pause go back to pause with the right soft key, not to the main
        // menu.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(Phone.PAUSE);
        Phone.press(Phone.FIRE);
        Phone.waitState(Phone.GAME);
    }

    @Test
    public void deathLeadsToTheFailedDialogThenRetryMainMenuOrExit() {
        die();
        Phone.press(Phone.FIRE);
        Phone.waitState(Phone.LOADING);
        Phone.playFromBriefing();
        die();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitState(Phone.EXIT_QUESTION);
        // Answering no on the exit question returns to the failed dialog, not to the menu.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitState(Phone.DIALOG);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitState(Phone.MENU);
        assertNull(Phone.get("world"));
    }

    static void die() {
        // 40 damage is more than the maxHealth of 30, so the hero dies and the failed dialog
        // follows.
        Phone.set(HERO + ".damage", 40);
        Phone.waitState(Phone.DIALOG);
        assertEquals(-1, Phone.num(HERO + ".curAnim"));
        Phone.press(Phone.FIRE);
        Phone.expect("stateTimer", 4);
    }
}
