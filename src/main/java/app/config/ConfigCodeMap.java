/*
 * Holds a fixed lookup from 32-character hex strings to integer codes, built once by a static
 * initializer when the class is first used. S3ConfigHandler.getCodeIndex hashes a JSON string
 * value with DeeplinkUtils.md5LowerOrInput and looks the result up here, returning the mapped code
 * or -1 when the hash is absent.
 */
package app.config;

import java.util.HashMap;
import java.util.Map;

public class ConfigCodeMap {
    /**
     * Codes run 0 to 10 in ones, then 20 to 100 in tens, then 200 to 1000 in hundreds. The final
     * modifier fixes only the reference, not the HashMap's contents.
     */
    public static final Map<String, Integer> codeIndex;

    static {
        Map<String, Integer> map = new HashMap<>();
        map.put("3a2cf27458c9aa3e358f8fc0f002bff6", 0);
        map.put("8893dc16b1b2534bab7b03727145a2bb", 1);
        map.put("b781cbb29054db12f88f08c6e161c199", 2);
        map.put("fe01d67a002dfa0f3ac084298142eccd", 3);
        map.put("3f24e567591e9cbab2a7d2f1f748a1d4", 4);
        map.put("c7a4476fc64b75ead800da9ea2b7d072", 5);
        map.put("495bf9840649ee1ec953d99f8e769889", 6);
        map.put("de5949721e6352f01dfef317c3e898a8", 7);
        map.put("889560d93572d538078ce1578567b91a", 8);
        map.put("2d6128bc89c98dc7a4462e8b310997a4", 9);
        map.put("72b302bf297a228a75730123efef7c41", 10);
        map.put("a9a58fdf2d0f37bad48f6894f08c0dbf", 20);
        map.put("792aa0c6be3e339be78732f13b430afd", 30);
        map.put("4ff258784836201af40c76e8eab23a99", 40);
        map.put("ccf6184efe5e38da61ef2e9a30d1c1ea", 50);
        map.put("a784e16cad62de5c22b5eb96428fe683", 60);
        map.put("006f87892f47ef9aa60fa5ed01a440fb", 70);
        map.put("4e026537a7d32360c5a22b7cb2e7f61a", 80);
        map.put("b3f952d5d9adea6f63bee9d4c6fceeaa", 90);
        map.put("df5d07e9c21209fb3b498f4ddee0f04e", 100);
        map.put("79a7b1f0b4044985f75e8a83533608f2", 200);
        map.put("c48ba993d35c3abe0380f91738fe2a34", 300);
        map.put("9944fe83a25e72559c62d612485de579", 400);
        map.put("c378985d629e99a4e86213db0cd5e70d", 500);
        map.put("328356824c8487cf314aa350d11ae145", 600);
        map.put("287c683aedfe88bbfb62cea45b29bd08", 700);
        map.put("ecbdb882ae865a07d87611437fda0772", 800);
        map.put("57f7e96f370e04546066ee921424c760", 900);
        map.put("cb2a6b634f36e7f2f79d58956819a2d8", 1000);
        // Assigned only after every entry is in, so the static field never exposes a partly filled
        // map.
        codeIndex = map;
    }

}
