/*
 * Holds one form question's definition and the answer state entered for it. The definition comes
 * from an XML node via prLoadFromNode or from database setters. setAnswer branches on question
 * type: photo and signature answers are semicolon-separated paths turned into UploadImage entries,
 * and QR answers are trimmed into QrCodeValue. Encoded images are scaled to width 1024 if
 * landscape or height 768 otherwise. imageAddToList also rotates by EXIF orientation and may
 * delete the source file. Whether the question is required depends on the Required flag, which
 * overrides the Minimum count unless it is -1.
 */
package pl.norvevia.Common.PointControlsBuffer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.norvevia.Common.Global;
import pl.norvevia.Common.QuestionTypes;
import pl.norvevia.Data.UploadImage;

/**
 * One question of a control form with its answer, timing and images to upload. Clone is shallow,
 * so clones share QuestionParameters and views with the source.
 */
public class PointControlField implements Cloneable {
    /**
     * Read through getIdControlField and copied into each UploadImage's IdControlField.
     */
    private String idKontrolaPola;
    /**
     * Read through getIdTemplateFieldId and copied into each UploadImage's IdControlSchemeField.
     */
    private String idSzablonKontrolaPola;
    private String IdTemplate;
    private String Question;
    /**
     * Holds JSON text that setConfig has decoded from Base64, and isRepeatable reads it. An empty
     * string means no configuration.
     */
    private String Config;
    private int QuestionType;
    private ArrayList<String> QuestionParameters;
    private String Answer; // jeśli QuestionType = 10 zawiera ścieżki rozdzielone srednikami
    /**
     * Counts as the required amount when Required is -1, and is the threshold SetUncorrect
     * compares against.
     */
    private int Minimum;
    /**
     * Once SetUncorrect sets this to true, it stays true until setUncorrectBool changes it.
     */
    private boolean Uncorrect;
    private String Time;
    private String TimeUTC;
    /**
     * -1 means unset, 1 means required, and any other value means not required.
     */
    private int Required; // required value from server
    /**
     * 1 shows the skip button. XML text "false" gives 0, and an unset or unreadable value gives
     * -1.
     */
    private int NotApplicableParam; // if skip button is available
    private boolean NotApplicableValue; // if skip button is checked
    private boolean Cloned = false;

    /**
     * newId only sets the Cloned flag; ids, question, Config and Uncorrect keep the source's
     * values. Returns null only if clone throws, which Object.clone does not do for a class that
     * implements Cloneable.
     */
    public PointControlField cloneField(boolean newId)
    {
        PointControlField fld  = null;
        try {
            // Shallow copy; the clone gets its own, empty image list.
            fld = (PointControlField) this.clone();
            fld.uploadImages = new ArrayList<>();
            fld.setCloned(newId);
            // Clears answer, QR value, not-applicable mark and both times, leaving Uncorrect as
            // copied.
            fld.clearValue();
        }
        catch (CloneNotSupportedException e) {
            return null;
        }
    return fld;
    }

    /**
     * Only setAnswer for QR questions writes this, trimmed, and clearValue empties it.
     */
    public String QrCodeValue = "";
    /**
     * setAnswer rebuilds this list for photo and signature questions, and addImageToList and
     * imageAddToList append to it.
     */
    public ArrayList<UploadImage> uploadImages = new ArrayList<UploadImage>();

    public View txtComponent = null;
    public View valComponent = null;
    public View valComponentNFC = null;
    public View txtPercentComponent = null;

    /**
     * Required and NotApplicableParam start at -1, so isRequired falls back to Minimum until the
     * server supplies a value.
     */
    public PointControlField() {
        this.idKontrolaPola = "";
        this.idSzablonKontrolaPola =  "";
        this.IdTemplate =  "";
        this.Question =  "";
        this.Config = "";

        this.QuestionType =  QuestionTypes.Text;
        this.QuestionParameters = new ArrayList<>();
        this.Answer =  "";
        this.Minimum =  0;
        this.Uncorrect =  false;
        this.Time =  "";
        this.TimeUTC =  "";
        this.Required =  -1;
        this.NotApplicableParam = -1;
        this.NotApplicableValue = false;
        this.Cloned = false;

        QrCodeValue = "";
        uploadImages = new ArrayList<>();
        txtComponent = null;
        valComponent = null;
        valComponentNFC = null;
        txtPercentComponent = null;
}

    public String getIdControlField() {
        return idKontrolaPola;
    }

    public void setIdControlField(String idKontrolaPola) {
        this.idKontrolaPola = idKontrolaPola;
    }

    public String getIdTemplateFieldId() {
        return idSzablonKontrolaPola;
    }

    public void setIdTemplateFieldId(String idSzablonKontrolaPola) {
        this.idSzablonKontrolaPola = idSzablonKontrolaPola;
    }

    public String getIdTemplate() {
        return IdTemplate;
    }

    public void setIdTemplate(String IdTemplate) {
        this.IdTemplate = IdTemplate;
    }

    /**
     * A null argument keeps the current Config, and any other string is Base64-decoded as UTF-8.
     * Base64.decode throws IllegalArgumentException on malformed input.
     */
    public void setConfig(String sconfig) {
        if (sconfig != null) {
            byte[] dataAsBytes = Base64.decode(sconfig, Base64.DEFAULT);
            this.Config = new String(dataAsBytes, StandardCharsets.UTF_8);
        }
    }

    public String getQuestion() {
        return Question;
    }

    public void setQuestion(String question) {
        this.Question = question;
    }

    public int getQuestionType() {
        return QuestionType;
    }

    public void setMinimum(int minimum)
    {
        this.Minimum = minimum;
    }

    public void setRequired(int required)
    {
        this.Required = required;
    }

    /**
     * With Required at -1, Minimum 2 gives true and Minimum 0 gives false. Otherwise only Required
     * 1 gives true, so 0 means not required even when Minimum is 2.
     */
    public boolean isRequired()
    {
        if (this.Required == -1)
            return (this.Minimum > 0);
        else
            return (this.Required == 1);
    }

    public int getRequired()
    {
        return this.Required;
    }

    public void setNotApplicableParam(int na)
    {
        this.NotApplicableParam = na;
    }
    public void setNotApplicableValue(boolean na)
    {
        this.NotApplicableValue = na;
    }

    public boolean getNotApplicableValue()
    {
        return this.NotApplicableValue;
    }

    public boolean isNotApplicableParamVisible()
    {
        return this.NotApplicableParam == 1;
    }


    /**
     * An empty Config, a missing "repeatable" key or JSON that won't parse gives false. The value
     * is cast to Boolean, so it must be a JSON true or false.
     */
    public boolean isRepeatable()
    {
        if (this.Config.equals("")) return false;
        else {
            JSONObject jo = null;
            try {
                jo = new JSONObject(this.Config);
                if (jo.has("repeatable"))
                {
                    Object value = jo.get("repeatable");
                    if ((Boolean)value == true)
                        return true;
                    else
                        return false;
                }
                else return false;
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        }
    }


    public ArrayList<String> getQuestionParameters() {
        return QuestionParameters;
    }

    public String getAnswer() {
        return Answer;
    }

    /**
     * Passes an empty orientation, so a non-empty photo or signature answer is encoded by
     * imagesAddToList.
     */
    public void setAnswer(String answer) {
        this.setAnswer(answer,"");
    }


    /**
     * A non-empty photo or signature answer with an empty orientation goes to imagesAddToList.
     * Otherwise uploadImages is cleared and refilled with the raw paths and their EXIF
     * orientation. An empty answer therefore leaves no images, and any non-empty orientation keeps
     * paths unencoded.
     */
    public void setAnswer(String answer, String image_orientation) {
        this.Answer = answer;
        if ((this.getQuestionType() == QuestionTypes.Signature) || (this.getQuestionType() == QuestionTypes.Photo))
        {
            ArrayList<String> list = new ArrayList<String>();
            ArrayList<String> list2 = new ArrayList<String>();
            if (!answer.equals("")) {
                // String.split drops trailing empty strings, so "a.jpg;" yields the single path
                // "a.jpg".
                String[] imgs = answer.split(";");
                list = new ArrayList<String>(Arrays.asList(imgs));
            }

            if (!image_orientation.equals("")) {
                String[] imgs = answer.split(";");
                list2 = new ArrayList<String>(Arrays.asList(imgs));
            }

            if ((list.size() > 0) && (list2.size() == 0)) {
                imagesAddToList(new ArrayList<String>(list));
            }
            else
            {
                uploadImages.clear();
                for (String filepath:list )
                {
                     UploadImage  img = new UploadImage();
                     img.IdControlField = this.getIdControlField();
                     img.IdControlSchemeField = this.getIdTemplateFieldId();
                     img.image = filepath;
                     // "1" survives only if ExifInterface throws. Otherwise getAttribute's result
                     // replaces it, and that result is null when the tag is absent.
                     img.imageOrientation = "1";
                        try {
                            ExifInterface exif = null;
                            exif = new ExifInterface(filepath);
                             img.imageOrientation = exif.getAttribute( ExifInterface.TAG_ORIENTATION);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                      this.uploadImages.add( img);

                }
            }
        }
        else if (this.getQuestionType() == QuestionTypes.QRCode) {
            // Only QR questions fill QrCodeValue; every other type just stores Answer.
            this.QrCodeValue =  answer.trim();
        }
    }

    /**
     * Rebuilds uploadImages from the given paths. Existing files become scaled Base64 JPEG;
     * missing files keep the raw path. Empty and null paths and files that are no image are
     * skipped, but Answer is still rejoined from all of them.
     */
    private void imagesAddToList (ArrayList<String> answers) {
        uploadImages.clear();
        for (String filepath : answers ) {
            UploadImage anImg = new UploadImage();
            if (filepath != null && filepath.length() > 0) {
                File f = new File(filepath);
                String imageOrientation ="";
                // A path that doesn't exist is stored unchanged with an empty orientation.
                if (f.exists()) {
                    try {
                        ExifInterface exif = null;
                        exif = new ExifInterface(filepath);
                        // getAttribute returns null when the file has no orientation tag, and that
                        // null is stored.
                        imageOrientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // decodeFile returns null for a file that isn't an image; it is left out.
                    Bitmap myBitmap = BitmapFactory.decodeFile(filepath);
                    if (myBitmap == null) continue;
                    int w = myBitmap.getWidth();
                    int h = myBitmap.getHeight();
                    int newW = w;
                    int newH = h;
                    // Each side keeps the aspect ratio through integer division: 4000x3000 becomes
                    // 1024x768, and 3000x4000 becomes 576x768. Images smaller than this are scaled
                    // up.
                    if (w > h) {
                        newW = 1024;
                        newH = h * newW / w;
                    } else {
                        newH = 768;
                        newW = w * newH / h;
                    }

                    // false turns off bilinear filtering for the resize.
                    Bitmap bmp = Bitmap.createScaledBitmap(myBitmap, newW, newH, false);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bmp.compress(Bitmap.CompressFormat.JPEG, 90, baos);
                    byte[] imageBytes = baos.toByteArray();

                    // Base64.DEFAULT wraps lines every 76 characters.
                    filepath = new String(Base64.encode(imageBytes, Base64.DEFAULT));

                }
                anImg.IdControlField = this.getIdControlField();
                anImg.IdControlSchemeField = this.getIdTemplateFieldId();
                anImg.image = filepath;
                anImg.imageOrientation = imageOrientation;
                uploadImages.add( anImg);
            }
        }
        // Reassigning filepath inside the loop doesn't change the list, so Answer keeps the
        // original paths, not the Base64 text.
        this.Answer = TextUtils.join(";", answers);

    }

    /**
     * Appends the path as given, without reading the file or its EXIF data.
     */
    public void addImageToList(String filepath, String imageOrientation) {
        UploadImage  img = new UploadImage();
        img.IdControlField = this.getIdControlField();
        img.IdControlSchemeField = this.getIdTemplateFieldId();
        img.image = filepath;
        img.imageOrientation = imageOrientation;
        this.uploadImages.add( img);
    }

    public void setQuestionType(int questionType) {
        this.QuestionType = questionType;
    }

    public void setQuestionParameters(ArrayList<String> parameters) {
        QuestionParameters = parameters;
    }

    /**
     * With Required 1 the result is 1, or 0 when the question is marked not applicable. Otherwise
     * the stored Minimum is returned, even when Required is 0.
     */
    public int getMinimum() {
        if (Required == 1)
            if (NotApplicableValue)
               return 0;
            else
              return 1;
        return Minimum;
    }

    public boolean getUncorrect() {
        return Uncorrect;
    }

    public void setUncorrectBool(boolean uncorrect) {
        this.Uncorrect = uncorrect;
    }

    /**
     * This only ever sets the flag. With Minimum 3, a value of 2 sets it to true, while 3 or more
     * leaves any earlier value as it is.
     */
    public void SetUncorrect(int value) {
        if (value < this.Minimum) this.Uncorrect = true;
    }


    /**
     * Child names are matched in any letter case, and unknown ones are ignored. setAnswer uses the
     * question type and ids read so far, so if odpowiedz comes before typPytania, a photo answer
     * isn't turned into images. Non-numeric typPytania or minimum text makes parseInt throw out of
     * this method, while required falls back to -1.
     */
    public void prLoadFromNode(Node xmlNode)
    {
        NodeList nList = xmlNode.getChildNodes();
        for (int j=0; j<nList.getLength(); j++)
        {
            Node xmlNode2 = nList.item(j);
              String nodeName = xmlNode2.getNodeName();

              if (nodeName.equalsIgnoreCase("idKontrolaPola"))
              {
                  setIdControlField(xmlNode2.getTextContent());
              }else if (nodeName.equalsIgnoreCase("idSzablonu"))
              {
                  setIdTemplate(xmlNode2.getTextContent());
              }else if (nodeName.equalsIgnoreCase("idSzablonKontrolaPola"))
              {
                  setIdTemplateFieldId(xmlNode2.getTextContent());
              }else if (nodeName.equalsIgnoreCase("pytanie"))
              {
                  setQuestion(xmlNode2.getTextContent());
              }else if (nodeName.equalsIgnoreCase("odpowiedz"))
              {
                  setAnswer(xmlNode2.getTextContent());
              }else if (nodeName.equalsIgnoreCase("typPytania"))
              {
                  setQuestionType(Integer.parseInt(xmlNode2.getTextContent()));
              }else if (nodeName.equalsIgnoreCase("parametryPytania"))
              {
                  ArrayList<String> patterns = new ArrayList<>();
                  NodeList pattern_List = xmlNode2.getChildNodes();
                  for (int k=0; k<pattern_List.getLength(); k++)
                  {
                      if (pattern_List.item(k).getNodeName().equalsIgnoreCase("parameter"))
                              patterns.add(pattern_List.item(k).getTextContent());
                  }
                  setQuestionParameters(patterns);
              } else if (nodeName.equalsIgnoreCase("minimum"))
              {
                  setMinimum(Integer.parseInt(xmlNode2.getTextContent()));
              } else if (nodeName.equalsIgnoreCase("not_applicable"))
              {
                  // Text "true" in any letter case maps to 1, and any other text maps to 0.
                  setNotApplicableParam( (Boolean.parseBoolean(xmlNode2.getTextContent())) ? 1 : 0 );
              } else if (nodeName.equalsIgnoreCase("required"))
              {
                  try {
                      setRequired(Integer.parseInt(xmlNode2.getTextContent()));
                  }
                  catch (Exception ignored)
                  {
                      setRequired(-1);
                  }
              } else if (nodeName.equalsIgnoreCase("czasOdpowiedzi"))
              {
                  setTime(xmlNode2.getTextContent());
              }else if (nodeName.equalsIgnoreCase("czasOdpowiedziUTC"))
              {
                  setTimeUTC(xmlNode2.getTextContent());
              }
        }
    }




    /**
     * Takes seconds since the epoch, and multiplying by 1000L gives milliseconds before both
     * strings are formatted from that same instant.
     */
    public void setTime(long time)
    {
        Date date = new Date(time * 1000L);
        // format of the date
            Time = Global.dateTimeFormat.format(date);
            TimeUTC = Global.dateTimeFormatUTC.format(date);
    }

    /**
     * Time and TimeUTC come from two separate clock reads, so they can differ by the time between
     * the calls.
     */
    public void setTime()
    {
        final Calendar c = Calendar.getInstance();
        Time = Global.dateTimeFormat.format( c.getTime() );
        setTimeUTC();
    }

    public void setTimeUTC()
    {
        final Calendar c = Calendar.getInstance();
         TimeUTC = Global.dateTimeFormatUTC.format( c.getTime() );
    }

    public void setTime(String aTime)
    {
        Time = aTime;
    }

    public void setTimeUTC(String aTime)
    {
        TimeUTC = aTime;
    }

    public String getTime()
    {
        return Time;
    }

    public String getTimeUTC()
    {
        return TimeUTC;
    }

    public void setCloned(boolean flag)
    {
        Cloned = flag;
    }


    public boolean isCloned()
    {
        return Cloned;
    }

 /**
  * Resets only the answer state; uploadImages, Uncorrect, ids and the definition keep their
  * values.
  */
 public void clearValue()
 {
     Answer = "";
     QrCodeValue = "";
     NotApplicableValue = false;
     Time = "";
     TimeUTC = "";

 }

    public boolean isEmptyQrCodeValue()
    {
        return this.QrCodeValue.isEmpty();
    }

    /**
     * Adds one image file as a scaled, EXIF-rotated Base64 JPEG. The source file is deleted unless
     * pictures are kept in the gallery. Returns false for a null, empty or missing path or a file
     * that is no image.
     */
    public boolean imageAddToList(String filename) {
        boolean flag= false;
          if (filename != null && filename.length() > 0) {
                File f = new File(filename);
                if (f.exists()) {
                    String imageOrientation = "";
                    // Orientation defaults to normal when the tag is missing, and becomes
                    // undefined when reading EXIF fails, which skips rotation.
                    int orientation = 1;
                    try {
                        ExifInterface exif = null;
                        exif = new ExifInterface(filename);
                        imageOrientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
                        orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    } catch (IOException e) {
                        e.printStackTrace();
                        orientation = ExifInterface.ORIENTATION_UNDEFINED;
                    }

                    // exifToDegrees gives 0 for flipped and transposed tags, so those images are
                    // not rotated.
                    int rotationInDegrees = exifToDegrees(orientation);
                    Matrix matrix = new Matrix();
                    if (orientation != ExifInterface.ORIENTATION_UNDEFINED ) { matrix.preRotate(rotationInDegrees); }

                    Bitmap myBitmap = BitmapFactory.decodeFile(filename);
                    // A file that isn't an image returns false before anything is added or
                    // deleted.
                    if (myBitmap == null) return false;
                    int w = myBitmap.getWidth();
                    int h = myBitmap.getHeight();
                    int newW = w;
                    int newH = h;
                    // Sizing uses the stored, unrotated dimensions. A 4000x3000 file tagged as
                    // rotated 90 degrees is scaled to 1024x768, then turned to 768x1024.
                    if (w > h) {
                        newW = 1024;
                        newH = h * newW / w;
                    } else {
                        newH = 768;
                        newW = w * newH / h;
                    }

                    Bitmap bmp = Bitmap.createScaledBitmap(myBitmap, newW, newH, false);
                    // Applies the rotation matrix after scaling; true filters the rotated pixels.
                    Bitmap rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
                    byte[] imageBytes = baos.toByteArray();

                    UploadImage anImg = new UploadImage();
                    anImg.image = new String(Base64.encode(imageBytes, Base64.DEFAULT));
                    anImg.imageOrientation = imageOrientation;
                    anImg.IdControlField = this.getIdControlField();
                    anImg.IdControlSchemeField = this.getIdTemplateFieldId();
                    this.uploadImages.add( anImg);

                    // The file is removed only after its encoded copy has been added; the result
                    // of delete is not checked.
                    if (!Global.AppSettings.SavePicturesInGallery) {
                        f.delete();
                    }
                    flag = true;
                }
        }
        return  flag;
    }

    /**
     * Only the three pure rotation tags give a non-zero angle; normal, undefined, flips and
     * transposes all give 0.
     */
    private static int exifToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90)
        { return 90; }
        else if (exifOrientation ==  ExifInterface.ORIENTATION_ROTATE_180)
        {  return 180; } // 3 - 180 stopni
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270)
        {  return 270; }
        else {
           return 0; }
    }

}
