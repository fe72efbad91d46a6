/*
 * The README's start command: launches the app from its launcher entry under Robolectric, against
 * the stub API server, and prints what the screen shows once the list tab has loaded.
 */
package tv.renvalio.android.ocher.lewa;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.renvalio.android.ocher.lewa.AppTestSupport.waitUntil;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The launcher activity is resolved from the manifest instead of being named, so the run starts
 * whichever activity the manifest marks as the entry.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppTestSupport.freshApp();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo entry = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0).get(0);
        Class<? extends Activity> start = Class.forName(entry.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(start, launcher).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.SeriesList);
        // More than three rows in SeriesList is taken as the sign that the list tab has loaded.
        waitUntil(() -> list.getAdapter().getCount() > 3);
        StringBuilder screen = new StringBuilder();
        print(activity.getWindow().getDecorView(), screen, 0);
        System.out.println("== " + start.getSimpleName() + " shows:\n" + screen);
        // The only check is that some visible text was printed.
        assertTrue(screen.length() > 0);
    }

    /**
     * A depth-first walk from the decor view at depth 0. An invisible view is skipped together
     * with its whole subtree. Each non-empty TextView, including buttons and edit fields, is
     * printed on its own line, indented two spaces per level; for example, a grandchild of the
     * decor view gets four spaces.
     */
    private static void print(View view, StringBuilder out, int depth) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            for (int i = 0; i < depth; i++) {
                out.append("  ");
            }
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), out, depth + 1);
            }
        }
    }
}
