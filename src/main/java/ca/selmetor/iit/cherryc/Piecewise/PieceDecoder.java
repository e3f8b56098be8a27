/*
 * Scores candidate explanations ("filters") for a head/modifier pattern against a weight vector
 * and picks the best, for a latent-variable binary classifier. Each filter maps the pattern to one
 * token's feature vector, or to tag-pair features, shifted into that filter's own block of the
 * weight space. The NONE reading stands for a negative label, and its score acts as the threshold
 * a positive filter must beat. assignCosts runs once over the data: it fixes each example's latent
 * filter, merges positives sharing a token and filter into one training point, and turns the merge
 * counts into per-point costs.
 */
package ca.selmetor.iit.cherryc.Piecewise;

import ca.selmetor.iit.cherryc.Common.Collections.Counter;
import ca.selmetor.iit.cherryc.Common.Collections.Vocabulary;
import ca.selmetor.iit.cherryc.Common.Learn.ArrayRealFV;
import ca.selmetor.iit.cherryc.Common.Learn.IWeightVector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class PieceDecoder {
	int m_iNumLat;
	int m_iNumFeats;
	double m_dFalseNegCost;
	List<ArrayRealFV> m_lTokFeats;
	IWeightVector m_wv;
	Random m_rand;
	
	Vocabulary<String> m_pairFeatVoc;
	
	/**
	 * Fixed switches: NONE yields an empty vector unless m_includeNone is set, and m_includeLinear
	 * and m_includePair decide which filters are searched and allowed as gold.
	 */
	boolean m_includeNone = false;
	boolean m_includeLinear = true;
	boolean m_includePair = false;
	boolean m_splitNegs = false;
	
	public static String[] AllPos = new String[]{"#","$","''",",",".",":","CC","CD","DT","EX","FW",
		"IN","JJ","JJR","JJS","LRB","LS","MD","NN","NNP","NNPS","NNS","PDT","POS","PRP","PRP$",
		"RB","RBR","RBS","ROOT","RP","RRB","SYM","TO","UH","VB","VBD","VBG","VBN","VBP","VBZ",
		"WDT","WP","WP$","WRB","``"};
	
	List<PieceFilt> m_allFilters;
	
	/**
	 * One shared zero-length vector, returned for NONE whenever m_includeNone is off.
	 */
	ArrayRealFV m_fvEmpty;

	public PieceDecoder(int iNumLat, int iNumFeats, double dFalseNegCost,
			List<ArrayRealFV> lTokFeats, IWeightVector wv, Random rand) {
		m_fvEmpty = new ArrayRealFV(new int[0],new double[0],0);
		m_iNumLat = iNumLat;
		m_iNumFeats = iNumFeats;
		m_dFalseNegCost = dFalseNegCost;
		m_lTokFeats = lTokFeats;
		m_wv = wv;
		m_rand = rand;
		
		m_allFilters = new ArrayList<PieceFilt>();
		// Takes every PieceFilt constant except the first and the last; PAIR is added separately
		// just below.
		if(m_includeLinear)
			m_allFilters.addAll(Arrays.asList(PieceFilt.values()).subList(1, PieceFilt.values().length-1));
		if(m_includePair)
			m_allFilters.add(PieceFilt.PAIR);
		
		m_pairFeatVoc= new Vocabulary<String>();
		m_pairFeatVoc.lookupIndex("BIAS");
		m_pairFeatVoc.lookupIndex("LEN");
		// The 46 tags give 46*46*2 = 4232 tag-pair-direction keys, plus BIAS and LEN; freezing the
		// vocabulary keeps later lookups from adding entries.
		for(String sPos1 : AllPos)
			for(String sPos2 : AllPos)
				for(String sPos3 : Arrays.asList("<",">"))
					m_pairFeatVoc.lookupIndex(sPos1+":"+sPos2+":"+sPos3);
		m_pairFeatVoc.stopGrowth();

	}
	
	/**
	 * Builds the same frozen vocabulary as the constructor, so callers can size or read pair
	 * features without a decoder.
	 */
	public static Vocabulary<String> getVoc() {
		Vocabulary<String> voc = new Vocabulary<String>();
		
		voc.lookupIndex("BIAS");
		voc.lookupIndex("LEN");
		for(String sPos1 : AllPos)
			for(String sPos2 : AllPos)
				for(String sPos3 : Arrays.asList("<",">"))
					voc.lookupIndex(sPos1+":"+sPos2+":"+sPos3);
		voc.stopGrowth();		

		
		return voc;
	}
	
	/**
	 * The two errors are costed differently: gold true predicted false costs m_dFalseNegCost, and
	 * gold false predicted true costs 1.0.
	 */
	public double loss(boolean y, boolean ybar) {
		if(y==ybar)
			return 0.0;
		else if(y==false&&(ybar==true))
			return 1.0;
		else
			return m_dFalseNegCost;
	}
	
	/**
	 * The loss that is paid if the prediction turns out opposite to y.
	 */
	public double potentialLoss(boolean y) {
		if(y==false)
			return 1.0;
		else
			return m_dFalseNegCost;
	}
	
	/**
	 * Negatives always get NONE, and positives get a random filter from the valid gold list. That
	 * list must be non-empty, since Random.nextInt(0) throws. ROOT also takes the gold root token.
	 */
	public PieceLatent initLatent(PieceExample ex) {
		if(ex.y()==false)
			return new PieceLatent(PieceFilt.NONE);
		
		List<PieceFilt> validGoldZ = getValidGoldZs(ex.m_validGoldZs);
		int iFilt=m_rand.nextInt(validGoldZ.size());
		PieceFilt f = validGoldZ.get(iFilt);
		
		if(f!=PieceFilt.ROOT)
			return new PieceLatent(f);

		int iRoot = ex.goldRoot();
		return new PieceLatent(f,iRoot);
	}
	
	/**
	 * Starts from negative infinity, so any finite score wins and the result is the best gold
	 * filter. ROOT is pinned to the gold root.
	 */
	public PieceLatent inferLatent(PieceExample ex) {
		if(ex.y()==false)
			return new PieceLatent(PieceFilt.NONE);
		
		PieceExample toRet= searchLatent(Double.NEGATIVE_INFINITY,ex.x(),getValidGoldZs(ex.m_validGoldZs),ex.goldRoot());
		assert toRet.z().filt!=PieceFilt.NONE;
		return toRet.z();
	}
	
	/**
	 * The NONE score is the threshold, so a positive answer comes back only if some filter scores
	 * strictly above it.
	 */
	public PieceExample classifyStructExample(PiecePattern x) {
		double dNoneScore = m_wv.score(getFeatures(x,false,new PieceLatent(PieceFilt.NONE)));
		return searchLatent(dNoneScore,x);
	}
	/**
	 * Adding dBias to the threshold makes a positive answer harder to get when dBias is positive.
	 */
	public PieceExample classifyStructExample(PiecePattern x, double dBias) {
		double dNoneScore = m_wv.score(getFeatures(x,false,new PieceLatent(PieceFilt.NONE)));
		return searchLatent(dNoneScore+dBias,x);
	}

	/**
	 * Gold true is countered by the negative NONE reading. Gold false with no active filter gets
	 * the best-scoring positive. Otherwise the given filter is returned as a positive.
	 */
	public PieceExample findMostViolatedConstraint(PiecePattern x, boolean y,	PieceLatent z) {
	
		if(y==true)
			return new PieceExample(x,false,new PieceLatent(PieceFilt.NONE));
		else if(z==null)
			return searchLatent(Double.NEGATIVE_INFINITY,x);
		else
			return new PieceExample(x,true,z);
	}

	public PieceDecLossSum getLossSum(PieceExample exGold) {
		ArrayRealFV fvGold = getFeatures(exGold.x(),exGold.y(),exGold.z());
		double scoreGold = weights().score(fvGold);
		
		PieceExample dResp = findMostViolatedConstraint(exGold.x(),exGold.y(),exGold.activeZ());
		ArrayRealFV fvResp = getFeatures(dResp.x(),dResp.y(),dResp.z());
		double scoreResp = weights().score(fvResp);
		
		return new PieceDecLossSum(new PieceDecEntry(scoreGold,fvGold,exGold),
				new PieceDecEntry(scoreResp,fvResp,dResp));
	}

	/**
	 * Gives the token whose features a filter reads, following the same cases as getFeatures; ROOT
	 * uses the root token stored in the latent.
	 */
	public int getTokenIndex(PiecePattern x, boolean y, PieceLatent z) {
		if(y==false) {
			assert false:"Token not defined for false";
			return -1;
		} else if (z.filt==PieceFilt.PAIR) {
			assert false:"Token not defined for pair";
			return -1;
		} else if (z.filt==PieceFilt.NAH) {
			return x.head();
		} else if (z.filt==PieceFilt.HTOL||z.filt==PieceFilt.HTOR
				||z.filt==PieceFilt.HTOL1||z.filt==PieceFilt.HTOR1
				||z.filt==PieceFilt.HTOL5||z.filt==PieceFilt.HTOR5) {
			return x.mod();			
		} else if (z.filt==PieceFilt.ROOT) {
			return z.tok;			
		} else {
			assert false:"Token not defined for true, non-pair weirdo state";
			return -1;
		}
	}
	
	public ArrayRealFV getFeatures(PiecePattern x, boolean y, PieceLatent z) {
		// each filter gets its own block of m_iNumFeats feature indices
		int iFeatMod = z.filt.ordinal()-1;
		
		if(y==false) {
			assert z.filt==PieceFilt.NONE;
			
			if(m_includeNone) {
				// NONE gets the last block, index values().length-1, when it has features.
				iFeatMod=PieceFilt.values().length-1;
				int iPairPlusDist = m_pairFeatVoc.lookupIndex(x.pairSig());
				int iDist = x.dist();
				// The base vector puts 1 at index 0 (BIAS), 0 at index 1 (LEN), and the distance
				// at the tag-pair index.
				ArrayRealFV fvBase = new ArrayRealFV(new int[]{0,1,iPairPlusDist},
						new double[]{1,0,iDist},3);
				return new ArrayRealFV(fvBase,iFeatMod*m_iNumFeats);
			} else {
				return m_fvEmpty;
			}
			
		} else if(z.filt==PieceFilt.PAIR) {
			int iPairPlusDist = m_pairFeatVoc.lookupIndex(x.pairSig());
			int iDist = x.dist();
			ArrayRealFV fvBase = new ArrayRealFV(new int[]{0,1,iPairPlusDist},
					new double[]{1,0,iDist},3);
			return new ArrayRealFV(fvBase,iFeatMod*m_iNumFeats);
		} else {
			assert(iFeatMod >=0);
			ArrayRealFV fvBase;
			if(z.filt==PieceFilt.NAH) {
				fvBase = m_lTokFeats.get(x.head());
			} else if(z.filt==PieceFilt.HTOL||z.filt==PieceFilt.HTOR
					||z.filt==PieceFilt.HTOL1||z.filt==PieceFilt.HTOR1
					||z.filt==PieceFilt.HTOL5||z.filt==PieceFilt.HTOR5) {
				fvBase = m_lTokFeats.get(x.mod());
			} else if(z.filt==PieceFilt.ROOT) {
				fvBase = m_lTokFeats.get(z.tok);
			} else {
				fvBase = m_fvEmpty;
				assert false;
			}
			return new ArrayRealFV(fvBase,iFeatMod*m_iNumFeats);
		}
	}

	/**
	 * Searches all configured filters and places no limit on the ROOT token.
	 */
	private PieceExample searchLatent(double dMaxInit, PiecePattern x) {
		return searchLatent(dMaxInit,x,m_allFilters,-1);
	}
	
	/**
	 * ROOT is never accepted here, so callers check for it in the else branch, which scores one
	 * candidate per root token. Distances are taken within the sentence, ROOT sitting just before
	 * its first token.
	 */
	private boolean checkFilterReqs(PieceFilt f, PiecePattern x) {
		if((f==PieceFilt.NAH && x.head()!=-1)||
				(f==PieceFilt.HTOL&&(x.head()>x.mod()))||
				(f==PieceFilt.HTOR&&(x.head()<x.mod()))||
				(f==PieceFilt.HTOL1&&(x.head()>x.mod()||x.dist()!=1))||
				(f==PieceFilt.HTOR1&&(x.head()!=x.mod()+1))||
				(f==PieceFilt.HTOL5&&(x.head()>x.mod()||x.dist()>5))||
				(f==PieceFilt.HTOR5&&(x.head()<x.mod()||(x.head()-x.mod())>5))||
				(f==PieceFilt.PAIR))
			return true;
		else
			return false;
	}
	
	/**
	 * Keeps a running maximum that starts at dMaxInit, and a candidate replaces it only with a
	 * strictly larger score. On ties the earlier filter in toSearch wins. If nothing beats
	 * dMaxInit, the result is false with NONE.
	 */
	private PieceExample searchLatent(double dMaxInit, PiecePattern x, List<PieceFilt> toSearch, int iTrueRoot) {
		boolean yret=false;
		PieceLatent zret= new PieceLatent(PieceFilt.NONE);
		double dMaxScore= dMaxInit;
			
		for(PieceFilt f : toSearch) {
			assert f != PieceFilt.NONE;
			
			boolean ybar = true;
			if(checkFilterReqs(f,x)) {
				PieceLatent zbar = new PieceLatent(f);
				double dScore = m_wv.score(getFeatures(x,ybar,zbar));
				if(dScore>dMaxScore) {
					yret=ybar;
					zret=zbar;
					dMaxScore=dScore;
				}
			} else if (f==PieceFilt.ROOT) {
				// A value of -1 means no gold root is known, so every root candidate of the
				// pattern is scored.
				if(iTrueRoot==-1) {
				
					for(int iRoot : x.roots()) {
						PieceLatent zbar = new PieceLatent(f,iRoot);
						double dScore = m_wv.score(getFeatures(x,ybar,zbar));
						if(dScore>dMaxScore) {
							yret=ybar;
							zret=zbar;
							dMaxScore=dScore;
						}
					}
				} else {
					PieceLatent zbar = new PieceLatent(f,iTrueRoot);
					double dScore = m_wv.score(getFeatures(x,ybar,zbar));
					if(dScore>dMaxScore) {
						yret=ybar;
						zret=zbar;
						dMaxScore=dScore;
					}
				}
			}
		}
		
		return new PieceExample(x,yret,zret);
	}

	public IWeightVector weights() {
		return m_wv;
	}

	/**
	 * With no head (-1), every allowed position except the modifier is a candidate. Otherwise only
	 * positions strictly between head and modifier count, so mod 2 and head 6 check 3, 4 and 5.
	 * Each result is shifted by iOffset.
	 */
	public static List<Integer> possibleRoots(int iMod, int iHead, int iOffset,
			boolean[] rgbPosRoots) {
		
		List<Integer> toRet = new ArrayList<Integer>();
		if(iHead==-1) {
			for(int i=0; i < rgbPosRoots.length; i++)
				if(rgbPosRoots[i]&&i!=iMod)
					toRet.add(i+iOffset);
				
			return toRet;
		} else {
			int iStart= Math.min(iMod, iHead);
			int iEnd = Math.max(iMod, iHead);
			for(int i=iStart+1; i < iEnd; i++)
				if(rgbPosRoots[i])
					toRet.add(i+iOffset);
			return toRet;
			
		}
	}

	
	/**
	 * For positives the gold filter comes first and NONE second, an order assignCosts relies on
	 * when it reads filts[0]. A negative with no active filter lists NONE plus every feasible
	 * filter, with one ROOT entry per root token.
	 */
	public PieceLatent[] getActiveFilters(PieceExample inst) {
		List<PieceLatent> toRet = new ArrayList<PieceLatent>();
		if(inst.y()==false) {
			toRet.add(new PieceLatent(PieceFilt.NONE));
			
			PiecePattern x = inst.x();
			if(inst.activeZ()==null) {
				
				for(PieceFilt f : m_allFilters) {	
					if(checkFilterReqs(f,x) ) {
						toRet.add(new PieceLatent(f));
					} else if (f==PieceFilt.ROOT) {
						for(int iRoot : x.roots())
							toRet.add(new PieceLatent(f,iRoot));
					}
				}
			} else {
				toRet.add(inst.activeZ());
			}
			
		} else {
			toRet.add(inst.z());
			toRet.add(new PieceLatent(PieceFilt.NONE));
		}
		
		return toRet.toArray(new PieceLatent[toRet.size()]);
	}
	
	private List<PieceFilt> getValidGoldZs (PieceFilt[] rgfExFilts) {
		List<PieceFilt> validGold = new ArrayList<PieceFilt>();
		if(m_includeLinear)
			validGold.addAll(Arrays.asList(rgfExFilts));
		if(m_includePair)
			validGold.add(PieceFilt.PAIR);
		
		return validGold;
	}
	
	/**
	 * Clears lTrain and refills it, so each training point's index is its position in lTrain.
	 * rgPosBundles requires that ordinal-1 of every filter used is below iNumLat and that every
	 * token index is below iNumToks.
	 */
	public PieceIndexCost assignCosts(Iterable<PieceExample> examples, boolean bRandInit, int iNumToks, int iNumLat, double dPosCost, List<PieceExample> lTrain) {
		int iRead=0;
		lTrain.clear();
		Counter<PieceFilt> counter = new Counter<PieceFilt>();
		Counter<Integer> repCounter = new Counter<Integer>();
		// Holds the first training point for each token and filter pair. Later examples with the
		// same pair are counted against it instead of being added.
		PieceExample [][] rgPosBundles = new PieceExample[iNumToks][iNumLat];
	
		for(PieceExample ex : examples) {
			iRead++;
			
			if(bRandInit) {
				ex.setLatent(initLatent(ex));
			} else {
				ex.setLatent(inferLatent(ex));
			}
			counter.increment(ex.z().filt);
			
			PieceLatent[] filts = getActiveFilters(ex);
			if(!ex.y()) {
				
				// Unsplit negatives never touch repCounter, so their count stays 0 and their cost
				// falls back to 1.
				if(!m_splitNegs) {
					ex.setIndex(lTrain.size());
					lTrain.add(ex);
				} else {
					
					for(PieceExample split : splitNeg(ex)) {
						// Split negatives use the same bundle table as positives, so whichever
						// example first claims a token and filter slot owns it.
						int iTok = getTokenIndex(ex.x(),split.activeZ().impliesLabel(),split.activeZ());				
						int iFilt=split.activeZ().filt.ordinal()-1;
						PieceExample pex = rgPosBundles[iTok][iFilt];
						if(pex==null) {
							pex=split;
							pex.setIndex(lTrain.size());
							lTrain.add(pex);
							
							rgPosBundles[iTok][iFilt]=pex;
						}
						repCounter.increment(pex.index());
					}
				}
				
			} else {
				int iTok = getTokenIndex(ex.x(),filts[0].impliesLabel(),filts[0]);				
				int iFilt=filts[0].filt.ordinal()-1;
				PieceExample pex = rgPosBundles[iTok][iFilt];
				if(pex==null) {
					pex=ex;
					pex.setIndex(lTrain.size());
					lTrain.add(pex);
					
					rgPosBundles[iTok][iFilt]=pex;
				}
				repCounter.increment(pex.index());
				
			}
		}
		
		for(PieceFilt p : PieceFilt.values()) {
			System.err.printf("%s : %1.1f  ",p,100.*counter.count(p)/counter.total());
		}
		System.err.println();
		
		List<Double> lCosts = new ArrayList<Double>();
		// Cost is the merge count, multiplied by dPosCost for positives. For example, three
		// positives sharing token 7 and one filter make one point with cost 3*dPosCost.
		for(PieceExample pex : lTrain) {
			int iCnt = repCounter.count(pex.index());
			if(iCnt==0) {
				lCosts.add(1.);
			} else if(pex.y()==true) {
				lCosts.add(((double)iCnt)*dPosCost);
			} else {
				lCosts.add(((double)iCnt));
			}
		}
		
		System.err.printf("Read %s examples, generated %s training points%n",iRead,lTrain.size());
		return new PieceIndexCost(lCosts);
	}

	/**
	 * Makes one copy of the negative for each non-NONE candidate, each copy holding that candidate
	 * as its active filter.
	 */
	private List<PieceExample> splitNeg(PieceExample ex) {
		List<PieceExample> toRet = new ArrayList<PieceExample>();
		
		for(PieceLatent l : getActiveFilters(ex)) {
			if(!l.filt.equals(PieceFilt.NONE)) {
				toRet.add(new PieceExample(ex.x(),ex.y(),ex.z(),l));
			}
		}
		
		return toRet;
	}
}
