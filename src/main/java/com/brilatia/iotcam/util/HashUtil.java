/*
 * Hashes the UTF-8 bytes of a string with a named MessageDigest algorithm and returns the digest
 * as hex text from HexUtil.byteArrayToHex. Each public method only fixes the algorithm name. When
 * the runtime lacks the algorithm, the exception is printed and null is returned, so callers must
 * handle null. main prints every digest of one sample string.
 */
package com.brilatia.iotcam.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtil {

    private static String hashString(String message, String algorithm) {
        String hash = null;
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);//雜湊
            // Fixing UTF-8 makes the digest of non-ASCII text independent of the platform's
            // default charset.
            byte[] hashedBytes = digest.digest(message.getBytes("UTF-8"));

            // Digests are 16 bytes for MD2 and MD5, 20 for SHA-1, and 32, 48 and 64 for SHA-256,
            // SHA-384 and SHA-512.
            hash = HexUtil.byteArrayToHex(hashedBytes);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return hash;
    }

    public static String md2(String message) {
        return hashString(message, "MD2");
    }

    public static String md5(String message) {
        return hashString(message, "MD5");
    }

    public static String sha1(String message) {
        return hashString(message, "SHA-1");
    }

    public static String sha256(String message) {
        return hashString(message, "SHA-256");
    }

    public static String sha384(String message) {
        return hashString(message, "SHA-384");
    }

    public static String sha512(String message) {
        return hashString(message, "SHA-512");
    }

    public static void main(String[] args) {
        String originalStr = "0123456789AaBbCcDdEeFfGgHhIiJjKkLlMmNnOoPpQqRrSsTtUuVvWwXxYyZz";
        String md2 = HashUtil.md2(originalStr);
        System.out.println(String.format("md2 = %s", md2));
        String md5 = HashUtil.md5(originalStr);
        System.out.println(String.format("md5 = %s", md5));
        String sha1 = HashUtil.sha1(originalStr);
        System.out.println(String.format("sha1 = %s", sha1));
        String sha256 = HashUtil.sha256(originalStr);
        System.out.println(String.format("sha256 = %s", sha256));
        String sha384 = HashUtil.sha384(originalStr);
        System.out.println(String.format("sha384 = %s", sha384));
        String sha512 = HashUtil.sha512(originalStr);
        System.out.println(String.format("sha512 = %s", sha512));
    }

}
