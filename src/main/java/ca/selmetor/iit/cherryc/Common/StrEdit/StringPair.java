/*
 * Holds a source and target string as a hashable value. Equality compares both strings, and the
 * hash adds a distinct offset when one side is null.
 */
package ca.selmetor.iit.cherryc.Common.StrEdit;

public class StringPair {
	public String source;
	public String target;
	public StringPair(String source, String target) {
		this.source = source;
		this.target = target;
	}
	@Override public boolean equals(Object other) {
		if (other != null && other instanceof StringPair && source.equals(((StringPair)other).source) && 
				target.equals(((StringPair)other).target)
			) return true;
		else return false;
	}
	@Override public int hashCode() {
    	if (source == null) { return target == null ? 0 : target.hashCode() + 1; }
    	else if (target == null) { return source.hashCode() + 2; }
    	else { return source.hashCode() * 17 + target.hashCode(); }
  		}
}
