// Stand-in for the unserved com.scurab colorpicker library: only the members the app calls.
package com.scurab.android.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch-driven color gradient. By default it shows hue (left to right) and saturation (top to
 * bottom); a view given to setBrightnessGradientView instead shows brightness (left to right) of
 * the color picked here, and its selected color is the final one.
 */
public class GradientView extends View {

    private static final int[] HUES = {0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF,
            0xFFFF00FF, 0xFFFF0000};

    private final Paint gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] hsv = {0f, 0f, 1f};

    private boolean brightnessMode;
    private GradientView brightnessView;

    public GradientView(final Context context) {
        this(context, null);
    }

    public GradientView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GradientView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        pointerPaint.setStyle(Paint.Style.STROKE);
        pointerPaint.setStrokeWidth(3f * getResources().getDisplayMetrics().density);
    }

    /**
     * Links the brightness view: it switches to brightness mode and follows this view's color.
     */
    public void setBrightnessGradientView(final GradientView view) {
        brightnessView = view;
        if (view != null) {
            view.brightnessMode = true;
            view.setHueSaturation(hsv[0], hsv[1]);
        }
    }

    public void setColor(final int color) {
        Color.colorToHSV(color, hsv);
        invalidate();
        if (brightnessView != null) {
            brightnessView.setHueSaturation(hsv[0], hsv[1]);
        }
    }

    public int getSelectedColor() {
        return Color.HSVToColor(hsv);
    }

    private void setHueSaturation(final float hue, final float saturation) {
        hsv[0] = hue;
        hsv[1] = saturation;
        invalidate();
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateShader();
    }

    private void updateShader() {
        final int w = Math.max(1, getWidth());
        final int h = Math.max(1, getHeight());
        if (brightnessMode) {
            final int full = Color.HSVToColor(new float[]{hsv[0], hsv[1], 1f});
            gradientPaint.setShader(new LinearGradient(0, 0, w, 0, Color.BLACK, full, Shader.TileMode.CLAMP));
        } else {
            final Shader hue = new LinearGradient(0, 0, w, 0, HUES, null, Shader.TileMode.CLAMP);
            final Shader saturation = new LinearGradient(0, 0, 0, h, Color.WHITE, Color.TRANSPARENT, Shader.TileMode.CLAMP);
            gradientPaint.setShader(new ComposeShader(hue, saturation, PorterDuff.Mode.SRC_OVER));
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        updateShader();
        canvas.drawRect(0, 0, getWidth(), getHeight(), gradientPaint);
        final float x;
        final float y;
        if (brightnessMode) {
            x = hsv[2] * getWidth();
            y = getHeight() / 2f;
        } else {
            x = hsv[0] / 360f * getWidth();
            y = (1f - hsv[1]) * getHeight();
        }
        pointerPaint.setColor(hsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
        canvas.drawCircle(x, y, Math.min(getWidth(), getHeight()) / 10f, pointerPaint);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (!isEnabled() || getWidth() == 0 || getHeight() == 0) {
            return false;
        }
        final float fx = Math.max(0f, Math.min(1f, event.getX() / getWidth()));
        final float fy = Math.max(0f, Math.min(1f, event.getY() / getHeight()));
        if (brightnessMode) {
            hsv[2] = fx;
        } else {
            hsv[0] = fx * 360f;
            hsv[1] = 1f - fy;
            if (brightnessView != null) {
                brightnessView.setHueSaturation(hsv[0], hsv[1]);
            }
        }
        getParent().requestDisallowInterceptTouchEvent(true);
        invalidate();
        return true;
    }
}
