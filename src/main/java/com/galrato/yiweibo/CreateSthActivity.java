/*
 * Lets the user compose a short post with text, @-mention suggestions, topics, emotion codes, an
 * optional picture and an optional location, then queues it for sending. onCreate builds the views
 * and listeners and reads any shared or screenshot content from the launching intent.
 * AutoCompleteTextWatcher tracks the '@' that started a mention and asks
 * AtUsersSuggestionsController for nicknames, which refill mList and the dropdown adapter; every
 * edit also recomputes the remaining word count. Location fixes from both providers go through
 * getGeosFromLocation, and only the address for the latest mode is shown. sendAction writes the
 * post to ContentToSendDataStore and starts SendService with the stored row id.
 */
package com.galrato.yiweibo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Layout;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galrato.yiweibo.controller.AtUsersSuggestionsController;
import com.galrato.yiweibo.controller.GeoToAddressController;
import com.galrato.yiweibo.controller.GeoToAddressController.GeoToAddressRequestListener;
import com.galrato.yiweibo.controller.GeoToAddressController.LocationMode;
import com.galrato.yiweibo.controller.GpsToOffsetController;
import com.galrato.yiweibo.controller.GpsToOffsetController.GpsToOffsetRequestListener;
import com.galrato.yiweibo.datastructure.AtUserSuggestionResult;
import com.galrato.yiweibo.datastructure.Geo;
import com.galrato.yiweibo.store.ContentToSendDataStore;
import com.galrato.yiweibo.store.PreferenceStore;
import com.galrato.yiweibo.util.DiskCache;
import com.galrato.yiweibo.util.EmotionUtils;
import com.galrato.yiweibo.util.ImageUtils;
import com.galrato.yiweibo.util.MyTextUtils;
import com.galrato.yiweibo.util.Utils;
import com.weibo.sdk.android.Oauth2AccessToken;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CreateSthActivity extends BaseActivity{
	/**
	 * Length budget in full-width units; full-width characters cost one unit each and other
	 * characters half a unit, rounded up.
	 */
	private static final int FULL_WORD_COUNT = 140;
	/**
	 * Request codes that tell onActivityResult whether the picture came from the camera or the
	 * gallery.
	 */
	private static final int CAMERA_RESULT = 0;
	private static final int PIC_RESULT = 1;
	private AlertDialog mLoadingDialog = null;
	private AutoCompleteTextViewAdapter mAdapter = new AutoCompleteTextViewAdapter();
	private DropdownItemClickListener mItemClickListener = new DropdownItemClickListener();
	/**
	 * Index of the '@' that started the mention being typed, or -1 when none; the dropdown
	 * threshold is 1 while it is set and 1000 otherwise, which keeps the dropdown closed.
	 */
	private int mAtCharPosition = -1;
	/**
	 * Nicknames from the latest suggestion response; each response replaces the whole list, and
	 * both the adapter and its filter read this field.
	 */
	private List<String> mList = new ArrayList<String>();
	private Location mCurrentLocation;
	/**
	 * Mode of the latest fix passed to getGeosFromLocation; address responses for any other mode
	 * are dropped.
	 */
	private GeoToAddressController.LocationMode mLocationModeInFetching = null;
	/**
	 * Set while convertResultToString's replacement is applied, so beforeTextChanged keeps
	 * mAtCharPosition for that one edit instead of ending mention mode.
	 */
	private boolean mIsTextChangedByMentionSuggestionSelected = false;
	/**
	 * True only while mEmotionGridView is attached to the WindowManager; hideEmotionGridView and
	 * onDestroy depend on it so they only remove a view that was added.
	 */
	private boolean mIsEmotionGridViewShowing = false;
	private GridView mEmotionGridView;

	private final GeoToAddressController.GeoToAddressRequestListener mGeoToAddressRequestListener = new GeoToAddressRequestListener() {

		@Override
		public void onComplete(List<Geo> geo, LocationMode lm) {
			
			// Compares against the mode of the latest fetch, so a slow network-mode reply cannot
			// overwrite an address found from a later GPS fix; the first Geo is shown as "city,
			// district, name".
			if (lm == mLocationModeInFetching) {
				if (geo != null && geo.size() > 0) {
					Geo ownGeo = geo.get(0);
					mLocationView.setText(ownGeo.mCityName + ", "
							+ ownGeo.mDistrictName + ", " + ownGeo.mName);
				}
			}
		
		}

	};

	private final LocationListener mNetworkLocationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			
			// Unregisters after the first fix, so each provider delivers at most one location per
			// request.
			if (mLocationManager != null)
				mLocationManager.removeUpdates(this);
			// Once a GPS fix has been handled, mLocationModeInFetching is GPS and later network
			// fixes are ignored.
			if (LocationMode.GPS != mLocationModeInFetching) {
				getGeosFromLocation(location, LocationMode.NETWORK);
			}
		
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	private final LocationListener mGpsLocationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			
			if (mLocationManager != null)
				mLocationManager.removeUpdates(this);
			// GPS fixes are always used, replacing any network-based result.
			getGeosFromLocation(location, LocationMode.GPS);
		
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

	};

	private LocationManager mLocationManager;
	private TextView mWordCountView;
	private TextView mLocationView;
	private final View.OnClickListener mWordCountBtnOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					// Clearing the text runs the text watcher, which resets the counter to the
					// full budget.
					if (Dialog.BUTTON_POSITIVE == which) {
						mAutoCompleteTextView.setText("");
					}
				}

			};
			// Asks for confirmation only when there is text; with empty text the tap does nothing.
			if (mAutoCompleteTextView.getText().toString().length() > 0) {
				AlertDialog dialog = new AlertDialog.Builder(CreateSthActivity.this)
						.setTitle(R.string.clear_all_content_title).setPositiveButton(
								R.string.positive_button_text, dialogOnClickListener)
						.setNegativeButton(R.string.negative_button_text, dialogOnClickListener).create();
				dialog.show();
			}
		
		}
	};

	private final View.OnClickListener mTakePhotoBtnOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			// Two-choice dialog: camera capture or gallery pick; each choice dismisses the dialog
			// after launching.
			final AlertDialog dialog = new AlertDialog.Builder(CreateSthActivity.this)
					.setTitle(R.string.picture_string).create();
			View alertDialogView = View.inflate(CreateSthActivity.this,
					R.layout.take_photo_to_create_tweet, null);
			alertDialogView.findViewById(R.id.take_picture)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							
							// Inserts an empty MediaStore row to get a URI for the camera to write
							// into; if the insert returns null no camera starts, but the dialog is
							// still dismissed.
							mImageFileUri = CreateSthActivity.this.getContentResolver()
									.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
							if (mImageFileUri != null) {
								Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageFileUri);
								startActivityForResult(intent, CAMERA_RESULT);
							}
							dialog.dismiss();
						
						}
					});
			alertDialogView.findViewById(R.id.pick_picture)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							
							Intent choosePictureIntent = new Intent(Intent.ACTION_PICK,
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							startActivityForResult(choosePictureIntent, PIC_RESULT);
							dialog.dismiss();
						
						}
					});
			dialog.setView(alertDialogView);

			dialog.show();
		
		}
	};

	protected AutoCompleteTextView mAutoCompleteTextView;
	protected View mSendBtn;
	/**
	 * Fallback coordinates for sendAction, used when no fix is shown; protected so subclasses can
	 * preset them.
	 */
	protected String mLat;
	protected String mLng;
	/**
	 * Path of the attached picture; a null or empty value means the post has no picture.
	 */
	protected String mPicPath;
	private Uri mImageFileUri;
	private Bitmap mImageBitmap = null;
	private ImageView mThumbnailView;
	private View mThumbnailContainer;
	
	private final AtUsersSuggestionsController.AtUserSuggestionsRequestListener mAtUsersSuggestionsListener = new AtUsersSuggestionsController.AtUserSuggestionsRequestListener() {

		@Override
		public void onComplete(List<AtUserSuggestionResult> results) {
			
			// Replaced with a new list rather than cleared, and the adapter is then told to redraw
			// from it.
			mList = new ArrayList<String>();
			for (AtUserSuggestionResult aur : results) {
				mList.add(aur.mNickname);
			}
			mAdapter.notifyDataSetChanged();
		
		}

		@Override
		public void onError(int errorCode, String errorMsg) {
			
			Toast.makeText(CreateSthActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
		
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Resizes the window when the soft keyboard opens instead of panning it.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		View rootView = View.inflate(getBaseContext(), R.layout.create_sth_layout, null);
		pushView(rootView);
		// edittext part
		mAutoCompleteTextView = (AutoCompleteTextView) rootView.findViewById(R.id.edittext_id);

		mAutoCompleteTextView.setAdapter(mAdapter);
		mAutoCompleteTextView.addTextChangedListener(new AutoCompleteTextWatcher());
		mAutoCompleteTextView.setOnItemClickListener(mItemClickListener);
		// Adds ten percent extra line spacing.
		mAutoCompleteTextView.setLineSpacing(0.0f, 1.1f);
		mAutoCompleteTextView.setTypeface(YiweiboApp.getGlobalTypeface());

		mThumbnailView = (ImageView) rootView.findViewById(R.id.create_sth_layout_thumbnail_id);
		mThumbnailContainer = rootView.findViewById(R.id.create_sth_container);
		
		rootView.findViewById(R.id.create_sth_layout_thumbnail_del)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						
						// Dropping the path is what removes the picture from the post; the
						// container is only hidden.
						mPicPath = null;
						mThumbnailContainer.setVisibility(View.GONE);
					
					}
				});

		View editTextWrapper = rootView.findViewById(R.id.edittext_wrapper_id);
		editTextWrapper.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			    // Tapping around the text swaps the emotion grid back for the keyboard.
			    if (mIsEmotionGridViewShowing) {
			        hideEmotionGridView();
			    }
			    InputMethodManager imm = (InputMethodManager) 
			            getSystemService(INPUT_METHOD_SERVICE);
			    imm.showSoftInput(mAutoCompleteTextView, InputMethodManager.SHOW_IMPLICIT);
			}

		});

		// word count part
		mWordCountView = (TextView) rootView.findViewById(R.id.word_count_button);
		mWordCountView.setText(String.valueOf(FULL_WORD_COUNT));
		mWordCountView.setOnClickListener(mWordCountBtnOnClickListener);

		mLocationView = (TextView) rootView.findViewById(R.id.location_info_view);
		
		setTitle(getViewTitle());
		mSendBtn = rootView.findViewById(R.id.send_btn);
		mSendBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendAction();
			}
		});
		
		// Shows the location label and starts both providers; tapping the label hides it again,
		// and sendAction attaches the current fix only while the label is visible.
		View locationBtn = findViewById(R.id.add_location_btn);
		locationBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			    
				mLocationView.setVisibility(View.VISIBLE);
				mLocationView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						
						mLocationView.setVisibility(View.GONE);
					
					}
					
				});
				addLocationInfo();
			
			}
		});
		
		View takePhotoBtn = findViewById(R.id.take_photo_btn);
		takePhotoBtn.setOnClickListener(mTakePhotoBtnOnClickListener);
		
		View mentionBtn = findViewById(R.id.mention_btn);
		mentionBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			    
				// The inserted '@' reaches onTextChanged as a single new character, so it starts
				// mention mode just as typing one would.
				mAutoCompleteTextView.getText().insert( 
				        mAutoCompleteTextView.getSelectionEnd(), "@");

			}


		});
		
		View topicBtn = findViewById(R.id.add_topic_btn);
		topicBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			    
				// Inserts "##" and puts the cursor between the two marks, e.g. at the end of "hi"
				// the text becomes "hi##" and the cursor moves from 4 to 3.
				mAutoCompleteTextView.getText().insert(mAutoCompleteTextView.getSelectionEnd(), "##");
				mAutoCompleteTextView.setSelection( 
				        mAutoCompleteTextView.getSelectionEnd() - 1);			
			}

		});
		
		View emotionBtn = findViewById(R.id.emotion_btn);
		emotionBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			    
				if (mIsEmotionGridViewShowing) {
				    hideEmotionGridView();
				} else {
				    showEmotionGridView();
				}
			}

		});
		
		Intent fromIntent = getIntent();
		String action = fromIntent.getAction();
        String type = fromIntent.getType();
        
    	// A screenshot path passed by the caller preselects a picture; a shared image below
    	// replaces it.
    	mPicPath = fromIntent.getStringExtra("com.galrato.yiweibo.CreateTweet.ScreenshotPath");
    	
        if (Intent.ACTION_SEND.equals(action)) {
            if (type.startsWith("text/")){ 
				handleSendText(fromIntent);
            } else if (type.startsWith("image/")){
                handleSendImage(fromIntent);
            }
        }
        
        // Runs after every source of mPicPath has been read; the emotion grid is built here but
        // attached only on demand.
        initImagePreview();
        
        initEmotionGridView();
	}
	
	/**
	 * Loads the picture from its disk path and hides the photo button only when that load
	 * succeeds, so at most one picture is attached.
	 */
	protected void initImagePreview(){
	    if (!TextUtils.isEmpty(mPicPath)){
	        View takePhotoBtn = findViewById(R.id.take_photo_btn);
	        Bitmap screenshot = DiskCache.getImageFromDiskFile(mPicPath);
            if (screenshot != null) {
                takePhotoBtn.setVisibility(View.GONE);
                addImagePreview(screenshot);
            }
	    }
	}
	
	private void handleSendText(Intent intent){
	    	
    	String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
    	if (!TextUtils.isEmpty(sharedText)) {
            mAutoCompleteTextView.setText(sharedText);
        }
    }
    
    /**
     * Only resolves the shared content URI to a file path; the preview is loaded later by
     * initImagePreview.
     */
    private void handleSendImage(Intent intent) {
        Uri imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
        mPicPath = ImageUtils.getPicPathFromUri(imageUri, this);
    }
    
	public String getViewTitle() {
		
		return getString(R.string.create_new_weibo_string);
	
	}

	@Override
	protected void onDestroy() {
		
		// Both listeners are removed so no location callback reaches a destroyed activity.
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(mGpsLocationListener);
			mLocationManager.removeUpdates(mNetworkLocationListener);
		}
		// The grid was added straight to the WindowManager rather than to the layout, so it has to
		// be removed here before the activity's window goes.
		if (mIsEmotionGridViewShowing) {
		    WindowManager wm = (WindowManager) getBaseContext()
		        .getSystemService(Context.WINDOW_SERVICE);
		    wm.removeView(mEmotionGridView);
		    mIsEmotionGridViewShowing = false;
		}
        super.onDestroy();
	
	}

	/**
	 * Reverses showEmotionGridView: removes the overlay window, restores the activity window to
	 * the full screen height, brings back the keyboard and switches the icon back to emoji.
	 */
	private void hideEmotionGridView() {
	    DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
	    WindowManager wm = (WindowManager) getBaseContext()
	        .getSystemService(Context.WINDOW_SERVICE);
	    wm.removeView(mEmotionGridView);
	    mIsEmotionGridViewShowing = false;
	    WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
	    layoutParams.height = dm.heightPixels;
        getWindow().setAttributes(layoutParams);
	    
	    // show the soft keyboard again after a 100 millisecond delay
	    mAutoCompleteTextView.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) 
                        getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(mAutoCompleteTextView, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 100);
	    ((ImageView)findViewById(R.id.emotion_btn)).setImageResource(R.drawable.ico_create_emoji);
	}
	
	/**
	 * Hides the keyboard and adds the grid as an attached window over the bottom third of the
	 * screen, then shrinks the activity window to the top two thirds; on a 1920-pixel-high screen
	 * the grid is 640 high at y 1280 and the activity is 1280 high. FLAG_NOT_TOUCH_MODAL lets
	 * touches outside the grid reach the activity.
	 */
	private void showEmotionGridView() {
	    DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mAutoCompleteTextView.getWindowToken(), 
                InputMethodManager.HIDE_IMPLICIT_ONLY); 
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        lp.height = dm.heightPixels / 3;
        lp.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        lp.y = dm.heightPixels * 2 / 3;
        wm.addView(mEmotionGridView, lp);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.height = dm.heightPixels * 2 / 3;
        layoutParams.gravity = Gravity.TOP;
        getWindow().setAttributes(layoutParams);
	    mIsEmotionGridViewShowing = true;
	    ((ImageView)findViewById(R.id.emotion_btn)).setImageResource(R.drawable.ico_create_keyboard);
	}
	
	/**
	 * Splits the emotion map into two lists filled in the same iteration, so index i of each
	 * refers to the same entry; a tap inserts "[key]" at the cursor.
	 */
	private void initEmotionGridView() {
	    final List<String> emotionTextList = new ArrayList<String>();
        final List<Drawable> emotionDrawableList = new ArrayList<Drawable>();
	    for (Map.Entry<String, Drawable> entry : 
                EmotionUtils.getNormalEmotionMap().entrySet()) {
            emotionTextList.add(entry.getKey());
            emotionDrawableList.add(entry.getValue());
	    }
        final int gridViewPadding = getResources().getDimensionPixelSize(R.dimen.padding);
        mEmotionGridView = new GridView(this);
        mEmotionGridView.setPadding(gridViewPadding, gridViewPadding, 
                gridViewPadding, gridViewPadding);
        mEmotionGridView.setNumColumns(6);
        mEmotionGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        mEmotionGridView.setBackgroundResource(R.color.emotion_gridview_bg_color);
        mEmotionGridView.setAdapter(new BaseAdapter() {

            @Override
            public int getCount() {
                return emotionTextList.size();
            }

            @Override
            public Object getItem(int position) {
                // No item object is needed because the click listener looks up the key by
                // position.
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = new ImageView(CreateSthActivity.this);
                    convertView.setLayoutParams(new AbsListView.LayoutParams(
                            AbsListView.LayoutParams.FILL_PARENT, 
                            AbsListView.LayoutParams.FILL_PARENT));
                    // Vertical padding only, so icons keep the column width set by
                    // STRETCH_COLUMN_WIDTH across six columns.
                    convertView.setPadding(0, gridViewPadding, 0, gridViewPadding);
                }
                ((ImageView)convertView).setImageDrawable(emotionDrawableList.get(position));
                return convertView;
            }
            
        });
        mEmotionGridView.setOnItemClickListener(
                new android.widget.AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                mAutoCompleteTextView.getText().insert( 
                        mAutoCompleteTextView.getSelectionEnd(), "[" + emotionTextList.get(position) + "]");
            }
            
        });
	}
	
	protected void sendAction() {
		
	    Toast.makeText(getApplicationContext(), R.string.sending_string, Toast.LENGTH_SHORT).show();
	    ContentToSendDataStore datastore = ContentToSendDataStore.getInstance();
		String lat = mLat;
		String lng = mLng;
		// The live fix is used only while the location label is visible; otherwise the preset mLat
		// and mLng are sent, which may be null.
		if (mCurrentLocation != null && mLocationView.getVisibility() == View.VISIBLE) {
			lat = String.valueOf(mCurrentLocation.getLatitude());
			lng = String.valueOf(mCurrentLocation.getLongitude());
		}
		// The post is stored first and only its row id goes to SendService, so sending continues
		// after finish closes this screen.
		long rowId = datastore.addTweet(mAutoCompleteTextView.getText().toString(), lat, lng, mPicPath);

		Intent intent = new Intent(this, SendService.class);
		intent.putExtra("action_type", 0);
		intent.putExtra("_id", rowId);
		startService(intent);
		finish();
	
	}
	
	/**
	 * Zero minimum time and distance ask for the first fix as soon as possible; each listener
	 * unregisters itself after it.
	 */
	private void addLocationInfo() {
	    
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, mGpsLocationListener);
		mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0F, mNetworkLocationListener);
	
	}
	
	private void getGeosFromLocation(Location location, LocationMode lm) {
		
		// Fix and mode are recorded before any request, so the address listener can match replies
		// to the latest mode.
		mCurrentLocation = location;
		mLocationModeInFetching = lm;
		// Non-GPS fixes go straight to the address lookup; GPS fixes are first converted by
		// GpsToOffsetController, and the returned "x,y" is then looked up under GPS mode.
		if (lm != LocationMode.GPS) {
			GeoToAddressController controller = new GeoToAddressController(
					PreferenceStore.readAccessToken(this),
					mGeoToAddressRequestListener, lm);
			controller.request(Utils.convertLocationToString(location));
		} else {
			// convert to alternative map offset
			GpsToOffsetRequestListener requestListener = new GpsToOffsetRequestListener() {

				@Override
				public void onComplete(String x, String y) {
					
					GeoToAddressController controller = new GeoToAddressController(
							PreferenceStore.readAccessToken(CreateSthActivity.this),
							mGeoToAddressRequestListener, LocationMode.GPS);
					controller.request(x + "," + y);
				
				}
			};
			GpsToOffsetController controller = new GpsToOffsetController(
					PreferenceStore.readAccessToken(this), requestListener);
			controller.request(Utils.convertLocationToString(location));
		}
	
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The camera writes to mImageFileUri, so it outlives a recreation while the camera is in front.
		outState.putParcelable("imageFileUri", mImageFileUri);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restores the URI the camera was told to write to, so the camera result below can still
		// resolve it after a recreation.
		mImageFileUri = savedInstanceState.getParcelable("imageFileUri");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		if (resultCode == RESULT_OK) {
			// For the camera the URI was fixed before launch; for the gallery it comes back in the
			// result intent, and both cases then load the bitmap from mImageFileUri.
			if (requestCode == CAMERA_RESULT) {
				mPicPath = ImageUtils.getPicPathFromUri(mImageFileUri, this);
			} else if (requestCode == PIC_RESULT) {
				mImageFileUri = imageReturnedIntent.getData();
				mPicPath = ImageUtils.getPicPathFromUri(mImageFileUri, this);
			}

			Bitmap origPic;
            try {
                origPic = MediaStore.Images.Media.getBitmap(this.getContentResolver(), mImageFileUri);
                addImagePreview(origPic);
			} catch (FileNotFoundException e) {
			    // If loading fails only the preview is skipped; mPicPath is already set, so the
			    // picture is still sent.
			    Log.e(CreateSthActivity.class.getSimpleName(), e.getMessage(), e);
			} catch (IOException e) {
                Log.e(CreateSthActivity.class.getSimpleName(), e.getMessage(), e);
            } 
		
		}
	
	}

    /**
     * Scales to fit the thumbnail box while keeping the aspect ratio, e.g. a 400x200 picture in a
     * 100x100 box: 200*100 is not more than 400*100, so height becomes 200*100/400 = 50 and the
     * thumbnail is 100x50. The full bitmap is kept in mImageBitmap for the large preview.
     */
    private void addImagePreview(Bitmap origPic) {
        if (origPic != null) {
            mImageBitmap = origPic;
            int width = getResources().getDimensionPixelSize(R.dimen.create_sth_layout_thumbnail_width);
            int height = getResources().getDimensionPixelSize(R.dimen.create_sth_layout_thumbnail_height);
            if (origPic.getHeight() * width > origPic.getWidth() * height) {
                width = origPic.getWidth() * height / origPic.getHeight();
            } else {
                height = origPic.getHeight() * width / origPic.getWidth();
            }
			Bitmap thumbnail = Bitmap.createScaledBitmap(origPic,
			        width, height, false);
			mThumbnailView.setImageBitmap(thumbnail);
			mThumbnailContainer.setVisibility(View.VISIBLE);
			mThumbnailView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					popupImagePreviewDialog();
				
				}
			});
        }
    }
	
	/**
	 * Shows mImageBitmap in an untitled, centered dialog sized to three quarters of the screen
	 * width and height with a transparent background.
	 */
	private void popupImagePreviewDialog() {
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		final Dialog dialog = new Dialog(this);
		Window dlgWin = dialog.getWindow();
		WindowManager.LayoutParams lp = dlgWin.getAttributes();
		ImageView previewImageView = new ImageView(this);
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		previewImageView.setImageBitmap(mImageBitmap);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(previewImageView,
				new ViewGroup.LayoutParams(displayMetrics.widthPixels * 3 / 4, displayMetrics.heightPixels * 3 / 4));

		lp.windowAnimations = android.R.style.Animation_Dialog;
		lp.gravity = Gravity.CENTER;
		dlgWin.setAttributes(lp);
		dlgWin.setBackgroundDrawableResource(android.R.color.transparent);

		dialog.show();
	}

	protected void showLoadingDialog() {
		
		// Built lazily and reused while shown; hideLoadingDialog discards it, so the next call
		// builds a new one.
		if (mLoadingDialog == null) {
			View contentView = View.inflate(this, R.layout.loading_progress, null);
			((TextView) contentView.findViewById(R.id.loading_text_id)).setText(R.string.sending_string);
			mLoadingDialog = new AlertDialog.Builder(this).setView(contentView).create();
		}
		mLoadingDialog.show();
	
	}

	protected void hideLoadingDialog() {
		
		mLoadingDialog.dismiss();
		mLoadingDialog = null;
	
	}

	/**
	 * Takes the full-width count from MyTextUtils and charges the remaining characters half each,
	 * rounded up; e.g. 10 full-width and 5 other characters leave 140 - 10 - 2 - 1 = 127. Sending
	 * is disabled when over the limit, or when nothing is typed unless this is a
	 * CreateRepostActivity.
	 */
	private void updateWordCountView() {
		
		Editable s = mAutoCompleteTextView.getText();
		int chineseCharCount = MyTextUtils.calculateFullCharacter(s.toString());
		int otherCharCount = s.toString().length() - chineseCharCount;
		int leftWordCount = FULL_WORD_COUNT - chineseCharCount - otherCharCount / 2 - otherCharCount % 2;
		mWordCountView.setText(String.valueOf(leftWordCount));
		if ((leftWordCount == FULL_WORD_COUNT && !(this instanceof CreateRepostActivity))
				|| leftWordCount < 0) {
			mSendBtn.setEnabled(false);
		} else {
			mSendBtn.setEnabled(true);
		}
	
	}

	private class DropdownItemClickListener implements AdapterView.OnItemClickListener {
	    
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    
			// By now convertResultToString has replaced the text; the cursor moves just past the
			// first space after the '@', which is the one appended after the nickname, and mention
			// mode ends.
			mAutoCompleteTextView.setSelection( mAutoCompleteTextView.getText().toString().indexOf(" ", mAtCharPosition) + 1);
			mAtCharPosition = -1;
			mAutoCompleteTextView.setThreshold(1000);
		
		}
	}

	/**
	 * Serves mList to the dropdown; its filter returns the whole list because the suggestion
	 * request already matched the typed text.
	 */
	private class AutoCompleteTextViewAdapter extends BaseAdapter implements Filterable {
	    
		private final Filter mFilter = new AtUserFilter();
		
		@Override
		public Filter getFilter() {
		    
			return mFilter;
		
		}

		public int getCount() {
		    
			return mList.size();
		
		}

		public Object getItem(int position) {
		    
			return mList.get(position);
		
		}

		public long getItemId(int position) {
		    
			return position;
		
		}

		public View getView(int position, View convertView, ViewGroup parent) {
		    
			if (convertView == null) {
				convertView = View.inflate(getBaseContext(), R.layout.dropdown_list_user_item, null);
			}
			((TextView) convertView.findViewById(R.id.username_text_id)).setText(mList.get(position));
			return convertView;
		
		}

		private class AtUserFilter extends Filter {

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				
				// always return the whole suggestion list
				FilterResults ret = new FilterResults();
				// The list reference is taken at filtering time; a later response swaps mList for
				// a new list and notifies the adapter itself.
				ret.count = mList.size();
				ret.values = mList;
				return ret;
			
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				
				// With no suggestions the data is invalidated so the dropdown closes instead of
				// showing an empty list.
				if (results.count > 0) {
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			
			}

			@Override
			public CharSequence convertResultToString(Object resultValue) {
				
				// Builds the whole new text: everything through the '@', the chosen nickname, a
				// space, then whatever followed the cursor. E.g. "hi @ab" with '@' at 3, cursor at
				// 6 and "abc" chosen gives "hi @abc ".
				String editableString = mAutoCompleteTextView.getText().toString();
				mIsTextChangedByMentionSuggestionSelected = true;
				return resultValue == null ? ""
				        : editableString.substring(0, mAtCharPosition + 1) + resultValue.toString() + " "
				                + editableString.substring(mAutoCompleteTextView.getSelectionEnd());
			
			}
		}

	}

	private class AutoCompleteTextWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
			
			((View) mAutoCompleteTextView.getParent()).invalidate();
			updateWordCountView();
		
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
			// An edit whose range covers the '@' itself ends mention mode, unless it is the
			// replacement made for a chosen suggestion; either way the high threshold closes the
			// dropdown.
			if (mAtCharPosition >= start && mAtCharPosition - start < count) {
				if (mIsTextChangedByMentionSuggestionSelected) {
					mIsTextChangedByMentionSuggestionSelected = false;
				} else {
					mAtCharPosition = -1;
				}
				mAutoCompleteTextView.setThreshold(1000);
			
			}
		
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
			// Only a single '@' inserted without replacing anything starts mention mode, at that
			// index.
			if (count == 1 && s.charAt(start) == '@' && before == 0) {
				mAtCharPosition = start;
				mAutoCompleteTextView.setThreshold(1);
			} else if (mAtCharPosition != -1 && start + count > mAtCharPosition + 1) {
				Oauth2AccessToken mAccessToken = PreferenceStore.readAccessToken(getBaseContext());
				AtUsersSuggestionsController mAtUsersSuggestionsController = new AtUsersSuggestionsController(
						mAccessToken, mAtUsersSuggestionsListener);
				mAtUsersSuggestionsController.request(s.subSequence(mAtCharPosition + 1, start + count).toString());
			}
			int currentCursorLine = getCurrentCursorLine();
			if (currentCursorLine != -1) {
				int offset = (currentCursorLine + 1 - mAutoCompleteTextView.getLineCount())
				        * mAutoCompleteTextView.getLineHeight();
				mAutoCompleteTextView.setDropDownVerticalOffset(offset);
			}
		
		}

	}

	private int getCurrentCursorLine() {
	    
		// Returns the cursor's line index, or -1 before the text view has a layout or when there
		// is no selection.
		int selectionStart = Selection.getSelectionStart(mAutoCompleteTextView.getText());
		Layout layout = mAutoCompleteTextView.getLayout();

		if (layout != null && selectionStart != -1)
			return layout.getLineForOffset(selectionStart);
		else
			return -1;
	
	}
}
