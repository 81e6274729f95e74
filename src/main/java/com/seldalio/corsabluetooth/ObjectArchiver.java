/*
 * Saves one Java-serialized object to a named file in the app's private storage and reads it back.
 * The context and filename are set once in the constructor and shared by Read and Write.
 */
package com.seldalio.corsabluetooth;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class ObjectArchiver
{
	private final Context context;
	private final String filename;

	public ObjectArchiver(Context context, String Filename)
	{
		this.context = context;
		this.filename = Filename;
	}

	/**
	 * Returns null for a missing file, an I/O error or an unknown class, so callers cannot tell
	 * these cases apart from a stored null.
	 */
	public Object Read()
	{
		Object object = null;
		try (InputStream is = context.openFileInput(this.filename);
			ObjectInputStream ois = new ObjectInputStream(is))
		{
			object = ois.readObject();
		}
		catch (IOException | ClassNotFoundException exception)
		{
		}
		return object;
	}

	/**
	 * Reports any failure as false instead of throwing; MODE_PRIVATE overwrites earlier content.
	 */
	public boolean Write(Object object)
	{
		try (OutputStream os = context.openFileOutput(this.filename, Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(os))
		{
			oos.writeObject(object);
			return true;
		}
		catch (Exception exception)
		{
			return false;
		}
	}
}
