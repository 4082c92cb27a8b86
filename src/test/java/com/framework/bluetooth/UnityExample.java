/*
 * Runs one whole session as a printed walkthrough, not a check: the Bluetooth enable request,
 * hosting while the other phone joins, trading lines, and the peer leaving with -1, then
 * searching, connecting as client and losing the link. It asserts nothing itself. Its output comes
 * from its println calls and from UnityPlayer, and it fails only if a wait or a dialog times out
 * or a call throws.
 */
package com.framework.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The example: a Unity script's part on one phone; Robolectric plays the other phone. */
@RunWith(RobolectricTestRunner.class)
public class UnityExample extends UnityHost
{
	@Test
	public void play() throws Exception
	{
		shadowOf(p2p.Bt).setEnabled(false);
		p2p.BlueToothEnable();
		System.out.println("Bluetooth request " + shadowOf(activity).getNextStartedActivityForResult().requestCode);
		shadowOf(p2p.Bt).setEnabled(true);
		shadowOf(p2p.Bt).setAddress("00:11:22:AA:BB:CC");

		System.out.println("Hosting as " + p2p.StartServer());
		BluetoothSocket host = peerJoins();
		pressOK();
		peerSends(host, "5,hello");
		peerSends(host, "7,x,y");
		p2p.sendData("3,from host");
		System.out.println("The other phone reads " + peerReads(host));
		peerSends(host, "-1");
		// A -1 from the peer ends the hosted link, so this wait ends once P2P reports no
		// connection.
		waitFor(() -> !p2p.isConnected());

		System.out.println("Searching for hosts");
		p2p.SaerchServer();
		BluetoothDevice found = p2p.Bt.getRemoteDevice("66:77:88:99:AA:BB");
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		p2p.connect(found.getAddress());
		BluetoothSocket client = ReflectionHelpers.getField(p2p.clientThread, "Socket");
		pressOK();
		System.out.println("The other phone drops the link");
		// Closing the peer's input stream stands for the other phone dropping out, which brings up
		// the lost-link dialog pressed next.
		shadowOf(client).getInputStreamFeeder().close();
		pressOK();
	}
}
