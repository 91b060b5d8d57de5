/*
 * MIDlet that creates the cGame canvas once, runs it on its own thread and turns the two soft-key
 * commands into key codes queued in cGame's static fields. A pause during play switches the game
 * to its menu state and clears keys instead of calling notifyPaused. A later startApp reuses the
 * same canvas and forces a redraw.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Normandia extends MIDlet implements CommandListener
{
    
    /**
     * Stays null until the first startApp, so being non-null marks a resume rather than a first
     * launch.
     */
    private cGame g = null;
    
    // Commands
    public Command leftCommand = null;
    public Command rightCommand = null;
    
    public final void destroyApp(boolean unconditional)
    {
        try
        {
            Display.getDisplay(this).setCurrent( null );
            notifyDestroyed();
        }
        catch( Exception e )
        { }
        
    }
    
    protected final void pauseApp()
    {
        try
        {
            // 14: game running
            if( cGame.state == cGame.STATE_GAME )
            {
                cGame.needsRedraw = true;
                cGame.setupGameCommands();
                // 9: paused
                cGame.setState( cGame.STATE_SINGLEMENU );
                
                // clear keys
                cGame.clearKeys();
                // Returning here skips notifyPaused, so the MIDlet stays active with the menu
                // showing.
                return;
            }
        }
        catch( Exception e )
        { }
        
        notifyPaused();
    }
    
    protected final void startApp()
    {
        if( g == null )
        {
            g = new cGame( this );
            Display.getDisplay(this).setCurrent( g );
            
            try
            {
                // Passing g to Thread means cGame implements Runnable, so the game loop runs off
                // the system callback thread.
                Thread t = new Thread(g);
                
                t.start();
            }
            catch( Error e)
            {
                destroyApp(false);
                notifyDestroyed();
            }
            
            // Set last on first launch so command presses reach commandAction.
            g.setCommandListener( this );
        }
        else 
        {
            cGame.needsRedraw = true;
            Display.getDisplay(this).setCurrent( g );
            g.setCommandListener( this );
        }        
    }   
    
    
    
    public final void addCommand2( Command forThisCommand )
    {
        g.addCommand( forThisCommand );
    }
    
    public final void removeCommand2( Command thisCommand )
    {
        g.removeCommand( thisCommand );
    }
    
    public final void commandAction( Command c, javax.microedition.lcdui.Displayable d )
    {
       if( c == leftCommand )
       {
           // work out keycode
           int keyCode;
           boolean inGame = cGame.state == cGame.STATE_GAME;
           
           // left soft key
           keyCode = -6;
           
           // process key given
           if( cGame.keyCount < 3 )
           {
               // Increment comes before the store, so keys fill slots 1 to 3; when keyCount is 3
               // the press is dropped. Example: keyCount 0 becomes 1 and -6 lands in keyQueue[1].
               cGame.keyCount++;
               cGame.keyQueue[ cGame.keyCount ] = keyCode;
           }
           
           if( inGame )
               cGame.lastKey = keyCode;
       }
       else if( c == rightCommand )
       {
           // work out keycode
           int keyCode;
           boolean inGame = cGame.state == cGame.STATE_GAME;
           
           // right soft key, or left soft key while in game
           keyCode = -7;
           if( !inGame ) 
               keyCode = -7;
           // During play the right command also sends -6, the same code as the left command.
           if( inGame ) 
               keyCode = -6;
           
           // process key given
           if( cGame.keyCount < 3 )
           {
               cGame.keyCount++;
               cGame.keyQueue[ cGame.keyCount ] = keyCode;
           }
           
           if( inGame )
               cGame.lastKey = keyCode;           
       }
    }
}
