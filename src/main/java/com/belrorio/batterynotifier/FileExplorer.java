/*
 * Lets the user browse directories, starting at a folder given as the ROOT extra or at external
 * storage, and pick a file whose absolute path is then broadcast. loadList reads a directory on
 * the UI thread, updates the path label and starts a LoadFilesList task that turns each entry into
 * a Parent row in the background. onPostExecute then swaps in those rows together with the File
 * array they came from. Clicking a row opens a directory by calling loadList again; for a file it
 * asks for confirmation, then finishes and sends the PATH broadcast. Back moves to the parent
 * directory, and at the top level needs two presses to close.
 */
package com.belrorio.batterynotifier;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belrorio.batterynotifier.model.Parent;
import com.belrorio.batterynotifier.util.Globals;

import java.io.File;
import java.util.ArrayList;

public class FileExplorer extends ListActivity implements View.OnClickListener, ActivityDynamics {

    /**
     * Rows the adapter reads directly; showParents replaces this list rather than changing it, and
     * it stays null until the first listing finishes.
     */
    private ArrayList<Parent> parents;
    /**
     * Set to the current instance in onCreate and used as the Context for the window title, the
     * toast and the progress dialog, so it must be assigned before the first loadList.
     */
    public static Activity fileExplorer;
    /**
     * True between onResume and onPause.
     */
    public static boolean isFileExplorerInForeground = false;
    Resources res;

    int drawable_500_standard, drawable_500_circle, drawable_default_circle, icon_file, icon_folder;
    View lExit, titleBar, lPath;
    TextView tPath;
    /**
     * Scratch value the background task overwrites for each entry with that entry's length in
     * bytes.
     */
    public long fileSize;
    public boolean cancelFilter = false;
    private ProgressDialog pDialog;
    /**
     * Set by the first back press at the top level; a second back press while it is set finishes
     * the activity.
     */
    public boolean rootBackKeyPressed = false;
    /**
     * The most recently started task; onDestroy cancels only this one.
     */
    LoadFilesList loadFilesList = null;
    /**
     * Written at the end of a successful doInBackground and read in onPostExecute; it keeps the
     * previous list if a load fails.
     */
    ArrayList<Parent> loadedList = null;
    /**
     * The listings that the shown rows and loadedList were built from. Rows stay on screen while a
     * new directory loads, so a click indexes rowFiles, not listFile.
     */
    File[] rowFiles, loadedFiles;
    /**
     * Fallback directory when no valid root is given, and the reference whose parent name marks
     * the top level for the path label and the back key.
     */
    final String externalStorageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Directory currently listed; onKeyDownAction walks up from it.
     */
    File dir = null;
    String currentRoot;
    /**
     * Chooses between the window title (below Honeycomb) and the custom action bar view for the
     * path and the colors.
     */
    int currentapiVersion = android.os.Build.VERSION.SDK_INT;

    /**
     * Picks the unit by taking floor(log(bytes)/log(unit)) and indexes the prefix string with exp
     * - 1. With si true, 1500 gives exp 1 and "1.5 kB"; with si false, 2048 gives "2.0 KiB".
     * Values below one unit print as plain bytes, such as "999 B".
     */
    public static String getReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * A null list, as left when a first load failed, changes nothing. The adapter is created once
     * and afterwards picks up the new parents field through notifyDataSetChanged.
     */
    private void showParents(ArrayList<Parent> parents) {
        if (parents != null) {
            this.parents = parents;
            if (getListAdapter() == null) {
                setListAdapter(new FilesListAdapter());
            } else {
                ((FilesListAdapter) getListAdapter()).notifyDataSetChanged();
            }
        }
    }

    /**
     * groupPosition indexes both parents and rowFiles, which onPostExecute keeps aligned. A
     * directory (type 0) is opened in place; an index out of range or a missing listing is logged
     * and ignored.
     */
    public void commandInfoAction(final int groupPosition) {
        try {
            if (parents.get(groupPosition).getType() == 0) {
                loadList(rowFiles[groupPosition].getAbsolutePath());
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        try {
            String titleString, messageString;
            // The dialog title is the parent folder's name and the message the file's own name, so
            // /x/docs/a.txt shows "docs" and "a.txt".
            titleString = rowFiles[groupPosition].getParentFile().getName();
            messageString = rowFiles[groupPosition].getName();
            new AlertDialog.Builder(FileExplorer.this).setTitle(titleString)
                    .setMessage(messageString).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    FileExplorer.this.finish();
                    Intent senderIntent = new Intent();
                    senderIntent.setAction("com.belrorio.batterynotifier.PATH");
                    // rowFiles is read when OK is pressed, and the absolute path travels as the
                    // PATH extra of the PATH action.
                    senderIntent.putExtra("PATH", rowFiles[groupPosition].getAbsolutePath());
                    FileExplorer.this.sendBroadcast(senderIntent);
                }
            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).show();
        } catch (Exception e) {
        }
    }

    /**
     * An invalid or absent root falls back to external storage. listFile must be set before the
     * task is constructed, because LoadFilesList copies it in its field initializer;
     * File.listFiles returns null for a path that is not a readable directory.
     */
    public void loadList(String currentRoot) {
        this.currentRoot = currentRoot;
        if (!Globals.isValidValue(currentRoot)) {
            dir = new File(externalStorageRoot);
        } else {
            dir = new File(currentRoot);
        }
        listFile = dir.listFiles();
        String sPath;
        // At the top level, where dir's parent has the same name as the storage root's parent, the
        // full path is shown; deeper folders show only the last two names, such as
        // ".../docs/reports".
        if (dir.getParentFile().getName().equals(new File(externalStorageRoot).getParentFile().getName())) {
            sPath = dir.getAbsolutePath();
        } else {
            sPath = ".../" + dir.getParentFile().getName() + File.separator + dir.getName();
        }
        if (currentapiVersion < Build.VERSION_CODES.HONEYCOMB) {
            fileExplorer.setTitle(sPath);
        }else{
            tPath.setText(sPath);
        }
        // Builds the directory listing in the background.
        loadFilesList = new LoadFilesList();
        // Each call starts a new task without cancelling the previous one; each task keeps its own
        // reference to the listing it was built for.
        loadFilesList.execute();
    }

    @Override
    public void onClick(View v) {
        // Only the exit view in the custom title bar is handled.
        switch (v.getId()) {
            case R.id.lExit:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    File[] listFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The optional ROOT extra sets the starting directory; without it loadList falls back to
        // external storage.
        final Bundle intentExtras = getIntent().getExtras();
        if (intentExtras != null) {
            currentRoot = intentExtras.getString("ROOT");
        }
        fileExplorer = this;
        res = this.getResources();
        // Drawables are looked up by name at run time; getIdentifier returns 0 when no resource
        // has that name.
        drawable_500_standard = res.getIdentifier("deep_orange_500_standard_drawable", "drawable", this.getPackageName());
        drawable_500_circle = res.getIdentifier("deep_orange_500_circle_drawable", "drawable", this.getPackageName());
        drawable_default_circle = res.getIdentifier("blue_grey_500_circle_drawable", "drawable", this.getPackageName());
        icon_file = res.getIdentifier("com.belrorio.batterynotifier:drawable/ic_insert_drive_file_white_18dp", null, null);
        icon_folder = res.getIdentifier("com.belrorio.batterynotifier:drawable/ic_folder_white_18dp", null, null);
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The title bar is inflated before setActionBarCustomStyle, which installs it as the
        // custom action bar view.
        titleBar = inflater.inflate(R.layout.search_view_bar, null);
        lExit = titleBar.findViewById(R.id.lExit);
        lExit.setOnClickListener(this);
        lPath = titleBar.findViewById(R.id.lPath);
        tPath = (TextView) titleBar.findViewById(R.id.tPath);
        // Must run before getListView: on Honeycomb and later it calls requestFeature, which
        // Android allows only before the content view is set, and ListActivity sets its content
        // view when the list is first requested.
        setActionBarCustomStyle("deep_orange");
        registerForContextMenu(getListView());
        // The first directory loads only after fileExplorer, tPath and the title bar exist, since
        // loadList and the task's onPreExecute use them.
        loadList(currentRoot);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadFilesList != null) {
            // cancel(true) interrupts the task; doInBackground also checks isCancelled before each
            // entry, and a cancelled AsyncTask skips onPostExecute.
            loadFilesList.cancel(true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here, so it moves up a level instead of closing the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onKeyDownAction();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onKeyDownAction() {
        // Same top-level test as the path label in loadList.
        if (dir.getParentFile().getName().equals(new File(externalStorageRoot).getParentFile().getName())) {
            if (rootBackKeyPressed) {
                rootBackKeyPressed = false;
                FileExplorer.this.finish();
            }else{
                rootBackKeyPressed = true;
                Globals.showToastMessage(Globals.getStringFromResources(R.string.back_key_action, fileExplorer), fileExplorer);
            }
        }else{
            // Below the top level, back loads the parent directory.
            loadList(new File(dir.getAbsolutePath()).getParentFile().getAbsolutePath());
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        commandInfoAction(position);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isFileExplorerInForeground = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isFileExplorerInForeground = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismisses the latest progress dialog when the screen is no longer visible.
        if (pDialog != null) {
            pDialog.dismiss();
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void setActionBarCustomStyle(String color) {
        try {
            // The color resource is named "<color>_500", so "deep_orange" resolves to
            // deep_orange_500. Any failure, including a missing resource, leaves the default
            // styling because exceptions are swallowed.
            int identifier = res.getIdentifier(color + "_500", "color", this.getPackageName());
            int colorCode = res.getColor(identifier);
            if (currentapiVersion < Build.VERSION_CODES.HONEYCOMB) {
                // Below Honeycomb there is no action bar, so the platform title view gets white
                // text and its parent gets the color.
                TextView titleTextView = (TextView) getWindow().findViewById(android.R.id.title);
                if (titleTextView != null) {
                    titleTextView.setTextColor(Color.WHITE);
                    ViewParent titleView = titleTextView.getParent();
                    if (titleView != null
                            && titleView instanceof View) {
                        ((View) titleView).setBackgroundColor(colorCode);
                    }
                }
            } else {
                // On newer versions the title, home and logo are hidden and the inflated title bar
                // becomes the custom view, which is where tPath shows the path.
                getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
                ColorDrawable colorDrawable = new ColorDrawable(colorCode);
                ActionBar actionBar = getActionBar();
                actionBar.setBackgroundDrawable(colorDrawable);
                try {
                    actionBar.setDisplayHomeAsUpEnabled(false);
                    actionBar.setDisplayShowHomeEnabled(false);
                    actionBar.setDisplayShowTitleEnabled(false);
                    actionBar.setDisplayUseLogoEnabled(false);
                    actionBar.setDisplayShowCustomEnabled(true);
                    actionBar.setCustomView(titleBar);
                    lExit.setBackgroundResource(drawable_500_standard);
                    lPath.setBackgroundResource(drawable_500_standard);
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void setCustomStyle(String newTheme) {

    }

    @Override
    public void setBottomActionBarCustomStyle(String colorName) {

    }

    @Override
    public void releaseResources() {

    }

    /**
     * Turns the listing captured at construction into Parent rows off the UI thread and hands them
     * to the activity through loadedList and loadedFiles; the String result is always null and
     * unused.
     */
    class LoadFilesList extends AsyncTask<Long, String, String> {
        /**
         * The listing that loadList read for this task; a later loadList does not change it.
         */
        final File[] listFile = FileExplorer.this.listFile;

        @Override
        protected String doInBackground(Long... args) {
            try {
                ArrayList<Parent> newParents = new ArrayList<>();
                // Exactly one Parent is added per entry, in listFile order, so a list position
                // indexes rowFiles directly in commandInfoAction. If listFile is null the loop
                // throws, the exception is caught, and the earlier listing stays.
                for (int i = 0; i < listFile.length; i++) {
                    if (isCancelled()) {
                        return null;
                    }
                    Parent parent = new Parent();
                    try {
                        parent.setName(listFile[i].getName());
                        parent.setText1(listFile[i].getName());
                        // fileSize is an activity field, overwritten for each entry.
                        fileSize = listFile[i].length();
                        // Only files get a size, in SI units.
                        parent.setText2(listFile[i].isFile() ? getReadableByteCount(fileSize, true) : "");
                        // Type 0 marks a directory; commandInfoAction and getView branch on it.
                        parent.setType(listFile[i].isDirectory() ? 0 : 1);
                        parent.setItemServiceKeyword(listFile[i].getName());
                        parent.setColor(listFile[i].isDirectory() ? drawable_500_circle : drawable_default_circle);
                    } catch (Exception e) {
                        // An entry whose attributes fail still becomes a row, marked "Error", so
                        // positions stay aligned with listFile.
                        parent.setText1("Error");
                    }
                    newParents.add(parent);
                }
                // Both results are published only after the whole loop, so a cancelled or failed
                // run leaves the previous pair in place.
                loadedList = newParents;
                loadedFiles = listFile;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Populate the list with the loaded entries.
            showParents(loadedList);
            // rowFiles is swapped together with the rows, so a click on position n reaches the
            // file that row n was built from.
            rowFiles = loadedFiles;
            // Scrolls back to the first row for the new directory.
            FileExplorer.this.getListView().setSelection(0);
            // Dismissing Progress Dialog.
            pDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Initiating the Progress Dialog.
            pDialog = new ProgressDialog(fileExplorer);
            pDialog.setMessage("Loading...");
            pDialog.setIndeterminate(false);
            // setCancelable lets back hide the dialog; no cancel listener is set, so the task
            // keeps running.
            pDialog.setCancelable(true);
            pDialog.show();
        }
    }

    /**
     * Caches the child views of a row layout so recycled rows skip findViewById; it is stored as
     * the row's tag.
     */
    static class ViewHolder {
        private TextView textView5;
        private TextView textView1;
        private TextView textView;
        private TextView textView3;
        private TextView textView4;
        private TextView textView9;
        private Button button;
        private LinearLayout group;
        private Button bChangeServiceStatus;
        private ImageView image;
    }

    /**
     * Reads the activity's parents field on every call instead of holding its own copy.
     */
    private class FilesListAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public FilesListAdapter() {
            inflater = LayoutInflater.from(FileExplorer.this);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public int getCount() {
            return parents.size();
        }

        @Override
        public Object getItem(int position) {
            return parents.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are row positions.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            try {
                ViewHolder holder;
                final Parent fileRow = parents.get(position);
                if (view == null) {
                    // A new row is inflated only when no recycled view is passed in.
                    view = inflater.inflate(R.layout.pending_notifications_grouprow, parent, false);
                    holder = new ViewHolder();
                    holder.textView1 = (TextView) view.findViewById(R.id.text1);
                    holder.textView = (TextView) view.findViewById(R.id.text);
                    holder.textView3 = (TextView) view.findViewById(R.id.text3);
                    holder.textView4 = (TextView) view.findViewById(R.id.text4);
                    holder.textView9 = (TextView) view.findViewById(R.id.text9);
                    holder.textView5 = (TextView) view.findViewById(R.id.text5);
                    holder.image = (ImageView) view.findViewById(R.id.iUserIcon);
                    holder.group = (LinearLayout) view.findViewById(R.id.group);
                    holder.button = (Button) view.findViewById(R.id.btStopService);
                    holder.bChangeServiceStatus = (Button) view.findViewById(R.id.bChangeServiceStatus);
                    view.setTag(holder);
                } else {
                    // view already defined, retrieve view holder
                    holder = (ViewHolder) view.getTag();
                }
                holder.textView1.setText(fileRow.getText1());
                // Each text line is hidden when Globals.isValidValue rejects its text, so rejected
                // lines take no space.
                holder.textView1.setVisibility(Globals.isValidValue(fileRow.getText1()) ? View.VISIBLE : View.GONE);
                holder.textView.setText(fileRow.getText2());
                holder.textView.setVisibility(Globals.isValidValue(fileRow.getText2()) ? View.VISIBLE : View.GONE);
                holder.textView3.setText(fileRow.getText3());
                holder.textView3.setVisibility(Globals.isValidValue(fileRow.getText3()) ? View.VISIBLE : View.GONE);
                holder.textView4.setText(fileRow.getText4());
                holder.textView4.setVisibility(Globals.isValidValue(fileRow.getText4()) ? View.VISIBLE : View.GONE);
                holder.textView9.setText(fileRow.getText9());
                holder.textView9.setVisibility(Globals.isValidValue(fileRow.getText9()) ? View.VISIBLE : View.GONE);
                // Shows a 1-based row number.
                holder.textView5.setText(String.valueOf(position + 1));
                if (fileRow.getType() == 0) {
                    holder.image.setImageResource(icon_folder);
                } else {
                    holder.image.setImageResource(icon_file);
                }
                // The button serves only as a colored marker, a deep orange circle for directories
                // and blue grey for other entries, and does not take clicks.
                holder.button.setClickable(false);
                holder.button.setBackgroundResource(fileRow.getColor());
                holder.bChangeServiceStatus.setVisibility(View.GONE);
            } catch (Exception e) {
                // A failure partway through binding is logged, and the partly bound view, or null
                // if inflation failed, is returned.
                e.printStackTrace();
            }
            return view;
        }

        @Override
        public boolean isEmpty() {
            // Also true before the first list arrives, while parents is null.
            return parents == null || parents.isEmpty();
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }
    }
}
