package ca.selmetor.iit.cherryc.Common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

import ca.selmetor.iit.cherryc.JobTestBase;
import ca.selmetor.iit.cherryc.Common.Collections.Counter;
import ca.selmetor.iit.cherryc.Common.IO.ConfigUtil;
import ca.selmetor.iit.cherryc.Common.IO.FileEnum;
import ca.selmetor.iit.cherryc.Common.IO.ItWriter;
import ca.selmetor.iit.cherryc.Common.Parser.Tree.Tree;

public class CollectionsIOTest extends JobTestBase
{
	static List<String> lines(FileEnum fe)
	{
		List<String> ls = new ArrayList<>();
		for (String s : fe)
			ls.add(s);
		return ls;
	}

	@Test
	public void fileEnumReadsGzipUnderAnyNameAndCapsLines() throws Exception
	{
		File f = m_tmp.newFile("lattice");
		try (Writer w = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(f)), "UTF8"))
		{
			w.write("a\nb\r\nc\n");
		}
		assertEquals(Arrays.asList("a", "b", "c"), lines(new FileEnum(f.getPath(), "UTF8")));
		assertEquals(Arrays.asList("a", "b"), lines(new FileEnum(f.getPath(), "", 2)));
		assertEquals("a", FileEnum.firstLine(f.getPath()));
		File fEmpty = m_tmp.newFile("empty");
		assertEquals(null, FileEnum.firstLine(fEmpty.getPath()));
	}

	@Test
	public void counterDropsZeroKeysPrunesAndPrintsReadably() throws Exception
	{
		Counter<String> c = new Counter<>();
		c.increment("a", 3);
		c.increment("b");
		c.increment("c", 2);
		c.decrement("b");
		assertFalse(c.keySet().contains("b"));
		assertEquals(5, c.total());

		// The vocabulary file CountVocab writes and MorphAnnotate reads back.
		File f = m_tmp.newFile("voc");
		ItWriter.write(Arrays.asList(c.prettyPrint().trim().split("\n")), f.getPath());
		Map<String, Integer> read = new HashMap<>();
		for (String sLine : new FileEnum(f.getPath()))
		{
			String[] tok = sLine.split("\t");
			read.put(tok[0], Integer.parseInt(tok[1]));
		}
		assertEquals(Map.of("a", 3, "c", 2), read);

		assertEquals(1, c.pruneToTopK(1));
		assertEquals(3, c.count("a"));
		assertEquals(0, c.count("c"));
	}

	@Test
	public void configRoundTripAndRequiredKey() throws Exception
	{
		ConfigUtil conf = new ConfigUtil();
		conf.addLine("decodeCmd", "canoe -f a=b");
		conf.addLine("R", "100.0");
		File f = m_tmp.newFile("conf");
		conf.saveToFile(f.getPath());

		ConfigUtil back = ConfigUtil.LoadFromFile(new FileEnum(f.getPath()));
		assertEquals("canoe -f a=b", back.getString("decodeCmd", null, true));
		assertEquals(Arrays.asList("R"), new ArrayList<>(back.getUnused()));
		assertEquals(100.0, back.getDouble("R", -1, true), 0);
		assertEquals(7, back.getInt("maxgram", 7));
		assertTrue(back.getUnused().isEmpty());
		try
		{
			back.getString("matches", "", true);
			assertTrue("missing required key must throw", false);
		}
		catch (IllegalArgumentException e)
		{
		}
	}

	@Test
	public void nonTerminalPrintsBackToTheSameTree()
	{
		String sTree = "(S (NP (DT the) (NN dog)) (VP (VBZ barks)))";
		Tree t = new Tree(sTree);
		assertEquals(sTree, t.toString());
		assertEquals(sTree, new Tree(t.toString()).toString());
	}
}
