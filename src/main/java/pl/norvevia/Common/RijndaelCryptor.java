/*
 * Wraps one AES cipher in CBC mode with PKCS7 padding around a fixed key and IV given at
 * construction. Encrypt and Decrypt both re-initialise the same Cipher before each call, so one
 * instance can switch directions freely. On any checked crypto error they log it under TAG and
 * return null instead of throwing.
 */
package pl.norvevia.Common;

import android.util.Log;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 *    Rijndael Cryptor
 *
 *    This class is a wrapper for AES/CBC/PKCS7Padding encryption.
 *    Works like javax.crypto.* classes but just allows to encrypt
 *    and decrypt byte[] without BASE64 conversions.
 *
 */
public class RijndaelCryptor
{
	private static final String TAG = "KOIOS_CONTROL_RIJNDAEL";

	private static final String ALGORITHM = "AES";
	private static final String TRANSFORMATION = ALGORITHM + "/CBC/PKCS7Padding";
	
	private Cipher cipher;
	private SecretKey key;
	private IvParameterSpec iv;

	/**
	 * Builds the key spec, cipher and IV once; a missing algorithm or padding is only logged, so
	 * the caller gets no exception here.
	 */
	public RijndaelCryptor( byte[] key, byte[] iv )
	{
		try
		{
			this.key = new SecretKeySpec( key, ALGORITHM );
			this.cipher = Cipher.getInstance( TRANSFORMATION );
			this.iv = new IvParameterSpec( iv );
		}
		catch(NoSuchAlgorithmException e)
		{
			logError( "NoSuchAlgorithmException: " + ALGORITHM, e );
		}
		catch(NoSuchPaddingException e)
		{
			logError( "NoSuchPaddingException: PKCS7", e );
		}
	}

	public byte[] Encrypt( byte[] plain )
	{
		try
		{
			// Re-initialising before every doFinal restarts CBC from the stored IV, so each result
			// depends only on its input; a key that is not an AES length fails here and yields
			// null.
			cipher.init( Cipher.ENCRYPT_MODE, key, iv );
			return( cipher.doFinal( plain ) );
		}
		catch(InvalidKeyException e)
		{
			logError( "InvalidKeyException", e);
		}
		catch(InvalidAlgorithmParameterException e)
		{
			logError( "InvalidAlgorithmParameterException: " + ALGORITHM, e );
		}
		catch(IllegalBlockSizeException e)
		{
			logError( "IllegalBlockSizeException", e );
		}
		catch(BadPaddingException e)
		{
			logError( "BadPaddingException", e );
		}
		return null;	
	}

	public byte[] Decrypt( byte[] cipher)
	{
		try
		{
			// The parameter shadows the field, hence this.cipher; bad padding or a length that is
			// not a multiple of 16 bytes is caught and returns null.
			this.cipher.init( Cipher.DECRYPT_MODE, key, iv );
			return( this.cipher.doFinal(cipher) );
		}
		catch(InvalidKeyException e)
		{
			logError( "InvalidKeyException", e);
		}
		catch(InvalidAlgorithmParameterException e)
		{
			logError( "InvalidAlgorithmParameterException: " + ALGORITHM, e );
		}
		catch(IllegalBlockSizeException e)
		{
			logError( "IllegalBlockSizeException", e );
		}
		catch(BadPaddingException e)
		{
			logError( "BadPaddingException", e );
		}
		return null;
	}
	
	private void logError( String msg, Exception e )
	{
		Log.e( TAG, msg, e );
	}
}
