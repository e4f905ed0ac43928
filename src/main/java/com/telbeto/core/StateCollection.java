/*
 * Keeps a deduplicated, insertion-ordered set of State objects and reduces them on demand to one
 * collapsed State. The map is keyed by each State's string form. Every mutator sets a dirty flag,
 * and the readers getCollapsedState, getStatus and getImportance re-run collapse only while that
 * flag is set. The collection round-trips through a "|"-joined string of those keys via toString
 * and fromString. extractStates fills it from a list of argument items. lastState remembers the
 * most recent insertion so directHit can adjust it.
 */
package com.telbeto.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class StateCollection {
	
	
	/**
	 * Keyed by State.toString, so a state equal to one already present is dropped; insertion order
	 * is what toString and collapse iterate in.
	 */
	private LinkedHashMap<String,State> states = new LinkedHashMap<String,State>();
	/**
	 * Set only when addState actually inserts, so a duplicate leaves it on the earlier state;
	 * collapse returns it as-is when exactly one entry exists.
	 */
	private State lastState;
	private State collapsedState;
	/**
	 * Lets repeated reads skip collapse until something is added, re-keyed or merged.
	 */
	private boolean dirty = false;
	
	public State getCollapsedState() {
		if (dirty) collapse();
		return collapsedState;
	}
	
	public State getLastState() {
		return lastState;
	}
	
	public State getState(String stateStr) {
		if (states == null) return null;
		if (!states.containsKey(stateStr)) return null;
		return states.get(stateStr);
	}
	
	public ArrayList<String> toArray() {
		return Functions.array_keys_string(states);
	}
	
	public void addSC(StateCollection sc) {
		addSC(sc, false);
	}
	
	/**
	 * Concat a new SC with this one, optionally turning direct hits into indirect ones
	 * @param sc The one to concat
	 * @param indirect Change a trailing ":1" (direct hit) in each state key to ":0"
	 */
	public void addSC(StateCollection sc, boolean indirect) {
		ArrayList<String> scKeys = sc.toArray();
		if (scKeys == null) return;
		for (String scKey : scKeys) {
			if (indirect) {
				// A key ending ":1" is rewritten to end ":0" before insertion, so the copied state
				// no longer counts as a direct hit in collapse.
				if (Functions.substr(scKey, -2, 2).equals(":1"))
					scKey = Functions.substr(scKey, 0, -2) + ":0";
			}
			
			addState(scKey);
		}
		// Set even when every incoming key was a duplicate.
		dirty = true;
	}
	
	/**
	 * Empty gives a fresh "0:0:0" state and one entry gives that entry; otherwise status 0 and
	 * status 1 states are each reduced to their highest importance and whether any had a direct
	 * hit, and the two sides are weighed below.
	 */
	public void collapse() {
		State nullState = new State("0:0:0");
		
		if (states == null || states.size() == 0) {
			collapsedState = nullState;
			return;
		} else if (states.size() == 1) {
			collapsedState = lastState;
			return;
		} else {
			int statusZeroMaxImportance = 0;
			int statusOneMaxImportance = 0;
			int statusZeroDirectHit = 0;
			int statusOneDirectHit = 0;
			int collapsedDirectHit = 0;
			int collapsedStatus = 0;
			int collapsedImportance = 0;
			int statusOneCount = 0;
			int statusZeroCount = 0;
			
			// Entries with a status other than 0 or 1 take no part; importance maxima start at 0,
			// so negative importances never win.
			for (Map.Entry<String, State> entry : states.entrySet()) {
				State s = entry.getValue();
				
				if (s == null) continue;
	
				int status = s.getStatus();
				int importance = s.getImportance();
				
				if (status == 0) {
					statusZeroCount++;
					if (importance > statusZeroMaxImportance) {
						statusZeroMaxImportance = importance;
						
					}
					if (statusZeroDirectHit == 1 || s.getDirectHit() == 1) 
						statusZeroDirectHit = 1;
				} else if (status == 1) {
					statusOneCount++;
					if (importance > statusOneMaxImportance) {
						statusOneMaxImportance = importance;
					}
					if (statusOneDirectHit == 1 || s.getDirectHit() == 1) {
						statusOneDirectHit = 1;
					}
				}
				
				
			}
			
			// Status 0 is the default candidate; the branches below decide whether status 1
			// replaces it.
			collapsedDirectHit = statusZeroDirectHit;
			collapsedStatus = 0;
			collapsedImportance = statusZeroMaxImportance;
			
			// Both sides have a direct hit: status 1 wins when its importance is at least status
			// 0's.
			if (statusOneDirectHit == collapsedDirectHit && statusOneDirectHit == 1) {
				
				if (statusOneMaxImportance >= collapsedImportance) {
					collapsedImportance = statusOneMaxImportance;
					collapsedStatus = 1;
					collapsedDirectHit = 1;
				}
				
			} else if (statusOneDirectHit == collapsedDirectHit) {
			
				// Neither side has a direct hit: ties also go to status 1, e.g. 10 against 10
				// gives status 1.
				if (statusOneMaxImportance >= collapsedImportance) {
					collapsedImportance = statusOneMaxImportance;
					collapsedStatus = 1;
				}
	
			} else if (statusOneDirectHit == 1) {
				
				// Only status 1 has a direct hit, so it wins whatever the importances.
				collapsedImportance = statusOneMaxImportance;
				collapsedStatus = 1;
				collapsedDirectHit = 1;
				
			} else {
				// Only status 0 has a direct hit; collapsedDirectHit stays 1 whichever status
				// wins.
				if (statusOneMaxImportance == 0) {
					collapsedStatus = 0;
				} else {
					// a positive state wins if it is within 20 of the strongest negative one
					if (statusOneMaxImportance > (statusZeroMaxImportance - 20)) {
						// Example: status 0 max 50, status 1 max 35; 35 > 30, so the result is
						// status 1, importance 35; with status 1 max 30 it stays status 0,
						// importance 50.
						collapsedImportance = statusOneMaxImportance;
						collapsedStatus = 1;
					}
				}
			}
			
			collapsedState = new State(collapsedStatus, collapsedImportance, collapsedDirectHit);
		}
		
		dirty = false;
	}
	
	public int getStatus() {
		if (dirty) collapse();
		if (collapsedState == null) return 0;
		return collapsedState.getStatus();
	}
	
	public int getImportance() {
		if (dirty) collapse();
		if (collapsedState == null) return 0;
		return collapsedState.getImportance();
	}
	
	@Override
	public String toString() {
		ArrayList<String> keys = Functions.array_keys_string(states);
		return Functions.implode("|", keys);
	}
	
	/**
	 * Adds to the existing entries without clearing them first.
	 */
	public void fromString(String statesStr) {
		ArrayList<String> states = Functions.explode("|", statesStr);
		for (String state : states) {
			addState(new State(state));
		}
	}
	
	/**
	 * Each State is changed in place, which changes its key, so the map is rebuilt from a copy;
	 * states that now print alike merge into one, and lastState ends on the last one re-added.
	 */
	public void addImportance(int importance) {
		LinkedHashMap<String, State> oldStates;
		oldStates = (LinkedHashMap<String, State>) states.clone();
		
		states.clear();
		
		for (Map.Entry<String, State> kvp : oldStates.entrySet()) {
			State s = kvp.getValue();

			if (s == null) continue;
			s.addImportance(importance);
			addState(s);
		}
		dirty = true;
	}
	
	public void invert() {
		LinkedHashMap<String, State> oldStates;
		oldStates = (LinkedHashMap<String, State>) states.clone();
		
		states.clear();
		
		for (Map.Entry<String, State> kvp : oldStates.entrySet()) {
			State s = kvp.getValue();
			if (s == null) continue;
			s.invert();
			addState(s);
		}
		dirty = true;
	}
	
	/**
	 * Leaves exactly one entry, the collapsed state; an empty collection becomes the single
	 * "0:0:0" state.
	 */
	public void resolve() {
		collapse();
		states.clear();
		addState(collapsedState);
	}
	
	public int size() {
		if (states == null) return 0;
		return states.size();
	}
	
	public int count() {
		return size();
	}
	
	public void addState(String stateStr) {
		State state = new State(stateStr);
		addState(state);
	}
	
	/**
	 * Add a new state from the raw status, importance directHit
	 * @param status
	 * @param importance
	 * @param directHit
	 */
	public void addState(int status, int importance, int directHit) {
		State state = new State(status, importance, directHit);
		addState(state);
	}

	/**
	 * Null is ignored and an existing key returns before lastState or dirty change.
	 */
	public void addState(State state) {
		if (state == null) return;
		String stateKey = state.toString();
		if (states == null) states = new LinkedHashMap<String,State>();
		if (states.containsKey(stateKey)) return;
		states.put(stateKey, state);
		lastState = state;
		dirty = true;
		
	}
	
	/** Set the direct hit state of the last added state
	*/
	public void directHit(int hitStatus) {
		// Does nothing until some state has been inserted.
		if (lastState == null) return;
		lastState.directHit(hitStatus);
	}

	/*
	 * Pull out the state details from the given items and add them to this collection
	 * 
	 * @param sidArr - An array of custom arguments followed by the state
	 * @return the items that carry no state details
	 */
	 ArrayList<String> extractStates(ArrayList<String> sidArr) {
		// Only items that match no prefix are returned; state, sc and component items are consumed
		// into this collection.
		ArrayList<String> output = new ArrayList<String>();
		// Built from separate importance, status and directHit items, in any order, and added once
		// after the loop.
		State state = new State();
		boolean stateSeen = false;
		
		for (int i=0; i<sidArr.size(); i++) {
			String item = sidArr.get(i);
			// Lets "key=value" and "key->value" be written interchangeably.
			item = Functions.str_replace("=", "->", item);
			
			// An sc item matches none of the prefixes in the chain below, so it also reaches the
			// output list.
			if (item.startsWith("sc->")) {
				
				fromString(Functions.substr(item, 4)); // pull out the whole StateCollection
			}
			
			if (item.startsWith("state->")) { 
				addState(Functions.substr(item, 7)); // pull out the state
				
			} else if (item.startsWith("importance->")) {
				// pull out the importance
				try {
					String importance = Functions.substr(item, 12).trim();
					state.setImportance(Functions.parseInt(importance));
					stateSeen = true;
				} catch (NumberFormatException n) { }
				
			} else if (item.startsWith("status->")) {
				try {
					// pull out the status
					String status = Functions.substr(item, 8).trim();
					state.setStatus(Functions.parseInt(status));
					stateSeen = true;
				} catch (NumberFormatException n) { }
			
			} else if (item.startsWith("directHit->")) {
				try {
					// pull out the directHit
					String directHit = Functions.substr(item, 11).trim();
					state.setDirectHit(Functions.parseInt(directHit));
					stateSeen = true;
					
				} catch (NumberFormatException n) { }
					
			} else {
				
				// Returns the item as given, before "=" was rewritten.
				output.add(sidArr.get(i));
			}
			
		}
		
		// Without this flag a bare default State would be added even when no state items were
		// present.
		if (stateSeen) {
			addState(state);
		}
		return output;
	}
	
	


}
