/*
 * Encrypts strings with Triple DES and turns the ciphertext into Base64 text, and decrypt reverses
 * both steps. The constructor builds one key from a fixed string and uses it to initialize an
 * encrypting and a decrypting cipher that every later call reuses. Because every instance derives
 * the same key, text encrypted by one instance decrypts with any other.
 */
package com.galvonex.tl334.cloudbox.utility;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class TripleDesEncrypter {

	private Cipher ecipher;
	private Cipher dcipher;
	private String strKeySpec = "REPLACE_WITH_24_BYTE_KEY";

	public TripleDesEncrypter() {
	        try {
	         	SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
				// getBytes uses the platform default charset, and DESedeKeySpec takes its first 24
				// bytes as key material.
				DESedeKeySpec keySpec = new DESedeKeySpec(strKeySpec.getBytes());
				Key key = keyFactory.generateSecret(keySpec);
				// The bare algorithm name leaves mode and padding to the provider default; both
				// ciphers get the same defaults, which keeps them compatible.
				ecipher = Cipher.getInstance("DESede");
				dcipher = Cipher.getInstance("DESede");
				ecipher.init(Cipher.ENCRYPT_MODE, key);
				dcipher.init(Cipher.DECRYPT_MODE, key);
			}
			catch (javax.crypto.NoSuchPaddingException e) {
	        }
			catch (java.security.NoSuchAlgorithmException e) {
	        }
			catch (java.security.InvalidKeyException e) {
	        }
			catch (java.security.spec.InvalidKeySpecException e) {
	        }
	}

	public String encrypt(String x) {
        String strEncrypt = null;

        // Null or empty input skips encryption and comes back as is.
        if (x != null && x.length() > 0) {
	        try {
	            byte[] bytPlanText = x.getBytes("UTF-8");
	            // Ciphertext is binary, so Base64 turns it into a printable String that decrypt
	            // can decode again.
	            strEncrypt = new String(Base64Coder.encode(ecipher.doFinal(bytPlanText)));
			}
			catch (java.io.UnsupportedEncodingException e) {
            }
			catch (javax.crypto.IllegalBlockSizeException e) {
            }
	        catch (javax.crypto.BadPaddingException e) {
            }
        }

        // On failure the input is returned unchanged
        return (strEncrypt != null) ? strEncrypt : x;
   	}

    public String decrypt(String x) {
        String strDecrypt = null;

        if (x != null && x.length() > 0) {
	        try {
	            // The Base64 is decoded back to ciphertext first. A wrong key or altered text can
	            // surface as BadPaddingException, which leaves x returned. The plaintext is read
	            // as UTF-8 to match encrypt.
	            byte[] bytPlanText = dcipher.doFinal(Base64Coder.decode(x));
	            strDecrypt = new String(bytPlanText, "UTF-8");
			}
			catch (java.io.UnsupportedEncodingException e) {
            }
			catch (javax.crypto.IllegalBlockSizeException e) {
	        }
	        catch (javax.crypto.BadPaddingException e) {
            }
		}

		// On failure the input is returned unchanged
		return (strDecrypt != null) ? strDecrypt : x;
    }

}
