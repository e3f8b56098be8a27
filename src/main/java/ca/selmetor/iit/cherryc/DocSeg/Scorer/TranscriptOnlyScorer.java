/*
 * Scores a subdocument by itself and ignores the label. Subdocument tokens are counted,
 * log_dir_normalize is applied with the stored prior and vocabulary size, and the value is summed
 * over each token occurrence.
 */
package ca.selmetor.iit.cherryc.DocSeg.Scorer;

import ca.selmetor.iit.cherryc.Common.Collections.DblCounter;

import java.util.List;

public class TranscriptOnlyScorer implements SegScorer{
	double m_dDirichlet;
	int m_iNumTypes;
	
	public TranscriptOnlyScorer(double dDir, int iVocSize) {
		m_dDirichlet = dDir;
		m_iNumTypes = iVocSize;
	}
	
	@Override
	public double score(List<String> lsLabelText, List<String> lsSubdoc) {
		DblCounter<String> uniProb = new DblCounter<String>();
		for (String sWord : lsSubdoc) {
			uniProb.increment(sWord);
		}
		uniProb.log_dir_normalize(m_dDirichlet, m_iNumTypes);
		double dScore = 0;
		for (String sWord : lsSubdoc) {
			dScore += uniProb.count(sWord);
		}
		
		return dScore;
	}
}
