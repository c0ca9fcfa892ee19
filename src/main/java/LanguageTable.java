/*
 * Loads a UTF-16 little-endian text resource of key=value lines into two parallel static Vectors,
 * then answers lookups from them. load must run before get or getInt, since both only scan what
 * load has added. get does a linear search and falls back to returning the key itself, and getInt
 * parses that result as an integer.
 */
import java.io.DataInputStream;
import java.util.Vector;

public class LanguageTable {
	public static Vector keys = new Vector();
	public static Vector values = new Vector();
	public static void load()
	{
		try
		{
			String FileName;
			FileName = "/res/language.txt";
			DataInputStream stream = new DataInputStream(FileName.getClass().getResourceAsStream(FileName));
			// Reads the first two bytes big-endian, so a file starting with bytes FF FE yields
			// 0xfffe.
			int Temp = stream.readUnsignedShort();
			String fileData="";
			// expects a UTF-16 little-endian byte order mark
			if (Temp != 0xfffe) {
				System.out.println("Not a valid UNICODE file." );
			} else {
				boolean lastLine = false;
				boolean endOfFile = false;
				int line = 0;
				while (!endOfFile) {
					boolean readingLine = true;
					String lineData = "";
					Character lastCh = null;
					while (readingLine) {
						try {
							// Builds each character low byte first, then high byte. Reading past
							// the end throws, which ends both loops.
							Character c = new Character((char)(stream.readUnsignedByte() + (stream.readUnsignedByte() << 8)));
							if (lastCh == null) {
								lastCh = c;
							}
							if (c.charValue() != '\n' && c.charValue() != '\r') {
								// Turns a backslash followed by 'n' into a real newline inside the
								// value.
								if (c.charValue() == 'n' && lineData.length() > 0 && lineData.charAt(lineData.length() - 1) == '\\') {
									lineData = lineData.substring(0, lineData.length() - 1);
									lineData += "\n";
								} else {
									lineData += c;
								}
							}
							// A line ends only on a "\r\n" pair. A lone '\n' or '\r' is dropped
							// without ending the line.
							if (c.charValue() == '\n' && lastCh.charValue() == '\r') {
								readingLine = false;
							}
							lastCh = c;
						} catch (Exception e) {
							readingLine = false;
							endOfFile = true;
						}
					}
					if (lineData != null) {
						String strippedLine = lineData;
						strippedLine = strippedLine.trim();
						// Lines without '=' are skipped. The key is the text before the first '=',
						// so for TITLE = "Hi" the key is TITLE and the value is Hi.
						if (!strippedLine.equals("") && strippedLine.indexOf("=") >= 0) {
							String key = strippedLine.substring(0, strippedLine.indexOf("=")).trim();
							String value = strippedLine.substring(strippedLine.indexOf("=") + 1, strippedLine.length()).trim();
							// drop the surrounding quotes
							if (value.length() > 1) value = value.substring(1, value.length() - 1);
							keys.addElement(key);
							values.addElement(value);
						}
						strippedLine = null;
					}
				}
			}
			stream.close();
		}
		catch(Exception e)
		{
			System.out.println(e);
		}
	}
	public static String get(String key)
	{
		// With duplicate keys, the first one loaded wins.
		for (int x = 0, s = keys.size(); x < s; x++) {
			if (((String)keys.elementAt(x)).equals(key)) {
				if ((String)values.elementAt(x)==null)
					System.out.println("Could not find '" + key+"'");
				return (String)values.elementAt(x);
			}
		}
		System.out.println("Could not find '" + key+"'");
		return key;
	}
	public static int getInt(String key) {
		String str = get(key);
		try {
			return Integer.parseInt(str);
		} catch (Exception e) {
		}
		// A non-numeric value gives 0. So does a missing key, unless the key itself is numeric.
		return 0;
	}
}
