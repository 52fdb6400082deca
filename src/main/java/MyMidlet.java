/*
 * Flight vario midlet with three threads. A reader thread opens an RFCOMM stream to a Bluetooth
 * GPS at addres and splits the incoming NMEA text on '$'. From GGA sentences it derives height
 * above the lowest altitude seen, vertical speed and their extremes, and from RMC sentences it
 * derives ground speed. It draws these as digit sprites into the off-screen image Im1, which
 * MyCanvas copies, and adds to signal_count, which MyTimer turns into beeps. commandAction runs on
 * the UI thread and steers the reader only through shared fields such as connect, stop, result and
 * needpaint. The address, beep step and smoothing mode persist in a record store through save and
 * load.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class MyMidlet extends MIDlet implements CommandListener, Runnable {
  Command resultC = new Command("Результаты", Command.SCREEN, 1);
  Command openC =new Command("Выбрать GPS", Command.SCREEN, 2);
  Command soundC =new Command("Звук Вкл", Command.SCREEN, 3);
  Command dvC =new Command("Сигнал 1 сек", Command.SCREEN, 4);
  Command settingsC =new Command("Настройка", Command.SCREEN, 5);
  Command lightC =new Command("Light off", Command.SCREEN, 6);
  Command helpC =new Command("Помощь", Command.SCREEN, 7);
  Command exitC =new Command("Выход", Command.SCREEN, 8);
  Command okC = new Command("OK", Command.SCREEN, 0);
  Command cancelC = new Command("Отмена", Command.SCREEN, 1);
  MyCanvas myCanvas = null;
  TextBox Tb = null;
  List GPSList = null;
  /**
   * Default Bluetooth address of the GPS receiver, replaced by load, by a list selection or by the
   * OK handler; it is the host part of the btspp URL.
   */
  String addres = "000DB531EF28";
  StreamConnection conn;
  InputStream is;
  Image Im1 = null;
  Image Num = null;
  Graphics G1 = null;
  Font F = null;
  int w, h, fh;
  /**
   * needpaint asks the reader loop to redraw, connect asks it to close and reopen the stream, and
   * result asks it to show the summary alert instead of the live screen; the reader clears each
   * one.
   */
  boolean needpaint = false;
  boolean connect = true;
  boolean stop = false;
  boolean result = false;
  boolean sound = true;
  /**
   * Vertical-speed step in m/s per beep: each GGA update queues (int)(climb / signal) beeps, so
   * with 0.5 a climb of 1.3 queues 2.
   */
  double signal = 0.5;
  /**
   * True gives the raw change between consecutive fixes as vertical speed; false averages it with
   * the previous change.
   */
  boolean dv1sec = true;
  /**
   * Milliseconds the reader sleeps after a failed iteration so a broken connection does not spin.
   */
  int pause = 200;
  int tone = 89;
  /**
   * Pending beeps: the reader thread adds to it and MyTimer decrements it.
   */
  int signal_count = 0;
  boolean started = false;


  protected void startApp() {
    // startApp can run again after pauseApp, so the guard prevents a second reader and timer
    // thread. load runs before the reader starts so a stored address is used for the first
    // connection, which connect = true triggers.
    if (started) return;
    started = true;
    load();
    new Thread(this).start();
    new MyTimer(this);
  }

  public void run() {
    long start_time_long = System.currentTimeMillis();
    long time_sec_long = start_time_long;
    long time_redraw_long = start_time_long;
    double gcm = 9999999; // minimal altitude
    double ghcur = 0; // altitude relative minimal
    double ghmax = 0; // maximal altitude relative minimal
    double ghp_rush = -1000; // previous relative altitude rush
    double gvz3 = 0;
    double gvz3p = 0;
    double gvz3max = 0; // maximum vertical speed up
    double gvmax = 0; // maximum vertical speed down
    double ghspeed = 0;
    double ghspeedmax = 0;
    double ghspeed_avg = 0;
    // Starts at 1, so the average in the results alert never divides by zero.
    double ghspeed_count = 1;
    // 1 after a complete sentence was handled, 0 after an exception; it is shown as On/Off and
    // throttles the loop.
    int good_pack = 1;
    // Emptied right after each '$', so it holds the text after one '$' up to and including the
    // next, e.g. "GPGGA,...*47\r\n$".
    StringBuffer sb = new StringBuffer("");
    String lat = "";
    String lon = "";
    String lat_start = ""; // start coordinates
    String lat_end = ""; // finish coordinates
    int numsat = 0;
    int fix_qual = 0;
    
    
    // Each pass reconnects if asked, reads one byte, processes a finished sentence, then redraws
    // if needed; the loop never exits.
    while (true)
      try {
        try {
          if (connect) {
            try {
              // On the first pass conn is null; the exception is swallowed so the open below still
              // runs.
              conn.close();
              is.close();
            } catch (Exception ex) {}
            connect = false;
            // Opens RFCOMM channel 1 of the device at addres without authentication or encryption.
            conn = (StreamConnection) Connector.open("btspp://" + addres + ":1;authenticate=false;encrypt=false;master=false");
            is = conn.openInputStream();
          }

          if (!stop) {          
  
            time_sec_long = System.currentTimeMillis();
            // Requests a redraw once more than a second has passed since the last one, so the
            // elapsed-time display advances.
            if (time_sec_long - time_redraw_long > 1000) {
              needpaint = true;
              time_redraw_long = time_sec_long;
            }
  
            int ch = is.read();
            // End of stream sets connect so the next pass reopens the connection.
            if (ch < 0) connect = true;
            sb.append( (char)ch );
            
            // A '$' closes the buffered sentence. The leading '$' was cleared with the previous
            // buffer, so the first five characters are the sentence type.
            if (ch == '$' && sb.length() != 0) {
  
              String gp = sb.toString();

              if (gp.substring(0,5).compareTo("GPGGA") == 0) { // Global Positioning System Fix Data
                // Replacing W with E lets one indexOf find the longitude hemisphere letter. Two
                // characters on is the fix quality, and '0' skips the sentence. Example: in
                // GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,... mpos points at E and
                // charAt(mpos+2) is '1'.
                int mpos = gp.replace('W', 'E').indexOf('E');
                if (gp.charAt(mpos+2) != '0') {
                  // Start of the latitude field after the second comma; lat_lon runs from there
                  // through the hemisphere letter, e.g. 4807.038,N,01131.000,E.
                  int pos1 = gp.indexOf(',', gp.indexOf(',')+1) +1;
                  String lat_lon = gp.substring(pos1, mpos+1);
                  // lat_start holds the "" literal it was initialized with until the first fix, so
                  // only that fix becomes the start; every fix overwrites the finish.
                  if (lat_start == "") lat_start = lat_lon;
                  lat_end = lat_lon;
                  // Skips past the fix quality and a two-digit satellite count to the comma after
                  // HDOP; the next comma ends the altitude. In the example mpos+7 lands on the 0
                  // of 0.9, so 545.4 is parsed.
                  mpos = gp.indexOf(',', mpos+7);
                  pos1 = gp.indexOf(',', mpos+1);
                  ghcur = Double.parseDouble(gp.substring(mpos+1,pos1));
  
                  // Altitude is rebased on the lowest value seen, so ghcur and ghmax are heights
                  // above that minimum.
                  if (ghcur < gcm) gcm = ghcur;
                  ghcur -= gcm;
                  if (ghcur > ghmax) ghmax = ghcur;
                  // -1000 means no previous fix, so the first vertical speed is zero.
                  if (ghp_rush == -1000) ghp_rush = ghcur;
                  // Vertical speed is the change since the previous fix. In smoothed mode it is
                  // the mean of this change and the previous one, e.g. changes 1.0 then 3.0 give
                  // 2.0.
                  if (dv1sec)
                    gvz3 = ghcur - ghp_rush;
                  else {
                    double climb = ghcur - ghp_rush;
                    gvz3 = (gvz3p + climb) / 2;
                    gvz3p = climb;
                  }
                  ghp_rush = ghcur;
                  // gvz3max keeps the strongest climb and gvmax the strongest sink, which is the
                  // most negative value.
                  if (gvz3 > 0) {
                    if (gvz3 > gvz3max) gvz3max = gvz3;
                  } else
                    if (gvz3 < 0) {
                      if (gvz3 < gvmax) gvmax = gvz3;
                    }
                    
                    // beep rushing
                    if (sound) {
                      // Only climbs of at least one step and below 20 m/s queue beeps; a sink
                      // gives a non-positive sc and adds none.
                      if (gvz3 < 20) {
                        int sc = (int)(gvz3 / signal);
                        if (sc > 0) signal_count += sc;
                      }
                    }

                    needpaint = true;
                }
              } else if (gp.substring(0,5).compareTo("GPRMC") == 0) { // Recommended minimum specific GPS/TRANSIT data
                // The first E or W is the longitude hemisphere, and the field after it is speed in
                // knots. Example: GPRMC,123519,A,4807.038,N,01131.000,E,022.4,... yields 022.4,
                // which gives 41.4848 km/h.
                int mpos = gp.replace('W', 'E').indexOf('E') +1;
                ghspeed = Double.parseDouble(gp.substring(mpos+1,gp.indexOf(',', mpos+1))) * 1.852; // knots to km/h
                if (ghspeed > ghspeedmax) ghspeedmax = ghspeed; 
                // Running sum for the average speed in the results alert.
                ghspeed_avg += ghspeed;
                ghspeed_count++;
                needpaint = true;
              }
  
              // Clearing also removes the '$' just appended, so the next sentence starts right
              // after it.
              sb.delete(0,sb.length());
              good_pack = 1;
            }
          }
        } catch (Exception ex) {
          // Any parse or I/O failure above lands here: the status shows Off and the loop sleeps
          // pause ms before the next pass.
          good_pack = 0;
          needpaint = true;
        }

        if (needpaint) {
          // The clip is reset to the full area before clearing because the digit drawing below
          // leaves a 20-pixel clip on G1.
          G1.setClip(0, 0, w, h);
          G1.setColor(0xaa,0xaa,0xaa);
          G1.fillRect(0,0,w,h);
          G1.setColor(0, 0, 0);

          // Elapsed time becomes h:m:s without zero padding, and hours are omitted while zero;
          // e.g. 3725000 ms gives hour 1, min 2, sec 5, shown as 1:2:5.
          long tl = time_sec_long - start_time_long; // time passed
          long hour = tl / (1000*60*60);
          long min = (tl - (hour*(1000*60*60))) / (1000*60);
          long sec = (tl - (hour*(1000*60*60)) - (min*(1000*60))) / 1000;
          String time_str = "";
          if (hour > 0) time_str = time_str + hour + ":";
          time_str = time_str + min + ":" + sec;

          if (!result) {
            String time_str_sat;
            if (good_pack != 0)
              time_str_sat = time_str + " (On)";
            else
              time_str_sat = time_str + " (Off)";
  
            G1.drawString(time_str_sat, w - F.stringWidth(time_str_sat), 0, Graphics.LEFT | Graphics.TOP);

            // Each character is clipped to its 20x20 cell, and the Num strip is shifted so that
            // digit d, at x = 20*d in the strip, falls in that cell. For example, 5 in cell 2 is
            // drawn at -100+40 = -60. Signs, dot and units use the fixed offsets below.
            String ghcurs = round(ghcur);
            for (int i=0; i < ghcurs.length(); i++) {
              G1.setClip(i*20, fh, 20, 20);
              if (ghcurs.charAt(i) == '-')
                G1.drawImage(Num, -300 + (i*20), fh, Graphics.LEFT | Graphics.TOP);
              else
                G1.drawImage(Num, -20*Integer.parseInt(ghcurs.substring(i,i+1)) + (i*20), fh, Graphics.LEFT | Graphics.TOP);
            }

            // m for hight
            G1.setClip(100, fh, 20, 20);
            G1.drawImage(Num, -120, fh, Graphics.LEFT | Graphics.TOP);

            // One decimal, truncated; climbs get an explicit + prefix.
            String gvz3s = sf(gvz3);
            if (gvz3 > 0) gvz3s = "+" + gvz3s;
            for (int i=0; i < gvz3s.length(); i++) {
              G1.setClip(i*20, fh+25, 20, 20);
              if (gvz3s.charAt(i) == '.')
                G1.drawImage(Num, -200 + (i*20), fh+25, Graphics.LEFT | Graphics.TOP);
              else if (gvz3s.charAt(i) == '-')
                G1.drawImage(Num, -300 + (i*20), fh+25, Graphics.LEFT | Graphics.TOP);
              else if (gvz3s.charAt(i) == '+')
                G1.drawImage(Num, -320 + (i*20), fh+25, Graphics.LEFT | Graphics.TOP);
              else
                G1.drawImage(Num, -20*Integer.parseInt(gvz3s.substring(i,i+1)) + (i*20), fh+25, Graphics.LEFT | Graphics.TOP);
            }
            // m/s for hight
            G1.setClip(100, fh+25, 30, 20);
            G1.drawImage(Num, -140, fh+25, Graphics.LEFT | Graphics.TOP);

            // speed
            String ghspeeds = round(ghspeed);
            for (int i=0; i < ghspeeds.length(); i++) {
              G1.setClip(i*20, fh+60, 20, 20);
              // Speed is drawn with no sign or decimal, so only digits are mapped.
              G1.drawImage(Num, -20*Integer.parseInt(ghspeeds.substring(i,i+1)) + (i*20), fh+60, Graphics.LEFT | Graphics.TOP);
            }
            G1.setClip(100, fh+60, 30, 20);
            G1.drawImage(Num, -170, fh+60, Graphics.LEFT | Graphics.TOP);
          } else {
            // Flight summary: elapsed time, maximum height above the minimum, strongest climb and
            // sink, average and maximum speed, and start and finish coordinates.
            Alert a = new Alert("Результаты", "Время: " + time_str +
                                ". \r\nВысота: " + round(ghmax) + " м. " +
                                "\r\nПодЪем (снижение): " + sf(gvz3max) + " (" + sf(gvmax) + ") м/с. " +
                                "\r\nСкорость (макс): " + round(ghspeed_avg / ghspeed_count) + " (" + round(ghspeedmax) + ") км/час. " +
                                "\r\nКоординаты старта (финиша): " + lat_start + " (" + lat_end + ")",
                                  null, AlertType.INFO);
           // With FOREVER the alert stays until dismissed; clearing result shows it once per
           // request.
           a.setTimeout(Alert.FOREVER);
            Display.getDisplay(this).setCurrent(a);
            result = false;
          }

          needpaint = false;
          // paint only copies Im1, so repaint pushes this finished frame to the screen.
          myCanvas.repaint();
        }

        // Sleeps only after a failure; normal passes are paced by the blocking read.
        if (good_pack == 0)
          try {
            Thread.sleep(pause);
          } catch (Exception ex) {}

      } catch (Exception ex) {
        // Catches failures in the drawing section, writes Error into the buffer and lets the loop
        // continue.
        G1.setClip(0, 0, w, h);
        G1.drawString("Error", 0, 0, Graphics.LEFT | Graphics.TOP);
        myCanvas.repaint();
      }
    }

  public String sf(double f) {
    // Keeps one digit after the point by truncation, e.g. 2.37 gives 2.3 and -0.46 gives -0.4.
    return String.valueOf(f).substring(0,String.valueOf(f).indexOf('.')+2);
  }

  public String round(double f) {
    // Integer part by truncation, e.g. 545.9 gives 545.
    return String.valueOf(f).substring(0,String.valueOf(f).indexOf('.'));
  }

  /**
   * Stores address, beep step and smoothing mode in the store "save"; load reads them in the same
   * order, so both must change together.
   */
  public void save() {
    try {
      RecordStore rs = RecordStore.openRecordStore("save", true);
      ByteArrayOutputStream bas = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bas);
      dos.writeUTF(addres);
      dos.writeDouble(signal);
      dos.writeBoolean(dv1sec);
      dos.flush();

      byte b[] = bas.toByteArray();
      // Record IDs start at 1, so the single record is overwritten once it exists.
      if (rs.getNumRecords() > 0)
        rs.setRecord(1, b, 0, b.length);
      else
        rs.addRecord(b, 0, b.length);
        rs.closeRecordStore();
    } catch (Exception ex) {}
  }

  public void load() {
    try {
      RecordStore rs = RecordStore.openRecordStore("save", true);
      if (rs.getNumRecords() > 0) {
        byte b[] = rs.getRecord(1);
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));
        addres = dis.readUTF();
        signal = dis.readDouble();
        dv1sec = dis.readBoolean();
        // dvC starts with the 1-second label, so in smoothed mode it is replaced to match the
        // stored setting.
        if (!dv1sec) {
          myCanvas.removeCommand(dvC);
          dvC =new Command("Сигнал 2 сек", Command.SCREEN, 4);
          myCanvas.addCommand(dvC);
        }
        rs.closeRecordStore();
      }
    } catch (Exception ex) {}
  }

  /**
   * Runs on the UI thread and only switches screens or sets fields that the reader thread polls.
   */
  public void commandAction(Command c, Displayable s) {
    if (c == exitC) {
      exitMIDlet();
    } else if (c == openC) {
      GPSList.deleteAll();
      Display.getDisplay(this).setCurrent(GPSList);
      // Clears the list and starts a fresh inquiry thread that fills it as devices respond.
      new BTSearch(this);
    } else if (c == helpC) {
      Alert a = new Alert("GPSVario", "Версия 0.1 \r\n(с) Author, author@mail.example \r\nИнструкция: \r\n1. Включите на телефоне Bluetooth. \r\n2. Включите внешний Bluetooth GPS приемник. \r\n3. Запустите этот мидлет. \r\n4. После приземления выберите из меню пункт \"Результаты\". \r\nВ настройках можно включить сглаживание показаний за 2 секунды и указать минимальный интервал скороподЪемности, при котором издавать звуковые сигналы.",
                          null,AlertType.INFO);
      a.setTimeout(Alert.FOREVER);
      Display.getDisplay(this).setCurrent(a);
    } else if (c == soundC) {
      // Command labels are fixed, so a new Command is swapped in. The field must hold the one now
      // on the canvas for later c == soundC checks, and the new label names the state after the
      // flip.
      myCanvas.removeCommand(soundC);
      if (sound)
        soundC =new Command("Звук Выкл", Command.SCREEN, 3);
      else
        soundC =new Command("Звук Вкл", Command.SCREEN, 3);
      myCanvas.addCommand(soundC);
      myCanvas.repaint();
      sound = !sound;
    } else if (c == dvC) {
      // Same swap as the sound toggle, between the 1-second and 2-second labels.
      myCanvas.removeCommand(dvC);
      if (dv1sec)
        dvC =new Command("Сигнал 2 сек", Command.SCREEN, 4);
      else
        dvC =new Command("Сигнал 1 сек", Command.SCREEN, 4);
      myCanvas.addCommand(dvC);
      myCanvas.repaint();
      dv1sec = !dv1sec;
    } else if (c == okC) {
      // Both prompts share the TextBox, so its title tells which value is edited. Any other title
      // means the beep step, and an unparsable entry leaves signal unchanged.
      if (Tb.getTitle().equals("MAC адрес GPS приемника")) {
        addres = Tb.getString();
        // Reconnects with the new address unless a reconnect is already pending.
        if (!connect) {
          stop = false;
          connect = true;
        }
      } else {
        try {
          signal = Double.parseDouble(Tb.getString());
        } catch (Exception ex) {}
      }

      Display.getDisplay(this).setCurrent(myCanvas);
    } else if (c == resultC) {
      // The reader shows the summary alert on its next redraw instead of the live screen.
      result = true;
      needpaint = true;
    } else if (c == lightC) {
      // no action
    } else if (c == settingsC) {
      Tb.setTitle("Сигнал м/сек");
      Tb.setString(sf(signal));
      Display.getDisplay(this).setCurrent(Tb);
    } else if (c == List.SELECT_COMMAND) {
        String gp = GPSList.getString(GPSList.getSelectedIndex());
        // Cuts the address between '[' and the closing bracket of the entry BTSearch added;
        // connect makes the reader drop the old stream and open this one.
        addres = gp.substring(gp.indexOf('[')+1,gp.length()-1);
        connect = true;
        Display.getDisplay(this).setCurrent(myCanvas);
    }

    else if (c == cancelC) {
      Display.getDisplay(this).setCurrent(myCanvas);
    }
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
    // Settings are saved before the midlet is destroyed.
    exitMIDlet();
  }

  public void redraw(Graphics G) {
      G.drawImage(Im1, 0, 0, Graphics.LEFT | Graphics.TOP);
  }

  void exitMIDlet() {
    save();
    notifyDestroyed();
  }

  /**
   * Builds the canvas with its menu, the shared settings TextBox and the device list, all
   * reporting to commandAction.
   */
  public MyMidlet() {

    myCanvas = new MyCanvas(this);
    myCanvas.addCommand(resultC);
    myCanvas.addCommand(openC);
    myCanvas.addCommand(settingsC);
    myCanvas.addCommand(dvC);
    myCanvas.addCommand(soundC);
    myCanvas.addCommand(helpC);
    myCanvas.addCommand(exitC);
    myCanvas.setCommandListener(this);

    Tb = new TextBox("", "", 32, TextField.ANY);
    Tb.addCommand(okC);
    Tb.addCommand(cancelC);
    Tb.setCommandListener(this);

    GPSList = new List("Поиск GPS...", List.IMPLICIT);
    GPSList.addCommand(cancelC);
    GPSList.setCommandListener(this);

    w = myCanvas.getWidth();
    h = myCanvas.getHeight();

      // Off-screen buffer the size of the canvas; the reader draws into it through G1 and MyCanvas
      // copies it.
      Im1 = Image.createImage(w,h);
      G1 = Im1.getGraphics();
      try {
        // Sprite strip of 20-pixel glyphs; if loading fails, Num stays null.
        Num = Image.createImage("/num.png");
      } catch (Exception ex) {}


    F = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    // fh, the height of F, is where the first digit row starts below the time line.
    fh = F.getHeight();

    Display.getDisplay(this).setCurrent(myCanvas);
    }
}
