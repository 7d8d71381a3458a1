/*
 * Shows a popup overlay listing one app's active notifications, added straight to the activity's
 * window manager instead of as a dialog. The constructor fills the shared list through loadList,
 * with a null placeholder at index 0 for a "launch app" row. open() picks a light or dark theme
 * from the last notification's rendered text, builds the panel, binds an AnimateListView adapter
 * to that same list and registers two broadcast receivers. Count-update broadcasts reload the list
 * while the panel is attached; back key, outside taps, row clicks and the dismiss broadcast go
 * through dismiss(), which unregisters the receivers and removes the window after an exit
 * animation. Inflated notification views are cached by key in mapItemView and reused by the
 * adapter.
 */
package com.ss.launcher.counter;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.ss.launcher.kit.R;
import com.ss.launcher.utils.Launcher;
import com.ss.launcher.utils.LauncherActivityInfoCompat;
import com.ss.utils.U;
import com.ss.view.AnimateListView;
import com.ss.view.ItemIdMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NotificationsPanel {
	/**
	 * Sent by dismissAll; every panel that is open has registered for it, so all of them close on
	 * one broadcast.
	 */
	private static final String ACTION_DISMISS = "com.ss.launcher.counter.NotificationsPanel.ACTION_DISMISS";
	/**
	 * Sentinel id for the placeholder row: it is the cache key of its view, its id in the item
	 * mapper, and its hash is its adapter item id.
	 */
	private static final String LAUNCH_APP = "__launch_app";

	/**
	 * Non-null only between open and dismiss, so the receivers, updateItems and the reveal loop
	 * also use it as the "is showing" flag.
	 */
	private RelativeLayout instance;
	private Activity activity;
	private LauncherActivityInfoCompat info;
	private Callback callback;
	/**
	 * Chosen by initContextTheme and used for every view the panel inflates, so open must call
	 * initContextTheme before building anything.
	 */
	private Context contextTheme;
	/**
	 * The adapter is built over this same instance, so any change here is what the list view shows
	 * after notifyDataSetChanged.
	 */
	private List<StatusBarNotification> list = new ArrayList<>(10);
	/**
	 * A cached view can sit in only one row's frame, so getView inflates a fresh one when the
	 * cached view is already attached to another row.
	 */
	private HashMap<String, View> mapItemView = new HashMap<>(10);

	private BroadcastReceiver onNotiChanged = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (instance == null)
				return;

			// isAttachedToWindow needs API 19; older devices skip this check and rely on the null
			// test above.
			if (Build.VERSION.SDK_INT >= 19 && !instance.isAttachedToWindow())
				return;

			AnimateListView lv = instance.findViewById(R.id.listItems);

			if (lv != null) {
				lv.animateItemsOnNextLayout();
				// loadList() appends and inserts a leading null, so the list must be emptied first
				// or rows and placeholders would pile up. Cached row views are dropped too, since a
				// notification updated under the same key would keep its old content.
				list.clear();
				mapItemView.clear();
				loadList();
				((ArrayAdapter) lv.getAdapter()).notifyDataSetChanged();
			}
		}
	};

	private BroadcastReceiver onDismissRequested = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			dismiss();
		}
	};

	/**
	 * Loading here lets callers ask hasItems before deciding whether to open the panel.
	 */
	public NotificationsPanel(Activity activity, LauncherActivityInfoCompat info, Callback callback) {
		this.activity = activity;
		this.info = info;
		this.callback = callback;

		loadList();
	}

	/**
	 * With a null info nothing is loaded and no placeholder is added, so the list stays empty.
	 */
	private void loadList() {
		if (info != null) {
			NotiCounter.getStatusBarNotifications(info.getComponentName(), info.getUser(), list, true, true);

			// Walks backwards so remove(i) never shifts an entry that has not been visited yet.
			// Entries that are not launchable, not clearable, or have neither a heads-up nor a
			// normal content view are dropped; e.g. 3 fetched with one unclearable leaves 2, plus
			// the placeholder gives size 3.
			for (int i = list.size() - 1; i >= 0; i--) {
				StatusBarNotification noti = list.get(i);
				if (!NotiCounter.isLaunchable(noti) || !noti.isClearable() || getHeadsUpContentView(activity, noti.getNotification()) == null && getContentView(activity, noti.getNotification()) == null)
					list.remove(i);
			}
			list.add(0, null);
		}
	}

	/**
	 * Reloads only while closed; while open, the onNotiChanged receiver handles refreshes and also
	 * clears the view cache.
	 */
	public void updateItems() {
		if (instance == null) {
			list.clear();
			loadList();
		}
	}

	/**
	 * Index 0 is the placeholder, so a size of 1 means only the launch row exists.
	 */
	public boolean hasItems() {
		return list.size() > 1;
	}

	/**
	 * Inflates the last notification's content and tests its text: light text selects the dark
	 * device theme, otherwise the light one. The inflated view is cached so getView reuses it
	 * instead of inflating twice; with no items or a failed inflation the activity itself is the
	 * context.
	 */
	private void initContextTheme() {
		if (hasItems()) {
			StatusBarNotification cursor = list.get(list.size() - 1);
			if (cursor != null) {
				ViewGroup v = inflateItemContent(cursor);
				if (v != null) {
					if (hasLightText(v))
						contextTheme = new ContextThemeWrapper(activity, android.R.style.Theme_DeviceDefault);
					else
						contextTheme = new ContextThemeWrapper(activity, android.R.style.Theme_DeviceDefault_Light);

					mapItemView.put(getKey(cursor), v);
					return;
				}
			}
		}
		contextTheme = activity;
	}


	/**
	 * Before API 20 the key is built by string concatenation, so a null tag appears as the text
	 * "null".
	 */
	private String getKey(StatusBarNotification noti) {
		if (Build.VERSION.SDK_INT >= 20)
			return noti.getKey();
		else
			return noti.getPackageName() + noti.getTag() + noti.getId();
	}

	/**
	 * Notifications with actions use the normal content view; others prefer the heads-up view and
	 * fall back to the normal one. The Boolean tag records which was used, and getView reads it to
	 * decide whether action buttons are shown. Any failure, including a null RemoteViews, is
	 * caught and yields null.
	 */
	private ViewGroup inflateItemContent(StatusBarNotification noti) {
		RemoteViews remoteViews;
		Notification n = noti.getNotification();
		boolean _isHeadsUp = false;

		if (hasActions(n))
			remoteViews = getContentView(activity, n);
		else {
			remoteViews = getHeadsUpContentView(activity, n);
			if (remoteViews != null)
				_isHeadsUp = true;
			else
				remoteViews = getContentView(activity, n);
		}

		final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		ViewGroup contentView;
		try {
			View view = inflater.inflate(remoteViews.getLayoutId(), null);
			remoteViews.reapply(activity, view);
			contentView = (ViewGroup) view;

			// Blocking focus in the notification's own views keeps the list row itself clickable.
			contentView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			contentView.setTag(_isHeadsUp);

			// On one device maker the notification header is hidden; INVISIBLE keeps its space so
			// the layout does not shift.
			if (Build.MANUFACTURER.toLowerCase().contains("xiaomi")) {
				View v = findNotificationHeaderView(contentView);
				if (v != null)
					v.setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return contentView;
	}

	/**
	 * Depth-first search that matches by class name suffix, so no reference to the header class is
	 * needed.
	 */
	private View findNotificationHeaderView(ViewGroup container) {
		for (int i = 0; i < container.getChildCount(); i++) {
			View v = container.getChildAt(i);
			if (v.getClass().getName().endsWith(".NotificationHeaderView"))
				return v;

			if (v instanceof ViewGroup) {
				View child = findNotificationHeaderView((ViewGroup) v);
				if (child != null)
					return child;
			}
		}
		return null;
	}

	/**
	 * True if any TextView anywhere in the tree has a default text color with darkness below 0.15;
	 * results of nested groups are ORed in.
	 */
	private boolean hasLightText(ViewGroup container) {
		boolean result = false;
		for (int i = 0; i < container.getChildCount(); i++) {
			View v = container.getChildAt(i);
			if (v instanceof ViewGroup)
				result |= hasLightText((ViewGroup) v);
			else if (v instanceof TextView) {
				TextView tv = (TextView) v;
				float darkness = U.getDarkness(tv.getTextColors().getDefaultColor());
				if (darkness < 0.15f)
					result = true;
			}
		}
		return result;
	}

	/**
	 * Prefers the view stored on the notification; on API 24+ it is rebuilt through
	 * recoverBuilder, and any exception there gives null.
	 */
	public static RemoteViews getContentView(Context context, Notification n) {
		if (n.contentView != null)
			return n.contentView;
		else if (Build.VERSION.SDK_INT >= 24) {
			try {
				return Notification.Builder.recoverBuilder(context, n).createContentView();
			} catch (Exception e) {
				return null;
			}
		} else
			return null;
	}

	/**
	 * The headsUpContentView field exists only from API 21, hence the version test before reading
	 * it.
	 */
	private RemoteViews getHeadsUpContentView(Context context, Notification n) {
		if (Build.VERSION.SDK_INT >= 21 && n.headsUpContentView != null)
			return n.headsUpContentView;
		else if (Build.VERSION.SDK_INT >= 24) {
			try {
				return Notification.Builder.recoverBuilder(context, n).createHeadsUpContentView();
			} catch (Exception e) {
				return null;
			}
		} else
			return null;
	}

	/**
	 * A null notification counts as having no actions, which is how updateActions(null) hides
	 * every button.
	 */
	private boolean hasActions(Notification n) {
		return Build.VERSION.SDK_INT >= 19 && n != null && n.actions != null && n.actions.length > 0;
	}

	public void open(CharSequence title, Drawable icon, CharSequence label) {
		initContextTheme();

		// The back key is caught in dispatchKeyEvent because the overlay is its own window, not
		// part of the activity's key handling.
		instance = new RelativeLayout(contextTheme) {
			@Override
			public boolean dispatchKeyEvent(KeyEvent event) {
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
					dismiss();
					return true;
				}
				return super.dispatchKeyEvent(event);
			}
		};
		instance.requestFocus();
		// Taps on the full-screen overlay outside the popup land here and close the panel.
		instance.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		ViewGroup popup = (ViewGroup) View.inflate(contextTheme, R.layout.l_lk_noti_panel, null);
		// CHANGING transitions let the popup animate its height as rows are removed.
		popup.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

		// Fixed width from resources, centered and pinned to the bottom of the overlay.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(activity.getResources().getDimensionPixelSize(R.dimen.l_kit_popupmenu_width), ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		instance.addView(popup, lp);

		instance.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				return false;
			}
		});

		if (callback != null) {
			View custom = callback.getCustomOptions(contextTheme, NotificationsPanel.this);
			if (custom != null) {
				FrameLayout frame = instance.findViewById(R.id.frameOptions);
				frame.addView(custom);
			}
		}

		// Padding by the system insets keeps the popup clear of the status and navigation bars.
		Rect inset = new Rect();
		U.getInsets(activity, inset);
		instance.setPadding(inset.left, inset.top, inset.right, inset.bottom);

		TextView textTitle = instance.findViewById(com.ss.view.R.id.textTitle);
		textTitle.setText(title);

		// Only cancels the notifications; the list is rebuilt later when the count-update
		// broadcast reaches onNotiChanged.
		instance.findViewById(R.id.btnClearAll).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (StatusBarNotification noti : list) {
					if (noti != null && noti.isClearable())
						NotiCounter.cancelNotification(noti);
				}
			}
		});

		final AnimateListView listView = instance.findViewById(R.id.listItems);

		// A light title color (darkness under 0.5) means a dark background, so the popup
		// background gets a dark overlay and a faint divider is added.
		boolean bkDark = U.getDarkness(textTitle.getTextColors().getDefaultColor()) < 0.5f;

		if (bkDark) {
			View bk = instance.getChildAt(0);
			bk.getBackground().setColorFilter(0xE0000000, PorterDuff.Mode.SRC_ATOP);
			listView.setDivider(new ColorDrawable(0x4DA0A0A0));
			listView.setDividerHeight(1);
		}

		listView.setOnSwipeListener(new AnimateListView.OnSwipeListener() {
			@Override
			public void onSwipedOut(AnimateListView listView, int position) {
				// The list height is frozen at its current pixel value before the row is removed,
				// so the popup does not jump while the remaining items animate.
				ArrayAdapter<StatusBarNotification> adapter = (ArrayAdapter<StatusBarNotification>) listView.getAdapter();
				StatusBarNotification noti = adapter.getItem(position);

				ViewGroup.LayoutParams lp;
				lp = listView.getLayoutParams();
				lp.height = listView.getHeight();
				((ViewGroup) listView.getParent()).updateViewLayout(listView, lp);
				listView.animateItemsOnNextLayout();

				list.remove(noti);
				adapter.notifyDataSetChanged();

				NotiCounter.cancelNotification(noti);
			}

			@Override
			public boolean canSwipe(int position) {
				// Row 0 is the launch row and cannot be swiped away.
				return position > 0;
			}
		});
		listView.setSwipeColor(0xfff44336);
		listView.setItemIdMapper(new ItemIdMapper() {
			@Override
			public Object getId(Object item) {
				if (item == null)
					return LAUNCH_APP;

				StatusBarNotification noti = (StatusBarNotification) item;
				return getKey(noti);
			}
		});
		listView.setVerticalFadingEdgeEnabled(true);

		// Item ids come from notification keys, so a row keeps its id across reloads and the list
		// view can animate it.
		final ArrayAdapter<StatusBarNotification> adapter = new ArrayAdapter<StatusBarNotification>(contextTheme, 0, list) {
			@Override
			public long getItemId(int position) {
				if (position == 0)
					return LAUNCH_APP.hashCode();

				StatusBarNotification cursor = getItem(position);
				return getKey(cursor).hashCode();
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view;

				ViewHolder holder;
				if (convertView == null) {
					view = View.inflate(contextTheme, R.layout.l_lk_item_noti, null);

					holder = new ViewHolder();
					holder.frameContent = view.findViewById(R.id.frameContent);
					holder.layoutActions = view.findViewById(R.id.layoutActions);
					view.setTag(holder);
				} else
					holder = (ViewHolder) (view = convertView).getTag();

				if (position == 0) {
					View v;

					v = mapItemView.get(LAUNCH_APP);
					// The cached launch view is reused unless it is attached to a different row;
					// the icon padding is doubled, e.g. 8 px becomes 16 px.
					if (v == null || (v.getParent() != null && v != holder.getContent())) {
						v = View.inflate(contextTheme, com.ss.view.R.layout.l_kit_item_icon_text, null);
						v.findViewById(com.ss.view.R.id.radioButton1).setVisibility(View.GONE);

						View btnIcon = v.findViewById(com.ss.view.R.id.icon);
						btnIcon.setBackgroundResource(R.drawable.bg_lk_circle);

						int p = btnIcon.getPaddingLeft() * 2;
						btnIcon.setPadding(p, p, p, p);

						((ImageView) btnIcon).setImageDrawable(icon);

						TextView t = v.findViewById(com.ss.view.R.id.text);
						t.setText(label);

						mapItemView.put(LAUNCH_APP, v);
					}
					holder.setContent(v);
					holder.updateActions(null);
				} else {
					final StatusBarNotification noti = getItem(position);
					Notification n = noti.getNotification();
					String key = getKey(noti);

					ViewGroup cache = (ViewGroup) mapItemView.get(key);
					if (cache == null || (cache.getParent() != null && cache != holder.getContent())) {
						cache = inflateItemContent(noti);
						if (cache != null)
							mapItemView.put(getKey(noti), cache);
					}

					if (cache != null) {
						holder.setContent(cache);
						// Heads-up layouts get no extra action buttons; normal layouts show the
						// notification's actions below the content.
						if ((Boolean) cache.getTag())
							holder.updateActions(null);
						else
							holder.updateActions(n);
					} else {
						// A notification whose content cannot be inflated gets an empty row with
						// no buttons.
						holder.setContent(null);
						holder.updateActions(null);
					}
				}

				return view;
			}
		};

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row 0 starts the app's main activity; any other row tries the notification's own
				// intent.
				if (position == 0) {
					Intent intent = Launcher.getInstance().getActionMainIntent(info.getComponentName(), info.getUser());
					activity.startActivity(intent);
				} else {
					StatusBarNotification noti = list.get(position);
					// The callback learns whether launching the notification intent succeeded;
					// both paths end by closing the panel.
					if (NotiCounter.launchNotificationIntent(noti)) {
						if (callback != null)
							callback.onItemClick(noti, true);
					} else {
						if (callback != null)
							callback.onItemClick(noti, false);
					}
				}
				dismiss();
			}
		});
		listView.setAdapter(adapter);

		WindowManager.LayoutParams lpWin = new WindowManager.LayoutParams();
		lpWin.width = ViewGroup.LayoutParams.MATCH_PARENT;
		lpWin.height = ViewGroup.LayoutParams.MATCH_PARENT;
		lpWin.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

		WindowManager.LayoutParams lpSrc = activity.getWindow().getAttributes();
		// Flags are copied from the activity window only where the activity sets them, so the
		// overlay matches its fullscreen and bar settings.
		lpWin.flags |= lpSrc.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN;

		if (Build.VERSION.SDK_INT >= 19) {
			if (Build.VERSION.SDK_INT >= 21) {
				lpWin.flags |= lpSrc.flags & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS; // Requests to draw the system bars.
				lpWin.flags |= lpSrc.flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS; // Lets the window extend outside the screen.
			}
			if (Build.VERSION.SDK_INT >= 28)
				lpWin.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;

			lpWin.flags |= lpSrc.flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
			lpWin.flags |= lpSrc.flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;

			if (Build.VERSION.SDK_INT >= 30)
				lpWin.systemUiVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

		} else {
			// Before API 19 a device-specific transparent status bar flag is used, and only when
			// the activity window already has it set.
			int flag = U.resolveTransparentStatusBarFlag();
			if (flag != 0)
				lpWin.systemUiVisibility |= lpSrc.systemUiVisibility & flag;
		}

		lpWin.format = PixelFormat.TRANSLUCENT;
		lpWin.windowAnimations = 0;

		(activity != null ? activity.getWindowManager() : (WindowManager) instance.getContext().getSystemService(Context.WINDOW_SERVICE)).addView(instance, lpWin);

		// The panel stays invisible until the popup has been laid out; the posted runnable retries
		// each frame until its width is positive, then shows it with the enter animation, and
		// stops if dismiss ran meanwhile.
		instance.setVisibility(View.INVISIBLE);
		instance.post(new Runnable() {
			@Override
			public void run() {
				if (instance == null)
					return;

				View v = instance.getChildAt(0);
				if (v.getWidth() > 0) {
					instance.setVisibility(View.VISIBLE);
					v.startAnimation(AnimationUtils.loadAnimation(instance.getContext(), com.ss.view.R.anim.l_kit_enter_popup_menu));
				} else
					instance.post(this);
			}
		});

		// These registrations pair with the unregister calls in dismiss, which run whenever
		// instance is set, so open must have run first.
		activity.registerReceiver(onNotiChanged, new IntentFilter("com.ss.launcher.counter.ACTION_ON_UPDATE_COUNTS"));
		activity.registerReceiver(onDismissRequested, new IntentFilter(ACTION_DISMISS));
	}

	/**
	 * Returns false when not showing. The listener keeps its own reference to the root because
	 * instance is set to null right after the animation starts; removal is posted and any
	 * exception ignored in case the window is already gone.
	 */
	public boolean dismiss() {
		if (instance != null) {
			activity.unregisterReceiver(onNotiChanged);
			activity.unregisterReceiver(onDismissRequested);

			Context context = instance.getContext();
			View v = instance.getChildAt(0);

			Animation anim = AnimationUtils.loadAnimation(context, com.ss.view.R.anim.l_kit_exit_popup_menu);
			anim.setAnimationListener(new Animation.AnimationListener() {
				private View view = instance;

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					view.setVisibility(View.INVISIBLE);
					view.post(new Runnable() {
						@Override
						public void run() {
							try {
								Context context = view.getContext();
								(context instanceof Activity ? ((Activity) context).getWindowManager() : (WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).removeView(view);
							} catch (Exception ignored) {
							}
						}
					});
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});
			v.startAnimation(anim);
			instance = null;

			// Cached views belong to this window, so they are dropped and the next open inflates
			// fresh ones.
			mapItemView.clear();
			return true;
		} else
			return false;
	}

	/**
	 * Static, so any code with a context can close every open panel without holding a reference to
	 * one.
	 */
	public static void dismissAll(Context c) {
		c.sendBroadcast(new Intent(ACTION_DISMISS));
	}

	public interface Callback {
		void onItemClick(StatusBarNotification noti, boolean launched);

		View getCustomOptions(Context context, NotificationsPanel panel);

		AlertDialog.Builder getAlertDialogBuilder();
	}

	private class ViewHolder implements View.OnClickListener {
		FrameLayout frameContent;
		LinearLayout layoutActions;

		View getContent() {
			return frameContent.getChildCount() > 0 ? frameContent.getChildAt(0) : null;
		}

		/**
		 * A view can have only one parent, so it is detached from a previous row before being
		 * added here.
		 */
		void setContent(View v) {
			frameContent.removeAllViews();
			if (v != null && v.getParent() != frameContent) {
				if (v.getParent() != null)
					((ViewGroup) v.getParent()).removeView(v);

				frameContent.addView(v);
			}
		}

		/**
		 * Fills at most as many actions as there are buttons in the layout and hides the rest;
		 * e.g. 3 buttons and 2 actions show 2 and hide the third. Actions with several remote
		 * inputs or fixed choices are hidden, since the reply dialog offers a single free-text
		 * field.
		 */
		void updateActions(Notification n) {
			if (hasActions(n)) {
				int len = Math.min(layoutActions.getChildCount(), n.actions.length);
				for (int i = 0; i < len; i++) {
					Notification.Action action = n.actions[i];
					TextView btnAction = (TextView) layoutActions.getChildAt(i);

					if (Build.VERSION.SDK_INT >= 20) {
						RemoteInput[] inputs = action.getRemoteInputs();
						if (inputs != null && (inputs.length > 1 || inputs[0].getChoices() != null)) {
							btnAction.setVisibility(View.GONE);
							continue;
						}
					}

					btnAction.setVisibility(View.VISIBLE);
					btnAction.setText(action.title);
					btnAction.setOnClickListener(this);
					btnAction.setTag(action);
				}

				for (int i = len; i < layoutActions.getChildCount(); i++)
					layoutActions.getChildAt(i).setVisibility(View.GONE);

			} else
				for (int i = 0; i < layoutActions.getChildCount(); i++)
					layoutActions.getChildAt(i).setVisibility(View.GONE);
		}

		@Override
		public void onClick(View v) {
			if (Build.VERSION.SDK_INT >= 19) {
				Notification.Action action = (Notification.Action) v.getTag();

				if (Build.VERSION.SDK_INT >= 20 && action.getRemoteInputs() != null)
					onEditReply(action);
				else {
					try {
						action.actionIntent.send();
					} catch (PendingIntent.CanceledException e) {
						e.printStackTrace();
					}
				}
			}
		}

		/**
		 * The callback's builder is preferred so the dialog can match the host's styling; the same
		 * text is stored under every input's result key, and empty text sends nothing.
		 */
		private void onEditReply(final Notification.Action action) {
			AlertDialog.Builder b;

			if (callback != null)
				b = callback.getAlertDialogBuilder();
			else
				b = new AlertDialog.Builder(layoutActions.getContext());

			View dlgView = View.inflate(b.getContext(), R.layout.l_lk_dlg_reply, null);
			final EditText editText = dlgView.findViewById(R.id.editText);
			editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (editText != null && hasFocus) {
						// Posting lets the keyboard request run after the dialog window is
						// attached; the attach check skips it if the dialog is already gone.
						editText.post(new Runnable() {
							@Override
							public void run() {
								if (editText == null || !editText.isAttachedToWindow())
									return;

								InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
							}
						});
					}
				}
			});

			b.setTitle(action.title).setView(dlgView);
			b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					CharSequence text = editText.getText();
					if (!TextUtils.isEmpty(text)) {
						Bundle bundle = new Bundle();
						RemoteInput[] inputs = action.getRemoteInputs();
						for (RemoteInput input : inputs)
							bundle.putString(input.getResultKey(), text.toString());

						Intent intent = new Intent();
						RemoteInput.addResultsToIntent(inputs, intent, bundle);
						try {
							action.actionIntent.send(editText.getContext(), 0, intent);
						} catch (PendingIntent.CanceledException e) {
							e.printStackTrace();
						}
					}
				}
			});
			b.setNegativeButton(android.R.string.cancel, null);
			b.show();
			editText.requestFocus();
		}
	}
}
