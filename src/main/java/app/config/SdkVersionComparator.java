/*
 * Compares two four-part dotted version strings numerically, part by part from left to right.
 */
package app.config;

public class SdkVersionComparator {

    public static int compareSdkVersion(String standardVersion, String currentVersion) throws Exception {
        String[] standardVersionTokens = standardVersion.split("\\.");
        String[] currentVersionTokens = currentVersion.split("\\.");
        if (standardVersionTokens.length == 4 && currentVersionTokens.length == 4) {
            for (int i = 0; i < standardVersionTokens.length; i++) {
                if (Integer.parseInt(standardVersionTokens[i]) > Integer.parseInt(currentVersionTokens[i])) {
                    return 1;
                } else if (Integer.parseInt(standardVersionTokens[i]) < Integer.parseInt(currentVersionTokens[i])) {
                    return -1;
                }
            }
            return 0;
        }
        throw new Exception("Invalid SdkVersion!");
    }
}
