/*
 * Scores tagged derivations against gold ones by turning both into concept sets and adding them to
 * a precision-recall tally, then reports micro-averaged results.
 */
package ca.selmetor.iit.cherryc.Clinical;

import ca.selmetor.iit.cherryc.Common.Math.PrecRec;
import ca.selmetor.iit.cherryc.Common.Tagger.Derivation;
import ca.selmetor.iit.cherryc.Common.Tagger.IEvaluator;

import java.util.Set;

public class SemiMarkovFEvaluator implements IEvaluator {

    PrecRec pr = new PrecRec();

    @Override
    public void eval(Derivation dGold, Derivation dResp) {
        // Both sets get the same sentence index, 0, so that value matches on both sides.
        Set<Concept> goldSet = SemiMarkovConceptBridge.ConceptsFromDeriv(dGold, 0);
        Set<Concept> respSet = SemiMarkovConceptBridge.ConceptsFromDeriv(dResp, 0);
        pr.addSet(goldSet, respSet);
    }

    @Override
    public String reportStr() {
	return String.format(pr.microScore().toString());
    }

    @Override
    public void reset() {
	// Replaces the tally, dropping every set added before.
	pr = new PrecRec();	    
    }
    
    @Override
    public double score() {
	return pr.microScore().f1();
    }
}
