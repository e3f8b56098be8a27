/*
 * Looks up candidate operations for a given input token sequence.
 */
package ca.selmetor.iit.cherryc.Common.Tagger;

import java.util.Collection;
import java.util.List;

public interface ITagDict {
   public Collection<Operation> getOps(List<String> sInSeq);
}
