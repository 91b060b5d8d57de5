/*
 * Game entity that, depending on the mode init derives from its type, acts as the key-driven hero
 * (mode 0, fed by cGame.lastKey), an enemy soldier (1), a vehicle (2), a pickup (3), a breakable
 * (4) or a projectile (5). Each tick update() dispatches to a per-mode update method, which
 * advances the current animation with advanceFrame and uses the animation index as its state.
 * render() draws the current frame through cGame.drawSpriteAt. startAnim() runs a per-mode start
 * method that sets curAnim, the frame count and the per-frame time, then resetAnimation() loads
 * that frame's box and offset, so every state change should go through it. Objects affect each
 * other through cGame.world: one writes damage and hitDir onto another, and that object consumes
 * them in its own next update.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One class serves every entity kind, and several fields change meaning with mode: weapon, phase,
 * side, elevation, hitDir, arc, hover and iForceTime each hold different data for shots, soldiers,
 * vehicles and pickups, so check mode before reading them. Even animation indices face direction 2
 * and odd ones direction 6, which is why curAnim % 2 is used as the facing throughout.
 */
class cObject
{

    /**
     * Delegates all setup to init, which can also be called again later to reuse an existing
     * object for a new entity.
     */
    cObject( byte bSpr, byte bType, int X, int Y, int iVar, byte bLane, short iCD, byte bWakeCount, byte bDrop, byte bHealth, byte bSpeed, byte bAmmo )
    {
        this.init( bSpr, bType, X, Y, iVar, bLane, iCD, bWakeCount, bDrop, bHealth, bSpeed, bAmmo );
    }


    /**
     * Sets the fields every kind shares, then branches on bType to fix mode, the sprite index spr
     * and per-kind data, loads that type's animation tables into cGame's shared arrays when first
     * needed, and starts animation 0 (facing right) or 1 (facing 6). iVar is the facing for most
     * kinds and the starting hover height for pickups. Any exception thrown inside the switch is
     * dropped by the catch below, leaving the object partly set up; a type with no branch, such as
     * 1, gets only the shared fields.
     */
    final void init( byte bSpr, byte bType, int X, int Y, int iVar, byte bLane, short iCD, byte bWakeCount, byte bDrop, byte bHealth, byte bSpeed, byte bAmmo ) {
        sprite = bSpr;
        type = bType;
        pos = new Point2D( X, Y );
        // prevPos starts equal to pos; AI code compares the two to detect a blocked move, and
        // moveChecked refreshes prevPos on every applied move.
        prevPos = new Point2D( pos );
        boundBox = new Point2D();
        dirOffset = new Point2D();
        state = 0;
        this.iCD = iCD;
        wakeCount = bWakeCount;
        drop = bDrop;
        // maxHealth is the cap that health pickups fill up to; the hero branch below overwrites
        // both values.
        maxHealth = health = bHealth;
        speed = bSpeed;
        try {
            switch ( type ) {
                case 0: {
                    facing = (byte)iVar;
                    spr = 17;
                    // The hero always reallocates and reloads its tables (18 animations, up to 3
                    // frames each, a width/height pair and an x/y offset per frame), whereas the
                    // other kinds load only when their type's slot is still null.
                    cGame.frameCounts[ 0 ] = new byte[ 18 ];
                    cGame.frameSizes[ 0 ] = new byte[ 18 ][ 3 ][ 2 ];
                    cGame.frameOffsets[ 0 ] = new short[ 18 ][ 3 ][ 2 ];
                    cGame.loadAnimations( "/res/a0.bin", 0, 18 );
                    // cGame.mode 1 gives the hero 50 health, any other mode 30.
                    maxHealth = health = (byte)( ( cGame.mode == 1 ) ? 50 : 30 );
                    speed = 3;
                    mode = 0;
                    // Weapons 22 to 26 index ammo as weapon - 22. Weapon 22 is never charged a
                    // round in shoot, so it remains usable with any ammo count.
                    weapon = 22;
                    ammo = new byte[ 5 ];
                    for ( int i = 0; i < 5; ++i ) {
                        ammo[ i ] = 0;
                    }
                    // Only slot 0, the weapon-22 slot, receives the starting ammo.
                    ammo[ 0 ] = bAmmo;
                    if ( facing == 6 ) {
                        startAnim( (byte)1 );
                        return;
                    }
                    startAnim( (byte)0 );
                    return;
                }
                case 2:
                case 3:
                case 4:
                case 5: {
                    facing = (byte)iVar;
                    aiState = 0;
                    // spr is 17 + (type - 1), so soldier types 2..5 use sprite indices 18..21, and
                    // the resource file number is type - 1 as well.
                    spr = (byte)(17 + (type - 1));
                    if ( cGame.frameCounts[ type ] == null ) {
                        cGame.frameCounts[ type ] = new byte[ 18 ];
                        cGame.frameSizes[ type ] = new byte[ 18 ][ 3 ][ 2 ];
                        cGame.frameOffsets[ type ] = new short[ 18 ][ 3 ][ 2 ];
                        cGame.loadAnimations( "/res/a" + ( type - 1 ) + ".bin", type, 18 );
                    }
                    // aiState 1 makes updateChase start in the ranged branch (check range, then
                    // shoot) instead of first walking to a flank point.
                    mode = 1;
                    aiState = 1;
                    targetPos = new Point2D();
                    ammo = new byte[ 5 ];
                    for ( int i = 0; i < 5; ++i ) {
                        ammo[ i ] = 0;
                    }
                    // Per-type loadout. Type 2 uses weapon 22. Type 3 uses weapon 23 and also
                    // stocks slot 0, so advanceAmmo can fall back to weapon 22. Type 4 uses weapon
                    // 24. Type 5 uses weapon 24 and also stocks slot 1 (weapon 23). side seeds the
                    // flank choice in updateChase: type 3 copies facing, type 4 starts at 4, and
                    // type 5 picks diagonal 7 when facing 6 and 3 otherwise.
                    switch ( type ) {
                        case 2: {
                            elevation = 0;
                            weapon = 22;
                            ammo[ weapon - 22 ] = bAmmo;
                            break;
                        }
                        case 3: {
                            elevation = 0;
                            weapon = 23;
                            side = facing;
                            ammo[ weapon - 22 ] = bAmmo;
                            ammo[ 0 ] = bAmmo;
                            break;
                        }
                        case 4: {
                            elevation = 0;
                            weapon = 24;
                            side = 4;
                            ammo[ weapon - 22 ] = bAmmo;
                            break;
                        }
                        case 5: {
                            elevation = 0;
                            if ( facing == 6 ) {
                                side = 7;
                            }
                            else {
                                side = 3;
                            }
                            weapon = 24;
                            ammo[ 2 ] = bAmmo;
                            ammo[ 1 ] = bAmmo;
                            break;
                        }
                    }
                    if ( facing == 6 ) {
                        startAnim( (byte)1 );
                        return;
                    }
                    startAnim( (byte)0 );
                    return;
                }
                case 6:
                case 7:
                case 8: {
                    facing = (byte)iVar;
                    mode = 2;
                    spr = (byte)(17 + (type - 1));
                    // Vehicles use 8 animations with up to 4 frames each, so their tables have a
                    // different shape from the soldiers'.
                    if ( cGame.frameCounts[ type ] == null ) {
                        cGame.frameCounts[ type ] = new byte[ 8 ];
                        cGame.frameSizes[ type ] = new byte[ 8 ][ 4 ][ 2 ];
                        cGame.frameOffsets[ type ] = new short[ 8 ][ 4 ][ 2 ];
                        cGame.loadAnimations( "/res/a" + ( type - 1 ) + ".bin", type, 8 );
                    }
                    // phase counts shots and attempts in a vehicle's attack state. stance 2 is
                    // passed with every vehicle shot.
                    phase = 0;
                    stance = 2;
                    targetPos = new Point2D();
                    ammo = new byte[ 5 ];
                    for ( int i = 0; i < 5; ++i ) {
                        ammo[ i ] = 0;
                    }
                    // Type 6 starts in the attack state, with side taken from facing. Type 7
                    // starts by driving to a corner, using side 5 when facing 6 and 1 otherwise.
                    // Type 8 gets weapon 27 and no ammo, because updateCharge moves it and drops
                    // projectiles directly instead of firing through ammo.
                    switch ( type ) {
                        case 6: {
                            aiState = 1;
                            side = facing;
                            weapon = 24;
                            ammo[ weapon - 22 ] = bAmmo;
                            break;
                        }
                        case 7: {
                            elevation = 0;
                            aiState = 0;
                            weapon = 23;
                            ammo[ weapon - 22 ] = bAmmo;
                            switch ( facing ) {
                                case 2: {
                                    side = 1;
                                    break;
                                }
                                case 6: {
                                    side = 5;
                                    break;
                                }
                                default: {
                                    side = 1;
                                    break;
                                }
                            }
                            break;
                        }
                        case 8: {
                            weapon = 27;
                            break;
                        }
                    }
                    if ( facing == 6 ) {
                        startAnim( (byte)1 );
                        return;
                    }
                    startAnim( (byte)0 );
                    return;
                }
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                // Pickup types 9..17 share sprite 25. hitDir 0 marks the pickup as not yet
                // collected. iVar is the hover height: above 0 starts the dropping animation 1,
                // which lowers the sprite each tick; otherwise the pickup rests in animation 0.
                case 17: {
                    hitDir = 0;
                    spr = 25;
                    mode = 3;
                    health = 100;
                    hover = (short)iVar;
                    if ( cGame.frameCounts[ type ] == null ) {
                        cGame.frameCounts[ type ] = new byte[ 3 ];
                        cGame.frameSizes[ type ] = new byte[ 3 ][ 2 ][ 2 ];
                        cGame.frameOffsets[ type ] = new short[ 3 ][ 2 ][ 2 ];
                        cGame.loadAnimations( "/res/a" + ( type - 1 ) + ".bin", type, 3 );
                    }
                    if ( hover > 0 ) {
                        startAnim( (byte)1 );
                        return;
                    }
                    startAnim( (byte)0 );
                    return;
                }
                // Types 18..21 become mode 4 without starting an animation here.
                case 18:
                case 19:
                case 20:
                case 21: {
                    facing = (byte)iVar;
                    spr = 26;
                    mode = 4;
                    return;
                }
                // Projectile types 22..27 allocate the FloatInt position, velocity and target used
                // by launch and stepAlong. Type 27 draws with sprite 28, the rest with 27. No
                // animation starts here; spawn() picks one when the shot is fired.
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27: {
                    visible = 1;
                    facing = (byte)iVar;
                    if ( type != 27 ) {
                        spr = 27;
                    }
                    else {
                        spr = 28;
                    }
                    posX = new FloatInt();
                    posY = new FloatInt();
                    velocity = new FloatInt();
                    targetPos = new Point2D();
                    mode = 5;
                    return;
                }
            }
        }
        catch ( Exception ex ) {}
    }


    /**
     * Drops the references to the object's points, FloatInt values and ammo array; prevPos is
     * kept. Every movement, animation and update method dereferences at least one of these, so
     * init has to run again before the object is used.
     */
    final void release()
    {
        pos = null;
        targetPos = null;
        boundBox = null;
        dirOffset = null;
        if ( this.posX != null ) {
            this.posX = null;
        }
        if ( this.posY != null ) {
            this.posY = null;
        }
        if ( this.velocity != null ) {
            this.velocity = null;
        }
        if ( this.ammo != null ) {
            this.ammo = null;
        }
        if ( this.slope != null ) {
            this.slope = null;
        }
        if ( this.intercept != null ) {
            this.intercept = null;
        }
        if ( this.arcTime != null ) {
            this.arcTime = null;
        }
        if ( this.arcHeight != null ) {
            this.arcHeight = null;
        }
        if ( this.arcScale != null ) {
            this.arcScale = null;
        }
    }


    /**
     * Rewinds to frame 0 and copies that frame's size into boundBox and its draw offset into
     * dirOffset from the tables indexed by type and curAnim. boundBox.x, the frame width, is the
     * size used by most hit and touch tests, so these values change with every frame.
     */
    final void resetAnimation()
    {
        time = 0;
        curFrame = 0;
        anim_end = 0;
        boundBox.setPosition( cGame.frameSizes[ type ][ curAnim ][ curFrame ][ 0 ], cGame.frameSizes[ type ][ curAnim ][ curFrame ][ 1 ] );
        dirOffset.setPosition( cGame.frameOffsets[ type ][ curAnim ][ curFrame ][ 0 ], cGame.frameOffsets[ type ][ curAnim ][ curFrame ][ 1 ] );
    }


    // Advances the current animation; with hold set, the last frame is kept when it ends
    final boolean advanceFrame( final boolean hold )
    {
        // time accumulates cGame.frameTime until it reaches timeReload, the per-frame time set by
        // the start methods; for example, a three-frame animation of total length 500 gets 500 / 3
        // = 166 per frame.
        time += cGame.frameTime;
        // anim_end acts as a one-call pulse: it is cleared on every call and set to 1 only on the
        // call that passes the last frame, so callers test it right after calling.
        anim_end = 0;
        if ( time >= timeReload ) {
            ++curFrame;
            if ( curFrame >= step ) {
                if ( !hold ) {
                    curFrame = 0;
                }
                else {
                    // With hold set, curFrame stays on the last frame and every later timeout sets
                    // anim_end again, so a held animation keeps reporting an end.
                    curFrame = (byte)( step - 1 );
                }
                anim_end = 1;
            }
            // Leftover time is discarded rather than carried over, so one call advances at most
            // one frame however large frameTime is.
            time = 0;
            // The box and offset are refreshed only on a frame change; the true return value
            // reports that change.
            boundBox.setPosition( cGame.frameSizes[ type ][ curAnim ][ curFrame ][ 0 ], cGame.frameSizes[ type ][ curAnim ][ curFrame ][ 1 ] );
            dirOffset.setPosition( cGame.frameOffsets[ type ][ curAnim ][ curFrame ][ 0 ], cGame.frameOffsets[ type ][ curAnim ][ curFrame ][ 1 ] );
            return true;
        }
        return false;
    }


    /**
     * Moves with collision only, without the view check; see moveChecked for the result.
     */
    final int tryMove( final byte dir, final byte dist, final boolean apply )
    {
        return moveChecked( dir, dist, apply, false );
    }


    /**
     * Also refuses moves that would leave the visible clip area and reports them as blocked (1).
     * All key-driven hero moves go through here.
     */
    final int tryMoveSlide( final byte dir, final byte dist, final boolean apply )
    {
        return moveChecked( dir, dist, apply, true );
    }


    /**
     * Tests the point dist along dir from pos with cGame.world.collisionAt and returns that
     * result, 0 meaning free. With apply false nothing changes, so callers can probe. With apply
     * true, pos moves only when the point is free and, for keepInView, lies strictly inside the
     * clip rectangle with a 20-unit margin on the left and right edges. A blocked diagonal retries
     * its horizontal part, and the returned value is then the retry's result.
     */
    final int moveChecked( final byte dir, final byte dist, final boolean apply, final boolean keepInView )
    {
        final Point2D next = new Point2D( pos );
        next.move( dir, dist );
        int blocked = cGame.world.collisionAt( next.x, next.y );
        if ( apply ) {
            // prevPos is updated even when the move then fails, so after a blocked move prevPos
            // equals pos; the AI flank logic relies on that to switch sides.
            prevPos.setFrom( pos );
            if ( blocked == 0 ) {
                if ( keepInView ) {
                    // Example: with clipLeft 0 and clipRight 176 the allowed x values are 21..155;
                    // top and bottom have no margin.
                    if ( cGame.clipLeft + 20 < next.x && cGame.clipRight - 20 > next.x && cGame.clipTop < next.y && cGame.clipBottom > next.y ) {
                        pos.setFrom( next );
                    }
                    else {
                        blocked = 1;
                    }
                }
                else {
                    pos.setFrom( next );
                }
            }
            else {
                // a blocked diagonal move falls back to its horizontal part
                int slideDir = -1;
                // Directions 1 and 3 fall back to 2, and 5 and 7 fall back to 6; the straight
                // directions have no fallback and stay blocked.
                switch ( dir ) {
                    case 1: {
                        slideDir = 2;
                        break;
                    }
                    case 3: {
                        slideDir = 2;
                        break;
                    }
                    case 5: {
                        slideDir = 6;
                        break;
                    }
                    case 7: {
                        slideDir = 6;
                        break;
                    }
                }
                if ( slideDir != -1 ) {
                    next.setFrom( pos );
                    next.move( (byte)slideDir, dist );
                    // The retry's result replaces blocked, so a successful slide returns 0 even
                    // though the diagonal hit something.
                    if ( ( blocked = cGame.world.collisionAt( next.x, next.y ) ) == 0 ) {
                        pos.setFrom( next );
                    }
                }
            }
        }
        return blocked;
    }


    /**
     * Each mode's start method sets curAnim, step and timeReload. resetAnimation must run
     * afterwards because it reads curAnim to fetch the first frame. Every start method divides by
     * the frame count, so the requested animation must have a nonzero count in cGame.frameCounts.
     */
    final void startAnim( byte anim )
    {
        switch ( mode ) {
            case 0: {
                startHeroAnim( anim );
                break;
            }
            case 1: {
                startSoldierAnim( anim );
                break;
            }
            case 2: {
                startVehicleAnim( anim );
                break;
            }
            case 3: {
                startPickupAnim( anim );
                break;
            }
            case 4: {
                startBreakableAnim( anim );
                break;
            }
            case 5: {
                startShotAnim( anim );
                break;
            }
        }
        resetAnimation();
    }


    /**
     * Wakes a dormant object. While iCD is non-negative it counts down by frameTime, but only
     * while world.phase is 0. Once iCD is negative, the object sets state 1 as soon as
     * world.aliveCount is at most wakeCount, or at once when wakeCount is -1. Example: iCD 100
     * with frameTime 50 goes 100, 50, 0, -50, so the wake test starts on the fourth call.
     */
    final void tickCooldown()
    {
        if ( iCD < 0 ) {
            if ( wakeCount >= cGame.world.aliveCount || wakeCount == -1 ) {
                state = 1;
            }
            return;
        }
        if ( cGame.world.phase == 0 ) {
            iCD -= cGame.frameTime;
        }
    }


    /**
     * Runs one tick by mode. Mode 4 returns at once. A dormant object (state 0) only runs its wake
     * countdown, and only when it is not a shot and has an animation. Objects that died or
     * finished set curAnim to -1 with state 0, so they never wake again.
     */
    final void update()
    {
        if ( mode == 4 ) {
            return;
        }
        if ( state == 0 ) {
            if ( mode != 5 && curAnim != -1 ) {
                tickCooldown();
            }
            return;
        }
        switch ( mode ) {
            case 0: {
                updateHero();
                return;
            }
            case 1: {
                updateSoldier();
                return;
            }
            case 2: {
                updateVehicle();
                return;
            }
            case 3: {
                updatePickup();
                return;
            }
            case 4: {
                updateBreakable();
                break;
            }
            case 5: {
                updateShot();
                return;
            }
        }
    }


    /**
     * Draws nothing for mode 4 or for dormant objects. While hurtTimer is positive the sprite is
     * skipped whenever cGame.iFLOP is 0, which makes it blink. When hurtTimer is negative, as late
     * in death and expiry countdowns, it blinks only while iForceTime is -1, which those branches
     * set once the timer's magnitude passes their threshold.
     */
    final void render( final Graphics g )
    {
        if ( mode == 4 ) {
            return;
        }
        if ( state == 0 ) {
            return;
        }
        if ( Math.abs( hurtTimer ) > 0 ) {
            if ( hurtTimer > 0 ) {
                if ( cGame.iFLOP == 0 ) {
                    return;
                }
            }
            else if ( iForceTime == -1 && cGame.iFLOP == 0 ) {
                return;
            }
        }
        // The hero draws without storing the result. Soldiers, vehicles and pickups store
        // drawSpriteAt's return in visible, and tryShoot and tryVehicleShot fire only while it is
        // 1.
        switch ( mode ) {
            case 0: {
                cGame.drawSpriteAt( g, sprite, spr, pos.x, pos.y, boundBox, dirOffset, true );
                return;
            }
            case 1: {
                visible = (byte)cGame.drawSpriteAt( g, sprite, spr, pos.x, pos.y, boundBox, dirOffset, true );
                return;
            }
            case 2: {
                visible = (byte)cGame.drawSpriteAt( g, sprite, spr, pos.x, pos.y, boundBox, dirOffset, true );
                return;
            }
            case 3: {
                // Pickups first draw a black ellipse at the ground point, half the frame height
                // tall and clipped to the viewport square. The sprite is then raised by hover only
                // during the dropping animation 1.
                g.setClip( cGame.offsetX, cGame.offsetY, cGame.VIEWPORT_SIZE, cGame.VIEWPORT_SIZE );
                final Point2D p = cGame.toViewSpace( new Point2D( pos.x, pos.y ) );
                g.setColor( 0 );
                g.fillArc( cGame.offsetX + p.x - ( boundBox.x >> 1 ), cGame.offsetY + p.y - ( boundBox.y >> 2 ), boundBox.x, boundBox.y >> 1, 0, 360 );
                visible = (byte)cGame.drawSpriteAt( g, sprite, spr, pos.x, (short)( pos.y - ( ( curAnim == 1 ) ? hover : (short)0 ) ), boundBox, dirOffset, true );
                return;
            }
            case 4: {
                cGame.drawSpriteAt( g, sprite, spr, pos.x, pos.y, boundBox, dirOffset, true );
                break;
            }
            case 5: {
                if ( visible == 1 ) {
                    // A shot is drawn raised by elevation and, when it arcs (weapon 1), by arc as
                    // well, so the height changes the sprite's place on screen while pos stays the
                    // ground point used for hits. visible is refreshed from the draw and is
                    // checked by updateShot during the launch animation.
                    visible = (byte)cGame.drawSpriteAt( g, sprite, spr, pos.x, (short)( pos.y - elevation - ( ( weapon == 1 ) ? arc : (byte)0 ) ), boundBox, dirOffset, true );
                }
                // While travelling (animations 2 and 3), a shot also gets a full-height black
                // ellipse at its ground point.
                if ( curAnim == 2 || curAnim == 3 ) {
                    g.setClip( cGame.offsetX, cGame.offsetY, cGame.VIEWPORT_SIZE, cGame.VIEWPORT_SIZE );
                    final Point2D p = cGame.toViewSpace( new Point2D( pos.x, pos.y ) );
                    g.setColor( 0 );
                    g.fillArc( cGame.offsetX + p.x - ( boundBox.x >> 1 ), cGame.offsetY + p.y - ( boundBox.y >> 1 ), boundBox.x, boundBox.y, 0, 360 );
                }
                break;
            }
        }
    }


    /**
     * Per-frame time is the animation's total length divided by its frame count; every hero
     * animation totals 500 except death (16/17) at 4000. stance is 1 for animations 8..11 and
     * 16/17 and 2 otherwise, and it is passed to shots and hit tests. Hit animations 14/15 also
     * set hurtTimer to 3000, with 14 facing 2 and 15 facing 6, and death starts music 8.
     * iForceTime restarts at 0 for every animation.
     */
    final void startHeroAnim( final byte b )
    {
        iForceTime = 0;
        curFrame = 0;
        curAnim = b;
        step = cGame.frameCounts[ type ][ curAnim ];
        switch ( curAnim ) {
            case 0:
            case 1: {
                timeReload = (short)( 500 / step );
                stance = 2;
                return;
            }
            case 2:
            case 3: {
                timeReload = (short)( 500 / step );
                stance = 2;
                return;
            }
            case 4:
            case 5: {
                timeReload = (short)( 500 / step );
                stance = 2;
                return;
            }
            case 6:
            case 7: {
                timeReload = (short)( 500 / step );
                stance = 2;
                return;
            }
            case 8:
            case 9: {
                timeReload = (short)( 500 / step );
                stance = 1;
                return;
            }
            case 10:
            case 11: {
                timeReload = (short)( 500 / step );
                stance = 1;
                return;
            }
            case 12:
            case 13: {
                timeReload = (short)( 500 / step );
                stance = 2;
                return;
            }
            case 14:
            case 15: {
                hurtTimer = 3000;
                if ( curAnim == 15 ) {
                    facing = 6;
                }
                else {
                    facing = 2;
                }
                timeReload = (short)( 500 / step );
                stance = 2;
                return;
            }
            case 16:
            case 17: {
                timeReload = (short)( 4000 / step );
                stance = 1;
                cGame.playMusic( 8 );
                break;
            }
        }
    }


    /**
     * Speed passed to spawnProjectile for each hero weapon: 23 is fastest at 9, 26 slowest at 2,
     * and any other value gets 6, the same as weapon 22.
     */
    final byte heroShotSpeed( final int a ) {
        switch ( a ) {
            case 22: {
                return 6;
            }
            case 23: {
                return 9;
            }
            case 24: {
                return 5;
            }
            case 25: {
                return 3;
            }
            case 26: {
                return 2;
            }
            default: {
                return 6;
            }
        }
    }


    /**
     * Fires the hero's current weapon. A damage value of -2 is cleared first, ending the contact
     * marker that updateChase sets on the hero and a touching soldier.
     */
    final void shoot( final boolean fromKey )
    {
        if ( damage == -2 ) {
            damage = 0;
        }
        // Weapon 25 fired by key spawns nothing here. It starts animation 12 or 13, whose update
        // calls shoot(false) on the first tick with idle input, and that call takes the normal
        // path below.
        if ( weapon == 25 && fromKey ) {
            if ( curAnim % 2 == 1 ) {
                startAnim( (byte)13 );
                return;
            }
            startAnim( (byte)12 );
            return;
        }
        // Weapon 22 never consumes ammo. Any other weapon takes one round from ammo[weapon - 22]
        // or, when that is empty, switches to the next stocked weapon instead of firing.
        boolean hasAmmo = true;
        if ( weapon != 22 ) {
            if ( ammo[ weapon - 22 ] > 0 ) {
                --ammo[ weapon - 22 ];
            }
            else {
                hasAmmo = false;
            }
        }
        if ( hasAmmo ) {
            // The shot height is 14 for stance 1 and 20 otherwise, and half the current frame
            // width is passed as the last argument.
            cGame.world.spawnProjectile( (byte)0, weapon, facing, stance, ( stance == 2 ) ? (byte)20 : ( ( stance == 1 ) ? (byte)14 : (byte)20 ), pos.x, pos.y, heroShotSpeed( weapon ), boundBox.x >> 1 );
        }
        else {
            nextAmmoSlot();
        }
        // lastKey is set to -10000, the value the update branches treat as idle input, so one key
        // press fires only once.
        cGame.lastKey = -10000;
    }


    /**
     * Cycles weapon upward through 22..26, wrapping to 22 past the end of ammo and always skipping
     * 25, until a slot has ammo; it also clears hudCache and lastKey. Example: weapon 24 with ammo
     * {5,0,0,3,0} tries 25, skipped to 26 (empty), then wraps to 22 and stops there. The loop ends
     * only if some slot other than index 3 holds ammo.
     */
    final void nextAmmoSlot()
    {
        do {
            ++weapon;
            if ( weapon - 22 >= ammo.length ) {
                weapon = 22;
            }
            if ( weapon == 25 ) {
                ++weapon;
                if ( weapon - 22 >= ammo.length ) {
                    weapon = 22;
                }
            }
        } while ( ammo[ weapon - 22 ] == 0 );
        cGame.world.hudCache = null;
        cGame.lastKey = -10000;
    }

    /**
     * Per-tick hero logic: consume pending damage, then drive the current animation state from
     * cGame.lastKey. While hurtTimer is positive, any incoming damage is discarded, which gives
     * invulnerability after a hit or a type-10 pickup.
     */
    final void updateHero()
    {
        if ( hurtTimer > 0 ) {
            hurtTimer -= cGame.frameTime;
            damage = 0;
        }
        // Damage starts hit animation 14 or 15. hitDir -1, used by arc blasts, keeps the current
        // facing, 6 picks 14, and anything else picks 15. damage itself stays set until the
        // knockback branch reads it on this same tick.
        if ( damage > 0 && health > 0 ) {
            health -= damage;
            if ( hitDir == -1 ) {
                if ( curAnim % 2 == 1 ) {
                    startAnim( (byte)15 );
                }
                else {
                    startAnim( (byte)14 );
                }
            }
            else if ( hitDir == 6 ) {
                startAnim( (byte)14 );
            }
            else {
                startAnim( (byte)15 );
            }
        }
        // Idle (0/1): left and right turn and start the matching walk animation. Up and down start
        // walking in the current facing, fire shoots, and key code 42 cycles weapons.
        switch ( curAnim ) {
            case 0:
            case 1: {
                advanceFrame( false );
                switch ( cGame.lastKey ) {
                    case 42: {
                        nextAmmoSlot();
                        break;
                    }
                    case cGame.KEY_UP: {
                        if ( facing != 6 ) {
                            startAnim( (byte)2 );
                            break;
                        }
                        startAnim( (byte)3 );
                        break;
                    }
                    case cGame.KEY_LEFT: {
                        facing = 6;
                        startAnim( (byte)3 );
                        break;
                    }
                    case cGame.KEY_FIRE: {
                        shoot( true );
                        break;
                    }
                    case cGame.KEY_RIGHT: {
                        facing = 2;
                        startAnim( (byte)2 );
                        break;
                    }
                    case cGame.KEY_DOWN: {
                        if ( facing != 6 ) {
                            startAnim( (byte)2 );
                            break;
                        }
                        startAnim( (byte)3 );
                        break;
                    }
                }
                return;
            }
            case 2:
            case 3: {
                advanceFrame( false );
                // Walking (2/3): idle input returns to the idle animation, and up and down move
                // with sliding. A left or right key moves only when it matches the walking
                // direction; otherwise it turns and switches walk animation without moving on that
                // tick.
                switch ( cGame.lastKey ) {
                    case -10000: {
                        if ( curAnim == 3 ) {
                            startAnim( (byte)1 );
                            break;
                        }
                        startAnim( (byte)0 );
                        break;
                    }
                    case 42: {
                        nextAmmoSlot();
                        break;
                    }
                    case cGame.KEY_UP: {
                        tryMoveSlide( (byte)0, speed, true );
                        break;
                    }
                    case cGame.KEY_LEFT: {
                        if ( curAnim == 3 ) {
                            tryMoveSlide( (byte)6, speed, true );
                            break;
                        }
                        facing = 6;
                        startAnim( (byte)1 );
                        break;
                    }
                    case cGame.KEY_FIRE: {
                        shoot( true );
                        break;
                    }
                    case cGame.KEY_RIGHT: {
                        if ( curAnim == 2 ) {
                            tryMoveSlide( (byte)2, speed, true );
                            break;
                        }
                        facing = 2;
                        startAnim( (byte)0 );
                        break;
                    }
                    case cGame.KEY_DOWN: {
                        tryMoveSlide( (byte)4, speed, true );
                        break;
                    }
                }
                return;
            }
            case 4:
            case 5: {
                return;
            }
            // Animations 6/7 move along facing every tick and give 10 damage to the enemy found by
            // findEnemyHit (-1 meaning none). world.hitInfo records the enemy index, 20, and a
            // per-type value.
            case 6:
            case 7: {
                advanceFrame( false );
                tryMoveSlide( facing, speed, true );
                final int hit = cGame.world.findEnemyHit( pos, (byte)0, (byte)8, (byte)boundBox.x );
                if ( hit != -1 ) {
                    cGame.world.hitInfo[ 0 ] = (byte)hit;
                    cGame.world.hitInfo[ 1 ] = 20;
                    // hitInfo[2] per enemy type: 2→10, 3→13, 4→17, 5→26, 6→52, 7→17; any other
                    // type leaves the previous value in place.
                    switch ( cGame.world.stageObjects[ cGame.world.stage ][ hit ].type ) {
                        case 2: {
                            cGame.world.hitInfo[ 2 ] = 10;
                            break;
                        }
                        case 3: {
                            cGame.world.hitInfo[ 2 ] = 13;
                            break;
                        }
                        case 4: {
                            cGame.world.hitInfo[ 2 ] = 17;
                            break;
                        }
                        case 5: {
                            cGame.world.hitInfo[ 2 ] = 26;
                            break;
                        }
                        case 6: {
                            cGame.world.hitInfo[ 2 ] = 52;
                            break;
                        }
                        case 7: {
                            cGame.world.hitInfo[ 2 ] = 17;
                            break;
                        }
                    }
                    cGame.world.stageObjects[ cGame.world.stage ][ hit ].damage = 10;
                }
                if ( anim_end == 1 ) {
                    if ( curAnim == 7 ) {
                        startAnim( (byte)1 );
                        return;
                    }
                    startAnim( (byte)0 );
                    return;
                }
                break;
            }
            // Stance-1 idle (8/9) mirrors the standing idle but uses walk animations 10/11.
            case 8:
            case 9: {
                advanceFrame( false );
                switch ( cGame.lastKey ) {
                    case 42: {
                        nextAmmoSlot();
                        break;
                    }
                    case cGame.KEY_UP: {
                        if ( facing != 6 ) {
                            startAnim( (byte)10 );
                            break;
                        }
                        startAnim( (byte)11 );
                        break;
                    }
                    case cGame.KEY_LEFT: {
                        facing = 6;
                        startAnim( (byte)11 );
                        break;
                    }
                    case cGame.KEY_FIRE: {
                        shoot( true );
                        break;
                    }
                    case cGame.KEY_RIGHT: {
                        facing = 2;
                        startAnim( (byte)10 );
                        break;
                    }
                    case cGame.KEY_DOWN: {
                        if ( facing != 6 ) {
                            startAnim( (byte)10 );
                            break;
                        }
                        startAnim( (byte)11 );
                        break;
                    }
                }
                return;
            }
            // Stance-1 walking (10/11) moves one unit per tick slower than standing (speed - 1, so
            // 2 for the hero's speed of 3). Turning left also sets iForceTime to 10.
            case 10:
            case 11: {
                advanceFrame( false );
                switch ( cGame.lastKey ) {
                    case -10000: {
                        if ( curAnim == 11 ) {
                            startAnim( (byte)9 );
                            break;
                        }
                        startAnim( (byte)8 );
                        break;
                    }
                    case 42: {
                        nextAmmoSlot();
                        break;
                    }
                    case cGame.KEY_UP: {
                        tryMoveSlide( (byte)0, (byte)( speed - 1 ), true );
                        break;
                    }
                    case cGame.KEY_LEFT: {
                        if ( curAnim == 11 ) {
                            tryMoveSlide( (byte)6, (byte)( speed - 1 ), true );
                            break;
                        }
                        facing = 6;
                        startAnim( (byte)9 );
                        iForceTime = 10;
                        break;
                    }
                    case cGame.KEY_FIRE: {
                        shoot( true );
                        break;
                    }
                    case cGame.KEY_RIGHT: {
                        if ( curAnim == 10 ) {
                            tryMoveSlide( (byte)2, (byte)( speed - 1 ), true );
                            break;
                        }
                        facing = 2;
                        startAnim( (byte)8 );
                        break;
                    }
                    case cGame.KEY_DOWN: {
                        tryMoveSlide( (byte)4, (byte)( speed - 1 ), true );
                        break;
                    }
                }
                return;
            }
            // Animation 12/13 holds its last frame. While input is not idle and nothing has fired,
            // time is zeroed so the frame does not advance. On the first idle tick, time is primed
            // to timeReload so the next call moves on, and shoot(false) fires. iForceTime counts
            // idle ticks, so the shot happens only once.
            case 12:
            case 13: {
                advanceFrame( true );
                if ( cGame.lastKey == -10000 ) {
                    if ( iForceTime == 0 ) {
                        time = timeReload;
                        shoot( false );
                    }
                    ++iForceTime;
                }
                else if ( iForceTime == 0 ) {
                    time = 0;
                }
                if ( anim_end == 1 ) {
                    if ( curAnim == 13 ) {
                        startAnim( (byte)1 );
                        return;
                    }
                    startAnim( (byte)0 );
                    return;
                }
                break;
            }
            case 14:
            case 15: {
                advanceFrame( false );
                // On the first tick of the hit animation, damage sets the knockback distance: 2→4,
                // 4→8, 8→12, 10→16, 20→20, and anything else →10. damage is then cleared.
                // Animation 15 pushes toward 2 and 14 toward 6 through tryMove, so the view limits
                // do not apply. Example: a hit of 8 in animation 14 calls tryMove(6, 12).
                if ( iForceTime == 0 ) {
                    int ix = 0;
                    switch ( damage ) {
                        case 2: {
                            ix = 4;
                            break;
                        }
                        case 4: {
                            ix = 8;
                            break;
                        }
                        case 8: {
                            ix = 12;
                            break;
                        }
                        case 10: {
                            ix = 16;
                            break;
                        }
                        case 20: {
                            ix = 20;
                            break;
                        }
                        default: {
                            ix = 10;
                            break;
                        }
                    }
                    damage = 0;
                    if ( curAnim == 15 ) {
                        tryMove( (byte)2, (byte)ix, true );
                    }
                    else {
                        tryMove( (byte)6, (byte)ix, true );
                    }
                }
                ++iForceTime;
                // hurtTimer is held at 3000 for the whole hit animation, so the invulnerability
                // countdown starts only after it ends.
                hurtTimer = 3000;
                if ( anim_end == 1 ) {
                    // When the hit animation ends, health at zero or below starts death 16 (facing
                    // 2) or 17 (facing 6); otherwise the hero returns to idle.
                    if ( health <= 0 ) {
                        if ( facing == 6 ) {
                            startAnim( (byte)17 );
                            return;
                        }
                        startAnim( (byte)16 );
                        return;
                    }
                    if ( curAnim == 15 ) {
                        startAnim( (byte)1 );
                        return;
                    }
                    startAnim( (byte)0 );
                    return;
                }
                break;
            }
            // Death holds its last frame while hurtTimer runs down from about 3000 into negative
            // values. iForceTime becomes -1 while the magnitude exceeds 2500, which makes render
            // blink, and once the magnitude passes 5000 the hero is removed with curAnim -1 and
            // state 0.
            case 16:
            case 17: {
                advanceFrame( true );
                damage = 0;
                hurtTimer -= cGame.frameTime;
                if ( Math.abs( hurtTimer ) > 2500 ) {
                    iForceTime = -1;
                }
                else {
                    iForceTime = 1;
                }
                if ( Math.abs( hurtTimer ) > 5000 ) {
                    curAnim = -1;
                    state = 0;
                }
                break;
            }
        }
    }


    /**
     * Turns this object into a live projectile. owner is stored in side: 0 marks a hero shot and
     * anything else an enemy shot. Directions 1..3 start animation 0 and 5..7 start animation 1;
     * anything else starts animation 2 with facing forced to 4. phase -1 means straight travel
     * along facing, and launch replaces it for aimed shots.
     */
    final void spawn( final byte owner, final byte shotType, final byte dir, final byte shotStance, final byte height, final short x, final short y, final int iSpeed, final short offset, final byte aim ) {
        side = owner;
        type = shotType;
        stance = shotStance;
        elevation = height;
        // A negative height is replaced by 127, the largest byte value.
        if ( elevation < 0 ) {
            elevation = 127;
        }
        speed = (byte)iSpeed;
        visible = 1;
        pos.setPosition( x, y );
        facing = dir;
        switch ( facing ) {
            case 1:
            case 2:
            case 3: {
                startAnim( (byte)0 );
                // startAnim runs before this push because it loads boundBox for the new
                // animation's first frame. Type 25 starts exactly at x.
                if ( type != 25 ) {
                    pos.move( (byte)2, (short)( offset + ( boundBox.x >> 1 ) ) );
                }
                break;
            }
            case 5:
            case 6:
            case 7: {
                startAnim( (byte)1 );
                if ( type != 25 ) {
                    pos.move( (byte)6, (short)( offset + ( boundBox.x >> 1 ) ) );
                }
                break;
            }
            default: {
                startAnim( (byte)2 );
                facing = 4;
                break;
            }
        }
        phase = -1;
        state = 1;
        spr = 27;
        // Hero shots refresh the HUD and get a fixed hitPower per type, and every type except 27
        // counts in shotsFired. Only type 25 is aimed: it arcs toward a point 64 units ahead of
        // the player in the direction of the player's current animation.
        switch ( side ) {
            case 0: {
                cGame.world.hudCache = null;
                switch ( type ) {
                    case 22: {
                        ++cGame.world.shotsFired;
                        hitPower = 1;
                        break;
                    }
                    case 23: {
                        ++cGame.world.shotsFired;
                        hitPower = 4;
                        break;
                    }
                    case 24: {
                        ++cGame.world.shotsFired;
                        hitPower = 8;
                        break;
                    }
                    case 25: {
                        ++cGame.world.shotsFired;
                        hitPower = 10;
                        velocity.set( new FloatInt( speed ) );
                        targetPos.setFrom( cGame.world.player.pos );
                        targetPos.move( ( cGame.world.player.curAnim % 2 == 1 ) ? (byte)6 : (byte)2, (short)64 );
                        launch( true );
                        break;
                    }
                    case 26: {
                        ++cGame.world.shotsFired;
                        hitPower = 20;
                        break;
                    }
                    case 27: {
                        hitPower = 30;
                        spr = 28;
                        break;
                    }
                }
                return;
            }
            // Enemy shots are aimed. In cGame.mode 0 the target stays on the spawn row y: aim 0
            // targets 60 units toward +x, aim 1 targets 60 toward -x, and any other aim targets
            // the player's x; type 25 always targets the player's x. In other modes the target is
            // the player's position.
            default: {
                velocity.set( new FloatInt( speed ) );
                if ( cGame.mode == 0 ) {
                    if ( type != 25 ) {
                        targetPos.setPosition( ( aim == 0 ) ? ( pos.x + 60 ) : ( ( aim == 1 ) ? ( pos.x - 60 ) : cGame.world.player.pos.x ), y );
                    }
                    else {
                        targetPos.setPosition( cGame.world.player.pos.x, y );
                    }
                }
                else {
                    targetPos.setFrom( cGame.world.player.pos );
                }
                // Types 22..24 launch straight and type 25 launches as an arc. Type 26 gets its
                // power but no launch, so it keeps phase -1 and flies straight along facing.
                switch ( type ) {
                    case 22: {
                        launch( false );
                        hitPower = 2;
                        return;
                    }
                    case 23: {
                        launch( false );
                        hitPower = 4;
                        return;
                    }
                    case 24: {
                        launch( false );
                        hitPower = 8;
                        return;
                    }
                    case 25: {
                        launch( true );
                        hitPower = 10;
                        return;
                    }
                    case 26: {
                        hitPower = 20;
                        break;
                    }
                }
                return;
            }
        }
    }


    /**
     * Sets up straight travel from pos toward targetPos along the line y = slope * x + intercept,
     * held in FloatInt. phase 0 steps along x and phase 1 along y. The code chooses phase 1 when
     * dx's mantissa is smaller in magnitude than dy's, so steps follow the longer axis. For that
     * case a zero dx is replaced by 1 before the slope is divided out.
     */
    final void launch( final boolean bArc )
    {
        phase = 0;
        posX.set( new FloatInt( pos.x ) );
        posY.set( new FloatInt( pos.y ) );
        final FloatInt dx = new FloatInt( targetPos.x );
        final FloatInt dy = new FloatInt( targetPos.y );
        dx.subtract( this.posX );
        dy.subtract( this.posY );
        if ( Math.abs( dx.mantissa ) < Math.abs( dy.mantissa ) ) {
            phase = 1;
            if ( dx.mantissa == 0 ) {
                dx.mantissa = 1;
                dx.exponent = 0;
            }
        }
        dy.divide( dx );
        slope = new FloatInt( dy );
        intercept = new FloatInt( this.posY );
        final FloatInt slopeX = new FloatInt( this.posX );
        slopeX.multiply( slope );
        intercept.subtract( slopeX );
        // hitDir becomes the travel sign. One trial step is taken forward with velocity, and if
        // that step increases the distance to the target, hitDir 1 makes later steps subtract
        // instead. The start coordinates are then restored, so the trial does not move the shot.
        hitDir = 0;
        final int dist = distance( pos, targetPos );
        final FloatInt startX = new FloatInt( this.posX );
        final FloatInt startY = new FloatInt( this.posY );
        stepAlong( velocity );
        if ( dist < distance( pos, targetPos ) ) {
            hitDir = 1;
        }
        posX.set( startX );
        posY.set( startY );
        pos.setPosition( posX.toInt(), posY.toInt() );
        // For shots, weapon is the arc flag (1 arcing, 0 straight), which render and updateShot
        // read.
        weapon = (byte)( bArc ? 1 : 0 );
        if ( weapon == 1 ) {
            if ( arcTime == null ) {
                arcTime = new FloatInt( FloatInt.ZERO );
            }
            else {
                arcTime.set( FloatInt.ZERO );
            }
            if ( arcHeight == null ) {
                arcHeight = new FloatInt( FloatInt.ZERO );
            }
            else {
                arcHeight.set( FloatInt.ZERO );
            }
            // arcScale is the target distance divided by 50, the initial climb rate of the arc, so
            // longer throws go higher. arcTime and arcHeight restart at zero, and existing
            // FloatInts are reused.
            if ( arcScale == null ) {
                arcScale = new FloatInt( dist );
                arcScale.divide( new FloatInt( 50 ) );
            }
            else {
                arcScale.set( new FloatInt( dist ) );
                arcScale.divide( new FloatInt( 50 ) );
            }
        }
    }


    /**
     * Returns FloatInt.distance between the two points. launch uses it both to size the arc and to
     * detect a step in the wrong direction.
     */
    final int distance( final Point2D a, final Point2D b ) {
        final FloatInt f = new FloatInt();
        return f.distance( new FloatInt( a.x ), new FloatInt( a.y ), new FloatInt( b.x ), new FloatInt( b.y ) );
    }


    /**
     * Moves the FloatInt position one step of f along the axis chosen by phase and derives the
     * other coordinate from the stored line. Both are then converted into pos, which collision and
     * drawing use.
     */
    final void stepAlong( final FloatInt f )
    {
        if ( this.phase == 0 ) {
            stepHorizontal( f );
        }
        else {
            stepVertical( f );
        }
        pos.setPosition( posX.toInt(), posY.toInt() );
    }


    /**
     * Steps y, forward or back by hitDir, and solves the line for x as (y - intercept) / slope.
     */
    final void stepVertical( final FloatInt f )
    {
        if ( this.hitDir == 0 ) {
            posY.add( f );
        }
        else {
            posY.subtract( f );
        }
        posX.set( posY );
        posX.subtract( intercept );
        posX.divide( slope );
    }


    /**
     * Steps x, forward or back by hitDir, and evaluates y = slope * x + intercept.
     */
    final void stepHorizontal( final FloatInt f )
    {
        if ( hitDir == 0 ) {
            posX.add( f );
        }
        else {
            posX.subtract( f );
        }
        posY.set( posX );
        posY.multiply( slope );
        posY.add( intercept );
    }


    /**
     * Advances the arc: arcTime grows by velocity each tick, and the height is arcScale * t - t *
     * t * FloatInt.PI_OVER_180, a parabola that rises and then falls back. Example: arcScale 2 and
     * velocity 3 give t = 3 after one tick and a height of 6 - 9 * PI_OVER_180, about 5.8.
     */
    final void updateTrajectory()
    {
        arcTime.add( this.velocity );
        arcHeight.set( this.arcScale );
        arcHeight.multiply( arcTime );
        final FloatInt fall = new FloatInt( arcTime );
        fall.multiply( arcTime );
        fall.multiply( FloatInt.PI_OVER_180 );
        arcHeight.subtract( fall );
        arc = (byte)arcHeight.toInt();
    }

    /**
     * Launch animations 0/1 total 200, travel 2/3 total 100 per loop, and impact 4 totals 500;
     * updateShot holds the impact on its last frame.
     */
    final void startShotAnim( final byte b )
    {
        iForceTime = 0;
        curFrame = 0;
        curAnim = b;
        step = cGame.frameCounts[ type ][ curAnim ];
        switch ( curAnim ) {
            case 0:
            case 1: {
                timeReload = (short)( 200 / step );
                return;
            }
            case 2:
            case 3: {
                timeReload = (short)( 100 / step );
                return;
            }
            case 4: {
                timeReload = (short)( 500 / step );
                break;
            }
        }
    }


    final void updateShot()
    {
        switch ( curAnim ) {
            case 0:
            case 1: {
                // Launch (0/1): the shot does not move yet. If its last draw reported it not
                // visible, it ends at once. When the animation ends, it switches to travel
                // animation 2 or 3 on the same side.
                advanceFrame( false );
                if ( visible == 0 ) {
                    state = 0;
                    weapon = 0;
                }
                if ( anim_end == 1 ) {
                    if ( curAnim == 0 ) {
                        startAnim( (byte)2 );
                        return;
                    }
                    startAnim( (byte)3 );
                    return;
                }
                break;
            }
            case 2:
            case 3: {
                advanceFrame( false );
                // phase -1 flies straight along facing by speed; otherwise the shot follows its
                // launched line. An arcing shot turns into its impact once elevation + arc drops
                // to 5 or below.
                if ( phase == -1 ) {
                    pos.move( facing, speed );
                }
                else {
                    stepAlong( velocity );
                    if ( weapon == 1 ) {
                        updateTrajectory();
                        if ( elevation + ( arc - 5 ) <= 0 ) {
                            startAnim( (byte)4 );
                            return;
                        }
                    }
                }
                // A hero shot damages the first enemy findEnemyHit reports, with the same
                // hitInfo[2] table as the hero's contact attack but 10 in hitInfo[1]. The target's
                // hitDir is 6 for shots in animation 3 and 2 otherwise, and world.hits is counted.
                // An enemy shot tests the player, with speed + 2 as the size argument.
                if ( side == 0 ) {
                    final int hit = cGame.world.findEnemyHit( pos, stance, (byte)4, (byte)( -1 ) );
                    if ( hit != -1 ) {
                        cGame.world.hitInfo[ 0 ] = (byte)hit;
                        cGame.world.hitInfo[ 1 ] = 10;
                        switch ( cGame.world.stageObjects[ cGame.world.stage ][ hit ].type ) {
                            case 2: {
                                cGame.world.hitInfo[ 2 ] = 10;
                                break;
                            }
                            case 3: {
                                cGame.world.hitInfo[ 2 ] = 13;
                                break;
                            }
                            case 4: {
                                cGame.world.hitInfo[ 2 ] = 17;
                                break;
                            }
                            case 5: {
                                cGame.world.hitInfo[ 2 ] = 26;
                                break;
                            }
                            case 6: {
                                cGame.world.hitInfo[ 2 ] = 52;
                                break;
                            }
                            case 7: {
                                cGame.world.hitInfo[ 2 ] = 17;
                                break;
                            }
                        }
                        cGame.world.stageObjects[ cGame.world.stage ][ hit ].damage = hitPower;
                        cGame.world.stageObjects[ cGame.world.stage ][ hit ].hitDir = ( curAnim == 3 ) ? (byte)6 : (byte)2;
                        ++cGame.world.hits;
                        startAnim( (byte)4 );
                        return;
                    }
                }
                else if ( cGame.world.hitsPlayer( pos, stance, (byte)( speed + 2 ) ) ) {
                    cGame.world.player.damage = hitPower;
                    cGame.world.player.hitDir = ( curAnim == 3 ) ? (byte)6 : (byte)2;
                    startAnim( (byte)4 );
                    return;
                }
                // Shots more than 128 units from the camera end, except type 25, which ends only
                // on a hit or when its arc lands.
                if ( cGame.camera.distanceTo( pos.x, pos.y ) > 128 && type != 25 ) {
                    startAnim( (byte)4 );
                    return;
                }
                break;
            }
            // Impact holds its last frame. An arcing shot applies its blast once, tracked by
            // iForceTime. Hero blasts go to applyAreaEffect with four times the frame width. Enemy
            // blasts hit the player with hitDir -1, so the player's hit animation keeps the
            // current facing. The shot ends on anim_end.
            case 4: {
                advanceFrame( true );
                if ( weapon == 1 && iForceTime == 0 ) {
                    if ( side == 0 ) {
                        cGame.world.applyAreaEffect( this.pos, cGame.world.stage, stance, (byte)( boundBox.x << 2 ), hitPower );
                        iForceTime = 1;
                    }
                    else if ( cGame.world.hitsPlayer( this.pos, stance, (byte)boundBox.x ) ) {
                        cGame.world.player.damage = hitPower;
                        cGame.world.player.hitDir = -1;
                        iForceTime = 1;
                    }
                }
                if ( anim_end == 1 ) {
                    state = 0;
                    weapon = 0;
                }
                break;
            }
        }
    }


    /**
     * Resting (0) and collected (2) reset hover, which both later use as a counter. Animation 2
     * also zeroes hurtTimer so its blink and removal countdown starts fresh.
     */
    final void startPickupAnim( final byte b )
    {
        iForceTime = 0;
        curFrame = 0;
        curAnim = b;
        step = cGame.frameCounts[ type ][ curAnim ];
        switch ( curAnim ) {
            case 0: {
                hover = 0;
                timeReload = (short)( 500 / step );
                return;
            }
            case 1: {
                timeReload = (short)( 500 / step );
                return;
            }
            case 2: {
                hover = 0;
                hurtTimer = 0;
                timeReload = (short)( 500 / step );
                break;
            }
        }
    }


    /**
     * Turns a soldier toward the player and fires when possible. With matchStance, a player in
     * stance 1 selects animation 8/9 instead of 0/1. Animations are restarted only when they
     * differ, so a running one is not reset. A shot needs ammo in the current slot and visible 1.
     * Returns true only when a shot was fired or, for weapon 25, when animation 12/13 was started,
     * whose update fires later.
     */
    final boolean tryShoot( final boolean matchStance ) {
        if ( pos.x > cGame.world.player.pos.x ) {
            if ( !matchStance ) {
                if ( curAnim != 1 ) {
                    startAnim( (byte)1 );
                }
            }
            else if ( cGame.world.player.stance == 1 ) {
                if ( curAnim != 9 ) {
                    startAnim( (byte)9 );
                }
            }
            else if ( curAnim != 1 ) {
                startAnim( (byte)1 );
            }
        }
        else if ( !matchStance ) {
            if ( curAnim != 0 ) {
                startAnim( (byte)0 );
            }
        }
        else if ( cGame.world.player.stance == 1 ) {
            if ( curAnim != 8 ) {
                startAnim( (byte)8 );
            }
        }
        else if ( curAnim != 0 ) {
            startAnim( (byte)0 );
        }
        if ( ammo[ weapon - 22 ] > 0 && visible == 1 ) {
            if ( weapon == 25 ) {
                --ammo[ weapon - 22 ];
                if ( curAnim % 2 == 1 ) {
                    startAnim( (byte)13 );
                }
                else {
                    startAnim( (byte)12 );
                }
                return true;
            }
            // Shot height depends on stance and type: 14 for stance 1, otherwise 22 for type 2, 24
            // for type 3 and 23 for the rest. parity, the animation's side bit, is passed through.
            // Ammo is spent only when fireEnemyShot reports success.
            final boolean fired = cGame.world.fireEnemyShot( type, weapon, ( curAnim % 2 == 1 ) ? (byte)6 : (byte)2, stance,
                    ( stance == 2 ) ? ( ( type == 2 ) ? (byte)22 : ( ( type == 3 ) ? (byte)24 : ( ( type == 4 ) ? (byte)23 : (byte)23 ) ) )
                    : ( ( stance == 1 ) ? ( ( type == 2 ) ? (byte)14 : ( ( type == 3 ) ? (byte)14 : ( ( type == 4 ) ? (byte)14 : (byte)14 ) ) )
                    : ( ( type == 2 ) ? (byte)22 : ( ( type == 3 ) ? (byte)24 : ( ( type == 4 ) ? (byte)23 : (byte)23 ) ) ) ),
                    pos.x, pos.y, enemyShotSpeed( weapon ), boundBox.x >> 1, parity );
            if ( fired ) {
                --ammo[ weapon - 22 ];
            }
            return fired;
        }
        return false;
    }

    /**
     * parity stores curAnim % 2 for later shots. Idle 0/1 sets how long a soldier waits between
     * decisions, because updateSoldier runs updateChase only when it ends: type 2 waits 2000, type
     * 3 1500, and types 4 and 5 750. Idle 8/9 uses 1500, 2000, 1500 and 500 for types 2 to 5.
     */
    final void startSoldierAnim( final byte b )
    {
        iForceTime = 0;
        curFrame = 0;
        curAnim = b;
        step = cGame.frameCounts[ type ][ curAnim ];
        parity = (byte)( curAnim % 2 );
        switch ( curAnim ) {
            case 0:
            case 1: {
                int duration = 0;
                switch ( type ) {
                    case 5: {
                        duration = 750;
                        break;
                    }
                    case 4: {
                        duration = 750;
                        break;
                    }
                    case 3: {
                        duration = 1500;
                        break;
                    }
                    default: {
                        duration = 2000;
                        break;
                    }
                }
                timeReload = (short)( duration / step );
                stance = 2;
                return;
            }
            case 2:
            case 3: {
                timeReload = (short)( 500 / step );
                stance = 2;
                return;
            }
            case 4:
            case 5: {
                timeReload = (short)( 500 / step );
                stance = 2;
                return;
            }
            case 6:
            case 7: {
                // The contact attack clears damage here, which removes the -2 marker chaseOrAttack
                // reacted to.
                damage = 0;
                timeReload = (short)( 500 / step );
                stance = 2;
                return;
            }
            case 8:
            case 9: {
                int duration = 0;
                switch ( type ) {
                    case 5: {
                        duration = 500;
                        break;
                    }
                    case 4: {
                        duration = 1500;
                        break;
                    }
                    case 3: {
                        duration = 2000;
                        break;
                    }
                    default: {
                        duration = 1500;
                        break;
                    }
                }
                timeReload = (short)( duration / step );
                stance = 1;
                return;
            }
            case 10:
            case 11: {
                timeReload = (short)( 500 / step );
                stance = 1;
                return;
            }
            case 12:
            case 13: {
                // arc is reused as a tick counter that updateSoldier increments during the
                // shooting animation.
                arc = 0;
                timeReload = (short)( 500 / step );
                stance = 2;
                return;
            }
            case 14:
            case 15: {
                if ( curAnim == 15 ) {
                    facing = 6;
                }
                else {
                    facing = 2;
                }
                timeReload = (short)( 600 / step );
                stance = 2;
                return;
            }
            case 16:
            case 17: {
                timeReload = (short)( 2000 / step );
                stance = 1;
                break;
            }
        }
    }


    /**
     * Speed passed with enemy shots; weapon 24 gets 4 for vehicle type 6 and 3 for others, and
     * unlisted values get 3.
     */
    final byte enemyShotSpeed( final int slot ) {
        switch ( slot ) {
            case 22: {
                return 3;
            }
            case 23: {
                return 5;
            }
            case 24: {
                return (byte)( ( type == 6 ) ? 4 : 3 );
            }
            case 25: {
                return 2;
            }
            case 26: {
                return 2;
            }
            default: {
                return 3;
            }
        }
    }


    /**
     * Like nextAmmoSlot, but bounded: every slot visited counts as a try, including a skipped 25,
     * and it gives up after ammo.length + 2 tries with false, so callers can refill a default
     * slot. Example: five empty slots starting at weapon 22 visit 23, 24, 25→26, 22, 23, 24 and
     * stop after 7 tries, leaving weapon 24.
     */
    final boolean advanceAmmo()
    {
        int tries = 0;
        do {
            ++weapon;
            if ( weapon - 22 >= ammo.length ) {
                weapon = 22;
            }
            ++tries;
            if ( weapon == 25 ) {
                ++weapon;
                if ( weapon - 22 >= ammo.length ) {
                    weapon = 22;
                }
                ++tries;
            }
        } while ( ammo[ weapon - 22 ] == 0 && tries < ammo.length + 2 );
        return tries < ammo.length + 2;
    }


    /**
     * If updateChase marked contact with damage -2, starts attack 6 or 7 by facing and returns
     * true. Otherwise it points facing at the player and starts or keeps the walk animation toward
     * the player's side.
     */
    final boolean chaseOrAttack()
    {
        if ( damage == -2 ) {
            if ( curAnim % 2 == 1 ) {
                startAnim( (byte)7 );
            }
            else {
                startAnim( (byte)6 );
            }
            return true;
        }
        facing = Point2D.directionTo( pos, cGame.world.player.pos );
        if ( pos.x > cGame.world.player.pos.x ) {
            if ( curAnim != 3 ) {
                startAnim( (byte)3 );
            }
        }
        else if ( curAnim != 2 ) {
            startAnim( (byte)2 );
        }
        return false;
    }


    /**
     * Classifies the offset to the player: 0 too far vertically (face vertically toward the
     * player), 1 too far horizontally (face horizontally), 5 too close on both axes while holding
     * ammo (face away and walk off), 3 too close in x, 4 too close in y, and 2 in range. The
     * checks run in that order. Example with type 2's limits: dx 40 and dy 10 pass the first three
     * tests, and dy below 16 returns 4.
     */
    final byte rangeToPlayer( final short dx, final short dy, final short maxDy, final short maxDx, final short minDy, final short minDx, final boolean turn )
    {
        if ( dy > maxDy ) {
            if ( turn ) {
                facing = Point2D.verticalDirectionBetween( pos, cGame.world.player.pos );
                if ( pos.x > cGame.world.player.pos.x ) {
                    if ( curAnim != 3 ) {
                        startAnim( (byte)3 );
                    }
                }
                else if ( curAnim != 2 ) {
                    startAnim( (byte)2 );
                }
            }
            return 0;
        }
        if ( dx > maxDx ) {
            if ( turn ) {
                facing = Point2D.horizontalDirectionBetween( pos, cGame.world.player.pos );
                if ( pos.x > cGame.world.player.pos.x ) {
                    if ( curAnim != 3 ) {
                        startAnim( (byte)3 );
                    }
                }
                else if ( curAnim != 2 ) {
                    startAnim( (byte)2 );
                }
            }
            return 1;
        }
        if ( ammo[ weapon - 22 ] > 0 && dx < minDx && dy < minDy ) {
            if ( turn ) {
                facing = Point2D.opposite( Point2D.directionTo( pos, cGame.world.player.pos ) );
                if ( pos.x < cGame.world.player.pos.x ) {
                    if ( curAnim != 3 ) {
                        startAnim( (byte)3 );
                    }
                }
                else if ( curAnim != 2 ) {
                    startAnim( (byte)2 );
                }
            }
            return 5;
        }
        if ( dx < minDx ) {
            return 3;
        }
        if ( dy < minDy ) {
            return 4;
        }
        return 2;
    }


    /**
     * Decision step for soldiers. It runs when an idle animation ends and on every tick while
     * walking. First, a Manhattan distance below the frame width marks contact by setting damage
     * -2 on both the player and this soldier. Then the per-type state machine picks movement or
     * firing.
     */
    final void updateChase()
    {
        final short dx = (short)Math.abs( pos.x - cGame.world.player.pos.x );
        final short dy = (short)Math.abs( pos.y - cGame.world.player.pos.y );
        final short dist = (short)( dx + dy );
        if ( dist < boundBox.x ) {
            cGame.world.player.damage = -2;
            damage = -2;
        }
        switch ( type ) {
            // Type 2 holds its ground in state 1 and fires whenever the result is 2, 3 or 4. An
            // empty slot is refilled with 100 rounds and the weapon reset to 22.
            case 2: {
                switch ( aiState ) {
                    case 1: {
                        final byte result = rangeToPlayer( dx, dy, (short)32, (short)47, (short)16, (short)36, true );
                        if ( result != 0 && result != 1 && result != 5 ) {
                            if ( ammo[ weapon - 22 ] == 0 ) {
                                ammo[ weapon - 22 ] = 100;
                                weapon = 22;
                            }
                            else {
                                tryShoot( elevation != 0 );
                            }
                        }
                        return;
                    }
                    case 2: {
                        chaseOrAttack();
                        break;
                    }
                }
                return;
            }
            case 3: {
                switch ( aiState ) {
                    // Type 3 walks to a point 72 units beside the player, at -72 for side 6 and
                    // +72 otherwise. If the last move left it in place while walking, it switches
                    // side. Within speed of that x it enters state 1.
                    case 0: {
                        if ( prevPos.isSamePosition( pos ) && ( curAnim == 3 || curAnim == 2 ) ) {
                            if ( side == 6 ) {
                                side = 2;
                            }
                            else {
                                side = 6;
                            }
                        }
                        final short targetX = (short)(cGame.world.player.pos.x + ( ( side == 6 ) ? -1 : 1 ) * 72);
                        if ( Math.abs( pos.x - targetX ) <= speed ) {
                            aiState = 1;
                            return;
                        }
                        facing = Point2D.directionBetweenCoords( pos.x, pos.y, targetX, pos.y );
                        switch ( facing ) {
                            case 2: {
                                if ( curAnim != 2 ) {
                                    startAnim( (byte)2 );
                                }
                                return;
                            }
                            case 6: {
                                if ( curAnim != 3 ) {
                                    startAnim( (byte)3 );
                                }
                                return;
                            }
                        }
                        return;
                    }
                    // In state 1 it fires while in range. Once iForceTime, which any animation
                    // change resets, reaches 2 successful shots, it switches side and walks again.
                    // When the slot runs dry and advanceAmmo finds nothing, slot 0 gets 10 rounds.
                    case 1: {
                        final byte result = rangeToPlayer( dx, dy, (short)32, (short)60, (short)16, (short)52, true );
                        if ( result != 0 && result != 1 && result != 5 ) {
                            if ( iForceTime == 2 ) {
                                if ( side == 6 ) {
                                    side = 2;
                                }
                                else {
                                    side = 6;
                                }
                                aiState = 0;
                                return;
                            }
                            if ( tryShoot( elevation != 0 ) ) {
                                ++iForceTime;
                            }
                            if ( ammo[ weapon - 22 ] == 0 && !advanceAmmo() ) {
                                ammo[ 0 ] = 10;
                                weapon = 22;
                            }
                        }
                        return;
                    }
                }
                return;
            }
            case 4: {
                switch ( aiState ) {
                    // Type 4 lines up 16 units above or below the player, -16 for side 4, walking
                    // vertically while its animation faces the player. It switches side when
                    // blocked.
                    case 0: {
                        if ( prevPos.isSamePosition( pos ) && ( curAnim == 3 || curAnim == 2 ) ) {
                            if ( side == 4 ) {
                                side = 0;
                            }
                            else {
                                side = 4;
                            }
                        }
                        final short targetY = (short)(cGame.world.player.pos.y + ( ( side == 4 ) ? -1 : 1 ) * 16);
                        if ( Math.abs( pos.y - targetY ) <= speed ) {
                            aiState = 1;
                            return;
                        }
                        facing = Point2D.directionBetweenCoords( pos.x, pos.y, pos.x, targetY );
                        if ( pos.x > cGame.world.player.pos.x ) {
                            if ( curAnim != 3 ) {
                                startAnim( (byte)3 );
                            }
                        }
                        else if ( curAnim != 2 ) {
                            startAnim( (byte)2 );
                        }
                        break;
                    }
                    // In state 1, a result of 4 (too close in y) sends it back to state 0 on the
                    // other side. Otherwise iForceTime cycles 0..3 and a shot is tried only at 0.
                    // A failed try leaves the counter at 0, so it tries again at the next
                    // decision. Empty slots fall back to 10 rounds of weapon 24.
                    case 1: {
                        final byte result = rangeToPlayer( dx, dy, (short)32, (short)60, (short)16, (short)52, true );
                        if ( result != 0 && result != 1 && result != 5 ) {
                            if ( result == 4 ) {
                                if ( side == 4 ) {
                                    side = 0;
                                }
                                else {
                                    side = 4;
                                }
                                aiState = 0;
                                return;
                            }
                            if ( iForceTime == 4 ) {
                                iForceTime = 0;
                            }
                            if ( iForceTime == 0 && !tryShoot( elevation != 0 ) ) {
                                --iForceTime;
                            }
                            ++iForceTime;
                            if ( ammo[ weapon - 22 ] == 0 && !advanceAmmo() ) {
                                ammo[ 2 ] = 10;
                                weapon = 24;
                            }
                            break;
                        }
                        return;
                    }
                    case 2: {
                        chaseOrAttack();
                        break;
                    }
                }
                return;
            }
            // Type 5 targets a diagonal point 52 units across and 16 up or down from the player,
            // chosen by side (1: +x+y, 3: +x-y, 5: -x-y, 7: -x+y). When blocked it swaps to the
            // point across the row (1↔3, 5↔7), and it enters state 1 once the Manhattan distance
            // is within speed.
            case 5: {
                switch ( aiState ) {
                    case 0: {
                        if ( prevPos.isSamePosition( pos ) && ( curAnim == 3 || curAnim == 2 ) ) {
                            switch ( side ) {
                                case 1: {
                                    side = 3;
                                    break;
                                }
                                case 3: {
                                    side = 1;
                                    break;
                                }
                                case 5: {
                                    side = 7;
                                    break;
                                }
                                case 7: {
                                    side = 5;
                                    break;
                                }
                            }
                        }
                        short targetX = -1;
                        short targetY = -1;
                        switch ( side ) {
                            case 1: {
                                targetX = (short)(cGame.world.player.pos.x + 52);
                                targetY = (short)(cGame.world.player.pos.y + 16);
                                break;
                            }
                            case 3: {
                                targetX = (short)(cGame.world.player.pos.x + 52);
                                targetY = (short)(cGame.world.player.pos.y - 16);
                                break;
                            }
                            case 5: {
                                targetX = (short)(cGame.world.player.pos.x - 52);
                                targetY = (short)(cGame.world.player.pos.y - 16);
                                break;
                            }
                            case 7: {
                                targetX = (short)(cGame.world.player.pos.x - 52);
                                targetY = (short)(cGame.world.player.pos.y + 16);
                                break;
                            }
                        }
                        final short toX = (short)Math.abs( pos.x - targetX );
                        final short toY = (short)Math.abs( pos.y - targetY );
                        if ( toX + toY <= speed ) {
                            aiState = 1;
                            return;
                        }
                        // A remainder of at most speed on one axis is covered exactly with
                        // tryMove, so the soldier lands on the target coordinate instead of
                        // overshooting. The walk animation then carries it along the recomputed
                        // facing.
                        if ( toX <= speed && toX > 0 ) {
                            facing = Point2D.horizontalDirection( pos.x, targetX );
                            tryMove( facing, (byte)toX, true );
                        }
                        else if ( toY <= speed && toY > 0 ) {
                            facing = Point2D.verticalDirection( pos.y, targetY );
                            tryMove( facing, (byte)toY, true );
                        }
                        facing = Point2D.directionBetweenCoords( pos.x, pos.y, targetX, targetY );
                        if ( pos.x > cGame.world.player.pos.x ) {
                            if ( curAnim != 3 ) {
                                startAnim( (byte)3 );
                                return;
                            }
                            break;
                        }
                        if ( curAnim != 2 ) {
                            startAnim( (byte)2 );
                            return;
                        }
                        break;
                    }
                    // State 1 fires on every tenth decision while the result is 2 or 3. A result
                    // of 4 or 5 moves it to a new corner, chosen by cGame.iFLOP, and back to state
                    // 0. Empty slots fall back to 100 rounds of weapon 23.
                    case 1: {
                        final byte result = rangeToPlayer( dx, dy, (short)32, (short)60, (short)16, (short)52, true );
                        if ( result == 0 || result == 1 ) {
                            return;
                        }
                        if ( result != 5 && result != 4 ) {
                            if ( iForceTime == 10 ) {
                                iForceTime = 0;
                            }
                            if ( iForceTime == 0 && !tryShoot( elevation != 0 ) ) {
                                --iForceTime;
                            }
                            ++iForceTime;
                            if ( ammo[ weapon - 22 ] == 0 && !advanceAmmo() ) {
                                ammo[ 1 ] = 100;
                                weapon = 23;
                                return;
                            }
                            break;
                        }
                        switch ( side ) {
                            case 1: {
                                side = ( ( cGame.iFLOP == 0 ) ? (byte)7 : (byte)3 );
                                break;
                            }
                            case 3: {
                                side = ( ( cGame.iFLOP == 0 ) ? (byte)5 : (byte)1 );
                                break;
                            }
                            case 5: {
                                side = ( ( cGame.iFLOP == 0 ) ? (byte)3 : (byte)7 );
                                break;
                            }
                            case 7: {
                                side = ( ( cGame.iFLOP == 0 ) ? (byte)5 : (byte)1 );
                                break;
                            }
                        }
                        aiState = 0;
                        return;
                    }
                    case 2: {
                        chaseOrAttack();
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Per-tick soldier logic. As with the hero, damage is discarded while hurtTimer is positive.
     * Here, however, any positive damage is subtracted whatever the remaining health and restarts
     * the hit animation.
     */
    final void updateSoldier()
    {
        if ( hurtTimer > 0 ) {
            hurtTimer -= cGame.frameTime;
            damage = 0;
        }
        if ( damage > 0 ) {
            health -= damage;
            if ( hitDir == -1 ) {
                if ( curAnim % 2 == 1 ) {
                    startAnim( (byte)15 );
                }
                else {
                    startAnim( (byte)14 );
                }
            }
            else if ( hitDir == 6 ) {
                startAnim( (byte)14 );
            }
            else {
                startAnim( (byte)15 );
            }
        }
        switch ( curAnim ) {
            case 0:
            case 1: {
                // The idle animations call updateChase only at their end, so the idle length set
                // in startSoldierAnim is the decision rate.
                advanceFrame( false );
                if ( anim_end == 1 ) {
                    updateChase();
                    return;
                }
                break;
            }
            case 2:
            case 3: {
                advanceFrame( false );
                // While chasing (aiState 2), an axis remainder of at most speed is covered
                // exactly, so the soldier lands on the player's row or column.
                if ( aiState == 2 ) {
                    final short dx = (short)Math.abs( pos.x - cGame.world.player.pos.x );
                    final short dy = (short)Math.abs( pos.y - cGame.world.player.pos.y );
                    if ( dx <= speed && dx > 0 ) {
                        facing = Point2D.horizontalDirection( pos.x, cGame.world.player.pos.x );
                        tryMove( facing, (byte)dx, true );
                    }
                    else if ( dy <= speed && dy > 0 ) {
                        facing = Point2D.verticalDirection( pos.y, cGame.world.player.pos.y );
                        tryMove( facing, (byte)dy, true );
                    }
                    else {
                        tryMove( facing, speed, true );
                    }
                }
                else {
                    tryMove( facing, speed, true );
                }
                updateChase();
                return;
            }
            case 4:
            case 5: {
                return;
            }
            case 6:
            case 7: {
                // The contact attack lunges along facing and gives the player 10 damage on every
                // tick hitsPlayer reports an overlap within half the frame width.
                advanceFrame( false );
                tryMove( facing, speed, true );
                if ( cGame.world.hitsPlayer( pos, (byte)0, (byte)( boundBox.x >> 1 ) ) ) {
                    cGame.world.player.damage = 10;
                }
                if ( anim_end == 1 ) {
                    if ( curAnim == 7 ) {
                        startAnim( (byte)1 );
                        return;
                    }
                    startAnim( (byte)0 );
                    return;
                }
                break;
            }
            case 8:
            case 9: {
                advanceFrame( false );
                if ( anim_end == 1 ) {
                    updateChase();
                    return;
                }
                break;
            }
            case 10:
            case 11: {
                advanceFrame( false );
                tryMove( facing, speed, true );
                updateChase();
                return;
            }
            // Shooting 12/13: arc counts ticks. For the first five the frame is frozen with time
            // 0. On the sixth the shot fires and time is primed so the animation advances.
            // Weapon-25 ammo was already spent in tryShoot.
            case 12:
            case 13: {
                advanceFrame( true );
                ++arc;
                if ( arc > 5 ) {
                    if ( arc == 6 ) {
                        time = timeReload;
                        cGame.world.fireEnemyShot( type, weapon, ( curAnim % 2 == 1 ) ? (byte)6 : (byte)2, stance, ( stance == 2 ) ? (byte)22 : ( ( stance == 1 ) ? (byte)14 : (byte)22 ), pos.x, pos.y, enemyShotSpeed( weapon ), boundBox.x >> 1, parity );
                    }
                }
                else {
                    time = 0;
                }
                if ( anim_end == 1 ) {
                    if ( curAnim == 13 ) {
                        startAnim( (byte)1 );
                        return;
                    }
                    startAnim( (byte)0 );
                    return;
                }
                break;
            }
            case 14:
            case 15: {
                // Knockback uses a different table from the hero's: 1→4, 4→8, 8→12, 10→16 and
                // 20→20, while any other damage leaves 0, so there is no push.
                advanceFrame( false );
                if ( iForceTime == 0 ) {
                    int ix = 0;
                    switch ( damage ) {
                        case 1: {
                            ix = 4;
                            break;
                        }
                        case 4: {
                            ix = 8;
                            break;
                        }
                        case 8: {
                            ix = 12;
                            break;
                        }
                        case 10: {
                            ix = 16;
                            break;
                        }
                        case 20: {
                            ix = 20;
                            break;
                        }
                    }
                    damage = 0;
                    if ( curAnim == 15 ) {
                        tryMove( (byte)2, (byte)ix, true );
                    }
                    else {
                        tryMove( (byte)6, (byte)ix, true );
                    }
                }
                ++iForceTime;
                if ( anim_end == 1 ) {
                    if ( health <= 0 ) {
                        if ( facing == 6 ) {
                            startAnim( (byte)17 );
                            return;
                        }
                        startAnim( (byte)16 );
                        return;
                    }
                    // The 3000 invulnerability is granted only when the hit animation ends and the
                    // soldier survives.
                    hurtTimer = 3000;
                    if ( curAnim == 15 ) {
                        startAnim( (byte)1 );
                        return;
                    }
                    startAnim( (byte)0 );
                    return;
                }
                break;
            }
            // Death: once the timer's magnitude passes 5000, a drop of 9 or more turns the body
            // into that pickup through respawnAs; otherwise the soldier is removed.
            case 16:
            case 17: {
                advanceFrame( true );
                damage = 0;
                hurtTimer -= cGame.frameTime;
                if ( Math.abs( hurtTimer ) > 2500 ) {
                    iForceTime = -1;
                }
                else {
                    iForceTime = 1;
                }
                if ( Math.abs( hurtTimer ) > 5000 ) {
                    if ( drop >= 9 ) {
                        respawnAs( drop );
                        return;
                    }
                    curAnim = -1;
                    state = 0;
                }
                break;
            }
        }
    }


    /**
     * Vehicle animations: idle totals 3000 for type 6 and 2000 otherwise, moving 1000, and hit 4/5
     * 2000 with facing set to its side. Death 6/7 totals 3000 and starts music 10.
     */
    final void startVehicleAnim( final byte b )
    {
        iForceTime = 0;
        curFrame = 0;
        curAnim = b;
        step = cGame.frameCounts[ type ][ curAnim ];
        parity = (byte)( curAnim % 2 );
        switch ( curAnim ) {
            case 0:
            case 1: {
                int duration = 0;
                switch ( type ) {
                    case 6: {
                        duration = 3000;
                        break;
                    }
                    case 7: {
                        duration = 2000;
                        break;
                    }
                    default: {
                        duration = 2000;
                        break;
                    }
                }
                timeReload = (short)( duration / step );
                return;
            }
            case 2:
            case 3: {
                timeReload = (short)( 1000 / step );
                return;
            }
            case 4:
            case 5: {
                if ( curAnim == 5 ) {
                    facing = 6;
                }
                else {
                    facing = 2;
                }
                timeReload = (short)( 2000 / step );
                return;
            }
            case 6:
            case 7: {
                timeReload = (short)( 3000 / step );
                cGame.playMusic( 10 );
                break;
            }
        }
    }


    /**
     * Same checks and return codes as rangeToPlayer. Only the result-5 branch differs: it starts
     * walk animation 2 when left of the player and 3 otherwise, the reverse of rangeToPlayer.
     */
    final byte vehicleRangeToPlayer( final short dx, final short dy, final short maxDy, final short maxDx, final short minDy, final short minDx, final boolean turn )
    {
        if ( dy > maxDy ) {
            if ( turn ) {
                facing = Point2D.verticalDirectionBetween( pos, cGame.world.player.pos );
                if ( pos.x > cGame.world.player.pos.x ) {
                    if ( curAnim != 3 ) {
                        startAnim( (byte)3 );
                    }
                }
                else if ( curAnim != 2 ) {
                    startAnim( (byte)2 );
                }
            }
            return 0;
        }
        if ( dx > maxDx ) {
            if ( turn ) {
                facing = Point2D.horizontalDirectionBetween( pos, cGame.world.player.pos );
                if ( pos.x > cGame.world.player.pos.x ) {
                    if ( curAnim != 3 ) {
                        startAnim( (byte)3 );
                    }
                }
                else if ( curAnim != 2 ) {
                    startAnim( (byte)2 );
                }
            }
            return 1;
        }
        if ( ammo[ weapon - 22 ] > 0 && dx < minDx && dy < minDy ) {
            if ( turn ) {
                facing = Point2D.opposite( Point2D.directionTo( pos, cGame.world.player.pos ) );
                if ( pos.x < cGame.world.player.pos.x ) {
                    if ( curAnim != 2 ) {
                        startAnim( (byte)2 );
                    }
                }
                else if ( curAnim != 3 ) {
                    startAnim( (byte)3 );
                }
            }
            return 5;
        }
        if ( dx < minDx ) {
            return 3;
        }
        if ( dy < minDy ) {
            return 4;
        }
        return 2;
    }


    /**
     * Fires toward the player's side, 6 when the player has the lower x. Shot height is 12 for
     * type 6 and 8 for others. Type 7 in its driving state passes -1 instead of parity. A shot
     * needs ammo and visible 1, and ammo is spent only on success.
     */
    final boolean tryVehicleShot()
    {
        if ( ammo[ weapon - 22 ] > 0 && visible == 1 ) {
            final boolean fired = cGame.world.fireEnemyShot( type, weapon, ( pos.x > cGame.world.player.pos.x ) ? (byte)6 : (byte)2, stance, ( type == 6 ) ? (byte)12 : (byte)8, pos.x, pos.y, enemyShotSpeed( weapon ), boundBox.x >> 1, ( type == 7 && aiState == 0 ) ? (byte)( -1 ) : parity );
            if ( fired ) {
                --ammo[ weapon - 22 ];
            }
            return fired;
        }
        return false;
    }

    /**
     * Vehicle decisions. First, overlap (dy below twice the player's speed and dx below half the
     * frame width) damages the player on each call: 100 for type 6 and 10 for others.
     */
    final void updateCharge()
    {
        final short dx = (short)Math.abs( pos.x - cGame.world.player.pos.x );
        final short dy = (short)Math.abs( pos.y - cGame.world.player.pos.y );
        if ( dy < cGame.world.player.speed << 1 && dx < boundBox.x >> 1 ) {
            if ( type == 6 ) {
                cGame.world.player.damage = 100;
            }
            else {
                cGame.world.player.damage = 10;
            }
        }
        switch ( type ) {
            // Type 6 drives to a point 82 units beside the player, switching side when blocked.
            // There it clears its shot counter phase and attacks.
            case 6: {
                switch ( aiState ) {
                    case 0: {
                        if ( prevPos.isSamePosition( pos ) && ( curAnim == 3 || curAnim == 2 ) ) {
                            if ( side == 6 ) {
                                side = 2;
                            }
                            else {
                                side = 6;
                            }
                        }
                        final short targetX = (short)(cGame.world.player.pos.x + ( ( side == 6 ) ? -1 : 1 ) * 82);
                        if ( Math.abs( pos.x - targetX ) <= speed ) {
                            phase = 0;
                            aiState = 1;
                            return;
                        }
                        facing = Point2D.directionBetweenCoords( pos.x, pos.y, targetX, pos.y );
                        switch ( facing ) {
                            case 2: {
                                if ( curAnim != 2 ) {
                                    startAnim( (byte)2 );
                                }
                                return;
                            }
                            case 6: {
                                if ( curAnim != 3 ) {
                                    startAnim( (byte)3 );
                                }
                                return;
                            }
                        }
                        return;
                    }
                    // In state 1 it fires only while its animation faces the player by parity:
                    // even when left of the player, odd when right. Each shot, and each attempt
                    // with an empty slot, counts in phase, and after 5 it switches side and drives
                    // again.
                    case 1: {
                        final byte result = vehicleRangeToPlayer( dx, dy, (short)32, (short)82, (short)16, (short)77, true );
                        if ( result != 0 && result != 1 && result != 5 ) {
                            if ( phase >= 5 ) {
                                phase = 0;
                                if ( side == 6 ) {
                                    side = 2;
                                }
                                else {
                                    side = 6;
                                }
                                aiState = 0;
                                return;
                            }
                            if ( (parity == 0 && pos.x < cGame.world.player.pos.x) || (parity == 1 && pos.x > cGame.world.player.pos.x) ) {
                                if ( tryVehicleShot() ) {
                                    ++phase;
                                    if ( pos.x < cGame.world.player.pos.x ) {
                                        if ( curAnim != 0 ) {
                                            startAnim( (byte)0 );
                                        }
                                    }
                                    else if ( curAnim != 1 ) {
                                        startAnim( (byte)1 );
                                    }
                                    return;
                                }
                                if ( ammo[ weapon - 22 ] == 0 ) {
                                    ++phase;
                                }
                            }
                        }
                        return;
                    }
                }
                return;
            }
            // Type 7 circles the player through four corners 105 units to each side and 16 above
            // or below, moving side 1→7→5→3→1 on each arrival or block. elevation counts arrivals,
            // and after the fourth it enters state 1.
            case 7: {
                switch ( aiState ) {
                    case 0: {
                        if ( prevPos.isSamePosition( pos ) && ( curAnim == 3 || curAnim == 2 ) ) {
                            phase = 0;
                            switch ( side ) {
                                case 1: {
                                    side = 7;
                                    break;
                                }
                                case 3: {
                                    side = 1;
                                    break;
                                }
                                case 5: {
                                    side = 3;
                                    break;
                                }
                                case 7: {
                                    side = 5;
                                    break;
                                }
                            }
                        }
                        short targetX = -1;
                        short targetY = -1;
                        switch ( side ) {
                            case 1: {
                                targetX = (short)(cGame.world.player.pos.x + 105);
                                targetY = (short)(cGame.world.player.pos.y + 16);
                                break;
                            }
                            case 3: {
                                targetX = (short)(cGame.world.player.pos.x + 105);
                                targetY = (short)(cGame.world.player.pos.y - 16);
                                break;
                            }
                            case 5: {
                                targetX = (short)(cGame.world.player.pos.x - 105);
                                targetY = (short)(cGame.world.player.pos.y - 16);
                                break;
                            }
                            case 7: {
                                targetX = (short)(cGame.world.player.pos.x - 105);
                                targetY = (short)(cGame.world.player.pos.y + 16);
                                break;
                            }
                        }
                        final short toX = (short)Math.abs( pos.x - targetX );
                        if ( toX <= speed ) {
                            boolean arrived = true;
                            // For corners 3 and 7 an arrival also needs y within speed; for 1 and
                            // 5 only x is checked.
                            if ( ( side == 3 || side == 7 ) && Math.abs( pos.y - targetY ) >= speed ) {
                                arrived = false;
                            }
                            if ( arrived ) {
                                ++elevation;
                                if ( elevation > 3 ) {
                                    phase = 0;
                                    aiState = 1;
                                    return;
                                }
                                phase = 0;
                                switch ( side ) {
                                    case 1: {
                                        side = 7;
                                        break;
                                    }
                                    case 3: {
                                        side = 1;
                                        break;
                                    }
                                    case 5: {
                                        side = 3;
                                        break;
                                    }
                                    case 7: {
                                        side = 5;
                                        break;
                                    }
                                }
                            }
                        }
                        // Within 60 units of the target x, phase counts ticks and one shot is
                        // tried on the first; phase is cleared at each arrival and block.
                        if ( toX < 60 ) {
                            ++phase;
                            if ( phase == 1 ) {
                                tryVehicleShot();
                            }
                        }
                        // Each corner fixes a straight travel direction (1 along 2, 3 along 4, 5
                        // along 6, 7 along 0), so the vehicle drives the edges of the rectangle
                        // rather than heading at the corner.
                        switch ( side ) {
                            case 1: {
                                facing = 2;
                                break;
                            }
                            case 3: {
                                facing = 4;
                                break;
                            }
                            case 5: {
                                facing = 6;
                                break;
                            }
                            case 7: {
                                facing = 0;
                                break;
                            }
                        }
                        switch ( facing ) {
                            case 0:
                            case 4: {
                                if ( pos.x < cGame.world.player.pos.x ) {
                                    if ( curAnim != 2 ) {
                                        startAnim( (byte)2 );
                                    }
                                }
                                else if ( curAnim != 3 ) {
                                    startAnim( (byte)3 );
                                }
                                break;
                            }
                            case 1:
                            case 2:
                            case 3: {
                                if ( curAnim != 2 ) {
                                    startAnim( (byte)2 );
                                }
                                break;
                            }
                            case 5:
                            case 6:
                            case 7: {
                                if ( curAnim != 3 ) {
                                    startAnim( (byte)3 );
                                }
                                break;
                            }
                        }
                        break;
                    }
                    // State 1 fires up to 5 times. After a shot facing becomes -1, which also
                    // stops the death drift in updateVehicle. After 5 shots or a result of 5,
                    // elevation resets and the vehicle heads for the next corner.
                    case 1: {
                        final byte result = rangeToPlayer( dx, dy, (short)32, (short)70, (short)16, (short)60, true );
                        if ( result == 0 || result == 1 ) {
                            return;
                        }
                        if ( phase < 5 && result != 5 ) {
                            if ( tryVehicleShot() ) {
                                ++phase;
                                facing = -1;
                                if ( pos.x < cGame.world.player.pos.x ) {
                                    if ( curAnim != 0 ) {
                                        startAnim( (byte)0 );
                                    }
                                }
                                else if ( curAnim != 1 ) {
                                    startAnim( (byte)1 );
                                }
                            }
                            else if ( ammo[ weapon - 22 ] == 0 ) {
                                ++phase;
                            }
                            break;
                        }
                        phase = 0;
                        switch ( side ) {
                            case 1: {
                                side = 7;
                                break;
                            }
                            case 3: {
                                side = 1;
                                break;
                            }
                            case 5: {
                                side = 3;
                                break;
                            }
                            case 7: {
                                side = 5;
                                break;
                            }
                        }
                        elevation = 0;
                        aiState = 0;
                        return;
                    }
                }
                return;
            }
            // Type 8 ignores the player's position apart from its row. On each call it moves by
            // speed toward 2 and plays music 11 on its first call. It drops up to six type-27 hero
            // projectiles, each 20 above or below the player's row in turn, with the drop point 32
            // units further on each time.
            case 8: {
                if ( iForceTime < 10 ) {
                    ++iForceTime;
                }
                if ( iForceTime == 1 ) {
                    cGame.playMusic( 11 );
                }
                pos.move( (byte)2, speed );
                facing = 2;
                // targetPos holds the next drop point (x) and the number of drops made (y)
                if ( targetPos.y < 6 && pos.x > targetPos.x ) {
                    cGame.world.spawnProjectile( (byte)0, (byte)27, (byte)( -1 ), (byte)1, (byte)64, pos.x, (short)( cGame.world.player.pos.y + ( ( targetPos.y % 2 == 0 ) ? -20 : 20 ) ), 5, -1 );
                    targetPos.x += 32;
                    targetPos.y++;
                }
                // The vehicle removes itself once its left edge, in view coordinates, is past 128.
                final Point2D p = cGame.toViewSpace( pos );
                if ( p.x - ( boundBox.x >> 1 ) > 128 ) {
                    iForceTime = 0;
                    curAnim = -1;
                    state = 0;
                }
                break;
            }
        }
    }

    /**
     * Vehicles have no hit animation: damage is subtracted and cleared at once, and only reaching
     * zero health changes the animation, to death 6 or 7.
     */
    final void updateVehicle()
    {
        if ( hurtTimer > 0 ) {
            hurtTimer -= cGame.frameTime;
            damage = 0;
        }
        if ( damage > 0 ) {
            health -= damage;
            damage = 0;
            if ( health <= 0 ) {
                if ( curAnim % 2 == 1 ) {
                    startAnim( (byte)7 );
                }
                else {
                    startAnim( (byte)6 );
                }
            }
        }
        switch ( curAnim ) {
            case 0:
            case 1: {
                advanceFrame( false );
                if ( anim_end == 1 ) {
                    updateCharge();
                    return;
                }
                break;
            }
            // Moving vehicles call updateCharge on every tick; idle ones call it only when the
            // idle animation ends.
            case 2:
            case 3: {
                advanceFrame( false );
                tryMove( facing, speed, true );
                updateCharge();
                return;
            }
            case 4:
            case 5: {
                advanceFrame( false );
                return;
            }
            // During death, type 7 keeps drifting along facing, losing one speed on ticks where
            // iFLOP is 0 until speed reaches 0, unless a shot set facing to -1.
            case 6:
            case 7: {
                advanceFrame( true );
                damage = 0;
                hurtTimer -= cGame.frameTime;
                if ( type == 7 && facing != -1 ) {
                    if ( cGame.iFLOP == 0 && speed > 0 ) {
                        --speed;
                    }
                    tryMove( facing, speed, true );
                }
                if ( Math.abs( hurtTimer ) > 2500 ) {
                    iForceTime = -1;
                }
                else {
                    iForceTime = 1;
                }
                // As with soldiers, a drop of 9 or more turns the wreck into a pickup and
                // otherwise it is removed.
                if ( Math.abs( hurtTimer ) > 5000 ) {
                    if ( drop >= 9 ) {
                        respawnAs( drop );
                        return;
                    }
                    curAnim = -1;
                    state = 0;
                }
                break;
            }
        }
    }


    /**
     * Breakable animations: idle 0 and hit 1 total 500, and destruction 2 totals 1000.
     */
    final void startBreakableAnim( final byte b )
    {
        iForceTime = 0;
        curFrame = 0;
        curAnim = b;
        step = cGame.frameCounts[ type ][ curAnim ];
        switch ( curAnim ) {
            case 0: {
                timeReload = (short)( 500 / step );
                return;
            }
            case 1: {
                timeReload = (short)( 500 / step );
                return;
            }
            case 2: {
                timeReload = (short)( 1000 / step );
                break;
            }
        }
    }

    /**
     * Damage starts hit animation 1 while health remains and destruction 2 when it runs out.
     */
    final void updateBreakable()
    {
        if ( hurtTimer > 0 ) {
            hurtTimer -= cGame.frameTime;
            damage = 0;
        }
        if ( damage > 0 ) {
            health -= damage;
            if ( health > 0 ) {
                startAnim( (byte)1 );
            }
            else {
                startAnim( (byte)2 );
            }
        }
        switch ( curAnim ) {
            case 0: {
                advanceFrame( false );
                return;
            }
            // The hit animation shakes the object: 3 along 0 on the first tick and 3 back along 4
            // on the second, so it ends where it started.
            case 1: {
                advanceFrame( false );
                switch ( iForceTime ) {
                    case 0: {
                        damage = 0;
                        pos.move( (byte)0, (short)3 );
                        break;
                    }
                    case 1: {
                        pos.move( (byte)4, (short)3 );
                        break;
                    }
                }
                ++iForceTime;
                if ( anim_end == 1 ) {
                    startAnim( (byte)0 );
                    return;
                }
                break;
            }
            case 2: {
                advanceFrame( true );
                // On destruction's first tick, damage sets a push of 6, 8, 12, 16 or 20 (8 for any
                // other value) along hitDir 2 or 6; other hitDir values push nothing. hurtTimer
                // restarts at 0 and then runs negative for the blink and removal checks.
                if ( iForceTime == 0 ) {
                    hurtTimer = 0;
                    int l = 0;
                    switch ( damage ) {
                        case 1: {
                            l = 6;
                            break;
                        }
                        case 4: {
                            l = 8;
                            break;
                        }
                        case 8: {
                            l = 12;
                            break;
                        }
                        case 10: {
                            l = 16;
                            break;
                        }
                        case 20: {
                            l = 20;
                            break;
                        }
                        default: {
                            l = 8;
                            break;
                        }
                    }
                    damage = 0;
                    switch ( hitDir ) {
                        case 2: {
                            pos.move( (byte)2, (short)l );
                            break;
                        }
                        case 6: {
                            pos.move( (byte)6, (short)l );
                            break;
                        }
                    }
                }
                hurtTimer -= cGame.frameTime;
                if ( Math.abs( hurtTimer ) > 2500 ) {
                    iForceTime = -1;
                }
                else {
                    iForceTime = 1;
                }
                if ( Math.abs( hurtTimer ) > 5000 ) {
                    if ( drop >= 9 ) {
                        respawnAs( drop );
                        return;
                    }
                    curAnim = -1;
                    state = 0;
                }
                break;
            }
        }
    }


    /**
     * Turns a dead object into pickup type b in place, keeping its position. Types 15 and 17
     * become 13 and 14, and hitDir 0 marks it uncollected. mode is set before startAnim so the
     * pickup start method runs. That method reads the new type's frame tables, which respawnAs
     * does not load, so they must already be loaded.
     */
    final void respawnAs( final byte b )
    {
        type = b;
        if ( type == 15 ) {
            type = 13;
        }
        if ( type == 17 ) {
            type = 14;
        }
        mode = 3;
        hitDir = 0;
        spr = 25;
        health = 100;
        startAnim( (byte)0 );
    }

    /**
     * The player touches a pickup when dy is at most twice the player's speed and dx at most the
     * pickup's frame width.
     */
    final void updatePickup()
    {
        boolean touching = false;
        final short dx = (short)Math.abs( pos.x - cGame.world.player.pos.x );
        final short dy = (short)Math.abs( pos.y - cGame.world.player.pos.y );
        if ( dy <= cGame.world.player.speed << 1 && dx <= boundBox.x ) {
            touching = true;
        }
        switch ( curAnim ) {
            // A resting pickup is applied on touch and moves to animation 2. hover counts
            // frameTime here, and after 4000 the pickup moves to animation 2 untouched.
            case 0: {
                advanceFrame( false );
                if ( touching ) {
                    applyPickup();
                    startAnim( (byte)2 );
                }
                hover += cGame.frameTime;
                if ( hover > 4000 ) {
                    hover = 0;
                    startAnim( (byte)2 );
                    return;
                }
                break;
            }
            // While dropping, the player collects only when the player's frame height exceeds the
            // remaining hover. hover shrinks by speed each tick, and the pickup rests on reaching
            // zero.
            case 1: {
                advanceFrame( false );
                if ( touching && cGame.world.player.boundBox.y > hover ) {
                    applyPickup();
                    startAnim( (byte)2 );
                }
                if ( hover > 0 ) {
                    hover -= speed;
                    return;
                }
                startAnim( (byte)0 );
                return;
            }
            // Animation 2 counts hurtTimer down from 0; it blinks past 1500 and is removed past
            // 3000. A touch calls applyPickup and removes the pickup at once.
            case 2: {
                advanceFrame( false );
                hurtTimer -= cGame.frameTime;
                if ( Math.abs( hurtTimer ) > 1500 ) {
                    iForceTime = -1;
                }
                else {
                    iForceTime = 1;
                }
                if ( touching ) {
                    applyPickup();
                    curAnim = -1;
                    state = 0;
                }
                if ( Math.abs( hurtTimer ) > 3000 ) {
                    curAnim = -1;
                    state = 0;
                    return;
                }
                break;
            }
        }
    }


    /**
     * hitDir 1 marks the pickup as used, so touches over several ticks, for example in animation 0
     * and then 2, apply it only once.
     */
    final void applyPickup()
    {
        if ( hitDir == 1 ) {
            return;
        }
        hitDir = 1;
        switch ( type ) {
            // Type 9 restores half of maxHealth, only when below it, capped at maxHealth. Example:
            // maxHealth 30 and health 20 give 35, cut to 30.
            case 9: {
                if ( cGame.world.player.health < cGame.world.player.maxHealth ) {
                    cGame.world.player.health += cGame.world.player.maxHealth >> 1;
                    if ( cGame.world.player.health > cGame.world.player.maxHealth ) {
                        cGame.world.player.health = cGame.world.player.maxHealth;
                        return;
                    }
                }
                break;
            }
            // Type 10 sets the player's hurtTimer to 9000, which blocks damage in updateHero and
            // makes the player blink while it counts down.
            case 10: {
                cGame.world.player.hurtTimer = 9000;
                return;
            }
            // Type 11 credits a quarter of the missed shots as hits: 20 fired with 8 hits gives 12
            // misses and 3 more hits.
            case 11: {
                final int misses = cGame.world.shotsFired - cGame.world.hits;
                cGame.world.hits += (short)( misses / 4 );
                return;
            }
            // Types 12..16 add rounds to ammo slots 0..4 (20, 15, 10, 5, 20), only while the slot
            // is below 100, and cap it at 100, so the byte never overflows (at most 99 + 20).
            // hudCache is cleared when the player holds that weapon.
            case 12: {
                if ( cGame.world.player.weapon == 22 ) {
                    cGame.world.hudCache = null;
                }
                if ( cGame.world.player.ammo[ 0 ] < 100 ) {
                    cGame.world.player.ammo[ 0 ] += 20;
                    if ( cGame.world.player.ammo[ 0 ] > 100 ) {
                        cGame.world.player.ammo[ 0 ] = 100;
                        return;
                    }
                }
                break;
            }
            case 13: {
                if ( cGame.world.player.weapon == 23 ) {
                    cGame.world.hudCache = null;
                }
                if ( cGame.world.player.ammo[ 1 ] < 100 ) {
                    cGame.world.player.ammo[ 1 ] += 15;
                    if ( cGame.world.player.ammo[ 1 ] > 100 ) {
                        cGame.world.player.ammo[ 1 ] = 100;
                        return;
                    }
                }
                break;
            }
            case 14: {
                if ( cGame.world.player.weapon == 24 ) {
                    cGame.world.hudCache = null;
                }
                if ( cGame.world.player.ammo[ 2 ] < 100 ) {
                    cGame.world.player.ammo[ 2 ] += 10;
                    if ( cGame.world.player.ammo[ 2 ] > 100 ) {
                        cGame.world.player.ammo[ 2 ] = 100;
                        return;
                    }
                }
                break;
            }
            case 15: {
                if ( cGame.world.player.weapon == 25 ) {
                    cGame.world.hudCache = null;
                }
                if ( cGame.world.player.ammo[ 3 ] < 100 ) {
                    cGame.world.player.ammo[ 3 ] += 5;
                    if ( cGame.world.player.ammo[ 3 ] > 100 ) {
                        cGame.world.player.ammo[ 3 ] = 100;
                        return;
                    }
                }
                break;
            }
            case 16: {
                if ( cGame.world.player.weapon == 26 ) {
                    cGame.world.hudCache = null;
                }
                if ( cGame.world.player.ammo[ 4 ] < 100 ) {
                    cGame.world.player.ammo[ 4 ] += 20;
                    if ( cGame.world.player.ammo[ 4 ] > 100 ) {
                        cGame.world.player.ammo[ 4 ] = 100;
                        return;
                    }
                }
                break;
            }
            // Type 17 increments world.reserved and refreshes the HUD.
            case 17: {
                cGame.world.hudCache = null;
                ++cGame.world.reserved;
                break;
            }
        }
    }

    byte sprite;

    /**
     * Behaviour kind 0..5, chosen by init from type or by respawnAs; it selects the update, render
     * and animation-start branch.
     */
    byte mode;

    /**
     * Entity kind, and also the first index into cGame's animation tables, so changing it, as
     * spawn and respawnAs do, changes which frames are read.
     */
    byte type;

    /**
     * -1 means no animation; together with state 0 it marks an object that update will not wake
     * again.
     */
    byte curAnim = -1;

    /**
     * Movement direction 0..7; type 7 vehicles set -1 after firing.
     */
    byte facing;

    /**
     * 0 dormant or removed, 1 active; only active objects update and draw.
     */
    byte state;

    /**
     * 1 when the last drawSpriteAt reported the sprite drawn; shots start at 1.
     */
    byte visible;

    Point2D pos;

    Point2D prevPos;

    Point2D targetPos;

    /**
     * Current frame's width (x) and height (y), refreshed on every frame change.
     */
    Point2D boundBox;

    Point2D dirOffset;

    byte spr;

    /**
     * Counter reset by every animation start. Its use depends on the branch: first-tick flag, tick
     * count, shot cadence, or -1 to make render blink.
     */
    byte iForceTime;

    /**
     * Movement step per tick; for shots, the speed given at spawn, also held as the FloatInt
     * velocity.
     */
    byte speed;

    /**
     * FloatInt shot coordinates, kept in step with pos by stepAlong.
     */
    FloatInt posX;

    FloatInt posY;

    FloatInt velocity;

    byte curFrame;

    /**
     * Frame count of the current animation; divided into each animation's total length to get
     * timeReload.
     */
    byte step;

    short timeReload;

    short time;

    /**
     * 1 for the single advanceFrame call that passes the last frame, 0 otherwise.
     */
    byte anim_end;

    /**
     * Wake countdown; tickCooldown waits on wakeCount once it is negative.
     */
    short iCD;

    /**
     * Wakes the object once world.aliveCount is at most this value; -1 wakes without waiting.
     */
    byte wakeCount;

    /**
     * Pickup type, 9 or more, that the object turns into after death.
     */
    byte drop;

    /**
     * AI step: 0 moving to a flank or corner, 1 attacking from range, 2 chasing.
     */
    byte aiState;

    byte health;

    byte maxHealth;

    /**
     * Positive means invulnerable and blinking; runs into negative values during death and pickup
     * expiry countdowns.
     */
    short hurtTimer;

    /**
     * Pending damage written by other objects and consumed on the next update; -2 marks contact
     * between a soldier and the player.
     */
    byte damage;

    /**
     * For armed kinds, the weapon 22..27, indexing ammo as weapon - 22; for shots, 1 for an arcing
     * path and 0 otherwise.
     */
    byte weapon;

    /**
     * Round counts, one slot per weapon 22..26.
     */
    byte[] ammo;

    byte hitPower;

    /**
     * Owner for shots (0 for hero shots); flank or corner choice for soldiers and vehicles.
     */
    byte side;

    /**
     * 1 in the stance-1 animations and 2 otherwise; passed to shot spawning and hit tests.
     */
    byte stance;

    /**
     * Shot height above ground for drawing and landing; arrival count for type 7 vehicles.
     */
    byte elevation;

    /**
     * For shots, -1 straight along facing, 0 step along x, 1 step along y; for vehicles, a shot or
     * tick counter.
     */
    byte phase;

    /**
     * Slope of an aimed shot's line y = slope * x + intercept.
     */
    FloatInt slope;

    FloatInt intercept;

    /**
     * Direction of the last hit (2, 6, or -1 for blasts); travel sign for aimed shots; 1 once a
     * pickup has been used.
     */
    byte hitDir;

    /**
     * Arc state of an arcing shot, kept across reuse and reset by launch.
     */
    FloatInt arcTime;

    FloatInt arcHeight;

    FloatInt arcScale;

    /**
     * Current arc height of a shot; tick counter while a soldier shoots.
     */
    byte arc;

    /**
     * Pickup height above ground while dropping, then a rest timer.
     */
    short hover;

    /**
     * curAnim % 2 saved at the last soldier or vehicle animation start and passed with enemy
     * shots.
     */
    byte parity;
}
