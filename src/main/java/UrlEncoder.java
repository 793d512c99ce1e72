/*
 * Percent-encodes text for URLs. A static block fills lookup tables of hex digits and base64
 * characters, and urlEncode uses the hex table. Letters, digits and . _ - * are copied as they
 * are, and a space becomes '+'. Any other character is written through a UTF-8 writer into a byte
 * buffer, each of its bytes is emitted as %XY, and the buffer is cleared before the next
 * character.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

/**
* provides URL encoding
*/
public final class UrlEncoder
{
/** possible hex digits */
private static final char[] HEX_DIGITS = new char[16];
/** digits for base64 encoding */
private static final char[] BASE64_CHARS = new char[64];


	/**
	 * HEX_DIGITS gets '0'-'9' at indexes 0-9 and 'A'-'F' at 10-15, so a nibble value indexes its
	 * digit directly.
	 */
	static
	{
      int lo = 0;
      int hi = 10;
      for (int i = 0x30; i <= 0x39; i++)
        HEX_DIGITS[lo++] = (char)i;
      for (int i = 0x41; i <= 0x46; i++)
        HEX_DIGITS[hi++] = (char)i;

		// BASE64_CHARS holds uppercase letters at 0-25, lowercase at 26-51, digits at 52-61, then
		// '+' and '/'.
		lo = 0;
      hi = 26;
      for (int i = 0x41; i <= 0x5a; i++)
        BASE64_CHARS[lo++] = (char)i;
      for (int i = 0x61; i <= 0x7a; i++)
        BASE64_CHARS[hi++] = (char)i;
      hi = 52;
      for (int i = 0x30; i <= 0x39; i++)
        BASE64_CHARS[hi++] = (char)i;
      BASE64_CHARS[62] = (char)0x2b;
      BASE64_CHARS[63] = (char)0x2f;
	}


/**
* prevents instantiation
*/
private UrlEncoder() { }


/**
* Provides encoding data in UTF-8 for URLs
* @param data data string to encode
* @return encoded string
*/
  public static String urlEncode(String data)
  {
	StringBuffer sb = new StringBuffer();
	int len = data.length();
	int off = 0;
	ByteArrayOutputStream os = new ByteArrayOutputStream(10);
	OutputStreamWriter writer = null;
	
	try
	{
		writer = new OutputStreamWriter(os, "UTF-8");
	}
	catch (UnsupportedEncodingException e)
	{
		// Falls back to the platform default encoding if UTF-8 is unsupported.
		writer = new OutputStreamWriter(os);
	}

	while (off < len)
	{
		char c = data.charAt(off);

		// Optimization for most common case
		if ((c >= 'a' && c <= 'z') ||
			(c >= 'A' && c <= 'Z') ||
			(c >= '0' && c <= '9') ||
			(c == '.') || (c == '_') ||
			(c == '-') || (c == '*'))
			sb.append(c);
		else if (c == ' ')
			sb.append('+');
		else
		{
			// encode complex characters
			try
			{
				writer.write(c);
				writer.flush();
			}
			catch (IOException e)
			{
				// If the write fails, the character is dropped from the output and the buffer is
				// cleared.
				os.reset();
				off++;
				continue;
			}

			byte[] encodedBytes = os.toByteArray();

			for (int j = 0; j < encodedBytes.length; j++)
				{
				byte b = encodedBytes[j];
				byte lowNibble = (byte)(b & 0x0f);
				// Masking before the shift keeps each nibble in 0..15 even for negative bytes;
				// byte 0xC3 gives high 12 ('C') and low 3, so "%C3".
				byte highNibble = (byte)((b & 0x0f0) >> 4);
				sb.append('%');
				sb.append(HEX_DIGITS[highNibble]);
				sb.append(HEX_DIGITS[lowNibble]);
				}

		// Clearing the buffer keeps this character's bytes out of the next one's output.
		os.reset();
		}

		off++;
	}

	return sb.toString();
  }
}
