/*
 * Keeps a dense perceptron weight array together with a running sum of each weight over all
 * iterations, so an averaged model can be built later without summing weights after every step. An
 * iteration counter advances on each update or tick, and each entry records the iteration it was
 * last brought up to date. Totals are caught up lazily, only when an entry changes or before
 * averaging or saving. Models are written as a size line, an iteration line and tab-separated
 * index, weight and total lines. The loading constructor reads that layout back, and the nested
 * combiner adds several scaled files into one vector.
 */
package ca.selmetor.iit.cherryc.Common.Learn;

import ca.selmetor.iit.cherryc.Common.IO.FileEnum;
import ca.selmetor.iit.cherryc.Common.Math.MathUtils;
import ca.selmetor.iit.cherryc.Common.Util.TokUtils;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;

public class ArrayPerceptronWV
implements IWeightVector, Serializable
{
	private static final long serialVersionUID = 1L;

	double m_weights[];
	/**
	 * Sum of each weight over iterations, counted only up to the iteration stored in m_lastUpdated
	 * for that index.
	 */
	double m_totals[];
	/**
	 * Iteration at which each total was last caught up; the gap to the current count, times the
	 * weight, is what the next update adds.
	 */
	int m_lastUpdated[];
	int m_size;
	int m_numIt;

	/**
	 * Adds several saved models into one vector, each weight and total multiplied by its file's
	 * scale, then hands the vector back through doneFolding; folding after doneFolding throws.
	 */
	public static class Combiner implements IWVCombiner {
		ArrayPerceptronWV wv = null;
		boolean bStillFolding = true;
		double dNumIt = 0;

		@Override
		public void foldInSavedModel(String sLoadFile, double dScale) {
			if (!bStillFolding) {
				throw new AssertionError("Attempted to fold a finished combiner");
			}
			// The first line of a file is the array size and the second the iteration count; every
			// later line is one entry.
			boolean bFirst = true;
			boolean bSecond = false;
			int iSize;

			for (String sLine: new FileEnum(sLoadFile)) {
				if (bFirst) {
					bFirst = false;
					bSecond = true;
					iSize = Integer.parseInt(sLine);
					// The first file read fixes the array size; a later file with another size
					// only prints a warning.
					if (wv == null) {
						wv = new ArrayPerceptronWV(iSize);
					}
					if (iSize != wv.m_size) {
						System.err.println("Warning, attempting to combine models with mismatching sizes");
					}
				} else if (bSecond) {
					// The scaled iteration counts are summed before rounding, so two files of 3
					// iterations at dScale 0.5 give 3, matching the scaled totals.
					dNumIt += dScale * Integer.parseInt(sLine);
					wv.m_numIt = (int)Math.round(dNumIt);
					bSecond = false;
				} else {
					String rgsToks[] = sLine.split("\t");
					assert(rgsToks.length == 3);
					int iFeat = Integer.parseInt(rgsToks[0]);
					double dVal = Double.parseDouble(rgsToks[1]);
					double dTotal = Double.parseDouble(rgsToks[2]);
					// Scaled values are added, so folding two files at scale 0.5 each gives their
					// mean.
					wv.m_weights[iFeat] += dScale * dVal;
					wv.m_totals[iFeat] += dScale * dTotal;
				}
			}
		}

		@Override
		public ArrayPerceptronWV doneFolding() {
			if (bStillFolding) {
				if (wv == null) {
					System.err.println("Warning: ArrayPerceptronWV.Combiner didn't fold in anything");
					wv = new ArrayPerceptronWV(0);
				}
				bStillFolding = false;
				// Marks every total as current at the combined iteration count, so a later update
				// counts the merged weight only from that point on.
				for (int i = 0; i < wv.m_weights.length; ++i) {
					wv.m_lastUpdated[i] = wv.m_numIt;
				}
			}			
			return wv;
		}
	}

	public ArrayPerceptronWV(int iSize) {
		m_size = iSize;
		m_numIt = 0;
		m_weights = new double[iSize];
		m_totals = new double[iSize];
		m_lastUpdated = new int[iSize];
	}

	public ArrayPerceptronWV(String sLoadFile) {
		boolean bFirst = true;
		boolean bSecond = false;

		for (String sLine: new FileEnum(sLoadFile)) {
			if (bFirst) {
				bFirst = false;
				bSecond = true;
				m_size = Integer.parseInt(sLine);
				m_weights = new double[m_size];
				m_totals = new double[m_size];
				m_lastUpdated = new int[m_size];
			} else if (bSecond) {
				m_numIt = Integer.parseInt(sLine);
				bSecond = false;
			} else {
				String rgsToks[] = sLine.split("\t");
				assert(rgsToks.length == 3);
				int iFeat = Integer.parseInt(rgsToks[0]);
				double dVal = Double.parseDouble(rgsToks[1]);
				double dTotal = Double.parseDouble(rgsToks[2]);
				m_weights[iFeat] = dVal;
				m_totals[iFeat] = dTotal;
				m_lastUpdated[iFeat] = m_numIt;
			}
		}
	}

	public void initialize(double vals[]) {
		assert(vals.length == size());
		// The count is advanced first, so with entries last updated at 0 the loop sets each total
		// to vals[i], counting the new weight once for this iteration.
		m_numIt++;
		for (int i = 0; i < size(); ++i) {
			assert(MathUtils.almostEqual(m_weights[i], 0.0));
			update(i, m_numIt, vals[i]);
		}
	}

	// Lazily brings the running total up to date before applying delta
	protected void update(int iIndex, int iNumIt, double delta) {
		// The added delta counts the new weight for the current iteration as well; e.g. weight 2
		// last updated at 3, updated at 5 with delta 1, adds 2*2+1 = 5 to the total and leaves the
		// weight at 3.
		m_totals[iIndex] += (iNumIt - m_lastUpdated[iIndex]) * m_weights[iIndex] + delta;
		m_weights[iIndex] += delta;
		m_lastUpdated[iIndex] = iNumIt;
	}

	/**
	 * Catches every total up to the current count with a zero change, so totals are complete
	 * before averaging or saving.
	 */
	protected void fixAllTotals() {
		for (int i = 0; i < m_size; ++i) {
			update(i, m_numIt, 0.0);
		}
	}

	@Override
	public void update(IFeatureVector fvGold, IFeatureVector fvResp) {
		m_numIt++;
		// Each feature's weight moves by gold minus response for that feature; features in neither
		// vector stay lazy.
		IFeatureVector fvSub = fvGold.sub(fvResp);
		assert(fvSub instanceof ArrayRealFV);
		ArrayRealFV fv2 = (ArrayRealFV)fvSub;
		int iSize = fv2.size();
		int feats[] = fv2.feats();
		double vals[] = fv2.values();
		for (int i = 0; i < iSize; ++i) {
			int iFeat = feats[i];
			double dVal = vals[i];
			update(iFeat, m_numIt, dVal);
		}
	}

	@Override
	public void tick() {
		// Advances the count without touching any weight, so current weights add into the totals
		// for one more iteration.
		++m_numIt;
	}

	@Override
	public IWeightVector average() {
		fixAllTotals();
		return new ArrayPerceptronAvgWV(this);
	}
	
	public void saveWeightsAndTotalsToFile(String sFileName) {
		fixAllTotals();
		PrintWriter pw = null;
		try {
			pw = new PrintWriter(new FileWriter(sFileName));
			pw.println(m_weights.length);
			pw.println(m_numIt);
			for (int i = 0; i < m_size; ++ i) {
				// Entries whose weight and total are both within 1e-12 of zero are left out;
				// loading treats absent indices as zero.
				if (Math.abs(m_weights[i]) > 1e-12 ||
					Math.abs(m_totals[i]) > 1e-12)
				{
					pw.printf("%s\t%s\t%s%n", i, m_weights[i], m_totals[i]);
				}
			}
		} catch (IOException e) {
			// The IOException is only printed, not passed on to the caller.
			e.printStackTrace();
		} finally {
			if (pw != null) {
				pw.close();
			}
		}
	}

	@Override
	public void saveToFile(String sFileName) {
		saveWeightsAndTotalsToFile(sFileName);
	}

	@Override
	public double score(IFeatureVector fv) {
		assert(fv instanceof ArrayRealFV);
		double dScore = 0;
		ArrayRealFV rfv = (ArrayRealFV)fv;
		int feats[] = rfv.feats();
		double vals[] = rfv.values();
		for (int i = 0; i < rfv.size(); ++i) {
			dScore += vals[i] * m_weights[feats[i]];
		}
		return dScore;
	}

	@Override
	public int size() {
		return m_size;
	}

	@Override
	public double squaredNorm() {
		double dNorm = 0.0;
		for (double val: m_weights) {
			dNorm += val * val;
		}
		return dNorm;
	}

	@Override
	public double weight(int i) {
		// Indices past the array give 0.0 rather than an error; only negative ones throw.
		if (i < 0) {
			throw new IllegalArgumentException();
		}
		if (i < m_weights.length) {
			return m_weights[i];
		} else {
			return 0.0;
		}
	}

	@Override
	public double obj(int iRight, double iTried, double dLoss) {
		// Returns the fraction right; e.g. 3 right of 4 tried gives 0.75.
		return iRight / iTried;
	}

	@Override
	public double weight(Feature key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public IWeightVector getEmpty() {
		// A zeroed vector of the same size with its iteration count at 0.
		return new ArrayPerceptronWV(m_size);
	}

	@Override
	public String toString() {
		return TokUtils.appendTokens(m_weights, " ");
	}
}
