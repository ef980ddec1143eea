/*
 * Holds one communication row's views and fills them in bind. The left flag picks the green bubble
 * with a gap on its right, or the yellow bubble with a gap on its left. The text, name and icon
 * are hidden when their argument is null or -1, and the time is shown relative for today and as a
 * full date otherwise.
 */
package com.renmeno.mdc.communicator;

import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renmeno.mdc.support.R;

import java.text.DateFormat;
import java.util.Date;

final class ConversationViewHolder extends RecyclerView.ViewHolder {
    final CommunicatorActivity activity;
    private LinearLayout wrapper;
    private ImageView statusImage;
    private TextView nameLabel;
    private TextView timeLabel;
    private TextView messageLabel;

    /**
     * The five child views are looked up once per holder, so bind does not search the tree again
     * on every rebind.
     */
    public ConversationViewHolder(CommunicatorActivity communicatorActivity, View view) {
        super(view);
        this.activity = communicatorActivity;
        this.wrapper = (LinearLayout) view.findViewById(R.id.layoutWrapper);
        this.statusImage = (ImageView) view.findViewById(R.id.statusImage);
        this.nameLabel = (TextView) view.findViewById(R.id.nameLbl);
        this.timeLabel = (TextView) view.findViewById(R.id.timeLbl);
        this.messageLabel = (TextView) view.findViewById(R.id.message);
    }

    public final void bind(String message, String contactName, Date date, int statusImageResource, boolean left) {
        this.wrapper.setBackgroundResource(left ? R.drawable.bubble_green : R.drawable.bubble_yellow);
        // The cast only succeeds when the RecyclerView is the wrapper's parent. The same params
        // object is changed and then set back so the new margins are applied.
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) this.wrapper.getLayoutParams();
        // Both branches set all four margins, so a recycled row never keeps the other side's
        // 50-pixel margin.
        if (left) {
            layoutParams.setMargins(0, 0, 50, 0);
        } else {
            layoutParams.setMargins(50, 0, 0, 0);
        }
        this.wrapper.setLayoutParams(layoutParams);
        if (message != null) {
            this.messageLabel.setText(message);
            // A call row with no text takes no space (GONE); a missing name still keeps its space
            // (INVISIBLE).
            this.messageLabel.setVisibility(View.VISIBLE);
        } else {
            this.messageLabel.setVisibility(View.GONE);
        }
        if (contactName != null) {
            this.nameLabel.setText(contactName);
            this.nameLabel.setVisibility(View.VISIBLE);
        } else {
            this.nameLabel.setVisibility(View.INVISIBLE);
        }
        // date must not be null. Today's times show as a relative span at minute resolution, and
        // other days use the default date-time format.
        if (DateUtils.isToday(date.getTime())) {
            this.timeLabel.setText(DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE));
        } else {
            this.timeLabel.setText(DateFormat.getDateTimeInstance().format(date));
        }
        // With a real resource the icon is set and shown, and return skips the hiding step. With
        // -1 the old image stays but turns INVISIBLE, so the row still keeps its space.
        if (statusImageResource != -1) {
            this.statusImage.setImageResource(statusImageResource);
            this.statusImage.setVisibility(View.VISIBLE);
            return;
        }
        this.statusImage.setVisibility(View.INVISIBLE);
    }
}
