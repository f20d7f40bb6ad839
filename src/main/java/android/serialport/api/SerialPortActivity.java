/*
 * Base activity that opens the shared port from SerialManager in onCreate and starts a background
 * reader that hands each chunk to the subclass's onDataReceived. In onDestroy it interrupts the
 * reader and closes the port. Because the port is shared through SerialManager, closing it here
 * also closes it for any other code holding the same instance.
 */
package android.serialport.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;

public abstract class SerialPortActivity extends Activity {
	protected SerialPort mSerialPort;
	protected OutputStream mOutputStream;
	private InputStream mInputStream;
	private ReadThread mReadThread;
	private static final String TAG = "SerialPort";

	private class ReadThread extends Thread {

		@Override
		public void run() {
			super.run();
			// Interruption is only seen between reads; a thread blocked in read keeps waiting
			// until data arrives or the stream fails.
			while(!isInterrupted()) {
				try {
					byte[] buffer = new byte[100];
					if (mInputStream == null) return;
					int size = mInputStream.read(buffer);
					if (size > 0) {
						// Runs on this reader thread, not the UI thread; only the first size bytes
						// of the fresh buffer are valid.
						onDataReceived(buffer, size);
					}
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
			}
		}
	}
	//串口的一些错误
	private void DisplayError(int resourceId) {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle("Error");
		b.setMessage(resourceId);
		b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SerialPortActivity.this.finish();
			}
		});
		b.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// If opening fails, the streams stay null and no reader starts, so subclasses writing to
		// mOutputStream must handle null.
		try {
			mSerialPort = SerialManager.getSerialPort();
			mOutputStream = mSerialPort.getOutputStream();
			mInputStream = mSerialPort.getInputStream();
			mReadThread = new ReadThread();
			mReadThread.start();
		} catch (SecurityException e) {
			e.printStackTrace();
			Toast.makeText(this, "You do not have read/write permission to the serial port", Toast.LENGTH_SHORT).show();
			Log.e(TAG, "You do not have read/write permission to the serial port");
		} catch (IOException e) {
			Toast.makeText(this, "The serial port can not be opened for an unknown reason", Toast.LENGTH_SHORT).show();
			Log.e(TAG, "The serial port can not be opened for an unknown reason");
		} catch (InvalidParameterException e) {

			Toast.makeText(this, "Please configure your serial port first\"", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
			Log.e(TAG, "Please configure your serial port first");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected abstract void onDataReceived(final byte[] buffer, final int size);


	@Override
	protected void onDestroy() {
		// The thread is null when onCreate could not open the port.
		if(mReadThread!=null){
			mReadThread.interrupt();
		}

		SerialManager.closeSerialPort();
		mSerialPort=null;

		super.onDestroy();
	}
}
