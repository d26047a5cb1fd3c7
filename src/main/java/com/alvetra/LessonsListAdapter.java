/*
 * Turns a list of Lesson objects into rows for a list view, reusing recycled rows through a
 * ViewHolder kept in each view's tag. Level-2 lessons become bold headings with no picture or
 * status icon. Every other lesson is indented and gets a status icon based on getIsDone, plus a
 * photo read from the app's local files or fetched in the background when it is not there yet.
 * Item ids are simply row positions.
 */
package com.alvetra;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvetra.data.Lesson;
import com.alvetra.exchange.DownloadFileFromURL;

import java.io.File;
import java.util.List;

public class LessonsListAdapter extends BaseAdapter {
    private List<Lesson> list;
    private Activity activity;
    private LayoutInflater inflater;
    private Context context;

    /**
     * The activity supplies the layout inflater, and the context is used for the files directory
     * and the photo download.
     */
    public LessonsListAdapter(Activity a, List<Lesson> list, Context context) {
        activity = a;
        this.list = list;
        this.context = context;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        inflater = activity.getLayoutInflater();
        ViewHolder vh;
        if (convertView == null) {

            // Inflated with no parent, so the row is created on its own and the list adds it
            // later.
            convertView = inflater.inflate(R.layout.activity_lessons_list_item, null);
            vh = new ViewHolder();
            vh.name = convertView.findViewById(R.id.activity_lessons_list_item_name);
            vh.img = convertView.findViewById(R.id.activity_lessons_list_item_image);
            vh.block = convertView.findViewById(R.id.activity_lessons_list_item_image_block);
            // Storing the holder in the tag lets a recycled row skip the findViewById lookups.
            convertView.setTag(vh);
        } else
            vh = (ViewHolder) convertView.getTag();

        Lesson lesson = list.get(position);
        // Level 2 marks a heading row: bold text and both images hidden.
        if (lesson.getLevel() == 2) {
            vh.name.setText(lesson.getName());
            vh.name.setTypeface(null, Typeface.BOLD);
            vh.img.setVisibility(View.GONE);
            vh.block.setVisibility(View.GONE);
        } else {
            // The two leading spaces indent lesson rows under their heading.
            vh.name.setText("  " + lesson.getName());
            vh.name.setTypeface(null, Typeface.NORMAL);
            vh.img.setVisibility(View.VISIBLE);
            vh.block.setVisibility(View.VISIBLE);
            // 0 shows a lock, 1 shows the edit icon, and any other value, such as 2, shows a
            // check.
            if (lesson.getIsDone() == 0)
                vh.block.setImageResource(R.drawable.lock);
            else if (lesson.getIsDone() == 1)
                vh.block.setImageResource(R.drawable.edit);
            else
                vh.block.setImageResource(R.drawable.check);
            try {
                // The cached photo is files/AlveTraPhoto/<photoUuid with spaces as
                // underscores>.jpg; e.g. "a b" becomes a_b.jpg.
                if (lesson.getPhotoUuid() != null && !lesson.getPhotoUuid().equals("")) {
                    String fileName = lesson.getPhotoUuid().replace(" ", "_") + ".jpg";
                    String filePath = context.getFilesDir() + File.separator + "AlveTraPhoto" +
                            File.separator + fileName;
                    File file = new File(filePath);
                    // If no cached file exists, DownloadFileFromURL is started with the photo UUID
                    // and the image is cleared, so a recycled row never shows the previous
                    // lesson's photo; the picture appears on a later getView call once the file
                    // exists.
                    if (file.exists()) {
                        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                        vh.img.setImageBitmap(bitmap);
                    } else {
                        DownloadFileFromURL downloadFileFromURL = new DownloadFileFromURL();
                        downloadFileFromURL.setContext(context);
                        downloadFileFromURL.execute(lesson.getPhotoUuid());
                        vh.img.setImageBitmap(null);
                    }
                } else
                    vh.img.setImageBitmap(null);
            } catch (Exception e) {
                // Any failure while reading or fetching the photo leaves the image blank and the
                // row is still returned.
                vh.img.setImageBitmap(null);
            }
        }
        return convertView;
    }

    public List<Lesson> getList() {
        return list;
    }

    /**
     * Only swaps the list reference; the adapter does not notify itself here, so the caller must
     * call notifyDataSetChanged to redraw.
     */
    public void setList(List<Lesson> list) {
        this.list = list;
    }

    private class ViewHolder {
        TextView name;
        TextView workDate;
        RoundedImageView img;
        ImageView block;
    }
}
