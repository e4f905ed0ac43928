/*
 * Normalizes a size string to a whole number of bytes in process and passes values through
 * unchanged on export. Numeric input comes back as is, and "dynamic" gives 1073741824. Other input
 * is matched against a suffix table in order, the unit is stripped until the rest is numeric, and
 * the number is scaled by that unit's multiplier, or divided when the multiplier is negative. Any
 * parse or range failure yields null.
 */
package com.telbeto.core;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.Map;

public final class bytesize_validator extends Validator
{
   /**
    * Demo entry point: converts "1024gb" and prints 1099511627776.
    */
   public static void main(String[] args)
   {
   	String test = "1024gb";
      bytesize_validator bv = null;
      try {
      	bv = new bytesize_validator();
      } catch(Exception wb) { }
      String result = bv.process(test);
      System.out.println(result);
   }

   public bytesize_validator() throws ConnectionLostException, TelbeToException { }

   public String process(String value)
   {
       if (value == null)
           return null;
       if (Functions.is_numeric(value))
           return value;
       if (value.equals("dynamic"))
           return String.valueOf(1024L * 1024L * 1024L);
       // Insertion order matters because longer spellings come before their suffixes, so "kbytes"
       // is tried before "bytes" and "gb" before "b". A negative value marks a divisor.
       Map<String, Long> matcharray = new LinkedHashMap<String, Long>();
       matcharray.put("petabytes", 1024L * 1024L * 1024L * 1024L * 1024L);
       matcharray.put("terabytes", 1024L * 1024L * 1024L * 1024L);
       matcharray.put("gigabytes", 1024L * 1024L * 1024L);
       matcharray.put("megabytes", 1024L * 1024L);
       matcharray.put("kilobytes", 1024L);
       matcharray.put("pbytes", 1024L * 1024L * 1024L * 1024L * 1024L);
       matcharray.put("tbytes", 1024L * 1024L * 1024L * 1024L);
       matcharray.put("gbytes", 1024L * 1024L * 1024L);
       matcharray.put("mbytes", 1024L * 1024L);
       matcharray.put("kbytes", 1024L);
       matcharray.put("bytes", 1L);
       matcharray.put("bits", -1L * 8L);
       // One "mbps" scales by 131072 and one "kbps" by 128.
       matcharray.put("mbps", 1024L * 128L);
       matcharray.put("kbps", 128L);
       matcharray.put("bps", -1L * 8L);
       matcharray.put("pb", 1024L * 1024L * 1024L * 1024L * 1024L);
       matcharray.put("tb", 1024L * 1024L * 1024L * 1024L);
       matcharray.put("gb", 1024L * 1024L * 1024L);
       matcharray.put("mb", 1024L * 1024L);
       matcharray.put("kb", 1024L);
       matcharray.put("p", 1024L * 1024L * 1024L * 1024L * 1024L);
       matcharray.put("t", 1024L * 1024L * 1024L * 1024L);
       matcharray.put("g", 1024L * 1024L * 1024L);
       matcharray.put("m", 1024L * 1024L);
       matcharray.put("k", 1024L);
       matcharray.put("b", 1L);
       long multiplier = 1L;
       value=value.toLowerCase();
       // Each matched unit is removed, and the loop stops once the rest is numeric; e.g. "1024gb"
       // matches "gb", leaves "1024" and multiplier 1073741824. multiplier is assigned before the
       // contains test, so without a break it ends as the last entry's 1.
       for(Map.Entry<String, Long> entry : matcharray.entrySet())
       {
           String memunit = entry.getKey();
           multiplier = entry.getValue();
           if (!value.contains(memunit))
           	continue;
           value = value.replace(memunit, "").trim();
           if (Functions.is_numeric(value))
               break;
       }

       try {
           // With a multiplier of 1 the stripped text is returned without parsing, when numeric.
           if(multiplier == 1L)
           	return Functions.is_numeric(value) ? value : null;
           if (multiplier > 0)
           {
               // A fraction such as "1.5gb" rounds to whole bytes; a product past the long range
               // throws, and a negative size gives null.
               long newValue = new BigDecimal(value).multiply(BigDecimal.valueOf(multiplier)).setScale(0, RoundingMode.HALF_UP).longValueExact();
               if(newValue < 0) return null;
               return String.valueOf(newValue);
           }

           // A negative multiplier is a divisor (bits to bytes).
           double divisor = Math.abs(multiplier);
           double newValue = Double.parseDouble(value);
           // E.g. "80bits" divides 80 by 8 to give 10; Math.round rounds halves up.
           long returnValue = Math.round(newValue / divisor);
           return String.valueOf(returnValue);
       } catch (Exception e) {
           return null;
       }
   }

   public String export(String value)
   {
       return value;
   }
}
