/*
 * Drives the bookmark panel: it shows the current BookmarkList as rows in a ListView, lets the
 * user open subfolders and step back, and passes add, new-folder and delete actions on to that
 * list. Navigation lives in two parallel stacks of folders and titles, and their bottom entry is
 * the root folder given to the constructor. refresh rebuilds the rows and button states from the
 * current folder, and it also runs on every local "refreshList" broadcast. Call show before any
 * refresh, because show looks up the buttons, and call release to drop the receiver.
 */
package com.renrino.appviewer.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrino.appviewer.BookmarkItem;
import com.renrino.appviewer.BookmarkList;
import com.renrino.appviewer.ListItemObject;
import com.renrino.appviewer.ListItemObject.WIDGET_TYPE;
import com.renrino.appviewer.adapters.ListItemAdapter;
import com.renrino.appviewer.adapters.ListItemListener;
import com.renrino.vpn.R;

import java.util.ArrayList;
import java.util.Stack;

public class BookmarkViewController  implements View.OnClickListener, AdapterView.OnItemClickListener, ListItemListener{
	private Activity activity;
	private ListView listView;
	/**
	 * Rows built by the last refresh, in the same order as folder.getItems(). An empty folder
	 * still gets one blank placeholder row.
	 */
	private ArrayList<ListItemObject> items;
	/**
	 * Replaced with a new adapter on every refresh, so a reference held elsewhere can go stale.
	 */
	public ListItemAdapter adapter;
	
	private Button closeButton;
	private Button addButton;
	private Button newFolderButton;
	private Button backButton;
	private Button deleteButton;
	private Button renameButton;
	
	private String currentTitle;
	private String rootTitle;
	/**
	 * Decides only whether the rows show checkboxes, which deleteSelected reads back.
	 */
	private boolean editable = false;
	
	private TextView titleView;
	
	/**
	 * The folder currently on screen, which is always the top of folderStack.
	 */
	BookmarkList folder;
	
	/**
	 * folderStack and titleStack are pushed and popped together, so equal indices match a folder
	 * with its title.
	 */
	Stack<BookmarkList> folderStack;
	Stack<String> titleStack;
	
	/**
	 * Any local "refreshList" broadcast rebuilds the list. Until show has run, refresh would reach
	 * buttons that were never looked up.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			refresh();
		}
	};
	
	public BookmarkViewController(Activity activity, ListView listView, BrowserViewController viewController,
			BookmarkList folder, String title, String rootFolderTitle, boolean editable) {
		
		this.editable = editable;
		
		this.activity = activity;
		this.listView = listView;
		
		this.folder = folder;
		this.currentTitle = title;
		this.rootTitle = rootFolderTitle;
		titleView = (TextView)this.activity.findViewById(R.id.listtitle);
		// Only the title is set here, because the buttons are not looked up until show.
		titleView.setText(this.rootTitle);
		
		// The receiver is registered here and unregistered by release.
		LocalBroadcastManager.getInstance(this.activity.getApplicationContext()).registerReceiver(refreshReceiver, new IntentFilter("refreshList"));
		
		folderStack = new Stack<BookmarkList>();
		titleStack = new Stack<String>();
		
		// The starting folder stays at the bottom of the stack, and goBack never pops below it.
		pushFolder(folder, currentTitle);
		
	}
	
	
	
	
	/**
	 * Stops the refreshes, when another panel takes this one's place or the activity is destroyed.
	 */
	public void release() {
		LocalBroadcastManager.getInstance(this.activity.getApplicationContext()).unregisterReceiver(refreshReceiver);
	}
	
	private void pushFolder(BookmarkList folder, String title) {
		folderStack.push(folder);
		titleStack.push(title);
	}
	
	/**
	 * Buttons are looked up here, not in the constructor, so refresh and updateButtons must not
	 * run before show.
	 */
	public void show() {
		RelativeLayout layout = (RelativeLayout)activity.findViewById(R.id.bookmarkView);
		layout.setVisibility(View.VISIBLE);
		// Raises the panel above sibling views in the same RelativeLayout so it is not hidden.
		layout.bringToFront();

		
		closeButton = (Button)activity.findViewById(R.id.buttonclose);
		closeButton.setOnClickListener(this);
		
		addButton = (Button)activity.findViewById(R.id.buttonadd);
		addButton.setOnClickListener(this);
		
		newFolderButton = (Button)activity.findViewById(R.id.buttonnewfolder);
		newFolderButton.setOnClickListener(this);

		backButton = (Button)activity.findViewById(R.id.buttonback);
		backButton.setOnClickListener(this);

		renameButton = (Button)activity.findViewById(R.id.buttonrename);
		renameButton.setOnClickListener(this);
		
		deleteButton = (Button)activity.findViewById(R.id.buttondelete);
		deleteButton.setOnClickListener(this);
		
		updateButtons();
		refresh();
	}
	
	
	/**
	 * The net effect is that new-folder is always visible, add is visible only when the folder is
	 * navigable, delete only when it can add folders, and rename only when it is multi-select.
	 * Each flag is checked both ways so a view hidden for a previous folder comes back.
	 */
	private void updateButtons() {
		newFolderButton.setVisibility(View.VISIBLE);
		addButton.setVisibility(View.VISIBLE);
		
		if (folder.canAddFolder()) {
			deleteButton.setVisibility(View.VISIBLE);
		}
		
		if (folder.isMultiSelect()) {
			renameButton.setVisibility(View.VISIBLE);
		}
		
		
		if (!folder.isNavigable()) {
			addButton.setVisibility(View.GONE);
		}
		
		if (!folder.canAddFolder()) {
			deleteButton.setVisibility(View.GONE);
		}
		
		if (!folder.isMultiSelect()) {
			renameButton.setVisibility(View.GONE);
		}
	}
	
	
	@Override
	public void onClick(View v) {
		// Close only hides the panel. Rename has no branch here.
		if (v.getId() == R.id.buttonclose) {
			RelativeLayout layout = (RelativeLayout)activity.findViewById(R.id.bookmarkView);
			layout.setVisibility(View.GONE);
		} else if (v.getId() == R.id.buttonadd) {
			folder.showAddDialog();
		} else if (v.getId() == R.id.buttonnewfolder) {
			showNewFolderDialog();
		} else if (v.getId() == R.id.buttonback) {
			goBack();
		} else if (v.getId() == R.id.buttondelete) {
			deleteSelected();
		}
		
	}

	
	/**
	 * Copies each row's checkbox state onto the bookmark at the same index, then asks the folder
	 * to delete what is selected. The index check skips rows past the folder's item count, such as
	 * the single placeholder row of an empty folder, where items has 1 row and the folder has 0.
	 */
	public void deleteSelected() {
		if(items != null && items.size() > 0){
			ArrayList<BookmarkItem> listItems = folder.getItems();
			int i = 0;
			for (ListItemObject item : items) {
				if (i < listItems.size()) {
					BookmarkItem bkItem  = listItems.get(i);
					bkItem.setSelected(item.isChecked());
				}
				i++;
			}
			folder.deleteSelected();
		}
	}
	
	public void goBack() {
		// A stack of size 1 holds only the root, so nothing is popped and the view stays put.
		if (folderStack.size() > 1) {
			folderStack.pop();
			BookmarkList folder = folderStack.lastElement();
			titleStack.pop();
			String title = titleStack.lastElement();
			this.folder = folder;
			this.currentTitle = title;
	
			
			refresh();
		}
	}
	
	/**
	 * The typed name goes to the current folder unchanged, even when it is empty. Cancel does
	 * nothing.
	 */
	public void showNewFolderDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);

		alert.setTitle("Folder");
		alert.setMessage("Name of folder to create?");
		
	    // Set an EditText view to get user input 
	    final EditText text = new EditText(activity);
	    text.setSingleLine(true);
	    text.setId(9000);
	    alert.setView(text);


	    alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int whichButton) {
	      String value = text.getText().toString();
	      addFolder(value);
	    }
	    });

	    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        }
	    });
	    
	    
		alert.create();
		alert.show();
	}
	
	private void addFolder(String title) {
		folder.addFolder(title);
	}
	
	/**
	 * Rebuilds the rows and the adapter from the current folder. At the root (stack size 1 or
	 * less) the back button is hidden and the root title is shown; deeper down, the back button is
	 * shown with the folder's own title.
	 */
	public void refresh() {
		
		items = new ArrayList<ListItemObject>();
		
		if (folderStack.size() <= 1) {
			backButton.setVisibility(View.INVISIBLE);
			titleView.setText(rootTitle);
		} else {
			backButton.setVisibility(View.VISIBLE);
			titleView.setText(currentTitle);
		}
		
		
		ArrayList<BookmarkItem> bookmarkItems = folder.getItems();
		for(BookmarkItem item : bookmarkItems) {
			ListItemObject listItem = new ListItemObject(item.getTitle(), WIDGET_TYPE.TYPE_DETAILTEXT.ordinal(), 0);
			// The subtitle is the URL the folder returns for the bookmark's own position, not for
			// the row index.
			listItem.setSubtitle(folder.getUrlAt(item.getPosition()));
			items.add(listItem);
		}
		
		
		
		// An empty folder still gets one blank row. The click handlers ignore it because its
		// position is not less than the folder's item count of 0.
		if(bookmarkItems.size() == 0){
			ListItemObject listItem = new ListItemObject("", WIDGET_TYPE.TYPE_DETAILTEXT.ordinal(), 0);
			items.add(listItem);
		}
		updateButtons();
		
		// Recreated on each refresh so it holds the new items list.
		adapter = new ListItemAdapter(this, activity.getApplicationContext(), items);
		adapter.setCheckboxVisible(editable);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		
	}
	
	@Override
	public void onItemClicked(int position) {
		ArrayList<BookmarkItem> bookmarkList = folder.getItems();
		if(bookmarkList != null && position < bookmarkList.size()) {
			BookmarkItem bookmarkItem = bookmarkList.get(position);
			if (bookmarkItem.isFolder()) {
				folder = bookmarkItem.getOwner();
				currentTitle = bookmarkItem.getTitle();
				pushFolder(folder, currentTitle);
				refresh();
			} 
			else {
				folder.onItemClick(bookmarkItem);
			}
		}
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
		
		ArrayList<BookmarkItem> bookmarkList = folder.getItems();
		if(bookmarkList != null && position < bookmarkList.size()) {
			BookmarkItem bookmarkItem = bookmarkList.get(position);
			if (bookmarkItem.isFolder()) {
				folder = bookmarkItem.getOwner();
				currentTitle = bookmarkItem.getTitle();
				pushFolder(folder, currentTitle);
				refresh();
			} 
			else {
				folder.onItemClick(bookmarkItem);
			}
		}
	}




	@Override
	public void onItemSpinnerSelected(ListItemAdapter adapter,
			int position, int itemId) {
		// Looks up the row's setting id and passes it to handleItemAction. Positions outside items
		// are ignored.
		if(items != null && position < items.size()){
			ListItemObject item = items.get(position);
			int textId = item.getSettingId();
			
			handleItemAction(textId, position, itemId);
		}
	}




	private void handleItemAction(int textId, int position, int itemId) {
		
		// A negative setting id means the row has no action.
		if (textId < 0) {
			return;
		}
		
		ListItemObject item = items.get(position);
		
		// Only the clear-cookies setting is handled. It opens a yes/no dialog that can't be
		// dismissed with back or an outside touch.
		if(textId == BrowserSettingsController.BrowserSettings.PRIVACY_CLEAR_COOKIES.ordinal()){
			//clear cookie
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(R.string.dialog_clearcookie)
			       .setCancelable(false)
			       .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			           }
			       })
			       .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			           }
			       });
			AlertDialog alert = builder.create();
			alert.show();
		}
		
		
		
		
	}
	
}
