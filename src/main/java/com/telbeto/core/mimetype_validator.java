package com.telbeto.core;

/**
 * Content validator for the "mimetype" table that keeps its parent's settings: unknown values are
 * not added and come back unchanged.
 */
public final class mimetype_validator extends content_validator
{
	static { TelbeTo.registerClass("mimetype_validator"); }

	public mimetype_validator() throws ConnectionLostException,TelbeToException 
	{ 
		super("mimetype");
		this.doNotAddToTranslationTable=true;
		this.returnOriginalValueOnValidationFail=true;
	}
}
