/*
 * Measures an AspectRatioImageView that shows a 600x400 (3:2) image inside a FrameLayout carrying
 * the id its targetView attribute names. The measure helper builds the view from attributes, wraps
 * it, measures it with exact specs and returns it for the size checks. The first test covers the
 * width, height and combined aspect modes. The second shows how the ratios scale the target
 * ancestor's size into a limit, and that the view keeps its own box when no ancestor has the id.
 */
package guru.sekumpul.lengkap.sekumpul.guru;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private static final int TARGET = android.R.id.content;

    /** A 600x400 image in a view with the given attributes, inside a 500x500 target of that id. */
    private static AspectRatioImageView measure(String mode, String widthRatio, String heightRatio, int w, int h) {
        android.util.AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, mode)
                .addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.heightRatio, heightRatio)
                .addAttribute(R.attr.targetView, "@android:id/content")
                .build();
        // Built from the attribute set alone, so the mode, ratios and target come only from the
        // arguments above.
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(600);
        image.setIntrinsicHeight(400);
        view.setImageDrawable(image);
        FrameLayout target = new FrameLayout(RuntimeEnvironment.getApplication());
        target.setId(TARGET);
        // The target's 500x500 layout size is what the ratios scale, for example 500 * 0.5 = 250
        // wide and 500 * 0.2 = 100 high.
        target.setLayoutParams(new LayoutParams(500, 500));
        target.addView(view);
        // Exact specs give the starting box, but the aspect mode still replaces one or both sides,
        // as the 999 heights and widths below show.
        view.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        return view;
    }

    @Test
    public void sizesFromAspectRatio() {
        // Width mode keeps the 300 width and takes the height from the image: 300 * 400 / 600 =
        // 200, so the 999 is dropped.
        AspectRatioImageView width = measure("width", "1", "1", 300, 999);
        assertEquals(300, width.getMeasuredWidth());
        assertEquals(200, width.getMeasuredHeight());
        // Height mode keeps the 200 height: 200 * 600 / 400 = 300 wide.
        AspectRatioImageView height = measure("height", "1", "1", 999, 200);
        assertEquals(300, height.getMeasuredWidth());
        assertEquals(200, height.getMeasuredHeight());
        // With both modes the image is fitted into the 300x300 box, and width is the tighter side,
        // giving 300x200.
        AspectRatioImageView both = measure("width|height", "1", "1", 300, 300);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(200, both.getMeasuredHeight());
    }

    @Test
    public void targetAncestorAndRatiosLimitTheSize() {
        // The 500x500 target at ratios 0.5 and 0.2 limits the box to 250x100: the image fits at 150x100.
        AspectRatioImageView both = measure("width|height", "0.5", "0.2", 900, 900);
        assertEquals(150, both.getMeasuredWidth());
        assertEquals(100, both.getMeasuredHeight());
        // With both ratios 1 the target is not read.
        AspectRatioImageView unlimited = measure("width", "1", "1", 900, 900);
        // 900 wide at 3:2 gives 900 * 400 / 600 = 600 high, which is larger than the 500x500
        // target, so the target really wasn't applied.
        assertEquals(900, unlimited.getMeasuredWidth());
        assertEquals(600, unlimited.getMeasuredHeight());
        // In a window with no ancestor of the target's id, the view keeps its own box.
        AspectRatioImageView alone = measure("width|height", "0.5", "0.2", 900, 900);
        // The FrameLayout that held the target id; clearing its id leaves the view with no
        // ancestor of that id.
        View root = (View) alone.getParent();
        root.setId(View.NO_ID);
        // Attaching the wrapper to a real activity window gives the view a root to search up to.
        Robolectric.buildActivity(Activity.class).setup().get().getWindowManager().addView(root, new WindowManager.LayoutParams());
        alone.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
        // Unlimited, 300x300 fits the image at 300x200; a limit from the target would have given
        // 100, so 200 shows the box was kept.
        assertEquals(200, alone.getMeasuredHeight());
    }
}
