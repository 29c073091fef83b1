import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Pointer callbacks only record fields, and the run loop acts on them about every 50 ms, then
 * repaints.
 */
public class MIDPCanvas extends Canvas implements Runnable
{
  /* Screen states */

  private static final int HOME    = 0;

  private static final int RUNNING = 1;

  private static final int MENU    = 2;

  private static final int ABOUT   = 3;

  private static final int QUIT    = 4;

  private Midlet    midlet;

  private Display   display;

  private Thread    thread;

  private int       state;

  /**
   * The screen that ABOUT goes back to; HOME and MENU set it on every frame they run.
   */
  private int       returnState;

  private boolean   pointerDown;

  /**
   * Set by a release and cleared when a frame takes it and on the next press, so a click is handled
   * in at most one frame.
   */
  private boolean   clicked;

  /**
   * Frames the pointer has been held while RUNNING; reset on every release.
   */
  private int       pressFrames;

  private int       pointerX;

  private int       pointerY;

  /* Bubble Members */

  private Image     unpoppedImage;

  private Image     bannerLogo;

  private Image     titleImage;

  private Image     poppedImages[];

  private Bubble    bubbles[];
  
  private BBButton  menuButton;

  private BBButton  resumeButton;

  private BBButton  startButton;

  private BBButton  startOverButton;

  private BBButton  quitButton;

  private BBButton  vibrateButton;

  private BBButton  soundButton;

  private BBButton  aboutButton;

  private BBButton  backButton;

  private boolean   vibrateEnabled;

  private boolean   soundEnabled;

  private Player    popPlayer;

  private InputStream popStream;

  private Random    random;

  /**
   * Creates a new <code>MIDPCanvas</code> instance.
   * 
   * @param midlet
   *          - the MIDlet the canvas will be associated with.
   * @param display
   *          - the display used to draw to the device screen.
   */
  public MIDPCanvas(Midlet midlet, Display display) throws IOException, MediaException
  {
    this.midlet = midlet;
    this.display = display;

    // Set full screen mode
    this.setFullScreenMode(true);

    this.returnState = HOME;
    this.state = HOME;
    this.clicked = false;
    this.pointerDown = false;
    this.pressFrames = 0;
    
    // Set the default vibrate state
    this.vibrateEnabled = true;

    // Set the default sound state
    this.soundEnabled = true;

    // Load the unpopped bubble image
    this.unpoppedImage = Image.createImage("/images/unpopped.png");

    // Allocate and load the popped bubble images
    this.poppedImages = new Image[4];
    this.poppedImages[0] = Image.createImage("/images/popped_01.png");
    this.poppedImages[1] = Image.createImage("/images/popped_02.png");
    this.poppedImages[2] = Image.createImage("/images/popped_03.png");
    this.poppedImages[3] = Image.createImage("/images/popped_04.png");

    // Create our generator
    this.random = new Random();
    this.random.setSeed(System.currentTimeMillis());

    // Allocate the bubbles in a grid of 8 columns and 14 rows
    this.bubbles = new Bubble[14 * 8];
    // Bubble i sits at column i % 8 and row i / 8 in 30-pixel cells; for example, i = 9 is drawn
    // at (30, 30) and the last row at y 390.
    int x = 0;
    int y = 0;
    for (int i = 0; i < this.bubbles.length; i++)
    {
      this.bubbles[i] = new Bubble(this.unpoppedImage, x * 30, y * 30);
      x++;
      if (x == 8)
      {
        x = 0;
        y++;
      }
    }
    
    // Load the title graphic
    this.titleImage = Image.createImage("/images/navigation/title.png");

    // Load the menu button graphics
    Image menuButtonNormal = Image.createImage("/images/navigation/menu_button.png");
    Image menuButtonPressed = Image.createImage("/images/navigation/menu_button_pressed.png");
    // The menu button uses a fixed position, unlike the other buttons, whose X is centered on the
    // canvas width read here at construction time.
    this.menuButton = new BBButton(menuButtonNormal, menuButtonPressed, 225, 390);
    
    // Load the start over button graphics
    Image startOverButtonNormal = Image.createImage("/images/navigation/start_over_button.png");
    this.startOverButton = new BBButton(startOverButtonNormal, null, this.getWidth() / 2, 140);

    // Load the start button graphics
    Image startButtonNormal = Image.createImage("/images/navigation/start_button.png");
    this.startButton = new BBButton(startButtonNormal, null, this.getWidth() / 2, 186);

    // Load the resume button graphics
    Image resumeButtonNormal = Image.createImage("/images/navigation/resume_button.png");
    this.resumeButton = new BBButton(resumeButtonNormal, null, this.getWidth() / 2, 186);

    // Load the vibrate button graphics
    Image vibrateButtonNormal = Image.createImage("/images/navigation/vibrate_button.png");
    Image vibrateButtonPressed = Image.createImage("/images/navigation/vibrate_button_pressed.png");
    this.vibrateButton = new BBButton(vibrateButtonNormal, vibrateButtonPressed, this.getWidth() / 2, 232);
    
    // Load the sound button graphics
    Image soundButtonNormal = Image.createImage("/images/navigation/sound_button.png");
    Image soundButtonPressed = Image.createImage("/images/navigation/sound_button_pressed.png");
    this.soundButton = new BBButton(soundButtonNormal, soundButtonPressed, this.getWidth() / 2, 278);

    // Load the about button graphics
    Image aboutButtonNormal = Image.createImage("/images/navigation/about_button.png");
    this.aboutButton = new BBButton(aboutButtonNormal, null, this.getWidth() / 2, 324);
    
    // Load the quit button graphics
    Image quitButtonNormal = Image.createImage("/images/navigation/quit_button.png");
    this.quitButton = new BBButton(quitButtonNormal, null, this.getWidth() / 2, 370);
    
    // Load the back button graphics
    Image backButtonNormal = Image.createImage("/images/navigation/back_button.png");
    this.backButton = new BBButton(backButtonNormal, null, this.getWidth() / 2, 336);
    
    this.bannerLogo = Image.createImage("/images/navigation/banner_logo.gif");
    
    // Get an input stream to the pop sound
    this.popStream = this.getClass().getResourceAsStream("/sounds/pop.wav");

    // Create the player using the input stream
    this.popPlayer = Manager.createPlayer( this.popStream, "audio/x-wav" );

    // Realize the player
    this.popPlayer.realize();

    // Prefetch resources for the player
    this.popPlayer.prefetch();

    // Create and start a thread
    this.thread = new Thread(this);
    // The thread is started last so that run sees every field already assigned.
    this.thread.setPriority(Thread.MAX_PRIORITY);
    this.thread.start();
  }

  /**
   * This is the running method executed from within the created thread. It handles the input for
   * the current screen state and repaints the canvas repeatedly.
   */
  public void run()
  {
    while (true)
    {
      // Take this frame's click; a release after this is left for the next frame
      boolean click;
      synchronized (this)
      {
        click = this.clicked;
        this.clicked = false;
      }

      switch (this.state)
      {
        /* home screen */
        case HOME:
          this.returnState = HOME;
          if (click)
          {
            // These checks are not exclusive; every button is tested against the same point.
            // isPressed also toggles the vibrate and sound images, which keeps them in step with
            // their flags on both HOME and MENU.
            if (this.startButton.isPressed(this.pointerX, this.pointerY))
            {
              this.state = RUNNING;
            }
            if (this.vibrateButton.isPressed(this.pointerX, this.pointerY))
            {
              this.vibrateEnabled = !this.vibrateEnabled;
            }
            if (this.soundButton.isPressed(this.pointerX, this.pointerY))
            {
              this.soundEnabled = !this.soundEnabled;
            }
            if (this.aboutButton.isPressed(this.pointerX, this.pointerY))
            {
              this.state = ABOUT;
            }
            if (this.quitButton.isPressed(this.pointerX, this.pointerY))
            {
              this.state = QUIT;
            }
          }
          break;

        /* popping bubbles */
        case RUNNING:

          // True only while the pointer is held, so bubbles pop by holding, not by clicking.
          if (this.pointerDown)
          {
            // If the menu button is pressed
            if (this.menuButton.isPressed(pointerX, pointerY))
            {
              if (this.vibrateEnabled)
              {
                // Vibrate the device
                this.display.vibrate(50);
              }

              // Toggle pointer state
              this.pointerDown = false;

              // Clearing pointerDown stops popping until the next press, and break skips the
              // popping below for this frame.
              break;
            }

            // Vibrate the device, this is interpreted as the user holding the finger on the screen
            if (this.vibrateEnabled)
            {
              this.display.vibrate(20);
            }

            // Count pointer down frames
            this.pressFrames++;
            // The first seven held frames only vibrate; popping starts on the eighth, about 400 ms
            // in at 50 ms per frame.
            if (this.pressFrames < 8)
            {
              break;
            }

            // Only indices 0..102 can pop; the last nine bubbles are skipped here and in the start
            // over loop.
            for (int i = 0; i < this.bubbles.length - 9; i++)
            {
              // If a bubble is popped based upon the click coordinates and the status of it is not
              // already popped
              if (this.bubbles[i].pop(pointerX, pointerY))
              {
                // Set the popped image for the bubble
                this.bubbles[i].setPoppedImage(this.poppedImages[Math.abs(this.random.nextInt(40) / 10)]);

                // Play the pop sound if sound is enabled
                if (this.soundEnabled)
                {
                  try
                  {
                    // A failed start is ignored, so popping continues without sound.
                    this.popPlayer.start();
                  }
                  catch (MediaException e)
                  {}
                }
              }
            }
          }

          // Check for a click on the menu button
          if (click && this.menuButton.isReleased(pointerX, pointerY))
          {
            this.state = MENU;
          }
          break;

        case MENU:

          this.returnState = MENU;
          if (click)
          {
            if (this.startOverButton.isPressed(this.pointerX, this.pointerY))
            {
              // Uses the same bound as the popping loop, so the last nine bubbles are never reset.
              for (int i = 0; i < this.bubbles.length - 9; i++)
              {
                this.bubbles[i].reset();
              }
              this.state = RUNNING;
            }
            if (this.resumeButton.isPressed(this.pointerX, this.pointerY))
            {
              this.state = RUNNING;
            }
            if (this.vibrateButton.isPressed(this.pointerX, this.pointerY))
            {
              this.vibrateEnabled = !this.vibrateEnabled;
            }
            if (this.soundButton.isPressed(this.pointerX, this.pointerY))
            {
              this.soundEnabled = !this.soundEnabled;
            }
            if (this.aboutButton.isPressed(this.pointerX, this.pointerY))
            {
              this.state = ABOUT;
            }
            if (this.quitButton.isPressed(this.pointerX, this.pointerY))
            {
              this.state = QUIT;
            }
          }
          break;
          
        /* display about message */
        case ABOUT:
          if (click)
          {
            if (this.backButton.isPressed(pointerX, pointerY))
            {
              // Goes back to HOME or MENU, whichever opened this screen.
              this.state = this.returnState;
            }
          }
          break;

        /* quit command */
        case QUIT:
          this.midlet.exitApp();
          return;
      }

      // Repaint the canvas
      this.repaint();

      // We sleep the thread for 50 milliseconds
      try
      {
        Thread.sleep(50);
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }
    }
  }

  /**
   * Closes the pop sound player.
   */
  public void stop()
  {
    // Once closed, the player cannot sound again until resume creates a new one.
    this.popPlayer.close();
  }

  /**
   * Recreates the pop sound player when the MIDlet is resumed.
   */
  public void resume() throws IOException, MediaException
  {
    // Get an input stream to the pop sound
    this.popStream = this.getClass().getResourceAsStream("/sounds/pop.wav");

    // Create the player using the input stream
    this.popPlayer = Manager.createPlayer( this.popStream, "audio/x-wav" );

    // Realize the player
    this.popPlayer.realize();

    // Prefetch resources for the player
    this.popPlayer.prefetch();
  }

  protected void pointerDragged(int x, int y)
  {
    // Set the new coordinates of the pointer
    pointerX = x;
    pointerY = y;
  }

  /**
   * A new press clears a click that the run loop has not yet handled.
   */
  protected void pointerPressed(int x, int y)
  {
    // Set the new coordinates of the pointer
    pointerX = x;
    pointerY = y;

    // Set the pointer flag
    pointerDown = true;

    // Clear the clicked flag
    clicked = false;
  }

  /**
   * Resetting the count makes each new hold wait the full eight frames before popping.
   */
  protected synchronized void pointerReleased(int x, int y)
  {
    // Set the new coordinates of the pointer
    pointerX = x;
    pointerY = y;

    // Clear the press frame count
    pressFrames = 0;

    // Set the clicked flag
    clicked = true;

    // Clear the pointer flag
    pointerDown = false;
  }

  public void paint(Graphics g)
  {
    // Draw the bubbles
    for (int i = 0; i < this.bubbles.length; i++)
      this.bubbles[i].paintBubble(g);
    
    // Paint the menu button
    this.menuButton.paintButton(g);
    
    // Paint the current screen
    switch (this.state)
    {
      // The bubbles and menu button are already drawn, so each screen paints over them.
      case HOME:
        // Paint the title graphic
        g.drawImage(titleImage, this.getWidth() / 2, 0, Graphics.TOP | Graphics.HCENTER);
        
        // Paint the buttons
        this.startButton.paintButton(g);
        this.vibrateButton.paintButton(g);
        this.soundButton.paintButton(g);
        this.aboutButton.paintButton(g);
        this.quitButton.paintButton(g);
        break;
        
      case MENU:

        // Paint the title graphic
        g.drawImage(titleImage, this.getWidth() / 2, 0, Graphics.TOP | Graphics.HCENTER);
        
        // Paint the options
        this.resumeButton.paintButton(g);
        this.startOverButton.paintButton(g);
        this.vibrateButton.paintButton(g);
        this.soundButton.paintButton(g);
        this.aboutButton.paintButton(g);
        this.quitButton.paintButton(g);
        break;
        
      /* display about message */
      case ABOUT:
        // A cyan 212x292 box with a white 200x280 box inset by 6 pixels (14 + 6 = 20) leaves a
        // 6-pixel border.
        g.setColor(0x00FFFF);
        g.fillRect(14, 54, 212, 292);
        g.setColor(0xFFFFFF);
        g.fillRect(20, 60, 200, 280);
        g.setColor(0x000000);
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
        // Y of the next text row, advanced by one small-font line height per row.
        int bottom = 104;
        g.drawString("Bubble Wrap", this.getWidth() / 2, bottom, Graphics.TOP
                | Graphics.HCENTER);
        bottom += font.getHeight();
        g.drawString("Version 1.0", this.getWidth() / 2, bottom, Graphics.TOP
                | Graphics.HCENTER);
        bottom += font.getHeight();
        g.drawString("Sample Studio", this.getWidth() / 2, bottom, Graphics.TOP
                | Graphics.HCENTER);
        bottom += font.getHeight();
        g.drawString("Copyright 2009", this.getWidth() / 2, bottom, Graphics.TOP
                | Graphics.HCENTER);
        bottom += font.getHeight();
        g.drawString("All Rights Reserved.", this.getWidth() / 2, bottom, Graphics.TOP
                | Graphics.HCENTER);
        // The logo is VCENTER-anchored, so its middle, not its top, sits 40 pixels below the last
        // text row.
        bottom += 40;
        g.drawImage(this.bannerLogo, this.getWidth() / 2, bottom, Graphics.VCENTER
                | Graphics.HCENTER);
        bottom += font.getHeight();
        bottom += font.getHeight();
        g.drawString("Graphics by", this.getWidth() / 2, bottom, Graphics.TOP
                | Graphics.HCENTER);
        bottom += font.getHeight();
        g.drawString("Jordan Sample", this.getWidth() / 2, bottom, Graphics.TOP
                | Graphics.HCENTER);
        this.backButton.paintButton(g);
        break;
    }    
  }

}
