/*
 * Accumulates matched and total counts over eval calls until reset. score is their ratio, so 45
 * right out of 50 tried gives 0.9.
 */
package ca.selmetor.iit.cherryc.Common.Tagger;

import ca.selmetor.iit.cherryc.Common.Collections.Point;

public class AccEvaluator implements IEvaluator {
	private int iTried = 0;
	private int iRight = 0;
	
	public void eval(Derivation dGold, Derivation dResp) {
		Point rsp = dGold.countMatching(dResp);
		iRight += rsp.fst;
		iTried += rsp.snd;
	}
	
	public String reportStr() {
    	return String.format("Accuracy is %1.4f", score());
    }
    
    public void reset() { 
    	iTried = 0;
    	iRight = 0;
    }

    public double score() { 
    	return (iRight / (double) iTried);
    }
}
