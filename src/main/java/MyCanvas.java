/*
 * Canvas that only copies the midlet's off-screen image Im1 to its top-left corner and ignores
 * keys.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class MyCanvas extends Canvas {
  MyMidlet mymidlet = null;

  protected void paint(Graphics g) {
    g.drawImage(mymidlet.Im1, 0, 0, Graphics.LEFT | Graphics.TOP);
  }

  protected void keyPressed(int keyCode) {
  }

  protected void keyReleased(int keyCode) {
  }
  public MyCanvas(MyMidlet m) {
    mymidlet = m;
  }
}
