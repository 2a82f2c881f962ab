package com.taldebex.dbgw;

import java.sql.SQLException;

public class RetryableConnect implements RetryableOperation
{
  private String dbname;
  private String uname;
  private String passwd;
  private boolean shared;
  private String line;

  /**
   * ct is not kept; the connection thread is passed again on each doOper.
   */
  public RetryableConnect(ConnThread ct, String d, String uu, String passwd, boolean sharedcable, String l)
  {
    dbname = d;
    uname = uu;
    this.passwd = passwd;
    shared = sharedcable;
    line = l;
  }

  public void doOper(boolean reconnect, ConnThread ct)
    throws SQLException
  {
    // Passes itself along so the thread can keep it and redo the connect.
    ct.connectWithRetry(dbname, uname, passwd, shared, line, this);
  }
}
