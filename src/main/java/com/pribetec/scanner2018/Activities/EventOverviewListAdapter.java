/*
 * Shows a scrolling list of event cards, one per event in a list supplied by the caller. Each card
 * gets the event's name, start date, an optional ticket count, a click that opens ticket
 * selection, and a blurred background image. The background is read from a file saved under
 * "background" when one exists. Otherwise it is downloaded with Picasso, scaled to the screen
 * width, blurred, shown and saved, so later binds of the same event can read the file. The image
 * view's tag links each card to the download it is waiting for.
 */
package com.pribetec.scanner2018.Activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribetec.scanner2018.Entities.OakEvent;
import com.pribetec.scanner2018.R;
import com.pribetec.scanner2018.TicketScannerApplication;
import com.pribetec.scanner2018.Utils.BlurImage;
import com.pribetec.scanner2018.Utils.ImageSaver;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.List;

public class EventOverviewListAdapter extends RecyclerView.Adapter<EventOverviewListAdapter.MyViewHolder> {
    private static final String TAG = "EventOverviewListAdapter";
    /**
     * Held by reference, not copied; item count and bound positions are read straight from this
     * list.
     */
    private List<OakEvent> events;
    private Activity activity;
    /**
     * Read once from the logged-in user in the constructor, so a logged-in user must exist when
     * the adapter is built, and a later change to the setting only shows once a new adapter is
     * made.
     */
    private boolean showStats;

    public EventOverviewListAdapter(List<OakEvent> events, Activity activity) {
        this.events = events;
        this.activity = activity;
        this.showStats = TicketScannerApplication.getLoggedInUser().showStatistics();
    }

    /**
     * Inflates without attaching, because the RecyclerView attaches the row itself; the layout's
     * root must be a ConstraintLayout for the cast to hold.
     */
    @Override
    public EventOverviewListAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view.
        ConstraintLayout layout = (ConstraintLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.activity_event_overview_listitem, parent, false);
        return new EventOverviewListAdapter.MyViewHolder(layout);
    }

    /**
     * Most important function in this file. This binds an Event Object to a specific element
     * This function is called on fetch/render of an event.
     * @param holder
     * @param position
     */

    @Override
    public void onBindViewHolder(EventOverviewListAdapter.MyViewHolder holder, int position) {
        final OakEvent currentEvent = events.get(position);
        TextView eventTitle = holder.main.findViewById(R.id.event_title);
        eventTitle.setText(currentEvent.getName());
        TextView eventDate = holder.main.findViewById(R.id.event_date);
        eventDate.setText(currentEvent.readableStartDate(activity));
        // showStats is fixed for the adapter's lifetime, so every card takes the same branch and a
        // hidden count view is never shown again.
        if(showStats) {
            TextView visitors = holder.main.findViewById(R.id.event_visitors);
            // With three tickets the text is " 3 " followed by the localized tickets label.
            visitors.setText(" " + currentEvent.getTickets().size() + " " + activity.getString(R.string.event_cell_tickets));
        }
        else {
            holder.main.findViewById(R.id.event_visitors).setVisibility(View.GONE);
        }

        holder.main.setOnClickListener(null);
        // The listener captures this bind's event, so a recycled card opens the event it currently
        // shows; putting the event in the intent requires OakEvent to be Parcelable or
        // Serializable.
        holder.main.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, TicketSelectionActivity.class);
                intent.putExtra("OakEvent", currentEvent);
                activity.startActivity(intent);
            }
        });
        final ImageView imageView = holder.main.findViewById(R.id.card_backgroundimage);
        // A recycled card forgets the download it waited for, so that download's late callback
        // leaves this event's background alone.
        imageView.setTag(null);
        // The saved file is looked up by the event's local background name; a null result sends
        // the card down the download path.
        Bitmap bitmap = new ImageSaver(activity).
                setFileName(currentEvent.getLocalBackgroundName()).
                setDirectoryName("background").
                load();
        if(bitmap == null) {
            Target target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    DisplayMetrics metrics = new DisplayMetrics();
                    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    // The longer side of the image is fitted to the screen width, keeping its
                    // aspect ratio.
                    int width = metrics.widthPixels;
                    int height;
                    if (bitmap.getWidth() > bitmap.getHeight()) {
                        // Landscape example: a screen 1080 px wide and a 2000x1000 image give
                        // 1080x540.
                        height = width * bitmap.getHeight() / bitmap.getWidth();
                    } else{
                        int oldWidth = width;
                        // Portrait or square example: a 1000x2000 image on a 1080 px screen gives
                        // width 1080*1000/2000 = 540 and height 1080.
                        width = width * bitmap.getWidth() / bitmap.getHeight();
                        height = oldWidth;
                    }
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
                    scaledBitmap = BlurImage.fastblur(scaledBitmap, 0.9f, 10);
                    // Only the card that still waits for this download shows it, but the file is
                    // saved either way, so the next bind of this event uses the saved copy.
                    if (imageView.getTag() == this) {
                        imageView.setImageBitmap(scaledBitmap);
                    }
                    new ImageSaver(activity).
                            setFileName(currentEvent.getLocalBackgroundName()).
                            setDirectoryName("background").
                            save(scaledBitmap);
                }


                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    // The same tag check keeps a failed, stale download from replacing another
                    // event's background.
                    if (imageView.getTag() == this) {
                        imageView.setImageResource(R.drawable.pribetec_bg_blur);
                    }
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            };
            // A URL that is null, empty or a single character counts as absent, and the card gets
            // the bundled blurred fallback.
            if(currentEvent.getBackgroundUrl() != null && currentEvent.getBackgroundUrl().length() > 1) {

                // Picasso keeps only a weak reference to the Target. Tagging the view keeps it
                // alive until the callback fires and marks it as the view's current download.
                imageView.setTag(target);
                Picasso.get().load(currentEvent.getBackgroundUrl()).error(R.drawable.pribetec_bg_blur).into(target);
            }
            else{
                imageView.setImageResource(R.drawable.pribetec_bg_blur);
            }
        }
        else{
            // A saved background is shown directly, with no scaling, blurring or network access.
            imageView.setImageBitmap(bitmap);
        }

    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    /**
     * Only the root layout is kept; onBindViewHolder looks up each child view by id on every bind.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public ConstraintLayout main;
        public MyViewHolder(ConstraintLayout v) {
            super(v);
            main = v;
        }
    }
}
