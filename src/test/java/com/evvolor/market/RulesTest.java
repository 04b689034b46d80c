package com.evvolor.market;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.evvolor.market.utils.JumpUtil;
import com.evvolor.market.utils.ViewAdapter;
import com.evvolor.market.utils.ViewHolder;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

/** Rules that browsing rests on. */
public class RulesTest extends MarketTestCase {

    static class Recorder extends ViewHolder {
        Object bound;

        Recorder() {
            super(new View(RuntimeEnvironment.getApplication()));
        }

        @Override
        public void bind(Object item) {
            bound = item;
        }
    }

    private static List<Object> items(ViewAdapter<String, Recorder> adapter) {
        List<Object> items = new ArrayList<>();
        Recorder holder = new Recorder();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            adapter.bindItem(holder, i);
            items.add(holder.bound);
        }
        return items;
    }

    @Test
    public void viewAdapterSkipsDuplicatesAndPutsNewItemsAtTheHeadInOrder() {
        @SuppressWarnings("unchecked")
        ViewAdapter<String, Recorder> adapter = ViewAdapter.create(RuntimeEnvironment.getApplication(),
                (context, inflater, parent) -> new Recorder());
        adapter.addData(Arrays.asList("a", "b"), false);
        adapter.addData(Arrays.asList("b", "c"), false);
        assertEquals(Arrays.asList("a", "b", "c"), items(adapter));
        adapter.addData(Arrays.asList("x", "a", "y"), true);
        assertEquals(Arrays.asList("x", "y", "a", "b", "c"), items(adapter));
        adapter.clearItems();
        assertEquals(0, adapter.getItemCount());
    }

    @Test
    public void eachViewAdapterInflatesWithItsOwnScreen() {
        Activity first = anActivity();
        List<Context> used = new ArrayList<>();
        ViewAdapter<String, Recorder> adapter = ViewAdapter.create(first, (context, inflater, parent) -> {
            used.add(inflater.getContext());
            return new Recorder();
        });
        ViewAdapter.create(anActivity(), (context, inflater, parent) -> new Recorder());
        adapter.onCreateViewHolder(new FrameLayout(first), 0);
        assertSame(first, used.get(0));
    }

    @Test
    public void layoutBinderMapperChecksTheLayoutTags() {
        LayoutBinderMapper mapper = new LayoutBinderMapper();
        assertEquals(R.layout.item_category, mapper.getLayoutId("layout/item_category_0"));
        assertEquals(R.layout.item_revision, mapper.getLayoutId("layout/item_revision_0"));
        assertEquals(R.layout.item_app_in_list, mapper.getLayoutId("layout/item_app_in_list_0"));
        assertEquals(0, mapper.getLayoutId("layout/item_app_0"));
        assertEquals(0, mapper.getLayoutId(null));

        View view = new FrameLayout(RuntimeEnvironment.getApplication());
        try {
            mapper.getDataBinder(null, view, R.layout.item_category);
            fail("a view without a tag is refused");
        } catch (RuntimeException expected) {
            assertEquals("view must have a tag", expected.getMessage());
        }
        view.setTag("layout/item_category_0");
        try {
            mapper.getDataBinder(null, view, R.layout.item_revision);
            fail("a tag of another layout is refused");
        } catch (IllegalArgumentException expected) {
        }
        assertNull(mapper.getDataBinder(null, view, R.layout.item_app));
        assertNull(mapper.getDataBinder(null, new View[]{view}, R.layout.item_category));
    }

    @Test
    public void aSecondOpenWithinHalfASecondIsIgnored() {
        Activity from = anActivity();
        JumpUtil.openAppPage(from, "com.evvolor.torch", "Torch", "");
        JumpUtil.openAppPage(from, "com.evvolor.chatter", "Chatter", "");
        assertEquals("com.evvolor.torch", nextStarted().getStringExtra("code"));
        assertNull(nextStarted());
        allowClicks();
        JumpUtil.openAppPage(from, "com.evvolor.chatter", "Chatter", "");
        assertNotNull(nextStarted());
    }
}
