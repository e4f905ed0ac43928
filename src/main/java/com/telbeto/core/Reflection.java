/*
 * Provides reflection helpers that the rest of the package calls by class name or by object. They
 * check whether methods and fields exist, read and write fields, invoke methods, list an object's
 * fields as a map, and rebuild an object from a map of values. A class name without a dot is
 * resolved inside this package through cn, using the package name captured when the class loads.
 * Instance field lookups go through getField(Class, String), and static writes go through
 * getStaticField. Before setting a field, the writers convert the value to the field's numeric,
 * boolean, String or ArrayList type, chosen by type name. Most methods report failure as false or
 * null instead of throwing, and some also log through TelbeTo.checkPoint.
 */
package com.telbeto.core;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Reflection
{
    /**
     * Set once by the static block below and read by cn. Every lookup that is given a name without
     * a dot depends on it.
     */
    static String packageName;
    static { 
        // A throwaway instance is built only to reach the package through getClass; nothing keeps
        // it.
        Reflection ref = new Reflection();
        packageName = ref.getClass().getPackage().getName();
    }
    
    /**
     * Adds this package to a short name, so "Foo" becomes "com.telbeto.core.Foo". A name that
     * already starts with the package is returned unchanged, and null returns null. Callers
     * normally call this only for names without a dot.
     */
    static String cn(String className) {
        if (className == null) {return null;}
        if (className.startsWith(packageName)) {return className; }
        return packageName + "." + className;
    }
    
    /**
     * Returns true if the class has a method with this name and any parameter list. Overloads are
     * not told apart, and any failure to load the class yields false.
     */
    static boolean function_exists(String className, String function) {
        if (Functions.isEmpty(className)) {return false;}
        if (Functions.isEmpty(function)) {return false;}
        
        Method[] methodList;
        try {
            // A name such as "Foo" becomes "com.telbeto.core.Foo". A dotted name is loaded exactly
            // as given.
            if (className.contains(".") == false) 
                className = cn(className);
            Class<?> c = Class.forName(className);
            if (c == null) {return false;}
            
            // The declared methods cover every access level but only this class. The later
            // getMethods pass adds public methods inherited from supertypes, so "toString" is
            // found through Object even when the class does not declare it.
            methodList = c.getDeclaredMethods();
            if (methodList == null) {return false;}
            for (Method m : methodList) {
                if (m == null) {continue;}
                String mName = m.getName();
                if (mName == null) {continue;}
                if (mName.equals(function)) return true;
            }
            
            // try the public methods
            methodList = c.getMethods();
            if (methodList == null) {return false;}
            for (Method m : methodList) {
                if (m == null) {continue;}
                final String mName = m.getName();
                if (mName.equals(function)) return true;
            }
        }
        catch (Throwable e) { }
        return false;
    }
    
    /**
     * Uses the object's runtime class. For a class in a package that name already contains a dot,
     * so it is loaded as is instead of being prefixed.
     */
    static boolean function_exists(Object obj, String function) {
        if (Functions.isEmpty(function)) {return false;}
        if (obj == null) {return false;}
        
        try {
            Class<?> cls = obj.getClass();
            if (cls == null) {return false;}
            String className = cls.getName();
            return function_exists(className,function);
        }
        catch (Throwable e) { }
        return false;
    }
    
    /**
     * True only when getField finds the name and the field is not static. Enums always give false.
     * A field that exists but is static also gives false, unlike property_exists.
     */
    static boolean property_serializable(Object obj, String property) {
        if (obj == null) {return false;}
        if (Functions.isEmpty(property)) {return false;}
        
        try {
            Class<?> c = obj.getClass();
            if (c == null) {return false;}
            
            if (c.isEnum()) return false;
            
            Field f = getField(c,property);
            if (f == null) {return false;}
            
            // If setAccessible throws, the catch below turns the call into false.
            f.setAccessible(true);
            
            // statics cannot be edited through serialization
            if (isStatic(f) == false) return true;
            else return false;
        }
        catch (Throwable e) { }
        return false;
    }
 
    /**
     * Same test as the object overload, but it loads the class by name first. A short name is
     * resolved in this package.
     */
    static boolean property_serializable(String className, String property) {
        if (Functions.isEmpty(className)) {return false;}
        if (Functions.isEmpty(property)) {return false;}
        
        try {
            
            if (className.contains(".") == false) 
                className = cn(className);
            
            Class<?> c = Class.forName(className);
            if (c == null) {return false;}
            
            if (c.isEnum()) return false;
            
            Field f = getField(c,property);
            if (f == null) {return false;}
            
            f.setAccessible(true);
            
            // statics cannot be edited through serialization
            if (isStatic(f) == false) return true;
            else return false;
        }
        catch (Throwable e) { }
        return false;
    }
    
    /**
     * Each modifier helper below reads the member's modifier bits. For a null member it throws the
     * matching NoSuch exception instead of returning false, so callers must check for null first
     * or catch the exception.
     */
    static boolean isPublic(Method method) throws NoSuchMethodException  {
        if (method == null) throw new NoSuchMethodException("Modifier requested for null method");
        return Modifier.isPublic(method.getModifiers());
    }
    
    static boolean isPublic(Field field) throws NoSuchFieldException {
        if (field == null) throw new NoSuchFieldException("Modifier requested for null field");
        return Modifier.isPublic(field.getModifiers());
    }
    
    static boolean isProtected(Method method) throws NoSuchMethodException {
        if (method == null) throw new NoSuchMethodException("Modifier requested for null method");
        return Modifier.isProtected(method.getModifiers());
    }
    
    static boolean isProtected(Field field) throws NoSuchFieldException {
        if (field == null) throw new NoSuchFieldException("Modifier requested for null field");
        return Modifier.isProtected(field.getModifiers());
    }
    
    static boolean isPrivate(Method method) throws NoSuchMethodException  {
        if (method == null) throw new NoSuchMethodException("Modifier requested for null method");
        return Modifier.isPrivate(method.getModifiers());
    }
    
    static boolean isPrivate(Field field) throws NoSuchFieldException {
        if (field == null) throw new NoSuchFieldException("Modifier requested for null field");
        return Modifier.isPrivate(field.getModifiers());
    }
    
    static boolean isStatic(Method method) throws NoSuchMethodException  {
        if (method == null) throw new NoSuchMethodException("Modifier requested for null method");
        return Modifier.isStatic(method.getModifiers());
    }
    
    static boolean isStatic(Field field) throws NoSuchFieldException {
        if (field == null) throw new NoSuchFieldException("Modifier requested for null field");
        return Modifier.isStatic(field.getModifiers());
    }
    
    /**
     * Unlike property_serializable, a static field counts as existing here. A class that cannot be
     * loaded gives false.
     */
    static boolean property_exists(String className, String property) {
        if (Functions.isEmpty(className)) {return false;}
        if (Functions.isEmpty(property)) {return false;}
        
        try {
            if (className.contains(".") == false) 
                className = cn(className);
            Class<?> c = Class.forName(className);
            
            if (c == null) {return false;}
            if (c.isEnum()) return false;
            
            Field f = getField(c,property);
            if (f != null) return true; 
        }
        catch (Throwable e) { }
        return false;
    }
    
    /**
     * Checks the object's runtime class, so fields declared by a subclass are visible. Private
     * fields inherited from a superclass are not, because getField only looks at public fields and
     * this class's own declared fields.
     */
    static boolean property_exists(Object obj, String property) {
        if (obj == null) {return false;}
        if (Functions.isEmpty(property)) {return false;}
        
        try {
            Class<?> c = obj.getClass();
            if (c == null) {return false;}
            
            if (c.isEnum()) return false;
            
            Field f = getField(c,property);
            if (f != null) return true; 
        }
        catch (Throwable e) { }
        return false;
    }
    
    /**
     * The prefixing here is also done inside function_exists, so it has no further effect. Both
     * routes reach the same two-pass method search.
     */
    static boolean method_exists(String className, String methodName) {
        if (Functions.isEmpty(methodName)) {return false;}
        if (Functions.isEmpty(className)) {return false;}
        if (className.contains(".") == false) 
            className = cn(className);
        return function_exists(className, methodName);
    }
    
    static boolean method_exists(Object obj, String methodName) {
        if (obj == null) {return false;}
        if (Functions.isEmpty(methodName)) {return false;}
        return function_exists(obj, methodName);
    }
    
    /**
     * A class that fails to load is logged and gives null, so callers cannot tell a missing class
     * from a missing field.
     */
    static Field getField(String className, String key) throws TelbeToException {
        if (Functions.isEmpty(key)) {return null;}
        if (Functions.isEmpty(className)) {return null;}
        if (className.contains(".") == false) 
            className = cn(className);
        
        Class<?> c;
        try {
            c = Class.forName(className);
            if (c == null) {return null;}
        }
        catch (Throwable e) {
            TelbeTo.checkPoint(e.toString());
            return null;
        }
        return getField(c,key);
    }
    
    static Field getField(Object o, String key) throws TelbeToException {
        if (o == null) {return null;}
        if (Functions.isEmpty(key)) {return null;}
        Class<?> c = o.getClass();
        return getField(c,key);
    }
    
    /**
     * The lookup order is the reverse of getField. Take class B extends A, where A has a public
     * static count and B has a private static count. Here B.count is returned, while getField
     * returns A.count.
     */
    static Field getStaticField(Class<?> c, String key) throws TelbeToException {
        if (c == null) {return null;}
        if (Functions.isEmpty(key)) {return null;}
        try {
            // Specific - only the field declared by the class specified, by name
            return c.getDeclaredField(key);
        }
        catch (NoSuchFieldException e2) { 
            // A missing declared field is only logged, and control falls through to the public
            // lookup below.
            TelbeTo.checkPoint("Get Field 2" + key + " " + c.toString() + " " + e2.toString());
        }
        catch (SecurityException e2) {
            // A security refusal on the declared lookup ends the search without trying the public
            // one.
            TelbeTo.checkPoint(e2.toString());
            return null;
        }
        
        try {
            // now try the public one, which includes those inherited from supers
            return c.getField(key);
        }
        catch (NoSuchFieldException e2) { 
        }
        catch (SecurityException e2) {
        }
        return null;
    }
    
    /**
     * Tries public fields first, including those inherited through superclasses and interfaces. It
     * then tries fields declared by this class itself, of any access. Private fields of
     * superclasses are never found. Every miss returns null instead of throwing.
     */
    static Field getField(Class<?> c, String key) throws TelbeToException {
        if (Functions.isEmpty(key)) {return null;}
        if (c == null) {return null;}
        
        // If the field is public, then we'll use it, cause that's the default
        try {
            return c.getField(key);
            
        }
        // use the declared one, which may be private
        catch (NoSuchFieldException e1) {
            try {
                // Specific - only the field declared by the class specified, by name
                return c.getDeclaredField(key);
            }
            catch (NoSuchFieldException e2) { 
                TelbeTo.checkPoint("Get Field 2" + key + " " + c.toString() + " " + e2.toString());
            }
            catch (SecurityException e2) {
                // Both failure paths fall through to the final null.
                TelbeTo.checkPoint(e2.toString());
            }
        } // catch NoSuch
        catch (SecurityException e1) { 
        }
        return null;
    }
    
    /**
     * Sets each field named by a key from the map's value, converting it to the field's type. Keys
     * without a matching field are skipped. A failure on one field is logged and does not stop the
     * others, so true means the loop finished, not that every field was set. Null or empty input
     * and any error escaping the loop return false.
     */
    static boolean fill(Object obj, Map<String,Object> data) {
        if (obj == null) {return false;}
        if (data == null) {return false;}
        if (data.size() == 0) {return false;}
        
        try {
        for (Map.Entry<String,Object> entry : data.entrySet()) {
            String key = entry.getKey();
            if (key == null) {continue;}
            Object value = entry.getValue();
           
            // Any string spelled NULL in any case, such as "null" or "Null", is treated as a real
            // null.
            if ((value!=null)&&(value.toString().toUpperCase().equals("NULL")))
                value = null;
            
            // A wrapped PhpObject is replaced by the object it holds before the type conversion
            // runs.
            if (value instanceof PhpObject) {
                PhpObject phpTmp = (PhpObject)value;
                value = phpTmp.getRealObject();
            }
            
            Field f = null;
            
            try {
                f = getField(obj,key);
            }
            catch (Throwable e) {
                TelbeTo.checkPoint("Error getting field " + key + " from " + obj.toString());
                TelbeTo.checkPoint(e.toString());
            }
            
            if (f == null) {continue;}
            
            String typeName = "";
            try {
                f.setAccessible(true);
                Class<?> varType = f.getType();
                typeName = varType.getName();
                if (typeName == null) {continue;}
                
                // Only reference types have a dot in their type name, so a null value clears an
                // Integer or String field but leaves an int or boolean field at its current value.
                if (value == null) {
                    if (typeName.contains(".")) {
                        f.set(obj,null);
                    }
                    continue;
                }
                
                // Conversion goes through toString. For example, the string "42" becomes Integer
                // 42, which f.set unboxes into an int field. A value like "abc" throws
                // NumberFormatException, which is logged by the catch below, and the field is
                // skipped.
                if ((typeName.equals("java.lang.Integer")) || (typeName.equals("int"))) {
                    value = Integer.valueOf(value.toString());
                }

                else if ((typeName.equals("java.lang.Long")) || (typeName.equals("long"))) {
                    value = Long.valueOf(value.toString());
                }

                else if ((typeName.equals("java.lang.Boolean")) || (typeName.equals("boolean"))) {
                    value = Functions.to_boolean(value.toString());
                }

                else if ((typeName.equals("java.lang.Double")) || (typeName.equals("double"))) {
                    value = Double.parseDouble(value.toString());
                }
                else if ((typeName.equals("java.lang.Float")) || (typeName.equals("float"))) {
                    value = Float.parseFloat(value.toString());
                }

                // a map becomes its list of values, a single string a one-element list
                else if ((typeName.equals("java.util.ArrayList"))) {
                    // For example, a map {a=1, b=2} becomes the list [1, 2] through array_values.
                    // The map is cast without checking its key type.
                    if (value instanceof LinkedHashMap) {
                        LinkedHashMap<String,Object> valueMap = (LinkedHashMap<String,Object>)value;
                        value = Functions.array_values(valueMap);
                    }
                    else if (value instanceof String) {
                        String valueStr = (String) value;
                        ArrayList<String> valueArr = new ArrayList<String>();
                        valueArr.add(valueStr);
                        value = valueArr;
                    }
                }
                else if (typeName.equals("java.lang.String")) {
                    value = value.toString();
                }
                
                // Types with no branch above are assigned as they are. A mismatch makes set throw
                // IllegalArgumentException, which is logged like any other field error.
                f.set(obj,value);
            } catch (Throwable e) {
                TelbeTo.checkPoint("Reflection fill error " + typeName + " " + e.getMessage() 
                        + " on value " + value + " for field " + f.toString() );
            }
        }
        } 
        catch (Exception e) {
            try {
            TelbeTo.checkPoint("Reflection fill error " + e.getMessage() + " for object " + obj.toString() 
                    + " with data " + data.toString());
            } catch (Exception x) {}
            return false;
        }
        return true;
    }
    
    /**
     * The named field must be static and hold a ThreadLocal. Only the calling thread's copy is
     * replaced. The class name always goes through cn, whether or not it contains a dot. A missing
     * field or a null holder throws inside the try and gives false.
     */
    static boolean setThreadedLocal(String classname, String field, Object value) {
        if (Functions.isEmpty(classname)) {return false;}
        if (Functions.isEmpty(field)) {return false;}
        try {
            Class<?> c = Class.forName(cn(classname));
            if (c == null) {return false;}
            if (c.isEnum()) return false;
            
            Field f = getField(c,field);
            f.setAccessible(true);
            // A null receiver reads the static value. This works only because the field is static.
            ThreadLocal<Object> holder = (ThreadLocal<Object>)f.get(null);
            holder.set(value);
            
        }
        catch (Exception e) {return false;}
        
        return true;
    }
    
    /**
     * Writes a static field only. A field that exists but is not static returns false. The
     * conversions match fill, but there is no "NULL" handling, no PhpObject unwrapping and no
     * string-to-list case.
     */
    static boolean setStaticValue(String classname, String field, Object value) {
        if (Functions.isEmpty(classname)) {return false;}
        if (Functions.isEmpty(field)) {return false;}
        if (classname.contains(".") == false) classname = cn(classname);
        
        try {
            Class<?> c = Class.forName(classname);
            if (c == null) {return false;}
            if (c.isEnum()) return false;
            
            Field f = getStaticField(c,field);
            if (f == null) {return false;}
            // getStaticField can return an instance field of the same name, so this check is what
            // keeps the write static-only.
            if (isStatic(f) == false) return false;
            
            Class<?> varType = f.getType();
            String typeName = varType.getName();
            // A null value for a numeric or boolean field fails at toString. The catch turns that
            // into false.
            if ((typeName.equals("java.lang.Integer")) || (typeName.equals("int"))) {
                value = Integer.valueOf(value.toString());
            }
            
            else if ((typeName.equals("java.lang.Long")) || (typeName.equals("long"))) {
                value = Long.valueOf(value.toString());
            }
            
            else if ((typeName.equals("java.lang.Boolean")) || (typeName.equals("boolean"))) {
                value = Functions.to_boolean(value.toString());
            }
            
            else if ((typeName.equals("java.lang.Double")) || (typeName.equals("double"))) {
                value = Double.parseDouble(value.toString());
            }
            else if ((typeName.equals("java.lang.Float")) || (typeName.equals("float"))) 
                value = Float.parseFloat(value.toString());
            
            // a map becomes its list of values
            else if ((typeName.equals("java.util.ArrayList"))) {
                if (value instanceof LinkedHashMap) {
                    LinkedHashMap<String,Object> valueMap = (LinkedHashMap<String,Object>)value;
                    value = Functions.array_values(valueMap);
                }
            }
            
            f.setAccessible(true);
            // Passing null as the receiver is allowed here because the field was checked to be
            // static above.
            f.set(null, value);
            return true;
        }
        catch (Throwable e) {
            return false;
        }
    }
    
    /**
     * Writes a field on the given object, using the same lookup as getField and the same type
     * conversions as setStaticValue. Any conversion or access error gives false, with nothing
     * logged.
     */
    static boolean setValue(Object o, String field, Object value) {
        if (o == null) {return false;}
        if (Functions.isEmpty(field)) {return false;}
        try {
            Class<?> c = o.getClass();
            if (c == null) {return false;}
            if (c.isEnum()) return false;
            
            Field f = getField(c,field);
            if (f == null) {return false;}
            
            Class<?> varType = f.getType();
            String typeName = varType.getName();
            if ((typeName.equals("java.lang.Integer")) || (typeName.equals("int"))) {
                value = Integer.valueOf(value.toString());
            }
            
            else if ((typeName.equals("java.lang.Long")) || (typeName.equals("long"))) {
                value = Long.valueOf(value.toString());
            }
            
            else if ((typeName.equals("java.lang.Boolean")) || (typeName.equals("boolean"))) {
                value = Functions.to_boolean(value.toString());
            }
            
            else if ((typeName.equals("java.lang.Double")) || (typeName.equals("double"))) {
                value = Double.parseDouble(value.toString());
            }
            else if ((typeName.equals("java.lang.Float")) || (typeName.equals("float"))) {
                value = Float.parseFloat(value.toString());
            }
            
            // a map becomes its list of values
            else if ((typeName.equals("java.util.ArrayList"))) {
                if (value instanceof LinkedHashMap) {
                    LinkedHashMap<String,Object> valueMap = (LinkedHashMap<String,Object>)value;
                    value = Functions.array_values(valueMap);
                }
            }
            
            f.setAccessible(true);
            f.set(o,value);
            return true;
            
        } catch (Throwable e) { 
            return false; 
        }
    }
    
    /**
     * The object's runtime class becomes the parameter type. getDeclaredMethod needs an exact
     * match, so a method declared to take a supertype is not found this way.
     */
    static Object invokeStaticMethodWithObject(String classname, String methodName, Object object) throws TelbeToException {
        if (Functions.isEmpty(classname)) {return false;}
        if (Functions.isEmpty(methodName)) {return false;}
        if (object == null) {return null;}
        return invokeStaticMethodWithObject(classname, methodName, 
                object.getClass().getName(),object);
    }
    
    /**
     * Use this overload to name the declared parameter type. For example, pass "java.util.List"
     * when the object is an ArrayList but the method takes a List. Only methods declared by the
     * class itself are searched, not inherited ones.
     */
    static Object invokeStaticMethodWithObject(String classname, String methodName, String objectClass, Object object) throws TelbeToException {
        if (Functions.isEmpty(classname)) {return false;}
        if (Functions.isEmpty(methodName)) {return false;}
        if (Functions.isEmpty(objectClass)) {return false;}
        try {
            Class<?> c = Class.forName(cn(classname));
            if (c == null) {return null;}
            Class[] classList = new Class[1];
            // fully qualified names stay as they are
            if (objectClass.contains(".") == false) objectClass = cn(objectClass);
            classList[0] = Class.forName(objectClass);
            
            Method m = c.getDeclaredMethod(methodName,classList);
            if (m == null) {return false;}
            
            Object[] arglist = new Object[1];
            arglist[0] = object;
            
            // A null receiver makes this a static call. Errors thrown by the method itself arrive
            // wrapped, are logged below, and give null.
            return m.invoke(null,arglist);
        }
        catch (Throwable e) {
            TelbeTo.checkPoint(e.getMessage());
            TelbeTo.checkPoint("Failed to invoke static method with object " +
                    classname + " " + methodName );
        } // don't let anything stop it
        return null;
    }
    
    /**
     * Calls a public no-argument method, which may be inherited. A failure gives null, the same
     * result as a method that returns null or is void.
     */
    static Object invokeMethod(Object o, String methodName) {
        if (Functions.isEmpty(methodName)) {return null;}
        if (o == null) {return null;}
        try {
            Class<?> c = o.getClass();
            if (c == null) {return null;}
            
            Method m = c.getMethod(methodName);
            return m.invoke(o);
            
        }
        catch (Throwable e) { }
        return null;
    }
    
    static Object invokeMethodWithString(Object o, String methodName, String value) {
        if (o == null) {return null;}
        if (Functions.isEmpty(methodName)) {return null;}
        try {
            Class<?> c = o.getClass();
            if (c == null) {return null;}
            
            // Only a public method whose single parameter is exactly String matches. A method
            // taking Object or CharSequence is not found.
            Method m = c.getMethod(methodName, String.class);
            Object[] arglist = new Object[1];
            arglist[0] = value;
            
            return m.invoke(o,arglist);
        } 
        catch (Throwable e) { }
        return null;
    }

    /**
     * Reads through getField, so primitive values come back boxed, for example an int field as
     * Integer. Lookup or access failures give null, the same as a field that holds null.
     */
    static Object getProperty(Object o, String field) {
        if (o == null) {return null;}
        if (Functions.isEmpty(field)) {return null;}
        try {
            Class<?> c = o.getClass();
            Field f = getField(c,field);
            if (f == null) {return null;}
            f.setAccessible(true);
            
            return f.get(o);
            
        } catch (Throwable e) { }
        return null;
    }
    
    // Public fields first, then any declared ones not already listed
    static ArrayList<Field> getFields(Class<?> cls) {
        // A public field declared by the class itself shows up in both lists. The contains check
        // uses Field.equals, which compares declaring class, name and type, so each field is kept
        // once and stays in its first place.
        if (cls == null) return new ArrayList<Field>();
        ArrayList<Field> output = new ArrayList<Field>();
        try {
            Field[] fieldlist = cls.getFields();
            output.addAll(Arrays.asList(fieldlist));
            
            fieldlist = cls.getDeclaredFields();
            for (int i = 0; i < fieldlist.length; i++) {
                Field fld = fieldlist[i];
                if (fld == null) continue;
                if (output.contains(fld) == false) output.add(fld);
            }
            
            return output;
        }
        catch (Throwable e) {}
        return output;
    }
    
    /**
     * Maps each non-static field to its current value, in the order getFields gives. For example,
     * public int a = 1 and private String b = "x" give {a=1, b=x}. Null input gives an empty map,
     * but an error while reading gives null.
     */
    static LinkedHashMap<String,Object> get_object_vars(Object o) {
        if (o == null) return new LinkedHashMap<String,Object>();
        LinkedHashMap<String,Object> output = new LinkedHashMap<String,Object>();
        
        try {
            Class<?> cls = o.getClass();
            
            ArrayList<Field> fieldlist = getFields(cls);
            for (int i = 0; i < fieldlist.size(); i++) {
                Field fld = fieldlist.get(i);
                if (fld == null) continue;
                // Enum constants are static, so this check and the static check below both exclude
                // them.
                if (fld.isEnumConstant()) continue;
                if (isStatic(fld)) continue;
                fld.setAccessible(true);
                String key = fld.getName();
                Object value = fld.get(o);
                // If a superclass and a subclass both have a public field with the same name, the
                // later put overwrites the value but keeps the key's first position.
                output.put(key, value);
            }
            
            return output;
        }
        catch (Throwable e) { }        
        return null;
    }
    
    /**
     * The class's own public static wakeUp(Map) is preferred. When there is none or it cannot be
     * accessed, the class is instead created empty and filled from the data.
     */
    static Object wakeUp(String className, Map<String,Object> data) {
        if (Functions.isEmpty(className)) {return null;}
        if (className == null) {return null;}
        
        Class<?> c;
        try {
            c = Class.forName(cn(className));
            if (c == null) return null;
        }
        // class name was not really a class
        catch (Throwable e) { return null; }
        
        try {
            // Only a public method is found by getMethod, and it is invoked with a null receiver,
            // which works for a static method.
            Method m = c.getMethod("wakeUp", Map.class);

            Object[] arglist = new Object[1];
            arglist[0] = data;

            return m.invoke(null, arglist);
        }
        catch (java.lang.NoSuchMethodException e) {
            // A missing or inaccessible wakeUp falls back to building the object directly. An
            // exception thrown by wakeUp itself does not fall back; it gives null.
            return wakeUpNaked(c,data);
        }
        catch (IllegalAccessException e) {
            return wakeUpNaked(c, data);
        }
        catch (InvocationTargetException e) {
            // the class's own wakeUp threw
            return null;
        }
    }
    
    /**
     * Needs an accessible no-argument constructor. A class that cannot be loaded or instantiated
     * gives null.
     */
    static Object newObject(String className) {
        if (Functions.isEmpty(className)) {return null;}
        
        Class<?> c;
        try {
            c = Class.forName(cn(className));
        }
        catch (Throwable e) {
            return null;
        }
        try {
            return c.newInstance();
        }
        catch (Throwable e) { }        
        return null;
    }

    /**
     * Builds the object with its no-argument constructor and fills it from the data. It then calls
     * an optional public no-argument __wakeup method, so that method sees the filled fields. A
     * missing or failing __wakeup is ignored, and the object is still returned.
     */
    private static Object wakeUpNaked(Class<?> c, Map<String, Object> data) {
        if (c == null) return null;
        
        Object returnObject;
        try {
            returnObject = c.newInstance();
        }
        catch (Throwable e) { return null; }
                
        if (data != null) {
            // fill's result is not checked. Fields that failed to convert keep their constructor
            // values.
            if (data.size() > 0) fill(returnObject,data);
        }
        
        try {
            Method m = c.getMethod("__wakeup");
            Object[] arglist = new Object[0];
            m.invoke(returnObject, arglist);
        }
        catch (Exception e) { }
        return returnObject;
    }
    
}
