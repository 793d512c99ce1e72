import java.util.Random;

/**
* class contains methods for operation with 16.16 fixed-point numbers
*/
public final class FixedPoint
{
	public static Random random = new Random(System.currentTimeMillis());
	private static int toFixed(int whole)
	{
	return whole << 16;
	}


	/* whole is the whole part and tenThousandths the fractional part
	* of the number, given as ten-thousandths
	*/
	public static int fixedFromParts(int whole, int tenThousandths)
	{
	// fixedFromParts(1, 5000) is 65536 + 32768 = 98304, i.e. 1.5.
	return (whole << 16) + ((tenThousandths << 16) / 10000);
	}


	public static int parseFixed(String s)
	{
	if (s.indexOf(".") > -1)
		{
		String[] parts = GolfCanvas.splitString(s, ".");
		int whole = Integer.parseInt(parts[0]);
		// The fraction is padded to ten-thousandths, so "1.5" and "1.5000" both give 1.5; a
		// negative number takes its fraction with the same sign.
		int tenThousandths = Integer.parseInt((parts[1] + "0000").substring(0, 4));
		return FixedPoint.fixedFromParts(whole, s.startsWith("-") ? -tenThousandths : tenThousandths);
		}
	return FixedPoint.toFixed(Integer.parseInt(s));
	}


	public static int randomUpTo(int max)
	{
	// The result lies in 0..max. For max = 5 the remainder is -5..5 before abs.
	return Math.abs(FixedPoint.random.nextInt() % (max + 1));
	}


	/**
	*  Finds product of two fixed-point quantities.
	*  @param x one quantity;
	*  @param y another quantity;
	*  @return the product x*y.
	*/
	public static int multiplyFixed(int x, int y)
	{
	// The long product avoids overflow: 98304 * 131072 >> 16 = 196608, so 1.5 * 2.0 = 3.0.
	return (int)(((long)x * y) >> 16);
	}


    /**
     *  Finds quotient of two fixed-point quantities.
     *  @param x a quantity to be divided;
     *  @param y the divisor;
     *  @return the quotient x/y.
     */
	public static int divideFixed(int x, int y)
	{
	// Shifting by 32 before dividing keeps the fraction bits. A zero y throws ArithmeticException.
	return (int)((((long)x << 32) / y) >> 16);
	}
}
