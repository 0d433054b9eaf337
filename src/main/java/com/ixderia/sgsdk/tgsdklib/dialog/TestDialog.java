/*
 * Builds a test dialog that lists ad entries for one placement, one row per entry with its name,
 * install state and a Ready/Not Ready badge. The constructor stores the entries list and
 * placement, builds a title plus ListView, and wraps them in a cancelable AlertDialog. refresh()
 * asks TGSDKAD.getInstance().couldShow for each entry, writes the answer into that entry's ready
 * flag, and notifies the adapter so the rows are rebuilt from those flags. Tapping a ready row
 * asks TGSDKAD to show that entry for the placement and dismisses the dialog. Every dismissal is
 * forwarded to the optional DismissListener, and show() sizes the window from the display size.
 */
package com.ixderia.sgsdk.tgsdklib.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixderia.sgsdk.tgsdklib.ad.TGSDKAD;

import java.util.List;

public final class TestDialog {
    // =================================
    // Object Field
    // =================================
    private final String     placementId;

    private Activity         activity;
    private AlertDialog      dialog   = null;
    private ListView         listView;
    private ItemAdapter      adapter;
    /**
     * The constructor stores the caller's list reference here. refresh() writes ready flags into
     * these same objects, and the adapter reads them by position, so the list must not be null.
     */
    private List<AdEntry>    entries;

    /**
     * May stay null. It is read only when the dialog is dismissed, so it can be set before or
     * after show().
     */
    private DismissListener  dismissListener;

    // =================================
    // Constructors
    // =================================
    public TestDialog(Activity activity, String placementId, List<AdEntry> list) {
        this.activity = activity;
        this.placementId = placementId;
        this.entries = list;

        // Create view
        LinearLayout root = new LinearLayout(this.activity);
        {
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(Color.parseColor("#ffffffff"));
            root.setPadding(20, 20, 20, 20);
            root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));


            TextView title = new TextView(this.activity);
            {
                title.setTextColor(Color.parseColor("#000000"));
                title.setTextSize(21.0f);
                title.setText("TGSDK1.8.4p3-Test View");
            }
            root.addView(title, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));


            listView = new ListView(this.activity);
            {
                listView.setSelector(new ColorDrawable(Color.parseColor("#ff303F9F")));
                adapter = new ItemAdapter();
                listView.setAdapter(adapter);
            }
            root.addView(listView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // setCancelable(true) lets the user cancel the dialog, and a cancelled dialog is also
        // dismissed, so the dismiss listener below runs in that case too.
        dialog = new AlertDialog.Builder(this.activity).setView(root).setCancelable(true).create();

        dialog.setOnDismissListener( new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                // Runs for a row tap and for a user cancel alike. The field is read at dismissal
                // time, so a listener set after construction is still called.
                if ( dismissListener != null )
                    dismissListener.onDismissed();
            }
        } );
    }

    // =================================
    // Public Methods
    // =================================
    public TestDialog show() {
        // The dialog is always created in the constructor, so this check only stops a second show
        // while the dialog is visible. Returning this allows chaining such as new
        // TestDialog(...).show().
        if (dialog == null || dialog.isShowing())
            return this;

        dialog.show();


        // The display size is read again on every show(), so a rotation between calls is picked
        // up.
        ScreenSize screenSize = new ScreenSize(this.activity);

        {
            // If getWindow() returns null, the NullPointerException is swallowed and the dialog
            // keeps its default size.
            try {
                // The long side gets the 240 px margin. For example, portrait 1080x1920 gives
                // 980x1680, and landscape 1920x1080 gives 1680x980.
                if (screenSize.getHeight() > screenSize.getWidth()) {
                    dialog.getWindow().setLayout(screenSize.getWidth() - 100, screenSize.getHeight() - 240);
                } else {
                    dialog.getWindow().setLayout(screenSize.getWidth() - 240, screenSize.getHeight() - 100);
                }
            } catch (NullPointerException ignore) {
            }
        }

        return this;
    }

    public final void refresh() {
        // An empty list skips the loop and only notifies the adapter. A null list throws here.
        for (int i = 0; i < entries.size(); ++i) {
            AdEntry item = entries.get(i);

            item.setReady(
                    TGSDKAD.getInstance().couldShow(placementId, item.getName()));

        }
        if (listView != null && listView.getAdapter() != null) {
            if (adapter != null) {
                // This makes the ListView call getView again, which rebuilds each badge from the
                // flags just written.
                adapter.notifyDataSetChanged();
            }
        }
    }

    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }


    // =================================
    // Inner Classes
    // =================================
    public interface DismissListener {
        void onDismissed();
    }


    /**
     * Captures the default display size in pixels once, at construction. Later display changes
     * need a new instance.
     */
    public final class ScreenSize {
        private final Point size;

        public ScreenSize(Context context) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            size = new Point();
            wm.getDefaultDisplay().getSize(size);
        }

        public final int getWidth() {
            return size.x;
        }

        public final int getHeight() {
            return size.y;
        }
    }

    /**
     * Reads the outer entries list directly. getItem and getItemId both return the position
     * itself, not the entry.
     */
    private final class ItemAdapter extends BaseAdapter {
        @Override
        public final int getCount() {
            return entries.size();
        }

        @Override
        public final Object getItem(int position) {
            return position;
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            // Declared final so the click listener below captures this row's entry.
            final AdEntry entry;

            // Build the view
            FrameLayout root = new FrameLayout(activity);
            // convertView is ignored, so every call builds a new row view.
            root.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));


            TextView text = new TextView(activity);
            text.setTextColor(Color.parseColor("#ff000000"));
            entry = entries.get(position);

            // For the name "abc" when not installed, this gives "abc   :     uninstall". The span
            // below then colors from the index of "uninstall" to the end of the string in red.
            // Installed rows get no span.
            String str = String.format("%s   :     %s", entry.getName(), entry.isInstalled() ? "install" : "uninstall");
            SpannableString spanText = new SpannableString(str);

            if (str.contains("uninstall")) {
                int startIndex = str.indexOf("uninstall");
                spanText.setSpan(new ForegroundColorSpan(Color.RED), startIndex, str.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            text.setPadding(20, 30, 10, 30);


            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps on rows that are not ready do nothing.
                    if (entry.isReady()) {
                        // The show request is made before dismiss(), so the DismissListener runs
                        // after TGSDKAD has been asked to show the ad.
                        TGSDKAD.getInstance().show(activity, placementId, entry.getName());
                        dialog.dismiss();
                    }
                }
            });
            text.setText(spanText);
            root.addView(text, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));


            TextView status = new TextView(activity);
            // The color and label come from the ready flag at the moment the view is built, so the
            // badge changes only after refresh() notifies the adapter.
            status.setBackgroundColor(Color.parseColor(entry.isReady() ? "#FFBE1640" : "#FF5AA1A9"));
            status.setText(entry.isReady() ? "Ready" : "Not Ready");
            status.setPadding(20, 5, 5, 10);
            status.setTextColor(Color.parseColor("#ffffff"));

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The text and the badge share one FrameLayout. The text sits at the start and the
            // badge is pinned to the end, vertically centered, 30 px in from the right edge.
            layoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            layoutParams.rightMargin = 30;
            root.addView(status, layoutParams);


            return root;

        }

    }
}
