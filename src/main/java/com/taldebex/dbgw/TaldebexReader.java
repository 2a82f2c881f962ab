/*
 * Decodes a byte stream into chars one at a time. getnext serves bytes from a 4096-byte buffer
 * that it refills from the InputStream. read joins one, two or three bytes into a single char,
 * chosen by the rotated first byte. read always fills only cbuf[off] and returns 1, or -1 at end
 * of stream.
 */
package com.taldebex.dbgw;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

public class TaldebexReader extends Reader
{
  private InputStream in;
  private byte rrbuf[];
  private int rrbufsize;
  private int rrbufpos;

  public int getnext()
    throws IOException
  {
    if (rrbufpos >= rrbufsize)
      {
	rrbufpos=0;
	rrbufsize=0;
	// Asks only for what is already available, capped at the buffer size. If nothing is available
	// it asks for one byte, so the read blocks until data arrives.
	int rrav = in.available();
	if (rrav > rrbuf.length)
	  rrav = rrbuf.length;
	else if (rrav == 0)
	  rrav = 1;

	// Reads that return zero bytes are retried, so the buffer holds at least one byte unless the
	// stream has ended.
	while (true)
	  {
	    rrbufsize = in.read(rrbuf, 0, rrav);
	    if (rrbufsize != 0)
	      break;
	  }

	if (rrbufsize == -1)
	  {
	    rrbufsize = 0;
	    return -1;
	  }
      }
    // The mask turns the signed byte into 0..255, keeping -1 free to mean end of stream.
    return rrbuf[rrbufpos++]&0xFF;
  }

  public TaldebexReader(InputStream i)
  {
    in = i;
    rrbuf = new byte[4096];
    rrbufsize = 0;
    rrbufpos = 0;
  }

  public void close()
    throws IOException
  {
    in.close();
  }

  public int read(char cbuf[], int off, int len)
    throws IOException
  {
    int b1 = getnext();

    if (b1 == -1)
      return -1;

    // The rotated value selects the encoding; raw 0, LF and CR are literal.
    int r1 = ConnThread.rol(b1);

    // A rotated value below 64 starts a multi-byte char, except for raw 0, LF and CR. 22 uses b2
    // as the high byte, 24 uses b2 alone, and other values up to 62 use r1 as the high byte; for
    // example, r1=5 and b2=0x41 give 0x0541. 63 takes the char from the next two bytes.
    if (r1 < 64 && b1 != 0 && b1 != 10 && b1 != 13)
      {
	int b2 = getnext();
        // A sequence cut off by end of stream returns -1 and drops the lead bytes already read.
        if (b2==-1)
          return -1;
        if (r1 == 22)
          cbuf[off] = (char)(b2<<8);
	else if (r1 == 24)
	  cbuf[off] = (char)b2;
        else if (r1 < 63)
          cbuf[off] = (char)((r1*256) + b2);
        else
	  {
            int b3 = getnext();
            if (b3==-1)
              return -1;
            cbuf[off] = (char)((b2*256) + b3);
	  }
        return 1;
      }

    cbuf[off] = (char)b1;

    return 1;
  }
}
