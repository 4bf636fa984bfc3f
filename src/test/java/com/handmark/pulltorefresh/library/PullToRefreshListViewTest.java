package com.handmark.pulltorefresh.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

/** The PullToRefresh stand-in: pulling past the indicator height refreshes, completing closes it. */
@RunWith(RobolectricTestRunner.class)
public class PullToRefreshListViewTest {

    static PullToRefreshListView layout() {
        Activity context = Robolectric.buildActivity(Activity.class).setup().get();
        PullToRefreshListView view = new PullToRefreshListView(context);
        context.setContentView(view);
        view.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new String[]{"a", "b", "c"}));
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        return view;
    }

    static void drag(View view, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            float y = fromY + (toY - fromY) * i / 10;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    @Test
    public void pullFromStartRefreshesAndCompletes() {
        PullToRefreshListView view = layout();
        ListView list = view.getRefreshableView();
        // The indicator is the list's header row, so item positions count it.
        assertEquals(1, list.getHeaderViewsCount());

        final int[] calls = new int[3];
        view.setMode(PullToRefreshBase.Mode.BOTH);
        view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                calls[0]++;
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                calls[1]++;
            }
        });
        view.getLoadingLayoutProxy(true, false).setPullLabel("prev");

        drag(view, 100, 700);
        assertEquals(1, calls[0]);
        assertEquals(0, calls[1]);
        assertTrue(view.isRefreshing());

        view.onRefreshComplete(new PullToRefreshBase.OnSmoothScrollFinishedListener() {
            @Override
            public void onSmoothScrollFinished() {
                calls[2]++;
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(view.isRefreshing());
        assertEquals(1, calls[2]);
        assertEquals(0, view.headerLayout.getLayoutParams().height);
    }

    @Test
    public void shortPullAndDisabledModeDoNotRefresh() {
        PullToRefreshListView view = layout();
        final int[] calls = new int[1];
        view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                calls[0]++;
            }
        });
        view.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        drag(view, 100, 130);
        view.setMode(PullToRefreshBase.Mode.DISABLED);
        drag(view, 100, 700);
        assertEquals(0, calls[0]);
        assertFalse(view.isRefreshing());
    }
}
