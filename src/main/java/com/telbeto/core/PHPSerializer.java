package com.telbeto.core;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class PHPSerializer
{
    private ArrayList<Integer> arlHashes;
    // Shared, so the static serialize sees what a caller set
    private static boolean bolXMLSafe;

    public void setXMLSafe(boolean bolXMLSafe)
    {
        this.bolXMLSafe = bolXMLSafe;
    }

    public boolean getXMLSafe()
    {
        return this.bolXMLSafe;
    }

    public static String serialize(Object obj)
    {
        PHPSerializer phps = new PHPSerializer();
        phps.arlHashes = new ArrayList<Integer>();
        return phps.doSerialize(obj).toString();
    }

    private StringBuilder doSerialize(Object obj)
    {
        StringBuilder sb = new StringBuilder();
        if (obj == null)
        {
            return sb.append("N;");
        }

        else if (obj instanceof String)
        {
            // normalize text to be kosher with XML parsers

            String strObj = (String)obj;

            if (this.bolXMLSafe)
            {
                strObj = strObj.replace("\r\n", "\n");
                strObj = strObj.replace("\r", "\n");
            }

            // PHP counts a string's length in UTF-8 bytes
            return sb.append("s:").append(strObj.getBytes(StandardCharsets.UTF_8).length).append(":\"").append(strObj).append("\";");
        }
        else if (obj instanceof Boolean)
        {
            Boolean bolObj = (Boolean)obj;

            String strBol = (bolObj) ? "1" : "0";

            return sb.append("b:").append(strBol).append(";");
        }
        else if (obj instanceof Integer)
        {
            Integer intObj = (Integer)obj;

            return sb.append("i:").append(String.valueOf(intObj)).append(";");
        }
        else if (obj instanceof Long)
        {
            Long longObj = (Long)obj;

            return sb.append("i:").append(String.valueOf(longObj)).append(";");
        }
        else if (obj instanceof Double || obj instanceof Float)
        {
            Number dblObj = (Number)obj;

            return sb.append("d:").append(dblObj.toString()).append(";");
        }
        else if (obj instanceof List<?>)
        {
            // A list already being written (one that holds itself) is written as null
            if (arlHashes.contains(System.identityHashCode(obj)))
            {
                return sb.append("N;");
            }
            else
            {
                arlHashes.add(System.identityHashCode(obj));
            }

            List<?> arlObj = (List<?>)obj;
            sb.append("a:").append(arlObj.size()).append(":{");

            for (int i = 0; i < arlObj.size(); i++)
            {
                sb.append(doSerialize(i));
                sb.append(doSerialize(arlObj.get(i)));
            }
            arlHashes.remove((Integer) System.identityHashCode(obj));

            sb.append("}");

            return sb;
        }
        else if (obj instanceof Map)
        {
            arlHashes.add(obj.hashCode());

            Map<String, Object> htbObj = (Map<String, Object>)obj;
            String key;
            Object value;

            sb.append("a:").append(htbObj.size()).append(":{");

            for (Map.Entry<String, Object> entry : htbObj.entrySet())
            {
                key = String.valueOf(entry.getKey());
                value = entry.getValue();
                sb.append(doSerialize(key));
                sb.append(doSerialize(value));
            }
            sb.append("}");

            return sb;
        }
        else // We got an object
        {
            // If we have a POJO, its vars can be public, private, or protected; use reflection to include them all
            Map<String,Object> htbObj = Reflection.get_object_vars(obj);

            // This mess below handles __sleep, which returns the properties that are meant to actually be serialized
            try
            {
                Class c = obj.getClass();
                Method m = c.getMethod("__sleep");
                Object[] arglist = new Object[0];
                Object fields = m.invoke(obj, arglist);

                ArrayList<String> fieldArr = (ArrayList<String>)fields;
                ArrayList<String> keys = Functions.array_keys_string(htbObj);

                for (String key : keys)
                {
                    boolean contains = fieldArr.contains(key);
                    // Remove fields not listed by __sleep
                    if (contains == false)
                    {
                        htbObj.remove(key);
                    }
                }
            }
            catch(Throwable e)
            {

            }

            // There is more needed for an object. we need to specify the classname so that we can serialize
            // this back to a POJO again.
            Class tmpClass = obj.getClass();
            String tmpClassString = tmpClass.getName();
            ArrayList<String> tmp = Functions.explode(".", tmpClassString);
            tmpClassString = Functions.array_pop(tmp).toString();

            htbObj.put("_DRClassName", tmpClassString);

            // Serialize the collected fields using the normal array method
            sb.append(doSerialize(htbObj));

            return sb;
        }
    }

    public static boolean isSerialized(String string)
    {
        if (Functions.isEmpty(string)) return false;
        if (string.equals("N;")) return true;
        if (string.length() < 2) return false;

        String prefix = string.substring(0, 2);

        String[] checks = {"a:", "O:", "s:", "i:", "b:", "d:"};
        ArrayList<String> check = new ArrayList<String>(Arrays.asList(checks));

        return check.contains(prefix);
    }
}
