/*
 * Encrypts a string with AES under a key made from a string's bytes and Base64-encodes the result
 * into a zero-terminated 256-byte buffer. Decryption reverses these steps. Both return null on any
 * failure.
 */
package nn.pia.direct;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class DirectCrypto {
	
	private final static String Tag = "DirectCrypto";
	private final static String Algorithm = "AES";
	private static final int MaxCodeSize = 256;

	
	public synchronized static byte[] Encrypt(String src, String key) {
		
		try {
	        Cipher cipher = Cipher.getInstance(Algorithm);
	        // The key string's bytes are the AES key, so their count must be a valid AES key size;
	        // otherwise init throws and null is returned.
	        SecretKey skey = new SecretKeySpec(key.getBytes(), Algorithm);
	        cipher.init(Cipher.ENCRYPT_MODE, skey);
	        byte[] srcData = src.getBytes();
	        byte[] destData = Base64.encode(cipher.doFinal(srcData), Base64.DEFAULT);
	        
	        // One byte is kept for the terminator, so encoded output of at most 255 bytes fits;
	        // 256 bytes or more returns null.
	        if (destData.length < MaxCodeSize) {
	        	byte[] ret = new byte[MaxCodeSize];
	        	for (int i = 0; i < destData.length; i++) { ret[i] = destData[i];}
	        	ret[destData.length] = 0;
		        return ret;
	        }
	        else {
		        return null;
	        }
		} catch (Exception e) {
			return null;
		}
	}
	

	public synchronized static String Decrypt(byte[] src, String key) {
		
		try {
	        Cipher cipher = Cipher.getInstance(Algorithm);
	        SecretKey skey = new SecretKeySpec(key.getBytes(), Algorithm);
            cipher.init(Cipher.DECRYPT_MODE, skey);
            byte[] destData = Base64.decode(src, Base64.DEFAULT);
            byte[] decodeData = cipher.doFinal(destData);
	        return new String(decodeData);
		} catch (Exception e) {
			return null;
		}
     		
	}
}
