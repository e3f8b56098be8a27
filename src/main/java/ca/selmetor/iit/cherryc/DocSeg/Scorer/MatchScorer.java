/*
 * Counts subdocument tokens found anywhere in the label. Label duplicates collapse into a set, but
 * each subdocument occurrence counts, e.g. label [a,b,a] and subdoc [a,a,c] score 2.
 */
package ca.selmetor.iit.cherryc.DocSeg.Scorer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MatchScorer implements SegScorer{
	public MatchScorer() {		
	}
	
	@Override
	public double score(List<String> lsLabelText, List<String> lsSubdoc) {
		Set<String> labelTypes = new HashSet<String>();
		for (String sWord : lsLabelText)
			labelTypes.add(sWord);
		
		double dScore = 0;
		for (String sWord : lsSubdoc)
			if (labelTypes.contains(sWord))
				dScore += 1;
		
		return dScore;
	}
}
