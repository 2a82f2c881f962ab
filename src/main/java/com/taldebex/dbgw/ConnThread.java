package com.taldebex.dbgw;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 *  Gestisce una connessione da parte di un particolare client.
 *
 */
public class ConnThread extends Thread {

    /**
     *  mutex Lock per sincronizzare l'esecuzione di statement.
     */
    private static Object mutex = new Object();

    /**
     *  client Reference al Socket TCP/IP del client.
     */
    private Socket client;

    /**
     *  out Data OutputStream filtrato, attraverso il quale si
     *        inviano i dati al client.
     */
    private DbgwOutputStream out;

    /**
     *  in InputStream del Socket TCP/IP del client.
     */
    private TaldebexReader in;

    /**
     *  dbc Reference alla connessione JDBC utilizzata.
     */
    private ReusedConnection dbc;

    /**
     *  debug 0 significa non-debug; valori maggiori di 0 abilitano il log;
     *        oltre 3 vengono riportati anche i comandi ricevuti
     */
    private int debug;

    /**
     *  loggedin Flag che discrimina se il client ha effettuato il login:
     *        quindi e' abilitato ad eseguire comandi
     */
    private boolean loggedin = false;

    /**
     *  globalpwd Valore della password globale che il client remoto
     *        deve fornire con il login per eseguire comandi
     */
    private String globalpwd;

    /**
     *  localconnection Flag che indica se la connessione e' da localhost:
     *        in tal caso, non e' richiesta la password
     */
    private boolean localconnection = false;

    /**
     *  binarymode Flag per abilitare la connessione in modalita' binaria,
     *        invece che ASCII
     */
    private boolean binarymode = false;

    /**
     *  Esegue una query SQL precedentemente memorizzata in una stringa.
     *  I risultati vengono riportati al client in formato Taldebex HPL.
     *  @param s       stringa in cui e' memorizzata la query SQL
     *  @exception IOException errori di I/O con il client
     *  @exception SQLException errori dell'interfaccia JDBC
     */
    public void dbExec(String s) throws IOException, SQLException {
        retry(new RetryableExec(s));
        emit("//--OK\r\n");
        out.flush();
    }

    /**
     *  Metodo per interrogare il database secondo lo standard JDBC relativamente
     *  alle tabelle disponibili.
     *  I risultati vengono riportati al client in formato Taldebex HPL.
     *  @param s       stringa in input, che in realta' non viene utilizzata
     *  @exception IOException errori di I/O con il client
     *  @exception SQLException errori dell'interfaccia JDBC
     */
    public void dbExecShowTables(String s) throws IOException, SQLException {
        retry(new RetryableShowTables());
        emit("//--OK\r\n");
        out.flush();
    }

    /**
     *  Metodo per interrogare il database secondo lo standard JDBC relativamente
     *  a informazioni su database, driver e altro.
     *  I risultati vengono riportati al client in formato Taldebex HPL.
     *  @exception IOException errori di I/O con il client
     *  @exception SQLException errori dell'interfaccia JDBC
     */
    public void dbExecInfo() throws IOException, SQLException {
        retry(new RetryableGetInfo());
        emit("//--OK\r\n");
        out.flush();
    }

    /**
     *  Metodo per interrogare il database secondo lo standard JDBC relativamente
     *  alla struttura di una tabella.
     *  I risultati vengono riportati al client in formato Taldebex HPL.
     *  @param s       stringa contenente il nome della tabella da esaminare
     *  @exception IOException errori di I/O con il client
     *  @exception SQLException errori dell'interfaccia JDBC
     */
    public void dbExecDescribe(String s) throws SQLException, IOException {
        retry(new RetryableDescribe(s));
        emit("//--OK\r\n");
        out.flush();
    }

    /**
     *  Invia al client la password globale della gateway.
     *  @exception IOException errori di I/O con il client
     */
    public void sendPassword() throws IOException {
        StringBuffer r = new StringBuffer("//--OK-");
        r.append(globalpwd).append("\r\n");
        emit(r.toString());
        out.flush();
    }

    /**
     *  Ottiene il nome del DBMS utilizzato attraverso il driver JDBC.
     *  @return String stringa di descrizione del DBMS restituita dall'interfaccia JDBC
     *  @exception IOException errori di I/O con il client
     *  @exception SQLException errori dell'interfaccia JDBC
     */
    public String dbGetDbName() throws SQLException, IOException {
        RetryableGetDbName g = new RetryableGetDbName();
        retry(g);
        return g.getDbName();
    }

    /**
     *  Metodo per inviare al client la stringa <i>s</i>.
     *  Ogni carattere viene codificato tramite uniPack.
     *  @param s        stringa da trasmettere
     */
    public void emit( String s ) throws IOException {
        int i, n = s.length();
        for ( i = 0; i < n; i++ )
            uniPack( s.charAt( i ), out );
    }

    /**
     *  Ricevi la query SQL dal client e la processa, finche' l'input da
     *  parte del client e' disponibile.
     *  @exception IOException errori di I/O con il client
     */
    public void handleConnection() throws IOException {
        String s;
        StringBuffer S;
        int c;
        boolean dentroquotes = false;    //quoted string?
        int interp = 0;

        /* Manda l'header di accoglienza al client di questa gateway */
        initProcess();
        if ( debug > 0 ) Dbgw.log( "Header sent to " + client );

        while ( true ) {
            S = new StringBuffer();
            dentroquotes = false;
            int c1;
            while ( ( c1 = in.read() ) != -1 ) {
                char c2 = ( char )c1;
                if ( c2 == '\'' ) dentroquotes = !dentroquotes;
                if ( !dentroquotes )
                    if ( ( c2 == 13 ) || ( c2 == 10 ) ) break;
                S.append( c2 );
            }
            s = S.toString();
            c = c1;
            if ( s != null && !s.equals( "" ) ) {
                if ( !dentroquotes )
                    interp = processLine( s );
                else
                    interp = 0;
            }
            if ( s == null || interp != 0 || c == -1 ) break;
        } /* endwhile */
    }

    /**
     *  Inizia la gestione della connessione al client rispondendo
     *  con l'header ufficiale della gateway Taldebex TCP-JDBC.
     *  @exception IOException errori di I/O con il client
     */
    public void initProcess() throws IOException {
        out = new DbgwOutputStream( client.getOutputStream() );
        in = new TaldebexReader( client.getInputStream() );
        emit( "HELLO - Taldebex TCP-to-JDBC gateway / rbo $Revision: #1 $\r\n" );
        emit( "//--OK\r\n" );
        out.flush();
    }

    /**
     *  Preprocessa un comando ricevuto dal client e valuta se e' un
     *  comando di gestione della gateway svolto internamente oppure una
     *  query da notificare al DBMS relazionale remoto.
     *  @param l        stringa del comando
     *  @return         -1 se e' richiesta la disconnessione, 0 altrimenti
     *  @exception IOException errori di I/O con il client
     */
    public int processLine( String l ) throws IOException {
        String s, client_str;
        client_str = client.getInetAddress().getHostAddress();
        if ( client_str.equals( "127.0.0.1" ) ) localconnection = true;
        s = l.toLowerCase();
        if ( debug > 3 )
            if ( s.startsWith( "use " ) || s.startsWith( "reuse " ) )
                Dbgw.log( "--> [" + Dbgw.hidePass( l ) + "]" );
            else if ( s.startsWith( "login " ) )
                Dbgw.log( "--> [login ******]" );
            else Dbgw.log( "--> [" + l + "]" );
        if ( s.equals( "exit" ) || s.equals( "quit" ) ) return -1;
        else if ( s.startsWith( "login " ) ) {
            if ( globalpwd.compareTo( l.substring( 6 ) ) == 0 ) {
                emit( "//--OK\r\n" );
                loggedin = true;
            }
            else emit( "//--ERROR: Invalid password\r\n" );
            out.flush();
            return 0;
        }
        else if ( !loggedin && !localconnection ) {
            emit( "//--ERROR: NEED_PASSWORD\r\n" );
            out.flush();
            return 0;
        }

        try {
            if ( s.equals( "getpwd" ) ) {
                sendPassword();
            }
            else if ( s.startsWith( "use " ) ) {
                dbConnect( l.substring( 4 ), false );
            }
            else if ( s.startsWith( "reuse " ) ) {
                synchronized ( reuseDict ) {
                    dbConnect( l.substring( 6 ), true );
                }
            }
            else if ( s.equals( "bin" ) ) {
                binarymode = !binarymode;
                if ( binarymode )
                    emit( "//--OK-now in binary mode\r\n" );
                else emit( "//--OK-now in ASCII mode\r\n" );
                out.flush();
            }
            else if ( dbc == null ) {
                emit( "You must first select a database with 'use'\r\n" );
                out.flush();
            }
            else if ( s.startsWith( "show tables" ) ) {
                if ( dbGetDbName().indexOf( "Oracle" ) >= 0 )
                    dbExec( "select * from cat where table_name not like '%$%' "
                            + "AND table_type='TABLE'" );
                else dbExecShowTables( l );
            }
            else if ( s.startsWith( "describe " ) ) {
                dbExecDescribe( l.substring( 9 ) );
            }
            else if ( s.equals( "info" ) ) {
                dbExecInfo();
            }
            else {
                dbExec( l );
            }
        }
        catch ( SQLException e ) {
            Dbgw.log( "Exception " + e.getSQLState() + " (fatal)" );
            StringBuffer reply = new StringBuffer();
            reply.append( "//--ERROR 1 (" ).append( e.getSQLState() ).append( "): " ).
            append( e.getMessage().replace( '\n', ' ' ) ).append( "\r\n" );
            emit( reply.toString() );
        }
        return 0;
    }

    /**
     *  Ruota a sinistra di un bit gli 8 bit meno significativi
     *  @param x        valore da ruotare
     */
    public static int rol( int x ) {
        return ( ( x << 1 ) | ( ( x >> 7 ) & 0x01 ) ) & 0xff;
    }

    /**
     *  Ruota a destra di un bit gli 8 bit meno significativi
     */
    public static int ror( int x ) {
        return ( ( x << 7 ) | ( ( x >> 1 ) & 0x7f ) ) & 0xff;
    }

    /**
     *  Gestisce la ricezione della query SQL da parte del client e la
     *  notifica al DBMS remoto, ritornando il risultato della stessa al
     *  client.
     */
    public void run() {
        synchronized ( reuseDict ) {
            if ( closer == null ) {
                closer = new CloserThread( "dbgwcloser", reuseDict, debug > 0 );
                closer.start();
            }
        }
        try {
            handleConnection();
        }
        catch ( Exception t ) {
            Dbgw.logException( t );
        }
        try {
            client.close();
        }
        catch ( IOException e ) {
            Dbgw.logException( e );
        }
        if ( debug > 0 )
            Dbgw.log( "Connection closed " + client );
        if ( dbc != null )
            try {
                dbc.close();
            }
        catch ( SQLException e ) {
            Dbgw.logException( e );
        }
    }

    /**
     *  Converte un intero in 4 byte little-endian.
     */
    public static byte[] unsignedIntToByteArray( int value ) {
        byte b[] = new byte[4];
        b[0] = ( byte )value;
        b[1] = ( byte )( value >> 8 );
        b[2] = ( byte )( value >> 16 );
        b[3] = ( byte )( value >> 24 );
        return b;
    }

    /**
     *  Converte uno short in 2 byte little-endian.
     */
    public static byte[] unsignedShortToByteArray( short value ) {
        byte b[] = new byte[2];
        b[0] = ( byte )value;
        b[1] = ( byte )( value >> 8 );
        return b;
    }

    /**
     *  Invia al client il result set in formato binario.
     */
    public void sendBinaryResult( ResultSet result )
    throws SQLException, IOException {
        int i, c;
        byte ResultMarker[] = {0x78, 0x56, 0x34, 0x12};
        byte RowMarker[]    = {0x76, (byte)0x98, 0x34, 0x12};
        byte RowEnd[]       = {(byte)0xcd, (byte)0xab, 0x34, 0x12};
        ResultSetMetaData metaData = result.getMetaData();
        int columnCount = metaData.getColumnCount();
        int length = 4+4;
        //first calc. the size of the header buffer
        for ( i = 1; i <= columnCount; i++ ) {
            length += 4+4 + ( ( metaData.getColumnName( i ).length()+1+3 ) & 0xfffffffc );
        }
        out.writeNoDebug( ResultMarker );
        out.writeNoDebug( unsignedShortToByteArray( ( short )length ) );
        out.writeNoDebug( unsignedShortToByteArray( ( short )columnCount ) );

        //write the colname and metadata Stuff
        result.first();

        for ( i = 1; i <= columnCount; i++ ) {
            int t = metaData.getColumnType( i );
            int olen = metaData.getColumnName( i ).length();
            String colname = metaData.getColumnName( i );
            int len = ( ( olen+1+3 ) & 0xfffffffc );
            StringBuffer xname = new StringBuffer( colname );
            while ( xname.length() < len )
                xname.append( ( char )0 );
            out.writeNoDebug( unsignedShortToByteArray( ( short )t ) );
            out.writeNoDebug( unsignedShortToByteArray( ( short )len ) );
            out.writeNoDebug( unsignedIntToByteArray( metaData.getColumnDisplaySize( i ) ) );
            emit( xname.toString() );
        }

        out.writeNoDebug( RowMarker );
        if ( result.first() ) {
            do {
                out.writeNoDebug( RowEnd );
                for ( i = 1; i <= columnCount; i++ ) {
                    String colValue = java.util.Objects.toString( result.getString( i ), "" );
                    switch ( metaData.getColumnType( i ) )                                    {
                        case java.sql.Types.BIGINT:
                        case java.sql.Types.BINARY:
                        case java.sql.Types.DECIMAL:
                        case java.sql.Types.INTEGER:
                        case java.sql.Types.BLOB:
                        case java.sql.Types.NUMERIC:
                        case java.sql.Types.SMALLINT:
                        case java.sql.Types.TINYINT:
                        case java.sql.Types.CLOB:
                            {
                                out.writeNoDebug( unsignedIntToByteArray( colValue.length() ) );
                                out.writeNoDebug( unsignedIntToByteArray( i ) );
                                byte b[] = colValue.getBytes();
                                for ( c = 0; c < b.length; c++ )
                                    out.writeNoDebug( b[c] );
                            }
                            break;
                        default:
                            {
                                out.writeNoDebug( unsignedIntToByteArray( colValue.length()*2 ) );
                                out.writeNoDebug( unsignedIntToByteArray( i ) );
                                byte b[] = colValue.getBytes( "UTF-16LE" );
                                for ( c = 0; c < b.length; c++ )
                                    out.writeNoDebug( b[c] );
                            }
                    } /* endswitch */
                }
            }
            while ( result.next() );
        }

        emit( "\r\n" );
        out.flush();
    }

    /**
     *  Invia al client il result set in formato Taldebex HPL.
     */
    public void sendResult( ResultSet result )
    throws SQLException, IOException {
        int n, c, rowIndex = 0;
        emit( "#pragma purge SQL_Row\r\n" );
        emit( "#pragma purge SQL_Result\r\n" );
        n = result.getMetaData().getColumnCount();
        emit( "struct {\r\n" );
        out.flush();
        for ( c = 1; c <= n; ++c ) {
            sendRowDescr( result, c );
        }
        emit( "} SQL_Row;\r\n" );
        out.flush();
        emit( "var SQL_Result[];\r\n" );
        out.flush();

        while ( result.next() ) {
            sendRowData( result, rowIndex++ );
        }
    }

    /**
     *  Invia al client la riga corrente del result set come elemento
     *  rowIndex di SQL_Result.
     */
    public void sendRowData( ResultSet result, int rowIndex )
    throws SQLException, IOException {
        String s;
        int i, n, c, j;
        byte[] b;

        emit( "{ struct SQL_Row row = { " );

        ResultSetMetaData metaData = result.getMetaData();
        n = metaData.getColumnCount();

        for ( c = 1; c <= n; ++c ) {
            if ( c > 1 )
                emit( ", " );

            s = result.getString( c );
            i = metaData.getColumnType( c );

            switch ( i ) {
                case java.sql.Types.BIT:
                case java.sql.Types.CHAR: {
                        /* un CHAR di lunghezza diversa da 1 e' trattato come stringa */
                        if ( i == java.sql.Types.CHAR && metaData.getPrecision( c ) != 1 )
                            break;
                        if ( !result.wasNull() && ( s.equals( "1" ) || s.equals( "y" ) || s.equals( "Y" ) ) )
                            emit( "true" );
                        else emit( "false" );
                        continue;
                    }
                case java.sql.Types.TINYINT:
                case java.sql.Types.BIGINT:
                case java.sql.Types.NUMERIC:
                case java.sql.Types.DECIMAL:
                case java.sql.Types.INTEGER:
                case java.sql.Types.SMALLINT: {
                        if ( result.wasNull() )
                            s = "0";
                        emit( s );
                        continue;
                    }
                case java.sql.Types.VARBINARY:
                case java.sql.Types.BINARY:
                case java.sql.Types.BLOB:
                case java.sql.Types.CLOB: {
                        if ( result.wasNull() )
                            emit( "FromHex(\"\")" );
                        else {
                            emit( "FromHex(\"" );
                            b = result.getBytes( c );
                            StringBuffer toh = new StringBuffer();
                            for ( j = 0; j < b.length; j++ ) {
                                if ( ( b[j] & 0xff ) < 0x10 )
                                    toh.append( '0' );
                                toh.append( Integer.toHexString( b[j] & 0xff ) );
                            }
                            out.write( toh.toString().getBytes() );
                            emit( "\")" );
                        }
                        continue;
                    }
                default: {
                        break;
                    }
            }

            emit( "\"" );
            if ( !result.wasNull() )
                emit( quoteString( s ) );
            emit( "\"" );
        }
        emit( " };\r\n  SQL_Result[" + rowIndex + "] = row; }\r\n" );

        out.flush();
    }

    /**
     *  Aggiunge i caratteri di escape a virgolette, backslash e caratteri
     *  di controllo della stringa.
     */
    public String quoteString( String s ) {
        StringBuffer out = new StringBuffer( s );

        for ( int i = 0; i < out.length(); ++i ) {
            switch ( out.charAt( i ) ) {
                case '"':
                case '\\': {
                        out.insert( i++, '\\' );
                        break;
                    }
                case '\n': {
                        out.setCharAt( i, '\\' );
                        out.insert( ++i, 'n' );
                        break;
                    }
                case '\r': {
                        out.setCharAt( i, '\\' );
                        out.insert( ++i, 'r' );
                        break;
                    }
                case '\t': {
                        out.setCharAt( i, '\\' );
                        out.insert( ++i, 't' );
                        break;
                    }
                case '\b': {
                        out.setCharAt( i, '\\' );
                        out.insert( ++i, 'b' );
                        break;
                    }
                default: {
                        break;
                    }
            }
        }

        return out.toString();
    }

    /**
     *  Invia al client la dichiarazione del campo della struttura
     *  SQL_Row corrispondente alla colonna indicata.
     */
    public void sendRowDescr(
        java.sql.ResultSet result,
        int column )
    throws SQLException, IOException {
        String name;
        StringBuffer xname;
        int i, n, jtype;
        ResultSetMetaData metaData = result.getMetaData();

        name = metaData.getColumnName( column );
        if ( name.startsWith( "TO_CHAR(" ) ) {
            name = name.substring( 8 );
            i = name.indexOf( "," );
            if ( i > -1 ) name = name.substring( i+1 );
        }
        xname = new StringBuffer( name );
        n = xname.length();
        for ( i = 0; i<n; i++ ) {
            char cc = xname.charAt( i );
            if ( ( cc >= 65 && cc <= 90 ) || ( cc >= 97 && cc <= 122 ) ||
                    ( cc >= 48 && cc <= 57 ) )continue;
            xname.setCharAt( i, '_' );
        }
        name = xname.toString();
        jtype = metaData.getColumnType( column );

        switch ( jtype ) {
            case java.sql.Types.BIGINT:
            case java.sql.Types.DECIMAL:
            case java.sql.Types.INTEGER:
            case java.sql.Types.NUMERIC:
            case java.sql.Types.SMALLINT:
            case java.sql.Types.TINYINT:
                emit( "  int " );
                break;
            case java.sql.Types.BIT:
            case java.sql.Types.CHAR:
                if ( ( jtype == java.sql.Types.CHAR ) && ( metaData.getPrecision( column ) != 1 ) ) {
                    emit( "  str " );
                    break;
                }
                emit( "  bool " );
                break;
            default:
                emit( "  str " );
        }

        emit( name );
        emit( ";\r\n" );
        out.flush();
    }

    /**
     *  Codifica un carattere sullo stream di uscita: i caratteri a 8 bit
     *  vengono scritti direttamente o preceduti dal byte di escape 12, gli
     *  altri con un prefisso 11, con il byte alto ruotato oppure con il
     *  prefisso 159 seguito dai due byte.
     */
    public void uniPack( char c, OutputStream o ) throws java.io.IOException {
        if ( c <= 255 ) {
            if ( ( rol( c & 0xff ) < 64 ) && ( c != 0 ) && ( c != 10 ) && ( c != 13 ) ) {
                o.write( 12 ); o.write( c );
            }
            else o.write( c );
            return;
        }

        if ( ( c & 0xff ) == 0 ) {
            o.write( 11 ); o.write( c >> 8 );
            return;
        }

        int hi = c >> 8;

        if ( !( hi >= 63 || hi == 20 || hi == 22 || hi == 24 || hi == 26 )  ) {
            o.write( ror( hi ) ); o.write( c & 0xff );
            return;
        }

        o.write( 159 );
        o.write( c >> 8 );
        o.write( c & 0xff );
    }

    private static CloserThread closer = null;
    private long idleMillis;
    private static Hashtable reuseDict = new Hashtable();
    public static final int retryLimit = 32;

    /**
     *  Setta i parametri del thread, e.g. la connessione del client
     *        alla gateway
     */
    public ConnThread( String name, Socket client, int debug, long millis, String globalpwd ) {
        super( name );
        this.client = client;
        this.debug = debug;
        this.idleMillis = millis;
        this.globalpwd = globalpwd;
    }

    /**
     *  Close db connection
     */
    public void closeDbc() {
        if ( dbc != null )
            try {
                dbc.close();
            }
        catch ( SQLException e ) {
            e.printStackTrace( System.err );
        }
    }

    /**
     *  Apre una nuova connessione con il database relazionale
     *  @param parms        stringa contenente i parametri di connessione al RDBMS
     *  @param share        true abilita la riusabilita' della connessione
     *  @exception IOException errori di I/O con il client
     *  @exception SQLException errori dell'interfaccia JDBC
     */
    public void dbConnect( String parms, boolean share ) throws IOException, SQLException {
        String url, login, pwd;
        StringBuffer sb = new StringBuffer( "//--OK\r\n" );
        closeDbc();

        if ( !reuseDbc( parms, share ) ) {
            StringTokenizer st = new StringTokenizer( parms, "," );
            try {
                url = st.nextToken();
                login = "";
                pwd = "";
                if ( st.hasMoreTokens() ) {
                    login = st.nextToken();
                    if ( st.hasMoreTokens() )
                        pwd = st.nextToken();
                }
            }
            catch ( NoSuchElementException e ) {
                emit( "The syntax is 'use driver:[//host/]database[,user[,password]]'\r\n" );
                out.flush();
                return;
            }
            retry( new RetryableConnect( this, url, login, pwd, share, parms ) );
        }
        emit( sb.toString() );
        out.flush();
    }

    /**
     *  Verifica se una connessione e' condivisa ed e' quindi presente in
     *        una struttura dati di connessioni riutilizzabili, se fornisce il
     *        reference alla connessione corretta
     *  @param parms    stringa contenente info per rintracciare la connessione
     *  @param reuse   true abilita la riusabilita' della connessione
     *  @return true se la connessione richiesta e' disponibile,
     *        false altrimenti
     */
    public boolean reuseDbc( String parms, boolean reuse ) {
        if ( !reuse )
            return false;

        dbc = ( ReusedConnection )reuseDict.get( parms );
        if ( debug > 0 && dbc != null )
            Dbgw.log( "connection reused for " + Dbgw.hidePass( parms ) );
        return ( dbc != null );
    }

    /**
     *  Stabilisce una connessione.
     *  @param xurl     stringa di connessione
     *  @param login    username
     *  @param pwd      password
     *  @param reuse    true abilita la riusabilita' della connessione
     *  @param parms    stringa parametri della connessione
     */
    public void connectWithRetry( String xurl,
                                  String login,
                                  String pwd,
                                  boolean reuse,
                                  String parms,
                                  RetryableConnect dbconn ) throws SQLException {
        if ( debug > 0 )
            Dbgw.log( "CONNECT: trying " + Dbgw.hidePass( parms ) );
        dbc = new ReusedConnection(
            DriverManager.getConnection( "jdbc:" + xurl, login, pwd ),
            reuse,
            idleMillis,
            dbconn );
        dbc.getConnection(); // test di connessione

        if ( debug > 0 )
            Dbgw.log( "CONNECT: OK,shared:" + reuse );
        if ( reuse )
            reuseDict.put( parms, dbc );
    }

    /**
     *  Esegue una stringa SQL sulla connessione
     *  @param s stringa SQL
     *  @param reconnect per indicare se prima va ristabilita la connessione
     */
    public void execWithRetry( String s, boolean reconnect ) throws SQLException, IOException {
        Statement st;
        ResultSet result;
        boolean isQuery;
        if ( reconnect )
            dbc.getRetryable().doOper( true, this );
        if ( !binarymode )
            st = dbc.getConnection().createStatement();
        else
            st = dbc.getConnection().createStatement( ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_UPDATABLE );

        try {
            synchronized ( mutex ) {
                isQuery = st.execute( s );
            }
            if ( isQuery ) { /* SQL query. */
                result = st.getResultSet();
                if ( !binarymode ) {
                    if ( result.getMetaData().getColumnCount() > 0 )
                        sendResult( result );
                }
                else sendBinaryResult( result );
                result.close();
            } /* endif */
        }
        finally {
            st.close();
        }
    }

    /**
     *  Genera un result set delle tabelle della connessione
     *  @param reconnect per indicare se prima va ristabilita la connessione
     */
    public void showTablesWithRetry( boolean reconnect ) throws SQLException, IOException {
        String s[];
        ResultSet result;
        if ( reconnect )
            dbc.getRetryable().doOper( true, this );
        s = new String[1] ;
        s[0] = "TABLE" ;
        result = dbc.getConnection().getMetaData().getTables( null, null, null, s );
        if ( result.getMetaData().getColumnCount() > 0 )
            sendResult( result );
        result.close();
    }

    /**
     *  Ottiene il nome del DBMS della connessione
     *  @param reconnect per indicare se prima va ristabilita la connessione
     */
    public String getDbNameWithRetry( boolean reconnect ) throws SQLException {
        if ( reconnect )
            dbc.getRetryable().doOper( true, this );
        return dbc.getConnection().getMetaData().getDatabaseProductName();
    }

    /**
     *  Genera un result set sulla descrizione delle colonne di una
     *  tabella della connessione
     *  @param t la tabella da cui ottenere il result set
     *  @param reconnect per indicare se prima va ristabilita la connessione
     */
    public void describeWithRetry( String t, boolean reconnect ) throws SQLException, IOException {
        ResultSet result;
        if ( reconnect )
            dbc.getRetryable().doOper( true, this );
        result = dbc.getConnection().getMetaData().getColumns( null, null, t, "%" );

        if ( result.getMetaData().getColumnCount() > 0 )
            sendResult( result );

        result.close();
    }

    /**
     *  Genera un result con varie informazioni fornite dal driver JDBC
     *  @param reconnect per indicare se prima va ristabilita la connessione
     */
    public void getInfoWithRetry( boolean reconnect ) throws SQLException, IOException {
        String
            url,
            DataBase,
            DataSource,
            DBMSName,
            DBMSVersion,
            ServerName,
            UserName,
            ODBCVersion,
            IdentifierQuoteChar,
            Keywords,
            SpecialChars,
            SQLConformance,
            IdentifierCase;
        if ( reconnect )
            dbc.getRetryable().doOper( true, this );
        DatabaseMetaData dbMetaData = dbc.getConnection().getMetaData();
        int i0, i1;
        url = dbMetaData.getURL();
        i0 = url.indexOf( "DATABASENAME=" );
        DataBase = "";
        if ( i0 == -1 ) {
            StringTokenizer st = new StringTokenizer( url, "/" );
            while ( st.hasMoreTokens() )DataBase = st.nextToken();
        }
        else {
            i1 = url.indexOf( ";", i0 );
            DataBase = url.substring( i0+"DATABASENAME=".length(), i1 == -1 ? url.length() : i1 );
        }

        DataSource = quoteString( url );
        DBMSName = quoteString( dbMetaData.getDatabaseProductName() );
        DBMSVersion = quoteString( dbMetaData.getDatabaseProductVersion() );
        ServerName = "";
        UserName = quoteString( dbMetaData.getUserName() );
        ODBCVersion = quoteString( dbMetaData.getDriverVersion() );
        IdentifierQuoteChar = "\\" + dbMetaData.getIdentifierQuoteString();
        Keywords = quoteString( dbMetaData.getSQLKeywords() );
        SpecialChars = quoteString( dbMetaData.getExtraNameCharacters() );
        SQLConformance = "unknown";
        IdentifierCase = dbMetaData.storesLowerCaseIdentifiers() ? "true" : "false";
        emit( "#pragma purge SQL_Row\r\n" );
        emit( "#pragma purge SQL_Result\r\n" );
        emit( "struct {\r\n" );
        emit( "  str DataBase;\r\n" );
        emit( "  str DataSource;\r\n" );
        emit( "  str DBMSName;\r\n" );
        emit( "  str DBMSVersion;\r\n" );
        emit( "  str ServerName;\r\n" );
        emit( "  str UserName;\r\n" );
        emit( "  str ODBCVersion;\r\n" );
        emit( "  str IdentifierQuoteChar;\r\n" );
        emit( "  str Keywords;\r\n" );
        emit( "  str SpecialChars;\r\n" );
        emit( "  str SQLConformance;\r\n" );
        emit( "  str IdentifierCase;\r\n" );
        emit( "} SQL_Row;\r\n" );
        emit( "var SQL_Result[1];\r\n" );
        emit( "{ struct SQL_Row row = { " );
        emit( "\"" + DataBase + "\", " );
        emit( "\"" + DataSource + "\", " );
        emit( "\"" + DBMSName + "\", " );
        emit( "\"" + DBMSVersion + "\", " );
        emit( "\"" + ServerName + "\", " );
        emit( "\"" + UserName + "\", " );
        emit( "\"" + ODBCVersion + "\", " );
        emit( "\"" + IdentifierQuoteChar + "\", " );
        emit( "\"" + Keywords + "\", " );
        emit( "\"" + SpecialChars + "\", " );
        emit( "\"" + SQLConformance + "\", " );
        emit( "\"" + IdentifierCase + "\" };\r\n" );
        emit( "SQL_Result[0] = row; }\r\n" );
    }

    /**
     *  Esegue una operazione in caso di errore attua lo stesso tentativo
     *  per l'ennesima volta, chiudendo e riaprendo la connessione, e
     *  attendendo per un tempuscolo casuale prima di farlo
     */
    public void retry( RetryableOperation rop ) throws SQLException, IOException {
        int attemptNo = 0;
        boolean reopenConnection = false;

        while ( true ) {
            try {
                rop.doOper( reopenConnection, this );
                return;
            }
            catch ( SQLException e ) {
                if ( debug > 0 ) {
                    Dbgw.logException( e );
                    Dbgw.log( "SQLState : " + e.getSQLState() );
                }
                if ( attemptNo >= retryLimit ) {
                    throw e;
                }
                String sqlState = e.getSQLState();
                if ( !"S1000".equals( sqlState )
                        && !"58009".equals( sqlState )
                        && !"08003".equals( sqlState )
                        && !"08004".equals( sqlState ) ) {
                    throw e;
                }

                if ( sqlState.equals( "58009" ) || sqlState.equals( "08003" ) )
                    reopenConnection = true;
                else reopenConnection = false;

                int attHi = attemptNo>>3, attLo = attemptNo&7;
                long millis = ( ( 500 << ( ( attLo+1 ) >> 1 ) ) + Math.round( 1000.0*Math.random() ) );
                if ( debug > 0 ) Dbgw.log( "Exception " + sqlState
                            + " (retry " + attHi + ":" + attLo + " in " + millis + " millis)" );
                try {
                    sleep( millis );
                }
                catch ( InterruptedException ignored ) {}
            }
            ++attemptNo;
        } /* endwhile */
    }
}
