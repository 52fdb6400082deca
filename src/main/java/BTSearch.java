/*
 * Runs a Bluetooth general inquiry on a thread started by the constructor and appends each device
 * found to the midlet's GPSList. The other listener callbacks do nothing, and exceptions are
 * dropped.
 */
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

public class BTSearch implements Runnable, DiscoveryListener {
  LocalDevice localDevice;
  DiscoveryAgent discoveryAgent;
  MyMidlet mymidlet;

  public void run() {
    try {
      discoveryAgent = LocalDevice.getLocalDevice().getDiscoveryAgent();
      discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
    } catch (Exception e) {}
  }


  public void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
    try {
    // The "name [address]" format is what the list-selection handler relies on: it cuts the
    // address out between '[' and the last character.
    mymidlet.GPSList.append( btDevice.getFriendlyName(false) + " [" + btDevice.getBluetoothAddress() + "]", null );
    } catch (Exception e) {}
  }

  public void inquiryCompleted(int discType) {
  }

  public void serviceSearchCompleted(int transID, int respCode) {
  }

  public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
  }


  public BTSearch(MyMidlet m) {
    mymidlet = m;
    new Thread(this).start();
  }
}
