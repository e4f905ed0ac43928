/*
 * Keeps named Property objects keyed by property name, together with creator and brand name lists,
 * free-form metadata and extra data. Datapoints come in through addDatapoint, which finds or
 * creates the Property named by the datapoint; whole collections are folded in with addQDC. Bulk
 * operations such as branding, importance, counts, source and locking walk a key list and forward
 * to each Property. The locked flag is shared state: while it is set, prune and close do nothing
 * and addQDC leaves the donor's properties in place. toStringArray flattens every Property into
 * prefixed lines, and close leaves properties null, so it belongs last.
 */
package com.telbeto.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class QuantumDataCollection
{
	/************************************************\
	*
	*	QUANTUM DATA COLLECTION
	*
	\************************************************/
	
	public ArrayList<String> creator = new ArrayList<String>();
	public ArrayList<String> brand = new ArrayList<String>();

	public LinkedHashMap<String, Object> metadata = new LinkedHashMap<String, Object>();
	public ArrayList<Object> addedData = new ArrayList<Object>();
	public LinkedHashMap<String, Property> properties = new LinkedHashMap<String, Property>();
	/**
	 * Written only by applyLock, which pushes the same value down to every Property.
	 */
	public boolean locked = false;
	/**
	 * Every constructor sets this to true; addBrand uses it to decide whether an already known
	 * creator still needs a rebrand.
	 */
	public boolean branded;

	public QuantumDataCollection()
	{
		this( new ArrayList<String>() );
	}

	public QuantumDataCollection( ArrayList<String> creator )
	{
		if( creator == null )
		{
			creator = new ArrayList<String>();
		}

		// The name is added to the caller's own list, so an empty list passed in comes back
		// holding "Unknown".
		if( creator.size() == 0 )
		{
			creator.add( "Unknown" );
		}

		this.creator.addAll( creator );
		this.brand.addAll( creator );

		this.branded = true;

		return;
	}

	public QuantumDataCollection( String creator )
	{
		if( Functions.isEmpty( creator ) )
		{
			creator = "Unknown";
		}

		if( this.creator == null ) this.creator = new ArrayList<String>();
		if( this.brand == null ) this.brand = new ArrayList<String>();

		this.creator.add( creator );
		this.brand.add( creator );
		this.branded = true;

		return;
	}

	/**
	 * Starts from the no-argument constructor, so the clone's creator and brand lists begin with
	 * "Unknown" before the source entries are appended: a source creator list of ["A"] gives
	 * ["Unknown", "A"]. Each Property is cloned through Property.clone and null entries are
	 * dropped, while metadata, addedData, creator and brand receive the same element references.
	 */
	public QuantumDataCollection clone()
	{
		QuantumDataCollection qdcClone = new QuantumDataCollection();

		if( this.metadata != null )
		{
			qdcClone.metadata.putAll( this.metadata );
		}

		if( this.addedData != null )
		{
			qdcClone.addedData.addAll( this.addedData );
		}

		qdcClone.properties = new LinkedHashMap<String, Property>();

		if( this.properties != null && this.properties.size() > 0 )
		{
			ArrayList<String> propKeys = Functions.array_keys_string( this.properties );
			for( String propKey : propKeys )
			{
				Property prop = this.properties.get( propKey );

				if( prop != null )
				{
					qdcClone.properties.put( propKey, prop.clone() );
				}
			}
		}

		if( this.creator != null )
		{
			qdcClone.creator.addAll( this.creator );
		}

		if( this.brand != null )
		{
			qdcClone.brand.addAll( this.brand );
		}

		qdcClone.branded = this.branded;

		return qdcClone;
	}

	public void __wakeup()
	{
		return;
	}

	public ArrayList<String> __sleep()
	{
		LinkedHashMap<String, Object> ov = Reflection.get_object_vars( this );

		// The lock state is left out of the returned field names.
		ov.remove( "locked" );

		return Functions.array_keys_string( ov );
	}

	public void prune()
	{
		if( this.locked )
		{
			return;
		}

		ArrayList<String> propKeys = Functions.array_keys_string( this.properties );

		for( String propKey : propKeys )
		{
			Property propertyObject;

			propertyObject = this.properties.get( propKey );

			if( propertyObject == null )
			{
				continue;
			}

			// The Property prunes itself first, so the emptiness test below sees what is left
			// after its own pruning.
			propertyObject.prune();
			
			if( propertyObject.datapoints.size() == 0 && ! propertyObject.isLocked() )
			{
				this.properties.remove( propKey );
			}
		}

		return;
	}
	
	boolean isLocked()
	{
		return this.locked;
	}

	void lock()
	{
		this.applyLock( true );

		return;
	}

	void unlock()
	{
		this.applyLock( false );

		return;
	}

	/**
	 * Sets the flag here and on every non-null Property, so lock and unlock act on the whole tree
	 * at once.
	 */
	void applyLock( boolean lockType )
	{
		this.locked = lockType;

		if( this.properties == null )
		{
			return;
		}

		ArrayList<String> propKeys = Functions.array_keys_string( this.properties );

		for( String propKey : propKeys )
		{
			Property propertyObject;

			propertyObject = this.properties.get( propKey );

			if( propertyObject == null )
			{
				continue;
			}

			propertyObject.applyLock( lockType );
		}

		return;
	}

	/**
	 * Returns false for a non-object argument or a null property map. An empty map returns true
	 * before metadata is copied, so no metadata moves in that case. Metadata keys from newQDC
	 * overwrite ours with the same key.
	 */
	public boolean addQDC( QuantumDataCollection newQDC ) throws TelbeToException
	{
		boolean	localLOG;

		localLOG = TelbeTo.getLOG();

		if( ! Functions.is_object( newQDC ) )
		{
			return false;
		}

		if( newQDC.properties == null )
		{
			return false;
		}

		if( newQDC.properties.size() == 0 )
		{
			return true;
		}

		ArrayList<String> propKeys = Functions.array_keys_string( newQDC.properties );

		for( String propKey : propKeys )
		{
			Property propertyObject;
			Property tmpProperty;

			propertyObject = newQDC.properties.get( propKey );

			if( ! this.properties.containsKey( propKey ) )
			{
				// The donor's Property object itself is adopted, not copied; when this collection
				// is locked the donor keeps its key too, so both maps refer to one object.
				this.properties.put( propKey, propertyObject );
			}
			else
			{
				tmpProperty = this.properties.get( propKey );

				// Existing names are merged into our Property, and the donor's object is only
				// removed from its map.
				tmpProperty.merge( propertyObject );

				if( localLOG )
				{
					Functions.dr_echo( "Done " + propKey + "\n" );
				}
			}

			// Only this collection's lock is checked here; the donor's own lock has no effect on
			// the removal.
			if( ! this.locked )
			{
				newQDC.properties.remove( propKey );
			}
		}

		if( newQDC.metadata != null )
		{
			this.metadata.putAll( newQDC.metadata );
		}

		return true;
	}

	public void addDatapoint( Datapoint datapoint ) throws TelbeToException
	{
		Property	propertyObject;

		if( datapoint == null )
		{
			return;
		}

		String property = datapoint.property;

		// A null property name makes addProperty return null, and the datapoint is then dropped
		// without error.
		propertyObject = this.addProperty( property );

		if( propertyObject != null )
		{
			propertyObject.addDatapoint( datapoint );
		}

		return;
	}

	/**
	 * Find-or-create: returns the existing Property for the name, or a new one stored under it. A
	 * null name gives null.
	 */
	public Property addProperty( String property )
	{
		if( property == null )
		{
			return null;
		}

		if( ! this.properties.containsKey( property ) )
		{
			Property propertyObject = new Property( property );

			this.properties.put( property, propertyObject );

			return propertyObject;
		}

		return this.properties.get( property );
	}

	public void addBrand()
	{
		this.addBrand( "" );
	}

	public void addBrand( String brand )
	{
		this.addBrand( brand, false );
	}

	public void addBrand( String brand, boolean force )
	{
		if( this.brand == null )
		{
			this.brand = new ArrayList<String>();
		}

		if( this.creator == null )
		{
			this.creator = new ArrayList<String>();
		}

		// The same name goes into both lists, each without duplicates.
		if( ! this.brand.contains( brand ) )
		{
			this.brand.add( brand );
		}

		boolean newCreator = ! this.creator.contains( brand );

		if( newCreator )
		{
			this.creator.add( brand );
		}

		if( this.properties == null )
		{
			return;
		}

		// Skip brand if QDC is already branded for this user

		if( ! this.branded || newCreator || force )
		{
			// Returning here, or on a null map above, leaves branded unchanged.
			if( this.properties.size() == 0 )
			{
				return;
			}

			ArrayList<String> keys;

			keys = Functions.array_keys_string( this.properties );

			for( String key : keys )
			{
				Property tmpProp;

				tmpProp = this.properties.get( key );

				if( tmpProp != null )
				{
					tmpProp.rebrand( brand );
				}
			}
		}

		this.branded = true;

		return;
	}

	public void addImportance( int importance )
	{
		if( this.properties == null )
		{
			return;
		}

		if( this.properties.size() == 0 )
		{
			return;
		}

		// Zero would change nothing, so the loop is skipped; any other value, negative included,
		// reaches every Property.
		if( importance == 0 )
		{
			return;
		}

		ArrayList<String> keys;

		keys = Functions.array_keys_string( this.properties );

		for( String key : keys )
		{
			Property tmpProp;

			tmpProp = this.properties.get( key );

			if( tmpProp != null )
			{
				tmpProp.addImportance( importance );
			}
		}

		return;
	}

	/**
	 * Passes cnt to every Property's resetCount; the no-argument form below passes 0.
	 */
	public void resetCount( int cnt )
	{
		Property tmpProp;

		if( this.properties == null )
		{
			return;
		}

		if( this.properties.size() == 0 )
		{
			return;
		}

		ArrayList<String> keys;

		keys = Functions.array_keys_string( this.properties );

		for( String key : keys )
		{
			tmpProp = this.properties.get( key );

			tmpProp.resetCount( cnt );
		}

		return;
	}

	public void resetCount()
	{
		this.resetCount( 0 );

		return;
	}

	/**
	 * Unlike addImportance, a zero value is still passed to every Property.
	 */
	public void setImportance( int importance )
	{
		if( this.properties == null )
		{
			return;
		}

		if( this.properties.size() == 0 )
		{
			return;
		}

		ArrayList<String> keys;

		keys = Functions.array_keys_string( this.properties );

		for( String key : keys )
		{
			Property tmpProp;

			tmpProp = this.properties.get( key );

			tmpProp.setImportance( importance );
		}

		return;
	}

	public void rebrand()
	{
		this.rebrand( "" );

		return;
	}

	/**
	 * Forcing addBrand means every Property is rebranded even when the name is already a creator
	 * of a branded collection. A null name is ignored.
	 */
	public void rebrand( String brand )
	{
		if( brand == null )
		{
			return;
		}

		this.addBrand( brand, true );

		return;
	}

	/**
	 * Gives null for a null datapoint or map, an empty list when no Property has the datapoint's
	 * name, and otherwise whatever the matching Property's getValueFromExampleDP returns.
	 */
	public ArrayList<Datapoint> getValueArrayFromExampleDP( Datapoint datapoint ) throws TelbeToException
	{
		ArrayList<Datapoint> datapoints;
		Property	propertyObject;

		if( datapoint == null )
		{
			return null;
		}

		if( this.properties == null )
		{
			return null;
		}

		datapoints = new ArrayList<Datapoint>();

		String property = datapoint.property;

		if( ! this.properties.containsKey( property ) )
		{
			return datapoints;
		}

		propertyObject = this.properties.get( property );

		datapoints = propertyObject.getValueFromExampleDP( datapoint );

		return datapoints;
	}
	
	/*
		Function: toStringArray
		Returns:
			ArrayList<String>
		Description:
			Returns a string array representation of the QDC, one datapoint per line,
			each prefixed with "//"
	*/
	public ArrayList<String> toStringArray()
	{
		// The default prefix is "//", which toString also relies on.
		return this.toStringArray("//");
	}
		
	public ArrayList<String> toStringArray( String path )
	{
		return this.toStringArray( path, false );
	}
	
	public void setSource( String source )
	{
		ArrayList<String> propKeys;
		
		propKeys = Functions.array_keys_string( this.properties );
		
		for( String propKey : propKeys )
		{
			Property property;
			
			property = this.properties.get( propKey );
			
			property.setSource( source );
		}
		
		return;
	}
	
	/*
		Function: toStringArray
		Parameters:
			String path
				optional string path to prepend
			boolean optimize
				if true, omits extraneous values that are unlikely to be needed
		Returns:
			ArrayList\<String\>
		Description:
			Returns a string array representation of the QDC, one datapoint per line
	*/
	public ArrayList<String> toStringArray( String path, boolean optimize )
	{
		// Lines come in the map's insertion order, each Property's lines kept in its own order.
		// The path is joined with no separator, so path "//" and a Property line "L" give "//L"; a
		// null path acts as no prefix.
		ArrayList<String> output;
		
		output = new ArrayList<String>();
		
		if( this.properties == null )
		{
			return output;
		}

		if( path == null )
		{
			path = "";
		}
		
		ArrayList<String> propKeys = Functions.array_keys_string( this.properties );
		
		for( String propKey : propKeys )
		{
			Property property;
			
			property = this.properties.get( propKey );
			
			if( property == null )
			{
				continue;
			}
			
			ArrayList<String> dps;
			
			dps = property.toStringArray( optimize );
			
			for( String dp : dps )
			{
				output.add( path + dp );
			}
		}

		return output;
	}
	
	/*
		Function: toString
		Description:
			Returns a string representation of the QDC, one datapoint per line
	*/
	public String toString()
	{
		ArrayList<String> array;
		
		array = this.toStringArray();
		
		// An empty collection gives an empty string; otherwise lines are joined by newline with
		// none at the end.
		if( Functions.isEmpty( array ) )
		{
			return "";
		}
		
		return Functions.implode( "\n", array );
	}

	void close()
	{
		// A locked collection keeps its properties and its map.
		if( this.locked )
		{
			return;
		}

		if( this.properties != null )
		{
			ArrayList<String> keys = Functions.array_keys_string( this.properties );

			for( String key : keys )
			{
				// Each Property is closed and its slot set to null before the map itself is
				// dropped.
				if( this.properties.get( key ) != null )
				{
					Property prop = this.properties.get( key );
					prop.close();
				}

				this.properties.put( key, null );
			}
		}

		// From here on propSize reports 0 and toStringArray returns an empty list.
		this.properties = null;
		
		return;
	}

	int propSize()
	{
		if( this.properties == null )
		{
			return 0;
		}

		return this.properties.size();
	}

}
