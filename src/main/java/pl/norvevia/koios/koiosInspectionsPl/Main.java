/*
 * Main screen of a logged-in session. It builds swipeable pages from the user's access rights,
 * shows connection and GPS state in a header, and reacts to NFC tags, BLE beacons and server
 * answers. onCreate loads styles, fills the pager, starts the shared communication thread and
 * registers ActivityHandler with Global.communicationService, which then reports errors and queue
 * counts back to the UI. onResume registers three broadcast receivers, the GPS icon refresh loop
 * and NFC foreground dispatch, and onPause undoes each of them, so the two must stay paired. Much
 * state is shared through the static Global and PatrolMode objects.
 */
package pl.norvevia.koios.koiosInspectionsPl;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.viewpager.widget.ViewPager;

import java.util.Collection;
import java.util.UUID;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.w3c.dom.NodeList;

import pl.norvevia.Common.BeaconDataItem;
import pl.norvevia.Common.CommonFunctions;
import pl.norvevia.Common.ErrorExceptionHandler;
import pl.norvevia.Common.FontManager;
import pl.norvevia.Common.Global;
import pl.norvevia.Common.KoiosFragmentActivity;
import pl.norvevia.Common.PatrolMode;
import pl.norvevia.Common.PointControlsBuffer.PointControl;
import pl.norvevia.Common.Scheme;
import pl.norvevia.Common.SchemeList;
import pl.norvevia.Common.SystemLogEvents;
import pl.norvevia.Common.TimeFunctions;
import pl.norvevia.Common.UserActivity;
import pl.norvevia.Common.ViewPagerAdapter;
import pl.norvevia.Common.XmlDomParser;
import pl.norvevia.Communication.KronosCommunicationThread;
import pl.norvevia.Communication.MessageType;
import pl.norvevia.Communication.QuestionBuffer.IAnswerListener;
import pl.norvevia.Communication.QuestionBuffer.Question;
import pl.norvevia.Communication.QuestionBuffer.QuestionBuffer;
import pl.norvevia.Communication.QuestionBuffer.QuestionSentBuffer;
import pl.norvevia.Communication.QuestionFactory;
import pl.norvevia.Communication.QuestionType;
import pl.norvevia.Data.PointType;

/**
 * Implements BeaconConsumer so that bind in prInitBeacon calls back onBeaconServiceConnect.
 * Implements IAnswerListener so server answers reach Answer.
 */
public class Main extends KoiosFragmentActivity implements BeaconConsumer, IAnswerListener
{
    /**
     * Beacon layout strings given to BeaconParser in prInitBeacon, alongside two inline layouts.
     */
    public static final String APPLE_LAYOUT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";
    public static final String INODE_LAYOUT = "m:0-1=9294,i:2-2,p:3-3,d:4-5,d:6-7,d:8-8,d:9-9";
    // Menu
    private static final int MENU_ITEM_INSP_SCHEDULE = Menu.FIRST;
    private static final int MENU_ITEM_INSP = Menu.FIRST + 1;
    private static final int MENU_ITEM_INC_LIST = Menu.FIRST + 2;
    private static final int MENU_ITEM_RECEPTION = Menu.FIRST + 3;
    private static final int MENU_ITEM_EVENT_BOOK = Menu.FIRST + 4;
    private static final int MENU_ITEM_MESSAGES = Menu.FIRST + 5;
    private static final int MENU_ITEM_ACTIONS = Menu.FIRST + 6;
    ImageView imgLogo;
    TextView textViewUserName, textViewNumberOfIncidentsInspectionsToSend;
    TextView txtLogout;
    ImageView imageViewGPS;
    ImageView imageViewMap;
    Dialog dialogQuestion;
    /**
     * Set by setupViewPager when no right-gated page was added. onCreate then skips NFC, beacon
     * and GPS setup.
     */
    boolean FNoAccessRights = false;
    private CustomResources customResources;
    /**
     * Registered with Global.communicationService in onCreate. Its callbacks update the offline
     * panel, show errors and refresh the pending-question counter.
     */
    private ActivityHandler MessageInfo;
    /**
     * Receives DB_SYNC only while the screen is resumed and opens DbSyncActivity.
     */
    private final BroadcastReceiver DbSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            RunDbSync();
        }
    };
    /**
     * Receives CONTROL_LIST_REFRESHED, which React_AddControlResult_Success sends, and shows
     * confirmation dialogs for any new controls.
     */
    private final BroadcastReceiver mNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            prShowInspectionConfirmations();
        }
    };
    /**
     * Repaints the GPS and map icons. It is posted in onResume and removed in onPause.
     */
    private Runnable runnableRefresh;
    private Handler refreshHandler;
    /**
     * Follows connectivity changes while resumed. A null active network counts as offline.
     */
    private final BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (cm != null) {
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                // connected to the internet
                if (activeNetwork != null)
                    prConnection(activeNetwork.isConnectedOrConnecting());
                else
                    prConnection(false);
            }

        }
    };
    private ViewPager mPager; // widget that handles the animation of transitions between fragment objects
    private LinearLayout mPagerNav;
    private ViewPagerAdapter mPagerAdapter; // the class that handles screen pages
    /**
     * Set by InitNFC. It stays null on a device without NFC or when setup is skipped, and the
     * resume and pause calls check for that.
     */
    private NfcAdapter nfcAdapter;
    private PendingIntent nfcPendingIntent;
    /**
     * Page positions filled by setupViewPager. onCreate and onNewIntent compare them with mPager's
     * current item.
     */
    int pageIndexReception = -1;
    int pageIndexMessages = -1;
    int pageIndexEventBook = -1;
    int pageIndexActions = -1;
    int pageIndexSchedule = -1;
    int pageIndexInspections = -1;
    int pageIndexIncidentList = -1;
    /**
     * Kept so that NFC reads can be forwarded to the actions page. It stays null for a user with
     * neither incident nor inspection access.
     */
    ActionsFragment FFragmentActions = null;
    FragmentInspections fragmentInspections = null;
    IncidentsListFragment incidentsListFragment = null;
    LinearLayout txtIfnfoPanel;
    TextView txtIfnfo;
    /**
     * The activity itself, used as a Context inside anonymous listeners, where this would name the
     * listener.
     */
    Context context = this;
    /**
     * Stays null unless BeaconOnMain is set and the user has page rights. onDestroy clears it.
     */
    public BeaconManager beaconManager = null;
    /**
     * The last notifier added by prStartBeaconRanging. onDestroy removes it from beaconManager.
     */
    private RangeNotifier rangeNotifier;
    /**
     * Non-null while the queued/sent question dialog exists. Only its close button clears it.
     */
    private Dialog alertDialogQuestionsToSend;

    /**
     * Set when the question dialog is built and cleared on close.
     * OnUpdateNumberIncidentsInspectionToSend therefore refreshes the lists only while the dialog
     * exists.
     */
    private QuestionSendingAdapter questionSendingAdapter;
    private QuestionSentAdapter questionSentAdapter;

    @Override
    public void Answer(final UUID questionUuid, final int questionType, final String frame, final boolean Timeout) {
        // Posts to the main looper so the dialogs, notifications and broadcasts below happen on
        // the UI thread. Question types other than the two handled here are ignored.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                switch (questionType) {
                    case QuestionType.AddControlResult: // add control result
                        // The frame is wrapped in a <d> root so the parser sees a single document
                        // element. An id above 0 means the result was stored; an empty, unparsable
                        // or id-less frame gives 0 and the fail path.
                        int IdControlResult = AnalyseFrame_AddControlResult("<d>" + frame + "</d>");
                        if (IdControlResult > 0)
                            React_AddControlResult_Success(IdControlResult);
                        else
                            React_AddControlResult_Fail();
                        break;
                    case QuestionType.ANDRO_INCIDENT_SAVE: // incident save
                        // Buttons are unlocked before parsing, so they free up whether the save
                        // succeeded or not.
                        Global.LockButtons = false;
                        if (QuestionFactory.AnalyseFrame_IncidentSave("<d>" + frame + "</d>"))
                            React_ANDRO_INCIDENT_SAVE_Success(0);
                        else
                            React_ANDRO_INCIDENT_SAVE_Fail();
                        break;
                }
            }
        });
    }

    /**
     * Incident saves carry no id: the caller passes 0, and every incident notification uses the
     * same INCIDENT_ tag.
     */
    private void React_ANDRO_INCIDENT_SAVE_Success(int IdResult) {
        String info = customResources.incidentDataSuccessfullyAdded;
        CommonFunctions.notifyMake(this, IdResult,
                customResources.incidentDataSuccessfullyAddedTitle,
                info, "INCIDENT_");
        // Recorded in the local system log and also queued for the server through prSystemLog.
        prSystemLog(SystemLogEvents.MOBILE_INCIDENT_CONFIRMED, info);
    }

    private void React_ANDRO_INCIDENT_SAVE_Fail() {
        String info = getResources().getText(R.string.Main_UnknownError).toString();
        // Shown in ShowInfo's modal dialog, which only its button closes.
        ShowInfo(info);
    }

    private void React_AddControlResult_Fail() {
        String info = getResources().getText(R.string.Main_UnknownError).toString();
        ShowInfo(info);
    }

    /**
     * Builds the dialog that lists queued questions and already-sent ones, taken from the
     * communication service buffers. The adapters are kept in fields so the ActivityHandler
     * callback can refresh both lists.
     */
    private void createDialogQuestionToSend(QuestionBuffer questionBuffer, QuestionSentBuffer questionSentBuffer) {
        alertDialogQuestionsToSend = new Dialog(this);
        alertDialogQuestionsToSend.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialogQuestionsToSend.setContentView(R.layout.question_dialog);
        alertDialogQuestionsToSend.setCanceledOnTouchOutside(true);
        alertDialogQuestionsToSend.setCancelable(true);

        ListView listQuestions = (ListView) alertDialogQuestionsToSend.findViewById(R.id.listViewQuestions);
        ListView listSent = (ListView) alertDialogQuestionsToSend.findViewById(R.id.listViewQuestionsSent);
        TextView textViewVersion = (TextView) alertDialogQuestionsToSend.findViewById(R.id.textViewVersion);
        textViewVersion.setText(String.format("ANDROID v. v%1$s", "2.7.0-20221205"));

        questionSendingAdapter = new QuestionSendingAdapter(questionBuffer, this.context);
        questionSentAdapter = new QuestionSentAdapter(questionSentBuffer);

        // Closing drops the adapters and the dialog reference, so the next tap on the counter
        // builds a new dialog. Cancelling by an outside tap keeps them, and the same dialog is
        // shown again.
        View buttonClose = alertDialogQuestionsToSend.findViewById(R.id.buttonClose);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                questionSendingAdapter = null;
                questionSentAdapter = null;

                alertDialogQuestionsToSend.dismiss();
                alertDialogQuestionsToSend = null;
            }
        });
        // Tapping a queued question shows its error message only when the message is non-empty.
        // Questions without an error do nothing.
        listQuestions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                if (questionSendingAdapter != null) {
                    Question question = questionSendingAdapter.getItem(position);
                    String errorMessage = question.getErrorMessage();
                    if (errorMessage != null && !errorMessage.isEmpty()) {
                        AlertDialog.Builder dialogFinishFilling = new AlertDialog.Builder(context)
                                .setMessage(errorMessage)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        try {
                                            dialog.cancel();
                                        } catch (
                                                Exception e) {
                                            e.printStackTrace();
                                        }

                                    }
                                });
                        dialogFinishFilling.show();
                    }
                }
            }
        });
        listQuestions.setAdapter(questionSendingAdapter);
        listSent.setAdapter(questionSentAdapter);
    }

    /**
     * Removes the control being worked on from the point-controls buffer when Global.IdControl is
     * set. The notification tag is unique per result, e.g. INSPECTION_42.
     */
    private void React_AddControlResult_Success(int IdResult) {
        if (Global.IdControl > 0)
            Global.pointControlsBuffer.prRemoveControl(Global.IdControl);
        String info = customResources.inspectionDataSuccessfullyAdded;
        CommonFunctions.notifyMake(this, IdResult,
                customResources.inspectionDataSuccessfullyAddedTitle,
                info, "INSPECTION_" + IdResult);
        // Picked up by mNotificationReceiver while this screen is resumed.
        Intent intent = new Intent("CONTROL_LIST_REFRESHED");
        Context context = getApplicationContext();
        if (context != null)
            context.sendBroadcast(intent);
        prSystemLog(SystemLogEvents.MOBILE_INSPECTION_CONFIRMED, info + " ID: " + String.valueOf(IdResult));
    }

    /**
     * Returns the text of the root's ID child as an int, or 0. Example:
     * <d><Result>1</Result><ID>42</ID></d> gives 42. A non-numeric ID makes parseInt throw, which
     * the catch turns into 0. If several ID nodes appear, the last one wins.
     */
    private int AnalyseFrame_AddControlResult(String frame) {
        int ResultId = 0;
        if (frame.length() > 0) {
            XmlDomParser xmlDomParser = new XmlDomParser("");
            try {
                if (xmlDomParser.ReadFromString(frame)) {
                    NodeList nodeList = xmlDomParser.getXmlDoc().getDocumentElement().getChildNodes();
                    if (nodeList != null) {
                        // the id is only taken once the whole frame has been read
                        int parsedId = 0;
                        for (int i = 0; i < nodeList.getLength(); i++) {
                            String nodeName = nodeList.item(i).getNodeName();
                            // Result and text nodes are skipped. Only a node named ID, in any
                            // letter case, sets the id.
                            if (nodeName.equalsIgnoreCase("Result"))
                                continue;
                            if (nodeName.equalsIgnoreCase("ID")) {
                                parsedId = Integer.parseInt(nodeList.item(i).getTextContent());
                            }
                        }
                        ResultId = parsedId;
                    }
                }
            } catch (Exception e) {
            }
        }
        return ResultId;
    }

    /**
     * Patrol start is allowed only when the user's post lists both the start and the end template
     * among its schemes. With patrol mode disabled or a null scheme list, both flags stay false.
     */
    private void CheckPatrolMode() {
        boolean FStart = false;
        boolean FEnd = false;
        if (PatrolMode.Enabled) {
            SchemeList schemes = Global.dataSource.getAll_posterunki_szablony(Global.User.idPosterunku, true);
            if (schemes != null) {
                for (Scheme scheme : schemes) {
                    if (scheme.nameOrIdIsOk(PatrolMode.StartTemplate))
                        FStart = true;
                    if (scheme.nameOrIdIsOk(PatrolMode.EndTemplate))
                        FEnd = true;
                }
            }
        }

        PatrolMode.AllowedStarted = FStart && FEnd;
    }

    /**
     * True when the post offers a real choice: more than one scheme, or a single scheme other than
     * PatrolMode.KindScheme. Example: one scheme with IdScheme 5 while KindScheme is -1, as
     * onCreate sets it, gives true. A null list gives false.
     */
    private boolean ShowSchemeChooseForPost(int IdPost) {
        SchemeList schemes = Global.dataSource.getAll_posterunki_szablony(IdPost, true);
        if (schemes != null) {
            if (schemes.size() > 1)
                return true;
            else
                return (schemes.get(0).IdScheme != PatrolMode.KindScheme);
        } else
            return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Marks the session as ended and stops the background location broadcast before the beacon
        // service and this screen's range notifier are released.
        Global.IsLogged = false;
        stopGPSListener();
        // Removes the notifier kept in rangeNotifier and unbinds this consumer from the service
        // bound in prInitBeacon.
        if (beaconManager != null) {
            beaconManager.removeRangeNotifier(rangeNotifier);
            beaconManager.unbind(this);
        }

        if (this.beaconManager != null) {
            this.beaconManager = null;
        }
        // Drops the shared thread reference so the next onCreate creates and starts a new one. It
        // also clears the handlers set through prSetEventHandler.
        Global.kronosCommunicationThread = null;
        Global.communicationService.prClearEventHandlers();
    }

    /**
     * Pages are added in a fixed order (incident list, actions, inspections, event book, reception,
     * map, messages) and each page index records its position. An index stays -1 when the user
     * lacks the right for that page, so comparisons against the current item never match it.
     */
    private void setupViewPager() {
        FNoAccessRights = false;
        // pagerIterator is raised before each add, so it equals the new page's position. Example:
        // with AccessInc off and AccessInsp and AccessEvent on, actions is 0, inspections 1, event
        // book 2 and messages 3.
        int pagerIterator = -1;
        if (Global.User.AccessInc) {
            ++pagerIterator;
            incidentsListFragment = new IncidentsListFragment();
            mPagerAdapter.addFragment(incidentsListFragment);
            pageIndexIncidentList = pagerIterator;
        }

        if (Global.User.AccessInc || Global.User.AccessInsp) {
            ++pagerIterator;
            FFragmentActions = new ActionsFragment();
            // Logout from the actions page skips the confirmation dialog and goes straight to
            // prLogOut.
            FFragmentActions.SetLogOutInterface(new ActionsFragment.LogOutInterface() {
                @Override
                public void LogOut() {
                    prLogOut();
                }
            });
            mPagerAdapter.addFragment(FFragmentActions);
            pageIndexActions = pagerIterator;
        }

        if (Global.User.AccessInsp) {
            ++pagerIterator;
            fragmentInspections = new FragmentInspections();
            mPagerAdapter.addFragment(fragmentInspections);
            pageIndexInspections = pagerIterator;
        }

        if (Global.User.AccessEvent) {
            ++pagerIterator;
            mPagerAdapter.addFragment(new FragmentEventBook());
            pageIndexEventBook = pagerIterator;
        }

        if (Global.User.AccessRec) {
            ++pagerIterator;
            mPagerAdapter.addFragment(new FragmentReception());
            pageIndexReception = pagerIterator;
        }

        // The map page takes a position but has no stored index.
        if (Global.User.AccessMap) {
            ++pagerIterator;
            mPagerAdapter.addFragment(new MapFragment());
        }

        // A user with no right still gets a placeholder page, e.g. the no-access page at 0 and
        // messages at 1.
        if (mPagerAdapter.getCount() == 0) {
            FNoAccessRights = true;
            mPagerAdapter.addFragment(new FragmentNoAccessRights());
        }

        // The messages page needs no right: every logged-in user reads the dispatcher's messages.
        pageIndexMessages = mPagerAdapter.getCount();
        mPagerAdapter.addFragment(new FragmentMessages());
    }

    private void prSystemLog(int Type, String Txt) {
        // Stores the event locally and queues it for the server with AddQuestion's second argument
        // true, where AddQuestionToBuffer passes false.
        Global.dataSource.systemLogInsert(Type, Txt);
        Question question = QuestionFactory.CreateQuestionFrameSystemLog(Type, Txt);
        Global.communicationService.AddQuestion(question, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters here: customResources must exist before any dialog text, styles load
        // before their colors are applied, and the pager is filled before setAdapter.
        customResources = CustomResources.getInstance(this);
        // From here on, uncaught exceptions from any thread go to ErrorExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(new ErrorExceptionHandler(this));
        requestWindowFeature(Window.FEATURE_NO_TITLE);   //removes application title
        this.setContentView(R.layout.main);
        CheckPatrolMode();

        Global.styles.prLoadStyles();
        // Patrol mode starts inactive with no kind scheme, then its started state is restored from
        // the user record.
        PatrolMode.setActive(false, null, false);
        PatrolMode.KindScheme = -1;
        PatrolMode.setStarted(Global.User.patrolModeStarted, null, false);

        prSystemLog(SystemLogEvents.MOBILE_LOGIN, "IMEI: " + CommonFunctions.GetDeviceId(null));
        Global.IsLogged = true;
        Global.mainHandler = this;
        Global.LockButtons = false;

        mPager = findViewById(R.id.pager);
        mPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());

        //Populate the ViewPager
        setupViewPager();
        mPager.setAdapter(mPagerAdapter);
        // Opens on the actions page when the user has one. Otherwise the first page shows.
        if (pageIndexActions >= 0)
            mPager.setCurrentItem(pageIndexActions);

        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float v, int i1) {
            }

            @Override
            public void onPageSelected(int position) {

                // Only the incident list page refreshes itself, and leaving it stops the refresh.
                // Without that page the index is -1, so only the stop branch runs, on a null
                // fragment check.
                if (position == pageIndexIncidentList) {
                    if (incidentsListFragment != null)
                        incidentsListFragment.StartRefreshing();
                } else {
                    if (incidentsListFragment != null)
                        incidentsListFragment.StopRefreshing();
                }

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // One communication thread is shared through Global. onDestroy clears the reference, so a
        // new thread starts on the next onCreate.
        if (Global.kronosCommunicationThread == null) {
            Global.kronosCommunicationThread = new KronosCommunicationThread(context);
            Global.kronosCommunicationThread.start();
        }

        // ActivityHandler is built here with Handler's no-argument constructor, so its callbacks
        // run on this thread's looper.
        this.MessageInfo = new ActivityHandler(new ActivityHandler.ActivityHandlerCallbackInterface() {
            @Override
            public void OnUpdateQuestionsInfo() {
                prUpdateQuestionsInfo();
            }

            @Override
            public void OnShowCommunicationError(int ErrorResponse) {
                prOnShowCommunicationError(ErrorResponse);
                // After the error dialog, the offline panel is refreshed as well.
                prUpdateQuestionsInfo();
            }

            @Override
            public void OnUpdateNumberIncidentsInspectionToSend() {
                // The header counter shows queued incidents and inspections. Both dialog lists are
                // refreshed when the dialog exists.
                int countInspectionIncident = Global.communicationService.QuestionCountInspectionIncident();
                textViewNumberOfIncidentsInspectionsToSend.setText(String.valueOf(countInspectionIncident));

                if (questionSendingAdapter != null) {
                    questionSendingAdapter.notifyDataSetChanged();
                }
                if (questionSentAdapter != null) {
                    questionSentAdapter.notifyDataSetChanged();
                }
            }
        });
        Global.communicationService.prSetEventHandler(MessageInfo);

        textViewUserName = (TextView) findViewById(R.id.textViewUserName);
        txtIfnfo = (TextView) findViewById(R.id.textViewIfnfo);
        txtIfnfoPanel = (LinearLayout) findViewById(R.id.textViewIfnfoPanel);
        txtLogout = (TextView) findViewById(R.id.txtViewLogout);
        imageViewGPS = (ImageView) findViewById(R.id.imageViewGPS);
        imageViewMap = (ImageView) findViewById(R.id.imageViewMap);
        imgLogo = (ImageView) findViewById(R.id.imageViewLogo);

        // Header items start hidden, and SetLoggedCapabilities shows them further down, so it must
        // run after these lookups.
        textViewUserName.setVisibility(TextView.GONE);
        txtLogout.setVisibility(TextView.INVISIBLE);

        mPager.setVisibility(ViewPager.GONE);
        imgLogo.setImageResource(R.drawable.ic_launcher);

        txtLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogOut();
            }
        });

        SetLoggedCapabilities();
        //Check and save connectivity status
        ConnectivityManager cm =
                (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);

        // A null manager leaves the global connection flag as it was. A null active network counts
        // as offline.
        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null &&
                    activeNetwork.isConnectedOrConnecting();
            prConnection(isConnected);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // NFC, beacons and GPS are skipped when only the placeholder page exists.
        if (!FNoAccessRights) {
            InitNFC();
            prInitBeacon();
            prSetupGPS();
        }
        txtLogout.setTypeface(FontManager.getTypeface(this, "fonts/fontawesome-webfont.ttf"));

        // Empty style strings keep the layout's default colors and logo.
        if (!Global.styles.mobileTextColor.equals("")) {
            txtLogout.setTextColor(Color.parseColor(Global.styles.mobileTextColor));
            textViewUserName.setTextColor(Color.parseColor(Global.styles.mobileTextColor));
            LinearLayout headerSep = (LinearLayout) findViewById(R.id.headerSep);
            headerSep.setBackgroundColor(Color.parseColor(Global.styles.mobileTextColor));
        }
        if (!Global.styles.mobileColor.equals("")) {
            LinearLayout appHeader = (LinearLayout) findViewById(R.id.appHeader);
            appHeader.setBackgroundColor(Color.parseColor(Global.styles.mobileColor));
            textViewUserName.setBackgroundColor(Color.parseColor(Global.styles.mobileColor));
        }
        if (!Global.styles.mobileLocalLogo.equals("")) {
            Bitmap bmp = BitmapFactory.decodeFile(Global.styles.mobileLocalLogo);
            imgLogo.setImageBitmap(bmp);
        }

        imageViewGPS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the last fix in degrees with its time, accuracy and provider. When no fix
                // is stored, it shows only the time of the last fix.
                if (Global.LastGPSLocation != null) {

                    Toast.makeText(getApplicationContext(),
                            Location.convert(Global.LastGPSLocation.getLatitude(), Location.FORMAT_DEGREES)
                                    + ", " +
                                    Location.convert(Global.LastGPSLocation.getLongitude(), Location.FORMAT_DEGREES)
                                    + "\n" +
                                    TimeFunctions.convertDateTime(Global.LastGPSLocationTime) +
                                    "\nAccuracy: " + Global.LastGPSLocation.getAccuracy() +
                                    " Provider: " + Global.LastGPSLocation.getProvider(),

                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(),
                            "No location. Time: " + TimeFunctions.convertDateTime(Global.LastGPSLocationTime), Toast.LENGTH_LONG).show();
                }
            }
        });
        imageViewMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Main.this, MapsActivity.class);
                startActivity(intent);
            }
        });
        // A long press lists the lines of Global.GPSList, one per row, in an alert.
        imageViewGPS.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String Text = "";
                for (String line : Global.GPSList) {
                    if (!Text.isEmpty()) Text += "\n";
                    Text += line;
                }
                AlertDialog.Builder dialogTripConfirmation = new AlertDialog.Builder(context)
                        .setMessage(Text)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    dialog.cancel();
                                } catch (Exception ex) {
                                }
                            }
                        });
                dialogTripConfirmation.show();
                return false;
            }
        });

        refreshHandler = new Handler();
        runnableRefresh = new Runnable() {
            @Override
            public void run() {
                // Green means a fix less than 60,000 ms old. Example: a fix 45 s old shows gps_ok,
                // while one 61 s old shows gps_not_ok.
                boolean FGreen = Global.LastGPSLocationTime + 1000 * 60 > System.currentTimeMillis(); // time in milliseconds
                Drawable tempImage = DrawableCompat.wrap(FGreen ?
                        AppCompatResources.getDrawable(context, R.drawable.gps_ok) :
                        AppCompatResources.getDrawable(context, R.drawable.gps_not_ok));
                // Icons are tinted white unless a style text color is set, in which case they
                // match the header text.
                if (Global.styles.mobileTextColor.isEmpty()) {
                    DrawableCompat.setTint(tempImage, Color.WHITE);
                } else {
                    DrawableCompat.setTint(tempImage, Color.parseColor(Global.styles.mobileTextColor));
                }
                imageViewGPS.setImageDrawable(tempImage);

                tempImage = DrawableCompat.wrap(AppCompatResources.getDrawable(context, R.drawable.ic_world));
                if (Global.styles.mobileTextColor.isEmpty()) {
                    DrawableCompat.setTint(tempImage, Color.WHITE);
                } else {
                    DrawableCompat.setTint(tempImage, Color.parseColor(Global.styles.mobileTextColor));
                }
                imageViewMap.setImageDrawable(tempImage);

                // Reschedules itself every 5,000 ms until onPause removes the callback.
                refreshHandler.postDelayed(this, 5 * 1000);
            }
        };

        if (!Global.styles.mobileLocalLogo.equals("")) {
            Bitmap bmp = BitmapFactory.decodeFile(Global.styles.mobileLocalLogo);
            imgLogo.setImageBitmap(bmp);
        }

        textViewNumberOfIncidentsInspectionsToSend = (TextView) findViewById(R.id.textViewNumberOfIncidentsInspectionsToSend);
        textViewNumberOfIncidentsInspectionsToSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the dialog on the first tap, or after it was closed. It is then shown at
                // 80% of the screen, e.g. 864 x 1536 px on a 1080 x 1920 display.
                if (alertDialogQuestionsToSend == null) {
                    createDialogQuestionToSend(Global.communicationService.getQuestionBuffer(), Global.communicationService.getQuestionSentBuffer());
                }
                if (!alertDialogQuestionsToSend.isShowing()) {
                    alertDialogQuestionsToSend.show();
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    int width = displayMetrics.widthPixels;
                    int height = displayMetrics.heightPixels;

                    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                    // Copies the window's current attributes so only width and height change.
                    layoutParams.copyFrom(alertDialogQuestionsToSend.getWindow().getAttributes());
                    layoutParams.width = (int) (width * 0.8f);
                    layoutParams.height = (int) (height * 0.8f);

                    alertDialogQuestionsToSend.getWindow().setAttributes(layoutParams);
                }
            }
        });

        // The map shortcut shows only with incident access and the ShowMap setting. INVISIBLE
        // keeps its space in the header.
        if (Global.User.AccessInc && Global.AppSettings.ShowMap)
            imageViewMap.setVisibility(ImageView.VISIBLE);
        else
            imageViewMap.setVisibility(ImageView.INVISIBLE);
    }

    @Override
    public void onBeaconServiceConnect() {
        // Called once bind in prInitBeacon connects. The null argument makes ranging cover every
        // beacon.
        prStartBeaconRanging(null);
    }

    public void prInitBeacon() {
        // Scanning runs only with the BeaconOnMain setting. The shared beacon list is emptied
        // first, so this screen starts from no known beacons.
        if (Global.AppSettings.BeaconOnMain) {
            if (Global.BeaconMgr != null) {
                Global.BeaconMgr.beaconList.clear();
            }
            this.beaconManager = BeaconManager.getInstanceForApplication(this);
            // The default parsers are replaced by four layouts. The foreground and background gaps
            // between scans are both 1,000 ms.
            this.beaconManager.getBeaconParsers().clear();
            this.beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(INODE_LAYOUT));
            this.beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=beac,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));
            this.beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("s:0-1=feaa,m:2-2=10,p:3-3:-41,i:4-21v"));
            this.beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(APPLE_LAYOUT));
            this.beaconManager.setForegroundBetweenScanPeriod(1000L);
            this.beaconManager.setBackgroundBetweenScanPeriod(1000L);
            // bind starts the service connection, and onBeaconServiceConnect then starts ranging.
            this.beaconManager.bind(this);
        }
    }

    public void prStartBeaconRanging(final Region beac_reg) {
        if (beaconManager != null) {
            // A new notifier is added on every call, so each call registers one more listener;
            // onDestroy removes the one kept in rangeNotifier.
            beaconManager.addRangeNotifier(rangeNotifier = new RangeNotifier() {
                @Override
                public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
                    boolean FRefresh = false;
                    for (Beacon oBeacon : beacons) {
                        String deviceId = oBeacon.getBluetoothAddress();
                        double distance = oBeacon.getDistance();
                        if (oBeacon.getServiceUuid() == 0xfeaa && oBeacon.getBeaconTypeCode() == 0x0010) // Eddystone URL frame
                        {
                            // For this frame type, a fixed 17-character prefix is cut off when
                            // present. An empty remainder falls back to the address.
                            if (deviceId.startsWith("http://b.example/"))
                                deviceId = deviceId.substring(17);
                            if (deviceId.isEmpty())
                                deviceId = oBeacon.getBluetoothAddress();
                        } else if (oBeacon.getManufacturer() == 0x9492)
                        {
                            // The remaining manufacturer branches keep the Bluetooth address as
                            // the id.
                            deviceId = oBeacon.getBluetoothAddress();
                        } else if (oBeacon.getManufacturer() == 0xfeaa)
                        {
                            deviceId = oBeacon.getBluetoothAddress();
                        } else if (oBeacon.getManufacturer() == 0x004c) // Apple
                        {
                            deviceId = oBeacon.getBluetoothAddress();
                        }
                        if (!deviceId.isEmpty()) {
                            BeaconDataItem beaconData = Global.BeaconMgr.fnHasBeacon(deviceId);
                            if (beaconData != null) {
                                beaconData.Distance = distance;
                                beaconData.prUpdate();
                            } else {
                                if (Global.BeaconMgr != null)
                                    Global.BeaconMgr.prAddBeacon(deviceId).Distance = distance;
                            }
                            FRefresh = true;
                        }
                    }
                    if (Global.BeaconMgr != null) // for outdated beacon
                    {
                        // Walks backwards so removing an entry does not shift the items still to
                        // be checked. Entries no longer current are dropped.
                        for (int i = Global.BeaconMgr.beaconList.size() - 1; i >= 0; i--) {
                            BeaconDataItem beaconDataItem = Global.BeaconMgr.beaconList.get(i);
                            if (!beaconDataItem.isCurrent()) {
                                Global.BeaconMgr.beaconList.remove(beaconDataItem);
                                FRefresh = true;
                            }
                        }
                    }
                    if (FRefresh) {
                        prRefreshBeacons();
                    }
                }
            });
            try {
                Region region = beac_reg;
                // A null region becomes a region with no identifiers, which matches every beacon.
                if (beac_reg == null)
                    region = new Region("all-beacons-region", null, null, null);
                beaconManager.startRangingBeacons(region);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void prRefreshBeacons() {
        // Sends BEACON_REFRESH from the UI thread, whichever thread the range callback ran on.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("BEACON_REFRESH");
                sendBroadcast(intent);
            }
        });
    }

    private void prSetupGPS() {
        // Tries to switch on the GPS provider through secure settings. Any failure is ignored, and
        // location may stay off.
        try {
            String gpsProvider = LocationManager.GPS_PROVIDER;
            Settings.Secure.setLocationProviderEnabled(getContentResolver(), gpsProvider, true);
        } catch (Exception ex) {
        }
    }

    private void RunDbSync() {
        // Called from onResume when a sync is pending, and from DbSyncReceiver.
        Intent intent = new Intent(getApplicationContext(), DbSyncActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Auto sync runs on resume only when the setting is on and a sync was flagged.
        // CanAutomaticSyncDatabase is true only between onResume and onPause.
        if (Global.AppSettings.AutomaticSyncDatabase && Global.NeedSyncDatabase) {
            RunDbSync();
        }
        Global.CanAutomaticSyncDatabase = true;
        // Each receiver registered here is unregistered in onPause. Unregistering one that was
        // never registered throws, so the pairs must match.
        registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(mNotificationReceiver, new IntentFilter(
                "CONTROL_LIST_REFRESHED"));
        registerReceiver(DbSyncReceiver, new IntentFilter(
                "DB_SYNC"));
        // The first icon refresh runs after 10 ms; after that it repeats every 5 s.
        refreshHandler.postDelayed(runnableRefresh, 10);
        if (nfcAdapter != null) {
            // With null filters and tech lists, every tag is dispatched through nfcPendingIntent
            // into onNewIntent.
            nfcAdapter.enableForegroundDispatch(this, nfcPendingIntent, null, null);
        }

        startGPSListener();
        // Also runs here so that controls flagged new while the screen was paused get their
        // confirmation.
        prShowInspectionConfirmations();
    }

    private void prShowInspectionConfirmations() {
        // Shows one non-cancellable DialogControl per control that is new and not yet confirmed.
        // The flag is set before the dialog is shown, so a later call from onResume or the
        // broadcast does not show it again.
        for (int i = 0; i < Global.pointControlsBuffer.getCount(); i++) {
            PointControl pointControl = Global.pointControlsBuffer.GetPointControlAt(i);
            if (pointControl.isNew && !pointControl.isConfirmed) {
                pointControl.isConfirmed = true;
                DialogControl dialogControl = new DialogControl(this);
                dialogControl.PointCode = pointControl.getIdPost();
                dialogControl.PointName = pointControl.getAccountName() + " " + pointControl.getPostName();
                dialogControl.ControlNumber = pointControl.getIdPointControl();
                dialogControl.ControlTemplate = pointControl.getName();
                // prSetTxt must follow the field assignments, since it reads them.
                dialogControl.prSetTxt();
                dialogControl.show();
            }
        }
    }

    private void startGPSListener() {
        // The enable broadcast is sent only when fine and coarse location are both granted.
        // Otherwise nothing is sent.
        boolean locationAccepted1 =
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean locationAccepted2 =
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (locationAccepted1 && locationAccepted2) {
            Intent intent = new Intent();
            intent.setAction(Global.GPSListenerAction);
            intent.putExtra("Enabled", true);
            sendBroadcast(intent);
        }

    }

    private void stopGPSListener() {
        // Always broadcasts Enabled false, whatever the permissions.
        Intent intent = new Intent();
        intent.setAction(Global.GPSListenerAction);
        intent.putExtra("Enabled", false);
        sendBroadcast(intent);
    }

    @Override
    protected void onPause() {
        // Undoes onResume step by step, and super.onPause runs last.
        Global.CanAutomaticSyncDatabase = false;
        unregisterReceiver(DbSyncReceiver);
        refreshHandler.removeCallbacks(runnableRefresh);
        unregisterReceiver(networkStateReceiver);
        unregisterReceiver(mNotificationReceiver);
        if (nfcAdapter != null) nfcAdapter.disableForegroundDispatch(this);
        super.onPause();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (mPager == null) return;
        if (mPagerAdapter == null) return;

        // Tags are handled only while the actions page is showing. Otherwise the intent is
        // dropped.
        if (pageIndexActions != mPager.getCurrentItem()) return;

        if (intent.getAction() != null &&
                (intent.getAction().equals(NfcAdapter.ACTION_NDEF_DISCOVERED) ||
                        intent.getAction().equals(NfcAdapter.ACTION_TECH_DISCOVERED) ||
                        intent.getAction().equals(NfcAdapter.ACTION_TAG_DISCOVERED))
        ) {
            Tag tag = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (tag != null) {
                // The tag's id bytes become a hex string used as the digital id.
                String nfcID = CommonFunctions.Bin2Hex(tag.getId());
                boolean scanned = true;
                // Without an own post, outside patrol, or when the tag belongs to another usable
                // post, the actions page asks for inspection templates. Example: a tag of post 12,
                // while the user's post is 7 and isObject holds, goes this way.
                if (Global.User.idPosterunku == 0 || !PatrolMode.isActive() || isObject(PointType.NFC, nfcID)) {
                    FormulateReadNFCQRCodeAction(PointType.NFC, nfcID);
                } else {
                    // In patrol mode a scannable tag starts a patrol inspection. A refused tag
                    // shows a toast and is not buffered.
                    if (PatrolMode.isActive() && PatrolMode.Enabled && !PatrolMode.isBlockButton()) {
                        if (PatrolMode.canScanPoint(nfcID)) {
                            PatrolMode.LastReadTag = getPosterunekPracownikNazwa(nfcID);
                            PatrolModeNewInspection(nfcID);
                        } else {
                            Toast.makeText(getApplicationContext(),
                                    getApplicationContext().getResources().getString(R.string.ScannedThisPoint), Toast.LENGTH_LONG).show();
                            scanned = false;
                        }
                    }
                }
                // Every tag that patrol mode did not refuse goes to the Kronos signal buffer with
                // the user's post id.
                if (scanned)
                    Global.AddKronosSignalToBuffer(nfcID, Global.User.idPosterunku);
            }
        }
    }

    /**
     * Resolves a display name for a digital id: the two employee name columns joined by a space,
     * else the post name, else the id itself. Each cursor is closed before the next query.
     */
    private String getPosterunekPracownikNazwa(String digitalId) {
        Cursor cursor = null;
        String posterunekPracownikNazwa = "";
        cursor = Global.dataSource.get_pracownicy_digitalId(digitalId);
        if (cursor.moveToFirst()) {
            posterunekPracownikNazwa =
                    cursor.getString(cursor.getColumnIndex("nazwisko"))
                            + " " +
                            cursor.getString(cursor.getColumnIndex("imie"));
        }
        if (!cursor.isClosed()) cursor.close();
        if (posterunekPracownikNazwa.isEmpty()) {
            cursor = Global.dataSource.get_posterunek_digitalId(digitalId);
            if (cursor.moveToFirst()) {
                posterunekPracownikNazwa = cursor.getString(cursor.getColumnIndex("nazwa"));
            }
            if (!cursor.isClosed()) cursor.close();
        }
        if (posterunekPracownikNazwa.isEmpty()) posterunekPracownikNazwa = digitalId;
        return posterunekPracownikNazwa;
    }

    /**
     * True only for a post other than the user's own, with inspection access, post permission and
     * a scheme choice. For PointType.ID the id is parsed directly, and a non-numeric value throws
     * NumberFormatException. Other types look the post up by digital id, where 0 or less means no
     * match.
     */
    public boolean isObject(int KronosType, String KronosId) {
        boolean result = false;
        int IdPost = 0;
        if (KronosType == PointType.ID) {
            IdPost = Integer.parseInt(KronosId);
        } else {
            IdPost = Global.dataSource.get_posterunek_id_by_digitalid(KronosId);
        }
        if (IdPost > 0) {
            if (IdPost != Global.User.idPosterunku && Global.User.AccessInsp) {
                if (CommonFunctions.isPermissionToPost(IdPost, false, true)) {
                    if (ShowSchemeChooseForPost(IdPost)) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    private void ShowInfo(String Text) {
        final Dialog dialog;

        // A modal dialog: outside taps and back are ignored, and only the buttonAddImage button in
        // the info layout closes it.
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.info);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        TextView textViewText = (TextView) dialog.findViewById(R.id.textViewText);
        textViewText.setText(Text);

        final Button buttonAddImage = (Button) dialog.findViewById(R.id.buttonAddImage);
        buttonAddImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void prLogOut() {
        // Clears the user, the saved login credentials and the point controls, saves settings and
        // logs the logout before finishing. onDestroy then stops GPS and beacons.
        Global.User.userLogged = false;
        Global.User.IdEmployee = 0;
        Global.User.EmployeeTemplates = "";
        Global.pointControlsBuffer.Clear();
        Global.CurrentInspection = null;
        Global.AppSettings.remUserCode = "";
        Global.AppSettings.remUserLogin = "";
        Global.AppSettings.remUserPassword = "";
        Global.AppSettings.prSaveSettings(getApplicationContext());
        UserActivity.Clear();
        prSystemLog(SystemLogEvents.MOBILE_LOGOUT, "IMEI: " + CommonFunctions.GetDeviceId(null));
        finish();
    }

    public void LogOut() {
        // Does nothing while patrol mode is active. The dialog is built once and reused, and its
        // click listeners are set again on each call.
        if (!PatrolMode.isActive()) {
            if (dialogQuestion == null) {
                dialogQuestion = new Dialog(this);
                dialogQuestion.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialogQuestion.setContentView(R.layout.question);
                dialogQuestion.setCanceledOnTouchOutside(false);
                dialogQuestion.setCancelable(false);
            }

            TextView textViewQuestion = (TextView) dialogQuestion.findViewById(R.id.textViewQuestion);
            textViewQuestion.setText(getResources().getString(R.string.questionLogout));
            Button buttonYes = (Button) dialogQuestion.findViewById(R.id.buttonYes);
            buttonYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    prLogOut();
                    dialogQuestion.cancel();
                }
            });
            final Button buttonNo = (Button) dialogQuestion.findViewById(R.id.buttonNo);
            buttonNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogQuestion.dismiss();
                }
            });
            dialogQuestion.show();
        }
    }

    void prOnShowCommunicationError(int ErrorResponse) {
        // -1 means authentication is needed, 0 shows the general error, and any other code is
        // appended. Example: 503 shows the error text, the code label and 503. Every case ends
        // with the user marked as not logged.
        switch (ErrorResponse) {
            case -1:  // need Authentication
                Global.User.userLogged = false;
                String textToast = getResources().getText(R.string.Main_CommunicationError_CheckPassword).toString();
                ShowInfo(textToast);
                break;
            case 0:
                ShowInfo(customResources.addControlResultsError);
                break;
            default:
                ShowInfo(customResources.addControlResultsError + " " + getResources().getText(R.string.Main_ErrorCode).toString() + " " + ErrorResponse);
                break;
        }
        Global.User.userLogged = false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent msg) {
        // Back is not passed to super, so the default back handling does not run. Other keys go to
        // super, but false is returned for all.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                break;
            default:
                super.onKeyUp(keyCode, msg);
                break;
        }
        return false;
    }

    private void AddQuestionToBuffer(Question question) {
        if (question != null) {
            Global.communicationService.AddQuestion(question, false);
        }
    }

    private void SetLoggedCapabilities() {
        // Needs mPager, txtLogout and textViewUserName already looked up.
        txtLogout.setVisibility(TextView.VISIBLE);
        textViewUserName.setText(Global.User.Name);
        textViewUserName.setVisibility(TextView.VISIBLE);
        mPager.setVisibility(ViewPager.VISIBLE);
    }

    private void FormulateReadNFCQRCodeAction(int SignalType, String KronosId) {
        // Both forwarders do nothing when the actions page was not created.
        if (FFragmentActions != null)
            FFragmentActions.prAskForInspectionTemplates(SignalType, KronosId);
    }

    private void PatrolModeNewInspection(String KronosId) {
        if (FFragmentActions != null)
            FFragmentActions.PatrolModeNewInspection(KronosId, true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    private void InitNFC() {
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // The pending intent reopens this activity with SINGLE_TOP, so tags arrive in onNewIntent
        // rather than in a new instance. FLAG_MUTABLE lets the system add the tag extras.
        nfcPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass())
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_MUTABLE);
        IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        try {
            ndef.addDataType("*/*");
        } catch (Exception e) {
        }
    }

    private void prConnection(boolean yesNo) {
        // Stores the state in Global, then updates the offline panel.
        Global.setInternetConnection(yesNo);
        prUpdateQuestionsInfo();
    }

    private void prUpdateQuestionsInfo() {
        // The panel shows the no-network text whenever Global reports no connection. Otherwise it
        // is removed from the layout.
        if (!Global.HasConnection()) {
            txtIfnfoPanel.setVisibility(View.VISIBLE);
            txtIfnfo.setText(getResources().getString(R.string.NoNetworkConnection));
        } else {
            txtIfnfo.setText("");
            txtIfnfoPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Routes message codes to the callback. COMMUNICATION_ERROR_OTHER_ERROR must carry an Integer
     * in obj, and any other unknown code only refreshes the offline panel.
     */
    private static class ActivityHandler extends Handler {
        private final ActivityHandlerCallbackInterface mCallback;

        public ActivityHandler(ActivityHandlerCallbackInterface callback) {
            mCallback = callback;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MessageType.COMMUNICATION_ERROR_CHECK_PASSWORD: // authentication error
                    mCallback.OnShowCommunicationError(-1);
                    break;
                case MessageType.COMMUNICATION_ERROR_OTHER_ERROR: // communication error, code in obj
                    mCallback.OnShowCommunicationError((Integer) msg.obj);
                    break;
                case MessageType.NUMBER_OF_INCIDENTS_INSPECTIONS_TO_SEND: // number of incidents/inspections to send changed
                    mCallback.OnUpdateNumberIncidentsInspectionToSend();
                    break;
                default:
                    mCallback.OnUpdateQuestionsInfo();
                    break;
            }
        }

        public interface ActivityHandlerCallbackInterface {
            void OnUpdateQuestionsInfo();

            void OnShowCommunicationError(int ErrorResponse);

            void OnUpdateNumberIncidentsInspectionToSend();
        }
    }

    /**
     * An inner class because it reads the activity's customResources. It is non-cancellable, so
     * only its button closes it.
     */
    class DialogControl extends Dialog {
        public int PointCode = 0;
        public String PointName = "";
        public int ControlNumber = 0;
        public String ControlTemplate = "";

        public DialogControl(Context context) {
            super(context);
            this.setCancelable(false);//so the users cant remove it
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.setContentView(R.layout.confirm_control);

            TextView textViewText = (TextView) this.findViewById(R.id.textViewText);
            textViewText.setText(customResources.confirmInspection);

            Button btnOk = (Button) this.findViewById(R.id.buttonAddImage);
            btnOk.setText(R.string.confirm_inspection_btn);
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

        }

        public void prSetTxt() {
            TextView textPost = (TextView) this.findViewById(R.id.textPost);
            // Example: ControlNumber 17, PointName "A B" and ControlTemplate "T" give "17: A B
            // (T)".
            textPost.setText(String.format("%3$s: %1$s (%2$s)",
                    PointName, ControlTemplate, ControlNumber));
        }
    }
}
