package com.telbeto.core;

/**
 * Content validator for the "model" table that keeps its parent's flag settings.
 */
public final class model_validator extends content_validator
{
	public model_validator() throws ConnectionLostException,TelbeToException { super("model"); }
}
