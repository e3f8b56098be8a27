/*
 * Scores only the subdocument's length as minus its squared gap from the stored average, e.g.
 * average 10 and size 13 give -9.
 */
package ca.selmetor.iit.cherryc.DocSeg.Scorer;

import java.util.List;

public class LenScorer implements SegScorer{
	int m_iAvgLen;
	
	LenScorer(int iAvgLen){
		System.err.println(("Building scorer with average len = " + iAvgLen));
		m_iAvgLen = iAvgLen;
	}
	
	@Override
	public double score(List<String> lsLabelText, List<String> lsSubdoc) {
		return -Math.pow(lsSubdoc.size() - m_iAvgLen, 2);
	}
}
