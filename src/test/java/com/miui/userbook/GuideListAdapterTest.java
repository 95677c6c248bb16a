/*
 * Builds a GuideListAdapter on three copies of one item and checks the row view for the third. The
 * row shows the label, one drawable for a single-digit read count with the other digit hidden, and
 * a background chosen by position.
 */
package com.miui.userbook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GuideListAdapterTest {

    @Test
    public void anItemShowsItsLabelReadCountAndColumn() {
        Context app = RuntimeEnvironment.getApplication();
        GuideListAdapter adapter = new GuideListAdapter(app);
        GuideListItemData item = new GuideListItemData();
        // The preview image does not exist; getView still builds the row.
        item.setPreviewPath("missing.png");
        item.setLabel("Camera");
        item.setReadCount(7);
        item.setTotalCount(15);
        for (int i = 0; i < 3; i++) {
            adapter.addItem(item);
        }
        // Position 2 is the third item; a null convertView makes the adapter inflate a new row.
        View view = adapter.getView(2, null, new FrameLayout(app));

        assertEquals("Camera", ((TextView) view.findViewById(R.id.name)).getText().toString());
        // With a read count of 7, the first digit slot is hidden and the second shows the drawable
        // for seven.
        assertEquals(View.GONE, view.findViewById(R.id.fraction_one).getVisibility());
        assertEquals(R.drawable.seven, shadowOf(((ImageView) view.findViewById(R.id.fraction_two)).getDrawable()).getCreatedFromResId());
        // The third row gets the right-hand cell background.
        assertEquals(R.drawable.grid_list_item_right, shadowOf(view.getBackground()).getCreatedFromResId());
    }
}
