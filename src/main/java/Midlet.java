import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Midlet extends MIDlet
{
  /**
   * The display for drawing to the screen.
   */
  private Display display   = Display.getDisplay(this);

  /**
   * The canvas that runs the game.
   */
  private MIDPCanvas canvas = null;

  /**
   * Starts the MIDlet.
   */
  public void startApp() throws MIDletStateChangeException
  {
    try
    {
      // The first start builds the canvas; a later start follows pauseApp, which closed the
      // player, so resume recreates it.
      if (this.canvas == null)
      {
        this.canvas = new MIDPCanvas(this, this.display);
        this.display.setCurrent(this.canvas);
      }
      else
      {
        this.canvas.resume();
        this.display.setCurrent(this.canvas);
      }
    }
    catch (Exception e)
    {
      // Failures while loading images or sound are printed, and the host is told that the MIDlet
      // could not start.
      System.out.println("error: " + e);
      throw new MIDletStateChangeException(e.toString());
    }
  }

  /**
   * Pauses the MIDlet and releases the canvas's sound player.
   */
  public void pauseApp()
  {
    // Releases the player while paused; startApp calls resume to create a new one.
    if (this.canvas != null)
    {
      this.canvas.stop();
    }
  }

  /**
   * Destroys the MIDlet and releases the canvas's sound player.
   * 
   * @param unconditional
   *          If true then MIDlet must cleanup and release all resources.
   */
  public void destroyApp(boolean unconditional)
  {
    if (this.canvas != null)
    {
      this.canvas.stop();
    }
  }

  /**
   * Shut down the MIDlet by calling <code>destroyApp()</code> and then
   * <code>notifyDestroyed()</code>.
   */
  public void exitApp()
  {
    // Closes the player before the MIDlet reports itself destroyed.
    destroyApp(false);
    notifyDestroyed();
  }
}
