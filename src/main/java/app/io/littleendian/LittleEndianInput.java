/*
 * Reads primitive values from a stream with the low-order byte first. Single-byte reads,
 * readFully, skipBytes, readLine and readUTF go straight to a wrapped DataInputStream. Char,
 * short, int and long values are read whole into a scratch buffer and rebuilt by shifting each
 * byte into place. Float and double reuse the int and long paths through their bit patterns.
 */
package app.io.littleendian;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/** DataInput that reads multi-byte values in little-endian byte order. */
public final class LittleEndianInput implements DataInput {


	protected final InputStream input;
	protected final DataInputStream dataInput;
	/**
	 * Eight bytes, the size of a long. Each multi-byte read overwrites its first 2, 4 or 8 bytes
	 * before using them, so no result depends on an earlier read.
	 */
	protected final byte[] buffer;

	public LittleEndianInput(InputStream input) {
		this.input = input;
		dataInput = new DataInputStream(input);
		buffer = new byte[8];
	}

	@Override
	public final boolean readBoolean() throws IOException {
		return dataInput.readBoolean();
	}

	@Override
	public final byte readByte() throws IOException {
		return dataInput.readByte();
	}

	@Override
	public final char readChar() throws IOException {
		dataInput.readFully(buffer, 0, 2);
		int ch1 = (buffer[1] & 0xff) << 8;
		int ch2 = (buffer[0] & 0xff) << 0;
		return (char)(ch1 | ch2);
	}

	@Override
	public final double readDouble() throws IOException {
		return Double.longBitsToDouble(readLong());
	}

	@Override
	public final float readFloat() throws IOException {
		return Float.intBitsToFloat(readInt());
	}

	@Override
	public final void readFully(byte[] b) throws IOException {
		dataInput.readFully(b, 0, b.length);
	}

	@Override
	public final void readFully(byte[] b, int off, int len) throws IOException {

		dataInput.readFully(b, off, len);
	}


	@Override
	public final int readInt() throws IOException {
		dataInput.readFully(buffer, 0, 4);
		// Masking with 0xff stops a negative byte from sign-extending; for bytes 01 02 03 04 in
		// stream order the result is 0x04030201.
		int ch1 = (buffer[3] & 0xff) << 24;
		int ch2 = (buffer[2] & 0xff) << 16;
		int ch3 = (buffer[1] & 0xff) <<  8;
		int ch4 = (buffer[0] & 0xff) <<  0;
		return (ch1 | ch2 | ch3 | ch4);
	}

	@Override
	public final String readLine() throws IOException {
		return dataInput.readLine();
	}

	@Override
	public final long readLong() throws IOException {
		dataInput.readFully(buffer, 0, 8);
		// The top byte needs no mask because shifting by 56 pushes its sign-extended bits out of
		// the long.
		long ch1 = (long)(buffer[7]) << 56;
		long ch2 = (long)(buffer[6] & 0xff) << 48;
		long ch3 = (long)(buffer[5] & 0xff) << 40;
		long ch4 = (long)(buffer[4] & 0xff) << 32;
		long ch5 = (long)(buffer[3] & 0xff) << 24;
		long ch6 = (long)(buffer[2] & 0xff) << 16;
		long ch7 = (long)(buffer[1] & 0xff) <<  8;
		long ch8 = (long)(buffer[0] & 0xff) <<  0;
		return (ch1 | ch2 | ch3 | ch4 | ch5 | ch6 | ch7 | ch8);
	}

	@Override
	public final short readShort() throws IOException {
		dataInput.readFully(buffer, 0, 2);
		int ch1 = (buffer[1] & 0xff) << 8;
		int ch2 = (buffer[0] & 0xff) << 0;
		// The cast keeps the sign, so bytes FF FF give -1 here but 65535 from readUnsignedShort.
		return (short)(ch1 | ch2);
	}
	
	@Override
	public final String readUTF() throws IOException {
		// Delegated unchanged, so the string's length prefix is still read in DataInputStream's
		// big-endian order.
		return dataInput.readUTF();
	}

	@Override
	public final int readUnsignedByte() throws IOException {
		return dataInput.readUnsignedByte();
	}

	@Override
	public final int readUnsignedShort() throws IOException {
		dataInput.readFully(buffer, 0, 2);
		int ch1 = (buffer[1] & 0xff) << 8;
		int ch2 = (buffer[0] & 0xff) << 0;
		return (ch1 | ch2);
	}

	@Override
	public final int skipBytes(int n) throws IOException {
		return dataInput.skipBytes(n);
	}


}
