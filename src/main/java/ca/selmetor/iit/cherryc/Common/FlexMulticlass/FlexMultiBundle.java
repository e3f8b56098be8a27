package ca.selmetor.iit.cherryc.Common.FlexMulticlass;

import ca.selmetor.iit.cherryc.Common.Learn.ArrayRealFV;
import ca.selmetor.iit.cherryc.Common.Learn.CostFunc.IIndexed;

import java.util.ArrayList;
import java.util.List;

/**
 * One training example for FlexMultiSVM: candidate items, each a feature vector with a loss.
 * Item 0 is the gold item (loss 0). A Maxent bundle instead carries a target distribution over
 * its items.
 */
public class FlexMultiBundle implements IIndexed
{
	int m_index;
	double m_cost;
	/**
	 * m_fvs and m_losses are parallel: entry k of each describes item k, and addItem keeps them
	 * the same length.
	 */
	List<ArrayRealFV> m_fvs = new ArrayList<ArrayRealFV>();
	List<Double> m_losses = new ArrayList<Double>();
	double[] m_ptilde = null;

	public FlexMultiBundle(int index) {
		this(index, 1.0);
	}

	public FlexMultiBundle(int index, double cost) {
		m_index = index;
		m_cost = cost;
	}

	/**
	 * Maxent bundle: item k has features fvs[k], loss 0 and target probability ptilde[k].
	 */
	public FlexMultiBundle(int index, double cost, ArrayRealFV[] fvs, double[] ptilde) {
		this(index, cost);
		for (ArrayRealFV fv : fvs) {
			addItem(fv, 0);
		}
		// The clone keeps later changes to the caller's array out of this bundle.
		m_ptilde = ptilde.clone();
	}

	public void addItem(ArrayRealFV fv, double loss) {
		m_fvs.add(fv);
		m_losses.add(loss);
	}

	public int size() {
		return m_fvs.size();
	}

	public ArrayRealFV getFeatures(int k) {
		return m_fvs.get(k);
	}

	public double getLoss(int k) {
		return m_losses.get(k);
	}

	public double cost() {
		return m_cost;
	}

	@Override
	public int index() {
		return m_index;
	}

	/**
	 * The starting dual row: the target distribution, or all mass on the gold item 0.
	 */
	double[] target() {
		double[] target = new double[size()];
		if (m_ptilde != null) {
			// A longer ptilde is cut to the item count. A shorter one leaves the remaining items
			// at 0.
			System.arraycopy(m_ptilde, 0, target, 0, Math.min(m_ptilde.length, target.length));
		} else if (target.length > 0) {
			// A bundle with no items gets an empty target.
			target[0] = 1.0;
		}
		return target;
	}
}
