/*
 * Parses Accept header values into importance-ranked MIME entries and turns them into path
 * packages for a QuantumDataTree. add can be called several times: each comma-separated item is
 * normalised and filed under an importance taken from its q parameter. process then walks the
 * groups after Functions.krsort reorders them by key. For each type it emits a Browser//MIME path,
 * adds the packages returned by Validator.validateWithPC, and merges signatures found by
 * Sig.detect into the tree and into esc. getQDT returns null until process has run, because qdt is
 * only created there.
 */
package com.telbeto.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

@SuppressWarnings("unused")
public final class HTTPAccept {
	
	/**
	 * Maps each importance (q times 50, rounded, default 50) to the entries added with it, in
	 * insertion order. Each entry keeps the type under value, the max parameter, and the whole
	 * normalised item under string.
	 */
	private LinkedHashMap<Integer, ArrayList<LinkedHashMap<String, Object>>> accept = new LinkedHashMap<Integer,ArrayList<LinkedHashMap<String,Object>>>();
	private ArrayList<String> doNotAccept = new ArrayList<String>();
	private EntitySigCollection esc = new EntitySigCollection();
	private QuantumDataTree qdt;


	/**
	 * add checks items against this list before trimming or stripping parameters, and process
	 * checks again on the bare type. So an item such as text/html;q=0.9 passes add but is skipped
	 * in process.
	 */
	private ArrayList<String> ignore = new ArrayList<String>(Arrays.asList(new String[]{
		"*/*", "text/html", "text/plain",  "application/xml"
	})) ;


	HTTPAccept() throws ConnectionLostException, TelbeToException{
	}

	EntitySigCollection getESC(){
		return this.esc;
	}

	QuantumDataTree getQDT(){
		return qdt;
	}


	void add(String string) {

		if(Functions.isEmpty(string)){
			return;
		}

		ArrayList<String> tmp = Functions.explode(",",string);
		tmp = Functions.array_unique( tmp );
		for(String accept : tmp ){
			if(ignore.contains(accept)){
				continue;
			}
			int importance = 50;
			// Lowercasing lets Q=0.5 be read as q=0.5. The cleaned item stored as string is what
			// process later hands to the validator and to Sig.detect.
			accept = Functions.trim( Functions.strtolower( Functions.str_replace("; ",";",accept )));
			accept = Functions.str_replace("_","-",accept);
			accept = Functions.str_replace("\n","",accept);
			ArrayList<String> acceptArray = Functions.explode(";", accept);


			String max = "";
			String acceptBit="";
			for(String acceptBitTmp : acceptArray ){


				acceptBit = acceptBitTmp.trim();

				// Only name=value parts are read here. The type itself comes from
				// acceptArray.get(0) further down, and if q or max is repeated, the last one wins.
				if(acceptBit.contains("=")) {
					ArrayList<String> tmp2 = Functions.explode("=", acceptBit);
					String firstBit = tmp2.get(0);
					String secondBit = tmp2.get(1);

					if (firstBit.equals("q") && Functions.is_numeric(secondBit)) {

						// For example, q=0.8 gives 40, q=1 gives 50 and q=0 gives 0. An empty or
						// non-numeric q leaves the importance at 50.
						float q = Float.parseFloat(tmp2.get(1)) * 50;
						importance = Math.round(q);
 					} else if (firstBit.equals("max")) {
						max = secondBit;
					}

				}
			}


			if(!this.accept.containsKey(importance)){
				this.accept.put(importance, new ArrayList<LinkedHashMap<String,Object>>());
			}
			ArrayList<LinkedHashMap<String, Object>> tmp2 = this.accept.get(importance);

			LinkedHashMap<String,Object> tmpHM = new LinkedHashMap<String,Object>();
			tmpHM.put("value", acceptArray.get(0).trim());
			tmpHM.put("max", max);
			tmpHM.put("string", accept);

			tmp2.add( tmpHM );
		}
	}
	
	
	void process() throws TelbeToException, ConnectionLostException{
		ArrayList<String> pkg;

		if(!Functions.is_object(qdt) ){
			qdt = new QuantumDataTree("", null);
		}

		if(this.accept == null ){
			return;
		}


		LinkedHashMap<Integer, ArrayList<LinkedHashMap<String, Object>>> accept = this.accept;
		Functions.krsort(accept);

		pkg = new ArrayList<String>();

		for(Map.Entry<Integer,ArrayList<LinkedHashMap<String,Object>> > entry : accept.entrySet()){
			int importance 						= entry.getKey();
			ArrayList<LinkedHashMap<String, Object>> mimeTypeArray = entry.getValue();

			if(mimeTypeArray == null ){
				continue;
			}
			for(Object arrayObj : mimeTypeArray){
				if(arrayObj == null ){
					continue;
				}
				LinkedHashMap<String, Object> array = (LinkedHashMap<String, Object>) arrayObj;
				String accept_string = Functions.nn(array.get("string"));
				String mime = Functions.nn(array.get("value")).trim();
				if(ignore.contains(mime)){
					continue;
				}

				String path = "Browser//MIME";
				String max = Functions.gvString(array,"max");

				ArrayList<String> mp = new ArrayList<String>();
				String mimePackage = Functions.str_replace("/", ":", mime);
				path  += ":"+mimePackage;
				// q=0 is written as status 0 with importance 100, and any other level as status 1
				// with its own importance. For example, q=0.8 yields status->1&/&importance->40.
				if(importance == 0 ){
					mp.add("status->0");
					mp.add("importance->100");
				} else {
					mp.add("status->1");
					mp.add("importance->"+String.valueOf(importance));

				}
				if(!Functions.isEmpty(max)){
					String status="1";
					if(importance==0){
						status="0";
					}

					mp.add("capacity=size{max:"+max+";units:bytes;importance:"+String.valueOf(importance)+";flag:"+status+"}");
				}
				if ( mp.size () > 0 ) {
					pkg.add ( path + "//" + Functions.implode ( "&/&", mp ) );
				}



				ArrayList<String> valPkg = new ArrayList<String>();
				Validator.validateWithPC( "format", accept_string, false, valPkg );

				for(String str : valPkg){
					if(str != null) {
						// Validator entries that start with + are rooted under Browser// with the
						// + removed, so +X becomes Browser//X.
						if (str.startsWith("+")) {
							str = "Browser//" + Functions.substr(str, 1);
						}
						pkg.add(str);
					}
				}

				EntitySigCollection esc = Sig.detect( accept_string, "MIMETYPE" );
				if(esc==null) {
					continue;
				}
				if ( esc.qdt != null ) {
					this.qdt.addQDT( esc.qdt );
				}
				if(esc.es == null ){
					continue;
				}

				for(Object esObj : esc.es){
					if(esObj == null ){
						continue;
					}
					EntitySig es = (EntitySig) esObj;

					mp = new ArrayList<String>();
					String descriptor = es.descriptor;
					path = es.path + "//"+descriptor;
					mimePackage = Functions.str_replace("/", ":", mime);
					// Unlike the MIME path above, dots also become colons here, so
					// text/vnd.wap.wml turns into MIME:text:vnd:wap:wml.
					mimePackage = Functions.str_replace(".", ":", mimePackage);
					path += "//MIME:" + mimePackage;
					if(importance == 0 ) {
						mp.add("status->0");
						mp.add( "importance->" + String.valueOf(importance) );
					}else{
						mp.add("status->1");
						mp.add( "importance->" + String.valueOf(importance) );
						if ( !Functions.isEmpty ( max ) ) {
							pkg.add ( "capacity=size{max:" + max + ";units:bytes;importance:" + String.valueOf( importance )+"}" );
						}
						// Only signatures for types with importance above 0 and a positive entity
						// ID are kept in esc for getESC.
						if(!Functions.isEmpty(es.entity.ID)&& es.entity.ID>0) {
							this.esc.addES(es);
						}
					}

					if ( mp.size () > 0 ) {
						pkg.add ( path + "//" + Functions.implode ( "&/&", mp ) );
					}
				}
			}
		}

		qdt.addPackage(pkg,0,"ACCEPT");

		return;
	}

}
