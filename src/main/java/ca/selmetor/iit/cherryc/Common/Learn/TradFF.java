/*
 * Builds hash-based feature vectors from string parts through the outer FeatureFactory. A
 * TradBuilder joins parts with "~" between start and flush, then turns the joined name into a
 * feature and appends it to its single vector. annotateVector applies a target string to every
 * feature of a HashRealFV and rejects other vector types.
 */
package ca.selmetor.iit.cherryc.Common.Learn;

import java.io.Serializable;

/**
 * 
 * Implement traditional feature factory.
 * Wraps a Feature Factory in the IFeatureFactory interface.
 *
 */
public class TradFF implements IFeatureFactory, Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * As an inner class, every builder shares the outer m_ff. Each feature takes start, then
	 * optional collects, then flush; for example, start("w","the").collect("NN") and then flush
	 * yield "w~the~NN".
	 */
	public class TradBuilder implements Builder {
		HashRealFV m_fv = new HashRealFV();
		StringBuilder m_strbuf = new StringBuilder();
		
		@Override
		public IFeatureVector makeVector() {
			// Returns the vector being filled rather than a copy, so later flushes still change
			// it.
			return m_fv;
		}
		
		private void append(String s) {
			if (m_strbuf.length() > 0)
				m_strbuf.append("~");
			m_strbuf.append(s);
		}

		@Override
		public Builder start(String s) {
			assert m_strbuf.length() == 0 : "Forgot to flush builder?";
			append(s);
			return this;
		}

		@Override
		public Builder start(String... strings) {
			assert m_strbuf.length() == 0 : "Forgot to flush builder?";
			for (String s : strings) {
				append(s);
			}
			return this;
		}

		@Override
		public Builder collect(String s) {
			assert m_strbuf.length() > 0 : "Forgot to start builder?";
			append(s);
			return this;
		}

		@Override
		public Builder collect(String... strings) {
			assert m_strbuf.length() > 0 : "Forgot to start builder?";
			for (String s : strings) {
				append(s);
			}
			return this;
		}

		@Override
		public void flush() {
			m_fv.append(m_ff.build(m_strbuf.toString()));
			// Resetting the buffer lets the next start pass its empty-buffer assertion.
			m_strbuf = new StringBuilder();
		}
		
	}
	
	FeatureFactory m_ff = new FeatureFactory();

	@Override
	public IFeatureVector annotateVector(IFeatureVector fvBase, String tgt) {
		if (fvBase instanceof HashRealFV) {
			HashRealFV base = (HashRealFV) fvBase;
			return base.appendToAll(tgt, m_ff);
		}
		throw new IllegalArgumentException("Mismatching vector types");
	}

	@Override
	public IFeatureVector getEmptyVector() {
		return new HashRealFV();
	}

	@Override
	public Builder makeBuilder() {
		return new TradBuilder();
	}

	public String toString() {
		return String.format("TradFF");
	}
}
