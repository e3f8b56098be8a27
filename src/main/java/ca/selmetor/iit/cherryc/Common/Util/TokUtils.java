package ca.selmetor.iit.cherryc.Common.Util;

import ca.selmetor.iit.cherryc.Common.Collections.Vocabulary;

import java.util.ArrayList;
import java.util.List;

/**
 * This class contains utility methods to manipulate tokens.
 */
public class TokUtils
{
	/**
	 * Tokenizes a string, separating by white space.
	 * Possible empty strings are not kept (we do not want {@link ""}).
	 * @param str {@link String}
	 * @return {@link String[]}
	 */
	public static String[] whiteSpaceTokenize(String str)
	{
		List<String> lStr = new ArrayList<String>();
		// Trimming first keeps leading whitespace from producing an empty first token. An empty or
		// blank string still splits into [""], which the isEmpty check drops, so it yields an
		// empty array.
		for (String s : str.trim().split("\\s+"))
		{
			if (s != null && ! s.isEmpty())
				lStr.add(s);
		}
		return lStr.toArray(new String[0]);
	}

	/**
	 * Tokenizes a string, using a {@link Vocabulary} to generate the index array.
	 * This groups both tokenization and lookup.
	 * Possible empty strings are not kept (we do not want {@link ""}).
	 * @param str {@link String}
	 * @param voc {@link Vocabulary}
	 * @return int[]
	 */
	public static int[] whiteSpaceTokenize(String str, Vocabulary<String> voc)
	{
		String[] rgsToks = whiteSpaceTokenize(str);
		int[] toRet = new int[rgsToks.length];
		// One index per token, in token order.
		for (int i = 0; i < rgsToks.length; i++)
			toRet[i] = voc.lookupIndex(rgsToks[i]);
		return toRet;
	}

	/**
	 * Turn an arbitrary {@link Iterable} of objects into a string by joining the tokens
	 * returned by {@link Object#toString()} with a separator, and beginning at a given offset.
	 * Tokens that have an empty {@link Object#toString()} representation are skipped.
	 * @param list
	 * @param sSeparator
	 * @param iOffSet
	 * @return {@link String}
	 */
	public static <T> String  appendTokens(Iterable<T> list, String sSeparator, int iOffSet)
	{
		StringBuffer sb = new StringBuffer();
		boolean bFirst = true;
		int iPrinted = 0;
		for (T item : list)
		{
			// iPrinted counts every item, including skipped empty ones, so the offset is a
			// position in the input, not a count of printed tokens. For example, ["a","","b","c"]
			// with ", " and offset 1 gives "b, c". A null item throws here.
			if (iPrinted >= iOffSet && ! item.toString().isEmpty())
			{
				// The separator goes only between items actually appended, so skipped items never
				// leave doubled separators.
				if (bFirst)
					bFirst = false;
				else
					sb.append(sSeparator);
				sb.append(item);
			}
			iPrinted ++;
		}
		return sb.toString();
	}

	/**
	 * Turn an array of objects into a string by joining the tokens
	 * returned by {@link Object#toString()} with a separator, and beginning at a given offset.
	 * Tokens that have an empty {@link Object#toString()} representation are skipped.
	 * @param array
	 * @param sSeparator
	 * @param iOffSet
	 * @return {@link String}
	 */
	public static <T> String  appendTokens(T[] array, String sSeparator, int iOffSet)
	{
		StringBuffer sb = new StringBuffer();
		boolean bFirst = true;
		int iPrinted = 0;
		for (T item : array)
		{
			if (iPrinted >= iOffSet && ! item.toString().isEmpty())
			{
				if (bFirst)
					bFirst = false;
				else
					sb.append(sSeparator);
				sb.append(item);
			}
			iPrinted ++;
		}
		return sb.toString();
	}

	/**
	 * Turn an array of integers into a string by joining all integers with a separator,
	 * and beginning at a given offset.
	 * @param array
	 * @param sSeparator
	 * @param iOffSet
	 * @return {@link String}
	 */
	public static  String  appendTokens(int[] array, String sSeparator, int iOffSet)
	{
		StringBuffer sb = new StringBuffer();
		boolean bFirst = true;
		int iPrinted = 0;
		for (int item : array)
		{
			if (iPrinted >= iOffSet)
			{
				if (bFirst)
					bFirst = false;
				else
					sb.append(sSeparator);
				sb.append(item);
			}
			iPrinted ++;
		}
		return sb.toString();
	}

	/**
	 * Turn an arbitrary {@link Iterable} of objects into a string by joining the tokens
	 * returned by {@link Object#toString()} with a separator.
	 * Tokens that have an empty {@link Object#toString()} representation are skipped.
	 * @param list
	 * @param sSeparator
	 * @return {@link String}
	 */
	public static <T> String appendTokens(Iterable<T> list, String sSeparator)
	{
		return appendTokens(list, sSeparator, 0);
	}

	/**
	 * Turn an array of objects into a string by joining the tokens
	 * returned by {@link Object#toString()} with a separator.
	 * Tokens that have an empty {@link Object#toString()} representation are skipped.
	 * @param array
	 * @param sSeparator
	 * @return {@link String}
	 */
	public static <T> String appendTokens(T[] array, String sSeparator)
	{
		return appendTokens(array, sSeparator, 0);
	}

	/**
	 * Turn an array of integers into a string by joining all integers with a separator.
	 * @param array
	 * @param sSeparator
	 * @return {@link String}
	 */
	public static String appendTokens(int[] array, String sSeparator)
	{
		return appendTokens(array, sSeparator, 0);
	}

	/**
	 * Turn an array of doubles into a string by joining all doubles with a separator, using
	 * a format of "%1.1f". Starts at offSet.
	 * @param array
	 * @param sSeparator
	 * @param iOffSet
	 * @return {@link String}
	 */
	public static  String  appendTokens(double[] array, String sSeparator, int iOffSet)
	{
		StringBuffer sb = new StringBuffer();
		boolean bFirst = true;
		int iPrinted = 0;
		for (double item : array)
		{
			if (iPrinted >= iOffSet)
			{
				if (bFirst)
					bFirst = false;
				else
					sb.append(sSeparator);
				// This rounds to one decimal with the default locale, so the decimal mark may be a
				// comma and 3.14159 becomes "3.1". Output is therefore not always readable by
				// parseToDoubleArray.
				sb.append(String.format("%1.1f", item));
			}
			iPrinted ++;
		}
		return sb.toString();
	}

	/**
	 * Turn an array of doubles into a string by joining all doubles with a separator, using
	 * a format of "%1.1f".
	 * @param array
	 * @param sSeparator
	 * @return {@link String}
	 */
	public static String appendTokens(double[] array, String sSeparator)
	{
		return appendTokens(array, sSeparator, 0);
	}

	/**
	 * Parse a string made of double into an array of double.
	 * @param string
	 * @return double[]
	 */
	public static double[] parseToDoubleArray(String string)
	{
		String[] rgsToks = whiteSpaceTokenize(string);
		double[] toRet = new double[rgsToks.length];
		// A token that is not a valid double makes parseDouble throw NumberFormatException, with
		// no partial result returned.
		for (int i = 0; i < rgsToks.length; i++)
			toRet[i] = Double.parseDouble(rgsToks[i]);
		return toRet;
	}

	/**
	 * Parse a string made of integers into an array of integers.
	 * @param string
	 * @return int[]
	 */
	public static int[] parseToIntArray(String string)
	{
		String[] rgsToks = whiteSpaceTokenize(string);
		int[] toRet = new int[rgsToks.length];
		for (int i = 0; i < rgsToks.length; i++)
			toRet[i] = Integer.parseInt(rgsToks[i]);
		return toRet;
	}

	/**
	 * Joins an array of integers with a {@link Vocabulary}.
	 * @param <T>
	 * @param toks
	 * @param sep
	 * @param voc
	 * @param iOffset
	 * @return {@link String}
	 */
	public static <T> String appendVoc(int[] toks, String sep, Vocabulary<T> voc, int iOffset)
	{
		StringBuffer sb = new StringBuffer();
		boolean bFirst = true;
		int iPrinted = 0;
		for (int tok : toks)
		{
			// Lookup runs for every token, including those before the offset.
			T item = voc.lookup(tok);
			if (iPrinted >= iOffset && !item.toString().isEmpty())
			{
				if (bFirst)
					bFirst = false;
				else
					sb.append(sep);
				sb.append(item);
			}
			iPrinted++;
		}
		return sb.toString();
	}

	/**
	 * Joins an array of integers with a {@link Vocabulary}.
	 * @param <T>
	 * @param toks
	 * @param sep
	 * @param voc
	 * @return {@link String}
	 */
	public static <T> String appendVoc(int[] toks, String sep, Vocabulary<T> voc)
	{
		return appendVoc(toks, sep, voc, 0);
	}
}
