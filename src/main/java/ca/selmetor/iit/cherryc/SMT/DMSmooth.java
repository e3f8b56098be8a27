package ca.selmetor.iit.cherryc.SMT;

import ca.selmetor.iit.cherryc.Common.Collections.Vocabulary;

/**
 * Lexicalized distortion model (LDM) entries: counts or probabilities of the orientations of one
 * phrase pair.
 */
public class DMSmooth {

	/**
	 * One line of an LDM count or model file: "src ||| tgt ||| v1 v2 ... vN", one value per
	 * orientation (e.g. mono, swap, discontinuous for the previous and the next phrase). The
	 * phrases are mapped to ids in the given vocabularies, so counts and model entries read with
	 * the same vocabularies share keys.
	 */
	public static class DMCount {

		/**
		 * The phrase pair of an entry, by vocabulary id.
		 */
		public static class Key {
			final int m_src;
			final int m_tgt;

			public Key(int iSrc, int iTgt) {
				m_src = iSrc;
				m_tgt = iTgt;
			}

			@Override
			public boolean equals(Object o) {
				if (!(o instanceof Key)) return false;
				Key k = (Key) o;
				return m_src == k.m_src && m_tgt == k.m_tgt;
			}

			@Override
			public int hashCode() {
				// Equal keys hash equally; for example src 2 and tgt 5 give 67.
				return m_src * 31 + m_tgt;
			}
		}

		Key m_key;
		double[] m_vals;

		public DMCount(String sLine, Vocabulary<String> srcVoc, Vocabulary<String> tgtVoc) {
			// Splits on the literal "|||", so phrases cannot contain it. Exactly three fields are
			// required.
			String[] rgsFields = sLine.split("\\|\\|\\|");
			if (rgsFields.length != 3) {
				throw new IllegalArgumentException("Expected 'src ||| tgt ||| values', got: " + sLine);
			}
			m_key = new Key(srcVoc.lookupIndex(rgsFields[0].trim()), tgtVoc.lookupIndex(rgsFields[1].trim()));
			String[] rgsVals = rgsFields[2].trim().split("\\s+");
			// The number of orientations comes from the line itself, so entries may differ;
			// mlLogProb checks that they match.
			m_vals = new double[rgsVals.length];
			for (int i = 0; i < rgsVals.length; i++) {
				m_vals[i] = Double.parseDouble(rgsVals[i]);
			}
		}

		public Key key() {
			return m_key;
		}

		/**
		 * Log-likelihood of the given counts under this entry's probabilities: the sum over
		 * orientations of count times log probability. Orientations without counts add nothing.
		 */
		public double mlLogProb(DMCount counts) {
			if (counts.m_vals.length != m_vals.length) {
				throw new IllegalArgumentException("Counts and model have a different number of orientations");
			}
			double dLogProb = 0;
			for (int i = 0; i < m_vals.length; i++) {
				// Skipping zero counts avoids 0 * ln 0 = NaN where a probability is 0.
				if (counts.m_vals[i] != 0) {
					// A nonzero count on a zero probability makes the result -infinity.
					dLogProb += counts.m_vals[i] * Math.log(m_vals[i]);
				}
			}
			return dLogProb;
		}
	}
}
