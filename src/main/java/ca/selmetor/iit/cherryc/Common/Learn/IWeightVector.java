/*
 * Learned weights over features: score rates a feature vector, update and tick train the weights,
 * and the rest report, average or save them.
 */
package ca.selmetor.iit.cherryc.Common.Learn;

public interface IWeightVector
{

	void update(IFeatureVector fvGold, IFeatureVector fvResp);

	void tick(); // signal that one item has been modeled

	IWeightVector average();

	double score(IFeatureVector fv);

	void saveToFile(String sFileName);

	double weight(Feature key);

	int size();

	double squaredNorm();

	double obj(int iRight, double iTried, double dLoss);

	double weight(int i);

	IWeightVector getEmpty();
}
