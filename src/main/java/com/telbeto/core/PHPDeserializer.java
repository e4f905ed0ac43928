/*
 * Turns PHP `serialize` text into Java values by reading the input once, left to right, through a
 * single `CharBuffer`. `parse` reads a one-letter type tag and hands off to a reader for that
 * type; arrays and objects call `parse` again for each key and each value. Every value read is
 * appended to `objHistory`, and `R:`/`r:` references look entries up there by PHP's 1-based count.
 * Keys are taken back out of that history once read. Decoded arrays and objects are then built
 * through `Reflection.wakeUp` or turned into lists or maps.
 */
package com.telbeto.core;

import java.io.StreamCorruptedException;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class PHPDeserializer
{
    /**
     * Values in the order PHP numbers them: strings, numbers, booleans, nulls, arrays and objects
     * each take one entry, while keys are removed right after being read. Reference index n maps
     * to entry n - 1.
     */
    private ArrayList<Object> objHistory = new ArrayList<Object>();
    private final CharBuffer input;

    public PHPDeserializer(char[] input)
    {
        // The buffer is backed by the caller's array, so later changes to that array show through
        // while parsing.
        this.input = CharBuffer.wrap(input);
    }

    public PHPDeserializer(byte[] input)
    {
        // Bytes are decoded as UTF-8 up front, so `parseString` counts PHP byte lengths back from
        // chars.
        this.input = CharBuffer.wrap(new String(input, StandardCharsets.UTF_8).toCharArray());
    }

    public PHPDeserializer(String input)
    {
        // Wrapping a `String` gives a read-only buffer, which is enough since parsing only reads.
        this.input = CharBuffer.wrap(input);
    }

    /**
     * Reads one complete value starting at the current position and leaves the position just after
     * it. An unknown tag letter yields an empty `PhpObject` without adding to the history.
     */
    public Object parse() throws StreamCorruptedException
    {
        // On exhausted input `get` throws `BufferUnderflowException`, an unchecked exception
        // rather than `StreamCorruptedException`.
        char type = input.get();
        switch (type)
        {
            case 'a':
                // Steps over the `:` that follows each tag letter.
                skip(1);
                return parseArray();
            case 'O':
                skip(1);
                return parseObject();
            case 'i':
                skip(1);
                return parseInt();
            case 's':
                skip(1);
                return parseString();
            case 'b':
                skip(1);
                return parseBoolean();
            case 'd':
                skip(1);
                return parseFloat();
            case 'N':
                skip(1);
                // Fill the history slot so that later references keep their positions
                objHistory.add(new Object());
                return null;
            case 'R':
            case 'r':
                skip(1);
                // `parseInt` reads up to the `;`, so for `R:2;` the reference is 2. It also pushes
                // the 2 onto the history, which the next line takes off.
                int reference = Integer.valueOf(parseInt().toString());
                // The number read is no value. PHP counts values from 1; an r: takes a place, an R: none
                objHistory.remove(objHistory.size() - 1);
                if (reference > objHistory.size())
                {
                    throw new StreamCorruptedException("Reference is pointing to an element bigger than the history");
                }

                // Example: with history [array, "a"], `R:2;` returns "a" from index 1.
                Object refObject = objHistory.get(reference - 1);
                if (type == 'r') objHistory.add(refObject);
                return refObject;
            default:
        }

        // If we get here, we cannot resolve the string we got, pop it into an object, so that we can retrieve it later
        return new PhpObject();
    }

    /**
     * Reads `O:<len>:"<class>":<count>:{<key><value>...}` after the `O:` has been consumed,
     * collects the pairs in order and builds the instance with `Reflection.wakeUp`.
     */
    private Object parseObject() throws StreamCorruptedException
    {
        int strLen = readLength();
        skip(1);
        String className = "";
        // The class name is read as `strLen` chars, not UTF-8 bytes as in `parseString`.
        for (int index = 0;input.remaining() > 0 && index < strLen; index++)
        {
            char ch = input.get();
            className = className.concat(String.valueOf(ch));
        }

        LinkedHashMap<String, Object> attributes = new LinkedHashMap<String, Object>();

        // Steps over the closing quote and the colon before the property count.
        skip(2);

        int attrLen = readLength();

        // Steps over the `{`.
        skip(1);

        // PHP numbers the object before its values, and its keys not at all
        int slot = objHistory.size();
        objHistory.add(null);

        // Read each key/value pair of the object
        for (int i = 0; i < attrLen; i++)
        {
            // We can have integer or string as keys
            Object tmp = parse();
            // Drops the history entry that parsing the key just appended.
            objHistory.remove(objHistory.size() - 1);
            String key = "";
            try
            {
                // A key holding a null char comes back from `parseString` as a `CharBuffer`. PHP
                // writes private and protected property names as `\0Class\0name` and `\0*\0name`.
                // The scan below finds the first null, collects chars up to the second one into
                // `objName`, and leaves the position after it. Example: `\0Foo\0bar` gives
                // `objName` "Foo" and key "bar".
                if (tmp instanceof CharBuffer)
                {
                    CharBuffer tmpChar = (CharBuffer) tmp;
                    tmpChar.rewind();
                    StringBuffer objName = new StringBuffer();
                    tmpChar.mark();
                    // Now, if you encode unicode to a keyname, it gets even harder to determine what we actually have
                    // We cant just check for nullChar and classname always preceeded by it, because split arrays also
                    // follow this pattern..
                    while(tmpChar.remaining() > 0)
                    {
                        Character ch = tmpChar.get();
                        if (ch.equals('\0'))
                        {
                            // We are ok, we have a classname
                            while(tmpChar.remaining() > 0)
                            {
                                ch = tmpChar.get();
                                if (ch.equals('\0'))
                                {
                                    break;
                                }
                                objName.append(ch);
                            }
                            break;
                        }
                    }
                    // With no class part found, the whole key is kept by moving back to the start.
                    if (objName.length() == 0)
                    {
                        tmpChar.rewind();
                    }

                    // `toString` on a `CharBuffer` returns only the chars from the current
                    // position to the limit, which is what strips the class prefix.
                    key = tmpChar.toString();
                }
                else
                {
                    key = tmp.toString();
                }
            }
            catch (Throwable e)
            {
                continue;
            }

            // Now the value, very easy
            Object value = parse();
            // A value `CharBuffer` is still at position 0, so `toString` yields its full text.
            if (value instanceof CharBuffer)
            {
                value = value.toString();
            }

            attributes.put(key, value);
        }

        // skip the closing bracket
        skip(1);

        // The slot reserved earlier is filled only now, after all the values have been read.
        Object serObj = Reflection.wakeUp(className, attributes);
        objHistory.set(slot, serObj);

        return serObj;
    }

    /**
     * Reads `a:<count>:{<key><value>...}` after the `a:` has been consumed.
     */
    private Object parseArray() throws StreamCorruptedException
    {
        int arrayLen = readLength();
        skip(1);

        // PHP numbers the array before its values, and its keys not at all
        int slot = objHistory.size();
        objHistory.add(null);

        // Keys are stored as strings, so integer key 0 becomes "0".
        Map<String, Object> result = new LinkedHashMap<String, Object>();

        for (int i = 0; i < arrayLen; i++)
        {
            // We can have integers and string as keys, so we have to parse it out
            Object tmp = parse();
            objHistory.remove(objHistory.size() - 1);
            String key = "";
            try
            {
                key = tmp.toString();
            }
            catch (Throwable e)
            {
                continue;
            }

            Object value = parse();
            result.put(key, value);
        }

        // Skip the closing }
        skip(1);

        Object resultObj;
        // `PHPSerializer` writes plain Java objects as arrays carrying this marker key, so such
        // arrays are turned back into instances of the named class without it.
        if (result.containsKey("_DRClassName"))
        {
            String className = (String) result.get("_DRClassName");
            result.remove("_DRClassName");
            resultObj = Reflection.wakeUp(className, result);
        }
        else
        {
            // A non-empty map that `Functions.isAssociativeArray` rejects keeps only its values,
            // in order. An empty array stays an empty `LinkedHashMap`.
            if (result.size() > 0 && !Functions.isAssociativeArray(result))
            {
                ArrayList<Object> resultArr = new ArrayList<Object>();

                for (Map.Entry<String, Object> entry : result.entrySet())
                    resultArr.add(entry.getValue());

                resultObj = resultArr;
            }
            else
            {
                resultObj = result;
            }
        }

        objHistory.set(slot, resultObj);
        return resultObj;
    }

    /**
     * Consumes chars up to and including the next `:` and parses them as an int. An empty or
     * non-numeric run throws `StreamCorruptedException`.
     */
    private int readLength() throws StreamCorruptedException
    {
        // Grab the first number, continue until ':' is next
        StringBuffer lenStr = new StringBuffer();

        while (input.remaining() > 0)
        {
            char ch = input.get();
            if (ch == ':')
            {
                break;
            }
            lenStr.append(ch);
        }
        int length = 0;
        try
        {
            length = Integer.valueOf(lenStr.toString());
        }
        catch (Throwable e)
        {
            throw new StreamCorruptedException("Integer of length failed to serialize");
        }

        return length;
    }

    /**
     * Reads `s:<bytes>:"<text>";` after the `s:` has been consumed.
     */
    private Object parseString() throws StreamCorruptedException
    {
        // Grab the length first
        int strLen = readLength();
        // Skip the opening '"'
        skip(1);

        // Read characters until strLen bytes are taken: PHP counts the length in UTF-8 bytes
        CharBuffer buffer = CharBuffer.allocate(strLen);
        // Remembers any null char so the caller can split `\0Class\0name` keys.
        boolean containsZeroChar = false;

        for (int index = 0; index < strLen; )
        {
            char ch;
            try
            {
                ch = input.get();
                if (ch == '\0')
                {
                    containsZeroChar = true;
                }
            }
            catch(Throwable e)
            {
                throw new StreamCorruptedException("Char failed to parse, got " + buffer.toString() + " so far");
            }
            buffer.put(ch);
            // The count rises by each char's UTF-8 size. Each surrogate counts 2, so a pair counts
            // 4. Example: `s:3:"aé";` reads 'a' (1) and 'é' (2), then stops. The buffer never
            // overflows, because each char counts at least 1.
            index += ch < 0x80 ? 1 : ch < 0x800 || Character.isSurrogate(ch) ? 2 : 3;
        }

        // Skip the closing quote and the ';'
        skip(2);

        Object output;
        // `flip` sets the limit to the chars read and the position to 0, for both `toString` and
        // later reads.
        buffer.flip();
        String text = buffer.toString();
        // The text comes back as a `String`, unless it holds a null char; then the `CharBuffer`
        // itself is returned.
        if (!containsZeroChar)
        {
            output = text;
        }
        else
        {
            output = buffer;
        }

        objHistory.add(output);

        return output;
    }

    /**
     * Advances by `count` chars without checking them, and throws `BufferUnderflowException` when
     * the input runs out.
     */
    private void skip(int count)
    {
        for (int index = 0; index < count; index++)
        {
            input.get();
        }
    }

    /**
     * Accepts only `1` or `0` before the `;` and returns true or false. Anything else throws.
     */
    private Boolean parseBoolean() throws StreamCorruptedException
    {
        StringBuffer valueStr = new StringBuffer();

        while (input.remaining()> 0)
        {
            char ch = input.get();
            if (ch == ';')
            {
                break;
            }
            valueStr.append(ch);
        }

        if (valueStr.toString().equals("1"))
        {
            valueStr = new StringBuffer().append("true");
        }
        else if (valueStr.toString().equals("0"))
        {
            valueStr = new StringBuffer().append("false");
        }
        else
        {
            throw new StreamCorruptedException("Boolean has invalid value of " + valueStr);
        }

        if (valueStr.length() == 0)
        {
            throw new StreamCorruptedException("Boolean has no value");
        }

        Boolean value = null;
        try
        {
            value = Boolean.valueOf(valueStr.toString());
        }
        catch (Throwable e)
        {
            throw new StreamCorruptedException("boolean " + valueStr.toString() + " failed to deserialize");
        }

        objHistory.add(value);
        return value;
    }

    /**
     * Reads up to the `;` and parses with `Double.valueOf`, so the text must be in a form Java
     * accepts.
     */
    private Double parseFloat() throws StreamCorruptedException
    {
        StringBuffer valueStr = new StringBuffer();

        while (input.remaining()> 0)
        {
            char ch = input.get();
            if (ch == ';')
            {
                break;
            }
            valueStr.append(ch);
        }

        Double value = 0.0;

        try
        {
            value = Double.valueOf(valueStr.toString());
        }
        catch (Throwable e)
        {
            throw new StreamCorruptedException("Float value" + valueStr.toString() + " failed to go to float at" + String.valueOf(input.position()));
        }

        objHistory.add(value);

        return value;
    }

    /**
     * Reads up to the `;` as a long. Example: `i:5;` gives `Integer` 5 and `i:3000000000;` gives
     * `Long` 3000000000.
     */
    private Number parseInt() throws StreamCorruptedException
    {
        StringBuffer valueStr = new StringBuffer();

        while (input.remaining()> 0)
        {
            char ch = input.get();
            if (ch == ';')
            {
                break;
            }
            valueStr.append(ch);
        }
        Number value = 0;

        try
        {
            // PHP integers are 64-bit; those in the int range stay Integer
            value = Long.valueOf(valueStr.toString());
            if (value.longValue() == value.intValue())
            {
                value = value.intValue();
            }
        }
        catch (Throwable e)
        {
            throw new StreamCorruptedException("Integer value" + valueStr + " failed to go to float at" + String.valueOf(input.position()));
        }

        objHistory.add(value);

        return value;
    }

    /**
     * A sentinel object whose `toString` is "NULL".
     */
    public static final Object NULL = new Object()
    {
        @Override
        public String toString()
        {
            return "NULL";
        }
    };

    /**
     * Parses one value from UTF-8 bytes and returns null for empty, malformed or failing input,
     * since any `Throwable` is caught.
     */
    public static Object unserialize(byte[] objBytes)
    {
        PHPDeserializer serializedPhpParser = new PHPDeserializer(objBytes);

        Object returnObject;
        try
        {
            returnObject = serializedPhpParser.parse();
        }
        catch (Throwable e)
        {
            return null;
        }

        // A string whose text itself starts like serialized data is decoded once more through
        // `Functions.unserialize`.
        if (returnObject instanceof String)
        {
            // Check if the deserialized content of this object is itself serialized and needs to be unserialized
            if (PHPSerializer.isSerialized((String)returnObject))
            {
                // time to recursively unserialize this
                returnObject = Functions.unserialize((String)returnObject);
            }
        }

        if (returnObject == null)
        {
            return null;
        }

        // A top-level `PhpObject` is resolved to its woken-up instance.
        if (returnObject instanceof PhpObject)
        {
            PhpObject phpo = (PhpObject)returnObject;
            return phpo.getRealObject();
        }

        serializedPhpParser.objHistory.clear();

        return returnObject;
    }

    /**
     * Only looks at the first two chars: `N;` exactly, or one of six tag prefixes. References
     * (`R:`/`r:`) and strings shorter than two chars are rejected.
     */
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
