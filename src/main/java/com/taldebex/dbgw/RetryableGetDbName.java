/*
 * Runs the thread's database-name lookup and keeps the result for getDbName. That result is null
 * until a doOper call has completed.
 */
package com.taldebex.dbgw;

import java.io.IOException;
import java.sql.SQLException;

public class RetryableGetDbName implements RetryableOperation
{
  private String dbName;

  public void doOper(boolean reconnect, ConnThread ct)
    throws SQLException, IOException
  {
    dbName = ct.getDbNameWithRetry(reconnect);
  }

  public String getDbName()
  {
    return dbName;
  }
}
