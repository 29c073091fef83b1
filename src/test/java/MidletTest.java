/*
 * JUnit tests that boot the Midlet headless in MicroEmulator on a 240 by 400 screen, drive its
 * MIDPCanvas with pointer events and identify screens by sampling pixel colours from frames
 * painted offscreen. Setup wraps the emulator's Device in a proxy that counts vibrate calls before
 * forwarding them. Helpers read private canvas fields by reflection so that each step waits for
 * the run loop instead of sleeping blindly, and they read MIDletBridge's player list to tell
 * whether a Player is still held. The last two tests exercise Bubble and BBButton directly,
 * without a running Midlet.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Each test starts a fresh Midlet in MicroEmulator and touches its canvas as a finger would.
 */
public class MidletTest
{
  /* The placeholder art's colours */

  private static final int   UNPOPPED    = 0x3399FF, TITLE = 0x202060, MENU_BUTTON = 0xFF8800,
          START = 0x00AA00, RESUME = 0x00CC88, START_OVER = 0x0088CC, VIBRATE = 0xAAAA00,
          VIBRATE_OFF = 0x555500, SOUND = 0xAA00AA, SOUND_OFF = 0x550055, ABOUT = 0x888888,
          QUIT = 0xCC0000, BACK = 0x444444, ABOUT_BORDER = 0x00FFFF;

  /**
   * popped() accepts any of these four colours as a popped bubble.
   */
  private static final int[] POPPED      = { 0xFF6666, 0xFFCC33, 0x66CC66, 0xCC66FF };

  /* Points (x, y, colour) that tell each screen */

  private static final int[] HOME_SCREEN  = { 120, 45, TITLE, 120, 170, START, 120, 350, QUIT };

  /**
   * Play differs from home at the two top points, where bubbles are drawn instead of the title and
   * Start, and adds the menu button at (225, 375).
   */
  private static final int[] PLAY_SCREEN  = { 120, 45, UNPOPPED, 120, 170, UNPOPPED, 225, 375,
          MENU_BUTTON };

  private static final int[] MENU_SCREEN  = { 120, 45, TITLE, 120, 120, START_OVER, 120, 170,
          RESUME };

  private static final int[] ABOUT_SCREEN = { 16, 56, ABOUT_BORDER, 120, 320, BACK };

  private Midlet             midlet;

  private MIDPCanvas         canvas;

  /**
   * Atomic because the proxy may be called on threads other than the test's own.
   */
  private final AtomicInteger vibrations = new AtomicInteger();

  @Before
  public void start() throws Exception
  {
    this.midlet = startMidlet();
    this.canvas = (MIDPCanvas) Display.getDisplay(this.midlet).getCurrent();
    // The emulator's vibrate does nothing: count the calls on their way to it.
    final Device device = DeviceFactory.getDevice();
    // Every Device method is forwarded unchanged to the original device; only calls named vibrate
    // are counted first.
    DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
            new Class[] { Device.class }, (proxy, method, args) -> {
              if (method.getName().equals("vibrate"))
              {
                this.vibrations.incrementAndGet();
              }
              return method.invoke(device, args);
            }));
  }

  private static Midlet startMidlet() throws Exception
  {
    // The screen size matches what screen() renders, and the system class loader makes the started
    // Midlet the same class this test casts and reflects upon.
    Headless.main(new String[] { "--resizableDevice", "240", "400", "--appclassloader", "system",
            "Midlet" });
    final MIDlet midlet = MIDletBridge.getCurrentMIDlet();
    // The canvas becomes current asynchronously, so casting getCurrent() any earlier could fail.
    waitFor("the canvas is shown",
            () -> Display.getDisplay(midlet).getCurrent() instanceof MIDPCanvas);
    return (Midlet) midlet;
  }

  private static void waitFor(String what, Callable<Boolean> condition) throws Exception
  {
    // Polls every 10 ms and fails once 5 seconds have passed; exceptions thrown by the condition
    // propagate to the test.
    for (long end = System.currentTimeMillis() + 5000; !condition.call();)
    {
      if (System.currentTimeMillis() > end)
      {
        fail("timed out waiting until " + what);
      }
      Thread.sleep(10);
    }
  }

  private Object field(String name) throws Exception
  {
    // getDeclaredField sees only fields declared in MIDPCanvas itself, not inherited ones.
    Field field = MIDPCanvas.class.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(this.canvas);
  }

  private Player player() throws Exception
  {
    return (Player) field("popPlayer");
  }

  /** A player is open while the host holds it; it leaves when closed or played to its end. */
  private static boolean open(Player player) throws Exception
  {
    Field players = MIDletBridge.class.getDeclaredField("players");
    // The list is static, so it is read with a null receiver.
    players.setAccessible(true);
    return ((List<?>) players.get(null)).contains(player);
  }

  private int[] screen()
  {
    Image image = Image.createImage(240, 400);
    // Paints a new frame directly instead of reading the display, so every check sees the current
    // state.
    this.canvas.paint(image.getGraphics());
    int[] rgb = new int[240 * 400];
    image.getRGB(rgb, 0, 240, 0, 0, 240, 400);
    for (int i = 0; i < rgb.length; i++)
    {
      // Drops the alpha byte so that pixels compare with the 0xRRGGBB constants, e.g. 0xFF3399FF
      // becomes 0x3399FF.
      rgb[i] &= 0xFFFFFF;
    }
    return rgb;
  }

  private int pixel(int x, int y)
  {
    // Row-major index: (15, 200) is 200 * 240 + 15 = 48015.
    return screen()[y * 240 + x];
  }

  private boolean popped(int bubble)
  {
    // Bubbles sit in 30-pixel cells, 8 per row, and are sampled at each cell's centre: bubble 9 is
    // at (45, 45) and bubble 102 is at (195, 375).
    int colour = pixel(bubble % 8 * 30 + 15, bubble / 8 * 30 + 15);
    for (int popped : POPPED)
    {
      if (colour == popped)
      {
        return true;
      }
    }
    // Any colour other than the popped and unpopped ones fails the test, so this also checks that
    // a bubble is drawn there.
    assertEquals(UNPOPPED, colour);
    return false;
  }

  /** Presses and releases, then waits until the run loop has taken the click and ended the frame. */
  private void tap(int x, int y) throws Exception
  {
    this.canvas.pointerPressed(x, y);
    this.canvas.pointerReleased(x, y);
    // The loop thread is read once and reused by the wait; done means clicked is cleared and the
    // thread is sleeping between frames or has ended, as it does after quitting.
    Thread loop = (Thread) field("thread");
    waitFor("the click is handled", () -> !(Boolean) field("clicked")
            && (loop.getState() == Thread.State.TIMED_WAITING || !loop.isAlive()));
  }

  /** Holds the pointer until the first frame that may pop has run. */
  private void hold(int x, int y) throws Exception
  {
    this.canvas.pointerPressed(x, y);
    // The canvas counts frames while the pointer is down; release comes only after that count
    // passes 8.
    waitFor("the hold reaches the popping frames", () -> (Integer) field("pressFrames") > 8);
    this.canvas.pointerReleased(x, y);
  }

  private void assertShows(int[] points)
  {
    int[] screen = screen();
    for (int i = 0; i < points.length; i += 3)
    {
      assertEquals(points[i + 2], screen[points[i + 1] * 240 + points[i]]);
    }
  }

  @Test
  public void startShowsHomeAndAMissChangesNothing() throws Exception
  {
    assertSame(this.midlet, MIDletBridge.getCurrentMIDlet());
    assertShows(HOME_SCREEN);
    assertEquals(VIBRATE, pixel(120, 215));
    assertEquals(SOUND, pixel(120, 260));
    assertEquals(ABOUT, pixel(120, 305));
    assertEquals(UNPOPPED, pixel(15, 200));
    assertEquals(MENU_BUTTON, pixel(225, 375));
    int[] before = screen();
    // (30, 200) lies on a bubble; the whole frame must remain identical after a tap on the home
    // screen.
    tap(30, 200);
    assertArrayEquals(before, screen());
  }

  @Test
  public void startLeadsToPlay() throws Exception
  {
    tap(120, 170);
    assertShows(PLAY_SCREEN);
  }

  @Test
  public void holdPopsWithSoundAndVibrationAndDragPopsEachBubblePassed() throws Exception
  {
    tap(120, 170);
    // The player is read before the pop so that its lifetime can be followed afterwards.
    Player player = player();
    hold(45, 45);
    assertTrue(popped(9));
    assertTrue(this.vibrations.get() >= 8);
    waitFor("the pop sound plays to its end", () -> !open(player));
    // Popping happens in later loop frames, so each bubble is awaited as the drag reaches it.
    this.canvas.pointerPressed(15, 15);
    waitFor("bubble 0 pops", () -> popped(0));
    this.canvas.pointerDragged(45, 15);
    waitFor("bubble 1 pops", () -> popped(1));
    this.canvas.pointerDragged(75, 15);
    waitFor("bubble 2 pops", () -> popped(2));
    this.canvas.pointerReleased(75, 15);
  }

  @Test
  public void shortTapsPopNothingAndTheLastNineBubblesNeverPop() throws Exception
  {
    tap(120, 170);
    // A tap is released at once, before the hold threshold is reached.
    tap(15, 15);
    assertFalse(popped(0));
    // (15, 397) falls in bubble 104's cell on the 30-pixel grid; it stays unpopped while bubble
    // 102 at (195, 375) pops.
    hold(15, 397);
    assertEquals(UNPOPPED, pixel(15, 397));
    hold(195, 375);
    assertTrue(popped(102));
  }

  @Test
  public void menuButtonOpensTheMenu() throws Exception
  {
    tap(120, 170);
    tap(225, 375);
    assertShows(MENU_SCREEN);
  }

  @Test
  public void resumeKeepsPoppedBubbles() throws Exception
  {
    tap(120, 170);
    hold(15, 15);
    tap(225, 375);
    // Resume occupies the spot where Start is on the home screen.
    tap(120, 170);
    assertShows(PLAY_SCREEN);
    assertTrue(popped(0));
  }

  @Test
  public void startOverUnpopsTheBubbles() throws Exception
  {
    tap(120, 170);
    hold(15, 15);
    hold(195, 375);
    tap(225, 375);
    // (120, 120) is Start Over on the menu.
    tap(120, 120);
    assertShows(PLAY_SCREEN);
    assertFalse(popped(0));
    assertFalse(popped(102));
  }

  @Test
  public void vibrateToggles() throws Exception
  {
    tap(120, 215);
    assertEquals(VIBRATE_OFF, pixel(120, 215));
    tap(120, 170);
    hold(15, 15);
    assertTrue(popped(0));
    // With vibration off, popping a bubble must reach the proxy zero times.
    assertEquals(0, this.vibrations.get());
    tap(225, 375);
    // The menu shows the toggle state set on the home screen, at the same spot.
    assertEquals(VIBRATE_OFF, pixel(120, 215));
    tap(120, 215);
    assertEquals(VIBRATE, pixel(120, 215));
  }

  @Test
  public void soundToggles() throws Exception
  {
    tap(120, 260);
    assertEquals(SOUND_OFF, pixel(120, 260));
    tap(120, 170);
    hold(15, 15);
    assertTrue(popped(0));
    // Allows time for a pop sound to finish; a player still held afterwards was never played
    // through.
    Thread.sleep(1000);
    assertTrue("no pop sound while sound is off", open(player()));
    tap(225, 375);
    tap(120, 260);
    assertEquals(SOUND, pixel(120, 260));
  }

  @Test
  public void aboutReturnsToTheScreenThatOpenedIt() throws Exception
  {
    tap(120, 305);
    assertShows(ABOUT_SCREEN);
    // Back at (120, 320) returns to home here and to the menu in the second round.
    tap(120, 320);
    assertShows(HOME_SCREEN);
    tap(120, 170);
    tap(225, 375);
    tap(120, 305);
    assertShows(ABOUT_SCREEN);
    tap(120, 320);
    assertShows(MENU_SCREEN);
  }

  @Test
  public void quitShutsDownOnceFromHomeAndMenu() throws Exception
  {
    Player player = player();
    tap(120, 350);
    waitFor("the Midlet is destroyed", () -> MIDletBridge.getCurrentMIDlet() != this.midlet);
    assertFalse(open(player));
    start();
    // Waiting, then checking that the new Midlet is still current, shows that the earlier quit did
    // not destroy it a second time.
    Thread.sleep(1000);
    assertSame(this.midlet, MIDletBridge.getCurrentMIDlet());
    tap(120, 170);
    tap(225, 375);
    tap(120, 350);
    waitFor("the Midlet is destroyed", () -> MIDletBridge.getCurrentMIDlet() != this.midlet);
    // Started directly because start() would also wrap the device again.
    Midlet fresh = startMidlet();
    Thread.sleep(1000);
    assertSame(fresh, MIDletBridge.getCurrentMIDlet());
  }

  @Test
  public void pauseClosesThePlayerAndStartMakesANewOne() throws Exception
  {
    Player player = player();
    MIDletBridge.getMIDletAccess(this.midlet).pauseApp();
    assertFalse(open(player));
    MIDletBridge.getMIDletAccess(this.midlet).startApp();
    // Resuming reuses the same canvas but must create a new player that the host still holds.
    assertSame(this.canvas, Display.getDisplay(this.midlet).getCurrent());
    Player resumed = player();
    assertNotSame(player, resumed);
    assertTrue(open(resumed));
    tap(120, 170);
    hold(15, 15);
    waitFor("the pop sound plays to its end", () -> !open(resumed));
  }

  @Test
  public void destroyClosesThePlayer() throws Exception
  {
    Player player = player();
    MIDletBridge.getMIDletAccess(this.midlet).destroyApp(true);
    assertFalse(open(player));
  }

  @Test
  public void bubbleTakesOneHitInsideItsInsetUntilReset()
  {
    // The cell spans x 30 to 59 and y 60 to 89; only x 35..55 and y 65..85 count, so 34, 56, 64
    // and 86 miss.
    Bubble bubble = new Bubble(Image.createImage(30, 30), 30, 60);
    assertFalse(bubble.pop(34, 75));
    assertFalse(bubble.pop(56, 75));
    assertFalse(bubble.pop(45, 64));
    assertFalse(bubble.pop(45, 86));
    assertTrue(bubble.pop(35, 65));
    // A popped bubble reports no second hit, even at its centre, until reset().
    assertFalse(bubble.pop(45, 75));
    bubble.reset();
    assertTrue(bubble.pop(55, 85));
  }

  @Test
  public void buttonEdgesAreExclusivePressTogglesAndReleaseResets()
  {
    Image normal = Image.createImage(60, 40);
    Image pressed = Image.createImage(60, 40);
    pressed.getGraphics().fillRect(0, 0, 60, 40);
    // Hits need 90 < x < 150 and 146 < y < 186, a 60 by 40 area centred on x 120 with its bottom
    // edge at 186.
    BBButton button = new BBButton(normal, pressed, 120, 186);
    assertFalse(button.isPressed(90, 170));
    assertFalse(button.isPressed(150, 170));
    assertFalse(button.isPressed(120, 146));
    assertFalse(button.isPressed(120, 186));
    assertFalse(button.isReleased(150, 170));
    assertFalse(button.pressedState());
    // Each hit toggles the pressed state rather than setting it.
    assertTrue(button.isPressed(91, 147));
    assertTrue(button.pressedState());
    Image image = Image.createImage(240, 400);
    button.paintButton(image.getGraphics());
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, 120, 170, 1, 1);
    // MIDP graphics start in black, so the black-filled pressed image shows while the button is
    // pressed.
    assertEquals(0, rgb[0] & 0xFFFFFF);
    assertTrue(button.isPressed(149, 185));
    assertFalse(button.pressedState());
    // Pressed again, with the result ignored, to prepare the release checks.
    button.isPressed(120, 170);
    // A release outside the bounds returns false and leaves the pressed state set.
    assertFalse(button.isReleased(90, 170));
    assertTrue(button.pressedState());
    assertTrue(button.isReleased(120, 170));
    assertFalse(button.pressedState());
  }
}
