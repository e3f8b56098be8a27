/*
 * Splits a list into train, dev and test lists for cross-validation, either by asking a
 * caller-supplied binner about each example or by contiguous index ranges. Test is checked before
 * dev, so an example the binner marks as both goes to test.
 */
package ca.selmetor.iit.cherryc.Common.Math;

import java.util.ArrayList;
import java.util.List;

public class MakeFolds {

	public interface ExampleBinner<T> {
		public boolean isTest(T example, int iFold);
		public boolean isDev(T example, int iFold);
	}

	public static class Instance<T> {
		public List<T> lTrain = new ArrayList<T>();
		public List<T> lDev = new ArrayList<T>();
		public List<T> lTest = new ArrayList<T>();
	}

	public static <T> Instance<T> make(List<T> l, int iCurFold, ExampleBinner<T> binner) {
		// A negative fold ignores the binner and makes a single index-range fold with no test set
		// and no dev set, putting every example in train.
		if (iCurFold < 0)
			return make(l, 0, 1, 0);

		Instance<T> toRet = new Instance<T>();
		for (T t : l) {
			if (binner.isTest(t, iCurFold))
				toRet.lTest.add(t);
			else if (binner.isDev(t, iCurFold))
				toRet.lDev.add(t);
			else
				toRet.lTrain.add(t);
		}
		return toRet;
	}

	public static <T> Instance<T> make(List<T> l, int iCurFold, int iTotalFolds, int iDevPercent) {
		// A negative fold means a single fold without a test set.
		if (iCurFold < 0)
			return make(l, 0, 1, iDevPercent);
		int iLen = l.size();

		// Fold k covers the indices from len*k/folds up to len*(k+1)/folds; e.g. 10 items split
		// into 3 folds put fold 1 at [3, 6).
		int iMinTest = (iLen * iCurFold) / iTotalFolds;
		int iMaxTest = (iLen * (iCurFold+1)) / iTotalFolds;
		if (iTotalFolds == 1) {
			iMaxTest = iLen;
			iMinTest = iLen; // don't use test set if only 1 fold.
		}

		// Train is rounded down and dev takes the rest: 7 non-test items at 20% dev give 5 train
		// and 2 dev. Dev sits just before the test block, or at the list's end when it would start
		// below index 0.
		int iTrainCnt = (iLen - (iMaxTest - iMinTest)) * (100 - iDevPercent) / 100;
		int iDevCnt = iLen - (iMaxTest - iMinTest) - iTrainCnt;
		int iMinDev = iMinTest - iDevCnt;
		int iMaxDev = iMinTest;
		if (iMinDev < 0) {
			iMinDev = iLen - iDevCnt;
			iMaxDev = iLen;
		}

		Instance<T> toRet = new Instance<T>();
		for (int i = 0; i < iLen; i++) {
			if (i >= iMinTest && i < iMaxTest) {
				toRet.lTest.add(l.get(i));
			} else if (i >= iMinDev && i < iMaxDev) {
				toRet.lDev.add(l.get(i));
			} else
				toRet.lTrain.add(l.get(i));
		}
		return toRet;
	}
}
