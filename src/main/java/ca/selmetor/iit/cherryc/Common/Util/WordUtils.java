package ca.selmetor.iit.cherryc.Common.Util;

import java.util.regex.Pattern;

/**
 * This class contains some methods to help manipulate words.
 */
public class WordUtils
{

	public static String getWordShape(String sWord)
	{
		StringBuilder sb = new StringBuilder();
		char cCollecting = '~';
		for (char ch : sWord.toCharArray())
		{
			char chBack = getCharShape(ch);
			// Runs of the same shape collapse to one symbol, so "Hello12" gives "Aa0". The first
			// character is always appended, so the '~' start value is never compared against. An
			// empty word gives "".
			if (sb.length() == 0 || !(cCollecting == chBack))
			{
				cCollecting = chBack;
				sb.append(chBack);
			}
		}
		return sb.toString();
	}

	private static char getCharShape(char ch)
	{
		if (Character.isLowerCase(ch)) return 'a';
		if (Character.isUpperCase(ch)) return 'A';
		if (Character.isDigit(ch)) return '0';
		return ch;
	}

	public static String getWordClass(String sWord)
	{
		// The first match wins. The length check sends a single capital like "I" to the first-cap
		// class. Only ASCII letters match these patterns. A word that starts and ends with '-'
		// counts as punctuation even if it has letters inside.
		if (sWord.length() > 1 && pAllCap.matcher(sWord).find())
			return "%%CALLCAP%";
		else if (pFirstCap.matcher(sWord).find())
			return "%%CFSTCAP%";
		else if (pLower.matcher(sWord).find())
		{
			// Suffixes are tested only on all-lowercase words, and "ing" is tested before "s".
			if (sWord.endsWith("ing"))
				return "%%CLING%";
			else if (sWord.endsWith("ed"))
				return "%%CLED%";
			else if (sWord.endsWith("s"))
				return "%%CLS%";
			else
				return "%%CLOWER%";
		}
		else if (pPunc.matcher(sWord).find())
			return "%%CPUNC%";
		else if (sWord.startsWith("-") && sWord.endsWith("-"))
			return "%%CPUNC%";
		else if (pDigit.matcher(sWord).find())
			return "%%CNUM%";
		else
			return "%%COTHER%";
	}

	private static Pattern pAllCap = Pattern.compile("^[A-Z]+$");
	private static Pattern pFirstCap = Pattern.compile("^[A-Z]");
	private static Pattern pLower = Pattern.compile("^[a-z]+$");
	/**
	 * Strings made only of ",.-" already match pPunc first, so a word reaching this pattern needs
	 * at least one digit to be a number.
	 */
	private static Pattern pDigit = Pattern.compile("^[0-9,.-]+$");
	private static Pattern pPunc = Pattern.compile("^[.,!@#$%^&*+=\\/'\";:`(){}\\[\\]~-]+$");

	/**
	 * Pad the right side to a given length of String s.
	 * @param s {@link String} to pad
	 * @param n Length to pad to
	 * @return {@link String}
	 */
	public static String padRight(String s, int n)
	{
		// A string already longer than n is returned whole, not cut.
		return String.format("%1$-" + n + "s", s);
	}

	/**
	 * Pad the left side to a given length of String s.
	 * @param s {@link String} to pad
	 * @param n Length to pad to
	 * @return {@link String}
	 */
	public static String padLeft(String s, int n)
	{
		return String.format("%1$" + n + "s", s);
	}

	/**
	 * Change the extension of a file name.
	 * @param sFileName
	 * @param sNewExt
	 * @return {@link String}
	 */
	public static String changeExtension(String sFileName, String sNewExt)
	{
		// Only the last dot counts, so "a.tar.gz" with "txt" becomes "a.tar.txt".
		int iDot = sFileName.lastIndexOf('.');
		// a name without extension gets the new extension appended
		if (iDot < 0)
			iDot = sFileName.length();
		return sFileName.substring(0, iDot) + "." + sNewExt;
	}

	/**
	 * This adds two strings (of any length) using an XOR elementwise operator.
	 * <b>Note:</b> The result of this method can be inconsistent with the String
	 * package implementation!
	 * @param s1 {@link String}
	 * @param s2 {@link String}
	 * @return {@link String}
	 */
	public static String xor(String s1, String s2)
	{
		byte[] bytes1 = s1.getBytes();
		byte[] bytes2 = s2.getBytes();
		// Both strings are encoded and decoded with the platform default charset. Past the end of
		// the shorter input, the longer input's bytes are copied unchanged.
		int len = bytes1.length > bytes2.length ? bytes1.length : bytes2.length;
		byte[] res = new byte[len];
		for (int i = 0; i < len; i++)
		{
			if (i < bytes1.length)
			{
				if (i < bytes2.length)
					res[i] = (byte) (bytes1[i] ^ bytes2[i]);
				else
					res[i] = bytes1[i];
			}
			else
			{
				res[i] = bytes2[i];
			}
		}
		return new String(res);
	}

}
