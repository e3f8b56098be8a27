/*
 * Checks that FileEnum reads gzip content from a file with no .gz suffix and yields its lines
 * without terminators, treating \r\n like \n.
 */
package ca.selmetor.iit.cherryc.Common;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

import ca.selmetor.iit.cherryc.JobTestBase;
import ca.selmetor.iit.cherryc.Common.IO.FileEnum;

public class CollectionsIOTest extends JobTestBase
{
	@Test
	public void fileEnumReadsGzipUnderAnyName() throws Exception
	{
		File f = m_tmp.newFile("lattice");
		try (Writer w = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(f)), "UTF8"))
		{
			// The mixed \n and \r\n endings must both be stripped, leaving no trailing \r on "b".
			w.write("a\nb\r\nc\n");
		}
		List<String> ls = new ArrayList<>();
		for (String s : new FileEnum(f.getPath(), "UTF8"))
			ls.add(s);
		assertEquals(Arrays.asList("a", "b", "c"), ls);
	}
}
