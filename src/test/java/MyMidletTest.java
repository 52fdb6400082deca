/*
 * Drives GPSVario end to end in MicroEmulator's headless runner, with the Bluetooth receiver stub
 * running in a second JVM. The midlet's drawing target is swapped for a Screen that turns each
 * painted frame into text. Each test presses commands, then polls the display, the frame list or
 * the midlet's fields until the expected state appears. All tests share one Process, one midlet
 * reference and one Screen, and later tests depend on the connection and settings left by earlier
 * ones, so their name order is their run order.
 */
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.InputStreamReader;
import java.io.SequenceInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.*;

// GPSVario in MicroEmulator, joined to the GPS receiver stand-in (stubs/GpsReceiver.java) playing
// stubs/flight.nmea. The tests run in order, as a user goes through the menu.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MyMidletTest {
  /**
   * The stub's JVM, destroyed after the last test.
   */
  static Process receiver;
  /**
   * The Bluetooth address the stub prints as its first output line; the device list entry and the
   * saved setting are checked against it.
   */
  static String address;
  static MyMidlet midlet;
  /**
   * Created once and kept across midlet restarts, so startMidlet only repoints its delegate and
   * the collected frames survive.
   */
  static Screen screen = new Screen();

  // Stands between MyMidlet.G1 and its screen image and reads each frame off the glyphs drawn
  // from num.png, as "(On) 8 m +4.0 m/s 29 km/h"; keeps the most beeps queued at a frame.
  static class Screen extends Graphics {
    /**
     * Glyphs at offset 200 and beyond, one per 20 px: offset 240 gives index 2, " m/s ", and
     * offset 320 gives index 6, "+".
     */
    static String[] signs = {".", " m ", " m/s ", " km/h", "", "-", "+"};
    /**
     * The midlet's real Graphics; every drawing call is passed on to it so the screen image stays
     * the same.
     */
    Graphics g;
    /**
     * Finished frames as text, in paint order; chooseGps clears it.
     */
    Vector frames = new Vector();
    StringBuffer sb = new StringBuffer();
    /**
     * clipX is the left edge of the last clip, used to tell which glyph of the strip shows through
     * it; beeps is the highest signal_count seen at a frame's end.
     */
    int clipX, beeps;

    public void setClip(int x, int y, int w, int h) {
      g.setClip(x, y, w, h);
      // A glyph is drawn by clipping one 20 px cell and placing the whole strip so the wanted
      // glyph lands in it, hence the clip edge is kept.
      clipX = x;
    }

    public void setColor(int r, int gr, int b) {
      g.setColor(r, gr, b);
    }

    public void fillRect(int x, int y, int w, int h) {
      g.fillRect(x, y, w, h);
    }

    public void drawString(String s, int x, int y, int anchor) {
      g.drawString(s, x, y, anchor);
      // A status text starts a new frame, dropping any unfinished one.
      sb.setLength(0);
      // Keeps what follows the first space plus a separator; with no space, indexOf gives -1, so
      // the whole text is kept.
      sb.append(s.substring(s.indexOf(' ') + 1) + " ");
    }

    public void drawImage(Image img, int x, int y, int anchor) {
      g.drawImage(img, x, y, anchor);
      // How far into the strip the clip cell lies: clip at 130 with the strip drawn at 50 gives
      // 80, the digit "4".
      int glyph = clipX - x;
      sb.append(glyph < 200 ? String.valueOf(glyph / 20) : signs[(glyph - 200) / 20]);
      // Offset 270 falls in cell 3, " km/h", and is taken as the last glyph of a frame.
      if (glyph == 270) {
        frames.addElement(sb.toString());
        beeps = Math.max(beeps, midlet.signal_count);
      }
    }
  }

  @BeforeClass
  public static void start() throws Exception {
    receiver = new ProcessBuilder(new String[] {System.getProperty("java.home") + "/bin/java",
        "-cp", System.getProperty("java.class.path"), "-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistry=true",
        "stubs/GpsReceiver.java", "stubs/flight.nmea"}).redirectErrorStream(true).start();
    // Blocks until the stub prints its address, so the midlet starts only once the service is
    // offered.
    address = new BufferedReader(new InputStreamReader(receiver.getInputStream())).readLine();
    File home = File.createTempFile("gpsvario", "");
    // The temporary file is swapped for a directory of the same name, giving the run a fresh,
    // empty user.home.
    home.delete();
    home.mkdir();
    System.setProperty("user.home", home.getPath());
    // Puts the midlet's Bluetooth on the same emulator stack as the stub.
    System.setProperty("bluecove.stack", "emulator");
    startMidlet();
  }

  @AfterClass
  public static void stop() {
    receiver.destroy();
  }

  static void startMidlet() {
    Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "MyMidlet"});
    midlet = (MyMidlet) MIDletBridge.getCurrentMIDlet();
    // The real Graphics must be saved before it is replaced, or Screen would have nothing to draw
    // on.
    screen.g = midlet.G1;
    midlet.G1 = screen;
  }

  // What the phone shows once it has turned to the given screen, or after 5 s.
  static Displayable shown(Displayable d) throws Exception {
    // Polls up to 50 times at 100 ms; the caller asserts the returned screen.
    for (int i = 0; i < 50 && Display.getDisplay(midlet).getCurrent() != d; i++)
      Thread.sleep(100);
    return Display.getDisplay(midlet).getCurrent();
  }

  // The text of the alert that the phone shows, waited for up to 5 s.
  static String alert() throws Exception {
    for (int i = 0; i < 50 && !(Display.getDisplay(midlet).getCurrent() instanceof Alert); i++)
      Thread.sleep(100);
    // If no alert appears within 5 s, the cast fails and the test errors.
    return ((Alert) Display.getDisplay(midlet).getCurrent()).getString();
  }

  static void waitFor(String frame) throws Exception {
    // Up to 600 polls at 100 ms, about a minute, enough for the track to play.
    for (int i = 0; i < 600 && !screen.frames.contains(frame); i++)
      Thread.sleep(100);
    assertTrue(frame + " not in " + screen.frames, screen.frames.contains(frame));
  }

  // "Выбрать GPS", then the stand-in from the list; once the reader has connected anew, the
  // frames are those of the track played from its start.
  static void chooseGps() throws Exception {
    midlet.commandAction(midlet.openC, midlet.myCanvas);
    // Device discovery fills the list; this waits up to 30 s.
    for (int i = 0; i < 300 && midlet.GPSList.size() == 0; i++)
      Thread.sleep(100);
    assertEquals("EmuDevice" + address + " [" + address + "]", midlet.GPSList.getString(0));
    midlet.GPSList.setSelectedIndex(0, true);
    midlet.commandAction(List.SELECT_COMMAND, midlet.GPSList);
    // Waits while the midlet is still connecting, up to 5 s.
    for (int i = 0; i < 50 && midlet.connect; i++)
      Thread.sleep(100);
    // Frames from the earlier connection are dropped, so the next waitFor sees only the replay.
    screen.frames.removeAllElements();
  }

  @Test
  public void t1Start() throws Exception {
    assertSame(midlet.myCanvas, shown(midlet.myCanvas));
    waitFor("(Off) 0 m 0.0 m/s 0 km/h");
    // paused and resumed, the phone calls startApp again: still one reader and one beeper
    MIDletBridge.getMIDletAccess(midlet).pauseApp();
    MIDletBridge.getMIDletAccess(midlet).startApp();
    int running = 0;
    // Counts stack frames, not threads: each run method of a class whose name starts with My adds
    // one. A second reader or beeper from the extra startApp would raise the count above 2.
    for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
      for (int i = 0; i < stack.length; i++)
        if (stack[i].getClassName().startsWith("My") && stack[i].getMethodName().equals("run")) running++;
    assertEquals(2, running);
  }

  @Test
  public void t2ChooseGps() throws Exception {
    midlet.commandAction(midlet.openC, midlet.myCanvas);
    assertSame(midlet.GPSList, shown(midlet.GPSList));
    midlet.commandAction(midlet.cancelC, midlet.GPSList);
    assertSame(midlet.myCanvas, shown(midlet.myCanvas));
    chooseGps();
    assertEquals(address, midlet.addres);
    // the receiver drops the link at once: the reader connects again and gets the track anew
    for (int i = 0; i < 50 && midlet.is == null; i++)
      Thread.sleep(100);
    // Only read() is overridden, so end of stream is seen only by single-byte reads; bulk reads
    // still go through to the wrapped stream.
    midlet.is = new FilterInputStream(midlet.is) {
      public int read() {
        return -1;
      }
    };
    assertSame(midlet.myCanvas, shown(midlet.myCanvas));
    waitFor("(On) 0 m 0.0 m/s 0 km/h");
  }

  @Test
  public void t3LiveReadings() throws Exception {
    waitFor("(On) 9 m -1.0 m/s 16 km/h");
    assertTrue(screen.frames.contains("(On) 8 m +4.0 m/s 29 km/h"));
    assertTrue(screen.frames.contains("(On) 16 m -2.5 m/s 46 km/h"));
  }

  @Test
  public void t4Results() throws Exception {
    midlet.commandAction(midlet.resultC, midlet.myCanvas);
    String text = alert();
    // Compared from the first ". " on, so the alert's leading part is not checked.
    assertEquals(". \r\nВысота: 22 м. \r\nПодЪем (снижение): 4.0 (-2.5) м/с. \r\nСкорость (макс): 31 (50) км/час. "
        + "\r\nКоординаты старта (финиша): 4346.5000,N,00715.2000,E (4346.5188,N,00715.3301,E)",
        text.substring(text.indexOf(". ")));
    // a fix west of Greenwich, magnetic variation east
    midlet.is = new SequenceInputStream(new ByteArrayInputStream(
        ("$GPGGA,100020.00,4346.5188,N,00715.3301,W,1,08,0.9,600.0,M,47.0,M,,*7A\r\n"
        + "$GPRMC,100020.00,A,4346.5188,N,00715.3301,W,54.0,78.0,100826,2.0,E,A*26\r\n$").getBytes()), midlet.is);
    // The RMC speed is in knots: 54.0 × 1.852 = 100.0 km/h.
    waitFor("(On) 100 m +91.0 m/s 100 km/h");
  }

  @Test
  public void t5ClimbBeeps() throws Exception {
    // Climbs during t3 must have queued beeps.
    assertTrue(screen.beeps > 0);
    // Waits up to 10 s for the queued beeps to play out.
    for (int i = 0; i < 100 && midlet.signal_count > 0; i++)
      Thread.sleep(100);
    assertEquals(0, midlet.signal_count);
    midlet.commandAction(midlet.soundC, midlet.myCanvas);
    assertEquals("Звук Выкл", midlet.soundC.getLabel());
    screen.beeps = 0;
    chooseGps();
    waitFor("(On) 9 m -1.0 m/s 16 km/h");
    assertTrue(screen.frames.contains("(On) 8 m +4.0 m/s 29 km/h"));
    // With sound off, no frame of the replayed track may have beeps queued.
    assertEquals(0, screen.beeps);
  }

  @Test
  public void t6Smoothing() throws Exception {
    midlet.commandAction(midlet.dvC, midlet.myCanvas);
    assertEquals("Сигнал 2 сек", midlet.dvC.getLabel());
    chooseGps();
    // With 2 s smoothing, climb rates are averaged: +4.0 becomes +3.2 and -1.0 becomes -1.2.
    waitFor("(On) 9 m -1.2 m/s 16 km/h");
    assertTrue(screen.frames.contains("(On) 8 m +3.2 m/s 29 km/h"));
    assertFalse(screen.frames.contains("(On) 8 m +4.0 m/s 29 km/h"));
  }

  @Test
  public void t7Settings() throws Exception {
    midlet.commandAction(midlet.settingsC, midlet.myCanvas);
    assertSame(midlet.Tb, shown(midlet.Tb));
    assertEquals("Сигнал м/сек", midlet.Tb.getTitle());
    assertEquals("0.5", midlet.Tb.getString());
    midlet.Tb.setString("1.5");
    midlet.commandAction(midlet.okC, midlet.Tb);
    assertEquals(1.5, midlet.signal, 0);
    assertSame(midlet.myCanvas, shown(midlet.myCanvas));
    midlet.commandAction(midlet.settingsC, midlet.myCanvas);
    // Text that is not a number must leave the threshold unchanged.
    midlet.Tb.setString("abc");
    midlet.commandAction(midlet.okC, midlet.Tb);
    assertEquals(1.5, midlet.signal, 0);
    midlet.commandAction(midlet.settingsC, midlet.myCanvas);
    assertSame(midlet.Tb, shown(midlet.Tb));
    midlet.Tb.setString("3");
    // Cancel discards the typed value.
    midlet.commandAction(midlet.cancelC, midlet.Tb);
    assertEquals(1.5, midlet.signal, 0);
    assertSame(midlet.myCanvas, shown(midlet.myCanvas));
  }

  @Test
  public void t8Help() throws Exception {
    midlet.commandAction(midlet.helpC, midlet.myCanvas);
    assertTrue(alert().startsWith("Версия 0.1 "));
  }

  @Test
  public void t9ExitSavesSettings() throws Exception {
    MyMidlet first = midlet;
    midlet.commandAction(midlet.exitC, midlet.myCanvas);
    // Starts a fresh instance in the same JVM; the checked values are the ones set by t2, t6 and
    // t7 and must come back from the record store.
    startMidlet();
    assertNotSame(first, midlet);
    assertEquals(address, midlet.addres);
    assertEquals(1.5, midlet.signal, 0);
    assertFalse(midlet.dv1sec);
    assertEquals("Сигнал 2 сек", midlet.dvC.getLabel());
  }
}
