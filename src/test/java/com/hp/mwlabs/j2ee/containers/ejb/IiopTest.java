/*
 * Starts the sample application once with its ORB on PORT, then runs IiopClient for each job as a
 * child process using this JVM's java binary and class path. The child's output goes to a file in
 * the temporary folder. Each test checks that the child ended within a minute with exit code 0 and
 * printed the expected lines.
 */
package com.hp.mwlabs.j2ee.containers.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The sample application served over IIOP from the shipped configuration, its ORB on a port unlikely
 * to be taken, and called by a client in another JVM (<code>IiopClient</code>).
 */
public class IiopTest {
  private static final int PORT = 13791;

  @ClassRule
  public static TemporaryFolder m_dir = new TemporaryFolder();

  private static SampleApplication m_app;

  @BeforeClass
  public static void deploy() throws Exception {
    // PORT goes to the server's ORB and is the same port given to each client.
    m_app = new SampleApplication(m_dir.getRoot(), PORT);
    m_app.createTables();
    assertTrue(m_app.deploy());
  }

  @AfterClass
  public static void stopServer() {
    m_app.m_kernel.stop();
  }

  /** @return what the client printed */
  private static String client(String job) throws Exception {
    File output = new File(m_dir.getRoot(), job + ".out");
    // Standard error is merged into the output file, so a failing client's stack trace shows in
    // the assertion message.
    Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"), IiopClient.class.getName(), String.valueOf(PORT), job)
        .redirectErrorStream(true).redirectOutput(output).start();
    try {
      assertTrue("the client did not end", process.waitFor(60, TimeUnit.SECONDS));
    } finally {
      // In finally, destroyForcibly kills a client that hung so it does not outlive the test; it
      // has no effect on a process that already ended.
      process.destroyForcibly();
    }
    String printed = Files.readString(output.toPath());
    // The printed text is the assertion message, so a nonzero exit shows what the client wrote.
    assertEquals(printed, 0, process.exitValue());
    return printed;
  }

  @Test
  public void statelessBeanIsFoundAndCalled() throws Exception {
    String printed = client("stateless");
    assertTrue(printed, printed.contains("Hello, Ann 6"));
  }

  @Test
  public void statefulBeanKeepsItsStateUntilRemoved() throws Exception {
    String printed = client("stateful");
    // 10 + 5 + 1 = 16, then "removed" once the call on the removed counter throws.
    assertTrue(printed, printed.contains("16\nremoved"));
  }

  @Test
  public void entityBeanIsCreatedFoundCalledAndRemoved() throws Exception {
    String printed = client("entity");
    // The prices come in finder order, 15 and then 20, followed by both removal messages.
    assertTrue(printed, printed.contains("15\n20\nremoved\nno such product"));
  }

  @Test
  public void handleReadBackGivesTheSameBean() throws Exception {
    String printed = client("handle");
    // The counter reached through the read-back handle continues from 15, so add(1) prints 16.
    assertTrue(printed, printed.contains("16"));
  }
}
