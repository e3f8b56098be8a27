package ca.selmetor.iit.cherryc.DocCoder;

import ca.selmetor.iit.cherryc.Common.Tagger.ITagDict;
import ca.selmetor.iit.cherryc.Common.Tagger.Operation;
import ca.selmetor.iit.cherryc.Common.Util.TokUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A dictionary which just repeats or drops words from the input data.
 */
public class RepeatOrDeleteDict 
	implements ITagDict, Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Get the operations for the inputs.
	 */
	 @Override
	public Collection<Operation> getOps(List<String> lsSrc)
	{
		// Exactly two operations are returned for any input, both over the whole joined source:
		// one maps it to the empty string (delete) and one maps it to itself (repeat).
		List<Operation> toRet = new ArrayList<>();
		// An empty token list gives the same two operations over whatever the join of no tokens
		// yields.
		String sSrc = TokUtils.appendTokens(lsSrc, " ");
		toRet.add(new Operation(sSrc, ""));
		toRet.add(new Operation(sSrc, sSrc));
		return toRet;
	}
}
