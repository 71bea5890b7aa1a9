/*
 * Produces a random integer for cache-busting query values and an MD5 signature for a search
 * request string.
 */
package com.pellato.filmix.Helpers;

import android.support.annotation.NonNull;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

public class Generate {
    public static int INTEGER() {
        // Uniform in 0 to 999999998; a new Random is made on each call.
        return new Random().nextInt(999999999);
    }

    private static final String TEGRAD = "YOUR_API_SALT";

    @NonNull
    public static String MD5(String query, long start) {
        // The signed text joins the fixed method path, the query, the start value and the
        // constant, with no separators.
        String signed_text = String.format("getKPSearchInFilms?keyword=%s%s%s", query, start, TEGRAD);
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(signed_text.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF treats the byte as unsigned, e.g. -1 becomes "ff" instead of a
                // sign-extended value.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                // Pads single-digit values, e.g. 0x0A gives "a" then "0a", so the result is always
                // 32 lowercase hex characters.
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch(NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only if MD5 is unavailable; callers then get an empty string.
        return "";
    }
}
