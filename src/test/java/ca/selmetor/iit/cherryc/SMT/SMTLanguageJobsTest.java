/*
 * Runs each language job of the SMT program on tiny inputs written into the test's folder, then
 * checks what the job writes, read back through lines, or what it prints, captured by out. The
 * tagger test chains its jobs: the MST file from ConvertGeorgeToMST feeds SplitMST and the
 * training set, and TestFrPosTagger's model, saved as model.obj, is read back by TagNewText, so
 * these steps must run in order. DICT supplies the readings that MorphAnnotate, MorphTokenize and
 * MorphAlignEdits share.
 */
package ca.selmetor.iit.cherryc.SMT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import ca.selmetor.iit.cherryc.JobTestBase;

/**
 * The language jobs of the SMT program: the French POS tagger, morphology, post-edit analysis,
 * corpus utilities and ITG analysis of decoder traces, each on a few lines of toy data.
 */
public class SMTLanguageJobsTest extends JobTestBase
{
	/** A toy morphological dictionary: "est" and "suis" are ambiguous between two lemmas. */
	static final String DICT = "(chats\tNoun plur(chat\tn1 Noun masc))\n"
			+ "(chat\tNoun sing(chat\tn1 Noun masc))\n"
			+ "(est\tVerb pres p3 sing(être\tv1 Verb))\n"
			+ "(est\tNoun sing(est\tn2 Noun masc))\n"
			+ "(pomme de terre\tNoun sing(pomme de terre\tn3 Noun femi))\n"
			+ "(suis\tVerb pres p1 sing(être\tv1 Verb))\n"
			+ "(suis\tVerb pres p1 sing(suivre\tv2 Verb))\n";

	List<String> lines(String sName) throws Exception
	{
		// Reads the file as UTF-8 so that accented lemmas such as être compare exactly against the
		// expected strings.
		return Files.readAllLines(new File(path(sName)).toPath(), StandardCharsets.UTF_8);
	}

	@Test
	public void frenchPosTagger() throws Exception
	{
		// In this format, <sent> opens a sentence, followed by one word and tag per line.
		String sGeorge = f("george", "<sent>\nLe\tDET\nchat\tNC\ndort\tV\n<sent>\nLe\tDET\nchien\tNC\nmange\tV\n"
				+ "<sent>\nLa\tDET\nmaison\tNC\nest\tV\ngrande\tADJ\n");
		out(() -> Commands.ConvertGeorgeToMST(sGeorge, path("one.mst"), true));
		// Words are lowercased, and each sentence becomes a words line, a tags line and a blank
		// line.
		assertEquals(Arrays.asList("le\tchat\tdort", "DET\tNC\tV", ""), lines("one.mst").subList(0, 3));
		out(() -> Commands.SplitMST(path("one.mst"), path("in"), path("tags")));
		assertEquals(Arrays.asList("le chat dort", "le chien mange", "la maison est grande"), lines("in"));
		assertEquals("DET NC V ADJ", lines("tags").get(2));
		out(() -> Commands.CountVocab(path("in"), path("voc")));
		// "le" appears in the first two sentences; "la" is counted separately.
		assertTrue(lines("voc").toString(), lines("voc").contains("le\t2"));

		// Three copies of the data, the first of three folds held out and tagged.
		String sMst = read(path("one.mst"));
		String sTrain = f("train.mst", sMst + sMst + sMst);
		String sDict = f("dict", "chat\tx\tNC\nmaison\tx\tNC\n");
		out(() -> Commands.TestFrPosTagger(sTrain, sDict, path("model"), path("debug.html"), 2, 3, "PA", 0, 3));
		assertTrue(m_sErr, m_sErr.contains("Fold 0: Test accuracy is 1.0000"));
		assertTrue(lines("debug.html").get(0).startsWith("<meta"));

		String sNew = f("new", "le chien dort\nla maison est grande\n");
		out(() -> Commands.TagNewText(path("model.obj"), sNew, path("tagged")));
		assertEquals(Arrays.asList("DET NC V", "DET NC V ADJ"), lines("tagged"));
		String sGold = f("gold", "DET NC NC\nDET NC V ADJ\n");
		// Only "dort" differs (V against NC), so 6 of 7 tags match, giving 85.71.
		assertEquals("85.71\n", out(() -> Commands.EvalTags(sGold, path("tagged"))));
	}

	@Test
	public void morphology() throws Exception
	{
		String sDict = f("dict", DICT);
		String sVoc = f("voc", "être\t10\nsuivre\t3\n");
		String sText = f("text", "les chats est ( pomme de terre )\nje suis\n");
		String sTags = f("tags", "Dete Noun Verb Punc Noun Punc\nPron Verb\n");
		// Mode L replaces each word by its lemma: "est", tagged Verb, takes être over the noun
		// lemma est, and "les", absent from DICT, stays as it is.
		out(() -> Commands.MorphAnnotate(sDict, sVoc, sText, sTags, "L", path("lemmas")));
		// "suis" is a verb of both lemmas; the more frequent one wins
		assertEquals(Arrays.asList("les chat être ( pomme de terre )", "je être"), lines("lemmas"));
		// The ambiguous "suis" is logged under its lemma pair (être, suivre) with count 1.
		assertTrue(m_sErr, m_sErr.contains("(être, suivre)\t1"));
		out(() -> Commands.MorphAnnotate(sDict, sVoc, sText, sTags, "A", path("both")));
		// Mode A writes word||lemma, with the multiword entry joined by underscores.
		assertEquals("les||les chats||chat est||être (||( pomme_de_terre||pomme_de_terre )||)", lines("both").get(0));
		out(() -> Commands.MorphTokenize(sDict, sText, path("tok")));
		// Brackets become -LRB- and -RRB- and the multiword entry becomes one token, with no
		// lemmatising.
		assertEquals(Arrays.asList("les chats est -LRB- pomme_de_terre -RRB-", "je suis"), lines("tok"));
	}

	@Test
	public void postEditAnalysis() throws Exception
	{
		String sTsv = f("pe.tsv", "1\tnews\tEN\ta.rta\ta.nrc\tthe cat\tle chat\tle chat\n"
				+ "2\tnews\tFR\tb.rta\tb.nrc\tle chien\tthe dog\tthe hound\n");
		out(() -> Commands.ProcessPostEdits(sTsv));
		// Only the row whose third field is EN counts as into French.
		assertTrue(m_sErr, m_sErr.contains("2 total entries, with 1 into French."));

		String sOrig = f("orig", "le chat est noir\nil pleut beaucoup\n");
		String sRev = f("rev", "le chat noir est\nil pleut fort aujourd hui\n");
		out(() -> Commands.PrintEdits(sOrig, sRev, path("edits")));
		List<String> lsEdits = new ArrayList<String>();
		for (String s : lines("edits")) {
			if (s.startsWith("###")) {
				lsEdits.add(s);
			}
		}
		// Only the spans between the shared start and end are written: "est noir" against "noir
		// est", and "beaucoup" against "fort aujourd hui".
		assertEquals(Arrays.asList("### est noir ||| noir est", "### beaucoup ||| fort aujourd hui"), lsEdits);

		String sDict = f("dict", DICT);
		String sO2 = f("o2", "les chats est noir\n");
		String sR2 = f("r2", "le chat est noir\n");
		out(() -> Commands.MorphAlignEdits(sO2, sR2, sDict, path("mae")));
		// "chats" and "chat" share a lemma; "les" and "le" are a plain substitution
		assertEquals(Arrays.asList("0", "<span style=\"color:red\">les</span> <span style=\"color:blue\">chats</span> est noir ",
				"", "<span style=\"color:red\">le</span> <span style=\"color:blue\">chat</span> est noir ", ""), lines("mae"));

		// Each block is a sentence index, the original, an x line, the revision and another x
		// line; sentence 0 is edited and sentence 1 is not.
		String sVis = f("vis", "0\n<b>le chat est noir</b>\nx\n<b>le chat noir est</b>\nx\n1\nil pleut\nx\nil pleut\nx\n");
		String sSrcPara = f("srcpara", "the cat is black. it rains.\n");
		String sTgtPara = f("tgtpara", "le chat est noir. il pleut.\n");
		out(() -> Commands.AugVisWSrc(sVis, sSrcPara, sTgtPara, path("aug")));
		// only the edited sentence gets a file, headed by a byte order mark and its source paragraph
		assertTrue(new File(path("aug.1.txt")).exists() && !new File(path("aug.2.txt")).exists());
		// Sentence 0 goes to aug.1.txt, so the files are numbered from one.
		assertEquals(Arrays.asList("\uFEFFthe cat is black. it rains.", "", "<b>le chat est noir</b>", "x",
				"<b>le chat noir est</b>", "x"), lines("aug.1.txt"));

		// The tag after || pairs words across reference and target: "the" and "a" share tag a,
		// "sat" and "sits" share c, and each pair shares a colour.
		String sRef = f("ref", "the||a cat||b sat||c\nhello||x\n");
		String sTgt = f("tgt", "a||a cat||b sits||c\nhi||y\n");
		String sSrc = f("src", "le chat assis\nbonjour\n");
		String sHtml = out(() -> Commands.VisualizeOracle(sRef, sTgt, sSrc));
		// identical words stay white, and the second line has no link at all
		assertTrue(sHtml, sHtml.contains("<td bgcolor=\"yellow\"> the <td bgcolor=\"white\"> cat <td bgcolor=\"cyan\"> sat"));
		assertTrue(sHtml, sHtml.contains("<td bgcolor=\"yellow\"> a <td bgcolor=\"white\"> cat <td bgcolor=\"cyan\"> sits"));
		assertTrue(sHtml, !sHtml.contains("hello"));
	}

	@Test
	public void corpusUtilities() throws Exception
	{
		String sPlain = f("plain", "hello world\nbye\n");
		// Segments are numbered from 0 in input order.
		assertEquals("<seg id=\"0\">hello world</seg>\n<seg id=\"1\">bye</seg>\n",
				out(() -> Commands.SgmlWrapPlainText(sPlain)));

		String sEnSrc = f("ensrc", "1\tcat\n2\tdog\n3\tthe\n");
		String sFrSrc = f("frsrc", "1\tchat\n2\tchien\n3\tle\n");
		String sEnTgt = f("entgt", "Cat\nthe\n");
		String sFrTgt = f("frtgt", "chat\nle\nchien\n");
		String sEnFr = f("enfr", "1 1 0.9\n3 3 0.8\n2 1 0.0001\n0 3 0.1\n");
		String sFrEn = f("fren", "1 1 0.7\n3 3 0.6\n1 2 0.2\n");
		// Rows in enfr are French id, English id and probability, and fren rows are the reverse;
		// id 0 is <NULL>, so 0 3 0.1 gives "the <NULL> 0.100", and a missing direction prints
		// 0.000.
		out(() -> Commands.FilterModel1(sEnTgt, sFrTgt, sEnSrc, sFrSrc, sEnFr, sFrEn, path("m1")));
		List<String> lsM1 = lines("m1");
		// The lines are sorted first, so their order is not checked.
		Collections.sort(lsM1);
		assertEquals(Arrays.asList("cat chat 0.900 0.700", "cat chien 0.000 0.200", "the <NULL> 0.100 0.000",
				"the le 0.800 0.600"), lsM1);

		String sClusters = f("clusters", "cat\t12\ndog\t13\nThe\t1\nthe\t2\n");
		out(() -> Commands.FilterClusters(sEnTgt, sClusters, path("cl")));
		// Target words are lowercased, so "cat" matches "Cat", while "The" does not match the
		// lowercased "the".
		assertEquals(Arrays.asList("cat\t12", "the\t2"), lines("cl"));

		String sF1 = f("f1", "a b c\na b\na\n");
		String sF2 = f("f2", "a b c d e\na\na\n");
		// Line by line the lengths are 3 against 5 words, 2 against 1, and 1 against 1, so one in
		// three each way; only the first pair is written to o1 and o2.
		assertEquals("First longer than second: 33.33\nSecond longer than first: 33.33\n",
				out(() -> Commands.LengthAnalysis(sF1, sF2, path("o1"), path("o2"))));
		assertEquals(Arrays.asList("a b c"), lines("o1"));
		assertEquals(Arrays.asList("a b c d e"), lines("o2"));
		// Each value is a line's length in the first file over its length in the second: 5/3, 1/2
		// and 1/1.
		assertEquals("1.6667\n0.5000\n1.0000\n", out(() -> Commands.PrintRefSrcRatios(sF2, sF1)));
	}

	@Test
	public void itgAnalysisOfDecoderTraces() throws Exception
	{
		// a monotone sentence, the 2-4-1-3 permutation that needs a block of four, and a swap
		String sTrace = f("trace", "\"le chat\" a=[-1.2;0-1;M] \"est\" a=[-0.5;2-2;M] \"noir\" a=[-0.3;3-3;M]\n"
				+ "\"b\" a=[-1;1-1;M] \"d\" a=[-1;3-3;M] \"a\" a=[-1;0-0;M] \"c\" a=[-1;2-2;M]\n"
				+ "\"y\" a=[-1;1-1;M] \"x\" a=[-1;0-0;M]\n");
		// Each line pairs a largest block size with a sentence count: two sentences reduce with
		// blocks of two, and the 2-4-1-3 one needs four.
		assertEquals("2\t2\n4\t1\n1 & 1 & 0 & 0 & 0 & 0\n",
				out(() -> Commands.CountItgTraces(sTrace, false, path("itg"))));
		List<String> lsLog = lines("itg");
		assertTrue(lsLog.toString(), lsLog.contains("Max 4"));
		assertTrue(lsLog.get(lsLog.indexOf("Sent 2") + 5).startsWith("Reduced 4"));
		// with blocks of at most two the permutation jams
		assertEquals("2\t2\n0\t1\n0 & 0 & 0 & 0 & 0 & 0\n",
				out(() -> Commands.CountItgTraces(sTrace, true, path("itg2"))));
		// The jammed sentence is counted under block size 0 in the table above.
		assertTrue(lines("itg2").contains("Max 0 jammed"));
	}
}
