/*
 * Gives the candidate tagging operations for a source string. Sources that survive the frequency
 * pruning get the set of operations seen for them in training. Targets seen with any other source
 * form an open tag set, offered to any source not in the dictionary. The second constructor keeps
 * targets of sources found in knownSet out of that open set.
 */
package ca.selmetor.iit.cherryc.Common.Tagger;

import ca.selmetor.iit.cherryc.Common.Collections.Counter;
import ca.selmetor.iit.cherryc.Common.Util.TokUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SparseDataTagDict implements ITagDict, Serializable{
  private static final long serialVersionUID = 2L;
  HashMap<String,HashSet<Operation>> m_opDict;
  HashSet<String> m_allTgts;
  
  public SparseDataTagDict(Iterable<Derivation> lTrain, int iMinFreq) {
    m_opDict = new HashMap<String,HashSet<Operation>>();
    m_allTgts = new HashSet<String>();

    // Every operation, no-op or not, counts toward its source's frequency.
    Counter<String> freqs = new Counter<String>();
    for(Derivation d : lTrain)
      for(Operation op : d.ops())
         freqs.increment(op.src());
    
    // Sources whose counts survive pruneByFreq(iMinFreq) decide which words get dictionary
    // entries.
    freqs.pruneByFreq(iMinFreq);
   
    // This is a second traversal of lTrain, so the Iterable must yield the same derivations twice.
    for(Derivation d : lTrain){
      for(Operation op : d.ops()){
        if(!op.isNoOp()){
          // Frequent sources store their exact operations, while other sources only add their
          // target to the open set.
          if(freqs.hasCountFor(op.src()))
            add(op);
          else if(!m_allTgts.contains(op.tgt()))
            m_allTgts.add(op.tgt());
        }
      }
    } 
    System.err.printf("Loaded %s tags for low freq words" , m_allTgts.size());
    System.err.println();
  }

  /**
   * Same two passes as the first constructor, except that rare sources listed in knownSet add
   * nothing to the open set.
   */
  public SparseDataTagDict(Iterable<Derivation> lTrain, Set<String> knownSet, int iMinFreq) {
    m_opDict = new HashMap<String,HashSet<Operation>>();
    m_allTgts = new HashSet<String>();
 
   
    Counter<String> freqs = new Counter<String>();
    for(Derivation d : lTrain)
      for(Operation op : d.ops())
         freqs.increment(op.src());
    
    freqs.pruneByFreq(iMinFreq);

    for(Derivation d : lTrain){
      for(Operation op : d.ops()){
        if(!op.isNoOp()){
          if(freqs.hasCountFor(op.src()))
            add(op);
          else if(!knownSet.contains(op.src())  && !m_allTgts.contains(op.tgt()))
            m_allTgts.add(op.tgt());
        }
      }
    }
    System.err.printf("Loaded %s tags for low freq words" , m_allTgts.size());
    System.err.println();
  }
  
  
  /**
   * Operations are kept per source in a set, so a repeated operation is stored once.
   */
  public void add(Operation op){
    HashSet<Operation> opSet = m_opDict.get(op.src());
    if(opSet == null){
      opSet = new HashSet<Operation>();
      m_opDict.put(op.src(),opSet);
    }
    
    if(!opSet.contains(op))
      opSet.add(op);
  }
  
  @Override
  public Collection<Operation> getOps(List<String> lsSrc) {
    // The tokens are joined with single spaces to form the lookup key, so a stored source must
    // match that exact form.
    String sSrc = TokUtils.appendTokens(lsSrc," ");
    Collection<Operation> opSet = m_opDict.get(sSrc);
    // For a source not in the dictionary, a new list pairs it with every open target, and it is
    // empty if no open targets were collected. A known source gets the stored set itself.
    if(opSet == null){
      opSet = new ArrayList<Operation>();
      for (String sTgt : m_allTgts) {
        opSet.add(new Operation(sSrc, sTgt));
      }
      return opSet;
    }else
      return opSet;
  }

  /**
   * Counts dictionary sources only, not the open targets.
   */
  public int size(){
    return m_opDict.size();
  }
}
