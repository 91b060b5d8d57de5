/*
 * Runs a MIDP canvas game as one static state machine. run() requests a repaint about every 90 ms,
 * paint() passes the Graphics to drawState, and drawState moves the current state forward one step
 * per frame, reading queued keys and drawing into a 128-pixel square viewport centered on the
 * screen. keyPressed translates device key codes into the keypad codes the states test and queues
 * up to four of them for pollKey. Loading and record saving are spread over consecutive frames so
 * a loading bar can be redrawn between steps. Settings, progress, best scores and best times
 * persist as 22 decimal text records whose ids loadRecords reads in the order saveRecords writes
 * them, while text and sprite helpers cut glyphs and frames out of shared images and clip every
 * draw to the viewport.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Almost all data is static and shared by every method, so the instance mainly receives canvas
 * callbacks. It is also the listener loadMusic registers on each player, so playerUpdate can clear
 * musicPlaying when a tune stops or ends.
 */
public class cGame extends Canvas 
                   implements Runnable, PlayerListener 
{
    /**
     * Owner application. setupGameCommands and setupSingleCommand swap its soft-key commands, and
     * run() calls its destroyApp once state becomes STATE_EXIT.
     */
    static Normandia                        midlet;
    /**
     * Set by the constructor. loadMusic registers it as the player listener, because the static
     * code has no other reference to the canvas.
     */
    static cGame                            instance;

    /**
     * Current STATE_* value that drawState switches on. -1 is STATE_EXIT, which ends the loop in
     * run().
     */
    static byte                             state                   = -1;
    /**
     * State left by the last setState call. It stays -1 until the first setState, because the
     * constructor assigns state directly. STATE_SECURITYCODE uses that to tell first launch
     * (splash, reading records) from a return from a game (releasing the level, rewriting
     * records).
     */
    static byte                             previousState           = -1;

    /**
     * World position shown at the viewport center. It is created at step 9 of STATE_GAMEROUNDS
     * from the player position, and setCamera moves and clamps it.
     */
    static Point2D                          camera;
    /**
     * Camera position as it was before the most recent setCamera call. It is created as a copy of
     * camera at level start.
     */
    static Point2D                          savedCamera;

    /**
     * Store opened by openRecords and closed by closeRecords. saveRecords(0) deletes and recreates
     * it empty, so record ids start again at 1.
     */
    static RecordStore                      recordStore             = null;

    /**
     * One flag, index 0, for whether music plays. playMusic does nothing while it is false. The
     * array is null until initGame runs, and initGame uses that null as its run-once guard.
     */
    static boolean                          musicOn[];

    /**
     * Translated code of the key currently held, or -10000 after release. STATE_GAME reads it
     * directly for the pause key instead of going through the queue, so a press there is seen
     * every frame while held.
     */
    static int                              lastKey;

    /**
     * FIFO of up to four translated key codes. keyCount is the index of the newest entry: -1 means
     * empty and 3 means full.
     */
    static int                              keyQueue[], keyCount;

    /**
     * Key settings saved as records 2 to 4 and read back by loadRecords. Their defaults come from
     * initGame.
     */
    static int                              selectKey;
    static int                              leftSoftKey;
    static int                              rightSoftKey;

    /**
     * Pixel width of each glyph slot of font 5, indexed by charToFontSlot. It holds 49 entries, up
     * to slot 48, the space. charPrefixWidth sums these entries to find a glyph's x position, so
     * the order must match the glyph order in the image.
     */
    static final byte fontWidthsLarge[]     = { 6, 5, 6, 5, 5, 4, 6, 5, 4, 5, 6, 4,
                                                6, 5, 5, 7, 5, 7, 5, 6, 6, 5, 6, 6,
                                                6, 6, 6, 5, 5, 4, 4, 4, 4, 6, 6, 6,
                                                6, 6, 6, 6, 6, 6, 6, 5, 5, 5, 5, 5,
                                                6 };

    /**
     * Glyph slot widths for font 4, indexed the same way as fontWidthsLarge through
     * charToFontSlot.
     */
    static final byte fontWidthsSmall[]     = { 9, 8, 9, 9, 9, 8, 9, 10, 7, 8, 9, 8,
                                                12, 10, 10, 9, 8, 9, 9, 7, 9, 9, 9, 13,
                                                10, 9, 7, 7, 7, 5, 5, 5, 5, 7, 8, 7,
                                                8, 7, 7, 8, 7, 7, 8, 5, 7, 7, 7, 5,
                                                8 };

    /**
     * Widths for font 7. They are indexed by charToGlyphCode instead of charToFontSlot, and the 45
     * entries cover glyph codes 0 to 44.
     */
    static final byte fontWidthsDigits[]    = { 6, 6, 6, 6, 6, 6, 6, 6, 3, 6, 6, 6,
                                                9, 6, 6, 6, 6, 6, 6, 5, 6, 6, 9, 6,
                                                6, 5, 3, 9, 9, 9, 9, 10, 9, 10, 9, 10,
                                                6, 5, 3, 7, 7, 3, 3, 8, 6 };

    /**
     * Widths for font 6, indexed by charToGlyphCode. There are 40 entries, so charWidth clamps any
     * code above 39 to the last one.
     */
    static final byte fontWidthsSpecial[]   = { 14, 13, 12, 13, 12, 12, 12, 14, 8, 12,
                                                14, 11, 15, 13, 12, 13, 12, 14, 11, 13,
                                                13, 13, 16, 13, 12, 11, 7, 11, 11, 13,
                                                11, 11, 10, 11, 11, 13, 13, 10, 6, 7 };

    /**
     * Image slots by id, filled by loadImage from "/res/im<id>.png". initImages creates 41 empty
     * slots. drawSprite and drawSpriteAt skip a null slot instead of failing.
     */
    static Image[]                          images;
    /**
     * Screen-sized offscreen image and its Graphics. initScreen creates them once, together with
     * backImage.
     */
    static Image                            bufferImage;
    static Graphics                         bufferGraphics              = null;
    static Image                            backImage;
    static Graphics                         backGraphics                = null;

    /**
     * Flips between 0 and 1 on each pass of the run loop.
     */
    static byte                             iFLOP                       = 0;

    /**
     * When false, the run loop stops requesting repaints. paint also passes this flag to drawState
     * as repaintDisplay, which gates every drawing block.
     */
    static boolean                          repaintEnabled              = true;

    /**
     * The single active music player. loadMusic replaces it, and stopMusic stops, closes and
     * clears it.
     */
    static Player                           player;
    /**
     * Id of the tune last started by playMusic, or -1 before any. playMusic reuses the existing
     * player when asked for the same id.
     */
    static byte                             currentMusic                = -1;
    
    /**
     * Set whenever a state changes what it shows. Each menu-like state draws only while this is
     * true and then clears it, so an unchanged screen is not redrawn every frame.
     */
    static boolean                          needsRedraw                 = true;
    /**
     * Frames spent in the current state. drawState raises it by one per frame up to 10, and
     * setState resets it to 0, so the first frame of a state sees 1. Loading states use the values
     * 1 to 9 as step numbers.
     */
    static short                            stateTimer                  = 0;
    /**
     * Selected entry, or current page, of the menu on screen. setState and restorePreviousState
     * reset it to 0.
     */
    static byte                             menuIndex                   = 0;

    /**
     * -1 until initScreen first runs. initScreen uses this pair as its run-once guard.
     */
    static short                            screenWidth                 = -1;
    static short                            screenHeight                = -1;

    /**
     * Screen position of the viewport's top-left corner. Every drawing helper adds it to the
     * viewport coordinates it is given.
     */
    static short                            offsetX, offsetY;

    // Viewport variables
    static final short                      VIEWPORT_SIZE               = 128;
    /**
     * Extra margin around the 128-pixel view, used by setCamera for the clip rectangle.
     */
    static final byte                       VIEWPORT_BOUNDINGSIZE       = 20;
    /**
     * World-space rectangle reaching 84 pixels each way from the camera (half the viewport plus
     * the margin). setCamera recomputes it on every move.
     */
    static short                            clipLeft, clipTop, clipRight, clipBottom;

    // Duration of the last frame in milliseconds
    static short                            frameTime;

    // Animation tables: frames per animation, and each frame's size and position in its image
    static byte[][]                         frameCounts;
    /**
     * Indexed [type][animation][frame][0 or 1]. loadAnimations fills it from one byte per value.
     * frameOffsets uses the same indexing but reads each value as a four-byte int and keeps it as
     * a short.
     */
    static byte[][][][]                     frameSizes;
    static short[][][][]                    frameOffsets;

    /**
     * Startup and reset sequence: loading bar, image loading, record rewriting, splash, and the
     * music question.
     */
    static final byte                       STATE_SECURITYCODE          = 0;

    static final byte                       STATE_MENU                  = 1;
    static final byte                       STATE_SINGLE                = 2;
    static final byte                       STATE_SINGLESELECT          = 3;
    static final byte                       STATE_OPTIONS               = 4;
    static final byte                       STATE_GAMEOPTIONS           = 5;
    static final byte                       STATE_HELP                  = 6;
    static final byte                       STATE_MULTI                 = 7;
    static final byte                       STATE_QUIT                  = 8;
    static final byte                       STATE_SINGLEMENU            = 9;
    static final byte                       STATE_ROUNDSELECT           = 10;
    static final byte                       STATE_LEVELSELECT           = 11;
    static final byte                       STATE_PLAYFULL              = 12;
    static final byte                       STATE_GAMEROUNDS            = 13;
    static final byte                       STATE_GAME                  = 14;
    static final byte                       STATE_DIALOG                = 15;
    static final byte                       STATE_GAMEWIN               = 16;
    static final byte                       STATE_END                   = 17;
    
    /**
     * Terminal value. run() leaves its loop and destroys the application.
     */
    static final byte                       STATE_EXIT                  = -1;
    
    /**
     * Level indexes 0 to 7. They also index bestScores and bestTimes. STATE_GAMEROUNDS pairs them
     * onto image and world ids 13 to 16, and STATE_PLAYFULL pairs them onto tunes 4 to 7.
     */
    static final byte                       LEVEL_CAEN                  = 0;
    static final byte                       LEVEL_SAINTLO               = 1;
    static final byte                       LEVEL_ISIGNY                = 2;
    static final byte                       LEVEL_ISOLE                 = 3;
    static final byte                       LEVEL_SANLO                 = 4;
    static final byte                       LEVEL_AVRANCHES             = 5;
    static final byte                       LEVEL_COUTANCES             = 6;
    static final byte                       LEVEL_BELGIUM               = 7;

    /**
     * In this mode, progress, bestScores and bestTimes are used. Any other mode uses progressAlt
     * and the alt arrays.
     */
    static final byte                       MODE_BRONZE                 = 0;

    /**
     * Saved as record 5. STATE_OPTIONS can switch it between 0 and 1 only while no level is
     * loaded.
     */
    static byte                             mode                        = 0;

    /**
     * Level being played or shown. Level files are numbered levelIndex + 1.
     */
    static byte                             levelIndex                  = 0;
    /**
     * Level being played in a campaign run, or -1 when the level was picked in STATE_LEVELSELECT.
     * Only when it is not -1 does STATE_GAMEWIN store it as progress and continue to the next
     * level.
     */
    static byte                             pendingLevel                = -1;

    /**
     * Index of the last level completed in campaign order. Continue starts at progress + 1, so 3
     * resumes at level 4.
     */
    static byte                             progress                    = 0;
    /**
     * Count of levels with a stored score, added up by loadRecords.
     */
    static byte                             filledSlots                 = 0;
    /**
     * Best hit percentage per level, or -1 for a level never completed. A -1 also keeps the level
     * locked in STATE_LEVELSELECT and, for level 0, hides Continue.
     */
    static short                            bestScores[];
    /**
     * Best time in seconds per level, 999 until one is set. A lower time replaces the stored one.
     */
    static short                            bestTimes[];

    static byte                             progressAlt                 = 0;
    static short                            altBestScores[];
    static short                            altBestTimes[];

    /**
     * Milliseconds of play, summed from frameTime in STATE_GAME. STATE_GAMEWIN divides it into
     * seconds in place.
     */
    static int                              elapsedTime;

    /**
     * Level in play, or null while in the menus. STATE_OPTIONS and STATE_MULTI test it to decide
     * whether "back" leads to the in-game menu or the main menu.
     */
    static cWorld                           world                       = null;
    
    /**
     * Dialog pages. STATE_DIALOG shows dialogTexts[1][menuIndex] and leaves when menuIndex reaches
     * the array length.
     */
    static String                           dialogTexts[][];
    
    /**
     * 1 while a started tune is playing. playerUpdate resets it to 0 when the tune stops or ends.
     * playMusic starts a new tune only at 0, unless the id forces a restart.
     */
    static byte                             musicPlaying                = 0;

    /**
     * Loading bar state: filled length, growth per draw, and full length. barStep and barTotal at
     * -1 mean the bar is not set up, and the next drawLoadingBar then starts it from empty.
     */
    static short                            barProgress                 = 0;
    static short                            barStep                     = -1;
    static short                            barTotal                    = -1;

    /**
     * Assigns state directly instead of calling setState, so previousState keeps -1 and the first
     * STATE_SECURITYCODE pass takes the first-launch path.
     */
    public cGame( Normandia midlet ) {
        try {
            cGame.midlet = midlet;

            state = STATE_SECURITYCODE;
            
            // singleton
            instance = this;
        }
        catch( Exception e ) {

        }
    }

    /**
     * Sizes the viewport from the canvas once. Later calls do nothing because screenWidth is no
     * longer -1. Example: a 176 by 208 screen gives offsetX 24 and offsetY 40, so the 128-pixel
     * view sits centered with borders that drawBackground fills.
     */
    final void initScreen() {
        if( screenWidth == -1 && screenHeight == -1 ) {
            // Initialize fields
            keyQueue = new int[4];
            
            // -1 tells pollKey the queue is empty.
            keyCount = -1;

            screenWidth = (short)getWidth();
            screenHeight = (short)getHeight();

            offsetX = (short)( ( screenWidth - VIEWPORT_SIZE ) / 2 );
            offsetY = (short)( ( screenHeight - VIEWPORT_SIZE ) / 2 );

            // A screen smaller than 128 pixels would give a negative offset. Clamping pins the
            // view to the top-left corner, and the part past the screen edge is cut off.
            if( offsetX < 0 ) {
                offsetX = 0;
            }
            if( offsetY < 0 ) {
                offsetY = 0;
            }

            bufferImage = Image.createImage( screenWidth, screenHeight );
            bufferGraphics = bufferImage.getGraphics();

            backImage = Image.createImage( screenWidth, screenHeight );
            backGraphics = backImage.getGraphics();
        }
    }

    /**
     * Frame loop. It requests a repaint, then sleeps so each pass takes about 90 ms, until state
     * becomes STATE_EXIT.
     */
    public final void run() {
        long startTime, drawTime, timeOut;

        // Runs before the first repaint, so the offsets, buffers and key queue exist when
        // drawState first runs.
        initScreen();

        while( state != STATE_EXIT ) {
            startTime = System.currentTimeMillis();

            if( repaintEnabled ) {
                // repaint only queues a paint request, so the time measured below covers the
                // request and little of the drawing itself.
                repaint();
            }
            iFLOP++;

            if( iFLOP > 1 ) {
                iFLOP = 0;
            }

            drawTime = System.currentTimeMillis();

            timeOut = ( drawTime - startTime );

            // Sleeps for the rest of a 90 ms frame. 12 ms spent gives a 78 ms sleep, and 90 ms or
            // more gives no sleep at all.
            if( timeOut < 90 ) {
                timeOut = 90 - timeOut;
            }
            else {
                timeOut = 0;
            }

            try {
                Thread.sleep( timeOut );
            }
            catch( Exception e ) {}

            // Frame length in ms, the sleep plus the measured time. 12 ms measured and 78 ms slept
            // gives 90, while 120 ms measured gives 120. STATE_GAME adds this value to
            // elapsedTime.
            frameTime = (short)( timeOut + drawTime - startTime );
        }
        try {
            // Reached once state is STATE_EXIT, which STATE_QUIT sets after unloadAll.
            midlet.destroyApp( false );
        }
        catch( Exception e ) {}
    }
    
    /**
     * Moves the camera and keeps it within world.viewWidth to maxScrollX horizontally and
     * world.viewHeight to maxScrollY vertically, then rebuilds the clip rectangle. Example: with
     * viewWidth 64 and maxScrollY 250, a request for (10, 300) leaves the camera at (64, 250).
     * savedCamera gets the previous position first, so it is valid only once camera exists.
     */
    static final void setCamera(int newCamX, int newCamY)
    {
        // Save the current camera position
        savedCamera.setFrom(camera);

        // Set the new camera position
        camera.setPosition(newCamX, newCamY);

        // Ensure the new camera position is within bounds
        if (newCamX < world.viewWidth) camera.x = world.viewWidth;
        if (newCamY < world.viewHeight) camera.y = world.viewHeight;
        // The checks test the requested values, so a request past a bound ends exactly on that
        // bound.
        if (newCamX > world.maxScrollX) camera.x = world.maxScrollX;
        if (newCamY > world.maxScrollY) camera.y = world.maxScrollY;

        // Update the clipping region based on the new camera position
        clipLeft = (short) (camera.x - 64 - VIEWPORT_BOUNDINGSIZE);
        // Camera plus or minus 84. For a camera at (200, 150), the rectangle spans x 116 to 284
        // and y 66 to 234.
        clipTop = (short) (camera.y - 64 - VIEWPORT_BOUNDINGSIZE);
        clipRight = (short) (camera.x + 64 + VIEWPORT_BOUNDINGSIZE);
        clipBottom = (short) (camera.y + 64 + VIEWPORT_BOUNDINGSIZE);
    }

    /**
     * Maps a world point to viewport coordinates, with the camera at (64, 64), the center of the
     * 128-pixel view. A new Point2D is built from p and shifted, so p's fields are not changed.
     * Example: camera (200, 150) and point (210, 140) give (74, 54).
     */
    static final Point2D toViewSpace(Point2D p)
    {
        Point2D ret = new Point2D(p);

        // Get the current camera position
        short camX = camera.x;
        short camY = camera.y;

        // Adjust ret's coordinates based on the camera position
        ret.x -= camX;
        ret.y -= camY;

        // Center the view
        ret.x += 64;
        ret.y += 64;

        return ret;
    }

    /**
     * Same mapping as toViewSpace, but for raw coordinates. drawSpriteAt uses it when asked to
     * translate world positions.
     */
    static final Point2D toViewPoint(int pX, int pY)
    {
        Point2D ret = new Point2D(pX, pY);

        // Get the current camera position
        short camX = camera.x;
        short camY = camera.y;

        // Adjust ret's coordinates based on the camera position
        ret.x -= camX;
        ret.y -= camY;

        // Center the view
        ret.x += 64;
        ret.y += 64;

        return ret;
    }

    /**
     * Sets default settings, then loads the saved ones, the first time it runs. A non-null musicOn
     * makes later calls do nothing. Because the defaults are set before loading, a read that fails
     * partway keeps the values loaded so far and defaults for the rest.
     */
    static final void initGame()
    {
        try
        {
            if( musicOn == null )
            {
                musicOn = new boolean[1];
                
                for(int I=0; I<1; I++ )
                {
                    musicOn[I] = false;
                }

                // Defaults, written back as records 2 to 4. The soft key values equal the -6 and
                // -7 codes that keyPressed produces.
                selectKey = Canvas.FIRE;
                leftSoftKey = -6;
                rightSoftKey = -7;

                // Each level starts as never completed (-1) with a 999-second time, so any real
                // result replaces it.
                mode = MODE_BRONZE;

                progress = 0;
                filledSlots = 0;
                bestScores = new short[8];
                bestTimes = new short[8];
                
                for( int i=0; i<8; i++ )
                {
                    bestScores[i] = -1;
                    bestTimes[i] = 999;
                }

                // openRecords creates the store when it is missing. A fresh store has no record 1,
                // so loadRecords throws at once and every default stays.
                openRecords();
                try
                {
                    loadRecords();
                }
                catch( Exception e ) {}
                closeRecords();
            }
        }
        catch( Exception e )
        {
            
        }
    }

    /**
     * Opens the store, creating it if absent. A failure is swallowed and leaves recordStore as it
     * was.
     */
    static final void openRecords()
        throws Exception
    {
        try {
            recordStore = RecordStore.openRecordStore( "NormandiaDa", true );
        }
        catch( Exception e ) {
            
        }
    }

    /**
     * Closes the store opened by openRecords. A failure, including a null store, is swallowed.
     */
    static final void closeRecords()
        throws Exception
    {
        try {
            recordStore.closeRecordStore();
        }
        catch( Exception e ) {
            
        }
    }

    /**
     * Removes the whole store, so the next openRecords starts empty and its first added record
     * gets id 1.
     */
    static final void deleteRecords()
        throws Exception
    {
        try
        {
            if( (RecordStore.listRecordStores() != null ))
            {
                RecordStore.deleteRecordStore( "NormandiaDa" );
            }
        }
        catch( Exception e )
        {
            
        }
    }

    /**
     * Writes one group of records, each value as decimal text, chosen by what: 0 recreates the
     * store, 1 the music flag, 2 the three key settings, 3 the mode, 4 progress plus eight scores
     * and eight times, 5 nothing, and 6 closes. Callers run 0 first and then 1 to 6 in order,
     * which yields ids 1 to 22 in the layout loadRecords expects. Groups 1 to 4 only add records,
     * so their ids depend on how many records the store already holds.
     */
    static final void saveRecords(int what)
        throws Exception
    {
        byte[] b = null;

        String tmp = "";

        switch( what ) {
            case 0:
                // Deleting before opening restarts the record ids at 1.
                deleteRecords();
                openRecords();
                break;

            case 6:
                closeRecords();
                break;

            case 5:
                return;

            case 1:
                for( int i = 0; i < 1; i++ ) {
                    // Stored as "1" or "0". loadRecords treats only 1 as on.
                    tmp = "" + ( musicOn[i] ? 1 : 0 );
                    b = tmp.getBytes();
                    recordStore.addRecord( b, 0, b.length );
                }
                break;

            case 2:
                tmp = "" + selectKey;
                b = tmp.getBytes();
                recordStore.addRecord( b, 0, b.length );
                tmp = "" + leftSoftKey;
                b = tmp.getBytes();
                recordStore.addRecord( b, 0, b.length );
                tmp = "" + rightSoftKey;
                b = tmp.getBytes();
                recordStore.addRecord( b, 0, b.length );

                break;
            case 3:
                tmp = "" + mode;
                b = tmp.getBytes();
                recordStore.addRecord( b, 0, b.length );

                break;
            case 4:
                // progress, best scores and best times
                tmp = "" + progress;
                b = tmp.getBytes();
                recordStore.addRecord( b, 0, b.length );
                
                // Scores fill records 7 to 14 and times records 15 to 22, both in level order.
                for( int i = 0; i < 8; i++ ) {
                    tmp = "" + bestScores[i];
                    b = tmp.getBytes();
                    recordStore.addRecord( b, 0, b.length );
                }
                for( int i = 0; i < 8; i++ ) {
                    tmp = "" + bestTimes[i];
                    b = tmp.getBytes();
                    recordStore.addRecord( b, 0, b.length );
                }

                break;
        }
    }

    /**
     * Reads records 1 to 22 back into the settings, following the layout saveRecords builds. Each
     * record is copied into a 400-byte buffer, decoded as text and parsed as a decimal. A missing
     * record or non-numeric text throws and stops loading at that point, leaving later fields
     * untouched.
     */
    static final void loadRecords()
        throws Exception
    {
        String tmp = "";

        int len = 0;

        final byte[] b = new byte[ 400 ];

        int i = 0;
        for( int k = 1; k <= 1; k++ ) {
            len = recordStore.getRecord( k, b, 0 );
            tmp = new String( b, 0, len );

            i = Integer.parseInt( tmp );

            if( i == 1 ) {
                musicOn[k - 1] = true;
            }
            else {
                musicOn[k - 1] = false;
            }
        }

        len = recordStore.getRecord( 2, b, 0 );
        tmp = new String( b, 0, len );
        // Key codes are cast to byte. This keeps small values such as -6, -7 or the default
        // Canvas.FIRE unchanged.
        selectKey = (byte)Integer.parseInt( tmp );
        len = recordStore.getRecord( 3, b, 0 );
        tmp = new String( b, 0, len );
        leftSoftKey = (byte)Integer.parseInt( tmp );
        len = recordStore.getRecord( 4, b, 0 );
        tmp = new String( b, 0, len );
        rightSoftKey = (byte)Integer.parseInt( tmp );

        len = recordStore.getRecord( 5, b, 0 );
        tmp = new String( b, 0, len );
        mode = (byte)Integer.parseInt( tmp );
        mode = MODE_BRONZE;

        len = recordStore.getRecord( 6, b, 0 );
        tmp = new String( b, 0, len );
        // Record 6 holds progress. The scores and times follow from record 7.
        progress = (byte)Integer.parseInt( tmp );

        for( int k=7; k<15; k++ )
        {
            len = recordStore.getRecord( k, b, 0 );
            tmp = new String( b, 0, len );
            
            bestScores[k-7] = (short)Integer.parseInt( tmp );
            // Each saved score other than -1 counts as a filled slot.
            if( bestScores[k-7] != -1 )
            {
                filledSlots++;
            }
        }
        
        for( int k=15; k<23; k++ )
        {
            len = recordStore.getRecord( k, b, 0 );
            tmp = new String( b, 0, len );
            
            // Times sit eight records after the scores: record 15 is level 0.
            bestTimes[k-15] = (short)Integer.parseInt( tmp );
        }
    }

    /**
     * Takes the oldest queued key, or returns -10000 when the queue is empty. The rest shift down
     * one place. Example: with 50 and 53 queued and keyCount 1, it returns 50 and leaves 53 at
     * index 0 with keyCount 0.
     */
    public static final int pollKey()
    {
        int ret;

        if ( keyCount < 0) {
            return -10000;
        }
        ret = keyQueue[0];
        // The copy always moves three entries. Slots past the newest then hold stale values, which
        // keyCount excludes.
        System.arraycopy( keyQueue, 1, keyQueue, 0, 3 );
        keyCount--;
        return ret;
    }

    /**
     * Empties the queue and forgets the held key. States call it on entry, so presses made during
     * loading or on an earlier screen are not acted on.
     */
    public static final void clearKeys()
    {
        for( int i=0; i<4; i++ )
        {
            keyQueue[i] = -10000;
        }
        lastKey = -10000;
        keyCount = -1;
    }

    /**
     * These values equal the keypad digit codes for 5, 2, 8, 4 and 6 (Canvas.KEY_NUM5 and so on).
     * A pressed digit key and a translated direction key therefore reach the states as the same
     * number.
     */
    static final int KEY_FIRE       = 53;
    static final int KEY_UP         = 50;
    static final int KEY_DOWN       = 56;
    static final int KEY_LEFT       = 52;
    static final int KEY_RIGHT      = 54;

    /**
     * Turns a Canvas game action into the matching keypad-style code above. Anything else becomes
     * -10000, the same value pollKey returns for an empty queue.
     */
    public static final int mapGameAction(int keyCode)
    {
        int ret = -10000;
        switch (keyCode)
        {
            case Canvas.LEFT:
                ret = KEY_LEFT;
                break;

            case Canvas.RIGHT:
                ret = KEY_RIGHT;
                break;

            case Canvas.UP:
                ret = KEY_UP;
                break;

            case Canvas.DOWN:
                ret = KEY_DOWN;
                break;

            case Canvas.FIRE:
                ret = KEY_FIRE;
                break;
                
            default:
                break;
        }

        return ret;
    }

    /**
     * Translates a raw key code and queues it. Codes of Canvas.KEY_POUND (35) and above, such as
     * the digit keys, are kept as they are. Lower codes, including negative device codes, go
     * through the switch. When four keys are already waiting, the new one is recorded only in
     * lastKey.
     */
    public final void keyPressed( int keyCode ) {
        try
        {
            if( keyCode < Canvas.KEY_POUND )
            {
                switch( keyCode )
                {
                    // Codes 22 and -22 with no game action become -7, and codes 21 and -21 become
                    // -6, the soft key codes. With a game action, they are read as that direction
                    // or fire.
                    case -22:
                    case 22:
                    {
                        if (super.getGameAction(keyCode) == 0)
                        {
                            keyCode = -7;
                            break;
                        }
                        else keyCode = mapGameAction(super.getGameAction(keyCode));
                        break;
                    }

                    case -21:
                    case 21:
                    {
                        if (super.getGameAction(keyCode) == 0)
                        {
                            keyCode = -6;
                            break;
                        }
                        else keyCode = mapGameAction(super.getGameAction(keyCode));
                        break;
                    }

                    // Soft key codes pass through unchanged for the states to test.
                    case -7:
                    case -6:
                        break;

                    // -4 reporting FIRE becomes -7, and -1 reporting FIRE becomes -6. Otherwise
                    // both are translated by their game action like any other key.
                    case -4:
                    {
                        if (super.getGameAction(keyCode) == Canvas.FIRE)
                        {
                            keyCode = -7;
                            break;
                        }
                        else keyCode = mapGameAction(super.getGameAction(keyCode));
                        break;
                    }

                    case -1:
                    {
                        if (super.getGameAction(keyCode) == Canvas.FIRE)
                        {
                            keyCode = -6;
                            break;
                        }
                        else keyCode = mapGameAction(super.getGameAction(keyCode));
                        break;
                    }

                    // Any other code is translated by its game action. A code with no mapped
                    // action is queued as -10000, which reads back like an empty queue.
                    default:
                    {
                        keyCode = mapGameAction(super.getGameAction(keyCode));
                        break;
                    }
                }
            }
            lastKey = keyCode;

            if( keyCount < 3 )
            {
                keyCount++;
                keyQueue[keyCount] = keyCode;
            }
        }
        catch( Exception e )
        {
            
        }
    }

    /**
     * Clears only the held key. Presses already queued stay for pollKey.
     */
    public final void keyReleased( int keyCode ) {
        lastKey = -10000;
    }
    
    /**
     * Decodes a UTF-8 string from the Texts tables. Section 0 reads encodedShortWords, 1
     * encodedActionWords, 2 encodedNoticeTexts, 3 encodedDescriptions, and 5 encodedMenuEntries,
     * where id picks the menu and secIndex the item. Any other section, an index out of range or a
     * decoding failure gives an empty string. secSubIndex is not read.
     */
    static final String getText( int section, int id, int secIndex, int secSubIndex )
    {
        String ret = "";
        
        try
        {
            switch( section )
            {
                case 0:
                    ret = new String( Texts.encodedShortWords[id], "UTF-8" );
                    break;
                    
                case 1:
                    ret = new String( Texts.encodedActionWords[id], "UTF-8" );
                    break;
                    
                case 2:
                    ret = new String( Texts.encodedNoticeTexts[id], "UTF-8" );
                    break;
                    
                case 3:
                    ret = new String( Texts.encodedDescriptions[id], "UTF-8" );
                    break;
                    
                case 5:
                    ret = new String( Texts.encodedMenuEntries[id][secIndex], "UTF-8" );
                    break;
            }
        }
        catch( Exception e )
        {
            
        }
        return ret;
    }

    /**
     * Reads two bytes big-endian and returns them as a signed 16-bit value widened to int. Bytes
     * 0xFF 0xFE give -2, and bytes 0x01 0x2C give 300.
     */
    static final int readShort( InputStream is )
        throws IOException
    {
        int i;
        
        i = 0;
        
        i = (short)( (short)( (short)i << 8 ) | is.read() );
        i = (short)( (short)( (short)i << 8 ) | is.read() );
        
        return i;
    }
    
    /**
     * Reads four bytes big-endian. 00 00 01 2C gives 300.
     */
    static final int readInt( InputStream is )
        throws IOException
    {
        int i;
        
        i = 0;
        
        i = i << 8 | is.read();
        i = i << 8 | is.read();
        i = i << 8 | is.read();
        i = i << 8 | is.read();
        
        return i;
    }

    /**
     * Maps a character to its slot in the font 5 and font 4 images. Letters A to M take slots 0 to
     * 12 and N takes 13; slot 14 is kept for Ñ, so O to Z move up one to 15 to 26. Punctuation
     * takes 27 to 32 and 43 to 47, digits 1 to 9 and 0 take 33 to 42, and space takes 48.
     */
    static final int charToFontSlot(char c)
    {
        int idx = 0;

        switch(c)
        {
            case '\u00d1':
                idx = 14;
                break;

            case ' ':
                idx = 48;
                break;

            case '-':
                idx = 43;
                break;

            case '?':
                idx = 45;
                break;

            case '\u00bf':
                idx = 44;
                break;

            case '!':
                idx = 47;
                break;

            case '\u00a1':
                idx = 46;
                break;

            case '<':
                idx = 27;
                break;

            case '>':
                idx = 28;
                break;

            case ',':
                idx = 29;
                break;

            case '.':
                idx = 31;
                break;

            case ';':
                idx = 30;
                break;

            case ':':
                idx = 32;
                break;

            case '1':
                idx = 33;
                break;

            case '2':
                idx = 34;
                break;

            case '3':
                idx = 35;
                break;

            case '4':
                idx = 36;
                break;

            case '5':
                idx = 37;
                break;

            case '6':
                idx = 38;
                break;

            case '7':
                idx = 39;
                break;

            case '8':
                idx = 40;
                break;

            case '9':
                idx = 41;
                break;

            case '0':
                idx = 42;
                break;

            default:
                // Letters are found by their distance from 'A'. Example: 'O' is 79 - 65 = 14,
                // which is above 13 and becomes 15, leaving slot 14 free for Ñ.
                idx = (int)c-65;
                if (idx > 13) idx++;
                break;
        }
            
        return idx;
    }
    
    /**
     * Maps a character to its glyph code for fonts 7 and 6, with no gap for Ñ. A to Z give 0 to
     * 25, digits 1 to 9 and 0 give 26 to 35, Ñ gives 36, and punctuation gives 37 to 44. Several
     * marks share a code: ¿, ¡, ',' and '.' all give 41, and ';' and ':' give 42.
     */
    static final int charToGlyphCode(char c)
    {
        int ret = 0;

        int idx = 0;

        switch(c)
        {
            case ' ':
                idx = 44;
                break;

            case '-':
                idx = 43;
                break;

            case '?':
                idx = 37;
                break;

            case '\u00bf':
                idx = 41;
                break;

            case '!':
                idx = 38;
                break;

            case '\u00a1':
                idx = 41;
                break;

            case '<':
                idx = 39;
                break;

            case '>':
                idx = 40;
                break;

            case ',':
            case '.':
                idx = 41;
                break;

            case ';':
            case ':':
                idx = 42;
                break;

            case '1':
                idx = 26;
                break;

            case '2':
                idx = 27;
                break;

            case '3':
                idx = 28;
                break;

            case '4':
                idx = 29;
                break;

            case '5':
                idx = 30;
                break;

            case '6':
                idx = 31;
                break;

            case '7':
                idx = 32;
                break;

            case '8':
                idx = 33;
                break;

            case '9':
                idx = 34;
                break;

            case '0':
                idx = 35;
                break;

            case '\u00d1':
                idx = 36;
                break;

            default:
                idx = (int)c-65;
                break;
        }

        ret = idx;

        return ret;
    }
    
    /**
     * Width in pixels of one character in the given font. Fonts 5 and 4 use the slot tables, and
     * fonts 7 and 6 use the glyph-code tables. An unknown font, or a lookup that throws because
     * its index is out of range, gives 0.
     */
    static final int charWidth(char c, int font)
    {
        int idx;
        
        try
        {
            switch( font )
            {
                case 5:
                    return fontWidthsLarge[charToFontSlot(c)];
                    
                case 4:
                    return fontWidthsSmall[charToFontSlot(c)];
                    
                case 7:
                    idx = charToGlyphCode(c);
                    return fontWidthsDigits[idx];
                    
                case 6:
                    // The byte cast leaves codes 0 to 44 unchanged. Every code above 39 then
                    // shares the last width entry.
                    idx = (byte)charToGlyphCode(c);
                    if( idx > 39 )
                    {
                        idx = 39;
                    }
                    return fontWidthsSpecial[idx];
            }
        }
        catch( Exception e )
        {
            
        }
        
        return 0;
    }
    
    /**
     * Sums the widths of all slots before the character's slot. This gives the character's x
     * position in a font image laid out as one row of glyphs. Example: for slot 2 in font 5 it
     * returns fontWidthsLarge[0] + fontWidthsLarge[1]. Every font uses charToFontSlot here,
     * including 7 and 6.
     */
    static final int charPrefixWidth(char c, int font)
    {
        int prefix = 0;
        int idx = 0;
        idx = charToFontSlot(c);
        
        switch( font )
        {
            case 5:
                for( int i=0; i<idx; i++ )
                {
                    prefix += fontWidthsLarge[i];
                }
                break;
                
            case 4:
                for( int i=0; i<idx; i++ )
                {
                    prefix += fontWidthsSmall[i];
                }
                break;
                
            case 7:
                for( int i=0; i<idx; i++ )
                {
                    prefix += fontWidthsDigits[i];
                }
                break;
                
            case 6:
                for( int i=0; i<idx; i++ )
                {
                    prefix += fontWidthsSpecial[i];
                }
                break;
        }
        
        return prefix;
    }
    
    /**
     * Sum of charWidth over the message. A character that charWidth cannot resolve adds 0.
     */
    static final int textWidth(String message, int fontType)
    {
        int sum = 0;
        int len = message.length();
        
        for( int i=0; i<len; i++ )
        {
            sum += charWidth(message.charAt(i), fontType);
        }
        
        return sum;
    }
    
    /**
     * Width of msg in the small plain system font, with spacing added after every character, the
     * last one included.
     */
    static final int systemTextWidth(String msg, int spacing)
    {
        int w = 0;
        int l = msg.length();
        
        Font f = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
        
        for(int i=0; i<l; i++)
        {
            w += f.charWidth(msg.charAt(i)) + spacing;
        }
        return w;
    }
    
    /**
     * Draws msg with font image 5, one clipped glyph at a time, and returns the x where the text
     * starts. align 1 centers the text on x, 2 ends it at x, and anything else starts it at x. The
     * spacing argument is not read. Example: text 30 pixels wide centered on 64 starts at 49, and
     * the menus place the selection sprite 25 pixels left of that returned x.
     */
    static final int drawTextAligned(Graphics g, String msg, int x, int y, int spacing, int align )
    {
        int fontType = 5;

        int totalW = 0;

        totalW = textWidth(msg, fontType);

        switch( align )
        {
            case 1:
                // centered
                x -= (totalW >> 1);
                break;
                
            case 2:
                // right aligned
                x -= totalW;
                break;
        }

        int len = msg.length();
        int xC = 0;
        char c;
        int w = 0;
        for( int i=0; i<len; i++ )
        {
            c = msg.charAt(i);
            
            w = charWidth(c, fontType);
            
            // drawClippedSprite positions font 5 glyphs from the slot number. It reads the prefix
            // width only for image 4.
            drawClippedSprite( g, 5, x + xC, y, charToFontSlot(c), w, charPrefixWidth(c, fontType) );
            
            xC += w;
        }
        
        return x;
    }
    
    /**
     * Word-wraps msg into lines no wider than w - 2 pixels and draws each with drawTextAligned in
     * font 5. Widths are measured with font 4 when fontType is 0 and with font 5 otherwise. Lines
     * are 3 + h apart, where h is 8 for fontType 0 and 5 for 1 and 2, and the return value is the
     * y for whatever follows. Example: fontType 2 from y 29 with two lines draws at 29 and 37 and
     * returns 45. msg must be non-empty, because its first character is read before any length
     * check.
     */
    static final short drawWrappedText(Graphics g, String msg, int x, int y, int w, int fontType, int align)
    {
        // Holds the character just read.
        char single[] = new char[1];
        
        int xC = 0;
        // done is the longest part of the current line known to fit, ending just before a space. s
        // is the current line so far.
        String done = "";
        String s = "";
        int idx = 0;
        
        // font used to measure the line width
        int widthFont = 5;
        int h = 8;
        
        switch( fontType )
        {
            case 0:
                widthFont = 4;
                h = 8;
                break;
                
            case 1:
            case 2:
                widthFont = 5;
                h = 5;
                break;
        }
        
        // Two pixels of slack keep the last glyph off the edge.
        w -= 2;
        
        switch( align )
        {
            // Centering ignores the x argument and uses the middle of the viewport, 64.
            case 1:
                x = VIEWPORT_SIZE >> 1;
                break;
        }

        do
        {
            xC = textWidth(s, widthFont);
            single[0] = msg.charAt(idx++);
        
            // Last character. What is left gets drawn, split once at the last fitting point if the
            // line is too wide.
            if( idx >= msg.length() )
            {
                if( xC > w )
                {
                    if( done.length() > 0 )
                    {
                        drawTextAligned(g, done, x, y, fontType, align);
                        y += 3 + h;
                        // The second line is the text after done and its separating space, plus
                        // the last character.
                        drawTextAligned(g, s.substring(done.length() + 1) + single[0] + " ", x, y, fontType, align);
                    }
                    else
                    {
                        s += single[0];
                        if( s.lastIndexOf(' ') != -1 )
                        {
                            drawTextAligned(g, s.substring(0, s.lastIndexOf(' ')), x, y, fontType, align);
                            y += 3 + h;
                            drawTextAligned(g, s.substring(s.lastIndexOf(' ') + 1, s.length()), x, y, fontType, align);
                        }
                        else
                        {
                            drawTextAligned(g, s, x, y, fontType, align);
                        }
                    }
                }
                else
                {
                    drawTextAligned(g, s + single[0], x, y, fontType, align);
                }
                
                break;
            }
        
            // A space ends a word, so the line is checked against the width here.
            if( single[0] == ' ' )
            {
                // If the line with the new word is too wide, the part up to done is printed and
                // the new word starts the next line.
                if( textWidth(s, widthFont) > w )
                {
                    if( done.length() > 0 )
                    {
                        drawTextAligned(g, done, x, y, fontType, align);
                        y += 3 + h;
                        s = s.substring(done.length() + 1) + " ";
                        done = "";
                    }
                    else
                    {
                        // No earlier fitting part exists. The line breaks at the last space in s,
                        // or s is printed whole when it is one long word.
                        if( s.lastIndexOf(' ') != -1 )
                        {
                            drawTextAligned(g, s.substring(0,s.lastIndexOf(' ')), x, y, fontType, align);
                            y += 3 + h;
                            s = s.substring(s.lastIndexOf(' ') + 1, s.length()) + " ";
                            systemTextWidth(s, 0);
                            done = "";
                        }
                        else
                        {
                            drawTextAligned(g, s, x, y, fontType, align);
                            y += 3 + h;
                            s = "";
                            done = "";
                        }
                    }
                }
                else
                {
                    // The line still fits, so it becomes the new known-good part before the space
                    // is added.
                    done = s;
                    s += " ";
                }
            }
            else
            {
                s += single[0];
            }
        }
        while( true );
        
        // y of the line after the last one drawn, ready for the next paragraph.
        return (short)(y + 3 + h);
    }

    /**
     * Creates all 41 image slots empty and drops every image held before.
     */
    static final void initImages() {
        try {
            images = new Image[ 41 ];
            for( int i = 0; i < 41; i++ ) {
                images[i] = null;
            }
        }
        catch( Exception e ) {
    
        }
    }

    /**
     * Loads "/res/im<id>.png", for example "/res/im13.png" for id 13. A missing file throws to the
     * caller.
     */
    static final void loadImage( int id )
        throws Exception
    {
        images[id] = Image.createImage( "/res/im" + id + ".png" );
    }

    /**
     * Loads an image slot if it is empty, except for the ids listed below. This method never loads
     * those ids, and their slots keep whatever they hold. A load failure is printed and leaves the
     * slot null, so drawing that id is then skipped.
     */
    static final void ensureImageLoaded(int id)
        throws Exception
    {
        if( id == 3 ) {
            return;
        }

        if( id == 28 ) {
            return;
        }

        if( id == 29 ) {
            return;
        }

        if( id == 30 ) {
            return;
        }

        if( ( id == 10 ) || ( id == 11 ) || ( id == 12 ) ) {
            return;
        }

        if( id == 31 ) {
            return;
        }
        if( id == 32 ) {
            return;
        }

        if( id == 8 || id == 9 ) {
            return;
        }

        if( id == 33 ) {
            return;
        }
        if( id == 34 ) {
            return;
        }

        if( id == 35 ) {
            return;
        }

        // An image that is already loaded is kept. Loading steps can therefore ask again for
        // shared images at no cost.
        if( images[id] == null ) {

            switch( id )
            {
                case 26:
                    return;
            }
            
            try {
                loadImage( id );
            }
            catch( Exception e ) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Drops the reference and requests a garbage collection, so the memory can be reclaimed before
     * the next load.
     */
    static final void unloadImage( int id ) {
        if( images[id] != null ) {
            images[id] = null;
            System.gc();
        }
    }

    /**
     * Draws one frame of image id at viewport position (x, y). Most ids are sprite sheets with
     * fixed cell sizes. The clip rectangle is the cell cut down to the viewport, and the whole
     * image is drawn shifted so the wanted cell falls inside the clip. A null slot or an id not
     * listed draws nothing.
     */
    static final void drawSprite(Graphics g, int id, int x, int y, int frame) {
        int xC = 0;
        int yC = 0;
        int tmp = 0;
        int xOff, yOff;
        int w, h;

        // Callers pass viewport coordinates, and the offsets move them onto the screen.
        int drawX = x + offsetX;
        int drawY = y + offsetY;

        if( images[id] == null ) {
            return;
        }

        switch( id ) {

            // 16-pixel cells stacked four per column. Frame 6 is column 6 >> 2 = 1 and row 6 % 4 =
            // 2, so the image is drawn 16 pixels left and 32 up. Frame -1 uses a clip 32 pixels
            // high.
            case 15:
            case 16:
            case 14:
            case 13: {
                xC = drawX;
                w = 16;

                yC = drawY;
                h = frame == -1 ? 32 : 16;
                
                // The clip is trimmed at the viewport's left edge. A sprite starting 5 pixels left
                // of the edge keeps a clip 11 pixels wide.
                if( xC < offsetX ) {
                    xC = offsetX;
                    w = 16 - ( offsetX - drawX );
                }
                
                if( yC < offsetY ) {
                    yC = offsetY;
                    h -= offsetY - drawY;
                }
                // The clip is also trimmed at the right and bottom edges, so nothing spills
                // outside the 128-pixel view.
                if( xC + w > VIEWPORT_SIZE + offsetX ) {
                    w = VIEWPORT_SIZE + offsetX - xC;
                }

                if( yC + h > VIEWPORT_SIZE + offsetY ) {
                    h = VIEWPORT_SIZE + offsetY - yC;
                }

                g.setClip( xC, yC, w, h );

                xOff = frame >> 2;
                yOff = frame % 4;
                g.drawImage( images[id], drawX - ( xOff * 16 ),
                             drawY - ( yOff * 16 ), 0 );
            }
                break;

            // Whole images centered in the viewport, with (x, y) acting as an offset from that
            // center.
            case 36:
            case 40:
            case 39:
            case 38:
            case 1:
            case 0: {
                g.setClip( offsetX, offsetY, VIEWPORT_SIZE, VIEWPORT_SIZE );
                g.drawImage( images[id], drawX + 64 -
                             ( images[id].getWidth() >> 1 ),
                             drawY + 64 -
                             ( images[id].getHeight() >> 1 ), 0 );
            }
                break;

            // Whole images drawn with their top-left corner at (x, y), clipped only to the
            // viewport.
            case 35:
            case 34:
            case 33:
            case 31:
            case 30:
            case 12:
            case 11:
            case 10: {
                g.setClip( offsetX, offsetY, VIEWPORT_SIZE, VIEWPORT_SIZE );
                g.drawImage( images[id], drawX, drawY, 0 );
            }
                break;

            // 8-pixel cells, four rows per column, clipped the same way as the 16-pixel sheets.
            case 3: {
                xC = drawX;
                w = 8;

                yC = drawY;
                h = 8;
                
                if( xC < offsetX ) {
                    xC = offsetX;
                    w = 8 - ( offsetX - drawX );
                }
                
                if( yC < offsetY ) {
                    yC = offsetY;
                    h = 8 - ( offsetY - drawY );
                }

                if( xC + w > VIEWPORT_SIZE + offsetX ) {
                    w = VIEWPORT_SIZE + offsetX - xC;
                }

                if( yC + h > VIEWPORT_SIZE + offsetY ) {
                    h = VIEWPORT_SIZE + offsetY - yC;
                }

                g.setClip( xC, yC, w, h );

                xOff = frame >> 2;
                yOff = frame % 4;

                g.drawImage( images[id], drawX - ( xOff * 8 ),
                             drawY - ( yOff * 8 ), 0 );
            }
                break;

            // 25-pixel cells, four rows per column. Frame 5 shifts the image 25 left and 25 up,
            // and frame 3 shifts it 75 up. drawButton and the menus use frames 2, 3 and 5 to 9 of
            // this sheet.
            case 2:
                xC = drawX;
                w = 25;

                yC = drawY;
                h = 25;

                if( xC < offsetX ) {
                    xC = offsetX;
                    w = 25 - ( offsetX - drawX );
                }

                if( yC < offsetY ) {
                    yC = offsetY;
                    h = 25 - ( offsetY - drawY );
                }

                if( xC + w > VIEWPORT_SIZE + offsetX ) {
                    w = VIEWPORT_SIZE + offsetX - xC;
                }

                if( yC + h > VIEWPORT_SIZE + offsetY ) {
                    h = VIEWPORT_SIZE + offsetY - yC;
                }

                g.setClip( xC, yC, w, h );

                xOff = frame >> 2;
                yOff = frame % 4;
                g.drawImage( images[id], drawX - ( xOff * 25 ),
                             drawY - ( yOff * 25 ), 0 );
                break;

            // The image is centered horizontally on the viewport, and its frames are 14-pixel rows
            // stacked vertically. Frame 2 draws it 28 pixels higher so the third row shows.
            case 8: 
                tmp = drawX + ( 64 - ( images[id].getWidth() >> 1 ) );
                xC = tmp;
                w = VIEWPORT_SIZE;

                yC = drawY;
                h = 14;

                if( tmp < offsetX ) {
                    xC = offsetX;
                    w = VIEWPORT_SIZE - ( offsetX - tmp );
                }

                if( yC < offsetY ) {
                    yC = offsetY;
                    h = 14 - ( offsetY - drawY );
                }

                if( xC + w > VIEWPORT_SIZE + offsetX ) {
                    w = VIEWPORT_SIZE + offsetX - xC;
                }

                if( yC + h > VIEWPORT_SIZE + offsetY ) {
                    h = VIEWPORT_SIZE + offsetY - yC;
                }

                g.setClip( xC, yC, w, h );

                g.drawImage( images[id], tmp, drawY - ( 14 * ( frame ) ), 0 );

                break;

            // Same layout as image 8.
            case 9:
                tmp = drawX + ( 64 - ( images[id].getWidth() >> 1 ) );
                xC = tmp;
                w = VIEWPORT_SIZE;

                yC = drawY;
                h = 14;

                if( tmp < offsetX ) {
                    xC = offsetX;
                    w = VIEWPORT_SIZE - ( offsetX - tmp );
                }

                if( yC < offsetY ) {
                    yC = offsetY;
                    h = 14 - ( offsetY - drawY );
                }

                if( xC + w > VIEWPORT_SIZE + offsetX ) {
                    w = VIEWPORT_SIZE + offsetX - xC;
                }

                if( yC + h > VIEWPORT_SIZE + offsetY ) {
                    h = VIEWPORT_SIZE + offsetY - yC;
                }

                g.setClip( xC, yC, w, h );

                g.drawImage( images[id], tmp, drawY - ( 14 * ( frame ) ), 0 );

                break;

            // Full-width strip whose frames are 17-pixel rows.
            case 32:
                xC = drawX;
                w = VIEWPORT_SIZE;

                yC = drawY;
                h = 17;

                if( xC < offsetX ) {
                    xC = offsetX;
                    w = VIEWPORT_SIZE - ( offsetX - drawX );
                }

                if( yC < offsetY ) {
                    yC = offsetY;
                    h = 17 - ( offsetY - drawY );
                }

                if( xC + w > VIEWPORT_SIZE + offsetX ) {
                    w = VIEWPORT_SIZE + offsetX - xC;
                }

                if( yC + h > VIEWPORT_SIZE + offsetY ) {
                    h = VIEWPORT_SIZE + offsetY - yC;
                }

                g.setClip( xC, yC, w, h );

                g.drawImage( images[id], drawX, drawY - ( 17 * frame ), 0 );

                break;

            // 70 by 40 cells, four rows per column.
            case 29:
                xC = drawX;
                w = 70;

                yC = drawY;
                h = 40;

                if( xC < offsetX ) {
                    xC = offsetX;
                    w = 70 - ( offsetX - drawX );
                }

                if( yC < offsetY ) {
                    yC = offsetY;
                    h = 40 - ( offsetY - drawY );
                }

                if( xC + w > VIEWPORT_SIZE + offsetX ) {
                    w = VIEWPORT_SIZE + offsetX - xC;
                }

                if( yC + h > VIEWPORT_SIZE + offsetY ) {
                    h = VIEWPORT_SIZE + offsetY - yC;
                }

                g.setClip( xC, yC, w, h );

                xOff = frame >> 2;
                yOff = frame % 4;
                g.drawImage( images[id], drawX - ( 70 * xOff ),
                             drawY - ( 40 * yOff ), 0 );
                break;
        }
    }

    /**
     * Draws a sprite from image anm with (x, y) as its bottom-center point, passing it through the
     * camera when translate is true. gfxWH is the sprite's width and height, and bo its top-left
     * corner within the image, by which the image is shifted. Returns 0 when the image is missing
     * or the sprite lies wholly outside the viewport, and 1 when drawn. The id argument is not
     * read.
     */
    static final byte drawSpriteAt(Graphics g, byte id, byte anm, short x, short y,
                            Point2D gfxWH, Point2D bo, boolean translate) {
        Point2D tmp;
        int sx, sy;
        int dx, dy;

        if( translate ) {
            tmp = toViewPoint( x, y );
        }
        else {
            tmp = new Point2D( x, y );
        }

        tmp.x += offsetX;
        tmp.y += offsetY;

        // Bottom-center anchor. With zero offsets, a 20 by 30 sprite at view point (64, 100)
        // covers x 54 to 74 and y 70 to 100.
        sx = tmp.x - ( gfxWH.x >> 1 );
        dx = gfxWH.x;

        sy = tmp.y - gfxWH.y;
        dy = gfxWH.y;

        if( images[anm] == null ) {
            return 0;
        }

        // A sprite wholly outside the view is rejected before trimming, so the trimmed sizes below
        // do not go negative.
        if( sx + dx < offsetX ||
            sx > offsetX + VIEWPORT_SIZE ||
            sy + dy < offsetY ||
            sy > offsetY + VIEWPORT_SIZE
            ) {
            return 0;
        }

        if( sx < offsetX ) {
            dx = gfxWH.x - ( offsetX - sx );
            sx = offsetX;
        }

        if( sy < offsetY ) {
            dy = gfxWH.y - ( offsetY - sy );
            sy = offsetY;
        }

        if( sx + dx > offsetX + VIEWPORT_SIZE ) {
            dx = VIEWPORT_SIZE + offsetX - sx;
        }

        if( sy + dy > offsetY + VIEWPORT_SIZE ) {
            dy = VIEWPORT_SIZE + offsetY - sy;
        }

        g.setClip( sx, sy, dx, dy );

        g.drawImage( images[anm], tmp.x - ( gfxWH.x >> 1 ) - bo.x,
                     tmp.y - gfxWH.y - bo.y, 0 );
   
        return 1;
    }

    /**
     * Draws one glyph of font image 4 or 5 at viewport position (x, y), clipped to width pixels
     * and the font height (8 for image 4, 5 for image 5). Image 4 is one row addressed by the
     * pixel offset clipOffsetX. Image 5 is a grid of 6 by 5 cells with 25 rows per column,
     * addressed by frame.
     */
    static final void drawClippedSprite(Graphics g, int id, int x, int y,
                                                 int frame, int width,
                                                 int clipOffsetX) {
        int xC = 0, yC = 0;
        int w, h;
        int xOff, yOff;

        int drawX = x + offsetX;
        int drawY = y + offsetY;

        switch( id ) {
            case 4:
                xC = drawX;
                w = width;
                yC = drawY;
                h = 8;

                if( xC < offsetX ) {
                    xC = offsetX;
                    w = width - ( offsetX - drawX );
                }

                if( yC < offsetY ) {
                    yC = offsetY;
                    h = 8 - ( offsetY - drawY );
                }

                if( xC + w > VIEWPORT_SIZE + offsetX ) {
                    w = VIEWPORT_SIZE + offsetX - xC;
                }

                if( yC + h > VIEWPORT_SIZE + offsetY ) {
                    h = VIEWPORT_SIZE + offsetY - yC;
                }

                g.setClip( xC, yC, w, h );
                g.drawImage( images[id], drawX - clipOffsetX, drawY, 0 );
                break;
            case 5:
                xC = drawX;
                w = width;

                yC = drawY;
                h = 5;

                if( xC < offsetX ) {
                    xC = offsetX;
                    w = width - ( offsetX - drawX );
                }

                if( yC < offsetY ) {
                    yC = offsetY;
                    h = 5 - ( offsetY - drawY );
                }

                if( xC + w > VIEWPORT_SIZE + offsetX ) {
                    w = VIEWPORT_SIZE + offsetX - xC;
                }

                if( yC + h > VIEWPORT_SIZE + offsetY ) {
                    h = VIEWPORT_SIZE + offsetY - yC;
                }

                g.setClip( xC, yC, w, h );

                // Example: slot 30 lands in column 1, row 5, so the image is drawn 6 pixels left
                // and 25 up.
                xOff = frame / 25;
                yOff = frame % 25;
                g.drawImage( images[id], drawX - ( 6 * xOff ),
                             drawY - ( 5 * yOff ), 0 );

                break;
        }

        // Resets the clip to the whole viewport, so later drawing is not confined to this glyph.
        g.setClip( offsetX, offsetY, VIEWPORT_SIZE, VIEWPORT_SIZE );
    }

    /**
     * Fills the whole screen, borders included, then draws image 1 centered in the viewport when
     * it is loaded.
     */
    static final void drawBackground(Graphics g) {
        if( ( images != null ) && ( images[1] != null ) ) {
            g.setClip( 0, 0, screenWidth, screenHeight );
            g.setColor( 0x828A86 );
            g.fillRect( 0, 0, screenWidth, screenHeight );
            drawSprite( g, 1, 0, 0, 0 );
        }
        else {
            g.setClip( 0, 0, screenWidth, screenHeight );
            g.setColor( 0x828A86 );
            g.fillRect( 0, 0, screenWidth, screenHeight );
        }
    }

    /**
     * Draws a dark box with a white outline in viewport coordinates. drawRect covers one pixel
     * more than its size in each direction, hence the height reduction: top 15 with height 113
     * puts the bottom edge at 15 + 112 = 127, the last viewport row.
     */
    static final void drawPanel( Graphics g, int top, int height, int left, int width) {
        height -= 1;
        
        g.setClip( offsetX, offsetY, VIEWPORT_SIZE, VIEWPORT_SIZE );
        g.setColor( 0x1D2124 );
        g.fillRect( left + offsetX, top + offsetY, width, height );
        g.setColor( 0xffffff );
        g.drawRect( left + offsetX, top + offsetY, width, height );
    }

    public final void hideNotify() {

    }

    /**
     * Canvas callback. All per-frame logic and drawing runs from here through drawState, and an
     * exception only ends the current frame.
     */
    public final void paint( Graphics g ) {
        try
        {
            drawState( g, repaintEnabled );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Creates a player for "/res/s<id>.mid" that plays once. It is prefetched so start can begin
     * at once, and it reports to instance so musicPlaying is cleared at the end.
     */
    static final void loadMusic( int id )
        throws Exception
    {
        player = Manager.createPlayer( "m".getClass().getResourceAsStream( "/res/s" + id + ".mid" ), "audio/midi" );
        player.setLoopCount( 1 );
        player.prefetch();
        player.addPlayerListener( instance );
    }
    
    /**
     * Stops and closes the current player, if there is one. The id argument is not read.
     */
    static final void stopMusic( int id )
        throws Exception
    {
        if(player != null)
        {
            player.stop();
            player.close();
            player = null;
            System.gc();
        }
    }
    
    /**
     * Starts tune id while music is on. A tune starts only when musicPlaying is 0. Ids 1, 2, 3, 12
     * and 13, or a current tune from 14 to 19, clear that flag first so the request replaces what
     * is playing, unless the current tune is 14. Example: with menu tune 1 playing, playMusic(4)
     * does nothing, while playMusic(2) stops it and plays 2.
     */
    static final void playMusic(int id) 
    {
        try
        {
            if( musicOn[0] )
            {
                if( ( id == 12 || id == 13 || id == 2 || id == 3 || id == 1 || ( currentMusic >= 14 && currentMusic <= 19 ) ) && currentMusic != 14 )
                {
                    musicPlaying = 0;
                }
                
                if( musicPlaying == 0 )
                {
                    // Asking again for the same tune reuses its player. Any other id closes the
                    // player and loads a new one.
                    if( currentMusic != id )
                    {
                        stopMusic(-1);
                        loadMusic(id);
                    }
                    else
                    {
                        player.stop();
                    }
                    player.start();
                    currentMusic = (byte)id;
                    musicPlaying = 1;
                }
            }
        }
        catch( Exception e )
        {
            
        }
    }
    
    /**
     * Clears musicPlaying when a tune stops or ends, so the next playMusic call can start a tune.
     */
    public final void playerUpdate(Player source, String event, Object data)
    {
        if( event == PlayerListener.STOPPED || event == PlayerListener.END_OF_MEDIA )
        {
            musicPlaying = 0;
        }
    }
    
    /**
     * Picks a rank label from menu entry 16 by hit percentage: below 40 gives item 4, below 60
     * item 5, below 70 item 6, below 80 item 7, and anything higher item 8. Example: 65 gives item
     * 6. secs is not read.
     */
    static final String getRankText( int percent, int secs )
    {
        if( percent < 40 )
        {
            return getText(5, 16, 4, -1);
        }
        else if( percent < 60 )
        {
            return getText(5, 16, 5, -1);
        }
        else if( percent < 70 )
        {
            return getText(5, 16, 6, -1);
        }
        else if( percent < 80 )
        {
            return getText(5, 16, 7, -1);
        }
        else if( percent < 95 )
        {
            return getText(5, 16, 8, -1);
        }
        else if( percent < 100 )
        {
            return getText(5, 16, 8, -1);
        }
        else
        {
            return getText(5, 16, 8, -1);
        }
    }
    
    /**
     * Reads the animation tables for slot type from a resource. The layout is one ignored byte,
     * one frame-count byte per animation, then for each frame two four-byte offsets and two size
     * bytes. It fills arrays that must already exist at frameCounts[type],
     * frameOffsets[type][i][j] and frameSizes[type][i][j]. Example: two animations with 3 and 1
     * frames take 1 + 2 + 4 * 10 = 43 bytes.
     */
    static final void loadAnimations( String fileName, int type, int anims )
            throws IOException
    {
        InputStream is = fileName.getClass().getResourceAsStream(fileName);
        
        is.read();
        
        for( int i=0; i<anims; i++ )
        {
            frameCounts[type][i] = (byte)(is.read() & 0xFF);
        }
        
        for( int i=0; i<anims; i++ )
        {
            for( int j=0; j<frameCounts[type][i]; j++ )
            {
                // Offsets are read as 32-bit values and kept as short, so only their low 16 bits
                // survive.
                frameOffsets[type][i][j][0] = (short)readInt(is);
                frameOffsets[type][i][j][1] = (short)readInt(is);
                
                frameSizes[type][i][j][0] = (byte)(is.read() & 0xFF);
                frameSizes[type][i][j][1] = (byte)(is.read() & 0xFF);
            }
        }
        
        is.close();
    }
    
    /**
     * Switches state. stateTimer goes to 0, and drawState raises it to 1 before the new state
     * runs, so every state's entry step sees 1 on its first frame.
     */
    static final void setState(byte next) 
    {
        needsRedraw = true;
        previousState = state;
        state = next;
        stateTimer = 0;
        menuIndex = 0;
    }
    
    /**
     * Returns to previousState without updating it, which undoes one setState. Calling it twice
     * lands on the same state both times.
     */
    static final void restorePreviousState()
    {
        needsRedraw = true;
        state = previousState;
        stateTimer = 0;
        menuIndex = 0;
    }
    
    /**
     * Marks the bar as not set up, so the next drawLoadingBar starts it from empty.
     */
    static final void resetBar()
    {
        barProgress = 0;
        barStep = -1;
        barTotal = -1;
    }
    
    /**
     * Draws the loading screen and grows the bar by one step per call. The first call after
     * resetBar divides 108 pixels into steps parts, so steps should match the number of draws in a
     * sequence: 8 steps give 13 pixels per call and 104 after eight calls. dummy is not read.
     */
    static final void drawLoadingBar(Graphics g, int steps, int dummy, boolean drawBackground, String text)
    {
        try
        {
            g.setClip(0, 0, screenWidth, screenHeight);
            
            if( barTotal == -1 && barStep == -1 || barTotal < 0 )
            {
                barProgress = 0;
                barTotal = 108;
                barStep = (short)( barTotal / steps );
            }
            if( drawBackground )
            {
                g.setColor(0x828A86);
                g.fillRect( 0, 0, screenWidth, screenHeight );
            }
            // On the first step of the startup state, the bitmap font (image 5) may not be loaded
            // yet, since that state loads it on step 2. The system font draws the label there
            // instead; anchor 20 is TOP | LEFT.
            if( state == STATE_SECURITYCODE && stateTimer == 1 )
            {
                g.setColor(0xFFFFFF);
                g.drawString(text, offsetX + (VIEWPORT_SIZE >> 1) - VIEWPORT_BOUNDINGSIZE,
                        offsetY + 88,
                        20);
            }
            else
            {
                drawTextAligned(g, text, VIEWPORT_SIZE >> 1, 88, 0, 1);
            }
            
            g.setColor(0x1D2124);
            
            g.drawRect(10 + offsetX, 108 + offsetY, 108, 10);
            
            barProgress += barStep;
            // The fill sits inside the outline and is 3 pixels shorter than the progress.
            g.fillRect(12 + offsetX, 111 + offsetY, barProgress - 3, 5 );
        }
        catch( Exception e )
        {
            
        }
    }
    
    /**
     * Draws a menu row: a box of color at (x, y) in viewport coordinates, text aligned inside it,
     * and optional arrows at both ends. It returns the vertical text offset, so callers can place
     * more text on the same row. isSelected, index and xOffset are not read.
     */
    static final int drawButton(Graphics g, String text, int isSelected, int align, int index, int xOffset
                            , int color, int w, int h, int x, int y, boolean highlight )
    {
        g.setClip(offsetX, offsetY, VIEWPORT_SIZE, VIEWPORT_SIZE);
        
        // this color means the button has no box
        if(color != 0x1D4264)
        {
            g.setColor(color);
            g.fillRect(x + offsetX, y + offsetY, w, h);
            g.setColor(0x000000);
            g.drawRect(x + offsetX, y + offsetY, w, h);
        }
        
        int itemTextYoffset = 0;
        // (h - 5) / 2, rounded up, centers the 5-pixel font. h 14 gives 9 / 2 = 4, plus 1 for the
        // odd remainder, so 5.
        itemTextYoffset = ( h - 5 ) / 2;
        
        if( ( h - 5 ) % 2 == 1 )
        {
            itemTextYoffset++;
        }
        
        if( text.length() > 0 )
        {
            switch(align)
            {
                case 0:
                    drawTextAligned(g, text, x, y + itemTextYoffset, 2, align);
                    break;
            
                case 1:
                    // For an x of 0, as in every call here, (x + w) / 2 is the middle of the box.
                    drawTextAligned(g, text, (x + w) / 2, y + itemTextYoffset, 2, align);
                    break;
            
                case 2:
                    drawTextAligned(g, text, x + w, y + itemTextYoffset, 2, align);
                    break;
            }
        }
   
        if( highlight )
        {
            if( images[2] == null )
            {
                // When the arrow sheet is not loaded, text arrows mark the row instead.
                drawTextAligned(g, "<", x + 4, y + itemTextYoffset, 2, -1);
                drawTextAligned(g, ">", x + w - 10, y + itemTextYoffset, 2, -1);
            }
            else
            {
                short halfHeight = 0;
                
                halfHeight = (short)( h / 2 );
                if( h % 2 == 1 )
                {
                    halfHeight++;
                }
            
                short rotationYOffset = 0;
                
                // Centers a 25-pixel arrow cell on the row. h 14 gives halfHeight 7, then 7 - 12 -
                // 1 = -6.
                rotationYOffset = (short)( halfHeight - ( 25 >> 1 ) );
                
                rotationYOffset--;
                
                // Frames 3 and 2 of image 2 go at the left end and 25 pixels inside the right end.
                drawSprite(g, 2, x, y + rotationYOffset, 3);
                
                drawSprite(g, 2, x + w - 25, y + rotationYOffset, 2);
            }
        }
        
        return itemTextYoffset;
    }

    /**
     * Releases everything before exit: the menu images, the level with all its images and
     * animation tables, then images 2, 8, 9, 32, 4 and 5.
     */
    static final void unloadAll()
    {
        unloadMenuImages();
        unloadLevel( true );
        unloadImage(2);
        unloadImage(8);
        unloadImage(9);
        unloadImage(32);
        unloadImage(4);
        unloadImage(5);
    }

    /**
     * Drops the images used by the menus and loading screens, so a level has room to load.
     */
    static final void unloadMenuImages()
    {
        unloadImage(0);
        unloadImage(1);
        unloadImage(29);
        unloadImage(2);
        unloadImage(8);
        unloadImage(9);
    }

    /**
     * Releases the world and the level resources. With all false, images 17, 24, 25, 27, 28, 30,
     * 32 and 35 and animation slots 0, 9 to 17 and 22 to 27 stay. With all true, every image from
     * 13 to 35 and every animation table goes. Each group runs in its own try, so a failure in one
     * does not stop the others.
     */
    static final void unloadLevel( boolean all )
    {
        try
        {
            if( world != null )
            {
                world.release();
                world = null;
            }
        }
        catch( Exception e ) {}

        try
        {
            for( int i = 13; i < 36; i++ )
            {
                if( all )
                {
                    unloadImage(i);
                }
                else
                {
                    // these images are kept between levels
                    switch( i )
                    {
                        case 17:
                        case 24:
                        case 25:
                        case 27:
                        case 28:
                        case 30:
                        case 32:
                        case 35:
                            break;
                        default:
                            unloadImage(i);
                            break;
                    }
                }
            }
        }
        catch( Exception e ) {}

        try
        {
            if( frameCounts != null )
            {
                for( int i = 0; i < 28; i++ )
                {
                    if( all )
                    {
                        if( frameCounts[i] != null )
                        {
                            frameCounts[i] = null;
                            frameSizes[i] = null;
                            frameOffsets[i] = null;
                        }
                    }
                    else
                    {
                        // these maps are kept between levels
                        switch( i )
                        {
                            case 0:
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                            case 15:
                            case 16:
                            case 17:
                            case 22:
                            case 23:
                            case 24:
                            case 25:
                            case 26:
                            case 27:
                                break;
                            default:
                                if( frameCounts[i] != null )
                                {
                                    frameCounts[i] = null;
                                    frameSizes[i] = null;
                                    frameOffsets[i] = null;
                                }
                                break;
                        }
                    }
                }
            }

            // A full unload also drops the top-level tables, which STATE_GAMEROUNDS allocates
            // again at step 5.
            if( all )
            {
                if( frameCounts != null )
                {
                    frameCounts = null;
                }
                if( frameSizes != null )
                {
                    frameSizes = null;
                }
                if( frameOffsets != null )
                {
                    frameOffsets = null;
                }
            }
        }
        catch( Exception e ) {}

        // One collection after all references are dropped.
        System.gc();
    }
    
    /**
     * Runs one frame of the current state. It handles input and state changes, and when
     * repaintDisplay is set and something changed, it draws. A handler that changes state usually
     * returns at once, leaving the drawing to the next frame of the new state.
     */
    public static final void drawState(Graphics g, 
                                boolean repaintDisplay)
                         throws Exception
    {
        // Capped at 10 so the step numbers 1 to 9 used by loading states cannot wrap. STATE_MENU
        // raises it further on its own.
        if(stateTimer < 10) stateTimer++;
        switch(state)
        {
            // Steps 1 to 7 run one per frame. On first launch they load the font, show the splash
            // image, load the menu images and saved settings, then wait for the music choice. On a
            // return from a game they instead release the level and rewrite every record before
            // going to STATE_MENU.
            case STATE_SECURITYCODE:
                
                switch( stateTimer )
                {
                    case 1:
                        resetBar();
                        needsRedraw = true;
                        break;
                    case 2:
                        needsRedraw = true;
                        if( previousState != -1 )
                        {
                            // initImages below replaces the whole image array, so the world and
                            // animation tables are released first.
                            unloadLevel( true );
                        }
                        initImages();
                        ensureImageLoaded(5);
                        if( previousState != -1 )
                        {
                            // Rewriting starts by recreating the store. Groups 1 to 6 follow over
                            // the next steps, in the order loadRecords reads them.
                            saveRecords(0);
                        }
                        break;
                    case 3:
                        if( previousState != -1 ) {
                            saveRecords( 1 );
                            saveRecords( 2 );
                        }
                        
                        needsRedraw = true;

                        break;
                    case 4:
                        if( previousState != -1 ) {
                            saveRecords( 3 );
                            saveRecords( 4 );
                        }
                        
                        needsRedraw = true;

                        break;
                    case 5:
                        // First launch: this step's drawing block shows image 0 full-screen on
                        // white.
                        if( previousState == -1 ) {
                            ensureImageLoaded( 0 );
                        }
                        else {
                            saveRecords( 5 );
                            saveRecords( 6 );
                        }
                        
                        ensureImageLoaded(2);
                        ensureImageLoaded(10);
                        ensureImageLoaded(11);
                        ensureImageLoaded(12);
                        ensureImageLoaded(29);
                        
                        needsRedraw = true;

                        break;
                    case 6:
                        if( previousState == -1 ) {
                            try {
                                // Sleeps inside paint, so the splash stays on screen for two
                                // seconds before it is dropped.
                                Thread.sleep( 2000 );
                            }
                            catch( Exception e ) {}
                            unloadImage( 0 );
                        }
                        
                        ensureImageLoaded(1);

                        // Loads the defaults and saved settings only on the first pass. Later
                        // passes keep the current values.
                        initGame();

                        needsRedraw = true;

                        break;
                    case 7:
                        if( previousState == -1 ) {
                            try {
                                Thread.sleep( 2000 );
                            }
                            catch( Exception e ) {}
                        }
                        
                        // Preselects the second choice of the music question, which turns music
                        // off.
                        menuIndex = 1;
                        
                        setupGameCommands();
                        
                        // A return skips the question and keeps the music setting it had.
                        if( previousState == -1 )
                        {
                            needsRedraw = true;
                            break;
                        }
                        
                        setState(STATE_MENU);
                        return;
                    default:
                        // Fire or -6 answers the question: the first choice turns music on, the
                        // second turns it off.
                        switch( pollKey() )
                        {
                            case -6:
                            case Canvas.FIRE:
                            case KEY_FIRE:
                                if( menuIndex == 0 )
                                {
                                    musicOn[0] = true;
                                }
                                else
                                {
                                    musicOn[0] = false;
                                }
                                
                                setState(STATE_MENU);
                                return;
                            case Canvas.UP:
                            case Canvas.LEFT:
                            case KEY_UP:
                            case KEY_LEFT:
                                menuIndex = 0;
                                needsRedraw = true;
                                break;
                            case Canvas.RIGHT:
                            case Canvas.DOWN:
                            case KEY_RIGHT:
                            case KEY_DOWN:
                                menuIndex = 1;
                                needsRedraw = true;
                                break;
                        }
                        break;
                }
                
                if( repaintDisplay && needsRedraw )
                {
                    needsRedraw = false;
                    
                    // Step 6 fills the screen black, draws image 1 and returns early. Steps 8
                    // onward draw the two-choice question.
                    switch( stateTimer )
                    {
                        case 1:
                            drawLoadingBar(g, 8, 0, true, getText(1, 2, -1, -1) );
                            break;
                        case 2:
                        case 3:
                        case 4:
                            drawLoadingBar( g, 8, 0, true, getText(1, 2, -1, -1) );
                            break;
                        case 5:
                            if( previousState == -1 )
                            {
                                g.setClip( 0, 0, screenWidth, screenHeight );
                                g.setColor( 0xFFFFFF );
                                g.fillRect( 0, 0, screenWidth, screenHeight );
                                drawSprite( g, 0, 0, 0, 0 );
                                break;
                            }
                            
                            drawLoadingBar( g, 8, 0, true, getText(1, 2, -1, -1) );
                            break;
                        case 6:
                            g.setColor( 0x000000 );
                            g.fillRect( 0, 0, screenWidth, screenHeight );
                            drawSprite(g, 1, 0, 0, 0);
                            return;
                        default:
                            drawBackground(g);
                            
                            int y = 0;
                            
                            drawButton( g, getText(5, 0, 0, -1), 2, 1, 9, 0, 0x474C45, VIEWPORT_SIZE, 14, 0, 29, true);
                            
                            // The choice rows are 14 pixels high, at y 43 and 57. The returned
                            // offset is added so each label sits centered in its row.
                            y = 43 + drawButton( g, "", 0, -1, 8, menuIndex == 0 ? 2 : 1, menuIndex == 0 ? 0xBFBFBF : 0x1D4264, VIEWPORT_SIZE, 14, 0, 43, false);
                            int x = drawTextAligned( g, getText(5, 0, 1, -1),  VIEWPORT_SIZE >> 1, y, 0, 1 );

                            if( menuIndex == 0 )
                            {
                                // Frame 5 of image 2 marks the choice just left of its centered
                                // label. The row top minus 5 lines the 25-pixel cell up with the
                                // 14-pixel row.
                                drawSprite(g, 2, x - 25, 38, 5);
                            }

                            y = 57 + drawButton( g, "", 0, -1, 8, menuIndex == 1 ? 2 : 1, menuIndex == 1 ? 0xBFBFBF : 0x1D4264, VIEWPORT_SIZE, 14, 0, 57, false);
                            x = drawTextAligned(g, getText(5, 0, 2, -1),  VIEWPORT_SIZE >> 1, y, 0, 1 );
                            
                            if( menuIndex == 1 )
                            {
                                drawSprite(g, 2, x - 25, 52, 5);
                            }
                            break;
                    }
                }
                
                break;
                
            // Main menu with five entries that cycle with the direction keys. About 100 frames
            // after entry it switches to an idle mode: every frame redraws, a key only wakes the
            // menu, and the music restarts at frame 160.
            case STATE_MENU:
                
                if( stateTimer == 1 )
                {
                    ensureImageLoaded(1);
                    ensureImageLoaded(2);
                    
                    playMusic(1);
                    menuIndex = 0;
                    needsRedraw = true;
                }
                else
                {
                    // Above 10 the counter no longer grows in drawState, so the menu counts frames
                    // here. The count runs from entering the menu, and navigating below 100 does
                    // not reset it.
                    if( stateTimer >= 10 )
                    {
                        stateTimer++;
                    }
                    
                    if( stateTimer >= 100 )
                    {
                        needsRedraw = true;
                        if( stateTimer == 160 )
                        {
                            playMusic(1);
                        }
                        
                        // In idle mode any key drops the counter back to 10, and the next key then
                        // navigates again.
                        if( pollKey() != -10000 )
                        {
                            stateTimer = 10;
                        }
                    }
                    else 
                    {
                        switch( pollKey() )
                        {
                            // -7 opens the exit confirmation.
                            case -7:
                                setState(STATE_MULTI);
                                return;
                                
                            case -6:
                            case Canvas.FIRE:
                            case KEY_FIRE:
                                // Selecting plays tune 3. Entries 0 to 4 open STATE_SINGLE,
                                // STATE_OPTIONS, STATE_GAMEOPTIONS, STATE_HELP and STATE_MULTI.
                                playMusic(3);
                                
                                switch( menuIndex )
                                {
                                    case 0:
                                        setState(STATE_SINGLE);
                                        return;
                                    case 1:
                                        setState(STATE_OPTIONS);
                                        return;
                                    case 2:
                                        setState(STATE_GAMEOPTIONS);
                                        return;
                                    case 3:
                                        setState(STATE_HELP);
                                        return;
                                    case 4:
                                        setState(STATE_MULTI);
                                        return;
                                }
                                break;
                                
                            case Canvas.UP:
                            case Canvas.LEFT:
                            case KEY_UP:
                            case KEY_LEFT:
                                playMusic(2);
                                
                                menuIndex--;
                                if( menuIndex < 0 )
                                {
                                    menuIndex = 4;
                                }
                                needsRedraw = true;
                                break;
                            case Canvas.RIGHT:
                            case Canvas.DOWN:
                            case KEY_RIGHT:
                            case KEY_DOWN:
                                playMusic(2);
                                
                                menuIndex++;
                                if( menuIndex >= 5 )
                                {
                                    menuIndex = 0;
                                }
                                needsRedraw = true;
                                break;
                        }
                    }
                }

                if( repaintDisplay && needsRedraw )
                {
                    needsRedraw = false;
                    
                    drawBackground(g);
                    
                    // Title at the top, the selected entry's label at the bottom, and a frame of
                    // image 2 for the entry in the middle.
                    drawButton(g, getText(1, 5,  -1, -1), 0, 1, 8, 0, 0x474C45, VIEWPORT_SIZE, 14, 0, 0, false);
                    
                    drawButton(g, getText(5, 1,  menuIndex + 1, -1), 0, 1, 8, 2, 0xBFBFBF, VIEWPORT_SIZE, 14, 0, 105, true);
                    
                    int highlightYOffset = 0;
                    
                    // Frame of image 2 per entry: 5, 9, 6, 7 and 8 for entries 0 to 4.
                    switch(menuIndex)
                    {
                        case 0:
                            highlightYOffset = 5;
                            break;
                            
                        case 1:
                            highlightYOffset = 9;
                            break;
                            
                        case 2:
                            highlightYOffset = 6;
                            break;
                            
                        case 3:
                            highlightYOffset = 7;
                            break;
                            
                        default:
                            highlightYOffset = 8;
                            break;
                    }
                    
                    drawSprite(g, 2, 64 - 12, 48, highlightYOffset );
                }
                
                break;

            // Two-entry menu. Entry 0 leads to STATE_SINGLESELECT and entry 1 to
            // STATE_LEVELSELECT, while -7 goes back to the main menu.
            case STATE_SINGLE:
                
                if( stateTimer == 1 )
                {
                    menuIndex = 0;
                    needsRedraw = true;
                }
                else
                {
                    switch( pollKey() )
                    {
                        case -7:
                            setState(STATE_MENU);
                            return;
                            
                        case -6:
                        case Canvas.FIRE:
                        case KEY_FIRE:
                            playMusic(3);
                            
                            switch( menuIndex )
                            {
                                case 0:
                                    setState(STATE_SINGLESELECT);
                                    return;
                                case 1:
                                    setState(STATE_LEVELSELECT);
                                    return;
                            }
                            break;
                            
                        case Canvas.UP:
                        case Canvas.LEFT:
                        case KEY_UP:
                        case KEY_LEFT:
                            playMusic(2);
                            
                            menuIndex--;
                            if( menuIndex < 0 )
                            {
                                menuIndex = 1;
                            }
                            needsRedraw = true;
                            break;
                            
                        case Canvas.RIGHT:
                        case Canvas.DOWN:
                        case KEY_RIGHT:
                        case KEY_DOWN:
                            playMusic(2);
                            
                            menuIndex++;
                            if( menuIndex >= 2 )
                            {
                                menuIndex = 0;
                            }
                            needsRedraw = true;
                            break;
                    }
                }
                
                if( repaintDisplay && needsRedraw )
                {
                    needsRedraw = false;
                    
                    drawBackground(g);
                    int y = 0;
                    
                    drawButton( g, getText(5, 2, 0, -1), 2, 1, 9, 0, 0, VIEWPORT_SIZE, 14, 0, 22, true);

                    y = 36 + drawButton( g, "", 0, -1, 8, menuIndex == 0 ? 2 : 1, menuIndex == 0 ? 0xBFBFBF : 0x1D4264, VIEWPORT_SIZE, 14, 0, 36, false);
                    int x = drawTextAligned(g, getText(5, 2, 1, -1), VIEWPORT_SIZE >> 1, y, 0, 1);
                    
                    if( menuIndex == 0 )
                    {
                        drawSprite(g, 2, x - 25, 31, 5);
                    }
                    
                    y = 50 + drawButton( g, "", 0, -1, 8, menuIndex == 1 ? 2 : 1, menuIndex == 1 ? 0xBFBFBF : 0x1D4264, VIEWPORT_SIZE, 14, 0, 50, false);
                    x = drawTextAligned(g, getText(5, 2, 2, -1), VIEWPORT_SIZE >> 1, y, 0, 1);
                    
                    if( menuIndex == 1 )
                    {
                        drawSprite(g, 2, x - 25, 45, 5);
                    }
                }
                
                break;

            // Chooses between starting at the first level and continuing. One loading-bar frame is
            // drawn on entry.
            case STATE_SINGLESELECT:
                
                switch( stateTimer )
                {
                    case 1:
                        resetBar();
                        needsRedraw = true;
                        break;
                        
                    case 2:
                        // Defaults to Continue, unless nothing has been played yet.
                        menuIndex = 1;
                        
                        // nothing to continue yet
                        if( mode == MODE_BRONZE && progress == 0 &&
                                bestScores[0] == -1 )
                        {
                            menuIndex = 0;
                        }
                        needsRedraw = true;
                        break;
                        
                    default:
                        switch( pollKey() )
                        {
                            case -7:
                                setState(STATE_SINGLE);
                                return;
                                
                            case -6:
                            case Canvas.FIRE:
                            case KEY_FIRE:
                                playMusic(3);
                                
                                if( menuIndex == 0 )
                                {
                                    setState(STATE_ROUNDSELECT);
                                    return;
                                }
                                
                                if( mode == MODE_BRONZE )
                                {
                                    // Continue plays the level after the last one completed.
                                    // progress 3 gives level 4, and progress 7 gives 8, which is
                                    // past the last level and leads to STATE_END.
                                    pendingLevel = (byte)(progress + 1);
                                }
                                else
                                {
                                    pendingLevel = (byte)(progressAlt + 1);
                                }
                                
                                levelIndex = pendingLevel;
                                
                                setState( levelIndex < 8 ? STATE_GAMEROUNDS : STATE_END );
                                return;
                                
                            case Canvas.UP:
                            case Canvas.LEFT:
                            case KEY_UP:
                            case KEY_LEFT:
                                playMusic(2);
                                
                                menuIndex--;

                                if( menuIndex < 0 )
                                {
                                    menuIndex = 1;
                                }

                                // The selection stays on entry 0 while the Continue entry is
                                // hidden.
                                if( mode == MODE_BRONZE && progress == 0 &&
                                        bestScores[0] == -1 )
                                {
                                    menuIndex = 0;
                                }
                                
                                needsRedraw = true;
                                break;
                                
                            case Canvas.RIGHT:
                            case Canvas.DOWN:
                            case KEY_RIGHT:
                            case KEY_DOWN:
                                playMusic(2);
                                
                                menuIndex++;

                                if( menuIndex > 1 )
                                {
                                    menuIndex = 0;
                                }

                                if( mode == MODE_BRONZE && progress == 0 &&
                                        bestScores[0] == -1 )
                                {
                                    menuIndex = 0;
                                }
                                needsRedraw = true;
                                break;
                        }
                        break;
                }
                
                if( repaintDisplay && needsRedraw )
                {
                    needsRedraw = false;
                    
                    switch( stateTimer )
                    {
                        case 1:
                            drawLoadingBar(g, 2, 0, true, getText(1, 2, -1, -1) );
                            break;
                            
                        default:
                            drawBackground(g);
                            int y = 0;
                            
                            drawButton( g, getText(5, 3, 0, -1), 2, 1, 9, 0, 0, VIEWPORT_SIZE, 14, 0, 29, true);

                            y = 43 + drawButton( g, "", 0, -1, 8, menuIndex == 0 ? 2 : 1, menuIndex == 0 ? 0xBFBFBF : 0x1D4264, VIEWPORT_SIZE, 14, 0, 43, false);
                             
                            drawTextAligned(g, getText(5, 3, 1, -1), 21, y, 0, -1);
                            
                            if( menuIndex == 0 )
                            {
                                drawSprite(g, 2, 0, 38, 5);
                            }
                            
                            // The Continue row is drawn only when there is something to continue.
                            if( mode == MODE_BRONZE && progress == 0 &&
                                    bestScores[0] == -1 )
                            {
                                menuIndex = 0;
                            }
                            else
                            {
                                y = 57 + drawButton( g, "", 0, -1, 8, menuIndex == 1 ? 2 : 1, menuIndex == 1 ? 0xBFBFBF : 0x1D4264, VIEWPORT_SIZE, 14, 0, 57, false);
    
                                drawTextAligned(g, getText(5, 3, 2, -1), 21, y, 0, -1);
                                
                                if( menuIndex == 1 )
                                {
                                    drawSprite(g, 2, 0, 52, 5);
                                }
                            }
                            break;
                    }
                }
                
                break;

            // Options. Entry 0 toggles music and entry 2 leaves, while the direction keys skip
            // entry 1. Both -7 and entry 2 return to the in-game menu when a level is loaded, and
            // to the main menu otherwise.
            case STATE_OPTIONS:
                
                if( stateTimer == 1 )
                {
                    needsRedraw = true;
                }
                else
                {
                    switch( pollKey() )
                    {
                        case -7:
                            if( world == null )
                            {
                                setState(STATE_MENU);
                                return;
                            }
                            setState(STATE_SINGLEMENU);
                            return;
                            
                        case -6:
                        case Canvas.FIRE:
                        case KEY_FIRE:
                            playMusic(3);
                            
                            // Actions return straight away, and the changed setting is drawn on
                            // the next frame.
                            needsRedraw = true;
                            switch( menuIndex )
                            {
                                case 0:
                                    musicOn[0] = !musicOn[0];
                                    return;
                                    
                                case 1:
                                    if( world == null )
                                    {
                                        // mode alternates between 0 and 1.
                                        mode++;
                                        mode %= 2;
                                        return;
                                    }
                                    break;
                                    
                                case 2:
                                    if( world == null )
                                    {
                                        setState(STATE_MENU);
                                        return;
                                    }
                                    setState(STATE_SINGLEMENU);
                                    break;
                            }
                            return;
                            
                        case Canvas.UP:
                        case Canvas.LEFT:
                        case KEY_UP:
                        case KEY_LEFT:
                            playMusic(2);
                            
                            menuIndex--;

                            // Moving up from entry 2 passes through 1 and lands on 0.
                            if( menuIndex == 1 )
                            {
                                menuIndex = 0;
                            }

                            if( menuIndex < 0 )
                            {
                                menuIndex = 2;
                            }
                            
                            needsRedraw = true;
                            break;
                            
                        case Canvas.RIGHT:
                        case Canvas.DOWN:
                        case KEY_RIGHT:
                        case KEY_DOWN:
                            playMusic(2);
                            
                            menuIndex++;

                            if( menuIndex > 2 )
                            {
                                menuIndex = 0;
                            }

                            // Moving down from entry 0 jumps over 1 to 2.
                            if( menuIndex == 1 )
                            {
                                menuIndex = 2;
                            }
                            
                            needsRedraw = true;
                            break;
                    }
                }
                
                if( repaintDisplay && needsRedraw )
                {
                    needsRedraw = false;
                    
                    drawBackground(g);
                    int y = 0;
                    
                    drawButton( g, getText(5, 4, 0, -1), 2, 1, 9, 0, 0, VIEWPORT_SIZE, 14, 0, 22, true);
                    
                    y = 36 + drawButton( g, "", 0, -1, 8, menuIndex == 0 ? 2 : 1, menuIndex == 0 ? 0xBFBFBF : 0x1D4264, VIEWPORT_SIZE, 14, 0, 36, false);
                    
                    drawTextAligned(g, getText(5, 4, 3, -1), 21, y, 0, -1);
                    
                    // The music value is right-aligned at the row's right edge: item 1 when music
                    // is on, item 2 when it is off.
                    drawTextAligned(g, getText(5, 4, musicOn[0] ? 1 : 2, -1), VIEWPORT_SIZE - 4, y, 2, 2);
                    
                    if( menuIndex == 0 )
                    {
                        drawSprite(g, 2, 0, 31, 5);
                    }
                    
                    y = 50 + drawButton( g, "", 0, -1, 8, menuIndex == 2 ? 2 : 1, menuIndex == 2 ? 0xBFBFBF : 0x1D4264, VIEWPORT_SIZE, 14, 0, 50, false);
                    
                    drawTextAligned(g, getText(5, 4, 7, -1), 21, y, 0, -1 );
                    
                    if( menuIndex == 2 )
                    {
                        drawSprite(g, 2, 0, 45, 5);
                    }
                }
                
                break;

            // Pages through menu entry 5, one page per key. Moving past the last page returns to
            // the screen it was opened from, via restorePreviousState.
            case STATE_GAMEOPTIONS:
                
                if( stateTimer == 1 )
                {
                    needsRedraw = true;
                }
                else
                {
                    switch( pollKey() )
                    {
                        case -7:
                            restorePreviousState();
                            return;
                            
                        case -6:
                        case Canvas.RIGHT:
                        case Canvas.DOWN:
                        case Canvas.FIRE:
                        case KEY_FIRE:
                        case KEY_RIGHT:
                        case KEY_DOWN:
                            menuIndex++;
                            // Entry 0 is the title and pages are entries 1 onward. With 4 entries,
                            // pages 0 to 2 are shown, and the press that would reach 3 leaves.
                            if( menuIndex >= Texts.encodedMenuEntries[5].length - 1 )
                            {
                                playMusic(3);
                                restorePreviousState();
                                return;
                            }
                            playMusic(2);
                            needsRedraw = true;
                            break;
                            
                        case Canvas.UP:
                        case Canvas.LEFT:
                        case KEY_UP:
                        case KEY_LEFT:
                            playMusic(2);
                            menuIndex--;
                            
                            if( menuIndex < 0 )
                            {
                                menuIndex = 0;
                            }
                            needsRedraw = true;
                            break;
                    }
                }
                
                if( repaintDisplay && needsRedraw )
                {
                    needsRedraw = false;
                    
                    drawBackground(g);
                    
                    drawButton( g, getText(5, 5, 0, -1), 0, 1, 8, 0, 0, VIEWPORT_SIZE, 14, 0, 0, true);
                    
                    drawPanel(g, 15, 113, 0, VIEWPORT_SIZE - 1);
                    
                    // A page may hold several paragraphs, each with its own leading gap.
                    String t = getText(5, 5, menuIndex + 1, -1);
                    int i = t.indexOf("&");
                    
                    if( i == -1 )
                    {
                        drawWrappedText(g, t, 20, 29, VIEWPORT_SIZE, 2, 1);
                    }
                    else
                    {
                        // each part is "<gap>%<text>&"
                        int y = 29;
                        do
                        {
                            int idx = t.indexOf("&");
                            
                            if( idx == -1 )
                            {
                                break;
                            }
                            
                            // The number before % is added to y before the text is drawn.
                            // "4%AB&10%CD&" draws AB at 33 and CD 10 pixels below where AB ended.
                            // Any text after the last & is not drawn.
                            y += Integer.parseInt(t.substring(0, t.indexOf("%")));
                            
                            y = drawWrappedText(g, t.substring(t.indexOf("%") + 1, idx), 20, y, VIEWPORT_SIZE, 2, 1);
                            
                            t = t.substring(idx + 1, t.length());
                        }
                        while( true );
                    }
                }
                
                break;

            // Help pages from menu entry 6, stepped like the game options pages. Leaving goes to
            // STATE_MENU.
            case STATE_HELP:
                
                if( stateTimer == 1 )
                {
                    needsRedraw = true;
                }
                else
                {
                    switch( pollKey() )
                    {
                        case -7:
                            setState(STATE_MENU);
                            return;
                            
                        case -6:
                        case Canvas.RIGHT:
                        case Canvas.DOWN:
                        case Canvas.FIRE:
                        case KEY_FIRE:
                        case KEY_RIGHT:
                        case KEY_DOWN:
                            playMusic(2);
                            menuIndex++;
                            if( menuIndex >= Texts.encodedMenuEntries[6].length - 1 )
                            {
                                playMusic(3);
                                setState(STATE_MENU);
                                return;
                            }
                            playMusic(2);
                            needsRedraw = true;
                            break;
                            
                        case Canvas.UP:
                        case Canvas.LEFT:
                        case KEY_UP:
                        case KEY_LEFT:
                            playMusic(2);
                            menuIndex--;
                            
                            if( menuIndex < 0 )
                            {
                                menuIndex = 0;
                            }
                            needsRedraw = true;
                            break;
                    }
                }

                if( repaintDisplay && needsRedraw )
                {
                    needsRedraw = false;
                    
                    drawBackground(g);
                    
                    drawButton( g, getText(5, 6, 0, -1), 0, 1, 8, 0, 0, VIEWPORT_SIZE, 14, 0, 0, true);
                    
                    drawPanel(g, 15, 113, 0, VIEWPORT_SIZE - 1);
                    
                    drawWrappedText(g, getText(5, 6, menuIndex + 1, -1), 20, 29, VIEWPORT_SIZE, 2, 1);
                }
                
                break;

            // Two-choice screen. Entry 0 leads to STATE_QUIT, while entry 1 or -7 returns to the
            // previous state.
            case STATE_MULTI:
                
                if( stateTimer == 1 )
                {
                    needsRedraw = true;
                    // Drops keys queued before the screen opened, such as the one that opened it.
                    clearKeys();
                }
                else
                {
                    switch( pollKey() )
                    {
                        case -7:
                            restorePreviousState();
                            if( world != null )
                            {
                                // Back in a level, stateTimer 3 becomes 4 on the next frame, so
                                // steps keyed to 1 and 2 do not run again. STATE_DIALOG, for
                                // example, comes back with its menu already shown.
                                stateTimer = 3;
                            }
                            return;
                            
                        case -6:
                        case Canvas.FIRE:
                        case KEY_FIRE:
                            playMusic(3);
                            
                            if( menuIndex == 0 )
                            {
                                setState(STATE_QUIT);
                                return;
                            }
                            
                            restorePreviousState();
                            if( world != null )
                            {
                                stateTimer = 3;
                            }
                            return;
                            
                        case Canvas.UP:
                        case Canvas.LEFT:
                        case KEY_UP:
                        case KEY_LEFT:
                            playMusic(2);
                            menuIndex = 0;
                            needsRedraw = true;
                            break;
                            
                        case Canvas.RIGHT:
                        case Canvas.DOWN:
                        case KEY_RIGHT:
                        case KEY_DOWN:
                            playMusic(2);
                            menuIndex = 1;
                            needsRedraw = true;
                            break;
                    }
                }
                
                if( repaintDisplay && needsRedraw )
                {
                    needsRedraw = false;
                    
                    drawBackground(g);
                    int y = 0;
                    
                    drawButton( g, getText(5, 7, 0, -1), 2, 1, 9, 0, 0x474C45, VIEWPORT_SIZE, 14, 0, 29, true);
                    
                    y = 43 + drawButton( g, "", 0, -1, 8, menuIndex == 0 ? 2 : 1, menuIndex == 0 ? 0xBFBFBF : 0x1D4264, VIEWPORT_SIZE, 14, 0, 43, false);
                    int x = drawTextAligned( g, getText(5, 7, 1, -1), VIEWPORT_SIZE >> 1, y, 0, 1 );

                    if( menuIndex == 0 )
                    {
                        drawSprite(g, 2, x - 25, 38, 5);
                    }

                    y = 57 + drawButton( g, "", 0, -1, 8, menuIndex == 1 ? 2 : 1, menuIndex == 1 ? 0xBFBFBF : 0x1D4264, VIEWPORT_SIZE, 14, 0, 57, false);
                    x = drawTextAligned( g, getText(5, 7, 2, -1), VIEWPORT_SIZE >> 1, y, 0, 1 );
                    
                    if( menuIndex == 1 )
                    {
                        drawSprite(g, 2, x - 25, 52, 5);
                    }
                }
                
                break;

            // Shows one loading-bar frame, then releases everything and sets STATE_EXIT, which
            // ends the run loop.
            case STATE_QUIT:
                
                switch( stateTimer )
                {
                    case 1:
                        resetBar();
                        needsRedraw = true;
                        
                        if( repaintDisplay && needsRedraw )
                        {
                            needsRedraw = false;
                            drawLoadingBar(g, 3, 0, true, getText(1, 4, -1, -1) );
                        }
                        return;
                        
                    default:
                        unloadAll();
                        setState(STATE_EXIT);
                        return;
                }

            // In-game menu showing one entry at a time from menu entry 9. Resuming goes back to
            // STATE_GAME with only the single command installed. Entry 3 returns through the
            // startup state, which releases the level and saves the records.
            case STATE_SINGLEMENU:
                
                if( stateTimer == 1 )
                {
                    clearKeys();
                    setupGameCommands();
                }

                switch( pollKey() )
                {
                    case -6:
                    case Canvas.FIRE:
                    case KEY_FIRE:
                        playMusic(3);
                        
                        switch( menuIndex )
                        {
                            case 0:
                                needsRedraw = true;
                                setupSingleCommand();
                                clearKeys();
                                setState(STATE_GAME);
                                return;
                                
                            case 1:
                                setState(STATE_OPTIONS);
                                return;
                                
                            case 2:
                                setState(STATE_GAMEOPTIONS);
                                return;
                                
                            case 3:
                                setState(STATE_SECURITYCODE);
                                return;
                                
                            case 4:
                                setState(STATE_MULTI);
                                return;
                        }
                        break;
                        
                    case Canvas.UP:
                    case Canvas.LEFT:
                    case KEY_UP:
                    case KEY_LEFT:
                        needsRedraw = true;
                        
                        menuIndex--;
                        if( menuIndex < 0 )
                        {
                            // Wraps to the last item of menu entry 9.
                            menuIndex = (byte)(Texts.encodedMenuEntries[9].length - 1);
                        }
                        
                        playMusic(2);
                        break;
                        
                    case Canvas.RIGHT:
                    case Canvas.DOWN:
                    case KEY_RIGHT:
                    case KEY_DOWN:
                        needsRedraw = true;
                        
                        menuIndex++;
                        if( menuIndex >= Texts.encodedMenuEntries[9].length )
                        {
                            menuIndex = 0;
                        }
                        
                        playMusic(2);
                        break;
                }

                if( repaintDisplay && needsRedraw )
                {
                    needsRedraw = false;
                    
                    drawBackground(g);
                    
                    drawButton( g, getText(5, 9, menuIndex, -1), 0, 1, 8, 0, 0x474C45, VIEWPORT_SIZE, 14, 0, 58, true);
                }

                break;

            // Pages of menu entry 10 shown before a new game. After the last page, the run
            // restarts at level 0 with progress cleared.
            case STATE_ROUNDSELECT:

                switch( pollKey() )
                {
                    case -7:
                        setState(STATE_SINGLE);
                        return;

                    case -6:
                    case Canvas.FIRE:
                    case KEY_FIRE:
                        playMusic(3);
                        
                        menuIndex++;
                        if( menuIndex >= Texts.encodedMenuEntries[10].length - 1 )
                        {
                            levelIndex = 0;
                            // pendingLevel 0 marks a campaign run, so winning advances progress.
                            pendingLevel = 0;
                            
                            if( mode == MODE_BRONZE )
                            {
                                progress = 0;
                            }
                            else
                            {
                                progressAlt = 0;
                            }
                            
                            setState(STATE_GAMEROUNDS);
                            return;
                        }
                        
                        needsRedraw = true;
                        break;
                }

                if( repaintDisplay && needsRedraw )
                {
                    needsRedraw = false;
                    
                    drawBackground(g);
                    
                    drawButton( g, getText(5, 10, 0, -1), 0, 1, 8, 0, 0, VIEWPORT_SIZE, 14, 0, 0, true);
                    
                    drawPanel(g, 25, 103, 0, VIEWPORT_SIZE - 1);

                    String t = getText(5, 10, menuIndex + 1, -1);

                    int i = t.indexOf("&");
                    
                    if( i == -1 )
                    {
                        drawWrappedText(g, t, 20, 36, VIEWPORT_SIZE, 2, 1);
                    }
                    else
                    {
                        // each part is "<gap>%<text>&"
                        int y = 36;
                        do
                        {
                            int idx = t.indexOf("&");
                            
                            if( idx == -1 )
                            {
                                break;
                            }
                            
                            y += Integer.parseInt(t.substring(0, t.indexOf("%")));
                            
                            y = drawWrappedText(g, t.substring(t.indexOf("%") + 1, idx), 20, y, VIEWPORT_SIZE, 2, 1);
                            
                            t = t.substring(idx + 1, t.length());
                        }
                        while( true );
                    }
                }

                break;

            // Browses the eight levels with left and right. A level with a stored score can be
            // replayed with pendingLevel -1, so the result does not advance progress.
            case STATE_LEVELSELECT:
                
                switch( pollKey() )
                {
                    case -7:
                        setState(STATE_SINGLE);
                        return;
                        
                    case -6:
                    case Canvas.FIRE:
                    case KEY_FIRE:
                        if( mode == MODE_BRONZE )
                        {
                            if( bestScores[menuIndex] != -1 )
                            {
                                playMusic(3);
                                levelIndex = menuIndex;
                                pendingLevel = -1;
                                setState(STATE_GAMEROUNDS);
                                return;
                            }
                            break;
                        }
                        
                        if( altBestScores[menuIndex] != -1 )
                        {
                            playMusic(3);
                            levelIndex = menuIndex;
                            pendingLevel = -1;
                            setState(STATE_GAMEROUNDS);
                            return;
                        }
                        break;
                        
                    case Canvas.LEFT:
                    case KEY_LEFT:
                        playMusic(2);
                        menuIndex--;
                        if( menuIndex < 0 )
                        {
                            menuIndex = 7;
                        }
                        needsRedraw = true;
                        break;
                        
                    case Canvas.RIGHT:
                    case KEY_RIGHT:
                        playMusic(2);
                        menuIndex++;
                        if( menuIndex >= 8 )
                        {
                            menuIndex = 0;
                        }
                        needsRedraw = true;
                        break;
                }
                
                if( repaintDisplay && needsRedraw )
                {
                    needsRedraw = false;
                    
                    drawBackground(g);
                    
                    drawButton( g, getText(5, 11, 0, -1), 0, 1, 8, 0, 0, VIEWPORT_SIZE, 14, 0, 0, true);
                    
                    drawPanel(g, 14, 114, 0, VIEWPORT_SIZE - 1);
                    
                    // Shows the level name from the notice texts, then the best score, time and
                    // rank, or a locked message for a level never completed.
                    String t = getText(2, menuIndex, -1, -1);
                    drawTextAligned(g, t, VIEWPORT_SIZE >> 1, 36, 2, 1);
                    
                    if( mode == MODE_BRONZE )
                    {
                        if( bestScores[menuIndex] != -1 )
                        {
                            // The score is shown as a percentage out of 100.
                            drawTextAligned(g, getText(5, 11, 1, -1) + " " + bestScores[menuIndex] + " " + getText(1, 6, 1, -1) + " " + 100, VIEWPORT_SIZE >> 1, 88, 0, 1);
                            drawTextAligned(g, getText(5, 11, 2, -1) + " " + bestTimes[menuIndex] + " " + getText(1, 7, 1, -1), VIEWPORT_SIZE >> 1, 100, 0, 1);
                            drawTextAligned(g, getText(5, 11, 4, -1) + " " + getRankText(bestScores[menuIndex], bestTimes[menuIndex]), VIEWPORT_SIZE >> 1, 112, 0, 1);
                            return;
                        }
                        drawTextAligned(g, getText(1, 0, -1, -1), VIEWPORT_SIZE >> 1, 72, 0, 1);
                        return;
                    }
                    
                    if( altBestScores[menuIndex] != -1 )
                    {
                        drawTextAligned(g, getText(5, 11, 1, -1) + " " + altBestScores[menuIndex] + " " + getText(1, 6, 1, -1) + " " + 100, VIEWPORT_SIZE >> 1, 88, 0, 1);
                        drawTextAligned(g, getText(5, 11, 2, -1) + " " + altBestTimes[menuIndex] + " " + getText(1, 7, 1, -1), VIEWPORT_SIZE >> 1, 100, 0, 1);
                        drawTextAligned(g, getText(5, 11, 4, -1) + " " + getRankText(altBestScores[menuIndex], altBestTimes[menuIndex]), VIEWPORT_SIZE >> 1, 112, 0, 1);
                        return;
                    }
                    drawTextAligned(g, getText(1, 0, -1, -1), VIEWPORT_SIZE >> 1, 72, 0, 1);
                    return;
                }
                
                break;

            // Runs the world while its stage is 0, keeping stateTimer at 0 so the intro panel's
            // entry step runs once the stage changes. The panel then shows the level text until
            // fire starts the level music and STATE_GAME.
            case STATE_PLAYFULL:
                
                if( world.stage == 0 )
                {
                    world.update();
                    world.render(g);
                    stateTimer = 0;
                    return;
                }
                
                switch( stateTimer )
                {
                    case 1:
                        needsRedraw = true;
                        clearKeys();
                        menuIndex = 0;
                        break;
                        
                    default:
                        switch( pollKey() )
                        {
                            case -6:
                            case Canvas.FIRE:
                            case KEY_FIRE:
                                elapsedTime = 0;
                                setupSingleCommand();
                                
                                // Levels share tunes in pairs: 0 and 1 use 4, 2 and 3 use 5, 4 and
                                // 5 use 6, and 6 and 7 use 7.
                                switch( levelIndex )
                                {
                                    case LEVEL_CAEN:
                                    case LEVEL_SAINTLO:
                                        playMusic(4);
                                        break;
                                    case LEVEL_ISIGNY:
                                    case LEVEL_ISOLE:
                                        playMusic(5);
                                        break;
                                    case LEVEL_SANLO:
                                    case LEVEL_AVRANCHES:
                                        playMusic(6);
                                        break;
                                    case LEVEL_COUTANCES:
                                    case LEVEL_BELGIUM:
                                        playMusic(7);
                                        break;
                                }
                                
                                setState(STATE_GAME);
                                clearKeys();
                                return;
                        }
                        break;
                }
                
                if( repaintDisplay && needsRedraw )
                {
                    needsRedraw = false;
                    
                    drawPanel(g, 51, 77, 0, VIEWPORT_SIZE - 1);
                    
                    drawWrappedText(g, getText(2, levelIndex, -1, -1), 20, 60, VIEWPORT_SIZE, 2, 1);
                }
                
                break;

            // Loads a level over steps 1 to 9, one per frame, drawing the bar and the level name
            // after each; 9 bar steps give 12 pixels per step. Record rewriting is split over
            // steps 3, 6 and 7, in the same group order as the startup state.
            case STATE_GAMEROUNDS:
                
                switch( stateTimer )
                {
                    case 1 :
                        resetBar();
                        needsRedraw = true;
                        break;
                        
                    case 2:
                        // Frees the menu images first so the level images fit. unloadLevel(false)
                        // keeps the images shared between levels.
                        unloadMenuImages();
                        unloadLevel( false );
                        unloadImage(2);
                        
                        // Levels share an image and world id in pairs: 0 and 1 use 13, 2 and 3 use
                        // 14, 4 and 5 use 15, and 6 and 7 use 16.
                        switch( levelIndex )
                        {
                            case LEVEL_CAEN:
                            case LEVEL_SAINTLO:
                                ensureImageLoaded( 13 );
                                world = new cWorld( 13 );
                                break;
                            case LEVEL_ISIGNY:
                            case LEVEL_ISOLE:
                                ensureImageLoaded( 14 );
                                world = new cWorld( 14 );
                                break;
                            case LEVEL_SANLO:
                            case LEVEL_AVRANCHES:
                                ensureImageLoaded( 15 );
                                world = new cWorld( 15 );
                                break;
                            case LEVEL_COUTANCES:
                            case LEVEL_BELGIUM:
                                ensureImageLoaded( 16 );
                                world = new cWorld( 16 );
                                break;
                        }
                        
                        needsRedraw = true;
                        break;
                        
                    case 3:
                        saveRecords( 0 );
                        saveRecords( 1 );
                        saveRecords( 2 );
                        
                        ensureImageLoaded( 3 );
                        ensureImageLoaded(17);
                        ensureImageLoaded(27);
                        ensureImageLoaded(30);
                        ensureImageLoaded(35);

                        needsRedraw = true;
                        break;
                        
                    case 4:
                        // Level files are numbered from 1, so level 0 reads "/res/w1.bin".
                        world.loadLevel( "/res/w" + (levelIndex + 1) + ".bin" );
                        
                        needsRedraw = true;
                        break;
            
                    case 5:
                        // New tables are allocated before loadStages fills them, replacing any
                        // tables kept from the previous level.
                        frameCounts = new byte[28][];
                        frameSizes = new byte[28][][][];
                        frameOffsets = new short[28][][][];
            
                        world.loadStages( "/res/me" + (levelIndex + 1) + ".bin" );
                        
                        needsRedraw = true;
                        break;
                        
                    case 6:
                        saveRecords( 3 );
                        saveRecords( 4 );
            
                        // Images 18 to 24 are loaded only for the animation slots 2 to 8 that the
                        // stage data filled.
                        if( frameCounts[2] != null )
                        {
                            ensureImageLoaded( 18 );
                        }
                        
                        if( frameCounts[3] != null )
                        {
                            ensureImageLoaded( 19 );
                        }
            
                        if( frameCounts[4] != null )
                        {
                            ensureImageLoaded( 20 );
                        }
                        
                        if( frameCounts[5] != null )
                        {
                            ensureImageLoaded( 21 );
                        }
                        
                        needsRedraw = true;
                        break;
            
                    case 7:
                        saveRecords( 5 );
                        saveRecords( 6 );
            
                        if( frameCounts[6] != null )
                        {
                            ensureImageLoaded( 22 );
                        }
                        
                        if( frameCounts[7] != null )
                        {
                            ensureImageLoaded( 23 );
                        }
                        
                        if( frameCounts[8] != null )
                        {
                            ensureImageLoaded( 24 );
                        }
                        
                        needsRedraw = true;
                        break;
                        
                    case 8:
                        if( frameCounts[18] != null || frameCounts[19] != null || frameCounts[20] != null || frameCounts[20] != null )
                        {
                            ensureImageLoaded( 26 );
                        }
                        
                        // Image 25 loads when any of animation slots 9 to 17 is filled.
                        if( frameCounts[9] != null || frameCounts[10] != null || frameCounts[11] != null || frameCounts[12] != null || frameCounts[13] != null || frameCounts[14] != null || frameCounts[15] != null || frameCounts[16] != null || frameCounts[17] != null )
                        {
                            ensureImageLoaded( 25 );
                        }
                        
                        needsRedraw = true;
                        break;
                        
                    case 9:
                        ensureImageLoaded( 33 );
                        ensureImageLoaded( 34 );

                        // The camera starts on the player, and savedCamera holds the same point.
                        camera = new Point2D( world.player.pos );

                        savedCamera = new Point2D( camera );

                        clearKeys();

                        // The following frames run STATE_PLAYFULL.
                        setState(STATE_PLAYFULL);
                        
                        needsRedraw = true;
                        break;
                }

                if( repaintDisplay && needsRedraw )
                {
                    needsRedraw = false;
                    
                    drawLoadingBar(g, 9, 0, true, getText(1, 2, -1, -1) );
                    
                    drawTextAligned(g, getText(2, levelIndex, -1, -1), VIEWPORT_SIZE >> 1, 24, 2, 1);
                }

                break;
            
            // Plays a level. Holding -6 opens the in-game menu. Otherwise each frame adds the
            // frame time, updates the world and draws it, without checking needsRedraw.
            case STATE_GAME:
                
                if( lastKey == -6 )
                {
                    clearKeys();
                    playMusic(3);
                    setState(STATE_SINGLEMENU);
                    return;
                }
                
                elapsedTime += frameTime;
                
                byte ret;
                
                ret = world.update();
                
                // Result 1 steps the stage back and then falls into result 2. Both open
                // STATE_DIALOG, and the world is still drawn this frame.
                switch( ret )
                {
                    case 1:
                        world.stage--;
                        
                    case 2:
                        setState(STATE_DIALOG);
                        break;
                }

                world.render(g);

                return;
            
            // End-of-level screen. When player.curAnim is not -1, it plays tune 12 and goes to
            // STATE_GAMEWIN. Otherwise it plays tune 13, waits for fire, then offers a retry, a
            // return through the startup state, or the exit confirmation.
            case STATE_DIALOG:
                
                switch( stateTimer )
                {
                    case 1:
                        if( world.player.curAnim != -1 )
                        {
                            playMusic(12);
                        }
                        else
                        {
                            playMusic(13);
                        }
                        
                        if( world.player.curAnim != -1 )
                        {
                            setState(STATE_GAMEWIN);
                            clearKeys();
                            return;
                        }
                        
                        clearKeys();
                        needsRedraw = true;
                        break;
                        
                    default:
                        if( world.player.curAnim != -1 )
                        {
                            switch( pollKey() )
                            {
                                case -6:
                                case Canvas.FIRE:
                                case KEY_FIRE:
                                    menuIndex++;
                                    if( menuIndex >= dialogTexts[1].length )
                                    {
                                        setState(STATE_GAMEWIN);
                                        clearKeys();
                                        return;
                                    }
                                    
                                    needsRedraw = true;
                                    break;
                            }
                            break;
                        }

                        // wait for a key before showing the menu
                        if( stateTimer == 2 )
                        {
                            // Setting stateTimer to 1 makes drawState bring it back to 2 on the
                            // next frame, so the screen waits here until fire sets it to 3.
                            stateTimer = 1;

                            switch( pollKey() )
                            {
                                case -6:
                                case Canvas.FIRE:
                                case KEY_FIRE:
                                    stateTimer = 3;
                                    needsRedraw = true;
                                    break;
                            }

                            break;
                        }

                        switch( pollKey() )
                        {
                            case -6:
                            case Canvas.FIRE:
                            case KEY_FIRE:
                                playMusic(3);
                                
                                needsRedraw = true;

                                switch( menuIndex )
                                {
                                    case 0:
                                        // Retry reloads the same levelIndex through
                                        // STATE_GAMEROUNDS.
                                        setState(STATE_GAMEROUNDS);
                                        return;

                                    case 1:
                                        setState(STATE_SECURITYCODE);
                                        return;
                                    
                                    case 2:
                                        setState(STATE_MULTI);
                                        break;
                                }

                                return;
                                
                            case Canvas.UP:
                            case Canvas.LEFT:
                            case KEY_UP:
                            case KEY_LEFT:
                                playMusic(2);
                                menuIndex--;

                                if( menuIndex < 0 )
                                {
                                    menuIndex = 2;
                                }
                                
                                needsRedraw = true;
                                break;

                            case Canvas.RIGHT:
                            case Canvas.DOWN:
                            case KEY_RIGHT:
                            case KEY_DOWN:
                                playMusic(2);
                                
                                menuIndex++;

                                if( menuIndex > 2 )
                                {
                                    menuIndex = 0;
                                }
                                
                                needsRedraw = true;
                                break;
                        }

                        break;
                }

                if( repaintDisplay && needsRedraw )
                {
                    needsRedraw = false;
                    
                    world.render(g);
                    
                    if( world.player.curAnim != -1 )
                    {
                        drawButton(g, getText(5, 15, 0, -1), 0, 1, 8, 0, 0, VIEWPORT_SIZE, 14, 0, 0, false);
                        
                        drawPanel(g, 51, 77, 0, VIEWPORT_SIZE - 1);
                        
                        drawWrappedText(g, dialogTexts[1][menuIndex], 20, 60, VIEWPORT_SIZE, 2, 1);
                        
                        return;
                    }
                    
                    drawButton(g, getText(5, 15, 1, -1), 0, 1, 8, 0, 0, VIEWPORT_SIZE, 14, 0, 0, false);
                    
                    // The three-choice menu appears once fire has moved stateTimer past 2.
                    if( stateTimer > 2 )
                    {
                        int y = 0;
                        
                        drawButton( g, getText(5, 15, 2, -1), 2, 1, 9, 0, 0, VIEWPORT_SIZE, 14, 0, 22, true);
                        
                        y = 36 + drawButton( g, "", 0, -1, 8, menuIndex == 0 ? 2 : 1, menuIndex == 0 ? 0xBFBFBF : 0x1D4264, VIEWPORT_SIZE, 14, 0, 36, false);
                        
                        drawTextAligned(g, getText(5, 15, 3, -1), 21, y, 0, -1);
                        
                        if( menuIndex == 0 )
                        {
                            drawSprite(g, 2, 0, 31, 5);
                        }
                        
                        y = 50 + drawButton( g, "", 0, -1, 8, menuIndex == 1 ? 2 : 1, menuIndex == 1 ? 0xBFBFBF : 0x1D4264, VIEWPORT_SIZE, 14, 0, 50, false);
                        
                        drawTextAligned(g, getText(5, 15, 4, -1), 21, y, 0, -1);
                        
                        if( menuIndex == 1 )
                        {
                            drawSprite(g, 2, 0, 45, 5);
                        }
                        
                        y = 64 + drawButton( g, "", 0, -1, 8, menuIndex == 2 ? 2 : 1, menuIndex == 2 ? 0xBFBFBF : 0x1D4264, VIEWPORT_SIZE, 14, 0, 64, false);
                        
                        drawTextAligned(g, getText(5, 15, 5, -1), 21, y, 0, -1);
                        
                        if( menuIndex == 2 )
                        {
                            drawSprite(g, 2, 0, 59, 5);
                        }
                    }
                }

                break;
            
            // Records the result on the first frame, then waits for fire. A replay goes back
            // through the startup state, and a campaign run moves to the next level, or to
            // STATE_END after the last.
            case STATE_GAMEWIN:
                
                switch( stateTimer )
                {
                    case 1:
                        if( mode == MODE_BRONZE )
                        {
                            if( pendingLevel != -1 )
                            {
                                progress = pendingLevel;
                            }

                            // Hits become a percentage of shots, so 45 of 60 gives 75. A
                            // shotsFired of zero throws out to paint, which prints the exception.
                            // The next frame goes on to waiting for a key with the stored results
                            // unchanged.
                            world.hits =
                                (short)( ( ( world.hits ) * 100 ) / world.shotsFired );
                            // A higher percentage replaces the stored best.
                            if( world.hits > bestScores[levelIndex] )
                            {
                                bestScores[levelIndex] = world.hits;
                            }
                            
                            // Milliseconds become seconds, so 83456 gives 83, which the result
                            // screen also shows.
                            elapsedTime /= 1000;
                            
                            if( elapsedTime < bestTimes[levelIndex] )
                            {
                                bestTimes[levelIndex] = (short)elapsedTime;
                            }
                        }
                        else
                        {
                            if( pendingLevel != -1 )
                            {
                                progressAlt = pendingLevel;
                            }

                            world.hits =
                                (short)( ( ( world.hits ) * 100 ) / world.shotsFired );
                            if( world.hits < altBestScores[levelIndex] )
                            {
                                altBestScores[levelIndex] = world.hits;
                            }
                            
                            elapsedTime /= 1000;
                            
                            if( elapsedTime < altBestTimes[levelIndex] )
                            {
                                altBestTimes[levelIndex] = (short)elapsedTime;
                            }
                        }
                        break;
                        
                    default:
                        switch( pollKey() )
                        {
                            case -6:
                            case Canvas.FIRE:
                            case KEY_FIRE:
                                playMusic(3);
                                
                                if( pendingLevel == -1 )
                                {
                                    setState(STATE_SECURITYCODE);
                                    return;
                                }

                                // pendingLevel counts the campaign forward. Winning level 7 gives
                                // 8, which is past the last level.
                                pendingLevel++;

                                levelIndex = pendingLevel;

                                if( levelIndex < 8  )
                                {
                                    setState(STATE_GAMEROUNDS);
                                    return;
                                }
                                
                                setState(STATE_END);
                                return;
                        }
                        break;
                }
                
                if( repaintDisplay && needsRedraw )
                {
                    needsRedraw = false;
        
                    world.render(g);
                    
                    drawButton(g, getText(5, 16, 0, -1), 2, 1, 9, 0, 0, VIEWPORT_SIZE, 14, 0, 22, false);
                    
                    // The rows show the percentage out of 100, the time in seconds, and the rank
                    // label for that percentage.
                    drawButton(g, getText(5, 16, 1, -1) + " " + world.hits + " " + getText(1, 6, 1, -1) + " " + 100, 2, 1, 8, 2, 0xBFBFBF, VIEWPORT_SIZE, 14, 0, 36, false);
                    
                    drawButton(g, getText(5, 16, 2, -1) + " " + elapsedTime + " " + getText(1, 7, 1, -1), 2, 1, 8, 2, 0xBFBFBF, VIEWPORT_SIZE, 14, 0, 50, false);
                    
                    drawButton(g, getText(5, 16, 3, -1) + " " + getRankText(world.hits, elapsedTime), 2, 1, 8, 2, 0xBFBFBF, VIEWPORT_SIZE, 14, 0, 64, false);
                }

                break;
            
            // Final pages from menu entry 17, stepped like the other paged screens. Leaving goes
            // through the startup state, which saves the records.
            case STATE_END:

                if( stateTimer == 1 )
                {
                    needsRedraw = true;
                }
                else
                {
                    switch( pollKey() )
                    {
                        case -6:
                        case Canvas.RIGHT:
                        case Canvas.DOWN:
                        case Canvas.FIRE:
                        case KEY_FIRE:
                        case KEY_RIGHT:
                        case KEY_DOWN:
                            menuIndex++;
                            // Reaching the item after the last page leaves.
                            if( menuIndex >= Texts.encodedMenuEntries[17].length - 1 )
                            {
                                playMusic(3);
                                setState(STATE_SECURITYCODE);
                                return;
                            }
                            playMusic(2);
                            needsRedraw = true;
                            break;
                            
                        case Canvas.UP:
                        case Canvas.LEFT:
                        case KEY_UP:
                        case KEY_LEFT:
                            playMusic(2);
                            menuIndex--;
                            
                            if( menuIndex < 0 )
                            {
                                menuIndex = 0;
                            }
                            needsRedraw = true;
                            break;
                    }
                }

                if( repaintDisplay && needsRedraw )
                {
                    needsRedraw = false;
                    
                    drawBackground(g);
                    
                    drawButton( g, getText(5, 17, 0, -1), 0, 1, 8, 0, 0, VIEWPORT_SIZE, 14, 0, 0, true);
                    
                    drawPanel(g, 15, 113, 0, VIEWPORT_SIZE - 1);
                    
                    String t = getText(5, 17, menuIndex + 1, -1);
                    int i = t.indexOf("&");
                    
                    if( i == -1 )
                    {
                        drawWrappedText(g, t, 20, 29, VIEWPORT_SIZE, 2, 1);
                    }
                    else
                    {
                        // each part is "<gap>%<text>&"
                        int y = 29;
                        do
                        {
                            int idx = t.indexOf("&");
                            
                            if( idx == -1 )
                            {
                                break;
                            }
                            
                            y += Integer.parseInt(t.substring(0, t.indexOf("%")));
                            
                            y = drawWrappedText(g, t.substring(t.indexOf("%") + 1, idx), 20, y, VIEWPORT_SIZE, 2, 1);
                            
                            t = t.substring(idx + 1, t.length());
                        }
                        while( true );
                    }
                }

                break;
        }
    }

    /**
     * Replaces the midlet's commands with an OK command labeled getText(0, 0) and a BACK command
     * labeled getText(0, 1). The old commands are removed from the screen first, so each call
     * leaves one pair.
     */
    static final void setupGameCommands()
        throws Exception
    {
        if( midlet.leftCommand != null )
        {
            midlet.removeCommand2( midlet.leftCommand );
        }
        if( midlet.rightCommand != null )
        {
            midlet.removeCommand2( midlet.rightCommand );
        }

        try {
            if( midlet.leftCommand != null ) {
                midlet.leftCommand = null;
            }
            
            if( midlet.rightCommand != null ) {
                midlet.rightCommand = null;
            }
           
            System.gc();
        }
        catch( Exception e ) {}
        
        midlet.leftCommand =
                new Command( cGame.getText(0, 0, -1, -1), Command.OK, 1 );
        midlet.rightCommand =
                new Command( cGame.getText(0, 1, -1, -1), Command.BACK, 2 );
        
        midlet.addCommand2( midlet.leftCommand );
        midlet.addCommand2( midlet.rightCommand );
    }
    
    /**
     * Like setupGameCommands, but installs only the OK command labeled getText(0, 2). It is used
     * when a level starts or resumes.
     */
    static final void setupSingleCommand()
        throws Exception
    {
        if( midlet.leftCommand != null )
        {
            midlet.removeCommand2( midlet.leftCommand );
        }
        if( midlet.rightCommand != null )
        {
            midlet.removeCommand2( midlet.rightCommand );
        }

        try {
            if( midlet.leftCommand != null ) {
                midlet.leftCommand = null;
            }
            
            if( midlet.rightCommand != null ) {
                midlet.rightCommand = null;
            }
           
            System.gc();
        }
        catch( Exception e ) {}

        midlet.leftCommand =
                new Command( cGame.getText(0, 2, -1, -1), Command.OK, 1 );
        midlet.addCommand2( midlet.leftCommand );
    }
}
