/*
 * Links a Unity game object to another device over Bluetooth RFCOMM: one side listens with
 * StartServer, the other finds it with SaerchServer and joins with connect. Each link runs on its
 * own thread that reads newline-terminated lines and forwards them to Unity through
 * UnitySendMessage, while sendData writes to whichever links exist. The fields serverThread,
 * clientThread, connected and canceled are shared between the caller's thread and these worker
 * threads. setGameObject must be called first, since every callback is addressed to gameObject.
 */
package com.framework.bluetooth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.UUID;

public class P2P
{
	BluetoothAdapter Bt = BluetoothAdapter.getDefaultAdapter();
	/**
	 * Request codes for startActivityForResult; this class never reads the results.
	 */
	int REQUEST_ENABLE_BT = 1000;
	int REQUEST_DISCOVERABLE_BT = 2000;
	/**
	 * Discoverable time in seconds, passed as EXTRA_DISCOVERABLE_DURATION.
	 */
	int DURATION = 300;
	Activity activity = UnityPlayer.currentActivity;
	/**
	 * The server registers this UUID in its service record and the client looks it up, so both
	 * devices must use the same value.
	 */
	UUID Uuid = UUID.fromString("a758e-052a-4bb9-8f68-32f36f");

	/**
	 * Tag values: a line tagged CANCELCONNECT from the peer tears the link down, and CONNECT or
	 * DISCONNECT is reported back through onCallClickOK.
	 */
	static int CANCELCONNECT = -1;
	static int CONNECT = 0;
	static int DISCONNECT = 1;
	
	ServerThread serverThread;
	ClientThread clientThread;
	
	String gameObject;
	boolean connected = false;
	/**
	 * Set by a local Disconnect so the disconnect dialog is skipped, and reset on each new
	 * connection.
	 */
	boolean canceled = false;
	
	public void setGameObject(String _gameObject)
	{
		gameObject = _gameObject;
	}
	
	private abstract class ReceiverThread extends Thread
	{
		protected BluetoothSocket Socket;
		
		/**
		 * The trailing "\n" lets the peer's readLine split messages, so a message that contains a
		 * newline arrives as several lines.
		 */
		protected void sendMessage(String message) throws IOException
		{
			OutputStream os = Socket.getOutputStream();
			os.write(message.getBytes());
			os.write("\n".getBytes());
		}
		
		/**
		 * Blocks until the stream ends or throws. Examples: "-1" and "-1,abc" both parse to tag -1
		 * and disconnect, while "5,x" is passed on as data.
		 */
		protected void loop() throws IOException
		{
			BufferedReader br = new BufferedReader(new InputStreamReader(Socket.getInputStream()));
			String message;
			while ((message = br.readLine()) != null) 
			{
				// The first comma-separated field of each line is the message tag
				String[] fields = message.split(",", -1);
				int tag;
				try
				{
					tag = Integer.parseInt(fields[0]);
				}
				catch (NumberFormatException e)
				{
					// A line without an integer tag, such as plain text or ",", is data.
					tag = CONNECT;
				}
				
				if (CANCELCONNECT == tag)
				{
					// cancel closes this socket and nulls the thread fields, so the next readLine
					// throws, and the finally block sees the thread is no longer current and shows
					// no dialog.
					cancel();
					UnityPlayer.UnitySendMessage(gameObject, "onCallDisConnect", message); 
				}
				else
				{
					UnityPlayer.UnitySendMessage(gameObject, "onCallReceiveData", message);
				}
			}
		}
	}

	private class ServerThread extends ReceiverThread
	{
		BluetoothServerSocket ServerSocket;

		private ServerThread()
		{
			try
			{
				ServerSocket = Bt.listenUsingRfcommWithServiceRecord(activity.getPackageName(), Uuid);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		public void run()
		{
			try
			{
				// Blocks until one peer connects, and each ServerThread accepts only one.
				Socket = ServerSocket.accept();
				canceled = false;
				showSelectDialog("接続しました", CONNECT);
				connected = true;
				loop();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				// Read before end(), because end() clears connected and serverThread.
				boolean oldConnected = connected && serverThread == this;
				end();
				if (oldConnected && !canceled)
				{
					showSelectDialog("切断されました", DISCONNECT);
				}
			}
		}

		private void end()
		{
			try
			{
				// Closing the server socket also makes a pending accept() throw, which ends a
				// listener that has been replaced.
				ServerSocket.close();
				if (Socket != null)
				{
					Socket.close();
				}
				// A listener that StartServer replaced leaves the new one's state alone.
				if (serverThread == this)
				{
					connected = false;
					serverThread = null;
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	@SuppressLint("NewApi")
	private class ClientThread extends ReceiverThread
	{
		private final BluetoothDevice Client;

		private ClientThread(String address)
		{
			Client = Bt.getRemoteDevice(address);
			try
			{
				Socket = Client.createRfcommSocketToServiceRecord(Uuid);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		public void run()
		{
			// Ongoing discovery slows the connection attempt, so it is stopped first.
			Bt.cancelDiscovery();

			try
			{
				Socket.connect();
				canceled = false;
				showSelectDialog("接続しました", CONNECT);
				connected = true;
				loop();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				boolean oldConnected = connected && clientThread == this;
				end();
				if (oldConnected && !canceled)
				{
					showSelectDialog("切断されました", DISCONNECT);
				}
			}
		}

		private void end()
		{
			try
			{
				Socket.close();
				// A replaced thread leaves the new one's state alone.
				if (clientThread == this)
				{
					connected = false;
					clientThread = null;
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public void BlueToothEnable()
	{
		if (!Bt.isEnabled())
		{
			Intent btOn = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			activity.startActivityForResult(btOn, REQUEST_ENABLE_BT);
		}
	}
	
	public String StartServer()
	{
		// The discoverable prompt is shown asynchronously, and the listener starts without waiting
		// for the user's answer.
		Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
		intent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, DURATION);
		activity.startActivityForResult(intent, REQUEST_DISCOVERABLE_BT);

		// The old listener is closed so that only one server socket exists at a time.
		if (serverThread != null)
		{
			serverThread.end();
		}
		
		serverThread = new ServerThread();
		serverThread.start();
		
		return Bt.getAddress();
	}

	/**
	 * Reports each found device's address to Unity, then unregisters itself when discovery ends,
	 * so each search registers it again.
	 */
	private final BroadcastReceiver Receiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action))
			{
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				UnityPlayer.UnitySendMessage(gameObject, "onCallFoundDevice", device.getAddress());
			}
			else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
			{
				context.unregisterReceiver(Receiver);
			}
		}
	};
	
	public void SaerchServer()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// Registered before startDiscovery so that no ACTION_FOUND broadcast is missed.
		activity.registerReceiver(Receiver, filter);
		Bt.startDiscovery();
	}
	
	public void connect(String address)
	{
		// The old client link is closed first.
		if (clientThread != null)
		{
			clientThread.end();
		}
		
		clientThread = new ClientThread(address);
		clientThread.start();
	}
	
	public void sendData(String data)
	{
		try
		{

			// The server socket exists only after accept returns. If its write fails, the client
			// write is skipped.
			if (serverThread != null && serverThread.Socket != null)
			{
				serverThread.sendMessage(data);
			}

			if (clientThread != null)
			{
				clientThread.sendMessage(data);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	public void cancel()
	{
		if (serverThread != null)
		{
			serverThread.end();
			serverThread = null;
		}

		if (clientThread != null)
		{
			clientThread.end();
			clientThread = null;
		}
	}
	
	/**
	 * canceled is set before sending, so this side's finally block skips the dialog, and the peer
	 * gets "-1" and closes.
	 */
	void Disconnect()
	{
		canceled = true;
		
		sendData(Integer.toString(CANCELCONNECT));
	}
	
	public boolean isConnected()
	{
		return connected;
	}
	
    /**
     * Called from worker threads, so the dialog is built on the UI thread. Pressing OK sends the
     * tag as text, for example CONNECT as "0", to onCallClickOK.
     */
    public void showSelectDialog(final String msg, int tag)
    {
    	final String tagstr = Integer.toString(tag);

    	activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
		    	DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
		    	{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						UnityPlayer.UnitySendMessage(gameObject, "onCallClickOK", tagstr);
					}
				};
        	
				new AlertDialog.Builder(activity).setMessage(msg).setPositiveButton("OK", positiveListener).show();
			}
		});
    }
}
