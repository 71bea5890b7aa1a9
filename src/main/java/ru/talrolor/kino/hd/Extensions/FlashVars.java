/*
 * Turns a scrambled encoded string back into UTF-8 text. It strips newlines, then swaps each
 * character of the source string with the character at the same index of the exit string, so the
 * two 26-character alphabets trade places. After that it Base64-decodes the result with the
 * Android decoder. Any exception, such as invalid Base64 or an index outside either alphabet,
 * leaves the result as "err".
 */
package ru.talrolor.kino.hd.Extensions;

import android.util.Base64;

public class FlashVars {

    public static String Decode (String raw)
    {
        raw = raw.replace("\n", "");
        String res="err";

        String[] Map = {"0","1","2","3","4","5","7","8","=","B","D","G","H","I","J","L","N","Q","T","W","X","e","g","l"};
        String[] EMap = {"z","n","M","v","s","Y","d","p","h","b","Z","x","R","t","U","y","f","c","i","m","a","o","u","w"};

        String source = "wgiZcRzvxnN28JXt9V74BmYoLh";
        String exit = "luTDQH03G1fMpUaI6kdsbW5ey=";

        try {
            // B64 decode
            String baseI = "";
            Integer fourB[] = {0, 0, 0, 0};
            Integer threeB[] = {0, 0, 0};

            //преобразуем: меняем местами символы source и exit
            for (int i = 0; i < source.length(); i++) {
                // Each pass swaps one character pair in three steps, with "__" as a temporary
                // holder. The input must not already contain "__", or those underscores would also
                // turn into the source character.
                raw = raw.replace(MegaString.From(exit, i), "__")
                        .replace(MegaString.From(source, i), MegaString.From(exit, i))
                        .replace("__", MegaString.From(source, i));
            }
            // Decodes Base64 by hand, four symbols at a time, into baseI. When the string length
            // is not a multiple of 4, the break leaves the slots of the previous group in fourB.
            for (int i2 = 0; i2 < raw.length(); i2 += 4) {
                for (int i3 = 0; i3 < 4; i3++) {
                    if (i2 + i3 >= raw.length())
                        break;
                    // A character outside the 65-symbol alphabet gives -1, which then feeds into
                    // the bit arithmetic.
                    fourB[i3] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".indexOf(MegaString.From(raw, i2 + i3));
                }

                // Joins four 6-bit values into three bytes. For example, fourB {19,22,5,46} gives
                // threeB[0] = 76 + 1 = 77.
                threeB[0] = (fourB[0] << 2) + ((fourB[1] & 0x30) >> 4);
                threeB[1] = ((fourB[1] & 0xf) << 4) + ((fourB[2] & 0x3c) >> 2);
                threeB[2] = ((fourB[2] & 3) << 6) + fourB[3];

                for (int i3 = 0; i3 < 3; i3++) {
                    // Index 64 is '=' in the alphabet, so padding stops output for the remaining
                    // bytes of the group.
                    if (fourB[i3 + 1] == 64)
                        break;
                    baseI += String.valueOf(Character.toChars(threeB[i3]));
                }
            }

            byte[] data = android.util.Base64.decode(raw, android.util.Base64.DEFAULT);

            //UTF-8 decode
            res = new String(data, "UTF-8");

        } catch (Exception e) {
        }
        return res;

    }

}
