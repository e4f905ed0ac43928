package com.telbeto.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads a table in pages of buffersize rows. Each later page asks for IDs greater than the last ID
 * seen, rather than using an offset. Rows in an order the caller gives are read in one query.
 */
public final class RecordSet
{
	/*
		Section: Database
		Purpose:
			Provides a way to handle unknown amount of records without running out of memory
		Description:
			Class encapsulates a DB cursor in a Java Object.
			Provides easy access to cursor-style interface handled by DB objects
	*/
	
	public static LinkedHashMap<String, Object> emptyHash = new LinkedHashMap<String, Object>();
	public boolean	IDadded = false;
	public String 					lastID;
	public LinkedHashMap<String, Object> data;
	public String 					table;
	public LinkedHashMap<String, Object> fieldList;
	public LinkedHashMap<String, Object> whereClause;
	public LinkedHashMap<String, Object> orderBy;
	public LinkedHashMap<String, Object> limitClause;
	public String 					keyField;
	public String					idField;
	public String					sqlOp;
	public boolean					eor = false;
	public DBLink					db;
	public int					buffersize = 50;

	public RecordSet(
				DBLink dbLink,
				String table,
				LinkedHashMap<String, Object> fieldList,
				LinkedHashMap<String, Object> where,
				LinkedHashMap<String, Object> orderBy,
				LinkedHashMap<String, Object> limitClause,
				String keyField,
				String sqlOp
			) throws TelbeToException, ConnectionLostException
	{
		this( dbLink, table, fieldList, where, orderBy, limitClause, keyField, sqlOp, "ID" );
	}

	public RecordSet(
				DBLink dbLink,
				String table,
				LinkedHashMap<String, Object> fieldList,
				LinkedHashMap<String, Object> where,
				LinkedHashMap<String, Object> orderBy,
				LinkedHashMap<String, Object> limitClause,
				String keyField
			) throws TelbeToException, ConnectionLostException
	{
		this( dbLink, table, fieldList, where, orderBy, limitClause, keyField, "select", "ID" );
	}

	public RecordSet(
				DBLink dbLink,
				String table,
				LinkedHashMap<String, Object> fieldList,
				LinkedHashMap<String, Object> where,
				LinkedHashMap<String, Object> orderBy,
				LinkedHashMap<String, Object> limitClause
			) throws TelbeToException, ConnectionLostException
	{
		this( dbLink, table, fieldList, where, orderBy, limitClause, "", "select", "ID" );
	}

	public RecordSet(
				DBLink dbLink,
				String table,
				LinkedHashMap<String, Object> fieldList,
				LinkedHashMap<String, Object> where,
				LinkedHashMap<String, Object> orderBy
			) throws TelbeToException, ConnectionLostException
	{
		this( dbLink, table, fieldList, where, orderBy, emptyHash, "", "select", "ID" );
	}

	public RecordSet(
				DBLink dbLink,
				String table,
				LinkedHashMap<String, Object> fieldList,
				LinkedHashMap<String, Object> where
			) throws TelbeToException, ConnectionLostException
	{
		this( dbLink, table, fieldList, where, emptyHash, emptyHash, "", "select", "ID" );
	}

	public RecordSet(
				DBLink dbLink,
				String table,
				LinkedHashMap<String, Object> fieldList
			) throws TelbeToException, ConnectionLostException
	{
		this( dbLink, table, fieldList, emptyHash, emptyHash, emptyHash, "", "select", "ID" );
	}

	public RecordSet(
				DBLink dbLink,						// Database link object
				String table,						// Name of table
				LinkedHashMap<String, Object> fieldList,						// List of fields for retrieval
				LinkedHashMap<String, Object> where,	// Where clause for retrieval
				LinkedHashMap<String, Object> orderBy, 		// Order (for retrieval)
				LinkedHashMap<String, Object> limitClause, 	// limit clause
				String keyField,
				String sqlOp,
				String idField 				// Field designated as ID
			) throws TelbeToException, ConnectionLostException
	{
		this.db 	= dbLink;
		this.table 	= table;
		this.fieldList 	= fieldList;
		this.whereClause 	= where;
		this.orderBy 		= orderBy;
		this.limitClause 	= limitClause;
		this.keyField 	= keyField;
		
		this.sqlOp 	= sqlOp;

		this.idField = idField;

		// If the ID field is not selected (and not all fields are selected),
		// add ID field
		if( ! Functions.in_array( idField, fieldList ) && ! Functions.in_array( "*", fieldList ) )
		{
			this.IDadded = true;
			// The caller's fieldList map is changed in place. The ID is appended under the next
			// numeric key, so with entries "0".."2" it goes in as "3".
			this.fieldList.put( String.valueOf(this.fieldList.size()), idField );
		}//if
		
		// The first page is loaded in the constructor, so a failed query shows up here.
		this.buffer();
	}//__construct

	public LinkedHashMap<String, Object> fetch() throws TelbeToException, ConnectionLostException
	{
		// Null data means the last query returned nothing usable. Calls then always return null.
		if( this.data == null )
		{
			return null;
		}//if
		
		if( this.data.size() == 0 && this.eor )
		{
			return null;
		}//if
		
		if( this.data.size() == 0 )
		{
			this.buffer();
		}//if
		
		if( this.data.size() == 0 )
		{
			return null;
		}//if
		
		// Removes and returns the first buffered row.
		return (LinkedHashMap<String, Object>) Functions.array_shift( this.data );
	}//fetch

	public void buffer() throws TelbeToException, ConnectionLostException
	{
		if( this.db == null )
		{
			throw new ConnectionLostException( "DB is null for recordset" );
		}//if
		
		LinkedHashMap<String, Object> rsWhere;
		
		// Null checks
		if( this.limitClause == null )
		{
			this.limitClause = new LinkedHashMap<String, Object>();
		}//if
		
		// Process limit clause
		LinkedHashMap<String, Object> pageLimit = new LinkedHashMap<String, Object>();
		// limitClause is written only when it already contains "limit", so the shared
		// emptyHash passed by the shorter constructors is never modified.
		if( this.orderBy.size() > 0 )
		{
			// Pages follow the ID, so rows in the caller's order are read in one query, within
			// the caller's own limit
			pageLimit = (LinkedHashMap<String, Object>)this.limitClause.clone();
		}
		else if( this.limitClause.size() == 0 )
		{
			// No limit clause, establish buffer size
			pageLimit.put( "limit", this.buffersize );
		}
		else if( this.limitClause.containsKey( "limit" ) )
		{
			// See if the limit is less than buffer size
			Object limitObj = this.limitClause.get( "limit" );
			long userLimit = 0;
			// An empty limit value leaves the per-page clause with no limit at all.
			if( ! Functions.isEmpty( limitObj ) )
			{
				try
				{
					userLimit = Long.parseLong( limitObj.toString(), 10 );
					// If the user limit is at least the buffer size
					if( userLimit >= this.buffersize )
					{
						// Fetch one buffer's worth now
						pageLimit.put( "limit", this.buffersize );
						// Save remainder
						this.limitClause.put( "limit", String.valueOf(userLimit - this.buffersize ) );
					}
					else
					{
						// User limitClause becomes current limit clause
						pageLimit = (LinkedHashMap<String, Object>)this.limitClause.clone();
					}//if/else
				}
				catch( Exception e )
				{
					// Cannot convert to long
					throw new TelbeToException( "Limit without Limit in Recordset LimitClause", null );
				}//catch
			}
		}
		else
		{
			// The user limitClause has no limit,
			// set buffersize as a limit
			pageLimit.put( "limit", this.buffersize );
		}//if/elseif/else
		
		// Process where clause
		if( this.whereClause == null ) return;
		rsWhere = Functions.lhmCopy( this.whereClause );
		
		if( this.lastID != null )
		{
			LinkedHashMap<String, Object> firstWhere = new LinkedHashMap<String, Object>();
			firstWhere.putAll( rsWhere );

			LinkedHashMap<String, Object> secondWhere = new LinkedHashMap<String, Object>();
			LinkedHashMap<String, Object> secondWhereTmp = new LinkedHashMap<String, Object>();
			secondWhereTmp.put( "op", ">" );
			secondWhereTmp.put( "value", this.lastID );
			secondWhere.put( this.idField, secondWhereTmp );

			// Turns the query into an AND of the caller's condition, when there is one, and
			// idField > lastID.
			rsWhere.clear();
			rsWhere.put( "op", "and" );

			if( firstWhere.size() > 0 )
			{
				LinkedHashMap<String, Object> tmp = new LinkedHashMap<String, Object>();
				tmp.put( "op", "where" );
				tmp.put( "value", firstWhere );
				Functions.array_push( rsWhere, tmp );
			}

			LinkedHashMap<String, Object> tmp = new LinkedHashMap<String, Object>();
			tmp.put( "op", "where" );
			tmp.put( "value", secondWhere );
			Functions.array_push( rsWhere, tmp );
		}//if
		
		// Process order by
		LinkedHashMap<String, Object> pageOrderBy = (LinkedHashMap<String, Object>) this.orderBy.clone();
		if( this.orderBy.size() == 0 )
		{
			// No order by on user, order by ID
			pageOrderBy.put( this.idField, "ASC" );
		}
		
		LinkedHashMap<String, Object> pageData = this.db.simpleFetch( this.table, this.fieldList, rsWhere, pageOrderBy, pageLimit, this.keyField, this.sqlOp );
		
		if( pageData == null )
		{
			this.data = null;

			return;
		}
		else if( pageData.size() < this.buffersize || this.orderBy.size() > 0 )
		{// If the number of rows is less than the buffer size, then the eor has been reached (approx)
			this.eor = true;
		}
		else
		{
			// The last row's ID becomes the lower bound for the next page. Rows are keyed by
			// keyField when one is given, so the last row is taken by position.
			LinkedHashMap<String, Object> lastRow = (LinkedHashMap<String, Object>)Functions.array_values( pageData ).get( pageData.size()-1 );
			this.lastID = lastRow.get( this.idField ).toString();
		}//if
		
		// This runs after lastID is read, because lastID needs the ID column that is removed here.
		if( this.IDadded )
		{// Strip the ID field that was only added for paging
			for( Map.Entry<String, Object> entry: pageData.entrySet() )
			{
				String key = entry.getKey();
				LinkedHashMap<String, Object> row = (LinkedHashMap<String, Object>)pageData.get( key );
				row.remove( this.idField );
			}
		}//if
		
		this.data = pageData;
	}//buffer

	static boolean syncRS( RecordSet src, RecordSet dest ) throws TelbeToException, ConnectionLostException
	{
		if( src == null ) return false;
		if( dest == null ) return false;
		if( src.data == null ) return false;
		if( dest.data == null ) return false;
		if( src.data.size() == 0 ) return true;
		// Rows whose ID was added only for paging lose it, so they cannot be synced
		if( src.IDadded ) return false;
		
		boolean success = true;
		
		LinkedHashMap<String, Object> row;
		// Reads src to the end, so it has no rows left afterwards. Rows with an empty ID are
		// skipped.
		while( ( row = src.fetch() ) != null )
		{
			String id = Functions.gvString( row, src.idField );
			if( ! Functions.isEmpty( id ) )
			{
				success = success & dest.processRow( row );
			}//if
		}//while
		
		return success;
	}//syncRS

	boolean processRow( LinkedHashMap<String, Object> row ) throws TelbeToException, ConnectionLostException
	{
		if( this.db == null )
		{
			throw new ConnectionLostException( "DB is null for recordset" );
		}//if
		
		if( row == null ) return false;
		
		boolean success = true;
		
		String id = Functions.gvString( row, this.idField );
		
		if( this.IDExists( id ) )
		{
			// The non-short-circuit & makes sure the database call is always made.
			success = success & this.db.updateData( this.table, row, DBLink.whereClause(this.idField, id) );
		}
		else
		{
			// Long.parseLong throws on an ID that is not numeric.
			success = success & this.db.insertData( this.table, row, Long.parseLong( id ) ) > 0;
		}//if
		
		return success;
	}//processRow

	boolean IDExists( String ID ) throws TelbeToException, ConnectionLostException
	{
		if( this.db == null )
		{
			throw new ConnectionLostException( "DB is null for recordset" );
		}//if
		
		ArrayList<String> ids = this.db.getIDs( this.table, this.idField, DBLink.whereClause(this.idField, ID) );
		
		if( ids.size() == 0 ) return false;
		
		return true;
	}//IDExists

	boolean delete() throws TelbeToException, ConnectionLostException
	{
		// Rows whose ID was added only for paging lose it, so they cannot be deleted
		if( this.IDadded ) return false;
		boolean success = true;
		
		LinkedHashMap<String, Object> row;
		// Because paging continues from the last ID rather than an offset, deleting rows already
		// fetched does not move later pages.
		while( ( row = this.fetch() ) != null )
		{
			String id = Functions.gvString( row, this.idField );
			
			if( ! Functions.isEmpty( id ) )
			{
				success = success & this.db.deleteData( this.table, DBLink.whereClause(this.idField, id) );
			}//if
		}//while
		
		return success;
	}//delete
}//RecordSet
