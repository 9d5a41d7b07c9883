package com.dorredex.zumzum.idreamsky;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * J2ME RMS over private storage: store <name> is the folder files/rms/<name>, record <id> the
 * plain file <id> in it (ids from 1). Every change is written at once.
 */
public class RecordStore
{
	private static final Object lock = new Object();

	private File dir;
	private int numRecords;
	private int nextId;

	private RecordStore(File d)
	{
		dir = d;
		nextId = 1;
		String[] names = d.list();
		if (names != null) {
			for (int i = 0; i < names.length; i++) {
				int id = toId(names[i]);
				if (id > 0) {
					numRecords++;
					if (id >= nextId)
						nextId = id + 1;
				}
			}
		}
	}

	/**
	 * Opens store name; a missing one is made when create is set, else an IOException.
	 */
	public static RecordStore openRecordStore(String name, boolean create) throws IOException
	{
		synchronized (lock) {
			File d = new File(new File(AppCtrl.context.getFilesDir(), "rms"), name);
			if (!d.isDirectory()) {
				if (!create)
					throw new FileNotFoundException("no record store " + name);
				if (!d.mkdirs() && !d.isDirectory())
					throw new IOException("cannot make record store " + name);
			}
			return new RecordStore(d);
		}
	}

	public int getNumRecords()
	{
		return numRecords;
	}

	/**
	 * A copy of record id.
	 */
	public byte[] getRecord(int id) throws IOException
	{
		synchronized (lock) {
			File f = new File(dir, String.valueOf(id));
			if (id <= 0 || !f.isFile())
				throw new IOException("invalid record id " + id);
			byte[] data = new byte[(int) f.length()];
			FileInputStream in = new FileInputStream(f);
			try {
				int n = 0;
				while (n < data.length) {
					int r = in.read(data, n, data.length - n);
					if (r < 0)
						break;
					n += r;
				}
			} finally {
				in.close();
			}
			return data;
		}
	}

	public void setRecord(int id, byte[] data, int off, int len) throws IOException
	{
		synchronized (lock) {
			if (id <= 0 || !new File(dir, String.valueOf(id)).isFile())
				throw new IOException("invalid record id " + id);
			write(id, data, off, len);
		}
	}

	/**
	 * Returns the new record's id.
	 */
	public int addRecord(byte[] data, int off, int len) throws IOException
	{
		synchronized (lock) {
			int id = nextId;
			write(id, data, off, len);
			nextId++;
			numRecords++;
			return id;
		}
	}

	public void closeRecordStore()
	{
		// records are on disk already
	}

	private void write(int id, byte[] data, int off, int len) throws IOException
	{
		FileOutputStream out = new FileOutputStream(new File(dir, String.valueOf(id)));
		try {
			out.write(data, off, len);
		} finally {
			out.close();
		}
	}

	private static int toId(String s)
	{
		if (s.length() == 0 || s.length() > 9)
			return -1;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < '0' || c > '9')
				return -1;
		}
		return Integer.parseInt(s);
	}
}
