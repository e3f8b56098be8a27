/*
 * Scores a subdocument by negating ArrayUtils.editDistance to the label tokens, so fewer edits
 * give a higher score.
 */
package ca.selmetor.iit.cherryc.DocSeg.Scorer;

import ca.selmetor.iit.cherryc.Common.Util.ArrayUtils;

import java.util.List;

public class EditScorer implements SegScorer{
	public EditScorer() { }
	
	@Override
	public double score(List<String> lsLabelText, List<String> lsSubdoc) {
		return - ArrayUtils.editDistance(lsLabelText, lsSubdoc);
	}
}
