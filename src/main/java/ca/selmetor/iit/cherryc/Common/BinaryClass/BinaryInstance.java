/*
 * Holds one labelled example: a feature vector, a boolean label, a cost and an index. The trainers
 * use the cost as a margin or loss weight and the index to address per-example arrays. Cost and
 * index can be changed after construction.
 */
package ca.selmetor.iit.cherryc.Common.BinaryClass;

import ca.selmetor.iit.cherryc.Common.Learn.IFeatureVector;

public class BinaryInstance {
  int m_index;
  IFeatureVector m_fv;
  boolean m_label;
  double m_cost;

  public BinaryInstance(IFeatureVector fv, boolean label, double cost, int index) {
    m_index = index;
    m_fv = fv;
    m_label = label;
    m_cost = cost;
  }
  
  public IFeatureVector fv() {
    return m_fv;
  }
  
  public boolean y() {
    return m_label;
  }
  
  public double cost() {
    return m_cost;
  }
  
  public int index() {
    return m_index;
  }
  
  public void setCost(double dCost) {
    m_cost = dCost;
  }
  
  public void setIndex(int index) {
    m_index = index;
  }
  
}
