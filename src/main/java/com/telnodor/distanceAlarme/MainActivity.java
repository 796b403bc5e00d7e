/*
 * Shows the user's track on a Google Map and lets them place a draggable house anchor, set an
 * alarm radius and alarm mode, and start or stop watching. A location service sends the
 * "MyLocationServiceNotification" broadcast, and the receiver registered in onResume passes it to
 * onTrackingUpdate. That method appends the newest position to the drawn track, or rebuilds every
 * overlay, and refreshes the statistics views from the shared TrackingController singleton. The
 * button, switch and drag listeners write tracker fields directly and then call redrawPolylines,
 * which clears the map and draws the track, house marker and circles again. The map arrives
 * asynchronously, so until onMapReady runs every map operation is skipped.
 */
package com.telnodor.distanceAlarme;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.tracking.Anchor;
import app.tracking.MapConfigurator;
import app.tracking.SettingsStore;
import app.tracking.TrackingController;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Holds view references and drawing state that live only as long as the activity. The tracking
 * data itself (history, anchor, radius, distances) lives in the TrackingController obtained in
 * onCreate, so it outlives this screen.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Stays null until startLocationService starts the service. It stops a second start, and it
     * tells stopApp whether there is a service to stop.
     */
    private Intent serviceIntent;
    /**
     * Built in the constructor, registered in onResume and unregistered in onPause, so tracking
     * updates reach this screen only while it is in the foreground.
     */
    private BroadcastReceiver receiver;
    /**
     * The listeners below write radius, anchor and alarmMode on this object directly, and every
     * map and statistics value is read back from it.
     */
    private TrackingController tracker;       // the tracker
    private SupportMapFragment mapFragment;         // the map fragment where the google maps lives
    private GoogleMap map;                 // a Map
    private TextView radiusText;
    private Button plus25Button;
    private Button plus50Button;
    private Button plus500Button;
    private Button minus500Button;
    private Button minus50Button;
    private Button minus25Button;
    private ConstraintLayout houseLayout;
    private ConstraintLayout adjustLayout;
    private ConstraintLayout watchLayout;
    private Button houseButton;
    private Button watchButton;
    private Button exitButton;
    /**
     * Clamp range in metres for the radius buttons, read from integer resources in onCreate.
     */
    private int minRadius;
    private int maxRadius;
    private LinearLayout waitingLayout;
    private FloatingActionButton floatingActionButton;
    private FloatingActionButton policyButton;
    private RadioGroup radioGroup;
    /**
     * Stays false until centerMap finishes without an exception. While it is false, each update
     * rebuilds the whole map instead of appending one point.
     */
    private boolean mapCentered = false;
    private ImageView thumbView;
    /**
     * Lets the first update that has a map make thumbView visible exactly once.
     */
    private boolean  firstUpdate = true;
    private Switch switch100km;
    /**
     * Mirrors switch100km and starts true. updateHouseMarker draws the 100 km circle only while
     * this is set.
     */
    private boolean show100km = true;
    private GenericGraph remotenessGraph;
    private GenericGraph distanceGraph;
    private GenericGraph speedGraph;
    private GenericGraph averageGraph;
    private GenericGraph durationGraph;
    /**
     * Last formatted values pushed to the graphs by updateStats.
     */
    private String remotenessText;
    private String distanceText;
    private String speedText;
    private String averageText;
    private String durationText;

    /**
     * Kept in step with polylineObjects: entry i of one is the options for entry i of the other.
     * onTrackingUpdate appends new points to the last entry of both, so neither list may be empty
     * once the map is drawn.
     */
    private List<PolylineOptions> polylines;        // List of polylines to draw the track
    private List<Polyline> polylineObjects;  // list of polyline objects on the map

    /**
     * Minutes derived from elapsedSeconds for the duration display in updateStats.
     */
    private int elapsedMinutes;
    /**
     * Holds the elapsed time in seconds, and after the average is computed it holds the average
     * speed in km/h instead.
     */
    private double elapsedSeconds;
    /**
     * Seconds that must pass before an average speed is shown, read from resources.
     */
    private int averageDelayOffset;

    // Draw the house marker and its circles when an anchor is set
    private void updateHouseMarker() {
        if (tracker.anchor.isSet()) {
            // marker on the anchor with the house icon
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(tracker.anchor.getLatLng());
            markerOptions.title(tracker.anchor.getLabel());
            markerOptions.draggable(true);
            // scale the house icon
            Resources r = getResources();
            // The icon keeps a 2:3 shape: with a 40 px dimension the bitmap is scaled to 40 x 60
            // px.
            float mapIconSize = r.getDimension(R.dimen.mapIconSize);                                // get the map icon size in pixels
            int bitmapIconWidth = (int)mapIconSize;
            int bitmapIconHeight = (int)(bitmapIconWidth*1.5f);
            Drawable myDrawableIcon = r.getDrawable(R.drawable.location_house);                     // decode image for the house icon
            Bitmap myIconBitmap= ((BitmapDrawable)myDrawableIcon).getBitmap();                // get the bitmap of the house icon
            Bitmap scaledIcon= Bitmap.createScaledBitmap(myIconBitmap, bitmapIconWidth, bitmapIconHeight, false);    // scaled icon
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(scaledIcon));              // set icon
            Marker marker = map.addMarker(markerOptions);
            // The tag ties the marker to the anchor object, so onMarkerDragEnd can recover and
            // move that same anchor.
            marker.setTag(tracker.anchor);

            // draw the circle around the house
            CircleOptions circleOptions = new CircleOptions();
            circleOptions.center(tracker.anchor.getLatLng());
            // The radius is tracker.radius in metres, the same value the adjust buttons change, so
            // the circle shows the alarm distance.
            circleOptions.radius(tracker.radius);
            circleOptions.strokeWidth(7);
            // An alpha of 60 out of 255 gives a light fill of the line color, while the stroke
            // uses the full color.
            circleOptions.fillColor(ColorUtils.setAlphaComponent(tracker.lineColor, 60));
            circleOptions.strokeColor(tracker.lineColor);
            map.addCircle(circleOptions);

            if (show100km) {
                circleOptions = new CircleOptions();
                circleOptions.center(tracker.anchor.getLatLng());
                // 100000 metres, a fixed 100 km ring drawn in black.
                circleOptions.radius(100000.0);
                circleOptions.strokeWidth(7);
                circleOptions.strokeColor(Color.BLACK);
                map.addCircle(circleOptions);
            }

        }
    }

    /**
     * The receiver only reacts to the action string that onResume adds to its filter. Other
     * intents are ignored.
     */
    public MainActivity() {
        receiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("MyLocationServiceNotification".equals(action)) {
                    onTrackingUpdate();
                }
            }
        };
    }

    /**
     * Does nothing when the GPS provider is on. Otherwise "yes" opens the system location settings
     * with request code 150, and "no" ends the whole app through stopApp.
     */
    private void checkGpsEnabled() {
        // Ask the user to enable the GPS provider when it is disabled
        LocationManager service = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!enabled) {
            new AlertDialog.Builder(this).setMessage(R.string.common_locationNotEnabled).setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(myIntent, 150);
                }
            }).setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    stopApp();
                }
            }).show();
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Checks again on return from the settings screen, so the prompt repeats until GPS is
        // enabled or the user declines.
        if (requestCode == 150) {               // back from asking the gps to be enabled
            checkGpsEnabled();
        }
    }

    /**
     * Returns early while the map is not ready, so callers can use it at any time. Otherwise it
     * rebuilds the track from tracker.history, adds it to the map, and then draws the house
     * overlays again.
     */
    private void redrawPolylines() {
        if (map == null) {
            return;
        }
        // clear the map
        map.clear();
        int mapLineWidth = 9;
        for(int i=0; i<polylines.size(); i++) {
            PolylineOptions l = polylines.get(0);
            l.getPoints().clear();
        }
        polylines.clear();
        polylineObjects.clear();
        // ADD THE FIRST ONE
        PolylineOptions myl = new PolylineOptions();
        myl.width(mapLineWidth);
        myl.color(Color.RED);
        polylines.add(myl);
        // Only every second history point is drawn: with 5 points, indices 0, 2 and 4 are used.
        int step = 2;
        // create polylines again from the history, one point out of two
        for(int n=0; n<tracker.history.size(); n+=step) {
            LatLng ll = new LatLng(tracker.history.get(n).latitude, tracker.history.get(n).longitude);
            if (tracker.history.size() == 0) {
                polylines.get(polylines.size()-1).getPoints().add(ll);
                polylineObjects.add(map.addPolyline(polylines.get(polylines.size()-1)));
                myl = new PolylineOptions();
                myl.width(mapLineWidth);
                myl.color(Color.RED);
                polylines.add(myl);
            }
            polylines.get(polylines.size()-1).getPoints().add(ll);
        }
        // Even with an empty history an empty polyline is added and recorded, so onTrackingUpdate
        // always finds a last map object.
        polylineObjects.add(map.addPolyline(polylines.get(polylines.size()-1)));
        updateHouseMarker();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        minRadius = getResources().getInteger(R.integer.minRadius);
        maxRadius = getResources().getInteger(R.integer.maxRadius);
        // Keeps the display awake while this activity is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Fetched before any listener is set up, because the radius text and every listener below
        // read this singleton.
        tracker = TrackingController.getInstance(this);
        // Called for its initialising side effect, and the returned instance is not kept.
        SettingsStore.getInstance(this);
        averageDelayOffset = getResources().getInteger(R.integer.averageDelayOffset);
        // compute the average only after averageDelayOffset seconds from the start of the track
        /*
         Actions on floating action to share an information
         */
        floatingActionButton = findViewById(R.id.floatingActionButton);
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View w) {
                // Sharing does nothing until the tracker has had at least one fix.
                if (tracker.hasPreviousFix) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    // add the text
                    String typeOfActivityShare = getResources().getString(R.string.shareText);
                    intent.putExtra(Intent.EXTRA_TEXT, typeOfActivityShare);

                    // add a subject
                    String subjectShare = getResources().getString(R.string.shareSubject);
                    intent.putExtra(android.content.Intent.EXTRA_SUBJECT,subjectShare);

                    // type of the content to be shared
                    intent.setType("text/plain");

                    // Show the Share dialog
                    String shareQuestion = getResources().getString(R.string.shareQuestion);
                    startActivity(Intent.createChooser(intent,shareQuestion));
                }
            }
        });

        /*
         Actions on floating action driven to policy intent
         */
        policyButton = findViewById(R.id.policyButton);
        policyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View w) {
                // Asks before leaving the app. "Yes" opens the policy page with an ACTION_VIEW
                // intent, and "no" only closes the dialog.
                new AlertDialog.Builder(MainActivity.this).setMessage(getApplicationContext().getResources().getString(R.string.wantToShowPolicyWatch)).setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://privacy-policy.example/"));
                        startActivity(intent);
                    }
                }).setNegativeButton(getApplicationContext().getResources().getString(R.string.common_no), null).create().show();
            }
        });

        /*
            Set radius text on radius button
         */
        radiusText = findViewById(R.id.radius);
        // The radius is in meters, shown with an "m" unit. The buttons below keep it within
        // minRadius..maxRadius.
        radiusText.setText(String.format("%s %d m", getResources().getString(R.string.adjustRadius), tracker.radius));

        /*
        All the backgrounds for layout
         */
        houseLayout = findViewById(R.id.houseLayout);
        adjustLayout = findViewById(R.id.adjustLayout);
        watchLayout = findViewById(R.id.watchLayout);

        /*
        Radius buttons in adjust section
         */
        minus500Button = findViewById(R.id.minus500);
        minus50Button = findViewById(R.id.minus50);
        minus25Button = findViewById(R.id.minus25);
        plus25Button = findViewById(R.id.plus25);
        plus50Button = findViewById(R.id.plus50);
        plus500Button = findViewById(R.id.plus500);
        /*
        The plus and minus operators to adjust the radius
         */
        View.OnClickListener radiusListener = new View.OnClickListener() {
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.minus25:
                        // Example with minRadius 50: a radius of 60 minus 25 would give 35, but 60
                        // < 75, so the radius becomes 50.
                        if (tracker.radius < minRadius+25) {
                            tracker.radius = minRadius;
                        }else {
                            tracker.radius -= 25;
                        }
                        break;
                    case R.id.minus50:
                        if (tracker.radius < minRadius+50) {
                            tracker.radius = minRadius;
                        }else {
                            tracker.radius -= 50;
                        }
                        break;
                    case R.id.minus500:
                        if (tracker.radius < minRadius+500) {
                            tracker.radius = minRadius;
                        }else {
                            tracker.radius -= 500;
                        }
                        break;
                    case R.id.plus25:
                        // Example with maxRadius 5000: 4990 + 25 = 5015 > 5000, so the radius
                        // becomes 5000.
                        if (tracker.radius+25 > maxRadius) {
                            tracker.radius = maxRadius;
                        }else {
                            tracker.radius += 25;
                        }
                        break;
                    case R.id.plus50:
                        if (tracker.radius+50 > maxRadius) {
                            tracker.radius = maxRadius;
                        } else {
                            tracker.radius += 50;
                        }
                        break;
                    case R.id.plus500:
                        if (tracker.radius+500 > maxRadius) {
                            tracker.radius = maxRadius;
                        }else {
                            tracker.radius += 500;
                        }
                        break;
                }
                radiusText.setText(String.format("%s %d m", getResources().getString(R.string.adjustRadius), tracker.radius));
                redrawPolylines();
            }
        };
        minus500Button.setOnClickListener(radiusListener);
        minus50Button.setOnClickListener(radiusListener);
        minus25Button.setOnClickListener(radiusListener);
        plus25Button.setOnClickListener(radiusListener);
        plus50Button.setOnClickListener(radiusListener);
        plus500Button.setOnClickListener(radiusListener);
        /*
            Available alarm choice to set behavior when watching
         */
        radioGroup = findViewById(R.id.radioGroup);
        // Sets the tracker's alarm behaviour as soon as a radio is checked. Ids not listed leave
        // it unchanged.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.noneRadio:
                        tracker.alarmMode = AlarmMode.NONE;
                        break;
                    case R.id.alarmRadio:
                        tracker.alarmMode = AlarmMode.ALARM;
                        break;
                    case R.id.vibRadio:
                        tracker.alarmMode = AlarmMode.VIBRATION;
                        break;
                }
            }
        });

        /*
         Action when the house button is set, this allows also to define a new house
         */
        houseButton = findViewById(R.id.houseButton);
        // Toggles the anchor. Adding enables watching and shows a hint to drag the icon, and
        // removing disables watching and resets the section colors.
        houseButton.setOnClickListener(
        new View.OnClickListener() {
            public void onClick(View v) {
                if (!tracker.anchor.isSet()) {
                    // The anchor is placed at the last known location, so lastKnownLocation must
                    // already be set when this runs. onTrackingUpdate is where this button gets
                    // enabled.
                    LatLng latLng = new LatLng(tracker.lastLocation.lastKnownLocation.getLatitude(), tracker.lastLocation.lastKnownLocation.getLongitude());
                    tracker.anchor.assign(1, "", latLng, true, 5, true);
                    // dropAnchor runs after assign so the tracker works from the new coordinates.
                    tracker.dropAnchor();
                    // watchButton is assigned later in onCreate, but clicks can only come after
                    // onCreate returns, so the field is set by then.
                    watchButton.setEnabled(true);
                    houseButton.setText(R.string.removeHouse);
                    houseLayout.setBackgroundColor(getResources().getColor(R.color.myGreen));
                    adjustLayout.setBackgroundColor(getResources().getColor(R.color.myOrange));
                    watchLayout.setBackgroundColor(getResources().getColor(R.color.myOrange));
                    watchButton.setTextColor(getResources().getColor(R.color.myRed));
                    Toast.makeText(MainActivity.this, R.string.moveIcon, Toast.LENGTH_LONG).show();
                } else {
                    tracker.clearAnchor();
                    watchButton.setEnabled(false);
                    houseButton.setText(R.string.addHouse);
                    houseLayout.setBackgroundColor(getResources().getColor(R.color.myOrange));
                    adjustLayout.setBackgroundColor(Color.WHITE);
                    watchLayout.setBackgroundColor(Color.WHITE);
                    watchButton.setTextColor(Color.BLACK);
                }
                // Redrawing makes the house marker and circles appear or disappear with the
                // anchor.
                redrawPolylines();
            }
        });
        /*
            Action when starting a session in start/stop mode
         */
        watchButton = findViewById(R.id.watchButton);
        watchButton.setOnClickListener(
        new View.OnClickListener() {
            public void onClick(View v) {
                // Starting needs no confirmation. While watching, the house button is disabled and
                // exit is hidden, so the anchor cannot change and the exit button cannot be used
                // until watching stops.
                if (!tracker.isTracking()) {
                    tracker.setTracking(true);
                    watchButton.setText(R.string.watchEnd);
                    adjustLayout.setBackgroundColor(getResources().getColor(R.color.myGreen));
                    watchLayout.setBackgroundColor(getResources().getColor(R.color.myGreen));
                    watchButton.setTextColor(Color.BLACK);
                    houseButton.setEnabled(false);
                    exitButton.setVisibility(View.GONE);
                    Toast.makeText(MainActivity.this, R.string.infoOnAlarm, Toast.LENGTH_LONG).show();
                } else {
                    // Stopping asks first. Only "yes" turns tracking off, redraws, restores the
                    // controls and colors, and plays the thumb animation.
                    new AlertDialog.Builder(MainActivity.this).setMessage(getApplicationContext().getResources().getString(R.string.wantToStopWatch)).setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                tracker.setTracking(false);
                                watchButton.setText(R.string.watchStart);
                                redrawPolylines();
                                houseButton.setEnabled(true);
                                adjustLayout.setBackgroundColor(getResources().getColor(R.color.myOrange));
                                watchLayout.setBackgroundColor(getResources().getColor(R.color.myOrange));
                                watchButton.setTextColor(getResources().getColor(R.color.myRed));
                                exitButton.setVisibility(View.VISIBLE);
                                playThumbAnimation();
                            }
                        }).setNegativeButton(getApplicationContext().getResources().getString(R.string.common_no), null).create().show();
                }
            }
        });

        exitButton = findViewById(R.id.exitButton);
        // Hidden at start, and shown again only after a watch has been stopped.
        exitButton.setVisibility(View.GONE);
        exitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                confirmExit();
            }
        });
        // --------------------------------------------------------------------
        // create all the views showing statistics on the session
        // -------------------------------------------------------------------------
        remotenessGraph = findViewById(R.id.remoteness);
        averageGraph = findViewById(R.id.average);
        speedGraph = findViewById(R.id.speed);
        distanceGraph = findViewById(R.id.distance);
        durationGraph = findViewById(R.id.duration);
        // Graphs
        remotenessGraph.setLabels(getResources().getString(R.string.remoteness) ,"10000", "m", "mmm", Color.BLACK, Color.BLACK);
        averageGraph.setLabels(getResources().getString(R.string.average), "999.1", "km/h", "km/h", Color.BLACK, Color.BLACK);
        speedGraph.setLabels(getResources().getString(R.string.speed), "999.1", "km/h", "km/h", Color.BLACK, Color.BLACK );
        distanceGraph.setLabels(getResources().getString(R.string.distance), "10000", "m", "mm", Color.BLACK, Color.BLACK);
        durationGraph.setLabels(getResources().getString(R.string.duration), "00h00", "h", "mm", Color.BLACK, Color.BLACK);
        /*
            Get the special layout for waiting map animation
         */
        waitingLayout = findViewById(R.id.waitingLayout);
        thumbView = findViewById(R.id.thumbView);
        /*
            100km switch button in the action area
         */
        switch100km = findViewById(R.id.switch100km);
        // Updates show100km and redraws so the 100 km circle is added or removed at once.
        switch100km.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                show100km = isChecked;
                redrawPolylines();
            }
        });

        // The receiver is registered only in onResume, after onCreate, so no update can reach
        // onTrackingUpdate before the polyline lists below exist.
        startLocationService();
        // Lists of the polylines and of their objects on the map
        polylines = new ArrayList<>();
        polylineObjects = new ArrayList<>();
        // Shows the starting values right away: "???" where no fix or anchor exists yet, "0" for
        // distance and "00:00" for duration.
        updateStats();

        /*
          Create the map view and add a callback to create the map when the map view is created.
         */
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.frgMapMap);
        // map stays null until this callback runs. onTrackingUpdate, onResume and redrawPolylines
        // check for null before touching it.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override public void onMapReady(GoogleMap googleMap) {
                // From here map is non-null, so onTrackingUpdate, onResume and the listeners start
                // drawing.
                map = googleMap;
                MapConfigurator.configureMap(map, MainActivity.this);
                // onMarkerDragEnd takes the dragged marker's position as the new anchor location. It
                // calls dropAnchor and redraws, because the circles must follow the moved house.
                map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                    @Override
                    public void onMarkerDragEnd(Marker marker) {
                        // Reads the anchor from the marker's tag, moves it to the drop position
                        // and re-anchors the tracker.
                        tracker.anchor = (Anchor) marker.getTag();
                        tracker.anchor.setLatLng(marker.getPosition());
                        tracker.dropAnchor();
                        // redraw map
                        redrawPolylines();
                    }

                    @Override
                    public void onMarkerDragStart(Marker marker) {
                    }

                    @Override
                    public void onMarkerDrag(Marker marker) {
                    }
                });
            }
        });

        // Both the unchecked and checked states map to black, so the radio buttons and the switch
        // thumb stay black either way.
        final int[][] states = new int[][] {
                new int[] { -android.R.attr.state_checked }, // unchecked
                new int[] { android.R.attr.state_checked },  // checked
        };
        int colorBlack = Color.BLACK;
        final int[] colors = new int[] {
                colorBlack,
                colorBlack
        };
        // setButtonTintList is only available from API 21, so older devices keep the default tint.
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP) {
            RadioButton button = findViewById(R.id.vibRadio);
            button.setButtonTintList(new ColorStateList(states, colors));
            button = findViewById(R.id.alarmRadio);
            button.setButtonTintList(new ColorStateList(states, colors));
            button = findViewById(R.id.noneRadio);
            button.setButtonTintList(new ColorStateList(states, colors));
            Drawable dr = switch100km.getThumbDrawable();
            DrawableCompat.setTintList(DrawableCompat.wrap(dr), new ColorStateList(states, colors));
        }
        // Runs last, after the whole UI is wired, so the "no" answer can stop an app that is
        // already set up.
        checkGpsEnabled();
    }
    /**
     * Centers the map on the current position once, or again when forced.
     */
    private void centerMap(boolean force) {
        // Runs once, after the first fix, unless forced. Further calls do nothing once mapCentered
        // is true.
        if (force || (!mapCentered && tracker.hasPreviousFix)) {
            try {
                // With no average speed the camera fits a one-point bounds with 100 px padding,
                // then animates to zoom level 14.
                if (tracker.averageSpeed == 0) {
                    // zoom on the current position
                    final LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    builder.include(new LatLng(tracker.lastLocation.lastKnownLocation.getLatitude(), tracker.lastLocation.lastKnownLocation.getLongitude()));
                    final LatLngBounds bounds = builder.build();
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
                    map.animateCamera(CameraUpdateFactory.zoomTo(14f));
                } else {
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(tracker.anchorPosition, tracker.averageSpeed));
                }


                // Reached only if the camera calls did not throw. Any exception leaves mapCentered
                // false, so the next update tries again.
                mapCentered = true;
            } catch (Exception ex) {
                // the positioning is tried again on further updates
            }
        }
    }

    /**
     * Fills the five graphs. Remoteness needs an anchor, and the other values need a fix. Without
     * them, placeholders are shown.
     */
    private void updateStats() {
        if (tracker.anchor.isSet()) {
            // The distance from the last location to the anchor in metres, rounded to a whole
            // number with a dot-decimal locale.
            remotenessText = String.format(Locale.US,"%1.0f", tracker.lastLocation.lastKnownLocation.distanceTo(tracker.anchorLocation));
        }
        else {
            remotenessText = "???";
        }
        remotenessGraph.setText(remotenessText);

        if (tracker.hasPreviousFix) {
            // getSpeed is in m/s and ×3.6 converts it to km/h: 5 m/s gives "18.0".
            speedText = String.format(Locale.US,"%1.1f", (3.6 * tracker.lastLocation.lastKnownLocation.getSpeed()));
            distanceText = String.format(Locale.US, "%1.0f", tracker.totalDistance);
            elapsedSeconds = (tracker.getElapsedMillis()/1000.0f);
            // The cast applies to elapsedSeconds before the division. For example, 3725.4 s
            // becomes 3725, then 62 minutes.
            elapsedMinutes = (int) (elapsedSeconds) / 60;
            // Hours and minutes: 62 minutes gives "01:02".
            durationText = String.format("%02d:%02d", elapsedMinutes / 60, elapsedMinutes % 60);

            if (elapsedSeconds >= averageDelayOffset) {
                // Average speed in km/h: 1000 m over 400 s is 2.5 m/s, giving 9.0. The same field
                // then holds this value rather than the time.
                elapsedSeconds = (tracker.totalDistance / elapsedSeconds) * 3.6;
                averageText = String.format(Locale.US,"%1.1f", elapsedSeconds);
            } else {
                averageText = "???";
            }
        } else {
            speedText = "???";
            distanceText = "0";
            averageText = "???";
            durationText = "00:00";
        }

        speedGraph.setText(speedText);
        distanceGraph.setText(distanceText);
        averageGraph.setText(averageText);
        durationGraph.setText(durationText);
    }

    /**
     * Scales the thumb up from nothing while turning it, then fades it out and hides it. Rotation
     * lasts 1.5 s, and the fade starts at 1.5 s and lasts 3 s, so the whole effect takes 4.5 s.
     */
    private void playThumbAnimation() {
        thumbView.setVisibility(View.VISIBLE);
        thumbView.bringToFront();
        ScaleAnimation scaleAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f);
        final int rotationDuration = 1500;
        scaleAnimation.setDuration(rotationDuration);
        // Turns 360 degrees, or 540 when the tracker is paused, so it then ends upside down. The
        // pivot is the view's center in pixels, using integer halves of its size.
        RotateAnimation rotateAnimation = new RotateAnimation(0.0f, 360 + (tracker.paused?180:0), thumbView.getWidth() / 2, thumbView.getHeight() / 2);
        rotateAnimation.setDuration(rotationDuration);
        rotateAnimation.setFillAfter(true);
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        final int disappearDuration = 3000;
        alphaAnimation.setDuration(disappearDuration);
        alphaAnimation.setStartOffset(rotationDuration);
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(rotateAnimation);
        animationSet.addAnimation(alphaAnimation);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // Hiding at the end, rather than relying on the fade, keeps the view from catching
                // touches or staying drawn after the animation.
                thumbView.setVisibility(View.GONE);
            };
            @Override
            public void onAnimationRepeat(Animation arg0) {
            }
        });
        thumbView.startAnimation(animationSet);
    }

    /**
     * Called by the receiver for each location broadcast. The map part runs only once the map is
     * ready, while the share-button reveal below runs even without it.
     */
    public void onTrackingUpdate() {
        if (map != null) {
            // A full rebuild runs on every update until the map is centred, and again whenever the
            // tracker sets alarmFired. Otherwise only the newest point is appended below.
            if (!mapCentered || tracker.alarmFired)
                redrawPolylines();
            // The first centering also unlocks the house button and removes the waiting overlay.
            // Later updates skip this because mapCentered is true.
            if (!mapCentered) {
                centerMap(false);
                houseButton.setEnabled(true);
                houseLayout.setBackgroundColor(getResources().getColor(R.color.myOrange));
                waitingLayout.setVisibility(View.GONE);
            }
            if (firstUpdate) {
                thumbView.setVisibility(View.VISIBLE);
                firstUpdate = false;
            }
            // The statistics refresh on every update with a map, before the new point is drawn.
            updateStats();
            // add this new position to the polylines
            polylines.get(polylines.size() - 1).getPoints().add(new LatLng(tracker.lastLocation.lastKnownLocation.getLatitude(), tracker.lastLocation.lastKnownLocation.getLongitude()));
            // get the polyline line in the map and update its points
            polylineObjects.get(polylineObjects.size() - 1).setPoints(polylines.get(polylines.size() - 1).getPoints());
        }
        // ---------------------------------- when receiving the first notification ----------------------------
        if (tracker.hasPreviousFix && !tracker.listening) {
            floatingActionButton.setVisibility(View.VISIBLE);
            tracker.listening = true;
            Point size = new Point();
            getWindowManager().getDefaultDisplay().getSize(size);
            TranslateAnimation animation = new TranslateAnimation(size.x, 0, 0, 0);
            animation.setDuration(750);
            animation.setFillAfter(true);
            floatingActionButton.startAnimation(animation);
        }
    }

    /**
     * Starts the service if at least one of fine or coarse location is granted, and serviceIntent
     * keeps it from starting twice. Android O and later need startForegroundService.
     */
    public void startLocationService() {
        if (!(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED 
            && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            if (serviceIntent == null) {
                serviceIntent = new Intent(this, MyLocationService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(serviceIntent);
                } else {
                    startService(serviceIntent);
                }
            }
        } else {
            // Without either permission, a dialog that cannot be cancelled explains the need, then
            // requests fine location with code 100. onRequestPermissionsResult handles the answer.
            new AlertDialog.Builder(this)
                    .setMessage(String.format("%s %s", getApplicationContext().getResources().getString(R.string.app_name),getApplicationContext().getResources().getString(R.string.requestLocationPermission)))
                    .setCancelable(false)
                    .setPositiveButton(getApplicationContext().getResources().getString(R.string.common_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 100);
                        }
                    })
                    .create()
                    .show();

        }
    }
    /**
     * Stops the service if this activity started it. It then finishes every activity in the task
     * on API 16 and later, and System.exit ends the process whatever the version.
     */
    public void stopApp() {
        if (serviceIntent != null) {
            stopService(serviceIntent);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            finishAffinity();
        }
        System.exit(0);
    }

    /**
     * Quitting always needs confirmation. "Yes" runs the normal back handling and then stopApp,
     * and "no" only closes the dialog.
     */
    private void confirmExit() {
        new AlertDialog.Builder(this).setMessage(getApplicationContext().getResources().getString(R.string.wantToQuit)).setPositiveButton(getApplicationContext().getResources().getString(R.string.common_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                MainActivity.super.onBackPressed();
                stopApp();
            }
        }).setNegativeButton(getApplicationContext().getResources().getString(R.string.common_no), null).create().show();
    }

    @Override
    public void onBackPressed() {
        // Back never leaves directly: it goes through the same confirmation as the exit button.
        confirmExit();
    }
    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("MyLocationServiceNotification");
        // Paired with the unregister in onPause, so the receiver is registered only while the
        // activity is resumed.
        registerReceiver(receiver, filter);
        // Tracking may have gone on while paused, so the track is rebuilt from history when the
        // map exists.
        if (map!=null)
            redrawPolylines();      // redraw the polylines without reloading all the map
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A grant of the first permission starts the service. A denial, or an empty result when
        // the request was cancelled, ends the app.
        if (requestCode==100 || requestCode==200) {   // request location
            if (grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startLocationService();
            }else
                stopApp();
        }
    }

}
