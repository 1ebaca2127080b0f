/*
 * Integer-only helpers. A degree-indexed sine table gives fixed-point sin and cos. Readers pull
 * signed bytes, big-endian shorts and ints, and length-prefixed strings out of a byte array
 * through a shared cursor whose value field each call reads from and then advances, so successive
 * calls walk the array in order. toBytes goes the other way, writing an int as four bytes.
 */
package unnamed;

public final class BinaryMath
{
	// sine of each whole degree, scaled so that 1.0 == 65535
	private static final int sinTable[] = { 0, 1144, 2287, 3430, 4571, 5712, 6850, 7987, 9121, 10252, 11380, 12505, 13625, 14742, 15854, 16962, 18064, 19161, 20251, 21336, 22414, 23486, 24550, 25607, 26655, 27696, 28729, 
																				29752, 30767, 31772, 32768, 33753, 34728, 35693, 36647, 37589, 38521, 39440, 40347, 41243, 42125, 42995, 43851, 44695, 45524, 46340, 47142, 47929, 48702, 49460, 50203, 50930, 51642, 52339, 53019, 53683, 54331, 54962, 55577, 
																				56174, 56755, 57318, 57864, 58392, 58902, 59395, 59869, 60325, 60763, 61182, 61583, 61965, 62327, 62671, 62996, 63302, 63588, 63855, 64103, 64331, 64539, 64728, 64897, 65047, 65176, 65286, 65375, 65445, 65495, 65525, 65535, 
																				65525, 65495, 65445, 65375, 65286, 65176, 65047, 64897, 64728, 64539, 64331, 64103, 63855, 63588, 63302, 62996, 62671, 62327, 61965, 61583, 61182, 60763, 60325, 59869, 59395, 58902, 58392, 57864, 57318, 56755, 56174, 55577, 
																				54962, 54331, 53683, 53019, 52339, 51642, 50930, 50203, 49460, 48702, 47929, 47142, 46340, 45524, 44695, 43851, 42995, 42125, 41243, 40347, 39440, 38521, 37589, 36647, 35693, 34728, 33753, 32768, 31772, 30767, 29752, 28729, 
																				27696, 26655, 25607, 24550, 23486, 22414, 21336, 20251, 19161, 18064, 16962, 15854, 14742, 13625, 12505, 11380, 10252, 9121, 7987, 6850, 5712, 4571, 3430, 2287, 1144, 0, -1144, -2287, -3430, -4571, -5712, -6850, -7987, -9121, 
																				-10252, -11380, -12505, -13625, -14742, -15854, -16962, -18064, -19161, -20251, -21336, -22414, -23486, -24550, -25607, -26655, -27696, -28729, -29752, -30767, -31772, -32767, -33753, -34728, -35693, -36647, -37589, -38521, 
																				-39440, -40347, -41243, -42125, -42995, -43851, -44695, -45524, -46340, -47142, -47929, -48702, -49460, -50203, -50930, -51642, -52339, -53019, -53683, -54331, -54962, -55577, -56174, -56755, -57318, -57864, -58392, -58902, 
																				-59395, -59869, -60325, -60763, -61182, -61583, -61965, -62327, -62671, -62996, -63302, -63588, -63855, -64103, -64331, -64539, -64728, -64897, -65047, -65176, -65286, -65375, -65445, -65495, -65525, -65535, -65525, -65495, 
																				-65445, -65375, -65286, -65176, -65047, -64897, -64728, -64539, -64331, -64103, -63855, -63588, -63302, -62996, -62671, -62327, -61965, -61583, -61182, -60763, -60325, -59869, -59395, -58902, -58392, -57864, -57318, -56755, 
																				-56174, -55577, -54962, -54331, -53683, -53019, -52339, -51642, -50930, -50203, -49460, -48702, -47929, -47142, -46340, -45524, -44695, -43851, -42995, -42125, -41243, -40347, -39440, -38521, -37589, -36647, -35693, -34728, 
																				-33753, -32768, -31772, -30767, -29752, -28729, -27696, -26655, -25607, -24550, -23486, -22414, -21336, -20251, -19161, -18064, -16962, -15854, -14742, -13625, -12505, -11380, -10252, -9121, -7987, -6850, -5712, -4571, -3430, -2287,-1144 };
	
	public BinaryMath() {}
	
	/**
	 * Returns the sine of a whole degree times 65535. Any int angle is first folded into 0..359,
	 * so sin(450) reads index 90 and returns 65535.
	 */
	public static final int sin(int deg)//in deg
	{
		int index = 0;
		// Java's % keeps the dividend's sign, so deg % 360 is -359..0 here; adding 360 and taking
		// % 360 again keeps the index within 0..359, so sin(-90) reads sin(270).
		if(deg < 0)index = (360+deg % 360) % 360;
		else index = deg % 360;
		return sinTable[ index ];
	}
	public static final int cos(int deg)//in deg
	{
		// A quarter-turn shift, so cos(0) reads sin(90) = 65535. For deg within 90 of
		// Integer.MAX_VALUE the sum wraps negative and is folded from there.
		return sin(deg+90);
	}
	
	public static final byte readByte(byte[] buff, IntHolder c)
	{
		// The index expression runs before the bounds check, so at the array's end the cursor has
		// already moved when the read throws.
		return buff[c.value++];
	}
	
	// big-endian
	public static final int readInt(byte[] buff, IntHolder c)
	{
		int v = 0;
		for(int i=0; i < 4; i++)
		{
			// At i = 0 the shift is 24, so the first byte is the most significant, and & 0xff
			// stops sign extension. Bytes 00 00 01 02 give 258.
			v = ( v | (buff[i + c.value] & 0xff) << (4-i-1)*8);
		}
		// The cursor moves only after all four reads, so an out-of-range read leaves it unchanged.
		c.value += 4;
		return v;
	}
	
	// little-endian
	public static byte[] toBytes( int i ) 
	{
		byte[] result = new byte[4];
		
		for (int x = 0; x < result.length; x++) 
		{
			int shiftSize = (result.length - x - 1) * 8;
			
			// result[3-x] takes the byte at bit (3-x)*8, so result[0] holds the lowest byte and
			// 258 gives {2, 1, 0, 0}. The top byte's >> sign-extends, but the byte cast keeps only
			// the low eight bits.
			result[3-x] = (byte)((i & (0xff << shiftSize) ) >> shiftSize);
		}
		return result;
	}
	
	// big-endian
	public final static int readShort(byte[] buff, IntHolder c)
	{
		int v = 0;
		for(int i=0; i < 2; i++)
		{
			// This is the same layout as readInt over two bytes. The result stays 0..65535 because
			// it is never narrowed to short.
			v = ( v | (buff[i + c.value] & 0xff) << (2-i-1)*8);
		}
		
		c.value += 2;
		return v;
	}
	
	
	
	// one length byte followed by the characters
	public final static String readString( byte[] buff, IntHolder c )
	{
		// The length byte is signed, so counts 0..127 read as text, and a byte of 128 or more
		// gives a negative count that the String constructor rejects. The characters are decoded
		// with the platform default charset.
		int length = readByte( buff, c );
		String r = new String( buff, c.value, length );
		c.value += length;
		return r;
	}

}
