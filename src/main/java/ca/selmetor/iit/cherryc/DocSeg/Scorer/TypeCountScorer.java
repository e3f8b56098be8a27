/*
 * Scores a subdocument as minus the number of distinct tokens it holds and ignores the label, e.g.
 * [a,b,a] gives -2 and an empty list gives 0.
 */
package ca.selmetor.iit.cherryc.DocSeg.Scorer;

import ca.selmetor.iit.cherryc.Common.Collections.DblCounter;

import java.util.List;

public class TypeCountScorer implements SegScorer{
	public TypeCountScorer() { }
	
	@Override
	public double score(List<String> lsLabelText, List<String> lsSubdoc) {
		DblCounter<String> uniProb = new DblCounter<String>();
		for (String sWord : lsSubdoc) {
			uniProb.increment(sWord);
		}
		return -uniProb.keySet().size();
	}
}
