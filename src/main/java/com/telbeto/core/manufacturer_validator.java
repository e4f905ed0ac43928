/*
 * Content validator for the "manufacturer" table unless another type is given. Unlike its parent,
 * it lets unknown values be added to the translation table.
 */
package com.telbeto.core;

public final class manufacturer_validator extends content_validator
{
	static { TelbeTo.registerClass("manufacturer_validator"); }

	public manufacturer_validator() throws ConnectionLostException,TelbeToException { this("manufacturer"); }
	public manufacturer_validator(String strType) throws ConnectionLostException,TelbeToException 
	{ 
		super(strType);
		this.doNotAddToTranslationTable=false;
		this.returnOriginalValueOnValidationFail=true;
	}
}
