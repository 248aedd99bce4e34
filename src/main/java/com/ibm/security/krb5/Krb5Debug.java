/*
 * Prints Kerberos debug output to standard output, filtered by a static set of enabled category
 * numbers that all instances share. On class load the static block builds the string tables, reads
 * a configuration value through a privileged action, parses it into that set and computes a
 * summary string. Instances only add an identity label to their lines. Each print method checks
 * the category against the shared set, prints with a prefix where it builds one, and on any
 * failure empties the set, which silences all later output. set and unset change the set at run
 * time.
 */
package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

/*
 * Debug output for the Kerberos code, enabled per category.
 */
public class Krb5Debug {

    /*
     * Debug categories
     */
    public static final int ALL = 1;         // all debugs
    /**
     * ALL and OFF are control values, not output categories: the print methods return at once for
     * them, and OFF is never tested by on().
     */
    public static final int OFF = 2;         // no debugging
    public static final int CCACHE = 3;
    public static final int AS = 4;
    public static final int CONFIG = 5;
    public static final int EXCEPTION = 6;     // exceptions only
    public static final int CRYPTO = 7;
    public static final int KTAB = 8;
    public static final int KDC = 9;
    public static final int RCACHE = 10;
    public static final int TGS = 11;
    public static final int TOOL = 12;
    public static final int UTIL = 13;
    /**
     * LAST bounds isValidCategory and sizes the bit set and the prefix table, so a new category
     * needs a number no greater than LAST, or LAST raised to match.
     */
    public static final int LAST = 13;       // last category

    /**
     * Indexed directly by the category constants. It is static, so a change made through any
     * instance affects every instance. Resets replace it with a new empty BitSet rather than
     * clearing it.
     */
    private static BitSet enabledCategories;

    /**
     * Held per instance rather than shared, so each Krb5Debug encodes byte dumps with its own
     * encoder.
     */
    private HexDumpEncoder hexEncoder = new HexDumpEncoder();
    /**
     * 14 slots, so indices 0 through 13 fit. Index 0 matches no category.
     */
    private static final int categoryCount = LAST+1;

    private static String summary;
    private static String configSetting; // debug config value
    private static String exitMessage;

    // category prefixes
    private static String[] categoryPrefixes;

    // identity
    private String identity;

    public Krb5Debug() {
        this(null);
    }

    public Krb5Debug(String identity) {
        // Null becomes the empty string, so identity is never null after construction and the
        // print methods always take their identity branch.
        if (identity != null)
            this.identity = identity;
        else
            this.identity = "";
    }

    /*
     * Print catetory specific debug output.
     */
    public void out(int category, String message) {

        // Fetched before the category check, so it is computed even when nothing is printed.
        String threadInfo = Thread.currentThread().getName();
        try {

            if (category == ALL || category == OFF) {
                return;  // don't print these out
            }

            String mesg;
            if (on(category)) {
                if (identity != null) {
                    // The thread name is left out only when it occurs in identity after position
                    // 0. With identity "kdc-worker-3" and thread "worker", indexOf gives 4, so the
                    // name is left out; with identity "worker", indexOf gives 0 and the name is
                    // printed.
                    mesg = categoryPrefixes[category]+identity+" "+(identity.indexOf(threadInfo) > 0 ? "" : threadInfo) +" "+message;
                } else {
                    mesg = categoryPrefixes[category]+" "+(identity.indexOf(threadInfo) > 0 ? "" : threadInfo)+" "+message;
                }

                System.out.println(mesg);
                System.out.flush();
            } else {
                return;
            }
        } catch (Exception exc) {
            // Any failure while printing, such as an ArrayIndexOutOfBoundsException from a
            // category above LAST while ALL is set, empties the shared set. From then on every
            // category is off for every instance until set is called.
            System.out.println(decodedStrings[15]+exc.toString());
            enabledCategories = new BitSet(categoryCount);
            updateSummary();
       }
    }

    /*
     * Print catetory specific debug output. Byte dump for the value
     * printed in hex.
     */
    public void out(int category, byte[] valueByte) {
        String threadInfo = Thread.currentThread().getName();
        StringBuilder valueHex = null;

        try {

            if (category == ALL || category == OFF) {
                return;
            }

            // on() throws for a negative category because BitSet.get rejects negative indices. The
            // Throwable handler below then disables output.
            if (on(category)) {

                // A null array prints one line made of the prefix, the identity and a fixed
                // string. The line has no thread name.
                if (valueByte == null) {
                    System.out.println((identity != null) ? categoryPrefixes[category]+identity+decodedStrings[16] :
                          categoryPrefixes[category]+decodedStrings[17]);
                    System.out.flush();
                    return;
                }

                valueHex = new StringBuilder(hexEncoder.encodeBuffer(valueByte));

                // prepend category prefix
                valueHex.insert(0, (identity != null) ? categoryPrefixes[category]+identity+" "+(identity.indexOf(threadInfo) > 0 ? "" : threadInfo)+" " :
                      categoryPrefixes[category]+" "+(identity.indexOf(threadInfo) > 0 ? "" : threadInfo)+" ");

                System.out.println(valueHex.toString());
                System.out.flush();
            } else {
                return;
            }
        } catch (Throwable exc) {
            // This handler prints nothing and only disables all categories.
            enabledCategories = new BitSet(categoryCount);
            updateSummary();
        }
    }

    /*
     * Print catetory specific debug output. Byte dump for the value
     * printed in hex; the label is not printed.
     */
    void outBytesLabeled(int category, byte[] valueByte, String label) {
        // The label argument is ignored, so the output is the same as out(category, valueByte).
        out(category, valueByte);
    }

    /*
     * Check category enabled
     */
    public static boolean on() {
        // Tests every category except OFF. A set whose only bit is OFF therefore counts as fully
        // off.
        return (enabledCategories.get(ALL) ||
                enabledCategories.get(KDC) ||
                enabledCategories.get(CCACHE) ||
                enabledCategories.get(CONFIG) ||
                enabledCategories.get(EXCEPTION) ||
                enabledCategories.get(CRYPTO) ||
                enabledCategories.get(AS) ||
                enabledCategories.get(TGS) ||
                enabledCategories.get(KTAB) ||
                enabledCategories.get(RCACHE) ||
                enabledCategories.get(UTIL) ||
                enabledCategories.get(TOOL)
                );
    }

    /*
     * Check category enabled
     */
    public static boolean on(int cat) {
        // ALL acts as a wildcard. A category above LAST reads as false unless ALL is set, in which
        // case it reads as true.
        return (enabledCategories.get(cat) ||
                enabledCategories.get(ALL));

    }

    /*
     * Set catetory enabled
     */
    public synchronized void set(int category) {

        // OFF replaces the set with an empty one instead of setting a bit. This call does not
        // refresh summary, so toString keeps the text from the last updateSummary.
        if (category == OFF) {
            // disable all categories
            enabledCategories = new BitSet(categoryCount);
        } else if (isValidCategory(category)) {
            // Setting a bit that is already set changes nothing.
            enabledCategories.set(category);
        }
    }

    /*
     * Check valid category
     */
    private boolean isValidCategory(int category) {
        // Accepts 1 through 13 inclusive, which includes OFF and ALL. Callers handle OFF before
        // they reach this check.
        if ((category < ALL) || (category > LAST)) {
            return false;
        }
        return true;
    }

    /*
     * Disable category
     */
    public void unset(int category) {

        // unset(OFF) does nothing. unset(ALL) clears every category, not just the ALL bit.
        if (category == OFF) {
            return;
        }

        if (category == ALL) {
            // disable all categories
            enabledCategories = new BitSet(categoryCount);
        } else if (isValidCategory(category)) {
            enabledCategories.clear(category);
        }
    }

    public String toString() {
        // Returns the text built by the last updateSummary call, which runs only on class load and
        // after a print failure.
        return summary;
    }

    /*
     * Summary
     */
    private static synchronized void updateSummary() {
        String summaryPrefix = decodedStrings[3];
        // ALL takes priority, so the other bits are not listed when it is set. When no category is
        // on, the summary takes the fixed "nothing enabled" branch.
        if (enabledCategories.get(ALL)) {
            summary = summaryPrefix+decodedStrings[4];
        } else if (!on()) {
            summary = summaryPrefix+decodedStrings[5];
        } else {
            // Fragments are appended in a fixed order, KDC first and TOOL last, regardless of the
            // order of the category numbers or of the configuration tokens.
            StringBuffer ebuf = new StringBuffer(summaryPrefix);
            if (enabledCategories.get(KDC)) {
                ebuf.append(decodedStrings[7]);
            }
            if (enabledCategories.get(CONFIG)) {
                ebuf.append(decodedStrings[13]);
            }
            if (enabledCategories.get(EXCEPTION)) {
                ebuf.append(decodedStrings[11]);
            }
            if (enabledCategories.get(CCACHE)) {
                ebuf.append(decodedStrings[10]);
            }
            if (enabledCategories.get(AS)) {
                ebuf.append(decodedStrings[6]);
            }
            if (enabledCategories.get(TGS)) {
                ebuf.append(decodedStrings[9]);
            }
            if (enabledCategories.get(CRYPTO)) {
                ebuf.append(decodedStrings[14]);
            }
            if (enabledCategories.get(KTAB)) {
                ebuf.append(decodedStrings[2]);
            }
            if (enabledCategories.get(RCACHE)) {
                ebuf.append(decodedStrings[12]);
            }
            if (enabledCategories.get(UTIL)) {
                ebuf.append(decodedStrings[8]);
            }
            if (enabledCategories.get(TOOL)) {
                ebuf.append(decodedStrings[1]);
            }
            int len = ebuf.length();
            // The len == 0 test keeps charAt from being called with -1. A trailing space is turned
            // into the closing ']': a 12-char buffer ending in a space gets ']' at index 11.
            char end = len == 0 ? 0 : ebuf.charAt(len-1);
            if (end == ' ') {
                ebuf.setCharAt(len-1, ']');
            } else {
                ebuf.append("");
            }
            summary = ebuf.toString();
        }
    }

    /*
     * out exception message
     */
    public void out(int category, Exception exc) {
        try {
            // A null exception prints nothing.
            if (exc == null) {
                return;
            }

            // EXCEPTION prints even when that category is not enabled. The line carries only
            // exc.toString(), without the prefix or identity.
            if (category == EXCEPTION || on(category)) {
                System.out.println(exc.toString());
                System.out.flush();
            } else {
                return;
            }
        } catch (Exception excep) {
            System.out.println(decodedStrings[0]+excep.toString());
            enabledCategories = new BitSet(categoryCount);
            updateSummary();
        }
    }

    /*
     * out exception stack trace
     */
    public void exception(int category, Exception exc) {
        try {
            if (exc == null) {
                return;
            }

            // As in out(int, Exception), EXCEPTION always prints. The prefix line goes to standard
            // output, while printStackTrace writes to standard error.
            if (category == EXCEPTION || on(category)) {
                System.out.println((identity != null) ? categoryPrefixes[category]+identity : categoryPrefixes[category]);
                exc.printStackTrace();
                System.out.flush();
            } else {
                return;
            }
        } catch (Exception crashed) {
            System.out.println(decodedStrings[18]+crashed.toString());
            enabledCategories = new BitSet(categoryCount);
            updateSummary();
        }
    }

    /*
     * Load debugging configuration
     */
    private static void loadConfig() {

        // With no configuration value, the OFF bit makes the set non-empty. The early return also
        // skips the KDC default below, and because on() ignores OFF, nothing prints.
        if (configSetting == null) {
            // disable debugging
            enabledCategories.set(OFF);
            return;
        } else {

            // debugging on
            // list of enabled categories
            String category = null;

            StringTokenizer st = null;

            // Tokens are split on each delimiter char in the table entry, so empty tokens between
            // adjacent delimiters are never produced.
            st = new StringTokenizer(configSetting, decodedStrings[33]);

            while (st.hasMoreTokens()) {
                category = st.nextToken();

                // The off token resets the set and stops parsing. The set is then empty, so the
                // check after the loop still turns KDC on.
                if (category.equalsIgnoreCase(decodedStrings[24])) {
                    enabledCategories = new BitSet(categoryCount);
                    break;
                } else if (category.equalsIgnoreCase(decodedStrings[27])) {
                    // The all token stops parsing, so tokens after it are ignored. Any bits set
                    // before it stay set but are covered by ALL.
                    enabledCategories.set(ALL);
                    break;
                } else if (category.equalsIgnoreCase(decodedStrings[34])) {
                    enabledCategories.set(KDC);
                } else if (category.equalsIgnoreCase(decodedStrings[28])) {
                    enabledCategories.set(CCACHE);
                } else if (category.equalsIgnoreCase(decodedStrings[26])) {
                    enabledCategories.set(AS);
                } else if (category.equalsIgnoreCase(decodedStrings[22])) {
                    enabledCategories.set(TGS);
                } else if (category.equalsIgnoreCase(decodedStrings[36])) {
                    enabledCategories.set(CRYPTO);
                } else if (category.equalsIgnoreCase(decodedStrings[31]) ||
                           category.equalsIgnoreCase(decodedStrings[21])) {
                    enabledCategories.set(CONFIG);
                } else if (category.equalsIgnoreCase(decodedStrings[30])) {
                    enabledCategories.set(KTAB);
                } else if (category.equalsIgnoreCase(decodedStrings[32]) ||
                           category.equalsIgnoreCase(decodedStrings[19])) {
                    enabledCategories.set(EXCEPTION);
                } else if (category.equalsIgnoreCase(decodedStrings[35])) {
                    enabledCategories.set(RCACHE);
                } else if (category.equalsIgnoreCase(decodedStrings[20])) {
                    enabledCategories.set(UTIL);
                } else if (category.equalsIgnoreCase(decodedStrings[29]) ||
                           category.equalsIgnoreCase(decodedStrings[25])) {
                    enabledCategories.set(TOOL);
                } else if (category.equalsIgnoreCase(decodedStrings[23]) ||
                           category.equalsIgnoreCase(decodedStrings[37]) ||
                           category.equalsIgnoreCase("") ||
                           category.equalsIgnoreCase(decodedStrings[38])) {
                    System.out.println(exitMessage);
                    System.out.flush();
                    System.exit(0);
                }
            }
        } // debugging on

        // Reached only with a configuration value. If no recognised token set a bit, or the off
        // token cleared them, KDC becomes the default category.
        if (enabledCategories.isEmpty()) {
            enabledCategories.set(KDC);
        }
    }

    static {

        // Must run first: loadConfig and updateSummary read decodedStrings, and a null table would
        // throw in the try below.
        initStrings();

        // Created before loadConfig, which sets bits on it directly.
        enabledCategories = new BitSet(categoryCount);

        // Sized LAST+1 so it can be indexed by category number. Slot 0 is filled but matches no
        // category.
        String[] categoryString = new String[LAST+1];

        categoryString[0] = unscrambleToString(toScrambledChars(""));
        categoryString[ALL] = unscrambleToString(toScrambledChars(""));
        categoryString[OFF] = unscrambleToString(toScrambledChars(""));
        categoryString[CCACHE] = unscrambleToString(toScrambledChars(""));
        categoryString[AS] = unscrambleToString(toScrambledChars(""));
        categoryString[CONFIG] = unscrambleToString(toScrambledChars(""));
        categoryString[EXCEPTION] = unscrambleToString(toScrambledChars(""));
        categoryString[CRYPTO] = unscrambleToString(toScrambledChars(""));
        categoryString[KTAB] = unscrambleToString(toScrambledChars(""));
        categoryString[KDC] = unscrambleToString(toScrambledChars(""));
        categoryString[RCACHE] = unscrambleToString(toScrambledChars(""));
        categoryString[TGS] = unscrambleToString(toScrambledChars(""));
        categoryString[TOOL] = unscrambleToString(toScrambledChars(""));
        categoryString[UTIL] = unscrambleToString(toScrambledChars(""));

        categoryPrefixes = categoryString;

        exitMessage = unscrambleToString(toScrambledChars(""));

         try {
            // KrbConfigAction runs inside doPrivileged, and its String result becomes the
            // configuration value that loadConfig parses.
            configSetting = AccessController.doPrivileged(
                    new KrbConfigAction());
            loadConfig();
            updateSummary();
        } catch (Exception exc) {
            // If loading fails, KDC is enabled and the configuration value is dropped.
            // updateSummary is not reached on this path.
            System.err.println(unscrambleToString(toScrambledChars(""))+exc.toString());
            enabledCategories.set(KDC);
            configSetting = null;
        }
    }

    /**
     * Declared after the static block without an initializer. An initializer here would run after
     * initStrings and overwrite the table.
     */
    private static String[] decodedStrings;

    private static void initStrings() {
        // The 39 slots are filled in a local array and then published, so decodedStrings is either
        // null or complete.
        String tmpArray[] = new String[39];
        unscrambleStrings(tmpArray);
        decodedStrings = tmpArray;
    }
    // invoke method to initialise string literals
    private static void unscrambleStrings(String strs[]) {
        // Each slot is decoded separately. The index a slot holds is the index the print, summary
        // and parsing code reads it by.
        int offset = 0;
        strs[offset] = unscrambleToString(toScrambledChars(""));
        offset = 1;
        strs[offset] = unscrambleToString(toScrambledChars(""));
        offset = 2;
        strs[offset] = unscrambleToString(toScrambledChars(""));
        offset = 3;
        strs[offset] = unscrambleToString(toScrambledChars(""));
        offset = 4;
        strs[offset] = unscrambleToString(toScrambledChars(""));
        offset = 5;
        strs[offset] = unscrambleToString(toScrambledChars(""));
        offset = 6;
        strs[offset] = unscrambleToString(toScrambledChars(""));
        offset = 7;
        strs[offset] = unscrambleToString(toScrambledChars(""));
        offset = 8;
        strs[offset] = unscrambleToString(toScrambledChars(""));
        offset = 9;
        strs[offset] = unscrambleToString(toScrambledChars(""));
        offset = 10;
        strs[offset] = unscrambleToString(toScrambledChars(""));
        offset = 11;
        strs[offset] = unscrambleToString(toScrambledChars(""));
        offset = 12;
        strs[offset] = unscrambleToString(toScrambledChars(""));
        offset = 13;
        strs[offset] = unscrambleToString(toScrambledChars(""));
        offset = 14;
        strs[offset] = unscrambleToString(toScrambledChars(""));
        offset = 15;
        strs[offset] = unscrambleToString(toScrambledChars(""));
        offset = 16;
        strs[offset] = unscrambleToString(toScrambledChars(""));
        offset = 17;
        strs[offset] = unscrambleToString(toScrambledChars(""));
        offset = 18;
        strs[offset] = unscrambleToString(toScrambledChars(""));
        offset = 19;
        strs[offset] = unscrambleToString(toScrambledChars(""));
        offset = 20;
        strs[offset] = unscrambleToString(toScrambledChars(""));
        offset = 21;
        strs[offset] = unscrambleToString(toScrambledChars(""));
        offset = 22;
        strs[offset] = unscrambleToString(toScrambledChars(""));
        offset = 23;
        strs[offset] = unscrambleToString(toScrambledChars(""));
        offset = 24;
        strs[offset] = unscrambleToString(toScrambledChars(""));
        offset = 25;
        strs[offset] = unscrambleToString(toScrambledChars(""));
        offset = 26;
        strs[offset] = unscrambleToString(toScrambledChars(""));
        offset = 27;
        strs[offset] = unscrambleToString(toScrambledChars(""));
        offset = 28;
        strs[offset] = unscrambleToString(toScrambledChars(""));
        offset = 29;
        strs[offset] = unscrambleToString(toScrambledChars(""));
        offset = 30;
        strs[offset] = unscrambleToString(toScrambledChars(""));
        offset = 31;
        strs[offset] = unscrambleToString(toScrambledChars(""));
        offset = 32;
        strs[offset] = unscrambleToString(toScrambledChars(""));
        offset = 33;
        strs[offset] = unscrambleToString(toScrambledChars(""));
        offset = 34;
        strs[offset] = unscrambleToString(toScrambledChars(""));
        offset = 35;
        strs[offset] = unscrambleToString(toScrambledChars(""));
        offset = 36;
        strs[offset] = unscrambleToString(toScrambledChars(""));
        offset = 37;
        strs[offset] = unscrambleToString(toScrambledChars(""));
        offset = 38;
        strs[offset] = unscrambleToString(toScrambledChars(""));
}

    private static char[] toScrambledChars(String str) {
        char[] chars = str.toCharArray();
        int len = chars.length;

        // Strings of any length other than one are returned unchanged. A one-char string gets an
        // extra XOR on its only char before the shared unscrambling.
        if (len != 1) {
        	return chars;
        }

        // single-character values carry an extra XOR on their only char
        chars[0] ^= 0x1f;

        return chars;
    }

    private static String unscrambleToString(char[] scrambledValue) {
        int len = scrambledValue.length;

        // The input array is modified in place and not copied.
        char[] value = scrambledValue;

        // XOR every char with a five-value rotating key
        for (int index = 0; index < len; index++){
        	int bitFlip;
        	// The key value is chosen by index modulo 5. Index 7, for example, gives 2 and uses
        	// the third key value.
        	switch (index%5) {
                case 0: bitFlip = 0x71; break;
                case 1: bitFlip = 0x73; break;
                case 2: bitFlip = 0x44; break;
                case 3: bitFlip = 0x49; break;
                default: bitFlip = 0x1f; break;
        	}
        	value[index] = (char)(value[index] ^ bitFlip);
        }

        // The result is interned, so equal decoded strings share one instance.
        return new String(value).intern();
    }
}
