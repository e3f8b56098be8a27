package ca.selmetor.iit.cherryc.Common.IO;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

/**
 * The lines of a file, without line terminators, in file order; next() gives null past the end.
 * Each iterator opens the file again; a gzipped file is read through, whatever its name.
 */
public class FileEnum implements Iterable<String>
//***********************************************
{
	String m_sFile;
	String m_sCharset;
	int m_iMaxLines;

	public FileEnum(String sFile)
	{
		this(sFile, "");
	}

	/**
	 * @param sCharset the charset's name; "" means the platform default
	 */
	public FileEnum(String sFile, String sCharset)
	{
		// Integer.MAX_VALUE serves as no line limit.
		this(sFile, sCharset, Integer.MAX_VALUE);
	}

	/**
	 * Yields at most iMaxLines lines.
	 */
	public FileEnum(String sFile, String sCharset, int iMaxLines)
	{
		m_sFile = sFile;
		m_sCharset = sCharset;
		m_iMaxLines = iMaxLines;
	}

	/**
	 * @return the file's first line, or null if the file is empty
	 */
	public static String firstLine(String sFile)
	{
		// The limit of 1 makes the reader close right after the first line.
		Iterator<String> it = new FileEnum(sFile, "", 1).iterator();
		return it.hasNext() ? it.next() : null;
	}

	static BufferedReader open(String sFile, String sCharset) throws IOException
	{
		InputStream in = new BufferedInputStream(new FileInputStream(sFile));
		// mark(2) lets the first two bytes be peeked and then reset, so a plain file is read from
		// its start.
		in.mark(2);
		// An empty or one-byte file reads -1 here, so it is never taken as gzip.
		int b1 = in.read(), b2 = in.read();
		in.reset();
		// These are the gzip header's first two bytes.
		if (b1 == 0x1f && b2 == 0x8b)
			in = new GZIPInputStream(in);
		Charset cs = sCharset.isEmpty() ? Charset.defaultCharset() : Charset.forName(sCharset);
		return new BufferedReader(new InputStreamReader(in, cs));
	}

	@Override
	public Iterator<String> iterator()
	{
		try
		{
			// The file is opened each time iterator() is called, not at construction. A missing
			// file throws UncheckedIOException here.
			final BufferedReader br = open(m_sFile, m_sCharset);
			return new Iterator<String>()
			{
				String m_sNext = null;
				int m_iRead = 0;
				boolean m_bDone = false;

				@Override
				public boolean hasNext()
				{
					// The buffered line keeps repeated hasNext() calls from skipping lines.
					if (m_sNext != null)
						return true;
					if (m_bDone)
						return false;
					try
					{
						// Once the limit is reached, readLine is not called. m_sNext stays null
						// and the iterator ends.
						if (m_iRead < m_iMaxLines)
							m_sNext = br.readLine();
						if (m_sNext == null)
						{
							m_bDone = true;
							br.close();
							return false;
						}
						++m_iRead;
						// The reader closes as soon as the limit is hit, so a caller that stops
						// there leaves nothing open.
						if (m_iRead >= m_iMaxLines)
							br.close();
						return true;
					}
					catch (IOException e)
					{
						throw new UncheckedIOException(e);
					}
				}

				/**
				 * @return the next line, or null past the end (callers test for null)
				 */
				@Override
				public String next()
				{
					if (!hasNext())
						return null;
					String s = m_sNext;
					m_sNext = null;
					return s;
				}
			};
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}
}
