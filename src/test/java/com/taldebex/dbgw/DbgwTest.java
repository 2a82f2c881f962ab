package com.taldebex.dbgw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Talks to the real gateway, started once through Dbgw.main, over 127.0.0.1:2020.
 */
public class DbgwTest
{
  static final String LOG = "target/dbgw-test.log";
  static final String PG = "postgresql://localhost/test,postgres";

  @BeforeClass
  public static void startGateway()
    throws Exception
  {
    new File(LOG).delete();
    Thread t = new Thread(() -> Dbgw.main(new String[] {"-v", "4", "-t", "1", "-f", LOG}));
    t.setDaemon(true);
    t.start();
    for (int i = 0; i < 100; i++)
      {
	try { new Client().send("exit"); return; }
	catch (IOException e) { Thread.sleep(100); }
      }
  }

  /** A client that encodes with ConnThread.uniPack and decodes with TaldebexReader. */
  static class Client
  {
    Socket sock = new Socket();
    ConnThread codec = new ConnThread("codec", null, 0, 0, null);
    TaldebexReader in;
    OutputStream out;

    Client(String bindAddress)
      throws IOException
    {
      if (bindAddress != null)
	sock.bind(new InetSocketAddress(bindAddress, 0));
      sock.connect(new InetSocketAddress("127.0.0.1", Dbgw.port));
      sock.setSoTimeout(60000);
      in = new TaldebexReader(sock.getInputStream());
      out = sock.getOutputStream();
      assertEquals("HELLO - Taldebex TCP-to-JDBC gateway / rbo $Revision: #1 $\n//--OK", reply());
    }

    Client()
      throws IOException
    {
      this(null);
    }

    void send(String line)
      throws IOException
    {
      String s = line + "\r\n";
      for (int i = 0; i < s.length(); i++)
	codec.uniPack(s.charAt(i), out);
      out.flush();
    }

    /** Reads lines up to the one that ends a reply; returns them joined by LF, or null at end. */
    String reply()
      throws IOException
    {
      StringBuilder all = new StringBuilder();
      StringBuilder line = new StringBuilder();
      int c;

      while ((c = in.read()) != -1)
	{
	  if (c != '\n')
	    {
	      line.append((char) c);
	      continue;
	    }
	  String l = line.toString().replace("\r", "");
	  all.append(all.length() > 0 ? "\n" : "").append(l);
	  if (l.startsWith("//--") || l.startsWith("You must first") || l.startsWith("The syntax is"))
	    return all.toString();
	  line.setLength(0);
	}
      return null;
    }

    String cmd(String line)
      throws IOException
    {
      send(line);
      return reply();
    }
  }

  /** Reads raw bytes up to the end of a binary reply, or to the end of the stream. */
  static ByteArrayOutputStream rawReply(InputStream raw)
    throws IOException
  {
    ByteArrayOutputStream got = new ByteArrayOutputStream();
    int c;

    while (!got.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n//--OK\r\n") && (c = raw.read()) != -1)
      got.write(c);
    return got;
  }

  static String log()
    throws IOException
  {
    return new String(Files.readAllBytes(Paths.get(LOG)), StandardCharsets.ISO_8859_1);
  }

  @Test
  public void badFlagPrintsUsageAndExits()
    throws Exception
  {
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				   System.getProperty("java.class.path"), "com.taldebex.dbgw.Dbgw", "-x")
      .redirectErrorStream(true).start();
    String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
    assertEquals(1, p.waitFor());
    assertTrue(output, output.contains("usage: java Dbgw [-d] [-v verbosity] [-t idle-sec] [-f logfile]"));
  }

  @Test
  public void greetingAndExit()
    throws Exception
  {
    Client c = new Client();
    c.send("exit");
    assertEquals(-1, c.in.read());
  }

  @Test
  public void otherAddressesNeedThePassword()
    throws Exception
  {
    String pwd = new Client().cmd("getpwd");
    assertTrue(pwd, pwd.matches("//--OK-[A-Za-z0-9]{8}"));
    Client c = new Client("127.0.0.2");
    assertEquals("//--ERROR: NEED_PASSWORD", c.cmd("bin"));
    assertEquals("//--ERROR: Invalid password", c.cmd("login wrong"));
    assertEquals("//--OK", c.cmd("login " + pwd.substring(7)));
    assertEquals("//--OK-now in binary mode", c.cmd("bin"));
  }

  @Test
  public void useSelectsTheDatabase()
    throws Exception
  {
    Client c = new Client();
    assertEquals("You must first select a database with 'use'", c.cmd("select 1"));
    assertEquals("The syntax is 'use driver:[//host/]database[,user[,password]]'", c.cmd("use "));
    assertTrue(c.cmd("use nosuch://localhost/test").startsWith("//--ERROR 1 (08001)"));
    assertEquals("//--OK", c.cmd("use " + PG));
  }

  @Test
  public void sqlResultsComeInHpl()
    throws Exception
  {
    Client c = new Client();
    c.cmd("use " + PG);
    c.cmd("drop table if exists dbgw_test_rows");
    assertEquals("//--OK", c.cmd("create table dbgw_test_rows (id int, name varchar(40), flag char(1), data bytea)"));
    c.cmd("insert into dbgw_test_rows values (1, 'say \"hi\"\tthere \u00e9\u20ac\u65e5', 'Y', '\\x00ff')");
    c.cmd("insert into dbgw_test_rows values (2, null, null, null)");
    String r = c.cmd("select id, name, flag, data, length(name) as len from dbgw_test_rows order by id");
    c.cmd("drop table dbgw_test_rows");
    assertTrue(r, r.contains("struct {\n  int id;\n  str name;\n  bool flag;\n  str data;\n  int len;\n} SQL_Row;"));
    assertTrue(r, r.contains("{ struct SQL_Row row = { 1, \"say \\\"hi\\\"\\tthere \u00e9\u20ac\u65e5\", true, FromHex(\"00ff\"), 18 };\n"
			     + "  SQL_Result[0] = row; }"));
    assertTrue(r, r.contains("{ struct SQL_Row row = { 2, \"\", false, FromHex(\"\"), 0 };"));
    assertTrue(r, r.endsWith("//--OK"));
    // PostgreSQL's syntax errors span two lines; the reply must still end on its //-- line.
    assertTrue(c.cmd("selec 1").startsWith("//--ERROR 1 (42601)"));
    assertTrue(c.cmd("drop table dbgw_test_rows").startsWith("//--ERROR 1 (42P01)"));
  }

  @Test
  public void showTablesDescribeAndInfo()
    throws Exception
  {
    Client c = new Client();
    c.cmd("use " + PG);
    c.cmd("drop table if exists dbgw_test_show");
    c.cmd("create table dbgw_test_show (id int, label varchar(10))");
    String tables = c.cmd("show tables");
    String columns = c.cmd("describe dbgw_test_show");
    c.cmd("drop table dbgw_test_show");
    assertTrue(tables, tables.contains("\"dbgw_test_show\""));
    assertTrue(columns, columns.contains("\"dbgw_test_show\", \"id\"") && columns.contains("\"dbgw_test_show\", \"label\""));
    String info = c.cmd("info");
    assertTrue(info, info.contains("{ struct SQL_Row row = { \"test\", ") && info.contains("\"PostgreSQL\""));
    // The database's name also comes from a DATABASENAME= key at the URL's end.
    Client d = new Client();
    d.cmd("use postgresql://localhost/test?DATABASENAME=other,postgres");
    info = d.cmd("info");
    assertTrue(info, info != null && info.contains("{ struct SQL_Row row = { \"other\", "));
  }

  @Test
  public void binaryModeSendsTheResultMarker()
    throws Exception
  {
    Client c = new Client();
    c.cmd("use " + PG);
    assertEquals("//--OK-now in binary mode", c.cmd("bin"));
    assertEquals("//--OK-now in ASCII mode", c.cmd("bin"));
    c.cmd("bin");
    c.send("select 1 as id, 'abc' as name, 2 as colx");
    // The reader has used up every byte of the replies so far, so the raw bytes follow.
    InputStream raw = c.sock.getInputStream();
    ByteArrayOutputStream got = rawReply(raw);
    byte[] b = got.toByteArray();
    assertEquals(0x12345678, (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24);
    assertEquals(3, (b[6] & 0xff) | (b[7] & 0xff) << 8);
    // Each column: type, name length, display size, then the name padded with at least one NUL.
    String bytes = got.toString(StandardCharsets.ISO_8859_1), names = "";
    int at = 8;
    for (int i = 0; i < 3; i++)
      {
	int len = (b[at + 2] & 0xff) | (b[at + 3] & 0xff) << 8;
	names += bytes.substring(at + 8, at + 8 + len) + "|";
	at += 8 + len;
      }
    assertEquals("id\0\0|name\0\0\0\0|colx\0\0\0\0|", names);
    assertEquals((b[4] & 0xff) | (b[5] & 0xff) << 8, at);
    assertEquals(at, bytes.indexOf("\u0076\u0098\u0034\u0012"));
    // A NULL value comes as an empty one: row end, length 0, column 1.
    c.send("select null as name");
    assertTrue(rawReply(raw).toString(StandardCharsets.ISO_8859_1).endsWith("\u00cd\u00ab\u0034\u0012\0\0\0\0\u0001\0\0\0\r\n//--OK\r\n"));
  }

  @Test
  public void reusedConnectionSurvivesIdleClose()
    throws Exception
  {
    int from = log().length();
    String closed = "timeout=>connection " + PG + ",******** closed";
    Client first = new Client();
    assertEquals("//--OK", first.cmd("reuse " + PG + ",secretpw"));
    assertEquals("//--OK", new Client().cmd("reuse " + PG + ",secretpw"));
    assertTrue(log().substring(from).contains("connection reused for " + PG + ",********"));
    for (int i = 0; i < 400 && !log().substring(from).contains(closed); i++)
      Thread.sleep(100);
    assertTrue(log().substring(from).contains(closed));
    assertTrue(first.cmd("select 7 as n").contains("{ struct SQL_Row row = { 7 };"));
  }

  @Test
  public void logLinesAreStampedAndHidePasswords()
    throws Exception
  {
    assertEquals("//--OK", new Client().cmd("use " + PG + ",secretpw"));
    String log = log();
    assertTrue(log.contains(" --> [use " + PG + ",********]\r\n"));
    assertFalse(log.contains("secretpw"));
    for (String line : log.split("\r\n"))
      assertTrue(line, line.matches("\\d\\d:\\d\\d:\\d\\d .*"));
  }

  @Test
  public void concurrentClientsLogWholeLines()
    throws Exception
  {
    int from = log().length(), whole = 0;
    Callable<Object> client = () -> {
      Client c = new Client();
      for (int i = 0; i < 100; i++)
	c.cmd("bin");
      return null;
    };
    for (Future<Object> f : Executors.newFixedThreadPool(8).invokeAll(Collections.nCopies(8, client)))
      f.get();
    for (String line : log().substring(from).split("\r\n"))
      if (line.contains("[bin]"))
	{
	  assertTrue(line, line.matches("\\d\\d:\\d\\d:\\d\\d --> \\[bin\\]"));
	  whole++;
	}
    assertEquals(800, whole);
  }
}
