package ca.selmetor.iit.cherryc.Common.Multiclass;

import ca.selmetor.iit.cherryc.Common.Learn.ArrayRealFV;
import ca.selmetor.iit.cherryc.Common.Learn.HashRealFV;

public class BaseMultiInstance extends MultiInstance
{
	public BaseMultiInstance(String label, HashRealFV fv)
	{
		super(label, fv);
	}

	public BaseMultiInstance(int label, String sLabel, ArrayRealFV fv)
	{
		super(label, sLabel, fv);
	}
}
