/*
 * Builds Features from strings, joining multiple parts with "~": build("pos", "NN") gives
 * "pos~NN", and three parts "a","b","c" give "a~b~c".
 */
package ca.selmetor.iit.cherryc.Common.Learn;

import java.io.Serializable;

public class FeatureFactory implements Serializable {
	private static final long serialVersionUID = 1L;

	public Feature build(String string) {
		return new Feature(string);
	}

	public Feature build(String sType, String sVal) {
		return new Feature(sType + "~" + sVal);
	}

	public Feature build(Feature fPol, Feature fDist) {
		return new Feature(fPol.toString() + "~" + fDist.toString());
	}
	
	public Feature build(String... parts) {
		StringBuilder sb = new StringBuilder();
		boolean bFirst = true;
		for (String part : parts) {
			// The separator goes before every part except the first, so no leading or trailing ~
			// appears.
			if (bFirst)
				bFirst = false;
			else
				sb.append("~");
			sb.append(part);
		}
		return new Feature(sb.toString());
	}

}
