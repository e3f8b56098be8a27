/*
 * Holds one tokenized sentence together with its gold concepts, the auxiliary tag and concept
 * lists, per-token word features, and header information. The given lists are stored by reference,
 * not copied.
 */
package ca.selmetor.iit.cherryc.Clinical;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

  public class ClinicalSentence{
    List<String> txt;
    Collection<Concept> goldConcepts;
    List<List<String>> auxTags;
    List<List<Concept>> auxConcepts;
    List<Set<String>> auxWordFeats;
    boolean isHeader;
    List<String> currentHeader;
    String hospital;
    
    public ClinicalSentence(List<String> lsToks, Collection<Concept> conSet, List<List<String>> auxToks, 
                            List<List<Concept>> auxSets, List<Set<String>> auxWords, 
                            boolean bIsHeader, List<String> lsCurrentHeader, String sHospital) {
      txt = lsToks;
      goldConcepts = conSet; auxTags = auxToks;
      auxConcepts = auxSets; auxWordFeats = auxWords;
      isHeader = bIsHeader; hospital = sHospital;
      // A header sentence stores an empty current header; only non-header sentences keep the
      // header passed in.
      if (isHeader)
        currentHeader = new ArrayList<String>();
      else
        currentHeader = lsCurrentHeader;
    }
    
    public String hospital() {
      return hospital;
    }


  }
