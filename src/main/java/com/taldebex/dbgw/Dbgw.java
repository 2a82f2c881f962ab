/*
 * Runs a TCP gateway. main reads command-line flags into static settings, makes a random
 * eight-character password, then listens on port 2020 and starts one ConnThread for each accepted
 * socket, passing it the debug level, the idle timeout in milliseconds and the password. All
 * threads share the static log helpers. These write either to an appended log file, as timestamped
 * single lines, or to standard output.
 */
package com.taldebex.dbgw;

import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Calendar;
import java.util.Date;

public class Dbgw
{
  /**
   * -1 means no level has been chosen yet, so -d only sets 5 if no -v came before it, while a
   * later -v always overrides.
   */
  static int debug=-1;
  static int port=2020;
  static String globalpwd;
  static FileWriter logfile=null;

  // A single instance is used globally for log timestamps; log(String) is synchronized, so one
  // caller at a time uses it.
  static Calendar cal = Calendar.getInstance();

  public static void main(String[] args)
  {
    int i;
    int timeoutsecs=120;

    // Four flags, with -v, -t and -f each taking a value, make at most seven arguments.
    if (args.length > 7)
      usage();
    for (i = 0; i < args.length; i++)
      {
	if (args[i].equals("-d"))
	  {
	    if (debug < 0)
	      debug=5;
	  }
	else if (args[i].equals("-v"))
	  {
	    // Steps onto the flag's value; if the value is missing, the index runs past the array and
	    // the catch calls usage.
	    i++;
	    try
	      {
		debug = Integer.parseInt(args[i]);
	      }
	    catch (NumberFormatException e)
	      {
		usage();
	      }
	    catch (ArrayIndexOutOfBoundsException e2)
	      {
		usage();
	      }
	  }
	else if (args[i].equals("-t"))
	  {
	    i++;
	    try
	      {
		timeoutsecs = Integer.parseInt(args[i]);
	      }
	    catch (NumberFormatException e)
	      {
		usage();
	      }
	    catch (ArrayIndexOutOfBoundsException e2)
	      {
		usage();
	      }
	  }
	else if (args[i].equals("-f"))
	  {
	    i++;
	    try
	      {
		// Opens in append mode. If opening fails, logfile stays null, so the error goes to
		// standard output and startup continues.
		logfile = new FileWriter(args[i], true);
		log("JDBC gateway $Id: //depot/osd511/src/net/com/taldebex/dbgw/Dbgw.java#1 $ started "+(new Date()));
	      }
	    catch (ArrayIndexOutOfBoundsException e)
	      {
		usage();
	      }
	    catch (IOException e)
	      {
		log(e.getMessage());
	      }
	  }
	else
	  usage();
      }

    globalpwd=new RandomString(8).getString();
    if (debug > 0)
      log("password is "+globalpwd);

    // Converts seconds to milliseconds, so the default 120 becomes 120000.
    dispatchConnections(timeoutsecs*1000);
  }

  public static void usage()
  {
    log("usage: java Dbgw [-d] [-v verbosity] [-t idle-sec] [-f logfile]");
    System.exit(1);
  }

  public static void dispatchConnections(long timeout)
  {
    Socket client;

    try
      {
	ServerSocket sock=new ServerSocket(port);

	while (true)
	  {
	    // accept blocks until a client arrives. The loop ends only through an IOException, which
	    // is logged before main returns.
	    client=sock.accept();
	    if (debug > 0)
	      log("Connection request "+client);
	    new ConnThread("dbgwconn", client, debug, timeout,globalpwd).start();
	    System.gc();
	  }
      }
    catch (IOException e)
      {
	Dbgw.logException(e);
      }
  }

  public static void debug(String msg)
  {
    if (debug > 0)
      log(msg);
  }

  /**
   * Writes one value with no timestamp, and only above debug level 4. DbgwOutputStream uses it to
   * echo each byte.
   */
  public static void log(int msg)
  {
    if (debug <= 4)
      return;

    if (logfile != null)
      {
	try { logfile.write(msg); }
	catch (IOException e)
	  {
	    // ignore
	  }
      }
    else
      System.out.write(msg);
  }

  /**
   * Synchronized because all threads share cal and the writer, so timestamp and message cannot
   * interleave.
   */
  public static synchronized void log(String msg)
  {
    if (logfile != null)
      {
	try {
	  cal.setTimeInMillis(System.currentTimeMillis());
	  logfile.write(pad(cal.get(Calendar.HOUR_OF_DAY)));
	  logfile.write(":");
	  logfile.write(pad(cal.get(Calendar.MINUTE)));
	  logfile.write(":");
	  logfile.write(pad(cal.get(Calendar.SECOND)));
	  logfile.write(" ");
	  // Newlines are replaced so each message stays on one CRLF line, giving for example "09:05:03
	  // msg".
	  logfile.write(msg.replace('\n', ' '));
	  logfile.write("\r\n");
	  logfile.flush();
	} catch (IOException e) {}
      }
    else
      System.out.println(msg);
  }

  public static void logflush()
  {
    // Flushing is skipped unless debugging is on.
    if (debug <= 0)
      return;

    if (logfile != null)
      {
	try { logfile.flush(); }
	catch (IOException e)
	  {
	    // ignore
	  }
      }
    else
      System.out.flush();
  }

  public static void logException(Exception e)
  {
    log("Exception: "+e.getMessage());
    StackTraceElement[] frames = e.getStackTrace();
    for (int i=0; i<frames.length; i++)
      log((i==0 ? "Raised by: " : "   caller: ") + frames[i].toString());
  }

  // Pad a number to two digits by prepending a zero, if necessary.
  public static String pad(int n)
  {
    if (n==0)
      return "00";

    if (n<10)
      return "0"+n;

    return Integer.toString(n);
  }

  /**
   * Keeps every comma and replaces each other character after the second comma with '*'. For
   * example, "a,b,pw,x" becomes "a,b,**,*", because the count reaches 2 at the second comma before
   * 'p' is checked.
   */
  public static String hidePass(String in)
  {
    StringBuffer out = new StringBuffer("");
    int commas = 0;

    for (int i = 0; i < in.length(); i++)
      {
	char c = in.charAt(i);
	if (c == ',')
	  commas++;
	if (c != ',' && commas > 1)
	  c = '*';
	out.append(c);
      }

    return out.toString();
  }
}
