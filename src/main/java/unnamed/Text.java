package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/*
 * A byte string ended by a 0 byte (one byte per character, ISO-8859-1). An empty text has bytes[0] == 0;
 * a text read from a stream with open() holds the raw bytes of that stream.
 */
public final class Text
{
	public byte bytes[];


	public Text()
	{
		bytes = new byte[1];
	}

	// the decimal digits of a number, with a leading '-' when it is negative
	public Text(int number)
	{
		// Twelve bytes hold the longest value, "-2147483648", which is eleven characters.
		byte digits[] = new byte[12];
		int pos = digits.length;
		// The value is widened to long so that negating Integer.MIN_VALUE does not overflow.
		long value = number;
		boolean negative = value < 0;
		if(negative)
			value = -value;
		do
		{
			digits[--pos] = (byte)(48 + value % 10L);
			value /= 10L;
		} while(value != 0L);
		if(negative)
			digits[--pos] = 45;
		// The array has one byte more than the characters, left 0 as the end mark, so -305 gives
		// five bytes.
		bytes = new byte[digits.length - pos + 1];
		System.arraycopy(digits, pos, bytes, 0, digits.length - pos);
	}

	public Text(Text text)
	{
		bytes = copy(text == null ? null : text.bytes);
	}

	// wraps the array as it is: it should end with a 0 byte
	public Text(byte data[])
	{
		if(data == null)
			data = new byte[1];
		bytes = data;
	}

	// count characters of text from start
	public Text(Text text, int start, int count)
	{
		int length = GameObject.lengthOf(text.bytes);
		if(start < 0)
			start = 0;
		if(start > length)
			start = length;
		// Start and count are clamped to the text, so values out of range give a shorter or empty
		// result instead of an exception.
		if(count > length - start)
			count = length - start;
		if(count < 0)
			count = 0;
		bytes = new byte[count + 1];
		System.arraycopy(text.bytes, start, bytes, 0, count);
	}

	public final void append(Text text)
	{
		if(text == null)
			return;
		int length = GameObject.lengthOf(bytes);
		int extra = GameObject.lengthOf(text.bytes);
		// The extra byte stays 0 and ends the text.
		byte result[] = new byte[length + extra + 1];
		System.arraycopy(bytes, 0, result, 0, length);
		System.arraycopy(text.bytes, 0, result, length, extra);
		bytes = result;
	}

	public final void set(Text text)
	{
		bytes = copy(text == null ? null : text.bytes);
	}

	public final boolean matches(Text text)
	{
		if(text == null)
			return false;
		int length = GameObject.lengthOf(bytes);
		if(length != GameObject.lengthOf(text.bytes))
			return false;
		for(int i = 0; i < length; i++)
			if(bytes[i] != text.bytes[i])
				return false;

		return true;
	}

	// puts ch before the character at index (index == length appends)
	public final void insert(int index, byte ch)
	{
		int length = GameObject.lengthOf(bytes);
		if(index < 0)
			index = 0;
		if(index > length)
			index = length;
		// Two more bytes are needed, one for ch and one for the ending 0, so inserting into "ab"
		// gives four bytes.
		byte result[] = new byte[length + 2];
		System.arraycopy(bytes, 0, result, 0, index);
		result[index] = ch;
		System.arraycopy(bytes, index, result, index + 1, length - index);
		bytes = result;
	}

	public final void remove(int index)
	{
		int length = GameObject.lengthOf(bytes);
		if(index < 0 || index >= length)
			return;
		// The new array has one character fewer plus the ending 0.
		byte result[] = new byte[length];
		System.arraycopy(bytes, 0, result, 0, index);
		System.arraycopy(bytes, index + 1, result, index, length - index - 1);
		bytes = result;
	}

	// reads the whole stream (a resource of the jar) into this text and closes it
	public final Text open(InputStream in)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(in == null ? 1 : 32768);
		if(in != null)
		{
			byte buffer[] = new byte[4096];
			try
			{
				int n;
				while((n = in.read(buffer, 0, buffer.length)) > 0)
					out.write(buffer, 0, n);
				in.close();
			}
			catch(IOException e)
			{
				// a resource that cannot be read whole gives an empty text
				out.reset();
			}
		}
		// No 0 byte is added after the stream's bytes.
		bytes = out.toByteArray();
		return this;
	}

	private static byte[] copy(byte data[])
	{
		int length = GameObject.lengthOf(data);
		byte result[] = new byte[length + 1];
		if(length > 0)
			System.arraycopy(data, 0, result, 0, length);
		return result;
	}
}
