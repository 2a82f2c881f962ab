/*
 * Wraps a JDBC connection together with an idle timer and the connect request that made it. Each
 * getConnection call resets the last-use time. timedOut reports whether more than the idle limit
 * has passed since then, or since construction if the connection was never fetched. close leaves
 * shared connections open, while forcedClose always closes.
 */
package com.taldebex.dbgw;

import java.sql.Connection;
import java.sql.SQLException;

public class ReusedConnection
{
  private Connection dbc;
  private boolean shared;
  private long lastUsed;
  private long idleMillis;
  private RetryableConnect rc;

  public ReusedConnection(Connection dbc, boolean shared, long timeout, RetryableConnect rc)
  {
    this.dbc = dbc;
    this.shared = shared;
    idleMillis = timeout;
    this.rc = rc;
    lastUsed = System.currentTimeMillis();
  }

  public void close()
    throws SQLException
  {
    if (!shared)
      dbc.close();
  }

  public void forcedClose()
    throws SQLException
  {
    dbc.close();
  }

  public Connection getConnection()
  {
    lastUsed = System.currentTimeMillis();
    Dbgw.debug("CONNECT: "+dbc);
    return dbc;
  }

  public boolean timedOut()
  {
    // With idleMillis 120000, a last use 130 seconds ago gives true, while exactly 120000 ms gives
    // false.
    return ((System.currentTimeMillis() - lastUsed) > idleMillis);
  }

  public RetryableConnect getRetryable()
  {
    return rc;
  }
}
