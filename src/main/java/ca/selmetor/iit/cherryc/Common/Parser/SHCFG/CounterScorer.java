/*
 * A production scorer that ignores its input and gives every production a score of 0, so every
 * derivation weighs the same.
 */
package ca.selmetor.iit.cherryc.Common.Parser.SHCFG;

import ca.selmetor.iit.cherryc.Common.Parser.Sentence;

public class CounterScorer implements IProdScorer
{

   public CounterScorer()
   {
   }

   public void initialize(Sentence input)
   {
   }

   public double score(Production p, int iLeft, int iMid, int iRight)
   {
      return 0;
   }

}
