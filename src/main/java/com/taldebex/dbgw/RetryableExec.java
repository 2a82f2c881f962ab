package com.taldebex.dbgw;

import java.io.IOException;
import java.sql.SQLException;

public class RetryableExec implements RetryableOperation
{
  private String line;

  public RetryableExec(String l)
  {
    line=l;
  }

  /**
   * The flag tells the thread to reopen the connection first.
   */
  public void doOper(boolean reconnect, ConnThread ct)
    throws SQLException, IOException
  {
    ct.execWithRetry(line, reconnect);
  }
}
