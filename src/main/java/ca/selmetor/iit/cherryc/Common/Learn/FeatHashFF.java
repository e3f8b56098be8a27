/*
 * Turns feature strings into integer indices by hashing them into m_iWeights buckets, with no
 * vocabulary. A builder accumulates one feature's hash over start and collect calls, flush turns
 * it into an index and resets, and makeVector packs the collected indices into an ArrayRealFV.
 * annotateVector rehashes an existing vector's indices together with a target string.
 */
package ca.selmetor.iit.cherryc.Common.Learn;

import ca.selmetor.iit.cherryc.Common.Util.ArrayUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Implementation of a Feature Factory that just takes a hash */
public class FeatHashFF implements IFeatureFactory, Serializable {
	private static final long serialVersionUID = 1L;
	int m_iWeights;

	public class FeatHashBuilder implements IFeatureFactory.Builder {
		List<Integer> liFeats = new ArrayList<Integer>();
		

		/**
		 * Zero marks a builder with no feature in progress, which the start and collect assertions
		 * check.
		 */
		int iHashCache = 0;

		private void append(String s) {
			// Multiply-by-37 chaining makes the hash depend on the order of the strings, so
			// "a","b" and "b","a" usually give different indices.
			iHashCache *= 37;
			iHashCache += s.hashCode();
		}

		public IFeatureVector makeVector() {
			return new ArrayRealFV(ArrayUtils.makeIntArray(liFeats), liFeats.size());
		}

		public Builder start(String s) {
			assert iHashCache == 0 : "Forgot to flush builder?";
			append(s);
			return this;
		}

		public Builder start(String...strings) {
			assert iHashCache == 0 : "Forgot to flush builder?";
			for (String s : strings)
				append(s);
			return this;
		}

		public Builder collect(String s) {
			assert iHashCache != 0 : "Forgot to start builder?";
			append(s);
			return this;
		}

		public Builder collect(String ... strings) {
			assert iHashCache != 0 : "Forgot to start builder?";
			for (String s : strings) 
				append(s);
			return this;
		}

		public void flush() {
			// Maps the hash into 0..m_iWeights-1; one index is added per flush, duplicates
			// included.
			liFeats.add(Math.abs(iHashCache) % m_iWeights);
			iHashCache = 0;
		}
	}



	public FeatHashFF(int iNumFeats) {
		m_iWeights = iNumFeats;
	}


	public IFeatureVector annotateVector(IFeatureVector fvBase, String tgt) {
		ArrayRealFV fv = (ArrayRealFV)fvBase;
		long iOp = getHash(tgt);
		int[] feats = new int[fv.size()];
		for (int i=0; i<fv.size(); ++i) {
			long iOld = fv.feats()[i];
			// Mixes each old index with the target's bucket and keeps the low 32 bits before
			// reducing; with 100 buckets, index 5 and target bucket 7 give 5*37+7 = 192, hence 92.
			long iNew = ((iOld * 37l + iOp) & 0xFFFFFFFFl) % m_iWeights;
			feats[i] = (int)iNew;
		}
		return new ArrayRealFV(feats, feats.length);

	}

	private int getHash(String tgt) {
		return Math.abs(tgt.hashCode()) % m_iWeights;
	}


	public IFeatureVector getEmptyVector() {
		return ArrayRealFV.makeEmpty();
	}

	
	public IFeatureFactory.Builder makeBuilder() {
		return new FeatHashBuilder();
	}
	
	
    @Override
    public String toString() {
        return String.format("FeatHashFF(%s)", m_iWeights);
    }
}
