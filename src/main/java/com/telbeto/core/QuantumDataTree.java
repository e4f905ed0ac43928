/*
 * Keeps a tree of named nodes, each holding descriptor parts, a state collection, a data
 * collection, metadata, a brand list and an optional linked entity or plain object. Path strings
 * such as "a//b:c//key->value" are resolved by getQDTMessageTarget into nodes, which are created
 * along the way, and deliverQDTMessage then merges state, applies commands and adds datapoints.
 * Lists of such strings can be queued with addPackage and replayed later by processPackages, while
 * packageMe turns a subtree back into strings. Readers such as getQDT, getDescriptors and
 * getBoolean raise access_count, and prune and preprune later close nodes whose count is still
 * zero, unless lock has been applied. __sleep leaves parent, top and index out of the names it
 * returns, and __wakeup rebuilds those links with relinkTree.
 */
package com.telbeto.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Quantum data tree
 *
 */
public class QuantumDataTree {
	
	/**
	 * Root of the tree as seen from this node. It stays null on the root itself, and getPath
	 * relies on that to leave the root's value out of every path.
	 */
	public QuantumDataTree top = null;
	public QuantumDataTree parent = null;
	public String value;
	/**
	 * Colon-separated descriptor; setDescriptor splits it into entitytype, category, description,
	 * subclass, the two revisions, connection and build.
	 */
	public String descriptor = "";
	/**
	 * Children keyed by the value they were added under in addNode. close sets this to null, so
	 * code reading it after a close must handle null.
	 */
	public LinkedHashMap<String,QuantumDataTree> tree =  new LinkedHashMap<String,QuantumDataTree>();
	public ArrayList<String> brand = new ArrayList<String>();
	/**
	 * Maps path hashes, compared with makePathHash output, to nodes. getQDTMessageTarget only
	 * consults it when it has entries, and close clears it.
	 */
	public LinkedHashMap<String,QuantumDataTree> index = new LinkedHashMap<String,QuantumDataTree>();
	public String entitytype;
	public String category;
	public String description;
	public String subclass;
	public String majorrevision;
	public String minorrevision;
	public String connection;
	public String build;
	public boolean isClosed = false;
	/**
	 * Read counter. Zero means prune and preprune may close the node, and a non-zero count on a
	 * child changes what packageMe writes for the parent.
	 */
	public int access_count = 0;
	public LinkedHashMap<String,Object> metadata = new LinkedHashMap<String,Object>();
	/**
	 * When true, getData, getDirectValueArray and getBoolean also visit children whose descriptor
	 * contains or starts with this node's descriptor.
	 */
	public boolean useSubtree = false;
	/**
	 * While set, close and prune do nothing for this node and isEmpty reports false.
	 */
	public boolean locked = false;
	public QuantumDataCollection qdc;
	/**
	 * -1 means no entity. applyToEntity gives up on -1, packageMe skips writing -1, and a positive
	 * id lets getDirectValue and applyToEntity load the entity with EntityCore.get.
	 */
	public long entityid = -1;
	private EntityCore entity;
	private Object object;
	/**
	 * Queued packages, each a map with "package" (a list of message strings), "importanceOffset"
	 * and "brand". addPackage appends to it, and processPackages replays and then empties it.
	 */
	public ArrayList<LinkedHashMap<String,Object>> pkg = new ArrayList<LinkedHashMap<String,Object>>();
	private StateCollection sc = new StateCollection();

	/**
	 * Builds a root: empty value and no parent, so top stays null.
	 */
	public QuantumDataTree() {
		this("", null);
	}
	
	public int status() {
		return this.sc.getStatus();
	}
	

	/**
	 * Copies the parent's top; for a direct child of the root that is null, which addNode then
	 * replaces with the root. Each node starts with its own collection created with "AUTO".
	 */
	public QuantumDataTree(String value, QuantumDataTree parent)  {
		if (!Functions.is_null(parent)) {
			this.parent = parent;
			this.top = parent.top;
		}
	
		this.value = value;
		this.qdc = new QuantumDataCollection("AUTO");
		this.tree =  new LinkedHashMap<String,QuantumDataTree>();
		this.pkg = new ArrayList<LinkedHashMap<String,Object>>();
		this.sc = new StateCollection();
	}
	
	
	/**
	 * Restores the links that __sleep leaves out, then clears the access counter and subtree flag
	 * of this node only.
	 */
	public void __wakeup() {
		this.relinkTree();
		this.access_count = 0;
		this.useSubtree = false;
    }
	
	/**
	 * Takes the field map from Reflection.get_object_vars and drops the links, entity and object
	 * references, index and the two flags, returning the remaining names.
	 */
	public ArrayList<String> __sleep() {
		LinkedHashMap<String,Object> ov = Reflection.get_object_vars(this);
		ov.remove("entity");
		ov.remove("object");
		ov.remove("useSubtree");
		ov.remove("locked");
		ov.remove("parent");
		ov.remove("top");
		ov.remove("index");
		return Functions.array_keys_string(ov);
    }
	
	public void setStatus(int statusInt, int importance, int directHit) {
		this.sc.addState(statusInt, importance, directHit);
	}
	
	public void setStatus(String stateString) {
		this.sc.addState(stateString);
	}
	
	public void reindex() {}
	
	/**
	 * Passes the source to this node's collection and then down through every child.
	 */
	void setSource(String source) {
		if (this.qdc != null) this.qdc.setSource(source);
		ArrayList<String> treeKeys = Functions.array_keys_string(this.tree);
		for (String treeKey: treeKeys) {
			QuantumDataTree qdt = this.tree.get(treeKey);
			if (qdt == null) continue;
			qdt.setSource(source);
		}
	}
	
	/**
	 * Starts a fresh root and delivers each string as a message in list order. A null list gives
	 * an empty root and null entries are skipped.
	 */
	public static QuantumDataTree unpackage(ArrayList<String> pkg) throws TelbeToException, ConnectionLostException {
		QuantumDataTree qdt = new QuantumDataTree("", null);
		if (pkg == null) return qdt;
		for (String pkgPart: pkg) {
			if (pkgPart == null) continue;
			QDTMessage qdtMessage = new QDTMessage(pkgPart);
			qdt.deliverQDTMessage(qdtMessage);
		}
		return qdt;
		
	}
	
	/**
	 * Delivers each string at once into this tree, unlike addPackage, which only queues the list
	 * until processPackages runs.
	 */
	public void insertPackage(ArrayList<String> pkg) throws TelbeToException, ConnectionLostException {
		if (pkg == null) return;
		for (String pkgPart: pkg) {
			if (pkgPart == null) continue;
			QDTMessage qdtMessage = new QDTMessage(pkgPart);
			this.deliverQDTMessage(qdtMessage);
		}	
	}
	

	public void addEntity(String path, EntityCore entity) {
		addEntity(path, entity, 0);
	}
	
	/**
	 * Builds one or two messages under path//descriptor; for path "Devices" and descriptor
	 * "phone:x" the first is "Devices//phone:x//status=1", and "Devices//phone:x//entityid=7"
	 * follows when the id is 7. They are queued with the descriptor as brand and take effect only
	 * in processPackages.
	 */
	public void addEntity(String path, EntityCore entity, int importanceOffset) {
		if (entity == null) return;
		if (path == null) return;
		path = path + "//" + entity.descriptor();
		ArrayList<String> pkg = new ArrayList<String>();
		pkg.add(path + "//status=1");
		if (entity.id() > 0) {
			pkg.add(path + "//entityid=" + entity.id());
		}
		addPackage(pkg, importanceOffset, entity.descriptor());
	}
	
	
	/**
	 * Keeps the entity on this node, while the message itself is delivered to the node found at
	 * the entity's descriptor path, creating it when missing. Entities without a type are ignored.
	 */
	public void resetRootEntity(EntityCore entity) throws TelbeToException, ConnectionLostException {
		if (entity == null) return;
		if (entity.entitytype == null) return;
		if (entity.ID > 0)	this.entityid = entity.ID;
		this.entity = entity;
		String message = entity.descriptor() + "//sc->1:1000:1";
		QDTMessage qdtm = new QDTMessage(message);
		this.deliverQDTMessage(qdtm);
		
	}
	
	/**
	 * The whole path becomes both the child key and its descriptor, so "a//b" makes one direct
	 * child keyed "a//b" instead of two levels.
	 */
	public void addObject(String path, Object object) throws TelbeToException {
		if (object == null) return;
		if (path == null) return;
		QuantumDataTree qdt = this.addNode(path, path);
		qdt.object = object;
	}
	
	/**
	 * Children are cloned deeply and linked to the clone, while entity and object references are
	 * shared. The clone always starts unlocked.
	 */
	public QuantumDataTree clone() {
		// The clone keeps this node's parent link, but it is not put into that parent's tree.
		QuantumDataTree qdtClone = new QuantumDataTree(this.value, this.parent);
		qdtClone.descriptor = this.descriptor;
		if (this.brand != null)	qdtClone.brand.addAll(this.brand);
		qdtClone.entitytype = this.entitytype;
		qdtClone.category = this.category;
		qdtClone.description = this.description;
		qdtClone.subclass = this.subclass;
		qdtClone.majorrevision = this.majorrevision;
		qdtClone.minorrevision = this.minorrevision;
		qdtClone.entityid = this.entityid;
		qdtClone.connection = this.connection;
		qdtClone.build = this.build;
		qdtClone.access_count = this.access_count;

		if (this.metadata != null) qdtClone.metadata.putAll(this.metadata);
		qdtClone.useSubtree = this.useSubtree;
		
		qdtClone.entity = this.entity;
		qdtClone.object = this.object;
		qdtClone.locked = false;
		if (this.pkg != null) qdtClone.pkg.addAll(this.pkg);
		// The collection is cloned, not shared; lock state on the clone's collection therefore
		// follows that clone call.
		if (this.qdc != null) qdtClone.qdc = this.qdc.clone();
		// State is copied by adding this node's collection into the clone's fresh one.
		qdtClone.sc.addSC(this.sc);

		// A leaf needs no relinking, so it returns here.
		if ((this.tree == null) || this.tree.size() <= 0) return qdtClone;
		
		ArrayList<String> treeKeys = Functions.array_keys_string(this.tree);
		for (String treeKey: treeKeys) {
			QuantumDataTree qdt = this.tree.get(treeKey);
			if (qdt == null) continue;
			qdtClone.tree.put(treeKey, qdt.clone());
		}
		// Points every cloned child at the clone, so their parent and top no longer refer to the
		// source tree.
		qdtClone.relinkTree();
		
		return qdtClone;
		
	}
	
	/**
	 * Locks this node, its collection and every descendant.
	 */
	public void lock() {
		this.applyLock(true);
	}
	
	public void unlock() {
		this.applyLock(false);
	}
	
	/**
	 * Recursive worker for lock and unlock; children's collections get the same flag through their
	 * own calls.
	 */
	private void applyLock(boolean lock) {
		this.locked = lock;
		if (this.qdc != null) this.qdc.applyLock(lock);
		if (this.tree == null) return;
		ArrayList<String> keys = Functions.array_keys_string(this.tree);
		for (String key: keys) {
			QuantumDataTree qdt = this.tree.get(key);
			if (qdt == null) continue;
			qdt.applyLock(lock);

		}
	}
	
	/**
	 * Collects nodes whose access_count is 0 without descending below them. An accessed node
	 * descends only while the list holds fewer than 10, and that limit is checked once per node,
	 * so one call can push the list past 10. It returns false only for an accessed node met after
	 * the list is full.
	 */
	boolean getZeroCountQDTs(ArrayList<QuantumDataTree> list) {
		if (list == null) return false;
		if (this.access_count == 0) {
			list.add(this);
			return true;
		}
		else if (list.size() < 10) {
			ArrayList<String> keys = Functions.array_keys_string(this.tree);
			for (String key: keys) {
				this.tree.get(key).getZeroCountQDTs(list);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Gathers zero-count nodes below the children, stopping at the first child that reports a full
	 * list, then closes each one. Closed nodes stay in their parent's tree map, and the method
	 * always returns true.
	 */
	boolean preprune() {
		ArrayList<QuantumDataTree> list = new ArrayList<QuantumDataTree>();
		ArrayList<String> keys = Functions.array_keys_string(this.tree);
		for (String key: keys) {
			boolean success = this.tree.get(key).getZeroCountQDTs(list);
			if (!success) break;
		}	
		
		for (int r = 0; r < list.size(); r++) {
			if (Functions.is_object(list.get(r))) {
				list.get(r).close();
			}
			list.set(r, null);
		}
		return true;
		
	}
	
	/**
	 * Works bottom-up: each child is pruned first and removed from the map when isEmpty then
	 * holds. Afterwards the node closes itself if it was never read, or else prunes its
	 * collection. A locked node skips all of this, children included.
	 */
	public void prune() {



		if (this.locked) return;
		ArrayList<String> keys = Functions.array_keys_string(this.tree);
		
		for (String key: keys) {
			
			QuantumDataTree qdt = this.tree.get(key);
	
			qdt.prune();
			
			if (qdt.isEmpty()) {
				this.tree.remove(key);
			}
		}
		
		
		

		
		
		if (this.access_count == 0) {
			this.close();
		}
		else if (this.qdc != null) {
			this.qdc.prune();
		}
		
	}
	
	/**
	 * Same as packageMe(false), which writes node fields whenever the state allows.
	 */
	public ArrayList<String> packageMe() {
		return packageMe(false);
	}
	
	/**
	 * Turns this node and its descendants into message strings, parent before children, one string
	 * per node with something to write: path//item&/&item. Fields are written when the node was
	 * read (or optimize is off), the collapsed state exists, and either its direct hit is non-zero
	 * or no child was read; any collection output forces them on. For entityid 5 the item is
	 * "entityid->5".
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<String> packageMe(boolean optimize) {
		String path = this.getPath();
		ArrayList<String> pkg = new ArrayList<String>();
		ArrayList<String> nodePackage = new ArrayList<String>();
		if (this.qdc != null)  {
			nodePackage = this.qdc.toStringArray("", optimize);
			if (nodePackage == null) nodePackage = new ArrayList<String>();
		}
		
		LinkedHashMap<String,Object> values = new LinkedHashMap<String,Object>();
		values.put("brand", this.brand);
		values.put("sc", this.sc);
		values.put("metadata", this.metadata);
		values.put("useSubtree", this.useSubtree);
		values.put("entityid", this.entityid);
		
		
		// Without optimize, fields start enabled; with optimize, only nodes that were read keep
		// them.
		boolean packageFields = true;
		if (optimize) {
			packageFields = false;
			if (this.access_count > 0) {
				packageFields = true;
			}
		}
		
		
		//Package if DH = 0 and no children have been accessed
		if (packageFields) {
			// No state collection, or no collapsed state, means nothing but collection lines can
			// trigger output.
			if (this.sc == null) {
				packageFields = false;
			}
			else {
				State state = this.sc.getCollapsedState();
				if (state == null) {
					packageFields = false;
				}
				else {
					Integer dh = state.getDirectHit();
					// A zero direct hit defers to accessed children: the first child with a count
					// above zero stops the fields from being written here.
					if (dh == 0) {
						packageFields = true;
						ArrayList<String> treeKeys = Functions.array_keys_string(this.tree);
						for (String key: treeKeys) {
							QuantumDataTree testTree = this.tree.get(key);
							if (testTree.access_count > 0) {
								packageFields = false;
								break;
							}
						}
					}

				}
			}
		}
		
		
		
		
		// Collection lines always win, so a node with data also writes its fields.
		if (nodePackage.size() > 0 ) packageFields = true;
		if (packageFields) {
			for (Map.Entry<String,Object> entry: values.entrySet()) {
				String key = entry.getKey();
				if (key == null) continue;
				Object value = entry.getValue();
				if (value == null) continue;
				if (!Functions.is_array(value) && !Functions.isEmpty(value)) {
					String valueStr = value.toString();
					valueStr = Functions.str_replace("\\n", "", valueStr);
					valueStr = Functions.str_replace("\\t", "", valueStr);
					valueStr = Functions.str_replace("\\r", "", valueStr);
					// Booleans become "1" and "0", the form applyCommand accepts for useSubtree.
					if (valueStr.equals("false")) valueStr = "0";
					if (valueStr.equals("true")) valueStr = "1";
					

					
					// These two values match what a new node already has (entityid -1, useSubtree
					// false), so they are left out.
					if (
							(key.equals("entityid") == true) && (valueStr.equals("-1") == true)
							||
							(key.equals("useSubtree") == true) && (valueStr.equals("0") == true)
							) {
						continue;
					}
					
					nodePackage.add(key + "->" + valueStr);
					continue;
				}
				
				if (Functions.is_array(value) == true) {
					// List items come out as key-->item, which applyCommand appends to brand, for
					// example "brand-->k".
					if (value instanceof ArrayList) {
						ArrayList<Object> valueArr = (ArrayList<Object>) value;
									
						for (Object item: valueArr) {
							if (item == null) continue;
							try {
								String tmpValue = item.toString();
								nodePackage.add(key + "-->" + tmpValue);
							}
							catch (Throwable e) {}
							
						}
						continue;
					}
	
					// Maps come out as key-->k^v when associative, the form applyCommand splits on
					// "^" into metadata.
					if (value instanceof LinkedHashMap) {
						boolean assoc = Functions.isAssociativeArray((Map<String,Object>)value);
						Map<String,Object> tmpMap2 = (Map<String,Object>) value;
						
						for (Map.Entry<String,Object> tmpEntry: tmpMap2.entrySet()) {
							String tmpKey = Functions.nn(tmpEntry.getKey());
							String tmpValue = Functions.nn(tmpEntry.getValue());
							
							if (assoc == true) {
								nodePackage.add(key + "-->" +  tmpKey + "^" + tmpValue);
							}
							else {
								nodePackage.add(key + "-->" +  tmpValue);
							}
						}
					}
	
	
				}
				
			}
		}
		

		// Items of one node are joined by "&/&" after the node's path and "//".
		if (nodePackage.size() > 0) {
			String node = Functions.implode("&/&", nodePackage);
			pkg.add(path + "//" + node);
		}
		
		
		// Children are packaged recursively in map insertion order and appended after this node's
		// line.
		if (this.tree != null) {
			for (Map.Entry<String,QuantumDataTree> entry: this.tree.entrySet()) {
				QuantumDataTree qdt = entry.getValue();
				if (qdt == null) continue;
				ArrayList<String> qdtPackage = qdt.packageMe(optimize);
				pkg.addAll(qdtPackage);
			}
			return pkg;
		}
		

		return pkg;
	}
	
	/**
	 * Never returns null, so callers can test size directly.
	 */
	public ArrayList<LinkedHashMap<String,Object>> getPackages() {
		if (this.pkg == null) return new ArrayList<LinkedHashMap<String,Object>>();
		return this.pkg;
	}
	
	/**
	 * Copies only the queued package entries of the other tree, not its nodes. The entry maps are
	 * shared, so addImportance on either tree changes the offsets seen by both.
	 */
	public void addQDT(QuantumDataTree qdt) {

		if (qdt == null) return;
		ArrayList<LinkedHashMap<String,Object>> packages = qdt.getPackages();
		
		this.pkg.addAll(packages);
	}
	
	/**
	 * Each child gets top set to this node and is then relinked, and relink replaces that top with
	 * this node's own top when it has one. Children of the root therefore point at the root, and
	 * deeper nodes at the root as well.
	 */
	public void relinkTree() {

		ArrayList<String> keys = Functions.array_keys_string(this.tree);
		for (String key: keys) {
			QuantumDataTree qdt = this.tree.get(key);
			if (qdt == null) continue;
			qdt.top = this;
			qdt.relink(this);
		}
		
	}
	
	/**
	 * Sets parent, copies top from the parent (or uses the parent when it is the root) and repeats
	 * for every descendant.
	 */
	public void relink(QuantumDataTree parent) {
		if (parent == null) return;
		if (parent.top == null) {
			this.top = parent;
		}
		else {
			this.top = parent.top;
		}
		this.parent = parent;
		ArrayList<String> keys = Functions.array_keys_string(this.tree);
		for (String key: keys) {
			QuantumDataTree qdt = this.tree.get(key);
			qdt.relink(this);
		}

	}
	
	/**
	 * True only for an unlocked, unread node with no children, an empty collection and no positive
	 * entity id. A closed node has neither children nor collection, so it counts as empty unless
	 * it was read or holds an id.
	 */
	public boolean isEmpty() {
		if (this.locked) return false;
		if (this.access_count > 0) return false;
		if (this.tree != null && !this.tree.isEmpty()) return false;
		if (this.qdc != null && this.qdc.propSize() > 0) return false;
		if (this.entityid > 0) return false;
		return true;
	}
	
	/**
	 * Folds another tree into this one. Both sides first replay their queued packages, then
	 * children are merged key by key and the node-level fields last. A child moved over keeps its
	 * parent and top links into the other tree until relinkTree runs here.
	 */
	public void subsume(QuantumDataTree qdt) throws TelbeToException, ConnectionLostException {
		if (qdt == null) return;
		
		if (this.pkg == null) {
			this.pkg = new ArrayList<LinkedHashMap<String,Object>>();
		}
		if (this.pkg.size() > 0) {
			this.processPackages();
		}
		if (qdt.getPackages().size() > 0) {
			qdt.processPackages();
		}
		
		
		if (qdt.tree != null) {
			if (this.tree == null) this.tree = new LinkedHashMap<String,QuantumDataTree>();
			ArrayList<String> keys = Functions.array_keys_string(qdt.tree);
			for (String key: keys) {
				QuantumDataTree thatQDT = qdt.tree.get(key);
				if (thatQDT == null) continue;
				
				// Same key on both sides: merge recursively, then close the other tree's child
				// unless it is locked.
				if (this.tree.containsKey(key)) {
					QuantumDataTree thisQDT = this.tree.get(key);
					thisQDT.subsume(thatQDT);
					
					if (thatQDT.locked == false) thatQDT.close();
				}
				else {
					this.tree.put(key, thatQDT);
				}

				
				// A locked source keeps its children, so a moved child then sits in both trees'
				// maps.
				if (qdt.locked == false) qdt.tree.remove(key);
			}
		}
		
		// Node fields are merged after the children, so a return inside merge cannot skip the
		// child merge above.
		this.merge(qdt);

		
		
	}
	
 	/**
 	 * Descriptor rules come first: an empty descriptor here takes the other one and records it in
 	 * a "System" child. Differing descriptors are merged only when both nodes are roots; otherwise
 	 * nothing else is merged. A second call finds "System" already present, so addNode keeps its
 	 * first descriptor and only adds the 1/999/1 state to it.
 	 */
 	public void merge(QuantumDataTree qdt) throws TelbeToException {

		
		if (qdt == null) return;
		
		if (!Functions.isEmpty(qdt.descriptor)) {
			if (Functions.isEmpty(this.descriptor)) {
				this.descriptor = qdt.descriptor;
				this.addNode("System", Functions.nn(qdt.descriptor), 999, 1, 1);
			}
			else {
				if (qdt.descriptor.equals(this.descriptor) == false) {
					if (qdt.parent == null && this.parent == null) {
						this.addNode("System", Functions.nn(qdt.descriptor), 999, 1, 1);
					}
					else {
						return;
					}
				}
			}
		}
		
		
		
		// Any failure while adding the other collection is swallowed and the rest of the merge
		// continues. When this node has no collection it shares the other's object.
		try {
			if (this.qdc == null) {
				this.qdc = qdt.qdc;
			}
			else {
				if (qdt.qdc != null) this.qdc.addQDC(qdt.qdc);
				
			}
			
		}
		catch (Throwable e) {}
		
		
		
		// The other entity and its id are taken only when this node has none.
		if (this.entity == null && qdt.entity != null) {
			this.entityid = qdt.entityid;
			this.entity = qdt.entity;
		}
		
		if (this.brand == null) this.brand = new ArrayList<String>();
		// Brands are appended without a duplicate check, unlike brand().
		if (qdt.brand != null) this.brand.addAll(qdt.brand);
		
		
		if (this.object == null && qdt.object != null) {
			this.object = qdt.object;
		}
		
		if (this.metadata == null) this.metadata = new LinkedHashMap<String,Object>();
		// On equal keys the other tree's metadata wins.
		if (qdt.metadata != null) this.metadata.putAll(qdt.metadata);
		
		if (this.sc == null) this.sc = new StateCollection();
		if (qdt.sc != null) this.sc.addSC(qdt.sc);
	}
	
	/**
	 * Replays the queue into this node. Entries without a "package" list are skipped; the offset
	 * is parsed from its string form and the brand is read as a String. Each string becomes a
	 * QDTMessage carrying that offset and brand. The queue is cleared only after every entry ran,
	 * so an exception leaves it intact and the entries already delivered are delivered again on
	 * the next call.
	 */
	@SuppressWarnings("unchecked")
	public void processPackages() throws TelbeToException, ConnectionLostException {
		TelbeTo.checkPoint("Processing packages");
		if (this.pkg == null) return;

		for (Object arrayObj: this.pkg) {
			if (arrayObj instanceof LinkedHashMap == false) continue;
			LinkedHashMap<String,Object> array = (LinkedHashMap<String,Object>) arrayObj;
			int importanceOffset = 0;
			if (array.containsKey("package") == false) continue;
			
			if (array.containsKey("importanceOffset") == true) {
				importanceOffset = Functions.parseInt(array.get("importanceOffset").toString());
			}
			
			String brand = "";
			if (array.containsKey("brand") == true) {
				brand = (String) array.get("brand");
			}
			
			Object pkgObj = array.get("package");
			if ((pkgObj instanceof ArrayList) == false) continue;
			ArrayList<String> pkg = (ArrayList<String>) pkgObj;
			

			for (String string: pkg) {
				QDTMessage qdtMessage = new QDTMessage(string, null, importanceOffset, brand);
				this.deliverQDTMessage(qdtMessage);
			}
		}	
		
		
		
		// Clearing also discards the entries skipped above.
		this.pkg.clear();
		TelbeTo.checkPoint("Processed packages");

	}
	
	public void addPackage(ArrayList<String> pkg, int importanceOffset) {
		
		addPackage(pkg, importanceOffset, "");
	}
	
	public void addPackage(ArrayList<String> pkg) {
		
		addPackage(pkg, 0, "");
	}

	
	/**
	 * Queues the list without applying it. The caller's list object is stored, so later changes to
	 * it are seen when processPackages runs. A null brand is stored as "".
	 */
	public void addPackage(ArrayList<String> pkg, int importanceOffset, String brand) {

		if (pkg == null) return;
		
		if (brand == null) brand = "";
		LinkedHashMap<String,Object> newHM = new LinkedHashMap<String,Object>();
		if (this.pkg == null) this.pkg = new ArrayList<LinkedHashMap<String,Object>>();
	
		newHM.put("package", pkg);
    	newHM.put("importanceOffset", importanceOffset);
    	newHM.put("brand", brand);
		
		this.pkg.add(newHM);
		
		
	}
	
	/**
	 * Adds a brand once; repeated names are ignored here but not in merge or applyCommand.
	 */
	public void brand(String brand) {
		if (this.brand == null) this.brand = new ArrayList<String>();
		if (!this.brand.contains(brand)) this.brand.add(brand);
	}
	
	
	/**
	 * Depth-first search for exact descriptor matches, this node before its children. An empty or
	 * null descriptor returns an empty list.
	 */
	public ArrayList<QuantumDataTree> getQDTsWithDescriptor(String descriptor) {
		if (this.tree == null) this.tree = new LinkedHashMap<String,QuantumDataTree>();
		ArrayList<QuantumDataTree> qdts = new ArrayList<QuantumDataTree>();
		if (descriptor == null || descriptor.equals("")) return qdts;

		if (this.descriptor != null) {
			if (this.descriptor.equals(descriptor)) qdts.add(this);
		}
		
		
		
		
		for(Map.Entry<String, QuantumDataTree> entry: this.tree.entrySet()) {
		     QuantumDataTree qdt = entry.getValue();
		     if (qdt == null) continue;
		     
		     ArrayList<QuantumDataTree> array = qdt.getQDTsWithDescriptor(descriptor);
		     for (QuantumDataTree tmpqdt: array) {
		    	 qdts.add(tmpqdt);
		     }
		     
		}
		
		
		
		
		return qdts;
	}
	
	/**
	 * Counts one read on this node and one on every ancestor, so a grandchild read adds 1 to the
	 * node, its parent and its grandparent.
	 */
	public void recordAccess() {
		this.access_count += 1;
		if (this.parent != null) this.parent.recordAccess();
	}
	
	public ArrayList<String> getDescriptors() {
		return getDescriptors(1, false);
	}
	
	public ArrayList<String> getDescriptors(int requiredStatus) {
		return getDescriptors(requiredStatus, false);
	}
	
	/**
	 * Collects descriptors of nodes whose status equals requiredStatus, with "%/%importance"
	 * appended when asked, for example "phone:x%/%3". Each visited child counts one read. Child
	 * results are added once, with a trailing ":" dropped, and only when they start with this
	 * node's descriptor: under "phone:x", "phone:x:y" is kept and "tablet" is dropped.
	 */
	public ArrayList<String> getDescriptors(int requiredStatus, boolean includeImportances) {
		ArrayList<String> descriptors = new ArrayList<String>();
		if (!Functions.isEmpty(this.descriptor)) {
			if (this.sc.getStatus() == requiredStatus) {
				if (includeImportances == true) {
					int importance = this.getImportance();
					descriptors.add(this.descriptor + "%/%" + importance);
				}
				else {
					descriptors.add(this.descriptor);
				}
			}
			
		}
		
		Map<String, QuantumDataTree> tmpMap = this.tree;
		// A closed node has no children left.
		if (tmpMap == null) return descriptors;
		
		for(Map.Entry<String, QuantumDataTree> entry: tmpMap.entrySet()) {
		     QuantumDataTree qdt = entry.getValue();
		     if (qdt == null) continue;
		     ArrayList<String> array = qdt.getDescriptors(requiredStatus, includeImportances);
		     if (array == null) continue;
		     qdt.access_count += 1;
		     
		     for (String s: array) {
		    	 if (s == null) continue;
		    	 if (descriptors.contains(s)) continue;
		    	 if (s.endsWith(":")) s = Functions.substr(s, 0, -1);
		    	 if (s.indexOf(descriptor) != 0) continue;
		    	 descriptors.add(s);
		     }     
		}
		return descriptors;
		
	}
	
	
	
	/**
	 * Creates the collection with the datapoint's brand if it is missing, records the datapoint's
	 * status and importance as a direct hit, then stores the datapoint.
	 */
	public void addDatapointToQDC(Datapoint datapoint) throws TelbeToException {
		
		if (datapoint == null) return;
		if (this.qdc == null) this.qdc = new QuantumDataCollection(datapoint.brand);

		TelbeTo.checkPoint("Adding datapoint to QDC" + datapoint.command);
		this.addState(datapoint.getDataStatus(), datapoint.importance, 1);
		
		qdc.addDatapoint(datapoint);
		TelbeTo.checkPoint("Added datapoint to QDC");
	}
	
	/**
	 * Returns this node's matches first. With useSubtree, children whose descriptor starts with
	 * this one (case-insensitively) are searched too; they go deeper only when their own
	 * useSubtree is set, since it is not forced here.
	 */
	public ArrayList<Datapoint> getData(Datapoint datapoint) throws TelbeToException {
		ArrayList<Datapoint> datapoints = new ArrayList<Datapoint>();
		if (datapoint == null) return datapoints;
		
		if (this.qdc != null)  datapoints = this.qdc.getValueArrayFromExampleDP(datapoint);
		if (this.useSubtree == true) {
			  ArrayList<String> treeKeys = Functions.array_keys_string(this.tree);
			  for (String treeKey: treeKeys) {
				  QuantumDataTree qdt = this.tree.get(treeKey);
				  if (qdt == null) continue;
				  if (Functions.stripos(qdt.descriptor, this.descriptor) != 0) continue;
				  ArrayList<Datapoint> dps = qdt.getData(datapoint);
				  if (dps != null && dps.size() > 0) {
					  datapoints.addAll(dps);
				  }
			  }


		}
		return datapoints;
	}


	
	/**
	 * Returns the live map, which is null after close.
	 */
	public LinkedHashMap<String, QuantumDataTree> getChildren() {
		return this.tree;
	}
	
	/**
	 * Builds the path from the parent's path plus this value; the root adds nothing because its
	 * top is null. The joint is ":" when Functions.in finds ":"+value in the descriptor, otherwise
	 * "//". Child "phone" (descriptor "phone") gives "phone", and its child "x" with descriptor
	 * "phone:x" gives "phone:x".
	 */
	public String getPath() {
		
		String path = "";

		if (Functions.is_object(this.parent)) {
			path = this.parent.getPath();
		}
	
		if (this.value != null) {
			if (this.top != null) {
				if (Functions.in(":" + this.value, this.descriptor)) {
					path = path + ":" + this.value;
				}
				else {
					path = path + "//" + this.value;
				}
			}
		}
		
	
		// A first level reached with "//" would otherwise begin with the separator.
		if (path.startsWith("//")) {
			path = Functions.substr(path, 2);
		}
	
		return path;
	}
	
	/**
	 * Puts every matching node into descriptorQDT's tree, keyed by its path, without reparenting
	 * it. A closed node has no tree and returns before its own match is checked.
	 */
	public void fillQDTWithDescriptor(QuantumDataTree descriptorQDT, String descriptor) {
		if (Functions.isEmpty(descriptor)) return;
		if (descriptorQDT == null) return;
		Map<String, QuantumDataTree> tmpMap = this.tree;
		if (tmpMap == null) return;
		
		
		if (this.descriptor.equals(descriptor)) {
			descriptorQDT.tree.put(this.getPath(), this);
		}
		
		for(Map.Entry<String, QuantumDataTree> entry: tmpMap.entrySet()) {
		     QuantumDataTree qdt = entry.getValue();
		     qdt.fillQDTWithDescriptor(descriptorQDT, descriptor);
		     
		}
		
	}
	
	/**
	 * Answers true for any name.
	 */
	public static boolean hasProperty(String property) {
		return true;
	}
	
	/**
	 * Answers true for any name.
	 */
	public static boolean hasMethod(String property) {
		return true;
	}
	
	/**
	 * Looks up a value by name in a fixed order: "status" reads the state, status 1 allows the
	 * plain descriptor fields and value, then the entity (loaded by id if not held) or the object
	 * is asked for a property or method. A failure in that lookup returns "". Only when that
	 * lookup yields null, at status 1, is a field of this node read by reflection.
	 */
	public String getDirectValue(String command) throws TelbeToException, ConnectionLostException {
		if (command == null) return "";
		if (command == "") return "";
		// Starting from "" rather than null means the node-field fallback below runs only when an
		// entity or object lookup itself returned null.
		Object result = new String("");
		
		
		if (command.equals("status") == true) {
			if (this.sc != null) {
				result = this.sc.getStatus();
				return result.toString();
			}
			else {
				return "";
			}
		}	
		
		//Fast fetches when the SC status is 1
		boolean statusIsOne = (sc != null && this.sc.getStatus() == 1);
		if (statusIsOne == true) {
			if (command.equals("entitytype") == true) return this.entitytype;
			if (command.equals("category") == true) return this.category;
			if (command.equals("description") == true) return this.description;	
			if (command.equals("descriptor") == true) return this.descriptor;
			if (command.equals("subclass") == true) return this.subclass;
			if (command.equals("majorrevision") == true) return this.majorrevision;
			if (command.equals("minorrevision") == true) return this.minorrevision;
			if (command.equals("build") == true) return this.build;
			if (command.equals("connection") == true) return this.connection;	
			if (command.equals("value") == true) return this.value;
		}
		

		//Fetch from entity or object
		try {
			if (this.entityid > 0 && Functions.is_object(this.entity) == false) {
				this.entity = EntityCore.get(this.entityid);
			}
			if (this.entity != null) {
				if (this.entity.hasProperty(command) == true) {
					result = Reflection.getProperty(this.entity, command);
				}
				else if (this.entity.hasMethod(command) == true) {
					result = Reflection.invokeMethod(this.entity, command);
				}
			}
			else if (Functions.is_object(this.object) && Reflection.property_exists(this.object, command) == true) {
				result = Reflection.getProperty(this.object, command);
			}
			else if (Functions.is_object(this.object) && Reflection.function_exists(this.object, command) == true) {
			
	
				result = Reflection.invokeMethod(this.object, command);
			}			

		}
		catch (Throwable e) {return "";}
		
		
		//Fetch from QDT if SC status is 1
		if (result == null && statusIsOne == true) {
			if (Reflection.property_exists(this, command)) {
				try {
					result = Reflection.getProperty(this, command);
					if (!Functions.isEmpty(result)) return result.toString();
				}
				catch (Throwable e) {return "";}
			}
		}
		


		
		
		
	
		if (result == null) return "";
		try {
			return result.toString();
		}
		catch (Throwable e) {
			return "";
		}
		
	}
	
	public ArrayList<String> getDirectValueArray(String command, boolean includeRoot) throws TelbeToException, ConnectionLostException {
		return getDirectValueArray(command, includeRoot, true);
	}
	
	public ArrayList<String> getDirectValueArray(String command) throws TelbeToException, ConnectionLostException {
		return getDirectValueArray(command, false, true);
	}
	
	/**
	 * Gathers distinct values, this node first when includeRoot is set, each as
	 * "value%/%importance" when importances are asked for, such as "N95%/%3". With useSubtree,
	 * children whose descriptor contains this one are visited; their flag is forced on so the walk
	 * goes all the way down, and each counts one read. Booleans become "1" and "0".
	 */
	public ArrayList<String> getDirectValueArray(String command, boolean includeRoot, boolean includeImportances) throws TelbeToException, ConnectionLostException {
		
		
		ArrayList<String> output = new ArrayList<String>();
		
		
		if (Functions.isEmpty(command)) return output;
		
		String result = new String("");
		
		if (includeRoot == true) {
			result = this.getDirectValue(command);
			
			if (result != null && result.equals("true")) result = "1";
			if (result != null && result.equals("false")) result = "0";
			
			
			if (!Functions.isEmpty(result) && includeImportances == true) {
				output.add(result + "%/%" + this.getImportance());
			}
			else if (!Functions.isEmpty(result)) {
				output.add(result);
			}
			
		}
		
		if (this.useSubtree == false || this.tree == null) return output;
		
		for(Map.Entry<String, QuantumDataTree> entry: this.tree.entrySet()) {
		     QuantumDataTree qdt = entry.getValue();
		     if (qdt == null) continue;
		     qdt.useSubtree = true;
		     if (qdt.descriptor.contains(this.descriptor) == false) continue;
			 qdt.access_count += 1;

		     ArrayList<String> tmp = qdt.getDirectValueArray(command, true, includeImportances);
		     for (String s: tmp) {
		    	 if (output.contains(s) == false) output.add(s);
		     }
	     
		}
		
		return output;
	}
	
	/**
	 * Splits the command at the first comparator found in list order, so longer forms are tried
	 * before their parts: "status>=2" matches ">=" before "=" and ">", and "a!=1" matches "!="
	 * before "!". The left side is fetched with getDirectValue and compared with the right side.
	 * Without a comparator or a left side the answer is false.
	 */
	public boolean evaluateBool(String command) throws Exception {
		
		if (command == null) return false;
		
		ArrayList<String> comparators = new ArrayList<String>();
		comparators.addAll(Arrays.asList(" contains ", " in ", "<>", "!=", ">=", "<=", "=", "!", "<", ">"));

		
		String comparator = "";
		String queryCommand = "";
		String compareValue = "";
		
		for (String testComparator: comparators) {
			if (command.contains(testComparator) == false) continue;
			ArrayList<String> tmp = Functions.explode(testComparator, command);
			queryCommand = tmp.get(0).trim();
			compareValue = tmp.get(1).trim();
			comparator = testComparator;
			break;
		}
		
		
		if (Functions.isEmpty(comparator)) return false;
		if (Functions.isEmpty(queryCommand)) return false;
		
		
		
		String queryValue = this.getDirectValue(queryCommand);
		
		
		
			
		// A trailing "*" makes this a prefix match; for example "model=N9*" matches "N95". An "in"
		// list reads the "*" of each item below.
		if (compareValue.endsWith("*") && !comparator.trim().equals("in")) {
			compareValue = Functions.substr(compareValue, 0, -1);
			if (Functions.strlen(queryValue) > Functions.strlen(compareValue)) {
				queryValue = Functions.substr(queryValue, 0, Functions.strlen(compareValue));
			}
		}
		
		boolean result = false;
		// "in" takes a comma list; each item matches exactly or, with a trailing "*", by prefix.
		// For "model in N95,E7*" and value "E71", "E7*" compares "E7" with the first two
		// characters "E7" and matches.
		if (comparator.trim().equals("in")) {
			ArrayList<String> compare = Functions.explode(",", compareValue);

			for (String compareStr: compare) {
				boolean itemMatches = false;
				if (queryValue.equals(compareStr)) itemMatches = true;
				if (Functions.substr(compareStr, -1, 1).equals("*")) {
					if (Functions.substr(compareStr, 0, -1).equals(Functions.substr(queryValue, 0, Functions.strlen(compareStr)-1))) {
						itemMatches = true;
					}
				}

				if (itemMatches) {
					result = true;
					break;
				}
			}
			return result;
		}
		else if (comparator.trim().equals("contains")) {
			// "contains" is a case-insensitive substring test.
			result = Functions.stripos(queryValue, compareValue) > -1;
		}
		else {
			// Every other comparator is delegated to Functions.compares with the trimmed sides.
			result = Functions.compares(queryValue, compareValue, comparator);	
		}
		

	
		return result;
	}
	
	/**
	 * Evaluates the command on this node and, with useSubtree, on children whose descriptor
	 * contains this one, forcing their flag so the walk continues. Mode "and" (the default) needs
	 * all results true, "or" any, "none" none; an unknown mode gives true. Own results
	 * short-circuit "and" on false and "none" on true. A command that throws adds no result, so
	 * with none left "and" and "none" give true and "or" gives false.
	 */
	public boolean getBoolean(String command, String mode) throws Exception {
		
		if (Functions.isEmpty(command)) return false;
		if (Functions.isEmpty(mode)) mode = "and";
		
		/* Advanced QDT querying syntax */
		this.access_count += 1;
		
		ArrayList<Boolean> results = new ArrayList<Boolean>();
		
		try {
			boolean boolResult = this.evaluateBool(command);
			if (!boolResult && mode.equals("and")) return false;
			if (boolResult && mode.equals("none")) return false;
			results.add(new Boolean(boolResult));
		}
		catch (Throwable e) {
		}
		
		
		if (this.useSubtree == true && this.tree != null) {
			for(Map.Entry<String, QuantumDataTree> entry: this.tree.entrySet()) {
			     try {
			    	 QuantumDataTree qdt = entry.getValue();
			    	 if (qdt.descriptor == null || qdt.descriptor.contains(this.descriptor) == false) continue;
			    	 qdt.useSubtree = true;
			    	 results.add(qdt.getBoolean(command, mode));
			     }
			     catch (Throwable e) {}
			}
		}
		
		if (mode.equals("and")) {
			for (Boolean result: results) {
				if (result == false) return false;
			}
			return true;
		}
		else if (mode.equals("or")) {
			for (Boolean result: results) {
				if (result == true) return true;
			}
			return false;
		}
		else if (mode.equals("none")) {
			for (Boolean result: results) {
				if (result == true) return false;
			}
			return true;
		}
		return true;
	}
	
	/**
	 * An empty path returns this node, counted as one read. A trailing "//" is removed before
	 * splitting.
	 */
	public QuantumDataTree getQDT(String s) {
		if (Functions.isEmpty(s))  {
			this.access_count += 1;
			return this;
		}
		
		if (s.endsWith("//")) {
			s = Functions.substr(s, 0, -2);
		}
		
		ArrayList<String> arr = Functions.explode("//", s);
		if (arr == null) {
			this.access_count += 1;
			return null;
		}
		
		return this.getQDT(arr);
	}

	/**
	 * Consumes the list one segment per level, and every node passed counts one read. A segment
	 * with colons is split: its first part names the child and the rest is put in front of the
	 * remaining list, so "phone:x" walks child "phone" and then "x". A missing child ends the walk
	 * with null.
	 */
	public QuantumDataTree getQDT(ArrayList<String> pathArray) {
		if (this.tree == null) this.tree = new LinkedHashMap<String,QuantumDataTree>();
		this.access_count += 1;
		if (pathArray == null) return null;
		if (pathArray.size() == 0) return this;
		
		String path = (String) Functions.array_shift(pathArray);
		if (path.contains(":")) {
			ArrayList<String> pathTmp = Functions.explode(":", path);
			path = (String) Functions.array_shift(pathTmp);
			Functions.krSortArr(pathTmp);
			for (String tmp: pathTmp) {
				pathArray.add(0, tmp);
			}
		}
		
		if (this.tree.containsKey(path)) {
			QuantumDataTree tmpQDT = this.tree.get(path);
			
			return tmpQDT.getQDT(pathArray);
			
		}
		return null;
	}
	/*
	 * End Advanced QDT querying syntax
	 */
	
	public boolean applyToEntity(String key, String value) throws TelbeToException, ConnectionLostException {
		// Returns false only for an empty key, an id of -1, or an entity that cannot be found. Any
		// other case returns true, even when no property or method matches or the call throws, so
		// applyCommand then skips the object.
		if (Functions.isEmpty(key)) return false;
		
		if (this.entityid == -1) return false;
		
		if (this.entity == null && this.entityid > 0) this.entity = EntityCore.get(this.entityid);
		if (this.entity == null) return false;
		
		
		if (this.entity.hasProperty(key)) {

			try {
				Reflection.setValue(this.entity, key, value);
			}
			catch (Exception e) {}
			return true;
		}
		else if (this.entity.hasMethod(key)) {

			try {
				if (Functions.isEmpty(value)) {
					Reflection.invokeMethod(this.entity, key);
				}
				else {
					Reflection.invokeMethodWithString(this.entity, key, value);
				}
			}
			catch (Exception e) {}
			return true;
		}
		else {
			return true;
		}

	}
		
	/**
	 * True when the object has a matching property or method, even if setting or invoking it
	 * throws; false otherwise.
	 */
	public boolean applyToObject(String key, String value) {		
		
		if (Functions.isEmpty(key)) return false;
		if (this.object == null) return false;
		
		
		if (Reflection.property_exists(this.object, key)) {
			try {
				Reflection.setValue(this.object, key, value);
			}
			catch (Exception e) {}
			return true;
		}
		else if (Reflection.method_exists(this.object, key)) {
			try {
				if (Functions.isEmpty(value)) {
					Reflection.invokeMethod(this.object, key);
				}
				else {
					Reflection.invokeMethodWithString(this.object, key, value);
				}
			}
			catch (Exception e) {}
			return true;
		}
		return false;
	}

	
	public QuantumDataTree addNode(String value, String descriptor) throws TelbeToException {
		return addNode(value, descriptor, 0, 0, 0);
	}
	
	public QuantumDataTree addNode(String value, String descriptor, int importance) throws TelbeToException {
		
		return addNode(value, descriptor, importance, 0, 0);

	}
	
	/**
	 * Creates the state collection on first use.
	 */
	void addState(int status, int importance, int directHit) {
		if (sc == null) sc = new StateCollection();
		this.sc.addState(status, importance, directHit);
	}
	
	public State lastState(){
		if (sc == null) sc = new StateCollection();
		return sc.getLastState();
	}
	
	public void directHit(int hitStatus){
		this.sc.directHit(hitStatus);
	}
		
	/**
	 * Returns the existing child for a known key unchanged, descriptor included; otherwise creates
	 * one, links it, sets its descriptor and stores it. State is added only when importance is
	 * above 0 and status or direct hit is above 0, so addNode("System", d, 999, 1, 1) records
	 * state and addNode(v, d) records none.
	 */
	public QuantumDataTree addNode(String value, String descriptor, int importance, int initialStatus, int directHit) throws TelbeToException {
		if (this.tree == null) this.tree = new LinkedHashMap<String,QuantumDataTree>();
		if (value == null) value = "";
		QuantumDataTree newQDT;
		
		if (!this.tree.containsKey(value)) {
			
			newQDT = new QuantumDataTree(value, this);
			
			
			// On the root top is null, so its direct children take the root itself as top.
			if (Functions.is_null(this.top)) {
				newQDT.top = this;
			}
	
			newQDT.setDescriptor(descriptor);
			
			this.tree.put(value, newQDT);

		
			newQDT.indexMe();
			
			
			
		}
		else {
			newQDT = this.tree.get(value);
		}
		                   
		if (newQDT != null && (initialStatus > 0 || directHit > 0) && importance > 0) {
			newQDT.addState(initialStatus, importance, directHit);
		}
		return newQDT;
	}
	
	public void indexMe() throws TelbeToException {
	}
	
	public void refreshDescriptor() {
		setDescriptor(this.descriptor, false);
	}
	
	public void refreshDescriptor(boolean doParents) {
		setDescriptor(this.descriptor, doParents);
	}
	
	public void setDescriptor(String descriptor) {
		setDescriptor(descriptor, false);
	}
	
	/**
	 * Fills up to eight fields from the colon parts, each unescaped; "phone:smart:N95" sets
	 * entitytype phone, category smart and description N95. Fields beyond the given parts keep
	 * their old values, and parts past the eighth are ignored.
	 */
	public void setDescriptor(String descriptor, boolean doParents) {
		this.descriptor = descriptor;
		
		ArrayList<String> descriptorParts = Functions.explode(":", descriptor);
		int cnt = descriptorParts.size();
		if (cnt > 0) this.entitytype = TelbeTo.unescapeDescriptor(descriptorParts.get(0));
		if (cnt > 1) this.category = TelbeTo.unescapeDescriptor(descriptorParts.get(1));
		if (cnt > 2) this.description = TelbeTo.unescapeDescriptor(descriptorParts.get(2));
		if (cnt > 3) this.subclass = TelbeTo.unescapeDescriptor(descriptorParts.get(3));
		if (cnt > 4) this.majorrevision = TelbeTo.unescapeDescriptor(descriptorParts.get(4));
		if (cnt > 5) this.minorrevision = TelbeTo.unescapeDescriptor(descriptorParts.get(5));
		if (cnt > 6) this.connection = TelbeTo.unescapeDescriptor(descriptorParts.get(6));
		if (cnt > 7) this.build = TelbeTo.unescapeDescriptor(descriptorParts.get(7));
		
		
		// A descriptor without colons never updates the parent.
		if (cnt == 1) return;
		
		// When asked, a parent whose descriptor has no colon takes this descriptor minus its last
		// part: child "phone:smart:N95" turns parent "smart" into "phone:smart". The one-argument
		// overload stops the climb after that parent.
		if (
				doParents == true &&
				this.parent != null &&
				this.parent.descriptor.contains(":") == false
				) {
			Functions.array_pop(descriptorParts);
			this.parent.setDescriptor(Functions.implode(":", descriptorParts));
		}
	}
	
	/**
	 * Joins the segments with "//" before hashing.
	 */
	public static String makePathHash(ArrayList<String> paths) throws TelbeToException {
		if (paths == null) return "";
		return makePathHash(Functions.implode("//", paths));
	}
	
	/**
	 * "://" is shielded as "{cdbs}" before every ":" becomes "//", so "a:b" and "a//b" give the
	 * same MD5 hash while a "://" inside a value does not.
	 */
	public static String makePathHash(String path) throws TelbeToException {
		if (path == null) return "";
		path = Functions.str_replace("://", "{cdbs}", path);
		path = Functions.str_replace(":", "//", path);
		return Functions.md5(path);
	}
	
	
	
	/**
	 * Zero when there is no state collection.
	 */
	public int getImportance() {	
		if (this.sc != null) {
			return this.sc.getImportance();
		}
		else {
			return 0;
		}
	}
	
	/**
	 * Records a status-1 direct hit carrying the given importance.
	 */
	public void setImportance(int importance) {

		this.setStatus(1, importance, 1);

	}
	
	/**
	 * Raises the offset of every queued package first, for example from 2 to 7 for importance 5,
	 * then, unless importance is 0, the state, the collection and every descendant, whose own
	 * queues are adjusted as well.
	 */
	public void addImportance(int importance) {

		if (this.pkg != null) {
			for (int r = 0; r < this.pkg.size(); r++) {
				LinkedHashMap<String,Object> thisPkg = this.pkg.get(r);
				int thisOffset = Functions.parseInt(Functions.nn(thisPkg.get("importanceOffset")));
				thisPkg.put("importanceOffset", thisOffset + importance);
			}
		}
		
		if (importance == 0) return;
		this.sc.addImportance(importance);
		if (this.qdc != null) {
			this.qdc.addImportance(importance);
		}
		ArrayList<String> keys = Functions.array_keys_string(this.tree);
		for (String key: keys) {
			QuantumDataTree qdt = this.tree.get(key);
			if (qdt != null) qdt.addImportance(importance);
		}
	
	}
	
	/**
	 * Sets the read counter of this node, its collection and every descendant to cnt.
	 */
	void resetCount(int cnt) {
		this.access_count = cnt;
		if (this.qdc != null) this.qdc.resetCount(cnt);
		
		ArrayList<String> keys = Functions.array_keys_string(this.tree);
		for (String key: keys) {
			QuantumDataTree qdt = this.tree.get(key);
			if (qdt != null) qdt.resetCount(cnt);
		}
	}
	
	void resetCount() {
		resetCount(0);
	}

	
	/**
	 * Detaches the node: clears the index, drops entity and object, closes the collection only if
	 * it is unlocked but drops it either way, and closes children before dropping the tree. A
	 * locked child is left open but is no longer reachable from here.
	 */
	void close() {
		if (this.locked) return;
		index.clear();
		this.entity = null;
		this.object = null;
		
		if (this.qdc != null && !this.qdc.locked) {
			this.qdc.close();
		}
		this.qdc = null;
		this.isClosed = true;
		if (this.tree == null) return;
		
		ArrayList<String> keys = Functions.array_keys_string(this.tree);
		for (String key: keys) {
			QuantumDataTree qdt = this.tree.get(key);
			if (qdt != null) qdt.close();
		}
		this.tree = null;
		
	}
	
	/**
	 * Resolves the target node, merges the message state into it, applies the edits addressed to
	 * it, creates and edits the named child nodes, adds the datapoints to the target's collection
	 * and finally delivers any extra messages.
	 */
	public void deliverQDTMessage(QDTMessage msg) throws TelbeToException, ConnectionLostException {
		if (msg == null) return;
		
		//Get QDT with proper hierarchy
		QuantumDataTree destQDT = this.getQDTMessageTarget(msg);
		TelbeTo.checkPoint("Got QDT " + msg.path);
		if (destQDT == null) return;
		
		/* Inherent state */
		destQDT.infect(msg, false);
		
		/* Apply edits */
		LinkedHashMap<String,ArrayList<String>> edits = msg.getEdits();
		
		/* Apply commands (prop->, prop^val->, prop-->) to current element */
		ArrayList<String> meEdits = edits.get("");
		// Removing "" keeps the child loops below from seeing it.
		edits.remove("");	
		
		if (meEdits != null) {
			for (String command: meEdits) {
				if (Functions.isEmpty(command)) continue;
				destQDT.applyCommand(command);
			}
		}

		/* Add subnodes to readdress */
		ArrayList<String> nodes = Functions.array_keys_string(edits);
		if (nodes == null) return;
		
		for (String node: nodes) {
			if (node == null) continue;
			if (node.equals("")) continue;
			
			// A new child's descriptor extends the target's: with "phone:x" the edit node
			// "battery" gets "phone:x:battery". An existing child keeps its descriptor, and a
			// target without one falls back to this receiving node's value.
			String descriptor = destQDT.descriptor;
		
			if (Functions.isEmpty(descriptor)) descriptor = this.value;
			
			
			destQDT.addNode(node, descriptor + ":" + node);
			QuantumDataTree tmpQDT = destQDT.tree.get(node);
			tmpQDT.infect(msg, false);
		}
		

		/* Apply subnode edits */
		
		for (String node: nodes) {
			if (node == null) continue;
			ArrayList<String> payloadArray = edits.get(node);
			QuantumDataTree target = destQDT.tree.get(node);
			// Every child was created above, so a missing one aborts the delivery with an
			// exception.
			if (target == null) throw new TelbeToException("Horrible QDT fault with node " + node + " at path " + this.getPath(), null);
			
			for (String command: payloadArray) {
				target.applyCommand(command);
				
			}
		}
		
		/* Add datapoints */
		ArrayList<Datapoint> datapoints = msg.getDatapoints();
		for (Datapoint datapoint: datapoints) {
			if (datapoint == null) throw new TelbeToException("Horrible QDT fault with adding " + this.getPath(), null);
			// A node closed by preprune gets a fresh collection, as a new node has.
			if (destQDT.qdc == null) destQDT.qdc = new QuantumDataCollection("AUTO");
			destQDT.qdc.addDatapoint(datapoint);
		}
		
		/* Deliver messages */

		ArrayList<QDTMessage> extraMessages = msg.getExtraMessages();
		// Extra messages are resolved from this receiving node, not from the target.
		for (QDTMessage newMSG: extraMessages) {
			if (newMSG == null) continue;
			this.deliverQDTMessage(newMSG);
		}
	}
	
	/**
	 * Resolves a message path to a node, creating any missing nodes on the way. "://" is turned
	 * into "{cdbs}" before splitting on "//", and back in each segment, so a "://" inside a value
	 * survives as one segment.
	 * When the index has entries, the full path hash is tried first. After that the code drops
	 * trailing segments until some prefix hash is found, and walks only the unmatched tail from
	 * that node.
	 */
	public QuantumDataTree getQDTMessageTarget(QDTMessage msg) throws TelbeToException {
		if (msg == null) return null;
		String path = Functions.str_replace("://", "{cdbs}", msg.path);
		ArrayList<String> pathArr = Functions.explode("//", path);
		QuantumDataTree rootQDT = this;

		// With "a//b//c" not in the index, the loop tries "a//b" and then "a"; if "a" is found the
		// walk starts there with ["b", "c"].
		if (this.index.size() > 0) {
			String testHash = QuantumDataTree.makePathHash(path);
			if (this.index.containsKey(testHash)) {
				QuantumDataTree qdt = this.index.get(testHash);
				if (qdt != null) return qdt;
			}
		
			//Find the closest hash in the index to the path
			
			ArrayList<String> notMatched = new ArrayList<String>();
			while (pathArr.size() > 0) {
				Functions.array_unshift(notMatched, Functions.array_pop(pathArr));
				testHash = QuantumDataTree.makePathHash(pathArr);

				if (this.index.containsKey(testHash)) {
					rootQDT = this.index.get(testHash);
					pathArr = notMatched;
					break;
				}
			}
		}
		

		
		// An empty list here means no prefix matched, so the full path is walked from this node.
		if (pathArr.size() == 0) {
			pathArr = Functions.explode("//", path);
			rootQDT = this;
		}
		
		ArrayList<Object> nodes = new ArrayList<Object>();
	

		//Calculate path to follow and nodes/descriptors to add.
		for (String segment: pathArr) {
			

			
			// A colon segment yields one node per part with cumulative descriptors: "phone:x:y"
			// gives phone ("phone"), x ("phone:x") and y ("phone:x:y"). A "*" part ends the
			// expansion, and a bare "*" segment is skipped.
			if (segment.contains(":") == true) {
				ArrayList<String> descriptorParts = Functions.explode(":", segment);
				ArrayList<String> descCumulative = new ArrayList<String>();
				for (String descPart: descriptorParts) {
					descPart = Functions.str_replace("{cdbs}", "://", descPart);
					if (descPart.equals("*")) break;
					descCumulative.add(descPart);
					
					LinkedHashMap<String,String> nodeSpec = new LinkedHashMap<String,String>();
			
					nodeSpec.put("path", descPart);
					nodeSpec.put("descriptor", Functions.implode(":", descCumulative));
					nodes.add(nodeSpec);
				}

			}
			else {
				segment = Functions.str_replace("{cdbs}", "://", segment);
				if (segment == null || segment.equals("*")) continue;
				LinkedHashMap<String,String> nodeSpec = new LinkedHashMap<String,String>();
				nodeSpec.put("path", segment);
				nodeSpec.put("descriptor", segment);
				nodes.add(nodeSpec);
			}
			
		}
		

		//Add the nodes (fancy descriptor) to get the hierarchy straight
		QuantumDataTree qdt = rootQDT;
		// Every node before the last receives only status-1 state; the target itself is given the
		// full state afterwards by deliverQDTMessage.
		int i = 1;
		int nodeCnt = nodes.size();
		for (Object nodeObj: nodes) {
			@SuppressWarnings("unchecked")
			LinkedHashMap<String,String> node = (LinkedHashMap<String,String>) nodeObj;
			String descString = node.get("descriptor");
			String nodePath = node.get("path");
			qdt = qdt.addNode(nodePath, descString);
			
			
			if (i < nodeCnt) {
				qdt.infect(msg, true);
			}
			i++;
		}
		return qdt;
	}
	
	public void infect(QDTMessage msg) {
		infect(msg, false);
	}
	
	/**
	 * Merges the message state into this node. With treadLightly, only a message whose status is 1
	 * is added, through the two-argument addSC. A message without state changes nothing.
	 */
	public void infect(QDTMessage msg, boolean treadLightly) {
		if (msg == null) return;
		if (msg.sc == null) return;
		if (this.sc == null) this.sc = new StateCollection();

		if (treadLightly == false) {
			this.sc.addSC(msg.sc);
		}
		else {
			int status = msg.sc.getStatus();
			if (status == 1) this.sc.addSC(msg.sc, true);
		}
		
	}
	
	/**
	 * Zero once the node is closed.
	 */
	int treeCount() {
		if (this.tree == null) return 0;
		return this.tree.size();
	}
	
	int qdcCount() {
		if (this.qdc == null) return 0;
		return this.qdc.propSize();
	}
	
	void print(String comment) {
		print(comment, false);
	}
	
	/**
	 * Writes the packaged subtree to standard output, one line per node string.
	 */
	void print(String comment, boolean optimize) {
		ArrayList<String> pkg = this.packageMe(optimize);
		System.out.println(comment);
		
		System.out.println(Functions.implode("\n", pkg));
		System.out.println("\n\n\n");
	}
	
	/**
	 * Looking the node up through getQDT counts one read on every node along the path.
	 */
	void printSC(String path) {
		QuantumDataTree qdt = this.getQDT(path);
		System.out.println(qdt.sc);
	}
	
	
	/**
	 * Splits at the first "-->", "->" or "=", checked in that order because "-->" also contains
	 * "->". Without any of them the whole string is the key and the value is "". "brand-->k"
	 * appends k to brand (repeats allowed), and "metadata-->a^b" stores metadata a = b. Known
	 * field names are assigned directly; any other key goes to the entity and then the object.
	 */
	public void applyCommand(String key) throws TelbeToException, ConnectionLostException {
		if (key == null) return;
		
		boolean array = false;
		
		String value = "";
		if (key.contains("-->") == true) {
			ArrayList<String> tmp = Functions.explode("-->", key, 2);
			key = tmp.get(0).trim();			
			value = tmp.get(1).trim();			
			array = true;
			
		}
		else if (key.contains("->") == true) {
			ArrayList<String> tmp = Functions.explode("->", key, 2);
			key = tmp.get(0).trim();			
			value = tmp.get(1).trim();			
		}
		else if (key.contains("=") == true) {
			ArrayList<String> tmp = Functions.explode("=", key, 2);
			key = tmp.get(0).trim();			
			value = tmp.get(1).trim();			
		}
	
		/* Very quick apply */
		if (array == true) {
			if (key.equals("metadata") == true) {
				ArrayList<String> parts = Functions.explode("^", value);
				this.metadata.put(parts.get(0), parts.get(1).trim());
			}
			if (key.equals("brand") == true) {
				this.brand.add(value);
			}
		}
		if (key.equals("value") == true) {
			this.value = value;
			return;
		}
		if (key.equals("entitytype") == true) {
	
			this.entitytype = value;
			return;
		}
		if (key.equals("category") == true) {
			this.category = value;
			return;
		}
		if (key.equals("description") == true) {
			this.description = value;
			return;
		}
		if (key.equals("subclass") == true) {
			this.subclass = value;
			return;
		}
		if (key.equals("majorrevision") == true) {
			this.majorrevision = value;
			return;
		}
		if (key.equals("minorrevision") == true) {
			this.minorrevision = value;
			return;
		}
		if (key.equals("connection") == true) {
			this.connection = value;
			return;
		}
		if (key.equals("build") == true) {
			this.build = value;
		}
		// Only "1" and "0" change the flag; other values leave it as is.
		if (key.equals("useSubtree") == true) {
			if (value.equals("1") == true) {
				this.useSubtree = true;
			}
			else if (value.equals("0") == true) {
				this.useSubtree = false;
			}
		}
		// Descriptor changes also update a colon-free parent, as setDescriptor allows.
		if (key.equals("descriptor") == true) {

			this.setDescriptor(value, true);
			return;
		}
		
		// Text that cannot be parsed sets the id to 0, which no longer counts as "no entity" (-1).
		if (key.equals("entityid") == true) {
			try {
				this.entityid = Functions.parseInt(value);
			}
			catch (NumberFormatException nfe) {
				this.entityid = 0;
			}
			return;
		}
		
		if (!applyToEntity(key, value)) applyToObject(key, value);
	}
	
	/**
	 * Same parsing as applyCommand, but any field of this node can be set by reflection. The array
	 * form with "^" puts into a map field, replacing a non-map value with a new map; without "^"
	 * it appends to a list field once, so "brand-->k" twice adds k once. A plain form sets the
	 * field only for a non-empty value. Other names go to the entity, then the object.
	 */
	@SuppressWarnings("unchecked")
	public void applyCommandWithReflection(String key) throws TelbeToException, ConnectionLostException {
		
		boolean array = false;
		
		String value = "";
		if (key.contains("-->") == true) {
			ArrayList<String> tmp = Functions.explode("-->", key, 2);
			key = tmp.get(0).trim();			
			value = tmp.get(1).trim();			
			array = true;
			
		}
		else if (key.contains("->") == true) {
			ArrayList<String> tmp = Functions.explode("->", key, 2);
			key = tmp.get(0).trim();			
			value = tmp.get(1).trim();			
		}
		else if (key.contains("=") == true) {
			ArrayList<String> tmp = Functions.explode("=", key, 2);
			key = tmp.get(0).trim();			
			value = tmp.get(1).trim();			
		}
		
		
		if (Reflection.property_exists(this, key)) {		
			if (array == true) {
				Object tmpValue;
				try {
					tmpValue = Reflection.getProperty(this, key);
				}
				catch (Throwable e) {
	
					return;
				}
				
				if (value.contains("^")) {
	
					if ((tmpValue instanceof LinkedHashMap) == false) {
						try {
							tmpValue = new LinkedHashMap<Object,Object>();
							Reflection.setValue(this, key, tmpValue);
						}
						catch (Throwable e) {

							return;
						}
					}
					LinkedHashMap<String,Object> tmpHM = (LinkedHashMap<String,Object>) tmpValue;
					ArrayList<String> tmp = Functions.explode("^", value);
					tmpHM.put(tmp.get(0).trim(), tmp.get(1).trim());
				}
				else {
	
					if ((tmpValue instanceof ArrayList) == false) {
						try {
							tmpValue = new ArrayList<Object>();
							Reflection.setValue(this, key, tmpValue);
						}
						catch (Throwable e) {

							return;
						}
						
					}
					
					
					ArrayList<String> tmpArr = (ArrayList<String>) tmpValue;
					if (tmpArr.contains(value) == false) tmpArr.add(value);
				}
				
			}
			else if (!Functions.isEmpty(value)) {
				Reflection.setValue(this, key, value);
			}
		}
		else {
			if (!applyToEntity(key, value)) applyToObject(key, value);
		}
	}
	
	void addMetadata(String key, Object value) {
		addMetadata(key, value, false);
	}

	/**
	 * With filtering, the pair is stored only when there is a parent and no ancestor already holds
	 * an equal value; on the root nothing is stored.
	 */
	void addMetadata(String key, Object value, boolean filterByParent) {
		if (!filterByParent) {
			this.metadata.put(key, value);
		}
		else {
			if (this.parent != null && !this.parent.hasMetadata(key, value)) this.metadata.put(key, value);
		}
	}
	
	/**
	 * The nearest node holding the key decides, so a parent with a=1 hides a grandparent with a=2
	 * and hasMetadata("a", 2) is false.
	 */
	boolean hasMetadata(String key, Object value) {
		if (this.metadata.containsKey(key)) {
			return this.metadata.get(key).equals(value);
		}
		else if (this.parent != null){
			return this.parent.hasMetadata(key, value);
		}
		else {
			return false;
		}
		
	}
	
	void setObject(Object object) {
		this.object = object;
	}
	
	Object getObject() {
		return this.object;
	}
}
