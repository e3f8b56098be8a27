/*
 * Edge info that holds a changeable score and an optional lexical string. The string is also the
 * printable label, so an edge built with the score-only constructor prints null.
 */
package ca.selmetor.iit.cherryc.Common.Parser.SHCFG;

import ca.selmetor.iit.cherryc.Common.Learn.HashRealFV;
import ca.selmetor.iit.cherryc.Common.Parser.HyperGraph.IEdgeInfo;

public class CfgEI implements IEdgeInfo 
{
   double m_score;
   String m_lex;

   public CfgEI(double score)
   {
      m_score = score;
      m_lex = null;
   }
   
   public CfgEI(double score, String lex)
   {
      m_score = score;
      m_lex = lex;
   }

   public HashRealFV fv()
   {
      // No feature vector is kept, so calling fv always throws.
      throw new UnsupportedOperationException();
   }
   
   public String prettyPrint()
   {
      return m_lex;
   }

   public double score()
   {
      return m_score;
   }

   public String lex() 
   {
      return m_lex;
   }

   public void changeScore(double score)
   {
      m_score = score;
   }
}
