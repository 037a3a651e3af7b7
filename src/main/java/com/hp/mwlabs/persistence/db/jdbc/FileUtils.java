package com.hp.mwlabs.persistence.db.jdbc;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;

/////////////////////////////////////////////////////////////////////////////////////////

/**
 *
 * A Class with common File access utility methods
 *
 */
public class FileUtils {

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // F I L E    I / O    M E T H O D S
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Reads a text file and returns the contents as a String
     *
     * @param dirName Directory where the file resides
     * @param fileName name of the file to be read
     *
     * @return text of file
     */
    public static String ReadFileToString(
        String dirName,
        String fileName) {

        String contents = null;

        // A null or empty file name returns null, which is distinct from the "" returned for an
        // empty file.
        if (fileName != null && fileName.length() > 0) {
            File theFile = new File(fileName);
            // An absolute file name ignores dirName, since new File(null, name) resolves name on
            // its own.
            if (theFile.isAbsolute()) {
                dirName = null;
            }
            theFile = new File(dirName, fileName);

            // length() is 0 for a file that does not exist, so a missing file reads as "" rather
            // than null.
            int fileLen = (int)theFile.length();
            if (fileLen < 1) {
                // File is empty!!
                contents = "";
            } else {

                FileInputStream in = null;
                try {
                    // allocate buffer of file's exact length
                    byte[] data = new byte[fileLen];
                    int i;

                    // open the file as a file input stream
                    in = new FileInputStream(theFile);

                    // read the file, this may take multiple reads
                    int bytesRead = 0;
                    while (bytesRead < fileLen) {
                        // A single read may return fewer bytes than requested, so reading repeats
                        // until the buffer is full.
                        bytesRead += in.read(data, bytesRead, fileLen-bytesRead);
                    }

                    // copy bytes out of buffer, but skip \r (13)
                    int j = 0;
                    // Compacts the buffer in place, dropping every CR so CRLF becomes LF, and j
                    // ends as the kept length. For example, the 6 bytes "a\r\nb\r\n" become the 4
                    // bytes "a\nb\n".
                    for (i=0; i<fileLen; i++) {
                        if (data[i] != 13) {
                            data[j++] = data[i];
                        }
                    }

                    // put the data into a string object, decoding the UTF-8 that WriteStringToFile writes
                    contents = new String(data, 0, j, "UTF-8");

                    // close the input stream
                    in.close();

                } catch (Exception exc) {
                    // Any failure after the stream is opened yields null instead of partial
                    // contents.
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception exc2) {}
                        contents = null;
                    }
                }
            }
        }

        return contents;
    }

    /**
     * Reads a text file and returns the contents as a String
     *
     * @param theFile File object of text file
     *
     * @return text of file
     */
    public static String ReadFileToString(File theFile) {

        String contents = null;

        if (theFile != null) {

            // Same steps as the directory-and-name overload: a missing or empty file gives "", and
            // a read error gives null.
            int fileLen = (int)theFile.length();
            if (fileLen < 1) {
                // File is empty!!
                contents = "";
            } else {

                FileInputStream in = null;
                try {
                    // allocate buffer of file's exact length
                    byte[] data = new byte[fileLen];
                    int i;

                    // open the file as a file input stream
                    in = new FileInputStream(theFile);

                    // read the file, this may take multiple reads
                    int bytesRead = 0;
                    while (bytesRead < fileLen) {
                        bytesRead += in.read(data, bytesRead, fileLen-bytesRead);
                    }

                    // copy bytes out of buffer, but skip \r (13)
                    int j = 0;
                    for (i=0; i<fileLen; i++) {
                        if (data[i] != 13) {
                            data[j++] = data[i];
                        }
                    }

                    // put the data into a string object, decoding the UTF-8 that WriteStringToFile writes
                    contents = new String(data, 0, j, "UTF-8");

                    // close the input stream
                    in.close();

                } catch (Exception exc) {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception exc2) {}
                        contents = null;
                    }
                }
            }
        }

        return contents;
    }

    /**
     * Writes the contents of a string to a file
     *
     * @param dirName Directory where the file resides
     * @param fileName file to write
     * @param text text to save
     *
     * @throws IOException When file IO error occurs
     */
    public static void WriteStringToFile(
        String dirName, String fileName, String text)
    throws IOException {
        // Protect against overwriting read-only files...
            File f = new File(dirName, fileName);
            // An existing read-only file is rejected before anything is opened, while a missing
            // file passes and is created. The File overload repeats this check.
            if (f.exists() && ! f.canWrite()) {
                throw new IOException(
                    new StringBuffer()
                        .append(dirName)
                        .append(File.separator)
                        .append(fileName)
                        .append(
                        " is not writable!!")
                        .toString());
            }

        // And, if not... write it.
        WriteStringToFile(f, text);
    }

    /**
     * Writes the contents of a string to a file
     *
     * @param file File to save
     * @param text text to save
     *
     * @throws IOException When file IO error occurs
     */
    public static void WriteStringToFile(File file, String text)
    throws IOException {
        BufferedReader br = null;
        BufferedWriter bw = null;

        // Protect against overwriting read-only files...
        if (file.exists() && ! file.canWrite()) {
            throw new IOException(
                new StringBuffer()
                    .append(file.getAbsolutePath())
                    .append(" is not writable!!")
                    .toString());
        }

        try {
            // readLine accepts \n, \r or \r\n as line ends, and lines are rejoined with the
            // platform separator. A trailing line break is therefore dropped: "a\nb\n" is written
            // as "a", separator, "b".
            br = new BufferedReader(new StringReader(text));
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));

            int count = 0;
            // Empty text writes an empty file, because the first readLine already returns null.
            for (String line = br.readLine();
                 line != null;
                 line = br.readLine()) {
                // The separator goes only between lines, never after the last one.
                if (count > 0) {
                    bw.newLine();
                }
                bw.write(line, 0, line.length());
                count++;
            }
            // Closed here, so that a failure to write out the buffered text reaches the caller
            bw.close();

        } catch (IOException exc) {
            throw exc;
        } finally {
            try {
                br.close();
                if (bw != null) {
                    bw.close();
                }
            } catch (IOException exc) {
                try {
                    bw.close();
                } catch (IOException exc2) {}
            }
        }
    }

}
