package com.telbeto.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;

@SuppressWarnings("unused")
public final class HTTPLocale {

	/**
	 * Keyed by the q text exactly as sent, for example "0.8", with "1" when there is no q. Each
	 * list holds a locale only once.
	 */
	private LinkedHashMap<String, ArrayList<String>>array = new LinkedHashMap<String, ArrayList<String>>();

	public void add(String locale){

		if(Functions.isEmpty(locale)){
			return;
		}

		ArrayList<String> localeArray = Functions.explode(",", locale);
		ArrayList<String> tmp;

		for(String loc : localeArray){
			String confidence;
			// Spaces are removed first, so "en; q=0.5" splits the same as "en;q=0.5".
			loc = Functions.str_replace( " ", "", loc );
			tmp = Functions.explode(";q=", loc );

			if(tmp.size() > 1){
				confidence = tmp.get( 1 );
			}else{
				confidence = "1";
			}
			loc = tmp.get( 0 );
			if(!array.containsKey(confidence)){
				array.put(confidence, new ArrayList<String>() );
			}

			ArrayList<String> tmp2 = array.get(confidence);
			if(!tmp2.contains(loc)){
				tmp2.add( loc );
			}
		}
	}

	/**
	 * Returns the group with the last key after sorting, or an empty list when there are none. The
	 * group stays in place, so later calls and qlevel still see it.
	 */
	public ArrayList<String> getPreferred(){
		Functions.ksort( this.array );
		ArrayList<String> array = (ArrayList<String>) Functions.array_pop( new LinkedHashMap<String, ArrayList<String>>(this.array) );
		if(array == null){
			array = new ArrayList<String>();
		}
		return array;
	}



	/**
	 * An exact match returns its own q. Otherwise the q of the last group containing "*" is
	 * returned, and 0 when there is none.
	 */
	public double qlevel( String locale){
		double defaultQ = 0;
		ArrayList<String> localeArray;

		ArrayList<String> cKeys = Functions.array_keys_string(this.array);

		for(String q : cKeys){
			localeArray = this.array.get(q);
			if(localeArray == null)
				continue;
			if(localeArray.contains(locale))
				return Double.parseDouble(q);
			if(localeArray.contains("*")){
				defaultQ = Double.parseDouble(q); // Keep looking for an absolute match, but we can default to this
			}
		}

		return defaultQ;
	}
}
