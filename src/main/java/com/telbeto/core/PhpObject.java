/*
 * Holds a class name with its properties and turns them into a real instance through
 * `Reflection.wakeUp`. Before that, `getRealObject` walks the property values and, through
 * `process`, replaces nested `PhpObject`s with their instances. Lists and maps inside the values
 * are rewritten in place, recursing to any depth.
 */
package com.telbeto.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PhpObject
{
    public String name;
    public Map<String, Object> attributes = new LinkedHashMap<String, Object>();

    public PhpObject()
    {

    }

    public PhpObject(String name, Map<String, Object> attributes)
    {
        this.name = name;
        this.attributes = attributes;
    }

    /**
     * Example: name "Foo" with {a=1} prints `"Foo" : {a=1}`.
     */
    @Override
    public String toString()
    {
        return "\"" + name + "\" : " + attributes.toString();
    }

    /**
     * True for `PhpObject`, `LinkedHashMap` and `ArrayList` values, subclasses included.
     */
    public boolean needsProcessing(Object obj)
    {
        if (obj instanceof PhpObject)
        {
            return true;
        }

        if (obj instanceof LinkedHashMap)
        {
            return true;
        }

        if (obj instanceof ArrayList)
        {
            return true;
        }

        return false;
    }

    public Object process(Object value)
    {
        // Resolve proxy values to their real objects
        if (value instanceof PhpObject)
        {
            PhpObject tmpPHP = (PhpObject) value;
            value = tmpPHP.getRealObject();
        }
        else if (value instanceof ArrayList)
        {
            ArrayList tmpArr = (ArrayList)value;

            // Elements are replaced by index in the same list, so the list passed in is changed
            // and returned.
            for (int i = 0; i < tmpArr.size(); i++)
            {
                Object tmpObj = tmpArr.get(i);

                if (needsProcessing(tmpObj))
                {
                    tmpObj = process(tmpObj);
                    tmpArr.set(i, tmpObj);
                }
            }

            return value;
        }
        else if (value instanceof LinkedHashMap)
        {
            LinkedHashMap<String, Object> lhm = (LinkedHashMap)value;

            for (Map.Entry<String, Object> entry : lhm.entrySet())
            {
                String key = entry.getKey();
                Object tmpObj = entry.getValue();

                if (needsProcessing(tmpObj))
                {
                    tmpObj = process(tmpObj);
                    // Putting to an existing key of a `LinkedHashMap` is not a structural change,
                    // so the loop over `entrySet` goes on.
                    lhm.put(key, tmpObj);
                }
            }

            return value;
        }

        return value;
    }

    /**
     * Resolves nested values first and stores them back in `attributes`, so `wakeUp` receives real
     * instances, lists and maps.
     */
    public Object getRealObject()
    {
        for (Map.Entry<String, Object> entry : this.attributes.entrySet())
        {
            String key = entry.getKey();
            Object value = entry.getValue();

            if (needsProcessing(value) == true)
            {
                Object newObj = process(value);
                attributes.put(key, newObj);
            }
        }

        return Reflection.wakeUp(name, attributes);
    }
}
