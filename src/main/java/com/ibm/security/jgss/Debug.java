package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.PropertyResource;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

/**
 * Provides a set of constants and methods to support debugging within the JGSS
 * provider.
 */
public class Debug
{

   /**
    * all debugging. This is equivalent to all of the other categories and
    * supersedes all other settings.
    */
   public static final int OPTS_ALL = 1;

   /** debugging is off */
   public static final int OPTS_OFF = 2;

   /**
    * debugging of application level functions. This option is set by default.
    */
   public static final int OPTS_CAT_APPLICATION = 3;

   /** debugging of context functions */
   public static final int OPTS_CAT_CONTEXT = 4;

   /** debugging of credential functions */
   public static final int OPTS_CAT_CREDENTIAL = 5;

   /** debugging of marshalling */
   public static final int OPTS_CAT_MARSHAL = 6;

   /** debugging of the getMIC method */
   public static final int OPTS_CAT_MIC = 7;

   /** debugging of the provider method */
   public static final int OPTS_CAT_PROVIDER = 8;

   /** debugging of wrap methods */
   public static final int OPTS_CAT_WRAP = 9;

   /** debugging of unmarshalling */
   public static final int OPTS_CAT_UNMARSHAL = 10;

   /** debugging of the quality of protection setting */
   public static final int OPTS_CAT_QOP = 11;

   /** Number of option bits */
   private final int optionCount = 12;

   /** The set of options that are currently set */
   private BitSet options = new BitSet(optionCount);

   /** Dump the contents of any output buffers */
   private HexDumpEncoder hexEncoder = new HexDumpEncoder();

   /***************************************************************************
    * Property string used to turn on debugging.
    */
   private static String debugProperty;

   /** Message printed before exiting when the debug property asks for it */
   private static String exitMessage;
   
   //begin strings
   private static final String strings[] = 
   {
      decodeChars(xorChars(""))
     ,decodeChars(xorChars(""))
     ,decodeChars(xorChars(""))
     ,decodeChars(xorChars(""))
     ,decodeChars(xorChars(""))
     ,decodeChars(xorChars(""))
     ,decodeChars(xorChars(""))
     ,decodeChars(xorChars(""))
     ,decodeChars(xorChars(""))
     ,decodeChars(xorChars(""))
     ,decodeChars(xorChars(""))
     ,decodeChars(xorChars(""))
     ,decodeChars(xorChars(""))
     ,decodeChars(xorChars(""))
     ,decodeChars(xorChars(""))
     ,decodeChars(xorChars(""))
     ,decodeChars(xorChars(""))
     ,decodeChars(xorChars(""))
     ,decodeChars(xorChars(""))
     ,decodeChars(xorChars(""))
     ,decodeChars(xorChars(""))
     ,decodeChars(xorChars(""))
     ,decodeChars(xorChars(""))
     ,decodeChars(xorChars(""))
     ,decodeChars(xorChars(""))
     ,decodeChars(xorChars(""))
     ,decodeChars(xorChars(""))
     ,decodeChars(xorChars(""))
     ,decodeChars(xorChars(""))
     ,decodeChars(xorChars(""))
     ,decodeChars(xorChars(""))
     ,decodeChars(xorChars(""))
     ,decodeChars(xorChars(""))
     ,decodeChars(xorChars(""))
     ,decodeChars(xorChars(""))
     ,decodeChars(xorChars(""))
     ,decodeChars(xorChars(""))
     ,decodeChars(xorChars(""))
     ,decodeChars(xorChars(""))
   };

   private static final String categoryNames[] = 
   {
      decodeChars(xorChars(""))
     ,decodeChars(xorChars(""))
     ,decodeChars(xorChars(""))
     ,decodeChars(xorChars(""))
     ,decodeChars(xorChars(""))
     ,decodeChars(xorChars(""))
     ,decodeChars(xorChars(""))
     ,decodeChars(xorChars(""))
     ,decodeChars(xorChars(""))
     ,decodeChars(xorChars(""))
     ,decodeChars(xorChars(""))
     ,decodeChars(xorChars(""))
   };

   //end strings

   static
   {
      try
      {
         debugProperty = AccessController
            .doPrivileged(new DebugPropertyAction());
      } catch (Exception e)
      {
         System.err.println(decodeChars(xorChars("")) + e.toString());
         debugProperty = null;
      }

      exitMessage = decodeChars(xorChars(""));

      // Print the package version when the property asks for it
      if (decodeChars(xorChars("")).equalsIgnoreCase(debugProperty))
         System.out.println(decodeChars(xorChars(""))
            + getPackageVersion(decodeChars(xorChars(""))));
   }


   /***************************************************************************
    * Default constructor.
    */
   public Debug()
   {
      try
      {
         parseOptions();
      } catch (Exception e)
      {
         System.out.println(strings[14] + e.toString());
         options = new BitSet(optionCount);
      }
   }

   /***************************************************************************
    * @param options
    *   A set of debug options to use rather than reading the Java
    *   properties.
    */
   public Debug(BitSet options)
   {
      try
      {
         if (options != null)
            this.options = options;
         else
            parseOptions();
      } catch (Exception e)
      {
         System.out.println(strings[13] + e.toString());
         options = new BitSet(optionCount);
      }
   }

   /***************************************************************************
    * Output an informational message when appropriate.
    * 
    * @param option
    *   Option indicating which category of debug message is desired.
    * @param message
    *   Informational message to output to stdout.
    */
   public void out(int option, String message)
   {
      String threadName = Thread.currentThread().getName();

      if (option == OPTS_ALL || option == OPTS_OFF)
         return;

      try
      {
         if (on(option))
         {
            // Add the thread name if not already there
            if (message.indexOf(threadName) >= 0)
               threadName = "";
            System.out.println(categoryNames[option] + " " + threadName + " "
               + message);
            System.out.flush();
         }
      } catch (Exception e)
      {
         System.out.println(strings[38] + e.toString());
         options = new BitSet(optionCount);
      }
   }

   /***************************************************************************
    * Output the hexadecimal contents of a byte array message when appropriate.
    * 
    * @param option
    *   Option indicating which category of debug message is desired.
    * @param b
    *   Array whose contents will be dumped as a hexadecimal string to
    *   stdout.
    */
   public void out(int option, byte[] b)
   {
      String threadName = Thread.currentThread().getName();

      if (option == OPTS_ALL || option == OPTS_OFF)
         return;

      try
      {
         if (!on(option))
            return;

         if (b == null)
         {
            System.out.println(categoryNames[option] + strings[12]);
            System.out.flush();
            return;
         }

         String outStr = hexEncoder.encodeBuffer(b);
         System.out.println(categoryNames[option] + " " + threadName + " "
            + outStr);
         System.out.flush();
      } catch (Throwable e)
      {
         options = new BitSet(optionCount);
      }
   }

   /***************************************************************************
    * Same as <code>out(int option, byte[] b)</code>.
    *
    * @param option
    *   The option to use to decide if the output should be printed.
    * @param b
    *   The byte array to print as a hexadecimal string.
    * @param name
    *   Not used.
    */
   void outBytes(int option, byte[] b, String name)
   {
      out(option, b);
   }

   /***************************************************************************
    * Look at the option set to see if debug level is chosen.
    */
   public boolean on()
   {
      // The caller is interested in knowing if any of the debug strings are
      // turned on.
      return (options.get(OPTS_ALL) || options.get(OPTS_CAT_APPLICATION)
         || options.get(OPTS_CAT_CONTEXT) || options.get(OPTS_CAT_CREDENTIAL)
         || options.get(OPTS_CAT_MARSHAL) || options.get(OPTS_CAT_MIC)
         || options.get(OPTS_CAT_PROVIDER) || options.get(OPTS_CAT_WRAP)
         || options.get(OPTS_CAT_UNMARSHAL) || options.get(OPTS_CAT_QOP));
   }

   /***************************************************************************
    * Look at the option set to see if debug level is chosen.
    */
   public boolean on(int option)
   {
      return (options.get(option) || options.get(OPTS_ALL));
   }

   /***************************************************************************
    * Turn debugging on the options in the BitSet
    */
   public void set(int option)
   {
      if (option == OPTS_OFF)
      {
         options = new BitSet(optionCount);
      } else
         options.set(option);
   }

   /***************************************************************************
    * Turn the debugging options in the BitSet off.
    */
   public void unset(int option)
   {
      if (option == OPTS_OFF)
         return;

      if (option == OPTS_ALL)
         options = new BitSet(optionCount);
      else
         options.clear(option);
   }

   /***************************************************************************
    * @return String
    *    A textual representation of the debug options in effect.
    */
   public String toString()
   {
      String description = this.getClass().getName() + "";

      if (options.get(OPTS_ALL))
      {
         PropertyResource res = PropertyResource.getGeneralInstance();
         description = description + res.getString(strings[10]) + "";
      } else if (!on())
      {
         PropertyResource res = PropertyResource.getGeneralInstance();
         description = description + res.getString(strings[5]) + "";
      } else
      {
         if (options.get(OPTS_CAT_APPLICATION))
            description = description + strings[4];
         if (options.get(OPTS_CAT_CONTEXT))
            description = description + strings[6];
         if (options.get(OPTS_CAT_CREDENTIAL))
            description = description + strings[11];
         if (options.get(OPTS_CAT_MARSHAL))
            description = description + strings[1];
         if (options.get(OPTS_CAT_MIC))
            description = description + strings[9];
         if (options.get(OPTS_CAT_PROVIDER))
            description = description + strings[2];
         if (options.get(OPTS_CAT_WRAP))
            description = description + strings[8];
         if (options.get(OPTS_CAT_UNMARSHAL))
            description = description + strings[7];
         if (options.get(OPTS_CAT_QOP))
            description = description + strings[3];
      }

      return description + "";
   }

   /***************************************************************************
    * Construct the options set by parsing the debug property.
    */
   private void parseOptions()
   {
      String option;
      if (debugProperty == null)
      {
         options.set(OPTS_CAT_APPLICATION);
         return;
      }

      // Get the specific debug options loading the categories specified.
      StringTokenizer tokens;
      tokens = new StringTokenizer(debugProperty, strings[15]);
      while (tokens.hasMoreTokens())
      {
         option = tokens.nextToken();

         if (option.equalsIgnoreCase(strings[19]))
         {
            options = new BitSet(optionCount);
            return;
         } else if (option.equalsIgnoreCase(strings[18]))
         {
            options.set(OPTS_ALL);
            return;
         } else if (option.equalsIgnoreCase(strings[27])
            || option.equalsIgnoreCase(strings[21]))
         {
            options.set(OPTS_CAT_APPLICATION);
         } else if (option.equalsIgnoreCase(strings[22])
            || option.equalsIgnoreCase(strings[17]))
         {
            options.set(OPTS_CAT_CONTEXT);
         } else if (option.equalsIgnoreCase(strings[24]))
         {
            options.set(OPTS_CAT_WRAP);
         } else if (option.equalsIgnoreCase(strings[23]))
         {
            options.set(OPTS_CAT_MIC);
         } else if (option.equalsIgnoreCase(strings[34])
            || option.equalsIgnoreCase(strings[20]))
         {
            options.set(OPTS_CAT_MARSHAL);
         } else if (option.equalsIgnoreCase(strings[33])
            || option.equalsIgnoreCase(strings[25]))
         {
            options.set(OPTS_CAT_UNMARSHAL);
         } else if (option.equalsIgnoreCase(strings[29])
            || option.equalsIgnoreCase(strings[36])
            || option.equalsIgnoreCase(strings[30])
            || option.equalsIgnoreCase(strings[35]))
         {
            options.set(OPTS_CAT_PROVIDER);
         } else if (option.equalsIgnoreCase(strings[26])
            || option.equalsIgnoreCase(strings[37])
            || option.equalsIgnoreCase(strings[31])
            || option.equalsIgnoreCase(strings[32]))
         {
            options.set(OPTS_CAT_CREDENTIAL);
         } else if (option.equalsIgnoreCase(strings[16]))
         {
            options.set(OPTS_CAT_QOP);
         } else if (option.equalsIgnoreCase(strings[28]))
         {
            System.out.println(exitMessage);
            System.out.flush();
            System.exit(1);
         } else
         {
            /** Default option is ignored. */
         }
      }

      /* If no new categories were found then leave the defaults set. */
      if (options.isEmpty())
      {
         options.set(OPTS_CAT_APPLICATION);
      }

   } // parseOptions


   private static String getPackageVersion(String className)
   {
      String version = strings[0];

      try
      {
         Package pack = Class.forName(className).getPackage();
         String implVersion = pack.getImplementationVersion();
         version = implVersion.substring(implVersion.indexOf("") + 1);
      } catch (Exception e)
      {
         /** Ignore any errors */
      }

      return version;
   }

   //***************************************************************************

   private static char[] xorChars(String s)
   {
      char[] chars = s.toCharArray();
      if (chars.length < 2)
      {
         if (chars.length == 0)
            return chars;

         chars[0] ^= 0x11;

         return chars;
      }

      return chars;
   }

   //***************************************************************************

   private static String decodeChars(char[] chars)
   {
      int len = chars.length;
      int i = 0;
      for (; i < len;)
      {
         chars[i] ^= (char) (i % 5 == 0 ? 0x4 : (i % 5 == 1 ? 0x6e : (i % 5 == 2 ? 0x50 : (i % 5 == 3 ? 0x48 : 0x11))));
         i++;
      }
      return new String(chars).intern();
   }
}
