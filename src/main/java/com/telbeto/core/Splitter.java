package com.telbeto.core;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits a string on a regular expression, optionally keeping each matched delimiter as a token
 * of its own: with "[\\{\\}]", "Foo{*}" gives "Foo", "{", "*", "}".
 */
class Splitter
{
	private Pattern pattern;
	private boolean keepDelimiters;

	Splitter(String regex, boolean keepDelimiters)
	{
		this.pattern = Pattern.compile(regex);
		this.keepDelimiters = keepDelimiters;
	}

	String[] split(String input)
	{
		ArrayList<String> output = new ArrayList<String>();
		if (input == null) return new String[0];
		Matcher m = pattern.matcher(input);
		int last = 0;
		while (m.find()) {
			output.add(input.substring(last, m.start()));
			if (keepDelimiters) output.add(m.group());
			last = m.end();
		}
		output.add(input.substring(last));
		return output.toArray(new String[0]);
	}
}
