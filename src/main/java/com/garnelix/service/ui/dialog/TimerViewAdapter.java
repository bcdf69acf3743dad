package com.garnelix.service.ui.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garnelix.service.ui.R;

/**
 * Adapter of the dialog's countdown strip: one item per second, showing the seconds left from
 * that position on (the first item shows the whole count, the last shows 1). The item at the
 * selected position, the current second, is drawn in the selected colour.
 */
public class TimerViewAdapter extends RecyclerView.Adapter<TimerViewAdapter.ViewHolder> {
    private final LayoutInflater mInflater;
    private final int mSecondsCount;
    private final int mSelectedColor;
    private final int mUnselectedColor;
    private int mSelectedPosition;

    public TimerViewAdapter(Context context, int secondsCount) {
        mInflater = LayoutInflater.from(context);
        mSecondsCount = secondsCount;
        mSelectedColor = context.getColor(R.color.selectedItemColor);
        mUnselectedColor = context.getColor(R.color.unselectedItemColor);
    }

    /**
     * Only stores the position; the caller notifies the change.
     */
    public void setSelectedPosition(int position) {
        mSelectedPosition = position;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.text_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.mTextView.setText(String.valueOf(mSecondsCount - position));
        holder.mTextView.setTextColor(position == mSelectedPosition ? mSelectedColor : mUnselectedColor);
    }

    @Override
    public int getItemCount() {
        return mSecondsCount;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView mTextView;

        ViewHolder(View itemView) {
            super(itemView);
            mTextView = itemView.findViewById(R.id.row_text);
        }
    }
}
