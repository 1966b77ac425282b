package com.hp.gwlm.security;

import java.security.SecureRandom;

import org.apache.commons.codec.binary.Base64;

/**
 * <i>Not external API.</i>
 * Helper class that aids in the generation of a pass phrase to protect the
 * keys within the GWLM keystore.  Also has methods to encode and decode passwords.
 */

public class GwlmGenerateKeyPass {

    /**
     * Generates a random key pass phrase that can be used to protect the
     * private keys stored in the GWLM keystore.
     * @return The key phrase or null in case of error. The key pass phrase is generated
     *         using a 20 characters string and induces strong randomness using a
     *         SecureRandom generator instance.
     */
    public static String generateKeyPass() {
        int len = 20;
        SecureRandom random = null;
        try {
            random = SecureRandom.getInstance("SHA1PRNG");
        } catch (Exception e) {
        	// This exception should only occur if the implementation for SecureRandom
        	// is not found. We however will not log anything because the caller of
        	// this method has the logging context.
            return null;
        }
        byte[] pass = new byte[len];
        random.nextBytes(pass);
        //  each element represents a character
        String validLetters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789?$&";
        assert (validLetters.length() >= 64);
        char[] randChar = new char[len];
        for (int i = 0; i < len; i++){
        	// note that we need to take the absolute value of the
        	// byte generated because byte supports negative values, but the ascii
        	// table only supports positive values
             randChar[i] = validLetters.charAt(Math.abs(pass[i]) % 64);
        }

        // convert to a string
        String retval = new String(randChar);
        return retval;
    }

    /**
     * Uses the Commons-Codec API to encode a plain text string.
     * @param plainText The plain text to be base64 encoded
     * @return The base64 encoded string, or null for null or empty input.
     */
    public static String encodeString(final String plainText) {
    	if(plainText != null && plainText.length() != 0){
	        Base64 encoder = new Base64();
	        byte[] charString = plainText.getBytes();
	        byte[] encodedChars = null;
	        try{
	        	encodedChars = encoder.encode(charString);
	        }
	        catch(Exception e){
	        	// We will not log anything because the caller of
	        	// this method has the logging context.
	            return null;
	        }
	        String encodedText = new String(encodedChars);
	        return encodedText;
    	}
    	else{
    		return null;
    	}
    }

    /**
     * Uses the Commons-Codec API to decode an encoded string.
     * @param encodedText The base64 encoded text
     * @return The decoded plain text string, or null for null or empty input.
     */
    public static String decodeString(final String encodedText) {
    	if(encodedText != null && encodedText.length() !=0 ){
	    	Base64 decoder = new Base64();
	        byte[] encodedChars = encodedText.getBytes();
	        byte[] charString = null;
	        try {
				charString = decoder.decode(encodedChars);
			} catch (Exception e) {
	        	// We will not log anything because the caller of
	        	// this method has the logging context.
	            return null;
			}
	        String plainText = new String(charString);
	        return plainText;
    	}
    	else{
    		return null;
    	}
    }

    /**
     * Main method that can generate passwords for the truststore, keystore, etc.
     * @param args Send -new to generate a new pass phrase, or -encode / -decode
     * followed by a string to base64 encode or decode it.
     */
    public static void main(String[] args) {
        System.setProperty("java.security.egd", "/dev/urandom");

        // ERROR condition;
        if(args == null || args.length <= 0){
        	System.exit(1);
        }
        if (args[0] != null && args[0].equals("-new")) {
            System.out.println(generateKeyPass());
            System.exit(0);
        }

        if(args[0] != null && args[0].equals("-encode")){
        	if(args.length == 2){
        		if(args[1] != null){
        			System.out.println(encodeString(args[1]));
        			System.exit(0);
        		}
        	}
        	System.exit(1);
        }

        if(args[0] != null && args[0].equals("-decode")){
        	if(args.length == 2){
        		if(args[1] != null){
        			System.out.println(decodeString(args[1]));
        			System.exit(0);
        		}
        	}
        	System.exit(1);
        }
        System.exit(1);
    }
}
