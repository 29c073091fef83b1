import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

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
  public void startApp()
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
      // Failures while loading images or sound are only printed, and no screen is set.
      System.out.println("error: " + e);
    }
  }

  /**
   * Pauses the MIDlet and releases the canvas's sound player.
   */
  public void pauseApp()
  {
    // Releases the player while paused; startApp calls resume to create a new one.
    this.canvas.stop();
  }

  /**
   * Destroys the MIDlet and releases the canvas's sound player.
   * 
   * @param unconditional
   *          If true then MIDlet must cleanup and release all resources.
   */
  public void destroyApp(boolean unconditional)
  {
    this.canvas.stop();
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
