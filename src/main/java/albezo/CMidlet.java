/*
 * Acts as the MIDlet entry point: the first startApp builds and starts a FightCanvas, later
 * startApp calls go to resumeGame, and initScreen, also reached through restart, shows a new
 * GameCanvas.
 */
package albezo;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMidlet extends MIDlet
{
    private GameCanvas screen;
    static CMidlet instance;
    public static int launchCount;

    public CMidlet()
    {
    }

    static 
    {
        launchCount = 0;
    }

    public void startApp()
    {
        // launchCount is static and raised only here, so only the first start builds a canvas.
        if(launchCount == 0)
        {
            FightCanvas fightcanvas = new FightCanvas(this);
            fightcanvas.start2();
            launchCount++;
        } else
        {
            resumeGame();
        }
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean flag)
    {
    }

    public void initScreen()
    {
        screen = new GameCanvas();
        instance = this;
        Display.getDisplay(this).setCurrent(screen);
    }

    public void resumeGame()
    {
    }

    public void restart()
    {
        initScreen();
    }

    public void resume()
    {
        resumeGame();
    }
}
