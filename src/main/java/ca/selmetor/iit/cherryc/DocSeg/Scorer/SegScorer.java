/*
 * Common contract: each scorer maps label tokens and subdocument tokens to one double.
 */
package ca.selmetor.iit.cherryc.DocSeg.Scorer;

import java.util.List;

public interface SegScorer {
	double score(List<String> lsLabelText, List<String> lsSubdoc);
}
