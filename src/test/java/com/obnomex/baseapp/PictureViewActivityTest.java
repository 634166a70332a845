package com.obnomex.baseapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.rponline.smartphone.R;

/** Article pictures open in a pager, one page per picture, with the picture's description. */
@RunWith(RobolectricTestRunner.class)
public class PictureViewActivityTest {

    static PictureViewActivity open(String pictureUrl) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PictureViewActivity.class)
                .putExtra("extraPictureUrl", pictureUrl)
                .putExtra("extraBaseDirUrl", "/data/issue/12");
        PictureViewActivity activity = Robolectric.buildActivity(PictureViewActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void showsEachPictureOfTheArticleWithItsDescription() {
        PictureViewActivity activity = open("openimage://img/a.jpg?description=Harbour+at+night" + "openimage://img/b.jpg");

        ViewPager pager = activity.findViewById(R.id.pictureViewPager);
        assertEquals(2, pager.getAdapter().getCount());
        TextView description = pager.getChildAt(0).findViewById(R.id.picViewDescription);
        assertEquals("Harbour at night", description.getText().toString());
        assertEquals(View.VISIBLE, description.getVisibility());
        assertEquals(View.GONE, pager.getChildAt(1).findViewById(R.id.picViewDescription).getVisibility());
        assertEquals("file:///data/issue/12/", activity.baseDirUrl);
    }

    @Test
    public void aWebAddressIsShownAsOnePage() {
        PictureViewActivity activity = open("https://127.0.0.1/gallery/1");
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pictureViewPager)).getAdapter().getCount());
    }
}
