/*
 * Opens buffered PrintWriters on files in a chosen charset and writes any iterable through them,
 * one item's toString per line. A failure to open the file surfaces as UncheckedIOException.
 */
package ca.selmetor.iit.cherryc.Common.IO;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;

/**
 * Writes items to files, one toString() a line.
 */
public class ItWriter
//*******************
{
	public static void write(Iterable<?> items, String sFile)
	{
		write(items, sFile, "");
	}

	public static void write(Iterable<?> items, String sFile, String sCharset)
	{
		PrintWriter pw = getStream(sFile, sCharset);
		for (Object o : items)
			pw.println(o);
		// Closing flushes the BufferedWriter; without it, buffered lines might never reach the
		// file.
		pw.close();
	}

	public static PrintWriter getStream(String sFile)
	{
		return getStream(sFile, "");
	}

	/**
	 * @param sCharset the charset's name; "" means the platform default
	 */
	public static PrintWriter getStream(String sFile, String sCharset)
	{
		try
		{
			Charset cs = sCharset.isEmpty() ? Charset.defaultCharset() : Charset.forName(sCharset);
			// The file is created or truncated. An unknown charset name throws from
			// Charset.forName before the file is opened.
			return new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(sFile), cs)));
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}
}
