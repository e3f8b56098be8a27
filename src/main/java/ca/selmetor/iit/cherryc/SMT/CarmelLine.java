/*
 * One parsed lattice line: from and to node names, quoted comment, score; a null target marks the
 * root.
 */
package ca.selmetor.iit.cherryc.SMT;

public class CarmelLine {
	public String from;
	public String to;
	public String comment;
	public double score;
	
	public boolean isRoot() {
		if(to == null) {
			return true;
		} else {
			return false;
		}
	}
	
	public String toString() {
		return String.format("f=%s t=%s c=\"%s\" s=%s", from, to, comment, score);
	}

}
