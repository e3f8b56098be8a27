package ca.selmetor.iit.cherryc.Common.Parser;

import ca.selmetor.iit.cherryc.Common.Collections.Counter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Class to determine link-length threshold, above which no links are allowed 
 * to be scored (link filtering).  
 */
public class VineCalculator {

	/** tag_mod tag_head direction -> link length histogram */
	Map<String,Counter<Integer>> m_freqHistograms = new HashMap<String,Counter<Integer>>();
	Map<String,Integer> m_vineLengths = new HashMap<String, Integer>();
	
	int iTotalLinks = 0;
	int iMissedLinks = 0;
	
	/** Builds link-length histograms from an MST-format training file */
	public VineCalculator(String sTrainFile){
		for( DepTree dt : DepTree.ReadFromMST(sTrainFile)){
			Sentence s = dt.sentence();
			for( int i = 1; i < dt.length(); i++){
				// Links to the root are not counted in any histogram, since isFiltered never
				// filters head 0, but they still count toward iTotalLinks.
				if( dt.head(i) != 0){
					int iHead = dt.head(i);
					int iDist = Math.abs(i - iHead);
					String sKey = buildKey(i, iHead, s);
					
					Counter<Integer> counter = this.m_freqHistograms.get(sKey);
					if( counter == null){
						counter = new Counter<Integer>();
						m_freqHistograms.put(sKey,counter);
					}
					counter.increment(iDist);
				}
				iTotalLinks++;
			}
		}
		
		for( String sKey: m_freqHistograms.keySet()){
			// The starting threshold per key is the longest link seen in training, so all training
			// links are reachable at first.
			m_vineLengths.put(sKey, Collections.max(m_freqHistograms.get(sKey).keySet()));
		}
	}
	
	
	/**
	 * Calculate what fraction of gold links are 'reachable'. 
	 */
	public double testRecall(String sTreeFile){
		int iTried = 0;
		int iPossible = 0;
		
		for( DepTree dt : DepTree.ReadFromMST(sTreeFile)){
			Sentence s = dt.sentence();
			for( int i = 1; i < dt.length(); i++){
				iTried++;
				if( !isFiltered(i,dt.head(i),s))
					iPossible++;
			}
		}
		
		// Returns NaN when the file has no words, since the count of tried links is then 0.
		return iPossible/(double)iTried;
	}
	

	/**
	 * Return fraction of potential links filtered out by the allowed
	 * distances. 
	 */
	public double testFilter(String sTreeFile){
		int iTried = 0;
		int iFiltered = 0;
		
		for( DepTree dt : DepTree.ReadFromMST(sTreeFile)){
			Sentence s = dt.sentence();
			for( int i = 1; i < dt.length(); i++){
				for( int iHead = 0; iHead < dt.length(); iHead++){
					iTried++;
					if( isFiltered(i,iHead,s))
						iFiltered++;
				}
			}
		}
		return iFiltered/(double)iTried;
	}
	
	/** Print, per sentence, the heads each word may still take, then the filtered fraction */
	public void printFilters(String sTreeFile){
		int iTried = 0;
		int iFiltered = 0;
		
		for( DepTree dt : DepTree.ReadFromMST(sTreeFile)){
			Sentence s = dt.sentence();
			StringBuilder sb = new StringBuilder();
			for( int i = 1; i < dt.length(); i++){
				if( i != 1) sb.append("\t");
				sb.append(i);
				sb.append(":");
				boolean bFirstHead = true;
				for( int iHead = 0; iHead < dt.length(); iHead++){
					iTried++;
					if( isFiltered(i,iHead,s)){
						iFiltered++;
					}else{
						if( bFirstHead) bFirstHead = false; else sb.append(",");
						sb.append(iHead);
					}
				}
			}
			System.out.println(sb.toString());
		}
		System.err.printf("Filtered %1.4f%n", iFiltered/(double)iTried);
	}
	
	/**
	 * Shorten thresholds until the training links lost reach the amount
	 * allowed by the target recall. 
	 */
	public void adjustToRecall(double dTarget){
		// For example, 1000 links and a target of 0.95 allow floor(50) = 50 missed links.
		int iAllowedToMiss = (int)Math.floor(iTotalLinks - iTotalLinks*dTarget);
		while(iMissedLinks < iAllowedToMiss){
			// pick the key whose current maximum link length 
			// covers the fewest links
			int iMinLoss = Integer.MAX_VALUE;
			Integer i_minVine = null;
			String sMinKey = null;
			for( String sKey : m_vineLengths.keySet()){
				// The loss is how many training links have exactly the current maximum length,
				// which shortening that key's threshold would drop.
				int iLoss = m_freqHistograms.get(sKey).count(m_vineLengths.get(sKey) );
				if( iLoss < iMinLoss){
					iMinLoss = iLoss;
					sMinKey = sKey;
					i_minVine = m_vineLengths.get(sKey);
				}
			}
			// Each step may pass the allowed count, so recall can end a little below the target.
			iMissedLinks += iMinLoss;
			
			// find next shorter observed link length 
			int iNextVine = 0;
			for( Integer iVine : m_freqHistograms.get(sMinKey).keySet()){
				if( iVine.intValue() < i_minVine.intValue() && iVine.intValue() > iNextVine)
					iNextVine = iVine;
			}
			
			// With no shorter length left, the key is removed, and every non-root link of that
			// type is then filtered.
			if( iNextVine == 0){
				m_freqHistograms.remove(sMinKey);
				m_vineLengths.remove(sMinKey);
			} else {
				m_vineLengths.put(sMinKey,iNextVine);
			}
		}
	}
	
	public boolean isFiltered( int iMod, int iHead, Sentence s){
		if( iHead == 0)
			return false;
		int iDist = Math.abs(iMod - iHead);
		String sKey = buildKey(iMod, iHead, s);
		Integer i_vine = this.m_vineLengths.get(sKey);
		
		if( i_vine == null) 
			i_vine = new Integer(Integer.MIN_VALUE);
		if( iDist <= i_vine.intValue())
			return false;
		else
			return true;
	}
			

	private String buildKey( int iMod, int iHead, Sentence s){
		// Keys join the modifier tag, head tag and "L" when the modifier comes before the head,
		// else "R", e.g. "DT_NN_L".
		return String.format("%s_%s_%s", s.tag(iMod), s.tag(iHead), (iMod < iHead)? "L" : "R");
	}
	
	public void printThresholds(){
		for( String sKey : m_vineLengths.keySet()){
			System.out.printf("%s\t%s%n", sKey, m_vineLengths.get(sKey));
		}
	}
	
	
}
