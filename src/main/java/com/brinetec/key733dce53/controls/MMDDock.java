/*
 * Builds a bottom bar with two rows that take turns filling this view. The main row shows up to
 * five weighted cells from the configuration's dock items, followed by a "..." cell. Pressing
 * "..." rebuilds the second row and swaps it in. That row holds the actions registered through
 * addMoreAction, a quit cell and another "...". Choosing a registered action or "..." puts the
 * main row back. Dock item clicks go to the application's state machine, which browses to the
 * item's onselect target; for targets that can become exit states, it also records the exit state
 * and finishes the activity on a posted message. Both rows are built by _addItem and addSeparator,
 * which read the shared config field.
 */
package com.brinetec.key733dce53.controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinetec.key733dce53.R;
import com.brinetec.key733dce53.model.Configuration;
import com.brinetec.key733dce53.model.Configuration.Dock.DockItem;
import com.brinetec.key733dce53.model.Configuration.FreeLayoutState;
import com.brinetec.key733dce53.model.Configuration.State;
import com.brinetec.key733dce53.model.GlobalState;
import com.brinetec.key733dce53.model.Utils;

import java.util.ArrayList;

public class MMDDock extends LinearLayout {
    /**
     * Items beyond the fifth in config.dock.items are ignored: seven configured items give five
     * cells plus the "..." cell.
     */
    private static final int MAX_DOCK_CUSTOM_ITEMS = 5;

    /**
     * mainll and morell are the two rows; only one of them is a child of this view at a time.
     */
    private LinearLayout mainll;
    private LinearLayout morell;
    private LinearLayout moreItem;

    private Configuration config;
    private ArrayList<MoreItem> moreItems;

    private Context mContext;
    /**
     * Set only by the three-argument constructor and null otherwise; a dock item whose target has
     * this state's id does nothing when clicked, and it is passed to every browse call.
     */
    private State mAttachedState = null;
    /**
     * Set to mAttachedState while building the main row if any dock item targets the attached
     * state; stays null otherwise.
     */
    private State mLatestMatchingState = null;

    /**
     * Callback for a registered "more" action, run when its cell is pressed.
     */
    public interface IFunction {
        public void execute();
    }

    /**
     * One registered "more" action: a drawable id, a string id resolved with getString each time
     * the second row is built, and its callback.
     */
    private class MoreItem {
        protected int imageResource;
        protected int captionResource;
        protected IFunction function;
    }

    public MMDDock(Context context) {
        super(context);
        mContext = context;
        initLayout();
    }

    public MMDDock(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initLayout();
    }

    public MMDDock(Context context, State attachedState) {
        super(context);
        mContext = context;
        mAttachedState = attachedState;
        initLayout();
    }

    /**
     * moreItems starts empty here, so actions can be registered after construction and still
     * appear, because the second row is only built when "..." is pressed.
     */
    private void initLayout() {
        moreItems = new ArrayList<MoreItem>();

        initMainLayout();
        showMainLayout();
    }

    /**
     * Re-reads the configuration from the application object and builds a fresh mainll; the row
     * becomes visible only through showMainLayout.
     */
    public void initMainLayout() {
        final GlobalState gs = Utils.getApplication(mContext);

        config = gs.getConfiguration();

        mainll = new LinearLayout(mContext);
        mainll.setOrientation(LinearLayout.HORIZONTAL);

        // Stops at the smaller of the configured item count and MAX_DOCK_CUSTOM_ITEMS.
        for (int i = 0; i < config.dock.items.size() && i < MAX_DOCK_CUSTOM_ITEMS; i++) {
            final DockItem dockItem = config.dock.items.get(i);

            FrameLayout ll = addItem(mainll, dockItem.icon, dockItem.caption);

            // Resolved at build time only to find out whether this item points back to the
            // attached state; the click handler resolves it again.
            State itemTargetstate = config.getOnSelectState(dockItem.onselect);

            if (mAttachedState != null && itemTargetstate != null && mAttachedState.id.equals(itemTargetstate.id)) {
                // This dock should be the dock of myself
                mLatestMatchingState = mAttachedState;
            }

            ll.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Looked up again at click time from config, so a null result (no resolvable
                    // target) falls through to a plain browse with no exit state handling.
                    State state = config.getOnSelectState(dockItem.onselect);

                    if (state != null) {

                        // Clicking the item for the screen this dock already belongs to is a
                        // no-op.
                        if (mAttachedState == null || !mAttachedState.id.equals(state.id)) {

                            // The exit state id is stored before browsing so the state machine
                            // already knows it when the new state is opened.
                            if (stateCanBecomeExitState(state)) {
                                // know which was the exit state
                                gs.getStateMachine().setExitStateId(mContext, state.id);
                            }

                            gs.getStateMachine().browse(mContext, dockItem.onselect, null, null, mAttachedState);

                            // The same test is repeated after browse, so an exit state that was
                            // recorded is always followed by finishing the activity, and a state
                            // that was not recorded never finishes it.
                            if (stateCanBecomeExitState(state)) {
                                // exit later, so we don't interfere with the browsing action
                                v.post(new Runnable() {
                                    public void run() {
                                        gs.getStateMachine().finishActivityForResult(mContext);
                                    }
                                });
                            }

                        }

                    }
                    else {
                        // browse without a defined exit state
                        gs.getStateMachine().browse(mContext, dockItem.onselect, null, null, mAttachedState);
                    }
                }
            });

            // A separator follows every dock item, including the last, so one also sits before the
            // "..." cell.
            addSeparator(mainll);
        }

        // "..." swaps in the second row (more actions, quit).
        addItem(mainll, -1, "...").setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreLayout();
            }
        });
    }

    /**
     * Defaults to true. Free layout states qualify only if hasVisibleFooter returns true, and the
     * listed media, email, URL, call and SMS states never do. For example, a free layout with no
     * visible footer returns false, so clicking it neither records an exit state nor finishes the
     * current activity.
     */
    private boolean stateCanBecomeExitState(State state) {
         boolean res = true;

        switch (state.type) {
            case STATE_FREE_LAYOUT:
                FreeLayoutState freeLayoutState = (FreeLayoutState) state;

                res = freeLayoutState.hasVisibleFooter();
                break;
            case STATE_MEDIA_STREAM:
            case STATE_OPEN_EMAIL:
            case STATE_OPEN_URL:
            case STATE_MAKE_CALL:
            case STATE_SEND_SMS:
                res = false;
                break;
            default:
                break;
        }

        return res;
    }

    /**
     * Rebuilt on every showMoreLayout call, so it reflects all actions registered so far, in
     * registration order.
     */
    private void initMoreLayout() {
        final GlobalState gs = Utils.getApplication(mContext);

        config = gs.getConfiguration();

        morell = new LinearLayout(mContext);
        morell.setOrientation(LinearLayout.HORIZONTAL);

        for (int i = 0; i<moreItems.size(); i++) {
            final MoreItem mi = moreItems.get(i);

            // captionResource must be a valid string resource id, since getString is called on it
            // while building the row.
            FrameLayout ll = addItem(morell, mi.imageResource, mContext.getResources().getString(mi.captionResource));

            ll.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The action runs first, and then the main row replaces this one.
                    mi.function.execute();

                    showMainLayout();
                }
            });

            addSeparator(morell);
        }

        // The quit cell always comes after the registered actions, so with none registered the row
        // is just quit and "...".
        FrameLayout ll = addItem(morell, R.drawable.exit, mContext.getResources().getString(R.string.quit));
        ll.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                gs.getStateMachine().exitApplication(mContext);
            }
        });

        addSeparator(morell);

        // An image id of -1 gives a caption-only cell.
        ll = addItem(morell, -1, "...");
        ll.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showMainLayout();
            }
        });
    }

    /**
     * Builds a new morell each time and replaces mainll with it at full size.
     */
    private void showMoreLayout() {
        initMoreLayout();
        removeView(mainll);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(morell, lp);
    }

    /**
     * On the first call, from initLayout, morell has not been built yet; afterwards this removes
     * the second row before re-adding mainll.
     */
    private void showMainLayout() {
        removeView(morell);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(mainll, lp);
    }

    /**
     * For icons given as configuration paths; the resource id is set to -1 so the path is used.
     */
    private FrameLayout addItem(ViewGroup parent, String imageResource, String caption) {
        return _addItem(parent, -1, imageResource, caption);
    }

    /**
     * For local drawable ids; -1 means no icon.
     */
    private FrameLayout addItem(ViewGroup parent, int imageResource, String caption) {
        return _addItem(parent, imageResource, null, caption);
    }

    /**
     * Each cell is a container with weight 1, so all cells in a row share its width equally. It
     * holds an MMDFrameLayout with an optional 30dp gradient anchored to the bottom and a vertical
     * column with the icon above the caption. The frame is returned so the caller can attach the
     * click listener. When a path is given, it takes precedence over the resource id.
     */
    private FrameLayout _addItem(ViewGroup parent, int imageResourceId, String imageResourcePath, String caption) {
        // A container in which the item (itself a layout) stay...
        LinearLayout containerll = new LinearLayout(mContext);

        LinearLayout.LayoutParams containerlp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        containerlp.weight = 1f;
        parent.addView(containerll, containerlp);

        // The item layout is here
        FrameLayout ll = new MMDFrameLayout(mContext);

        // Every cell in both rows gets the same id, R.id.dockItem.
        ll.setId(R.id.dockItem);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        ll.setFocusable(true);
        ll.setClickable(true);

        containerll.addView(ll, lp);

        if (config.customization.bottomBar.showWhiteEffect) {
            TextView gradientBG = new TextView(mContext);
            gradientBG.setBackgroundResource(R.drawable.dockbottom);

            // The cast requires the dock to be created with an Activity context; any other Context
            // throws ClassCastException here and in addSeparator.
            FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Utils.convertDpToPx((Activity) mContext, 30f), Gravity.BOTTOM);

            ll.addView(gradientBG, lp1);
        }

        LinearLayout subll = new LinearLayout(mContext);
        subll.setOrientation(LinearLayout.VERTICAL);

        FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);

        ll.addView(subll, lp1);

        //----------------
        // Create Icon
        if (imageResourceId != -1 || imageResourcePath != null) {
            ImageView img = new ImageView(mContext);

            // Only a null path falls back to the local resource id.
            if (imageResourcePath==null) {
                // we get the image from the local resources
                img.setImageResource(imageResourceId);
            } else {
                Utils.setConfigIconToImage(mContext, imageResourcePath, img, false);
            }

            LinearLayout.LayoutParams sublp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

            // Weight 1 lets the icon take the height left over after the caption's wrapped height.
            sublp.weight = 1f;

            img.setPadding(0,1,0,0);

            subll.addView(img, sublp);
        }

        //----------------
        // Create label
        if (!caption.equals("")) {
            // Cells with an empty caption get no label.
            TextView title = new TextView(mContext);
            title.setText(caption);

            if (config.customization != null) {
                // A missing or unparseable bottom bar text color is swallowed, and the label keeps
                // its default color.
                try {
                    title.setTextColor(Color.parseColor(config.customization.bottomBar.textColor));
                }
                catch (Exception e) {

                }
            }

            // Single bold, centered line at 11sp, so long captions are cut to one line.
            title.setTextSize(11f);
            title.setLines(1);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setGravity(Gravity.CENTER);

            LinearLayout.LayoutParams sublp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

            subll.addView(title,sublp);
        }

        return ll;
    }

    private void addSeparator(ViewGroup parent) {
        // When enabled, draws a 1dp-wide, full-height divider in the configured color.
        if (config.customization.bottomBar.showDockItemsSeparator) {
            ImageView divider = new ImageView(mContext);

            try {
                ColorDrawable c = new ColorDrawable(Color.parseColor(config.customization.bottomBar.dockItemsSeparatorColor));
                divider.setImageDrawable(c);
            }
            catch (IllegalArgumentException e) {
                // An unparseable separator color falls back to the black color resource.
                divider.setImageResource(R.color.black);
            }

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Utils.convertDpToPx((Activity) mContext, 1f), LayoutParams.MATCH_PARENT);

            parent.addView(divider, lp);
        }
    }

    /**
     * Registered actions are only shown the next time "..." opens the second row; they keep the
     * order in which they were added.
     */
    public void addMoreAction(int imageResource, int captionResource, IFunction function)
    {
        MoreItem mi = new MoreItem();

        mi.imageResource = imageResource;
        mi.captionResource = captionResource;
        mi.function = function;

        moreItems.add(mi);
    }
}
