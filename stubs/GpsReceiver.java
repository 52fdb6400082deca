// Stand-in for a Bluetooth GPS receiver, a device that is not here. On BlueCove's emulator
// stack it makes its device discoverable, offers the serial port profile ("GPS", RFCOMM
// channel 1) and sends each phone that connects the NMEA track file given to it, one fix a
// second. It computes nothing of its own.
// Run: java -cp BLUECOVE_JARS -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistry=true stubs/GpsReceiver.java TRACK
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.OutputStream;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class GpsReceiver implements Runnable {
  static String track;
  StreamConnection conn;

  public void run() {
    try {
      OutputStream os = conn.openOutputStream();
      BufferedReader br = new BufferedReader(new FileReader(track));
      String line;
      while ((line = br.readLine()) != null) {
        os.write((line + "\r\n").getBytes());
        os.flush();
        if (line.startsWith("$GPRMC")) Thread.sleep(1000);
      }
      br.close();
      // The track is over: the link stays open, and a line end each second keeps it
      // alive (the phone's reader moves on only when a byte comes), until the phone closes it.
      while (true) {
        os.write("\r\n".getBytes());
        os.flush();
        Thread.sleep(1000);
      }
    } catch (Exception e) {}
    try {
      conn.close();
    } catch (Exception e) {}
  }

  public static void main(String[] args) throws Exception {
    track = args[0];
    LocalDevice device = LocalDevice.getLocalDevice();
    device.setDiscoverable(DiscoveryAgent.GIAC);
    StreamConnectionNotifier service = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + new UUID(0x1101) + ";name=GPS");
    System.out.println(device.getBluetoothAddress());
    while (true) {
      GpsReceiver receiver = new GpsReceiver();
      receiver.conn = service.acceptAndOpen();
      new Thread(receiver).start();
    }
  }
}
