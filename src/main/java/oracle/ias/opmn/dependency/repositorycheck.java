/*
 * Polls until an infrastructure dependency is ready or a timeout passes, and reports the outcome
 * only through the exit status: 0 if ready or if infrastructure is not in use, 1 otherwise.
 * parseArgs must run first, because it checks the arguments and fills the static fields that main
 * then reads. main builds a SchemaManager from the Oracle home. It then repeatedly checks either
 * whether OID is running or whether checkDB can log in to the schema, sleeping one second between
 * failed tries.
 */
package oracle.ias.opmn.dependency;

import java.sql.Connection;
import java.sql.DriverManager;

import oracle.ias.repository.SchemaManager;
import oracle.ias.repository.schema.SchemaException;
import oracle.jdbc.driver.OracleDriver;

/**
 * Utility for determining if Infrastructure components are ready
 */

public class repositorycheck
{
    /**
     * Set in main before polling starts; checkDB reads it, so checkDB cannot be called before
     * then.
     */
    private static SchemaManager ias_schemaMgr;
    final static String checkOIDFlag = "-infraoidcheck";
    final static String checkSchemaFlag = "-schemacheck";
    private static String bSchemaName = null;    
    private static String oracle_home = null;
    private static boolean checkOID;
    /**
     * Holds seconds after parsing; main then overwrites it with an absolute deadline in epoch
     * milliseconds.
     */
    private static long timeout;

    private static void printUsage()
    {
        System.out.println("Usage: ");
        System.out.println("  java -Doracle.oraclehome=<oracle_home> oracle.ias.opmn.dependency.repositorycheck <timeout> -schemacheck <base schema name>");
        System.out.println("  java -Doracle.oraclehome=<oracle_home> oracle.ias.opmn.dependency.repositorycheck <timeout> -infraoidcheck");
    }
   
    /**
    * Exit with specific status for debugging purposes
    */
    private static void debugExecutionCheck(String flag)
    {
	// Called only in schema mode and before any SchemaManager exists, so these two names end the
	// process without touching the database.
	if (flag.equals("NovaScotiaFunPass"))
	{
	    System.exit(0);
	}
	else if (flag.equals("NovaScotiaFunFail"))
	{
	    System.exit(1);
	}
    }

    private static void parseArgs(String[] args)
    {
        int length = args.length;

        // Accepts only 2 or 3 arguments: a timeout plus -infraoidcheck, or a timeout plus
        // -schemacheck and a schema name.
        if ((length <= 1) || (length >= 4))
	{
            System.out.println("Illegal number of arguments");
            printUsage();
            System.exit(1);
	}
	
	try
	{
            // A negative value still parses; the deadline is then already past, so exactly one
            // check runs.
            timeout = Integer.parseInt(args[0]);
	}
	catch (NumberFormatException nfE)
	{
            System.out.println("Illegal timeout value: " + args[0]);
            printUsage();
            System.exit(1);
	}
	
	// The flag must match the argument count, so -schemacheck with no name is rejected here.
	if (length == 2)
	{
	    if (args[1].equals(checkOIDFlag))
	    {
		checkOID = true;
	    }
	    else
	    {
		System.out.println("Illegal argument:  " + args[1]);
		printUsage();
		System.exit(1);
	    }
	}
	else if (length == 3)
	{
	    if (args[1].equals(checkSchemaFlag))
	    {
		checkOID = false;
		bSchemaName = args[2];
	    }
	    else
	    {
		System.out.println("Illegal argument:  " + args[1]);
		printUsage();
		System.exit(1);
	    }
	}        

        oracle_home=System.getProperty("oracle.oraclehome");
	if (oracle_home == null)
	{
            System.out.println("oracle.oraclehome must be defined when invoking repositorycheck");
            printUsage();
            System.exit(1);
	}
    }
	
    public static void main(String[] args) 
    {
        parseArgs(args);
	
	// used for debugging:
	if (!checkOID)
	    debugExecutionCheck(bSchemaName);

        // test connection
	try
	{
	    // create Schema Manager
	    ias_schemaMgr = new SchemaManager(oracle_home);
	    if (ias_schemaMgr == null)
	    {
		System.exit(1);
	    }
            // Nothing to wait for when infrastructure is unused, so this counts as success.
            if (ias_schemaMgr.getUseInfrastructure() == false)
            {
                System.exit(0);
            }

	    boolean ready = false;
            // For example, timeout 30 at time T gives a deadline of T+30000 ms.
            timeout = System.currentTimeMillis() + (timeout * 1000);
            while (!ready)
            {
		if (checkOID)
		{
		    ready = ias_schemaMgr.getOIDRunning();
		}
		else
		{
		    ready = checkDB(bSchemaName);
		}
                if (!ready)
                {
                    // check the timeout value
                    if (timeout < System.currentTimeMillis())                         
                    {
                        break;
                    }
                    // repeat test after 1 second
                    Thread.sleep(1000);
                }
            }
	    
            if (ready)
            {
                System.exit(0);
            }
            else
            {
                System.exit(1);
            }    
	}
	catch (Throwable th)
	{
	    th.printStackTrace();
	    System.exit(1);
	}
    }

    /**
     * A SchemaException propagates to main, which exits with 1 without retrying; null settings or a
     * refused login give a retryable false.
     */
    static boolean checkDB(String schemaName)
	throws java.sql.SQLException, SchemaException
    {
	boolean ok = false;
	Connection conn = null;
	String dbConnect = ias_schemaMgr.getDBConnect(schemaName, 1);
	if (dbConnect == null) return ok;
        String dbPassword = ias_schemaMgr.getDBPassword(schemaName);
	if (dbPassword == null) return ok;
        String schema = ias_schemaMgr.getSchema(schemaName);
	// Falls back to the base schema name as the login user.
	if (schema == null) schema = schemaName;
        // dbConnect is appended unchanged after the @.
        String url = "jdbc:oracle:thin:@"+dbConnect;

	// Connect to the database
        DriverManager.registerDriver (new OracleDriver());
	try
	{
	    // A refused login means "not ready yet", so main retries.
	    conn = DriverManager.getConnection (url, schema, dbPassword);
	}
	catch (java.sql.SQLException sqlE)
	{
	    return ok;
	}
	
	if (conn != null)
	{
	    // Opening the connection is the whole test; it is closed at once.
	    conn.close();
	    ok = true;
	}
	return ok;
    }
}
