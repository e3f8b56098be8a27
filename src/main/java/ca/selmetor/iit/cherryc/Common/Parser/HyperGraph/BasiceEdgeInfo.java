/*
 * Stores a fixed edge score and an optional feature vector, returning both unchanged, and prints
 * every edge as the same label.
 */
package ca.selmetor.iit.cherryc.Common.Parser.HyperGraph;

import ca.selmetor.iit.cherryc.Common.Learn.HashRealFV;

public class BasiceEdgeInfo implements IEdgeInfo {
    double m_score;
    HashRealFV m_fv;
    String m_comment;

    /**
     * Score-only edge, so fv() returns null here.
     */
    public BasiceEdgeInfo(double score) {
        m_score= score;
        m_fv= null;
    }

    public BasiceEdgeInfo(double score, HashRealFV fv) {
        m_score= score;
        m_fv= fv;
    }

    @Override
    public double score() { return  m_score; }

    @Override
    public HashRealFV fv() {  return m_fv;  }

    @Override
    public String prettyPrint() {
        return "Edge";
    }
}
