/*
 * Scores a production over a span given by left, middle and right positions. Implementations such
 * as GrammarProdScorer need initialize to be called with the sentence first.
 */
package ca.selmetor.iit.cherryc.Common.Parser.SHCFG;

import ca.selmetor.iit.cherryc.Common.Parser.Sentence;

public interface IProdScorer 
{
   void initialize(Sentence input);
   double score(Production p, int iLeft, int iMid, int iRight);
}
