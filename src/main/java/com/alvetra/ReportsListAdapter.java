/*
 * Turns LessonReport objects into list rows for a reports screen, reusing recycled rows through a
 * ViewHolder. A report with an empty lesson UUID is a day summary row: it shows the work date and
 * the total time in 14sp text, with the name field hidden. Every other report shows its lesson and
 * parent names, indented, in 12sp text; when the lesson name is null it shows the library label
 * instead. The adapter also stores a selected report for callers, which getView itself never
 * reads.
 */
package com.alvetra;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvetra.data.LessonReport;
import com.alvetra.utils.CalendarUtil;

import java.util.List;

public class ReportsListAdapter extends BaseAdapter {
    private List<LessonReport> list;
    private Activity activity;
    private LayoutInflater inflater;
    private LessonReport selectedLessonReport;

    public ReportsListAdapter(Activity a, List<LessonReport> list) {
        activity = a;
        this.list = list;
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

            convertView = inflater.inflate(R.layout.activity_reports_list_item, null);
            vh = new ViewHolder();
            vh.name = convertView.findViewById(R.id.activity_reports_list_item_name);
            vh.parentName = convertView.findViewById(R.id.activity_reports_list_item_parent_name);
            vh.time = convertView.findViewById(R.id.activity_reports_list_item_time);
            convertView.setTag(vh);
        } else
            vh = (ViewHolder)convertView.getTag();

        LessonReport lessonReport = list.get(position);
        // An empty lesson UUID marks a date summary row; getLessonUuid must not return null here.
        if (lessonReport.getLessonUuid().equals("")) {
            vh.parentName.setText(lessonReport.getWorkDate());
            vh.name.setText("");
            vh.name.setVisibility(View.GONE);
            // Seconds are formatted by CalendarUtil into hours, minutes and seconds.
            vh.time.setText(CalendarUtil.convertSecondsToHourMinutesSeconds(lessonReport.getSeconds()));
            vh.time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        } else {
            // Made visible again because a recycled view may last have been used for a summary
            // row, which hid it.
            vh.name.setVisibility(View.VISIBLE);
            // Without a lesson name the row shows only the indented "library" string in the
            // parent-name field.
            if (lessonReport.getLessonName() == null) {
                vh.name.setText("");
                vh.parentName.setText("      " + inflater.getContext().getResources().getString(R.string.library));
            } else {
                vh.name.setText("      " + lessonReport.getLessonName());
                vh.parentName.setText("     " + lessonReport.getLessonParentName());
            }
            // Typefaces are set back to normal so that styles left on a recycled view do not carry
            // over.
            vh.name.setTypeface(null, Typeface.NORMAL);
            vh.parentName.setTypeface(null, Typeface.NORMAL);
            vh.time.setText(CalendarUtil.convertSecondsToHourMinutesSeconds(lessonReport.getSeconds()));
            vh.time.setTypeface(null, Typeface.NORMAL);
            vh.time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        }
        return convertView;
    }

    public void setList(List<LessonReport> list) {
        this.list = list;
    }

    public List<LessonReport> getList() {
        return list;
    }

    /**
     * Only stored here, for callers to read through the getter.
     */
    public void setSelectedLessonReport(LessonReport selectedLessonReport) {
        this.selectedLessonReport = selectedLessonReport;
    }

    public LessonReport getSelectedLessonReport() {
        return selectedLessonReport;
    }

    private class ViewHolder {
        TextView name;
        TextView parentName;
        TextView time;
    }
}
