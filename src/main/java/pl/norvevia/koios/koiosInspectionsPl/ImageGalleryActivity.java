/*
 * Shows the images held in Global.QuiestionaireImages as a swipeable pager and closes when OK is
 * pressed. The image strings are read once in onCreate, and each page decodes its Base64 text and
 * lets Glide draw the bitmap. While the activity is in the foreground, NFC foreground dispatch
 * delivers discovered tags to this same instance through onNewIntent.
 */
package pl.norvevia.koios.koiosInspectionsPl;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Objects;

import pl.norvevia.Common.Global;
import pl.norvevia.Common.KoiosActivity;
import pl.norvevia.Data.UploadImage;

public class ImageGalleryActivity extends KoiosActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_gallery);

        viewPagerImages = (ViewPager) findViewById(R.id.viewPagerImages);
        // The global list is read only here, so images added to it later appear only when the
        // activity is created again.
        ArrayList<String> images = new ArrayList<>();
        for(UploadImage uploadImage:Global.QuiestionaireImages){
            images.add(uploadImage.image);
        }
        mPagerAdapter = new ScreenSlidePagerAdapter(this,images );
        viewPagerImages.setAdapter(mPagerAdapter);

        findViewById(R.id.buttonOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        InitNFC();
    }

    /****************************************** NFC ***************************************************************/
    private NfcAdapter nfcAdapter;
    private PendingIntent nfcPendingIntent;
    /**
     * On a device without NFC, nfcAdapter is null, and the resume and pause hooks then skip
     * dispatch. SINGLE_TOP makes the pending intent reach the running instance through onNewIntent
     * rather than start a new one.
     */
    private void InitNFC(){
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        nfcPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE);
        IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        try {
            ndef.addDataType("*/*");
        } catch (Exception e) {

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(nfcAdapter!=null){
            // Null filters and tech lists route every discovered tag to this activity while it is
            // resumed.
            nfcAdapter.enableForegroundDispatch(this,nfcPendingIntent,null,null);
        }
    }

    @Override
    protected void onPause() {

        // Dispatch is turned off before super.onPause because the platform requires foreground
        // dispatch to end before the activity leaves the resumed state.
        if(nfcAdapter!=null){
            nfcAdapter.disableForegroundDispatch(this);
        }

        super.onPause();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getAction()!=null && (intent.getAction().equals(NfcAdapter.ACTION_NDEF_DISCOVERED) || intent.getAction().equals(NfcAdapter.ACTION_TECH_DISCOVERED) || intent.getAction().equals(NfcAdapter.ACTION_TAG_DISCOVERED))) {
        }
    }

    private ViewPager viewPagerImages;
    private ScreenSlidePagerAdapter mPagerAdapter;
    private class ScreenSlidePagerAdapter extends PagerAdapter {

        Context context;
        ArrayList<String> images;
        LayoutInflater mLayoutInflater;

        public ScreenSlidePagerAdapter(Context context, ArrayList<String> images) {
            this.context = context;
            // The adapter keeps its own copy, so getCount stays consistent with the pages it
            // created even if the caller's list changes.
            this.images = new ArrayList<>(images);
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // instantiateItem returns the page view itself as the key, so an identity check
            // suffices. The cast means the item layout's root must be a FrameLayout.
            return view == ((FrameLayout) object);
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View itemView = mLayoutInflater.inflate(R.layout.image_slider_layout_item,container,false);
            ImageView imageView = itemView.findViewById(R.id.iv_auto_image_slider);

            // Line breaks are removed before decoding; text that is not valid Base64 makes decode
            // throw IllegalArgumentException.
            String base64 = images.get(position).replace("\n","");
            byte[] imageBytes = Base64.decode(base64, Base64.DEFAULT);
            // Glide loads the decoded bytes asynchronously and scales the bitmap to fit inside the
            // image view.
            Glide.with(imageView.getContext())
                    .asBitmap()
                    .load(imageBytes)
                    .fitCenter()
                    .into(imageView);

            if (Build.VERSION.SDK_INT >= 19) {
                Objects.requireNonNull(container).addView(itemView);
            }
            return itemView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((FrameLayout) object);
        }
    }
}
