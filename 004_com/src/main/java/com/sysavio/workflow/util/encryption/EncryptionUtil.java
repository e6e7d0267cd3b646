package com.sysavio.workflow.util.encryption;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Utility class used to encrypt a file to a file and decrypt an encrypted file and vice versa.
 *
 */
public class EncryptionUtil {

    //The secret key used for encryption and decryption.
    private SecretKey key;
    private PBEParameterSpec paramSpec;
    private static String ALGORITHM = "PBEWithMD5AndTripleDES";

    /**
     * Generates a cipher based on the specified String.
     * 
     * @param pass
     *            Pass phrase the key is derived from.
     * @return The PBE cipher, not yet initialized.
     * @throws InvalidKeySpecException
     * @throws InvalidKeyException
     * @throws InvalidAlgorithmParameterException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     */
    private Cipher generateCipher(String pass)
        throws InvalidKeySpecException,
               InvalidKeyException,
               InvalidAlgorithmParameterException,
               NoSuchAlgorithmException,
               NoSuchPaddingException {

        // Salt
        byte[] salt = {
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00
        };

        // Iteration count
        int count = 20;

        // Create PBE key spec
        KeySpec keySpec = new PBEKeySpec(pass.toCharArray(), salt, count);

        key = SecretKeyFactory.getInstance(ALGORITHM).generateSecret(keySpec);

        paramSpec = new PBEParameterSpec(salt, count);

        // Create PBE Cipher
        return Cipher.getInstance(key.getAlgorithm());
    }

    /**
     * Encrypts a license key file to a encrypted file, input and output file paths are specified as parameter to the
     * method.
     *
     * @param pass
     *            Pass phrase to be used to encrypting the file.
     * @param licenseKeyFilePath
     *            The path to the license key file to be encrypted.
     * @param encrFilePath
     *            The path to write the encrypted file.
     */
    public void encryptToFile(String pass, String licenseKeyFilePath, String encrFilePath) {
        try {

            Cipher cipher = generateCipher(pass);

            cipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);

            InputStream fis = new FileInputStream(licenseKeyFilePath);
            FileOutputStream fos = new FileOutputStream(encrFilePath);
            CipherInputStream cis = new CipherInputStream(fis, cipher);

            byte[] buffer = new byte[8];
            int count = cis.read(buffer);

            while (count != -1) {
                fos.write(buffer, 0, count);
                count = cis.read(buffer);
            }
            fis.close();
            fos.close();
            cis.close();

        } catch (Exception e) {
            throw new RuntimeException("Exception occurred while encrypting to a file.", e);
        }
    }

    /**
     * Returns an input stream of the encrypted file specified in the parameter.
     * 
     * @param pass
     *            Pass phrase to be used to decrypt the file.
     * @param encryptedFilePath
     *            The path to the encrypted file.
     * @return A stream yielding the decrypted contents of the file.
     */
    public InputStream getEncryptedInputStream(String pass, String encryptedFilePath) {

        CipherInputStream cis = null;
        try {
            // Create PBE Cipher
            Cipher cipher = generateCipher(pass);
            // Initialize PBE Cipher with key and parameters
            cipher.init(Cipher.DECRYPT_MODE, key, paramSpec);

            cis = new CipherInputStream(new FileInputStream(encryptedFilePath), cipher);

        } catch (Exception e) {
            throw new RuntimeException("Exception occurred while getting encrypted Input Stream.", e);
        }
        return cis;
    }
}
