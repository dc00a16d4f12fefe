/*
 * Drives the inspection form opened by a tag scan: filling every field type, cloning, photos from
 * camera and gallery, the signature, sending, the required-field check, drafts and the web page
 * shown before the form, and checks what the test server received. openInspection logs in, scans
 * the tag, returns the single template choice and copies Global.CurrentInspection.Fields into
 * fields, so view and click reach fields by id 101 to 114 even after clones shift the live list.
 * answers turns the sent Answers into "id=answer" strings, adding " n/a" to not-applicable ones,
 * so a whole form is checked with one list comparison. Pictures are written as real JPEGs so their
 * scaling can be checked after decoding.
 */
package pl.norvevia.koios.koiosInspectionsPl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import pl.norvevia.Common.Global;
import pl.norvevia.Common.PointControlsBuffer.PointControlField;
import standin.server.StandInData;

/**
 * Issue 9: the questionnaire of template 1 (one field of every type) filled in and sent as 551,
 * the required-field check, the web page shown before the form; issues 8 and 9: a draft saved,
 * reopened from the actions page's drafts button and sent.
 */
@RunWith(RobolectricTestRunner.class)
public class InspectionActivityTest {
    @Rule
    public AppRule app = new AppRule();

    /**
     * The same bytes are scanned on the actions page to open the form and again into the code
     * field.
     */
    static final byte[] TAG_POST_1 = {0x04, (byte) 0xC1, (byte) 0xD2, (byte) 0xE3, (byte) 0xF4, (byte) 0xA5, (byte) 0xB6};

    /**
     * Set by openInspection and used as the activity that receives results from the form.
     */
    private Main main;
    /** The form's fields in template order (101..114), kept before any clone is inserted. */
    private List<PointControlField> fields;

    /** Jan holds post 1's tag to the phone on the actions page; its one template opens. */
    private InspectionActivity openInspection() {
        main = app.loginAs("jan", "jan123");
        app.scanTag(main, TAG_POST_1);
        app.returnResult(app.follow(SchemeChoiceActivity.class), main);
        InspectionActivity inspection = app.follow(InspectionActivity.class);
        fields = new ArrayList<>(Global.CurrentInspection.Fields);
        return inspection;
    }

    private View view(int fieldId) {
        // The id minus 101 is the position in the snapshot, so 113 gives 12; only ids 101 to 114
        // are valid.
        return fields.get(fieldId - 101).valComponent;
    }

    /**
     * Clicks a child of a group answer widget, such as one option of a radio group.
     */
    private void click(int fieldId, int child) {
        ((ViewGroup) view(fieldId)).getChildAt(child).performClick();
    }

    private static List<String> answers(StandInData.Payload payload) {
        List<String> answers = new ArrayList<>();
        // Each answer is flattened with its field id; a not-applicable answer gains " n/a".
        for (Map<String, String> a : payload.list("Answers")) {
            answers.add(a.get("IdControlSchemeField") + "=" + a.get("QuestionAnswer")
                    + (a.get("NotApplicable").equals("true") ? " n/a" : ""));
        }
        return answers;
    }

    private static void sign(SignatureActivity signature) {
        View pad = signature.findViewById(R.id.signaturePad);
        // Down at (10,10), move to (60,40) and up at (120,80), with rising times, draw one stroke
        // on the pad before OK is pressed.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 120, 80, 0));
        signature.findViewById(R.id.btnOkSignature).performClick();
    }

    private static void writeJpeg(File file, int width, int height) throws IOException {
        // Writes a plain bitmap of the given size as a quality 90 JPEG; the stream is closed by
        // try-with-resources.
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    @Test
    public void everyFieldTypeWithPhotosAndSignatureReachesTheServer() throws Exception {
        InspectionActivity inspection = openInspection();
        // The first option of field 103 is sent as "1".
        click(103, 0);                                   // yes
        ((RatingBar) view(104)).setRating(4);
        ((SeekBar) view(105)).setProgress(80);
        click(106, 1);                                   // Okna
        click(107, 0);                                   // Dobry
        ((EditText) view(108)).setText("Brak uwag");
        ((EditText) view(109)).setText("12345");
        // A scan while the form is open fills the code field 110.
        app.scanTag(inspection, TAG_POST_1);             // the code field takes the tag
        view(111).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker's month is zero-based, so month 4 appears as 05 in the answer.
        date.updateDate(2030, 4, 17);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        view(112).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Hour 7 and minute 5 are sent zero-padded as "07:05".
        time.updateTime(7, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The repeatable code field cloned; the copy marked not applicable
        fields.get(110 - 101).txtComponent.performLongClick();
        // The clone is inserted right after the original, so in the live list position 110 - 101 +
        // 1 = 10 is the copy, while the snapshot keeps the original at 9.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonClone).performClick();
        PointControlField copy = Global.CurrentInspection.Fields.get(110 - 101 + 1);
        ((ViewGroup) copy.txtComponent.getParent()).getChildAt(1).performClick();

        // A photo from the camera: the test plays the camera app and writes the picture the app asked for
        ResolveInfo camera = new ResolveInfo();
        // A resolvable camera for the capture intent is needed before the photo button starts one.
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(app.app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        view(113).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonPhoto).performClick();
        // The capture intent is recorded instead of launched; its output Uri must use the app's
        // file provider authority.
        Intent capture = shadowOf(inspection).getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("pl.norvevia.koios.koiosInspectionsPl.provider", output.getAuthority());
        // 1600 by 1200 is a landscape picture, which the check below expects scaled.
        writeJpeg(new File(app.app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()), 1600, 1200);
        shadowOf(inspection).receiveResult(capture, Activity.RESULT_OK, null);
        // ... and one from the gallery
        pickPicture(inspection);
        // The sibling at index 1 of field 113's widget is its picture counter, 2 after one camera
        // and one gallery picture.
        TextView counter = (TextView) ((ViewGroup) view(113).getParent()).getChildAt(1);
        assertEquals("2", counter.getText().toString());
        counter.performClick();
        ImageGalleryActivity gallery = app.follow(ImageGalleryActivity.class);
        ViewPager pages = gallery.findViewById(R.id.viewPagerImages);
        assertEquals(2, pages.getAdapter().getCount());
        // The gallery pages load asynchronously, so the test waits until both exist and the first
        // shows a drawable.
        AppRule.waitFor("the pictures shown", () -> pages.getChildCount() == 2
                && ((ImageView) pages.getChildAt(0).findViewById(R.id.iv_auto_image_slider)).getDrawable() != null);

        view(114).performClick();
        SignatureActivity signature = app.follow(SignatureActivity.class);
        sign(signature);
        app.returnResult(signature, inspection);

        inspection.findViewById(R.id.buttonOkSend).performClick();
        // Sending sets RESULT_OK and finishes the form; the upload is awaited separately.
        assertEquals(Activity.RESULT_OK, shadowOf(inspection).getResultCode());
        assertTrue(inspection.isFinishing());
        AppRule.waitFor("the inspection at the server", () -> app.server.getData().inspections().size() == 1);
        StandInData.Payload sent = app.server.getData().inspections().get(0);
        assertEquals("1", sent.get("IdPost"));
        assertEquals("1", sent.get("IdScheme"));
        assertEquals("7", sent.get("IdEmployee"));
        // Photo and signature fields carry empty answers because their pictures go in Images; the
        // clone of 110 goes out empty and not applicable.
        assertEquals(Arrays.asList("101=", "102=", "103=1", "104=4", "105=80", "106=[\"Okna\"]", "107=Dobry",
                "108=Brak uwag", "109=12345", "110=04C1D2E3F4A5B6", "110= n/a", "111=17/05/2030", "112=07:05",
                "113=", "114="), answers(sent));
        List<String> images = new ArrayList<>();
        // Two pictures belong to 113 and the signature to 114, in that order.
        for (Map<String, String> image : sent.list("Images")) images.add(image.get("IdControlSchemeField"));
        assertEquals(Arrays.asList("113", "113", "114"), images);
        // Pictures are scaled: landscape to 1024 wide, portrait to 768 high
        byte[] jpeg = Base64.decode(sent.list("Images").get(0).get("ImageData"), Base64.DEFAULT);
        Bitmap first = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(1024, first.getWidth());
        assertEquals(768, first.getHeight());
        jpeg = Base64.decode(sent.list("Images").get(1).get("ImageData"), Base64.DEFAULT);
        // The 600 by 900 gallery picture is portrait, so it becomes 768 high and 600 * 768 / 900 =
        // 512 wide.
        assertEquals(768, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getHeight());
    }

    @Test
    public void requiredFieldLeftEmptyStopsTheSendingAfterTheZeroQuestion() {
        InspectionActivity inspection = openInspection();
        click(103, 0);
        ((RatingBar) view(104)).setRating(4);
        click(107, 0);
        // The signature (required) and the counter value stay empty
        inspection.findViewById(R.id.buttonOkSend).performClick();
        // The empty counter 109 is asked about first with its label; answering yes writes "0", and
        // then the empty required signature 114 stops the sending.
        Dialog question = ShadowDialog.getLatestDialog();
        assertEquals(inspection.getString(R.string.questionValueZero, "Stan licznika"),
                ((TextView) question.findViewById(R.id.textViewQuestion)).getText().toString());
        question.findViewById(R.id.buttonYes).performClick();
        assertEquals("0", ((EditText) view(109)).getText().toString());
        assertEquals(inspection.getString(R.string.note_allFieldsRequired),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textViewText)).getText().toString());
        // The unfilled required field's label turns to the no-data colour, the form stays open and
        // the send button works again.
        assertEquals(inspection.getColor(R.color.no_data_text_color), ((TextView) fields.get(114 - 101).txtComponent).getCurrentTextColor());
        assertFalse(inspection.isFinishing());
        assertTrue(inspection.findViewById(R.id.buttonOkSend).isEnabled());
    }

    @Test
    public void savedDraftReopensFromTheActionsPageWithItsAnswers() {
        InspectionActivity inspection = openInspection();
        // The second option of field 103 is sent as "0".
        click(103, 1);                                   // no
        ((RatingBar) view(104)).setRating(2);
        click(106, 2);                                   // Ogrodzenie
        click(107, 2);                                   // Zly
        ((EditText) view(108)).setText("Dziura w siatce");
        app.scanTag(inspection, TAG_POST_1);
        view(114).performClick();
        SignatureActivity signature = app.follow(SignatureActivity.class);
        sign(signature);
        app.returnResult(signature, inspection);
        inspection.findViewById(R.id.buttonOkSave).performClick();
        // Saving a draft returns RESULT_TEMP_SAVED instead of RESULT_OK.
        assertEquals(InspectionActivity.RESULT_TEMP_SAVED, shadowOf(inspection).getResultCode());
        app.returnResult(inspection, main);

        View drafts = main.findViewById(R.id.btnTempDate);
        assertEquals(View.VISIBLE, drafts.getVisibility());
        drafts.performClick();
        TempDataActivity list = app.follow(TempDataActivity.class);
        // The first row of the drafts list reopens the saved form.
        ActionsFragmentTest.clickButton(list.findViewById(R.id.listViewTempData), 0);
        app.returnResult(list, main);
        inspection = app.follow(InspectionActivity.class);
        // The reopened form has new field objects, so the snapshot is taken again before view is
        // used.
        fields = new ArrayList<>(Global.CurrentInspection.Fields);
        assertTrue(((RadioButton) ((ViewGroup) view(103)).getChildAt(1)).isChecked());
        assertEquals(2, ((RatingBar) view(104)).getRating(), 0);
        assertTrue(((RadioButton) ((ViewGroup) view(107)).getChildAt(2)).isChecked());
        assertEquals("Dziura w siatce", ((EditText) view(108)).getText().toString());
        // The code field shows the post name, not the raw tag.
        assertEquals("Brama", ((TextView) view(110)).getText().toString());

        inspection.findViewById(R.id.buttonOkSend).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(inspection).getResultCode());
        app.returnResult(inspection, main);
        // Sending the reopened draft hides the drafts button again.
        assertEquals(View.GONE, drafts.getVisibility());
        AppRule.waitFor("the inspection at the server", () -> app.server.getData().inspections().size() == 1);
        StandInData.Payload sent = app.server.getData().inspections().get(0);
        // Untouched fields go out empty, except the slider, which sends its starting value 0.
        assertEquals(Arrays.asList("101=", "102=", "103=0", "104=2", "105=0", "106=[\"Ogrodzenie\"]", "107=Zly",
                "108=Dziura w siatce", "109=", "110=04C1D2E3F4A5B6", "111=", "112=", "113=", "114="), answers(sent));
        // The only picture is the signature of field 114.
        assertEquals("114", sent.list("Images").get(0).get("IdControlSchemeField"));
    }

    @Test
    public void webPageOfTheTemplateComesBeforeTheForm() {
        // The preferences show a page on the test server, with credentials, before the template
        // named "Kontrola obiektu".
        app.prefs().edit().putBoolean("ShowWebSite_enable", true).putString("ShowWebSite_InspectionName", "Kontrola obiektu")
                .putString("ShowWebSite_WebSite", app.server.getBaseUrl() + "instrukcja").putString("ShowWebSite_User", "ochrona")
                .putString("ShowWebSite_Password", "tajne").commit();
        openInspection();
        WebSiteActivity site = app.follow(WebSiteActivity.class);
        WebView web = site.findViewById(R.id.webViewSite);
        assertEquals(app.server.getBaseUrl() + "instrukcja", shadowOf(web).getLastLoadedUrl());
        List<String> credentials = new ArrayList<>();
        // The client's auth callback gets a handler that records what it proceeds with, so the
        // test sees the credentials the page would be given.
        shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                credentials.add(username + ":" + password);
            }
        }, "127.0.0.1", "KOIOS");
        assertEquals(Arrays.asList("ochrona:tajne"), credentials);
        site.findViewById(R.id.btnWebSiteDone).performClick();
        // The done button returns RESULT_OK so the form can open next.
        assertEquals(Activity.RESULT_OK, shadowOf(site).getResultCode());
    }

    /** A picture from the gallery for the photo field 113. */
    private void pickPicture(InspectionActivity inspection) throws IOException {
        // The gallery button starts a picker; the result comes back as a file Uri of a 600 by 900
        // JPEG in the cache folder.
        view(113).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonGallery).performClick();
        Intent chooser = shadowOf(inspection).getNextStartedActivityForResult().intent;
        File picked = new File(app.app.getCacheDir(), "picked.jpg");
        writeJpeg(picked, 600, 900);
        shadowOf(inspection).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    }

    @Test
    public void photosStayWithTheirFieldWhenTheSectionIsClonedOrTheFieldCleared() throws Exception {
        InspectionActivity inspection = openInspection();
        pickPicture(inspection);
        PointControlField photo = fields.get(113 - 101);
        assertEquals(1, photo.uploadImages.size());
        // The header 101 cloned with its section (101..114): the copy of 113 starts without pictures
        fields.get(0).txtComponent.performLongClick();
        // Cloning the header 101 copies its section of 14 fields after it, so the copy of 113 is
        // at 14 + 12 = 26 and must start with no pictures.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonClone).performClick();
        assertEquals(0, Global.CurrentInspection.Fields.get(14 + 113 - 101).uploadImages.size());
        assertEquals(1, photo.uploadImages.size());
        // Clear on 113 leaves it without pictures
        photo.txtComponent.performLongClick();
        // Clearing field 113 empties its picture list.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonClear).performClick();
        assertEquals(0, Global.CurrentInspection.Fields.get(113 - 101).uploadImages.size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // real decoding, which fails on an empty file
    public void galleryOpensWithTheReadPermissionAloneAndAPictureThatDoesNotDecodeIsLeftOut() throws Exception {
        InspectionActivity inspection = openInspection();
        // With only the read permission granted, the gallery pick must still add its picture.
        shadowOf(app.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pickPicture(inspection);
        assertEquals(1, fields.get(113 - 101).uploadImages.size());

        // An empty capture, given as the answer or added as a picture
        File empty = new File(app.app.getCacheDir(), "empty.jpg");
        // A zero-length file fails real decoding, so setAnswer adds nothing and imageAddToList
        // returns false.
        assertTrue(empty.createNewFile());
        PointControlField photo = fields.get(114 - 101);
        photo.setAnswer(empty.getAbsolutePath());
        assertEquals(0, photo.uploadImages.size());
        assertFalse(photo.imageAddToList(empty.getAbsolutePath()));
    }
}
