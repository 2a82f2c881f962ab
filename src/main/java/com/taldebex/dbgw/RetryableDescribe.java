package com.taldebex.dbgw;

import java.io.IOException;
import java.sql.SQLException;

public class RetryableDescribe implements RetryableOperation
{
  private String line;

  public RetryableDescribe(String l)
  {
    line=l;
  }

  /**
   * The flag tells the thread whether this attempt may still be retried.
   */
  public void doOper(boolean retryable, ConnThread ct)
    throws SQLException, IOException
  {
    ct.describeWithRetry(line, retryable);
  }
}
