/*
 * Builds a scrolling list screen whose rows come from a paged data source, framed by a configured
 * header, an optional search box and sort button, a banner ad, and a footer with dock. The
 * control's children are used by position: 0 is the header, 1 the footer and 2 the row template,
 * which is rebuilt for each row. setDataSourceManager must run before the search or sort buttons
 * are used or rows beyond the placeholder are requested. readDataSource starts a fetch, and
 * handleDataSourceReceived passes the result to the adapter, which redraws. Showing the trailing
 * loading row asks the manager for the next page.
 */
package com.brinetec.key733dce53.controls.ct;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.AdSize;
import com.brinetec.key733dce53.R;
import com.brinetec.key733dce53.controls.MMDAdView;
import com.brinetec.key733dce53.controls.MMDDock;
import com.brinetec.key733dce53.controls.MMDTextView;
import com.brinetec.key733dce53.model.AdsMng;
import com.brinetec.key733dce53.model.Configuration;
import com.brinetec.key733dce53.model.DataSourceMng;
import com.brinetec.key733dce53.model.GlobalState;
import com.brinetec.key733dce53.model.StateMachine;
import com.brinetec.key733dce53.model.Utils;

public class DynamicListCT extends ContainerCT implements DataSourceMng.DataSourceReceiver {
		
	protected MMDAdView adView = null;
	
	protected DataSourceMng dsm;

	/**
	 * Fetch request object that readDataSource passes to fetchSource, created once per control.
	 */
	DataSourceMng.DataSourceFetch dsFetch;
		
	final Configuration.FreeLayoutState.DynamicListControl dlControl;
	
	protected DynamicListAdapter adapter;
	
	/**
	 * The sort dialog currently shown; the sort row buttons dismiss it through this field.
	 */
	AlertDialog ad = null;

	public DynamicListCT(Context context,
			Configuration.FreeLayoutState.Control control) {
		super(context, control);
		
		dlControl = (Configuration.FreeLayoutState.DynamicListControl)control;

		dsFetch = new DataSourceMng.DataSourceFetch();
	}
	
	@Override
	public void initLayout(ViewGroup parent, Bundle savedInstanceState) {
		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = vi.inflate(R.layout.ctdynamiclist, parent,false);
		LinearLayout dynList = (LinearLayout)view;
		Utils.getApplication(context);
		
		// Insert index for the banner and footer. Starting at 1 places them after the first child
		// of the inflated layout, and each view added in front moves it one position further.
		int insertPos = 1;
		
		// Header
		children.get(0).initLayout((ViewGroup) view, savedInstanceState);
		View header = children.get(0).getView();
		Configuration.FreeLayoutState.HeaderControl hc = (Configuration.FreeLayoutState.HeaderControl)dlControl.children.get(0);
		if (hc.visible) {
			dynList.addView(header, 0);
			insertPos++;		
		}
		
		View searchBox = view.findViewById(R.id.searchbox);
		if (dlControl.showSearchBox) {
			searchBox.setVisibility(View.VISIBLE);
		}
		else {
			searchBox.setVisibility(View.GONE);
		}
		
		
		ImageButton sortButton = (ImageButton)view.findViewById(R.id.sortbutton);
		if (dlControl.showSortButton) {
			sortButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				CharSequence[] items = new CharSequence[dlControl.sortValues.size()];
				
				for (int i=0; i<dlControl.sortValues.size(); i++) {
					items[i] = dlControl.sortValues.get(i);
				}
				
				// A new dialog is built on each click, so it lists the current sort values every
				// time.
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.sortby);
				
				ListView sortListView = new ListView(context);
				sortListView.setAdapter(new SortListAdapter());
				builder.setView(sortListView);
				
				ad = builder.create();
				
				ad.show();
			}
			});
		} else {
			sortButton.setVisibility(View.GONE);
		}
			
		
				
		AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				GlobalState gs = Utils.getApplication(context);
				ListView list = (ListView)parent;
				DataSourceMng.DataSourceItem item = (DataSourceMng.DataSourceItem)list.getItemAtPosition(position);
				
				// getItem returns null for the trailing loading row, so tapping that row does
				// nothing.
				if (item==null) return;
				
				Configuration.FreeLayoutState.Control itemTemplate =dlControl.children.get(2);
				// An empty onselect on the row template leaves rows inert. Otherwise the item is
				// stored in global state and the state machine browses to the target, which
				// requires the context to implement StateMachine.ControlCapableState.
				if (!itemTemplate.onselect.equals("")) {
					
					gs.setDataSourceItem(item);
					gs.getStateMachine().browse(context, itemTemplate.onselect, (StateMachine.ControlCapableState)context, item, control.state);
				}
			}
		};
		
		adapter = new DynamicListAdapter((Activity) context, savedInstanceState);
		
		ListView list = (ListView)view.findViewById(R.id.dynlist);
		final EditText searchText = (EditText)view.findViewById(R.id.searchText);
		Button bt = (Button)view.findViewById(R.id.searchButton);
		bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Clicks during a running fetch are ignored. Otherwise the typed text becomes the
				// search criteria and the fetch is restarted.
				if (!dsm.isFetching()) {
					dsm.setSearchCriteria(searchText.getText().toString());
					dsm.fetchRestart();
				}
				
			}
			
		});
		
		
		list.setAdapter(adapter);
		list.setItemsCanFocus(true);
		list.setOnItemClickListener(listener);
		

		// Banner ads
		if (!Utils.getDeviceId().equals("emulator") && AdsMng.getShowBannerAds(context) && control.state.showads) {
			Activity activity = (Activity) context;
			adView = new MMDAdView(activity, AdSize.BANNER, AdsMng.getBannerAdsActualID(context));
			dynList.addView(adView, insertPos);
			insertPos++;
			
		}
		
		
		// Footer
		Configuration.FreeLayoutState.FooterControl fc = (Configuration.FreeLayoutState.FooterControl)dlControl.children.get(1);
		// The footer and the dock in the bottom bar are created only for a visible footer; an
		// invisible footer is never laid out.
		if (fc.visible) {
			children.get(1).initLayout((ViewGroup) view, savedInstanceState);
			View footer = children.get(1).getView();
			dynList.addView(footer, insertPos);
			
			MMDDock dock = new MMDDock(context, control.state);

			LinearLayout bottomBar = (LinearLayout)view.findViewById(R.id.bottombar);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			bottomBar.addView(dock, lp);
		}	
			
	}

	@Override
	public void release() {
		// No specific resources to release
	}
	

	/**
	 * Hands a list straight to the adapter without storing it on the state, unlike
	 * handleDataSourceReceived.
	 */
	public void setDataSource(DataSourceMng.DataSourceList dsl) {
		adapter.setDataSourceList(dsl);
	}
	
	public void setDataSourceManager(DataSourceMng dsm) {
		this.dsm = dsm;	
	}
	
	/**
	 * Needs setDataSourceManager to have run first, since dsm is null until then.
	 */
	public void readDataSource() {
		dsm.fetchSource(dsFetch, true);
	}


	@Override
	public void handleDataSourceReceived(DataSourceMng.DataSourceList dsl) {
			// The list is kept on the state as well as in the adapter. setDataSourceList notifies
			// the ListView so its rows are rebuilt.
			control.state.dsl = dsl;
			adapter.setDataSourceList(dsl);
	}
	
	/**
	 * Rows of the sort dialog, each showing a sort label with an ascending and a descending
	 * button.
	 */
	public class SortListAdapter implements ListAdapter 
	{
		
		LayoutInflater vi;

		@Override
		public int getCount() {
			return dlControl.sortValues.size();
		}
		
		
		public SortListAdapter() {
			vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public Object getItem(int index) {
			return dlControl.sortValues.get(index);
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public int getItemViewType(int arg0) {
			return 0;
		}

		@Override
		public View getView(final int position, View arg1, ViewGroup parent) {	
			View v = vi.inflate(R.layout.sortdialogitem, parent,false);

			TextView sortvalue = (TextView)v.findViewById(R.id.sortvalue);
			sortvalue.setText(dlControl.sortValues.get(position));
			
			ImageButton buttonAsc = (ImageButton)v.findViewById(R.id.buttonasc);
			buttonAsc.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (!dsm.isFetching()) {
						// sortCriteria is read at the same position as the sortValues label, so
						// both lists must line up index for index. The dialog closes even while a
						// fetch is running, and in that case the choice is not applied.
						dsm.setSortCriteria(dlControl.sortCriteria.get(position), DataSourceMng.SortDirection.SORT_ASCENDING);
						dsm.fetchRestart();
					}
					
					ad.dismiss();
				}
			});

			ImageButton buttonDesc = (ImageButton)v.findViewById(R.id.buttondesc);
			buttonDesc.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (!dsm.isFetching()) {
						dsm.setSortCriteria(dlControl.sortCriteria.get(position), DataSourceMng.SortDirection.SORT_DESCENDING);
						dsm.fetchRestart();
					}
					
					ad.dismiss();
				}
			});
			
			return v;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean isEmpty() {
			return false;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			// Do Nothing	
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			// Do Nothing			
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isEnabled(int arg0) {
			return true;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}		
	}
	
	/**
	 * Adapter for the main list. It holds the latest DataSourceList and shows a single loading row
	 * until data is loaded.
	 */
	private class DynamicListAdapter extends BaseAdapter
	{
		private DataSourceMng.DataSourceList dsl = null;
		/**
		 * One shared loading view, created when first needed and reused for every placeholder
		 * position.
		 */
		private TextView loadingRow = null;
		private View searchView = null;
		private Bundle savedInstanceState = null;
		private Activity activity;
		
		public DynamicListAdapter(Activity activity, Bundle savedInstanceState) {
			this.activity = activity;
			this.savedInstanceState = savedInstanceState;
		}

		public void setDataSourceList (DataSourceMng.DataSourceList dsl) {
			this.dsl = dsl;
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View arg1, ViewGroup parent) {
			
			View listItem;
			
			// A real row is built only when the manager reports loaded data and the position is
			// not the slot just after the last item. The row template is instantiated fresh on
			// each call with this control as its parent, and the item is set both on this control
			// and on the new row. Focus on the row's descendants is blocked so the ListView still
			// receives item clicks.
			if (dsm != null && dsm.isLoaded() && position!=dsl.itemCount()) {				
				Configuration.FreeLayoutState.DynamicListItemControl dliControl=(Configuration.FreeLayoutState.DynamicListItemControl)dlControl.children.get(2);
				
				setDataSourceItem(dsl.items.get(position));
				ControlCT ct = dliControl.makeCT(context);
				ct.parentCT = DynamicListCT.this;
				ct.initLayout(parent, savedInstanceState);
				listItem = ct.getView();
				listItem.setId(R.id.selectitemlistitem);
				if (listItem instanceof ViewGroup) {
					((ViewGroup)listItem).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
				}
				ct.setDataSourceItem(dsl.items.get(position));
				
			} else {
				// Showing the slot just after the last item, while no fetch is running, requests
				// the next page.
				if (dsl!=null && !dsm.isFetching() && position==dsl.itemCount()) {
					dsm.fetchMore();
				}
				if (loadingRow == null)
				{
					loadingRow = new MMDTextView(context);
					loadingRow.setText(R.string.gettingcontent);
					loadingRow.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
					loadingRow.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				}
				listItem = loadingRow;
			}  
			
  			return listItem;
		}

		@Override
		public int getCount() {
			if (dsl != null && dsm!=null && dsm.isLoaded())  {
				int extra = 0;
				// One extra slot holds the loading row while fewer items are held than the total.
				// For example, 20 of 50 items gives 21 slots, and the last one triggers fetchMore;
				// with 50 of 50 there are exactly 50 slots.
				if (dsl.itemCount() < dsl.totalItems) {
					extra++;
				}
				return dsl.itemCount() + extra;
			} else {
				// Before data loads, the list shows only the loading row.
				return 1;
			}
		}

		@Override
		public Object getItem(int index) {
			if (dsl != null && index < dsl.itemCount()) {
				return dsl.items.get(index);
			} else 
				return null;
		}

		@Override
		public long getItemId(int arg0) {
				return 0;
		}

	}

}
