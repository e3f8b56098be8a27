/*
 * Builds a document, a gold segmentation and an ordered list of slide labels from a reference file
 * and a slide file, then scores segmentations against them. TestDocSeg runs the beam-search
 * segmenter and compares its break points and per-sentence tags with gold. ScoreSeg instead loads
 * two segmentations from files, prints their total scores and lists where gold and the first one
 * differ. Both size the scorer by the number of distinct words in the document and slide texts.
 */
package ca.selmetor.iit.cherryc.DocSeg;

import ca.selmetor.iit.cherryc.Common.Collections.Pair;
import ca.selmetor.iit.cherryc.Common.IO.FileEnum;
import ca.selmetor.iit.cherryc.Common.Util.ArrayUtils;
import ca.selmetor.iit.cherryc.Common.Util.PairEnum;
import ca.selmetor.iit.cherryc.DocSeg.Scorer.DirScorer;
import ca.selmetor.iit.cherryc.DocSeg.Scorer.SegScorer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Commands for testing segmentation.
 */
public class Commands 
{
	public static Pattern pSlide = Pattern.compile("[a-z]+-[misc0-9-]+[)]");
	
	/**
	 * Test document segmentation.
	 */
	public static void TestDocSeg(
		String sRefFile, 
		String sSlideFile,
		double dDir)
	{
		
		Document doc = new Document(sRefFile, pSlide);
		Pair<Segmentation, List<SegLabel>> psl = 
			buildGoldAndSeglist(sRefFile, sSlideFile, pSlide);
		Segmentation goldSeg = psl.fst;
		List<SegLabel> lLabels = psl.snd;
		// Distinct words from the whole document and all slide texts; only the count reaches the
		// scorer.
		HashSet<String> types = new HashSet<>();
		for (String sWord : doc.getSubdoc(0, doc.length()))
			types.add(sWord);
		for (SegLabel sl : lLabels)
			for (String sWord : sl.text())
				types.add(sWord);
		SegScorer scorer = new DirScorer(dDir, types.size());
		// Segments of up to 200 sentences, keeping the 15 best states at each position.
		DocSegmenter docSeg = new DocSegmenter(200, 15, scorer);
		Segmentation segResp = docSeg.Segment(doc, lLabels);

		int iTested = 0;
		int iTotal = 0;
		for(Pair<Integer, Integer> pii : 
			PairEnum.of(goldSeg.breakPoints(), segResp.breakPoints()))
		{
			System.out.printf("%s\t%s%n", pii.fst, pii.snd);
			iTotal += Math.abs((int)pii.fst-(int)pii.snd);
			iTested++;
		}
		// With no paired break points, iTested is 0 and the double division prints NaN.
		System.err.printf("Average offset is %1.4f%n", (double)iTotal/iTested);
		
		List<Integer> goldTags = goldSeg.asTags();
		List<Integer> respTags = segResp.asTags();
		// asTags gives each sentence its segment number, so matching positions count as correct:
		// gold [0,0,1] against response [0,1,1] has loss 1, giving 2/3.
		int iCorrect = goldTags.size() - 
			ArrayUtils.hammingLoss(goldTags, respTags);
		System.err.printf("Tagging accuracy is %s / %s = %1.4f%n", 
			iCorrect, goldTags.size(), (double)iCorrect/goldTags.size());
		System.err.println(goldSeg.debug("Gold", doc, lLabels, docSeg));
		System.err.println();
		System.err.println(segResp.debug("Resp", doc, lLabels, docSeg));
	}

	

	
	private static Pair<Segmentation, List<SegLabel>> buildGoldAndSeglist(String sRefFile, String sSlideFile,
			Pattern pSlide) {
		Segmentation goldSeg = new Segmentation();
		List<SegLabel> lLabels = new ArrayList<>();
		int iFirst = 0;
		int iCurrent = 0;
		int iLabelNum = 0;
		for (String sLine : new FileEnum(sRefFile))
		{
			String[] rgsToks = sLine.split("\t");
			for (int iTok = 0; iTok < rgsToks.length; iTok++)
			{
				if (!pSlide.matcher(rgsToks[iTok]).find())
					break;
				lLabels.add(new SegLabel(iLabelNum++, 
					rgsToks[iTok].replace("uttr-", "")));
				if (iCurrent != 0)
				{
					goldSeg.add(iFirst, iCurrent);
					iFirst = iCurrent;
				}
			}
			iCurrent++;
		}
		goldSeg.add(iFirst, iCurrent);
		System.err.printf("Loaded %s segments%n",
			goldSeg.segs().size());
		iLabelNum = 0;
		// Slide names must follow label order, since the label index only moves forward; a
		// two-column line appends its lowercased, space-split text to the current label.
		for (String sLine : new FileEnum(sSlideFile))
		{
			String[] rgsToks = sLine.split("\t");
			String sLabel = rgsToks[0].replace("slide-", "");
			if (pSlide.matcher(rgsToks[0]).find())
			{
				while(!sLabel.equals(lLabels.get(iLabelNum).label()))
					iLabelNum++;
			}
			if (rgsToks.length == 2)
			{
				String sText = rgsToks[1].toLowerCase();
				lLabels.get(iLabelNum).addText(Arrays.asList(sText.split(" ")));
			}
		}
		return Pair.of(goldSeg, lLabels);
	}

	

	

	/**
	 * Score two segmentations read from files against the gold one.
	 */
	public static void ScoreSeg(
		String sRefFile, 
		String sSlideFile,
		String sSegFile1,
		String sSegFile2,
		double dDir)
	{
		
		Document doc = new Document(sRefFile, pSlide);
		Pair<Segmentation, List<SegLabel>> psl = 
			buildGoldAndSeglist(sRefFile, sSlideFile, pSlide);
		Segmentation goldSeg = psl.fst;
		List<SegLabel> lLabels = psl.snd;
		HashSet<String> types = new HashSet<>();
		for (String sWord : doc.getSubdoc(0, doc.length()))
			types.add(sWord);
		for (SegLabel sl : lLabels)
			for (String sWord : sl.text())
				types.add(sWord);
		SegScorer scorer = new DirScorer(dDir, types.size());
		DocSegmenter docSeg = new DocSegmenter(200, 50, scorer);
		// Each file holds break points; the document length closes the last segment.
		Segmentation segResp1 = new Segmentation(sSegFile1, doc.length());
		Segmentation segResp2 = new Segmentation(sSegFile2, doc.length());
		
		System.err.println(goldSeg.debug("Gold", doc, lLabels, docSeg));
		System.err.println(segResp1.debug("Resp1", doc, lLabels, docSeg));
		System.err.println(segResp2.debug("Resp2", doc, lLabels, docSeg));
		System.err.println(Segmentation.diff(goldSeg, segResp1, doc, lLabels,
				docSeg));
	}
}
