/*
 * Parses and writes "key = value" settings and records which keys the getters have asked for, so
 * that getUnused can report settings nobody read. LoadFromFile fills an insertion-ordered map, and
 * saveToFile writes it back in that order. Every typed getter goes through getString, which marks
 * the key as used whether or not it is present.
 */
package ca.selmetor.iit.cherryc.Common.IO;

import java.io.PrintWriter;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Settings as "key = value" lines. Blank lines and lines starting with # are skipped; the key
 * ends at the first '='.
 */
public class ConfigUtil
//*********************
{
	Map<String, String> m_map = new LinkedHashMap<>();
	Set<String> m_used = new HashSet<>();

	public ConfigUtil()
	{
	}

	public static ConfigUtil LoadFromFile(FileEnum lines)
	{
		ConfigUtil conf = new ConfigUtil();
		for (String sLine : lines)
		{
			String sTrim = sLine.trim();
			if (sTrim.isEmpty() || sTrim.startsWith("#"))
				continue;
			int iEq = sTrim.indexOf('=');
			if (iEq < 0)
				throw new IllegalArgumentException("Not a key = value line: " + sLine);
			// A repeated key overwrites the earlier value but keeps its first position in the map;
			// "a = b = c" gives key "a" and value "b = c".
			conf.addLine(sTrim.substring(0, iEq).trim(), sTrim.substring(iEq + 1).trim());
		}
		return conf;
	}

	public void addLine(String sKey, String sValue)
	{
		m_map.put(sKey, sValue);
	}

	public void saveToFile(String sFile)
	{
		PrintWriter pw = ItWriter.getStream(sFile);
		for (Map.Entry<String, String> e : m_map.entrySet())
			pw.println(e.getKey() + " = " + e.getValue());
		pw.close();
	}

	public String getString(String sKey, String sDef, boolean bRequired)
	{
		m_used.add(sKey);
		String sVal = m_map.get(sKey);
		if (sVal == null && bRequired)
			throw new IllegalArgumentException("Required key missing: " + sKey);
		return sVal == null ? sDef : sVal;
	}

	public double getDouble(String sKey, double dDef)
	{
		return getDouble(sKey, dDef, false);
	}

	public double getDouble(String sKey, double dDef, boolean bRequired)
	{
		String sVal = getString(sKey, null, bRequired);
		// A value that is present but not a number throws NumberFormatException rather than
		// falling back to dDef.
		return sVal == null ? dDef : Double.parseDouble(sVal);
	}

	public int getInt(String sKey, int iDef)
	{
		String sVal = getString(sKey, null, false);
		return sVal == null ? iDef : Integer.parseInt(sVal);
	}

	public <E extends Enum<E>> E getEnum(String sKey, E def)
	{
		String sVal = getString(sKey, null, false);
		// The text must match a constant's name exactly, or valueOf throws
		// IllegalArgumentException.
		return sVal == null ? def : Enum.valueOf(def.getDeclaringClass(), sVal);
	}

	/**
	 * @return the keys that no getter has read
	 */
	public Set<String> getUnused()
	{
		Set<String> unused = new HashSet<>(m_map.keySet());
		unused.removeAll(m_used);
		return unused;
	}
}
