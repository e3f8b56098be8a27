/*
 * Wraps a single string as a feature whose equality, hash code, ordering and printed form all come
 * from that string, so Features built from equal strings are interchangeable as map keys.
 */
package ca.selmetor.iit.cherryc.Common.Learn;

import java.io.Serializable;

public class Feature implements Serializable, Comparable<Feature> {
	private static final long serialVersionUID = 1L;
	private String m_string;

	public Feature(String string) {
		m_string = string;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Feature)
			return m_string.equals(((Feature)obj).m_string);
		else
			return false;
	}

	public String toString() {
		return m_string.toString();
	}

	public int hashCode() {
		return m_string.hashCode();
	}

	public int compareTo(Feature o) {
		return m_string.compareTo(o.m_string);
	}
}
