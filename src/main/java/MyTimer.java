/*
 * Beeper thread: every 100 ms it takes one pending count from the midlet's signal_count and plays
 * a 100 ms tone.
 */
import javax.microedition.media.Manager;

public final class MyTimer implements Runnable {
  MyMidlet mymidlet = null;
  int tone = 89;

  public void run() {
    while (true) {
      if (mymidlet.signal_count > 0) {
        mymidlet.signal_count--;
        try {
          Manager.playTone(tone, 100, 100);
        }
        catch (Exception e) {}
      }
      try {
        Thread.sleep(100);
      } catch (Exception ex) {}
    }
  }

  public MyTimer(MyMidlet m) {
    mymidlet = m;
    new Thread(this).start();
  }
}
