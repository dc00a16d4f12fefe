/*
 * Shows a map from which the user picks a post and drops a pin to start a new incident report,
 * which is then saved through the communication queue. When the user has no fixed post, the
 * permitted posts are read from the database into allPoints and grouped by object in makeList.
 * showObjects then draws one labelled marker per object, and a tap leads through showPoints and
 * showPost to a single post. A user with a fixed post goes straight to it in onMapReady. With a
 * post chosen, a long press places a pin and opens the kind choice; its result builds the incident
 * in prOpenNewIncident and opens the incident screen. selectChoiceType and selectedObjectPost
 * carry the mode and post between these steps, and selectPost, showObjects and showPost use mMap,
 * so they need onMapReady to have run.
 */
package pl.norvevia.koios.koiosInspectionsPl;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.button.MaterialButton;
import com.google.maps.android.ui.IconGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import pl.norvevia.Common.ButtonAnimation;
import pl.norvevia.Common.CommonFunctions;
import pl.norvevia.Common.Global;
import pl.norvevia.Common.KoiosFragmentActivity;
import pl.norvevia.Common.MapPointListViewAdapter;
import pl.norvevia.Common.ObjectPoint;
import pl.norvevia.Common.PointControlsBuffer.IncidentData;
import pl.norvevia.Common.SystemLogEvents;
import pl.norvevia.Common.UserActivity;
import pl.norvevia.Communication.QuestionBuffer.IAnswerListener;
import pl.norvevia.Communication.QuestionBuffer.Question;
import pl.norvevia.Communication.QuestionFactory;
import pl.norvevia.Communication.QuestionType;

/**
 * Receives the map through onMapReady and server replies through Answer.
 */
public class MapsActivity extends KoiosFragmentActivity implements OnMapReadyCallback, IAnswerListener {

    /**
     * Request codes given to startActivityForResult, 5 for the incident screen and 6 for the kind
     * choice, and matched again in onActivityResult.
     */
    private static final int SAVE_INCIDENT = 5;
    private static final int INCIDENT_KIND_CHOICE = 6;
    private Context appCtx;
    private SelectChoiceType selectChoiceType;
    /**
     * Id of the post in focus; zero or below means none, which hides the post panel.
     * onActivityResult passes it to prOpenNewIncident as the post of the new incident.
     */
    private Integer selectedObjectPost;
    private CustomResources customResources;
    private IconGenerator iconFactory;
    private TextView textViewPostName;
    private TextView textViewInfo;
    private GoogleMap mMap;
    private SupportMapFragment mapFragment;
    private ConstraintLayout constraintLayoutPost;
    private ImageView imageViewPostClose;
    /**
     * Options of the last long-press pin; prOpenNewIncident copies its position into the incident
     * whenever it is set, and nothing here resets it to null.
     */
    private MarkerOptions selectedPositionMarker;

    /**
     * Every post row that passed the permission check; filled only in all-posts mode, so it stays
     * empty for a user with a fixed post.
     */
    ArrayList<ObjectPoint> allPoints = new ArrayList<>();
    /**
     * The first post of each object, from which showObjects draws one marker per object.
     */
    ArrayList<ObjectPoint> objectPoints = new ArrayList<>();
    /**
     * Scratch list: in showObjects it records which objects already have a marker, in showPoints
     * it holds the tapped object's posts and backs the dialog list.
     */
    ArrayList<ObjectPoint> postPoints = new ArrayList<>();
    /**
     * Object id mapped to its posts, built by makeList and read for marker labels and the post
     * dialog.
     */
    HashMap<Integer, ArrayList<ObjectPoint>> postsFilterByObjects = new HashMap<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        selectChoiceType = SelectChoiceType.None;
        customResources = CustomResources.getInstance(this);
        iconFactory = new IconGenerator(this);

        textViewPostName = (TextView)findViewById(R.id.textViewPostName);
        textViewInfo = (TextView)findViewById(R.id.textViewInfo);
        constraintLayoutPost = (ConstraintLayout) findViewById(R.id.constraintLayoutPost);
        imageViewPostClose = (ImageView) findViewById(R.id.imageViewPostClose);
        imageViewPostClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing the panel returns to the object overview: selectPost(0) hides the panel
                // and drops the long-press handler, and showObjects redraws the object markers and
                // the marker click handler that showPost removed.
                selectChoiceType = SelectChoiceType.None;
                selectPost(0);
                showObjects();
            }
        });

        // A user bound to a post starts with it in OnePost mode, where the close icon stays
        // hidden; otherwise every permitted post is loaded for the object overview.
        selectedObjectPost = Global.User.idPosterunku;
        if (Global.User.idPosterunku<=0 ){
            //pokazujemy wszystkie posterunki
            getObjectsPosition();
        }else{
            //pokazujemy dany posterunek
            selectChoiceType = SelectChoiceType.OnePost;
        }

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // appCtx is read by onMapReady and selectPost, so it is set before the map is requested.
        appCtx = this;
        mapFragment.getMapAsync(this);
    }

    /**
     * Sets the post in focus and the panel around it. Only Post and OnePost modes show the post
     * name and arm the long press, so callers set the mode first; in None mode a positive id shows
     * the panel with an empty name.
     */
    private void selectPost(int pIdPosterunku){
        selectedObjectPost = pIdPosterunku;
        if (selectedObjectPost > 0) {
            constraintLayoutPost.setVisibility(View.VISIBLE);
            if (selectChoiceType == SelectChoiceType.OnePost){
                imageViewPostClose.setVisibility(View.INVISIBLE);
            }else{
                imageViewPostClose.setVisibility(View.VISIBLE);
            }

            // The old handler is removed first so that a mode without a long press ends up with
            // none.
            mMap.setOnMapLongClickListener(null);
            String postName = "";
            switch (selectChoiceType) {
                case Post:
                case OnePost:
                    textViewInfo.setText(appCtx.getResources().getString((R.string.set_incident_position)));
                    postName = Global.dataSource.get_posterunek_name(pIdPosterunku);
                        // Each long press adds a new default pin at the pressed point, keeps its
                        // options for prOpenNewIncident and then opens the kind choice for this
                        // post.
                        mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                            @Override
                            public void onMapLongClick(LatLng latLng) {
                                selectedPositionMarker = new MarkerOptions();
                                selectedPositionMarker.icon(BitmapDescriptorFactory.defaultMarker());
                                selectedPositionMarker.position(latLng);
                                selectedPositionMarker.visible(true);
                                mMap.addMarker(selectedPositionMarker);
                                // Runs the given action on the UI thread
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Short pause so the placed marker is seen before the kind choice opens
                                            Thread.sleep(500);
                                            openKindsChoice(pIdPosterunku);
                                            selectedPositionMarker.visible(false);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        });
                    break;
            }

            textViewPostName.setText(postName);
        } else {
            // No post in focus: the hint asks the user to pick one, and long presses do nothing.
            textViewInfo.setText(appCtx.getResources().getString((R.string.new_incident_select_account)));
            constraintLayoutPost.setVisibility(View.GONE);
            mMap.setOnMapLongClickListener(null);
        }
    }

    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Toolbar and zoom buttons are hidden; the location layer and every step after it run only
        // when a location permission is held.
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setZoomControlsEnabled(false);
        if (ActivityCompat.checkSelfPermission(appCtx, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(appCtx, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Without any location permission the map is left unconfigured
            return;
        }
        mMap.setMyLocationEnabled(true);
        LatLng objectPosition = null;
        // In all-posts mode selectedObjectPost is zero or below here, so this hides the panel; in
        // OnePost mode it shows the user's post and arms the long press.
        selectPost(selectedObjectPost);
        if (selectChoiceType == SelectChoiceType.OnePost){
            if (Global.User.idPosterunku >0)
                objectPosition = Global.dataSource.get_posterunek_position(Global.User.idPosterunku);
            // The camera goes to the last GPS fix at zoom 19 if there is one, otherwise to the
            // stored post position, and stays put if neither is known.
            if (Global.LastGPSLocation != null) {
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Global.LastGPSLocation.getLatitude(), Global.LastGPSLocation.getLongitude()), (float) 19));
            }else {
                if (objectPosition != null)
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(objectPosition, (float) 19));
            }
        }else {
            showObjects();
        }
    }

    /**
     * The chosen kind comes back to onActivityResult under INCIDENT_KIND_CHOICE.
     */
    private void openKindsChoice(int idPost){
        Intent intent = new Intent(appCtx, IncidentKindChoiceActivity.class);
        intent.putExtra("POINT_ID", idPost);
        startActivityForResult(intent, INCIDENT_KIND_CHOICE);

    }
 /**
  * Reads every post from the database, keeps only those that pass isPermissionToPost, stores each
  * as an ObjectPoint and then groups them with makeList.
  */
 private void getObjectsPosition(){
            Cursor cursor = Global.dataSource.get_posterunki();
            if (cursor.moveToFirst()){
                while (!cursor.isAfterLast()){
                    if (CommonFunctions.isPermissionToPost(cursor.getInt(cursor.getColumnIndex("id")), true, false)) {
                        ObjectPoint objectPoint = new ObjectPoint();
                        objectPoint.idPosterunku = cursor.getInt(cursor.getColumnIndex("id"));
                        objectPoint.Posterunek = cursor.getString(cursor.getColumnIndex("nazwa"));
                        objectPoint.idObiektu = cursor.getInt(cursor.getColumnIndex("id_obiektu"));
                        objectPoint.Obiekt = cursor.getString(cursor.getColumnIndex("obiekt"));
                        // The name column fills both the post name and Nazwa.
                        objectPoint.Nazwa = cursor.getString(cursor.getColumnIndex("nazwa"));
                        objectPoint.Klient = cursor.getString(cursor.getColumnIndex("klient"));
                        // If a coordinate cannot be read, the point keeps a null position rather
                        // than being dropped.
                        try {
                            double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
                            double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
                            objectPoint.Position = new LatLng(latitude, longitude);
                        } catch (Exception e) {
                            e.printStackTrace();
                            objectPoint.Position = null;
                        }
                        allPoints.add(objectPoint);
                    }
                    cursor.moveToNext();
                }
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
            makeList();
 }

 /**
  * Groups allPoints by cutting the list wherever idObiektu changes, so only adjacent rows join a
  * group. Example: object ids 1, 1, 2 give {1: [first, second], 2: [third]}, while ids 1, 2, 1
  * first store [first] under 1 and later replace it with [third].
  */
 private void makeList(){
     ArrayList<ObjectPoint> singlePostObject = new ArrayList<>();
     int previousId = -1;
     for (int i=0; i< allPoints.size(); i++){
         ObjectPoint objectPoint = allPoints.get(i);
         if (previousId != objectPoint.idObiektu) {
             if (singlePostObject.size()>0) {
                 // A copy is stored because the working list is cleared and reused for the next
                 // group.
                 postsFilterByObjects.put(singlePostObject.get(0).idObiektu, new ArrayList<ObjectPoint>(singlePostObject));
             }
             previousId = objectPoint.idObiektu;
             singlePostObject.clear();
         }
         singlePostObject.add(objectPoint);
     }
     if (singlePostObject.size()>0) {
         // The last group is stored without a copy, as the working list is not used again.
         postsFilterByObjects.put(singlePostObject.get(0).idObiektu, singlePostObject);
     }
 }

 /**
  * Builds the post part of a marker label, each post on its own line after a dash: posts Gate and
  * Hall give a newline, " - Gate", a newline and " - Hall".
  */
 private String getPostsName(int idObject){
        ArrayList<ObjectPoint> singleObject = postsFilterByObjects.get(idObject);
        String postName = "";
     for (ObjectPoint o : singleObject){
         postName += "\n - "+o.Posterunek;
     }
     return postName;
 }
    /**
     * Redraws the overview: one marker per object, labelled with the object name followed by its
     * posts and tagged with the object id, plus a click handler that opens that object's posts.
     */
    private void showObjects(){
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        postPoints.clear();
        objectPoints.clear();
        //Filtruje wyświetlane punkty
        for (int i=0; i<allPoints.size(); i++){
            // postPoints here only records which objects already have a marker, so the first post
            // seen for each object wins and both lists end up holding the same points.
            boolean onePostPerObject = true;
            ObjectPoint objectPoint = allPoints.get(i);
            // Wyświetla tylko jeden posterunek na obiekt
            for (int j=0;j<postPoints.size(); j++){
                ObjectPoint postPoint = postPoints.get(j);
                if (objectPoint.idObiektu==postPoint.idObiektu){
                    onePostPerObject = false;
                    break;
                }
            }
            if (onePostPerObject) {
                postPoints.add(objectPoint);
                objectPoints.add(objectPoint);
            }
        }
        mMap.clear();
        for (ObjectPoint obiekt : objectPoints){
            String postName = obiekt.Obiekt+getPostsName(obiekt.idObiektu);
            MarkerOptions markerOptions = new MarkerOptions();
            // IconGenerator renders the label text into a bitmap, and its anchor values place the
            // bubble's pointer on the position.
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(postName)));
            markerOptions.anchor(iconFactory.getAnchorU(), iconFactory.getAnchorV());
            markerOptions.position(obiekt.Position);
            builder.include(obiekt.Position);
            mMap.addMarker(markerOptions).setTag(obiekt.idObiektu);
        }
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // The tag is the object id that showPoints looks up; returning false keeps the
                // map's default marker click behaviour as well.
                showPoints((Integer) marker.getTag());
                return false;
            }
        });
        // With a GPS fix the camera jumps to it at zoom 15 and animates to 19 over 500 ms;
        // otherwise it fits every marker with 150 px padding, skipped when there are none since
        // empty bounds cannot be built.
        if (Global.LastGPSLocation != null){
            LatLng curentLocation = new LatLng(Global.LastGPSLocation.getLatitude(), Global.LastGPSLocation.getLongitude());
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(curentLocation, (float) 15));
            mMap.animateCamera(CameraUpdateFactory.zoomIn());
            mMap.animateCamera(CameraUpdateFactory.zoomTo(19), 500, null);
        }else if (objectPoints.size() > 0) {
            // pan to see all markers on map:
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 150);
            // animateCamera with bounds can throw when the map has not been laid out yet; the
            // error is only printed.
            try {
                mMap.animateCamera(cu);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Replaces postPoints with the tapped object's posts; a single post is selected at once,
     * several open a dialog listing them.
     */
    private void showPoints(int idObiekt){
        postPoints.clear();
        postPoints.addAll(postsFilterByObjects.get(idObiekt));
        if (postPoints.size()==1) {
            int selectedPost = postPoints.get(0).idPosterunku;
            // selectPost runs here in the current mode and again inside showPost once the mode is
            // Post; only that second call arms the long press and shows the name.
            selectPost(selectedPost);
            showPost(selectedPost);
        }else{
            // Several posts on the object: let the user pick one
            final Dialog pointsDialog;
            pointsDialog = new Dialog(this, android.R.style.Theme_WallpaperSettings);
            pointsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            pointsDialog.setContentView(R.layout.postdialog);
            // The dialog can be left only by the cancel button or by picking a post.
            pointsDialog.setCanceledOnTouchOutside(false);
            pointsDialog.setCancelable(false);

            MaterialButton btnPost = (MaterialButton)pointsDialog.findViewById(R.id.btnCancel);
            btnPost.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pointsDialog.dismiss();
                }
            });

            ListView lvPoints = (ListView) pointsDialog.findViewById(R.id.lvPoints);
            lvPoints.setAdapter(new MapPointListViewAdapter(this, postPoints));
            lvPoints.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The list position indexes postPoints, which backs the adapter.
                    int selectedPost = postPoints.get(i).idPosterunku;
                    selectPost(selectedPost);
                    showPost(selectedPost);
                    pointsDialog.dismiss();
                }
            });

            pointsDialog.show();
        }

    }

    /**
     * Switches to Post mode before calling selectPost so the long press is armed, then clears the
     * markers and zooms to the post's stored position, from 15 animated to 19.
     */
    private void showPost(int idPosterunku){
        selectChoiceType = SelectChoiceType.Post;
        selectPost(idPosterunku);
        mMap.clear();
        // The object markers are gone, and so is their click
        mMap.setOnMarkerClickListener(null);
        LatLng latLng = Global.dataSource.get_posterunek_position(idPosterunku);
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, (float) 15));
        mMap.animateCamera(CameraUpdateFactory.zoomIn());
        mMap.animateCamera(CameraUpdateFactory.zoomTo(19), 500, null);
    }

    /**
     * Forwards the activity lifecycle to the map fragment; the null check covers a layout without
     * the map fragment.
     */
    @Override
    public void onResume(){

        super.onResume();
        if (mapFragment != null) {mapFragment.onResume();}

    }

    @Override
    public void onPause(){

        super.onPause();
        if (mapFragment != null) {mapFragment.onPause();}

    }

    @Override
    public void onDestroy(){

        super.onDestroy();
        if (mapFragment != null) {mapFragment.onDestroy();}

    }

    @Override
    public void onLowMemory(){

        super.onLowMemory();
        if (mapFragment != null) {mapFragment.onLowMemory();}

    }

    /**
     * From the kind choice, an OK result opens the incident for selectedObjectPost, a missing or
     * empty KIND_ID counting as kind 0; any other result unlocks the buttons and, when COUNT is
     * "0", tells the user the post has no kinds.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String count;
        if (requestCode == INCIDENT_KIND_CHOICE){
            if (resultCode == RESULT_OK) {
                String typeID = data.getStringExtra("KIND_ID");
                if (typeID == null || typeID.equals("")) {
                    typeID = "0";
                }
                prOpenNewIncident(Integer.parseInt(typeID), selectedObjectPost);
            }else {
                Global.LockButtons = false;
                count = null;
                if(data != null) {
                    count = data.getStringExtra("COUNT");
                }
                if(count != null) {
                    if (count.equals("0")) {
                        ShowInfo(customResources.noKindsForPost);
                    }
                }
            }

        }else if (requestCode == SAVE_INCIDENT) {
            // Buttons are unlocked on every outcome of the incident screen; OK logs the save,
            // marks it as sending and queues a prioritized save question whose reply arrives in
            // Answer.
            Global.LockButtons = false;
            if (resultCode == RESULT_OK) {
                //Wysyla incydent
                prSystemLog(SystemLogEvents.MOBILE_INCIDENT_SAVE, getString(R.string.log_point) + Global.CurrentIncident.getAccountName() + "<br>" + getString(R.string.log_incydent) + Global.CurrentIncident.getName());
                UserActivity.sendingIncident(Global.CurrentIncident);
                Question question = QuestionFactory.CreateQuestionFrameSaveIncident(Global.CurrentIncident, this);
                AddQuestionToBuffer(question, true);
            } else if (resultCode == RESULT_CANCELED) {
                prSystemLog(SystemLogEvents.MOBILE_INCIDENT_CANCELED, getString(R.string.log_point) + Global.CurrentIncident.getAccountName() + "<br>" + getString(R.string.log_incydent) + Global.CurrentIncident.getName());
                // Exit without doing anything else
            }
            // CurrentIncident was set by prOpenNewIncident before the incident screen opened and
            // is cleared here whatever the result, so any read of it must come before this line.
            Global.CurrentIncident = null;
        }
    }

    /**
     * Replies may arrive on another thread, so handling is posted to the main looper, where
     * dialogs and notifications can be shown. Only save replies are handled: the query is wrapped
     * in a d element before QuestionFactory checks it, and other question types are ignored.
     */
    @Override
    public void Answer(UUID pId, int pQuestionType, String pQuery, boolean pMustBeSend) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (pQuestionType == QuestionType.ANDRO_INCIDENT_SAVE) {
                    Global.LockButtons = false;
                    String data = "<d>" + pQuery + "</d>";
                    boolean isSuccess = QuestionFactory.AnalyseFrame_IncidentSave(data);
                    if (isSuccess) {
                        React_ANDRO_INCIDENT_SAVE_Success();
                    } else {
                        React_ANDRO_INCIDENT_SAVE_Fail();
                    }
                }
            }
        });

    }

    private void React_ANDRO_INCIDENT_SAVE_Fail() {
        React_CommunicationError();
    }
    /**
     * A failed save shows the communication error and marks the user as logged out.
     */
    private void React_CommunicationError() {
        ShowInfo(getResources().getText(R.string.Main_CommunicationError).toString());
        Global.User.userLogged = false;
    }

    private void notifyIncident(int number, String title, String text) {
        // The channel id comes from the number, so 0 gives INCIDENT_0.
        String channelId = "INCIDENT_" + number;
        CommonFunctions.notifyMake(this, number, title, text, channelId);
    }

    /**
     * Every success uses notification number 0; the message text goes both into the notification
     * body and into the system log.
     */
    private void React_ANDRO_INCIDENT_SAVE_Success() {
        String title = customResources.incidentDataSuccessfullyAdded;
        int number = 0;
        notifyIncident(number, customResources.incidentDataSuccessfullyAddedTitle, title);
        prSystemLog(SystemLogEvents.MOBILE_INCIDENT_CONFIRMED, title);
    }


    /**
     * Shows a message in a dialog that cannot be cancelled; only its button, animated on tap,
     * closes it.
     */
    private void ShowInfo(String info){
        final Dialog dialogInfo;
        dialogInfo = new Dialog(this);
        dialogInfo.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogInfo.setContentView(R.layout.info);
        dialogInfo.setCanceledOnTouchOutside(false);
        dialogInfo.setCancelable(false);

        TextView text = dialogInfo.findViewById(R.id.textViewText);
        text.setText(info);

        Button buttonAddImage = dialogInfo.findViewById(R.id.buttonAddImage);
        buttonAddImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(new ButtonAnimation());
                dialogInfo.dismiss();
            }
        });

        dialogInfo.show();
    }


    /**
     * Builds the incident from the post's object, the post and the chosen kind, and places it in
     * Global.CurrentIncident, where onActivityResult reads it back after the incident screen
     * closes.
     */
    private void prOpenNewIncident(int pKind,  int pPost) {
        int idObject = Global.dataSource.getIdObiektu(pPost);
        try {
            IncidentData incident = new IncidentData();
            incident.idObiektu = idObject;
            incident.prLoadPointData(idObject,  pPost);
            incident.prLoadIncidentKind(pKind);
            // A pin from a long press fixes the incident's position and turns off GPS updates for
            // it.
            if (selectedPositionMarker != null){
                incident.setLatitude(selectedPositionMarker.getPosition().latitude);
                incident.setLongitude(selectedPositionMarker.getPosition().longitude);
                incident.allowUpdateGPS = false;
            }

            Global.CurrentIncident = incident;

            prSystemLog(SystemLogEvents.MOBILE_INCIDENT_NEW, getString(R.string.log_point) + incident.getAccountName() + "<br>" + getString(R.string.log_incydent) + incident.getName());
            // send to Activity INCIDENT
            Intent myIntent = new Intent(this, IncidentActivity.class);
            startActivityForResult(myIntent, SAVE_INCIDENT);

        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Writes the event to the local system log and also queues it for the server with priority.
     */
    private void prSystemLog(int pSystemLogType, String pData){
        Global.dataSource.systemLogInsert(pSystemLogType, pData);
        Question question = QuestionFactory.CreateQuestionFrameSystemLog(pSystemLogType, pData);
        AddQuestionToBuffer(question, true);
    }




    private void AddQuestionToBuffer(Question pQuestion, boolean pTakePrioritized){
        // Null questions are skipped.
        if (pQuestion != null) {
            Global.communicationService.AddQuestion(pQuestion, pTakePrioritized);
        }
    }

    /**
     * None is the object overview with no post in focus, Post a post picked on the map that can be
     * closed, and OnePost the user's fixed post, whose close icon stays hidden.
     */
    private enum SelectChoiceType{
        None,
        Post,
        OnePost
    }


}
