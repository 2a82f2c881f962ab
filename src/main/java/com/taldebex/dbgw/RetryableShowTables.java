package com.taldebex.dbgw;

import java.io.IOException;
import java.sql.SQLException;

public class RetryableShowTables implements RetryableOperation
{
  /**
   * The flag tells the thread to reopen the connection first.
   */
  public void doOper(boolean reconnect, ConnThread ct)
    throws SQLException, IOException
  {
    ct.showTablesWithRetry(reconnect);
  }
}
