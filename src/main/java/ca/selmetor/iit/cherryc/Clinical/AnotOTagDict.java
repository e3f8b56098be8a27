package ca.selmetor.iit.cherryc.Clinical;

import ca.selmetor.iit.cherryc.Common.Tagger.ITagDict;
import ca.selmetor.iit.cherryc.Common.Tagger.Operation;
import ca.selmetor.iit.cherryc.Common.Util.TokUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// Concept dictionary: every word sequence may take any of the known concept tags,
// and a single word may additionally take an O tag (prefixed, and suffixed with the
// word itself when it is one of the common "filler words")
public class AnotOTagDict implements ITagDict, Serializable {
   private static final long serialVersionUID = 1L;
   Set<String> m_concepts;
   Set<String> m_commonWords;
   
   String m_prefix = "O_";
   
   public AnotOTagDict(Collection<String> concepts, String sPrefix) {
      m_concepts = new HashSet<String>(concepts);
      m_commonWords = Collections.emptySet();
      m_prefix = sPrefix;
   }
   
   /**
    * This constructor leaves the prefix at its default "O_".
    */
   public AnotOTagDict(Collection<String> concepts, Collection<String> commonWords) {
      m_concepts = new HashSet<String>(concepts);
      m_commonWords = new HashSet<String>(commonWords);
   }

   @Override
   public Collection<Operation> getOps(List<String> lsWords) {
      String sSrc = TokUtils.appendTokens(lsWords, " ");
      Collection<Operation> opSet = new ArrayList<Operation>();
      
      for (String con: m_concepts) 
         opSet.add(new Operation(sSrc, con, true));      
      if (lsWords.size() == 1) {
         // Common words get their own tag, e.g. prefix "O_" and word "and" give "O_and"; other
         // words share the bare prefix.
         if (m_commonWords.contains(sSrc))
            opSet.add(new Operation(sSrc, m_prefix + sSrc, false));
         else
            opSet.add(new Operation(sSrc, m_prefix, false));
      }
      return opSet;
   }

}
