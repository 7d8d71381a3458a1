/*
 * Shows a list menu in its own window, added through an activity's WindowManager or, without an
 * activity, as an overlay window from the context's window service. The shorter open overloads
 * fill in defaults and call the full one. That method inflates the menu, fills a ListView through
 * an inline ArrayAdapter, adds the window invisible and reveals it with an enter animation once
 * laid out. Only one menu is kept in the static instance, and each open first dismisses the
 * previous one. dismiss plays an exit animation and removes the window afterward, using the
 * activity and listener kept in the root's Holder tag.
 */
package com.ss.view;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ss.utils.U;

public class PopupMenu {
	/**
	 * The menu window now showing, or null; it is cleared as soon as dismiss starts, before the
	 * exit animation ends.
	 */
	private static View instance;
	/**
	 * Runs item-click callbacks after the exit animation; it is bound to the looper of the thread
	 * that first loads this class.
	 */
	private static Handler handler = new Handler();

	public static void open(Context context, Activity activity, View anchor,
			CharSequence title, final Object[] icons, CharSequence[] ss,
			int colorFilter, final AdapterView.OnItemClickListener onItemClick) {
		open(context, activity, anchor, title, icons, ss, null, colorFilter, 0,
				0, ImageView.ScaleType.CENTER_INSIDE, false, 0, null, onItemClick, null);
	}

	public static void open(Context context, Activity activity, View anchor,
			CharSequence title, final Object[] icons, CharSequence[] ss,
			CharSequence[] descriptions, int colorFilter, int resIconBg,
			int iconPadding, boolean selectModeOn, int selectPosition,
			final AdapterView.OnItemClickListener onItemClick,
			OnDismissListener onDismiss) {
		open(context, activity, anchor, title, icons, ss, descriptions,
				colorFilter, resIconBg, iconPadding, ImageView.ScaleType.CENTER_INSIDE,
				selectModeOn, selectPosition, null, onItemClick, onDismiss);
	}

	public static void open(Context context, Activity activity, View anchor,
			CharSequence title, final Object[] icons, final CharSequence[] ss,
			final CharSequence[] descriptions, final int colorfilter,
			final int resIconBg, final int iconPadding, final ImageView.ScaleType iconScaleType,
			final boolean selectModeOn, int selectPosition,
			final AdapterCallback adapterCallback,
			final AdapterView.OnItemClickListener onItemClick,
			OnDismissListener onDismiss) {
		dismiss();

		instance = View.inflate(context, R.layout.l_kit_popupmenu, null);
		// The Holder tag carries the activity and dismiss listener, so a later dismiss can still
		// remove this view after instance has moved on.
		instance.setTag(new Holder(activity, onDismiss));
		instance.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		if (activity != null) {
			Rect insets = new Rect();
			// The rect filled by U.getInsets becomes the root padding.
			U.getInsets(activity, insets);
			instance.setPadding(insets.left, insets.top, insets.right, insets.bottom);
		}

		TextView textTitle = (TextView) instance.findViewById(R.id.textTitle);
		if (title == null) {
			textTitle.setVisibility(View.GONE);
		} else {
			textTitle.setText(title);
		}

		final ListView listView = (ListView) instance
				.findViewById(R.id.listMenu);
		// When U.getDarkness gives below 0.5 for the title's default text color, the card switches
		// to the dark background with a 1px divider.
		final boolean isLightTheme = U.getDarkness(textTitle
				.getTextColors().getDefaultColor()) < 0.5f;
		if (isLightTheme) {
			((ViewGroup) instance).getChildAt(0).setBackgroundResource(
					R.drawable.l_kit_bg_popup_menu_dark);
			listView.setDivider(new ColorDrawable(context.getResources()
					.getColor(R.color.l_kit_divider)));
			listView.setDividerHeight(1);
		}
		if (icons != null) {
			// With icons, this divider drawable replaces whichever divider was set above.
			listView.setDivider(context.getResources().getDrawable(
					R.drawable.l_kit_divider_popupmenu));
		}

		listView.setVerticalFadingEdgeEnabled(true);
		listView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dismiss();
					return true;
				} else {
					return false;
				}
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent,
									final View view, final int position, final long id) {
				if (onItemClick != null) {
					// Disabling the list blocks a second tap. After 250 ms the menu starts
					// closing, and the caller's listener runs only once the exit animation has
					// ended, with the original parent, view, position and id.
					listView.setEnabled(false);
					parent.postDelayed(new Runnable() {
						@Override
						public void run() {
							dismiss(new Runnable() {
								@Override
								public void run() {
									onItemClick.onItemClick(parent, view,
											position, id);
								}
							}, 0);
						}
					}, 250);
				} else {
					dismiss();
				}
			}
		});

		// The resource id 0 is never inflated because getView is overridden. ss sets the item
		// count, and icons and descriptions are indexed by the same position, so they need at
		// least as many entries.
		listView.setAdapter(new ArrayAdapter<CharSequence>(context,
				0, ss) {
			// Tint cycle for COLOR_FILTER_VARIOUS, picked by position modulo its 15 entries, so
			// position 17 takes the third color.
			private int[] colors = {0xffe57373, 0xfff06292, 0xffba68c8,
					0xff9575cd, 0xff7986cb, 0xff64b5f6, 0xff29b6f6, 0xff26c6da,
					0xff4db6ac, 0xff81c784, 0xff9ccc65, 0xffcddc39, 0xfffdd835,
					0xffffa726, 0xffff8a65};

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					// In select mode rows are CheckableItemView, which the ListView's
					// single-choice mode checks through its radio button; otherwise the radio
					// button is hidden.
					if (selectModeOn) {
						convertView = new CheckableItemView(getContext());
					} else {
						convertView = View.inflate(getContext(),
								R.layout.l_kit_item_icon_text, null);
						convertView.findViewById(R.id.radioButton1)
								.setVisibility(View.GONE);
					}
					// Hiding the icon for a null icons array is done only when a row is created,
					// since that array stays the same for the list's whole life.
					if (icons == null) {
						convertView.findViewById(R.id.icon).setVisibility(
								View.GONE);
					}
					// onCreateView runs once per new row; onGetView below runs on every bind,
					// reused rows included.
					if (adapterCallback != null) {
						adapterCallback.onCreateView(convertView);
					}
				}
				if (icons != null) {
					ImageView icon = (ImageView) convertView
							.findViewById(R.id.icon);
					icon.setScaleType(iconScaleType);
					if (resIconBg > 0) {
						icon.setBackgroundResource(resIconBg);
					}
					icon.setPadding(iconPadding, iconPadding, iconPadding,
							iconPadding);
					if (colorfilter != PopupMenu.COLOR_FILTER_NONE) {
						if (colorfilter == COLOR_FILTER_VARIOUS) {
							icon.setColorFilter(colors[position
									% colors.length]);
						} else {
							icon.setColorFilter(colorfilter);
						}
					}

					// An icon may be an Integer resource id, a Drawable or a ResolveInfo. Anything
					// else, including null, hides the icon. A reused row shows it again.
					icon.setVisibility(View.VISIBLE);
					if (icons[position] instanceof Integer) {
						icon.setImageResource((Integer) icons[position]);
					} else if (icons[position] instanceof Drawable) {
						icon.setImageDrawable((Drawable) icons[position]);
					} else if (icons[position] instanceof ResolveInfo) {
						icon.setImageDrawable(((ResolveInfo) icons[position])
								.loadIcon(getContext().getPackageManager()));
					} else {
						icon.setVisibility(View.GONE);
					}
				}
				TextView textTitle = (TextView) convertView
						.findViewById(R.id.text);
				textTitle.setText(ss[position]);

				if (descriptions != null) {
					TextView descTitle = (TextView) convertView
							.findViewById(R.id.textDesc);
					// An empty or null description hides the line and a non-empty one shows it
					// again, so a recycled row never keeps a stale description.
					if (TextUtils.isEmpty(descriptions[position])) {
						descTitle.setVisibility(View.GONE);
					} else {
						descTitle.setVisibility(View.VISIBLE);
						descTitle.setText(descriptions[position]);
					}
				}

				if (adapterCallback != null) {
					adapterCallback.onGetView(convertView, position);
				}
				return convertView;
			}
		});
		if (selectModeOn) {
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			// Marks selectPosition as the single checked row, shown by the radio button of a
			// CheckableItemView row.
			listView.setItemChecked(selectPosition, true);
		}

		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.width = -1;
		params.height = -1;
		params.flags = 256;

		if (activity != null) {
			WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
			// With an activity, selected bits of its window flags are mirrored so the menu matches
			// its fullscreen and translucent bar state.
			params.flags |= attrs.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN;
			if (Build.VERSION.SDK_INT >= 19) {
				if (Build.VERSION.SDK_INT >= 21) {
					params.flags |= attrs.flags & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
					params.flags |= attrs.flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
				}
				if (Build.VERSION.SDK_INT >= 28) {
					params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
				}
				params.flags |= attrs.flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
				params.flags |= attrs.flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
				if (Build.VERSION.SDK_INT >= 30) {
					params.systemUiVisibility |= 0x00000700;
				}
			} else if (Build.VERSION.SDK_INT >= 11) {
				int flag = U.resolveTransparentStatusBarFlag();
				if (flag != 0) {
					params.systemUiVisibility |= attrs.systemUiVisibility & flag;
				}
			}
		} else {
			// Without an activity an overlay window type is used: system alert below API 26,
			// application overlay through API 28, accessibility overlay above that.
			if (Build.VERSION.SDK_INT < 26) {
				params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
			} else {
				params.type = Build.VERSION.SDK_INT <= 28 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
			}
		}

		params.format = PixelFormat.TRANSLUCENT;
		params.windowAnimations = 0;

		// dismiss picks the WindowManager by the same rule, from the activity stored in the
		// Holder.
		WindowManager wm = activity != null ? activity.getWindowManager() : (WindowManager) instance.getContext().getSystemService(Context.WINDOW_SERVICE);
		wm.addView(instance, params);
		instance.requestFocus();
		instance.setVisibility(View.INVISIBLE);
		// show with animation once the menu has been laid out
		instance.post(new Runnable() {

			@Override
			public void run() {
				// Stops if the menu was dismissed before this ran; otherwise it reposts itself
				// until the card has a nonzero width, then shows it and starts the enter
				// animation.
				if (instance == null) {
					return;
				}
				ViewGroup group = (ViewGroup) instance;
				View view = group.getChildAt(0);
				if (view.getWidth() > 0) {
					instance.setVisibility(View.VISIBLE);
					Animation anim = AnimationUtils.loadAnimation(
							instance.getContext(), R.anim.l_kit_enter_popup_menu);
					view.startAnimation(anim);
				} else {
					instance.post(this);
				}
			}
		});
	}

	public static boolean dismiss() {
		return dismiss(null, 0);
	}
	/**
	 * Closes only a menu opened for this activity, delaying the exit animation by animOffset ms;
	 * with no menu, or one for another activity, it returns false.
	 */
	public static boolean dismissFor(Activity activity, long animOffset) {
		if (instance != null && ((Holder) instance.getTag()).activity == activity) {
			return dismiss(null, animOffset);
		} else {
			return false;
		}
	}
	/**
	 * Starts the exit animation on the card, delayed by animOffset; the window itself is removed
	 * only after the animation ends.
	 */
	private static boolean dismiss(final Runnable callback, long animOffset) {
		if (instance != null) {
			Context context = instance.getContext();
			ViewGroup group = (ViewGroup) instance;
			final View view = group.getChildAt(0);
			// instance is nulled below before the animation ends, so the root is captured here for
			// the removal.
			final View oldView = instance;
			Animation anim = AnimationUtils.loadAnimation(context,
					R.anim.l_kit_exit_popup_menu);
			anim.setStartOffset(animOffset);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (callback != null) {
						// The callback goes through the handler so it runs after this animation
						// callback returns.
						handler.post(callback);
					}
					if (oldView != null) {
						oldView.setVisibility(View.INVISIBLE);
						final Holder holder = (Holder) oldView.getTag();
						// Removal is posted after hiding the view rather than done inside the
						// animation callback; a failed removeView is ignored.
						oldView.post(new Runnable() {
							@Override
							public void run() {
								try {
									WindowManager wm = holder.activity != null ? holder.activity.getWindowManager() : (WindowManager) oldView.getContext().getSystemService(Context.WINDOW_SERVICE);
									wm.removeView(oldView);
								} catch (Exception e) {
								}
							}
						});
					}
				}
			});
			view.startAnimation(anim);

			Holder holder = (Holder) instance.getTag();
			// The dismiss listener fires at once, while the exit animation is still running.
			if (holder.onDismiss != null) {
				holder.onDismiss.onDismiss();
			}

			// Clearing instance now lets a new open proceed while the old window finishes
			// animating out.
			instance = null;
			return true;

		} else {
			return false;
		}
	}

	public static boolean isShowing() {
		return instance != null;
	}

	/**
	 * Tag on each menu root holding what dismiss needs after instance moves on; activity is null
	 * for overlay windows.
	 */
	private static class Holder {
		Activity activity;
		OnDismissListener onDismiss;

		Holder(Activity activity, OnDismissListener onDismiss) {
			this.activity = activity;
			this.onDismiss = onDismiss;
		}
	}

	/**
	 * Row built from the same item layout that exposes its radio button as Checkable, so ListView
	 * choice mode drives it.
	 */
	private static class CheckableItemView extends FrameLayout implements
			Checkable {

		private RadioButton radioButton;

		public CheckableItemView(Context context) {
			super(context);
			View.inflate(context, R.layout.l_kit_item_icon_text, this);
			radioButton = (RadioButton) findViewById(R.id.radioButton1);
		}

		@Override
		public void setChecked(boolean checked) {
			radioButton.setChecked(checked);
		}

		@Override
		public boolean isChecked() {
			return radioButton.isChecked();
		}

		@Override
		public void toggle() {
			radioButton.toggle();
		}

	}

	public interface AdapterCallback {
		public void onCreateView(View view);

		public void onGetView(View view, int position);
	}

	public interface OnDismissListener {
		public void onDismiss();
	}

	/**
	 * Values for colorfilter: NONE leaves icons untinted and VARIOUS tints them from the color
	 * cycle; any other value is applied as the tint color itself.
	 */
	public static final int COLOR_FILTER_NONE = 0;
	public static final int COLOR_FILTER_VARIOUS = 1;
}
