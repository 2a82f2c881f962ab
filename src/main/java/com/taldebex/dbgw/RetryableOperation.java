/*
 * A unit of database work that a ConnThread can run again, and the flag asks it to reopen the
 * connection first.
 */
package com.taldebex.dbgw;

import java.io.IOException;
import java.sql.SQLException;

public interface RetryableOperation
{
  void doOper(boolean reconnect, ConnThread ct)
    throws SQLException, IOException;
}
