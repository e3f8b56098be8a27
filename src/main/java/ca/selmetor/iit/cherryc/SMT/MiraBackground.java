package ca.selmetor.iit.cherryc.SMT;

/** What to use as the negative for Mira training: 
	 'Model' uses the high-model-scoring hypotheses,
	 'Oracle' uses the high-sBleu-scoring hypotheses;
	 'Orange' uses a mix of high-model-scoring and high-sBleu-scoring
	 hypotheses.
 */
public enum MiraBackground {
	/**
	 * Model takes high-model-scoring hypotheses as negatives.
	 */
	Model,
	/**
	 * Oracle takes high-sBleu-scoring hypotheses.
	 */
	Oracle,
	/**
	 * Orange mixes both kinds.
	 */
	Orange;
}
