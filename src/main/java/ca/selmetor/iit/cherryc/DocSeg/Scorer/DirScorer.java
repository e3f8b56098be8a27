/*
 * Scores a label and subdocument as one pooled text: tokens of both lists are counted together,
 * log_dir_normalize is applied with the stored prior and vocabulary size, and the normalized
 * values are summed.
 */
package ca.selmetor.iit.cherryc.DocSeg.Scorer;

import ca.selmetor.iit.cherryc.Common.Collections.DblCounter;

import java.util.List;

public class DirScorer implements SegScorer{
	double m_dDirichlet;
	int m_iNumTypes;
	
	public DirScorer(double dDir, int iVocSize) {
		m_dDirichlet = dDir;
		m_iNumTypes = iVocSize;
	}
	
	@Override
	public double score(List<String> lsLabelText, List<String> lsSubdoc) {
		DblCounter<String> uniProb = new DblCounter<String>();		
		for (String sWord : lsLabelText) {
			uniProb.increment(sWord);
		}
		for (String sWord : lsSubdoc) {
			uniProb.increment(sWord);
		}
		uniProb.log_dir_normalize(m_dDirichlet, m_iNumTypes);
		double dScore = 0;
		for (String sWord : lsLabelText) {
			dScore += uniProb.count(sWord);
		}
		// The sum runs per occurrence, so a repeated word adds its value each time it appears.
		for (String sWord : lsSubdoc) {
			dScore += uniProb.count(sWord);
		}
		
		return dScore;
	}
}
