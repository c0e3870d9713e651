/*
 * Robolectric tests of support classes: a toolbar menu presenter that swaps an expanded action
 * view in and out, an executor backed by a Handler, binary searches that return insertion points,
 * and back-callback registration. Each test builds real views, threads or activities in the
 * Robolectric environment. It then checks the resulting parents, threads, return values or call
 * counts.
 */
package compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;
import android.window.WindowOnBackInvokedDispatcher;

import androidx.appcompat.widget.Toolbar;

import app.search.ContainerSearch;
import executors.HandlerExecutor;
import menu.MenuBuilder;
import menu.MenuItemImpl;
import tasks.HandlerHolderWrapper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    @Test
    public void presenterExpandsActionViewAndCollapsesIt() {
        Context context = RuntimeEnvironment.getApplication();
        Toolbar toolbar = new Toolbar(context);
        View title = new TextView(context);
        View menuView = new View(context);
        toolbar.addView(title);
        toolbar.addView(menuView);
        // The test sets the toolbar's menu view itself; the assertions below show this child stays
        // while the others are swapped.
        toolbar.menuView = menuView;
        MenuBuilder menu = new MenuBuilder();
        MenuItemImpl item = new MenuItemImpl(menu, new EditText(context));
        ToolbarMenuPresenter presenter = new ToolbarMenuPresenter(toolbar);
        presenter.initForMenu(context, menu);

        // Expanding adds the item's action view and the collapse button to the toolbar and removes
        // other children such as the title; the menu view stays.
        assertTrue(presenter.expandItemActionView(item));
        assertTrue(item.actionViewExpanded);
        assertSame(toolbar, item.actionView.getParent());
        assertSame(toolbar, toolbar.collapseButtonView.getParent());
        assertSame(toolbar, menuView.getParent());
        assertNull(title.getParent());

        // Collapsing undoes this: the action view and collapse button leave, the title returns,
        // and the presenter forgets its expanded item.
        assertTrue(presenter.collapseItemActionView(item));
        assertFalse(item.actionViewExpanded);
        assertNull(presenter.expandedItem);
        assertNull(item.actionView.getParent());
        assertNull(toolbar.collapseButtonView.getParent());
        assertSame(toolbar, title.getParent());
    }

    @Test
    public void handlerExecutorRunsOnHandlerThreadAndRejectsAfterQuit() throws Exception {
        HandlerThread thread = new HandlerThread("worker");
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        // The same check runs for both constructor forms, first argument 0 with a
        // HandlerHolderWrapper and 1 with the Handler itself.
        for (HandlerExecutor executor : new HandlerExecutor[] {
                new HandlerExecutor(0, new HandlerHolderWrapper(handler)), new HandlerExecutor(1, handler)}) {
            CountDownLatch ran = new CountDownLatch(1);
            AtomicReference<Thread> on = new AtomicReference<>();
            executor.execute(() -> {
                on.set(Thread.currentThread());
                ran.countDown();
            });
            // The latch waits up to 5 s for the task; the thread check proves the task ran on the
            // handler's thread, not the test thread.
            assertTrue(ran.await(5, TimeUnit.SECONDS));
            assertSame(thread, on.get());
        }
        // After quit and join the looper has ended, so the post fails and execute has to throw
        // RejectedExecutionException instead of dropping the task.
        thread.quit();
        thread.join();
        assertThrows(RejectedExecutionException.class, () -> new HandlerExecutor(1, handler).execute(() -> { }));
    }

    @Test
    public void containerSearchFindsKeysAndInsertionPoints() {
        int[] ints = {2, 4, 6, 8, 99};
        // Arguments are (length, key, array): 6 is at index 2 among the first four elements.
        assertEquals(2, ContainerSearch.binarySearchInts(4, 6, ints));
        // A missing key gives the complement of its insertion point: 5 belongs at index 2, so the
        // result is ~2, that is -3.
        assertEquals(~2, ContainerSearch.binarySearchInts(4, 5, ints));
        assertEquals(~0, ContainerSearch.binarySearchInts(4, 1, ints));
        // 99 is at index 4 but outside the first four elements searched, so it is reported as an
        // insertion at the end, ~4.
        assertEquals(~4, ContainerSearch.binarySearchInts(4, 99, ints));
        long[] longs = {10L, 20L, 30L};
        // The long search takes (array, length, key), a different argument order.
        assertEquals(0, ContainerSearch.binarySearchLongs(longs, 3, 10L));
        assertEquals(~3, ContainerSearch.binarySearchLongs(longs, 3, 31L));
        // A null array fails with a NullPointerException whose message names the parameter.
        NullPointerException error = assertThrows(NullPointerException.class, () -> ContainerSearch.binarySearchInts(1, 1, null));
        assertEquals("Parameter specified as non-null is null: array", error.getMessage());
    }

    @Test
    public void backCallbackRunsUntilUnregistered() {
        // What android:enableOnBackInvokedCallback="true" gives an app that opts in.
        RuntimeEnvironment.getApplication().getApplicationInfo().setEnableOnBackInvokedCallback(true);
        // The flag was set before buildActivity, so the new window is created with it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OnBackInvokedDispatcher dispatcher = BackInvokeHelper.findDispatcher(activity.getWindow().getDecorView());
        int[] calls = {0};
        OnBackInvokedCallback callback = BackInvokeHelper.toCallback(() -> calls[0]++);
        BackInvokeHelper.registerCallback(dispatcher, callback);
        pressBack(dispatcher);
        assertEquals(1, calls[0]);
        BackInvokeHelper.unregisterCallback(dispatcher, callback);
        // After unregistering, the dispatcher has no top callback, so the second press leaves the
        // count at 1.
        pressBack(dispatcher);
        assertEquals(1, calls[0]);
    }

    /** What the system does on back: it invokes the window's top callback, if any. */
    public static void pressBack(OnBackInvokedDispatcher dispatcher) {
        // The cast relies on the window's dispatcher being the platform
        // WindowOnBackInvokedDispatcher.
        OnBackInvokedCallback top = ((WindowOnBackInvokedDispatcher) dispatcher).getTopCallback();
        if (top != null) top.onBackInvoked();
    }
}
