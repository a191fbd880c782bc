package guru.sekumpul.lengkap.sekumpul.guru;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * AspectRatioImageView keeps the image in its original aspect ratio depending on whether:
 *  - the width alone needs to be set
 *  - the height alone needs to be set
 *  - both need to be set.
 *
 * The available size can first be limited by an ancestor view (the target view), whose
 * width and height are multiplied by a width factor and a height factor.
 * */
public class AspectRatioImageView extends ImageView {

    /**
     * Bit flags from the first styled attribute: 3 (WIDTH | HEIGHT) sets both, and 0 leaves sizing
     * to ImageView.
     */
    private static final int NIL    = 0;
    private static final int WIDTH  = 1;
    private static final int HEIGHT = 2;

    private final boolean matchWidth;
    private final boolean matchHeight;
    private final int targetViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray ta = context.obtainStyledAttributes(attrs, AppAttrs.Styleable.AspectRatioImageView, defStyleAttr, 0);

        int tempOption;

        // set width or height or both?
        tempOption = ta.getInt(R.styleable.AspectRatioImageView_aspectMode, NIL);
        matchWidth  = (tempOption & WIDTH)  == WIDTH;
        matchHeight = (tempOption & HEIGHT) == HEIGHT;

        // View.NO_ID means no target view, and the ancestor search is then skipped.
        targetViewId = ta.getResourceId(R.styleable.AspectRatioImageView_targetView, View.NO_ID);
        // Both ratios default to 1; with both at 1 a target view does not limit the size, even
        // when it is set.
        widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

        // Values are copied out first; the TypedArray must not be read after recycling.
        ta.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int paddingWidth  = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();

        // Uses the spec size whatever its mode, so an UNSPECIFIED spec can give 0 here.
        double width  = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double height = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
        double expectedHeight;
        double expectedWidth;
        
        /*
        - limit the available size by the dimensions of the target view,
            - if target view's ID is set, AND
            - if either widthRatio or heightRatio is anything except one
        */
        if (targetViewId != View.NO_ID && (widthRatio != 1d || heightRatio != 1d)) {
            View ancestor = (View) getParent();
            // find the view whose ID is 'targetViewId', starting from the parent views
            while (null != ancestor) {
                // Only the nearest ancestor with this ID is used; further ancestors are not
                // checked.
                if (ancestor.getId() == targetViewId) {
                    ViewGroup.LayoutParams lp = ancestor.getLayoutParams();
                    if(null != lp){
                        // Only a fixed pixel size counts here; MATCH_PARENT (-1) and WRAP_CONTENT
                        // (-2) fall back to the measured size. Example: lp.width 400, widthRatio
                        // 0.5, padding 20 gives 400 * 0.5 - 20 = 180.
                        if (lp.width > 0) {
                            expectedWidth = lp.width * widthRatio - paddingWidth;
                        } else {
                            expectedWidth = ancestor.getMeasuredWidth() * widthRatio - paddingWidth;
                        }

                        if (lp.height > 0) {
                            expectedHeight = lp.height * heightRatio - paddingHeight;
                        } else {
                            expectedHeight = ancestor.getMeasuredHeight() * heightRatio - paddingHeight;
                        }

                        // The target can only shrink the box; a non-positive limit is ignored.
                        if (expectedHeight > 0 && height > expectedHeight) {
                            height = expectedHeight;
                        }

                        if (expectedWidth > 0 && width > expectedWidth) {
                            width = expectedWidth;
                        }
                    }
                    break;
                }
                // The window root's parent is not a View, and the search ends there.
                ancestor = ancestor.getParent() instanceof View ? (View) ancestor.getParent() : null;
            }
        }

        Drawable imageDrawable = getDrawable();
        if (imageDrawable != null) {
            if (matchWidth && matchHeight) {
                double intrinsicWidth  = imageDrawable.getIntrinsicWidth();
                double intrinsicHeight = imageDrawable.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, so they are measured as a plain
                // ImageView and never divided by.
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    double scaleWidth  = Math.abs(width / intrinsicWidth);
                    double scaleHeight = Math.abs(height / intrinsicHeight);
                    // The smaller scale fits both sides. Example: a 300x300 box and a 600x400
                    // image give scales 0.5 and 0.75, so 0.5, and 300x200.
                    double scale = Math.min(scaleWidth, scaleHeight);

                    // Adding 0.5 before the int cast rounds to the nearest pixel for non-negative
                    // sizes.
                    height = intrinsicHeight * scale + 0.5f;
                    width  = intrinsicWidth * scale + 0.5f;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) width + paddingWidth, MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec((int) height + paddingHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchWidth) {
                double intrinsicWidth = imageDrawable.getIntrinsicWidth();
                double intrinsicHeight = imageDrawable.getIntrinsicHeight();
                if (intrinsicWidth > 0) {
                    // Only the height is forced; the width spec is passed through unchanged.
                    // Example: width 300 with a 600x400 image gives 200.5, which becomes 200.
                    height = (width * intrinsicHeight / intrinsicWidth + 0.5f);
                    super.onMeasure(widthMeasureSpec,  MeasureSpec.makeMeasureSpec((int) height + paddingHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchHeight) {
                double intrinsicWidth = imageDrawable.getIntrinsicWidth();
                double intrinsicHeight = imageDrawable.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    // Mirror of the width case: the width is forced and the height spec is passed
                    // through. Example: height 200 with a 600x400 image gives 300.
                    width = (height * intrinsicWidth / intrinsicHeight + 0.5f);
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)width + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
