package com.taldebex.dbgw;

import java.io.IOException;
import java.sql.SQLException;

public class RetryableGetInfo implements RetryableOperation
{
  /**
   * The flag tells the thread whether this attempt may still be retried.
   */
  public void doOper(boolean retryable, ConnThread ct)
    throws SQLException, IOException
  {
    ct.getInfoWithRetry(retryable);
  }
}
