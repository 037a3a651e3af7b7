/*
 * Holds one process-wide temporary-directory path, defaulting to java.io.tmpdir, which any caller
 * may replace.
 */
package com.hp.mwlabs.j2ee.containers.ejb;

public class ConfigurationRepository
{
    private static String m_tempDir = System.getProperty("java.io.tmpdir");


    public static void setTempDirectory(String tmpDir)
    {
        m_tempDir = tmpDir;
    }


    public static String getTempDirectory()
    {
        return m_tempDir;
    }
}
