/*
 * Encrypts and decrypts strings with an AES key that deriveKey stretches from the static
 * passphrase and a caller's salt, carrying the ciphertext as uppercase hex. encrypt turns the text
 * into bytes, encrypts them and hex-encodes the result through toHex. decrypt parses the hex back
 * into bytes and reverses those steps, so it needs the same salt and passphrase that encryption
 * used. generateKey returns a random 256-bit key that encrypt and decrypt never use.
 */
package com.dorvilor.utils;

import android.annotation.SuppressLint;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesCrypto
{
  /**
   * Every key derivation uses this value, so changing it makes all earlier ciphertext
   * undecryptable.
   */
  private static String passphrase = "PASSPHRASE_PLACEHOLDER";
  
  public static String encrypt(final byte[] salt, final String plainText) throws Exception
  {
    final SecretKey key     = deriveKey(salt);
    final byte[]    rawKey  = key.getEncoded();
    // Uses the platform default charset, and decrypt's new String does too, so both ends must run
    // with the same default.
    final byte[]    rawText = plainText.getBytes();
    
    final SecretKeySpec  skeySpec    = new SecretKeySpec(rawKey, "AES");
    // Mode and padding are the provider's defaults for "AES", so encrypt and decrypt must resolve
    // to the same ones.
    final Cipher         cipher      = Cipher.getInstance("AES");
    
    cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
    final byte[]         cipherText  = cipher.doFinal(rawText);
    final String         encryptedString = toHex(cipherText);

    return encryptedString;
  }
  
  public static String decrypt(final byte[] salt, final String encryptedString) throws Exception
  {
    final SecretKey key             = deriveKey(salt);
    final byte[]    rawKey          = key.getEncoded();
    // hex string to bytes
    final byte[]    encryptedBytes  = new byte[encryptedString.length() / 2];
    // Each pair of hex digits becomes one byte: "A7" parses to 167 and the cast makes it -89. An
    // odd trailing character is ignored, and a non-hex pair throws NumberFormatException.
    for (int i = 0;  i < encryptedBytes.length;  i++)
    	encryptedBytes[i] = (byte)Integer.parseInt(encryptedString.substring(2*i, 2*i + 2), 16);
    final SecretKeySpec skeySpec         = new SecretKeySpec(rawKey, "AES");
    final Cipher        cipher           = Cipher.getInstance("AES");
    cipher.init(Cipher.DECRYPT_MODE, skeySpec);
    final byte[]        decryptedBytes   = cipher.doFinal(encryptedBytes);
    final String        plainText        = new String(decryptedBytes);

    return plainText;
  }
 
  @SuppressLint("TrulyRandom")
public static SecretKey generateKey() throws NoSuchAlgorithmException
  {
    final SecureRandom  sr          = new SecureRandom();
    final KeyGenerator kgen        = KeyGenerator.getInstance("AES");
    kgen.init(256, sr);
    return kgen.generateKey();
  }
  
  private static SecretKey deriveKey(final byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException
  {
    final SecretKeyFactory   factory   = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
    // Runs 1000 iterations of PBKDF2 with HMAC-SHA1 to yield 256 bits, so the same salt always
    // reproduces the same key.
    final PBEKeySpec         keySpec   = new PBEKeySpec(passphrase.toCharArray(), salt, 1000, 256);
    final SecretKey          derivedKey= factory.generateSecret(keySpec);
    
    return derivedKey;
  }

  private static String toHex(final byte[] bytes) {

	  if (bytes == null)
		  return "";
	  
	  final String hexChar = "0123456789ABCDEF";
	  final StringBuffer hexString = new StringBuffer(2 * bytes.length);
	  
	  for (int i = 0;  i < bytes.length;  i++)
	  {
		  // The shift sign-extends negative bytes, so the mask keeps only the high nibble. Byte
		  // -89 (0xA7) shifts to 0xFFFFFFFA and masks to 10, giving 'A'; the low nibble 7 then
		  // gives '7'.
		  int nyb = (int)(0x000f & ((int)bytes[i]>>4));
		  hexString.append(hexChar.charAt(nyb));
		  nyb = (int)(0x000f & (int)bytes[i]);
		  hexString.append(hexChar.charAt(nyb));
	  }

	  final String hexDigits = hexString.toString();
      return hexDigits;
  }
}
