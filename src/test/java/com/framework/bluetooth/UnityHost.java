package com.framework.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Unity's part on one phone; the other phone is played through Robolectric's shadow sockets. */
abstract class UnityHost
{
	Activity activity;
	P2P p2p;

	@Before
	public void startUnity()
	{
		UnityPlayer.messages.clear();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		p2p = new P2P();
		p2p.setGameObject("Manager");
	}

	/** Runs the UI thread until the condition holds, for five seconds at the most. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		if (!condition.getAsBoolean())
		{
			throw new AssertionError("timed out");
		}
	}

	/** Waits for a dialog newer than the given one, prints it, presses OK and returns its text. */
	static String pressOK(AlertDialog before) throws InterruptedException
	{
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(dialog).getMessage().toString();
		System.out.println("Dialog " + message + ": OK");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return message;
	}

	/** The other phone joins the game that this phone hosts; returns the accepted socket. */
	BluetoothSocket peerJoins() throws InterruptedException
	{
		BluetoothServerSocket server = ReflectionHelpers.getField(p2p.ServerThread_2, "ServerSocket");
		return shadowOf(server).deviceConnected(p2p.Bt.getRemoteDevice("00:11:22:33:44:55"));
	}

	static void peerSends(BluetoothSocket socket, String line) throws IOException
	{
		OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
		feeder.write((line + "\n").getBytes());
		feeder.flush();
	}

	static String peerReads(BluetoothSocket socket) throws IOException
	{
		return new BufferedReader(new InputStreamReader(shadowOf(socket).getOutputStreamSink())).readLine();
	}
}
