/*
 * Lists the folders and files of external storage in a floating window and lets the user walk down
 * the tree and back up. browse refills two parallel lists: entries holds the File behind each row,
 * and the adapter holds its label, so a tapped row's position maps straight to its File. A tapped
 * folder is browsed; any other file goes to open, which asks the system for a viewing app. The
 * listing cannot go above the start folder, because no '..' row is offered there.
 */
package cocktail.floating.splitscreen.multiwindow.mainservice;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import unnamed.FloatingWindow;

/**
 * Floating file manager: browses from external storage down, folders first, and opens files with
 * the app that views their type.
 */
public class FileManager extends FloatingWindow {
    private final File start = Environment.getExternalStorageDirectory();
    /**
     * Row i of the adapter labels entries.get(i); browse keeps the two in step by clearing and
     * adding to both together.
     */
    private final List<File> entries = new ArrayList<>();
    private ArrayAdapter<String> names;
    private TextView path;

    @Override
    protected View createContent(int id) {
        path = new TextView(this);
        names = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = new ListView(this);
        list.setAdapter(names);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
                File entry = entries.get(position);
                if (entry.isDirectory()) {
                    browse(entry);
                } else {
                    open(entry);
                }
            }
        });
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(path);
        content.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
        // path and names must exist before the first browse, which is why it runs after the views
        // are built.
        browse(start);
        return content;
    }

    private void browse(File folder) {
        path.setText(folder.getPath());
        entries.clear();
        names.clear();
        // A '..' row pointing at the parent is added as row 0, but only below the start folder.
        if (!folder.equals(start)) {
            entries.add(folder.getParentFile());
            names.add("..");
        }
        File[] files = folder.listFiles();
        // listFiles returns null for an unreadable folder or an I/O error; then only the '..' row
        // is shown.
        if (files != null) {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    // Folders come before files, then names sort ignoring case: folders b and A
                    // and file a.txt list as A/, b/, a.txt.
                    if (a.isDirectory() != b.isDirectory()) {
                        return a.isDirectory() ? -1 : 1;
                    }
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
            for (File file : files) {
                entries.add(file);
                // The trailing slash marks folders in the label only; entries keeps the File
                // itself.
                names.add(file.isDirectory() ? file.getName() + "/" : file.getName());
            }
        }
    }

    private void open(File file) {
        String name = file.getName();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), type == null ? "*/*" : type);
        // Needed because the activity is started from the window's service, not from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No app to open " + file.getName(), Toast.LENGTH_SHORT).show();
        }
    }
}
