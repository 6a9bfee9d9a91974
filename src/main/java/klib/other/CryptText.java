/*
 * Encrypts and decrypts strings and byte arrays with one cipher per instance, using a key and IV
 * taken from static fields. Strings leave as hex text and come back from it. Plaintext is padded
 * with zero bytes to a multiple of 16 bytes before encryption, and decryption strips trailing zero
 * bytes. Call the static init before construction, because the constructor builds the key and IV
 * specs from those fields.
 */
package klib.other;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import klib.util.KUtil;

public class CryptText {
    private static byte[] s_IvParam = "".getBytes();
    private static byte[] s_SecKey  = "".getBytes();

    private IvParameterSpec m_IvSpec = null;
    private SecretKeySpec   m_KeySpec = null;

    private Cipher m_Cipher = null;

    //Constructor
    public CryptText() {
        //iv
        m_IvSpec  = new IvParameterSpec(s_IvParam);
        // The specs are built here once, so later init calls affect only instances created
        // afterwards.
        m_KeySpec = new SecretKeySpec(s_SecKey, new String(new byte[]{ 65, 69, 83 }));
        try {
            // If this lookup fails, m_Cipher stays null, and every later encrypt or decrypt call
            // catches the resulting exception and returns null.
            m_Cipher = Cipher.getInstance(new String(new byte[]{ 65, 69, 83, 47, 67, 66, 67, 47, 78, 111, 80, 97, 100, 100, 105, 110, 103 }));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Nullable
    public static byte[] hexToBytes(@Nullable String hexCode) {
        if ( hexCode == null )
            return null;

        if (hexCode.length() < 2)
            return null;

        // Two characters make one byte, so an odd trailing character is dropped: "abc" yields one
        // byte from "ab". "ff" parses to 255 and is stored as -1, and non-hex characters throw
        // NumberFormatException.
        byte[] rawData= new byte[hexCode.length() / 2];
        for (int i=0; i<rawData.length; i++) {
            int index = i * 2;
            rawData[i] =  (byte)Integer.parseInt( hexCode.substring(index, index + 2),16 );
        }

        return rawData;
    }

    public static void init(String strIV, String strSec) {
        s_IvParam = strIV.getBytes();
        s_SecKey  = strSec.getBytes();
    }

    @NonNull
    private static byte[] padByte(@NonNull byte[] plaintext){
        // count is always 1 to 16: 20 bytes get 12 zeros for a 32-byte result, and 16 bytes get a
        // whole extra block of 16 zeros.
        int count = 16 - plaintext.length % 16;
        byte[] rsp = new byte[plaintext.length + count];

        for (int i = 0; i<plaintext.length; i++){
            // rsp starts zeroed, so the addition just copies each byte.
            rsp[i]=(byte) (rsp[i] + plaintext[i]);
        }

        for (int i = 0; i<count; i++){
            rsp[plaintext.length+i]=0;
        }

        return rsp;
    }

    @NonNull
    private static String padString(@NonNull String source){
        // pad with zero bytes, the ones decrypt trims, to a whole block of encoded bytes
        int paddingCount = 16 - source.getBytes().length % 16;
        for (int i = 0; i < paddingCount; i++){
            source += "\0";
        }

        return source;
    }

    @Nullable
    public String decrypt(@Nullable String text) {
        if ((text == null) || (text.length() == 0))
            return null;

        try {
            // Each call re-initializes the one shared cipher, which is what lets an instance
            // switch between decrypting and encrypting.
            m_Cipher.init(Cipher.DECRYPT_MODE, m_KeySpec, m_IvSpec);

            //Decrypt
            byte[] decrypted = hexToBytes(text);
            decrypted = m_Cipher.doFinal(decrypted);

            if (decrypted.length > 0) {
                int trim = 0;
                // Every trailing zero byte is stripped, whether it is padding or not, so plaintext
                // that itself ends in zero bytes comes back shorter.
                for(int i = decrypted.length - 1; i >= 0; i--){
                    if(decrypted[i] == 0) trim++;
                    else break;
                }

                if(trim > 0){
                    byte[] newarray = new byte[decrypted.length - trim];
                    System.arraycopy(decrypted, 0, newarray, 0, decrypted.length - trim);
                    decrypted = newarray;
                }

                //decryptedString
                return new String(decrypted, "UTF-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // Reached when decryption produced no bytes at all.
        return null;
    }

    @Nullable
    public String encrypt(@Nullable String text) {
        if ((text == null) || (text.length() == 0))
            return null;

        try {
            m_Cipher.init(Cipher.ENCRYPT_MODE, m_KeySpec, m_IvSpec);
            byte[] encrypted = m_Cipher.doFinal(padString(text).getBytes());

            return KUtil.bytesToHex(encrypted);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Nullable
    public byte[] encrypt(@Nullable byte[] data) {
            if ((data == null) || (data.length == 0))
                return null;

            try {
                m_Cipher.init(Cipher.ENCRYPT_MODE, m_KeySpec, m_IvSpec);
                // Uses the same zero padding as the string form, but returns raw cipher bytes
                // instead of hex.
                return m_Cipher.doFinal(padByte(data));
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

    @Nullable
    public byte[] decrypt(@Nullable byte[] data) {
        if ((data == null) || (data.length == 0))
            return null;

        try {
            m_Cipher.init(Cipher.DECRYPT_MODE, m_KeySpec, m_IvSpec);

            //Decrypt
            byte[] decrypted = m_Cipher.doFinal(data);

            if (decrypted.length > 0) {
                int trim = 0;
                for(int i = decrypted.length - 1; i >= 0; i--){
                    if(decrypted[i] == 0) trim++;
                    else break;
                }

                if(trim > 0){
                    byte[] newarray = new byte[decrypted.length - trim];
                    System.arraycopy(decrypted, 0, newarray, 0, decrypted.length - trim);
                    decrypted = newarray;
                }

                return decrypted;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return null;
    }
}
