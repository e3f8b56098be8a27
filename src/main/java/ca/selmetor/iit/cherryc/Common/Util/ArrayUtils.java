package ca.selmetor.iit.cherryc.Common.Util;

import ca.selmetor.iit.cherryc.Common.Collections.Pair;
import ca.selmetor.iit.cherryc.Common.Math.MathUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * This class contains some methods to help manipulate arrays.
 */
public class ArrayUtils
{

	public static <T> T[] addToFront(T[] array, T toAdd)
	{
		LinkedList<T> ll = new LinkedList<T>(Arrays.asList(array));
		ll.addFirst(toAdd);
		// The clone is only one element too short, so toArray allocates a fresh array of the same
		// runtime component type holding all n+1 items; the input array is left unchanged.
		return ll.toArray(array.clone());
	}

	public static <T> int hammingLoss(List<T> lGold, List<T> lResp)
	{
		assert lGold.size() == lResp.size();
		int iLoss = 0;
		// PairEnum stops at the shorter list, so when assertions are disabled and the sizes
		// differ, only the common prefix is compared and the extra items add nothing to the loss.
		for (Pair<T,T> ptt : PairEnum.of(lGold, lResp))
			if (!ptt.fst.equals(ptt.snd)) iLoss++;
		return iLoss;
	}

	public static <T> int editDistance(List<T> s, List<T> t)
	{
		// d[i][j] is the edit distance between the first i items of s and the first j items of t.
		// Row 0 and column 0 count pure insertions or deletions. For example, [a,b] against [b]
		// gives 1.
		int[][] d = new int[s.size()+1][t.size()+1];

		for (int i=0; i<s.size()+1; i++) d[i][0] = i;
		for (int j=0; j<t.size()+1; j++) d[0][j] = j;

		for (int i=1; i<s.size()+1; i++)
		{
			for (int j=1; j<t.size()+1; j++)
			{
				// Equal items cost nothing. Otherwise the cheapest of delete, insert or substitute
				// is taken, each costing 1.
				if (s.get(i-1).equals(t.get(j-1)))
					d[i][j] = d[i-1][j-1];
				else
					d[i][j] = MathUtils.min(new int[]{d[i-1][j]+1, d[i][j-1]+1, d[i-1][j-1]+1});
			}
		}

		return d[s.size()][t.size()];
	}

	public static int[] addOneToAll(int[] array)
	{
		for (int i = 0; i < array.length; i++)
		{
			// This changes the caller's array in place and returns that same array, not a copy.
			array[i] = array[i]+1;
		}
		return array;
	}

	public static double[][] buildMatrix(double[] array, int iRows)
	{
		double[][] toRet = new double[iRows][];
		// Each row gets its own clone, so writing to one row never shows up in another.
		for (int i = 0; i < iRows; i++)
			toRet[i] = array.clone();
		return toRet;
	}

	public static String[] truncateAll(String[] words, int iTrunc)
	{
		String[] toRet = new String[words.length];
		// Math.min keeps words shorter than iTrunc whole, but a negative iTrunc throws.
		for (int i = 0; i < words.length; i++)
			toRet[i] = words[i].substring(0, Math.min(iTrunc, words[i].length()));
		return toRet;
	}

	public static int[] buildSequence(int length)
	{
		int[] toRet = new int[length];
		for (int i = 0; i < length; i++)
			toRet[i] = i;
		return toRet;
	}

	/**
	 * Array is a primitive type, so boxing is needed to work in more generic contexts.
	 * List<Double> -> double[]
	 * @param a List<Double>
	 * @return double[]
	 */
	public static double[] makeDoubleArray(List<Double> a)
	{
		double[] toRet = new double[a.size()];
		for (int i = 0; i < a.size(); i++)
			toRet[i] = a.get(i).doubleValue();
		return toRet;
	}

	/**
	 * Array is a primitive type, so boxing is needed to work in more generic contexts.
	 * List<Integer> -> int[]
	 * @param a List<Integer>
	 * @return int[]
	 */
	public static int[] makeIntArray(List<Integer> a)
	{
		int[] toRet = new int[a.size()];
		for (int i = 0; i < a.size(); i++)
			toRet[i] = a.get(i).intValue();
		return toRet;
	}

	/**
	 * Array is a primitive type, so boxing is needed to work in more generic contexts.
	 * double[] -> List<Double>
	 * @param a double[]
	 * @return List<Double>
	 */
	public static List<Double> makeDoubleList(double[] a)
	{
		List<Double> l = new ArrayList<Double>(a.length);
		for (double d : a)
			l.add(Double.valueOf(d));
		return l;
	}

	/**
	 * Array is a primitive type, so boxing is needed to work in more generic contexts.
	 * int[] -> List<Integer>
	 * @param a int[]
	 * @return List<Integer>
	 */
	public static List<Integer> makeIntList(int[] a)
	{
		List<Integer> l = new ArrayList<Integer>(a.length);
		for (int item : a)
			l.add(Integer.valueOf(item));
		return l;
	}

}
