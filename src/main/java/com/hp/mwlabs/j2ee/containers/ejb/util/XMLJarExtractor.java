package com.hp.mwlabs.j2ee.containers.ejb.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * This is a utility class that can be used to extract an XML file from a
 * Jar file.
 */
public class XMLJarExtractor {
    protected File m_jar = null;
    
    public XMLJarExtractor(File jarFile) {
	m_jar = jarFile;
    }

    /**
     * This method will return the XML located at the entry specified by
     * resourceName as a string; null if the entry is missing, empty or
     * could not be read completely.
     */
    public String loadXmlFromJar(String resourceName) {
	StringBuffer buffer = new StringBuffer();
	ZipFile zip = null;
	InputStream stream = null;
	
	try {
	    zip = new ZipFile(m_jar);
	    ZipEntry ze = zip.getEntry(resourceName);
	    if (ze != null) {
		stream = zip.getInputStream(ze);
		byte[] data = new byte[4096];
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int count=0;
		long total=0;
		// All bytes read are decoded together with the platform default charset.
		while ((count = stream.read(data)) > 0) {
		    total += count;
		    bytes.write(data,
				0,
				count);
		}
		buffer.append(new String(bytes.toByteArray()));
		// A byte count that differs from the declared entry size empties the buffer, so null is
		// returned. An unknown declared size of -1 also fails this check.
		if (total != ze.getSize()) {
		    // If we read through the whole data stream without getting
		    // the declared bytes notify the caller that we could not
		    // load the file.
		    buffer.setLength(0);
		}
	    }
	}
	catch (Exception ioe) {
	    buffer.setLength(0);
	}
	finally {
	    // stream or zip is still null when the entry is absent or opening fails. The close call
	    // then throws, and that exception is swallowed.
	    try { stream.close(); }
	    catch (Exception e) {}
	    try { zip.close(); }
	    catch (Exception e) {}
	}

	// Whitespace-only content counts as empty and yields null.
	return (buffer.toString().trim().length() == 0) ? null : buffer.toString();
    }
}
