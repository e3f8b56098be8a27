/*
 * Stores one iteration's loss, objective, cost, zero-loss share and norm along with a BLEU scorer;
 * the BLEU value is recomputed from the scorer on every request.
 */
package ca.selmetor.iit.cherryc.SMT;

import ca.selmetor.iit.cherryc.Common.Util.WordUtils;

public class EvalResult {
	double loss;
	double obj;
	double cost;
	double norm;
	double zeroLoss;
	private BleuScorer scorer = null;
	int it;
	
	EvalResult(int i, double l, double o, BleuScorer b, double c, double z, double n) {
		it = i; loss = l; obj = o; scorer = b; cost = c; zeroLoss = z; norm = n;
	}
	@Override
	public String toString() {
		return String.format("it %s : BLEU = %1.2f, Cost = %1.4f, %%Zero = %1.2f, Norm = %1.2E, Loss = %1.4f, Obj = %1.4f", 
				WordUtils.padLeft(Integer.toString(it), 3), scorer.calcBleu(false), cost, zeroLoss, norm, loss, obj);
	}
	
	public double bleu() {
		return scorer.calcBleu(false);
	}
	
	/**
	 * Passes true to calcBleu, unlike toString and bleu, and discards the returned value.
	 */
	public void printBleuSummary() { scorer.calcBleu(true); }
}
