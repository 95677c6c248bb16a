/*
 * Feeds a grid of guide entries from a list filled through addItem. Each entry shows a preview, a
 * label, a progress bar and a "read/total" count built from digit images. Rows are created or
 * recycled in getView and filled by the inner GuideListItem.bind, which pulls every value from the
 * entry's GuideListItemData. The adapter also keeps two whole-guide totals, set from outside, from
 * which getTotalReadProgress derives an overall percentage.
 */
package com.miui.userbook;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class GuideListAdapter extends BaseAdapter {

    /**
     * Digit images in order, so the array index equals the digit it draws (index 7 is seven).
     */
    private static final int[] NUMBER_RESES = new int[] {
            R.drawable.zero,
            R.drawable.one,
            R.drawable.two,
            R.drawable.three,
            R.drawable.four,
            R.drawable.five,
            R.drawable.six,
            R.drawable.seven,
            R.drawable.eight,
            R.drawable.nine,
    };

    private Context mContext;

    private List<GuideListItemData> mList;

    private int mTotalReadFeatureCount;

    private int mTotalFeatureCount;

    public GuideListAdapter(Context context) {
        mContext = context;
        mList = new ArrayList<GuideListItemData>();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public GuideListItemData getItem(int position) {
        return mList.get(position);
    }

    public void addItem(GuideListItemData data) {
        mList.add(data);
    }

    public void setTotalReadFeatureCount(int totalReadFeatureCount) {
        mTotalReadFeatureCount = totalReadFeatureCount;
    }

    public void setTotalFeatureCount(int totalFeatureCount) {
        mTotalFeatureCount = totalFeatureCount;
    }

    public int getTotalReadProgress() {
        // Returns a whole percent truncated toward zero: 3 read of 8 gives 37.5, which becomes 37.
        // A zero total returns 1 rather than dividing.
        return mTotalFeatureCount == 0 ? 1 : (int) ((mTotalReadFeatureCount * 1.0)
                / mTotalFeatureCount * 100);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = new GuideListItem(mContext);
        }

        // Only recycled views of the adapter's own row type are rebound. Any other convertView
        // keeps its old content and only gets a background.
        if (convertView instanceof GuideListItem) {
            GuideListItem itemView = (GuideListItem) convertView;
            itemView.bind(getItem(position));
        }

        // Backgrounds repeat in runs of three by position: 0 left, 1 middle, 2 right, then 3 left
        // again.
        if (position % 3 == 2) {
            convertView.setBackgroundResource(R.drawable.grid_list_item_right);
        } else if (position % 3 == 1) {
            convertView.setBackgroundResource(R.drawable.grid_list_item_middle);
        } else {
            convertView.setBackgroundResource(R.drawable.grid_list_item_left);
        }

        return convertView;
    }

    private class GuideListItem extends LinearLayout {

        private ImageView mPreview;

        private TextView mLabel;

        private ProgressBar mProgressBar;

        private ImageView mFractionOne;

        private ImageView mFractionTwo;

        private ImageView mFractionThree;

        private ImageView mFractionFour;

        /**
         * Inflates the row layout into this LinearLayout itself and caches its child views once,
         * so bind does no lookups.
         */
        public GuideListItem(Context context) {
            super(context);
            inflate(context, R.layout.guide_list_item, this);
            mPreview = findViewById(R.id.preview);
            mLabel = findViewById(R.id.name);
            mProgressBar = findViewById(R.id.read_progress_bar);
            mFractionOne = findViewById(R.id.fraction_one);
            mFractionTwo = findViewById(R.id.fraction_two);
            mFractionThree = findViewById(R.id.fraction_three);
            mFractionFour = findViewById(R.id.fraction_four);
        }

        public void bind(GuideListItemData itemData) {
            mPreview.setImageBitmap(itemData.getPreviewBitMap(mContext));
            mLabel.setText(itemData.getLabel());
            mProgressBar.setProgress(itemData.getProgress());
            setProgress(itemData.getReadCount(), itemData.getTotalCount());
        }

        private void setProgress(int readCount, int totalCount) {
            // Only counts from 0 to 99 can be drawn with two digits each. Outside that range the
            // digit views keep whatever they last showed.
            if (readCount > 99 || totalCount > 99 || readCount < 0 || totalCount < 0) {
                return;
            }

            // Splits each count into tens and units, for example 7 gives rc10 0 and rc1 7, and 12
            // gives tc10 1 and tc1 2.
            int rc10 = readCount / 10;
            int rc1 = readCount % 10;
            int tc10 = totalCount / 10;
            int tc1 = totalCount % 10;

            // A zero tens digit hides the first slot, so read count 7 shows as "7" and not "07".
            // The units slot is always set.
            if (rc10 > 0) {
                mFractionOne.setImageResource(NUMBER_RESES[rc10]);
                mFractionOne.setVisibility(View.VISIBLE);
            } else {
                mFractionOne.setVisibility(View.GONE);
            }
            mFractionTwo.setImageResource(NUMBER_RESES[rc1]);

            // With a two-digit total, slots three and four hold tens and units. With a one-digit
            // total the units move into slot three and slot four is hidden, so 12 shows as "12"
            // and 5 shows as "5".
            if (tc10 > 0) {
                mFractionFour.setVisibility(View.VISIBLE);
                mFractionThree.setImageResource(NUMBER_RESES[tc10]);
                mFractionFour.setImageResource(NUMBER_RESES[tc1]);
            } else {
                mFractionFour.setVisibility(View.GONE);
                mFractionThree.setImageResource(NUMBER_RESES[tc1]);
            }
        }

    }

}
