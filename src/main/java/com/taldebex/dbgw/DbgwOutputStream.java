/*
 * Wraps a client output stream. Each byte passed through write(int) is also echoed to Dbgw's byte
 * log, while the writeNoDebug variants skip logging. Only write(int) is overridden, so inherited
 * array writes go byte by byte through the logging path. flush also flushes the log.
 */
package com.taldebex.dbgw;

import java.io.IOException;
import java.io.OutputStream;

public class DbgwOutputStream extends OutputStream
{
  private OutputStream clientOutputStream=null;

  public DbgwOutputStream(OutputStream out)
  {
    clientOutputStream=out;
  }

  public void write(int b)
    throws IOException
  {
    clientOutputStream.write(b);
    Dbgw.log(b);
  }

  public void writeNoDebug(int b)
    throws IOException
  {
    clientOutputStream.write(b);
  }

  public void writeNoDebug(byte[] b)
    throws IOException
  {
    clientOutputStream.write(b);
  }

  public void flush()
    throws IOException
  {
    clientOutputStream.flush();
    Dbgw.logflush();
  }
}
