/*
 * Stores the arguments of a connect request so the connect can be repeated. doOper ignores the
 * reconnect flag and passes the stored values, plus itself, to the thread's connectWithRetry. The
 * ConnThread given to the constructor is not kept.
 */
package com.taldebex.dbgw;

import java.sql.SQLException;

public class RetryableConnect implements RetryableOperation
{
  private String url;
  private String uname;
  private String passwd;
  private boolean shared;
  private String line;

  public RetryableConnect(ConnThread ct, String url, String uname, String passwd, boolean shared, String l)
  {
    this.url = url;
    this.uname = uname;
    this.passwd = passwd;
    this.shared = shared;
    line = l;
  }

  public void doOper(boolean reconnect, ConnThread ct)
    throws SQLException
  {
    ct.connectWithRetry(url, uname, passwd, shared, line, this);
  }
}
