/*
 * Loads a whole store into memory on open and rewrites the whole file after each add or set. Ids
 * map to list positions as id − 1. Nothing here removes a record, so an id keeps naming the same
 * slot.
 */
package javax.microedition.rms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import x.X;

/**
 * Records kept in the app's private file of the store's name through X.m_sys: the file's length,
 * the record count, then each record's length and bytes. Every change is written at once. Record
 * ids start at 1.
 */
public class RecordStore {
	String m_name;
	ArrayList<byte[]> m_records = new ArrayList<byte[]>();

	public static RecordStore openRecordStore(String name, boolean create) throws RecordStoreException {
		RecordStore rs = new RecordStore();
		rs.m_name = name;
		byte[] head = new byte[4];
		if (X.m_sys.xFileRead(name, head)) {
			// The first four bytes, big-endian, give the whole file length, which sizes the buffer
			// for the second, full read.
			byte[] file = new byte[((head[0] & 255) << 24) | ((head[1] & 255) << 16) | ((head[2] & 255) << 8) | (head[3] & 255)];
			try {
				// A file under 8 bytes cannot hold both the length and the record count, so it
				// counts as damaged.
				if (file.length < 8 || !X.m_sys.xFileRead(name, file))
					throw new IOException();
				// Starts after the length field, at the record count.
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(file, 4, file.length - 4));
				for (int n = in.readInt(); n > 0; n--) {
					byte[] r = new byte[in.readInt()];
					in.readFully(r);
					rs.m_records.add(r);
				}
			} catch (IOException | RuntimeException e) {
				// A short read, a bad record length or any other parse failure inside the try all
				// become this one error.
				throw new RecordStoreException("damaged record store " + name);
			}
		} else if (create) {
			// A new store is written at once as an 8-byte file: length 8, count 0.
			rs.write();
		} else {
			throw new RecordStoreException("no record store " + name);
		}
		return rs;
	}

	public int getNumRecords() {
		return m_records.size();
	}

	public int addRecord(byte[] data, int offset, int numBytes) throws RecordStoreException {
		m_records.add(copy(data, offset, numBytes));
		write();
		// The new id is the record's 1-based position, which is the list size after the add. The
		// first add on an empty store returns 1.
		return m_records.size();
	}

	public void setRecord(int recordId, byte[] data, int offset, int numBytes) throws RecordStoreException {
		// Checks the id first, so an out-of-range id throws before anything is replaced or
		// written.
		record(recordId);
		m_records.set(recordId - 1, copy(data, offset, numBytes));
		write();
	}

	/**
	 * Copies the record into buffer at offset and returns its length.
	 */
	public int getRecord(int recordId, byte[] buffer, int offset) throws RecordStoreException {
		byte[] r = record(recordId);
		// buffer needs r.length bytes of room from offset, or arraycopy throws.
		System.arraycopy(r, 0, buffer, offset, r.length);
		return r.length;
	}

	public void closeRecordStore() {
	}

	private byte[] record(int recordId) throws RecordStoreException {
		if (recordId < 1 || recordId > m_records.size())
			throw new RecordStoreException("no record " + recordId);
		return m_records.get(recordId - 1);
	}

	private static byte[] copy(byte[] data, int offset, int numBytes) {
		byte[] r = new byte[numBytes];
		System.arraycopy(data, offset, r, 0, numBytes);
		return r;
	}

	private void write() throws RecordStoreException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			// Reserves the four length bytes, which are filled in below once the total size is
			// known.
			out.writeInt(0);
			out.writeInt(m_records.size());
			for (byte[] r : m_records) {
				out.writeInt(r.length);
				out.write(r);
			}
		} catch (IOException e) {
		}
		// For example, one 3-byte record gives 4 + 4 + 4 + 3 = 15 bytes, so the header becomes 0,
		// 0, 0, 15.
		byte[] file = bytes.toByteArray();
		int n = file.length;
		file[0] = (byte) (n >> 24);
		file[1] = (byte) (n >> 16);
		file[2] = (byte) (n >> 8);
		file[3] = (byte) n;
		// m_records already holds the change when this throws, so after a failed write memory is
		// ahead of the file.
		if (!X.m_sys.xFileWrite(m_name, file))
			throw new RecordStoreException("cannot write record store " + m_name);
	}
}
