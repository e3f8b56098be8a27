/*
 * Represents a decoder's output or gold form: a label paired with the feature vector built for
 * that label, made through either of the two MultiInstance constructors.
 */
package ca.selmetor.iit.cherryc.Common.Multiclass;

import ca.selmetor.iit.cherryc.Common.Learn.ArrayRealFV;
import ca.selmetor.iit.cherryc.Common.Learn.HashRealFV;

public class AnnotatedMultiInstance extends MultiInstance
{
	public AnnotatedMultiInstance(String label, HashRealFV fv)
	{
		super(label, fv);
	}

	public AnnotatedMultiInstance(int label, String sLabel, ArrayRealFV fv)
	{
		super(label, sLabel, fv);
	}

}
