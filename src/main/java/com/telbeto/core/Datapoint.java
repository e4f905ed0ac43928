package com.telbeto.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

@SuppressWarnings("unused")
class Datapoint implements Cloneable
{
	static ArrayList<String> fields = new ArrayList<String>();
	
	static String []fieldList = {"source","label","trust","value","units","flag",
								 "version","max","min","arg","partofset","type",
								 "importance","importanceOffset","hash"};
		
	final static int TRUST_IMPORTANCE_MULTIPLIER = 10;
	
	/**
	 * The map value specified
	 */
	public String map = "";
	
	/**
	 * The command string that was parsed to get this Datapoint
	 */
	public String command = "";

	/**
	 * The wildcard, if one exists
	 */
	public String wildcard;
	
	/**
	 * The type of this proof
	 */
	public String type = "none";
	
	/**
	 * The source of this datapoint
	 */
	public String source = "";
	
	/**
	 * The set importance of this proof (used for scoring)
	 */
	public int importance = 0;
	
	/**
	 * The importance offset of this proof (used for scoring)
	 */
	public int importanceOffset = 0;
	
	/**
	 * The set trust of this proof
	 */
	public int trust = 0;
	
	/**
	 * The hash of this datapoint
	 */
	public String hash = "";
	
	/**
	 * An array of brands found
	 */
	public ArrayList<String> brand = new ArrayList<String>();
	
	/**
	 * The context of the proof that should be returned
	 */
	public String context = "";
	
	/**
	 * The property of the proof that should be returned
	 */
	public String property = "";
	
	/**
	 * The label for this datapoint
	 */
	public String label = "";

	/**
	 * An boolean indicating whether to negate this request
	 */
	public boolean negate = false;
	
	/**
	 * The number of times this has been accessed
	 */
	public int access_count = 0;
	
	/**
	 * Whether or not this datapoint is locked
	 */
	public boolean locked = false;
	
	/**
	 * The value of this datapoint
	 */
	public String value = "";
	
	/**
	 * The units of this datapoint
	 */
	public String units = "none";
	
	/**
	 * The value of the flag for this proof
	 */
	public String flag = "";

	/**
	 * The version of this proof
	 */
	public String version = "";
	
	/**
	 * The max of this proof
	 */
	public String max = "";
	
	/**
	 * The min of this proof
	 */
	public String min = "";
	
	/**
	 * The arg of this proof
	 */
	public int arg = 0;
	
	/**
	 * The partofset of this proof
	 */
	public int partofset = 0;
	
	/**
	 * Whether this Datapoint has been validated or not
	 */
	public boolean validated = false;
	
	/**
	 * Was this a parsed value or a Datapoint constructed directly by code elsewhere
	 */
	public boolean parsed = false;
	
	Datapoint()
	{
		
	}
	
	/**
	 * Constructor
	 * @throws TelbeToException 
	 * @throws ConnectionLostException 
	 */
	Datapoint(String command) throws TelbeToException, ConnectionLostException
	{
		this(command,"");
	}
	
	
	/**
	 * Add a brand to the list of brands
	 * @param brand The brand to add
	 */
	void addBrand(String brand)
	{
		if (! this.brand.contains(brand))
		{
			this.brand.add(brand);
		}
	}
	
	/**
	 * Set the locked flag
	 */
	void lock()
	{
		applyLock(true);
	}
	
	/**
	 * Unset the locked flag
	 */
	void unlock()
	{
		applyLock(false);
	}
	
	void applyLock(boolean lockType)
	{
		this.locked = lockType;
	}
	
	/**
	 * Set the source of this datapoint
	 * @param source
	 */
	void setSource(String source)
	{
		this.source = source;
	}
	
	/**
	 * Whether this datapoint is locked
	 * @return
	 */
	boolean isLocked()
	{
		return locked;
	}
	
	Datapoint(String command,String wildcard) throws TelbeToException, ConnectionLostException
	{
		if (Functions.isEmpty(command))
		{
			return;
		}
		
		// A leading "!" negates the datapoint. The first status=1 or status=0 found is inverted,
		// so "!status=1" is parsed as status=0.
		if (Functions.substr(command,0,1).equals("!"))
		{
			negate = true;
			command = Functions.substr(command,1);
			
			// Special case
			if (Functions.strpos(command,"status=1") > -1) // Invert a 1 when negative
			{
				command = Functions.str_replace("status=1","status=0",command);
			}
			else if (Functions.strpos(command,"status=0") > -1) // Invert a 0 when negative
			{
				command = Functions.str_replace("status=0","status=1",command);
			}
		}
		
		// Text after the first "|" is the type. Anything after a second "|" is dropped.
		if (Functions.strpos(command,"|") > -1)
		{
			ArrayList<String> tmp = Functions.explode("|",command);
			command = tmp.get(0);
			type = tmp.get(1);
		}
		
		// Both fields must be set before parse(), which reads this.command. parseValue() must
		// follow parse(), because it splits the value that parse() extracted.
		this.command = command;
		this.wildcard = wildcard;

		parse();
		parseValue();
	}
	
	public int getAccessCount()
	{
		return access_count;
	}
	
	public void recordAccess()
	{
		access_count++;
	}
	
	/**
	 * Object.clone is shallow, so the brand list is shared with the copy.
	 */
	public Datapoint clone()
	{ 
		try
		{
			return (Datapoint) super.clone();
		}
		catch (CloneNotSupportedException cnse)
		{
			return this;
		}
	}
	
	/**
	 * Runtime-only state (parsed, access count, lock) is excluded from the serialised field list.
	 */
	ArrayList<String> __sleep()
	{
		LinkedHashMap<String,Object> ov = Reflection.get_object_vars(this);
		ov.remove("parsed");
		ov.remove("access_count");
		ov.remove("locked");
		return Functions.array_keys_string(ov);
	}
	
	LinkedHashMap<String,Object> toArray()
	{
		return Reflection.get_object_vars(this);
	}
	
	void mergeWith(Datapoint datapoint)
	{
	}
	
	/**
	 * The argument is the query. Each of its fields may carry a leading operator, and every field
	 * tested must hold against this datapoint for the result to be true.
	 */
	boolean compliesWithDP(Datapoint datapoint)
	{
		if (datapoint == null)
		{
			return false;
		}
		
		String [] fieldsToDo = {"units","flag","version","max","min","value"};
		// Two-character operators are listed before their one-character prefixes, so "<=5" is read
		// as "<=" and not "<".
		String [] comparators = {"<>","!=",">=","<=","=","!","<",">"};
		
		String queryValue = null;
		String compareValue = null;
		
		for (String field : fieldsToDo)
		{
			String comparator = "=";

			try
			{
				if (field.equals("units"))
				{
					queryValue = datapoint.units;
				}
				else if (field.equals("flag"))
				{
					queryValue = datapoint.flag;
				}
				else if (field.equals("version"))
				{
					queryValue = datapoint.version;
				}
				else if (field.equals("max"))
				{
					queryValue = datapoint.max;
				}
				else if (field.equals("min"))
				{
					queryValue = datapoint.min;
				}
				else if (field.equals("value"))
				{
					queryValue = datapoint.value;
				}
				
				// A missing query field, or one holding a wildcard, places no constraint.
				if (Functions.is_null(queryValue) || (Functions.strpos(queryValue,"*") > -1))
				{
					continue;
				}
				
				if (field.equals("units"))
				{
					compareValue = this.units;
				}
				else if (field.equals("flag"))
				{
					compareValue = this.flag;
				}
				else if (field.equals("version"))
				{
					compareValue = this.version;
				}
				else if (field.equals("max"))
				{
					compareValue = this.max;
				}
				else if (field.equals("min"))
				{
					compareValue = this.min;
				}
				else if (field.equals("value"))
				{
					compareValue = this.value;
				}
			}
			catch (Throwable e)
			{
				continue;
			}
			
			for (String testComparator : comparators)
			{
				if (queryValue.startsWith(testComparator))
				{
					comparator = testComparator;
					queryValue = Functions.substr(queryValue, Functions.strlen(testComparator));
					break;
				}
			}
			
			// With plain "=", the comparison is skipped when either side is empty. Any explicit
			// operator is always tested.
			if (((! Functions.isEmpty(queryValue)) && (! Functions.isEmpty(compareValue)))
			 || (! comparator.equals("=")))
			{
				boolean ret = Functions.compares(queryValue,compareValue,comparator);
				
				if (! ret)
				{
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Returns the field which is the wildcard
	 * @return String The field used or "" if none used
	 */
	String getWildcardField()
	{
		// Fields are checked in this order, and the first one containing "*" is reported.
		String [] fieldsToDo = {"value","max","flag","version","min"};
		
		for (String field : fieldsToDo)
		{
			try
			{
				String value = getProperty(field);
				
				if (value == null)
				{
					continue;
				}
	
				if (value.equals("*"))
				{
					return field;
				}
				if (value.equals("!*"))
				{
					return field;
				}
				if (Functions.strpos(value,"*") > -1)
				{
					return field;
				}
			}
			catch (Throwable e)
			{
			}
		}
		
		return "";
	}
	
	String getProperty(String field) throws Exception
	{
		if (field == null)
		{
			return null;
		}
		
		if (field.equals("value"))
		{
			return this.value;
		}
		else if (field.equals("max"))
		{
			return this.max;
		}
		else if (field.equals("flag"))
		{
			return this.flag;
		}
		else if (field.equals("version"))
		{
			return this.version;
		}
		else if (field.equals("min"))
		{
			return this.min;
		}
		else if (field.equals("type"))
		{
			return this.type;
		}
		else if (field.equals("hash"))
		{
			return this.hash;
		}
		else
		{
			return String.valueOf(Reflection.getProperty(this,field));
		}
	}
	
	static boolean hasProperty(String field)
	{
		if (field == null)
		{
			return false;
		}
		
		if (field.equals("value"))
		{
			return true;
		}
		else if (field.equals("max"))
		{
			return true;
		}
		else if (field.equals("flag"))
		{
			return true;
		}
		else if (field.equals("version"))
		{
			return true;
		}
		else if (field.equals("min"))
		{
			return true;
		}
		else if (field.equals("type"))
		{
			return true;
		}
		else if (field.equals("hash"))
		{
			return true;
		}
		else
		{
			return Reflection.property_exists("Datapoint",field);
		}
	}

	public void setWildcard(String value) throws TelbeToException, ConnectionLostException
	{
		// For a negated datapoint, the wildcard is normalised by the boolean validator when it
		// accepts the value.
		if (negate && (value != null) && (! Functions.is_array(value)))
		{
			String testBool = Validator.validate("boolean",value.toString());
			if (testBool != null)
			{
				value = testBool;
			}
		}

		this.wildcard = value;
	}
	
	/**
	 * Output format: [context.]property=label{importance:N; key:value; ...}. This is the same
	 * option syntax that parseValue reads.
	 */
	public String toString()
	{
	// Ensure all Datapoint properties are populated using getProperty
		LinkedHashMap<String,Object> vars = new LinkedHashMap<String,Object>();
		
		for (String field : fieldList)
		{
			try
			{
				vars.put(field,getProperty(field));
			}
			catch (Exception e)
			{
			}
		}

		String context = this.context;
		String label = this.label;
		String property = this.property;
		
		vars.remove("map");
		vars.remove("validated");
		vars.remove("command");
		vars.remove("negate");
		vars.remove("parsed");
		vars.remove("label");
		vars.remove("access_count");
		vars.remove("locked");
		// Importance and its offset are left out here because they are written once, combined, at
		// the front.
		vars.remove("importance");
		vars.remove("importanceOffset");
		vars.remove("directHit");
	
	// Importance is written as the natural importance plus any offset
		ArrayList<String> args = new ArrayList<String>();
	
		args.add("importance:" + String.valueOf(getImportance()));
		
		for (Map.Entry<String,Object> entry : vars.entrySet())
		{
			String key = entry.getKey();
			Object value = entry.getValue();
			
			if (value == null)
			{
				continue;
			}
			
			if (Functions.is_array(value)) // Datapoints are flat
			{
				continue;
			}
			
			String valueStr = String.valueOf(value);
	
			if (Functions.isEmpty(valueStr))
			{
				continue;
			}

			if (Functions.is_boolean(valueStr))
			{
				boolean boolValue = Functions.to_boolean(valueStr);
				
				if (boolValue)
				{
					value = new String("1");
				}
				else
				{
					value = new String("0");
				}
			}
			else
			{
				// Semicolons are escaped to match the unescaping in parseValue. Booleans are
				// written as 1 or 0, and empty values are omitted.
				value = Functions.str_replace(";","\\;",valueStr);
			}
			
			args.add(key + ":" + value);
		}
	
		StringBuffer output = new StringBuffer();
	
		if (! Functions.isEmpty(context))
		{
			output.append(context + ".");
		}
		
		output.append(property);
		output.append("=");
		output.append(label);
		output.append("{");
		output.append(Functions.implode("; ",args));
		output.append("}");
	
		return output.toString();
	}
	
	/**
	 * Returns 0 when any off marker is found in the flag, the command or the status wildcard, and
	 * 1 otherwise.
	 */
	int getDataStatus()
	{
		if (flag.equals("0"))
		{
			return 0;
		}
		
		if (Functions.str_replace(" ","",this.command).equals("status=0"))
		{
			return 0;
		}
		
		if ((this.command.equals("status")) && (this.wildcard != null))
		{
			if (this.wildcard instanceof String)
			{
				if (this.wildcard.toString().equals("0"))
				{
					return 0;
				}
			}
			else if (String.valueOf(this.wildcard).equals("0"))
			{
				return 0;
			}
		}
		
		String strippedCommand = Functions.str_replace(" ","",this.command);
		
		if (strippedCommand.contains("status->0"))
		{
			return 0;
		}
		else if (strippedCommand.contains("sc->0"))
		{
			return 0;
		}
		else if (strippedCommand.contains("|0:"))
		{
			return 0;
		}
		
		return 1;
	}
	
	void fromString(String string)
	{
		if (Functions.isEmpty(string))
		{
			return;
		}
		
		LinkedHashMap<String,Object> args = new LinkedHashMap<String,Object>();
		
		Functions.parse_str(string,args);
		
		fill(args);
	}
	
	void fill(LinkedHashMap<String,Object>args)
	{
		if (args == null)
		{
			return;
		}
		
		for (Map.Entry<String,Object> e : args.entrySet())
		{
			String key = e.getKey();
			
			if (key == null)
			{
				continue;
			}
			
			String obj = (String) e.getValue();
			
			setValue(key,obj);
		}
	}
	
	/**
	 * Get the hash of this datapoint. If the hash is not already set it will be generated
	 */
	String hash() throws TelbeToException
	{
		// The hash is computed once and then cached. Fields changed later do not alter it unless
		// it is reset to "".
		if ((hash == null) || (hash.equals("")))
		{
			hash = Functions.md5(toString());
		}
		
		return hash;
	}

	void addImportance(int importance)
	{
		this.importanceOffset += importance;
	}
	
	void setImportance(int importance)
	{
		this.importance = importance;
	}
	
	int getImportance()
	{
		if ((this.importance == 0) 
		 && (this.command != null)
		 && (this.command.contains("importance")))
		{
			// The importance is read from "importance->N" in the command, up to an optional "&/&".
			// For example, "importance->50&/&x" gives 50. Once the result is stored, it is never
			// parsed again.
			String impString = Functions.substr(this.command, Functions.stripos(this.command,"importance->") + Functions.strlen("importance->"));
			int pos = Functions.strpos(impString,"&/&");
			
			if (pos > -1)
			{
				impString = Functions.substr(impString,0,pos);
			}
			
			try
			{
				this.importance = Functions.parseInt(impString);
			}
			catch (NumberFormatException ne)
			{
				// Unparseable text is stored as -1, so it is not retried on the next call.
				this.importance = -1;
			}
		}
		
		// The result is the set or parsed importance plus any offset added with addImportance.
		return this.importance + this.importanceOffset;
	}
	
	/**
	 * Checks if the map is still a path
	 * @return True if it still is a map, false if it is fully used
	 */
	boolean isPath()
	{
		if (Functions.isEmpty(map))
		{
			return false;
		}
		
		// The "://" of a URL is swapped for a placeholder, so it is not mistaken for the "//" path
		// separator.
		String map = Functions.str_replace("://", "{cdbs}", this.map);
		
		if (Functions.strpos(map,"//") > -1)
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Shift off the first part up to // and leaving the remainder in place
	 * @return String
	 */
	String shiftPath()
	{
		String map = Functions.str_replace("://","{cdbs}",this.map);
		ArrayList<String> array = Functions.explode("//",map);
		String path = Functions.str_replace("{cdbs}","://",(String) Functions.array_shift(array));
		map = Functions.str_replace("{cdbs}","://",Functions.implode("//",array));
		this.map = map;
		return path;
	}
	
	void initValues()
	{
		this.value = "";
		this.min = "";
		this.max = "";
		// The flag is reset to "0", not to the field's initial "".
		this.flag = "0";
		this.type = "none";
		this.context = "";
		this.property = "";
		this.label = "";
		this.units = "none";
		this.version = "";
		this.arg = 0;
		this.partofset = 0;
	}
	
	/**
	 * Parses the command into parts. These values are then available and the
	 * value part of the Datapoint is moved to a general array
	 */
	boolean parse()
	{
		if (Functions.isEmpty(this.command))
		{
			return false;
		}
	
		// The type from a "|" suffix, set by the constructor, outlasts the reset.
		String type = this.type;
		initValues();
		this.type = type;
		
		// Only the first "=" separates property from value, so the value may itself contain "=".
		ArrayList<String> parts = Functions.explode("=",this.command,2);
	
		if (parts.size() < 2)
		{
			return false;
		}
	
		String propertyPart = parts.get(0);
		String valuePart = parts.get(1);
		
		value = valuePart;
	
		// "a.b.c=x" gives context "a.b" and property "c". "{a}{b}c=x" gives context "a.b" and
		// property "c".
		if (Functions.strpos(propertyPart,".") > -1)
		{
			ArrayList<String> tmp = Functions.explode(".",propertyPart);
			property = (String) Functions.array_pop(tmp);
			context = Functions.implode(".",tmp);
		}
		else if (Functions.strpos(propertyPart,"}") > -1)
		{
			ArrayList<String> tmp = Functions.explode("}",propertyPart);
			property = (String) Functions.array_pop(tmp);
			context = Functions.str_replace("{","",Functions.implode(".",tmp));
		}
		else
		{
			property = propertyPart;
			context = "";
		}
		
		return true;
	}

	String toXMLFragment()
	{
		return "";
	}
	
	public void __wakeup()
	{
		
	}
	
	/**
	 * Takes a partly parsed command and parts it down further, parsing
	 * the $value$max$min$version$flag$type$importance/importanceOffset options
	 */
	void parseValue() throws TelbeToException, ConnectionLostException
	{
		if (Functions.isEmpty(command))
		{
			return;
		}
		
		boolean_validator bv = new boolean_validator();

		String valuePart = String.valueOf(this.value);
		
		this.value = "";
		
		ArrayList<String> tmp = Functions.explode("{",valuePart,2);
		this.label = (String) Functions.array_shift(tmp);

		if (Functions.isEmpty(tmp))
		{
			return;
		}
	
		String dataPart = (String) Functions.array_shift(tmp);
		
		// Closing braces become terminators, so the last field ends at the "}".
		dataPart = Functions.str_replace("}",";",dataPart);
		
		for (String field : fieldList)
		{
			// The field name is matched case-insensitively, and only its first occurrence is used.
			int pos = Functions.stripos(dataPart,field + ":");
			int fieldLen = Functions.strlen(field) + 1;
			
			if (pos != -1)
			{
				pos += fieldLen;
			}
			else
			{
				continue;
			}
	
			int endpos = -1;
	
			// The search starts one character into the value, so a field written as "units:;"
			// first yields ";", which is mapped to "" below.
			int marker = pos + 1;

			// Find the terminating semicolon, skipping escaped ones
			while (endpos == -1)
			{
				// A semicolon preceded by a backslash belongs to the value. Scanning restarts
				// after it, and the backslash is removed once the value is cut out. For example,
				// "value:a\;b;" gives "a;b".
				endpos = dataPart.indexOf(";",marker);

				if (endpos == 0)
				{
					Functions.trigger_error("Zero position semicolon endpos in dataPart for field " + field,null,false);
					continue;
				}
				else if (endpos == -1)
				{
					Functions.trigger_error("Datapart fragment with missing semicolon/curly bracket dataPart for field " + field,null,false);
					endpos = Functions.strlen(dataPart);
					break;
				}
				else
				{
					String checkChar = Functions.substr(dataPart,endpos - 1,1);
					
					if (checkChar.equals("\\"))
					{
						marker = endpos + 1;
						endpos = -1;
						continue;
					}
				}
			}
			
			String value = Functions.substr(dataPart,pos,endpos - pos).trim();
			
			value = Functions.str_replace("\\","",value);

			// Flag text other than the wildcards "*" and "!*" is normalised by the boolean
			// validator. A null result leaves the field unchanged.
			if (field.equals("flag") 
			 && (! value.equals("*"))
			 && (! value.equals("!*")))
			{
				value = bv.process(value);
			}

			if (value != null)
			{
				if (value.equals(";"))
				{
					value = "";
				}
				
				setValue(field,value);
			}
		}
		
		// After option parsing, the command is cleared. getImportance and getDataStatus then see
		// an empty command, unless parsing stopped earlier for lack of a "{".
		this.parsed = true;
		this.command = "";
	}
	
	void setValue(String field, String value)
	{
		if (field == null)
		{
			return;
		}
		
		if (value == null)
		{
			return;
		}
		
		try
		{
			if (field.equals("value"))
			{
				this.value = value;
			}
			else if (field.equals("units"))
			{
				this.units = value;
			}
			else if (field.equals("trust"))
			{
				this.trust = Functions.parseInt(value);
			}
			else if (field.equals("max"))
			{
				this.max = value;
			}
			else if (field.equals("min"))
			{
				this.min = value;
			}
			else if (field.equals("type"))
			{
				this.type = value;
			}
			else if (field.equals("hash"))
			{
				this.hash = value;
			}
			else if (field.equals("partofset"))
			{
				this.partofset = Functions.parseInt(value);
			}
			else if (field.equals("flag"))
			{
				this.flag = value;
			}
			else if (field.equals("source"))
			{
				this.source = value;
			}
			else if (field.equals("importance"))
			{
				this.importance = Functions.parseInt(value);
			}
			else if (field.equals("importanceOffset"))
			{
				this.importanceOffset = Functions.parseInt(value);
			}
			else if (field.equals("arg"))
			{
				this.arg = Functions.parseInt(value);
			}
			else if (field.equals("version"))
			{
				this.version = value;
			}
			else if (field.equals("label"))
			{
				this.label = value;
			}
			else if (field.equals("property"))
			{
				this.property = value;
			}
			else if (field.equals("context"))
			{
				this.context = value;
			}
			else
			{
				Reflection.setValue(this, field, value);
			}
		}
		catch (NumberFormatException nfe)
		{
			// Invalid number found. Ignore
		}
	}
	
	void processValue()
	{
		if (Functions.isEmpty(wildcard))
		{
			return;
		}
		
		if (Functions.is_array(wildcard))
		{
			return;
		}
	
		String keysToUse[] = {"value","max","min","flag","type","version"};

		String value = wildcard;
		value = Functions.trim(value);
		
		// Only the first field holding "*" receives the wildcard. The wildcard is then cleared, so
		// it is applied once.
		for (String field : keysToUse)
		{
			try
			{
				String valueToUse = getProperty(field);
				
				if (valueToUse != null)
				{
					Integer pos = Functions.strpos(valueToUse, "*");
					
					if (pos > -1)
					{
						value = Functions.trim(value);
						
						if (pos > 0)
						{
							String prefix = Functions.substr(value, 0, pos);
							
							if (prefix.equals("!"))
							{
								value = Functions.substr(value, 1);
								
								if (Functions.is_boolean(value))
								{
									value = Functions.substr(value, 1);
									value = String.valueOf(Functions.to_boolean(value) == false);
								}
							}
						}
						
						// Allow functions
						if (valueToUse.equals("pow(2,*)"))
						{
							try
							{
								double dValue = Double.parseDouble(value);
								value = String.valueOf(Math.pow(2,dValue));
								valueToUse = "*";
							}
							catch (Throwable e)
							{
								value = "";
							}
						}
						else if (valueToUse.equals("root(2,*)"))
						{
							try
							{
								// The binary length minus one is the integer base-2 log. For
								// example, 8 and 10 both give "3". Non-numeric input becomes "".
								Integer iValue = Integer.parseInt(value);
								String bValue = Integer.toBinaryString(iValue);
								value = String.valueOf(bValue.length() - 1);
								valueToUse = "*";
							}
							catch (Throwable e)
							{
								value = "";
							}
						}
						
						// Flag wildcards are validated as booleans before being applied
						if (field.equals("flag"))
						{
							value = Validator.validate("boolean",value);
						}
						
						value = Functions.str_replace("\\","",value);
						setValue(field,Functions.str_replace("*",value,valueToUse));
						wildcard = "";
						break;
					}
				}
			}
			catch (Throwable e)
			{
				// Most probably an invalid field request
			}
		}
	}

	static Datapoint dataPointFromParts(String value, String flag, String min, String max, String units, String version, int importance, int partOfSet)
	{
		return dataPointFromParts(value,flag,min,max,units,version,importance,partOfSet,"");
	}
	
	static Datapoint dataPointFromParts(String value, String flag, String min, String max, String units, String version, int importance)
	{
		return dataPointFromParts(value,flag,min,max,units,version,importance,0,"");
	}
	
	static Datapoint dataPointFromParts(String value, String flag, String min, String max, String units, String version)
	{
		return dataPointFromParts(value,flag,min,max,units,version,1,0,"");
	}
	
	static Datapoint dataPointFromParts(String value, String flag, String min, String max, String units)
	{
		return dataPointFromParts(value,flag,min,max,units,"",1,0,"");
	}
	
	static Datapoint dataPointFromParts(String value, String flag, String min, String max)
	{
		return dataPointFromParts(value,flag,min,max,"none","",1,0,"");
	}
	
	static Datapoint dataPointFromParts(String value, String flag, String min)
	{
		return dataPointFromParts(value,flag,min,"","none","",1,0,"");
	}
	
	static Datapoint dataPointFromParts(String value, String flag)
	{
		return dataPointFromParts(value,flag,"","","none","",1,0,"");
	}
	
	/**
	 * The shorter overloads default to flag "1", units "none", importance 1 and partofset 0.
	 */
	static Datapoint dataPointFromParts(String value)
	{
		return dataPointFromParts(value,"1","","","none","",1,0,"");
	}
	
	/**
	 * A flag given as an expression is evaluated to "1" or "0". partofset is normalised to 0 or 1.
	 */
	static Datapoint dataPointFromParts(String value, String flag, String min, String max, String units, String version, int importance, int partOfSet, String brand)
	{
		boolean inSet = false;
		boolean flagTrue;
		Datapoint datapoint = new Datapoint();
		datapoint.value = value;
		datapoint.min = min;
		datapoint.max = max;
		
		// Allow for a logic statement as well as a literal value
		if (Functions.is_expression(flag))
		{
			flagTrue = Functions.eval(flag);
			if (flagTrue)
			{
				flag = "1";
			}
			else
			{
				flag = "0";
			}
		}
		
		datapoint.flag = flag;
		datapoint.units = units;
		datapoint.version = version;
		datapoint.importance = importance;
		
		inSet = Functions.to_boolean(String.valueOf(partOfSet));
		
		if (inSet)
		{
			datapoint.partofset = 1;
		}
		if (! inSet)
		{
			datapoint.partofset = 0;
		}
		
		datapoint.brand = new ArrayList<String>();
		// The brand list always gets one entry, which is "" from the shorter overloads.
		datapoint.brand.add(brand);
		
		return datapoint;
	}

	
	/**
	 * This returns true if the Datapoint satisfies the criteria and the
	 * specified field is not empty. Multiple criteria are AND'd.
	 *
	 * @param {LinkedHashMap} criteria A map of fields and values to match
	 * @param {string} need The field that must be populated
	 * @return True if the criteria are satisfied
	 */
	boolean match(LinkedHashMap<String,Object>criteriaHM, String need)
	{
		if (criteriaHM == null)
		{
			return false;
		}
			
		LinkedHashMap<String,Object> criteria = (LinkedHashMap<String,Object>) criteriaHM.clone();

	// Getting object vars gives us those that can be expected to be valid
		LinkedHashMap<String,Object> fields = Reflection.get_object_vars(this);
		boolean match = true;
		
		// partofset never takes part in matching.
		criteria.remove("partofset");
		
		// The needed field must exist and be non-empty. Criteria naming unknown fields are
		// ignored.
		if (fields.containsKey(need))
		{
			if (Functions.isEmpty(fields.get(need)))
			{
				match = false;
			}
		}
		else
		{
			match = false;
		}
		
		String field = "";
		String value = "";
		
		if (match)
		{
			for (Map.Entry<String,Object> entry : criteria.entrySet())
			{
				field = entry.getKey();
				value = entry.getValue().toString();
				
				if (fields.containsKey(field))
				{
					if (! Functions.isEqual(fields.get(field),value))
					{
						match = false;
						break;
					}
				}
			}
		}
		
		// Special case: a flag-only datapoint matching on units and value
		if ((Functions.to_boolean(String.valueOf(flag))) 
		 && (Functions.isEmpty(version)) 
		 && (units.equals(Functions.gv(criteria,"units","").toString())) 
		 && (this.value.equals(Functions.gv(criteria,"value",""))))
		{
			match = true;
		}
		
		return match;
	}

	boolean isIdentical(Datapoint newDatapoint) throws TelbeToException
	{
		if (newDatapoint == null)
		{
			return false;
		}
		
		boolean log = TelbeTo.getLOG();
		
		if (log)
			Functions.dr_echo("Checking values\n");
		if (! Functions.isEqual(value,newDatapoint.value))
		{
			return false;
		}
		if (log)
			Functions.dr_echo("Checking max\n");
		if (! Functions.isEqual(max,newDatapoint.max))
		{
			return false;
		}
		if (log)
			Functions.dr_echo("Checking min\n");
		if (! Functions.isEqual(min,newDatapoint.min))
		{
			return false;
		}
		if (log)
			Functions.dr_echo("Checking units\n");
		if (! Functions.isEqual(units,newDatapoint.units))
		{
			return false;
		}
		if (log)
			Functions.dr_echo("Checking flag\n");
		if (! Functions.isEqual(flag,newDatapoint.flag))
		{
			return false;
		}
		if (log)
			Functions.dr_echo("Checking version\n");
		if (! Functions.isEqual(version,newDatapoint.version))
		{
			return false;
		}
		
		return true;
	}
	
	void merge(Datapoint datapoint)
	{
		if (datapoint == null)
		{
			return;
		}
		
		ArrayList<String> version = new ArrayList<String>();
		
		if (! Functions.isEmpty(this.version))
		{
			version = Functions.explode(",",this.version);
		}
		
		// Importance is compared before any field is filled, so the winner is decided on the
		// original values.
		boolean better = (datapoint.getImportance()) > (getImportance());

		if (Functions.isEmpty(max) && (! Functions.isEmpty(datapoint.max)))
		{
			max = datapoint.max;
		}
		
		if (Functions.isEmpty(min) && (! Functions.isEmpty(datapoint.min)))
		{
			min = datapoint.min;
		}

		// Versions are collected as a comma-separated list without duplicates.
		if (Functions.isEmpty(this.version) 
		 && (! Functions.isEmpty(datapoint.version)) 
		 && (! version.contains(datapoint.version)))
		{
			version.add(datapoint.version);
		}
		if (Functions.isEmpty(value) && (! Functions.isEmpty(datapoint.value)))
		{
			value = datapoint.value;
		}
		if ((! Functions.isEmpty(datapoint.version)) 
		 && (! version.contains(datapoint.version)))
		{
			version.add(datapoint.version);
		}
		
		brand.addAll(datapoint.brand);
		brand = Functions.array_unique(brand);
		
		// When the other datapoint is more important, its value, importance, flag, max and min
		// replace these ones where it has them.
		if (better)
		{
			if (! Functions.isEmpty(datapoint.value))
			{
				value = datapoint.value;
				importance = datapoint.importance;
				importanceOffset = datapoint.importanceOffset;
				
				if (! Functions.isEmpty(datapoint.flag))
				{
					flag = datapoint.flag;
				}
			}
			if (! Functions.isEmpty(datapoint.max))
			{
				max = datapoint.max;
			}
			if (! Functions.isEmpty(datapoint.min))
			{
				min = datapoint.min;
			}
		}
		
		this.version = Functions.implode(",",version);
	}
	
	void brand(String brand)
	{
		if (this.brand == null)
		{
			return;
		}
		
		if (brand == null)
		{
			return;
		}
		
		if (! this.brand.contains(brand))
		{
			this.brand.add(brand);
		}
	}
	
	/**
	 * Test to see if this Datapoint is just a flag and no other details
	 * present, making it suitable for flag translation on retrieval
	 * @return True if this Datapoint is a flag only one
	 */
	boolean isFlagOnly()
	{
		if (! Functions.isEmpty(value))
		{
			return false;
		}
		
		if (! Functions.isEmpty(max))
		{
			return false;
		}
		
		if (! Functions.isEmpty(min))
		{
			return false;
		}
		
		if (! Functions.isEmpty(units) && ! units.equals("none"))
		{
			return false;
		}
		
		if (! Functions.isEmpty(version))
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * Cycle through the Datapoints and check those that have the arg flag set
	 * to see if they should be joined into a functional set.
	 *
	 * @param {array} datapoints An array of Datapoints
	 * @param {String} key The key/property that will be amended (if applicable)
	 */
	static LinkedHashMap<String,Datapoint> dealWithArgs(LinkedHashMap<String,Datapoint> datapointsIn, String key) throws TelbeToException
	{
		if (datapointsIn == null)
		{
			return null;
		}
		
		if (key == null)
		{
			key = "";
		}
	
		// The map copy is shallow. The Datapoint objects are shared with the caller, so the
		// setValue and arg reset below change the caller's instances.
		LinkedHashMap<String,Datapoint> datapoints = (LinkedHashMap<String,Datapoint>) datapointsIn.clone();
	
	// Group the hashes of datapoints with args by brand/source/trust/importance
		String hash;
		Datapoint datapoint;
		LinkedHashMap<String,ArrayList<String>> args = new LinkedHashMap<String,ArrayList<String>>();
		ArrayList<String> argArr = new ArrayList<String>();
		
		for (Map.Entry<String,Datapoint> entry : datapoints.entrySet())
		{
			hash = entry.getKey();
			datapoint = entry.getValue();
	
			if (datapoint.arg > 0)
			{
				// Only datapoints with the same brand, source, trust and combined importance are
				// joined together. The first brand, when present, leads the group key.
				String id = datapoint.source + "/" + datapoint.trust + "/" + datapoint.getImportance();
				
				if ((datapoint.brand != null) && (datapoint.brand.size() > 0 ))
				{
					id = datapoint.brand.get(0) + "/" + id;
				}
				
				if (! args.containsKey(id))
				{
					argArr = new ArrayList<String>();
					args.put(id,argArr);
				}
	
				argArr = args.get(id);
				argArr.add(hash);
			}
		}
	
	// Join the args of each group onto the datapoint with arg 1, in arg order
		for (Map.Entry<String,ArrayList<String>> entry : args.entrySet())
		{
			ArrayList<String> hashArray = entry.getValue();
			TreeMap<Integer, String> argMap = new TreeMap<Integer, String>();
			String firstArg = "";
			
			for (String hash2 : hashArray)
			{
				datapoint = datapoints.get(hash2);
				int argInt = datapoint.arg;

				if (argInt == 1)
				{
					firstArg = hash2;
					continue;
				}

				try
				{
					argMap.put(argInt,datapoint.getProperty(key));
					// Every arg above 1 is taken out of the map, even when its group has no arg 1
					// to receive it. Two entries with the same arg number keep only the later
					// value.
					datapoints.remove(hash2);
					
				}
				catch (Throwable e)
				{
					System.exit(999);
				}
			}

			if (! Functions.isEmpty(firstArg))
			{
				argArr = new ArrayList<String>();
				datapoint = datapoints.get(firstArg);
				
				if (datapoint != null)
				{
					try
					{
						String tmpProp = datapoint.getProperty(key);
						
						if (! Functions.isEmpty(tmpProp))
						{
							argArr.add(tmpProp);
						}
					}
					catch (Throwable e)
					{
						System.exit(999);
					}
					
					for (Map.Entry<Integer,String> entry2 : argMap.entrySet())
					{
						String value = entry2.getValue();
		
						argArr.add(value);
					}
					
					// Arg 1's value comes first, then args 2, 3, ... in numeric order, joined with
					// "x". For example, "176" with arg 2 "220" gives "176x220".
					String argValue = Functions.implode("x",argArr);
					Datapoint dpFirstArg = datapoints.get(firstArg);
					dpFirstArg.setValue(key,argValue);
					dpFirstArg.arg = 0;
					// The joined datapoint is stored again under its hash, and the old key is
					// removed.
					String newHash = dpFirstArg.hash();
					datapoints.remove(firstArg);
					datapoints.put(newHash,dpFirstArg);
				}
			}
		}
		
		return datapoints;
	}

	/**
	 * Sort datapoints by frequency of occurrence and importance.
	 *
	 * @param {array} datapoints An array of Datapoints
	 * @param {string} key The property within the Datapoint ($value, $flag, etc) to compare for equality
	 *
	 * @return An array with the most likely to be accurate datapoint as the first entry according to scoring criteria
	 */
	static ArrayList<Datapoint> sortDatapoints(LinkedHashMap<String, Datapoint> datapoints, String key) throws TelbeToException
	{
		return sortDatapoints(datapoints,key,"version",false);
	}
	
	static ArrayList<Datapoint> sortDatapoints(LinkedHashMap<String, Datapoint> datapoints, String key, String sortKey) throws TelbeToException
	{
		return sortDatapoints(datapoints,key,sortKey,false);
	}
	
	/**
	 * @param {LinkedHashMap} datapoints A map of Datapoints
	 * @param {String} key The property to be used as index, for instance &quot;version&quot; or &quot;value&quot;
	 * @param {String} sortKey The property used to order Datapoints sharing the same value
	 * @param {boolean} sortKeyDescending Sort the sortKey in descending order
	 * @return
	 * @throws TelbeToException
	 */
	static ArrayList<Datapoint> sortDatapoints(LinkedHashMap<String, Datapoint> datapointsIn,String key,String sortKey,boolean sortKeyDescending) throws TelbeToException
	{
		LinkedHashMap<String,Object> retArr;
		ArrayList<String> done;
		LinkedHashMap<String,Object> frequency;
		LinkedHashMap<String,Object> importances;
		LinkedHashMap<String,Object> seenValues;
		LinkedHashMap<String,Object> dps;
		LinkedHashMap<String, Integer> scores;
		
		double score;
		int scoreInt;
		double importanceWeight;
		double dblFrequency;
		ArrayList<String> scoreHashes;
		
		ArrayList<Datapoint> output = new ArrayList<Datapoint>();
		
		if (datapointsIn == null)
		{
			return output;
		}
		
		LinkedHashMap<String, Datapoint> datapoints = (LinkedHashMap<String, Datapoint>) datapointsIn.clone();
		
		if (! hasProperty(key))
		{
			return output;
		}
		
		if (datapoints.size() == 0)
		{
			return output;
		}
		else if (datapoints.size() == 1)
		{
			// A single datapoint is returned as it is, without the arg joining below.
			Datapoint tmpDP = array_shift(datapoints);
			output.add(tmpDP);
			return output;
		}

	// Datapoints with the arg flag set are joined into new ones before any other processing
		datapoints = dealWithArgs(datapoints,key);
		
		if (datapoints == null)
		{
			return output;
		}
		
		retArr = new LinkedHashMap<String,Object>();
		done = new ArrayList<String>();
		frequency = new LinkedHashMap<String,Object>();  // Number of times a value appears
		importances = new LinkedHashMap<String,Object>();  // Importance scores
		seenValues = new LinkedHashMap<String,Object>();  // Seen values MD5'd for speed
		dps = new LinkedHashMap<String,Object>();
		scores = new LinkedHashMap<String, Integer>();
		
		String hash = "";
		String value = null;
		String doneKey = null;
		Datapoint datapoint = null;
		
	// Put Datapoints into their importance order so we get the first importance value (as values get replaced)
		for (Map.Entry<String, Datapoint> entry : datapoints.entrySet())
		{
			hash = entry.getKey();
			datapoint = entry.getValue();
			importances.put(hash,datapoint.getImportance());
		}
		
	// Descending so first datapoint = most important
		Functions.arsort(importances);
		
		ArrayList<String> dpKeys = Functions.array_keys_string(importances);
		importances.clear();
		
		for (String dpKey : dpKeys)
		{
			datapoint = datapoints.get(dpKey);
			
			if (datapoint == null)
			{
				continue;
			}

			String source = datapoint.source;
			
			try
			{
				value = datapoint.getProperty(key);
			}
			catch (Throwable e)
			{
				System.exit(999);
			}
			
			if (value == null)
			{
				continue;
			}
			
			// Values are grouped by their own text. Frequency, however, counts distinct
			// value/source pairs, so one source repeating a value adds to its frequency only once.
			doneKey = Functions.md5(value);
			String seenValue = Functions.md5(value + "/" + source);
			
	// Add result to overall datapoint
			if (! done.contains(doneKey))
			{
				Datapoint newDP = new Datapoint();
				
				int importance;
				
				importance = datapoint.getImportance();
				newDP.setImportance(importance);
				newDP.brand = datapoint.brand;
				newDP.setValue(key,value);
				retArr.put(doneKey,newDP);
				done.add(doneKey);
				frequency.put(doneKey,new Integer(1));
				importances.put(doneKey,new Integer(importance));
			}
			else if (! seenValues.containsKey(seenValue))
			{                	
				Integer freq = (Integer) frequency.get(doneKey);
				freq++;
				frequency.put(doneKey,freq);
			}
			
			seenValues.put(seenValue,new Boolean(true));
				
	// Keep the datapoints for each value, for pushing into the final result at the end
			if (! dps.containsKey(doneKey))
			{
				dps.put(doneKey,new ArrayList<Datapoint>());
			}
			
			ArrayList<Datapoint> dpArray = (ArrayList<Datapoint>) dps.get(doneKey);
			dpArray.add(datapoint);
		}
		
		// With only one distinct value, the output is that value's summary Datapoint, not the
		// original datapoints grouped under it.
		if (retArr.size() == 1)
		{ 
	// Only one value present - no sorting required

			Datapoint tmpDP = (Datapoint) Functions.array_shift(retArr);
			output.add(tmpDP);
			return output;
		}
		
	// Compute scores for each datapoint
		for (String dk : done)
		{
			datapoint = (Datapoint) retArr.get(dk);

			if (datapoint == null)
			{
				continue;
			}
			
			int	importance = datapoint.getImportance();
			
	// Score exponentially on importance and frequency
			importanceWeight = importance;
			// Worked example: importance 100 seen 4 times scores (e^1 + e^1) * 100 = 543.66,
			// rounded to 544. Importance 0 seen once scores (1 + e^0.25) * 100 = 228.4, rounded to
			// 228. Frequency is always at least 1, so every score is above 128.
			importanceWeight = Math.exp(importanceWeight / 100);
			dblFrequency = Functions.parseInt(frequency.get(dk).toString());
			dblFrequency = Math.exp(dblFrequency / 4);
			
			score = (importanceWeight + dblFrequency) * 100;
			
			scoreInt = (int) Math.floor(score + 0.5);
			scores.put(dk,scoreInt);
		}

	// Find the highest score
		int max = 0;
		scoreHashes = Functions.array_keys(scores);
		
		for (String scoreHash : scoreHashes)
		{
			int score2 = scores.get(scoreHash);
			
			if (score2 > max)
				max = score2;
		}
		
	// Get scores equal to max
		ArrayList<String> ties = new ArrayList<String>(2);
		
		for (String scoreHash : scoreHashes)
		{
			int score2 = scores.get(scoreHash);
			
			if (score2 == max)
			{
				ties.add(scoreHash);
			}
		}
		
		if (ties.size() > 1)
		{
			String maxHash = "";
			String maxValue = "";
	// We have ties - highest value wins the tie
			for (String tieHash : ties)
			{
				Datapoint tieDP = (Datapoint) retArr.get(tieHash);
				String tieValue = "";
				
				try
				{
					tieValue = tieDP.getProperty(key);
				}
				catch (Exception e)
				{
					continue;
				}

				if (Functions.compares(tieValue,maxValue,">"))
				{
					maxValue = tieValue;
					maxHash = tieHash;
				}
			}
			
			// The tie with the greatest value gets one extra point, so the descending sort puts it
			// first. If no value compares greater than "", maxHash stays "", the lookup returns
			// null and no score changes.
			Integer newScore = scores.get(maxHash);

			if (newScore != null)
			{
				newScore++;
				scores.put(maxHash,newScore);
			}
		}

	// Now sort by score, descending
		Functions.arsort(scores);

		ArrayList<String> scoreKeys = Functions.array_keys_string(scores);
		ArrayList<Datapoint> dpsToPush;
		
		// Every datapoint kept in dps is emitted, grouped by value in score order, and ordered
		// within each group by sortKey.
		for (String dpKey : scoreKeys)
		{
			dpsToPush = (ArrayList<Datapoint>) dps.get(dpKey);
			
			if (! Functions.isEmpty(sortKey))
			{
				if (dpsToPush.size() > 1)
				{
					dpsToPush = sortByField(dpsToPush,sortKey,sortKeyDescending);
				}
			}
			
			for (Datapoint tmpDP : dpsToPush)
			{
				output.add(tmpDP);
			}
		}
		
		return output;
	}
	
	static ArrayList<Datapoint> sortByField(ArrayList<Datapoint> datapoints, String field) throws TelbeToException
	{
		return sortByField(datapoints,field,false);
	}

	/**
	 * Sort an array of datapoints by the property indicated. The datapoints
	 * are re-indexed from the input datapoints array
	 *
	 * @param {array} datapoints An array of Datapoints
	 * @param {string} field The field to use for sorting
	 * @return The sorted Datapoint Array
	 */
	static ArrayList<Datapoint> sortByField(ArrayList<Datapoint> datapoints, String field, boolean descending) throws TelbeToException
	{
		if (datapoints == null)
		{
			return null;
		}

		if (field == null)
		{
			return datapoints;
		}
		
		if (! hasProperty(field))
		{
			return datapoints;
		}

		ArrayList<Datapoint> output = new ArrayList<Datapoint>();

		LinkedHashMap<Integer,String> array = new LinkedHashMap<Integer,String>();
		
		for (int i = 0; i < datapoints.size(); i++)
		{
			Datapoint datapoint = datapoints.get(i);

			try
			{
				// Indexes are kept as keys, so sorting the values reorders the original positions.
				array.put(i,datapoint.getProperty(field));
			}
			catch (Exception e)
			{
				throw new TelbeToException("sortByFieldError",e);
			}
		}

		if (descending)
		{
			Functions.arsort(array);
		}
		else
		{
			Functions.asort(array);
		}
		
		ArrayList<?> keys = Functions.array_keys(array);
		
		for (Object key : keys)
		{
			output.add(datapoints.get(((Integer) key).intValue()));
		}
		
		return output;
	}

	/**
	 * Take the first item off the map that was passed in (which it then modifies) and returns it
	 *
	 * @param {LinkedHashMap} hm A map of Datapoints
	 * @return Datapoint The removed item
	 */
	static Datapoint array_shift(LinkedHashMap<String, Datapoint> hm)
	{
		if (hm == null)
		{
			return null;
		}
		
		Map<String, Datapoint> entryMap = hm;
		Datapoint value = null;
		
		for (Map.Entry<String, Datapoint> entry : entryMap.entrySet())
		{
			String key = entry.getKey();
			value = entry.getValue();
			// It returns right after removing, so the iterator is never advanced after the map
			// changes.
			hm.remove(key);
			return value;
		}
		
		return null;
	}
}
