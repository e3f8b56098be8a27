/*
 * Represents one hyperedge linking a parent node to an ordered list of child nodes, with edge data
 * of type T that supplies the weight and the terminal label. An edge with no children counts as
 * terminal. sig, toString and prettyPrint all render the parent first, then the children in order,
 * and fall back to the edge data's label for terminals. The child list is kept private: callers
 * get a read-only view or a reversed copy.
 */
package ca.selmetor.iit.cherryc.Common.Parser.HyperGraph;

import ca.selmetor.iit.cherryc.Common.Collections.Vocabulary;
import ca.selmetor.iit.cherryc.Common.Util.WordUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HyperEdge<T extends IEdgeInfo> implements IHyperEdge<T> {
    int m_index;
    HyperNode<T> m_parent;
    List<HyperNode<T>> m_children;
    T m_info;

  public HyperEdge(int index, HyperNode<T> parent, T info) {
    m_index= index;
    m_parent= parent;
    m_info= info;
    // An empty child list is what makes isTerminal() report true.
    m_children= new ArrayList<HyperNode<T>>(0);
  }
  public HyperEdge(int index, HyperNode<T> parent, List<HyperNode<T>> children, T info) {
        m_index= index;
        m_parent= parent;
        m_info= info;
        // Copies the caller's list, so later changes to that list do not alter this edge.
        m_children= new ArrayList<HyperNode<T>>(children);

  }
  public HyperEdge(int index, HyperNode<T> parent, HyperNode<T> child, T info) {
    m_index=index;
    m_parent= parent;
    m_info= info;
    m_children= new ArrayList<HyperNode<T>>(1);
    m_children.add(child);
  }

  @Override
  public List<HyperNode<T>> children() {
   // Read-only view that reflects the internal list, so callers cannot add or remove children
   // through it.
   return Collections.unmodifiableList(m_children);
  }

  @Override
  public int childCount() {
    return m_children.size();
  }

  @Override
  public Iterable<HyperNode<T>> reverseChildren() {
    // Builds a fresh reversed copy on each call, so children A,B,C yield C,B,A while the stored
    // order stays A,B,C.
    ArrayList<HyperNode<T>> rev= new ArrayList<HyperNode<T>>();
    rev.addAll(m_children);
    Collections.reverse(rev);
    return rev;
  }

  @Override
  public HyperNode<T> parent() { return m_parent; }
  @Override
  public boolean isTerminal() {
    if (m_children.size() == 0)
        return true;
    else
      return false;
  }
  @Override
  public int index() { return m_index; }
  @Override
  public double weight() {
    // Weight comes straight from the edge data, so m_info must be non-null before weight, sig or
    // toString is used.
    return m_info.score();
  }
  @Override
  public String sig() {
    // For example, parent sig NP with children DT and NN gives "NP DT NN", while a terminal NP
    // edge gives "NP Edge" under BasiceEdgeInfo.
    StringBuffer sb = new StringBuffer();
    sb.append(m_parent.sig());
    sb.append(" ");
    if (!isTerminal()) {
      boolean bFirst=true;
      for (HyperNode<T> hnChild : children()) {
        if (bFirst)
          bFirst = false;
        else
          sb.append(" ");
        sb.append(hnChild.sig());
      }
    } else {
      sb.append(m_info.prettyPrint());
    }
    return sb.toString();
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(m_parent);
    sb.append(" -> ");
    if (!isTerminal()) {
      boolean bFirst=true;
      for (HyperNode<T> child : children()) {
        if (bFirst)
          bFirst = false;
        else
          sb.append(" ");
        sb.append(child);
      }
    } else {
      sb.append(m_info.prettyPrint());
    }
    sb.append(" : ");
    sb.append(weight());
    return sb.toString();
  }

  @Override
  public T info() { return m_info; }
  @Override
  public String prettyPrint(Vocabulary<?> nodeCodes) {
    StringBuilder sb= new StringBuilder();
    // Braces appear even for terminals, so a result looks like "S <- {NP, VP} Edge" followed by a
    // tab and the weight at four decimals, passed to WordUtils.padLeft with width 10.
    sb.append(nodeCodes.lookup(parent().code()));
    sb.append(" <- {");
    boolean bFirst= true;
    for (HyperNode<T> child : children()) {
      if (bFirst)
        bFirst= false;
      else
        sb.append(", ");
      sb.append(nodeCodes.lookup(child.code()));
    }
    sb.append("} ");
    sb.append(m_info.prettyPrint());
    sb.append("\t");
    sb.append(WordUtils.padLeft(String.format("%1.4f", weight()), 10));
    return sb.toString();
  }
}
