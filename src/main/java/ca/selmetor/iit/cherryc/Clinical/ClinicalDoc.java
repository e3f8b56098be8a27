/*
 * Turns one clinical document and its annotation files into ClinicalSentence objects.
 * ReadFromDirPair pairs concept and text files. ReadFromHospital adds paths to auxiliary files,
 * each named like the concept file with its extension changed, and the order of those additions
 * fixes each source's index. getSentences then reads every file and keys everything on a 1-based
 * sentence number, which is the line number in the text file. It also tracks header lines so the
 * sentence after a header carries it.
 */
package ca.selmetor.iit.cherryc.Clinical;

import ca.selmetor.iit.cherryc.Common.Collections.Pair;
import ca.selmetor.iit.cherryc.Common.IO.FileEnum;
import ca.selmetor.iit.cherryc.Common.Util.PairEnum;
import ca.selmetor.iit.cherryc.Common.Util.WordUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

//Represent the text of a entire clinical document, potentially annotated with
//ground truth and auxiliary tools
public class ClinicalDoc {
  // The concept file and the text file of the document
  File conFile, txtFile;
  // The files contining annotations other than the ground truth
  //   e.g. UMLS, Negex and Ctakes
  List<File> auxFiles = new ArrayList<File>();
  // The files containing other taggers outputs
  List<File> auxTags = new ArrayList<File>();
  // WordSeqAnotator outputs
  List<File> auxWords = new ArrayList<File>();
  
  public File txtFile() {
    return txtFile;
  }

  public File conFile() {
    return conFile;
  }
  
  public static List<ClinicalDoc> ReadFromDirPair(String sConceptDir, final String sConExt, String sTextDir,
          final String sTextExt) {
    File fConceptDir = new File(sConceptDir);
    File fTextDir = new File(sTextDir);
    FilenameFilter conFilter = new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) { return name.endsWith(sConExt); }
    };
    FilenameFilter txtFilter = new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) { return name.endsWith(sTextExt); }
    };
    List<ClinicalDoc> lDocs = new ArrayList<ClinicalDoc>();
    // Concept and text files are paired by PairEnum over the two sorted directory listings, so
    // both directories must hold the same document names.
    String[] rgsConFiles = fConceptDir.list(conFilter), rgsTxtFiles = fTextDir.list(txtFilter);
    Arrays.sort(rgsConFiles);
    Arrays.sort(rgsTxtFiles);
    for ( Pair<String, String> pff : PairEnum.of(Arrays.asList(rgsConFiles), Arrays.asList(rgsTxtFiles))) {

      File fConFile =  new File(sConceptDir, pff.fst), 
           fTxtFile =  new File(sTextDir,    pff.snd);
      lDocs.add(new ClinicalDoc(fConFile, fTxtFile));
    }
    // The list is read-only, but the documents in it can still have auxiliary files added, as
    // ReadFromHospital does.
    return Collections.unmodifiableList(lDocs);
  }

  public static List<ClinicalDoc> ReadFromHospital( ClinicalFileList.Hospital h )
  {
    // The call order fixes positions in the per-sentence lists: auxConcepts holds umls, ann, neg,
    // and the word features of both word directories merge into one set per token.
    List<ClinicalDoc> lDocs = ReadFromDirPair(h.sConceptDir,".con",h.sTextDir,".txt");
    for ( ClinicalDoc cd : lDocs )
    {
      cd.addAuxConcepts("umls", h.sUmlsDir);      
      cd.addAuxConcepts("ann", h.sCtakesDir);      
      cd.addAuxConcepts("neg", h.sNegexDir);
      cd.addAuxTags("txt", h.sTagDir1);
      cd.addAuxWords("feat", h.sWordDir1);
      cd.addAuxWords("feat", h.sWordDir2);   
    }

    return lDocs;
  }
  
  public ClinicalDoc(File fCon, File fTxt) {
    conFile = fCon;
    txtFile = fTxt;
  }
    
  // Read some sentences in.
  public Iterable<ClinicalSentence> getSentences(int iMaxConLen, Set<String> headers) {
    // Gold concepts are grouped by their sentence number. A concept that spans two sentences, or
    // has an empty label or text, is reported and dropped.
    HashMap<Integer, ArrayList<Concept>> concepts = new HashMap<Integer, ArrayList<Concept>>();    
    HashSet<Integer> unsafeSentences = new HashSet<Integer>();
    // Read in all the ground truth concepts
    for (String sLine: new FileEnum(conFile.getPath())) {      
      Concept c = new Concept(sLine);
      if ( c.lSent == c.rSent && !c.label.isEmpty() && !c.str.isEmpty() )
      {
        ArrayList<Concept> list = concepts.get(c.lSent);
        if ( list == null )
        {
            list = new ArrayList<Concept>();
            concepts.put(c.lSent, list);
        }
        list.add(c);
      } else
        System.err.format("Error in %s%n", conFile.getName());
    }
    //Read in all the other cons
    List< HashMap<Integer, List<Concept>> > auxMaps = new ArrayList< HashMap<Integer, List<Concept>> >();
    // Unlike gold concepts, malformed auxiliary concepts are reported but still kept under their
    // left sentence number.
    for (File fAux : auxFiles) {
      HashMap<Integer, List<Concept>> auxMap = new HashMap<Integer, List<Concept>>();
      auxMaps.add(auxMap);      
      for (String sLine: new FileEnum(fAux.getPath())) {
        Concept c = new Concept(sLine);
        if ( c.lSent != c.rSent || c.label.isEmpty() || c.str.isEmpty() )
        {
           System.err.format("Aux con error in %s%n", fAux.getName());
        }

        List<Concept> list = auxMap.get(c.lSent);
        if ( list == null )
        {
          list = new ArrayList<Concept>();
          auxMap.put(c.lSent, list);
        }
        list.add(c);
      }
    }
    //Read in all the other tags
    List< List<List<String>> > lllsAuxTags = new ArrayList< List<List<String>> > (); 
    // Each tag file holds one line per sentence of space-separated tags. Line iSentNum-1 is read
    // later, so the file needs at least as many lines as the text file, or get throws.
    for (File fAux : auxTags) {
        List<List<String>> llsTaggedLines = new ArrayList<List<String>>(); 
        lllsAuxTags.add(llsTaggedLines);      
        for (String sLine: new FileEnum(fAux.getPath())) {
          llsTaggedLines.add(Arrays.asList(sLine.split(" ")));
        }
    }
    
    
    //Read in word-feats pairs
    List< List< Set<String> > > sentTokFeatList = new ArrayList<List<Set<String>>>();
    // Each line reads "sent:tok<TAB>feat<TAB>...". The lists are padded with empty sets up to that
    // index, and features from every word file for the same token merge into one set. For example,
    // "3:0\tA\tB" adds A and B to token 0 of sentence 3.
    for (File fAux : auxWords) {
      for (String sLine: new FileEnum(fAux.getPath())) {
        String[] rgsToks = sLine.split("\t");
        String [] rgsIndex = rgsToks[0].split(":");
        int iSent = Integer.parseInt(rgsIndex[0]);
        int iTok = Integer.parseInt(rgsIndex[1]);
        List<String> lsFeats = Arrays.asList(rgsToks).subList(1, rgsToks.length);
        
        while(sentTokFeatList.size() <= iSent)
        {
           sentTokFeatList.add( new ArrayList<Set<String>>() );
        }
        List<Set<String>> tokFeatList = sentTokFeatList.get(iSent);
        while(tokFeatList.size() <= iTok)
           tokFeatList.add( new HashSet<String>() );
        Set<String> featSet = tokFeatList.get(iTok);
        featSet.addAll(lsFeats);        
      }        
    }
    

    
    // Finally read the text in.
    int iSentNum = 1;
    // This empty list marks "no header", and the assert compares against it by identity.
    List<String> origHeader = Arrays.asList(new String[0]);
    List<String> currentHeader = origHeader; 
    List<ClinicalSentence> lToRet = new ArrayList<ClinicalSentence>();    
    for (String sLine: new FileEnum(txtFile.getPath())) {
      //Don't return sentence if iSentenceNum was flagged as being unsafe
      if (unsafeSentences.contains(iSentNum))
         ;
      else {
      
         // Runs of spaces collapse to one space before splitting, so double spaces never create
         // empty tokens between words.
         List<String> lsToks = Arrays.asList(sLine.replaceAll("[ ]+", " ").split(" "));
         
         boolean isHeader = false;

         // A line of at most 10 tokens ending in ":" is a header, for example "Medications :".
         // Only the next non-header line carries it, because after any non-header line the header
         // resets to empty. A header followed by another header is replaced by the second one.
         if (!lsToks.isEmpty() && lsToks.size() <= 10 && lsToks.get(lsToks.size()-1).equals(":")) {
             isHeader = true;
             currentHeader = new ArrayList<String>(lsToks);
             assert currentHeader != origHeader;
         }
      
        // These lookups give null when a sentence has no gold concepts, or when a source has no
        // concepts for it.
        Collection<Concept> conSet = concepts.get(iSentNum);
      
        List<List<Concept>> auxSets = new ArrayList<List<Concept>>();
        for (HashMap<Integer, List<Concept>> auxMap : auxMaps)
          auxSets.add(auxMap.get(iSentNum));
        
        List<List<String>> auxTags = new ArrayList<List<String>>();
        for (List<List<String>> llsTaggedLines : lllsAuxTags)
           auxTags.add(llsTaggedLines.get(iSentNum - 1));
        
        // Padding gives every sentence a feature list with at least one set per token; longer
        // lists keep their extra entries.
        while(sentTokFeatList.size() <= iSentNum)
           sentTokFeatList.add( new ArrayList<Set<String>>() );
        
        List<Set<String>> tokFeatList = sentTokFeatList.get(iSentNum);
        while(tokFeatList.size() < lsToks.size())
           tokFeatList.add( new HashSet<String>() ); 

        lToRet.add(new ClinicalSentence(lsToks, conSet, auxTags, 
                                        auxSets, tokFeatList, isHeader, currentHeader, null ));
        
        if (!isHeader)
          currentHeader = origHeader;
      }
      // The counter advances on every text line, so sentence numbers stay aligned with concept
      // sentence numbers and tag-file lines.
      ++iSentNum;
    }
    return lToRet;
  }
  
  /**
   * The auxiliary file has the concept file's name with the given extension, placed in sDir.
   */
  public void addAuxConcepts(String sExt, String sDir) {
    String sFile = WordUtils.changeExtension( conFile.getName() , sExt);
    auxFiles.add(new File(sDir, sFile));
  }

  private void addAuxTags(String sExt, String sDir) {
    String sFile = WordUtils.changeExtension( conFile.getName() , sExt);
    auxTags.add(new File(sDir, sFile));
  }

  private void addAuxWords(String sExt, String sDir) {
     String sFile = WordUtils.changeExtension( conFile.getName() , sExt);
     auxWords.add(new File(sDir, sFile));
   }
}
