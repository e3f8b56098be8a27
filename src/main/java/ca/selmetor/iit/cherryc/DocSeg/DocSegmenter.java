package ca.selmetor.iit.cherryc.DocSeg;

import ca.selmetor.iit.cherryc.Common.Util.WordUtils;
import ca.selmetor.iit.cherryc.DocSeg.Scorer.SegScorer;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Class which segments encoder-decoder style documents which 
 * map a word in the decoder side of the
 * input data to a label in the input side of the
 * input data.
 */
public class DocSegmenter 
{
	private int m_iMaxLen = 200;
	private int m_iBeam = 50;
	private SegScorer m_scorer;
	
	/**
	 * Constructor sets max doclen to consider, and beam size.
	 */
	public DocSegmenter(int iMaxLen, int iBeam, SegScorer scorer)
	{
		m_iMaxLen = iMaxLen;
		m_iBeam  = iBeam;
		m_scorer  = scorer;
	}
	
	/**
	 * Segment the input document, which is a list of sentences.
	 */
	public Segmentation Segment(Document d, List<SegLabel> lSegs)
	{
		// Fill in the chart
		DocChart dc = fillChart(d, lSegs);
		
		// Trace back the best path through the chart.
		return recoverSegmentation(dc, d, lSegs);
	}
	
	
	/**
	 * Cell (i, label) holds the best path whose segment for that label ends at sentence i. Labels
	 * are taken strictly in order, one segment each, with lengths 1 to m_iMaxLen.
	 */
	private DocChart fillChart(Document doc, List<SegLabel> lSegs) 
	{
		DocChart dc = new DocChart(doc.length());
		
		Set<Integer> labelsPrev=new TreeSet<>();
		// Fill in cells in the chart.
		for(int iIndex=0; iIndex<doc.length(); iIndex++)
		{
			Set<Integer> labels=new TreeSet<>();
			for(int iLen=1; iLen<=m_iMaxLen 
				&& iIndex-iLen >=-1; iLen++)
			{
				int iPrev = iIndex-iLen;
				for(DocState prevState : dc.getStates(iPrev))
				{
					// The last label cannot be followed, so paths already at it stop extending.
					if(prevState.label().index()
						>= lSegs.size()-1)
						continue;
					// Get slide label to match next
					// NB, lSegs only contains unique labels,
					// cannot repeat slide.
					SegLabel slCurrent = 
						lSegs.get(prevState.label().index()+1);
					
					labels.add(slCurrent.index());
					
					// Get words covered in this segment
					int iStart = iIndex-iLen+1;
					// iEnd is exclusive; e.g. iIndex 9 and iLen 3 cover sentences 7, 8 and 9.
					int iEnd = iStart+iLen;

					// Get and score text for this slide label and 
					// region of the document.
					List<String> lsLabelText = slCurrent.text();
					List<String> lsSubdoc = doc.getSubdoc(iStart, iEnd);
					double dScore = score(lsLabelText, lsSubdoc); 
					
					updateChart(dc, iIndex, iLen, slCurrent, 
						prevState, prevState.score()+dScore);
				}
			}
			
			// Progress is printed only when the set of labels considered changes from the previous
			// index.
			if(!labels.equals(labelsPrev))
			{
				System.err.printf(
					"Index %s considered %s labels%n", 
					WordUtils.padLeft(""+iIndex, 3), labels.size());
				labelsPrev.clear();
				labelsPrev.addAll(labels);
			}
			// Pruning follows filling each index, so later indexes only extend survivors of the
			// beam.
			dc.pruneTo(iIndex, m_iBeam);
		}
		return dc;
	}


	/** 
	 * Set state for this cell of the chart, but only
	 * if the score is bigger than the previous.
	 */
	private void updateChart(
		DocChart dc, 
		int iIndex, 
		int iLen, 
		SegLabel label,
		DocState sPrev,
		double dNewScore) 
	{
		DocState s = dc.getState(iIndex, label.index());
		// Only a strictly higher score replaces a state; on ties the first one found stays.
		if(s==null || s.score() < dNewScore)
		{
			dc.setState(iIndex, label.index(), 
				new DocState(label, iLen, sPrev, dNewScore));
		}
	}

	
	/**
	 * Score a label's text against a region of the document.
	 */
	public double score(List<String> lsLabelText, List<String> lsSubdoc)
	{
		return m_scorer.score(lsLabelText, lsSubdoc);
	}
	
	/**
	 * Recover the segmentation.
	 */
 	private Segmentation recoverSegmentation(DocChart dc, 
 		Document doc, List<SegLabel> lSegs) 
	{
		// The result should end on the last label at the last sentence; if that state was never
		// reached or was pruned, the best state at the last sentence is used instead.
		DocState dsCurrent = dc.getState(doc.length()-1,
			lSegs.size()-1);
		DocState dsMax = dc.getMaxState(doc.length()-1);
		if(dsCurrent==null)
			dsCurrent = dsMax;
		System.err.printf("Max label is %s%n", dsMax.label().index());
		System.err.printf("Final score is %s%n", dsCurrent.score());
		assert(dsCurrent!=null);
		int iEnd=doc.length();
		Segmentation seg = new Segmentation();
		// The fake start state has a null previous, so the walk stops before emitting it.
		while(dsCurrent.previous()!=null)
		{
			seg.add(iEnd-dsCurrent.length(), iEnd);
			iEnd -= dsCurrent.length();
			dsCurrent = dsCurrent.previous();
		}
		// Segments were gathered from the end backwards, so reversing gives left-to-right order.
		seg.reverse();
		return seg;
	}
}
