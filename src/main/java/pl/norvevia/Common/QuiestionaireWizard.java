/*
 * Builds an inspection questionnaire at run time: prMakeFields wraps each PointControlField in a
 * CardView added to the parent layout, picks input widgets by question type and stores them back
 * on the field, where SaveDataToBuffer later reads the answers and counts missing required ones.
 * Context, parent and fields must be set before prMakeFields runs. Photo, signature and QR flows
 * start activities whose results the host activity must route into onActivityResult; the
 * curr*Button fields tie each launch to its result, and NFC reads arrive through setNFC or
 * newReadNFC. Each user edit stamps the field's time and calls updateLocation.
 */
package pl.norvevia.Common;

import android.Manifest;
import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.Scroller;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;

import com.google.android.material.button.MaterialButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pl.norvevia.Common.PointControlsBuffer.PointControlField;
import pl.norvevia.Common.PointControlsBuffer.PointControlFieldList;
import pl.norvevia.Data.UploadImage;
import pl.norvevia.koios.koiosInspectionsPl.ImageGalleryActivity;
import pl.norvevia.koios.koiosInspectionsPl.R;
import pl.norvevia.koios.koiosInspectionsPl.ScannerActivity;
import pl.norvevia.koios.koiosInspectionsPl.SignatureActivity;

public class QuiestionaireWizard {
    /**
     * Request codes that onActivityResult dispatches on. PHOTO_SOURCE_CHOICE is never sent to
     * another activity: prStartPhotoChoice passes it straight to onActivityResult with result 1
     * for camera, 2 for gallery and 0 for cancel. REQUEST_READ_EXTERNAL_STORAGE is the code
     * startGalleryIntent passes to ActivityCompat.requestPermissions, so the permission answer
     * goes to the host activity, not here.
     */
    private static final int PERMISSION_REQUEST_FILES = 130;
    private static final int REQUEST_READ_EXTERNAL_STORAGE = 120;
    private static final int PHOTO_SOURCE_CHOICE = 140;
    private static final int CAMERA_CAPTURE_IMAGE_REQUEST = 100;
    private static final int SELECT_IMAGE_FILE_REQUEST = 110;
    private static final int SIGNATURE_REQUEST_CODE = 300;
    /**
     * dialogImgQuestion is rebuilt on every long press of a photo counter by ImgClearQuestion;
     * photoDialogQuestion is the photo source dialog, which onActivityResult dismisses once a
     * choice comes back.
     */
    Dialog dialogImgQuestion;
    Dialog photoDialogQuestion;
    /**
     * Passed to setTextSize(float), so it is in scaled pixels; labels, check boxes, radio buttons
     * and date, time and percent texts use it, while action buttons use 20.
     */
    public static final int TEXT_SIZE = 15;

    /**
     * Buttons whose activity or dialog is still pending. Each carries its PointControlField as the
     * view tag, which is how onActivityResult and the NFC methods find the field to update.
     * currNFCButton being non-null means an NFC read is awaited for that button's field, and
     * currQrCodeButton is then the QR button of the same field.
     */
    private ImgButton currImageButton;
    private Button currSigButton;
    private Button currQrCodeButton;
    private Button currNFCButton;

    /**
     * Callback run after answer changes; the flag is true when exactly one field has a time stamp,
     * as worked out in updateLocation.
     */
    public interface IUpdateLocation {
        void updateLocation(boolean AIsFirst);
    }

    /**
     * Optional; when null, updateLocation does nothing.
     */
    private IUpdateLocation iUpdateLocation;

    /**
     * Host activity used to build views and start activities, so it must forward its own
     * onActivityResult calls to this class.
     */
    private AppCompatActivity fContext;
    /**
     * Container of the question cards; clone and delete insert and remove its children by index,
     * so no other views should be added between the cards.
     */
    private LinearLayout fParent;
    /**
     * Held by reference, so clones and deletes change the caller's list too.
     */
    private PointControlFieldList fFields;
    /**
     * Shared parameter objects created by prSetLayoutParams and reused by many views; null until
     * prMakeFields runs.
     */
    private LinearLayout.LayoutParams matchParentParams;
    private LinearLayout.LayoutParams matchParentParamsWithMargins;
    private LinearLayout.LayoutParams wrapContentParams;
    private LinearLayout.LayoutParams wrapContentParamsWithMargins;

    /**
     * Absolute path of the file the camera app was told to write; read when
     * CAMERA_CAPTURE_IMAGE_REQUEST comes back OK.
     */
    private String photoFilePath;
    /**
     * Request code for ScannerActivity; its result carries the scanned text in the "SCAN_RESULT"
     * extra.
     */
    private static final int QRCODE_REQUEST_CODE = 200;

    /**
     * Label most recently long-pressed, set by TextViewEx and CheckBoxEx before the
     * clone/delete/clear menu opens.
     */
    private TextViewEx cloneFieldText;

    /**
     * Index from which both loops of SaveDataToBuffer start. Each call resets it to -1 and, in
     * central mode, sets it to the first empty Value field not marked not applicable, so the next
     * call resumes at that field.
     */
    public int resultFieldIndex = -1;
    /**
     * Once CheckMinLength sets this, SaveDataToBuffer requires at least two characters in the
     * first two Text fields it validates.
     */
    private boolean checkMinLength = false;
    /**
     * One animator shared by all NFC buttons; activeNFC rebinds it to whichever button is waiting
     * and its update listener paints currNFCButton.
     */
    ValueAnimator animNFC = new ValueAnimator();
    /**
     * Read while widgets are built, so setReadOnly must be called before prMakeFields to take
     * effect.
     */
    private boolean readOnly = false;
    /**
     * Sent with each scanned or read value to Global.AddKronosSignalToBuffer.
     */
    private int idPosterunku = 0;

    /**
     * Writes an NFC value into a QRCode field and updates that field's pair of buttons: the QR
     * button gets the text from getPosterunekPracownikNazwa and a check icon, the NFC button is
     * hidden. It also adds the value to the global buffer, stamps the time and calls
     * updateLocation. Both curr buttons are pointed at this field first, and currNFCButton is
     * cleared at the end.
     */
    private void setNFCValue(PointControlField AField, String NFC){
        AField.QrCodeValue = NFC;
        currNFCButton = (Button) AField.valComponentNFC;
        currQrCodeButton = (Button) AField.valComponent;
        Global.AddKronosSignalToBuffer(AField.QrCodeValue, idPosterunku);
        currQrCodeButton.setText(getPosterunekPracownikNazwa(AField.QrCodeValue));
        AField.setTime();
        updateLocation();

        Drawable imgCheck = fContext.getResources().getDrawable(R.drawable.check_checked);
        currQrCodeButton.setCompoundDrawablesWithIntrinsicBounds(imgCheck, null, null, null);
        currQrCodeButton.setVisibility(View.VISIBLE);
        currNFCButton.setVisibility(View.GONE);
        currNFCButton = null;
    }

    /**
     * Places an NFC read among the QRCode fields. Nothing happens when NFC reading is off in the
     * app settings.
     */
    public void newReadNFC(String NFC){
        if(!Global.AppSettings.ReadType_NFC){
            return;
        }
        // Collects the distinct template ids of QRCode fields that are not marked not applicable;
        // CopyField is true only when exactly one such id exists, meaning every QR question comes
        // from one template.
        ArrayList<String> arrIdTempField = new ArrayList<>();
        for (int i = 0; i < fFields.size(); i++) {
            PointControlField AField = fFields.get(i);
            if(AField.getQuestionType() == QuestionTypes.QRCode && !AField.getNotApplicableValue() && !arrIdTempField.contains(AField.getIdTemplateFieldId())){
                arrIdTempField.add(AField.getIdTemplateFieldId());
            }
        }
        Boolean CopyField = arrIdTempField.size() == 1;
        // With several QR templates CopyField is false, so the scan in list order only fills the
        // first empty QR field; when none is empty the loop ends and the read is not stored.
        if(arrIdTempField.size() > 1){
            for (int i = 0; i < fFields.size(); i++) {
                PointControlField AField = fFields.get(i);
                if(AField.getQuestionType() != QuestionTypes.QRCode || AField.getNotApplicableValue()){
                    continue;
                }
                if(AField.isEmptyQrCodeValue()){
                    setNFCValue(AField, NFC);
                    return;
                }
                else if(CopyField && AField.isRepeatable()){
                    if(!AField.isEmptyQrCodeValue()){
                        AField = prCloneField((TextViewEx) AField.txtComponent, true);
                    }
                    setNFCValue(AField, NFC);
                    return;
                }
                else if(CopyField){
                    setNFCValue(AField, NFC);
                    return;
                }
            }
        }
        else{
            // With one template the scan runs from the end, so the last QR field of that template
            // is used. Empty: it is filled. Filled and repeatable: a copy is inserted after its
            // block and filled, so reads on a repeatable question build a list, e.g. three reads
            // leave the original plus two copies. Filled and not repeatable: its value is
            // replaced. With no QR fields nothing matches.
            for (int i = fFields.size()-1; i >= 0; i--) {
                PointControlField AField = fFields.get(i);
                if(AField.getQuestionType() != QuestionTypes.QRCode || AField.getNotApplicableValue()){
                    continue;
                }
               if(AField.isEmptyQrCodeValue()){
                    setNFCValue(AField, NFC);
                    return;
                }
                else if(CopyField && AField.isRepeatable()){
                    if(!AField.isEmptyQrCodeValue()){
                        AField = prCloneField((TextViewEx) AField.txtComponent, true);
                    }
                    setNFCValue(AField, NFC);
                    return;
                }
                else if(CopyField){
                    setNFCValue(AField, NFC);
                    return;
                }
            }
        }
    }

    public void SetTextFields(String AText, String AText2){ // fills the first text field with AText and the next one with AText2
        // Each argument is blanked once written, so at most two Text fields change and later ones
        // keep their text; if AText is empty from the start the first Text field takes AText2.
        // setText fires each field's TextWatcher, which stamps the time and calls updateLocation.
        // Null arguments throw on isEmpty.
        for (int i = 0; i < fFields.size(); i++) {
            PointControlField AField = fFields.get(i);
            if(AField.getQuestionType() == QuestionTypes.Text){
                if(!AText.isEmpty()){
                    EditText et = (EditText)AField.valComponent;
                    et.setText(AText);
                    AText = "";
                }
                else if(!AText2.isEmpty()){
                    EditText et = (EditText)AField.valComponent;
                    et.setText(AText2);
                    AText2 = "";
                }
            }
        }
    }

    /**
     * There is no matching call to turn the rule off again.
     */
    public void CheckMinLength(){
        checkMinLength = true;
    }

    public void setUpdateLocation(IUpdateLocation AUpdateLocation){
        iUpdateLocation = AUpdateLocation;
    }

    /**
     * The index is into fFields, whose positions shift when fields are cloned or deleted.
     */
    public String getFieldText(int AIndex){
        return fFields.get(AIndex).getQuestion();
    }

    /**
     * Only Value fields accept the text; an index out of range or another question type is
     * ignored. The EditText's own watcher stamps the time again when setText runs.
     */
    public void setFieldValue(int AIndex, String AValue){
        if(AIndex >= 0 && AIndex < fFields.size()) {
            PointControlField Field = fFields.get(AIndex);
            if (Field.getQuestionType() == QuestionTypes.Value) {
                Field.setTime();
                updateLocation();
                EditText et = (EditText) Field.valComponent;
                et.setText(AValue);
            }
        }
    }

    /**
     * Called from long presses on labels and not-applicable check boxes; it only opens the menu.
     */
    public void prCloneFieldQuestion(TextViewEx AText){
        CloneDeleteFieldQuestion(AText);
    }

    /**
     * Shows a modal, full-screen menu that cannot be dismissed by back or an outside touch, so one
     * of its four buttons must be pressed. Each button dismisses the dialog before acting, and the
     * action works on the label passed in.
     */
    public void CloneDeleteFieldQuestion(TextViewEx AText) {
            final Dialog dialog = new Dialog(fContext, android.R.style.Theme_WallpaperSettings);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.clone_remove_question);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);

            Button clone = dialog.findViewById(R.id.buttonClone);
            clone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    prCloneField(AText);
                }
            });
            // Clone is offered for repeatable questions and for headers, whose whole section is
            // copied; the grey color marks the disabled state.
            if(AText.Field.isRepeatable() || AText.Field.getQuestionType() == QuestionTypes.Header) {
                clone.setBackgroundColor(fContext.getResources().getColor(R.color.color_grant));
                clone.setEnabled(true);
            }
            else {
                clone.setBackgroundColor(fContext.getResources().getColor(R.color.darkGrey_background));
                clone.setEnabled(false);
            }
            Button delete = dialog.findViewById(R.id.buttonDelete);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    prDeleteField(AText);
                }
            });
            // Delete is offered only for cloned fields, so fields from the template itself always
            // stay in the form.
            if(AText.Field.isCloned()){
                delete.setBackgroundColor(fContext.getResources().getColor(R.color.color_grant));
                delete.setEnabled(true);
            }
            else {
                delete.setBackgroundColor(fContext.getResources().getColor(R.color.darkGrey_background));
                delete.setEnabled(false);
            }
            // Clear is always offered; prClearField swaps the field for a copy.
            Button clear = dialog.findViewById(R.id.buttonClear);
            clear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    prClearField(AText);
                }
            });
            Button cancel = dialog.findViewById(R.id.buttonCancel);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
    }

    /**
     * Copies a field, or a header together with every field up to the next header, and inserts the
     * copies both in fFields and in fParent. Returns the copy of the first field, or null when no
     * field shares the label's template id or any step throws.
     */
    private PointControlField prCloneField(TextViewEx AText, boolean deepClone){
        try {
            int indexStart = -1;
            // indexStart ends on the last field of the first run sharing the template id, so
            // copies land after any earlier clones. E.g. ids [A, B, B, C] and cloning either B
            // gives indexStart 2, and the loop breaks on C.
            for (int i = 0; i < fFields.size(); i++) {
                PointControlField AField = fFields.get(i);
                if (AField.getIdTemplateFieldId().equals(AText.Field.getIdTemplateFieldId())) {
                    indexStart = i;
                }
                if(indexStart >= 0 && !AField.getIdTemplateFieldId().equals(AText.Field.getIdTemplateFieldId())){
                    break;
                }
            }
            int indexEnd = indexStart;
            // A header's block runs to the field before the next header or to the end of the list.
            if(AText.Field.getQuestionType() == QuestionTypes.Header){
                for (int i = indexStart + 1; i < fFields.size(); i++) {
                    PointControlField AField = fFields.get(i);
                    if (AField.getQuestionType() == QuestionTypes.Header) {break;}
                    indexEnd = i;
                }
            }
            if(indexStart == -1){return null;}
            CardView cardView = null;
            // Finds the card of the block's last field by climbing from the label reached through
            // cloneField up through its nested layouts to the CardView that
            // addPanelToQuestionnaire wrapped it in; the copies go into fParent right after that
            // card.
            ViewParent vp = fFields.get(indexEnd).cloneField(deepClone).txtComponent.getParent();
            if(vp instanceof CardView){
                cardView = (CardView) vp;
            }
            else {
                while (!((vp = vp.getParent()) instanceof CardView)) { }
                cardView = (CardView) vp;
            }
            int index = fParent.indexOfChild(cardView);
            PointControlField Field = null;
            // Copy z of the block goes to list position indexEnd+1+z and card position index+z+1,
            // keeping the copies' order equal to the block's. E.g. a header at 4 with children at
            // 5 and 6 whose last card is at 6 gets copies at list positions 7 to 9 and cards 7 to
            // 9.
            for (int i = indexStart, z = 0; i <= indexEnd; i++, z++) {
                PointControlField newField = fFields.get(i).cloneField(deepClone);
                // Each clone gets its own image list and starts without images, so later clear() or
                // add on one copy does not touch the other list.
                newField.uploadImages = new ArrayList<>();
                if(i == indexStart){ Field = newField;}
                fFields.add(indexEnd+1 + z, newField);
                addPanelToQuestionnaire(newField, index+z+1, false);
            }
            return Field;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Copies deeply by default, the path used by the menu's Clone button.
     */
    private PointControlField prCloneField(TextViewEx AText){
        return prCloneField(AText, true);
    }
    /**
     * Replaces a field, or a header with its section, by a fresh copy: the not-applicable flag is
     * reset first so the copy starts answerable, a clone is inserted after the block, deep only
     * when the field is itself a clone, and then the original block is removed, leaving the copy
     * where it stood.
     */
    private void prClearField(TextViewEx fClearText){
        fClearText.Field.setNotApplicableValue(false);
        prCloneField(fClearText, fClearText.Field.isCloned());
        prDeleteField(fClearText);
    }
    /**
     * Removes a field, or a header with its section, from both fParent and fFields. The field is
     * found by equals; if none matches, indexStart stays 0.
     */
    private void prDeleteField(TextViewEx AText){
        try {
            int indexStart = 0;
            for (int i = 0; i < fFields.size(); i++) {
                PointControlField AField = fFields.get(i);
                if (AField.equals(AText.Field)) {
                    indexStart = i;
                    break;
                }
            }
            int indexEnd = indexStart;
            if(AText.Field.getQuestionType() == QuestionTypes.Header){
                for (int i = indexStart + 1; i < fFields.size(); i++) {
                    PointControlField AField = fFields.get(i);
                    if (AField.getQuestionType() == QuestionTypes.Header) {break;}
                    indexEnd = i;
                }
            }
            // Removal walks from the end of the block back to its start, so the list indexes still
            // to be removed do not shift.
            for (int i = indexEnd; i >= indexStart; i--) {
                PointControlField AField = fFields.get(i);
                CardView cardView = null;
                ViewParent vp = AField.txtComponent.getParent();
                if(vp instanceof CardView){
                    cardView = (CardView) vp;
                }
                else {
                    while (!((vp = vp.getParent()) instanceof CardView)) { }
                    cardView = (CardView) vp;
                }
                // The card index is looked up again for each field because it changes as earlier
                // cards go.
                int index = fParent.indexOfChild(cardView);
                fParent.removeViewAt(index);
                fFields.remove(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps one field in a CardView holding a horizontal row: a 5 px stripe on the left for
     * required fields, the question content in the middle with weight 1, and a 5 px stripe on the
     * right for cloned fields. IParentIndex -1 appends at the end of fParent; GONE builds the card
     * hidden.
     */
    private void addPanelToQuestionnaire(PointControlField field, int IParentIndex, boolean GONE){
        LinearLayout llHeader = new LinearLayout(fContext);
        llHeader.setOrientation(LinearLayout.HORIZONTAL);
        {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            params.width = 5;
            FrameLayout flRequiredMark = new FrameLayout(fContext);
            flRequiredMark.setBackgroundColor(fContext.getResources().getColor(R.color.no_data_text_color));
            flRequiredMark.setLayoutParams(params);
            llHeader.addView(flRequiredMark);
            if (isRequired(field)) {
                flRequiredMark.setVisibility(View.VISIBLE);
            }
            else{
                // INVISIBLE instead of GONE keeps the stripe's 5 px, so content in every card
                // starts at the same offset.
                flRequiredMark.setVisibility(View.INVISIBLE);
            }
        }
        LinearLayout llQuestion = new LinearLayout(fContext);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        params.setMargins(20, 20, 20, 0);
        llQuestion.setOrientation(LinearLayout.VERTICAL);
        llQuestion.setLayoutParams(params);
        llHeader.addView(llQuestion);
        // Builds the label and input widgets into the middle column and stores them on the field.
        prMakeField(field, llQuestion);

        {
            FrameLayout flRequiredMark = new FrameLayout(fContext);
            flRequiredMark.setBackgroundColor(fContext.getResources().getColor(R.color.darkGrey_background));
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            params2.width = 5;
            flRequiredMark.setLayoutParams(params2);
            llHeader.addView(flRequiredMark);
            if (field.isCloned()) {
                flRequiredMark.setVisibility(View.VISIBLE);
            }
            else{
                flRequiredMark.setVisibility(View.INVISIBLE);
            }
        }

        CardView cardView = new CardView(fContext);
        FrameLayout.LayoutParams paramsCardView = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsCardView.setMargins(0, 25, 0, 0);
        cardView.setLayoutParams(paramsCardView);
        cardView.setCardElevation(5);
        cardView.setRadius(2);
        cardView.addView(llHeader);
        if(GONE){
            cardView.setVisibility(View.GONE);
        }
        else {
            cardView.setVisibility(View.VISIBLE);
        }
        fParent.addView(cardView, IParentIndex);
    }

    /**
     * Setters for the state prMakeFields reads; all of them have to run before it.
     */
    public void setContext(AppCompatActivity AContext){
        fContext = AContext;
    }
    public void setReadOnly(boolean AReadOnly){ readOnly = AReadOnly; }
    public void setParent(LinearLayout AParent){
        fParent = AParent;
    }
    public void setFields(PointControlFieldList AFields){
        fFields = AFields;
    }
    public void setIdPosterunku(int idPosterunku){ this.idPosterunku = idPosterunku; }

    /**
     * Question label. It carries its field so a long press can open the clone/delete/clear menu
     * for it. Labels with a null Field (info fields, the percent suffix) and read-only forms ignore
     * long presses.
     */
    class TextViewEx extends AppCompatTextView {
        /**
         * Set only for labels made by addHeader and prMakeField_Header.
         */
        public PointControlField Field;
        public TextViewEx(Context context) {
            super(context);
            // Returning true consumes the long press, so no click is delivered afterwards.
            setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    cloneFieldText = (TextViewEx)v;
                    if(cloneFieldText.Field != null && !readOnly) {
                        prCloneFieldQuestion(cloneFieldText);
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Photo add button that keeps a reference to its paired counter button, so photo results can
     * update the image count shown next to it.
     */
    class ImgButton extends MaterialButton {
        public MaterialButton delbutton;
        public ImgButton(Context context) {
            super(context);
        }
    }

    /**
     * Not-applicable check box; a long press on it opens the menu for the question label passed
     * in, not for the box itself.
     */
    class CheckBoxEx extends AppCompatCheckBox {
        public PointControlField Field;
        public CheckBoxEx(Context context, TextViewEx textViewEx) {
            super(context);
            setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    cloneFieldText = textViewEx;
                    if(cloneFieldText.Field != null && !readOnly) {
                        prCloneFieldQuestion(cloneFieldText);
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Asks before deleting all images of the field tagged on currImageButton. Yes clears the list
     * and sets the counter text to 0; No only closes. The dialog cannot be cancelled by back or an
     * outside touch. The field's time is left as it was.
     */
    public void ImgClearQuestion() {
        dialogImgQuestion = new Dialog(fContext);
        dialogImgQuestion.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogImgQuestion.setContentView(R.layout.question);
        dialogImgQuestion.setCanceledOnTouchOutside(false);
        dialogImgQuestion.setCancelable(false);

        TextView text = dialogImgQuestion.findViewById(R.id.textViewQuestion);
        text.setText(fContext.getResources().getString(R.string.questionClearImages));

        Button yesQuestion = dialogImgQuestion.findViewById(R.id.buttonYes);
        yesQuestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(currImageButton != null) {
                    PointControlField field = (PointControlField) currImageButton.getTag();
                    if (field != null) {
                        field.uploadImages.clear();
                        currImageButton.delbutton.setText(Integer.toString(field.uploadImages.size()));
                    }
                }
                dialogImgQuestion.dismiss();
            }
        });

        Button noQuestion = dialogImgQuestion.findViewById(R.id.buttonNo);
        noQuestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogImgQuestion.dismiss();
            }
        });

        dialogImgQuestion.show();
    }

    /**
     * Dispatches by request code; besides the host activity, prStartPhotoChoice calls it directly.
     * Camera and gallery branches need no re-enabling, since the source-choice branch already
     * re-enabled the photo button before launching.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CAMERA_CAPTURE_IMAGE_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                if (currImageButton != null) {
                    currImageButton.setEnabled(true);
                    PointControlField field = (PointControlField) currImageButton.getTag();
                    if(field != null) {
                        // Only when imageAddToList reports success are the time, location, counter
                        // text and the counter's ButtonAnimation updated; a cancelled capture
                        // changes nothing.
                        if(field.imageAddToList(photoFilePath)){
                            field.setTime();
                            updateLocation();
                            currImageButton.delbutton.setText(Integer.toString(field.uploadImages.size()));
                            currImageButton.delbutton.startAnimation(new ButtonAnimation(500, 500));
                        }
                    }
                }
            }
        } else if (requestCode == SELECT_IMAGE_FILE_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                onSelectFromGalleryResult(data);
            }
        } else if (requestCode == PHOTO_SOURCE_CHOICE) {
            // Re-enables the photo button disabled on click and dismisses the choice dialog if one
            // was shown. Result 1 launches the camera, 2 the gallery; any other value, 0 for
            // cancel, ends the flow.
            currImageButton.setEnabled(true);
            if (photoDialogQuestion != null) {
                photoDialogQuestion.dismiss();
            }
            if (resultCode == 1) {
                startCameraIntent();
            } else if (resultCode == 2) {
                startGalleryIntent();
            }
        } else if (requestCode == QRCODE_REQUEST_CODE) {
            // The QR button is re-enabled on cancel too. On success the scanned text is stored,
            // sent to the buffer and shown as the resolved name with a check icon, and the NFC
            // button saved at launch is hidden because the field now holds a value.
            if(currQrCodeButton != null) {
                currQrCodeButton.setEnabled(true);
            }
            if (resultCode == Activity.RESULT_OK) {
                if(currQrCodeButton != null) {
                    PointControlField field = (PointControlField) currQrCodeButton.getTag();
                    if (field != null) {
                        field.QrCodeValue = data.getStringExtra("SCAN_RESULT");
                        Global.AddKronosSignalToBuffer(data.getStringExtra("SCAN_RESULT"), idPosterunku);
                        currQrCodeButton.setText(getPosterunekPracownikNazwa(field.QrCodeValue));
                        field.setTime();
                        updateLocation();

                        Drawable imgCheck = fContext.getResources().getDrawable(R.drawable.check_checked);
                        currQrCodeButton.setCompoundDrawablesWithIntrinsicBounds(imgCheck, null, null, null);
                        if(currNFCButton != null) {
                            currNFCButton.setVisibility(View.GONE);
                        }
                    }
                }
            }
            // Cleared for every QR result, since the QR click set it only so a scan could hide
            // that button.
            currNFCButton = null;
        } else if (requestCode == SIGNATURE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // A signature field keeps a single image: the list is emptied before the new path
                // is added. A null or empty SIGURI leaves the field as it was.
                String siguri = data.getStringExtra("SIGURI");
                if (currSigButton != null && siguri != null && !siguri.equals("")) {
                    PointControlField field = (PointControlField) currSigButton.getTag();
                    if (field != null) {
                        field.uploadImages.clear();
                        if (field.imageAddToList(siguri)) {
                            field.setTime();
                            updateLocation();

                            Drawable imgCheck = fContext.getResources().getDrawable(R.drawable.check_checked);
                            currSigButton.setCompoundDrawablesWithIntrinsicBounds(imgCheck, null, null, null);
                        }
                    }
                }
            }
            if (currSigButton != null) {
                currSigButton.setEnabled(true);
            }
        }
    }

    /**
     * Resolves a scanned id to display text in three steps: the first row of
     * get_pracownicy_digitalId as "nazwisko imie", else the "nazwa" column of
     * get_posterunek_digitalId's first row, else the id itself. E.g. an id found in neither query
     * is returned unchanged. Each cursor is closed after its query.
     */
    private String getPosterunekPracownikNazwa(String AID){
        String AQrCodeValue = "";
        {
            Cursor pracownikCursor = Global.dataSource.get_pracownicy_digitalId(AID);
            if (pracownikCursor.moveToFirst()) {
                AQrCodeValue = pracownikCursor.getString(pracownikCursor.getColumnIndex("nazwisko")) + " " +
                        pracownikCursor.getString(pracownikCursor.getColumnIndex("imie"));
            }
            if (!pracownikCursor.isClosed()) {
                pracownikCursor.close();
            }
        }
        if(AQrCodeValue.isEmpty()) {
            Cursor posterunekCursor = Global.dataSource.get_posterunek_digitalId(AID);
            if(posterunekCursor.moveToFirst()){
                AQrCodeValue = posterunekCursor.getString(posterunekCursor.getColumnIndex("nazwa"));
            }
            if (!posterunekCursor.isClosed()) {
                posterunekCursor.close();
            }
        }
        if(AQrCodeValue.isEmpty()) {
            AQrCodeValue = AID;
        }
        return AQrCodeValue;
    }

    /**
     * Builds the title row, holding the label and an optional not-applicable box, and an empty
     * vertical container below it, and returns that container for the caller's input widget. The
     * label becomes the field's txtComponent, which long presses and SaveDataToBuffer's coloring
     * depend on.
     */
    private LinearLayout addHeader(PointControlField AField, LinearLayout APlaceTo){
        LinearLayout.LayoutParams paramsLinearLayout;
        LinearLayout.LayoutParams paramsTextView;

        LinearLayout llTitle = new LinearLayout(fContext);
        paramsLinearLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llTitle.setOrientation(LinearLayout.HORIZONTAL);
        llTitle.setLayoutParams(paramsLinearLayout);

        TextViewEx txtQuesObs = new TextViewEx(fContext);
        AField.txtComponent = txtQuesObs;
        txtQuesObs.setText(AField.getQuestion());
        paramsTextView = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        txtQuesObs.setPadding(4, 4,4, 4);
        txtQuesObs.setLayoutParams(paramsTextView);
        txtQuesObs.setTextSize(TEXT_SIZE);
        txtQuesObs.Field = AField;
        llTitle.addView(txtQuesObs);

        APlaceTo.addView(llTitle);

        LinearLayout llResponse = new LinearLayout(fContext);
        paramsLinearLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llResponse.setOrientation(LinearLayout.VERTICAL);
        llResponse.setLayoutParams(paramsLinearLayout);
        APlaceTo.addView(llResponse);
        // Checking the box hides the answer container and stamps the time but does not call
        // updateLocation. Widget values are kept: SaveDataToBuffer's first loop still saves them,
        // while its second loop skips validating the field.
        if(AField.isNotApplicableParamVisible()) {
            CheckBoxEx checkBoxEx = new CheckBoxEx(fContext, txtQuesObs);
            checkBoxEx.setText(fContext.getResources().getString(R.string.not_applicable));
            checkBoxEx.setEnabled(!readOnly);
            checkBoxEx.setLayoutParams(wrapContentParams);
            checkBoxEx.setTextSize(TEXT_SIZE);
            checkBoxEx.setChecked(AField.getNotApplicableValue());
            if(AField.getNotApplicableValue()){
                llResponse.setVisibility(View.GONE);
            } else {
                llResponse.setVisibility(View.VISIBLE);
            }
            checkBoxEx.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    AField.setNotApplicableValue(isChecked);
                    if(isChecked){
                        llResponse.setVisibility(View.GONE);
                    } else {
                        llResponse.setVisibility(View.VISIBLE);
                    }
                    AField.setTime();
                }
            });
            llTitle.addView(checkBoxEx);
        }
        return llResponse;
    }

    private void prMakeField_Stars(PointControlField AField, LinearLayout APlaceTo){
        LinearLayout llResponse = addHeader(AField, APlaceTo);
        RatingBar newField = new RatingBar(fContext);
        AField.valComponent = newField;
        newField.setEnabled(!readOnly);
        // Step 1 keeps ratings to whole stars.
        newField.setStepSize(1);
        newField.setLayoutParams(wrapContentParamsWithMargins);
        // Layer 2 of a RatingBar's progress LayerDrawable is the filled-star layer, which gets the
        // star color.
        LayerDrawable fState = (LayerDrawable) newField.getProgressDrawable();
        fState.getDrawable(2).setColorFilter(fContext.getResources().getColor(R.color.color_star), PorterDuff.Mode.SRC_ATOP);
        // The stored answer must be integer text, as parseInt throws otherwise; an empty answer
        // leaves zero stars.
        if(!AField.getAnswer().equals(""))
        {
            newField.setRating(Integer.parseInt(AField.getAnswer()));
        }

        // The listener is attached after setRating, so restoring a stored rating does not stamp
        // the time.
        newField.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                AField.setTime();
                updateLocation();
            }
        });
        llResponse.addView(newField);
    }

    /**
     * Puts an add button and a counter button side by side, sharing the row 0.8 to 0.2 by weight.
     * In read-only mode the add button is hidden and the counter is grey and disabled.
     */
    private void prMakeField_Photo(PointControlField AField, LinearLayout APlaceTo){
        LinearLayout llResponse = addHeader(AField, APlaceTo);

        LinearLayout llPhoto = new LinearLayout(fContext);
        llPhoto.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, 50);
        llPhoto.setLayoutParams(params);

        final ImgButton newFieldAdd = new ImgButton(new ContextThemeWrapper(fContext, R.style.ActionButtonTransparent));
        AField.valComponent = newFieldAdd;
        newFieldAdd.setTag(AField);
        newFieldAdd.setLayoutParams(new LinearLayout.LayoutParams(20, LinearLayout.LayoutParams.WRAP_CONTENT, 0.8f));
        newFieldAdd.setCornerRadius(12);
        if(readOnly){newFieldAdd.setVisibility(View.GONE);}
        else{newFieldAdd.setVisibility(View.VISIBLE);}
        newFieldAdd.setBackgroundColor(fContext.getResources().getColor(R.color.button_backgroud_color));
        newFieldAdd.setTextColor(fContext.getResources().getColor(R.color.background_button));
        newFieldAdd.setTextSize(20);
        newFieldAdd.setText(R.string.button_photo);
        newFieldAdd.setEnabled(!readOnly);
        newFieldAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled until the PHOTO_SOURCE_CHOICE branch of
                // onActivityResult re-enables it, so a second tap cannot start another flow.
                v.setEnabled(false);
                currImageButton = (ImgButton)v;
                prStartPhotoChoice();
            }
        });
        llPhoto.addView(newFieldAdd);

        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(20, LinearLayout.LayoutParams.WRAP_CONTENT, 0.2f);
        params2.setMargins(10, 0, 0, 0);
        final MaterialButton newFieldDelete = new MaterialButton(new ContextThemeWrapper(fContext, R.style.ActionButtonTransparent));
        newFieldAdd.delbutton = newFieldDelete;
        newFieldDelete.setTag(AField);
        newFieldDelete.setLayoutParams(params2);
        newFieldDelete.setCornerRadius(12);
        if(readOnly) {
            newFieldDelete.setBackgroundColor(fContext.getResources().getColor(R.color.darkGrey_background));
        }
        else {
            newFieldDelete.setBackgroundColor(fContext.getResources().getColor(R.color.button_backgroud_color));
        }
        newFieldDelete.setTextColor(fContext.getResources().getColor(R.color.background_button));
        newFieldDelete.setTextSize(20);
        newFieldDelete.setEnabled(!readOnly);
        // Counter text is the number of images already attached to the field.
        newFieldDelete.setText(Integer.toString(AField.uploadImages.size()));
        newFieldDelete.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The clear dialog works on currImageButton, so the add button is found through
                // the field's valComponent.
                PointControlField field = (PointControlField) v.getTag();
                currImageButton = (ImgButton)field.valComponent;
                ImgClearQuestion();
                return true;
            }
        });
        // A tap opens ImageGalleryActivity only when images exist; the list is handed over through
        // Global.QuiestionaireImages.
        newFieldDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(fContext.getApplicationContext(), ImageGalleryActivity.class);
                PointControlField field = (PointControlField) v.getTag();
                if(field.uploadImages.size() > 0) {
                    Global.QuiestionaireImages = field.uploadImages;
                    fContext.startActivity(intent);
                }
            }
        });
        llPhoto.addView(newFieldDelete);

        llResponse.addView(llPhoto);
    }

    /**
     * A single button opening SignatureActivity; a check icon is shown when the field already has
     * an image.
     */
    private void prMakeField_Signature(PointControlField AField, LinearLayout APlaceTo){
        LinearLayout llResponse = addHeader(AField, APlaceTo);

        MaterialButton newField = new MaterialButton(new ContextThemeWrapper(fContext, R.style.ActionButtonTransparent));
        AField.valComponent = newField;
        newField.setTag(AField);
        newField.setLayoutParams(matchParentParamsWithMargins);
        newField.setCornerRadius(12);
        if(readOnly) {
            newField.setBackgroundColor(fContext.getResources().getColor(R.color.darkGrey_background));
        }
        else {
            newField.setBackgroundColor(fContext.getResources().getColor(R.color.button_backgroud_color));
        }
        newField.setTextColor(fContext.getResources().getColor(R.color.background_button));
        newField.setTextSize(20);
        newField.setText(R.string.button_signature);
        newField.setEnabled(!readOnly);
        newField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled until the SIGNATURE_REQUEST_CODE result re-enables it, even when
                // signing is cancelled.
                currSigButton = (Button) v;
                currSigButton.setEnabled(false);
                Intent intent = new Intent(fContext.getApplicationContext(), SignatureActivity.class);
                fContext.startActivityForResult(intent, SIGNATURE_REQUEST_CODE);
            }
        });
        if(AField.uploadImages.size() > 0) {
            newField.setCompoundDrawablesWithIntrinsicBounds(fContext.getResources().getDrawable(R.drawable.check_checked), null,null, null);
        }
        llResponse.addView(newField);
    }

    /**
     * A text box filled only by the date dialog: setKeyListener(null) blocks typing. The dialog
     * opens on focus and on click, because the first tap on an EditText usually only gives it
     * focus.
     */
    private void prMakeField_DateField(PointControlField AField, LinearLayout APlaceTo){
        LinearLayout llResponse = addHeader(AField, APlaceTo);
        EditText newField = new EditText(fContext);
        AField.valComponent = newField;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, 15);
        newField.setLayoutParams(params);
        newField.setEms(10);
        newField.setGravity(Gravity.TOP);
        newField.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        newField.setVerticalScrollBarEnabled(false);
        newField.setHorizontallyScrolling(false);
        newField.setMaxLines(1);
        newField.setClickable(true);
        newField.setKeyListener(null);
        newField.setTextSize(TEXT_SIZE);
        newField.setText(AField.getAnswer());
        newField.setEnabled(!readOnly);
        newField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    prOpenDateDialog(newField, AField);
                }
            }
        });
        newField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prOpenDateDialog(newField, AField);
            }
        });
        llResponse.addView(newField);
    }

    /**
     * Same pattern as the date field, with a 24-hour time dialog.
     */
    private void prMakeField_TimeField(PointControlField AField, LinearLayout APlaceTo){
        LinearLayout llResponse = addHeader(AField, APlaceTo);
        EditText newField = new EditText(fContext);
        AField.valComponent = newField;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, 15);
        newField.setLayoutParams(params);
        newField.setEms(10);
        newField.setGravity(Gravity.TOP);
        newField.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        newField.setVerticalScrollBarEnabled(false);
        newField.setHorizontallyScrolling(false);
        newField.setMaxLines(1);
        newField.setClickable(true);
        newField.setKeyListener(null);
        newField.setTextSize(TEXT_SIZE);
        newField.setText(AField.getAnswer());
        newField.setEnabled(!readOnly);
        newField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    prOpenTimeDialog(newField, AField);
                }
            }
        });
        newField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prOpenTimeDialog(newField, AField);
            }
        });
        llResponse.addView(newField);
    }

    /**
     * Multi-line text showing at most five lines, with a vertical scroll bar for longer input.
     */
    private void prMakeField_Text(PointControlField AField, LinearLayout APlaceTo){
        LinearLayout llResponse = addHeader(AField, APlaceTo);
        EditText newField = new EditText(fContext);
        AField.valComponent = newField;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, 0);
        newField.setLayoutParams(params);
        newField.setEms(10);
        newField.setGravity(Gravity.TOP);
        newField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        newField.setScroller(new Scroller(fContext.getApplicationContext()));
        newField.setVerticalScrollBarEnabled(true);
        newField.setHorizontallyScrolling(false);
        newField.setMaxLines(5);
        newField.setText(AField.getAnswer());
        newField.setEnabled(!readOnly);
        // The watcher is added after setText, so restoring the stored answer does not stamp the
        // time; every later edit does.
        newField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                AField.setTime();
                updateLocation();
            }
        });
        llResponse.addView(newField);
    }

    /**
     * Number keyboard that allows a sign and a decimal point; the watcher stamps the time on each
     * change.
     */
    private void prMakeField_Value(PointControlField AField, LinearLayout APlaceTo){
        LinearLayout llResponse = addHeader(AField, APlaceTo);
        EditText newField = new EditText(fContext);
        AField.valComponent = newField;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, 0);
        newField.setLayoutParams(params);
        newField.setEms(10);
        newField.setGravity(Gravity.TOP);
        newField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        newField.setText(AField.getAnswer());
        newField.setEnabled(!readOnly);
        newField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                AField.setTime();
                updateLocation();
            }
        });
        llResponse.addView(newField);
    }

    /**
     * One check box per question parameter, stacked vertically in the list stored as valComponent.
     */
    private void prMakeField_CheckBox(PointControlField AField, LinearLayout APlaceTo){
        LinearLayout llResponse = addHeader(AField, APlaceTo);
        LinearLayout llCheckBoxList = new LinearLayout(fContext);
        AField.valComponent = llCheckBoxList;
        llCheckBoxList.setOrientation(LinearLayout.VERTICAL);
        llCheckBoxList.setLayoutParams(matchParentParamsWithMargins);
        for(int i = 0; i < AField.getQuestionParameters().size(); i++){
            CheckBox chkBox = new CheckBox(fContext);
            String cur = AField.getQuestionParameters().get(i);
            chkBox.setText(cur);
            chkBox.setLayoutParams(wrapContentParams);
            chkBox.setTextSize(TEXT_SIZE);
            chkBox.setEnabled(!readOnly);
            llCheckBoxList.addView(chkBox);
            // A box is checked when the stored answer contains its text in double quotes, the
            // format SaveDataToBuffer writes, e.g. ["A", "B"]. The match is by substring.
            if(AField.getAnswer().contains("\"" + cur + "\"")){
                chkBox.setChecked(true);
            }
            chkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AField.setTime();
                    updateLocation();
                }
            });
        }
        llResponse.addView(llCheckBoxList);
    }

    /**
     * The row holds the percent label at index 0 and a 0 to 100 seek bar at index 1; the label is
     * kept as txtPercentComponent so validation can color it.
     */
    private void prMakeField_Percent(PointControlField AField, LinearLayout APlaceTo){
        LinearLayout llResponse = addHeader(AField, APlaceTo);

        LinearLayout llPercent = new LinearLayout(fContext);
        llPercent.setOrientation(LinearLayout.HORIZONTAL);
        llPercent.setLayoutParams(matchParentParamsWithMargins);

        TextViewEx TPercent = new TextViewEx(fContext);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        TPercent.setLayoutParams(params);
        TPercent.setTextSize(TEXT_SIZE);
        TPercent.setText(" %");
        TPercent.setGravity(Gravity.CENTER);
        AField.txtPercentComponent = TPercent;
        llPercent.addView(TPercent, 0);

        SeekBar seekBar = new SeekBar(fContext);
        AField.valComponent = seekBar;
        seekBar.setTag(AField);
        seekBar.setLayoutParams(matchParentParams);
        seekBar.setMax(100);
        seekBar.setEnabled(!readOnly);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                PointControlField field = (PointControlField) seekBar.getTag();
                // The listener also fires for the initial setProgress below, which only shows the
                // stored value; the time is stamped for the user's changes.
                if(field != null && field.txtComponent != null){
                    ((TextViewEx)field.txtPercentComponent).setText(progress + "% ");
                    if (fromUser) {
                        field.setTime();
                        updateLocation();
                    }
                 }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // The answer must be integer text. setProgress runs after the listener is attached, so the
        // label shows the stored value; a stored 0 does not change progress, so the label keeps "
        // %".
        if(!AField.getAnswer().equals(""))
        {
            seekBar.setProgress(Integer.parseInt(AField.getAnswer()));
        }
        llPercent.addView(seekBar, 1);
        llResponse.addView(llPercent);
    }

    /**
     * Radio button ids are set to the option index, so SaveDataToBuffer maps
     * getCheckedRadioButtonId back to the parameter. The stored answer is restored by exact text
     * match.
     */
    private void prMakeField_Options(PointControlField AField, LinearLayout APlaceTo){
        LinearLayout llResponse = addHeader(AField, APlaceTo);
        RadioGroup radioTogGrup = new RadioGroup(fContext);
        AField.valComponent = radioTogGrup;
        radioTogGrup.setLayoutParams(matchParentParamsWithMargins);
        for(int i = 0; i < AField.getQuestionParameters().size(); i++){
            String cur = AField.getQuestionParameters().get(i);
            RadioButton radioButton = new RadioButton(fContext);
            radioButton.setId(i);
            radioButton.setText(cur);
            radioButton.setLayoutParams(wrapContentParams);
            radioButton.setTextSize(TEXT_SIZE);
            radioButton.setEnabled(!readOnly);
            if(AField.getAnswer().equals(cur))
            {
                radioButton.setChecked(true);
            }
            radioTogGrup.addView(radioButton, i);
            radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AField.setTime();
                    updateLocation();
                }
            });
        }
        llResponse.addView(radioTogGrup);
    }

    /**
     * Yes has id 1 and No id 0, matching the stored answers "1" and "0" and what SaveDataToBuffer
     * writes back.
     */
    private void prMakeField_YesNo(PointControlField AField, LinearLayout APlaceTo){
        LinearLayout llResponse = addHeader(AField, APlaceTo);
        RadioGroup radioTogGrup = new RadioGroup(fContext);
        AField.valComponent = radioTogGrup;
        radioTogGrup.setLayoutParams(matchParentParamsWithMargins);
        {
            RadioButton radioButton = new RadioButton(fContext);
            radioButton.setId(1);
            radioButton.setText(fContext.getResources().getString(R.string.yes));
            radioButton.setLayoutParams(wrapContentParams);
            radioButton.setTextSize(TEXT_SIZE);
            radioButton.setEnabled(!readOnly);
            radioTogGrup.addView(radioButton, 0);
            if (AField.getAnswer().equals("1")) {
                radioButton.setChecked(true);
            }
            radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AField.setTime();
                    updateLocation();
                }
            });
        }
        {
            RadioButton radioButton = new RadioButton(fContext);
            radioButton.setId(0);
            radioButton.setText(fContext.getResources().getString(R.string.no));
            radioButton.setLayoutParams(wrapContentParams);
            radioButton.setTextSize(TEXT_SIZE);
            radioButton.setEnabled(!readOnly);
            radioTogGrup.addView(radioButton, 1);
            if (AField.getAnswer().equals("0")) {
                radioButton.setChecked(true);
            }
            radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AField.setTime();
                    updateLocation();
                }
            });
        }
        llResponse.addView(radioTogGrup);
    }

    /**
     * A QR button and an NFC button of equal weight sharing one params object, both tagged with
     * the field. The check icon follows the stored answer; the QR button shows the resolved name
     * when a value exists, else both captions show and each button's visibility follows the
     * ReadType_QR and ReadType_NFC settings.
     */
    private void prMakeField_QrCode(PointControlField AField, LinearLayout APlaceTo){
        LinearLayout llResponse = addHeader(AField, APlaceTo);

        LinearLayout llQrCode = new LinearLayout(fContext);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        params.setMargins(5, 5, 5, 5);
        llQrCode.setOrientation(LinearLayout.HORIZONTAL);

        MaterialButton newFieldQRCode = new MaterialButton(new ContextThemeWrapper(fContext, R.style.ActionButtonTransparent));
        final MaterialButton newFieldNFCCode = new MaterialButton(new ContextThemeWrapper(fContext, R.style.ActionButtonTransparent));
        AField.valComponent = newFieldQRCode;
        AField.valComponentNFC = newFieldNFCCode;
        newFieldQRCode.setLayoutParams(params);
        newFieldNFCCode.setLayoutParams(params);
        newFieldQRCode.setCornerRadius(12);
        newFieldNFCCode.setCornerRadius(12);
        if(readOnly) {
            newFieldQRCode.setBackgroundColor(fContext.getResources().getColor(R.color.darkGrey_background));
            newFieldNFCCode.setBackgroundColor(fContext.getResources().getColor(R.color.darkGrey_background));
        }
        else {
            newFieldQRCode.setBackgroundColor(fContext.getResources().getColor(R.color.button_backgroud_color));
            newFieldNFCCode.setBackgroundColor(fContext.getResources().getColor(R.color.button_backgroud_color));
        }
        newFieldQRCode.setTextColor(fContext.getResources().getColor(R.color.background_button));
        newFieldNFCCode.setTextColor(fContext.getResources().getColor(R.color.background_button));
        newFieldQRCode.setTextSize(20);
        newFieldNFCCode.setTextSize(20);
        newFieldQRCode.setTag(AField);
        newFieldNFCCode.setTag(AField);
        newFieldQRCode.setEnabled(!readOnly);
        newFieldNFCCode.setEnabled(!readOnly);
        newFieldQRCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scanning starts only while the field is empty. Any NFC wait on another button is
                // ended first, then this field's NFC button is recorded so a successful scan can
                // hide it.
                if(AField.QrCodeValue.isEmpty()) {
                    if(currNFCButton != null){
                        animNFC.end();
                        currNFCButton.setBackgroundColor(fContext.getResources().getColor(R.color.button_backgroud_color));
                        currNFCButton.setEnabled(true);
                        currNFCButton = null;
                    }
                    currNFCButton = newFieldNFCCode;
                    currQrCodeButton = (Button) v;
                    currQrCodeButton.setEnabled(false);
                    Intent intent = new Intent(fContext.getApplicationContext(), ScannerActivity.class);
                    fContext.startActivityForResult(intent, QRCODE_REQUEST_CODE);
                }
            }
        });

        newFieldNFCCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles waiting for an NFC tag on this field.
                activeNFC((MaterialButton)v, newFieldQRCode);
            }
        });

        if(!AField.getAnswer().equals(""))
        {
            newFieldQRCode.setCompoundDrawablesWithIntrinsicBounds(fContext.getResources().getDrawable(R.drawable.check_checked), null,null, null);
        }
        if(AField.QrCodeValue.isEmpty()){
            newFieldQRCode.setText(R.string.QRCode);
            newFieldNFCCode.setText(R.string.NFC);
            if(Global.AppSettings.ReadType_QR){ newFieldQRCode.setVisibility(View.VISIBLE); } else { newFieldQRCode.setVisibility(View.GONE); }
            if(Global.AppSettings.ReadType_NFC){ newFieldNFCCode.setVisibility(View.VISIBLE); } else { newFieldNFCCode.setVisibility(View.GONE); }
        }
        else{
            newFieldQRCode.setText(getPosterunekPracownikNazwa(AField.QrCodeValue));
            newFieldQRCode.setVisibility(View.VISIBLE);
            newFieldNFCCode.setVisibility(View.GONE);
        }
        llResponse.addView(llQrCode);
        llQrCode.addView(newFieldQRCode);
        llQrCode.addView(newFieldNFCCode);
    }

    /**
     * A press on a button other than the waiting one makes it the target: the previous target's
     * pulse is stopped and its color reset, then this one pulses. A second press on the waiting
     * button cancels the wait.
     */
    private void activeNFC(MaterialButton newFieldNFCCode, MaterialButton newFieldQRCode){
        if(currNFCButton != newFieldNFCCode){
            if(currNFCButton != null){
                animNFC.end();
                currNFCButton.setBackgroundColor(fContext.getResources().getColor(R.color.button_backgroud_color));
            }
            currQrCodeButton = newFieldQRCode;
            currNFCButton = newFieldNFCCode;
            // Listeners from the last target are removed so the shared animator does not pile up
            // callbacks.
            animNFC.removeAllUpdateListeners();
            animNFC.removeAllListeners();
            final int colorFrom = fContext.getResources().getColor(R.color.button_backgroud_color);
            final int colorTo = fContext.getResources().getColor(R.color.button_red_color);
            // Background fades from the normal color to red and back in ARGB over 1500 ms,
            // repeating; the update listener paints whatever currNFCButton is at that moment.
            animNFC.setIntValues(colorFrom, colorTo, colorFrom);
            animNFC.setEvaluator(new ArgbEvaluator());
            animNFC.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) { }

                @Override
                public void onAnimationEnd(Animator animation) { }

                @Override
                public void onAnimationCancel(Animator animation) { }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    animNFC.setIntValues(colorFrom, colorTo, colorFrom);
                    animNFC.start();
                }
            });

            animNFC.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    currNFCButton.setBackgroundColor((int)animator.getAnimatedValue());
                }
            });
            animNFC.setDuration(1500);
            animNFC.setRepeatCount(ValueAnimator.INFINITE);
            animNFC.start();
        }
        else{
            // Cancel: stop the pulse, restore the color, re-enable both buttons and drop the
            // target.
            animNFC.end();
            currNFCButton.setBackgroundColor(fContext.getResources().getColor(R.color.button_backgroud_color));
            currQrCodeButton.setEnabled(true);
            currNFCButton.setEnabled(true);
            currNFCButton = null;
        }
    }
    /**
     * Delivers an NFC read to the button waiting since activeNFC. Returns true after filling that
     * field, which also stops the pulse and hides the NFC button. Returns false when nothing waits
     * or the button has no field, and in the second case the wait is dropped.
     */
    public boolean setNFC(String NFC){
        if(currNFCButton != null){
            PointControlField field = (PointControlField) currNFCButton.getTag();
            if (field != null) {
                field.QrCodeValue = NFC;
                Global.AddKronosSignalToBuffer(NFC, idPosterunku);
                currQrCodeButton.setText(getPosterunekPracownikNazwa(field.QrCodeValue));
                field.setTime();
                updateLocation();

                Drawable imgCheck = fContext.getResources().getDrawable(R.drawable.check_checked);
                currQrCodeButton.setCompoundDrawablesWithIntrinsicBounds(imgCheck, null, null, null);
                currQrCodeButton.setVisibility(View.VISIBLE);
                currNFCButton.setVisibility(View.GONE);
                animNFC.end();
                currNFCButton.setBackgroundColor(fContext.getResources().getColor(R.color.button_backgroud_color));
                currNFCButton = null;
                return true;
            }
            currNFCButton = null;
        }
        return false;
    }

    /**
     * Creates the shared params; prMakeFields calls it first. Both "with margins" variants have a
     * 50 px bottom margin, and matchParentParamsWithMargins also matches the parent's height.
     */
    private void prSetLayoutParams(){
        wrapContentParams  = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        wrapContentParamsWithMargins  = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        wrapContentParamsWithMargins.setMargins(0, 0, 0, 50);
        matchParentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        matchParentParamsWithMargins  = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        matchParentParamsWithMargins.setMargins(0, 0, 0, 50);
    }

    /**
     * Question types with no case add nothing and leave the field's components unset.
     */
    public void prMakeField(PointControlField Field, LinearLayout ParentView) {
        switch (Field.getQuestionType()) {
            case QuestionTypes.Stars:
                prMakeField_Stars(Field, ParentView);
                break;
            case QuestionTypes.Photo:
                prMakeField_Photo(Field, ParentView);
                break;
            case QuestionTypes.Text:
                prMakeField_Text(Field, ParentView);
                break;
            case QuestionTypes.CheckBox:
                prMakeField_CheckBox(Field, ParentView);
                break;
            case QuestionTypes.Percent:
                prMakeField_Percent(Field, ParentView);
                break;
            case QuestionTypes.Options:
                prMakeField_Options(Field, ParentView);
                break;
            case QuestionTypes.YesNo:
                prMakeField_YesNo(Field, ParentView);
                break;
            case QuestionTypes.QRCode:
                prMakeField_QrCode(Field, ParentView);
                break;
            case QuestionTypes.Value:
                prMakeField_Value(Field, ParentView);
                break;
            case QuestionTypes.Signature:
                prMakeField_Signature(Field, ParentView);
                break;
            case QuestionTypes.DateField:
                prMakeField_DateField(Field, ParentView);
                break;
            case QuestionTypes.TimeField:
                prMakeField_TimeField(Field, ParentView);
                break;
            case QuestionTypes.InfoField:
                prMakeField_InfoField(Field, ParentView);
                break;
            case QuestionTypes.Header:
                prMakeField_Header(Field, ParentView);
                break;
            default:
                break;
        }
    }

    /**
     * Bold, end-aligned title that carries the field, so a long press offers to clone the whole
     * section; a 2 px black rule follows.
     */
    private void prMakeField_Header(PointControlField Field, LinearLayout ParentView) {
        TextViewEx txtQuestTitle = new TextViewEx(fContext);
        Field.txtComponent = txtQuestTitle;
        LinearLayout.LayoutParams paramsTextView = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsTextView.setMargins(0, 5, 0, 0);
        txtQuestTitle.setLayoutParams(paramsTextView);
        txtQuestTitle.setTypeface(null, Typeface.BOLD);
        txtQuestTitle.setGravity(Gravity.END);
        txtQuestTitle.setText(Field.getQuestion());
        txtQuestTitle.setTextSize(TEXT_SIZE);
        txtQuestTitle.Field = Field;
        ParentView.addView(txtQuestTitle);

        View vmLine = new View(fContext);
        LinearLayout.LayoutParams paramsView = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsView.setMargins(0, 0, 0, 15);
        vmLine.setLayoutParams(paramsView);
        vmLine.setMinimumHeight(2);
        vmLine.setBackgroundColor(Color.BLACK);
        ParentView.addView(vmLine);
    }

    /**
     * Same layout as a header without bold text and without Field, so long presses on it do
     * nothing.
     */
    private void prMakeField_InfoField(PointControlField Field, LinearLayout ParentView) {
        TextViewEx txtQuestTitle = new TextViewEx(fContext);
        Field.txtComponent = txtQuestTitle;
        LinearLayout.LayoutParams paramsTextView = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsTextView.setMargins(0, 5, 0, 0);
        txtQuestTitle.setLayoutParams(paramsTextView);
        txtQuestTitle.setText(Field.getQuestion());
        txtQuestTitle.setTextSize(TEXT_SIZE);
        ParentView.addView(txtQuestTitle);

        View vmLine = new View(fContext);
        LinearLayout.LayoutParams paramsView = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsView.setMargins(0, 0, 0, 15);
        vmLine.setLayoutParams(paramsView);
        vmLine.setMinimumHeight(2);
        vmLine.setBackgroundColor(Color.BLACK);
        ParentView.addView(vmLine);
    }

    /**
     * Builds every card with all of them visible.
     */
    public void prMakeFields() {
        prMakeFields(false);
    }

    /**
     * Appends one card per field in list order. With createFirstNFC the first QRCode field's card
     * is built hidden, and the flag is then cleared so no later card is hidden.
     */
    public void prMakeFields(boolean createFirstNFC) {
        prSetLayoutParams();
        for (PointControlField Field : fFields) {
            if(!createFirstNFC || Field.getQuestionType() != QuestionTypes.QRCode){ addPanelToQuestionnaire(Field, -1, false); }
            else { addPanelToQuestionnaire(Field, -1, createFirstNFC); createFirstNFC = false;}
        }
    }

    /**
     * With gallery pictures allowed, shows a full-screen choice whose buttons feed
     * onActivityResult 1, 2 or 0; otherwise it goes straight to the camera with result 1.
     */
    private void prStartPhotoChoice() {
        if(Global.AppSettings.AllowPicturesFromGallery) {
            photoDialogQuestion = new Dialog(fContext, android.R.style.Theme_WallpaperSettings);
            photoDialogQuestion.requestWindowFeature(Window.FEATURE_NO_TITLE);
            photoDialogQuestion.setContentView(R.layout.photoquestion);
            photoDialogQuestion.setCanceledOnTouchOutside(false);
            photoDialogQuestion.setCancelable(false);

            MaterialButton pointButton = photoDialogQuestion.findViewById(R.id.buttonPhoto);
            pointButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onActivityResult(PHOTO_SOURCE_CHOICE, 1, null);
                }
            });

            MaterialButton locationButton = photoDialogQuestion.findViewById(R.id.buttonGallery);
            locationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onActivityResult(PHOTO_SOURCE_CHOICE, 2, null);
                }
            });

            MaterialButton cancelButton = photoDialogQuestion.findViewById(R.id.buttonCancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onActivityResult(PHOTO_SOURCE_CHOICE, 0, null);
                }
            });

            photoDialogQuestion.show();
        }
        else{
            onActivityResult(PHOTO_SOURCE_CHOICE, 1, null);
        }
    }

    private boolean haveFilesPermission() {
        // Runtime permissions exist only from Android M; on older versions the install-time grant
        // is enough.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        // READ_EXTERNAL_STORAGE is the one startGalleryIntent requests.
        int hasReadStoragePermision = fContext.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        if (hasReadStoragePermision != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

    /**
     * Launches only if some app handles ACTION_IMAGE_CAPTURE; otherwise, or when no file could be
     * created, nothing starts and the photo button simply stays enabled.
     */
    private void startCameraIntent() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (cameraIntent.resolveActivity(fContext.getPackageManager()) != null) {
            // File name is "IMG_" plus the current time as yyyyMMdd_HHmmss plus ".jpg", in the
            // device's default locale.
            String imageFileName = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + ".jpg";
            File photoFile = CommonFunctions.createImageFile(fContext, imageFileName);
            if (photoFile != null) {
                // The camera app writes through a FileProvider content URI; the plain path is kept
                // for the result branch.
                Uri photoURI = GenericFileProvider.getUriForFile(fContext, "pl.norvevia.koios.koiosInspectionsPl.provider", photoFile);
                photoFilePath = photoFile.getAbsolutePath();
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                fContext.startActivityForResult(cameraIntent, CAMERA_CAPTURE_IMAGE_REQUEST);
            }
        }
    }

    private void startGalleryIntent() {
        // Without the read permission it only asks for it and returns; the picker opens on a later
        // attempt once the permission is granted.
        if (!haveFilesPermission()) {
            ActivityCompat.requestPermissions(fContext, new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE }, REQUEST_READ_EXTERNAL_STORAGE);
        } else {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            fContext.startActivityForResult(Intent.createChooser(intent, "Select File"),SELECT_IMAGE_FILE_REQUEST);
        }
    }

    /**
     * Opens a date dialog set to today, whatever the box holds, and writes the choice as
     * dd/MM/yyyy. The US locale keeps the digits ASCII; e.g. 5 March shows as "05/03/" plus the
     * year. Calendar.set takes the 0-based month exactly as the picker returns it.
     */
    private void prOpenDateDialog(final EditText AEditText, final PointControlField AField) {
        if (AEditText != null) {
            DatePickerDialog dialog = new DatePickerDialog(AEditText.getContext(), new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    Calendar c = Calendar.getInstance();
                    c.set(year, month, dayOfMonth);
                    SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
                    AEditText.setText(formatter.format(c.getTime()));
                    if(AField != null){
                        AField.setTime();
                        updateLocation();
                    }
                }
            }, Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
            dialog.setTitle(fContext.getString(R.string.title_choose_date));
            dialog.show();
        }
    }

    /**
     * Opens a 24-hour time dialog set to the current time and writes the choice as zero-padded
     * HH:mm, e.g. hour 9 and minute 5 give "09:05", hour 14 and minute 30 give "14:30".
     */
    private void prOpenTimeDialog(final EditText AEditText, final PointControlField AField) {
        if (AEditText != null) {
            Calendar mcurrentTime = Calendar.getInstance();
            final int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
            final int minute = mcurrentTime.get(Calendar.MINUTE);

            TimePickerDialog dialog = new TimePickerDialog(AEditText.getContext(), new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {
                    String sTimeInput = "";
                    if (hourOfDay > 9) {
                        sTimeInput += String.valueOf(hourOfDay);
                    } else {
                        sTimeInput += "0" + hourOfDay;
                    }

                    sTimeInput += ":";

                    if (minuteOfHour > 9) {
                        sTimeInput += String.valueOf(minuteOfHour);
                    } else {
                        sTimeInput += "0" + minuteOfHour;
                    }
                    AEditText.setText(sTimeInput);
                    if(AField != null){
                        AField.setTime();
                        updateLocation();
                    }
                }
            }, hour, minute, true);
            dialog.setTitle(fContext.getString(R.string.title_choose_time));
            dialog.show();
        }
    }

    /**
     * Copies the picked image into a new app file as JPEG at quality 90 and attaches that path, so
     * the field holds a local file rather than the picker's URI. The bitmap is decoded in full in
     * memory for the copy.
     */
    private void onSelectFromGalleryResult(Intent data) {
        if (data != null) {
            try {
                String imageFileName = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + ".jpg";
                File photoFile = CommonFunctions.createImageFile(fContext, imageFileName);
                if (photoFile != null) {
                    GenericFileProvider.getUriForFile(fContext, "pl.norvevia.koios.koiosInspectionsPl.provider", photoFile);

                    Bitmap bm = MediaStore.Images.Media.getBitmap(fContext.getApplicationContext().getContentResolver(), data.getData());
                    try {
                        FileOutputStream fos = new FileOutputStream(photoFile.getAbsolutePath());
                        bm.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                        fos.flush();
                        fos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // As with the camera, counter, time and location change only when
                    // imageAddToList reports success.
                    if (currImageButton != null) {
                        PointControlField field = (PointControlField) currImageButton.getTag();
                        if(field != null) {
                            if (field.imageAddToList(photoFile.getAbsolutePath())) {
                                field.setTime();
                                updateLocation();
                                currImageButton.delbutton.setText(Integer.toString(field.uploadImages.size()));
                                currImageButton.delbutton.startAnimation(new ButtonAnimation(500, 500));
                            }
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Decides only the left "required" stripe of a card. getRequired() of -1 means a default by
     * question type; any other value marks the field required only when it is 1 and it is not an
     * info field or header.
     */
    private boolean isRequired(PointControlField AField) {
        if (AField.getRequired() == -1) {
            switch (AField.getQuestionType()) {
                case QuestionTypes.Stars:
                case QuestionTypes.Signature:
                    return AField.isRequired();
                case QuestionTypes.Photo:
                    return AField.isRequired() && AField.getIdTemplate().length() > 0;
                case QuestionTypes.QRCode:
                case QuestionTypes.Text:
                    return AField.isRequired();
                // A percent field counts as required until it has a time stamp, i.e. until the
                // user first moves it.
                case QuestionTypes.Percent: {
                    String time = AField.getTime();
                    return time.equalsIgnoreCase("");
                }
                case QuestionTypes.Options:
                case QuestionTypes.YesNo:
                case QuestionTypes.Value:
                    return true;
                case QuestionTypes.DateField:
                case QuestionTypes.TimeField:
                    return AField.isRequired() && AField.getIdTemplate().length() > 0;
                default:
                    return false;
            }
        }
        return ((AField.getQuestionType() != QuestionTypes.InfoField) && (AField.getQuestionType() != QuestionTypes.Header)) && (AField.getRequired() == 1);
    }

    /**
     * Runs two loops over fFields from resultFieldIndex. The first copies each widget's non-empty
     * state into the field's answer with no checks; the second resets label colors and validates
     * fields that are required, or Text fields under the length rule, skipping not-applicable
     * ones. Returns AEmptyFields plus the failures found; AIsCentral decides whether failing
     * labels turn noDataColor and whether resultFieldIndex is recorded.
     */
    public int SaveDataToBuffer(boolean AIsCentral, int AEmptyFields) {
        int textColor = fContext.getResources().getColor(R.color.text_color);
        int noDataColor = fContext.getResources().getColor(R.color.no_data_text_color);
        int firstEmptyField = resultFieldIndex;
        // Reset so this call can record the first empty Value field afresh.
        resultFieldIndex = -1;
        int fieldsWithError = AEmptyFields;
        for (int i = firstEmptyField; i < fFields.size(); i++) {
            PointControlField Field = fFields.get(i);
            ((TextViewEx) Field.txtComponent).setTextColor(textColor);
            switch (Field.getQuestionType()) {
                case QuestionTypes.Stars:
                {
                    RatingBar rBar = (RatingBar) Field.valComponent;
                    // Rating is rounded to a whole number; 0 means unanswered and leaves the
                    // stored answer as it was.
                    if (Math.round(rBar.getRating()) > 0) {
                        Field.setAnswer(Integer.toString(Math.round(rBar.getRating())));
                        Field.SetUncorrect(Math.round(rBar.getRating()));
                    }
                }
                break;
                case QuestionTypes.Photo:
                case QuestionTypes.Signature: {
                    List<String> tempList = new ArrayList<>();
                    for (UploadImage j : Field.uploadImages) {
                        tempList.add(j.image);
                    }
                    // Image paths are joined with ";", e.g. two images give "a.jpg;b.jpg"; no
                    // images leave the answer as it was.
                    String paths = TextUtils.join(";", tempList);
                    if (paths != null && !paths.isEmpty()) {
                        Field.setAnswer(paths);
                    }
                }
                break;
                case QuestionTypes.Text:
                {
                    EditText eText = (EditText) Field.valComponent;
                    if (!eText.getText().toString().isEmpty()) {
                        Field.setAnswer(eText.getText().toString());
                    }
                }
                break;
                case QuestionTypes.CheckBox:
                {
                    LinearLayout llcheckBoxList = (LinearLayout) Field.valComponent;
                    List<String> list = new ArrayList();
                    int uncorrectCount = 0;
                    for (int z = 0; z < llcheckBoxList.getChildCount(); z++) {
                        CheckBox chkBox = (CheckBox) llcheckBoxList.getChildAt(z);
                        if (chkBox.isChecked()) {
                            String t = chkBox.getText().toString();
                            list.add("\"" + t + "\"");
                            uncorrectCount++;
                        }
                    }
                    // ArrayList.toString gives e.g. ["A", "B"]; the incorrect count is the number
                    // of checked boxes, and an empty list "[]" is not saved.
                    String s = list.toString();
                    if (!s.isEmpty() && !s.equals("[]")) {
                        Field.setAnswer(s);
                        Field.SetUncorrect(uncorrectCount);
                    }
                }
                break;
                case QuestionTypes.Percent:
                {
                    SeekBar seekBar = (SeekBar) Field.valComponent;
                    // Percent is always saved, as 0 when the bar was never moved.
                    Field.setAnswer(Integer.toString(seekBar.getProgress()));
                    Field.SetUncorrect(seekBar.getProgress());
                }
                break;
                case QuestionTypes.Options:
                {
                    RadioGroup radioTogGrup = (RadioGroup) Field.valComponent;
                    // getCheckedRadioButtonId returns -1 when nothing is checked, which the bounds
                    // test rules out along with any id past the options.
                    int selection = radioTogGrup.getCheckedRadioButtonId();
                    if (selection >= 0 && selection < Field.getQuestionParameters().size()) {
                        String val = Field.getQuestionParameters().get(selection);
                        Field.setAnswer(val);
                    }
                }
                break;
                case QuestionTypes.YesNo:
                {
                    // RadioGroup extends LinearLayout, so the cast holds. For Yes (id 1)
                    // addUncorrect is true; setUncorrectBool gets true only when minimum is 1 and
                    // No is chosen, e.g. "0" saved with incorrect true.
                    LinearLayout llradioButtonList = (LinearLayout) Field.valComponent;
                    String val = "";
                    boolean addUncorrect = false;
                    for (int z = 0; z < llradioButtonList.getChildCount(); z++) {
                        RadioButton radioButton = (RadioButton) llradioButtonList.getChildAt(z);
                        if (radioButton.isChecked()) {
                            addUncorrect = radioButton.getId() != 0;
                            val = Integer.toString(radioButton.getId());
                        }
                    }
                    if (!val.isEmpty()) {
                        Field.setAnswer(val);
                        Field.setUncorrectBool(Field.getMinimum() == 1 && !addUncorrect);
                    }
                }
                break;
                case QuestionTypes.QRCode:
                {
                    if (Field.QrCodeValue != null && !Field.QrCodeValue.isEmpty()) {
                        Field.setAnswer(Field.QrCodeValue);
                    }
                }
                break;
                case QuestionTypes.Value:
                {
                    String valTxt = "";
                    EditText eText = (EditText) Field.valComponent;
                    valTxt = eText.getText().toString();
                    // Records the first empty Value field that is not marked not applicable; it
                    // stays -1 when there is none.
                    if (AIsCentral && valTxt.isEmpty() && resultFieldIndex == -1) {
                        if(!Field.getNotApplicableValue()) {
                            resultFieldIndex = i;
                        }
                    }
                    if (!valTxt.isEmpty()) {
                        Field.setAnswer(valTxt);
                    }
                    break;
                }
                case QuestionTypes.DateField:
                {
                    EditText eText = (EditText) Field.valComponent;
                    if (!eText.getText().toString().isEmpty()) {
                        Field.setAnswer(eText.getText().toString());
                    }
                }
                break;
                case QuestionTypes.TimeField:
                {
                    EditText eText = (EditText) Field.valComponent;
                    if (!eText.getText().toString().isEmpty()) {
                        Field.setAnswer(eText.getText().toString());
                    }
                }
                break;
            }
        }
        int textFieldCount = 0;
        // Second pass: validation only. A field is checked if it is not marked not-applicable and
        // it is required, or it is a text field while the min-length check is on.
        for (int i = firstEmptyField; i < fFields.size(); i++) {
            PointControlField Field = fFields.get(i);
            TextViewEx txtQuesAdd = (TextViewEx) Field.txtComponent;
            txtQuesAdd.setTextColor(textColor);
            // E.g. a Text field with getRequired() 0 is still checked while the length rule is on,
            // and any field marked not applicable is never checked here.
            if (!((Field.getRequired() != 0 && !Field.getNotApplicableValue()) || (checkMinLength && Field.getQuestionType() == QuestionTypes.Text && !Field.getNotApplicableValue()))) { continue; }
            switch (Field.getQuestionType()) {
                case QuestionTypes.Stars:
                {
                    RatingBar rBar = (RatingBar) Field.valComponent;
                    if (Math.round(rBar.getRating()) > 0) {
                        Field.setAnswer(Integer.toString(Math.round(rBar.getRating())));
                        Field.SetUncorrect(Math.round(rBar.getRating()));
                        if (AIsCentral) {
                            txtQuesAdd.setTextColor(textColor);
                        }
                    } else {
                        if (Field.getMinimum() > 0) {
                            if (AIsCentral) {
                                txtQuesAdd.setTextColor(noDataColor);
                            }
                            fieldsWithError++;
                        }
                    }
                }
                break;
                case QuestionTypes.Photo:
                case QuestionTypes.Signature:
                {
                    List<String> tempList = new ArrayList<>();
                    for (UploadImage j : Field.uploadImages) {
                        tempList.add(j.image);
                    }
                    String paths = TextUtils.join(";", tempList);
                    if (paths != null && !paths.isEmpty()) {
                        Field.setAnswer(paths);
                        if (AIsCentral) {
                            txtQuesAdd.setTextColor(textColor);
                        }
                    } else {
                        // the template check applies to photos only
                        if (Field.getMinimum() > 0 && (Field.getQuestionType() == QuestionTypes.Signature || Field.getIdTemplate().length() > 0)) {
                            if (AIsCentral) {
                                txtQuesAdd.setTextColor(noDataColor);
                            }
                            fieldsWithError++;
                        }
                    }
                }
                break;
                case QuestionTypes.Text:
                {
                    EditText eText = (EditText) Field.valComponent;
                    String txt = eText.getText().toString();
                    // Under the length rule only the first two Text fields validated are held to
                    // it, and their labels are colored even when AIsCentral is false; e.g. "a"
                    // fails and "ab" passes. Later Text fields fall through to the usual empty
                    // check.
                    if(checkMinLength && textFieldCount < 2) {
                        textFieldCount++;
                        if (txt.length() < 2) {
                            txtQuesAdd.setTextColor(noDataColor);
                            fieldsWithError++;
                        } else{
                            Field.setAnswer(eText.getText().toString());
                            if (AIsCentral) {
                                txtQuesAdd.setTextColor(textColor);
                            }
                        }
                    }
                    else if (!txt.isEmpty()) {
                        Field.setAnswer(eText.getText().toString());
                        if (AIsCentral) {
                            txtQuesAdd.setTextColor(textColor);
                        }
                    } else {
                        // An empty Text field counts as a failure only when its minimum is 1.
                        if (Field.getMinimum() == 1) {
                            if (AIsCentral) {
                                txtQuesAdd.setTextColor(noDataColor);
                            }
                            fieldsWithError++;
                        }
                    }
                }
                break;
                case QuestionTypes.CheckBox:
                {
                    LinearLayout llcheckBoxList = (LinearLayout) Field.valComponent;
                    List<String> list = new ArrayList();
                    int uncorrectCount = 0;
                    for (int z = 0; z < llcheckBoxList.getChildCount(); z++) {
                        CheckBox chkBox = (CheckBox) llcheckBoxList.getChildAt(z);
                        if (chkBox.isChecked()) {
                            String t = chkBox.getText().toString();
                            list.add("\"" + t + "\"");
                            uncorrectCount++;
                        }
                    }
                    String s = list.toString();
                    if (!s.isEmpty() && !s.equals("[]")) {
                        Field.setAnswer(s);
                        Field.SetUncorrect(uncorrectCount);
                    } else {
                        // Only getRequired() of exactly 1 makes an empty check box list fail, so
                        // the -1 default does not.
                        if (Field.getRequired() == 1) {
                            if (AIsCentral) {
                                txtQuesAdd.setTextColor(noDataColor);
                            }
                            fieldsWithError++;
                        }
                    }
                }
                break;
                case QuestionTypes.Percent:
                {
                    SeekBar seekBar = (SeekBar) Field.valComponent;
                    Field.setAnswer(Integer.toString(seekBar.getProgress()));
                    Field.SetUncorrect(seekBar.getProgress());
                    // A percent field fails while its time is empty, meaning the bar was never
                    // moved; its percent label is colored along with the question.
                    if (Field.getTime().equalsIgnoreCase("")) {
                        if (AIsCentral) {
                            txtQuesAdd.setTextColor(noDataColor);
                            TextViewEx percentText = (TextViewEx) Field.txtPercentComponent;
                            percentText.setTextColor(noDataColor);
                        }
                        fieldsWithError++;
                    } else {
                        TextViewEx percentText = (TextViewEx) Field.txtPercentComponent;
                        percentText.setTextColor(textColor);
                        txtQuesAdd.setTextColor(textColor);
                    }
                }
                break;
                case QuestionTypes.Options:
                {
                    RadioGroup radioTogGrup = (RadioGroup) Field.valComponent;
                    int selection = radioTogGrup.getCheckedRadioButtonId();
                    if (selection >= 0 && selection < Field.getQuestionParameters().size()) {
                        String val = Field.getQuestionParameters().get(selection);
                        Field.setAnswer(val);
                        if (AIsCentral) {
                            txtQuesAdd.setTextColor(textColor);
                        }
                    } else {
                        // Once validated, an Options field with nothing chosen always fails.
                        if (AIsCentral) {
                            txtQuesAdd.setTextColor(noDataColor);
                        }
                        fieldsWithError++;
                    }
                }
                break;
                case QuestionTypes.YesNo:
                {
                    LinearLayout llradioButtonList = (LinearLayout) Field.valComponent;
                    String val = "";
                    boolean addUncorrect = false;
                    for (int z = 0; z < llradioButtonList.getChildCount(); z++) {
                        RadioButton radioButton = (RadioButton) llradioButtonList.getChildAt(z);
                        if (radioButton.isChecked()) {
                            addUncorrect = radioButton.getId() != 0;
                            val = Integer.toString(radioButton.getId());
                        }
                    }
                    if (!val.isEmpty()) {
                        Field.setAnswer(val);
                        Field.setUncorrectBool(Field.getMinimum() == 1 && !addUncorrect);
                        if (AIsCentral) {
                            txtQuesAdd.setTextColor(textColor);
                        }
                    } else {
                        if (AIsCentral) {
                            txtQuesAdd.setTextColor(noDataColor);
                        }
                        fieldsWithError++;
                    }
                }
                break;
                case QuestionTypes.QRCode:
                {
                    if (Field.QrCodeValue != null && !Field.QrCodeValue.isEmpty()) {
                        Field.setAnswer(Field.QrCodeValue);
                        if (AIsCentral) {
                            txtQuesAdd.setTextColor(textColor);
                        }
                    } else {
                        if (Field.getMinimum() == 1) {
                            if (AIsCentral) {
                                txtQuesAdd.setTextColor(noDataColor);
                            }
                            fieldsWithError++;
                        }
                    }
                }
                break;
                case QuestionTypes.Value:
                {
                    String valTxt = "";
                    EditText txtQuestVal = (EditText) Field.valComponent;
                    valTxt = txtQuestVal.getText().toString();
                    // Same first-empty rule as the first loop, so the recorded index matches.
                    if (AIsCentral && valTxt.isEmpty() && resultFieldIndex == -1) {
                        if(!Field.getNotApplicableValue()) {
                            resultFieldIndex = i;
                        }
                    }
                    if (!valTxt.isEmpty()) {
                        Field.setAnswer(valTxt);
                        if (AIsCentral) {
                            txtQuesAdd.setTextColor(textColor);
                        }
                    } else {
                        if (AIsCentral) {
                            txtQuesAdd.setTextColor(noDataColor);
                        }
                        fieldsWithError++;
                    }
                }
                break;
                case QuestionTypes.DateField:
                {
                    EditText eText = (EditText) Field.valComponent;
                    if (!eText.getText().toString().isEmpty()) {
                        Field.setAnswer(eText.getText().toString());
                        if (AIsCentral) {
                            txtQuesAdd.setTextColor(textColor);
                        }
                    } else {
                        // An empty date fails only when its minimum is 1 and it comes from a
                        // template, i.e. getIdTemplate() is not empty.
                        if (Field.getMinimum() == 1 && Field.getIdTemplate().length() > 0) {
                            if (AIsCentral) {
                                txtQuesAdd.setTextColor(noDataColor);
                            }
                            fieldsWithError++;
                        }
                    }
                }
                break;
                case QuestionTypes.TimeField:
                {
                    EditText eText = (EditText) Field.valComponent;
                    if (!eText.getText().toString().isEmpty()) {
                        Field.setAnswer(eText.getText().toString());
                        if (AIsCentral) {
                            txtQuesAdd.setTextColor(textColor);
                        }
                    } else {
                        // Same rule as the date field.
                        if (Field.getMinimum() == 1 && Field.getIdTemplate().length() > 0) {
                            if (AIsCentral) {
                                txtQuesAdd.setTextColor(noDataColor);
                            }
                            fieldsWithError++;
                        }
                    }
                }
                break;
                case QuestionTypes.InfoField:
                    break;
                case QuestionTypes.Header:
                    break;
            }
        }
        return fieldsWithError;
    }

    /**
     * Counts fields with a time stamp and passes true when exactly one has it, e.g. true after the
     * first answer and false once a second field is answered; it also stays true while that single
     * field is edited again. Nothing happens without a callback.
     */
    private void updateLocation(){
        if (iUpdateLocation != null) {
            boolean isFirstData = false;
            int DataCount = 0;
            for (PointControlField field : fFields) {
                if(!field.getTime().isEmpty()){
                    DataCount++;
                }
            }
            if(DataCount == 1){ isFirstData = true; }

            iUpdateLocation.updateLocation(isFirstData);
        }
    }

}
