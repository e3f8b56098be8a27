/*
 * Runs DocSeg's TestDocSeg and ScoreSeg commands on a two-slide transcript. It also checks
 * DocSegmenter.Segment against a brute-force search over every way to cut a small document. Totals
 * are read back from the logged total score lines, so the tests compare how segmentations rank,
 * not fixed values.
 */
package ca.selmetor.iit.cherryc.DocSeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.selmetor.iit.cherryc.JobTestBase;
import ca.selmetor.iit.cherryc.Common.Collections.Point;
import ca.selmetor.iit.cherryc.DocSeg.Scorer.EditScorer;
import ca.selmetor.iit.cherryc.DocSeg.Scorer.SegScorer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * DocSeg jobs run through Commands on a tiny transcript and slides, and the segmentation DP.
 */
public class DocSegJobsTest extends JobTestBase
{
	/** Gold break at line 3; the transcript is capitalised, the slides are not. */
	static final String REF = "(uttr-1)\tParsing Trees\n\tParsing\n\tTrees Parsing\n"
			+ "(uttr-2)\tTagging\n\tTags Tagging\n";
	/**
	 * Each slide is one line: an id in brackets, a tab and its lower-case words.
	 */
	static final String SLIDES = "(slide-1)\tparsing trees\n(slide-2)\ttagging tags\n";

	/**
	 * Finds the number after "<title> total score is" in the log and fails the test if there is
	 * none. The title goes into the pattern unescaped.
	 */
	static double total(String sErr, String sTitle)
	{
		Matcher m = Pattern.compile(sTitle + " total score is (\\S+)").matcher(sErr);
		assertTrue(sErr, m.find());
		return Double.parseDouble(m.group(1));
	}

	@Test
	public void testDocSegFindsGoldBreak() throws Exception
	{
		String sRef = f("ref", REF);
		String sSlides = f("slides", SLIDES);
		assertEquals("3\t3\n", out(() -> Commands.TestDocSeg(sRef, sSlides, 0.5)).replace("\r", ""));
		// All 5 transcript lines get the right slide.
		assertTrue(m_sErr, m_sErr.contains("Tagging accuracy is 5 / 5 = 1.0000"));
		assertEquals(total(m_sErr, "Gold"), total(m_sErr, "Resp"), 1e-9);
	}

	@Test
	public void scoreSegRanksGoldAboveShiftedBreak() throws Exception
	{
		String sRef = f("ref", REF);
		String sSlides = f("slides", SLIDES);
		// Each segmentation file holds only its break line: 3 is the gold break and 4 is one line
		// late.
		String sSeg1 = f("seg1", "3\n");
		String sSeg2 = f("seg2", "4\n");
		out(() -> Commands.ScoreSeg(sRef, sSlides, sSeg1, sSeg2, 0.5));
		assertEquals(total(m_sErr, "Gold"), total(m_sErr, "Resp1"), 1e-9);
		// The break one line late must score below gold.
		assertTrue(m_sErr, total(m_sErr, "Resp2") < total(m_sErr, "Gold"));
		String sSeg3 = f("seg3", "2\n");
		out(() -> Commands.ScoreSeg(sRef, sSlides, sSeg3, sSeg2, 0.5));
		// gold [0,3),[3,5) against seg1 [0,2),[2,5): both segments differ
		assertTrue(m_sErr, m_sErr.contains("Resp 1 : " + new Point(0, 3))
				&& m_sErr.contains("Resp 2 : " + new Point(2, 5)));
	}

	@Test
	public void segmentIsTheBestPathOverAllSegmentations() throws Exception
	{
		Document doc = new Document(f("doc", "a b\nb\nc d\nd\nd e\ne\n"), Commands.pSlide);
		List<SegLabel> lLabels = new ArrayList<>();
		for (String sText : new String[] {"a b b", "c x d", "e e e"}) {
			SegLabel sl = new SegLabel(lLabels.size());
			sl.addText(Arrays.asList(sText.split(" ")));
			lLabels.add(sl);
		}
		SegScorer scorer = new EditScorer();
		DocSegmenter docSeg = new DocSegmenter(200, 15, scorer);
		List<Segmentation> lResp = new ArrayList<>();
		// Segment runs inside out to capture its output. The result is added to a list because a
		// lambda cannot assign a local variable.
		out(() -> lResp.add(docSeg.Segment(doc, lLabels)));
		double dResp = score(lResp.get(0), doc, lLabels, scorer);
		// every way to cut 6 sentences into 3 non-empty segments
		double dBest = Double.NEGATIVE_INFINITY;
		// i and j are the two inner cuts with 1 ≤ i < j ≤ 5, giving C(5,2) = 10 segmentations to
		// score.
		for (int i = 1; i < 5; i++)
			for (int j = i + 1; j < 6; j++) {
				Segmentation seg = new Segmentation();
				seg.add(0, i);
				seg.add(i, j);
				seg.add(j, 6);
				dBest = Math.max(dBest, score(seg, doc, lLabels, scorer));
			}
		assertEquals(dBest, dResp, 1e-9);
		// with fewer sentences than labels, the best path at the last sentence is returned
		Document docShort = new Document(f("short", "a b\nc d\n"), Commands.pSlide);
		out(() -> lResp.add(docSeg.Segment(docShort, lLabels)));
		// Two sentences against three labels: the result has only two tags.
		assertEquals(2, lResp.get(1).asTags().size());
	}

	static double score(Segmentation seg, Document doc, List<SegLabel> lLabels, SegScorer scorer)
	{
		// Sums scorer.score of label k's text against segment k, in order. The assertion below
		// requires exactly one segment per label.
		double dScore = 0;
		int iSeg = 0;
		for (Point p : seg.segs())
			dScore += scorer.score(lLabels.get(iSeg++).text(), doc.getSubdoc(p.fst, p.snd));
		assertEquals(lLabels.size(), iSeg);
		return dScore;
	}
}
