package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

/** 
 * Krb5Debug prints debugging messages for the debug levels that are
 * enabled. The levels are defined by the constants of this class and are
 * read from the debug configuration when the class is loaded.
 */
public class Krb5Debug {
    public static final int ALL = 1;
    public static final int OFF = 2;
    public static final int CCACHE = 3;
    public static final int AS = 4;
    public static final int CONFIG = 5;
    public static final int EXCEPTION = 6;
    public static final int CRYPTO = 7;
    public static final int KTAB = 8;
    public static final int KDC = 9;
    public static final int RCACHE = 10;
    public static final int TGS = 11;
    public static final int TOOL = 12;
    public static final int UTIL = 13;
    public static final int LAST = 13;

    private static final int DEBUG_LEVEL_COUNT = 14;

    private static BitSet enabledLevels;
    private static String debugConfig;
    private static String debugPropertyName;
    private static String debugDescription;

    private static final String[] levelPrefixes;

    /** Hex dumper for byte arrays. */
    private HexDumpEncoder hexEncoder = new HexDumpEncoder();
    private String principalName;

    private static final String[] strings;

    static {
	strings = new String[] {
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars(""))
	};

	enabledLevels = new BitSet(DEBUG_LEVEL_COUNT);

	levelPrefixes = new String[] {
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars(""))
	};

	String helpText = xorToString(toXorChars(""));
	try {
	    debugPropertyName = helpText;
	    debugConfig =
	      AccessController.doPrivileged(new DebugConfigAction());
	    parseConfig();
	    updateDescription();
	} catch (Exception e) {
	    System.err.println(xorToString(toXorChars(""))
				+ e.toString());
	    enabledLevels.set(KDC);
	    debugConfig = null;
	}
    }

    public Krb5Debug() {
	this(null);
    }

    /**
     * Create a Krb5Debug object with a server name as a prefix for
     * each message. If the principal name is not specified, then ""
     * is used.
     * @param principal the name of the server to be prefixed in the message.
     */
    public Krb5Debug(String principal) {
	if (principal != null) 
	    principalName = principal;
	else 
	    principalName = "";
    }

    /**
     * Output debugging message if debugging level is set at 
     * level. Nothing is printed for the levels ALL and OFF.
     * @param level the debug level to be compared to for output
     * @param message  the message to be printed to System.out.
     */
    public void out(int level, String message) {
	String caller = Thread.currentThread().getName();

	if (level == ALL || level == OFF) //can't print with OFF or ALL
	    return; 
	try {
	    if (!on(level))
		return;
	    String line;
	    if (principalName != null) {
		line = levelPrefixes[level] + principalName + " "
		    + (principalName.indexOf(caller) > 0 ? "" : caller)
		    + " " + message;
	    } else {
		line = levelPrefixes[level] + " "
		    + (principalName.indexOf(caller) > 0 ? "" : caller)
		    + " " + message;
	    }
	    System.out.println(line);
	    System.out.flush();
	} catch (Exception e) {
	    System.out.println(strings[3]
			       + e.toString());
	    enabledLevels = new BitSet(DEBUG_LEVEL_COUNT);
	    updateDescription();
	}
    }

    /**
     * Output debugging message if debugging level is set at
     * level.
     * @param level the debug level to be compared to for output
     * @param bytes bytes to be printed as a hex dump
     */
    public void out(int level, byte[] bytes) {
	String caller = Thread.currentThread().getName();

	if (level == ALL || level == OFF) //can't print with OFF or ALL
	    return; 
	try {
	    if (!on(level))
		return;
	    String line;
	    if (bytes == null) {
		line = principalName == null ?
		    levelPrefixes[level] + strings[1] :
		    levelPrefixes[level] + principalName + strings[2];
	    } else {
		String hex = hexEncoder.encodeBuffer(bytes);
		if (principalName != null) {
		    line = levelPrefixes[level] + principalName + " "
			+ (principalName.indexOf(caller) > 0 ? "" : caller)
			+ " " + hex;
		} else {
		    line = levelPrefixes[level] + " "
			+ (principalName.indexOf(caller) > 0 ? "" : caller)
			+ " " + hex;
		}
	    }
	    System.out.println(line);
	    System.out.flush();
	} catch (Throwable e) {
	    System.out.println(strings[3]
			       + e.toString());
	    enabledLevels = new BitSet(DEBUG_LEVEL_COUNT);
	    updateDescription();
	}
    }
    
    void outBytesLabeled(int level, byte[] bytes, String label) {
	// the label is not printed
	out(level, bytes);
    }
    
    /** 
     * Check to see if any debugging level is enabled
     * @return true if any level is not OFF
     */
    public static boolean on() {
	return enabledLevels.get(ALL) ||
	    enabledLevels.get(KDC) ||
	    enabledLevels.get(CCACHE) ||
	    enabledLevels.get(CONFIG) ||
	    enabledLevels.get(EXCEPTION) ||
	    enabledLevels.get(CRYPTO) ||
	    enabledLevels.get(AS) ||
	    enabledLevels.get(TGS) ||
	    enabledLevels.get(KTAB) ||
	    enabledLevels.get(RCACHE) ||
	    enabledLevels.get(UTIL) ||
	    enabledLevels.get(TOOL);
    }

    /** 
     * Check to see if level is enabled
     * @return true if this level or ALL is enabled
     */
    public static boolean on(int level) {
	return enabledLevels.get(level) || enabledLevels.get(ALL);
    }

    /**
     * Sets debug level to level
     * @param level the new value of debug level
     */
    public synchronized void set(int level) {
	if (level == OFF) {
	    //reset flag array
	    enabledLevels = new BitSet(DEBUG_LEVEL_COUNT);
	} else if (isValidLevel(level)) {
	    enabledLevels.set(level);
	}
    }

    /**
     * Checks if a level lies within the defined range of levels
     * @param level The level to be checked
     * @return true if level is valid
     */
    private boolean isValidLevel(int level) {
	return (level >= ALL) &&
	    (level <= LAST);
    }

    /**
     * Unsets a debugging level
     * @param level the level to be unset
     */
    public void unset(int level) {
	if (level == OFF) return;
	if (level == ALL) { //reset flag array
	    enabledLevels = new BitSet(DEBUG_LEVEL_COUNT);
	}  else if (isValidLevel(level)) {
	    enabledLevels.clear(level);
	}
    }

    /**
     * Return current debug levels description as a string
     */
    public String toString() {
	return debugDescription;
    }

    /**
     * get a string representation of current levels
     */
    private synchronized static void updateDescription() {

	String STRING_PREFIX=strings[29];
	if (enabledLevels.get(ALL)) {
	    debugDescription = STRING_PREFIX + strings[31];
	} else if (!on()) {
	    debugDescription = STRING_PREFIX + strings[26];
	} else {
	    StringBuffer sb = new StringBuffer(STRING_PREFIX);
	    if (enabledLevels.get(KDC))
		sb.append(strings[32]);
	    if (enabledLevels.get(CONFIG))
		sb.append(strings[35]);
	    if (enabledLevels.get(EXCEPTION))
		sb.append(strings[33]);
	    if (enabledLevels.get(CCACHE))
		sb.append(strings[25]);
	    if (enabledLevels.get(AS))
		sb.append(strings[36]);
	    if (enabledLevels.get(TGS))
		sb.append(strings[27]);
	    if (enabledLevels.get(CRYPTO))
		sb.append(strings[37]);
	    if (enabledLevels.get(KTAB))
		sb.append(strings[30]);
	    if (enabledLevels.get(RCACHE))
		sb.append(strings[28]);
	    if (enabledLevels.get(UTIL))
		sb.append(strings[34]);
	    if (enabledLevels.get(TOOL))
		sb.append(strings[24]);

	    int length = sb.length();
	    if (length > 0 && sb.charAt(length-1) == ' ') {
		sb.setCharAt(length - 1, ']');
	    } else {
		sb.append("");
	    }
	    debugDescription = sb.toString();
	}
    }

    /**
     * output exceptions to debug output
     * @param level the debug level to be compared to for output
     * @param e the exception's toString to be converted to a message
     */
    public void out(int level, Exception e) {
	if (e == null)
	    return;
	try {
	    if (level == EXCEPTION || on(level)) {
		System.out.println(e.toString());
		System.out.flush();
	    }
	} catch (Exception ex) {
	    System.out.println(strings[38]
			       + ex.toString());
	    enabledLevels = new BitSet(DEBUG_LEVEL_COUNT);
	    updateDescription();
	}
    }

    /**
     * output exceptions with e.printStackTrace()
     * @param level the debug level to be compared to for output
     * @param e the exception whose stack trace is printed
     */
    public void exception(int level, Exception e) {
	if (e == null)
	    return;
	try {
	    if (level == EXCEPTION || on(level)) {
		String message =  (principalName != null) ?
		    (levelPrefixes[level] + principalName) :
		    (levelPrefixes[level]);
		System.out.println(message);
		e.printStackTrace();
		System.out.flush();
	    }
	} catch (Exception ex) {
	    System.out.println(strings[0]
			       + ex.toString());
	    enabledLevels = new BitSet(DEBUG_LEVEL_COUNT);
	    updateDescription();
	}
    }

    private static void parseConfig() {
	if (debugConfig == null) {
	    enabledLevels.set(OFF);
	    return;
	}

	StringTokenizer st = new StringTokenizer(debugConfig, strings[7]);

	String token;
	while (st.hasMoreTokens()) {
	    token = st.nextToken();
	    if (token.equalsIgnoreCase(strings[15])) {
		enabledLevels = new BitSet(DEBUG_LEVEL_COUNT);
		return;
	    } else if (token.equalsIgnoreCase(strings[8])) {
		enabledLevels.set(ALL);
		break;
	    } else if (token.equalsIgnoreCase(strings[4])) {
		enabledLevels.set(KDC);
	    } else if (token.equalsIgnoreCase(strings[10])) {
		enabledLevels.set(CCACHE);
	    } else if (token.equalsIgnoreCase(strings[5])) {
		enabledLevels.set(AS);
	    } else if (token.equalsIgnoreCase(strings[23])) {
		enabledLevels.set(TGS);
	    } else if (token.equalsIgnoreCase(strings[11])) {
		enabledLevels.set(CRYPTO);
	    } else if (token.equalsIgnoreCase(strings[12])
		       ||  token.equalsIgnoreCase(strings[13])) {
		enabledLevels.set(CONFIG);
	    } else if (token.equalsIgnoreCase(strings[21])) {
		enabledLevels.set(KTAB);
	    } else if (token.equalsIgnoreCase(strings[16]) || 
		       token.equalsIgnoreCase(strings[22])) {
		enabledLevels.set(EXCEPTION);
	    } else if (token.equalsIgnoreCase(strings[18])) {
		enabledLevels.set(RCACHE);
	    } else if (token.equalsIgnoreCase(strings[9])) {
		enabledLevels.set(UTIL);
	    } else if (token.equalsIgnoreCase(strings[6])
		       || token.equalsIgnoreCase(strings[20])) {
		enabledLevels.set(TOOL);
	    } else if (token.equalsIgnoreCase(strings[19])
		       || token.equalsIgnoreCase(strings[17])
		       || token.equalsIgnoreCase("")
		       || token.equalsIgnoreCase(strings[14])) {
		// print the help text and stop the program
		System.out.println(debugPropertyName);
		System.out.flush();
		System.exit(0);
	    }
	}//while (tokenize) 

	if (enabledLevels.isEmpty())
	    enabledLevels.set(KDC);
    }

    /**
     * First step of decoding a scrambled string constant.
     */
    private static char []toXorChars(String str) {
	char chars[] = str.toCharArray();
	if (chars.length == 1) {
	    chars[0] ^= 0x22;
	}
	return chars;
    }

    /**
     * Second step of decoding a scrambled string constant: every char is
     * xored with a key that repeats every five positions.
     */
    private static String xorToString(char chars[]) {
	int i = 0;
	while (i < chars.length) {
	    int key;
	    switch (i % 5) {
	    case 0:
		key = 47;
		break;
	    case 1:
		key = 50;
		break;
	    case 2:
		key = 120;
		break;
	    case 3:
		key = 38;
		break;
	    default:
		key = 34;
		break;
	    }
	    chars[i] = (char) (chars[i] ^ key);
	    i++;
	}

	return new String(chars).intern();
    }
}
