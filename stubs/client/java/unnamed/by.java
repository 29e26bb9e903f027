/*
 * Stand-in for the obfuscated name of a string helper; hands on to commons-lang3's StringUtils.
 */
package unnamed;

import org.apache.commons.lang3.StringUtils;

public final class by {

    private by() {
    }

    /** How often sub occurs in str, as StringUtils.countMatches(). */
    public static int c(String str, String sub) {
        return StringUtils.countMatches(str, sub);
    }
}
