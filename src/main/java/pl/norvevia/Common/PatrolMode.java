/*
 * Holds patrol-mode settings and runtime state in static fields shared across the app, loaded from
 * SharedPreferences and copied to and from JSON under the same keys. Button locks are raised on an
 * event and dropped by a CountDownTimer, and a PatrolModeRefreshList callback lets the screen
 * redraw in both states. canScanPoint keeps a per-tag timestamp map to refuse repeat NFC scans
 * within NFCScanDelay seconds. Beacon sightings arrive through beaconInRegion and
 * beaconsOutRegion, which track entries in Beacons and stamp a leave time. checkBeacons later
 * moves finished entries into a caller's list for sending.
 */
package pl.norvevia.Common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.CountDownTimer;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

import pl.norvevia.koios.koiosInspectionsPl.R;

public class PatrolMode {

     /**
      * Maps a tag string to the epoch second of its last accepted scan. Only canScanPoint writes
      * it, and nothing here ever removes an entry.
      */
     private static HashMap<String, Long> NFCScanPoints = new HashMap<>();

    public static int KindScheme = -1; // -1 = nie ustawiono
    public static class SchemeAdditionalText {
        public String IdName; // identyfikator elementu podrzędnego formatki
        public String Text; // tekst do wyświetlenia
    }
    /**
     * Shared instances whose fields loadFromPreferences overwrites in place, so references held
     * elsewhere see the new values.
     */
    public static SchemeAdditionalText Scheme1AdditionalText = new SchemeAdditionalText();
    public static SchemeAdditionalText Scheme2AdditionalText = new SchemeAdditionalText();
    /**
     * Callback the lock methods invoke so the owning screen can redraw its buttons after a lock
     * flag changes.
     */
    public interface PatrolModeRefreshList {
        void refreshList();
    }

    // globalne ustawienia
    public static boolean Enabled;
    public static String InspectionName = "";
    public static int NFCScanDelay = 30;
    public static String LastReadTag; // ostatnio odczytany TAG
    public static String StartTemplate = ""; // szablon startu inspekcji
    public static String EndTemplate = ""; // szablon finału inspekcji
    public static boolean HideScanField = true; // ukrywaj pole skanowania
    public static boolean DblClickFinishPatrolMode; // wymagane 2-krotne kliknięcie aby zakończyć tryb patrolu
    public static boolean AutomaticLogout = true; // automatyczne wylogowanie po zakończeniu trybu patrolu
    private static boolean BlockButton; // blokada przycisków po odczycie punktu
    private static boolean BlockStartEndButton; // blokuj przycisk startu inspekcji
    private static boolean BlockPatrolStartEndButton; // blokuj przycisk startu trybu patrolu
    public static boolean AllowedStarted;
    private static boolean Started; // czy mają otwarty raport?
    private static boolean Active; // czy ma być aktywny?
    public static int BeaconIgnorePower; // próg odległości, powyżej którego beacony są ignorowane (0 = brak progu)
    public static int BeaconTimeToLeaveArea; // po danym czasie od pojawienia się beacon jest wysyłany i usuwany (0 = wyłączone)
    /**
     * Beacons currently tracked. beaconInRegion adds entries, and checkBeacons removes them once
     * they are reported.
     */
    public static ArrayList<PatrolModeBeaconDataItem> Beacons = new ArrayList<>(); // lista obecnych bea
    public static String MultimediaTemplate = "";

    /**
     * Must run before the static fields are read; until then they keep their initial values. The
     * three numeric settings are stored as strings and parsed here. A value that is not a whole
     * number, such as "abc", falls back to 0 for the beacon settings and to 30 for NFCScanDelay.
     * KindScheme, LastReadTag and the lock flags are left untouched.
     */
    public static void loadFromPreferences(SharedPreferences prefs) {
        Enabled = prefs.getBoolean("PatrolMode_enable",false);
        InspectionName = prefs.getString("PatrolMode_InspectionName", "");
        StartTemplate = prefs.getString("PatrolMode_StartTemplate", "");
        EndTemplate = prefs.getString("PatrolMode_EndTemplate", "");
        DblClickFinishPatrolMode = prefs.getBoolean("PatrolMode_DblClickFinish", false);
        AutomaticLogout = prefs.getBoolean("PatrolMode_AutomaticLogout", true);
        HideScanField = prefs.getBoolean("PatrolMode_HideScanField", true);
        String beaconIgnorePower = prefs.getString("PatrolMode_BeaconIgnorePower", "0");
        try { BeaconIgnorePower = Integer.parseInt(beaconIgnorePower); } catch (Exception e) { BeaconIgnorePower = 0; }
        String beaconTimeToLeaveArea = prefs.getString("PatrolMode_BeaconTimeToLeaveArea", "0");
        try { BeaconTimeToLeaveArea = Integer.parseInt(beaconTimeToLeaveArea); } catch (Exception e) { BeaconTimeToLeaveArea = 0; }
        MultimediaTemplate = prefs.getString("PatrolMode_MultimediaTemplate", "");
        Scheme1AdditionalText.IdName = prefs.getString("PatrolMode_Scheme1IdName", "");
        Scheme1AdditionalText.Text = prefs.getString("PatrolMode_Scheme1Text", "");
        Scheme2AdditionalText.IdName = prefs.getString("PatrolMode_Scheme2IdName", "");
        Scheme2AdditionalText.Text = prefs.getString("PatrolMode_Scheme2Text", "");
        String scanDelay = prefs.getString("PatrolMode_NFCScanDelay", "30");
        try { NFCScanDelay = Integer.parseInt(scanDelay); } catch (Exception e) { NFCScanDelay = 30; }
    }

    public static String getPreferenceSummary(Context context) {
        // Reflects Enabled as last loaded, not the stored preference, so call loadFromPreferences
        // first after the setting changes.
        return context.getString(Enabled ? R.string.PatrolMode_Enabled : R.string.PatrolMode_Disabled);
    }

    public static boolean isBlockButton() {
        return BlockButton;
    }

    /**
     * Blocks the buttons for three seconds after a point is read. The first refresh shows them
     * blocked; the timer's finish unblocks them, refreshes again and empties LastReadTag. The
     * listener must not be null here, unlike in setStarted and setActive.
     */
    public static void patrolModeReadPoint(final PatrolModeRefreshList patrolModeRefreshList) {
        BlockButton = true;
        patrolModeRefreshList.refreshList();
        // onTick does nothing, so only onFinish at 3000 ms matters. CountDownTimer posts its
        // callbacks through a Handler on the creating thread, so that thread needs a Looper,
        // normally the main thread.
        new CountDownTimer(3000, 500) {
            public void onTick(long millisUntilFinished) {}
            public void onFinish() {
                BlockButton = false;
                patrolModeRefreshList.refreshList();
                PatrolMode.LastReadTag = "";
            }
        }.start();

    }

    public static boolean isBlockStartEndButton() {
        return BlockStartEndButton;
    }

    public static boolean isBlockPatrolStartEndButton() {
        return BlockPatrolStartEndButton;
    }

    public static boolean isStarted() {
        return Started;
    }
    public static void setStarted(boolean state, final PatrolModeRefreshList patrolModeRefreshList) {
        setStarted(state, patrolModeRefreshList, true);
    }
    /**
     * Sets Started and, when block is true, locks the start/end button for five seconds; with
     * block false the lock is dropped at once. A null listener just skips every refresh. The final
     * refresh runs in both branches, so the screen picks up the new state immediately.
     */
    public static void setStarted(boolean state, final PatrolModeRefreshList patrolModeRefreshList, boolean block) {
        Started = state;
        if (block) {
            BlockStartEndButton = true;
            new CountDownTimer(5000, 500) {
                public void onTick(long millisUntilFinished) {
                }
                public void onFinish() {
                    BlockStartEndButton = false;
                    if (patrolModeRefreshList!=null) patrolModeRefreshList.refreshList();
                }
            }.start();
        } else {
            BlockStartEndButton = false;
        }
        if (patrolModeRefreshList!=null) patrolModeRefreshList.refreshList();
    }
    public static boolean isActive() {
        return Active;
    }
    public static void setActive(boolean state, final PatrolModeRefreshList patrolModeRefreshList) {
        setActive(state, patrolModeRefreshList, true);
    }
    /**
     * Mirrors setStarted for the patrol start/end button and the Active flag. beaconInRegion and
     * beaconsOutRegion require Active before they track anything.
     */
    public static void setActive(boolean state, final PatrolModeRefreshList patrolModeRefreshList, boolean block) {
        Active = state;
        if (block) {
            BlockPatrolStartEndButton = true;
            new CountDownTimer(5000, 500) {
                public void onTick(long millisUntilFinished) {
                }
                public void onFinish() {
                    BlockPatrolStartEndButton = false;
                    if (patrolModeRefreshList != null)
                        patrolModeRefreshList.refreshList();
                }
            }.start();
        } else {
            BlockPatrolStartEndButton = false;
        }
        if (patrolModeRefreshList!=null) patrolModeRefreshList.refreshList();
    }

    // metoda sprawdzajaca czy punkt NFC mozna zeskanowac (czy minal okres NFCScanDelay sekund)
    public static boolean canScanPoint(String tag)
    {
        // Times are compared in whole epoch seconds. With NFCScanDelay 30 and a tag last accepted
        // at 1000, a scan at 1030 is still refused because 1000 + 30 >= 1030, while a scan at 1031
        // is accepted.
        boolean canInsertRecord = true;
        Date currentDate = new Date();
        long currentTimeInSec = currentDate.getTime() / 1000L;
        if (NFCScanPoints.containsKey(tag)) {
            long createDate = NFCScanPoints.get(tag);
            if (createDate + PatrolMode.NFCScanDelay >= currentTimeInSec)
            {
                canInsertRecord = false;
            }
        }
        // nie ma punktu z takim identyfikatorem - lub wygaslo juz jego blokowanie wiec mozna ponownie zeskanowac
        if (canInsertRecord) {
            // Only an accepted scan records its time, so refused scans do not push the block
            // window forward. A tag not yet in the map is always accepted.
            NFCScanPoints.put(tag, currentTimeInSec);
        }

        return canInsertRecord;
    }

    /**
     * Clears the caller's list, then collects copies of unsent beacons that are ready and drops
     * them from Beacons. A beacon qualifies 15 seconds after its LeaveTime: LeaveTime 1000
     * qualifies from 1015. Otherwise, when BeaconTimeToLeaveArea is non-zero, it qualifies that
     * many seconds after ShowTime; with 60 and ShowTime 1000 it goes at 1060 even while still
     * near.
     */
    public static void checkBeacons(ArrayList<PatrolModeBeaconDataItem> beaconToSend) {
        beaconToSend.clear();
        long currentTimeInSec = System.currentTimeMillis() / 1000L;
        // Walking from the end lets Beacons.remove(i) run without shifting entries not yet
        // visited.
        for (int i = Beacons.size() - 1; i >= 0; i--) {
            PatrolModeBeaconDataItem pm = Beacons.get(i);
            if (!pm.Sent) {
                if (pm.LeaveTime != 0 && (pm.LeaveTime + 15) <= currentTimeInSec) {
                    // The copy carries only LeaveTime, Id, ShowTime and Battery. Its Distance and
                    // LastSeen keep their defaults, and Sent stays false.
                    PatrolModeBeaconDataItem patrolModeBeacon = new PatrolModeBeaconDataItem();
                    patrolModeBeacon.LeaveTime = pm.LeaveTime;
                    patrolModeBeacon.Id = pm.Id;
                    patrolModeBeacon.ShowTime = pm.ShowTime;
                    patrolModeBeacon.Battery = pm.Battery;
                    pm.Sent = true;
                    beaconToSend.add(patrolModeBeacon);
                    Beacons.remove(i);
                } else if (BeaconTimeToLeaveArea != 0 && (pm.ShowTime + BeaconTimeToLeaveArea) <= currentTimeInSec) {
                    PatrolModeBeaconDataItem patrolModeBeacon = new PatrolModeBeaconDataItem();
                    patrolModeBeacon.LeaveTime = pm.LeaveTime;
                    patrolModeBeacon.Id = pm.Id;
                    patrolModeBeacon.ShowTime = pm.ShowTime;
                    patrolModeBeacon.Battery = pm.Battery;
                    pm.Sent = true;
                    beaconToSend.add(patrolModeBeacon);
                    Beacons.remove(i);
                }
            }
        }
    }

    public static void beaconInRegion(BeaconDataItem beaconData) {
        // Ignores sightings unless Global.User is set, logged in and has AccessInsp, and patrol
        // mode is both enabled and active.
        if (Global.User==null || !Global.User.userLogged || !isActive() || !PatrolMode.Enabled || !Global.User.AccessInsp)
            return;

        PatrolModeBeaconDataItem pm = PatrolMode.beaconInList(beaconData.Id);
        // A threshold of 0 accepts any distance. A near sighting creates the entry on first sight,
        // with ShowTime taken from that sighting. It then refreshes distance, last-seen time and
        // battery. Resetting LeaveTime to 0 cancels a pending leave.
        if (PatrolMode.BeaconIgnorePower == 0 || beaconData.Distance <= PatrolMode.BeaconIgnorePower) {
            if (pm == null) {
                pm = new PatrolModeBeaconDataItem();
                pm.Id = beaconData.Id;
                pm.ShowTime = beaconData.LastSeen;
                PatrolMode.Beacons.add(pm);
            }
            // Lets a beacon that was marked as left and already reported be reported again once it
            // is near.
            if (pm.LeaveTime>0 && pm.Sent) {
                pm.Sent = false; // pozwol ponownie wyslac
            }
            pm.Distance = beaconData.Distance;
            pm.LeaveTime = 0L;
            pm.LastSeen = beaconData.LastSeen;
            pm.Battery = beaconData.Battery;
        } else if (pm != null && !pm.Sent) {
            pm.LeaveTime = beaconData.LastSeen;
        }
    }
    /**
     * Stamps the current second as LeaveTime on each tracked beacon that isCurrent reports as
     * stale and that has no leave time yet. An existing LeaveTime is kept, so the 15-second wait
     * is not restarted.
     */
    public static void beaconsOutRegion() {
        if (Global.User==null || !Global.User.userLogged || !isActive() || !PatrolMode.Enabled || !Global.User.AccessInsp)
            return;

        for (int i = PatrolMode.Beacons.size()-1; i >= 0; i--) {
            PatrolModeBeaconDataItem pm = PatrolMode.Beacons.get(i);
            if (!pm.isCurrent() && pm.LeaveTime == 0) {
                pm.LeaveTime = System.currentTimeMillis() / 1000L;
            }
        }
    }
    /**
     * Linear search by exact Id; returns null when the beacon is not tracked.
     */
    private static PatrolModeBeaconDataItem beaconInList(String id) {
        for (int i = 0; i < Beacons.size(); i++) {
            if (Beacons.get(i).Id.equals(id)) {
                return Beacons.get(i);
            }
        }
        return null;
    }

    /**
     * Copies the stored preference values, not the static fields, under the same keys and defaults
     * that loadFromPreferences uses; numeric settings stay strings. An exception is printed, and
     * keys written before it remain in settingsJson.
     */
    public static void toJson(JSONObject settingsJson, SharedPreferences prefs) {
        try {
            settingsJson.put("PatrolMode_enable", prefs.getBoolean("PatrolMode_enable",false));
            settingsJson.put("PatrolMode_InspectionName", prefs.getString("PatrolMode_InspectionName", ""));
            settingsJson.put("PatrolMode_StartTemplate", prefs.getString("PatrolMode_StartTemplate", ""));
            settingsJson.put("PatrolMode_EndTemplate", prefs.getString("PatrolMode_EndTemplate", ""));
            settingsJson.put("PatrolMode_DblClickFinish", prefs.getBoolean("PatrolMode_DblClickFinish", false));
            settingsJson.put("PatrolMode_AutomaticLogout", prefs.getBoolean("PatrolMode_AutomaticLogout", true));
            settingsJson.put("PatrolMode_HideScanField", prefs.getBoolean("PatrolMode_HideScanField", true));
            settingsJson.put("PatrolMode_BeaconIgnorePower", prefs.getString("PatrolMode_BeaconIgnorePower", "0"));
            settingsJson.put("PatrolMode_BeaconTimeToLeaveArea", prefs.getString("PatrolMode_BeaconTimeToLeaveArea", "0"));
            settingsJson.put("PatrolMode_MultimediaTemplate", prefs.getString("PatrolMode_MultimediaTemplate", ""));
            settingsJson.put("PatrolMode_Scheme1IdName", prefs.getString("PatrolMode_Scheme1IdName", ""));
            settingsJson.put("PatrolMode_Scheme1Text", prefs.getString("PatrolMode_Scheme1Text", ""));
            settingsJson.put("PatrolMode_Scheme2IdName", prefs.getString("PatrolMode_Scheme2IdName", ""));
            settingsJson.put("PatrolMode_Scheme2Text", prefs.getString("PatrolMode_Scheme2Text", ""));
            settingsJson.put("PatrolMode_NFCScanDelay", prefs.getString("PatrolMode_NFCScanDelay", "30"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Writes only keys present in the JSON, so absent settings keep their stored values; the
     * caller still has to commit or apply the editor. getBoolean throws for a value that is
     * neither a boolean nor the text true or false. That stops the copy, with earlier puts already
     * in the editor.
     */
    public static void jsonToSharePreferencesEditor(JSONObject settingsJson, SharedPreferences.Editor editor) {
        try {
            if (settingsJson.has("PatrolMode_enable"))
                editor.putBoolean("PatrolMode_enable", settingsJson.getBoolean("PatrolMode_enable"));
            if (settingsJson.has("PatrolMode_InspectionName"))
                editor.putString("PatrolMode_InspectionName", settingsJson.getString("PatrolMode_InspectionName"));
            if (settingsJson.has("PatrolMode_StartTemplate"))
                editor.putString("PatrolMode_StartTemplate", settingsJson.getString("PatrolMode_StartTemplate"));
            if (settingsJson.has("PatrolMode_EndTemplate"))
                editor.putString("PatrolMode_EndTemplate", settingsJson.getString("PatrolMode_EndTemplate"));
            if (settingsJson.has("PatrolMode_DblClickFinish"))
                editor.putBoolean("PatrolMode_DblClickFinish", settingsJson.getBoolean("PatrolMode_DblClickFinish"));
            if (settingsJson.has("PatrolMode_AutomaticLogout"))
                editor.putBoolean("PatrolMode_AutomaticLogout", settingsJson.getBoolean("PatrolMode_AutomaticLogout"));
            if (settingsJson.has("PatrolMode_HideScanField"))
                editor.putBoolean("PatrolMode_HideScanField", settingsJson.getBoolean("PatrolMode_HideScanField"));
            if (settingsJson.has("PatrolMode_BeaconIgnorePower"))
                editor.putString("PatrolMode_BeaconIgnorePower", settingsJson.getString("PatrolMode_BeaconIgnorePower"));
            if (settingsJson.has("PatrolMode_BeaconTimeToLeaveArea"))
                editor.putString("PatrolMode_BeaconTimeToLeaveArea", settingsJson.getString("PatrolMode_BeaconTimeToLeaveArea"));
            if (settingsJson.has("PatrolMode_MultimediaTemplate"))
                editor.putString("PatrolMode_MultimediaTemplate", settingsJson.getString("PatrolMode_MultimediaTemplate"));
            if (settingsJson.has("PatrolMode_Scheme1IdName"))
                editor.putString("PatrolMode_Scheme1IdName", settingsJson.getString("PatrolMode_Scheme1IdName"));
            if (settingsJson.has("PatrolMode_Scheme1Text"))
                editor.putString("PatrolMode_Scheme1Text", settingsJson.getString("PatrolMode_Scheme1Text"));
            if (settingsJson.has("PatrolMode_Scheme2IdName"))
                editor.putString("PatrolMode_Scheme2IdName", settingsJson.getString("PatrolMode_Scheme2IdName"));
            if (settingsJson.has("PatrolMode_Scheme2Text"))
                editor.putString("PatrolMode_Scheme2Text", settingsJson.getString("PatrolMode_Scheme2Text"));
            if (settingsJson.has("PatrolMode_NFCScanDelay"))
                editor.putString("PatrolMode_NFCScanDelay", settingsJson.getString("PatrolMode_NFCScanDelay"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
