/*
 * Robolectric tests of P2P that drive it the way a Unity script would, with the other phone played
 * through UnityHost's shadow sockets. Each test calls P2P's public methods, then checks the
 * activities it starts, the dialogs it shows and the lines it sends to the "Manager" object
 * recorded in UnityPlayer.messages. Sockets are reached by reflection on clientThread and
 * serverThread, so the tests depend on the field names "Socket" and "ServerSocket". Dialogs are
 * taken strictly in order by pressOK, so each test presses OK on every dialog before expecting the
 * next.
 */
package com.framework.bluetooth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.*;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class P2PTest extends UnityHost
{
	/**
	 * Connects as a client to a fixed remote address and takes the client thread's socket before
	 * the first dialog is pressed. It then expects the connect dialog and waits until P2P reports
	 * a link, so the returned socket lets the test act as the remote host.
	 */
	BluetoothSocket join() throws Exception
	{
		p2p.connect("66:77:88:99:AA:BB");
		BluetoothSocket socket = ReflectionHelpers.getField(p2p.clientThread, "Socket");
		assertEquals("接続しました", pressOK());
		waitFor(p2p::isConnected);
		return socket;
	}

	/**
	 * For example, told("onCallReceiveData(hello)") holds once the line
	 * "Manager.onCallReceiveData(hello)" has been recorded.
	 */
	static boolean told(String call)
	{
		return UnityPlayer.messages.contains("Manager." + call);
	}

	@Test
	public void turnsBluetoothOnOnlyWhenOff()
	{
		shadowOf(p2p.Bt).setEnabled(true);
		p2p.BlueToothEnable();
		// With Bluetooth already on, no enable request may be started; only the second call, made
		// while it is off, must start one with request code 1000.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		shadowOf(p2p.Bt).setEnabled(false);
		p2p.BlueToothEnable();
		var request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
		assertEquals(1000, request.requestCode);
	}

	@Test
	public void hostsAndClosesTheOldListenerWhenCalledAgain() throws Exception
	{
		shadowOf(p2p.Bt).setAddress("00:11:22:AA:BB:CC");
		p2p.StartServer();
		BluetoothServerSocket first = ReflectionHelpers.getField(p2p.serverThread, "ServerSocket");
		assertEquals("00:11:22:AA:BB:CC", p2p.StartServer());
		// The second StartServer call must have closed the first listener's server socket, which
		// is read through the shadow's private closed flag.
		assertTrue(ReflectionHelpers.<Boolean>getField(shadowOf(first), "closed"));
		var request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(2000, request.requestCode);
		// The discoverable request asks for 300 seconds; the 0 is only the fallback if the extra
		// were absent.
		assertEquals(300, request.intent.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
		peerJoins();
		assertEquals("接続しました", pressOK());
		// OK on the connect dialog is passed on as onCallClickOK with the argument 0.
		assertTrue(told("onCallClickOK(0)"));
		waitFor(p2p::isConnected);
	}

	@Test
	public void findsHostsUntilDiscoveryEnds() throws Exception
	{
		p2p.SaerchServer();
		assertTrue(p2p.Bt.isDiscovering());
		var found = p2p.Bt.getRemoteDevice("66:77:88:99:AA:BB");
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		// The test waits until the application has no registered receivers, so the receivers for
		// discovery must be dropped once discovery finishes.
		waitFor(() -> shadowOf(activity.getApplication()).getRegisteredReceivers().isEmpty());
		assertTrue(told("onCallFoundDevice(66:77:88:99:AA:BB)"));
	}

	@Test
	public void joinsReceivesAndSendsOverBothLinks() throws Exception
	{
		p2p.SaerchServer();
		BluetoothSocket old = join();
		Thread first = p2p.clientThread;
		ShadowBluetoothDevice.reset(); // or Robolectric reuses the socket
		BluetoothSocket socket = join();
		// Joining again must drop the earlier link. Closing its feeder then lets the first client
		// thread end, and it gets 5 s to do so.
		assertFalse(old.isConnected());
		shadowOf(old).getInputStreamFeeder().close();
		first.join(5000);
		assertFalse(p2p.Bt.isDiscovering());
		peerSends(socket, "5,a,b");
		peerSends(socket, "hello");
		// The wait covers only this last line, and the two earlier ones are checked afterwards, so
		// the test relies on lines arriving in the order sent. Commas inside a line stay in the
		// single message, as "5,a,b" shows.
		peerSends(socket, ",");
		waitFor(() -> told("onCallReceiveData(,)"));
		assertTrue(told("onCallReceiveData(5,a,b)") && told("onCallReceiveData(hello)"));
		p2p.StartServer();
		BluetoothSocket host = peerJoins();
		assertEquals("接続しました", pressOK());
		// With both a client link and a hosted link open, one sendData call must reach both peers.
		p2p.sendData("3,x");
		assertEquals("3,x", peerReads(socket));
		assertEquals("3,x", peerReads(host));
	}

	@Test
	public void sendsNothingWithoutALink()
	{
		// There are no assertions here: the test passes as long as sendData throws nothing, first
		// with no link at all and then with only a listener and no peer.
		p2p.sendData("3,x");
		p2p.StartServer();
		p2p.sendData("3,x");
	}

	@Test
	public void leavingDropsTheLinkOnBothPhonesWithoutADialog() throws Exception
	{
		BluetoothSocket socket = join();
		Thread client = p2p.clientThread;
		p2p.Disconnect();
		// Leaving must send the line -1 to the peer before the link is dropped.
		assertEquals("-1", peerReads(socket));
		shadowOf(socket).getInputStreamFeeder().close();
		client.join(5000);
		p2p.StartServer();
		Thread server = p2p.serverThread;
		BluetoothSocket host = peerJoins();
		pressOK();
		// As host, a -1 from the peer must be told as onCallDisConnect(-1) and must close the
		// hosted socket.
		peerSends(host, "-1");
		waitFor(() -> told("onCallDisConnect(-1)"));
		assertFalse(host.isConnected());
		shadowOf(host).getInputStreamFeeder().close();
		server.join(5000);
		shadowOf(Looper.getMainLooper()).idle();
		// No dialog beyond those already pressed may have been shown, so leaving from either side
		// brings up none.
		assertEquals(dialogs, ShadowAlertDialog.getShownDialogs().size());
		assertFalse(p2p.isConnected());
	}

	@Test
	public void tellsTheLostLinkOnEitherSide() throws Exception
	{
		// Losing a client link must show the lost-link dialog, and its OK is told as
		// onCallClickOK(1).
		shadowOf(join()).getInputStreamFeeder().close();
		assertEquals("切断されました", pressOK());
		assertTrue(told("onCallClickOK(1)"));
		assertFalse(p2p.isConnected());
		p2p.StartServer();
		BluetoothSocket host = peerJoins();
		pressOK();
		shadowOf(host).getInputStreamFeeder().close();
		assertEquals("切断されました", pressOK());
	}

	@Test
	public void cancelClosesBothSockets() throws Exception
	{
		BluetoothSocket socket = join();
		p2p.StartServer();
		BluetoothSocket host = peerJoins();
		pressOK();
		peerSends(socket, "1");
		peerSends(host, "2");
		waitFor(() -> told("onCallReceiveData(1)") && told("onCallReceiveData(2)"));
		// Both links are open and have each delivered a line here, so cancel must close both
		// sockets at once.
		p2p.cancel();
		assertFalse(socket.isConnected() || host.isConnected() || p2p.isConnected());
	}
}
