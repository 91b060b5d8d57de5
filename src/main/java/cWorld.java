/*
 * Keeps one level's tile grids, its stage scripts and all live entities, and drives them each
 * frame. loadLevel must run before loadStages, because readObjects reads the drawList that
 * readLevel allocates; loadStages then needs stage 0's first object to be the hero, since it sets
 * the camera from player. Each frame, update moves the hero, the stage objects and both shot
 * pools, eases the camera and advances a three-phase stage machine. render then repaints or
 * scrolls the tile buffer, draws entities sorted by y, draws decor on top and finally the status
 * bar.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

class cWorld {

    // Tile map data
    byte[][] groundTiles;
    /**
     * Indexed [col][row] like groundTiles. The value minus one is the tileset frame that drawTiles
     * and drawScrolledEdges paint; collision reads groundTiles instead.
     */
    byte[][] wallTiles;
    /**
     * Allocated only when hasDecor is set. drawDecor paints only entries whose value minus one is
     * positive, so 0 and 1 show nothing.
     */
    byte[][] decorTiles;
    /**
     * Sprite id passed to cGame.drawSprite for every tile, set from the constructor argument.
     */
    byte tilesetId;
    /**
     * Column count, read as a short from the file and narrowed to a byte; height is the row count
     * and is read the same way.
     */
    byte width;
    byte height;
    /**
     * Pixel size of one cell. cellShift holds its base-2 log for 16 or 32 and keeps its old value
     * for any other size.
     */
    byte cellSize;
    byte cellShift;
    /**
     * Fixed at 64 in readLevel and used only to derive maxScrollX and maxScrollY.
     */
    short viewWidth;
    short viewHeight;
    /**
     * Map pixel width minus the view width; for example, 20 columns of 16 px give 320 - 64 = 256.
     */
    short maxScrollX;
    short maxScrollY;
    /**
     * Starts at 1, so the first render paints the whole tile buffer; render clears it and later
     * frames only scroll the buffer.
     */
    byte needsFullRedraw;

    // Level config
    boolean hasDecor;

    // Camera state
    byte cameraState;
    /**
     * Eased camera position, moved each update by at most player.speed per axis toward
     * cameraTarget.
     */
    Point2D cameraPos;
    /**
     * Point that the camera eases toward: the hero in camera state 0, the stage center in state 1.
     */
    Point2D cameraTarget;

    // Stage progression
    byte phase;
    /**
     * Index into stageData and stageObjects; it only grows, when a stage is cleared.
     */
    byte stage;
    /**
     * One row of six shorts per stage, filled by readStage.
     */
    short[][] stageData;
    /**
     * Per-stage object arrays; each object is built with its array index as its first argument,
     * and that index is what drawList stores.
     */
    cObject[][] stageObjects;
    /**
     * Six pooled hero shots; a slot is free to reuse while its state is 0.
     */
    cObject[] heroShots;
    cObject[] enemyShots;
    /**
     * Set only when stage 0's first object has id 0; update and render dereference it without
     * checks.
     */
    cObject player;
    /**
     * Released only when non-null.
     */
    cObject bossObject;
    byte reserved;

    // Hero's hits and shots fired
    short hits;
    /**
     * Both counters are zeroed when readObjects finds the hero.
     */
    short shotsFired;

    // Stage config
    Point2D cameraCenter;
    /**
     * centerCamera keeps each axis within cameraCenter plus or minus half of this value; -1 locks
     * that axis to the center.
     */
    Point2D cameraBounds;
    /**
     * Counts down by cGame.frameTime in phase 0, and a stage can only end once it is negative.
     */
    short stageTimer;
    /**
     * Number of render calls during phase 1 that may show the stage message; set to 30 on each
     * stage start.
     */
    byte messageTimer;

    // Entity tracking
    byte stageObjectCount;
    /**
     * Set by countAlive: objects of mode 1 or 2 in state 1.
     */
    byte aliveCount;
    /**
     * Objects of mode 1 or 2 whose curAnim is not -1; stage advance waits for this to reach 0.
     */
    byte activeCount;
    /**
     * [0] is the stage object whose health bar is shown, or -1; [1] is the number of render frames
     * left to show it.
     */
    byte[] hitInfo;

    // Status bar label and icon state
    String hudCache;
    /**
     * -1 differs from any real label, so the first render looks up the icon frame.
     */
    byte labelIndex;
    /**
     * Both points are created lazily in render and hold the icon frame's size and its offset
     * within the image.
     */
    Point2D iconSize;
    Point2D iconOffset;

    // Draw list (Y-sorted rendering)
    byte drawCount;
    /**
     * Rows of {index, y, kind}: kind 0 is a stage object, 1 a hero shot, 2 an enemy shot and 3 the
     * hero.
     */
    short[][] drawList;

    /**
     * The camera points are allocated here because loadStages and update copy into them with
     * setFrom and setPosition.
     */
    cWorld(int id) {
        cameraPos = new Point2D();
        cameraTarget = new Point2D();
        cameraCenter = new Point2D();
        cameraBounds = new Point2D();
        needsFullRedraw = 1;
        hudCache = null;
        labelIndex = -1;
        tilesetId = (byte) id;
    }

    // Free all arrays
    final void release() {
        // Requires loadStages to have run: stageObjects, heroShots and enemyShots are dereferenced
        // without null checks. Each pooled object's release runs before its array reference is
        // dropped.
        groundTiles = null;
        wallTiles = null;
        decorTiles = null;
        int i;
        for (i = 0; i < stageObjects.length; i++)
            for (int j = 0; j < stageObjects[i].length; j++)
                stageObjects[i][j].release();

        for (i = 0; i < heroShots.length; i++)
            heroShots[i].release();

        for (i = 0; i < enemyShots.length; i++)
            enemyShots[i].release();

        if (bossObject != null)
            bossObject.release();
        stageData = null;
        stageObjects = null;
        heroShots = null;
        enemyShots = null;
        bossObject = null;
        hitInfo = null;
    }

    // Load tile map from level file
    public final void loadLevel(String path) throws IOException {
        // Class.getResourceAsStream returns null for a missing resource, so readLevel would then
        // fail on its first read.
        InputStream input = path.getClass().getResourceAsStream(path);
        readLevel(input, true);
        input.close();
    }

    final void readLevel(InputStream input, boolean flag) throws IOException {

        String msgText = "";
        int msgLen;
        // A nonzero length byte means the header carries an int, read with cGame.readInt, followed
        // by msgLen single-byte characters collected into msgText.
        if ((msgLen = input.read() & 0xff) > 0) {
            cGame.readInt(input);
            for (int j = 0; j < msgLen; j++)
                msgText += (char) (input.read() & 0xff);

        }
        // Dimensions are stored as shorts but narrowed to bytes, so a map side is limited to what
        // a byte holds.
        width = (byte) cGame.readShort(input);
        height = (byte) cGame.readShort(input);
        cellSize = (byte) (input.read() & 0xff);
        // Any flag byte other than exactly 1 means there is no decor layer, and no decor bytes
        // follow per cell.
        hasDecor = (byte) (input.read() & 0xff) == 1;

        // Shifting by cellShift converts pixels to cells; for example, x 70 >> 4 gives cell 4.
        switch (cellSize) {
            case 16:
                cellShift = 4;
                break;
            case 32:
                cellShift = 5;
                break;
            default:
                break;
        }
        viewWidth = 64;
        viewHeight = 64;
        maxScrollX = (short) (width * cellSize - viewWidth);
        maxScrollY = (short) (height * cellSize - viewHeight);

        // The file stores cells column by column, with 2 bytes per cell (ground, wall), or 3 with
        // decor appended.
        groundTiles = new byte[width][height];
        wallTiles = new byte[width][height];
        if (hasDecor)
            decorTiles = new byte[width][height];
        for (int col = 0; col < width; col++) {
            for (int row = 0; row < height; row++) {
                groundTiles[col][row] = (byte) (input.read() & 0xff);
                wallTiles[col][row] = (byte) (input.read() & 0xff);
                if (hasDecor)
                    decorTiles[col][row] = (byte) (input.read() & 0xff);
            }

        }

        // Twenty rows by default; readObjects grows the list to fit the largest stage, and it must
        // exist before then because readObjects reads its length.
        drawList = new short[20][3];
        // Drops a decor array left over from an earlier readLevel call when this level has none.
        if (!hasDecor)
            decorTiles = null;
    }

    // Load stages from level script
    final void loadStages(String path) throws Exception {
        InputStream input = path.getClass().getResourceAsStream(path);
        // The script starts with a short stage count; each stage then holds its six config values
        // followed by its object list.
        int stageCount = cGame.readShort(input);

        // Stage fields: [0]=camCenterX, [1]=camCenterY, [2]=camBoundsX, [3]=camBoundsY, [4]=timer, [5]=extra byte
        stageData = new short[stageCount][6];
        // Row lengths are left unset here; readObjects sizes each row from that stage's object
        // count.
        stageObjects = new cObject[stageCount][];

        for (int stageIndex = 0; stageIndex < stageCount; stageIndex++)
            readStage(input, stageIndex);
        input.close();

        // Initialize stage state
        stage = phase = 0;
        // Applies stage 0's camera box and timer. Stage 1 onward are applied later by update when
        // a stage ends.
        cameraCenter.setPosition(stageData[stage][0], stageData[stage][1]);
        cameraBounds.setPosition(stageData[stage][2], stageData[stage][3]);
        stageTimer = stageData[stage][4];
        messageTimer = 30;
        // Bounds the object loops in update and buildDrawList.
        stageObjectCount = (byte) stageObjects[stage].length;
        hitInfo = new byte[3]; // target index, health bar timer, extra
        // -1 means no enemy health bar is shown until something stores a target index.
        hitInfo[0] = -1;
        hitInfo[1] = hitInfo[2] = 0;
        cameraState = 0;
        // Starting both the camera and its target on the hero means no easing happens on the first
        // frame.
        cameraPos.setFrom(player.pos);
        cameraTarget.setFrom(player.pos);

        // Pre-allocate shot pools
        heroShots = new cObject[6];
        // Each slot is built with id 22, its index and -1 placeholders; spawnProjectile and
        // fireEnemyShot later fill a slot through spawn.
        for (int i = 0; i < 6; i++)
            heroShots[i] = new cObject((byte) i, (byte) 22, -1, -1, -1, (byte) -1, (short) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1);

        enemyShots = new cObject[6];
        for (int i = 0; i < 6; i++)
            enemyShots[i] = new cObject((byte) i, (byte) 22, -1, -1, -1, (byte) -1, (short) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1);

        // Load sprite data 22-24, 26 and 27
        cGame.frameCounts[22] = new byte[5];
        cGame.frameSizes[22] = new byte[5][1][2];
        cGame.frameOffsets[22] = new short[5][1][2];
        cGame.loadAnimations("/res/a22.bin", 22, 5);
        cGame.frameCounts[23] = new byte[5];
        cGame.frameSizes[23] = new byte[5][2][2];
        cGame.frameOffsets[23] = new short[5][2][2];
        cGame.loadAnimations("/res/a23.bin", 23, 5);
        cGame.frameCounts[24] = new byte[5];
        cGame.frameSizes[24] = new byte[5][3][2];
        cGame.frameOffsets[24] = new short[5][3][2];
        cGame.loadAnimations("/res/a24.bin", 24, 5);
        cGame.frameCounts[26] = new byte[5];
        cGame.frameSizes[26] = new byte[5][2][2];
        cGame.frameOffsets[26] = new short[5][2][2];
        cGame.loadAnimations("/res/a26.bin", 26, 5);
        cGame.frameCounts[27] = new byte[5];
        cGame.frameSizes[27] = new byte[5][2][2];
        cGame.frameOffsets[27] = new short[5][2][2];
        cGame.loadAnimations("/res/a27.bin", 27, 5);
    }

    // Read a single stage from level script
    final void readStage(InputStream input, int stageIndex) throws IOException {
        // Columns 0 to 3 are the camera center and bounds used by centerCamera.
        stageData[stageIndex][0] = (short) cGame.readShort(input);
        stageData[stageIndex][1] = (short) cGame.readShort(input);
        stageData[stageIndex][2] = (short) cGame.readShort(input);
        stageData[stageIndex][3] = (short) cGame.readShort(input);
        // The timer is read with readInt and narrowed to a short.
        stageData[stageIndex][4] = (short) cGame.readInt(input);
        // InputStream.read returns -1 at end of stream, which is stored as is.
        stageData[stageIndex][5] = (short) input.read();
        readObjects(input, stageIndex);
    }

    // Read entities for a stage, load required sprites
    final void readObjects(InputStream input, int stageIndex) throws IOException {
        // spriteUsed flags for object types 9-17
        byte[] spriteUsed = new byte[9];
        for (int i = 0; i < 9; i++)
            spriteUsed[i] = 0;

        // Each object record is one id byte, four shorts, an int param and then five bytes.
        int objectCount = cGame.readShort(input);
        stageObjects[stageIndex] = new cObject[objectCount];
        // Room for the hero row, one row per object, and 12 rows for the two six-slot shot pools.
        // The list only ever grows, so it fits the largest stage read.
        if (drawList.length < 1 + objectCount + 12)
            drawList = new short[1 + objectCount + 12][3];
        for (int j = 0; j < objectCount; j++) {
            byte id = (byte) input.read();
            int posX = cGame.readShort(input);
            int posY = cGame.readShort(input);
            int targetX = cGame.readShort(input);
            int targetY = cGame.readShort(input);
            short param = (short) cGame.readInt(input);
            byte wakeCount = (byte) input.read();
            byte drop = (byte) input.read();
            byte health = (byte) input.read();
            byte speed = (byte) input.read();
            byte ammo = (byte) input.read();

            // For ids 9 to 17, the object's y is moved down by the vertical gap, which is also
            // passed as the fifth argument; for example, posY 100 and targetY 40 give y 160 and
            // 60.
            if (id >= 9 && id <= 17) {
                stageObjects[stageIndex][j] = new cObject((byte) j, id, posX, posY + Math.abs(posY - targetY), Math.abs(posY - targetY), id, param, wakeCount, drop, health, speed, ammo);
                // spriteUsed[k] marks type k + 9; only the slot for type 16 is checked later.
                spriteUsed[id - 9] = 1;
            } else {
                // Other ids get 2 as the fifth argument when the target lies to the right (posX <
                // targetX), and 6 otherwise.
                stageObjects[stageIndex][j] = new cObject((byte) j, id, posX, posY, posX < targetX ? 2 : 6, id, param, wakeCount, drop, health, speed, ammo);
                // A drop value above 17 would index past the nine spriteUsed slots and throw.
                if (drop >= 9)
                    spriteUsed[drop - 9] = 1;
            }
            // Track hero from stage 0, first object
            if (stageIndex == 0 && j == 0 && id == 0) {
                // The hero is found only if it is record 0 of stage 0 and has id 0; otherwise
                // player stays null.
                player = stageObjects[stageIndex][j];
                hits = shotsFired = 0;
            }
        }
        try {
            // Any failure to load id 25 is swallowed. That id is the one render passes to
            // drawSpriteAt for the status icon.
            cGame.ensureImageLoaded(25);
        } catch (Exception ignored) {
        }

        // Load entity sprites
        cGame.frameCounts[9] = new byte[3];
        cGame.frameSizes[9] = new byte[3][2][2];
        cGame.frameOffsets[9] = new short[3][2][2];
        cGame.loadAnimations("/res/a8.bin", 9, 3);
        cGame.frameCounts[10] = new byte[3];
        cGame.frameSizes[10] = new byte[3][2][2];
        cGame.frameOffsets[10] = new short[3][2][2];
        cGame.loadAnimations("/res/a9.bin", 10, 3);
        cGame.frameCounts[11] = new byte[3];
        cGame.frameSizes[11] = new byte[3][2][2];
        cGame.frameOffsets[11] = new short[3][2][2];
        cGame.loadAnimations("/res/a10.bin", 11, 3);
        cGame.frameCounts[12] = new byte[3];
        cGame.frameSizes[12] = new byte[3][2][2];
        cGame.frameOffsets[12] = new short[3][2][2];
        cGame.loadAnimations("/res/a11.bin", 12, 3);
        cGame.frameCounts[13] = new byte[3];
        cGame.frameSizes[13] = new byte[3][2][2];
        cGame.frameOffsets[13] = new short[3][2][2];
        cGame.loadAnimations("/res/a12.bin", 13, 3);
        cGame.frameCounts[14] = new byte[3];
        cGame.frameSizes[14] = new byte[3][2][2];
        cGame.frameOffsets[14] = new short[3][2][2];
        cGame.loadAnimations("/res/a13.bin", 14, 3);
        cGame.frameCounts[15] = new byte[3];
        cGame.frameSizes[15] = new byte[3][2][2];
        cGame.frameOffsets[15] = new short[3][2][2];
        cGame.loadAnimations("/res/a14.bin", 15, 3);
        // Sprite 16 is loaded only if a stage uses type 16 and its tables are not built yet, so it
        // loads at most once.
        if (spriteUsed[7] == 1 && cGame.frameCounts[16] == null) {
            cGame.frameCounts[16] = new byte[3];
            cGame.frameSizes[16] = new byte[3][2][2];
            cGame.frameOffsets[16] = new short[3][2][2];
            cGame.loadAnimations("/res/a15.bin", 16, 3);
        }
        cGame.frameCounts[17] = new byte[3];
        cGame.frameSizes[17] = new byte[3][2][2];
        cGame.frameOffsets[17] = new short[3][2][2];
        cGame.loadAnimations("/res/a16.bin", 17, 3);
    }

    // Center camera on target within stage bounds
    final void centerCamera(short targetX, short targetY) {
        // An axis whose bound is -1 stays on the center. Otherwise the target is clamped: with
        // center 200 and bound 100, a target of 300 gives 250.
        int camX = cameraCenter.x;
        int camY = cameraCenter.y;

        if (cameraBounds.x != -1) {
            camX = targetX;
            if (targetX < cameraCenter.x - (cameraBounds.x >> 1))
                camX = cameraCenter.x - (cameraBounds.x >> 1);
            if (targetX > cameraCenter.x + (cameraBounds.x >> 1))
                camX = cameraCenter.x + (cameraBounds.x >> 1);
        }

        if (cameraBounds.y != -1) {
            camY = targetY;
            if (targetY < cameraCenter.y - (cameraBounds.y >> 1))
                camY = cameraCenter.y - (cameraBounds.y >> 1);
            if (targetY > cameraCenter.y + (cameraBounds.y >> 1))
                camY = cameraCenter.y + (cameraBounds.y >> 1);
        }

        cGame.setCamera(camX, camY);
    }

    // Find first enemy within range
    final int findEnemyHit(Point2D pos, byte shotStance, byte maxHeight, byte maxDist) {
        // Returns the first match in array order, not the nearest, or -1 if nothing matches.
        int nearestIndex = -1;
        for (int i = 0; i < stageObjects[stage].length; i++) {
            cObject obj;
            byte objType;

            // Only modes 1 and 2 can be hit, and only while in state 1 with positive health and a
            // stance at least shotStance.
            if ((objType = (obj = stageObjects[stage][i]).mode) != 1 && objType != 2)
                continue;
            if (obj.state != 1 || shotStance > obj.stance || obj.health <= 0)
                continue;
            if (Math.abs(obj.pos.y - pos.y) >= maxHeight)
                continue;
            // When maxDist is -1, half the object's bounding box width is used instead; for
            // example, boundBox.x 20 gives a reach of 10 px.
            if (Math.abs(obj.pos.x - pos.x) < (maxDist == -1 ? obj.boundBox.x >> 1 : maxDist)) {
                nearestIndex = i;
                break;
            }

        }
        return nearestIndex;
    }

    // Apply area-of-effect damage to objects near a position
    final int applyAreaEffect(Point2D pos, int stageIndex, byte unused1, byte range, byte damage) {
        // Covers modes 1, 2 and 4 in state 1 with positive health, and strictly inside range by
        // Point2D.distanceTo.
        for (int i = 0; i < stageObjects[stageIndex].length; i++) {
            cObject obj;
            byte objType;

            if ((objType = (obj = stageObjects[stageIndex][i]).mode) != 1 && objType != 2 && objType != 4)
                continue;
            if (obj.state != 1 || obj.health <= 0)
                continue;
            if (obj.pos.distanceTo(pos.x, pos.y) >= range)
                continue;

            // Skip objects in excluded animation states
            if ((objType != 1 || obj.curAnim != 15 && obj.curAnim != 14)
                    && (objType != 2 || obj.curAnim != 5 && obj.curAnim != 4)
                    && (objType != 4 || obj.curAnim != 1))
            {
                // Skipped for mode 1 in animation 14 or 15, mode 2 in animation 4 or 5, and mode 4
                // in animation 1. Only the damage value and hitDir -1 are stored here; health is
                // not changed.
                obj.damage = damage;
                obj.hitDir = -1;
            }
        }
        // This is the method's only return, so the result is always -1.
        return -1;
    }

    // Check if something at pos hits the hero: in range, and he stands at least as high as shotStance
    final boolean hitsPlayer(Point2D pos, byte shotStance, byte maxRange) {
        // The distance must be strictly below maxRange.
        if (shotStance <= player.stance && player.pos.distanceTo(pos.x, pos.y) < maxRange)
            return true;
        return false;
    }

    // Count alive and active enemies
    final void countAlive() {
        // Only modes 1 and 2 are counted. An object in state 1 is alive, and one whose curAnim is
        // not -1 counts as active even if its state is not 1.
        aliveCount = 0;
        activeCount = 0;

        for (int i = 0; i < stageObjects[stage].length; i++) {
            cObject obj;
            byte objType;

            if ((objType = (obj = stageObjects[stage][i]).mode) == 1 || objType == 2) {
                if (obj.state == 1)
                    aliveCount++;
                if (obj.curAnim != -1)
                    activeCount++;
            }
        }
    }

    // Count entities still active
    final byte countActive() {
        // Unlike countAlive, every mode counts here, as long as the state is 1.
        byte count = 0;
        for (int i = 0; i < stageObjects[stage].length; i++) {
            cObject obj = stageObjects[stage][i];
            if (obj.state == 1)
                count++;
        }
        return count;
    }

    // Fire a shot of the hero's (or the plane's bomb) from the pool
    final void spawnProjectile(byte owner, byte shotType, byte dir, byte stance, byte height, short x, short y, int speed, int offset) {
        // Takes the first free slot in index order; when all six are busy the shot is silently
        // dropped. The aim argument is always 0.
        for (int i = 0; i < 6; i++) {
            cObject unit;
            if ((unit = heroShots[i]).state == 0) {
                unit.spawn(owner, shotType, dir, stance, height, x, y, speed, (short) offset, (byte) 0);
                return;
            }
        }
    }

    // Fire an enemy shot from the pool
    final boolean fireEnemyShot(byte owner, byte shotType, byte dir, byte stance, byte height, short x, short y, int speed, int offset, byte aim) {
        // Same search over the enemy pool, but it reports failure with false when all six slots
        // are busy.
        for (int i = 0; i < 6; i++) {
            cObject unit;
            if ((unit = enemyShots[i]).state == 0) {
                unit.spawn(owner, shotType, dir, stance, height, x, y, speed, (short) offset, aim);
                return true;
            }
        }
        return false;
    }

    // Main update loop
    final byte update() {
        // Returns 2 as soon as the hero's curAnim is -1, before any other object moves. It returns
        // 1 once the last stage is cleared and 0 otherwise.
        player.update();
        if (player.curAnim == -1)
            return 2;

        // Update all entities
        for (int i = 0; i < stageObjectCount; i++)
            stageObjects[stage][i].update();

        for (int i = 0; i < 6; i++)
            heroShots[i].update();

        for (int i = 0; i < 6; i++)
            enemyShots[i].update();

        // Camera following
        switch (cameraState) {
            case 0:
                cameraTarget.setFrom(player.pos);
                break;
            case 1:
                cameraTarget.setFrom(cameraCenter);
                if (cameraPos.isSamePosition(cameraTarget))
                    cameraState = 0;
                break;
            default:
                break;
        }

        // Smooth camera movement toward target
        int dx = 0;
        int dy = 0;
        // Each axis moves by the remaining gap or by player.speed, whichever is smaller. With
        // cameraPos.x 100, target 103 and speed 4, dx is 3; with target 120, dx is 4.
        if (cameraPos.x < cameraTarget.x)
            dx = (dx = Math.abs(cameraPos.x - cameraTarget.x)) < player.speed ? dx : player.speed;
        if (cameraPos.x > cameraTarget.x)
            dx = (dx = Math.abs(cameraPos.x - cameraTarget.x)) < player.speed ? -dx : -player.speed;
        if (cameraPos.y < cameraTarget.y)
            dy = (dy = Math.abs(cameraPos.y - cameraTarget.y)) < player.speed ? dy : player.speed;
        if (cameraPos.y > cameraTarget.y)
            dy = (dy = Math.abs(cameraPos.y - cameraTarget.y)) < player.speed ? -dy : -player.speed;
        cameraPos.x += dx;
        cameraPos.y += dy;

        // Stage progression state machine
        switch (phase) {
            case 0: // Gameplay
                // In gameplay the shown camera is the eased position clamped to the stage box.
                centerCamera(cameraPos.x, cameraPos.y);
                countAlive();
                if (stageTimer < 0) {
                    // The timer must have gone negative, and no mode 1 or 2 object may still be
                    // animating. After stage 0, every object must also have left state 1.
                    if (activeCount <= 0 && (countActive() == 0 || stage == 0)) {
                        stage++;
                        if (stage < stageData.length) {
                            // The new stage's object count, camera box and timer apply at once,
                            // while phase 1 holds the camera unclamped.
                            stageObjectCount = (byte) stageObjects[stage].length;
                            cameraCenter.setPosition(stageData[stage][0], stageData[stage][1]);
                            cameraBounds.setPosition(stageData[stage][2], stageData[stage][3]);
                            stageTimer = stageData[stage][4];
                            phase = 1;
                            // Easing restarts from where the camera is actually shown, so the view
                            // does not jump when clamping stops.
                            cameraPos.setFrom(cGame.camera);
                            messageTimer = 30;
                            break;
                        }
                        // All stages complete
                        return 1;
                    }
                    break;
                }
                // The check comes before the decrement. With timer 100 and frameTime 40, the timer
                // goes 60, 20, -20, and the stage can end on the following frame.
                stageTimer -= cGame.frameTime;
                break;

            case 1: // Wait for hero to approach new stage center
                // The camera follows the hero unclamped until he comes within 64 px of the new
                // stage center.
                cGame.setCamera(cameraPos.x, cameraPos.y);
                if (cameraCenter.distanceTo(player.pos.x, player.pos.y) < 64) {
                    phase = 2;
                    // Switching to camera state 1 makes update's camera switch pan toward the
                    // center; that switch resets cameraState to 0 when the center is reached.
                    cameraState = 1;
                }
                break;

            case 2: // Wait for camera to reach stage center
                // Phase 0 resumes only after the pan has reached the center.
                cGame.setCamera(cameraPos.x, cameraPos.y);
                if (cameraState == 0)
                    phase = 0;
                break;
            default:
                break;
        }
        return 0;
    }

    // Partition for quicksort (by y depth)
    final int partitionDraw(int start, int end) {
        // Uses the first row as pivot and compares only column 1 (y). i scans right, but never
        // past the last filled row, for a y above the pivot; j scans left from end - 1, but never
        // below 0, for a y not above it.
        short pivotId = drawList[start][0];
        short pivotY = drawList[start][1];
        short pivotType = drawList[start][2];
        int i = start;
        int j = end;
        while (true) {
            i++;
            if (i >= drawCount - 1)
                i = drawCount - 1;
            if (drawList[i][1] <= pivotY && i != drawCount - 1)
                continue;
            do
                if (--j < 0)
                    j = 0;
            while (drawList[j][1] > pivotY && j != 0);

            // All three columns move together, so each row keeps its index and kind with its y.
            if (i < j) {
                short tmpId = drawList[j][0];
                short tmpY = drawList[j][1];
                short tmpType = drawList[j][2];
                drawList[j][0] = drawList[i][0];
                drawList[j][1] = drawList[i][1];
                drawList[j][2] = drawList[i][2];
                drawList[i][0] = tmpId;
                drawList[i][1] = tmpY;
                drawList[i][2] = tmpType;
            }
            // Once the scans cross, the pivot row is placed at j and j is returned as its final
            // position.
            if (i >= j) {
                drawList[start][0] = drawList[j][0];
                drawList[start][1] = drawList[j][1];
                drawList[start][2] = drawList[j][2];
                drawList[j][0] = pivotId;
                drawList[j][1] = pivotY;
                drawList[j][2] = pivotType;

                return j;
            }
        }
    }

    // Quicksort draw list by y depth
    final void sortDraw(int start, int end) {
        // end is exclusive: partitionDraw's first j read is end - 1, and the two recursions cover
        // [start, pivot) and (pivot, end).
        if (start < end) {
            int pivot = partitionDraw(start, end);
            if (start < pivot)
                sortDraw(start, pivot);
            if (pivot + 1 < end)
                sortDraw(pivot + 1, end);
        }
    }

    // Draw all sorted entities
    final void drawSorted(Graphics g) {
        // Sorting by ascending y draws rows lower on the screen last, so they overlap rows above
        // them.
        if (drawCount > 1)
            sortDraw(0, drawCount);

        for (int i = 0; i < drawCount; i++) {
            switch (drawList[i][2]) {
                default:
                    break;

                case 3: // Player hero
                    player.render(g);
                    break;

                case 0: // Stage object
                    // For kinds 0 to 2, column 0 is the array index recorded in buildDrawList.
                    stageObjects[stage][drawList[i][0]].render(g);
                    break;

                case 1: // Hero's shots
                    heroShots[drawList[i][0]].render(g);
                    break;

                case 2: // Enemy shots
                    enemyShots[drawList[i][0]].render(g);
                    break;
            }
        }
    }

    // Build Y-sorted draw list
    final void buildDrawList(Graphics g) {
        // The hero always takes row 0, with index -1, since drawSorted finds it through player
        // instead.
        drawCount = 0;
        drawList[drawCount][0] = -1;
        drawList[drawCount][1] = player.pos.y;
        drawList[drawCount][2] = 3;
        drawCount++;

        // Add stage objects
        for (int i = 0; i < stageObjectCount; i++) {
            cObject obj;
            // Mode 4 objects are never drawn here, even though they can take area damage.
            if ((obj = stageObjects[stage][i]).state == 1 && obj.mode != 4) {
                drawList[drawCount][0] = (short) i;
                drawList[drawCount][1] = obj.pos.y;
                drawList[drawCount][2] = 0;
                drawCount++;
            }
        }

        for (int i = 0; i < 6; i++) {
            cObject unit;
            // Shots need both state 1 and visible 1 to be drawn.
            if ((unit = heroShots[i]).state == 1 && unit.visible == 1) {
                drawList[drawCount][0] = (short) i;
                drawList[drawCount][1] = unit.pos.y;
                drawList[drawCount][2] = 1;
                drawCount++;
            }
        }

        // Add enemy shots
        for (int i = 0; i < 6; i++) {
            cObject unit;
            if ((unit = enemyShots[i]).state == 1 && unit.visible == 1) {
                drawList[drawCount][0] = (short) i;
                drawList[drawCount][1] = enemyShots[i].pos.y;
                drawList[drawCount][2] = 2;
                drawCount++;
            }
        }
        drawSorted(g);
    }

    // Position converters
    final Point2D toCell(Point2D pos) {
        // Both converters shift right by cellShift, so negative pixels give negative cells that
        // tileAt reports as blocked.
        return new Point2D(pos.x >> cellShift, pos.y >> cellShift);
    }

    final Point2D toCellAt(int x, int y) {
        return new Point2D(x >> cellShift, y >> cellShift);
    }

    // Get tile at position (type 0=ground, otherwise wall)
    final byte tileAt(Point2D cell, int type) {
        // Cells outside the map return 1, so the map edge blocks movement through collisionAt.
        if (cell.x < 0 || cell.y < 0 || cell.x >= width || cell.y >= height)
            return 1;
        return type != 0 ? wallTiles[cell.x][cell.y] : groundTiles[cell.x][cell.y];
    }

    // Check if position is blocked (0 = free)
    final int collisionAt(int x, int y) {
        // Only ground value 0 is free; 1 and every other value count as blocked.
        switch (tileAt(toCellAt(x, y), 0)) {
            default:
                return 1;
            case 0:
                return 0;
            case 1:
                return 1;
        }
    }

    /**
     * Paints wall frames into cGame.bufferGraphics over a window of 16 columns by 14 rows around
     * the camera cell (x - 8 to x + 7, y - 7 to y + 6). Cells off the map are skipped.
     */
    final void drawTiles() {
        Point2D tilePos = new Point2D();
        Point2D camCell = toCell(new Point2D(cGame.camera.x, cGame.camera.y));
        // Draw tiles around camera
        for (int col = camCell.x - 5 - 3; col < camCell.x + 5 + 3; col++) {
            for (int row = camCell.y - 4 - 3; row < camCell.y + 4 + 3; row++) {
                tilePos.setPosition(col << cellShift, row << cellShift);
                tilePos = cGame.toViewSpace(tilePos);
                if (row < height && col >= 0 && row >= 0 && col < width) {
                    byte frame = wallTiles[col][row];
                    cGame.drawSprite(cGame.bufferGraphics, tilesetId, tilePos.x, tilePos.y, frame - 1);
                }
            }
        }
    }

    final void drawScrolledEdges() {
        Point2D tilePos = new Point2D();
        Point2D camCell = toCell(new Point2D(cGame.camera.x, cGame.camera.y));
        // The camera shift since the saved position; for example, moving the camera 3 px right
        // gives scrollX -3.
        int scrollX = cGame.savedCamera.x - cGame.camera.x;
        int scrollY = cGame.savedCamera.y - cGame.camera.y;

        // Scroll existing buffer in place using backBuffer as temp
        cGame.backGraphics.drawImage(cGame.bufferImage, 0, 0, 0);
        cGame.bufferGraphics.setClip(0, 0, cGame.screenWidth, cGame.screenHeight);
        cGame.bufferGraphics.drawImage(cGame.backImage, scrollX, scrollY, 0);

        // Fill scrolled-in borders
        if (scrollX < 0) {
            // Moving right reveals columns x + 3 and x + 4; moving down reveals rows y + 3 and y +
            // 4; the other two branches cover left and up. Each band is two cells deep.
            for (int col = camCell.x + 5 - 2; col < camCell.x + 5 + 0; col++) {
                for (int row = camCell.y - 4; row < camCell.y + 4; row++) {
                    tilePos.setPosition(col << cellShift, row << cellShift);
                    tilePos = cGame.toViewSpace(tilePos);
                    if (row < height && col >= 0 && row >= 0 && col < width) {
                        byte frame = wallTiles[col][row];
                        cGame.drawSprite(cGame.bufferGraphics, tilesetId, tilePos.x, tilePos.y, frame - 1);
                    }
                }
            }
        }
        if (scrollY < 0) {
            for (int row = camCell.y + 4 - 1; row < camCell.y + 4 + 1; row++) {
                for (int col = camCell.x - 5; col < camCell.x + 5; col++) {
                    tilePos.setPosition(col << cellShift, row << cellShift);
                    tilePos = cGame.toViewSpace(tilePos);
                    if (row < height && col >= 0 && row >= 0 && col < width) {
                        byte frame = wallTiles[col][row];
                        cGame.drawSprite(cGame.bufferGraphics, tilesetId, tilePos.x, tilePos.y, frame - 1);
                    }
                }
            }
        }
        if (scrollX > 0) {
            for (int col = camCell.x - 5 + 1; col < camCell.x - 5 + 3; col++) {
                for (int row = camCell.y - 4; row < camCell.y + 4; row++) {
                    tilePos.setPosition(col << cellShift, row << cellShift);
                    tilePos = cGame.toViewSpace(tilePos);
                    if (row < height && col >= 0 && row >= 0 && col < width) {
                        byte frame = wallTiles[col][row];
                        cGame.drawSprite(cGame.bufferGraphics, tilesetId, tilePos.x, tilePos.y, frame - 1);
                    }
                }
            }
        }
        if (scrollY > 0) {
            for (int row = camCell.y - 4 + 0; row < camCell.y - 4 + 2; row++) {
                for (int col = camCell.x - 5; col < camCell.x + 5; col++) {
                    tilePos.setPosition(col << cellShift, row << cellShift);
                    tilePos = cGame.toViewSpace(tilePos);
                    if (row < height && col >= 0 && row >= 0 && col < width) {
                        byte frame = wallTiles[col][row];
                        cGame.drawSprite(cGame.bufferGraphics, tilesetId, tilePos.x, tilePos.y, frame - 1);
                    }
                }
            }
        }
    }

    // Draw overlay decorations
    final void drawDecor(Graphics g) {
        // Drawn straight onto g after the entities, so decor covers them; the hasDecor guard keeps
        // the null decorTiles from being read.
        if (hasDecor) {
            Point2D tilePos = new Point2D();
            Point2D camCell = toCell(new Point2D(cGame.camera.x, cGame.camera.y));
            // The window is 12 columns by 10 rows (x - 6 to x + 5, y - 5 to y + 4), smaller than
            // the full redraw window.
            for (int col = camCell.x - 5 - 1; col < camCell.x + 5 + 1; col++) {
                for (int row = camCell.y - 4 - 1; row < camCell.y + 4 + 1; row++) {
                    byte frame;
                    tilePos.setPosition(col << cellShift, row << cellShift);
                    tilePos = cGame.toViewSpace(tilePos);
                    if (row < height && col >= 0 && row >= 0 && col < width && (frame = (byte) (decorTiles[col][row] - 1)) > 0)
                        cGame.drawSprite(g, tilesetId, tilePos.x, tilePos.y, frame);
                }
            }
        }
    }

    // Render world (tiles, entities, overlays)
    final void render(Graphics g) {
        // Layer order is the tile buffer, then sorted entities, then decor, then the status bar;
        // each later layer overdraws the earlier ones.
        if (needsFullRedraw == 1) {
            needsFullRedraw = 0;
            drawTiles();
        } else drawScrolledEdges();

        g.setClip(cGame.offsetX, cGame.offsetY, cGame.VIEWPORT_SIZE, cGame.VIEWPORT_SIZE);
        g.drawImage(cGame.bufferImage, 0, 0, 0);
        buildDrawList(g);
        drawDecor(g);

        // Bottom status bar background
        g.setColor(8947848);
        g.setClip(cGame.offsetX, cGame.offsetY, cGame.VIEWPORT_SIZE, cGame.VIEWPORT_SIZE);
        // The status bar is 127 by 11 px, starting 12 px above the bottom of a 128 px area.
        g.fillRect(cGame.offsetX, cGame.offsetY + 128 - 12, 127, 11);
        g.setColor(16777215);
        g.drawRect(cGame.offsetX, cGame.offsetY + 128 - 12, 127, 11);

        // Icon size and position in its image (lazy init)
        if (iconSize == null)
            iconSize = new Point2D();
        if (iconOffset == null)
            iconOffset = new Point2D();

        byte newLabelIndex = labelIndex;
        // The text and label are recomputed only while hudCache is null. Weapon 23, for example,
        // shows ammo[1] and label 13.
        if (hudCache == null) {
            hudCache = "" + player.ammo[player.weapon - 22];
            newLabelIndex = (byte) (12 + (player.weapon - 22));
        }

        // Update icon frame when label changes
        if (labelIndex != newLabelIndex) {
            labelIndex = newLabelIndex;
            iconSize.setPosition(cGame.frameSizes[labelIndex][0][0][0], cGame.frameSizes[labelIndex][0][0][1]);
            iconOffset.setPosition(cGame.frameOffsets[labelIndex][0][0][0], cGame.frameOffsets[labelIndex][0][0][1]);
        }
        // Draw status icon
        cGame.drawSpriteAt(g, (byte) -1, (byte) 25, (short) (byte) (7 + (iconSize.x >> 1)), (short) 128, iconSize, iconOffset, false);

        // Draw text label (hide for type 22)
        if (player.weapon != 22)
            cGame.drawTextAligned(g, hudCache, iconSize.x + 8, 122, 0, -1);

        g.setClip(cGame.offsetX, cGame.offsetY, cGame.VIEWPORT_SIZE, cGame.VIEWPORT_SIZE);

        // Hero health bar
        g.setColor(16711680);
        // Width is health * 52 / maxHealth - 3; for example, 30 of 60 gives 23 px. At zero health
        // the width is negative and MIDP fillRect draws nothing.
        g.fillRect(cGame.offsetX + 10 + 2, cGame.offsetY + 2 + 0, player.health * 52 / player.maxHealth - 3, 5);
        g.setColor(16777215);
        g.drawRect(cGame.offsetX + 10, cGame.offsetY + 0, 52, 8);

        // Enemy health bar during combat
        byte targetIndex;
        // The enemy bar counts down one frame per render. When it reaches 0, the target is cleared
        // back to -1.
        if ((targetIndex = hitInfo[0]) != -1) {
            cObject target = stageObjects[stage][targetIndex];
            if (hitInfo[1] > 0) {
                hitInfo[1]--;
                g.setClip(cGame.offsetX, cGame.offsetY, cGame.VIEWPORT_SIZE, cGame.VIEWPORT_SIZE);
                g.setColor(16777215);
                g.drawRect(cGame.offsetX + 80, cGame.offsetY + 0, 44, 8);
                g.setColor(16711680);
                // Same formula over 44 px; for example, 10 of 20 health gives 19 px.
                g.fillRect(cGame.offsetX + 80 + 2, cGame.offsetY + 2 + 0, target.health * 44 / target.maxHealth - 3, 5);
            } else {
                hitInfo[0] = -1;
                hitInfo[1] = hitInfo[2] = 0;
            }
        }

        // Stage objective message
        if (phase == 1 && messageTimer > 0) {
            messageTimer--;
            if (cGame.iFLOP == 0) {
                String message = cGame.getText(1, 8, -1, -1) + "!";
                int textX = cGame.textWidth(message, 5);
                // Placed on the side where the new stage lies. With the center to the hero's right
                // and text 50 px wide, the text starts at x 68; otherwise it starts at x 10.
                if (cameraCenter.x > player.pos.x)
                    cGame.drawTextAligned(g, message, 128 - (textX + 10), 16, 0, -1);
                else
                    cGame.drawTextAligned(g, message, 10, 16, 0, -1);
            }
        }
    }
}
