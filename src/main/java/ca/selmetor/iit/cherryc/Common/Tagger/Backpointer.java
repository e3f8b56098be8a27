/*
 * Records how a state was reached: its predecessor, its operation and the score added by that
 * step. Sorting puts the highest score first.
 */
package ca.selmetor.iit.cherryc.Common.Tagger;

public class Backpointer implements Comparable<Backpointer> {
	public double score;
	public State prev;
	
	public Operation op;
	
	public Backpointer(State s) {
		if (s.previous() == null)
			score = s.score();
		else
			score = s.score() - s.previous().score();
		prev = s.previous();
		
		op = s.op();
	}

	public int compareTo(Backpointer o) {
		return -Double.compare(score, o.score);
	}
	
	public String toString() {
		return String.format("%s:%1.4f", op, score);
	}
}
