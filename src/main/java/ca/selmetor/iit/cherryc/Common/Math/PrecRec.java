/*
 * Computes precision and recall for set-valued answers. Each addSet call stores one Record holding
 * the gold size, the response size and the size of their intersection. macroScore averages the
 * per-record ratios, while microScore and microRecord pool the counts before dividing. The static
 * score method handles a single pair of sets without touching the stored list.
 */
package ca.selmetor.iit.cherryc.Common.Math;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A class to compute precision and recall, and to correctly calculate
 * micro- and macro-averaged precision and recall
 *
 */
public class PrecRec {

	public static class Record {
		public int gold;
		public int resp;
		public int right;
		public Record() { gold=0; resp=0; right=0; }
		public void add(Record r) {
			gold += r.gold;
			resp += r.resp;
			right += r.right;
		}
		public String toString() {
			return String.format("Right=%s Resp=%s Gold=%s",
					right,resp,gold);
		}
	}

	public static class Score {
		public double prec;
		public double rec;
		public Score() { prec=0; rec=0; }
		public double f1() {
			// Harmonic mean of precision and recall; when both are 0 the result is NaN.
			return 2*prec*rec / (prec+rec);
		}
		public String toString() {
			return String.format("P %2.2f\tR %2.2f\tF %2.2f",
					100*prec,100*rec,100*f1());
		}
	}

	List<Record> m_recs;

	public PrecRec() {
		m_recs = new ArrayList<Record>();
	}

	public <T> void addSet(Set<T> gold, Set<T> resp) {
		Record r = new Record();
		r.gold = gold.size();
		r.resp = resp.size();
		// Intersects a copy, so retainAll leaves the caller's gold set unchanged.
		Set<T> intersection = new HashSet<T>(gold);
		intersection.retainAll(resp);
		r.right = intersection.size();
		m_recs.add(r);
	}

	public Score macroScore() {
		Score s = new Score();
		for (Record r : m_recs) {
			// A record with zero responses yields NaN or Infinity here, which then spreads into
			// the average.
			double dPrec = (double) r.right/r.resp;
			double dRec = (double) r.right/r.gold;
			s.prec += dPrec;
			s.rec += dRec;
		}
		// Each record weighs equally. For example, records with right/resp of 1/1 and 0/9 give a
		// macro precision of 0.5 but a micro precision of 1/10 = 0.1.
		s.prec /= m_recs.size();
		s.rec /= m_recs.size();
		return s;
	}

	public Score microScore() {
		Record rTotal = new Record();
		for (Record r : m_recs) {
			rTotal.add(r);
		}
		Score s = new Score();
		s.prec = (double) rTotal.right / rTotal.resp;
		s.rec = (double) rTotal.right / rTotal.gold;
		return s;
	}

	public Record microRecord() {
		Record rTotal = new Record();
		for (Record r : m_recs) {
			rTotal.add(r);
		}
		return rTotal;
	}



	public static <T> Score score(Set<T> gold, Set<T> resp) {
		Record rTotal = new Record();
		rTotal.gold = gold.size();
		rTotal.resp = resp.size();
		Set<T> intersection = new HashSet<T>(gold);
		intersection.retainAll(resp);
		rTotal.right = intersection.size();
		Score s = new Score();
		// An empty response set scores a precision of 1.0, and an empty gold set scores a recall
		// of 1.0, instead of dividing by zero.
		s.prec = 1.0;
		if (rTotal.resp > 0)
			s.prec = (double) rTotal.right / rTotal.resp;
		s.rec = 1.0;
		if (rTotal.gold > 0)
			s.rec = (double) rTotal.right / rTotal.gold;
		return s;
	}
}
