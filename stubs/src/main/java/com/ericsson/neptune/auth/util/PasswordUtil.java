// Stand-in for com.ericsson.neptune.auth.util.PasswordUtil (Ericsson Neptune platform auth library, not on any
// registry): the one-way hash in which the local user store (CMS_USER.PASSWORD) keeps passwords. Here SHA-256 of the
// UTF-8 password, Base64-encoded; a user row is made with the same call.
package com.ericsson.neptune.auth.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public final class PasswordUtil {

    private PasswordUtil() {
    }

    /**
     * @param password the clear password (not null)
     * @return its hash, for example "XohImNooBHFR0OVvjcYpJ3NgPQ1qq73WKhHvch0VQtg=" for "password"
     */
    public static String encryptPassword(String password) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        return Base64.getEncoder().encodeToString(md.digest(password.getBytes(StandardCharsets.UTF_8)));
    }
}
