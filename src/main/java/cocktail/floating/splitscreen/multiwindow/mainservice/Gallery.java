/*
 * Shows the JPEG and PNG files of the public Pictures folder in a floating window, as a
 * three-column grid of small thumbnails, newest first. The file list is read once, when the window
 * is built. The grid and one full-size ImageView take turns in the same FrameLayout: tapping a
 * thumbnail swaps in the large picture, and tapping that swaps the grid back.
 */
package cocktail.floating.splitscreen.multiwindow.mainservice;

import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import unnamed.FloatingWindow;

/**
 * Floating gallery of the pictures in the public Pictures folder, newest first.
 */
public class Gallery extends FloatingWindow {

    @Override
    protected View createContent(int id) {
        final List<File> pictures = new ArrayList<>();
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        // A missing or unreadable folder gives null, which is treated as an empty folder.
        for (File file : files == null ? new File[0] : files) {
            // The whole lowercased name must end in .jpg, .jpeg or .png, so 'new.JPG' is kept and
            // 'notes.txt' skipped.
            if (file.getName().toLowerCase().matches(".*\\.(jpg|jpeg|png)")) {
                pictures.add(file);
            }
        }
        if (pictures.isEmpty()) {
            TextView none = new TextView(this);
            none.setText("No pictures");
            return none;
        }
        Collections.sort(pictures, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Comparing b before a puts the larger modification time, the newer file, first.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });

        final FrameLayout content = new FrameLayout(this);
        final GridView grid = new GridView(this);
        grid.setNumColumns(3);
        // Layout id 0 is never inflated, because getView builds every cell itself; the adapter's
        // items are the Files.
        grid.setAdapter(new ArrayAdapter<File>(this, 0, pictures) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView thumbnail = convertView == null ? new ImageView(Gallery.this) : (ImageView) convertView;
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes at one eighth of each side, so a 4000×3000 photo becomes 500×375, a
                // sixty-fourth of the pixels.
                options.inSampleSize = 8;
                thumbnail.setImageBitmap(BitmapFactory.decodeFile(pictures.get(position).getPath(), options));
                thumbnail.setAdjustViewBounds(true);
                return thumbnail;
            }
        });
        final ImageView large = new ImageView(this);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
                // The tapped picture is decoded at full size, and the grid leaves the layout while
                // it is shown.
                large.setImageBitmap(BitmapFactory.decodeFile(pictures.get(position).getPath()));
                content.removeView(grid);
                content.addView(large);
            }
        });
        large.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                content.removeView(large);
                content.addView(grid);
            }
        });
        content.addView(grid);
        return content;
    }
}
