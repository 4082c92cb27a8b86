/*
 * Shared fixture for the Bluetooth tests. Before each test it builds a fresh activity, publishes
 * it as UnityPlayer.currentActivity, and creates a P2P that reports to the "Manager" game object.
 * The helpers then play the other phone: peerJoins connects a remote device to P2P's listener,
 * peerSends feeds lines into a socket's input, and peerReads takes what P2P wrote. dialogs counts
 * the dialogs already handled, so pressOK always takes the next unseen one.
 */
package com.framework.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Unity's part on one phone; the other phone is played through Robolectric's shadow sockets. */
abstract class UnityHost
{
	Activity activity;
	P2P p2p;
	/**
	 * Index of the next dialog to press in ShadowAlertDialog's shown list; only pressOK advances
	 * it.
	 */
	int dialogs;

	@Before
	public void startUnity()
	{
		// messages is static, so it must be cleared here, or lines told in an earlier test would
		// satisfy told().
		UnityPlayer.messages.clear();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		p2p = new P2P();
		p2p.setGameObject("Manager");
	}

	/** Runs the UI thread until the condition holds, for 5 s at most. */
	static void waitFor(Callable<Boolean> condition) throws Exception
	{
		// Runs at most 500 rounds of idling the main looper and sleeping 10 ms, about 5 s. The
		// condition is checked once more after the loop, so it still passes if it became true
		// during the last round.
		for (int i = 0; i < 500 && !condition.call(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		if (!condition.call())
		{
			throw new AssertionError("timed out");
		}
	}

	/** Presses OK on the next dialog; returns its text. */
	String pressOK() throws Exception
	{
		waitFor(() -> ShadowAlertDialog.getShownDialogs().size() > dialogs);
		// The post-increment marks this dialog as handled, so the next call waits for one more to
		// be shown.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getShownDialogs().get(dialogs++);
		String message = shadowOf(dialog).getMessage().toString();
		System.out.println("Dialog " + message + ": OK");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return message;
	}

	/** The other phone joins this one's game; returns the accepted socket. */
	BluetoothSocket peerJoins()
	{
		BluetoothServerSocket server = ReflectionHelpers.getField(p2p.serverThread, "ServerSocket");
		return shadowOf(server).deviceConnected(p2p.Bt.getRemoteDevice("00:11:22:33:44:55"));
	}

	static void peerSends(BluetoothSocket socket, String line) throws Exception
	{
		OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
		// The newline ends the line, so the receiving side can read it as one line.
		feeder.write((line + "\n").getBytes());
		feeder.flush();
	}

	static String peerReads(BluetoothSocket socket) throws Exception
	{
		InputStream sink = shadowOf(socket).getOutputStreamSink();
		// Waits for some output first, so that readLine does not block on an empty sink.
		waitFor(() -> sink.available() > 0);
		return new BufferedReader(new InputStreamReader(sink)).readLine();
	}
}
