import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Bubble
{
  public final int RED   = 0;

  public final int GREEN = 1;

  public final int BLUE  = 2;

  private Image    currentImage;

  private Image    unpoppedImage;

  /**
   * Set only by pop and cleared only by reset; setPoppedImage does not touch it.
   */
  private boolean  popped;

  private int      positionX;

  private int      positionY;

  private int      width;

  private int      height;

  /**
   * Creates a new <code>Bubble</code> instance.
   * 
   * @param unpoppedImage
   *          the image to display for this bubble.
   * @param positionX
   *          - the X-coordinate of the left edge of the bubble
   * @param positionY
   *          - the Y-coordinate of the top edge of the bubble
   */
  public Bubble(Image unpoppedImage, int positionX, int positionY)
  {
    this.unpoppedImage = unpoppedImage;
    this.currentImage = this.unpoppedImage;
    this.positionX = positionX;
    this.positionY = positionY;
    this.popped = false;
    // Bounds come from the unpopped image only, so pop tests the same area after the popped image
    // is shown.
    this.width = unpoppedImage.getWidth();
    this.height = unpoppedImage.getHeight();
  }

  /**
   * Set the location of the bubble.
   * 
   * @param positionX
   *          - the new X-coordinate of the left edge of the bubble
   * @param positionY
   *          - the new Y-coordinate of the top edge of the bubble
   */
  public void setLocation(int positionX, int positionY)
  {
    // Set the new location
    this.positionX = positionX;
    this.positionY = positionY;
  }

  /**
   * Reset the bubble back to its default, unpopped state.
   */
  public void reset()
  {
    this.currentImage = this.unpoppedImage;
    this.popped = false;
  }

  /**
   * Check if the bubble was popped based upon the coordinates of an event. The resulting popped
   * flag is set in this method.
   * 
   * @param pointerX
   *          - the X coordinate of the pointer event.
   * @param pointerY
   *          - the Y coordinate of the pointer event.
   * @return true if the bubble is popped as a result of the coordinates, false otherwise
   */
  public boolean pop(int pointerX, int pointerY)
  {
    // The hit area is inset 4 pixels on every side, so a 30-pixel bubble at x 0 accepts x 5..25. A
    // bubble that is already popped returns false, so a held pointer pops it only once until
    // reset.
    if (!this.popped && pointerX > this.positionX + 4
            && pointerX < this.positionX + this.width - 4 && pointerY > this.positionY + 4
            && pointerY < this.positionY + this.height - 4)
    {

      this.popped = true;
      return true;
    }

    return false;
  }

  /**
   * Sets the popped image to use for this instance of <code>Bubble</code>.
   * 
   * @param poppedImage
   *          the image to display for the popped bubble.
   */
  public void setPoppedImage(Image poppedImage)
  {
    // Changes only the drawn image; callers pair this with a pop call that returned true.
    this.currentImage = poppedImage;
  }

  /**
   * Paints the bubble.
   */
  public void paintBubble(Graphics graphics)
  {
    graphics.drawImage(this.currentImage, this.positionX, this.positionY, Graphics.TOP
            | Graphics.LEFT);
  }
}
