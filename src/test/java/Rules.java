/*
 * Checks the game's rules on its own classes, with no keys or timing. loadLevelOne fills cGame's
 * frame tables, frame time and last key, and builds a world from level 1's map and stage files. It
 * then points cGame's world and camera at that world, so every method that touches world or hero
 * needs it run first. The FloatInt and Point2D checks use neither.
 */
import static org.junit.Assert.*;

/** The rules that the jobs rest on, run on the game's classes directly, with level 1's data.
 *  RulesTest runs it in MicroEmulator's class loader, where the game's resources load. */
public class Rules {
    cWorld world;
    cObject hero;

    public void loadLevelOne() throws Exception {
        cGame.frameCounts = new byte[28][];
        cGame.frameSizes = new byte[28][][][];
        cGame.frameOffsets = new short[28][][][];
        cGame.frameTime = 90;
        cGame.lastKey = -10000;
        world = new cWorld(13);
        world.loadLevel("/res/w1.bin");
        world.loadStages("/res/me1.bin");
        cGame.world = world;
        hero = world.player;
        cGame.camera = new Point2D(hero.pos);
        cGame.savedCamera = new Point2D(hero.pos);
        cGame.setCamera(hero.pos.x, hero.pos.y);
    }

    /**
     * FloatInt(m, e) reads as m × 10^e. So 1.5 + 2 = 3.5 lies between 3.4 and 3.6, and 3.5 − 5 =
     * −1.5 truncates to −1. Likewise 2.5 × 4 = 10, 7 / 2 = 3.5 truncates to 3 yet compares above
     * 3, and −2 is below 0.001.
     */
    public void floatIntArithmeticAndCompare() {
        FloatInt f = new FloatInt(15, -1);
        f.add(new FloatInt(2));
        assertTrue(f.isGreaterThan(new FloatInt(34, -1)) && f.isLessThan(new FloatInt(36, -1)));
        f.subtract(new FloatInt(5));
        assertEquals(-1, f.toInt());
        f = new FloatInt(25, -1);
        f.multiply(new FloatInt(4));
        assertEquals(10, f.toInt());
        f = new FloatInt(7);
        f.divide(new FloatInt(2));
        assertEquals(3, f.toInt());
        assertTrue(f.isGreaterThan(new FloatInt(3)));
        assertFalse(new FloatInt(-2).isGreaterThan(new FloatInt(1, -3)));
        assertTrue(new FloatInt(-2).isLessThan(new FloatInt(1, -3)));
        // sqrt leaves the root of its argument in the receiver, whether that held 1 or 0: 144
        // gives 12, 16 gives 4, and 1e2 gives 10. The distance from (0,0) to (30,40) is the 3-4-5
        // triangle times 10.
        FloatInt root = new FloatInt(1);
        root.sqrt(new FloatInt(144));
        assertEquals(12, root.toInt());
        root = new FloatInt();
        root.sqrt(new FloatInt(16));
        assertEquals("a zero receiver takes the root of its argument", 4, root.toInt());
        root.sqrt(new FloatInt(1, 2));
        assertEquals("the root of 1e2", 10, root.toInt());
        assertEquals("distance from (0,0) to (30,40)", 50, new FloatInt().distance(new FloatInt(0), new FloatInt(0), new FloatInt(30), new FloatInt(40)));
    }

    public void point2DDirections() {
        Point2D o = new Point2D(10, 10);
        // Each row is x, y and the direction from (10,10). 0 is up and the numbers turn clockwise
        // to 7, up-left, with y growing downward. Opposite adds 4 mod 8, so 1 pairs with 5.
        int[][] toward = { { 10, 0, 0 }, { 20, 0, 1 }, { 20, 10, 2 }, { 20, 20, 3 }, { 10, 20, 4 }, { 0, 20, 5 }, { 0, 10, 6 }, { 0, 0, 7 } };
        for (int[] t : toward) {
            Point2D p = new Point2D(o);
            p.move((byte) t[2], (short) 10);
            assertEquals(t[0] + "," + t[1], p.toString());
            assertEquals(t[2], Point2D.directionTo(o, p));
            assertEquals(t[2], Point2D.directionBetweenCoords(10, 10, t[0], t[1]));
            assertEquals((t[2] + 4) % 8, Point2D.opposite((byte) t[2]));
        }
        assertEquals(-1, Point2D.directionTo(o, new Point2D(o)));
        assertEquals(6, Point2D.horizontalDirectionBetween(o, new Point2D(0, 50)));
        assertEquals(4, Point2D.verticalDirection((short) 1, (short) 5));
        assertEquals(-1, Point2D.verticalDirectionBetween(o, new Point2D(99, 10)));
        // distanceTo adds the axis distances: |10−5| + |10−18| = 5 + 8 = 13.
        assertEquals(13, o.distanceTo(5, 18));
    }

    public void tileCollisionAndViewBounds() {
        // Tiles are 16 px, so (147,35) falls inside cell 9,2, and points outside the map count as
        // blocked.
        assertEquals("the top row", 1, world.collisionAt(40, 8));
        assertEquals("open ground", 0, world.collisionAt(40, 40));
        assertEquals("a sandbag at cell 9,2", 1, world.collisionAt(9 * 16 + 3, 2 * 16 + 3));
        assertEquals("left of the map", 1, world.collisionAt(-1, 40));
        assertEquals("below the map", 1, world.collisionAt(40, world.height * 16));

        cGame.setCamera(0, 0);
        assertEquals(64, cGame.camera.x);
        assertEquals(64, cGame.camera.y);
        cGame.setCamera(5000, 5000);
        assertEquals(world.maxScrollX, cGame.camera.x);
        assertEquals(world.maxScrollY, cGame.camera.y);
        assertEquals(cGame.camera.x + 84, cGame.clipRight);

        cGame.setCamera(96, 80);
        hero.pos.setPosition(140, 80);
        // With the camera at 96, the clip edge is at 180. A move returns 0 when made and 1 when
        // refused. 143 + 20 = 163 passes 160, which is 20 short of 180, so the move is refused and
        // the hero stays at 143.
        assertEquals("inside the view", 0, hero.tryMoveSlide((byte) 2, (byte) 3, true));
        assertEquals(143, hero.pos.x);
        assertEquals("20 short of the clip edge", 1, hero.tryMoveSlide((byte) 2, (byte) 20, true));
        assertEquals(143, hero.pos.x);
        hero.pos.setPosition(60, 18);
        // At y 18, a step of 3 up would enter the blocked top row, so the up-right move keeps only
        // its x part and gives 63,18. tryMove does not slide, so straight up fails outright.
        assertEquals("a blocked diagonal slides along", 0, hero.tryMoveSlide((byte) 1, (byte) 3, true));
        assertEquals("63,18", hero.pos.toString());
        assertEquals(1, hero.tryMove((byte) 0, (byte) 3, true));
        assertEquals("63,18", hero.pos.toString());
    }

    public void findEnemyHitAndHitsPlayerByStanceAndRange() {
        world.stage = 1;
        cObject soldier = world.stageObjects[1][0];
        Point2D shot = new Point2D(soldier.pos.x + 5, soldier.pos.y + 3);
        // The shot sits 5 px right of and 3 px below the soldier. Asleep or dead, he is not hit. A
        // third argument of 4 hits but 3 misses. 8 px across misses by default (-1) but hits with
        // a fourth argument of 9.
        assertEquals("asleep", -1, world.findEnemyHit(shot, (byte) 0, (byte) 4, (byte) -1));
        soldier.state = 1;
        assertEquals(0, world.findEnemyHit(shot, (byte) 2, (byte) 4, (byte) -1));
        assertEquals("a shot of stance 3 passes over a standing soldier", -1, world.findEnemyHit(shot, (byte) 3, (byte) 4, (byte) -1));
        assertEquals("too far above or below", -1, world.findEnemyHit(shot, (byte) 0, (byte) 3, (byte) -1));
        assertEquals("wider than half his frame", -1, world.findEnemyHit(new Point2D(soldier.pos.x + 8, soldier.pos.y), (byte) 0, (byte) 4, (byte) -1));
        assertEquals("a given reach", 0, world.findEnemyHit(new Point2D(soldier.pos.x + 8, soldier.pos.y), (byte) 0, (byte) 4, (byte) 9));
        soldier.health = 0;
        assertEquals("dead", -1, world.findEnemyHit(shot, (byte) 0, (byte) 4, (byte) -1));

        Point2D near = new Point2D(hero.pos.x + 2, hero.pos.y + 2);
        // A point 2 px right of and 2 px below the hero hits him with 5 but not with 4, and stance
        // 3 passes above him.
        assertTrue(world.hitsPlayer(near, (byte) 2, (byte) 5));
        assertFalse("out of range", world.hitsPlayer(near, (byte) 2, (byte) 4));
        assertFalse("above his stance", world.hitsPlayer(near, (byte) 3, (byte) 5));
    }

    public void stagesOpenWhenTimedOutAndClearedAndTheLastEndsTheLevel() {
        // update returns 0 while the level runs. The intro ends on its own within 40 calls, then
        // phase 1 moves the camera until phase 0, with camera.x at 96.
        for (int i = 0; i < 40 && world.stage == 0; i++)
            assertEquals(0, world.update());
        assertEquals("the intro ends on its timer", 1, world.stage);
        assertEquals(1, world.phase);
        for (int i = 0; i < 100 && world.phase != 0; i++)
            world.update();
        assertEquals("the camera reached the stage", 0, world.phase);
        assertEquals(96, cGame.camera.x);

        // Even with the timer at -1, the stage waits for its live enemies, modes 1 and 2, and then
        // for the pickup still lying at state 1.
        world.stageTimer = -1;
        world.update();
        assertEquals("enemies still alive", 1, world.stage);
        for (cObject o : world.stageObjects[1])
            if (o.mode == 1 || o.mode == 2) {
                o.curAnim = -1;
                o.state = 0;
            }
        cObject pickup = world.stageObjects[1][3];
        pickup.state = 1;
        world.update();
        assertEquals("a pickup still lies there", 1, world.stage);
        pickup.state = 0;
        world.update();
        assertEquals(2, world.stage);

        world.phase = 0;
        world.stageTimer = -1;
        for (cObject o : world.stageObjects[2]) {
            o.curAnim = -1;
            o.state = 0;
        }
        assertEquals("the last stage cleared wins", 1, world.update());
        // The stage is still cleared, yet a dead hero makes update return 2, so his death takes
        // precedence over the win.
        hero.curAnim = -1;
        assertEquals("the hero's death ends it", 2, world.update());
    }

    public void aStageOfFourteenLiveSoldiersIsDrawnWithTheHeroAndEveryShot() throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream script = new java.io.DataOutputStream(bytes);
        script.writeShort(14);
        for (int i = 0; i < 14; i++) {
            script.writeByte(2);
            script.writeShort(110 + 4 * i);
            script.writeShort(60 + 3 * i);
            script.writeShort(0);
            script.writeShort(60 + 3 * i);
            script.writeInt(-1);
            script.write(new byte[] { -1, 0, 5, 1, 0 });
        }
        world.readObjects(new java.io.ByteArrayInputStream(bytes.toByteArray()), 1);
        world.stage = 1;
        world.stageObjectCount = 14;
        for (cObject o : world.stageObjects[1])
            o.state = 1;
        for (int i = 0; i < 6; i++)
            world.heroShots[i].state = world.heroShots[i].visible = world.enemyShots[i].state = world.enemyShots[i].visible = 1;
        world.buildDrawList(javax.microedition.lcdui.Image.createImage(176, 208).getGraphics());
        // One hero, fourteen soldiers and six shots per side give 1 + 14 + 12 = 27 entries.
        assertEquals(1 + 14 + 12, world.drawCount);
    }

    public void rankGrowsWithAccuracy() {
        // Accuracy below 40 gives entry 4, 40 to 59 gives 5, 60 to 69 gives 6, 70 to 79 gives 7,
        // and 80 and up gives 8. So 59 and 60 fall on either side of a band edge.
        int[] accuracy = { 0, 39, 40, 59, 60, 69, 70, 79, 80, 99, 100 };
        int[] rank = { 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 8 };
        for (int i = 0; i < accuracy.length; i++)
            assertEquals(accuracy[i] + "%", cGame.getText(5, 16, rank[i], -1), cGame.getRankText(accuracy[i], 0));
    }

    public void pickupsActByType() {
        world.stage = 1;
        hero.health = 5;
        take(9);
        // Type 9 heals half of a maxHealth of 30: 5 + 15 = 20. Two more stop at maxHealth.
        assertEquals("half his health back", 20, hero.health);
        take(9);
        take(9);
        assertEquals("no more than his most", hero.maxHealth, hero.health);
        take(10);
        assertEquals("a shield for a while", 9000, hero.hurtTimer);
        world.shotsFired = 20;
        world.hits = 8;
        take(11);
        // Type 11: 20 shots with 8 hits leave 12 misses, and a quarter of those is 3, giving 11
        // hits.
        assertEquals("a quarter of the misses count as hits", 11, world.hits);
        int[] adds = { 20, 15, 10, 5, 20 };
        // Types 12 to 16 fill ammo slot type − 12 with 20, 15, 10, 5 and 20, with weapon 22 + slot
        // selected. Slot 0 starting at 90 stops at 100, not 110, and each pickup clears hudCache.
        for (int t = 12; t <= 16; t++) {
            hero.ammo[t - 12] = (byte) (t == 12 ? 90 : 0);
            world.hudCache = "x";
            hero.weapon = (byte) (22 + t - 12);
            take(t);
            assertEquals("ammo " + t, t == 12 ? 100 : adds[t - 12], hero.ammo[t - 12]);
            assertNull("the ammo label is rebuilt", world.hudCache);
        }
        take(17);
        assertEquals(1, world.reserved);
    }

    private void take(int type) {
        // Builds an awake pickup of the type on the hero's position; two updates run before the
        // caller checks the effect.
        cObject p = new cObject((byte) 0, (byte) type, hero.pos.x, hero.pos.y, 0, (byte) type, (short) -1, (byte) 7, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
        p.state = 1;
        p.update();
        p.update();
    }
}
