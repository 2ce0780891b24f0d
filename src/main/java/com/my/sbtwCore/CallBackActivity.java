/*
 * Finishes the OAuth sign-in that ShabetwiActivity starts, and is reached through the callback URL
 * that ShabetwiActivity registers with its request token. The verifier from that URL is exchanged
 * for an access token, using the authorization object and request token that ShabetwiActivity left
 * in its static fields before it opened the browser. The token and secret are encrypted under a
 * fresh AES key and written to private files that ShabetwiActivity.getToken reads on later
 * launches. ShabetwiActivity is then restarted with both values as extras, so this launch needs no
 * file read. Any failure shows a toast and finishes.
 */
package com.my.sbtwCore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;

//
//	Callback用アクティビティのクラス。
// 
public class CallBackActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//
		//	IntentのData（URL）を取得。
		//
		AccessToken at = null;
		Intent intent = getIntent();
		Uri uri = intent.getData();
		// The prefix must match the callback URL passed to getOAuthRequestToken in
		// ShabetwiActivity; any other or missing data leaves at null, which the check below turns
		// into a plain finish.
		if (uri != null && uri.toString().startsWith("Callback://CallBackActivity"))
		{
		    String oauthVerifier = uri.getQueryParameter("oauth_verifier");
	        try {
	        	// The verifier only pairs with the request token it was issued for, so this relies
	        	// on ShabetwiActivity.Oauth and ReqToken still holding the objects set in the
	        	// authorization branch of ShabetwiActivity.onCreate.
	        	at = ShabetwiActivity.Oauth.getOAuthAccessToken(ShabetwiActivity.ReqToken, oauthVerifier);
	        } catch (TwitterException e) {
	        	if(e.isCausedByNetworkIssue())
	            	Toast.makeText(this, getString(R.string.network_unavailable), Toast.LENGTH_LONG).show();
	        	else Toast.makeText(this, getString(R.string.twitter_anavailable), Toast.LENGTH_LONG).show();
	        	finish();
	        	return;
	         }
		}
		// Opened without the callback URL, there is no token to save.
		if (at == null) {
			finish();
			return;
		}
        String token = at.getToken();
        String secret = at.getTokenSecret();
        
        try {
			// Saving comes before the restart so that a later launch with no extras can decrypt
			// the token from files; on failure nothing is passed on and the user is not signed in.
			saveEncrypted(token, secret);
		} catch (Exception e) {
        	Toast.makeText(getApplicationContext(), getString(R.string.fatal_error) + System.getProperty("line.separator") + e.getMessage(), Toast.LENGTH_LONG).show();
        	finish();
        	return;
		}
 	       
        Intent startMain = new Intent(getApplicationContext(), ShabetwiActivity.class);
        // Handing the plain values over lets ShabetwiActivity.onCreate skip its preference and
        // file fallbacks on this launch.
        startMain.putExtra(ShabetwiActivity.EXTRA_TOKEN, token);
        startMain.putExtra(ShabetwiActivity.EXTRA_TOKEN_SEC, secret);
     	startActivity(startMain);
        finish();
	}
	
	//
	// AES乱数イニシャライズ
	//256ビット乱数
    private byte[] generateKey() throws NoSuchAlgorithmException{
    	// A 32-byte SecureRandom seed feeds a SHA1PRNG instance, and KeyGenerator draws a 256-bit
    	// AES key from it; the raw 32 key bytes are returned because saveEncrypted both encrypts
    	// with them and writes them to disk.
    	final byte[] SECRET_KEY_SEED = new byte[32]; //32バイト=256ビット
    	Random rnd = new SecureRandom();
	    rnd.nextBytes(SECRET_KEY_SEED);
	    SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
	    sr.setSeed(SECRET_KEY_SEED);
	    final int AES_KEYLENGTH = 256;
	    KeyGenerator kgen = KeyGenerator.getInstance("AES");
	    kgen.init(AES_KEYLENGTH, sr);
	    return kgen.generateKey().getEncoded();
    }
    
    //
    // トークン・シークレット保存
    //
    private void saveEncrypted(String Token, String TokenSecret) throws NoSuchAlgorithmException, 
    	NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, IOException{
    	// A new key is made on every save, so files from an earlier sign-in are replaced as a set
    	// by the writes below.
    	byte[] bkey = generateKey();
    	SecretKeySpec key = new SecretKeySpec(bkey, "AES");
    	Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
    	
    	// No IV is given, so the cipher makes its own; c.getIV() below reads it back for storage.
    	// Both doFinal calls run under this one init and so share the key and IV, which getToken
    	// mirrors by decrypting both with a single init.
    	c.init(Cipher.ENCRYPT_MODE, key);
    	// getBytes uses the platform default charset, and getToken decodes with new String, which
    	// uses the same default.
    	byte[] btoken = c.doFinal(Token.getBytes());
    	byte[] btokenSec = c.doFinal(TokenSecret.getBytes());
    	
		// IV, トークン・シークレット,秘密鍵をファイルに保存
    	FileOutputStream out;
    	// File names come from ShabetwiActivity constants. getToken checks only that PRIVATE_KEY
    	// exists before reading all four files, and that file is written last here.
    	out = openFileOutput(ShabetwiActivity.IV, Context.MODE_PRIVATE);
    	out.write(c.getIV());
		out.close();
		out = openFileOutput(ShabetwiActivity.ENC_TOKEN, Context.MODE_PRIVATE);
		out.write(btoken);
		out.close();
		out = openFileOutput(ShabetwiActivity.ENC_TOKEN_SEC, Context.MODE_PRIVATE);
		out.write(btokenSec);
		out.close();
		out = openFileOutput(ShabetwiActivity.PRIVATE_KEY, Context.MODE_PRIVATE);
		out.write(bkey);
		out.close();
    }
}
