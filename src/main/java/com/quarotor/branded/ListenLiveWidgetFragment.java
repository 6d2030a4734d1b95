/*
 * Shows a compact "listen now" bar whose button label, play/pause icon, title text and tap actions
 * follow whichever player the app last used. Each onResume reads the player type from
 * BrandedApplication and picks one of three setups: podcast, live stream, or a default used when
 * no player type is set. The default reads the first OnAir record from Realm. Button taps toggle
 * playback by sending play or stop intents to StreamService or PodcastService, and taps on the
 * whole bar deep-link to the live or podcasts section. The views are bound in onCreateView, so
 * every setup method depends on it having run first.
 */
package com.quarotor.branded;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.GenericPodcast;
import com.quarotor.branded.model.OnAir;
import com.quarotor.branded.service.PodcastService;
import com.quarotor.branded.service.StreamService;

import io.realm.Realm;

public class ListenLiveWidgetFragment extends Fragment {

    private View parentView;

    /**
     * The button and the whole bar get new click listeners on each setup, so a tap always does
     * what the latest resume chose.
     */
    private Button listenNowButton;
    private TextView onAirTextView;
    private RelativeLayout listenLiveWidgetView;

    public ListenLiveWidgetFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        parentView = inflater.inflate(R.layout.fragment_listen_live_widget, container, false);

        listenNowButton = parentView.findViewById(R.id.listenNowButton);

        onAirTextView = parentView.findViewById(R.id.onAirTextView);
        // Selecting the text view is what starts a marquee scroll when its layout uses marquee
        // ellipsizing, so long uppercased show titles can scroll.
        onAirTextView.setSelected(true);

        listenLiveWidgetView = parentView.findViewById(R.id.listenLiveWidgetView);

        return parentView;
    }

    /**
     * Nothing is saved, because the widget rebuilds all of its state from the application and
     * Realm in onResume.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, so coming back from a player screen shows the current playing
        // state and title.
        setupButtonState();
    }

    /*
     * Setup Button State
     */
    private void setupButtonState(){
        // A null player type means no player has been used yet. Any type other than PODCASTS is
        // treated as the live stream.
        if(BrandedApplication.getContext().getCurrentPlayer() != null){
            if(BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS){
                setupPodcastsButton();
            }else{
                setupListenLiveButton();
            }
        }else{
            setupDefaultButton();
        }


    }

    /*
     * Setup Default Button
     */
    private void setupDefaultButton(){
        // The OnAir record is read and used before realm.close(), because managed Realm objects
        // stop being valid once their instance is closed.
        Realm realm = Realm.getDefaultInstance();
        OnAir onAir = realm.where(OnAir.class).findFirst();

        // If there is no OnAir record, nothing is changed, and the button keeps whatever text and
        // listeners it already had.
        if(onAir != null && onAir.isValid()){
            listenNowButton.setText(getString(R.string.listen_now));

            setPlayImage();

            // The go-to-on-demand flag replaces the show name with a fixed on-demand message. The
            // same flag makes taps route to podcasts.
            if(onAir.isGoToOnDemand()){
                onAirTextView.setText(getString(R.string.on_air_show_radio_on_demand));
            }else{
                onAirTextView.setText(onAir.getName().toUpperCase());
            }

            // The button and the bar share one route, and goListenLiveOrPodcasts checks the OnAir
            // flag again when tapped rather than when set up.
            listenNowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goListenLiveOrPodcasts();
                }
            });

            listenLiveWidgetView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goListenLiveOrPodcasts();
                }
            });
        }

        realm.close();
    }

    /*
     * Setup Listen Live Button
     */
    private void setupListenLiveButton(){
        Realm realm = Realm.getDefaultInstance();

        OnAir onAir = realm.where(OnAir.class).findFirst();

        if(onAir != null && onAir.isValid()){
            // While on demand is active, the live player falls back to the default look. The
            // button then reads "listen now" and taps lead to podcasts. setupDefaultButton opens
            // its own Realm instance, and Realm counts these per thread, so the close below still
            // balances this one.
            if(onAir.isGoToOnDemand()){

                setupDefaultButton();

            }else{

                listenNowButton.setText(getString(R.string.now_playing));

                // The icon shows what a tap will do: a pause icon while playing, a play icon
                // otherwise.
                if(BrandedApplication.getContext().isPlaying()){
                    setPauseImage();
                }else{
                    setPlayImage();
                }

                onAirTextView.setText(onAir.getName().toUpperCase());

                // Here the button toggles the stream in place, while tapping the rest of the bar
                // opens the live section.
                listenNowButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        playPauseListenLive();
                    }
                });

                listenLiveWidgetView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        goListenLive();
                    }
                });

            }
        }

        realm.close();
    }

    /*
     * Setup Podcasts Button
     */
    private void setupPodcastsButton(){

        listenNowButton.setText(getString(R.string.now_playing));

        if(BrandedApplication.getContext().isPlaying()){
            setPauseImage();
        }else{
            setPlayImage();
        }

        // A show of "Morning" and a title of "Ep 5" give "MORNING: EP 5", and an empty show gives
        // just "EP 5". With no selected podcast, the text is left unchanged.
        GenericPodcast podcast = BrandedApplication.getContext().getSelectedPodcast();

        if(podcast != null){
            String titleText = "";
            if(!podcast.getShow().isEmpty())
                titleText = podcast.getShow() + ": " + podcast.getTitle();
            else
                titleText = podcast.getTitle();

            onAirTextView.setText(titleText.toUpperCase());
        }

        // The listeners are attached even without a selected podcast, and playPausePodcasts then
        // does nothing.
        listenNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playPausePodcasts();
            }
        });

        listenLiveWidgetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goPodcasts();
            }
        });

    }

    //Helpers

    private void setPlayImage(){
        // The resource is cast to BitmapDrawable, so it must be a bitmap. It is rescaled to 10 by
        // 12 dp converted to pixels, with filtering for smoother scaling.
        Drawable playImage = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(((BitmapDrawable)getResources().getDrawable(R.drawable.listen_live_player_play)).getBitmap(),
                Utility.pixelsFromDP(getActivity(), 10), Utility.pixelsFromDP(getActivity(), 12), true));
        // SRC_IN keeps the icon's alpha shape and replaces its colour with the link colour. Older
        // versions tint through a DrawableCompat wrapper instead. Either way, the icon sits at the
        // end of the button at its scaled size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            playImage.setColorFilter(getResources().getColor(R.color.link_color), PorterDuff.Mode.SRC_IN);
            listenNowButton.setCompoundDrawablesWithIntrinsicBounds(null, null, playImage, null);
        } else {
            Drawable wrapped = DrawableCompat.wrap(playImage);
            DrawableCompat.setTint(wrapped, getResources().getColor(R.color.link_color));
            listenNowButton.setCompoundDrawablesWithIntrinsicBounds(null, null, wrapped, null);
        }
        // This gives a 6 dp gap between the label and the icon.
        listenNowButton.setCompoundDrawablePadding(Utility.pixelsFromDP(getActivity(), 6));
    }

    /**
     * This matches setPlayImage, using the pause resource.
     */
    private void setPauseImage(){
        Drawable pauseImage = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(((BitmapDrawable)getResources().getDrawable(R.drawable.listen_live_player_pause)).getBitmap(),
                Utility.pixelsFromDP(getActivity(), 10), Utility.pixelsFromDP(getActivity(), 12), true));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            pauseImage.setColorFilter(getResources().getColor(R.color.link_color), PorterDuff.Mode.SRC_IN);
            listenNowButton.setCompoundDrawablesWithIntrinsicBounds(null, null, pauseImage, null);
        } else {
            Drawable wrapped = DrawableCompat.wrap(pauseImage);
            DrawableCompat.setTint(wrapped, getResources().getColor(R.color.link_color));
            listenNowButton.setCompoundDrawablesWithIntrinsicBounds(null, null, wrapped, null);
        }
        listenNowButton.setCompoundDrawablePadding(Utility.pixelsFromDP(getActivity(), 6));
    }

    /**
     * The OnAir record is read again at tap time. If there is no record, the tap does nothing.
     */
    private void goListenLiveOrPodcasts(){

        Realm realm = Realm.getDefaultInstance();
        OnAir onAir = realm.where(OnAir.class).findFirst();

        if(onAir != null && onAir.isValid()){
            if(onAir.isGoToOnDemand()){
                goPodcasts();
            }else{
                goListenLive();
            }
        }

        realm.close();
    }

    /**
     * The host activity must be a MainActivity, or this cast throws.
     */
    private void goListenLive(){
        // Go to the ListenLive section
        Utility.deepLink("app://listenlive", "", ((MainActivity)getActivity()), null);
    }

    private void goPodcasts(){
        // Go to the Podcasts section
        Utility.deepLink("app://podcasts", "", ((MainActivity)getActivity()), null);
    }

    /**
     * The decision uses isPlaying from before the intent is sent, and the icon is swapped straight
     * away without waiting for the service. The next resume brings it back in line with the real
     * state.
     */
    private void playPauseListenLive(){

        if(BrandedApplication.getContext().isPlaying()){
            stopStreamService();
            setPlayImage();
        }else{
            startStreamService();
            setPauseImage();
        }

    }

    private void playPausePodcasts(){

        // Both branches need a selected podcast. Each tracks the play or pause with "listen now
        // bar" as the source; without a podcast, the tap sends nothing and logs nothing.
        if(BrandedApplication.getContext().isPlaying()){

            GenericPodcast podcast = BrandedApplication.getContext().getSelectedPodcast();
            if(podcast != null){
                stopPodcastService();
                setPlayImage();
                Analytics.getInstance(getActivity()).trackFirebasePodcastEvent("pause", BrandedApplication.getContext().getSelectedPodcast(), null, getActivity());
                Analytics.getInstance(getActivity()).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "listen now bar", BrandedApplication.getContext().getSelectedPodcast(), getActivity());
            }

        }else{

            GenericPodcast podcast = BrandedApplication.getContext().getSelectedPodcast();
            if(podcast != null){
                startPodcastService();
                setPauseImage();
                Analytics.getInstance(getActivity()).trackFirebasePodcastEvent("play", BrandedApplication.getContext().getSelectedPodcast(), null, getActivity());
                Analytics.getInstance(getActivity()).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK, "listen now bar", BrandedApplication.getContext().getSelectedPodcast(), getActivity());
            }

        }

    }

    /**
     * From Android O onward, the service is started through startForegroundService, which requires
     * the service to call startForeground soon after it starts.
     */
    private void startStreamService(){
        Intent streamService = new Intent(getActivity(), StreamService.class);
        streamService.setAction("com.quarotor.kissfm931.ACTION_PLAYER_PLAY");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(getActivity(), streamService);
        } else {
            getActivity().startService(streamService);
        }
    }

    /**
     * Stop is sent as an action on a start intent rather than through stopService, so the service
     * handles stopping itself.
     */
    private void stopStreamService(){
        Intent streamService = new Intent(getActivity(), StreamService.class);
        streamService.setAction("com.quarotor.kissfm931.ACTION_PLAYER_STOP");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(getActivity(), streamService);
        } else {
            getActivity().startService(streamService);
        }
    }

    /**
     * These use the same play and stop action strings as the stream methods; only the target
     * service class differs.
     */
    private void startPodcastService(){
        Intent podcastService = new Intent(getActivity(), PodcastService.class);
        podcastService.setAction("com.quarotor.kissfm931.ACTION_PLAYER_PLAY");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(getActivity(), podcastService);
        } else {
            getActivity().startService(podcastService);
        }
    }

    private void stopPodcastService(){
        Intent podcastService = new Intent(getActivity(), PodcastService.class);
        podcastService.setAction("com.quarotor.kissfm931.ACTION_PLAYER_STOP");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(getActivity(), podcastService);
        } else {
            getActivity().startService(podcastService);
        }
    }
}
