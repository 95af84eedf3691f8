/*
 * Shows the received push records as a list of inflated rows. The list holds only the records of
 * the chosen account, or all records when no account is chosen. On creation the fragment loads the
 * stored accounts, resolves the chosen one from the stored choice index, then wires the buttons
 * and builds the list. If any step of that sequence throws, an alert is shown and the inflated
 * view is returned as it stands. The list is rebuilt from the record store after a bulk clear and
 * after a single delete, so the rows match the store after each change.
 */
package com.miterio.controller.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.core.DialogHelper;
import app.crypto.CipherManager;

import com.miterio.controller.MOTPActivity;
import com.miterio.gcm.PushRecord;
import com.miterio.gcm.RecordStore;
import com.miterio.motp.pro.AccountStorage;
import com.miterio.motp.pro.R;
import com.miterio.motp.pro.g.Account;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class RecordFragment extends Fragment {

    /**
     * Assigned in onAttach by a cast, so this fragment can only be attached to an MOTPActivity;
     * any other activity throws ClassCastException there.
     */
    public MOTPActivity activity;
    public DialogHelper dialogs;

    private Button backButton;
    private Button removeButton;
    private Vector<Account> accounts;
    /**
     * Set once in onCreateView; null means refreshRecords lists every stored record instead of one
     * account's records.
     */
    private Account selectedAccount;
    private LinearLayout recordList;
    private RecordStore pushStore;
    private CipherManager recordSelector;

    private void initViews(View v) {
        backButton = v.findViewById(R.id.btnBack);
        removeButton = v.findViewById(R.id.btnRemove);
        recordList = v.findViewById(R.id.listRecord);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showFragment(0);
            }
        });
        // The store must exist before the refreshRecords call below and before either listener
        // runs, since both read pushStore.
        pushStore = new RecordStore(activity);
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The store is cleared first and the list is rebuilt afterwards, so no
                        // rows for removed records remain.
                        pushStore.clearAll(activity);
                        refreshRecords();
                    }
                };
                String msg = getString(R.string.remove_all_record);
                dialogs.showConfirmDialog(msg, listener, null);
            }
        });

        refreshRecords();
    }

    /**
     * The stored choice index is a position in the vector; with no account there (no accounts, or
     * an index past the end), null is returned and every record is listed.
     */
    public Account findSelectedAccount(Vector<Account> accounts) {
        // A new CipherManager is made on each call and kept in recordSelector. The index is used
        // as given: with 3 accounts, index 2 picks the third account and index 3 gives null.
        recordSelector = new CipherManager(activity);
        int index = recordSelector.getChoiceTarget();
        return index < accounts.size() ? accounts.elementAt(index) : null;
    }

    /**
     * Rebuilds the whole list from the store. It needs pushStore and recordList set by initViews,
     * and it is called again after each removal.
     */
    public void refreshRecords() {
        LayoutInflater mInflater = LayoutInflater.from(activity);
        // Old rows are dropped first; without this, each refresh would append a second copy of
        // every row.
        recordList.removeAllViews();
        List<PushRecord> records;
        if (selectedAccount != null) {
            records = pushStore.getRecords(selectedAccount.serialNumber);
        } else {
            records = pushStore.getAllRecords();
        }
        // A null result leaves the list empty, because its rows were already removed above.
        if (records == null) return;
        for (final PushRecord record : records) {
            RelativeLayout item = (RelativeLayout) mInflater.inflate(
                    R.layout.record_item, null);
            TextView tvTitle = item.findViewById(R.id.tvTitle);
            TextView tvTime = item.findViewById(R.id.tvTime);
            TextView tvStatus = item.findViewById(R.id.tvStatus);
            ImageView mImg = item.findViewById(R.id.imgStatus);
            LinearLayout mlayout = item.findViewById(R.id.layoutStatus);

            String title = record.getTitle();
            long time = record.getRecvTime();
            // The receive time is taken as epoch milliseconds and formatted in the device's
            // default time zone, giving a value such as 2024-05-01 13:07:09.
            final String sDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
            String status = "";
            // Status 1 is confirmed, 2 is cancelled and 3 is timed out, each with its own icon and
            // colored label. Status 0 with mode 1 shows the timeout icon with no text. Status 0
            // with any other mode, and any other status, leaves the icon as inflated and the text
            // empty.
            switch (record.getStatus()) {
                case 0: {
                    if(record.getMode()==1) {
                        mImg.setImageResource(R.drawable.record_timeout);
                        status = "";
                    }else {
                        status = "";
                    }

                    break;
                }
                case 2: {
                    mImg.setImageResource(R.drawable.record_cancel);
                    status = getString(R.string.record_status_cancel);
                    status = "<font color='#FB3E53'>" + status + "</font>";
                    break;
                }
                case 1: {
                    mImg.setImageResource(R.drawable.record_confirm);
                    status = getString(R.string.record_status_comfirm);
                    status = "<font color='#2CCC9A'>" + status + "</font>";
                    break;
                }
                case 3: {
                    mImg.setImageResource(R.drawable.record_timeout);
                    status = getString(R.string.record_status_timeout);
                    status = "<font color='#9FA0A0'>" + status + "</font>";
                    break;
                }
            }
            // The font-tag markup is rendered through Html.fromHtml; an empty status gives an
            // empty label.
            tvStatus.setText(Html.fromHtml(status));
            tvTitle.setText(title);
            tvTime.setText(sDate);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.openRecordActivity(record);

                }
            });

            item.setOnLongClickListener (new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    String deleteRecordStr = getString(R.string.delete) + " " + record.getTitle();
                    dialogs.showConfirmDialog(deleteRecordStr, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The single record is deleted, then the list is rebuilt so its row
                            // disappears.
                            pushStore.deleteRecord(record);
                            refreshRecords();
                        }
                    }, null);

                    // The long click is consumed, so the row's click does not also open the record.
                    return true;
                }
            });
            recordList.addView(item);

        }


    }

    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// The activity and dialog helper are set here, before onCreateView uses them.
		this.activity = (MOTPActivity) activity;
		dialogs = new DialogHelper(activity);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_record, container, false);
        try {
            accounts = AccountStorage.loadRecords(activity);
            selectedAccount = findSelectedAccount(accounts);
            initViews(view);
        } catch (Exception e) {
            DialogHelper dlgHelper = new DialogHelper(activity);
            dlgHelper.showAlert("Can not get records", null);
        }

        return view;
    }

   }
