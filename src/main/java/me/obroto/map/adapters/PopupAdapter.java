/*
 * Builds the Google Maps info window from one inflated popup view that is reused for every marker.
 * getInfoWindow fills it with three things: an icon loaded asynchronously from a URL looked up by
 * marker id in the table given to setMarkerHash, the marker title on a button, and the snippet
 * split into text and a phone number shown on a second button. Touch listeners on the two buttons
 * are rebuilt only when the view switches to another marker, tracked by marker-id tags, and the
 * filled view is handed to mapWrapperLayout. getInfoContents serves as a redraw helper: re-showing
 * an open window makes the map call getInfoWindow again.
 */
package me.obroto.map.adapters;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.FIFOLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.Hashtable;

import me.obroto.map.R;
import me.obroto.map.fragments.FragmentCarMap;
import me.obroto.map.maputils.CustomNetworkImageView;
import me.obroto.map.maputils.Utils;
import me.obroto.map.models.MapWrapperLayout;
import me.obroto.map.models.OnInfoWindowElemTouchListener;

public class PopupAdapter implements GoogleMap.InfoWindowAdapter {
    LayoutInflater inflater = null;
    private final View view;
    private final ImageLoader imageLoader;
    private final DisplayImageOptions options;
    Marker marker;
    /**
     * Marker id to image URL. It has to be set through setMarkerHash before a window is drawn;
     * otherwise the lookup throws, the exception is caught, and the icon keeps whatever it showed
     * before.
     */
    private Hashtable<String, String> markers;
    MapWrapperLayout mapWrapperLayout;
    FragmentCarMap fragmentCarMap;
    Utils utils;
    /**
     * True only while displayImage runs inside getInfoWindow; tells the load callback whether the
     * window is still being built.
     */
    boolean loadingInWindow;

    /**
     * Leaves mapWrapperLayout, fragmentCarMap and utils null; only the three-argument constructor
     * sets them.
     */
    PopupAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
        view = inflater.inflate(R.layout.popup, null);
        // Create global configuration and initialize ImageLoader with this
        // config
        initImageLoader();
        // Get the shared ImageLoader instance
        imageLoader = ImageLoader.getInstance();
        // The launcher icon stands in while loading and for empty URIs; images are cached in
        // memory and on disk, decoded as ARGB_4444 at two bytes per pixel.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.ic_launcher)
                .showImageForEmptyUri(R.drawable.ic_launcher).cacheInMemory()
                .cacheOnDisc().bitmapConfig(Bitmap.Config.ARGB_4444).build();
    }

    public PopupAdapter(LayoutInflater inflater, MapWrapperLayout mapWrapperLayout, FragmentCarMap fragmentCarMap) {
        this.inflater = inflater;
        this.view = inflater.inflate(R.layout.popup, null);
        this.mapWrapperLayout = mapWrapperLayout;
        this.fragmentCarMap = fragmentCarMap;
        // Built from the inflated view's context; the button listeners read the is_user flag
        // through it.
        utils = new Utils(view.getContext());
        // Create global configuration and initialize ImageLoader with this
        // config
        initImageLoader();
        // Get the shared ImageLoader instance
        imageLoader = ImageLoader.getInstance();
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.ic_launcher)
                .showImageForEmptyUri(R.drawable.ic_launcher).cacheInMemory()
                .cacheOnDisc().bitmapConfig(Bitmap.Config.ARGB_4444).build();
    }

    public void setMarkerHash(Hashtable<String, String> hashtable) {
        markers = hashtable;
    }

    @Override
    public View getInfoWindow(final Marker marker) {
        this.marker = marker;
        try {
            String url = markers.get(marker.getId());
            final CustomNetworkImageView image = ((CustomNetworkImageView) view
                    .findViewById(R.id.icon));

            // A URL counts only if it is non-null, non-empty and not the text "null" in any letter
            // case; otherwise the launcher icon is shown.
            if (url != null && !url.equalsIgnoreCase("null")
                    && !url.equalsIgnoreCase("")) {
                loadingInWindow = true;
                imageLoader.displayImage(url, image, options,
                        new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri,
                                                          View view, Bitmap loadedImage) {
                                super.onLoadingComplete(imageUri, view,
                                        loadedImage);
                                // The map draws the info window once as a snapshot. An image
                                // that loads later is picked up by showing the window again;
                                // a cached one completes in displayImage, before the snapshot.
                                image.setLocalImageBitmap(loadedImage);
                                if (!loadingInWindow) {
                                    getInfoContents(marker);
                                }
                            }
                        });
                // Cleared once displayImage returns, so a download that finishes later reaches
                // getInfoContents and re-shows the window with the loaded bitmap.
                loadingInWindow = false;
            } else {
                image.setImageResource(R.drawable.ic_launcher);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String title = marker.getTitle();
        TextView snippetUi;
        // The child views belong to the shared view, so they keep the previous marker's text and
        // listeners until overwritten here.
        final Button titleUi = ((Button) view.findViewById(R.id.title));

        if (title != null) {

            titleUi.setText(title);
        } else {
            titleUi.setText("");

        }

        // The phone is the part of the snippet from the last ':' to the last '*', inclusive.
        // Example: "Car A:555*" gives phone ":555*", snippet "Car A", phone_ "555". A snippet
        // without ':', or without '*' after it, has no phone.
        try {
            String snippet = marker.getSnippet();
            if (snippet == null) {
                snippet = "";
            }
            int colon = snippet.lastIndexOf(":");
            // A lastIndexOf("*") of -1, or a star before the last colon, gives an empty phone, so
            // "Car A:555" yields phone "" and the snippet stays whole.
            String phone = colon < 0 || snippet.lastIndexOf("*") < colon ? ""
                    : snippet.substring(colon, snippet.lastIndexOf("*") + 1);
            // replace removes every occurrence of the phone part, not only the trailing one.
            snippet = snippet.replace(phone, "");
            snippetUi = ((TextView) view.findViewById(R.id.snippet));
            if (snippet != null) {
                snippetUi.setText(snippet);
            } else {
                snippetUi.setText("");

            }
            // Strips every '*' and ':' from the phone part, leaving the number that is both
            // displayed and dialled.
            final String phone_ = phone.replace("*", "").replace(":", "");

            final Button txtPhone = ((Button) view.findViewById(R.id.txtPhone));
            // phone_ cannot be null here, so visibility depends only on whether the snippet had a
            // phone part.
            if (phone_ != null) {
                if (phone.length() > 0) {
                    txtPhone.setVisibility(View.VISIBLE);
                } else {
                    txtPhone.setVisibility(View.GONE);
                }
            } else {
                txtPhone.setVisibility(View.GONE);
            }
            try {
                // The shared button keeps its listener between markers, so the listener is
                // replaced only when the tag shows it was set up for another marker id. Before the
                // first tag is set, getTag returns null, toString throws, and the catch below
                // builds the same listener.
                if (!titleUi.getTag(R.id.title).toString()
                        .equalsIgnoreCase(marker.getId())) {
                    OnInfoWindowElemTouchListener btnMsgElemTouchListener = new OnInfoWindowElemTouchListener(
                            titleUi, view.getResources().getDrawable(
                            R.drawable.icon_send_message), view
                            .getResources().getDrawable(
                                    R.drawable.icon_send_message)) {
                        @Override
                        protected void onClickConfirmed(View v, Marker marker) {
                            // Re-shows the open window so the map takes a fresh snapshot after the
                            // press.
                            getInfoContents(marker);
                            // A press on the destination marker stores its position in the static
                            // SELECTED_LOCATION.
                            if (marker.equals(fragmentCarMap.destMarker)) {
                                FragmentCarMap.SELECTED_LOCATION = marker
                                        .getPosition();
                            }
                            if (utils.getBooleanValue("is_user")) {
                                // The id is the text after the last comma of the title: "Car A,42"
                                // gives "42", and a title with no comma gives the whole title.
                                String[] strs = marker.getTitle().split(",");
                                String id_ = strs[strs.length - 1];
                                String status = view.getContext().getString(R.string.status_str) + view.getContext().getString(R.string.busy_status);
                                // The pop-up opens only when there is a snippet (the destination has none)
                                // that does not contain the status text followed by the busy text.
                                if (marker.getSnippet() != null && !marker.getSnippet().toString()
                                        .contains(status)) {
                                    fragmentCarMap.showPopUp("" + id_, false);
                                }
                            }
                        }
                    };
                    btnMsgElemTouchListener.setMarker(marker);

                    titleUi.setOnTouchListener(btnMsgElemTouchListener);
                    titleUi.setTag(R.id.title, marker.getId());
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Same listener as in the try block, reached when the tag check throws, as on the
                // first display before the title tag is set.
                OnInfoWindowElemTouchListener btnMsgElemTouchListener = new OnInfoWindowElemTouchListener(
                        titleUi, view.getResources().getDrawable(
                        R.drawable.icon_send_message), view
                        .getResources().getDrawable(
                                R.drawable.icon_send_message)) {
                    @Override
                    protected void onClickConfirmed(View v, Marker marker) {
                        getInfoContents(marker);
                        if (marker.equals(fragmentCarMap.destMarker)) {
                            FragmentCarMap.SELECTED_LOCATION = marker
                                    .getPosition();
                        }
                        if (utils.getBooleanValue("is_user")) {
                            String[] strs = marker.getTitle().split(",");
                            String id_ = strs[strs.length - 1];
                            String status = view.getContext().getString(R.string.status_str) + view.getContext().getString(R.string.busy_status);
                            if (marker.getSnippet() != null && !marker.getSnippet().toString()
                                    .contains(status)) {
                                fragmentCarMap.showPopUp("" + id_, false);
                            }
                        }
                    }
                };
                btnMsgElemTouchListener.setMarker(marker);

                titleUi.setOnTouchListener(btnMsgElemTouchListener);
                titleUi.setTag(R.id.title, marker.getId());
            }
            try {

                // Tag check as for the title button, keyed by R.id.txtPhone. A missing tag reads
                // "null", so the first display builds this listener too.
                if (!String.valueOf(txtPhone.getTag(R.id.txtPhone))
                        .equalsIgnoreCase(marker.getId())) {
                    // Dials phone_ through ACTION_CALL, then applies the same destination and
                    // pop-up rules as the title button, except that showPopUp gets true.
                    OnInfoWindowElemTouchListener btnCallElemTouchListener = new OnInfoWindowElemTouchListener(
                            txtPhone, view.getResources().getDrawable(
                            R.drawable.icon_phone_number_default), view
                            .getResources().getDrawable(
                                    R.drawable.icon_phone_number_pressed)) {
                        @Override
                        protected void onClickConfirmed(View v, Marker marker) {
                            // Calling the contact for which the current
                            // popup is opened
                            getInfoContents(marker);
                            // ACTION_CALL places the call directly rather than opening the dialer;
                            // it needs the CALL_PHONE permission, without which startActivity
                            // throws.
                            Intent intent = new Intent(Intent.ACTION_CALL,
                                    Uri.parse("tel:" + phone_));
                            view.getContext().startActivity(intent);
                            if (marker.equals(fragmentCarMap.destMarker)) {
                                FragmentCarMap.SELECTED_LOCATION = marker
                                        .getPosition();
                            }
                            if (utils.getBooleanValue("is_user")) {
                                String[] strs = marker.getTitle().split(",");
                                String id_ = strs[strs.length - 1];
                                String status = view.getContext().getString(R.string.status_str)+ view.getContext().getString(R.string.busy_status);
                                if (!marker.getSnippet().toString()
                                        .contains(status)) {
                                    fragmentCarMap.showPopUp("" + id_, true);
                                }
                            }
                        }
                    };
                    btnCallElemTouchListener.setMarker(marker);

                    txtPhone.setOnTouchListener(btnCallElemTouchListener);
                    txtPhone.setTag(R.id.txtPhone, marker.getId());
                }
            } catch (Exception e) {

                // Built only if the check above throws. It only dials, after removing '*' and '#'.
                // It does not set SELECTED_LOCATION or open the pop-up.
                OnInfoWindowElemTouchListener btnCallElemTouchListener = new OnInfoWindowElemTouchListener(
                        txtPhone, view.getResources().getDrawable(
                        R.drawable.icon_phone_number_default), view
                        .getResources().getDrawable(
                                R.drawable.icon_phone_number_pressed)) {
                    @Override
                    protected void onClickConfirmed(View v, Marker marker) {
                        getInfoContents(marker);
                        String phn = phone_.replace("*", "").replace("#", "");
                        Intent intent = new Intent(Intent.ACTION_CALL,
                                Uri.parse("tel:" + phn));
                        view.getContext().startActivity(intent);
                    }
                };
                btnCallElemTouchListener.setMarker(marker);

                txtPhone.setOnTouchListener(btnCallElemTouchListener);
                txtPhone.setTag(R.id.txtPhone, marker.getId());
            }

            // Runs after either listener branch; with no phone part the text is empty and the
            // button was already hidden above.
            txtPhone.setText("" + phone_);
        } catch (Exception e) {
        }

        // Hands the marker and the filled view to mapWrapperLayout on every draw, including
        // redraws triggered through getInfoContents.
        mapWrapperLayout.setMarkerWithInfoWindow(marker, view);
        return view;
    }

    @Override
    public View getInfoContents(Marker marker) {
        this.marker = marker;
        if (this.marker != null && this.marker.isInfoWindowShown()) {
            this.marker.hideInfoWindow();
            this.marker.showInfoWindow();
        }
        return null;
    }

    class ViewHolder {
        CustomNetworkImageView image;
        TextView snippetUi;
        Button txtPhone;
        Button btnTitle;
        TextView titleUi;
    }

    /**
     * Reads the popup view's context, so both constructors call it only after inflating that view.
     * ImageLoader is a process-wide singleton, and each new adapter configures it again here.
     */
    private void initImageLoader() {
        int memoryCacheSize;
        if (Build.VERSION.SDK_INT >= 5) {
            int memClass = ((ActivityManager) view.getContext().getSystemService(
                            Context.ACTIVITY_SERVICE)).getMemoryClass();
            // The memory class is in megabytes and divided as an integer: 64 gives 8 × 1024 × 1024
            // = 8388608 bytes, and the FIFO cache below gets 8388608 − 1000000 = 7388608.
            memoryCacheSize = (memClass / 8) * 1024 * 1024; // 1/8 of app memory
            // limit
        } else {
            memoryCacheSize = 2 * 1024 * 1024;
        }
        // Five loader threads run below normal priority. LIFO serves the most recently requested
        // image first, only one decoded size per URL is kept in memory, and disk cache files are
        // named by an MD5 hash of the URL.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                view.getContext())
                .threadPoolSize(5)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .memoryCacheSize(memoryCacheSize)
                .memoryCache(
                        new FIFOLimitedMemoryCache(memoryCacheSize - 1000000))
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .enableLogging().build();
        ImageLoader.getInstance().init(config);
    }
}
