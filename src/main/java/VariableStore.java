/*
 * Keeps key/value byte pairs in two parallel Vectors and persists them to one RMS record store.
 * Each entry is stored as two records: key at id 2n+1, value at 2n+2. load reads the pairs back
 * through putBytes, so they keep the same order, and save depends on that order when it overwrites
 * existing pairs in place. Keys are lowercased on both put and get, so lookups ignore case. Ints
 * are stored as five bytes with a checksum that getInt checks.
 */
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public class VariableStore {
	
	public static String			storeName = "HugoBDF3.s60";		// Record store name
	public static Vector 			keys = new Vector();			// Keys
	public static Vector 			values = new Vector();			// Values
	
	// Check to see if the record store exists
	private static boolean storeExists() {
		String[] recordStores = RecordStore.listRecordStores();
		if (recordStores != null) {
			for (int n = 0; n < recordStores.length; n++) {
				if (storeName.equals(recordStores[n])) {
					return true;
				}
			}
		}
		return false;
	}
	
	// Load the contents of the store from disk
	public static boolean load() {
		if (!storeExists()) {
			return false;
		}
		try {	
			// RMS record ids start at 1, so pair i is records 2i+1 (key) and 2i+2 (value); an odd
			// extra record is ignored.
			RecordStore r = RecordStore.openRecordStore(storeName, true);
			int c = r.getNumRecords();
			for (int i = 0; i < (c) >> 1; i++) {
				VariableStore.putBytes(new String(r.getRecord(i * 2 + 1)), r.getRecord(i * 2 + 1 + 1));
			}
			r.closeRecordStore();
		} catch (Exception e) {
			// Any RMS failure stops the load; pairs already read stay in memory.
			return false;
		}
		return true;
	}
	
	public static void save() {
		try {
			RecordStore r = RecordStore.openRecordStore(storeName, true);
			// Overwrite existing variables in record store
			int c = r.getNumRecords(), n;
			// Pair n in memory overwrites records 2n+1 and 2n+2, so it needs keys to hold at least
			// as many entries as the store has pairs.
			for (n = 0; n < c / 2; n++) {
				byte[] key = ((String) keys.elementAt(n)).getBytes();
				byte[] value = (byte[]) values.elementAt(n);
				r.setRecord(n * 2 + 0 + 1, key, 0, key.length);
				r.setRecord(n * 2 + 1 + 1, value, 0, value.length);
			}
			// Write any new variables to the record store
			for (n = 0; n < keys.size() - c / 2; n++) {
				byte[] key = ((String) keys.elementAt(n + c / 2)).getBytes();
				byte[] value = (byte[]) values.elementAt(n + c / 2);
				r.addRecord(key, 0, key.length);
				r.addRecord(value, 0, value.length);
			}
			r.closeRecordStore();
		} catch (Exception e) {
			System.out.println(e);
		}
	}
	
	public static byte[] getRaw(String key) {
		key = key.toLowerCase();
		for (int i = 0; i < keys.size(); i++) {
			if (((String) keys.elementAt(i)).equals(key)) {
				return (byte[]) values.elementAt(i);
			}
		}
		return null;
	}
	
	public static String getString(String key) {
		byte[] byteValue = VariableStore.getRaw(key);
		if (byteValue != null) {
			return new String(byteValue);
		}
		return null;
	}
	
	public static int getInt(String key){
		byte[] byteValue = VariableStore.getRaw(key);
		if (byteValue != null) { // Get each byte value, and set negatives to unsigned
			int a = byteValue[0] < 0 ? (int) byteValue[0] + 256 : (int) byteValue[0];
			int b = byteValue[1] < 0 ? (int) byteValue[1] + 256 : (int) byteValue[1];
			int c = byteValue[2] < 0 ? (int) byteValue[2] + 256 : (int) byteValue[2];
			int d = byteValue[3] < 0 ? (int) byteValue[3] + 256 : (int) byteValue[3];
			// The same checksum as putInt, made from the low nibbles. Example: value 1 has bytes
			// 0,0,0,1, giving 15 + 64 + 32 + 14 = 125; it always stays between 66 and 126, so it
			// fits one byte.
			int checksum = 15 - (a & 15) + (64 - (b & 15)) + (32 - (c & 15)) + (15 - (d & 15));
			if (checksum != (byteValue[4] < 0 ? (int) byteValue[4] + 256 : (int) byteValue[4])) {
				System.out.println("CRC-fail in variable '" + key + "'");
				// A missing key and a failed check both return 0, so a caller cannot tell them
				// apart from a stored 0.
				return 0;
			}
			// Decode to integer
			return (a << 24) + (b << 16) + (c << 8) + (d << 0);
		}
		return 0;
	}
	
	public static void putString(String key, String value) {
		VariableStore.putBytes(key, value.getBytes());
	}
	
	public static void putInt(String key, int value) {
		// Big-endian split into four unsigned bytes, followed by a fifth checksum byte.
		int a = (value >> 24) & 0xFF;
		int b = (value >> 16) & 0xFF;
		int c = (value >> 8) & 0xFF;
		int d = (value >> 0) & 0xFF;
		int checksum = 15 - (a & 15) + (64 - (b & 15)) + (32 - (c & 15)) + (15 - (d & 15));
		byte[] bytes = new byte[] { (byte) a, (byte) b, (byte) c, (byte) d, (byte) ((checksum) & 255) };
		VariableStore.putBytes(key, bytes);
	}
	
	/**
	 * Replaces the value of an existing key in place, so its record slot stays the same; a new key
	 * is appended at the end.
	 */
	public static void putBytes(String key, byte[] value) {
		key = key.toLowerCase();
		for (int i = 0; i < keys.size(); i++) {
			if (((String) keys.elementAt(i)).equals(key)) {
				values.setElementAt(value, i);
				return;
			}
		}
		keys.addElement(key);
		values.addElement(value);
	}

}
