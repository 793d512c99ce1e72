import java.io.InputStream;

/**
* loads data from pseudo-file
*/
public final class DataLoader
{
	/**
	* contains resource bytes
	*/
	public static byte[] data;
	/**
	* data length
	*/
	public static int dataLength = 0;
	private static Object instance = new Object();
	/**
	* resource data name
	*/
	private static StringBuffer resourceName = new StringBuffer("d1");
	/**
	* data stream
	*/
	public static InputStream stream = null;
	/**
	* maximum index in pseudo-file
	*/
	private static byte maxIndex = 0;
        public static boolean keepStream = false;
	/**
	* supplementary data names
	*/
	public static String[] resourceNames =
	{
		"sine16.hex",
		"acos1024.hex",
		"",
		"",
		"",
		"",
		"animScript.hex"
	};


	public DataLoader()
	{
		instance = this;
	}


	/**
	 * Selects pseudo-file "d" plus fileNumber, so 3 selects "d3" for later loads.
	 */
	public static void setVariant(int fileNumber)
	{
		resourceName = new StringBuffer("d");
		resourceName.append(fileNumber);
	}
	
	
	public static void release()
	{
	data = null;
	closeStream();
	System.gc();
	}


	private static void closeStream()
	{
	if (stream != null)
		{
			try
			{
				stream.close();
			}
			catch (Exception e) {}
		stream = null;
		}
	}


	// loads resource
	public static void loadResource(int resourceNo)
	{
		// in d0 there are three supplementary resources
		if ((resourceName.toString().equals("d0") && resourceNo == 0)
			 || (resourceName.toString().equals("d0") && resourceNo == 1)
			 || (resourceName.toString().equals("d0") && resourceNo == 6))
		{
			// In d0, resources 0, 1 and 6 are separate files named in resourceNames. The
			// pseudo-file is not opened for them.
			try
			{
			data = GolfCanvas.readResource(resourceNames[resourceNo]);
			dataLength = data.length;
			}
			catch (Exception e)
			{
			e.printStackTrace();
			}
		return;
		}

	int len = 0;
	int bytesToSkip = 0;
		try
		{
		stream = instance.getClass().getResourceAsStream("/rezs60dp20/" + resourceName.toString());
		// The first byte is maxIndex. Then come 4-byte index entries, each a 2-byte big-endian
		// offset and a 2-byte big-endian length.
		maxIndex = (byte)stream.read();

		if (resourceNo > maxIndex)
			return;

		// looking for index position in pseudo-file
		for (int i = 0; i < resourceNo * 4; i++)
			stream.read();

		// current resource index position
		len = (stream.read() & 255) << 8;
		len = len | (stream.read() & 255);

		// data length
		dataLength = (stream.read() & 255) << 8;
		dataLength = dataLength | (stream.read() & 255);
		data = new byte[dataLength];

		// skip to data
		bytesToSkip = len + (maxIndex - resourceNo - 1) * 4;

		for (int i = bytesToSkip; i > 0; i--)
			stream.read();

		// read up data
		len = 0;
		// read may return fewer bytes than asked, so it loops until data is full.
		while (len < dataLength)
			len += stream.read(data, len, dataLength - len);
		}
		catch (Exception ex)
		{
		}

		// With keepStream set, the stream stays open after loading until release.
		if (!keepStream)
			closeStream();
	}
}
