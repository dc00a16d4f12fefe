/*
 * Runs the login screen. It loads stored settings, requests runtime permissions, creates the
 * shared database helper and communication thread if they don't exist yet, and starts a foreground
 * service. The user logs in with a login and password, a QR code returned by a scanner activity,
 * or an NFC tag id delivered to onNewIntent. Each path fills Global.User and then does one of two
 * things: after at least one sync with no connection it checks the local database, otherwise it
 * queues a register question whose answer comes back through Answer. A successful login saves or
 * clears the remembered credentials, may run DbSyncActivity, and then opens Main. Network
 * broadcasts and communication-thread messages update the no-connection banner, and a 15 second
 * timer marks the server unreachable if no answer ends the progress view first.
 */
package pl.norvevia.koios.koiosInspectionsPl;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.TimeZone;
import java.util.UUID;

import pl.norvevia.Common.ApplicationUpdates;
import pl.norvevia.Common.AutomaticLoginSettings;
import pl.norvevia.Common.ButtonAnimation;
import pl.norvevia.Common.CommonFunctions;
import pl.norvevia.Common.FontManager;
import pl.norvevia.Common.Global;
import pl.norvevia.Common.UserActivity;
import pl.norvevia.Communication.CommunicationThread;
import pl.norvevia.Communication.ErrorCode;
import pl.norvevia.Communication.MessageType;
import pl.norvevia.Communication.QuestionBuffer.IAnswerListener;
import pl.norvevia.Communication.QuestionBuffer.Question;
import pl.norvevia.Communication.QuestionFactory;
import pl.norvevia.Communication.QuestionType;
import pl.norvevia.Data.Settings;
import pl.norvevia.koios.koiosInspectionsPl.db.DBHelper;

/**
 * Implements IAnswerListener because question frames are built with this activity as their
 * listener, so server replies come back to Answer.
 */
public class LoginChoiceActivity extends AppCompatActivity implements IAnswerListener {
	/**
	 * Request codes for startActivityForResult that onActivityResult dispatches on. The settings
	 * QR branch there also uses the literal 100, so a new code must not reuse any of these values
	 * or 100.
	 */
	private static final int SETTINGS_RETURN_CODE = 500;
	/**
	 * Stałe niezbędne dla poprawnego działania różnych operacji - przeważnie skaner kodów
	 */
	private static final int LOGIN_QRCODE_REQUEST_CODE = 200;
	private static final int CODE_DRAW_OVER_OTHER_APP_PERMISSION = 2084;
	private static final int ASK_FOR_EMAIL = 400;
	private static final int DB_SYNC_RESULT = 600;
	/**
	 * Receives status messages from the shared communication thread; onCreate registers it through
	 * prSetEventHandler.
	 */
	private LoginActivityHandler LoginMessageInfo;
	/**
	 * Set by prProgress to say whether a server request is waiting for an answer.
	 */
	boolean FIsInProgress = false;
	/**
	 * Created by prProgress(true) and cancelled by prProgress(false). If it runs out first, the
	 * server connection is marked as lost.
	 */
	CountDownTimer countDownTimerTimeToOffline;
	/**
	 * Created lazily and shared by Close and the sync question in React_UserRegister_Success. Each
	 * use resets the text and both click listeners, so whichever caller showed it last decides
	 * what Yes and No do.
	 */
	Dialog dialogQuestion;
	/**
	 * Reused by ShowInfo for every message; only its text and OK listener change between calls.
	 */
	Dialog dialogInfo;
	Dialog dialogCfgQuestion;
	Button btnLoadSettings;
	Button btnAutomaticLogin;
	Button FBtnLogin;
	Button FBtnLoginQrCode;
	TextView textViewLogin;
	ConstraintLayout constraintLayoutAutomaticLogin;
	LinearLayout layLoading;
	LinearLayout layLogin;
	LinearLayout layNoSettings;
	LinearLayout layProgress;
	TextView layVersionTxt;
	TextView txtNoConnection;
	TextView txtLogout;
	TextView txtConfig;
	CheckBox chbRememberMe;
	/**
	 * Manual login fields; React_UserRegister_Success empties both after a successful login.
	 */
	private TextInputEditText FMail;
	private TextInputEditText FPass;
	TextView txtPassRemind;
	/**
	 * The activity itself. prSendPassReminder casts it to IAnswerListener, which works because
	 * this class implements that interface.
	 */
	Context mContext = this;

	// liczniki nieudanych logowań
	int LoginFailCount = 0;
	/**
	 * React_UserRegister_Success resets both counters to zero.
	 */
	int LoginFailTime = 0;
	private NfcAdapter nfcAdapter;
	/**
	 * Relaunches this same activity with FLAG_ACTIVITY_SINGLE_TOP, so a scanned tag reaches
	 * onNewIntent of the running instance.
	 */
	private PendingIntent nfcPendingIntent;
	/**
	 * Filled by haveAllPermission and passed to requestPermissions by prCheckPermissions, so
	 * haveAllPermission must run first to refresh it.
	 */
	ArrayList<String> FMissingPermissions = new ArrayList<>();
	/**
	 * Request code that onRequestPermissionsResult matches.
	 */
	public final static int PERMISSION_REQUEST_RESULT = 1;

	/**
	 * Uruchomienie synchronizacji bazy danych z serwerem
	 */
	private void prOpenDbSync() {
		// The result returns under DB_SYNC_RESULT. Only RESULT_OK together with a positive
		// employee id goes on to Main.
		Intent intent = new Intent(getApplicationContext(), DbSyncActivity.class);
		startActivityForResult(intent, DB_SYNC_RESULT);
	}

	/**
	 * Check the special permission
	 *
	 * @return true if have all permission, otherwise false
	 */
	private boolean haveAllPermission() {
		// Before API 23, permissions are granted at install time, so there is nothing to ask for
		// at runtime.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		// Cleared first so that repeated calls don't pile up entries from earlier checks.
		FMissingPermissions.clear();
		if (checkSelfPermission(Manifest.permission.NFC) != PackageManager.PERMISSION_GRANTED) {
			FMissingPermissions.add(Manifest.permission.NFC);
		}
		if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			FMissingPermissions.add(Manifest.permission.CAMERA);
		}
		if (checkSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
			FMissingPermissions.add(Manifest.permission.INTERNET);
		}
		if (checkSelfPermission(Manifest.permission.VIBRATE) != PackageManager.PERMISSION_GRANTED) {
			FMissingPermissions.add(Manifest.permission.VIBRATE);
		}
		if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			FMissingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			FMissingPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		}
		if (checkSelfPermission(Manifest.permission.CHANGE_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
			FMissingPermissions.add(Manifest.permission.CHANGE_WIFI_STATE);
		}
		if (checkSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
			FMissingPermissions.add(Manifest.permission.ACCESS_WIFI_STATE);
		}
		if (checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
			FMissingPermissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
		}
		if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			FMissingPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}
		if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			FMissingPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
		}
		if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			FMissingPermissions.add(Manifest.permission.READ_PHONE_STATE);
		}
		if (checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
			FMissingPermissions.add(Manifest.permission.BLUETOOTH);
		}
		if (checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
			FMissingPermissions.add(Manifest.permission.BLUETOOTH_ADMIN);
		}
    // BLUETOOTH_SCAN and BLUETOOTH_CONNECT exist only from API 31, so they are checked only on
    // those versions.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
      if (checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
        FMissingPermissions.add(Manifest.permission.BLUETOOTH_SCAN);
      }
    if (checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
      FMissingPermissions.add(Manifest.permission.BLUETOOTH_CONNECT);
    }
  }
		// True only when no checked permission is missing. For example, if only CAMERA is denied,
		// the list holds one entry and the result is false.
		return FMissingPermissions.size() == 0;
  }

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// An interrupted permission request reports empty arrays; it is ignored rather than
		// treated as a denial.
		if (permissions.length == 0 || grantResults.length == 0) {
			return;
		}
		switch (requestCode) {
			case PERMISSION_REQUEST_RESULT: {
				boolean granted = true;
				// A single denied entry makes the whole request count as denied.
				for (int grantResult : grantResults) if (grantResult != PackageManager.PERMISSION_GRANTED) granted = false;
				// If everything is granted, NFC setup runs again. Any denial finishes this
				// activity.
				if (granted) {
					// Permission granted.
					InitNFC();
				} else {
					// Permission denied.
					finish();// zamknąć aplikację !!!
				}
			}
		}
	}

	/**
	 * Metoda zawierająca informację zwrotną na zadane pytanie
	 *
	 * @param questionUID UUID
	 * @param questionType typ pytania
	 * @param answerFrameBody treść odpowiedzi
	 */
	@Override
	public void Answer(UUID questionUID, final int questionType, final String answerFrameBody, boolean ChangeFormat) {
		// Answer can be called from outside the UI thread, so all view and dialog work is posted
		// to the main looper.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				switch (questionType) {
					case QuestionType.LoginWithoutKeyExchange:// Zarejestruj usera
						prProgress(false);
						// The body is wrapped in a <d> root element before parsing; for example,
						// body x becomes <d>x</d>. On success, the values from
						// Settings.getGpsDistance and Global.User.idPosterunku are written to the
						// default shared preferences before the success handling runs.
						if (QuestionFactory.AnalyseFrame_Register("<d>" + answerFrameBody + "</d>", mContext)) {
							// Loguj usera
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
							SharedPreferences.Editor editor = prefs.edit();
							editor.putInt("GPSDistance", Settings.getGpsDistance());
							editor.putInt("IdPosterunek", Global.User.idPosterunku);
							editor.apply();
							React_UserRegister_Success();
						} else {
							// A failed parse passes code 0, which React_UserRegister_Fail compares
							// against its two ErrorCode constants.
							React_UserRegister_Fail(0);
						}
						break;
					case QuestionType.ANDRO_PASS_REMINDER:// Przypomnij hasło
						prProgress(false);
						if (QuestionFactory.AnalyseFrame_PassReminder("<d>" + answerFrameBody + "</d>")) {
							ShowInfo(getString(R.string.pass_remind_sent));
						} else {
							ShowInfo(getString(R.string.pass_remind_not_sent));
						}
						break;
					case QuestionType.AndroDbSync:// synchronizacja bazy danych
						// Unlike the other cases, the sync frame is parsed without the <d>
						// wrapper. Main opens only when a positive employee id is set.
						QuestionFactory.AnalyseFrame_AndroDbSyncXML(answerFrameBody);
	  					prProgress(false);
					    if (Global.User.IdEmployee > 0) {
                UserActivity.updateLastUserActivityTime();
                Intent intent = new Intent(getApplicationContext(), Main.class);
                startActivity(intent); }
						break;
				}
			}
		});
	}

	/**
	 * React on logged user
	 */
	private void React_UserRegister_Success() {
		// Common end point of every successful login, whether it came from a server answer or from
		// the offline database check.
		FMail.setText("");
		FPass.setText("");
		Global.User.userLogged = true;
		LoginFailTime = 0;
		LoginFailCount = 0;
		// save credentials
		Global.AppSettings.rememberMe = chbRememberMe.isChecked();
		if (Global.AppSettings.rememberMe) {
			Global.AppSettings.remUserLogin = Global.User.UserLogin;
			Global.AppSettings.remUserPassword = Global.User.UserPassword;
			Global.AppSettings.remUserCode = Global.User.UserCode;
		} else {
			Global.AppSettings.remUserLogin = "";
			Global.AppSettings.remUserPassword = "";
			Global.AppSettings.remUserCode = "";
		}
		Global.AppSettings.prSaveSettings(mContext);

		// the synchro with database
		if (Global.HasConnection()) {
			// check if ever synchronized
			if (Global.AppSettings.SyncDate == 0) {
				// A SyncDate of 0 means the database was never synced, so a sync always runs
				// before Main.
				prOpenDbSync();
			} else {
				// A sync is offered only when the server date is positive and newer than the local
				// one. For example, remote 200 against local 100 qualifies; remote 0 or 100 does
				// not, and Main opens directly.
				if (Global.AppSettings.RemoteSyncDate > 0 && Global.AppSettings.RemoteSyncDate > Global.AppSettings.SyncDate) {// if remote synchro date is greater then local synchro date
					if (Global.AppSettings.AutomaticSyncDatabase) {// automatic synchronization of DB
						prOpenDbSync();
					} else {
						// Reuses the dialog that Close may already have created, then replaces its
						// text and listeners for the sync question.
						if (dialogQuestion == null) {
							dialogQuestion = new Dialog(this);
							dialogQuestion.requestWindowFeature(Window.FEATURE_NO_TITLE);
							dialogQuestion.setContentView(R.layout.question);
							dialogQuestion.setCanceledOnTouchOutside(false);
							dialogQuestion.setCancelable(false);
						}
						TextView viewById = dialogQuestion.findViewById(R.id.textViewQuestion);
						viewById.setText(getResources().getString(R.string.questionDbSync));

						Button buttonYes = dialogQuestion.findViewById(R.id.buttonYes);
						buttonYes.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								dialogQuestion.dismiss();
								prOpenDbSync();
							}
						});
						Button buttonNo = dialogQuestion.findViewById(R.id.buttonNo);
						buttonNo.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// Declining the sync still enters Main with the existing local
								// data.
								dialogQuestion.dismiss();
								UserActivity.updateLastUserActivityTime(); // update time of last login
								Intent intent = new Intent(getApplicationContext(), Main.class);
								startActivity(intent);
							}
						});
						dialogQuestion.show();
					}
				} else {
					// Main opens only with a positive employee id. Otherwise the user stays on
					// this screen without any message.
					if (Global.User.IdEmployee > 0) {
						UserActivity.updateLastUserActivityTime();
						Intent intent = new Intent(getApplicationContext(), Main.class);
						startActivity(intent);
					}
				}
			}
		} else {
			// Without a connection, no sync is attempted and Main opens directly when an employee
			// id is set.
			if (Global.User.IdEmployee > 0) {
				UserActivity.updateLastUserActivityTime();
				Intent intent = new Intent(getApplicationContext(), Main.class);
				startActivity(intent);
			}
		}
	}

	/**
	 * Przeslij komunikat o zapomnianym haśle
	 *
	 * @param sMail email uzytkownika
	 */
	private void prSendPassReminder(String sMail) {
		// The address is trimmed before it is queued; mContext is this activity, so the reply
		// arrives in Answer.
		AddQuestionToBuffer(QuestionFactory.CreateQuestionFramePassReminder(
				sMail.trim(),
				(IAnswerListener) mContext));
	}

	/**
	 * Pokaż informację
	 *
	 * @param sInfo treść komunikatu
	 */
	private void ShowInfo(String sInfo) {
		// update info
		if (dialogInfo == null) {
			// The dialog can't be cancelled or closed by touching outside, so the OK button is the
			// only way to close it.
			dialogInfo = new Dialog(this);
			dialogInfo.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialogInfo.setContentView(R.layout.info);
			dialogInfo.setCanceledOnTouchOutside(false);
			dialogInfo.setCancelable(false);
		}
		TextView textViewText = dialogInfo.findViewById(R.id.textViewText);
		textViewText.setText(sInfo);

		Button btnOK = dialogInfo.findViewById(R.id.buttonAddImage);
		// The listener is set again on every call; all it does is dismiss the dialog.
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialogInfo.dismiss();
			}
		});
		dialogInfo.show();
	}

	/**
	 * React on register fail
	 */
	private void React_UserRegister_Fail(int errorCode) {
		// Chooses one of three messages: missing database, agency key error, or unknown user for
		// any other code, including the 0 and 405 passed by this class when they match neither
		// constant.
		if(errorCode==ErrorCode.DatabaseNotFound){//CODE_APPEARANCE_DATABASE
			ShowInfo(getResources().getText(R.string.Main_LoginNoDatabaseFound).toString());
		}else{
			if(errorCode==ErrorCode.AgencyKeyError){//CODE_APPEARANCE_AGENCY_KEY
				ShowInfo(getResources().getText(R.string.Main_LoginAgencyKeyError).toString());
			}else{
				//CODE_NOT_CORRECT or blank return string
				ShowInfo(getResources().getText(R.string.Main_LoginUnknownUser).toString());
			}
		}
		// The logged-in flag is cleared whichever message was shown.
		Global.User.userLogged = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Dispatches on the request codes listed above; any other request code is ignored.
		switch (requestCode) {
			case DB_SYNC_RESULT:
				if (resultCode == RESULT_OK) {
					if (Global.User.IdEmployee > 0) {
						UserActivity.updateLastUserActivityTime();
						Intent intent = new Intent(getApplicationContext(), Main.class);
						startActivity(intent);
					}
				}
				break;
			case CODE_DRAW_OVER_OTHER_APP_PERMISSION:
				if (resultCode == RESULT_OK) {
					//Check if the permission is granted or not.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						// After returning from the overlay settings screen, the permission is read
						// again from the system and stored.
						boolean canDrawOverlays = android.provider.Settings.canDrawOverlays(this);
						Global.AppSettings.canDrawOverlays = canDrawOverlays;
					} else {
						Global.AppSettings.canDrawOverlays = false;
					}
				}
				break;
			case LOGIN_QRCODE_REQUEST_CODE:
				if (resultCode == RESULT_OK) {
					// The scanner returns the code text in the SCAN_RESULT extra, and that text
					// becomes the login code.
					prLoginWithCode(data.getStringExtra("SCAN_RESULT"));
				}
				break;
			case SETTINGS_RETURN_CODE:
				// Settings may have changed in Preferences, so they are reloaded whatever the
				// result code is.
				Global.AppSettings.prLoadSettings(mContext, false);
				break;
			case ASK_FOR_EMAIL:
				if (resultCode == RESULT_OK) {
					// The reminder is sent only for a non-null, non-empty address that, once
					// trimmed, matches the email pattern. Anything else is dropped without a
					// message.
					String eMail = data.getStringExtra("EMAIL");
					if (eMail != null) {
						if (!eMail.isEmpty()) {
							if (isValidEmail(eMail.trim())) {
								prSendPassReminder(eMail);
							}
						}
					}
				}
				break;
			// Request code 100 carries a scanned settings payload; Preferences.fnScanResult
			// reports whether it was applied, and the matching message is shown.
			case 100:// settings QR code scan
				if (resultCode == RESULT_OK) {
					if (Preferences.fnScanResult(data.getStringExtra("SCAN_RESULT"), getApplicationContext())) {
					  // Settings loaded successfully
						ShowInfo(getResources().getText(R.string.Preferences_SettingsLoadedSuccessfully).toString());
					} else {
						ShowInfo(getResources().getText(R.string.Preferences_ErrorDuringSettingsLoad).toString());
					}
				}
				break;
		}
	}

	/**
	 * Disconnects, reloads settings so a changed server address is picked up, then starts
	 * communication again. Does nothing while the thread doesn't exist.
	 */
	private void prRestartCommunication() {
		// stop servive
		if (Global.communicationService != null) {
			Global.communicationService.Disconnect();
			Global.AppSettings.prLoadSettings(mContext, false);
			// start the service
			Global.communicationService.CommunicationStart();
		}
	}

	/**
	 * Sprawdz poprawnosc maila
	 *
	 * @param email email do weryfikacji
	 *
	 * @return true lub false
	 */
	private boolean isValidEmail(String email) {
		// Uses the platform email pattern, and the whole string must match it.
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * Wykonanie pytania bez oczekiwania na odpowiedz
	 *
	 * @param question treść pytania
	 */
	private void AddQuestionToBuffer(Question question) {
		// Relies on onCreate having already created Global.communicationService.
		Global.communicationService.AddQuestion(question, false);
	}

	/**
	 * Login with code from QRCode or NFC
	 *
	 * @param Code user code
	 */
	private void prLoginWithCode(String Code) {
		// A code login empties the login and password so that only the code identifies the user.
		try {
			Global.User.UserLogin = "";
			Global.User.UserPassword = "";
			Global.User.UserCode = Code;
			// Offline login needs at least one past sync, because it checks the local database.
			// With a connection, or with no sync yet, the server is asked; for example, SyncDate 0
			// with no connection still queues a server request.
			if (Global.AppSettings.SyncDate > 0 && !Global.HasConnection()) {// without connection
				// check the credential from sqlite
				if (Global.User.prLoadFromDb(Code, this)) {
					React_UserRegister_Success();
				} else {
					React_UserRegister_Fail(405);
				}
			} else {
				// Shows the progress view and starts the 15 second timer before the request is
				// queued.
				prProgress(true);
				AddQuestionToBuffer(QuestionFactory.CreateQuestionFrameRegister(Code, "", "", this));
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Zamknij program z potwierdzeniem
	 */
	public void Close() {
		// show drawable form
		if (dialogQuestion == null) {
			// Shares dialogQuestion with the sync prompt; the text and both listeners are set
			// again below.
			dialogQuestion = new Dialog(this);
			dialogQuestion.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialogQuestion.setContentView(R.layout.question);
			dialogQuestion.setCanceledOnTouchOutside(false);
			dialogQuestion.setCancelable(false);
		}
		TextView viewById = dialogQuestion.findViewById(R.id.textViewQuestion);
		viewById.setText(getResources().getString(R.string.questionCloseApp));

		Button buttonYes = dialogQuestion.findViewById(R.id.buttonYes);
		buttonYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Confirming ends this activity and then the whole process.
				finish();
				System.exit(0);
			}
		});
		Button buttonNo = dialogQuestion.findViewById(R.id.buttonNo);
		buttonNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialogQuestion.dismiss();
			}
		});
		dialogQuestion.show();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// runs event after scan
		if (intent.getAction() != null) {
			// Any of the three NFC discovery actions counts. The tag's id bytes, converted by
			// CommonFunctions.Bin2Hex, become the login code.
			if (intent.getAction().equals(NfcAdapter.ACTION_NDEF_DISCOVERED) ||
				intent.getAction().equals(NfcAdapter.ACTION_TECH_DISCOVERED) ||
				intent.getAction().equals(NfcAdapter.ACTION_TAG_DISCOVERED)) {
				// NFC Tag found
				Tag TI = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
				// An intent without a tag extra is ignored.
				if (TI != null) {
					prLoginWithCode(CommonFunctions.Bin2Hex(TI.getId()));
				}
			}
		}
	}

	/**
	 * Metoda initująca obsługę NFC
	 */
	private void InitNFC() {
		// The adapter is null on devices without NFC, which is why onResume and onPause check for
		// null.
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		// FLAG_MUTABLE lets the system add the tag extras to this intent when it is sent.
		nfcPendingIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
	}

	private boolean isMyServiceRunning() {
		// Looks for the service class by name in the running-service list; a missing
		// ActivityManager counts as not running.
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		if (manager != null) {
			for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
				if (KoiosService.class.getName().equals(service.service.getClassName())) {
					return true;
				}
			}
		}
		return false;
	}

	private void startMyService() {
		// Sends a start request only if the service isn't already listed as running.
		if (!isMyServiceRunning()) {
			Intent intent = new Intent(this, KoiosService.class);
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Włączenie usługi GPS jeśli ustawienia systemowe na to pozwalają
	 */
	private void prSetupGPS() {
		try {
			// Any exception here is caught and ignored, so startup carries on whether or not GPS
			// could be switched on.
			android.provider.Settings.Secure.setLocationProviderEnabled(getContentResolver(), LocationManager.GPS_PROVIDER, true);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that the inflated layout uses it.
		setTheme(R.style.AppBaseTheme);
		super.onCreate(savedInstanceState);
		// Order matters: settings load before the permission check, which reads ShowAlarmBtn, and
		// before the communication restart, which depends on ConnectionAddress.
		setContentView(R.layout.activity_login_choice);
		// Read the user param from sharedPreferences
		Global.AppSettings.prLoadSettings(mContext, false);
		// Set UTC TimeZone
		Global.dateTimeFormatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
		// check the system permissions
		prCheckPermissions();
		// create the database if none
		if (Global.dataSource == null) {
			// The database helper and the communication thread are process-wide objects kept in
			// Global; only the first activity instance creates them.
			Global.dataSource = new DBHelper(this);
		}

		Global.styles.prLoadStyles();
		if (Global.communicationService == null) {
			Global.communicationService = new CommunicationThread(mContext);
			Global.communicationService.start();
		}
		// Message Handler for window
		LoginMessageInfo = new LoginActivityHandler(new LoginActivityHandler.ActivityHandlerCallbackInterface() {
			// Both callbacks hide the progress view. Errors always refresh the banner, and other
			// messages refresh it only for COMMUNICATION_SUCCESSFULL.
			@Override
			public void OnShowCommunicationError(final int type) {
				prProgress(false);
				prShowErrors();
			}

			@Override
			public void OnMessage(final int what) {
				prProgress(false);
				if (what == MessageType.COMMUNICATION_SUCCESSFULL) {
					prShowErrors();
				}
			}
		});
		Global.communicationService.prSetEventHandler(LoginMessageInfo);
		// Views must be linked before prInternetConnection and the automatic login below, because
		// both use them.
		prLinkComponents();
		// Communication restarts only when a server address is set.
		if (!Global.AppSettings.ConnectionAddress.isEmpty()) {
			prRestartCommunication();
		}
		ApplicationUpdates.checkAppVersion(this);
		// Both login buttons are made visible here, undoing prLinkComponents hiding FBtnLogin.
		FBtnLoginQrCode.setVisibility(View.VISIBLE);
		FBtnLogin.setVisibility(View.VISIBLE);
		prInternetConnection(isOnline());
		InitNFC();
		prSetupGPS();
		startMyService();
		// sprawdź czy ma logować automatycznie
		if (Global.AppSettings.rememberMe) {
			// For automatic login, a remembered login and password take priority over a remembered
			// code; if neither is stored, nothing happens.
			if (!Global.AppSettings.remUserLogin.isEmpty() && !Global.AppSettings.remUserPassword.isEmpty()) {
				Global.User.UserLogin = Global.AppSettings.remUserLogin;
				Global.User.UserPassword = Global.AppSettings.remUserPassword;
				Global.User.UserCode = "";
				prLoginWithCredentials(Global.AppSettings.remUserLogin, Global.AppSettings.remUserPassword);
			} else if (!Global.AppSettings.remUserCode.isEmpty()) {
				Global.User.UserLogin = "";
				Global.User.UserPassword = "";
				Global.User.UserCode = Global.AppSettings.remUserCode;
				prLoginWithCode(Global.AppSettings.remUserCode);
			}
		}
	}

	/**
	 * requestPermissions returns immediately, so the rest of onCreate runs before the user
	 * answers; the answer reaches onRequestPermissionsResult.
	 */
	private void prCheckPermissions() {
		//requesting permission
		if (!haveAllPermission()) {
			// If any permission is denied, an application is closed
			ActivityCompat.requestPermissions(this, FMissingPermissions.toArray(new String[FMissingPermissions.size()]), LoginChoiceActivity.PERMISSION_REQUEST_RESULT);
		}
		// at initialization, the permission haven't granted
		Global.AppSettings.canDrawOverlays = false;
		// canDrawOverlays ends up true except on API 23 and later with the alarm button enabled
		// and no permission. In that case the system settings screen opens and onActivityResult
		// stores the outcome.
		if (Build.VERSION.SDK_INT >= 23) {// if the sdk version is lower than 23 ->permission is granted
			if (Global.AppSettings.ShowAlarmBtn) {// if alarm button is checked -> require permission
				// check if you have permission
				if (!android.provider.Settings.canDrawOverlays(this)) {// have not permission->req permission
					Intent intent2 = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
							Uri.parse("package:" + getPackageName()));
					startActivityForResult(intent2, CODE_DRAW_OVER_OTHER_APP_PERMISSION);
				} else {
					Global.AppSettings.canDrawOverlays = true;
				}
			} else {
				Global.AppSettings.canDrawOverlays = true;// no alarm button, always granted
			}
		} else {
			Global.AppSettings.canDrawOverlays = true;
		}
	}

	private void refreshInterface() {
		// The icon font is applied to the logout and config text views. An empty style string
		// keeps the layout's default colour or logo.
		txtLogout.setTypeface(FontManager.getTypeface(this, "fonts/fontawesome-webfont.ttf"));
		if (!Global.styles.mobileTextColor.equals("")) {
			txtLogout.setTextColor(Color.parseColor(Global.styles.mobileTextColor));
		}
		txtConfig.setTypeface(FontManager.getTypeface(this, "fonts/fontawesome-webfont.ttf"));
		if (!Global.styles.mobileTextColor.equals("")) {
			txtConfig.setTextColor(Color.parseColor(Global.styles.mobileTextColor));
		}
		if (!Global.styles.mobileColor.equals("")) {
			LinearLayout llHeader = findViewById(R.id.appHeader);
			llHeader.setBackgroundColor(Color.parseColor(Global.styles.mobileColor));
		}
		// mobileLocalLogo is used as a file path and decoded straight into the logo view.
		if (!Global.styles.mobileLocalLogo.equals("")) {
			ImageView imageView = findViewById(R.id.imageViewLogo);
			imageView.setImageBitmap(BitmapFactory.decodeFile(Global.styles.mobileLocalLogo));
		}
	}

	/**
	 * Rozdzielenie komponentów do kontrolek z layoutu + nadanie wydarzeń
	 */
	private void prLinkComponents() {
		chbRememberMe = findViewById(R.id.chbRememberMe);
		chbRememberMe.setChecked(Global.AppSettings.rememberMe);
		btnLoadSettings = findViewById(R.id.btnLoadSettings);
		btnAutomaticLogin = findViewById(R.id.btnAutomaticLogin);
		textViewLogin = findViewById(R.id.textViewLogin);
		layLogin = findViewById(R.id.layLogin);
		layNoSettings = findViewById(R.id.layNoSettings);
		constraintLayoutAutomaticLogin = findViewById(R.id.constraintLayoutAutomaticLogin);
		layLoading = findViewById(R.id.layLoading);
		layProgress = findViewById(R.id.linlaHeaderProgress);
		layVersionTxt = findViewById(R.id.layVersionTxt);
		String internalVersion = String.format("KOIOS MOBILE v%1$s", "2.7.0-20221205");
		layVersionTxt.setText(internalVersion);
		txtNoConnection = findViewById(R.id.txtNoConnection);
		txtLogout = findViewById(R.id.txtViewLogout);
		txtConfig = findViewById(R.id.txtViewConfig);
		refreshInterface();

		FMail = findViewById(R.id.email);
		FPass = findViewById(R.id.password);
		txtLogout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Close();
			}
		});
		txtConfig.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// When a settings password is stored, it must be typed exactly before Preferences
				// opens. A wrong entry shows a toast and keeps the dialog open.
				final SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				final String settings_password = prfs.getString("settings_password", "");
				if (settings_password.isEmpty()) {// the password is not filled
					openSettings(false);
				} else {
					// Pass dialog form (setpassworddialog.xml)
					final Dialog setPasswordSettings = new Dialog(mContext, R.style.CustomAlertDialog);
					setPasswordSettings.requestWindowFeature(Window.FEATURE_NO_TITLE);
					setPasswordSettings.setContentView(R.layout.setpassworddialog);
					setPasswordSettings.setCanceledOnTouchOutside(false);
					setPasswordSettings.setCancelable(false);
					// Buttons
					final EditText editTextPassword = setPasswordSettings.findViewById(R.id.editTextPassword);
					MaterialButton btnOk = setPasswordSettings.findViewById(R.id.btnOk);
					btnOk.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (editTextPassword.getText().toString().equals(settings_password)) {
								setPasswordSettings.dismiss();
								openSettings(false);
							} else {
								Toast.makeText(mContext, R.string.wrong_password, Toast.LENGTH_LONG).show();
							}
						}
					});
					MaterialButton btnCancel = setPasswordSettings.findViewById(R.id.btnCancel);
					btnCancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							setPasswordSettings.dismiss();
						}
					});
					setPasswordSettings.show();
				}
			}
		});

		// Shared by the automatic login label and button. It uses the AutomaticLoginSettings
		// credentials and does nothing if either one is empty.
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				view.startAnimation(new ButtonAnimation());
				String loginStr = AutomaticLoginSettings.Login;
				String passwordStr = AutomaticLoginSettings.Password;
				if (!loginStr.isEmpty() && !passwordStr.isEmpty()) {
					prLoginWithCredentials(loginStr, passwordStr);
				}
			}
		};

		textViewLogin.setOnClickListener(onClickListener);
		btnAutomaticLogin.setOnClickListener(onClickListener);

		btnLoadSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens Preferences with AutomaticOpenLoadSettings set to true.
				openSettings(true);
			}
		});

		// show password reminding form
		txtPassRemind = findViewById(R.id.txtPassRemind);
		txtPassRemind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// PassReminderActivity returns the address in the EMAIL extra under ASK_FOR_EMAIL.
				Intent checkPasswordIntent = new Intent(getApplicationContext(), PassReminderActivity.class);
				startActivityForResult(checkPasswordIntent, ASK_FOR_EMAIL);
			}
		});
		FBtnLoginQrCode = findViewById(R.id.btnLoginQrCode);
		if (FBtnLoginQrCode != null) {
			FBtnLoginQrCode.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					view.startAnimation(new ButtonAnimation());
					Intent intent = new Intent(getApplicationContext(), ScannerActivity.class);
					// Asks the scanner for QR codes only; the result returns under
					// LOGIN_QRCODE_REQUEST_CODE.
					intent.putExtra("SCAN_MODE", "ONLY_QR_CODE_MODE");
					startActivityForResult(intent, LOGIN_QRCODE_REQUEST_CODE);
				}
			});
		}
		FBtnLogin = findViewById(R.id.btnLogin);
		if (FBtnLogin != null) {
			FBtnLogin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					v.startAnimation(new ButtonAnimation());
					String sLogin = FMail.getText().toString();
					String sPass = FPass.getText().toString();
					// Both fields must be non-empty, and their text is sent untrimmed.
					if (!sLogin.isEmpty() && !sPass.isEmpty()) {
						prLoginWithCredentials(sLogin, sPass);
					}
				}
			});
			// Hidden here; onCreate makes it visible again after this method returns.
			FBtnLogin.setVisibility(View.GONE);
		}
	}

	private void openSettings(boolean AutomaticOpenLoadSettings) {
		// Every return from Preferences comes back under SETTINGS_RETURN_CODE, which reloads the
		// settings.
		Intent intent = new Intent(getBaseContext(), Preferences.class);
		intent.putExtra("AutomaticOpenLoadSettings", AutomaticOpenLoadSettings);
		startActivityForResult(intent, SETTINGS_RETURN_CODE);
	}

	@Override
	public void onBackPressed() {
		// Back asks for confirmation through Close instead of leaving directly.
		Close();
	}

	/**
	 * Login user with credentials
	 *
	 * @param Login    user login
	 * @param Password user password
	 */
	private void prLoginWithCredentials(String Login, String Password) {
		// Same flow as prLoginWithCode but with a login and password; the code is emptied and the
		// offline check uses the two-argument prLoadFromDb.
		try {
			Global.User.UserLogin = Login;
			Global.User.UserPassword = Password;
			Global.User.UserCode = "";
			if (Global.AppSettings.SyncDate > 0 && !Global.HasConnection()) {// without connection
				// check the credential from sqlite
				if (Global.User.prLoadFromDb(Login, Password, this)) {
					React_UserRegister_Success();
				} else {
					React_UserRegister_Fail(405);
				}
			} else {
				prProgress(true);
				AddQuestionToBuffer(QuestionFactory.CreateQuestionFrameRegister("", Login, Password, this));
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A connection that is still connecting counts as online; a missing connectivity service
	 * counts as offline.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			return netInfo != null && netInfo.isConnectedOrConnecting();
		}
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		UserActivity.Clear();
		// This receiver is unregistered in onPause, and the two calls must stay paired because
		// unregisterReceiver throws for a receiver that isn't registered.
		registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		if (nfcAdapter != null) {
			// Foreground dispatch sends tags to nfcPendingIntent only while this activity is
			// resumed; the null filters accept every tag.
			nfcAdapter.enableForegroundDispatch(this, nfcPendingIntent, null, null);
		}
		refreshInterface();
		// Exactly one panel is shown: the automatic login panel, the no-settings panel when no
		// server address is set, or the normal login form.
		if (AutomaticLoginSettings.Enabled) {
			constraintLayoutAutomaticLogin.setVisibility(View.VISIBLE);
			layLogin.setVisibility(View.GONE);
			layNoSettings.setVisibility(View.GONE);
			btnAutomaticLogin.setText(mContext.getResources().getString(R.string.automatic_login) + "\n");
			textViewLogin.setText(AutomaticLoginSettings.Login);
		} else {
			constraintLayoutAutomaticLogin.setVisibility(View.GONE);
			if (Global.AppSettings.ConnectionAddress.isEmpty()) {
				layLogin.setVisibility(View.GONE);
				layNoSettings.setVisibility(View.VISIBLE);
			} else {
				layLogin.setVisibility(View.VISIBLE);
				layNoSettings.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onPause() {
		unregisterReceiver(networkStateReceiver);
		if (nfcAdapter != null) {
			nfcAdapter.disableForegroundDispatch(this);
		}
		super.onPause();
	}

	/**
	 * A static nested class that holds only the callback, so it keeps no hidden reference to the
	 * activity. The default constructor binds it to the looper of the thread that creates it,
	 * which is the main thread in onCreate.
	 */
	private static class LoginActivityHandler extends Handler {
		private final ActivityHandlerCallbackInterface mCallback;

		LoginActivityHandler(final ActivityHandlerCallbackInterface callback) {
			mCallback = callback;
		}

		public interface ActivityHandlerCallbackInterface {
			void OnShowCommunicationError(final int type);

			void OnMessage(final int what);
		}

		/*
		 * Obsługa komunikatów z wątku komunikacji
		 */
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The five error types call OnShowCommunicationError with the type;
			// COMMUNICATION_SUCCESSFULL calls OnMessage; any other value is ignored.
			switch (msg.what) {
				case MessageType.COMMUNICATION_ERROR:
					mCallback.OnShowCommunicationError(msg.what);
					break;
				case MessageType.COMMUNICATION_ERROR_CHECK_CONFIG:
					mCallback.OnShowCommunicationError(msg.what);
					break;
				case MessageType.COMMUNICATION_ERROR_CHECK_PASSWORD:
					mCallback.OnShowCommunicationError(msg.what);
					break;
				case MessageType.COMMUNICATION_ERROR_OTHER_ERROR:
					mCallback.OnShowCommunicationError(msg.what);
					break;
				case MessageType.COMMUNICATION_TIMEOUT:
					mCallback.OnShowCommunicationError(msg.what);
					break;
				case MessageType.COMMUNICATION_SUCCESSFULL:
					mCallback.OnMessage(msg.what);
					break;
			}
		}
	}

	/**
	 * The banner checks in order: no internet first, then no server connection, and otherwise it
	 * is hidden.
	 */
	private void prShowErrors() {
		if (!Global.fnHasInternetConnection()) {// if there are not the internet connection
			txtNoConnection.setText(getString(R.string.Main_NoCommunication));
			txtNoConnection.setVisibility(View.VISIBLE);
		} else {
			if (!Global.fnHasKoiosConnection()) {// if there are not communication with the server
				txtNoConnection.setText(getString(R.string.CommunicationError_Config));
				txtNoConnection.setVisibility(View.VISIBLE);
			} else {
				txtNoConnection.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * On each connectivity broadcast it reads the active network again instead of using the intent
	 * extras.
	 */
	private final BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
				prInternetConnection(activeNetwork != null && activeNetwork.isConnectedOrConnecting());
			} else {
				prInternetConnection(false);
			}
		}
	};

	private void prInternetConnection(final boolean connected) {
		// The global flag is updated before prShowErrors reads it.
		Global.setInternetConnection(connected);
		prShowErrors();
	}

	/**
	 * Kontrola wskaźnika postępu połączenia komunikacyjnego
	 */
	private void prProgress(boolean InProgress) {
		// Called with true before each server request and with false when any answer or
		// communication message arrives.
		FIsInProgress = InProgress;
		if (InProgress) {
			layProgress.setVisibility(View.VISIBLE);
			layLoading.setVisibility(View.GONE);
			layProgress.bringToFront();
			// Any earlier timer is cancelled so that only the latest request can mark the server
			// as lost.
			if (countDownTimerTimeToOffline != null) {
				countDownTimerTimeToOffline.cancel();
				countDownTimerTimeToOffline = null;
			}
			// The timer runs for 15000 ms with 5000 ms ticks that do nothing; onFinish runs only
			// if prProgress(false) hasn't cancelled it within 15 seconds.
			countDownTimerTimeToOffline = new CountDownTimer(15000, 5000) {
				@Override
				public void onTick(long millisUntilFinished) {
				}

				// When no answer has come in time, the server connection is marked lost, the
				// loading view returns, and the banner shows the configuration error if internet
				// is still up.
				@Override
				public void onFinish() {
					// If KOiOS is not response
					Global.setKoiosConnection(false);
					layProgress.setVisibility(View.GONE);
					layLoading.setVisibility(View.VISIBLE);
					layLoading.bringToFront();
					prShowErrors();
				}
			}.start();
		} else {
			if (countDownTimerTimeToOffline != null) {
				countDownTimerTimeToOffline.cancel();
				countDownTimerTimeToOffline = null;
			}
			layProgress.setVisibility(View.GONE);
			layLoading.setVisibility(View.VISIBLE);
			layLoading.bringToFront();
		}
	}
}
