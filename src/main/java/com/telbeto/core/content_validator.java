/*
 * Maps a raw value to a replacement held in a translation table that load() fills, keyed by
 * lowercased value, and appends the matched entry's newline-separated "data" lines to pcArray. Two
 * flags steer misses: whether unknown values are added to the table, and whether the original or
 * an empty string comes back. This class sets both to true, and subclasses may reset them.
 */
package com.telbeto.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class content_validator extends Validator
{
	static { TelbeTo.registerClass("content_validator"); }

	public content_validator(String strType) throws ConnectionLostException,TelbeToException 
	{
		super(strType);
		this.doNotAddToTranslationTable=true;
		this.returnOriginalValueOnValidationFail=true;
	}
	
	public String process(String value) throws TelbeToException,ConnectionLostException
	{
		if(Functions.isEmpty(value)) { return ""; }
		load();
		ArrayList<String> pcChanges = new ArrayList<String>();
		// A missing entry becomes a placeholder with empty replacement and data, so the two-key
		// test below treats it as unknown.
		LinkedHashMap<String, Object> translation = (LinkedHashMap<String, Object>) this.translation.get(value.toLowerCase());
		if(translation==null)
		{
			translation=new LinkedHashMap<String, Object>();
			translation.put("replacement","");
			translation.put("data","");
		}
		String realString = Functions.gvString(translation, "replacement");
		String data = Functions.gvString(translation, "data");
		if(!Functions.isEmpty(data))
		{
			pcChanges = Functions.explode("\n", data);
		}
		String retStr;
		if(!Functions.isEmpty(realString))
		{
			retStr=realString;
		}
		else
		{
			if((translation.size()==2) && !this.doNotAddToTranslationTable)
			{
				this.addTranslation(value,"",new ArrayList<String>(),2);
			}
			if(this.returnOriginalValueOnValidationFail)
			{
				retStr=value;
			}
			else
			{
				retStr="";
			}
		}
		if(pcChanges.size()>0)
		{
			this.pcArray.addAll(pcChanges);
		}
		return retStr;
	}

	public String export(String value) throws TelbeToException,ConnectionLostException
	{
		if(Functions.isEmpty(value)) { return value; }
		load("replacement");
		if(!Functions.is_array(this.translation))
		{
			return value;
		}
		if(this.translation.size()>0)
		{
			// From here the value is lowercased, so a miss that keeps the original returns its
			// lowercased form.
			value=value.toLowerCase();
			if(this.translation.containsKey(value))
			{
				Object tmpValue = this.translation.get(value);
				if((tmpValue!=null) && (tmpValue instanceof LinkedHashMap))
				{
					LinkedHashMap<String, Object> valueArr = (LinkedHashMap<String, Object>) tmpValue;
					String tmpString = Functions.gvString(valueArr, "value", "");
					if(!tmpString.equals(""))
					{
						return tmpString;
					}
				}
			}
		}
		if(this.returnOriginalValueOnValidationFail)
		{
			return value;
		}
		
		return "";
	}
}
