/*
 * Stand-in JDBC driver: hands jdbc:oracle:thin:@host:port:sid on to jdbc:postgresql://host:port/sid
 */
package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleDriver implements Driver
{
    final static String prefix = "jdbc:oracle:thin:@";

    public Connection connect(String url, Properties info) throws SQLException
    {
        if (!acceptsURL(url))
        {
            return null;
        }
        String[] hps = url.substring(prefix.length()).split(":");
        return DriverManager.getConnection("jdbc:postgresql://" + hps[0] + ":" + hps[1] + "/" + hps[2], info);
    }

    public boolean acceptsURL(String url)
    {
        // Only the thin prefix is recognised here, whereas Oracle's driver also accepts other
        // subprotocols such as jdbc:oracle:oci.
        return url.startsWith(prefix);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
    {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion()
    {
        return 1;
    }

    public int getMinorVersion()
    {
        return 0;
    }

    public boolean jdbcCompliant()
    {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException();
    }
}
