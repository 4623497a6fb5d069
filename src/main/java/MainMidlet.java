/*
 * Entry point: the constructor creates the game canvas and gets the display, the first startApp
 * runs a launch check, and then the canvas is shown. Later resumes just show it again. Static
 * fields give the rest of the program access to the MIDlet, the display and the canvas.
 */
import com.sincetimes.billing.midp.TrialOnLaunches;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMidlet extends MIDlet
{
    public static MainMidlet instance = null;
    public static Display display = null;
    public static MainCanvas gameScreen = null;
    /**
     * Static, so the launch check runs only on the first startApp and not on each resume after a
     * pause.
     */
    private static boolean isMasTrialStarted = false;

    @Override
    protected void startApp() throws MIDletStateChangeException
    {
        if( !isMasTrialStarted )
        {
            if( !TrialOnLaunches.checkOnLaunchesBilling( this ) )
            {
                // When the check fails, the MIDlet ends without showing the canvas.
                notifyDestroyed();
                return;
            }
            isMasTrialStarted = true;
        }
        showGameScreen();
    }

    public static void exitApp()
    {
        instance.destroyApp( true );
        instance.notifyDestroyed();
        instance = null;
    }

    @Override
    protected void destroyApp( boolean unconditional )
    {
    }

    @Override
    protected void pauseApp()
    {
    }

    protected void showGameScreen()
    {
        display.setCurrent( gameScreen );
    }

    public MainMidlet()
    {
        instance = this;
        gameScreen = new MainCanvas();
        display = Display.getDisplay( this );
    }
}
