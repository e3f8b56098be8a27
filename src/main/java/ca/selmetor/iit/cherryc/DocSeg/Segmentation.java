package ca.selmetor.iit.cherryc.DocSeg;

import ca.selmetor.iit.cherryc.Common.Collections.Pair;
import ca.selmetor.iit.cherryc.Common.Collections.Point;
import ca.selmetor.iit.cherryc.Common.IO.FileEnum;
import ca.selmetor.iit.cherryc.Common.Util.PairEnum;
import ca.selmetor.iit.cherryc.Common.Util.TokUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Class for emitted segmentations, where a segmentation 
 * is a list of integer pairs each of which correspond to the 
 * start and (exclusive) end position of a segment.  
 */
public class Segmentation 
{
	/**
	 * Segments are kept in order and assumed contiguous, each start equal to the previous end.
	 */
	List<Point> m_segs = new ArrayList<>();
	
	public Segmentation(){}
	
	/**
	 * Read a segmentation from a file holding one break point per line.
	 */
	public Segmentation(String sSegFile, int iDocLen)
	{
		int iLeft=0;
		for (String sLine : new FileEnum(sSegFile))
		{
			// Each line is a break point; e.g. lines 4 and 9 with length 12 give segments [0,4),
			// [4,9) and [9,12).
			int iRight = Integer.parseInt(sLine);
			m_segs.add(new Point(iLeft, iRight));
			iLeft=iRight;
		}
		m_segs.add(new Point(iLeft, iDocLen));
	}
	
	/**
	 * Add to this segmentation.
	 */
	public void add(int iStart, int iEnd)
	{
		m_segs.add(new Point(iStart, iEnd));
		
	}
	
	public void reverse()
	{
		Collections.reverse(m_segs);
	}
	
	/**
	 * Get the segments in an iterable form.
	 */
	public Collection<Point> segs()
	{
		return Collections.unmodifiableCollection(m_segs);
	}
	
	
	/**
	 * Get a list of all the break points.
	 */
	public Collection<Integer> breakPoints()
	{
		boolean bFirst=true;
		ArrayList<Integer> toRet = new ArrayList<>();
		// The first segment's start is always 0 and is not a break, so it is skipped.
		for(Point p : m_segs)
		{
			if(bFirst)
			{
				bFirst = false;
				continue;
			}
			toRet.add(p.fst);
		}
		return toRet;
	}

	/**
     * Provide a sequence of tags [0..numTags]
     * for a left to right segmentation.
     */
	public List<Integer> asTags()
	{
		// Every position in segment k gets tag k, e.g. [0,2),[2,5) gives 0,0,1,1,1.
		ArrayList<Integer> toRet = new ArrayList<>();
		Integer iTagCode = 0;
		for(Point p : m_segs)
		{
			for(int i=p.fst; i<p.snd; i++)
			{
				toRet.add(iTagCode);
			}
			iTagCode++;
		}
		return toRet;
	}
	
	/**
	 * Report the total score of this segmentation as a string.
	 */
	public String debug(String sTitle, Document doc, List<SegLabel> lLabels,
		DocSegmenter docSeg) 
	{
		StringBuilder sb = new StringBuilder();
		int iSeg=0;
		double dScore = 0;
		sb.append(String.format("Debugging scoring for %s%n", sTitle));
		for(Point p : segs())
		{
			List<String> lsDoc = doc.getSubdoc(p.fst, p.snd);
			// Segment k is scored against label k, so there must be no more segments than labels.
			List<String> lsSlide = lLabels.get(iSeg).text();
			double dCurScore = docSeg.score(lsSlide, lsDoc);
			dScore += dCurScore;
			iSeg++;
		}
		sb.append(String.format("%s total score is %s%n", 
			sTitle, dScore));
		
		return sb.toString();
	}

	/**
	 * Print alignment mismatches between two segmentations.
	 */
	public static String diff(Segmentation segResp1, 
		Segmentation segResp2, 
		Document doc, List<SegLabel> lLabels, 
		DocSegmenter docSeg)
	{
		StringBuilder sb = new StringBuilder();
		int iSeg=0;
		// Segments are compared by position, so once one boundary differs all later pairs may
		// differ.
		for(Pair<Point, Point> ppp : PairEnum.of(
			segResp1.segs(), segResp2.segs()))
		{
			if(!ppp.fst.equals(ppp.snd))
			{
				sb.append(String.format("Resp 1 : %s%n", ppp.fst));
				sb.append(summarizeScore(ppp.fst, iSeg, lLabels, 
						doc, docSeg));
				sb.append(String.format("Resp 2 : %s%n", ppp.snd));
				sb.append(summarizeScore(ppp.snd, iSeg, lLabels, 
						doc, docSeg));
				sb.append(String.format("%n"));
			}
			iSeg++;
		}
		return sb.toString();
	}

	private static String summarizeScore(
		Point p1, int iSeg, List<SegLabel> lLabel, Document doc, 
		DocSegmenter docSeg) 
	{
		List<String> lsDoc = doc.getSubdoc(p1.fst, p1.snd);
		List<String> lsSlide = lLabel.get(iSeg).text();
		double dCurScore = docSeg.score(lsSlide, lsDoc);
		return String.format(
			" Score for slide %s %s %n%s%n and%n%s%n is %s%n", iSeg, 
			lLabel.get(iSeg).label(),
			TokUtils.appendTokens(lsDoc, " "),
			TokUtils.appendTokens(lsSlide, " "), 
			 dCurScore);
	}
}
