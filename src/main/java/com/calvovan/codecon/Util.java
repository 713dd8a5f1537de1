/*
 * Little-endian conversions between byte arrays and ints or floats of up to 4 bytes, with sign
 * extension when fewer than 4 bytes are read.
 */
package com.calvovan.codecon;

public final class Util
{
	public static int GetInteger(byte [] buffer, int offset, int size) throws Throwable
	{
		int value = 0;
		int int_size = Integer.SIZE / Byte.SIZE;

		if(size > int_size)
			throw new Throwable("Overflow int size: "+int_size);

		// little-endian
		for (int i = 0; i < size; i++)
		{
			int shift = i * 8;
			value |= (buffer[offset + i] & 0x000000FF) << shift;
		}

		// Sign-extends from the top byte read. Bytes FE FF with size 2 give 0xFFFE, whose high bit
		// is set, so the result becomes -2.
		boolean expand = (buffer[offset + size - 1] & 0x80) != 0;

		// Skipped at full size because Java masks an int shift to 5 bits, so shifting by 32 would
		// OR in all ones.
		if(size != int_size && expand)
			value |= 0xFFFFFFFF << (size * 8);

		return value;
	}

	public static float GetFloat(byte [] buffer, int offset, int size) throws Throwable
	{
		int value = GetInteger(buffer, offset, size);

		return Float.intBitsToFloat(value);
	}

	public static void SetInteger(int value, byte [] buffer, int offset, int size) throws Throwable
	{
		if(buffer.length < offset+size)
			throw new Throwable("Overflow buffer size");

		// little-endian
		for (int i = 0; i < size; i++)
		{
			int shift = i * 8;
			// Keeps only the low size bytes, so 300 with size 2 writes 2C 01.
			buffer[offset + i] = (byte)((value >> shift) & 0xFF);
		}
	}

	public static void SetFloat(float value,  byte[] buffer, int offset, int size) throws Throwable
	{
		int int_value = Float.floatToIntBits(value);
		SetInteger(int_value, buffer, offset, size);
	}

	public static void SetBuffer(byte[] src, byte[] dest, int offset, int size) throws Throwable
	{
		if(offset+size > dest.length)
			throw new Throwable("Overflow buffer size");

		if(src.length > size)
			throw new Throwable("Overflow buffer size");

		for (int i = 0; i < size; i++)
			dest[offset+i] = src[i];
	}
}
