/*
 * Holds a sparse real-valued vector as two parallel arrays, feature indices and their values, plus
 * a count of used entries. The add, sub and dotprod methods walk two index arrays together and so
 * rely on indices being in ascending order. The constructors built from hash vectors or from bare
 * index lists sort them, while the raw-array and string constructors keep the given order. The
 * add, sub, scale and invscale methods return new vectors, while normalize, append and makeCopyOf
 * change this one, and feats and values hand out the internal arrays.
 */
package ca.selmetor.iit.cherryc.Common.Learn;

import ca.selmetor.iit.cherryc.Common.Collections.Pair;
import ca.selmetor.iit.cherryc.Common.Collections.Vocabulary;
import ca.selmetor.iit.cherryc.Common.Math.MathUtils;
import ca.selmetor.iit.cherryc.Common.Util.ArrayUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * This class implements float feature vectors to support
 * faster data access (compared to general feature vectors) at the cost of
 * flexibility.  The fixed size makes it difficult to add to feature vectors,
 * but it is generally read only.
 *
 */
public class ArrayRealFV implements IFeatureVector
{
	int m_feats[];
	double m_vals[];
	int m_size;

	/**
	 * Copies only the first size entries of each array and does not sort them, so indices must
	 * already be ascending; merge results arrive here with their spare slots cut off.
	 */
	public ArrayRealFV(int feats[], double vals[], int size) {
		m_size = size;
		m_feats = Arrays.copyOf(feats, size);
		m_vals = Arrays.copyOf(vals, size);
	}


	public ArrayRealFV(HashRealFV fv, Vocabulary<Feature> voc) {
		m_size = fv.size();
		m_feats = new int[m_size];
		m_vals = new double[m_size];

		int i = 0;
		// First loop to get the features
		for (Pair<Feature,Double> pfd: fv.vals()) {
			m_feats[i] = voc.lookupIndex(pfd.fst);
			i++;
		}
		Arrays.sort(m_feats);
		// Second loop
		for (i = 0; i < m_size; ++i) {
			// Maps the sorted index back to its feature to read that feature's value from the hash
			// vector.
			m_vals[i] = fv.val(voc.lookup(m_feats[i]));
		}
	}
		
	/**
	 * Adding the same offset to every index keeps the ascending order; copy() uses an offset of 0.
	 */
	public ArrayRealFV(ArrayRealFV fv, int offset) {
		m_size = fv.m_size;
		// Feats are already sorted
		m_vals = Arrays.copyOf(fv.m_vals, m_size);
		m_feats = new int[m_size];
		for (int i = 0; i < m_size; ++i) {
			m_feats[i] = fv.m_feats[i] + offset;
		}
	}

	public ArrayRealFV() {
		m_size = 0;
		m_feats = new int[0];
		m_vals = new double[0];
	}


	/**
	 * This constructor builds the feature vector from
	 * a hash vector using an existing vocabulary.  If a particular key
	 * is not in the vocabulary, it is skipped unless addIfNotPresent is set.
	 */
	public ArrayRealFV(HashRealFV fv, Vocabulary<Feature> voc, boolean addIfNotPresent) {
		m_feats = new int[fv.size()];
		m_vals = new double[fv.size()];
		int iSize = 0;
		for (Pair<Feature,Double> pfd: fv.vals()) {
			// An index of -1 means the feature is absent and was not added, so it is skipped and
			// both arrays are later trimmed to the count kept.
			int iFeatId = voc.lookupIndex(pfd.fst, addIfNotPresent);
			if (iFeatId > -1) {
				m_feats[iSize] = iFeatId;
				iSize++;
			}

		}
		m_feats = Arrays.copyOf(m_feats, iSize);
		Arrays.sort(m_feats);
		for (int i = 0; i < iSize; i++) {
			m_vals[i] = fv.val(voc.lookup(m_feats[i]));
		}
		m_vals = Arrays.copyOf(m_vals, iSize);
		m_size = iSize;
	}

	/**
	 * Builds a binary vector: the indices are sorted and every value is 1.0.
	 */
	public ArrayRealFV(int[] feats, int size) {
		m_feats = Arrays.copyOf(feats, size);
		Arrays.sort(m_feats);
		m_vals = new double[size];
		Arrays.fill(m_vals, 1.0);
		m_size = size;
	}

	public ArrayRealFV(String s) {
		List<Integer> feats = new ArrayList<Integer>();
		List<Double> vals = new ArrayList<Double>();
		// Expects space-separated index and value pairs, e.g. "2 0.5 7 1.0" gives indices 2 and 7
		// with values 0.5 and 1.0; an empty string gives an empty vector.
		String rgsToks[] = s.isEmpty() ? new String[0] : s.split(" ");
		assert(rgsToks.length % 2 == 0);
		for (int i = 0; i < rgsToks.length; i+= 2) {
			feats.add(Integer.parseInt(rgsToks[i]));
			vals.add(Double.parseDouble(rgsToks[i + 1]));
		}
		m_size = feats.size();
		m_feats = ArrayUtils.makeIntArray(feats);
		m_vals = ArrayUtils.makeDoubleArray(vals);
	}


	@Override
	public int size() {
		return m_size;
	}


	@Override
	public Iterable<Pair<Feature, Double>> vals() {
		throw new UnsupportedOperationException();
	}

	/**
	 * The internal array is returned, so writing into it changes this vector.
	 */
	public int[] feats() {
		return m_feats;
	}

	public double[] values() {
		return m_vals;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < m_size; ++i) {
			if (sb.length() != 0) {
				sb.append(" ");
			}
			sb.append(m_feats[i]);
			sb.append(" ");
			// Values are written with %g under the root locale, giving a '.' decimal point and six
			// significant digits, in the same index-value layout the string constructor parses.
			sb.append(String.format(Locale.ROOT, "%g", m_vals[i]));
		}
		return sb.toString();
	}


	@Override
	public ArrayRealFV sub(IFeatureVector fvToSub) {
		assert(fvToSub instanceof ArrayRealFV);
		ArrayRealFV fv = (ArrayRealFV)fvToSub;
		// i walks this vector, j the other and k the output; the output arrays are sized for the
		// case where no index is shared.
		int i = 0, j = 0, k = 0;
		int[] newFeats = new int[m_size + fv.m_size];
		double[] newVals = new double[m_size + fv.m_size];

		// A sorted merge; e.g. {1:2, 3:1} minus {3:1, 5:4} gives {1:2, 3:0, 5:-4} with k = 3, and
		// a shared index stays even when its value cancels to zero.
		while ((i < m_size) && (j < fv.m_size)) {
			if (m_feats[i] < fv.m_feats[j]) {
				newFeats[k] = m_feats[i];
				newVals[k] = m_vals[i];
				i++;
			} else if (fv.m_feats[j] < m_feats[i]) {
				newFeats[k] = fv.m_feats[j];
				newVals[k] = -fv.m_vals[j];
				j++;
			} else {
				newFeats[k] = m_feats[i];
				newVals[k] = m_vals[i] - fv.m_vals[j];
				i++; j++;
			}
			k++;
		}
		// At most one of these loops copies the remaining entries
		while (i < m_size) {
			newFeats[k] = m_feats[i];
			newVals[k] = m_vals[i];
			i++;
			k++;
		}
		while (j < fv.m_size) {
			newFeats[k] = fv.m_feats[j];
			newVals[k] = -fv.m_vals[j];
			j++;
			k++;
		}
		return new ArrayRealFV(newFeats, newVals, k);
	}


	@Override
	public ArrayRealFV add(IFeatureVector fvToAdd) {
		assert(fvToAdd instanceof ArrayRealFV);
		ArrayRealFV fv = (ArrayRealFV)fvToAdd;

		int i = 0, j = 0, k = 0;
		int[] newFeats = new int[m_size + fv.m_size];
		double[] newVals = new double[m_size + fv.m_size];

		// Same merge as sub, but shared indices add their values and the other vector's lone
		// entries keep their sign.
		while ((i < m_size) && (j < fv.m_size)) {
			if (m_feats[i] < fv.m_feats[j]) {
				newFeats[k] = m_feats[i];
				newVals[k] = m_vals[i];
				i++;
			} else if (fv.m_feats[j] < m_feats[i]) {
				newFeats[k] = fv.m_feats[j];
				newVals[k] = fv.m_vals[j];
				j++;
			} else {
				newFeats[k] = m_feats[i];
				newVals[k] = m_vals[i] + fv.m_vals[j];
				i++; j++;
			}
			k++;
		}
		// At most one of these loops copies the remaining entries
		while (i < m_size) {
			newFeats[k] = m_feats[i];
			newVals[k] = m_vals[i];
			i++;
			k++;
		}
		while (j < fv.m_size) {
			newFeats[k] = fv.m_feats[j];
			newVals[k] = fv.m_vals[j];
			j++;
			k++;
		}
		return new ArrayRealFV(newFeats, newVals, k);
	}


	public ArrayRealFV scale(double dScalar) {
		double[] dVals = new double[size()];
		for (int i = 0; i < size(); ++i) {
			dVals[i] = dScalar * m_vals[i];
		}
		return new ArrayRealFV(m_feats, dVals, size());
	}


	/**
	 * Return the L2 norm of the vector
	 */
	@Override
	public double l2() {
		double dSquaredNorm = 0;
		for (int i = 0; i < m_size; ++i) {
			dSquaredNorm += m_vals[i] * m_vals[i];
		}
		return Math.sqrt(dSquaredNorm);
	}

	/**
	 * Return the square of the L2 norm. 
	 */
	public double sqrNorm() {
		double dSquaredNorm = 0;
		for (int i = 0; i < m_size; ++i) {
			dSquaredNorm += m_vals[i] * m_vals[i];
		}
		return dSquaredNorm;
	}


	@Override
	public void appendToArray(double[] mGrad, Vocabulary<Feature> voc) {
		for (int i = 0; i < m_size; ++i) {
			// Adds each value into the dense array at its feature index; the array must be longer
			// than the largest index.
			mGrad[m_feats[i]] += m_vals[i];
		}
	}



	/**
	 * Creates an empty feature vector of the correct type
	 * Useful for automatic variable types
	 * @return
	 * an empty ArrayRealFV
	 */
	public static ArrayRealFV makeEmpty() {
		return new ArrayRealFV(new int[] {}, new double[] {}, 0);
	}


	/**
	 * Compute dot product between this array fv and the input parameter fv.
	 * @param fv the parameter fv
	 * @return
	 * the dot product of this & fv
	 */
	public double dotprod(ArrayRealFV fv) {
		double dDotProd = 0;
		int iOtherFeatIndex = 0;
		// Both index lists are ascending, so the pointer into fv never moves back and the walk is
		// linear in the two sizes.
		for (int i = 0; i < m_size; ++i) {
			while ((iOtherFeatIndex < fv.feats().length) && (fv.feats()[iOtherFeatIndex] < m_feats[i])) {
				iOtherFeatIndex++;
			}
			if ((iOtherFeatIndex < fv.feats().length) && (fv.feats()[iOtherFeatIndex] == m_feats[i])) {
				dDotProd += m_vals[i] * fv.values()[iOtherFeatIndex];
			}
		}
		return dDotProd;
	}



	@Override
	public IFeatureVector copy() {
		return new ArrayRealFV(this, 0);
	}

	@Override
	public void logAppend(IFeatureVector mFv) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void scalarAdd(double mScore) {
		throw new UnsupportedOperationException();
	}


	/**Fill this with the contents of fv
	 * 
	 * @param fv
	 */
	public void makeCopyOf(ArrayRealFV fv) {
		m_size = fv.m_size;
		// Both arrays are copied, so later changes to fv do not reach this vector.
		m_vals = Arrays.copyOf(fv.m_vals, m_size);
		m_feats = new int[m_size];
		for (int i = 0; i < m_size; ++i) {
			m_feats[i] = fv.m_feats[i];
		}
	}


	public void normalize() {
		// Divides every value in place by the current L2 norm, so the norm afterwards is 1.
		double l2 = l2();
		for (int i = 0; i < m_vals.length; ++i) {
			m_vals[i] /= l2;
		}
		assert(MathUtils.almostEqual(l2(), 1.0));
	}

	@Override
	public ArrayRealFV arrayify(Vocabulary<Feature> voc) {
		// Returns this same object, not a copy.
		return this;
	}

	@Override
	public void append(IFeatureVector toAppend) {
		// An empty addition leaves the arrays as they are; otherwise the merged arrays from add
		// replace this vector's.
		if (toAppend.size() > 0) {
			ArrayRealFV fvNew = this.add(toAppend);
			m_feats = fvNew.feats();
			m_vals = fvNew.values();
			m_size = fvNew.size();
		}
	}


	@Override
	public FeatureMatrix outerProduct(IFeatureVector se) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void exp() {
		throw new UnsupportedOperationException();
	}

	@Override
	public double val(Feature fst) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void log() {
		throw new UnsupportedOperationException();
	}

	@Override
	public IFeatureVector logAndScale(double dEdgeWeight) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof ArrayRealFV) {
			ArrayRealFV ofv = (ArrayRealFV) o;
			if (this.size() != ofv.size()) return false;
			// Arrays.equals compares whole arrays, so vectors match only with the same indices in
			// the same order and exactly equal values.
			if (!Arrays.equals(m_feats, ofv.m_feats)) return false;
			if (!Arrays.equals(m_vals, ofv.m_vals)) return false;
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(m_feats) * 37 + Arrays.hashCode(m_vals);
	}
		
	/**
	 * Divides each value by dZ into a new vector; the constructor copies the index array, so the
	 * two vectors share no arrays.
	 */
	public ArrayRealFV invscale(double dZ) {
		double[] dVals = new double[size()];
		for (int i = 0; i < size(); ++i) {
			dVals[i] = m_vals[i] / dZ;
		}
		return new ArrayRealFV(m_feats, dVals, size());
	}
}
