package com.framework.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The example: does what a Unity script does with P2P on one phone, while the other phone is
 * played through Robolectric. Run it with: mvn -B test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample extends UnityHost
{
	@Test
	public void play() throws IOException, InterruptedException
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(false);
		p2p.BlueToothEnable();
		System.out.println("Bluetooth is off, so P2P asks to turn it on: request " + shadowOf(activity).getNextStartedActivityForResult().requestCode);
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setAddress("00:11:22:AA:BB:CC");

		System.out.println("Hosting as " + p2p.StartServer());
		BluetoothSocket host = peerJoins();
		pressOK(null);
		peerSends(host, "5,hello");
		peerSends(host, "7,x,y");
		p2p.sendData("3,from host");
		System.out.println("The other phone reads: " + peerReads(host));
		peerSends(host, "-1");
		waitFor(() -> !p2p.isConnected());

		System.out.println("Searching for hosts");
		p2p.SaerchServer();
		BluetoothDevice found = adapter.getRemoteDevice("66:77:88:99:AA:BB");
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		p2p.connect(found.getAddress());
		BluetoothSocket client = ReflectionHelpers.getField(p2p.ClientThread_2, "Socket");
		pressOK(ShadowAlertDialog.getLatestAlertDialog());
		System.out.println("The other phone drops the link");
		shadowOf(client).getInputStreamFeeder().close();
		pressOK(ShadowAlertDialog.getLatestAlertDialog());
	}
}
