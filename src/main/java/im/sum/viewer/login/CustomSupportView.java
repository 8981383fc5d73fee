/*
 * A horizontal strip that inflates its two text links into itself. Each link opens a web address
 * in whatever app handles ACTION_VIEW. While measuring and laying out, it overwrites its own
 * layout parameters with a fixed height, full width and a top margin.
 */
package im.sum.viewer.login;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CustomSupportView extends LinearLayout {

    TextView mTvNeedHelp;
    TextView mTvConfPol;
    private final String sumHelp = "http://messenger.example/ru/support";
    private final String sumPolicy = "http://messenger.example/ru/support";

    public CustomSupportView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOrientation(HORIZONTAL);
        this.setGravity(Gravity.CENTER_HORIZONTAL);
        this.setBackgroundColor(getResources().getColor(R.color.support_view_bg));

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_custom_support, this, true);


        // The inflated layout must put the two TextViews first and second among the children; any
        // other order or view type makes these casts fail.
        mTvNeedHelp = (TextView) getChildAt(0);
        mTvConfPol = (TextView) getChildAt(1);


        mTvNeedHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.startActivity(getUriIntent(sumHelp));
            }
        });

        mTvConfPol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.startActivity(getUriIntent(sumHelp));
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The cast throws ClassCastException unless the parent gives this view MarginLayoutParams.
        MarginLayoutParams margins = MarginLayoutParams.class.cast(getLayoutParams());

        // These values are raw pixels, not density-independent units.
        margins.topMargin = 40;
        margins.bottomMargin = 0;
        margins.leftMargin = 0;
        margins.rightMargin = 0;

        this.setLayoutParams(margins);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The height of 70 is in pixels and is written to the layout params after measuring, so it
        // takes effect on a later measure pass.
        getLayoutParams().height = 70;
        getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        setGravity(Gravity.CENTER);
    }

    @NonNull
    private Intent getUriIntent(String s) {
        Uri uri = Uri.parse(s);
        return new Intent(Intent.ACTION_VIEW, uri);
    }
}
