/*
 * Keeps a table of split productions keyed by signature string and drives a split-and-merge
 * training cycle over it. Counts come in from hypergraph edges or from SplitProd tallies.
 * normalize() turns them into log probabilities conditioned on each left-hand signature and its
 * left/right split pair, and score, production and maxSplit read them back with fallbacks for
 * unseen words. merge() runs SplitInsideOutside over the training graphs twice: first to estimate
 * how often each split occurs, then to estimate the likelihood lost by merging each even/odd
 * sibling pair, and it merges the half with the smallest loss. The smoothing methods pool rare
 * lexical productions into UNK or word-class productions, or interpolate with tag-free
 * productions.
 */
package ca.selmetor.iit.cherryc.Common.Parser.SHCFG;

import ca.selmetor.iit.cherryc.Common.Collections.DblCounter;
import ca.selmetor.iit.cherryc.Common.Collections.Pair;
import ca.selmetor.iit.cherryc.Common.Collections.PairSndComparer;
import ca.selmetor.iit.cherryc.Common.Math.MathUtils;
import ca.selmetor.iit.cherryc.Common.Parser.HyperGraph.HyperGraph;
import ca.selmetor.iit.cherryc.Common.Parser.HyperGraph.IHyperEdge;
import ca.selmetor.iit.cherryc.Common.Util.PairEnum;
import ca.selmetor.iit.cherryc.Common.Util.WordUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;

/**
 * Only m_productions goes through save and load; the Random is not written out.
 */
public class Grammar implements Serializable{

	private static final long serialVersionUID = 1L;

	/**
	 * Container class for information about possible splits of an existing
	 * tag.
	 */
	private class MergeFact implements Comparable<MergeFact>{
		/**
		 * Summed over every node of every training graph as merged-minus-original log likelihood,
		 * so 0 means nothing is lost and more negative means a costlier merge.
		 */
		double loss;
		/**
		 * Index of the even member of a sibling pair (0, 2, 4, ...); its partner is split+1.
		 */
		int split;
		String tag;
		
		public MergeFact(String sTag, int iSplit, double dLoss){
			loss=dLoss;
			tag=sTag;
			split=iSplit;
		}

		/**
		 * Ascending by loss, so the most damaging merge sorts first; merge() reverses the list to
		 * put the cheapest merges first.
		 */
		@Override
		public int compareTo(MergeFact o) {
			if(loss==o.loss)
				return 0;
			if(loss<o.loss)
				return -1;
			return 1;
		}
	}
	
	/**
	 * Keyed by each production's sig(); load and the smoothing methods replace, remove or add
	 * entries here.
	 */
	Map<String, SplitProd> m_productions=new HashMap<String, SplitProd>();
	/**
	 * A fixed seed makes split() perturb counts the same way on every run; blankCopy hands this
	 * same instance to the copy.
	 */
	Random m_rand=new Random(0);
	
	/**
	 * Each edge adds 1 only to cell [0][0][0], so counts land in the first split cell whatever the
	 * production's size.
	 */
	public void collectProds(HyperGraph<CfgEI> hg){
		for(IHyperEdge<CfgEI> he:hg.edges()){
			increment(he);
		}		
	}
	
	private void increment(IHyperEdge<CfgEI> he){
		SplitProd sp=m_productions.get(he.sig());
		if(sp==null){
			// First sighting of a signature creates its production from the edge itself.
			sp=new SplitProd(he);
			m_productions.put(he.sig(), sp);
		}
		sp.splits()[0][0][0]+=1.0;
	}
	
	/**
	 * Adds spCnt cell by cell into the production with the same signature, which must already
	 * exist. The loops use this grammar's dimensions, so spCnt needs at least those, as a
	 * blankCopy of this grammar has.
	 */
	public void collectProds(SplitProd spCnt){
		SplitProd spGram=m_productions.get(spCnt.sig());
		assert spGram!=null;
		for(int iLeft=0;iLeft<spGram.leftCnt();iLeft++){
			for(int iRight=0;iRight<spGram.rightCnt();iRight++){
				for(int iMid=0;iMid<spGram.midCnt();iMid++){
					spGram.splits()[iLeft][iRight][iMid]+=spCnt.splits()[iLeft][iRight][iMid];
				}
			}
		}
	}
	
	/**
	 * @return a copy of this grammar with zeros for all counts.
	 */
	public Grammar blankCopy(){
		// The copy shares m_rand rather than getting a fresh generator, so splitting either
		// grammar advances the same random sequence.
		Grammar toRet=new Grammar();
		toRet.m_rand=m_rand;
		for(SplitProd sp:m_productions.values()){
			SplitProd spNew=new SplitProd(sp, 0.0);
			toRet.m_productions.put(sp.sig(), spNew);
		}
		return toRet;
	}
	
	/**
	 * Holds one [left][right] sum table per left-hand signature, shared by every production with
	 * that lhSig.
	 */
	private class NormCollector{
		Map<String, double[][]> m_norms=new HashMap<String, double[][]>();

		double[][] getOrMakeEntry(SplitProd sp){
			double[][] toRet=m_norms.get(sp.lhSig());
			if(toRet==null){
				toRet=new double[sp.leftCnt()][sp.rightCnt()];
				m_norms.put(sp.lhSig(), toRet);
			}
			return toRet;
		}
		
		double[][] getEntry(SplitProd sp){
			double[][] toRet=m_norms.get(sp.lhSig());
			assert toRet!=null;
			return toRet;
		}		
	}
	
	/**
	 * The first pass sums counts per lhSig and left/right split pair over all mid splits and all
	 * right-hand sides. The second divides each cell by its sum and takes the log. For example,
	 * two productions with the same lhSig and counts 3 and 1 in [0][0][0] give log(0.75) and
	 * log(0.25). The cells hold log values afterwards, so this expects raw counts.
	 */
	public void normalize(){
		NormCollector collector=new NormCollector();
		for(SplitProd sp:m_productions.values()){
			double[][] cnts=collector.getOrMakeEntry(sp);
			for(int iLeft=0;iLeft<sp.leftCnt();iLeft++){
				for(int iRight=0;iRight<sp.rightCnt();iRight++){
					for(int iMid=0;iMid<sp.midCnt();iMid++){
						cnts[iLeft][iRight]+=sp.splits()[iLeft][iRight][iMid];
					}
				}
			}
		}
		for(SplitProd sp:m_productions.values()){
			double[][] rgdSums=collector.getEntry(sp);
			for(int iLeft=0;iLeft<sp.leftCnt();iLeft++){
				for(int iRight=0;iRight<sp.rightCnt();iRight++){
					for(int iMid=0;iMid<sp.midCnt();iMid++){
						assert !Double.isNaN(sp.splits()[iLeft][iRight][iMid]);
						assert !Double.isInfinite(sp.splits()[iLeft][iRight][iMid]);
						assert !Double.isNaN(rgdSums[iLeft][iRight]);
						assert !Double.isInfinite(rgdSums[iLeft][iRight]);
						// A near-zero sum together with a near-zero cell would give 0/0, so a
						// fixed value is used: 0.0 for signatures containing "~M~", -10000
						// otherwise.
						if(Math.abs(rgdSums[iLeft][iRight])<1e-20&&Math.abs(sp.splits()[iLeft][iRight][iMid])<1e-20){
							if(sp.lhSig().contains("~M~")){
								sp.splits()[iLeft][iRight][iMid]=0.0;
							}
							else{
								//Large negative log score instead of -infinity.
								sp.splits()[iLeft][iRight][iMid]=-10000;
							}
						}
						else{
							// The sum includes this cell, so reaching here with a near-zero sum
							// would need counts that cancel out, which the assert rejects.
							assert !(Math.abs(rgdSums[iLeft][iRight])<1e-20);
							double dScore=sp.splits()[iLeft][iRight][iMid]/rgdSums[iLeft][iRight];
							assert !Double.isNaN(dScore);
							assert !Double.isInfinite(dScore);
							sp.splits()[iLeft][iRight][iMid]=Math.log(dScore);
						}
					}
				}
			}			
		}
	}
	
	/**
	 * Builds a signature of the form "LT~P~RT LT~L~MT MT~R~RT" and drops the half for an empty
	 * child. With sLeft empty the result is "LT~P~RT MT~R~RT".
	 */
	public double score(String sParent, String sLeft, String sRight, String sLeftTag, String sMidTag, String sRightTag){
		String sLHS=sLeftTag+"~"+sParent+"~"+sRightTag;
		String sRHS="";
		if(!sLeft.isEmpty()){
			sRHS+=sLeftTag+"~"+sLeft+"~"+sMidTag;
		}
		if(!sRight.isEmpty()){
			if(!sRHS.isEmpty()){
				sRHS+=" ";
			}
			sRHS+=sMidTag+"~"+sRight+"~"+sRightTag;
		}
		String sFakeSig=sLHS+" "+sRHS;
		return score(sFakeSig);
	}
	
	/**
	 * Tries the exact signature, then its tag-free form, and returns only the unsplit cell
	 * [0][0][0]; it returns negative infinity when both lookups miss.
	 */
	public double score(String sSig){
		SplitProd sp=m_productions.get(sSig);
		if(sp==null){
			sp=m_productions.get(SplitProd.forgetTags(sSig));
			if(sp==null){
				//Un-smoothed score of unseen object is 0
				return Double.NEGATIVE_INFINITY;
			}
		}
		return sp.splits()[0][0][0];
	}
	
	/**
	 * One "sig : score" string per production, in the map's iteration order.
	 */
	public Iterable<String> prodStrs(){
		List<String> toRet=new ArrayList<String>();
		for(SplitProd sp:m_productions.values()){
			toRet.add(sp.sig()+" : "+sp.splits()[0][0][0]);
		}
		return toRet;
	}
	
	/**
	 * Looks up the exact signature first. For terminal edges it falls back to "parent wordclass",
	 * then "parent UNK", the forms simpleClassSmooth and simpleUnkSmooth create. It returns null
	 * for a non-terminal miss or when all three lookups fail.
	 */
	public SplitProd production(IHyperEdge<CfgEI> he){
		SplitProd toRet=m_productions.get(he.sig());
		if(toRet==null&&he.isTerminal()){
			//Fall back to the word class, then to UNK.
			String sClassSig=he.parent().symbol()+" "+WordUtils.getWordClass(he.info().lex());
			toRet=m_productions.get(sClassSig);
			if(toRet==null){
				String sNewSig=he.parent().symbol()+" UNK";
				toRet=m_productions.get(sNewSig);
			}
		}
		return toRet;
	}
	
	public SplitProd production(String sig){
		return m_productions.get(sig);
	}
	
	/**
	 * Every production draws from the one seeded Random in map iteration order, so the
	 * perturbations depend on that order as well as the seed.
	 */
	public void split(){
		for(SplitProd sp:m_productions.values()){
			sp.split(m_rand);
		}
	}
	
	/**
	 * Gathers productions whose lhSig equals sNT. List k holds each production's k-th cell value
	 * in left, right, mid order, so a 2x1x1 production feeds lists 0 and 1. Each list is then
	 * sorted descending and cut to iTop entries.
	 */
	public List<List<Pair<String, Double>>> topKSplits(String sNT, int iTop){
		List<List<Pair<String, Double>>> llpsd=new ArrayList<List<Pair<String, Double>>>();
		PairSndComparer<String, Double> pc=new PairSndComparer<String, Double>();
		for(SplitProd sp:m_productions.values()){
			if(sp.lhSig().equals(sNT)){
				int iIndex=0;
				for(int iLeft=0;iLeft<sp.leftCnt();iLeft++){
					for(int iRight=0;iRight<sp.rightCnt();iRight++){
						for(int iMid=0;iMid<sp.midCnt();iMid++){
							if(llpsd.size()<=iIndex){
								llpsd.add(new ArrayList<Pair<String,Double>>());
							}
							llpsd.get(iIndex).add(Pair.of(sp.sig(), sp.splits()[iLeft][iRight][iMid]));
							iIndex++;
						}
					}
				}
			}
		}
		for(List<Pair<String, Double>> lpsd:llpsd){
			Collections.sort(lpsd, pc);
			Collections.reverse(lpsd);
			while(lpsd.size()>iTop){
				lpsd.remove(lpsd.size()-1);
			}
		}
		return llpsd;
	}
	
	/**
	 * Works in four phases: expected split frequencies, merge losses, choice of the cheapest half,
	 * then each production applies the chosen merges.
	 */
	public void merge(Iterable<HyperGraph<CfgEI>> train){
		Map<String, SplitNodeEntry> symbolFreqs=new HashMap<String, SplitNodeEntry>();
		//Collect approximate frequencies of each tag
		for(HyperGraph<CfgEI> hg:train){
			SplitInsideOutside sio=new SplitInsideOutside(hg, this);
			InOutSummary ios=sio.scoreEdges();
			for(Pair<SplitNodeEntry, SplitNodeEntry> psne:new PairEnum<SplitNodeEntry, SplitNodeEntry>(ios.inChart(), ios.outChart())){
				SplitNodeEntry sneIn=psne.fst;
				SplitNodeEntry sneOut=psne.snd;
				SplitNodeEntry sneCount=symbolFreqs.get(sneIn.info().sig());
				if(sneCount==null){
					sneCount=new SplitNodeEntry(sneIn.numLeft(), sneIn.numRight(), sneIn.info(), 0.0);
					symbolFreqs.put(sneIn.info().sig(), sneCount);
				}
				//Update according to each split.
				for(int iLeft=0;iLeft<sneIn.numLeft();iLeft++){
					for(int iRight=0;iRight<sneIn.numRight();iRight++){
						//This is really exp(insideScore_left+outsideScore_compatibleLR-insideScore_parent)
						sneCount.splits()[iLeft][iRight]+=Math.exp(sneIn.splits()[iLeft][iRight]+sneOut.splits()[iLeft][iRight]-ios.insideProb());
					}
				}
			}			
		}
		Map<String, List<MergeFact>> mergeSummary=new HashMap<String, List<MergeFact>>();
		for(HyperGraph<CfgEI> hg:train){
			SplitInsideOutside sio=new SplitInsideOutside(hg, this);
			InOutSummary ios=sio.scoreEdges();
			//Score the loss of each possible merge.
			collectMergeLoss(ios, symbolFreqs, mergeSummary);
		}
		//Choose the least damaging half of the splits.
		List<MergeFact> allMergeFactsMixed=new ArrayList<MergeFact>();
		for(List<MergeFact> lmf:mergeSummary.values()){
			allMergeFactsMixed.addAll(lmf);
		}
		// After sorting and reversing, losses closest to zero come first. The integer halving
		// leaves the middle fact unmerged when the count is odd, so 5 candidates merge only the
		// first 2.
		Collections.sort(allMergeFactsMixed);
		Collections.reverse(allMergeFactsMixed);
		Map<String, List<Integer>> subsToMerge=new HashMap<String, List<Integer>>();
		for(int i=0;i<allMergeFactsMixed.size()/2;i++){
			MergeFact mf=allMergeFactsMixed.get(i);
			System.out.format("Merging %s_%s with estimated loss of %1.6f%n", mf.tag, mf.split, mf.loss);
			List<Integer> lToMerge=subsToMerge.get(mf.tag);
			if(lToMerge==null){
				lToMerge=new ArrayList<Integer>();
				subsToMerge.put(mf.tag,lToMerge);
			}
			lToMerge.add(mf.split);
		}
		// Each tag's split indices are put in ascending order before SplitProd.merge receives
		// them.
		for(List<Integer> lSplits:subsToMerge.values()){
			Collections.sort(lSplits);
		}
		for(SplitProd sp:m_productions.values()){
			sp.merge(subsToMerge, symbolFreqs);
		}
	}

	/**
	 * For each node and each even merge site, this sums inside plus outside over all split pairs
	 * in log space, once as is and once with only that pair merged, and adds merged minus original
	 * to the MergeFact at site/2. The merged inside score mixes the two inside scores by their
	 * estimated frequencies, and the merged outside score is the sum of both outside scores.
	 * Stepping by 2 with index+1 requires an even number of splits.
	 */
	private void collectMergeLoss(InOutSummary ios,
			Map<String, SplitNodeEntry> symbolFreqs,
			Map<String, List<MergeFact>> mergeSummary) {
		for(Pair<SplitNodeEntry, SplitNodeEntry> psne:new PairEnum<SplitNodeEntry, SplitNodeEntry>(ios.inChart(), ios.outChart())){
			SplitNodeEntry sneIn=psne.fst;
			SplitNodeEntry sneOut=psne.snd;
			SplitNodeEntry sneFreqs=symbolFreqs.get(sneIn.info().sig());
			//Collect loss in parent score from (unnormalized) merge of each left-tag split
			if(!sneIn.info().leftTag.isEmpty()){
				List<MergeFact> lmf=getOrMakeMergeFactList(sneIn.info().leftTag, sneIn.numLeft(), mergeSummary);
				for(int iLeftMergeSite=0;iLeftMergeSite<sneIn.numLeft();iLeftMergeSite+=2){
					double dProbOrig=Double.NEGATIVE_INFINITY;
					double dProbMerg=Double.NEGATIVE_INFINITY;
					for(int iLeft=0;iLeft<sneIn.numLeft();iLeft+=2){
						for(int iRight=0;iRight<sneIn.numRight();iRight++){
							double dOrigEven=sneIn.m_splits[iLeft][iRight]+sneOut.splits()[iLeft][iRight];
							double dOrigOdd=sneIn.m_splits[iLeft+1][iRight]+sneOut.splits()[iLeft+1][iRight];
							dProbOrig=MathUtils.log_add(dProbOrig, dOrigEven);
							dProbOrig=MathUtils.log_add(dProbOrig, dOrigOdd);
							if(iLeft==iLeftMergeSite){
								double dRelTotal=sneFreqs.m_splits[iLeftMergeSite][iRight]+sneFreqs.m_splits[iLeftMergeSite+1][iRight];
								// A pair with no estimated frequency contributes nothing to the
								// merged total, which lowers dProbMerg relative to dProbOrig.
								if(dRelTotal>1e-20){
									// With frequencies 3 and 1 this gives 0.75, so the merged
									// inside score is log(0.75*e^even + 0.25*e^odd).
									double dRelEven=sneFreqs.m_splits[iLeftMergeSite][iRight]/dRelTotal;
									double dMerg=MathUtils.log_add(Math.log(dRelEven)+sneIn.m_splits[iLeft][iRight], 
											Math.log(1-dRelEven)+sneIn.m_splits[iLeft+1][iRight])+//P(c_extra_iRight)
											MathUtils.log_add(sneOut.splits()[iLeft][iRight], sneOut.splits()[iLeft+1][iRight]);//P(c_extra_iLeft)
									dProbMerg=MathUtils.log_add(dProbMerg, dMerg);
								}
							}
							else{
								dProbMerg=MathUtils.log_add(dProbMerg, dOrigEven);
								dProbMerg=MathUtils.log_add(dProbMerg, dOrigOdd);
							}
						}
					}
					lmf.get(iLeftMergeSite/2).loss+=dProbMerg-dProbOrig;
				}
			}
			//Collect loss in parent score from (unnormalized) merge of each right-tag split
			if(!sneIn.info().rightTag.isEmpty()){
				List<MergeFact> lmf=getOrMakeMergeFactList(sneIn.info().rightTag, sneIn.numRight(), mergeSummary);
				for(int iRightMergeSite=0;iRightMergeSite<sneIn.numRight();iRightMergeSite+=2){
					double dProbOrig=Double.NEGATIVE_INFINITY;
					double dProbMerg=Double.NEGATIVE_INFINITY;
					for(int iLeft=0;iLeft<sneIn.numLeft();iLeft++){
						for(int iRight=0;iRight<sneIn.numRight();iRight+=2){
							double dOrigEven=sneIn.m_splits[iLeft][iRight]+sneOut.splits()[iLeft][iRight];
							double dOrigOdd=sneIn.m_splits[iLeft][iRight+1]+sneOut.splits()[iLeft][iRight+1];
							dProbOrig=MathUtils.log_add(dProbOrig, dOrigEven);
							dProbOrig=MathUtils.log_add(dProbOrig, dOrigOdd);
							if(iRight==iRightMergeSite){
								double dRelTotal=sneFreqs.m_splits[iLeft][iRightMergeSite]+sneFreqs.m_splits[iLeft][iRightMergeSite+1];
								if(dRelTotal>1e-20){
									double dRelEven=sneFreqs.m_splits[iLeft][iRightMergeSite]/dRelTotal;
									double dMerg=MathUtils.log_add(Math.log(dRelEven)+sneIn.m_splits[iLeft][iRight], 
											Math.log(1-dRelEven)+sneIn.m_splits[iLeft][iRight+1])+//P(c_extra_iRight)
											MathUtils.log_add(sneOut.splits()[iLeft][iRight], sneOut.splits()[iLeft][iRight+1]);//P(c_extra_iLeft)
									dProbMerg=MathUtils.log_add(dProbMerg, dMerg);
								}
							}
							else{
								dProbMerg=MathUtils.log_add(dProbMerg, dOrigEven);
								dProbMerg=MathUtils.log_add(dProbMerg, dOrigOdd);
							}
						}
					}
					lmf.get(iRightMergeSite/2).loss+=dProbMerg-dProbOrig;
				}
			}
		}
	}

	/**
	 * Makes one MergeFact per sibling pair, with split set to 0, 2, 4, and so on. The assert
	 * requires every later node with this tag to report the same number of splits.
	 */
	private List<MergeFact> getOrMakeMergeFactList(String sTag, int iNumSplits, Map<String, List<MergeFact>> mergeSummary) {
		List<MergeFact> lmf=mergeSummary.get(sTag);
		if(lmf==null){
			lmf=new ArrayList<MergeFact>(iNumSplits/2);
			for(int i=0;i<iNumSplits/2;i++){
				lmf.add(new MergeFact(sTag,i*2, 0.0));
			}
			mergeSummary.put(sTag, lmf);
		}
		else{
			assert (lmf.size()==iNumSplits/2);
		}
		return lmf;
	}
	
	/**
	 * Only the production map is written. An IOException is printed and not rethrown, so the
	 * caller is not told that saving failed.
	 */
	public void save(String sFileOut){
		FileOutputStream fos = null;
	    ObjectOutputStream out = null;
		try {
			fos = new FileOutputStream(sFileOut);
		    out = new ObjectOutputStream(fos);
		    out.writeObject(m_productions);
		    out.close();
		} catch (IOException ex) {
			System.err.println("Error saving grammar");
			ex.printStackTrace();
		}
	}
	
	/**
	 * Replaces the whole production map with the object read from the file and leaves m_rand as it
	 * is. Read and class errors surface as RuntimeException.
	 */
	public void load(String sFileIn){
		FileInputStream fis=null;
		ObjectInputStream in=null;
		try {
			fis = new FileInputStream(sFileIn);
		    in = new ObjectInputStream(fis);
			m_productions = (HashMap) in.readObject();
			in.close();
		}catch (IOException ex) {
			throw new RuntimeException(ex);
		} catch (ClassNotFoundException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * sSplitCnts must hold three space-separated integers: the left, right and mid split counts.
	 * Each split line has its first character dropped, then "i j k" followed by a tab and a value.
	 * A line whose text after the first character is "0 1 0\t2.5" sets cell [0][1][0] to 2.5.
	 * Unlisted cells keep dDefault, and the return value is the number of lines applied.
	 */
	private int loadProduction(String sSig, String sSplitCnts, List<String> lsSplits, double dDefault){
		int iSpCnt=0;
		int[] rgiCnts=new int[3];
		String[] rgsToks=sSplitCnts.split(" ");
		assert(rgsToks.length==3);
		for(int i=0;i<rgsToks.length;i++){
			rgiCnts[i]=Integer.parseInt(rgsToks[i]);
		}
		SplitProd sp=new SplitProd(sSig, rgiCnts[0], rgiCnts[1], rgiCnts[2], dDefault);
		for(String sSplit:lsSplits){
			String[] rgsTabToks=sSplit.substring(1).split("\t");
			int[] rgiIndex=new int[3];
			String[] rgsSpcToks=rgsTabToks[0].split(" ");
			assert(rgsSpcToks.length==3);
			for(int i=0;i<rgsSpcToks.length;i++){
				rgiIndex[i]=Integer.parseInt(rgsSpcToks[i]);
			}
			double dCount=Double.parseDouble(rgsTabToks[1]);
			sp.splits()[rgiIndex[0]][rgiIndex[1]][rgiIndex[2]]=dCount;
			iSpCnt++;
		}
		m_productions.put(sp.sig(), sp);
		return iSpCnt;
	}
	
	public void hierSmooth(){
		for(SplitProd sp:m_productions.values()){
			sp.hierSmooth();
		}
	}
	
	public int maxSplit(String sTag, String sWord){
		// Tries "~LT~tag word", then "~LT~tag UNK". It scans cell [0][i][0] over the right splits
		// and returns the best index, or -1 when no cell is above negative infinity.
		String sSig=String.format("~LT~%s %s", sTag, sWord);
		SplitProd sp=m_productions.get(sSig);
		if(sp==null){
			sSig=String.format("~LT~%s UNK", sTag);
			sp=m_productions.get(sSig);
			assert sp!=null;
		}
		int iBest=-1;
		double dBestScore=Double.NEGATIVE_INFINITY;
		for(int iSplit=0;iSplit<sp.rightCnt();iSplit++){
			if(sp.splits()[0][iSplit][0]>dBestScore){
				iBest=iSplit;
				dBestScore=sp.splits()[0][iSplit][0];
			}
		}
		return iBest;
	}
	
	/**
	 * When a terminal production has less bounded count, it will be replaced
	 * with an UNK variant.
	 * @param dMinCnt
	 * @return number of lexical productions that were replaced with UNK
	 */
	public int simpleUnkSmooth(double dMinCnt){
		// Terminal left or right productions whose total count over all cells is below dMinCnt are
		// pooled, cell by cell, into "lhSig UNK" with the same dimensions. Removal and insertion
		// wait until the loop ends so the map is not changed while it is being iterated.
		List<SplitProd> toRemove=new ArrayList<SplitProd>();
		Map<String, SplitProd> toAdd=new HashMap<String, SplitProd>();
		for(SplitProd sp:m_productions.values()){
			if((sp.prodType()==ProdType.left||sp.prodType()==ProdType.right)&&sp.isTerminal()){
				double dTotal=0.0;
				//Have to check whole production in case of left/right lexicalization
				for(int iLeft=0;iLeft<sp.leftCnt();iLeft++){
					for(int iRight=0;iRight<sp.rightCnt();iRight++){
						for(int iMid=0;iMid<sp.midCnt();iMid++){
							dTotal+=sp.splits()[iLeft][iRight][iMid];
						}
					}
				}
				if(dTotal<dMinCnt){
					String sNewSig=sp.lhSig()+" "+"UNK";
					SplitProd spNew=toAdd.get(sNewSig);
					if(spNew==null){
						spNew=new SplitProd(sNewSig, sp.leftCnt(), sp.rightCnt(), sp.midCnt(), 0.0);
						toAdd.put(sNewSig, spNew);
					}
					for(int iLeft=0;iLeft<sp.leftCnt();iLeft++){
						for(int iRight=0;iRight<sp.rightCnt();iRight++){
							for(int iMid=0;iMid<sp.midCnt();iMid++){
								spNew.splits()[iLeft][iRight][iMid]+=sp.splits()[iLeft][iRight][iMid];
							}
						}
					}
					toRemove.add(sp);
				}
			}
		}
		for(SplitProd sp:toRemove){
			m_productions.remove(sp.sig());
		}
		for(SplitProd sp:toAdd.values()){
			m_productions.put(sp.sig(), sp);
		}
		return toRemove.size();
	}
	
	/**
	 * When a terminal production has less bounded count, it will be replaced
	 * with a class variant.
	 * @param dMinCnt
	 * @return number of lexical productions that were replaced with class variants
	 */
	public int simpleClassSmooth(double dMinCnt){
		// The first pass totals each word's count across every tag, so the threshold applies to
		// the word's overall frequency. A word counted 2 under one tag and 3 under another
		// survives dMinCnt 4 under both. The second pass pools rare words into "lhSig wordclass"
		// productions, in the same way as simpleUnkSmooth.
		DblCounter<String> freqWords=new DblCounter<String>();
		for(SplitProd sp:m_productions.values()){
			if((sp.prodType()==ProdType.left||sp.prodType()==ProdType.right)&&sp.isTerminal()){
				double dTotal=0.0;
				//Have to check whole production in case of left/right lexicalization
				for(int iLeft=0;iLeft<sp.leftCnt();iLeft++){
					for(int iRight=0;iRight<sp.rightCnt();iRight++){
						for(int iMid=0;iMid<sp.midCnt();iMid++){
							dTotal+=sp.splits()[iLeft][iRight][iMid];
						}
					}
				}
				freqWords.increment(sp.lex(),dTotal);
			}
		}
		
		List<SplitProd> toRemove=new ArrayList<SplitProd>();
		Map<String, SplitProd> toAdd=new HashMap<String, SplitProd>();
		for(SplitProd sp:m_productions.values()){
			if((sp.prodType()==ProdType.left||sp.prodType()==ProdType.right)&&sp.isTerminal()){
				String sLex=(sp.lex());
				double dTotal=freqWords.count(sLex);
				if(dTotal<dMinCnt){
					// The word class is appended after a space, matching the "lhs class" form
					// that production() looks up.
					String sNewSig=sp.lhSig()+" "+WordUtils.getWordClass(sLex);
					SplitProd spNew=toAdd.get(sNewSig);
					if(spNew==null){
						spNew=new SplitProd(sNewSig, sp.leftCnt(), sp.rightCnt(), sp.midCnt(), 0.0);
						toAdd.put(sNewSig, spNew);
					}
					for(int iLeft=0;iLeft<sp.leftCnt();iLeft++){
						for(int iRight=0;iRight<sp.rightCnt();iRight++){
							for(int iMid=0;iMid<sp.midCnt();iMid++){
								spNew.splits()[iLeft][iRight][iMid]+=sp.splits()[iLeft][iRight][iMid];
							}
						}
					}
					toRemove.add(sp);
				
				}
			}
		}
		for(SplitProd sp:toRemove){
			m_productions.remove(sp.sig());
		}
		for(SplitProd sp:toAdd.values()){
			m_productions.put(sp.sig(), sp);
		}
		return toRemove.size();
	}
	
	public Iterable<SplitProd> productions(){
		return m_productions.values();
	}

	public Iterable<String> sortedSigs() {
		return new TreeSet<String>(m_productions.keySet());
	}
	
	/**
	 * Reads [0][0][0] as a log score, so it runs after normalize. Scores are grouped by the first
	 * token of each tag-free signature and normalized into a distribution, and then every
	 * production is mixed 0.9999 with itself and 0.0001 with its tag-free probability.
	 */
	public void flatHierSmooth(){
		double dInterp=0.0001;
		double dNegInterp=0.9999;
		HashMap<String, DblCounter<String>> smoothedCounts=new HashMap<String, DblCounter<String>>();
		for(SplitProd sp:this.productions()){
			String sSmthed=SplitProd.forgetTags(sp.sig());
			String sLHS=sSmthed.split(" ")[0];
			DblCounter<String> dist=smoothedCounts.get(sLHS);
			if(dist==null)
			{
				dist=new DblCounter<String>();
				smoothedCounts.put(sLHS, dist);
			}
			dist.increment(sSmthed,Math.exp(sp.splits()[0][0][0]));
		}
		//Normalize to obtain a distribution
		for(DblCounter<String> dist:smoothedCounts.values()){
			dist.log_normalize();
		}
		//Add interpolated scores to un-smoothed counts.
		for(SplitProd sp:this.productions()){
			String sSmthed=SplitProd.forgetTags(sp.sig());
			String sLHS=sSmthed.split(" ")[0];
			DblCounter<String> dist=smoothedCounts.get(sLHS);
			// Log of 0.9999*p + 0.0001*q, computed in log space so that very small scores do not
			// underflow.
			sp.splits()[0][0][0]=MathUtils.log_add(Math.log(dNegInterp)+sp.splits()[0][0][0],
					Math.log(dInterp)+dist.count(sSmthed));
		}
		//Add prods.
		for(String sLHS:smoothedCounts.keySet()){
			DblCounter<String> dist=smoothedCounts.get(sLHS);
			for(String sSmoothed:dist.keySet()){
				// Missing tag-free productions are added with an unsplit 1x1x1 score equal to
				// their interpolated weight alone. Existing ones keep the mixture computed above.
				if(!this.m_productions.containsKey(sSmoothed)){
					this.m_productions.put(sSmoothed, new SplitProd(sSmoothed, 1,1,1, Math.log(dInterp)+dist.count(sSmoothed)));
				}
			}
		}
	}
}
