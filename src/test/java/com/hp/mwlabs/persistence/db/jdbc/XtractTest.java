/*
 * Runs the Xtract main class in a separate JVM, using this JVM's java executable and class path,
 * with a fresh temporary folder as its working directory, and checks what it prints. The first
 * test writes test.xml there and asks first for an element by path, then for an attribute under a
 * named root. The second leaves the folder empty and expects a load error.
 */
package com.hp.mwlabs.persistence.db.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Xtract command line, run as its users run it: in a directory holding test.xml.
 */
public class XtractTest {
  @Rule
  public TemporaryFolder m_dir = new TemporaryFolder();

  private String run(String... args) throws Exception {
    // Four leading slots hold the java binary, -cp, the class path and the main class, and the
    // caller's arguments follow them, so run("a", "b") builds a six-element command.
    String[] command = new String[args.length + 4];
    command[0] = System.getProperty("java.home") + "/bin/java";
    command[1] = "-cp";
    command[2] = System.getProperty("java.class.path");
    command[3] = Xtract.class.getName();
    System.arraycopy(args, 0, command, 4, args.length);
    // Merging stderr into stdout lets the single read below capture the error line that the
    // missing-file test compares.
    Process process = new ProcessBuilder(command).directory(m_dir.getRoot()).redirectErrorStream(true).start();
    // All output is read before waitFor, and a nonzero exit code fails the test even when the
    // expected text was printed.
    String output = new String(process.getInputStream().readAllBytes());
    assertEquals(0, process.waitFor());
    return output;
  }

  @Test
  public void printsTheNodeAtAPathInTestXml() throws Exception {
    Files.writeString(new File(m_dir.getRoot(), "test.xml").toPath(),
        "<order id='7'><item sku='a'/><item sku='b'><qty>2</qty></item></order>");

    String output = run("order/item[1]/qty");
    assertTrue(output, output.contains("Got node [qty: null], name = qty"));

    // item[1] selects the second item, the one with sku "b", so indices here count from zero.
    output = run("item[1].sku", "order");
    assertTrue(output, output.contains("Root node [order: null], name = order"));
    assertTrue(output, output.contains("Got node sku=\"b\", name = sku"));
  }

  @Test
  public void reportsAMissingFile() throws Exception {
    assertEquals("ERROR: Couldn't load: test.xml", run("order").trim());
  }
}
