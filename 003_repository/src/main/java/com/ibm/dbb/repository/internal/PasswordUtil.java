package com.ibm.dbb.repository.internal;

import com.ibm.dbb.build.internal.Messages;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class PasswordUtil {
	
	private static final byte[] v1_dbbzkey = new byte[24]; // placeholder, supply the built-in key
	private static final String v1_algorithm = "DESede"; // 168 bit key (minimum length is 112 bits)
	private static final int v1_keylength = 24;
	
	private static final byte[] v2_dbbzkey = new byte[32]; // placeholder, supply the built-in key
	private static final String v2_algorithm = "AES/CBC/PKCS5Padding"; // 256 bit key
	private static final int v2_keylength = 32;
	
	/**
	 * Extracts and decrypts the password in the given file using the
	 * built-in key and an algorithm chosen by the file's version.
	 */
	public String decryptPassword(File passwordFile) throws FileNotFoundException, IOException {
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(passwordFile)) {
			props.loadFromXML(in);
		}
        String version = props.getProperty("version");
        if (version != null && version.equals("1")) {
        	return decryptPassword(props.getProperty("password"), v1_algorithm, v1_dbbzkey, v1_keylength);
        } else {
        	return decryptPassword(props.getProperty("password"), v2_algorithm, v2_dbbzkey, v2_keylength);
        }
	}
	
	/**
	 * Extracts and decrypts the password in the given file using the given
	 * key and an algorithm chosen by the file's version.
	 */
	public String decryptPassword(File passwordFile, byte[] key) throws FileNotFoundException, IOException {
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(passwordFile)) {
			props.loadFromXML(in);
		}
        String version = props.getProperty("version");
        if (version != null && version.equals("1")) {
        	return decryptPassword(props.getProperty("password"), v1_algorithm, key, v1_keylength);
        } else {
        	return decryptPassword(props.getProperty("password"), v2_algorithm, key, v2_keylength);
        }
	}

	/**
	 * Utility method for decrypting the given password string.
	 */
	public String decryptPassword(String password) {
		return decryptPassword(password, v2_dbbzkey);
	}
	
	/**
	 * Utility method for decrypting the given password string.
	 */
	public String decryptPassword(String password, byte[] key) {
		return decryptPassword(password, v2_algorithm, key);
	}
	
	/**
	 * Utility method for decrypting the given password string.
	 * The algorithm argument is ignored; AES is always used.
	 */
	public String decryptPassword(String password, String algorithm, byte[] key) {
		return decryptPassword(password, v2_algorithm, key, v2_keylength);
	}

	/**
	 * Utility method for decrypting the given password string.
	 */
	public String decryptPassword(String password, String algorithm, byte[] key, int keylength) {
		
		if (password==null) {
			throw new IllegalArgumentException(Messages.getMessage("INVALID_NULL_PARAMETER", "password"));
		}

		String clearPassword = password;
		
		try {
			
			Key keySpec = buildKey(key,algorithm,keylength);
						
			Cipher cipher = Cipher.getInstance(algorithm);
			if (algorithm.startsWith("AES")) {
				byte[] ivSpec = new byte[cipher.getBlockSize()];
				IvParameterSpec ivParamSpec = new IvParameterSpec(ivSpec);
				cipher.init(Cipher.DECRYPT_MODE, keySpec, ivParamSpec);
			} else {
				cipher.init(Cipher.DECRYPT_MODE, keySpec);
			}
			byte[] clearBytes = cipher.doFinal(new Base64().decode(password.getBytes("UTF-8")));
			clearPassword = new String(clearBytes,"UTF-8");
			
		} catch (GeneralSecurityException e) {
			
			e.printStackTrace();
			throw new IllegalStateException(Messages.getMessage("PasswordUtility_CIPHER_ERROR",e));
			
		} catch (UnsupportedEncodingException e) {
			
			throw new IllegalStateException(Messages.getMessage("PasswordUtility_UNSUPPORTED_ENCODING","UTF-8"));
			
		}
		
		return clearPassword;
		
	}
	
	/**
	 * Utility method for encrypting and storing the given password
	 * in the given file using AES and the built-in key.
	 * 
	 * @param passwordFile        a Properties file where the password is to be stored.
	 * @param password  The clear text password string.
	 */
	public void encryptPassword(File passwordFile, String password) throws IOException {
		encryptPassword(passwordFile, password, v2_dbbzkey);
	}
	
	/**
	 * Utility method for encrypting and storing the given password
	 * in the given file using AES.
	 * 
	 * @param password    The clear text password string.
	 * @param key The password encryption key.
	 */
	public void encryptPassword(File passwordFile, String password, byte[] key)  throws IOException {
		
		FileOutputStream outStream = null;
		
		try {
			
			Properties props = new Properties();
			props.setProperty("version","2");
			props.setProperty("password", encryptPassword(password, key));
	        outStream = new FileOutputStream(passwordFile);
	        props.storeToXML(outStream,"1.0","UTF-8");
			
		} finally {
			
			if (outStream!=null) outStream.close();
			
		}
		
	}
	
	/**
	 * Utility method for encrypting the given password
	 * 
	 * @param password  The clear text password string.
	 * 
	 * @return  The encrypted password.
	 */
	public String encryptPassword(String password) {
		return encryptPassword(password, v2_dbbzkey);
	}
	
	/**
	 * Utility method for encrypting the given password
	 * 
	 * @param password  The clear text password string.
	 * @param key	The password encryption key
	 * 
	 * @return  The encrypted password.
	 */
	public String encryptPassword(String password, byte[] key) {
		
		if (password==null) {
			throw new IllegalArgumentException(Messages.getMessage("INVALID_NULL_PARAMETER", "password"));
		}
		
		String encryptedPassword = password;
		
		try {
			
			Key keySpec = buildKey(key);
			
			Cipher cipher = Cipher.getInstance(v2_algorithm);
			byte[] ivSpec = new byte[cipher.getBlockSize()];
			IvParameterSpec ivParamSpec = new IvParameterSpec(ivSpec);
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParamSpec);

			byte[] encryptedBytes = cipher.doFinal(password.getBytes("UTF-8"));
			encryptedPassword = new String(new Base64().encode(encryptedBytes),"UTF-8");
			
		} catch (GeneralSecurityException e) {
			
			e.printStackTrace();
			throw new IllegalStateException(Messages.getMessage("PasswordUtility_CIPHER_ERROR",e));
			
		} catch (UnsupportedEncodingException e) {
			
			throw new IllegalStateException(Messages.getMessage("PasswordUtility_UNSUPPORTED_ENCODING","UTF-8"));
			
		}

		return encryptedPassword;
	}
	
	private Key buildKey(byte[] key) {
		return buildKey(key,v2_algorithm,v2_keylength);
	}


	private Key buildKey(byte[] key, String algorithm, int keylength) {
		
		try {
			
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			key = md.digest(key);
			key = Arrays.copyOf(key, keylength);
		
		} catch (NoSuchAlgorithmException e) {
		
			throw new IllegalStateException(e.getMessage(),e);
		
		}	
		
		// Ensure that the algorithm only contains the algorithm bit
		int ndx = algorithm.indexOf("/");
		algorithm = (ndx==-1) ? algorithm : algorithm.substring(0, ndx);
		
		SecretKeySpec keySpec = new SecretKeySpec(key, algorithm);
		
		return keySpec;
		
	}

}
