/*
 * An ImageView that sizes itself to keep its drawable's aspect ratio within the room its measure
 * specs leave, optionally capped at a fraction of a chosen ancestor's size. The constructor reads
 * every setting once from XML attributes into final fields. onMeasure works out the content
 * limits, narrows them by the ancestor, and then hands EXACTLY specs to ImageView's own measuring,
 * or the original specs when no adjustment applies.
 */
package id.quavaza.yayanjatnika;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    /**
     * Set from bit 0x1 of adjust; when set alone, the width spec is kept and the height is derived
     * from it.
     */
    private final boolean adjustWidth;
    /**
     * Set from bit 0x2 of adjust; when set alone, the height spec is kept and the width is derived
     * from it.
     */
    private final boolean adjustHeight;
    /**
     * Id of the ancestor used as a size cap, or View.NO_ID when the attribute is absent, which
     * turns the cap off.
     */
    private final int matchParentId;
    /**
     * Fractions of the ancestor's width and height allowed for this view, each defaulting to 1.0;
     * the cap is applied only when at least one of them differs from 1.0.
     */
    private final double widthRatio;
    private final double heightRatio;
    
    public AspectRatioImageView(final Context context, final AttributeSet attrs)
    {
        this(context, attrs, 0);
    }
    
    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
        // The TypedArray must be recycled once it has been read, which happens at the end of the
        // constructor.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // adjust is a bit set: 0x1 adjusts width and 0x2 adjusts height, so a value of 3 adjusts
        // both.
        this.adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x1) == 0x1;
        this.adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x2) == 0x2;
        this.matchParentId = a.getResourceId(R.styleable.AspectRatioImageView_matchParent, View.NO_ID);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }
    
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
        final int modeWidth = View.MeasureSpec.getMode(widthMeasureSpec);
        final int modeHeight = View.MeasureSpec.getMode(heightMeasureSpec);
        final int sizeWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        final int sizeHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        final int horizontalPadding = this.getPaddingLeft() + this.getPaddingRight();
        final int verticalPadding = this.getPaddingTop() + this.getPaddingBottom();
        // Space left for content. This goes negative when padding is larger than the spec size,
        // and has no limit for an unspecified spec.
        double maxWidth = modeWidth == View.MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : sizeWidth - horizontalPadding;
        double maxHeight = modeHeight == View.MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : sizeHeight - verticalPadding;
        // Example: an ancestor with a fixed width of 1000 px, widthRatio 0.5 and 20 px of
        // horizontal padding gives w = 480, which replaces maxWidth only if it is smaller.
        if (this.matchParentId != View.NO_ID && (this.widthRatio != 1.0 || this.heightRatio != 1.0))
        {
            // limit the available size to a ratio of the ancestor with the given id
            for (View parent = this.getParent() instanceof View ? (View)this.getParent() : null; parent != null; parent = parent.getParent() instanceof View ? (View)parent.getParent() : null)
            {
                if (parent.getId() != this.matchParentId) {
                    continue;
                }
                final ViewGroup.LayoutParams params = parent.getLayoutParams();
                if (params != null)
                {
                    double w;
                    // A positive layout width is a fixed pixel size. MATCH_PARENT and WRAP_CONTENT
                    // are negative, so they use the ancestor's measured width instead, which is 0
                    // if it has not been measured yet, giving w ≤ 0 and no cap.
                    if (params.width > 0) {
                        w = params.width * this.widthRatio - horizontalPadding;
                    }
                    else {
                        w = parent.getMeasuredWidth() * this.widthRatio - horizontalPadding;
                    }
                    double h;
                    if (params.height > 0) {
                        h = params.height * this.heightRatio - verticalPadding;
                    }
                    else {
                        h = parent.getMeasuredHeight() * this.heightRatio - verticalPadding;
                    }
                    // A limit is kept only if it is positive and tighter than the limit from the
                    // spec.
                    if (w > 0.0 && maxWidth > w) {
                        maxWidth = w;
                    }
                    if (h > 0.0 && maxHeight > h) {
                        maxHeight = h;
                    }
                    break;
                }
                // The search stops at the first ancestor with the id, even when its layout params
                // are null.
                break;
            }
        }
        final Drawable d = this.getDrawable();
        if (d != null) {
            if (this.adjustWidth && this.adjustHeight)
            {
                final double intrinsicWidth = d.getIntrinsicWidth();
                final double intrinsicHeight = d.getIntrinsicHeight();
                // At least one side must be finite. An infinite side gives an infinite ratio, so
                // the finite side decides the scale.
                if (intrinsicWidth > 0.0 && intrinsicHeight > 0.0 && Math.min(maxWidth, maxHeight) < Double.POSITIVE_INFINITY)
                {
                    // The smaller ratio makes the image fit both limits. Example: room 300 x 400
                    // with a 600 x 200 drawable gives min(0.5, 2.0) = 0.5, so the content is 300 x
                    // 100. Math.abs turns a negative limit, caused by padding larger than the
                    // spec, into a positive ratio.
                    final double scale = Math.min(Math.abs(maxWidth / intrinsicWidth), Math.abs(maxHeight / intrinsicHeight));
                    // Adding 0.5 before the int cast rounds to the nearest pixel.
                    final int measuredWidth = (int)(intrinsicWidth * scale + 0.5);
                    final int measuredHeight = (int)(intrinsicHeight * scale + 0.5);
                    // The padding is added back around the scaled content.
                    super.onMeasure(View.MeasureSpec.makeMeasureSpec(measuredWidth + horizontalPadding, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(measuredHeight + verticalPadding, View.MeasureSpec.EXACTLY));
                }
                else
                {
                    // Drawables without an intrinsic size, which report -1, or space without a limit
                    // either way fall back to normal ImageView measuring.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (this.adjustWidth)
            {
                final double intrinsicWidth = d.getIntrinsicWidth();
                // The width spec passes through unchanged; only the height becomes EXACTLY.
                if (intrinsicWidth > 0.0 && maxWidth < Double.POSITIVE_INFINITY)
                {
                    // Example: maxWidth 200 with a 400 x 300 drawable gives 0.5 + 200 * 300 / 400
                    // = 150.5, cast to 150, and then the vertical padding is added.
                    final int measuredHeight = (int)(0.5 + maxWidth * d.getIntrinsicHeight() / intrinsicWidth);
                    super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(measuredHeight + verticalPadding, View.MeasureSpec.EXACTLY));
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (this.adjustHeight)
            {
                final double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight > 0.0 && maxHeight < Double.POSITIVE_INFINITY)
                {
                    // Mirror of the branch above: width = maxHeight * intrinsic width / intrinsic
                    // height, rounded, plus the horizontal padding, while the height spec passes
                    // through.
                    final int measuredWidth = (int)(0.5 + maxHeight * d.getIntrinsicWidth() / intrinsicHeight);
                    super.onMeasure(View.MeasureSpec.makeMeasureSpec(measuredWidth + horizontalPadding, View.MeasureSpec.EXACTLY), heightMeasureSpec);
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else {
                // With no adjust bits set, the view measures like a plain ImageView, as it also
                // does below when there is no drawable.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
