package ncsa.tools.common;

/**
 * Constants shared by the ncsa tools.
 */
public class NCSAConstants {
    public static final String LINE_SEP = System.getProperty("line.separator");
}
