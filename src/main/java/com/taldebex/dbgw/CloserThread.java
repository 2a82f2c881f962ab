/*
 * Runs forever, waking every 15 seconds to force-close each connection in the shared table whose
 * timeout has passed and drop its entry. The scan holds the table's lock, which keeps other
 * Hashtable calls out until it ends.
 */
package com.taldebex.dbgw;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

public class CloserThread extends Thread {

	private Hashtable reuseDict;
	private boolean debug;

	public CloserThread(String s, Hashtable ht, boolean debug) {
		super(s);
		this.debug = debug;
		this.reuseDict = ht;
	}

	public void run() {
		while (true) {
			try {
				sleep(15000);
			} catch (InterruptedException e) {
				/* ignore eventual exception here */
			}

			synchronized (this.reuseDict) {
				Enumeration e = reuseDict.keys();

				while (e.hasMoreElements()) {
					Object k = e.nextElement();
					ReusedConnection con = (ReusedConnection) this.reuseDict
							.get(k);

					if (con.timedOut()) {
						try {
							con.forcedClose();
							if (this.debug) Dbgw.log("timeout=>connection " + Dbgw.hidePass((String) k) + " closed");
						} catch (SQLException ex) {
							// ignored
						}
						// Runs even when forcedClose threw, so a connection that fails to close
						// still leaves the table.
						reuseDict.remove(k);
					}

				}
			}
		}
	}
}
