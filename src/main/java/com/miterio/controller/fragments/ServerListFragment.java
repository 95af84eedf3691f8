/*
 * Lists the stored accounts, highlights the chosen one, and lets the user pick, rename or delete
 * an account. Each list rebuild reloads the accounts from storage into servers. The row and
 * edit-button handlers store the row position in selectedIndex, which the rename and delete
 * handlers then use to find the account. Rename and delete save the whole list back and rebuild
 * it. Deleting an account also removes its push records, a file named after its serial and a
 * preference keyed by that serial. The choice then moves to the first account, or to fragment 5
 * when no accounts remain.
 */
package com.miterio.controller.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.core.DialogHelper;
import app.crypto.CipherManager;

import com.miterio.controller.InputPINActivity;
import com.miterio.controller.MOTPActivity;
import com.miterio.gcm.RecordStore;
import com.miterio.motp.pro.AccountStorage;
import com.miterio.motp.pro.R;
import com.miterio.motp.pro.g.Account;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

public class ServerListFragment extends Fragment {
	public MOTPActivity activity;
	public DialogHelper dialogs;

	private Dialog renameDialog;
	private Vector<Account> servers;

	private CipherManager recordSelector;
	private Button backButton;
	/**
	 * Set by a row's handlers before the menu opens, so it indexes the servers list from the
	 * latest rebuild.
	 */
	private int selectedIndex = 0;

	private Dialog createServerMenu() {
		// Position 0 of the menu renames and position 1 deletes, matching the which values tested
		// below.
		String[] mItems = { getString(R.string.rename), getString(R.string.delete) };
		DialogInterface.OnClickListener onSelectedListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					LayoutInflater factory = LayoutInflater.from(activity);
					final View textEntryView = factory.inflate(R.layout.edit_server_name, null);
					final EditText etName = textEntryView.findViewById(R.id.etNewName);
					etName.setText(servers.elementAt(selectedIndex).ikName);
					DialogInterface.OnClickListener cancelclick = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					};

					DialogInterface.OnClickListener okclick = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							String name = etName.getText().toString();
							// An empty name is ignored, so nothing is saved or rebuilt.
							if (name.equals(""))
								return;
							servers.elementAt(selectedIndex).ikName = name;
							AccountStorage.saveRecords(activity, servers);
							refreshServerList();
							dialog.dismiss();
						}
					};
					renameDialog = dialogs.createViewDialog(getResources().getString(R.string.rename), textEntryView, cancelclick,
							okclick);
					renameDialog.show();

				} else if (which == 1) {
					String strMsg = getResources().getString(R.string.del_ser);
					String msg = servers.elementAt(selectedIndex).ikName;
					dialogs.showTitledConfirmDialog(strMsg, msg,
							deleteListener,	null);
				}
			}
		};
		return dialogs.createListDialog(null, mItems, onSelectedListener);
	}

	/**
	 * Deletes the account at selectedIndex together with its push records, its serial-named file
	 * and its serial-keyed preference, then saves the shortened list.
	 */
	DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Account find_record = null;
			Iterator<Account> iterator = servers.iterator();
			Account target = servers.get(selectedIndex);
			RecordStore recordStore = new RecordStore(activity);
			// The account's push records are removed before the account itself, while its serial
			// is still at hand.
			recordStore.deleteRecords(recordStore.getRecords(target.serialNumber));
			File file = new File(activity.getFilesDir(), target.serialNumber);
			file.delete();
			while (iterator.hasNext()) {
				find_record = iterator.next();

				// Only the first element equal to the target is removed, and its preference entry
				// is removed with it.
				if (target.equals(find_record)) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
					prefs.edit().remove(find_record.serialNumber).apply();
					iterator.remove();
					break;
				}
			}

			AccountStorage.saveRecords(activity, servers);
			// When no account remains, fragment 5 is shown and the method returns before resetting
			// the choice or rebuilding.
			if (servers.size() <= 0) {
				activity.showFragment(5);
				return;
			}
			// The choice is reset to the first account, since the old index may now be past the
			// end or point to a different account.
			recordSelector.setChoiceTarget(0);
			refreshServerList();
			dialog.dismiss();
		}
	};

	@Override
	public void onPause() {
		super.onPause();
		// An open rename dialog is dismissed and dropped when the fragment pauses.
		if (renameDialog != null && renameDialog.isShowing()) {
			renameDialog.dismiss();
			renameDialog = null;
		}
	}

	public void refreshServerList() {
		// The choice index is read before the list is reloaded; the row at that position gets the
		// highlight.
		int target = recordSelector.getChoiceTarget();
		LinearLayout mlayout = activity.findViewById(R.id.layoutServerList);
		mlayout.removeAllViews();
		LayoutInflater mInflater = LayoutInflater.from(activity);

		try {
			servers = AccountStorage.loadRecords(activity);
		} catch (Exception e) {
			e.printStackTrace();
			servers = null; // not the list loaded earlier, which a rename or delete would save
		}

		// Unreadable storage with PIN protection on sends the user to PIN entry; with PIN off, it
		// is reported and the list stays empty.
		if(servers == null && recordSelector.isPinEnabled()) {
			Intent intent = new Intent(activity,InputPINActivity.class);
			activity.startActivity(intent);
			activity.finish();
			return;
		}
		if (servers == null) {
			dialogs.showAlert(getString(R.string.cannot_read_motp_info), null);
			return;
		}

		for (int i = 0; i < servers.size(); i++) {
			RelativeLayout item = (RelativeLayout) mInflater.inflate(
					R.layout.server_list_item, null);
			TextView tvSer = item.findViewById(R.id.tvServerName);
			Button btnEdit = item.findViewById(R.id.btnEdit);
			final Account server = servers.elementAt(i);
			// Each listener keeps its own row position through this final copy of the loop
			// counter.
			final int index = i;
			tvSer.setText(server.ikName + " : " + server.serialNumber);
			btnEdit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectedIndex = index;
					Dialog dialog = createServerMenu();
					dialog.show();
				}
			});

			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectedIndex = index;
					// Tapping a row makes it the chosen account, rebuilds the list with the new
					// highlight, and returns to fragment 0.
					recordSelector.setChoiceTarget(index);
					refreshServerList();
					activity.showFragment(0);
				}
			});
			if (target == i) {
				item.setBackgroundResource(R.color.select);
			}
			mlayout.addView(item);
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		backButton = (Button) getView().findViewById(R.id.btnBack);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.showFragment(0);
			}
		});

		// refreshServerList reads recordSelector, so recordSelector must be created before the
		// first rebuild.
		recordSelector = new CipherManager(activity);

		refreshServerList();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_server_list, container, false);
	}
	

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Cast to MOTPActivity, which showFragment and the other activity calls require.
		this.activity = (MOTPActivity) activity;
		dialogs = new DialogHelper(activity);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
