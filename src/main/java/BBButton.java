import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * <p>
 * Title: BBButton Class
 * </p>
 * <p>
 * Description: An image button with an optional pressed image.
 * </p>
 */
public class BBButton
{
  /**
   * The image that paintButton draws; it is always either normalImage or pressedImage.
   */
  private Image currentImage;

  /**
   * Reference to the button's image when in the normal state.
   */
  private Image normalImage;

  /**
   * Reference to the button's image when in the pressed state.
   */
  private Image pressedImage;

  /**
   * X-coordinate of the center of the button.
   */
  private int positionX;

  /**
   * Y-coordinate of the bottom edge of the button.
   */
  private int positionY;

  /**
   * Width of the button image.
   */
  private int width;

  /**
   * Height of the button image.
   */
  private int height;

  /**
   * pressed state flag. This is a flag used to store if the button is currently pressed or not.
   */
  private boolean pressed;

  /**
   * Creates a new <code>BBButton</code> instance.
   * 
   * @param normalImage
   *          - the image to use when the button is in the normal state.
   * @param pressedImage
   *          - the image to use when the button is pressed.
   * @param positionX
   *          - the X-coordinate center of the button.
   * @param positionY
   *          - the Y-coordinate of the bottom edge of the button.
   */
  public BBButton(Image normalImage, Image pressedImage, int positionX, int positionY)
  {
    this.normalImage = normalImage;
    this.currentImage = this.normalImage;
    this.pressedImage = pressedImage;
    this.positionX = positionX;
    this.positionY = positionY;
    // Size is taken once from the normal image, so the hit box in isPressed and isReleased keeps
    // these bounds even if the pressed image differs in size.
    this.width = this.currentImage.getWidth();
    this.height = this.currentImage.getHeight();
    this.pressed = false;
  }

  /**
   * Toggles the state of the button if the X and Y coordinates passed in are within the bounds of
   * the button image.
   * 
   * @param pointerX
   *          - the X coordinate of the pointer event.
   * @param pointerY
   *          - the Y coordinate of the pointer event.
   * @return true if the coordinates are within the bounds of the button image, otherwise false.
   */
  public boolean isPressed(int pointerX, int pointerY)
  {
    // The hit box matches the BOTTOM | HCENTER anchor used in paintButton, with all edges
    // exclusive. For example, width 60 at positionX 120 and height 40 at positionY 186 accepts x
    // 91..149 and y 147..185.
    if (pointerX > this.positionX - this.width / 2 && pointerX < this.positionX + this.width / 2
            && pointerY < this.positionY && pointerY > this.positionY - this.height)
    {
      // Every hit flips the flag, so this behaves as a toggle: two hits in a row return the button
      // to normal.
      this.pressed = !this.pressed;
      // With no pressed image, the normal image stays shown even while the flag is set.
      if (this.pressedImage != null && this.pressed)
      {
        this.currentImage = this.pressedImage;
      }
      else
      {
        this.currentImage = this.normalImage;
      }
      return true;
    }
    return false;
  }

  /**
   * Releases the button if the X and Y coordinates passed in are within the bounds of the button
   * image.
   * 
   * @param pointerX
   *          - the X coordinate of the pointer event.
   * @param pointerY
   *          - the Y coordinate of the pointer event.
   * @return true if the coordinates are within the bounds of the button image, otherwise false.
   */
  public boolean isReleased(int pointerX, int pointerY)
  {
    if (pointerX > this.positionX - this.width / 2 && pointerX < this.positionX + this.width / 2
            && pointerY < this.positionY && pointerY > this.positionY - this.height)
    {
      // A hit always forces the normal state, whatever the prior state was; a miss leaves the
      // state untouched.
      this.pressed = false;
      this.currentImage = this.normalImage;
      return true;
    }
    return false;
  }

  /**
   * Returns the current state of the button. If <code>isPressed()</code> has been called prior to
   * this point and the state checked then this function can determine if the button is currently
   * pressed or not.
   * 
   * @return true if the button is pressed, otherwise false is returned.
   */
  public boolean pressedState()
  {
    return this.pressed;
  }

  /**
   * <p>
   * Draws the appropriate button image to the device screen based upon the value of the pressed
   * state flag. This method should be called from within the
   * {@link javax.microedition.lcdui.Canvas#paint paint()} method. The image is drawn horizontally
   * centered on the button position with its bottom edge at the button's Y-coordinate.
   * </p>
   * 
   * @param graphics
   *          - The graphics object passed into the <code>Canvas paint()</code> method.
   */
  public void paintButton(Graphics graphics)
  {
    graphics
            .drawImage(this.currentImage, this.positionX, this.positionY, Graphics.BOTTOM | Graphics.HCENTER);
  }
}
