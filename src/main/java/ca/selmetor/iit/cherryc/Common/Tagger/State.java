/*
 * Represents one node of the tagging search: its context, score, the operation that reached it,
 * the previous state and an optional feature vector. Each state keeps a list of backpointers that
 * starts with one to itself. updateTo overwrites this state's fields with another's and records
 * it. updateBackOnly only records the other state. Ordering is by score alone, so sorting places
 * the lowest-scoring states first.
 */
package ca.selmetor.iit.cherryc.Common.Tagger;

import ca.selmetor.iit.cherryc.Common.Learn.HashRealFV;
import ca.selmetor.iit.cherryc.Common.Learn.IFeatureVector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class State implements Comparable<State>{

  
  Context m_con;
  double m_score;
  State m_prev;
  Operation m_op;
  IFeatureVector m_fv;

  
  /**
   * Records this state and every state later merged into it, in the order they arrived.
   */
  List<Backpointer> m_backList;
  
  public State(Context con, State prev, Operation op, double dScore){
    m_con = con;
    m_score = dScore;
    m_prev = prev;
    m_op = op;
    m_fv = null;
    
    m_backList = new ArrayList<Backpointer>();
    m_backList.add(new Backpointer(this));
  }
  
  public State(Context con, State prev, Operation op, double dScore, IFeatureVector fv){
    m_con = con;
    m_score = dScore;
    m_prev = prev;
    m_op = op;
    m_fv = fv;
    
    m_backList = new ArrayList<Backpointer>();
    m_backList.add(new Backpointer(this));
  }
  
  /**
   * The start state gets a new context from the order and start symbol, no previous state, an
   * operation built from the start symbol, score 0 and an empty HashRealFV.
   */
  public State(int miOrder,String msStart){
    this(new Context(miOrder,msStart),null,new Operation(msStart),0.0,new HashRealFV());
  }
  
  public Context context(){
    return m_con;
  }
  
  public double score(){
    return m_score;
  }
  
  public State previous(){
    return m_prev;
  }
  
  public Operation op(){
    return m_op;
  }
  
  /**
   * Ascending by score; equal scores compare as 0 whatever their contexts.
   */
  @Override
  public int compareTo(State o) {
    return Double.compare(score(),o.score());
  }

  public String toString(){
    return String.format("%s+%s:%1.4f",m_con,m_op,m_score);
  }

  public void setScore(double dScore) {
    m_score = dScore;
  }

  public IFeatureVector fv() {
    return m_fv;
  }

  /**
   * A read-only view, so the list grows only through updateTo and updateBackOnly.
   */
  public List<Backpointer> getBackpointers(){
    return Collections.unmodifiableList(m_backList);
  }
  
  /**
   * Replaces the contents in place, so maps already holding this object see the new values, while
   * earlier backpointers are kept.
   */
  public void updateTo(State state) {
    m_con = state.m_con;
    m_score = state.m_score;
    m_prev  = state.m_prev;
    m_op = state.m_op;
    m_fv = state.m_fv;
    m_backList.add(new Backpointer(state));
  }

   /**
    * Records the other state without changing score, context or path.
    */
   public void updateBackOnly(State state) {
    m_backList.add(new Backpointer(state));
  }
  
 
}
