/*
 * Reads infrastructure and repository settings from a properties file under the given home and
 * loads the file again on every getter call, so edits made while the program runs are picked up.
 * Every public getter goes through getProperties, which turns a read failure into a
 * SchemaException. getOIDRunning also probes an LDAP server over JNDI. The database getters look
 * up keys that begin with a base name the caller picks.
 */
package oracle.ias.repository;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;

import oracle.ias.repository.schema.SchemaException;

/**
 * Infrastructure settings, read at each call from <oracle_home>/config/ias.properties
 */
public class SchemaManager
{
    private String propsFile;

    public SchemaManager(String oracle_home)
    {
        propsFile = oracle_home + "/config/ias.properties";
    }

    private Properties getProperties() throws SchemaException
    {
        Properties props = new Properties();
        // Try-with-resources closes the stream even when load throws.
        try (FileInputStream in = new FileInputStream(propsFile))
        {
            props.load(in);
        }
        catch (IOException ioE)
        {
            // A missing or unreadable file ends up here, and the IOException text is carried in
            // the message.
            throw new SchemaException("Cannot read " + ioE);
        }
        return props;
    }

    public boolean getUseInfrastructure() throws SchemaException
    {
        // parseBoolean gives true only for "true", in any letter case, so a missing key (null) or
        // any other value gives false.
        return Boolean.parseBoolean(getProperties().getProperty("InfrastructureUse"));
    }

    public boolean getOIDRunning() throws SchemaException
    {
        Properties props = getProperties();
        Properties env = new Properties();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, "ldap://" + props.getProperty("OIDhost") + ":" + props.getProperty("OIDport"));
        try
        {
            // The probe opens a context and closes it at once: success means an LDAP server
            // answered on that host and port, and any NamingException reports it as not running.
            new InitialDirContext(env).close();
            return true;
        }
        catch (NamingException nE)
        {
            return false;
        }
    }

    /**
    * Format 1: host:port:sid
    */
    public String getDBConnect(String base, int format) throws SchemaException
    {
        Properties props = getProperties();
        String host = props.getProperty(base + ".host");
        String port = props.getProperty(base + ".port");
        String sid = props.getProperty(base + ".sid");
        if ((host == null) || (port == null) || (sid == null))
        {
            return null;
        }
        // With base REPO and the keys REPO.host=localhost, REPO.port=5432 and REPO.sid=postgres,
        // this returns localhost:5432:postgres.
        return host + ":" + port + ":" + sid;
    }

    public String getDBPassword(String base) throws SchemaException
    {
        return getProperties().getProperty(base + ".password");
    }

    public String getSchema(String base) throws SchemaException
    {
        return getProperties().getProperty(base + ".schema");
    }
}
