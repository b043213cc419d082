/*
 * Runs repositorycheck in a separate JVM and checks its exit code together with its merged stdout
 * and stderr, writing the settings file into a temporary home for each test. The cases cover
 * argument errors, two fixed schema names that exit before any repository work, an LDAP probe
 * against an in-memory UnboundID server, a missing or disabled settings file, a schema check that
 * waits for settings written a second after it starts, and database logins with a right and a
 * wrong password. The login cases depend on a PostgreSQL server at localhost:5432, the address the
 * settings hand to the stub driver.
 */
package oracle.ias.opmn.dependency;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class repositorycheckTest
{
    final static String ON = "InfrastructureUse=true\n";
    /**
     * Turns infrastructure on and leaves the password value open, so each test appends the
     * password it needs.
     */
    final static String REPO = ON + "REPO.host=localhost\nREPO.port=5432\nREPO.sid=postgres\nREPO.password=";

    @TempDir
    Path home;

    /** Exit code, space, output */
    static String run(Path oracle_home, String... args) throws Exception
    {
        // The child JVM reuses this test's classpath, so it finds the program, the stub driver and
        // the test libraries.
        List<String> cmd = new ArrayList<>(List.of("java", "-cp", System.getProperty("java.class.path")));
        if (oracle_home != null)
        {
            // Leaving this out lets usageErrors check the message for an undefined home.
            cmd.add("-Doracle.oraclehome=" + oracle_home);
        }
        cmd.add("oracle.ias.opmn.dependency.repositorycheck");
        cmd.addAll(List.of(args));
        // stderr is merged into stdout so error messages show in the returned text, and the output
        // is read to the end before waitFor so a full pipe cannot block the child.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        // A clean exit with no output gives "0 ".
        return p.waitFor() + " " + out;
    }

    Path settings(String props) throws Exception
    {
        // Creates home/config if needed and replaces ias.properties, the file SchemaManager reads.
        return Files.writeString(Files.createDirectories(home.resolve("config")).resolve("ias.properties"), props);
    }

    @Test
    void usageErrors() throws Exception
    {
        assertTrue(run(home, "30").startsWith("1 Illegal number of arguments\nUsage: "));
        assertTrue(run(home, "x", "-infraoidcheck").startsWith("1 Illegal timeout value: x\nUsage: "));
        assertTrue(run(home, "30", "-foo").startsWith("1 Illegal argument:  -foo\nUsage: "));
        assertTrue(run(null, "30", "-infraoidcheck").startsWith("1 oracle.oraclehome must be defined"));
    }

    @Test
    void debugNamesExitBeforeRepositoryWork() throws Exception
    {
        assertEquals("0 ", run(home, "30", "-schemacheck", "NovaScotiaFunPass"));
        assertEquals("1 ", run(home, "30", "-schemacheck", "NovaScotiaFunFail"));
    }

    @Test
    void infraOidCheck() throws Exception
    {
        InMemoryDirectoryServer ds = new InMemoryDirectoryServer("o=ias");
        ds.startListening();
        settings(ON + "OIDhost=localhost\nOIDport=" + ds.getListenPort());
        assertEquals("0 ", run(home, "5", "-infraoidcheck"));
        ds.shutDown(true);
        // After shutdown the same port no longer answers, so the check exits 1.
        assertEquals("1 ", run(home, "0", "-infraoidcheck"));
    }

    @Test
    void settingsFile() throws Exception
    {
        // No settings file has been written yet, so the read fails and the "Cannot read" message
        // appears with exit code 1.
        assertTrue(run(home, "30", "-infraoidcheck").matches("(?s)1 .*Cannot read .*"));
        settings("InfrastructureUse=false");
        assertEquals("0 ", run(home, "0", "-infraoidcheck"));
    }

    @Test
    void schemaCheckWaitsForSettings() throws Exception
    {
        settings(ON);
        // The REPO keys arrive only a second after the run starts, so the 10-second timeout has to
        // cover that wait for exit code 0.
        Executors.newSingleThreadScheduledExecutor().schedule(() -> settings(REPO + "repo\nREPO.schema=repo"),
            1, TimeUnit.SECONDS);
        assertEquals("0 ", run(home, "10", "-schemacheck", "REPO"));
    }

    @Test
    void schemaCheckLogin() throws Exception
    {
        // Properties keys are case-sensitive, so the base argument has to match the case of the
        // key prefix.
        settings(REPO.replace("REPO", "repo") + "repo");
        assertEquals("0 ", run(home, "0", "-schemacheck", "repo"));
        settings(REPO + "wrong");
        assertEquals("1 ", run(home, "0", "-schemacheck", "REPO"));
    }
}
