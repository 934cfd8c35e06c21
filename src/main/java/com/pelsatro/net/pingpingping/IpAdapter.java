/*
 * Turns each Model in a shared list into a row view, picking one of three layouts by the model's
 * type. ITEM rows show ping and TCP status icons, a title, optional extra text and a hit count.
 * HEADER rows show the title and the TCP port read from preferences, and any other type becomes a
 * plain text row. The adapter keeps the very list it was given, so when a caller refills that list
 * (MainFragment.viewData), the next getView calls show the new rows. Clicks and long clicks on an
 * item title go to PingHelper.
 */
package com.pelsatro.net.pingpingping;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class IpAdapter extends ArrayAdapter<Model> {
    public static final String TAG = "PingAdapter";
    private final Context context;
    /**
     * This is the same list object handed to ArrayAdapter, so reading it by position sees changes
     * the caller makes to it.
     */
    private final ArrayList<Model> modelsArrayList;

    public IpAdapter(Context context, ArrayList<Model> modelsArrayList) {
        super(context, R.layout.ip_item, modelsArrayList);
        this.context = context;
        this.modelsArrayList = modelsArrayList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // convertView is never reused, so each call inflates a fresh row of the right layout and
        // no row can carry views or visibility left over from a different type.
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView;
        if (modelsArrayList.get(position).type == Model.ITEM) {

            rowView = inflater.inflate(R.layout.ip_item, parent, false);

            // Get the status icons and text views from the rowView
            final ImageView pingView = (ImageView) rowView.findViewById(R.id.ping_status);
            final ImageView tcpView = (ImageView) rowView.findViewById(R.id.tcp_status);

            final TextView titleView = (TextView) rowView.findViewById(R.id.item_title);
            final TextView extraView = (TextView) rowView.findViewById(R.id.item_extra);
            final TextView countView = (TextView) rowView.findViewById(R.id.item_count);

            // Set the icons and text
            pingView.setImageResource(modelsArrayList.get(position).pingStatus);
            tcpView.setImageResource(modelsArrayList.get(position).tcpStatus);

            // extras defaults to "" in Model, so this length check needs no null test; an empty
            // value leaves the layout's default visibility untouched.
            if (modelsArrayList.get(position).extras.length() > 0) {
                extraView.setText(modelsArrayList.get(position).extras);
                extraView.setVisibility(View.VISIBLE);
            }
            String title = modelsArrayList.get(position).title;

            titleView.setText(title);
            // The click handler gets the clicked title view, while the long-click handler below
            // gets the extra-text view instead.
            View.OnClickListener ocl = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PingHelper.ipItemClick(context, view);
                }
            };
            View.OnLongClickListener olcl = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return PingHelper.ipItemLongClick(context, extraView);
                }
            };

            titleView.setOnClickListener(ocl);
            titleView.setOnLongClickListener(olcl);

            // Zero or the -1 set by Model's short constructors shows a blank count; for example 3
            // shows "3".
            int count = modelsArrayList.get(position).count;
            if (count > 0)
                countView.setText("" + count);
            else
                countView.setText("");


        } else if (modelsArrayList.get(position).type == Model.HEADER) {

            rowView = inflater.inflate(R.layout.header_item, parent, false);
            TextView titleView = (TextView) rowView.findViewById(R.id.header);
            titleView.setText(modelsArrayList.get(position).title);

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            // The key is the text of the search_port_title resource, and "80" is shown until a
            // port has been saved.
            String port = sharedPref.getString(context.getString(R.string.search_port_title), "80");
            TextView tcpText = (TextView) rowView.findViewById(R.id.tcp_text);
            tcpText.setText(context.getString(R.string.port_label) + "\n" + port);

        } else // TEXT
        {

            // Reached by TEXT and also by any type value other than ITEM or HEADER.
            rowView = inflater.inflate(R.layout.text_item, parent, false);
            TextView titleView = (TextView) rowView.findViewById(R.id.text);
            titleView.setText(modelsArrayList.get(position).title);

        }
        return rowView;
    }
}
