package ca.selmetor.iit.cherryc.Common.Learn;

/**
 * Defines how the weight vectors loaded from saved models are combined into
 * a single weight vector.
 * 
 * 
 */

public interface IWVCombiner
{
	/**
	 * Called once per saved model with its weight; doneFolding then yields the combined vector.
	 */
	void foldInSavedModel(String sSavedModel, double dWeight);

	IWeightVector doneFolding();
}
