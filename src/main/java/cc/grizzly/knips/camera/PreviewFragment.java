/*
 * Shows a photo from the camera or gallery for review and, on accept, saves it as a JPEG file that
 * it hands back to the hosting CameraActivity. newInstance stores the bitmap and gallery flag
 * before the fragment is attached, and onCreate resolves the host activity and the pictures
 * folder. onViewCreated wires the views, sets up the terms panel from the activity's terms text,
 * and posts a check that either shows the bitmap or cancels. mBitmap is shared state: flip and
 * rotate replace it, and the accept listener compresses, saves and then recycles it.
 */
package cc.grizzly.knips.camera;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cc.grizzly.knips.R;
import cc.grizzly.knips.helper.Global;
import cc.grizzly.knips.helper.KnipsLocationListener;
import cc.grizzly.knips.ui.widgets.StyledTextView;
import cc.grizzly.uitls.BasicUtils;
import cc.grizzly.uitls.ImagesUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Only a CameraActivity can host this fragment, because onCreate casts getActivity() to it and any
 * other host throws ClassCastException.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PreviewFragment extends Fragment {

	/**
	 * The accept listener saves only when all three boxes are ticked; the terms box is ticked
	 * automatically when the terms text is "profile" or empty.
	 */
	private CheckBox mRegisterCheckBoxANB, mRegisterCheckBoxPrivacy,
			mAcceptTermsCheckBox;
	private RelativeLayout mTermsLayout;
	private TextView mTermsTextView;
	private LinearLayout mAcceptRejectLayout;
	private EditText mDescription;
	private ImageView mPhotoView;
	private ImageButton mBtnAccept, mBtnReject;
	/**
	 * When true, no location is written into the saved JPEG, since a gallery picture was not taken
	 * here.
	 */
	private boolean mFromGallery;
	private CameraActivity mActivity;
	/**
	 * Resolved in onCreate as the external storage root, then the application name, then
	 * "/Pictures/". It is created on demand by the accept listener.
	 */
	private File mFolder;
	/**
	 * Set through newInstance before any view exists, replaced by each flip or rotate, and
	 * recycled after a successful save.
	 */
	private Bitmap mBitmap;
	private LinearLayout mLayoutOverlay;
	private WebView mWebView;

	/**
	 * Both values live only in fields, not in an arguments Bundle, so a fragment the framework
	 * recreates starts with a null bitmap. The posted check in onViewCreated turns that into a
	 * cancel.
	 */
	public static PreviewFragment newInstance(Bitmap preview, boolean from_gallery) {
		PreviewFragment fragment = new PreviewFragment();
		fragment.setPicture(preview);
		fragment.setFromGallery(from_gallery);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so onCreateOptionsMenu runs and the flip and rotate actions appear.
		setHasOptionsMenu(true);
		mActivity = (CameraActivity) getActivity();
		mFolder = new File(Environment.getExternalStorageDirectory() + "/"
				+ BasicUtils.getApplicationName(getActivity()) + "/Pictures/");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.sc_picture_preview, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mAcceptRejectLayout = (LinearLayout) view.findViewById(R.id.accept_reject_layout);

		mPhotoView = (ImageView) view.findViewById(R.id.photo);

		mDescription = (EditText) view.findViewById(R.id.post_description);
		BasicUtils.setTypeface(getActivity(), mDescription, 20, "fonts/RobotoLight.ttf");

		mRegisterCheckBoxANB = (CheckBox) view.findViewById(R.id.checkBox_anb);
		mRegisterCheckBoxPrivacy = (CheckBox) view.findViewById(R.id.checkBox_privacy);

		mBtnAccept = (ImageButton) view.findViewById(R.id.btn_accept);
		mBtnAccept.setOnClickListener(mAcceptListener);

		mBtnReject = (ImageButton) view.findViewById(R.id.btn_reject);
		mBtnReject.setOnClickListener(mRejectListener);

		mLayoutOverlay = (LinearLayout) view.findViewById(R.id.layout_overlay);
		// Each tap on the photo toggles the overlay between VISIBLE and GONE.
		mPhotoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mLayoutOverlay.getVisibility() == View.VISIBLE) {
					mLayoutOverlay.setVisibility(View.GONE);
				} else {
					mLayoutOverlay.setVisibility(View.VISIBLE);
				}

			}
		});

		mTermsLayout = (RelativeLayout) view.findViewById(R.id.accept_terms_info_layout);
		mWebView = (WebView) view.findViewById(R.id.terms_webview);
		LinearLayout accept_terms_layout = (LinearLayout) view.findViewById(R.id.accept_terms_layout);
		mAcceptTermsCheckBox = (CheckBox) view.findViewById(R.id.accept_terms_checkbox);
		ScrollView description_scrollview = (ScrollView) view.findViewById(R.id.description_scrollview);

		TextView mCloseTermsTextView = (TextView) view.findViewById(R.id.close_terms_textview);
		mCloseTermsTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closeTerms();
			}
		});

		TextView open_terms_textview = (TextView) view.findViewById(R.id.open_terms_textview);
		open_terms_textview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTerms();
			}
		});

		// Both consent labels get the same register text followed by a tappable link.
		customTextViewANB((StyledTextView) view.findViewById(R.id.accept_anb));
		customTextViewPrivacy((StyledTextView) view.findViewById(R.id.accept_privacy));

		// "profile" hides the terms and description, an empty text only hides the terms
		if (mActivity.getTermsText() != null && mActivity.getTermsText().equals("profile")) {
			accept_terms_layout.setVisibility(View.GONE);
			description_scrollview.setVisibility(View.GONE);
			mTermsLayout.setVisibility(View.GONE);
            mAcceptTermsCheckBox.setChecked(true);
		} else if (mActivity.getTermsText() != null && mActivity.getTermsText().equals("")) {
			accept_terms_layout.setVisibility(View.GONE);
			mTermsLayout.setVisibility(View.GONE);
            mAcceptTermsCheckBox.setChecked(true);
		} else {
			if (mActivity.getTermsText() != null) {
				mWebView.loadData(mActivity.getTermsText(), "text/html; charset=UTF-8", null);
			} else {
				mWebView.loadData(getString(R.string.default_terms), "text/html; charset=UTF-8", null);
			}
		}
		
		// The Handler is made on the main thread, so this runs after onViewCreated returns. With
		// no bitmap it shows a failure toast and calls onCancel; otherwise it is the only place
		// that enables both buttons.
		new Handler().post(new Runnable() {

			@Override
			public void run() {
				if (mBitmap == null) {
					Toast.makeText(getActivity(), getString(R.string.failure), Toast.LENGTH_LONG).show();
					getCameraActivity().onCancel();
				} else {
					Log.e(Global.TAG, "Setting image");
					mPhotoView.setImageBitmap(mBitmap);
					mBtnAccept.setEnabled(true);
					mBtnReject.setEnabled(true);
				}
			}
		});
	}

	/**
	 * The span covers only the trailing link text. For example, a 9-character label plus the added
	 * space gives 10 characters; with a 3-character link the total is 13, so the span runs from 13
	 * − 3 = 10 to 13. A tap loads the URL into the same WebView that holds the terms, replacing
	 * them, and fades the panel in.
	 */
	private void customTextViewANB(TextView view) {
		SpannableStringBuilder spanTxt = new SpannableStringBuilder(getString(R.string.accept_terms_text_register) + ' ');
		spanTxt.append(getString(R.string.anb_link));
		spanTxt.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				mWebView.loadUrl(Global.ANB_URL);
				showTerms();
			}
		}, spanTxt.length() - getString(R.string.anb_link).length(), spanTxt.length(), 0);
		// ClickableSpan gets taps only when the TextView uses LinkMovementMethod.
		view.setMovementMethod(LinkMovementMethod.getInstance());
		view.setText(spanTxt, TextView.BufferType.SPANNABLE);
	}

	/**
	 * Builds the link the same way as customTextViewANB, but with the privacy link text and URL.
	 */
	private void customTextViewPrivacy(TextView view) {
		SpannableStringBuilder spanTxt = new SpannableStringBuilder(getString(R.string.accept_terms_text_register) + ' ');
		spanTxt.append(getString(R.string.privacy_link));
		spanTxt.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				mWebView.loadUrl(Global.PRIVACY_URL);
				showTerms();
			}
		}, spanTxt.length() - getString(R.string.privacy_link).length(), spanTxt.length(), 0);
		view.setMovementMethod(LinkMovementMethod.getInstance());
		view.setText(spanTxt, TextView.BufferType.SPANNABLE);
	}

	private void showTerms() {
		Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fadein);
		mTermsLayout.startAnimation(anim);
		mTermsLayout.setVisibility(View.VISIBLE);
	}

	private void closeTerms() {
		Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeout);
		mTermsLayout.startAnimation(anim);
		mTermsLayout.setVisibility(View.GONE);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first drops items added by the activity or other fragments, so the toolbar
		// shows only the preview actions.
		menu.clear();
		inflater.inflate(R.menu.preview_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(Global.TAG, "Toolbar pressed");
		switch (item.getItemId()) {
			// preScale(-1, 1) mirrors the image left to right and keeps its size. Each action
			// returns false after it is handled, and any failure only shows a toast and leaves
			// mBitmap as it was.
			case R.id.action_flip:
				try {
					Log.d(Global.TAG, "Flip image");
					Matrix m = new Matrix();
					m.preScale(-1, 1);
					mBitmap = Bitmap.createBitmap(
							mBitmap,
							0,
							0,
							mBitmap
									.getWidth(),
							mBitmap
									.getHeight(),
							m,
							false);
					// Each new bitmap gets the default density so the ImageView scales it like the
					// original.
					mBitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
					mPhotoView.setImageBitmap(mBitmap);

				} catch (Exception e) {
					Toast.makeText(getActivity(), getString(R.string.flipping_failed), Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
				return false;
			case R.id.action_rotate:
				try {
					Log.d(Global.TAG, "Flip image");
					Matrix m = new Matrix();
					// Rotates 90 degrees, and createBitmap swaps the dimensions: an 800x600 image
					// becomes 600x800. A failure shows the same flipping_failed message as flip.
					m.setRotate(90);
					mBitmap = Bitmap.createBitmap(
							mBitmap,
							0,
							0,
							mBitmap.getWidth(),
							mBitmap.getHeight(),
							m,
							false);
					mBitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
					mPhotoView.setImageBitmap(mBitmap);

				} catch (Exception e) {
					Toast.makeText(getActivity(), getString(R.string.flipping_failed), Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
				return false;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Checks the consent boxes and then the description length, writes the JPEG, and calls
	 * onAccept only after the file is written.
	 */
	private View.OnClickListener mAcceptListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (mAcceptTermsCheckBox.isChecked()
					&& mRegisterCheckBoxPrivacy.isChecked()
					&& mRegisterCheckBoxANB.isChecked()) {

				// The limit is inclusive: 255 characters pass, and 256 show the too-long toast.
				if (mDescription.getText().length() <= 255) {
					ByteArrayOutputStream blob = new ByteArrayOutputStream();
					// Compresses at full JPEG quality into memory first, so the file gets one byte
					// array and a failed compress never leaves a partial file.
					mBitmap
							.compress(
									Bitmap.CompressFormat.JPEG,
									100, blob);
					byte[] image = blob.toByteArray();

					// The bitmap is recycled only once the photo is saved, so a failed save keeps
					// the preview and the next accept tap can try again.
					// The pictures folder is created on demand. If it neither exists as a
					// directory nor can be made, the click does nothing visible and onAccept is
					// not called.
					if ((mFolder.exists() && mFolder.isDirectory()) || mFolder.mkdirs()) {
						// A random UUID file name keeps each accepted photo from overwriting an
						// earlier one in the shared folder.
						File photo = new File(mFolder
								+ "/"
								+ UUID.randomUUID().toString()
								+ ".jpg");
						try {
							blob.close();
							FileOutputStream fos = new FileOutputStream(
									photo.getPath());

							BufferedOutputStream bos = new BufferedOutputStream(fos);
							bos.write(image);
							bos.flush();
							// sync forces the bytes to storage before the geotag rewrite reads the
							// file and before the file is handed to the activity.
							fos.getFD().sync();
							bos.close();
							// Geotag errors are caught and only logged, so a missing location
							// never blocks the accept.
							if (!mFromGallery) {
								try {
									Location last_location = new KnipsLocationListener(mActivity).getLastFusedLocation();
									ImagesUtils.writeGeoInfo(photo.getAbsolutePath(), last_location);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							// After recycle the bitmap can no longer be drawn or compressed, so
							// onAccept must be the last step that relies on it.
							mBitmap.recycle();
							getCameraActivity().onAccept(photo, mDescription.getText().toString());
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				} else {
					Toast.makeText(getActivity(), getString(R.string.description_too_long), Toast.LENGTH_SHORT).show();
				}
			} else {
				// Shown when any of the three boxes is unticked. It cannot be dismissed by tapping
				// outside, only with OK.
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        getActivity());
				alertDialogBuilder
						.setMessage(getString(R.string.accept_terms_info))
						.setCancelable(false)
						.setPositiveButton(getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});

				AlertDialog alertDialog = alertDialogBuilder.create();

				alertDialog.show();
			}
		}
	};

	/**
	 * Rebuilds the activity's options menu before handing the rejection to the activity.
	 */
	private View.OnClickListener mRejectListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			getCameraActivity().invalidateOptionsMenu();
			getCameraActivity().onReject();
		}
	};

	public CameraActivity getCameraActivity() {
		return (CameraActivity) getActivity();
	}

	/**
	 * The picture must be non-null, since logging its size calls getHeight and a null throws
	 * NullPointerException before the field is read.
	 */
	public void setPicture(Bitmap picture) {
		mBitmap = picture;
		Log.e(Global.TAG, "Height: " + picture.getHeight() +
				" Width: " + picture.getWidth());
	}

	public boolean isFromGallery() {
		return mFromGallery;
	}

	public void setFromGallery(boolean mGallery) {
		this.mFromGallery = mGallery;
	}
}
