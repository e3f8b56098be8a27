package ca.selmetor.iit.cherryc.SMT;

import ca.selmetor.iit.cherryc.Common.IO.ConfigUtil;
import ca.selmetor.iit.cherryc.Common.IO.FileEnum;
import ca.selmetor.iit.cherryc.Common.Math.MathUtils;
import ca.selmetor.iit.cherryc.Common.Util.TokUtils;

import java.security.InvalidParameterException;
import java.util.Arrays;

// A class representing aggregated BLEU sufficient statistics
public class BleuScorer {
  private static final String MAXGRAM = "maxgram";
  private static final String R = "R";
  private static final String MATCHES = "matches";
  private static final String GUESSES = "guesses";
    
  final int m_maxGram;
  double dR;
  double[] rgdMatches;
  double[] rgdGuesses;

  
	public enum LB {
	  Lin,
	  LinBrev,
	  NegLin,
	  NegLinBrev
  };


  // Constructor for an initially empty Bleu counter.
  public BleuScorer() {
    m_maxGram = 4;
    dR = 0.0;
    rgdMatches = new double[m_maxGram+1];
    rgdGuesses = new double[m_maxGram+1];
  }

  // Loads BLEU score counts from a file in key-value format:
  //
  //   maxgram = 4
  //   R = 100.0
  //   matches = <maxgram+1 values>
  //   guesses = <maxgram+1 values>
  public BleuScorer(String sBleuCountFile) {
      ConfigUtil conf = ConfigUtil.LoadFromFile(new FileEnum(sBleuCountFile));
      m_maxGram = conf.getInt(MAXGRAM, 4);
      // R is required and its default is -1.
      dR = conf.getDouble(R, -1, true);

      String sMatchLine = conf.getString(MATCHES, "", true);
      rgdMatches = TokUtils.parseToDoubleArray(sMatchLine);
      assert((rgdMatches.length == m_maxGram + 1)) : "Error reading BLEU counts, wrong number of matches : " + sMatchLine;
      
      String sGuessLine = conf.getString(GUESSES, "", true);
      rgdGuesses = TokUtils.parseToDoubleArray(sGuessLine);
      assert((rgdGuesses.length == m_maxGram + 1)) : "Error reading BLEU counts, wrong number of guesses : " + sGuessLine;
  }

  // Resets the counts to one match and one guess for each n-gram order from 2 up
  public void primeForOrange() {
    dR=0.0;
    rgdMatches = new double[] { 0.0, 0.0, 1.0, 1.0, 1.0 };
    rgdGuesses = new double[] { 0.0, 0.0, 1.0, 1.0, 1.0 };
  }
  
  // Given a single 1-best and truth, compute n-gram matches
  //  and add to the internal counts.
  public void foldIn(String sRef, String sResp) {
    String[] rgsRef = TokUtils.whiteSpaceTokenize(sRef);
    String[] rgsResp = TokUtils.whiteSpaceTokenize(sResp);
    BleuMatcher m = new BleuMatcher(rgsRef, m_maxGram);
    int[] rgiThisMatch = m.match(new String[0], rgsResp);
    foldIn(rgiThisMatch, rgsRef.length);
  }
  
  // Given a bleu matcher with preprocessed references and a given response
  //  matches this and folds those counts in.
  public void foldIn(BleuMatcher matcher, String onebest) {
    int[] matches = matcher.match(new String[0], TokUtils.whiteSpaceTokenize(onebest));
    // Uses the reference length closest to the test length, as multi-reference BLEU does.
    foldIn(matches, matcher.closestRefLen(matches[0]));
  }
  
  // Fold in counts from another bleu scorer
  public void foldIn(BleuScorer scorer) {
    // The arrays are maxGram+1 long, so mismatched orders cannot be added slot by slot.
    if (scorer.m_maxGram != m_maxGram)
      throw new InvalidParameterException("Trying to combine scorers without matching n-gram types");
    
    dR += scorer.dR;
    for (int i=0; i<=m_maxGram; i++) {
      rgdMatches[i] = rgdMatches[i] + scorer.rgdMatches[i];
      rgdGuesses[i] = rgdGuesses[i] + scorer.rgdGuesses[i];
    }
  }
  
  // Fold in the counts for a single target sentence.
  //  rgiThisMatch[0] is the length of the target sentence. rgiThisMatch[i] is the
  //  number of n-gram matches for each n-gram class (i=1..m_maxGram). The "guesses"
  //  for each n-gram class are computed from the sentence length, without context.
  public void foldIn(int[] rgiThisMatch, double reflen) {
    dR += reflen;
    for (int i=0; i<=m_maxGram; i++) {
      rgdMatches[i] += rgiThisMatch[i];
      // Slot 0 of the matches accumulates the test length, and the brevity penalty reads it from
      // there.
      if (i > 0)
        rgdGuesses[i] += calcTargetNgrams(i, 0, rgiThisMatch[0]);
    }
  }

  // Computes the log BLEU score from match and guess counts and the reference length.
  public static double calcBleu(double[] matches, double[] guesses, double r, int maxgram, boolean bVerbose) {
    double dPrec, dLogB;

    // Slot 0 of matches is the total test length, so for example r=110 over c=100 gives a log
    // penalty of -0.1. A zero length divides by zero.
    dLogB = Math.min(0, 1 - (r / matches[0])); // BLEU brevity penalty

    // Averages the log precision over the n-gram classes
    for (int i=1; i<=maxgram; i++) {
      // A floor keeps log finite; one zero order drives the score toward zero without turning it
      // into NaN.
      dPrec = 1.0e-20;
      if (matches[i] > 0) { // zero match avoidance
          dPrec = matches[i]/guesses[i];
      }
      if (bVerbose)
        System.err.printf("%s : %1.0f/%1.0f = %g%n", i, matches[i], guesses[i], dPrec);
      dLogB += Math.log(dPrec)/maxgram;
    }

    if (bVerbose)
      System.err.printf("sentence len: %s   ref len: %s%n", matches[0], r);

    return dLogB;    
  }
  
  // Number of n-grams of order iN in a test of iTestSize tokens preceded by iConSize context tokens
  public static int calcTargetNgrams(int iN, int iConSize, int iTestSize)
  {
    assert(iN >= 1 && iN <= 4) : "Requested count for invalid value of N";
	  // n-grams of order iN in the test, plus those that start in up to iN-1 context tokens.
	  // Example: iN=3, iConSize=5, iTestSize=10 gives 8+2=10. Never negative.
	  return Math.max(0, iTestSize-(iN-1) + Math.min(iConSize, iN - 1));		  
  }
  
  // Same calculation, on the counts contained in this object
  public double calcBleu(boolean verbose) {
    // Scaled to 0..100, unlike the joint calcBleu, which returns 0..1.
    return 100 * Math.exp(calcBleu(rgdMatches, rgdGuesses, dR, m_maxGram, verbose));
  }

  // Calculates a joint bleu, where the new match results are added to those created by this object.
  public double calcBleu(int[] matches, double r) {
    double[] matchSum = Arrays.copyOf(rgdMatches, rgdMatches.length);;
    double[] guessSum = Arrays.copyOf(rgdGuesses, rgdGuesses.length);;
    double rSum = dR;
    
    rSum += r;
    for (int i=0; i<=m_maxGram; i++) {
      matchSum[i] += matches[i];
      if (i>0)
        guessSum[i] += calcTargetNgrams(i, 0, matches[0]);
    }
    return Math.exp(calcBleu(matchSum, guessSum, rSum, m_maxGram, false));
  }

  // Weighted sum of the BLEU scores for each maximum n-gram order
  public double calcLiangBleu(int[] matches, double r) {
	  double dBleu;
	  double[] matchSum = new double[matches.length];
	  double[] guessSum = new double[matches.length];
	  for (int i=0; i<=m_maxGram; i++) {
	      matchSum[i] += matches[i];
	      if (i>0)
	        guessSum[i] += calcTargetNgrams(i, 0, matches[0]);
	    }
	  
	  dBleu = 0;
		for (int i=1; i<=m_maxGram; i++) {
		    // Order i gets weight 1/2^(maxGram-i+1), e.g. with maxGram 4 the weights are 1/16,
		    // 1/8, 1/4, 1/2 for orders 1..4. The brevity term uses r against this sentence alone.
		    dBleu += Math.exp(calcBleu(matchSum, guessSum, r, i, false))/Math.pow(2, m_maxGram - i + 1);
		}
	return dBleu;
  }
  
  public double[] matches() {
    return rgdMatches;
  }
  
  public double[] guesses() {
    return rgdGuesses;
  }
  
  public boolean isEmpty() {
    return MathUtils.almostEqual(dR, 0);
  }
  
  public double refLen() {
    return dR;
  }
  
  public void scaleCounts(double dScale) {
    dR = dR * dScale;
    for (int i=0; i<=m_maxGram; i++) {
      rgdMatches[i] = rgdMatches[i] * dScale;
      rgdGuesses[i] = rgdGuesses[i] * dScale;
    }
  }
  
  public String summary() {
    return String.format("%s : %s : %1.0f : %1.2f", TokUtils.appendTokens(rgdMatches, ","), 
                                    TokUtils.appendTokens(rgdGuesses, ","),
                                    dR, calcBleu(false));
  }
  
  public double brevity() {
    return 1 - (dR / rgdMatches[0]);
  }
  
  // Sentence-level BLEU with multiplicative smoothing of the higher-order precisions
  public double calcMayBleu(int[] matches, double reflen) {
    assert(matches.length >= m_maxGram + 1);
    double dBrev, dBleu;
    double[] guesses = new double[m_maxGram + 1];
    
    for (int i=1; i<=m_maxGram; i++)
      guesses[i] = calcTargetNgrams(i, 0, matches[0]);

    // Integer counts mixed with double guesses give double division. No smoothing is applied to
    // unigrams, so zero unigram matches gives a score of 0.
    dBleu = matches[1] / guesses[1];
    for (int i=2; i<=m_maxGram; i++)
      dBleu *= (matches[i] + 1) / (guesses[i] + 1.0);
    
    // dBrev is at most 1 and shrinks the root exponent for short outputs, which lowers the score
    // below 1.
    dBrev = Math.min(1.0, guesses[1] / reflen);
    dBleu = Math.pow(dBleu, 1.0 / (m_maxGram * dBrev));
    
    return dBleu;
  }

  // Additive correction of the full bleu equation
  public double calcBleuPlusOne(int[] matches, double reflen, boolean bAddI) {
    assert(matches.length >= m_maxGram + 1);
    double dPrec, dLogB;
    double[] guesses = new double[m_maxGram + 1];
    
    for (int i=1; i<=m_maxGram; i++)
      guesses[i] = calcTargetNgrams(i, 0, matches[0]);
    
    dLogB = Math.min(0, 1 - (reflen / guesses[1])); // Modified shortest-length-penalty
    for (int i=1; i<=m_maxGram; i++) { // Modified n-gram precision
      if (i > 1) {
        if (bAddI)
          dPrec = (matches[i] + 1) / (guesses[i] + i);
        else
          dPrec = (matches[i] + 1) / (guesses[i] + 1.0);
      } else {
        dPrec = matches[i] / guesses[i];
      }
      // The fixed 0.25 weight assumes four orders, whatever m_maxGram is.
      dLogB += 0.25 * Math.log(dPrec);          
    }
    
    return Math.exp(dLogB);
  }
  
  public void saveToFile(String sBleuCountOutFile) {
    ConfigUtil conf = new ConfigUtil();
    conf.addLine(MAXGRAM, Integer.toString(m_maxGram));
    conf.addLine(R, Double.toString(dR));
    conf.addLine(MATCHES, TokUtils.appendTokens(rgdMatches, " "));
    conf.addLine(GUESSES, TokUtils.appendTokens(rgdGuesses, " "));
    conf.saveToFile(sBleuCountOutFile);
  }
  
  public double linBleu(	int[] matches, LB bleu) {
		double[] rgdTotalMatches = matches();
		double dRefLen = refLen();
		double dBleuScore = 0;

		// matches[0] is an int divided by a double, so no integer truncation occurs. The linear
		// length term uses this object's totals, and the ...Brev variants use the brevity form
		// only when the reference is longer than the test.
		if (bleu == LB.Lin || bleu == LB.NegLin || (((bleu == LB.LinBrev || bleu == LB.NegLinBrev) && (dRefLen <= rgdTotalMatches[0])))){
			dBleuScore += (-matches[0] / rgdTotalMatches[0]);
		} else if (bleu == LB.LinBrev || bleu == LB.NegLinBrev) {
			dBleuScore += ((dRefLen / rgdTotalMatches[0]) - 1)*((double)matches[0]/rgdTotalMatches[0]);
		}

		// Adds the average of the per-order match ratios
		for (int i=1; i<=4; i++) {
			dBleuScore += 0.25 * (matches[i] / rgdTotalMatches[i]);
		}

		return dBleuScore;
	}


	public static double GoogLinBleu(int[] matches) {
		double[] dTheta = calcLinTheta(10, 0.85, 0.7);
		double dRes = 0;
		for (int i=0; i<5; i++)
			dRes += matches[i]*dTheta[i];
		return dRes;
	}

	private static double[] calcLinTheta(int T, double p, double r) {
		double[] toRet = new double[5];
		toRet[0] = -1.0/T;
		for (int i=1; i<5; i++) {
			// Order-n weight is 1/(4·T·p·r^(n-1)), e.g. order 1 with T=10 and p=0.85 gives 1/34.
			// The length weight is -1/T.
			toRet[i] = 1.0/(4*T*p*Math.pow(r, i-1));
		}
		return toRet;
	}

}
