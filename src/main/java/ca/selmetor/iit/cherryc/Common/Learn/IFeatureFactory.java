/*
 * Contract for making feature vectors: a Builder gathers strings into a vector, and the factory
 * also supplies empty and titled vectors.
 */
package ca.selmetor.iit.cherryc.Common.Learn;

public interface IFeatureFactory
{
	public interface Builder
	{
		IFeatureVector makeVector();

		Builder start(String sToTitle);

		Builder start(String... sToTitle);

		Builder collect(String s);

		Builder collect(String... s);

		void flush();
	}
	
	IFeatureVector getEmptyVector();

	Builder makeBuilder();

	IFeatureVector annotateVector(IFeatureVector fv, String sTitle);
	
	
	

}
