package jp.co.obranix.framework.crypto;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// AES-CBC with PKCS5 padding; the key is cut or zero-filled to the key size; encrypt puts a random IV before the cipher text.
public class AES
{
    public enum KeyBitSize
    {
        KEY_256_BIT(32);

        final int bytes_;

        KeyBitSize(final int bytes)
        {
            bytes_ = bytes;
        }
    }

    private final SecretKeySpec key_;

    public AES(final byte[] key, final KeyBitSize size)
    {
        key_ = new SecretKeySpec(Arrays.copyOf(key, size.bytes_), "AES");
    }

    public byte[] encrypt(final byte[] data) throws Exception
    {
        final byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key_, new IvParameterSpec(iv));
        final byte[] enc = cipher.doFinal(data);
        final byte[] out = Arrays.copyOf(iv, iv.length + enc.length);
        System.arraycopy(enc, 0, out, iv.length, enc.length);
        return out;
    }
}
