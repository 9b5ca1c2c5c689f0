/*
 * Shows rows from a cursor that callers pass to swapCursor. Each row binds the cursor's title,
 * pubdate and description columns into youtube_item views, and a tap opens that video's watch
 * page. onCreate inflates the layout, wires the list and posts a one-second timer that calls the
 * empty onDelayedAdLoad hook for subclasses; onDestroy cancels that timer. The adapter reads the
 * cursor on every bind, so the cursor must stay open while it is shown.
 */
package com.lorrolia.djopusremixviral;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * FragmentActivity showing a cursor of videos in a RecyclerView laid out in columns, with an ad
 * slot (contentAdLayout) below it.
 */
public abstract class AndromoRecyclerActivity extends FragmentActivity {
    // Time after the first ad load at which onDelayedAdLoad is called.
    private static final long AD_DELAY_MILLIS = 1000;

    /**
     * Created along with the activity on the main thread, so the delayed runnable runs on the main
     * looper.
     */
    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };
    private final VideoAdapter adapter = new VideoAdapter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.youtube_activity);

        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        list.setAdapter(adapter);

        // Fires onDelayedAdLoad 1000 ms after onCreate unless onDestroy removes it first.
        handler.postDelayed(delayedAdLoad, AD_DELAY_MILLIS);
    }

    @Override
    public void onDestroy() {
        // Removed before teardown so the hook never runs on a destroyed activity.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * The old cursor is not closed here, so the caller still owns it. Null is allowed and shows an
     * empty list, because getItemCount returns 0 for it.
     */
    public void swapCursor(Cursor cursor) {
        adapter.cursor = cursor;
        adapter.notifyDataSetChanged();
    }

    /**
     * Empty hook that the delayed runnable calls once; subclasses override it.
     */
    public void onDelayedAdLoad() {
    }

    private static class VideoAdapter extends RecyclerView.Adapter<RowHolder> {
        Cursor cursor;

        @Override
        public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.youtube_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RowHolder holder, int position) {
            // The shared cursor is moved to the row's position before any column is read. Columns
            // are looked up by name on every bind, and a missing column throws
            // IllegalArgumentException.
            cursor.moveToPosition(position);
            holder.title.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
            holder.date.setText(cursor.getString(cursor.getColumnIndexOrThrow("pubdate")));
            holder.description.setText(cursor.getString(cursor.getColumnIndexOrThrow("description")));
            // A tap opens the video's watch page.
            final Uri watchUri = Uri.parse("https://www.youtube.com/watch?v=" + cursor.getString(cursor.getColumnIndexOrThrow("video_id")));
            // Holders are recycled, so the listener is set again on every bind to capture this
            // row's watch URI.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, watchUri));
                }
            });
        }

        @Override
        public int getItemCount() {
            return cursor == null ? 0 : cursor.getCount();
        }
    }

    private static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView date;
        final TextView description;

        RowHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            date = view.findViewById(R.id.date);
            description = view.findViewById(R.id.description);
        }
    }
}
