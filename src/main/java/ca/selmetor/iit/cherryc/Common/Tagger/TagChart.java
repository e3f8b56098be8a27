/*
 * Holds the search states for each input position, with one state per context at each position.
 * Positions -1 and iLen act as boundaries that always produce a new start state and store nothing.
 * setState merges a state into an existing context entry through updateTo, and setFinal does the
 * same for the single final state. pruneTo cuts a position down to its iBeam highest-scoring
 * states. updateFinalBack and updateStateBack add backpointers without replacing anything.
 */
package ca.selmetor.iit.cherryc.Common.Tagger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class TagChart {

  int m_iOrder = 0;
  int m_iLen = 0;
  String m_sStart;
  
  /**
   * One map per position from 0 to iLen-1, each keyed by context.
   */
  ArrayList<HashMap<Context,State>> m_chart;
  State m_final;
  
  public TagChart(int order, String sStart,int iLen){
    m_iOrder = order;
    m_sStart = sStart;
    m_iLen = iLen;
    m_chart = new ArrayList<HashMap<Context,State>>();
    for(int i = 0; i < iLen; i++)
      m_chart.add(new HashMap<Context,State>());
  }
  
  public Collection<State> getStates(int iIndex){
    // Boundary positions return a new start state on each call, so changes made to it are not kept
    // by the chart.
    if(iIndex == -1 || iIndex == m_iLen){
      ArrayList<State> lToRet = new ArrayList<State>(1);
      lToRet.add(new State(m_iOrder,m_sStart));
      return lToRet;
    }
    return m_chart.get(iIndex).values();
  }
  
  public State getState(int iIndex, Context con){
    if(iIndex == -1 || iIndex == m_iLen){
      return new State(m_iOrder,m_sStart);
    }
    return m_chart.get(iIndex).get(con);
  }
  
  /**
   * An existing entry is overwritten by updateTo with no score check, so the caller must decide
   * whether the new state is better.
   */
  public void setState(int iIndex, Context con, State state){
    HashMap<Context,State> map = m_chart.get(iIndex);
    if(map.containsKey(con))
      map.get(con).updateTo(state);
    else
      map.put(con, state);
  }

  public State getFinal(){
    return m_final;
  }
  
  public void setFinal(State state){
    if(m_final == null)
      m_final = state;
    else
      m_final.updateTo(state);
  }
  
  /**
   * Sorts ascending by score and removes the lowest ones; e.g. 5 states with beam 3 lose the 2
   * lowest, and a position with at most iBeam states is left unchanged.
   */
  public void pruneTo(int iIndex, int iBeam){
    HashMap<Context,State> entry = m_chart.get(iIndex);
    if(entry.values().size() <= iBeam)
      return;
    List<State> lStates = new ArrayList<State>(entry.values());
    Collections.sort(lStates);
    for(int i = 0; i < lStates.size() - iBeam;i++){
      entry.remove(lStates.get(i).context());
    }
  }

  /**
   * Requires setFinal to have been called first.
   */
  public void updateFinalBack(State state) {
    assert m_final != null;
    m_final.updateBackOnly(state);
  }
  
  /**
   * Requires a state for con at iIndex, since a missing one would fail on the null lookup.
   */
  public void updateStateBack(int iIndex,Context con, State state){
    HashMap<Context,State> map = m_chart.get(iIndex);
    assert map.containsKey(con);
    map.get(con).updateBackOnly(state);
  }
}
