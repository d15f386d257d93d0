/*
 * Lists the files in CaptureSurfaceView's capture folder, newest modification time first, and
 * shows an empty view when there are none. Each row decodes its photo at reduced size. It shows
 * the file's modification date and time in the device's date and time formats.
 */
package jp.co.jalbevex.security.capture;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.jalbevex.security.appguard.FinishOnBroadcastSecondActivity;
import jp.co.jalbevex.security.appguard.R;

/**
 * Lists the photos that CaptureSurfaceView took, newest first, each with its time.
 */
public class CaptureListActivity extends FinishOnBroadcastSecondActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture_list);

        final File[] files = CaptureSurfaceView.getCaptureDir(this).listFiles();
        // listFiles returns null when the folder does not exist yet or cannot be read. That case
        // becomes an empty list, so the empty view shows.
        final List<File> photos = new ArrayList<>(Arrays.asList(files == null ? new File[0] : files));
        // Comparing b before a gives descending order, e.g. times 200 and 100 sort as 200, then
        // 100.
        photos.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));

        final ListView list = (ListView) findViewById(R.id.captureList);
        list.setEmptyView(findViewById(R.id.captureEmpty));
        list.setAdapter(new PhotoAdapter(this, photos));
    }

    private static class PhotoAdapter extends ArrayAdapter<File> {

        PhotoAdapter(Context context, List<File> photos) {
            super(context, R.layout.list_capture, photos);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given and inflates a new one only otherwise.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_capture, parent, false);
            }
            final File photo = getItem(position);
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // inSampleSize 4 keeps every fourth pixel each way, e.g. a 1600x1200 photo decodes as
            // 400x300, a sixteenth of the memory.
            options.inSampleSize = 4;
            ((ImageView) convertView.findViewById(R.id.capturePhoto))
                    .setImageBitmap(BitmapFactory.decodeFile(photo.getPath(), options));
            ((TextView) convertView.findViewById(R.id.captureTime)).setText(
                    DateFormat.getDateFormat(getContext()).format(photo.lastModified()) + " "
                            + DateFormat.getTimeFormat(getContext()).format(photo.lastModified()));
            return convertView;
        }
    }
}
