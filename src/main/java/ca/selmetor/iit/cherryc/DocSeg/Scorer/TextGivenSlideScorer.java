/*
 * Scores subdocument tokens against counts built from the label alone. Known words take their
 * log_dir_normalize value, unseen words take a fixed default, and the values are summed.
 */
package ca.selmetor.iit.cherryc.DocSeg.Scorer;

import ca.selmetor.iit.cherryc.Common.Collections.DblCounter;

import java.util.List;

public class TextGivenSlideScorer implements SegScorer{
	double m_dDirichlet;
	int m_iNumTypes;
	
	public TextGivenSlideScorer(double dDir, int iVocSize) {
		m_dDirichlet = dDir;
		m_iNumTypes = iVocSize;
	}
	
	@Override
	public double score(List<String> lsLabelText, List<String> lsSubdoc) {
		DblCounter<String> uniProb = new DblCounter<String>();		
		for (String sWord : lsLabelText) {
			uniProb.increment(sWord);
		}
		
		uniProb.log_dir_normalize(m_dDirichlet, m_iNumTypes);
		
		double dScore = 0;
		// The default is log(dir / (labelLength + dir * vocabulary)), e.g. dir 0.1, vocabulary
		// 1000 and 20 label tokens give log(0.1/120) ≈ -7.09.
		double dDefault = Math.log(m_dDirichlet / (lsLabelText.size() + m_dDirichlet * m_iNumTypes));
		
		for (String sWord : lsSubdoc){
			//May consider cutting down probability mass for individual words
			if (uniProb.contains(sWord)){
				dScore += uniProb.count(sWord);
			} else {
				dScore += dDefault;
			}
		}
		
		return dScore;
	}
}
