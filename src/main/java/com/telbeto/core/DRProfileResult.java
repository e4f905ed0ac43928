package com.telbeto.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

/**
 * One profile value for a schema key. The value is stored in a typed field chosen by the current
 * type.
 */
public class DRProfileResult {

	// schema property
	private SchemaPropertyCore _sp;

	private String _key;

    private String _valueLiteral = null;
    private Boolean _valueBoolean = null;
    private Long _valueInteger = null;
    private Float _valueFloat = null;

    private ArrayList<String> _valueLiteralArray = null;

    private boolean _isBoolean = false;

    /**
     * Stays true until setValue receives a non-empty value.
     */
    private boolean _isMissing = true;

	// Because we can get our booleans in multiple formats, we keep track of it
    public String _boolFormat = "truefalse";

	/**
	 * How important is this result
	 *
	 * For arrays, there is an entry per value
	 */
	private LinkedHashMap<String, Integer> _importanceArray = new LinkedHashMap<String, Integer>();

	private int _importance = 0;

	private String source = "";

	private String type = "Literal";

	DRProfileResult() {

	}

	DRProfileResult(String key) {
		this(key, null);
	}

	DRProfileResult(String key, SchemaPropertyCore sp) {

		// An empty key leaves the key, schema property and type unset, so the type stays
		// "Literal".
		if(Functions.isEmpty(key)) return;

		this._key = key;

		if (sp != null) {

			this._sp = sp;
			this.type = sp.type;
			this._isBoolean = sp.type.equals("Boolean");
		}
	}

	static DRProfileResult newResult(String key, ArrayList<String> values, LinkedHashMap<String, Integer> importances,
			SchemaPropertyCore sp) {

		DRProfileResult result = new DRProfileResult(key, sp);

		if (values == null || values.size() == 0)
			return result;

		// Array results keep every value with its own importance. Scalar results use only the
		// first value and the first importance entry, whatever that entry's key is.
		if (result.isArray()) {

			for (String value : values) {

				int importance = 0;

				if (importances != null && importances.containsKey(value)) {

					importance = importances.get(value).intValue();

				}

				result.setValue(value, importance);
			}
		} else {

			Integer importance = 0;

			if (importances!= null && importances.size() > 0) {

				importance = Functions.parseInt(Functions.nn(Functions.array_shift(importances)));
			}

			String value = values.get(0);

			result.setValue(value, importance);
		}

		return result;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {

		ArrayList<String> allowedTypes = new ArrayList<String>(Arrays.asList("Float", "Literal", "LiteralArray",
				"ByteSize", "Integer", "Boolean", "Dimension"));
				
		// Names outside this list are ignored silently, and the current type is kept.
		if (!allowedTypes.contains(type))
			return;

		this.type = type;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getSource() {
		return this.source;
	}

	/**
	 * being an array depends on the definition of this result's key in the
	 * Schema
	 *
	 * @return bool
	 */
	public boolean isArray() {
		if (this._sp == null)
			return false;

		// This follows the schema property's type, not the type field, so setType does not change
		// it.
		return this._sp.type.equals("LiteralArray");
	}

	/**
	 * Set the importance
	 *
	 * When setting the importance for an array value, you must indicate for
	 * which value
	 *
	 * @param importance
	 * @param value
	 */
	public void setImportance(Integer importance, String value) {

		// A scalar importance is set only for an empty value or for the value currently held.
		if (!this.isArray()) {

			if (Functions.isEmpty(value) || value.equals(this.getValue())) {
				this._importance = importance;
			}
		} else {
			// Removing first moves the value to the end of the insertion order.
			this._importanceArray.remove(value);

			this._importanceArray.put(value, importance);
		}
	}

	public int getImportance() {
		return this.getImportance("");
	}

	/**
	 * Get the importance
	 *
	 * For array results, the importance of the given value is returned
	 *
	 * @param string
	 * @return int
	 */
	public int getImportance(String value) {

		boolean isArray = this.isArray();

		if (!isArray) {

			// For scalars, asking about any value other than the current one gives 0.
			if (!Functions.isEmpty(value) && (!value.equals(this.getValue())))
				return 0;

			return this._importance;
		}

		if (value == null)
			return 0;

		if (this._importanceArray != null && this._importanceArray.containsKey(value)) {

			return this._importanceArray.get(value).intValue();
		}

		return 0;
	}

	/**
	 * did we find a value?
	 *
	 * @return bool
	 */
	public boolean isMissing() {

		return this._isMissing;
	}

	/**
	 * Get the default value as supplied by the schema
	 *
	 * @return mixed
	 */
	public String getDefaultValue() {

		if (this._sp == null)
			return null;

		return this._sp.default_value;
	}

	/**
	 * get the key
	 *
	 * @return string
	 */
	public String getKey() {
		return this._key;
	}

	/**
	 * Sets the key for the profile result
	 *
	 * @param key
	 */
	public void setKey(String key) {
		this._key = key;
	}

	/**
	 * Sets the schema property for this result
	 *
	 * @param sp
	 */
	public void setSP(SchemaPropertyCore sp) {
		this._sp = sp;
	}

	/**
	 * @return SchemaPropertyCore _sp
	 */
	public SchemaPropertyCore getSP() {
		return this._sp;
	}

	/**
	 * Get the value for this result
	 *
	 * It can be an array, in which case it is up to you to check importance of
	 * each value
	 *
	 * @return mixed
	 */
	public Object getValue() {

		if (this._isMissing)
			return null;
		// Dispatches on the type field. Float, Integer and ByteSize come back as strings, so an
		// Integer 42 returns "42".
		String type = this.getType();

		if (type.equals("Boolean")){

			return this.getBoolString();
		}

		if (type.equals("LiteralArray")){

			return this._valueLiteralArray;
		}

		if (type.equals("Float")){

			return String.valueOf(this._valueFloat);
		}

		if (type.equals("Integer") || type.equals("ByteSize")){

			return String.valueOf(this._valueInteger);
		}

		if (type.equals("Dimension")){

			return this._valueLiteral;
		}

		if (type.equals("Literal")){

			return this._valueLiteral;
		}

		return this._valueLiteral;
	}

	/**
	 * Get the X dimension
	 *
	 */
	public String getDimensionX() {

		ArrayList<String> tmp;

		if (!this.isDimension())
			return null;

		// With "480x320", X is "480", Y is "320" and Z is null.
		tmp = Functions.explode("x", this._valueLiteral);

		if (tmp.size() == 0)
			return null;

		return tmp.get(0);
	}

	/**
	 * Get the Y dimension
	 *
	 * @return string
	 */
	public String getDimensionY() {

		ArrayList<String> tmp;
		if (!this.isDimension())
			return null;

		tmp = Functions.explode("x", this._valueLiteral);

		if (tmp.size() < 2)
			return null;

		return tmp.get(1);
	}

	/**
	 * Get the z dimension
	 *
	 * @return string
	 */
	public String getDimensionZ() {
		ArrayList<String> tmp;

		if (!this.isDimension())
			return null;

		tmp = Functions.explode("x", this._valueLiteral);

		if (tmp.size() < 3)
			return null;

		return tmp.get(2);
	}

	/**
	 * Is this result a dimension result?
	 *
	 * @return bool
	 */
	public boolean isDimension() {
		if (this._sp == null)
			return false;

		if ("Dimension".equals(this._sp.type))
			return true;

		return false;
	}

	/**
	 * When this is a boolean value, we can retrieve it in a number of different
	 * formats using this method
	 *
	 * @return mixed
	 */
	public Object getBoolString() {

		Object boolString="";

		if (!this.isBoolean())
			return null;

		// For example, true with "ZeroOne" gives "1". An unknown format returns the Boolean object
		// itself.
		if (this._boolFormat.equals("YesNo")) {

			boolString = this._valueBoolean ? "Yes" : "No";
		} else if (this._boolFormat.equals("yesno")) {
			boolString = this._valueBoolean ? "yes" : "no";
		} else if (this._boolFormat.equals("ZeroOne")) {
			boolString = this._valueBoolean ? "1" : "0";
		} else if (this._boolFormat.equals("TrueFalse")) {
			boolString = this._valueBoolean ? "True" : "False";
		} else if (this._boolFormat.equals("truefalse")) {
			boolString = this._valueBoolean ? "true" : "false";
		} else {
			boolString = this._valueBoolean;
		}

		return boolString;
	}

	/**
	 * Set value
	 *
	 * @param value
	 * @param importance
	 */
	public void setValue(String value, int importance) {

		// The missing flag comes from emptiness alone, before any parsing. If a number fails to
		// parse, the earlier typed value is kept.
		this._isMissing = Functions.isEmpty(value);

		String type = this.getType();

		try {

			if (type.equals("LiteralArray")) {

				if (this._valueLiteralArray == null) {
					this._valueLiteralArray = new ArrayList<String>();
				}
				// Duplicate values stay in the list, and the later importance overwrites the
				// earlier one.
				this._valueLiteralArray.add(value);
				this._importanceArray.put(value, importance);

			} else {
				this._importance = importance;
				if (type.equals("Float")) {
					this._valueFloat = Float.parseFloat(value);
				}
				else if (type.equals("Integer") || type.equals("ByteSize")) {

					this._valueInteger = Long.parseLong(value);
				}
				else if (type.equals("Boolean")) {
					this._valueBoolean = Functions.to_boolean(value);
				} else if (type.equals("Dimension") || type.equals("Literal")) {

					this._valueLiteral = value;
				} else {

					this._valueLiteral = value;
				}
			}
		} catch (NumberFormatException nfe) {

		}
	}

	/**
	 * Adds a SchemaProperty to this DRProfileResult and sets the boolean flag
	 * from the SP's type
	 *
	 * @param sp
	 */
	public void addSP(SchemaPropertyCore sp) {

		if (sp == null)
			return;

		this._sp = sp;

		this._isBoolean = sp.type.equals("Boolean");
	}

	/**
	 * Is this a boolean result?
	 *
	 * @return bool
	 */
	public boolean isBoolean() {
		return this._isBoolean;
	}

	/**
	 * Does the value equal this result's value? A LiteralArray matches any of its values, and a
	 * Boolean compares by truth, so "Yes" and "1" match true. A missing result matches nothing.
	 *
	 * @param string
	 * @return bool
	 */
	public boolean matches(String value) {
		if (this._isMissing)
			return false;

		if (this.getType().equals("LiteralArray"))
			return this._valueLiteralArray.contains(value);

		if (this.getType().equals("Boolean"))
			return this._valueBoolean == Functions.to_boolean(value);

		return String.valueOf(this.getValue()).equals(value);
	}

}
