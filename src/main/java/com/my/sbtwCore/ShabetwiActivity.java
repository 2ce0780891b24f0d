/*
 * Main client screen: finds an access token, then shows the home timeline and lets the user post
 * text typed or spoken. onCreate tries intent extras from CallBackActivity, then default
 * preferences, then the encrypted files that CallBackActivity writes. With a token it builds the
 * UI and a Twitter client and loads the timeline. Without one it gets a request token, leaves it
 * and the authorization in static fields for CallBackActivity, opens the authorization page in a
 * browser and finishes. Network calls run on worker threads and post UI updates through a
 * main-thread Handler, which also dismisses the spinner shown before each call.
 */
package com.my.sbtwCore;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.OAuthAuthorization;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationContext;

//
//	Twitterクライアント「しゃべつい」
//
public class ShabetwiActivity extends Activity implements OnClickListener {
	
    private ListView _listView;
    private EditText _text;
    /**
     * Written by the worker thread in ListupTimeline and read by the runnable it then posts to
     * _handler.
     */
    private ResponseList<Status> _timelines;
    private TweetAdapter<Status> _adapter;
    /**
     * Replaced by each ShowSpinnerProgress call, so the dismiss calls act on the most recent
     * dialog.
     */
    private ProgressDialog _progressDialog;
    /**
     * Created when the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private Handler _handler = new Handler();
    /**
     * Trimmed text of the tweet being sent; set on the UI thread in PostTweet and read by its
     * worker thread.
     */
    private String _content = "";
    private ImageButton _speech;
    private ImageButton _expander;
    private TableLayout _table;
    private Twitter _tw;
    private AdView adView = null;	// adMob
    
    // コンシューマーキー＆コンシューマーシークレット
    private final static String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
    private final static String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
   
    public final static String EXTRA_TOKEN = "ExtraToken";		//再起動時にIntentにアクセストークンを入れて渡す時の変数
    public final static String EXTRA_TOKEN_SEC = "ExtraTokenSec";
    
    /**
     * onCreate only reads and removes these keys; nothing in this class writes them.
     */
    private final static String SP_TOKEN = "Token";				//トークンを暫定的にプレファレンスで保持する時の変数
    private final static String SP_TOKEN_SEC = "TokenSecret";
    
    /**
     * These file names are shared with CallBackActivity.saveEncrypted, which writes the files that
     * getToken reads.
     */
    public final static String ENC_TOKEN = "EncToken";			//暗号化されたトークンをファイルに入れて渡す時の変数
    public final static String ENC_TOKEN_SEC = "EncTokenSec";
    
    public final static String IV = "IV";						//IV
    public final static String PRIVATE_KEY = "PrivateKey";		//暗号化の秘密鍵
    
    /**
     * Static so that CallBackActivity, a separate activity, can complete the exchange with the
     * same objects.
     */
    public static OAuthAuthorization Oauth = null;				//認可情報（スレッドなどでインスタンス渡しをするときに使用）
    public static RequestToken ReqToken = null;					//リクエストトークン
    
	private static final int SPEECH_REQUEST = 1;
	private static final String MY_AD_UNIT_ID = "YOUR_AD_UNIT_ID"; // AdMobの識別文字列
	/**
	 * Checked against String.length(), which counts UTF-16 chars.
	 */
	private static final int MAX_LENGTH = 140; 	//  文字数の上限。
	
	private static final int MENU_UPDATE = Menu.FIRST;
	private static final int MENU_EXIT = Menu.FIRST + 1;
	
	/**
	 * _defaultHeight keeps the height to restore when expander opens the input table again.
	 */
	private boolean _shrinked = false;
	private int _defaultHeight = 0;

	//
	//	アクティビティのオンクリエイトステートメント
	//
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String tokenStr = null;
        String tokenSecStr = null;
        
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if(bundle != null)
        {
        	tokenStr = bundle.getString(EXTRA_TOKEN);
            tokenSecStr = bundle.getString(EXTRA_TOKEN_SEC);
        }
        
        // Token sources are tried in order: intent extras, then preferences, then encrypted files.
        if (tokenStr == null || tokenSecStr == null) {
        	//---------------------------------------------
        	//トークンかトークンシークレットが取得できなかった場合
        	//---------------------------------------------
            SharedPreferences	sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            tokenStr = sp.getString(SP_TOKEN, null);
            tokenSecStr = sp.getString(SP_TOKEN_SEC, null);
            
            // If either preference value is present, both are removed and both locals reset to
            // null, so this launch falls into the authorization branch.
            if(tokenStr!=null || tokenSecStr!=null)
            {
            	//プレファレンスに残っているトークンをクリアする
            	SharedPreferences.Editor edit = sp.edit();
            	edit.remove(SP_TOKEN);
            	edit.remove(SP_TOKEN_SEC);
            	edit.commit();
            	tokenStr = null;
            	tokenSecStr = null;
            }
        	else
            {
           		//ともにプレファレンスから取れないようだった場合には暗号化されたデータがないか探す
           		try {
					// getToken returns two nulls when no key file exists, which also leads to
					// authorization.
					String[] results = getToken();
					tokenStr = results[0];
					tokenSecStr = results[1];
				} catch (Exception e) {
		        	Toast.makeText(getApplicationContext(), getString(R.string.fatal_error) + System.getProperty("line.separator") + e.getMessage(), Toast.LENGTH_LONG).show();
		        	finish();
		        	return;
				}
           	}
		}
        //
        //	トークンがもう得られている場合
        //
        if(tokenStr != null && tokenSecStr != null){
        	//----------------------------------
        	// トークンが得られたとき
        	//----------------------------------
            setContentView(R.layout.main);
            // 有料版か無料版か
            if( !Util.isPayApp(getApplicationContext()) )
            {
            	// The banner is added only when Util.isPayApp returns false.
            	adView = new AdView(this, AdSize.BANNER, MY_AD_UNIT_ID);
                LinearLayout layout = (LinearLayout)findViewById(R.id.linearLayoutAd);
                layout.addView(adView);                // バナーの読み込み
                adView.loadAd(new AdRequest());
        	}
            //
            //コントロールの取得
            //
            _adapter = new TweetAdapter<Status>(getApplicationContext(), R.layout.list_item);
            _text = (EditText) findViewById(R.id.editText);
            _listView = (ListView) findViewById(R.id.listView);
            _listView.setAdapter(_adapter);
            _speech = (ImageButton) findViewById(R.id.speak_button);
			PackageManager pm = getPackageManager();
			List<ResolveInfo> activities = pm.queryIntentActivities(
					new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
			// With no activity for ACTION_RECOGNIZE_SPEECH the button is disabled, which also
			// stops onStart from launching recognition.
			if (activities.size() == 0) {
				_speech.setEnabled(false);
			}
			else{
				_speech.setOnClickListener(this);
			}
			
            View postButton = findViewById(R.id.post_button);
            postButton.setOnClickListener(this);
            
            _table = (TableLayout)findViewById(R.id.TableLayout1);
            
            _expander = (ImageButton) findViewById(R.id.expander_button);
            _expander.setOnClickListener(this);
            
            // CreateTwitter must run first because ListupTimeline's worker thread uses _tw.
            CreateTwitter(tokenStr, tokenSecStr);
            ListupTimeline();
        }
        else{
        	//------------------------------------------
	        // トークンがもらえていない場合
	        // コールバックを処理させるアクティビティで認可後取得するのでこの段階ではトークンを受け取れていない
	        //------------------------------------------
            Oauth = new OAuthAuthorization(ConfigurationContext.getInstance());
            Oauth.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
            try {
	            // This callback URL is what CallBackActivity matches with its startsWith check.
	            ReqToken = Oauth.getOAuthRequestToken("Callback://CallBackActivity");
			} catch (TwitterException e) {
				if(e.isCausedByNetworkIssue())
	            	Toast.makeText(this, getString(R.string.network_unavailable), Toast.LENGTH_LONG).show();
	        	else Toast.makeText(this, getString(R.string.twitter_anavailable), Toast.LENGTH_LONG).show();
	        	finish();
				return;
			}
		    String UrlReq = ReqToken.getAuthorizationURL();
            Intent i = new Intent (Intent.ACTION_VIEW, Uri.parse(UrlReq));
            // FLAG_ACTIVITY_NO_HISTORY keeps the browser page out of the back stack; control
            // returns through CallBackActivity instead.
            i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(i);
            finish();
		}
    }
    
	@Override
	protected void onStart() {
		// Reopens the input table if it was left shrunk, so each start shows it expanded.
		if( _shrinked ) expander();
		// Recognition starts on every start when available, so the user can speak straight away.
		if( _speech.isEnabled() ){
			startVoiceRecognitionActivity();
		}
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		// AdMobの後処理
		if( adView != null )	adView.destroy();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean ret = super.onCreateOptionsMenu(menu);
        MenuItem item;
        
        item = menu.add(Menu.NONE, MENU_UPDATE, Menu.NONE, R.string.list_update_button);
        item.setIcon(android.R.drawable.ic_popup_sync);
        
        // Order Menu.FIRST puts Exit after Update, whose order is Menu.NONE (0).
        item = menu.add(Menu.NONE, MENU_EXIT, Menu.FIRST, R.string.menu_exit);
        item.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		return ret;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b = true;
        switch (item.getItemId()) {
            case MENU_UPDATE:
                ListupTimeline();
                break;
            case MENU_EXIT:
                finish();
                break;
            default:
                b = super.onOptionsItemSelected(item);
                break;
        }
        return b;
    }
    
	//
	//	暗号化されたトークンとトークンシークレットをデバイスから取得
	//
	private String[] getToken() throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException, IOException 
	{
    	// Stays {null, null} when the key file is absent, which onCreate reads as "no token".
    	String[] results = {null, null};
    	File file = getFileStreamPath(PRIVATE_KEY);
   		if(file.exists())
   		{
   			// Private Keyを読み込み
   			FileInputStream in = openFileInput(PRIVATE_KEY);
   			// available() is used as the file size, and each buffer is filled with a single read.
   			int len = in.available();
   			byte[] bkey = new byte[len];
   			len = in.read(bkey);
   			in.close();
   			
   			SecretKeySpec key = new SecretKeySpec(bkey, "AES");
   			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");

   			in = openFileInput(IV);
   			len = in.available();
   			byte[] iv = new byte[len];
   			len = in.read(iv);
   			in.close();
   			IvParameterSpec ips = new IvParameterSpec(iv);
   			// One init with the stored IV serves both ciphertexts, matching the single encrypt
   			// init in CallBackActivity.saveEncrypted.
   			c.init(Cipher.DECRYPT_MODE, key, ips);
   			
   			
   			//暗号化されたトークンの読み出し
   			in = openFileInput(ENC_TOKEN);
   			len = in.available();
   			byte[] btoken = new byte[len];
   			len = in.read(btoken);
   			in.close();
   			
   			//暗号化されたトークンシークレットの読み出し
   			in = openFileInput(ENC_TOKEN_SEC);
   			len = in.available();
   			byte[] btokenSec = new byte[len];
   			len = in.read(btokenSec);
   			in.close();
   			
   			// Decoded with the default charset, as the bytes were encoded in saveEncrypted.
   			results[0] = new String(c.doFinal(btoken));
   			results[1] = new String(c.doFinal(btokenSec));
	    }
		return results;
	 }
    
	//
	// 音声認識関係。
	// 音声認識を行うインテントを立ち上げる
	//
	private void startVoiceRecognitionActivity() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.recognizer_prompt));
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		// Up to five candidates are asked for, but setSpeechText uses only the first.
		intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
		startActivityForResult(intent, SPEECH_REQUEST);
	}
	//
	// 音声認識のリザルトをハンドルするところ。
	// 
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result is handled only when it matches SPEECH_REQUEST and was not cancelled.
		if (resultCode == RESULT_OK && requestCode == SPEECH_REQUEST) {
			// 候補一覧を取得
			ArrayList<String> list = data
					.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			// 一番可能性の高い候補をテキストボックスに表示
			try {
				setSpeechText(list);
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	//
	//スピーチした文字列をEditTextに登録
	//
	private void setSpeechText(ArrayList<String> list) {
		// An empty candidate list leaves the text unchanged.
		if (list.size() != 0) {
			String bestResult = list.get(0);
			String currentText = _text.getText().toString();
			StringBuilder sb = new StringBuilder(currentText);
			// getSelectionStart gives -1 when there is no cursor; the text is then appended at the
			// end.
			int insertIndex = _text.getSelectionStart();
			if (insertIndex < 0) {
				insertIndex = currentText.length();
			}
			int cursolLength;
			// Example: text "abc", cursor 1, result "X" gives "aXbc" with the cursor at 2, just
			// after the inserted text.
			if (insertIndex == currentText.length()) {
				sb.append(bestResult);
				cursolLength = sb.length();
			} else {
				sb.insert(insertIndex, bestResult);
				cursolLength = insertIndex + bestResult.length();
			}
			// Trimming moves the cursor back by the leading whitespace removed, and no further than the end.
			String trimmed = sb.toString().trim();
			_text.setText(trimmed);
			// Example: empty text and result " hi" give sb " hi" and cursolLength 3; trimmed is
			// "hi" at index 1, so the cursor goes to 2, clamped to the range 0 to 2.
			_text.setSelection(Math.max(0, Math.min(cursolLength - sb.indexOf(trimmed), trimmed.length())));
			
			//IMEを表示
			InputMethodManager manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			// Shows the keyboard so the spoken text can be edited at once.
			manager.showSoftInput(_text, 0);
			
		}
	}
   	//
   	//	アクセストークンからTwitterのインスタンスを生成する
   	//
   	private void CreateTwitter(String token, String tokensec)
    {
    	// The client gets the same consumer pair used for the request token plus the user's access
    	// token; every later call goes through _tw.
    	Twitter tw = new TwitterFactory().getInstance();

    	AccessToken at = new AccessToken(token, tokensec);
    	tw.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
    	tw.setOAuthAccessToken(at);
    	_tw = tw;
    }
    
	//----------------------------------
	// エラーメッセージをトーストする
	//----------------------------------
    private void ShowErrorMessage(final String errorMessage) {
    	// Called from worker threads, so the dialog and toast are handled on the UI thread through
    	// _handler.
    	_handler.post(new Runnable() {
                public void run() {
                	if(_progressDialog.isShowing())
                		_progressDialog.dismiss();
                	Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                }
            });
    }
    
    //----------------------------------
    // タイムラインを取得して表示する
    //----------------------------------
    private void ListupTimeline() {
        // The spinner is shown on the UI thread before the worker starts and is dismissed on both
        // the success path and the error path.
        ShowSpinnerProgress(getString(R.string.updating_list));
        new Thread(new Runnable() {
    		@Override
            public void run() {
    			try {
					_timelines = _tw.getHomeTimeline();
				} catch (TwitterException e) {
					if(e.isCausedByNetworkIssue())
		            	ShowErrorMessage(getString(R.string.network_unavailable));
		        	else ShowErrorMessage(getString(R.string.twitter_anavailable));
		        	return;
				}
				_handler.post(new Runnable() {
                    public void run() {
                    	_progressDialog.dismiss();
    	                // Change notifications are off while the list is cleared and refilled, so
    	                // only the single notifyDataSetChanged below redraws it.
    	                _adapter.setNotifyOnChange(false);
    	                _adapter.clear();
    	                for (Status twit : _timelines) {
    	                    _adapter.add(twit);
    	                }
    	                _adapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }
    
	private void PostTweet() {
    	// Leading and trailing whitespace is removed before the empty and length checks.
    	_content = _text.getText().toString().trim();
		if (_content.equals(""))
		{
			Toast.makeText(this, getString(R.string.tweet_is_empty), Toast.LENGTH_SHORT).show();
			return;
		}
		int count = _content.length();
		// Example: 145 chars gives over = 145 - 140 = 5, shown in the char_limit_over message.
		if(MAX_LENGTH < count){
			int over = count - MAX_LENGTH;
			String msg = String.format(getString(R.string.char_limit_over), over, MAX_LENGTH);
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			return;
		}

		ShowSpinnerProgress(getString(R.string.sending));
		
    	new Thread(new Runnable() {
    		@Override
            public void run() {
    			try {
					_tw.updateStatus(_content);
					// Cleared only after a successful post.
					_content = "";
				} catch (TwitterException e) {
					if(e.isCausedByNetworkIssue())
		            	ShowErrorMessage(getString(R.string.network_unavailable));
		        	else ShowErrorMessage(getString(R.string.twitter_anavailable));
		        	return;
				}
				_handler.post(new Runnable() {
                    public void run() {
                    	// The input box is emptied only on success, so a failed post keeps the
                    	// user's text.
                    	_text.setText("");
                    	_progressDialog.dismiss();
                    	Toast.makeText(getApplicationContext(), getString(R.string.please_update), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).start();
	}
	
    //
    // 時間のかかる処理中であることを
    // アニメーションで知らせるダイアログ
    //
    private void ShowSpinnerProgress(String message) {
    	_progressDialog = new ProgressDialog(this);
    	_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	_progressDialog.setMessage(message);
    	// Not cancellable, so the dialog stays until a posted runnable dismisses it.
    	_progressDialog.setCancelable(false);
    	_progressDialog.show();
    }

    //
    //  ボタン押下時の処理
    // 
	@Override
	public void onClick(View v) {
		// Views are told apart by id, since one listener serves all three buttons.
		int id = v.getId();
		if( id == R.id.speak_button ){
			startVoiceRecognitionActivity();
		}
		else if ( id == R.id.post_button ){
			PostTweet();
		}
		else if ( id == R.id.expander_button ){
			expander();
		}
	}

	//
	// 入力欄の表示・非表示を切り替える
	//
	private void expander(){
		// The params start as a fresh default object rather than the table's current ones, so
		// _defaultHeight records that default height.
		TableLayout.LayoutParams params = new TableLayout.LayoutParams();
		int id = 0;
		if( !_shrinked ){
			_defaultHeight = params.height;
			// A height of 0 hides the input table; the arrow icon then points down to show it can
			// be opened again.
			params.height = 0;
			_shrinked = true;
			id = android.R.drawable.arrow_down_float;
			//IMEを隠す
			InputMethodManager manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			// The keyboard is hidden along with the input field it was typing into.
			manager.hideSoftInputFromWindow(_text.getWindowToken(), 0);
		}
		else {
			params.height = _defaultHeight;
			_shrinked = false;
			id = android.R.drawable.arrow_up_float;
		}
		_table.setLayoutParams(params);
		_expander.setImageResource(id);
	}
}
