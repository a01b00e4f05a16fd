/*
 * Shows a list of TestResult records as rows of the item_history layout. getView recycles row
 * views through a ViewHolder kept as the view's tag. It formats each record's time as a full date
 * and a short time, and picks the result's label and color by its exact text. The list is either a
 * new empty one or the caller's own list, which the adapter then shares. addHistory appends only
 * records not already present, and clear empties the list.
 */
package com.elvitec.lookspot.ui.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvitec.lookspot.R;
import com.elvitec.lookspot.persistence.TestResult;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class HistoryListAdapter extends BaseAdapter {
    private Context context;

    private ArrayList<TestResult> historyList;

    public HistoryListAdapter(Context context) {
        super();
        this.context = context;
        this.historyList = new ArrayList<>();
    }

    public HistoryListAdapter(Context context, ArrayList<TestResult> list) {
        super();
        this.context = context;
        // The reference is kept, not copied, so later changes by the caller or by addHistory and
        // clear affect both.
        this.historyList = list;
    }

    @Override
    public int getCount() {
        return this.historyList.size();
    }

    @Override
    public Object getItem(int i) {
        return this.historyList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so row 3 gets id 3 and ids shift when the list changes.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // A null view means there is nothing to recycle: a row is inflated and its six lookups are
        // cached in a holder kept as the tag.
        if (view == null) {
            view = LayoutInflater.from(this.context).inflate(R.layout.item_history, null);
            holder = new ViewHolder();
            //get reference to our UI elements
            holder.txtTestDate = view.findViewById(R.id.txtTestDate);
            holder.txtWholePlace = view.findViewById(R.id.txtWholePlace);
            holder.txtTestResult = view.findViewById(R.id.txtTestResult);
            holder.txtTestTime = view.findViewById(R.id.txtTestTime);
            holder.txtTestId = view.findViewById(R.id.txtTestId);
            holder.txtTestingProviderSite = view.findViewById(R.id.txtTestingProviderSite);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        TestResult history = this.historyList.get(i);
        // A time of 0 counts as unknown and shows dashed placeholders instead of the 1970 epoch.
        if (history.getTime() != 0) {
            // The time is in milliseconds, as Date(long) expects; both formats follow the device's
            // default locale.
            DateFormat fullDateFormat = DateFormat
                    .getDateInstance(DateFormat.FULL);
            holder.txtTestDate.setText(fullDateFormat.format(new Date(history.getTime())));
            DateFormat shortTimeFormat = DateFormat
                    .getTimeInstance(DateFormat.SHORT);
            holder.txtTestTime.setText(shortTimeFormat.format(new Date(history.getTime())));
        } else {
            holder.txtTestDate.setText("----, -- -- ----");
            holder.txtTestTime.setText("- --:-- --");
        }
        // Place, city and country are joined with " - ", giving for example "A - B - C".
        holder.txtWholePlace.setText(history.getPlace() + " - " + history.getCity() + " - " + history.getCountry());
        // Matching is exact and case-sensitive: "Positive" gives red_pink and " <positive text> -
        // ", while "positive" or any other value falls to the steel inconclusive label.
        switch (history.getResult()) {
            case "Positive":
                holder.txtTestResult.setTextColor(this.context.getResources().getColor(R.color.red_pink));
                holder.txtTestResult.setText(" " + this.context.getString(R.string.hint_positive) + " - ");
                break;
            case "Negative":
                holder.txtTestResult.setTextColor(this.context.getResources().getColor(R.color.medium_green));
                holder.txtTestResult.setText(" " + this.context.getString(R.string.hint_negative) + " - ");
                break;
            case "Invalid":
                holder.txtTestResult.setTextColor(this.context.getResources().getColor(R.color.red_pink));
                holder.txtTestResult.setText(" " + this.context.getString(R.string.hint_invalid) + " - ");
                break;
            default:
                holder.txtTestResult.setTextColor(this.context.getResources().getColor(R.color.steel));
                holder.txtTestResult.setText(" " + this.context.getString(R.string.hint_inconclusive) + " - ");
                break;
        }

        holder.txtTestId.setText(history.getTestId());
        // The text "null" stands for no site and is shown blank.
        if(history.getTestingProviderSite().equals("null")) {
            holder.txtTestingProviderSite.setText("");
        } else {
            holder.txtTestingProviderSite.setText(history.getTestingProviderSite());
        }

        return view;
    }

    public void addHistory(TestResult newtestResult) {
        // Duplicates are judged by TestResult.equals, which contains uses; a repeat is dropped
        // silently.
        if (!this.historyList.contains(newtestResult)) {
            this.historyList.add(newtestResult);
        }
    }

    public TestResult getHistory(int i) {
        return this.historyList.get(i);
    }

    public void clear() {
        historyList.clear();
    }

    static class ViewHolder {
        TextView txtTestDate;
        TextView txtWholePlace;
        TextView txtTestResult;
        TextView txtTestTime;
        TextView txtTestId;
        TextView txtTestingProviderSite;
    }
}
