/*
 * Turns each ApplicationInfoToShow in a shared list into a row with its name, icon and a tinted
 * checkbox that reflects the row's selection flag. getView reuses recycled rows through a holder
 * stored in the view tag, so every bind sets all three views again. The list is the caller's own
 * instance, so changes the caller makes appear after notifyDataSetChanged. LoadAppIcon fetches an
 * icon by package name in the background with the package manager captured at construction, then
 * sets it on a holder or removes the row at its stored index.
 */
package com.zalnozo.flashalert.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnozo.flashalert.activites.MainActivity;
import com.zalnozo.flashalert.datamodel.ApplicationInfoToShow;
import com.zalnozo.premium.flashnotification.R;

import java.util.ArrayList;

public class ApplicationAdapter extends ArrayAdapter<ApplicationInfoToShow> {

    Context context;
    /**
     * The same instance is passed to super, so appList.get(position) and the ArrayAdapter's own
     * count refer to one list.
     */
    ArrayList<ApplicationInfoToShow> appList;
    Integer[] data;

    public ApplicationAdapter(Context context, int resource,
                              ArrayList<ApplicationInfoToShow> objects) {
        super(context, resource, objects);
        this.appList = objects;
        this.context = context;
        // Stored for LoadAppIcon, which looks up icons by package name.
        this.packageManager = context.getPackageManager();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppViewHolder appViewHolder;
        // Only a fresh row inflates and looks up its views; recycled rows take their holder from
        // the tag.
        if (convertView == null) {
            convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_app_layout, null);
            appViewHolder = new AppViewHolder();
            appViewHolder.tvName = (TextView) convertView.findViewById(R.id.row_app_layput_tv_name);
            appViewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.row_app_layout_iv_icon);
            appViewHolder.ivSelectApp = (ImageView) convertView.findViewById(R.id.row_app_layout_iv_cb);
            convertView.setTag(appViewHolder);
        } else {
            appViewHolder = (AppViewHolder) convertView.getTag();
        }

        ApplicationInfoToShow app = appList.get(position);

        appViewHolder.tvName.setText(app.getName());
        appViewHolder.ivIcon.setImageDrawable(app.getIcon());
        appViewHolder.tvName.setTypeface(MainActivity.type_Roboto_Regular);

        // Both branches set an image, so a recycled row never keeps the previous row's checkbox
        // state.
        if (app.isSelected()) {
            appViewHolder.ivSelectApp.setImageResource(R.drawable.ic_check_box_white_24dp);
        } else {
            appViewHolder.ivSelectApp.setImageResource(R.drawable.ic_check_box_outline_blank_white_24dp);
        }
        // MULTIPLY with this color tints the white checkbox icon that color.
        appViewHolder.ivSelectApp.getDrawable().setColorFilter(Color.parseColor("#7dc7c0"), PorterDuff.Mode.MULTIPLY);
        return convertView;
    }

    private static class AppViewHolder {
        TextView tvName;
        ImageView ivIcon;
        ImageView ivSelectApp;
    }

    PackageManager packageManager;

    class LoadAppIcon extends AsyncTask<String, Void, Drawable> {

        private AppViewHolder appViewHolder;
        private int position;

        public LoadAppIcon(AppViewHolder appViewHolder, int position) {
            this.appViewHolder = appViewHolder;
            this.position = position;
        }


        @Override
        protected Drawable doInBackground(String... strings) {
            Drawable icon = null;
            try {
                // A package name that is not found leaves icon null, which sends onPostExecute to
                // the removal branch.
                icon = packageManager.getApplicationIcon(strings[0]);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            return icon;
        }

        @Override
        protected void onPostExecute(Drawable drawable) {

            // With no drawable, the row at the index captured when the task was created is removed
            // from the shared list.
            if (drawable!= null && appViewHolder.ivIcon != null) {
                appViewHolder.ivIcon.setImageDrawable(drawable);
                appViewHolder.tvName.setVisibility(View.VISIBLE);
            } else {
                appList.remove(position);
            }
        }
    }
}
