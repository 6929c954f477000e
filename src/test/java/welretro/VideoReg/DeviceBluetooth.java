package welretro.VideoReg;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * The host's part: the phone's Bluetooth opens an insecure serial (RFCOMM) link as it opens a
 * secure one, where Robolectric offers only the secure one.
 */
@Implements(BluetoothDevice.class)
public class DeviceBluetooth extends ShadowBluetoothDevice {
	@Implementation
	protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID cUUID) throws IOException
	{
		return createRfcommSocketToServiceRecord(cUUID);
	}
}
