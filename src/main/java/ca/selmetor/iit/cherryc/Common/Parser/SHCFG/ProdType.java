package ca.selmetor.iit.cherryc.Common.Parser.SHCFG;

import java.io.Serializable;

public enum ProdType implements Serializable
{
	/**
	 * The left and right comments use the same arrow form as unary.
	 */
	left, //Unary or leftish: C --> X
	right, //Unary or rightish: C --> X
	binary, //Binary: C --> X Y
}
