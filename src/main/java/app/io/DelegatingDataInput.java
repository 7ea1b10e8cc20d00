/*
 * Forwards every DataInput read to a wrapped source, so a subclass can override only the reads it
 * needs to change and inherit the rest as plain pass-throughs. No method here adds buffering,
 * checks or state of its own, so each call behaves exactly as the same call on the source would.
 */
package app.io;

import java.io.DataInput;
import java.io.IOException;

public abstract class DelegatingDataInput implements DataInput {

  /**
   * Subclasses may read from this directly; those reads and the forwarded ones draw from the same
   * underlying input.
   */
  protected final DataInput source;

  /**
   * The source is not checked here, so a null one shows up only as a NullPointerException on the
   * first read.
   */
  public DelegatingDataInput(DataInput source){
    this.source = source;
  };

  @Override
  public boolean readBoolean() throws IOException {
    return source.readBoolean();
  }

  @Override
  public byte readByte() throws IOException {
    return source.readByte();
  }

  @Override
  public char readChar() throws IOException {
    return source.readChar();
  }

  @Override
  public double readDouble() throws IOException {
    return source.readDouble();
  }

  @Override
  public float readFloat() throws IOException {
    return source.readFloat();
  }

  @Override
  public void readFully(byte[] bytes) throws IOException {
    source.readFully(bytes);
  }

  @Override
  public void readFully(byte[] bytes, int off, int len) throws IOException {
    // As DataInput defines it, off is the offset into bytes and len the number of bytes to read.
    source.readFully(bytes, off, len);
  }

  @Override
  public int readInt() throws IOException {
    return source.readInt();
  }

  @Override
  public String readLine() throws IOException {
    return source.readLine();
  }

  @Override
  public long readLong() throws IOException {
    return source.readLong();
  }

  @Override
  public short readShort() throws IOException {
    return source.readShort();
  }

  @Override
  public String readUTF() throws IOException {
    return source.readUTF();
  }

  @Override
  public int readUnsignedByte() throws IOException {
    return source.readUnsignedByte();
  }

  @Override
  public int readUnsignedShort() throws IOException {
    return source.readUnsignedShort();
  }

  /**
   * Returns the count the source actually skipped, which DataInput allows to be fewer than n.
   */
  @Override
  public int skipBytes(int n) throws IOException {
    return source.skipBytes(n);
  }
}
