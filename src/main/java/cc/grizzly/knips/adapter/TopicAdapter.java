/*
 * Shows a list of Topic objects in a RecyclerView, each as either a banner row or a motto row. The
 * adapter keeps two lists: mMottosAll holds every topic in display order and drives item count,
 * view type and binding, while mTopics holds only the non-banner topics. Click callbacks therefore
 * report a topic's index among mottos rather than its row. onCreateViewHolder picks a layout and
 * holder subclass from getItemViewType, and onBindViewHolder passes the topic to that holder's own
 * bind method. The add, addAll, remove and removeAll methods change both lists together and then
 * notify the RecyclerView.
 */
package cc.grizzly.knips.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.grizzly.knips.R;
import cc.grizzly.knips.api.objects.Topic;
import cc.grizzly.knips.helper.Global;
import cc.grizzly.knips.helper.Utils;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class TopicAdapter extends
		RecyclerView.Adapter<TopicAdapter.ViewHolder> {

	/**
	 * Read only in the constructor, to get the screen width.
	 */
	private final DisplayMetrics mMetrics;
	private ArrayList<Topic> mMottosAll;
	private ArrayList<Topic> mTopics;

	/**
	 * View type codes returned by getItemViewType and switched on in onCreateViewHolder: a type of
	 * "banner" maps to BANNER, and any other type, including null, maps to MOTTO.
	 */
	private static final int MOTTO = 0, BANNER = 1;

	/**
	 * Receives the cover image view and the topic's index in mTopics, not the adapter row
	 * position.
	 */
	public interface OnItemClickListener {
		abstract void onItemClick(View view, int position);
	}

	private Context mCtx;

	// the clicklistener that will be assigned from outside
	private OnItemClickListener mItemClickListener;
	/**
	 * Full display width in pixels, read once at construction, so a later rotation is not
	 * reflected.
	 */
	private final int mWidth;
	/**
	 * Half the width, giving 2:1 covers; banners use mHeight / 2, so a 1080 px wide screen gives
	 * 540 px covers and 270 px banners.
	 */
	private final int mHeight;

	/**
	 * The context must be an Activity because of the cast below, or a ClassCastException is
	 * thrown. With null mottos both lists stay empty; otherwise the list is copied into a new
	 * ArrayList.
	 */
	public TopicAdapter(ArrayList<Topic> mottos, Context ctx) {
		mCtx = ctx;
		mMottosAll = new ArrayList<Topic>();
		mTopics = new ArrayList<Topic>();
		if (mottos != null) {
			mMottosAll = new ArrayList<Topic>(mottos);
			for (Topic t : mMottosAll) {
				if (t.getType() != null && t.getType().equals("banner")) {
					// ignore banner
				} else {
					mTopics.add(t);
				}
			}
		}
		mMetrics = new DisplayMetrics();
		((Activity) mCtx).getWindowManager().getDefaultDisplay()
				.getMetrics(mMetrics);
		mWidth = mMetrics.widthPixels;
		mHeight = mWidth / 2;
	}

	// Pass in the clicklistener to be added
	public void setOnItemClickListener(OnItemClickListener listener) {
		mItemClickListener = listener;
	}

	// Create new views (invoked by the layout manager)
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Inflate the layout for the view type:
		View v;
		ViewHolder holder;
		// Any unknown view type falls through to the motto layout.
		switch (viewType) {
		case BANNER:
			v = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.topic_item_banner, parent, false);
			holder = new ViewHolderBanner(v);
			break;
		case MOTTO:
		default:
			v = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.topic_item, parent, false);
			holder = new ViewHolderMotto(v);
			break;
		}

		// Return a new holder instance
		return holder;
	}

	// Replace the contents of a view (invoked by the layout manager)
	@Override
	public void onBindViewHolder(ViewHolder holder, final int position) {
		// Position indexes the full list, including banners.
		Topic topic = mMottosAll.get(position);
		holder.onBindViewHolder(topic, position);
	}

	@Override
	public int getItemViewType(int position) {
		Topic topic = mMottosAll.get(position);
		return (topic.getType() != null && topic.getType().equals("banner")) ? BANNER
				: MOTTO;
	}

	public class ViewHolderMotto extends ViewHolder {
		private ImageView mMissionItemImage;
		private ImageView mMissionItemPartnerImage;
		private TextView mMissionItemAwardText;
		private TextView mMissionItemRunning;
		private TextView mMissionPostCount;
		private TextView mMissionItemButton;
		private ImageView mMissionItemClockImage;
		private ImageView mMissionItemGalleryImage;
		private View mTransparentOverlay;

		public ViewHolderMotto(View v) {
			super(v);

			mMissionItemImage = (ImageView) v
					.findViewById(R.id.mission_item_image);
			mMissionItemPartnerImage = (ImageView) v
					.findViewById(R.id.mission_item_partner_image);
			mMissionItemAwardText = (TextView) v
					.findViewById(R.id.mission_item_award_text);
			mMissionItemRunning = (TextView) v
					.findViewById(R.id.mission_item_running);
			mMissionPostCount = (TextView) v
					.findViewById(R.id.mission_item_photo_count);
			mMissionItemButton = (TextView) v
					.findViewById(R.id.mission_attend_button_textview);
			mMissionItemClockImage = (ImageView) v
					.findViewById(R.id.mission_item_clock_image);
			mMissionItemGalleryImage = (ImageView) v
					.findViewById(R.id.mission_item_gallery_image);
			mTransparentOverlay = v.findViewById(R.id.transparent_overlay);
			// On API 11 (HONEYCOMB) and below, the clock and gallery icons are hidden.
			if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.HONEYCOMB) {
				mMissionItemClockImage.setVisibility(View.GONE);
				mMissionItemGalleryImage.setVisibility(View.GONE);
			}
		}

		/**
		 * Index found by equals in the motto-only list, or -1 if the topic is not there.
		 */
		private int getCorrectPosition(Topic topic) {
			return mTopics.indexOf(topic);
		}

		@Override
		public void onBindViewHolder(final Topic topic, int position) {
			int color = mCtx.getResources().getColor(R.color.AppColorOrange);
			// Captured by the click listeners. For rows [motto A, banner, motto B], B sits at row
			// 2 but reports 1.
			final int correct_position = getCorrectPosition(topic);

			// Clears the recycled row's old cover before the asynchronous load replaces it.
			mMissionItemImage.setImageBitmap(null);

			mMissionItemRunning.setText(Utils.toTheEnd(mCtx,
					topic.getEnddate()));

			// setup button
			Drawable background = mMissionItemButton.getBackground();
			// getStatus must be non-null; any status other than "running" is shown as finished,
			// with an overlay and a grey button.
			if (topic.getStatus().equals("running")) {
				background.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
				mMissionItemButton.setText(mCtx.getString(R.string.attend));
				mTransparentOverlay.setVisibility(View.GONE);
			} else {
				background.setColorFilter(mCtx.getResources().getColor(
						R.color.OffTopicTransparent), PorterDuff.Mode.MULTIPLY);
				mMissionItemButton.setText(mCtx.getString(R.string.topic_finished)); // finished
				mTransparentOverlay.setVisibility(View.VISIBLE);
			}
			// setBackground exists from API 16, but this test uses >, so API 16 itself also takes
			// the deprecated setBackgroundDrawable path.
			if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN) {
				mMissionItemButton.setBackground(background);
			} else {
				mMissionItemButton.setBackgroundDrawable(background);
			}

			// Display awards or teaser and the number of images
			int photos = topic.getNum_posts();
			// Awards are preferred; the teaser is shown when awards are null or empty.
			if (topic.getAwards() == null || topic.getAwards().equals("")) {
				mMissionItemAwardText.setText(topic.getTeaser());
			} else {
				mMissionItemAwardText.setText(topic.getAwards());
			}
			String image_string;
			// 0 photos gives no_image, 1 gives one_image, and for example 5 is formatted into
			// image_string.
			if (photos == 0) {
				image_string = mCtx.getString(R.string.no_image);
			} else if (photos == 1) {
				image_string = mCtx.getString(R.string.one_image);
			} else {
				image_string = String.format(
						mCtx.getString(R.string.image_string), photos);
			}
			mMissionPostCount.setText(image_string);
			// Set Logo

			mMissionItemPartnerImage.setImageDrawable(null);
			// A recycled row drops the partner link of the topic it showed before.
			mMissionItemPartnerImage.setOnClickListener(null);
			mMissionItemPartnerImage.setClickable(false);

			/**
             * We'll only load the Partner Logo if a partner is assigned to the topic
             */

			if (topic.getPartner_logo() != null
					&& !topic.getPartner_logo().equals("")) {
				if (!topic.getPartner_logo().contains("://")) {
					// This changes the Topic itself, so the prefix is added only on the first
					// bind; an address with its own scheme keeps it.
					topic.setPartner_logo("http://" + topic.getPartner_logo());
				}

				Log.d(Global.TAG, "Load Partber" + topic.getPartner_logo());
				// The partner link is attached only after the logo loads, so a failed load leaves
				// the logo unclickable.
				Picasso.with(mCtx).load(topic.getPartner_logo())
						.into(mMissionItemPartnerImage, new Callback() {
							@Override
							public void onSuccess() {
                                /**
                                 * If we have a partner url we'll also add an onClickListener that
                                 * will direct the user to the partner website when partner logo
                                 * is clicked.
                                 */

								if (topic.getPartner_url() != null
										&& !topic.getPartner_url().equals("")) {
									mMissionItemPartnerImage.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View view) {

											Intent myIntent = new Intent(
													Intent.ACTION_VIEW, Uri
															.parse(topic
																	.getPartner_url()));
											mCtx.startActivity(myIntent);

										}
									});

								}
							}

							@Override
							public void onError() {
								Log.d(Global.TAG, "error loading partner");

							}
						});
			}

			// Picture
			mMissionItemImage.setLayoutParams(new RelativeLayout.LayoutParams(mWidth, mHeight));
			if (topic.getCover() == null || topic.getCover().equals("")) {
                /**
                 * If we don't have a cover image we'll fill the image element
                 * with the attend color as a simple placeholder
                 */
				mMissionItemImage.setImageDrawable(new ColorDrawable(color));
			} else {
                /**
                 * If we have a cover image we'll center crop it to the item size;
                 * finished topics are shown desaturated
                 */
				Picasso.with(mCtx)
						.load("http://" + topic.getCover_dirty_small())
						.centerCrop().resize(mWidth, mHeight)
						.error(R.drawable.no_image_available)
						.into(mMissionItemImage, new Callback() {
							@Override
							public void onSuccess() {
								// Saturation 0 turns the loaded cover grey. This runs only on
								// success, so the error placeholder keeps its colours.
								if (!topic.getStatus().equals("running")) {
									ColorMatrix matrix = new ColorMatrix();
									matrix.setSaturation(0f);
									ColorMatrixColorFilter filter = new ColorMatrixColorFilter(
											matrix);
									mMissionItemImage.getDrawable()
											.setColorFilter(filter);
								}
							}

							@Override
							public void onError() {
							}
						});
			}

            /**
             * The attend button lowers the alpha of its background drawable on
             * action_down to simulate a touchable button and restores it on
             * action_cancel. On action_up the item click listener is notified.
             */
			mMissionItemButton.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Because onTouch returns true, these handlers replace the button's normal
					// click handling; ACTION_UP is the only path that reports the click.
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						v.getBackground().setAlpha(200);
						v.invalidate();
						break;
					case MotionEvent.ACTION_CANCEL:
						v.getBackground().setAlpha(255);
						v.invalidate();
						break;
					case MotionEvent.ACTION_UP:
						v.getBackground().setAlpha(255);
						v.invalidate();
						if (mItemClickListener != null) {
							mItemClickListener.onItemClick(mMissionItemImage,
									correct_position);
						}
						break;
					}
					// Consuming ACTION_DOWN lets this view receive the later UP or CANCEL of the
					// same gesture.
					return true;
				}
			});

			mMissionItemImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mItemClickListener != null) {
						mItemClickListener.onItemClick(mMissionItemImage,
								correct_position);
					}
				}
			});

			// Lets code holding the row view get back the topic it currently shows.
			itemView.setTag(topic);
		}
	}

	public class ViewHolderBanner extends ViewHolder {
		private ImageView mBannerImage;

		public ViewHolderBanner(View itemView) {
			super(itemView);
			mBannerImage = (ImageView) itemView
					.findViewById(R.id.banner_imageview);
			// The banner is a quarter of the screen width high.
			mBannerImage.setLayoutParams(new ViewGroup.LayoutParams(mWidth, mHeight / 2));
		}

		@Override
		public void onBindViewHolder(final Topic topic, int position) {
			// fit() waits for the ImageView to be laid out and scales the image to its bounds.
			Picasso.with(mCtx).load(topic.getBanner_url()).fit()
					.into(mBannerImage);
			mBannerImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A null link makes Uri.parse throw, and a link no app can open makes
					// startActivity throw; either is printed instead of crashing.
					try {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(topic.getBanner_link()));
						mCtx.startActivity(browserIntent);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});
			itemView.setTag(topic);
		}
	}

	public abstract class ViewHolder extends RecyclerView.ViewHolder {
		public ViewHolder(View v) {
			super(v);
		}

		/**
		 * Each row type binds its own views; position is the adapter row.
		 */
		public abstract void onBindViewHolder(final Topic topic, int position);

	}

	/**
	 * Both lists are cleared, so banner and motto indexes stay in step.
	 */
	public void removeAll() {
		mTopics.clear();
		mMottosAll.clear();
		notifyDataSetChanged();
	}

	/**
	 * Add all items from mottos to the list
	 */
	public void addAll(ArrayList<Topic> mottos) {
		// mottos must be non-null. Every item joins the full list, but only non-banners join
		// mTopics, which keeps click indexes matching.
		mMottosAll.addAll(mottos);
		for (Topic t : mottos) {
			if (t.getType() != null && t.getType().equals("banner")) {
				continue;
			}
			mTopics.add(t);
		}
		notifyDataSetChanged();
	}

	/**
	 * Append the topic to the end of the list
	 */
	public void add(Topic topic) {
		mMottosAll.add(topic);
		if (topic.getType() != null && topic.getType().equals("banner")) {
			// ignore banner
		} else {
			mTopics.add(topic);
		}
		// Rebinds every row instead of announcing a single insertion.
		notifyDataSetChanged();
	}

	/**
	 * The topic at this row is first removed from mTopics by equals, then by index from the full
	 * list. An out-of-range position throws, is printed, and leaves both lists unchanged.
	 */
	public void remove(int position) {
		try {
			Topic topic = mMottosAll.get(position);
			if (mTopics.contains(topic)) {
				mTopics.remove(topic);
			}
			mMottosAll.remove(position);
			notifyItemRemoved(position);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Takes a row position, not the mTopics index reported to OnItemClickListener.
	 */
	public Topic getItem(int position) {
		return mMottosAll.get(position);
	}

	@Override
	public int getItemCount() {
		// The count includes banner rows.
		return mMottosAll.size();
	}
}
